/*
 * Stand-in for the parking lock, a Bluetooth device that is not rebuilt here. It plays one lock
 * over Robolectric's Bluetooth shadows: it shows up in the app's LE scan, accepts a connection,
 * offers the lock's service and answers each AES2 frame from its own state, by the frames that
 * ble.MyBluetoothGatt describes. It refuses commands 03 to 08 until a password was checked on
 * the connection. Answers come on the main looper, as a device's would come later.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import ble.MyBluetoothGatt;

import com.consmart.ble.AES2;

import java.nio.charset.StandardCharsets;

public class StandInLock {
    public final BluetoothDevice device;
    public String password;
    public String number;//"" when no number is bound
    public int battery;
    public boolean raised = true;
    public String opened = "", params = "";//the last payloads of open and setParam
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private boolean checked;
    private final Handler main = new Handler(Looper.getMainLooper());

    public StandInLock(String mac, String name, String password, String number, int battery) {
        this.password = password;
        this.number = number;
        this.battery = battery;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    /** Sends one advertisement to every LE scan running. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            scan.onLeScan(device, -60, new byte[0]);
        }
    }

    /** The lock goes out of range: the link drops without the app asking. */
    public void loseLink() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** Sends a status unasked, as the lock does when its state changes. */
    public void report() {
        main.post(() -> reply(status()));
    }

    private void accept(BluetoothGatt g) {
        gatt = g;
        checked = false;
        BluetoothGattService service = new BluetoothGattService(MyBluetoothGatt.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(MyBluetoothGatt.WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(MyBluetoothGatt.NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(MyBluetoothGatt.CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowOf(g).addDiscoverableService(service);
        shadowOf(g).allowCharacteristicNotification(notify);
        app = shadowOf(g).getGattCallback();
        shadowOf(g).setGattCallback(new BluetoothGattCallback() {// the app's callback, and the lock hears each write
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                byte[] frame = AES2.decrypt(c.getValue());
                main.post(() -> reply(answer(frame)));
            }
        });
        main.post(() -> shadowOf(g).notifyConnection(device.getAddress()));
    }

    private byte[] status() {
        byte[] out = new byte[16];
        out[0] = (byte) 0x81;
        out[1] = 1;
        out[2] = (byte) battery;
        byte[] num = number.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(num, 0, out, 3, num.length);
        return out;
    }

    private byte[] answer(byte[] in) {
        if (in[0] == 1) {
            return status();
        }
        String payload = new String(in, 1, 15, StandardCharsets.ISO_8859_1).replace("\0", "");
        byte[] out = new byte[16];
        out[0] = (byte) (in[0] | 0x80);
        if (in[0] == 2) {
            checked = payload.equals(password);
        }
        boolean done = checked;
        if (done) {
            switch (in[0]) {
                case 3: password = payload; break;
                case 4: number = payload; break;
                case 5: number = ""; break;
                case 6: raised = payload.equals("1"); break;
                case 7: opened = payload; break;
                case 8: params = payload; break;
            }
        }
        out[1] = (byte) (done ? 1 : 0);
        System.arraycopy(in, 1, out, 2, 14);// 07 and 08 are answered with their payload
        return out;
    }

    private void reply(byte[] frame) {
        notify.setValue(AES2.encrypt(frame));
        app.onCharacteristicChanged(gatt, notify);
    }
}
