/*
 * Collects an 11-character binding number and hands it to MyApplication.setNum. The outcome is
 * reported back through the BindNumInterface registered in onCreate, and a success posts to
 * uiHandler, which toasts and opens QuabeviaActivity with ismybind true. The back button
 * disconnects the current BLE address before closing. ResetnameACtivity registers into the same
 * slot, so only the newest of the two receives reports.
 */
package newapp;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import quabevia.qh.com.quabevia.MyActivity;
import quabevia.qh.com.quabevia.MyApplication;
import quabevia.qh.com.quabevia.QuabeviaActivity;
import quabevia.qh.com.zhaolan.R;

//输入绑定号码界面
public class InputNumActivity extends MyActivity{
    public Button btn_next;
    public Button btn_unnum;
    public ImageView img_p_back;
    public EditText et_num;
    private MyApplication mMyApplication;
    private Resources mResources;
    /**
     * Must run after setContentView and before setListener, which attaches listeners to these
     * views.
     */
    public void init(){
        et_num = findViewById(R.id.et_num);
        btn_next = findViewById(R.id.btn_next);
        img_p_back = findViewById(R.id.img_p_back);
        btn_unnum = findViewById(R.id.btn_unnum);
    }
    public void setListener(){

        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String num = et_num.getText().toString();
                // Only the length is checked: "12345678901" passes, any 10- or 12-character entry
                // is refused, and the text is not checked for digits.
                if(num.length()!=11) {
                    Toast.makeText(mContext, mResources.getString(R.string.numlen), Toast.LENGTH_SHORT).show();
                    return;
                }
                mMyApplication.setNum(num);

            }
        });

        // The unbind button is hidden on this screen, so its listener is attached but cannot be
        // tapped while the button stays GONE.
        btn_unnum.setVisibility(View.GONE);
        btn_unnum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMyApplication.unNum();
            }
        });

        img_p_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving the screen drops the BLE service's current connection before finishing.
                mMyApplication.disconn(mMyApplication.mBluetoothLeService.connaddr);
                finish();
            }
        });
    }
    private Context mContext;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inputnum);
        setTintColor(getResources().getColor(R.color.app_bg));
        mContext = getApplicationContext();
        mResources = getResources();
        mMyApplication = (MyApplication)getApplication();
        mMyApplication.mBindNumInterface = mBindNumInterface;
        init();
        setListener();

    }
    public MyApplication.BindNumInterface mBindNumInterface = new MyApplication.BindNumInterface() {
        @Override
        public void bindNum(boolean isSuccess, String num) {
            // Failures are ignored here: no toast and no navigation follow a false isSuccess.
            if(isSuccess){
                uiHandler.sendEmptyMessage(0);
            }
        }
    };
    public Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    Toast.makeText(mContext ,mResources.getString(R.string.bindOK), Toast.LENGTH_SHORT).show();
                    Intent mIntent = new Intent(InputNumActivity.this,QuabeviaActivity.class);
                    mIntent.putExtra("ismybind",true);
                    startActivity(mIntent);
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onDestroy() {
        // Only a slot still holding this listener is cleared, so a listener registered by a later
        // screen survives.
        if (mMyApplication.mBindNumInterface == mBindNumInterface) {
            mMyApplication.mBindNumInterface = null;
        }
        super.onDestroy();
    }
}
