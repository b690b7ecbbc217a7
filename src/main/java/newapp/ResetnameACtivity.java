/*
 * Lists the devices marked as bound (isMybind 1) in MyApplication.mhashDeviceData and offers two
 * actions per row. Rename opens Resetname with the device address. Unbind is shown only on the row
 * of the currently connected device; it goes through a confirmation dialog that calls
 * MyApplication.unNum and, on success, marks the device unbound in both the in-memory map and the
 * mydevice table. The BindNumInterface registered here turns failed bind reports into a Popdevice
 * screen.
 */
package newapp;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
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
import android.widget.TextView;
import android.widget.Toast;

import ble.DeviceData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import quabevia.qh.com.quabevia.MyActivity;
import quabevia.qh.com.quabevia.MyApplication;
import quabevia.qh.com.quabevia.Popdevice;
import quabevia.qh.com.quabevia.Resetname;
import quabevia.qh.com.zhaolan.R;

//修改设备名称
public class ResetnameACtivity extends MyActivity{
    private ListView devicec_list;
    public LayoutInflater mInflater;
    public MyApplication myApplication;
    public MyresetAdapter mMyresetAdapter;
    private ImageView img_back;
    private Context mContext;
    private Resources mResources;
    /**
     * Working list rebuilt by setData; the adapter copies it into its own list, so the two never
     * share storage.
     */
    private ArrayList<DeviceData> arraydata = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resetname);
        setTintColor(getResources().getColor(R.color.app_bg));
        myApplication = (MyApplication)getApplication();
        // This replaces InputNumActivity's bindNum listener, so any failed bind report while this
        // is registered opens Popdevice.
        myApplication.mBindNumInterface = mBindNumInterface;
        mResources = getResources();
        mContext = getApplicationContext();
        init();
        setListener();
    }

    @Override
    protected void onResume() {
        // The list is rebuilt on every resume so a name changed in Resetname shows on return. init
        // already filled it once, so the first launch builds it twice.
        setData();
        super.onResume();
    }

    private void init(){
        mInflater = getLayoutInflater();
        img_back = findViewById(R.id.img_back);
        devicec_list = findViewById(R.id.devicec_list);
        // The adapter must exist before setData runs, because setData ends by pushing the list
        // into it.
        mMyresetAdapter = new MyresetAdapter();
        devicec_list.setAdapter(mMyresetAdapter);

        setData();
    }

    /**
     * Clears and refills the list with only bound entries, in the map's iteration order, then
     * copies it into the adapter and redraws; for example, three stored devices with isMybind 1, 0
     * and 1 give a two-row list.
     */
    public void setData(){
        arraydata.clear();
        Set<String> keyset = myApplication.mhashDeviceData.keySet();
        Iterator<String> i = keyset.iterator();
        while(i.hasNext()){
            String addr = i.next();
            DeviceData data = myApplication.mhashDeviceData.get(addr);
            if(data.isMybind==1){
                arraydata.add(data);
            }
        }
        mMyresetAdapter.setData(arraydata);
        mMyresetAdapter.notifyDataSetChanged();
    }

    private void setListener(){
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public class MyresetAdapter extends BaseAdapter {
        /**
         * Shadows the activity's list of the same name, so getView and the row listeners read this
         * copy.
         */
        public ArrayList<DeviceData> arraydata = new ArrayList<>();
        public void cleardata(){
            arraydata.clear();
        }
        public void setData(ArrayList<DeviceData> data){
            arraydata.clear();
            arraydata.addAll(data);
        }
        public void adddata(DeviceData data){
            arraydata.add(data);
        }
        @Override
        public int getCount() {
            return arraydata.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the DeviceData; rows read their data from
            // arraydata directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh holder is made each call but is replaced by the stored tag when a recycled
            // view comes in.
            ResetItem item = new ResetItem();
            if(convertView==null){
                convertView = mInflater.inflate(R.layout.reset_item,null);
                item.tv_name = convertView.findViewById(R.id.tv_name);
                item.tv_isbind = convertView.findViewById(R.id.tv_isbind);
                item.tv_unbind = convertView.findViewById(R.id.tv_unbind);
                item.tv_resetname = convertView.findViewById(R.id.tv_resetname);
                convertView.setTag(item);
            }else{
                item  = (ResetItem)convertView.getTag();
            }
            // Positions are re-tagged on every bind because recycled views keep the tags of the
            // row they last showed; the click handlers read the row from these tags.
            item.tv_unbind.setTag(position);
            item.tv_resetname.setTag(position);
            DeviceData mDeviceData = arraydata.get(position);
            if (mDeviceData != null) {
                // Only the row whose address equals the BLE service's connected address shows the
                // bound label and the unbind button; every other row hides both.
                if(mDeviceData.addr.equals(myApplication.mBluetoothLeService.connaddr)){
                    item.tv_isbind.setVisibility(View.VISIBLE);
                    item.tv_unbind.setVisibility(View.VISIBLE);
                }else {
                    item.tv_isbind.setVisibility(View.GONE);
                    item.tv_unbind.setVisibility(View.GONE);
                }
                item.tv_name.setText(mDeviceData.name);

                item.mDeviceData = mDeviceData;
            }
            // New listeners are attached on every bind and look the row up in arraydata at tap
            // time, so they follow the current list contents.
            item.tv_unbind.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int postiont = (Integer) v.getTag();
                    Log.e("--",""+postiont);
                    DeviceData mDeviceData = arraydata.get(postiont);
                    if (mDeviceData != null) {
                        Log.e("--",""+mDeviceData.name);
                        // Passes the address rather than the position, so the dialog acts on that
                        // device even if the list is rebuilt while it is open.
                        showDialog(mDeviceData.addr);
                    }
                }
            });
            item.tv_resetname.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int postiont = (Integer) v.getTag();
                    Log.e("--",""+postiont);
                    DeviceData mDeviceData = arraydata.get(postiont);
                    if (mDeviceData != null) {
                        Log.e("--",""+mDeviceData.name);
                        Intent mIntent = new Intent(ResetnameACtivity.this,Resetname.class);
                        mIntent.putExtra("addr",mDeviceData.addr);
                        startActivity(mIntent);
                    }
                }
            });
            return convertView;
        }
    }
    /**
     * View holder stored as each row view's tag so recycled rows skip the findViewById lookups.
     */
    public class ResetItem{
        TextView tv_name;
        TextView tv_isbind;
        TextView tv_unbind;
        TextView tv_resetname;
        DeviceData mDeviceData;
    }

    /**
     * The mac argument keys both the map entry and the database row; cancelling dismisses without
     * changes.
     */
    public void showDialog(final String mac){
        AlertDialog.Builder builder = new AlertDialog.Builder(ResetnameACtivity.this);
        builder.setTitle(mResources.getString(R.string.unbindmsg));
        builder.setMessage(mResources.getString(R.string.unbindmsg2));
        builder.setNegativeButton(mResources.getString(R.string.cancle), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(mResources.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // unNum() is true once the unbind is sent; local state and the database change at
                // once, before the lock answers.
                boolean isok = myApplication.unNum();
                if(isok){
                    // If the map has no entry for mac, the database row is still updated, with
                    // name left at this initial value.
                    String name = "";
                    DeviceData mDeviceData = myApplication.mhashDeviceData.get(mac );
                    if(mDeviceData!=null){
                        mDeviceData.isMybind = 0;
                        // The shown name is overwritten with the devicename field, so whatever
                        // name the row displayed before is replaced for this device.
                        name = mDeviceData.devicename;
                        mDeviceData.name = name;
                        myApplication.mhashDeviceData.put(mac,mDeviceData);
                    }
                    ContentValues newValues = new ContentValues();
                    newValues.put("my_bind",0);
                    newValues.put("name",name);
                    String[] args = {mac};
                    // The row is matched on _id equal to the mac, so the table is keyed by device
                    // address; my_bind and name are written to match the map entry.
                    myApplication.mDBAdapter.upDataforTable("mydevice",newValues,"_id =?",args);
                }else {
                    Toast.makeText(mContext ,mResources.getString(R.string.unbinderror), Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    public MyApplication.BindNumInterface mBindNumInterface = new MyApplication.BindNumInterface() {
        @Override
        public void bindNum(boolean isSuccess, String num) {
            // Only failures act here; a successful bind report is ignored on this screen.
            if(!isSuccess){
                mHandler.sendEmptyMessage(0);
            }
        }
    };
    public Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    Intent intent = new Intent(ResetnameACtivity.this,Popdevice.class);
                    startActivity(intent);
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onDestroy() {
        // The slot is cleared only while it still holds this listener, leaving a later
        // registration, such as InputNumActivity's, alone.
        if (myApplication.mBindNumInterface == mBindNumInterface) {
            myApplication.mBindNumInterface = null;
        }
        super.onDestroy();
    }
}
