/*
 * Lets the user type a six-character password, sends it with MyApplication.inputPwd and waits for
 * the verdict on the CheckPwdInterface it registers. Correct passwords post message 1 and wrong
 * ones message 0 to uiHandler. The handler either moves on to InputNumActivity and closes this
 * screen, or shows an error toast. The back button disconnects from the current device and closes.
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
import quabevia.qh.com.zhaolan.R;

//输入密码
public class InputPwdActivity extends MyActivity{
    public Button btn_next;
    public ImageView img_back;
    public EditText et_pwd;
    private MyApplication mMyApplication;
    private Context mContext;
    private Resources mResources;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inputpwd);
        setTintColor(getResources().getColor(R.color.app_bg));
        mContext = getApplicationContext();
        mResources = getResources();

        mMyApplication = (MyApplication)getApplication();
        mMyApplication.mCheckPwdInterface = mCheckPwdInterface;
        et_pwd = findViewById(R.id.et_pwd);
        btn_next = findViewById(R.id.btn_next);
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pwd = et_pwd.getText().toString();
                // Exactly six characters are required, the same length BindmsgActivity extracts
                // from a scanned code; no other check is made here.
                if(pwd.length()!=6){
                    Toast.makeText(mContext ,mResources.getString(R.string.pwdlen), Toast.LENGTH_SHORT).show();
                    return ;
                }
                // Unlike BindmsgActivity, a false return only toasts and keeps the screen open so
                // the user can retry.
                if(!mMyApplication.inputPwd(pwd,true)){
                    Toast.makeText(mContext ,mResources.getString(R.string.reconn), Toast.LENGTH_SHORT).show();
                }

            }

        });
        img_back = findViewById(R.id.img_back);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMyApplication.disconn(mMyApplication.mBluetoothLeService.connaddr);
                finish();
            }
        });
    }

    public MyApplication.CheckPwdInterface mCheckPwdInterface = new MyApplication.CheckPwdInterface() {
        @Override
        public void checkPwd(boolean isPasswordCorrect, String pwd) {
            if(isPasswordCorrect){
                // The codes are the reverse of BindmsgActivity's: here 1 means correct and 0 means
                // wrong.
                uiHandler.sendEmptyMessage(1);
            }else{
                uiHandler.sendEmptyMessage(0);
            }
        }
    };

    /**
     * Set false by the first correct verdict, so any later correct verdict is ignored and
     * InputNumActivity is started only once.
     */
    public boolean isfrist = true;
    public Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    Toast.makeText(mContext ,mResources.getString(R.string.inputpwderror), Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    if(!isfrist){
                        return false;
                    }
                    isfrist = false;
                    Toast.makeText(mContext ,mResources.getString(R.string.inputpwdok), Toast.LENGTH_SHORT).show();
                    Intent mIntent = new Intent(InputPwdActivity.this,InputNumActivity.class);
                    // Finishing removes this screen from the back stack, so backing out of
                    // InputNumActivity does not return to password entry.
                    startActivity(mIntent);
                    finish();
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onDestroy() {
        // Cleared only if no other screen, such as BindmsgActivity, has registered its own
        // listener since.
        if (mMyApplication.mCheckPwdInterface == mCheckPwdInterface) {
            mMyApplication.mCheckPwdInterface = null;
        }
        super.onDestroy();
    }
}
