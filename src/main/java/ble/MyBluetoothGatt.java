/*
 * Drives one lock link as a chain of callbacks. connect leads to onConnectionStateChange, which
 * discovers services. onServicesDiscovered enables notifications, and onDescriptorWrite sends the
 * status request. The first status answer then checks a stored password or opens a set-up screen.
 * Commands leave through send, and their answers return in onCharacteristicChanged, which
 * dispatches on the command bits and reports to app listeners, the service's operate handler or a
 * newly started activity. It uses the values remembered from the last calls (pwd, newPwd, num),
 * because answers carry no copy of them.
 */
package ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.consmart.ble.AES2;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import newapp.BindmsgActivity;
import newapp.InputPwdActivity;
import quabevia.qh.com.quabevia.InputPwd;
import quabevia.qh.com.quabevia.MyApplication;
import quabevia.qh.com.quabevia.QuabeviaActivity;

/**
 * One connection to a lock. Each command is one 16-byte frame, encrypted with AES2: byte 0 the
 * command, then the payload as text, zero padded. The lock answers on the notify characteristic:
 * command | 0x80, byte 1 = 1 done / 0 refused, then data. Commands: 01 status (answer: battery,
 * then the bound number, 11 characters or zeros), 02 check password, 03 reset password,
 * 04 bind number, 05 unbind, 06 raise (1) / lower (0), 07 open, 08 parameters; 07 and 08 are
 * answered with their payload. The lock refuses 03 to 08 until a password was checked.
 */
public class MyBluetoothGatt extends BluetoothGattCallback {
    public static final UUID SERVICE = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    /**
     * CONFIG is the standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it makes the lock push its answers.
     */
    public static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * BluetoothLeService reads this to decide on reconnecting; changeState is its only writer
     * here.
     */
    public int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    public int battery;
    public String bindNum = "";//锁里绑定的号码
    private final BluetoothLeService service;
    private final MyApplication app;
    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic write;
    /**
     * Only the first status answer of this object runs the start-up decision in status; later ones
     * only refresh battery and number.
     */
    private boolean hasStatus;
    // what the last commands sent, for their answers
    private String pwd, newPwd, num;
    /**
     * When true, a successful check saves pwd into the table and goes to mCheckPwdInterface; when
     * false (the automatic check), it opens the main screen or the password prompt.
     */
    private boolean isSendtotakepart;

    MyBluetoothGatt(BluetoothLeService service, MyApplication app, BluetoothDevice device) {
        this.service = service;
        this.app = app;
        this.device = device;
    }

    void connect() {
        changeState(BluetoothProfile.STATE_CONNECTING);
        // autoConnect false asks for a direct connection, and passing this object routes every
        // GATT event here.
        gatt = device.connectGatt(service, false, this);
    }

    public void stopLEService() {
        // Only disconnects; close follows in onConnectionStateChange once the disconnected state
        // arrives.
        gatt.disconnect();
    }

    public void checkPWD(String pwd, boolean isSendtotakepart) {
        this.pwd = pwd;
        // Saved before sending so the answer, which carries only done or refused, can be tied to
        // this password.
        this.isSendtotakepart = isSendtotakepart;
        send(2, pwd);
    }

    public void resetPWD(String pwd) {
        newPwd = pwd;
        send(3, pwd);
    }

    public void setNum(String num) {
        this.num = num;
        send(4, num);
    }

    public void unNum() {
        send(5, "");
    }

    public void setup(boolean isup) {
        send(6, isup ? "1" : "0");
    }

    public void open(boolean is, boolean isbind) {
        // The payload is two characters, so open(true, false) sends "10".
        send(7, (is ? "1" : "0") + (isbind ? "1" : "0"));
    }

    public void setParam(boolean efficiency, byte func) {
        // func travels as one character with value func & 0xff, so setParam(true, (byte) 3) sends
        // the bytes '1' and 0x03.
        send(8, (efficiency ? "1" : "0") + (char) (func & 0xff));
    }

    private void send(int command, String payload) {
        // A new array is all zeros, which supplies the padding after the payload.
        byte[] frame = new byte[16];
        frame[0] = (byte) command;
        // ISO-8859-1 maps characters 0 to 255 to single bytes of the same value; other characters
        // become '?'.
        byte[] bytes = payload.getBytes(StandardCharsets.ISO_8859_1);
        // Only 15 payload bytes fit after the command byte, and longer payloads are cut without
        // error; an 11-digit number fits.
        System.arraycopy(bytes, 0, frame, 1, Math.min(bytes.length, 15));
        // write is assigned in onServicesDiscovered, so send works only after discovery has found
        // the lock service.
        write.setValue(AES2.encrypt(frame));
        gatt.writeCharacteristic(write);
    }

