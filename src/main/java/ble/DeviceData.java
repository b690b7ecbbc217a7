/*
 * BluetoothLeService.readDeviceData fills this holder from one mydevice row.
 */
package ble;

/**
 * A lock that has a row in the database, as the lists show it.
 */
public class DeviceData {
    public String addr;
    public String name;//显示的名称
    public String devicename;//锁自己的名称
    public int isMybind;
}
