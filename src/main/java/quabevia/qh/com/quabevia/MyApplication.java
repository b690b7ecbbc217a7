/*
 * Process-wide hub shared by every screen: it holds the Bluetooth service once a screen has bound
 * it, the listener slots for lock replies, and a few UI flags. Most methods take one path: look up
 * the MyBluetoothGatt stored under the service's connaddr, check that it reports STATE_CONNECTED,
 * and forward the call to it. With no service, no entry or no connection, they do nothing and
 * return a neutral value (false, 0, "" or STATE_DISCONNECTED). Commands therefore only ever go to
 * the single lock named by connaddr.
 */
package quabevia.qh.com.quabevia;

import android.app.Application;
import android.bluetooth.BluetoothProfile;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import ble.BluetoothLeService;
import ble.DBAdapter;
import ble.DeviceData;
import ble.MyBluetoothGatt;

import com.consmart.ble.AES2;

import java.util.Hashtable;

public class MyApplication extends Application {
    /**
     * Cleared by InputPwd whenever its password prompt closes, whether by either button or by the
     * activity being destroyed.
     */
    public boolean isshowinput=false;
    public DBAdapter mDBAdapter; //数据库
    @Override
    public void onCreate() {

    	// Application.onCreate runs before any activity or service of the app, so the AES2 key and
    	// the open database are ready before the first screen appears.
    	AES2.setKey(new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00});
        mDBAdapter = DBAdapter.init(getApplicationContext());
        mDBAdapter.open();
        super.onCreate();
    }

    /**
     * Device records keyed by address; QuabeviaActivity takes the displayed name from here for
     * connaddr before falling back to the scanned device's name.
     */
    public Hashtable<String, DeviceData> mhashDeviceData = new Hashtable<String, DeviceData>();

    /**
     * Stays null until a screen binds BluetoothLeService and stores it here (QuabeviaActivity does
     * this in onServiceConnected), which is why every method below checks it first.
     */
    public BluetoothLeService mBluetoothLeService;//蓝牙服务

    public SharedPreferences settings;

    public Handler popHandler;//弹出

    public String name="";
    public String pwd="123456";

    /**
     * 判断设备是否连接
     */
    public boolean isConn(String deviceMAC) {
        // Unlike the command methods, this checks the address passed in rather than connaddr, and
        // it needs a live entry in STATE_CONNECTED.
        if (mBluetoothLeService != null)
            if (mBluetoothLeService.MyBluetoothGatts
                    .containsKey(deviceMAC)) {
                MyBluetoothGatt m = mBluetoothLeService.MyBluetoothGatts
                        .get(deviceMAC);
                if (m != null) {
                    if (m.mConnectionState == BluetoothProfile.STATE_CONNECTED)// 连接状态
                    {
                        return true;
                    }
                }
            }
        return false;
    }

    /**
     * 断开设备
     */
    public void disconn(String deviceMAC) {
        if (mBluetoothLeService == null) return;
        // connaddr becomes "-1" even when deviceMAC has no entry, so after this call the command
        // methods find no current lock until connaddr is set again.
        mBluetoothLeService.connaddr = "-1";
        if (mBluetoothLeService.MyBluetoothGatts
                .containsKey(deviceMAC)) {
            MyBluetoothGatt m = mBluetoothLeService.MyBluetoothGatts
                    .get(deviceMAC);
            if (m != null) {
                Log.e("11", " disconn addr" + deviceMAC);
                m.stopLEService();
            }
        }
    }

    /**
     * 向已连接的设备发送开锁命令
     */
    public void open(boolean is, boolean isbind) {
        if(mBluetoothLeService==null)return;
        if (mBluetoothLeService.MyBluetoothGatts
                .containsKey(mBluetoothLeService.connaddr)) {
            MyBluetoothGatt m = mBluetoothLeService.MyBluetoothGatts
                    .get(mBluetoothLeService.connaddr);
            if (m != null) {
                if (m.mConnectionState == BluetoothProfile.STATE_CONNECTED)// 连接状态
                {
                    m.open(is, isbind);
                }
            }
        }
    }

    public void resetPwd(String pwd) {
        if(mBluetoothLeService==null)return;
        if (mBluetoothLeService.MyBluetoothGatts
                .containsKey(mBluetoothLeService.connaddr)) {
            MyBluetoothGatt m = mBluetoothLeService.MyBluetoothGatts
                    .get(mBluetoothLeService.connaddr);
            if (m != null) {
                if (m.mConnectionState == BluetoothProfile.STATE_CONNECTED)// 连接状态
                {
                    m.resetPWD(pwd);
                }
            }
        }
    }

    public void setNum(String num) {
        if(mBluetoothLeService==null)return;
        if (mBluetoothLeService.MyBluetoothGatts
                .containsKey(mBluetoothLeService.connaddr)) {
            MyBluetoothGatt m = mBluetoothLeService.MyBluetoothGatts
                    .get(mBluetoothLeService.connaddr);
            if (m != null) {
                if (m.mConnectionState == BluetoothProfile.STATE_CONNECTED)// 连接状态
                {
                    m.setNum(num);
                }
            }
        }
    }

    /**
     * true only means the request was handed to a connected lock, not that the lock carried it
     * out.
     */
    public boolean unNum() {
        if(mBluetoothLeService==null)return false;
        if (mBluetoothLeService.MyBluetoothGatts
                .containsKey(mBluetoothLeService.connaddr)) {
            MyBluetoothGatt m = mBluetoothLeService.MyBluetoothGatts
                    .get(mBluetoothLeService.connaddr);
            if (m != null) {
                if (m.mConnectionState == BluetoothProfile.STATE_CONNECTED)// 连接状态
                {
                    m.unNum();
                    return true;
                }
            }
        }
        return false;
    }

    public void setParam(boolean efficiency, byte func) {
        if(mBluetoothLeService==null)return;
        if (mBluetoothLeService.MyBluetoothGatts
                .containsKey(mBluetoothLeService.connaddr)) {
            MyBluetoothGatt m = mBluetoothLeService.MyBluetoothGatts
                    .get(mBluetoothLeService.connaddr);
            if (m != null) {
                if (m.mConnectionState == BluetoothProfile.STATE_CONNECTED)// 连接状态
                {
                    m.setParam(efficiency, func);
                }
            }
        }
    }

    /**
     * Returns the entry's state as it is, without requiring it to be connected, so connecting and
     * disconnecting states reach the caller too.
     */
    public int getConnectionState() {
        if(mBluetoothLeService==null)return BluetoothProfile.STATE_DISCONNECTED;
        if (mBluetoothLeService.MyBluetoothGatts
                .containsKey(mBluetoothLeService.connaddr)) {
            MyBluetoothGatt m = mBluetoothLeService.MyBluetoothGatts
                    .get(mBluetoothLeService.connaddr);
            if (m != null) {
                return m.mConnectionState;
            }
        }
        return BluetoothProfile.STATE_DISCONNECTED;
    }
    /**
     * true means the check was sent to a connected lock; the outcome of the check is not returned
     * here.
     */
    public boolean inputPwd(String pwd,boolean isSendtotakepart){
        if(mBluetoothLeService==null)return false;
        if (mBluetoothLeService.MyBluetoothGatts
                .containsKey(mBluetoothLeService.connaddr)) {
            MyBluetoothGatt m = mBluetoothLeService.MyBluetoothGatts
                    .get(mBluetoothLeService.connaddr);
            if (m != null) {
                if (m.mConnectionState == BluetoothProfile.STATE_CONNECTED)// 连接状态
                {
                    m.checkPWD(pwd,isSendtotakepart);
                    return true;
                }
            }
        }
        return false;
    }
    public boolean isUp=true;
    /**
     * isUp is stored before the null checks, so it keeps the last requested direction even when
     * nothing is sent; QuabeviaActivity reads it five seconds later to choose its icons.
     */
    public void setup(boolean isup){
        this.isUp=isup;
        if(mBluetoothLeService==null)return;
        if (mBluetoothLeService.MyBluetoothGatts
                .containsKey(mBluetoothLeService.connaddr)) {
            MyBluetoothGatt m = mBluetoothLeService.MyBluetoothGatts
                    .get(mBluetoothLeService.connaddr);
            if (m != null) {
                if (m.mConnectionState == BluetoothProfile.STATE_CONNECTED)// 连接状态
                {
                    m.setup(isup);
                }
            }
        }
    }
    /**
     * Returns 0 both for an empty battery and for no connection, so a caller cannot tell these
     * cases apart.
     */
    public int getbatt() {
        if(mBluetoothLeService==null)return 0;
        if (mBluetoothLeService.MyBluetoothGatts
                .containsKey(mBluetoothLeService.connaddr)) {
            MyBluetoothGatt m = mBluetoothLeService.MyBluetoothGatts
                    .get(mBluetoothLeService.connaddr);
            if (m != null) {
                if (m.mConnectionState == BluetoothProfile.STATE_CONNECTED)// 连接状态
                {
                    return m.battery;
                }
            }
        }
        return 0;
    }

    /**
     * 获取连接某些信息时候效验密码的接口
     *
     */
    public interface CheckPwdInterface {
        public void checkPwd(boolean isSuccess ,String pwd);
    }
    /**
     * 重置密码结果的接口
     *
     */
    public interface ResetPWDInterface {
        public void resetPWD(boolean isSuccess ,String pwd);
    }

    /**
     * 绑定手机接口
     *
     */
    public interface BindNumInterface {
        public void bindNum(boolean isSuccess ,String num);
    }

    /**
     * 设备状态
     *
     */
    public interface MyDeviceState {
        public void getBattery(int battery);
        public void getLockstate(boolean isSuccess ,int type ,boolean isside,byte func,int battery);
        public void resetPwd(boolean isSuccess );

    }
    /**
     * 电量状态
     *
     */
    public interface Battery {
        public void getBattery(int battery);
    }
    /**
     * Listener slots that each hold at most one listener, so a new assignment replaces the
     * previous one; QuabeviaActivity fills mBattery in its onCreate.
     */
    public Battery mBattery;
    public CheckPwdInterface mCheckPwdInterface;
    public ResetPWDInterface mResetPWDInterface;
    public BindNumInterface mBindNumInterface;
    public MyDeviceState mMyDeviceState;

    /**
     * Turns an advertised name into a colon-separated address, e.g. "QHLOCK-aabbccddeeff" becomes
     * "AABBCCDDEEFF" and then "AA:BB:CC:DD:EE:FF".
     */
    public static String getaddrbyname(String name){
        name = name.replace("QHLOCK-","");
        String addr = name.replace(":", "").toUpperCase();
        Log.e("name","addr= " + addr);
        try {

            StringBuffer sb = new StringBuffer();

            // Takes six pairs of characters from positions 0 to 11 and puts a colon after each
            // pair but the last; characters after the twelfth are dropped, and fewer than twelve
            // throw.
            for(int i=0;i<12;i+=2){
                sb.append(addr.subSequence(i, i+2));
                if(i<10)
                    sb.append(":");
            }

            addr = sb.toString();
        } catch (StringIndexOutOfBoundsException e1) {
            // too short for a MAC address: keep the stripped text
        }
        return addr;
    }
    /**
     * Returns the bound number of the connected lock, or "" when no lock is connected.
     */
    public String getNum(){
        if(mBluetoothLeService==null)return "";
        if (mBluetoothLeService.MyBluetoothGatts
                .containsKey(mBluetoothLeService.connaddr)) {
            MyBluetoothGatt m = mBluetoothLeService.MyBluetoothGatts
                    .get(mBluetoothLeService.connaddr);
            if (m != null) {
                if (m.mConnectionState == BluetoothProfile.STATE_CONNECTED)// 连接状态
                {

                    return m.bindNum;
                }
            }
        }
        return "";
    }
}
