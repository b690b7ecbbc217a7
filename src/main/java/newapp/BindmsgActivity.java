/*
 * Binds a device by scanning a QR code. The next button opens the zxing CaptureActivity, and
 * onActivityResult cuts a six-character password out of a 28-character result and passes it to
 * MyApplication.inputPwd. The verdict comes back through the CheckPwdInterface registered on
 * MyApplication in onCreate, which posts to uiHandler to either open QuabeviaActivity or show an
 * error toast. InputPwdActivity uses the same slot, so only the most recently created of the two
 * receives verdicts.
 */
package newapp;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.xys.libzxing.zxing.activity.CaptureActivity;

import quabevia.qh.com.quabevia.MyActivity;
import quabevia.qh.com.quabevia.MyApplication;
import quabevia.qh.com.quabevia.QuabeviaActivity;
import quabevia.qh.com.quabevia.Popdevice;
import quabevia.qh.com.zhaolan.R;

//绑定设备
public class BindmsgActivity extends MyActivity{
    /**
     * Only the fallback branch of onActivityResult compares against this value; the scan itself is
     * started with Popdevice.QRCODE_RETURN.
     */
    public static int QRCODE_RETURN = 1002;
    public Resources mResources ;
    private Button btn_next;
    private Context mContext;
    private MyApplication myApplication;
    private ImageView img_back;

    public RelativeLayout rel_pg;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bindmsg);
        mResources = getResources();
        mContext = getApplicationContext();
        myApplication = (MyApplication)getApplication();
        // Registering before any scan gives the verdict from setPwd a receiver; it replaces
        // whatever listener another screen registered.
        myApplication.mCheckPwdInterface = mCheckPwdInterface;

        setTintColor(mResources.getColor(R.color.app_bg));
        btn_next = findViewById(R.id.btn_next);
        img_back = findViewById(R.id.img_back);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent openCameraIntent = new Intent(BindmsgActivity.this,CaptureActivity.class);
                startActivityForResult(openCameraIntent, Popdevice.QRCODE_RETURN);
            }
        });
        rel_pg = findViewById(R.id.rel_pg);
    }

    private MyApplication.CheckPwdInterface mCheckPwdInterface = new MyApplication.CheckPwdInterface() {
        @Override
        public void checkPwd(boolean isPasswordCorrect, String pwd) {

            if(isPasswordCorrect){
                // A wrong password posts 1, which the handler below shows as inputpwderror.
                uiHandler.sendEmptyMessage(0);
            }else{
                uiHandler.sendEmptyMessage(1);
            }
        }
    };
    /**
     * The Handler is built during construction on the main thread, so this callback runs there
     * even if checkPwd is called from another thread; returning false also lets the Handler's own
     * handleMessage run.
     */
    public Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    // Passes ismybind false, where InputNumActivity passes true after a number
                    // bind; this screen is not finished, so it stays under QuabeviaActivity.
                    Intent mIntent = new Intent(BindmsgActivity.this,QuabeviaActivity.class);
                    mIntent.putExtra("ismybind",false);
                    startActivity(mIntent);
                    break;
                case 1:
                    Toast.makeText(mContext ,mResources.getString(R.string.inputpwderror), Toast.LENGTH_SHORT).show();
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onDestroy() {
        // Clearing only when the slot still holds this listener keeps a listener registered later
        // by another screen intact.
        if (myApplication.mCheckPwdInterface == mCheckPwdInterface) {
            myApplication.mCheckPwdInterface = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful scan with extras is handled here and returns, so the requestCode branch
        // below runs only when the result was not OK or carried no extras.
        if (resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            if(bundle !=null)
            {
                String code = bundle.getString("result");

                // Any length other than 28 gets the format toast. The substrings take index 16,
                // indices 20 to 23 and index 27, giving 1 + 4 + 1 = 6 characters, the length
                // InputPwdActivity also requires.
                if(code.length()==28){
                    // the password is taken from fixed positions of the scanned code
                    String pwd = code.substring(16,17)+code.substring(20,24)+code.substring(27,28);
                    setPwd(pwd);
                }else {
                    Toast.makeText(mContext ,getResources().getString(R.string.scanqrformaterror), Toast.LENGTH_SHORT).show();
                }
                return;
            }

        }

        // Reached only when the block above did not return and requestCode equals this class's
        // 1002; the code is parsed the same way.
        if(requestCode == QRCODE_RETURN){
            if(data != null){
                Bundle bundle = data.getExtras();
                if(bundle != null){
                    String code = bundle.getString("result");
                    if(code.length()==28){
                        String pwd = code.substring(16,17)+code.substring(20,24)+code.substring(27,28);
                        setPwd(pwd);
                    }else {
                        Toast.makeText(mContext ,getResources().getString(R.string.scanqrformaterror), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }


    }
    /**
     * A false return from inputPwd shows the reconnect toast and closes the screen; on true the
     * screen waits for checkPwd to report through uiHandler.
     */
    public void setPwd(String pwd){
        if(!myApplication.inputPwd(pwd,true)){
            Toast.makeText(mContext ,mResources.getString(R.string.reconn), Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