    private void changeState(int state) {
        mConnectionState = state;
        // Every state change, including connecting, posts message 1 so the list can redraw its
        // connection icons.
        if (app.popHandler != null) {
            app.popHandler.sendEmptyMessage(1);
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // The state is reported as connected before discovery finishes, so commands still have
            // to wait for onDescriptorWrite.
            g.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // The closed gatt is not reused; a reconnect gets a new object from
            // BluetoothLeService.connBLE.
            g.close();
        }
        changeState(newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        BluetoothGattService lock = g.getService(SERVICE);
        if (lock == null) {//不是车位锁
            // Returning here leaves write unset, so no command can be sent on this link.
            g.disconnect();
            return;
        }
        write = lock.getCharacteristic(WRITE);
        BluetoothGattCharacteristic notify = lock.getCharacteristic(NOTIFY);
        g.setCharacteristicNotification(notify, true);
        BluetoothGattDescriptor config = notify.getDescriptor(CONFIG);
        config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // Completion of this write arrives in onDescriptorWrite, which starts the command
        // exchange.
        g.writeDescriptor(config);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        // Runs whatever status the write returned, so the status request always follows the
        // enabling of notifications.
        send(1, "");
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
        byte[] v = AES2.decrypt(characteristic.getValue());
        // Only the value 1 counts as done; every other value is treated as refused.
        boolean ok = v[1] == 1;
        // Masking off 0x80 turns an answer such as 0x82 into command 2.
        switch (v[0] & 0x7f) {
            case 1:
                status(v);
                break;
            case 2:
                checked(ok);
                break;
            case 3:
                if (app.mResetPWDInterface != null) {
                    app.mResetPWDInterface.resetPWD(ok, newPwd);
                }
                break;
            case 4:
                bound(ok);
                break;
            case 5:
                if (ok) {
                    // The listener gets bindNum(false, "") whether or not the lock accepted the
                    // unbind.
                    bindNum = "";
                }
                if (app.mBindNumInterface != null) {
                    app.mBindNumInterface.bindNum(false, "");
                }
                break;
            case 6:
                if (service.mOperateHandler != null) {
                    service.mOperateHandler.sendEmptyMessage(0);
                }
                break;
            case 7:
            case 8:
                if (app.mMyDeviceState != null) {
                    // v[2] == '1' reads the first payload character as a flag and v[3] passes the
                    // second byte as is; battery is the level from the last status answer.
                    app.mMyDeviceState.getLockstate(ok, v[0] & 0x7f, v[2] == '1', v[3], battery);
                }
                break;
        }
    }

    /**
     * The first status of a connection decides what opens: the main screen when the stored
     * password is right, else password entry for a lock with no number, else the guest screen.
     */
    private void status(byte[] v) {
        // v[2] is a signed byte, so levels 0 to 100 read unchanged.
        battery = v[2];
        // A zero first byte means no number; otherwise bytes 3 to 13 become the 11 characters,
        // e.g. "13812345678".
        bindNum = v[3] == 0 ? "" : new String(v, 3, 11, StandardCharsets.ISO_8859_1);
        if (app.mBattery != null) {
            app.mBattery.getBattery(battery);
        }
        if (hasStatus) {
            return;
        }
        hasStatus = true;
        // null when the lock has no row; an empty value is treated the same as null.
        String stored = column("device_pwd");
        if (stored != null && stored.length() > 0) {
            checkPWD(stored, false);
        } else {
            // With no stored password, a lock with no number goes to InputPwdActivity and one with
            // a number to BindmsgActivity.
            start(new Intent(app, bindNum.length() == 0 ? InputPwdActivity.class : BindmsgActivity.class));
        }
    }

    private void checked(boolean ok) {
        if (!isSendtotakepart) {
            if (ok) {
                openMain();
            } else if (!app.isshowinput) {
                app.isshowinput = true;
                start(new Intent(app, InputPwd.class));
            }
            return;
        }
        if (ok) {
            ContentValues cv = new ContentValues();
            cv.put("device_pwd", pwd);
            // Update first; when no row changed, add _id and both names from the device and
            // insert, so the row exists after any successful check.
            if (app.mDBAdapter.upDataforTable("mydevice", cv, "_id =?", new String[]{device.getAddress()}) <= 0) {
                cv.put("_id", device.getAddress());
                cv.put("device_name", device.getName());
                cv.put("name", device.getName());
                app.mDBAdapter.insert("mydevice", cv);
            }
        }
        // A registered listener takes over the result; with none, success goes straight to the
        // main screen.
        if (app.mCheckPwdInterface != null) {
            app.mCheckPwdInterface.checkPwd(ok, pwd);
        } else if (ok) {
            openMain();
        }
    }

    private void bound(boolean ok) {
        if (ok) {
            // num is the value from the last setNum call, since the answer carries only done or
            // refused.
            bindNum = num;
            ContentValues cv = new ContentValues();
            cv.put("my_bind", 1);
            app.mDBAdapter.upDataforTable("mydevice", cv, "_id =?", new String[]{device.getAddress()});
            // The row is read again so the cached DeviceData shows isMybind as 1.
            service.readDeviceData(device.getAddress());
        }
        if (app.mBindNumInterface != null) {
            app.mBindNumInterface.bindNum(ok, num);
        }
    }

    private void openMain() {
        // ismybind is true only when the row's my_bind reads "1"; with no row column returns null
        // and it is false.
        start(new Intent(app, QuabeviaActivity.class).putExtra("ismybind", "1".equals(column("my_bind"))));
    }

    private void start(Intent intent) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context, not from an activity.
        app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * A column of this lock's row, or null when it has none.
     */
    private String column(String name) {
        Cursor cursor = app.mDBAdapter.queryDataByMAC(device.getAddress());
        // getString on the INTEGER column my_bind returns its text, so 1 reads as "1".
        String value = cursor.moveToNext() ? cursor.getString(cursor.getColumnIndex(name)) : null;
        cursor.close();
        return value;
    }
}
