/*
 * Runs the Bluetooth side of the app for as long as the service lives. From onCreate it scans
 * continuously and records every advertised device by MAC. It loads each newly seen lock's
 * database row into app.mhashDeviceData and posts message 0 to app.popHandler on every
 * advertisement. connBLE builds a fresh MyBluetoothGatt for each connection, which reports its own
 * state changes as message 1. connaddr and autoAddr together decide whether the scan callback
 * reconnects a dropped link.
 */
package ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import java.util.Hashtable;

import quabevia.qh.com.quabevia.MyApplication;

/**
 * 蓝牙服务: scans for locks from its start and keeps one MyBluetoothGatt per lock it connects.
 * app.popHandler hears what 0 when the list of locks changes and what 1 when a connection does.
 */
public class BluetoothLeService extends Service {
    /**
     * Every device ever advertised, keyed by MAC; connBLE takes its device from here, so a lock
     * must have been scanned before it can be connected.
     */
    public Hashtable<String, BluetoothDevice> mDevices = new Hashtable<String, BluetoothDevice>();
    /**
     * Holds the latest MyBluetoothGatt per MAC; connBLE replaces any earlier entry for the same
     * lock.
     */
    public Hashtable<String, MyBluetoothGatt> MyBluetoothGatts = new Hashtable<String, MyBluetoothGatt>();
    public String connaddr = "-1";//当前连接的设备
    public String autoAddr = "";//断线后自动重连的设备
    public Handler mOperateHandler;
    private MyApplication app;
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = (MyApplication) getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        // Nothing in this class stops the scan, so onLeScan runs for every advertisement while the
        // service exists.
        adapter.startLeScan(mLeScanCallback);
    }

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            String mac = device.getAddress();
            mDevices.put(mac, device);
            // A row that was found stays cached and is not read again; a lock with no row is
            // queried again on each advertisement because nothing is stored for it.
            if (!app.mhashDeviceData.containsKey(mac)) {
                readDeviceData(mac);
            }
            // a lost link (not one closed by disconn, which sets connaddr "-1") comes back when the lock is seen
            if (mac.equals(autoAddr) && mac.equals(connaddr)
                    && MyBluetoothGatts.get(mac).mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
                // The reconnect goes through connBLE, so it gets a new MyBluetoothGatt rather than
                // reusing the closed one.
                connBLE(mac);
            }
            if (app.popHandler != null) {
                app.popHandler.sendEmptyMessage(0);
            }
        }
    };

    /**
     * Puts the lock's row, if it has one, into app.mhashDeviceData.
     */
    void readDeviceData(String mac) {
        // The lookup is by primary key, so the cursor holds at most one row.
        Cursor cursor = app.mDBAdapter.queryDataByMAC(mac);
        if (cursor.moveToNext()) {
            DeviceData data = new DeviceData();
            data.addr = mac;
            data.name = cursor.getString(cursor.getColumnIndex("name"));
            data.devicename = cursor.getString(cursor.getColumnIndex("device_name"));
            data.isMybind = cursor.getInt(cursor.getColumnIndex("my_bind"));
            app.mhashDeviceData.put(mac, data);
        }
        // The cursor is closed whether or not a row was found.
        cursor.close();
    }

    /**
     * A main screen hands its handler on as it opens, after the lock's first status: show it the battery.
     */
    public void setOperateHandler(Handler handler) {
        mOperateHandler = handler;
        // The battery is pushed only while the current lock is connected.
        if (app.isConn(connaddr)) {
            app.mBattery.getBattery(app.getbatt());
        }
    }

    public void connBLE(String mac) {
        // Both addresses are set before connecting, so a later drop of this lock qualifies for
        // reconnection in onLeScan.
        connaddr = mac;
        autoAddr = mac;
        // A new object starts with hasStatus false, so the first status answer on this link runs
        // the start-up decision again.
        MyBluetoothGatt gatt = new MyBluetoothGatt(this, app, mDevices.get(mac));
        MyBluetoothGatts.put(mac, gatt);
        gatt.connect();
    }
}
