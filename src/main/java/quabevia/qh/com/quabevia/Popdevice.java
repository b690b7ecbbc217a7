/*
 * Shows the Bluetooth LE devices held by the application's BLE service as a list, each row with a
 * name, a connection icon or spinner and a rename button, and adds devices from a scanned QR code
 * to the local "mydevice" table. onCreate publishes popHandler on the MyApplication so other code
 * can post what 0 to rebuild the list from mDevices or what 1 to only redraw it, and onDestroy
 * withdraws it. Row clicks read the row position stored in a view tag, then either open Resetname
 * or connect or disconnect through the application and its service. The title bar starts the
 * scanner activity, and onActivityResult parses its result as JSON and passes it to saveData.
 */
package quabevia.qh.com.quabevia;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ble.DeviceData;
import ble.MyBluetoothGatt;

import com.xys.libzxing.zxing.activity.CaptureActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import quabevia.qh.com.zhaolan.R;

public class Popdevice extends MyActivity {

    private RelativeLayout rel_cloce;
    public LayoutInflater mInflater;
    private ListView device_list;
    public Context mContext;
    public MyApplication myApplication;

    /**
     * Returning false lets the message go on to the Handler's own handleMessage, which does
     * nothing here. what 0 rebuilds the adapter's list from the service's device map; what 1 only
     * redraws the rows so connection states refresh; other codes are ignored.
     */
    public Handler popHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    setdata();
                    break;
                case 1:
                    Log.e("what", "message 1");
                    if (mMyBaseAdapter != null) {
                        mMyBaseAdapter.notifyDataSetChanged();
                    }
                    break;

            }
            return false;
        }
    });
    private MyBaseAdapter mMyBaseAdapter;
    private RelativeLayout rel_title;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pop_device);
        setTintColor(Color.TRANSPARENT);

        mInflater = getLayoutInflater();
        mContext = getApplicationContext();
        myApplication= (MyApplication) getApplication();
        // Registered before init, so messages posted from elsewhere reach this screen; init then
        // calls setdata, which needs mBluetoothLeService already set on the application.
        myApplication.popHandler=popHandler;
        init();
        setListener();

    }

    public void init() {

        rel_cloce = findViewById(R.id.rel_cloce);
        device_list = findViewById(R.id.device_list);
        rel_title = findViewById(R.id.rel_title);
        mMyBaseAdapter = new MyBaseAdapter();
        device_list.setAdapter(mMyBaseAdapter);
        setdata();

    }

    @Override
    protected void onResume() {
        // Redraws on return, for example from Resetname, so a changed name or state shows; the
        // list itself is not rebuilt here.
        if (mMyBaseAdapter != null) {
            mMyBaseAdapter.notifyDataSetChanged();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Clears the shared reference only if it still points at this instance, so a newer
        // Popdevice that registered its own handler meanwhile is not cut off.
        if (myApplication.popHandler == popHandler) {
            myApplication.popHandler = null;
        }
        super.onDestroy();
    }

    public void setListener() {

        rel_cloce.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rel_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //调用三方库中提供的二维码扫描界面
                Intent intent = new Intent(Popdevice.this, CaptureActivity.class);
                startActivityForResult(intent, QRCODE_RETURN);
            }
        });

    }

    /**
     * Rebuilds the list from scratch: clearing first keeps removed devices from lingering and
     * avoids duplicates, and rows follow the map's key order. It needs mMyBaseAdapter, so it must
     * run after init creates it.
     */
    public void setdata() {
        mMyBaseAdapter.cleardata();
        for (String key : myApplication.mBluetoothLeService.mDevices.keySet()) {
            BluetoothDevice bd = myApplication.mBluetoothLeService.mDevices.get(key);
            mMyBaseAdapter.adddata(bd);
        }
        mMyBaseAdapter.notifyDataSetChanged();
    }

    public class MyBaseAdapter extends BaseAdapter {

        public ArrayList<BluetoothDevice> arraydata = new ArrayList<BluetoothDevice>();

        public void cleardata() {
            arraydata.clear();
        }

        public void adddata(BluetoothDevice device) {
            arraydata.add(device);
        }

        @Override
        public int getCount() {
            return arraydata.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the device; code needing the device reads arraydata
            // directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            // A new holder is built on each call; on reuse its fields are copied from the holder
            // stored in the view tag, so findViewById runs only when a row is first inflated.
            final DeviceItem di = new DeviceItem();
            BluetoothDevice device = arraydata.get(i);
            String addr = device.getAddress();
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.device_item, null);

                di.img_conn = convertView.findViewById(R.id.img_conn);
                di.tv_name = convertView.findViewById(R.id.tv_name);
                di.tv_resetname = convertView.findViewById(R.id.tv_resetname);
                di.progressBar2 = convertView.findViewById(R.id.progressBar2);
                convertView.setTag(di);
            } else {
                di.img_conn = ((DeviceItem) convertView.getTag()).img_conn;
                di.tv_name = ((DeviceItem) convertView.getTag()).tv_name;
                di.tv_resetname = ((DeviceItem) convertView.getTag()).tv_resetname;
                di.progressBar2 = ((DeviceItem) convertView.getTag()).progressBar2;

            }
            // recycled rows must show and act on the current position
            di.tv_name.setText(device.getName() == null ? "" : device.getName());
            // The click listeners read these position tags, so a recycled view acts on the row it
            // now shows, not the one it was inflated for.
            di.img_conn.setTag(i);
            di.tv_resetname.setTag(i);
            // A stored DeviceData name for this address replaces the advertised name.
            if(myApplication.mhashDeviceData.containsKey(addr)){
                DeviceData deviceData= myApplication.mhashDeviceData.get(addr);
                di.tv_name.setText(deviceData.name);
            }
            Log.e("--","");
            // Resets to the disconnected look first, so rows with no gatt entry, a null gatt or an
            // unlisted state don't keep a recycled row's icon or spinner.
            di.progressBar2.setVisibility(View.GONE);
            di.img_conn.setVisibility(View.VISIBLE);
            di.img_conn.setImageResource(R.mipmap.ic_disconnected);
            if(myApplication.mBluetoothLeService.MyBluetoothGatts.containsKey(addr)) {
                MyBluetoothGatt myBluetoothGatt = myApplication.mBluetoothLeService.MyBluetoothGatts.get(addr);
                if(myBluetoothGatt!=null) {
                    switch (myBluetoothGatt.mConnectionState) {
                        case BluetoothProfile.STATE_DISCONNECTED:
                            di.progressBar2.setVisibility(View.GONE);
                            di.img_conn.setVisibility(View.VISIBLE);
                            di.img_conn.setImageResource(R.mipmap.ic_disconnected);
                            break;
                        // While connecting, the spinner replaces the icon; the image resource is
                        // left as set above.
                        case BluetoothProfile.STATE_CONNECTING:
                            di.progressBar2.setVisibility(View.VISIBLE);
                            di.img_conn.setVisibility(View.GONE);
                            break;
                        case BluetoothProfile.STATE_CONNECTED:
                            di.progressBar2.setVisibility(View.GONE);
                            di.img_conn.setVisibility(View.VISIBLE);
                            di.img_conn.setImageResource(R.mipmap.ic_connected);
                            break;
                        default:
                            break;
                    }
                }

            }

            di.tv_resetname.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int i = (Integer) v.getTag();
                    Log.e("--", "i=" + i);
                    try {
                        BluetoothDevice device = arraydata.get(i);
                        String addr = device.getAddress();
                        Log.e("--", "name=" + device.getName());
                        Log.e("--", "addr=" + device.getAddress());
                        Intent intent = new Intent(Popdevice.this, Resetname.class);
                        intent.putExtra("addr", addr);
                        startActivity(intent);
                    } catch (Exception e) {

                    }
                }
            });
            di.img_conn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int i = (Integer) v.getTag();
                    Log.e("--", "i=" + i);
                    // Any exception, for example an index past a list rebuilt since the row was
                    // drawn, is caught and dropped, so the tap then does nothing.
                    try {
                        BluetoothDevice device = arraydata.get(i);
                        String addr = device.getAddress();
                        Log.e("--", "name=" + device.getName());
                        Log.e("--", "addr=" + device.getAddress());
                        // The choice uses the application's overall connection state, not this
                        // row's: when it is anything but STATE_CONNECTED the tap connects this
                        // address, otherwise it disconnects this address.
                        if (myApplication.getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
                            myApplication.mBluetoothLeService.connBLE(addr);
                        } else {
                            myApplication.disconn(addr);
                        }
                    } catch (Exception e) {

                    }
                }
            });
            return convertView;
        }


    }

    public static int QRCODE_RETURN = 1002;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Checked before the request code, so any RESULT_OK reply with extras is taken as a scan,
        // and the method then returns without calling super.
        if (resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {

                String resul = bundle.getString("result");
                Log.e("pic","resul received");
                String name="";
                String addr="";
                // The default password is kept if parsing fails before DevicePassWord is read.
                String pwd = "123456";
                try {
                    JSONObject jb=new JSONObject(resul);
                    name = jb.getString("DeviceName");
                    pwd = jb.getString("DevicePassWord");
                    addr = jb.getString("DeviceAddr");
                    // A textual Bluetooth address such as AA:BB:CC:DD:EE:FF has 17 characters;
                    // anything else falls back to looking the address up by the scanned name.
                    if( addr ==null || "".equals(addr) || addr.length()!=17){
                        addr=myApplication.getaddrbyname(name);
                    }
                } catch (JSONException e) {
                    // On a parse error the name may still be empty, yet the lookup is still made;
                    // saveData rejects the outcome only if the lookup returns an empty string.
                    addr=myApplication.getaddrbyname(name);
                    Log.e("pic","JSONException ");
                    e.printStackTrace();
                }

                Log.e("--", "resul name = " + name);
                if (saveData(addr, name, name, pwd)) {
                    Toast.makeText(mContext, getResources().getString(R.string.scanqrok), Toast.LENGTH_SHORT).show();

                } else {
                    Toast.makeText(mContext, getResources().getString(R.string.scanqrerror), Toast.LENGTH_SHORT).show();

                }
                return;
            }

        }
        // Reached when the result is not RESULT_OK or carries no extras; on this path the password
        // has no default and a JSON error is only printed, with no toast.
        if(requestCode == QRCODE_RETURN){
            if (data != null) {
                Bundle bundle = data.getExtras();
                if(bundle != null){
                    String resul=bundle.getString("result");
                    String name="";
                    String addr="";
                    String pwd="";
                    try {
                        JSONObject jb=new JSONObject(resul);
                        name = jb.getString("DeviceName");
                        pwd = jb.getString("DevicePassWord");
                        addr = jb.getString("DeviceAddr");
                        if( addr ==null || "".equals(addr) || addr.length()!=17){
                            addr=myApplication.getaddrbyname(name);
                        }
                        Log.e("--", "resul name = " + name);
                        if (saveData(addr, name, name, pwd)) {
                            Toast.makeText(mContext, getResources().getString(R.string.scanqrok), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mContext, getResources().getString(R.string.scanqrerror), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Upserts by address: it first updates only device_pwd on the row whose _id equals addr, and
     * if no row changed it inserts a full row with both names and the password. It returns false
     * for an empty address or a failed insert (row id not above 0), true otherwise. Example:
     * scanning a known device changes only its password and leaves device_name and name as they
     * were.
     */
    public boolean saveData(String addr, String name,String showname, String pwd) {
        if ("".equals(addr)) {
            return false;
        }
        boolean b = true;
        ContentValues cv = new ContentValues();
        cv.put("device_pwd", pwd);
        String where = "_id =?";
        String[] whereValue = {addr};
        int i = myApplication.mDBAdapter.upDataforTable("mydevice", cv, where, whereValue);
        Log.e("--", "i=" + i);

        if (i <= 0) {
            ContentValues cv2 = new ContentValues();
            cv2.put("_id", addr);
            cv2.put("device_name", name);
            cv2.put("name", showname);
            cv2.put("device_pwd", pwd);
            long j = myApplication.mDBAdapter.insert("mydevice", cv2);
            if (j > 0) {
                Log.e("--", "insert ok " + j);
                b = true;
            } else {
                b = false;
            }

            Log.e("--", "insert");
        }

        return b;
    }

    /**
     * Holds one row's views and is stored as the row view's tag, so recycled rows skip the
     * lookups.
     */
    public class DeviceItem {
        ImageView img_conn;
        TextView tv_resetname;
        TextView tv_name;
        ProgressBar progressBar2;
    }
}
