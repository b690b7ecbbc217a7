/*
 * Renames the device whose address arrives in the intent extra "addr". On OK, a non-empty name is
 * written into the in-memory DeviceData entry for that address, if one exists, and into the
 * mydevice row whose _id is that address, and the screen then closes. Cancel closes it without
 * changes.
 */
package quabevia.qh.com.quabevia;

import android.content.ContentValues;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import ble.DeviceData;

import quabevia.qh.com.zhaolan.R;

public class Resetname extends MyActivity {
    public EditText et_name;
    public TextView tv_cancle, tv_ok;
    public MyApplication myApplication;
    /**
     * Replaced in onCreate by the intent extra, which getStringExtra returns as null when the
     * extra is absent.
     */
    public String addr="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pop_resetname);
        setTintColor(Color.TRANSPARENT);
        myApplication = (MyApplication) getApplication();
        addr=getIntent().getStringExtra("addr");
        Log.e("addr","addr="+addr);
        et_name = findViewById(R.id.et_name);
        tv_cancle = findViewById(R.id.tv_cancle);
        tv_ok = findViewById(R.id.tv_ok);
        tv_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = et_name.getText().toString();
                // Only an empty name is rejected; a name of three spaces has length 3 and is
                // accepted.
                if (name == null || name.length() == 0)
                {
                    Toast.makeText(getApplicationContext(), R.string.nameerror, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The key may map to null, which the inner check guards before the name is
                // changed.
                if (myApplication.mhashDeviceData.containsKey(addr))
                {
                    DeviceData mDeviceData=myApplication.mhashDeviceData.get(addr);
                    if (mDeviceData!=null) {
                        mDeviceData.name=name;
                        myApplication.mhashDeviceData.put(addr,mDeviceData);
                    }
                }
                // The database row is updated even when the map has no entry for this address.
                ContentValues mContentValues = new ContentValues();
                mContentValues.put("name", name);
                String[] strings = {addr};
                myApplication.mDBAdapter.upDataforTable("mydevice", mContentValues, "_id =?", strings);
                finish();
            }
        });
    }


}
