/*
 * Lets the user set a new device password after confirming the stored phone number, with the
 * application object carrying the request and the result. onCreate registers mResetPWDInterface
 * with MyApplication, and the OK button validates input before calling resetPwd. The result comes
 * back through resetPWD, which stores a new password in the mydevice table and sends 1 or 0 to
 * uiHandler, which shows a toast and closes the screen. onDestroy unregisters the callback.
 */
package quabevia.qh.com.quabevia;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import quabevia.qh.com.zhaolan.R;

public class ResetPWD extends MyActivity {
    private Button btn_ok;
    private ImageView img_back;
    /**
     * Shared with the callback, which reads mBluetoothLeService and mDBAdapter from it.
     */
    public MyApplication myApplication;
    private Resources mResources;
    /**
     * The application context, used for every toast on this screen.
     */
    public Context mContext;
    public EditText et_pwd1, et_pwd2, et_num;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pop_resetpwd);
        setTintColor(getResources().getColor(R.color.app_bg));
        mResources = getResources();
        myApplication = (MyApplication) getApplication();
        // Must happen before any reset request, or the application has no listener to report the
        // result to.
        myApplication.mResetPWDInterface = mResetPWDInterface;
        mContext = getApplicationContext();
        img_back = findViewById(R.id.img_back);
        btn_ok = findViewById(R.id.btn_ok);
        et_pwd1 = findViewById(R.id.et_pwd1);
        et_pwd2 = findViewById(R.id.et_pwd2);
        et_num = findViewById(R.id.et_num);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pwd1 = et_pwd1.getText().toString();
                String pwd2 = et_pwd2.getText().toString();
                String inputNum = et_num.getText().toString();
                String num = myApplication.getNum();
                // The stored number must be exactly 11 characters, so a stored number of 10
                // characters rejects every input, even a matching one.
                if (inputNum == null||"".equals(inputNum)||num.length()!=11)
                {
                    Toast.makeText(mContext,R.string.numerror,Toast.LENGTH_SHORT).show();
                    return ;
                }
                if (!inputNum.equals(num))//判断输入的号码是否一致
                {
                    Toast.makeText(mContext,R.string.numerror,Toast.LENGTH_SHORT).show();
                    return ;
                }
                if (pwd1 == null||pwd2==null)
                {
                    Toast.makeText(mContext,R.string.pwdlen,Toast.LENGTH_SHORT).show();
                    return ;
                }
                // Equality is checked before emptiness, so two empty fields pass here and are
                // caught by the length check below with the pwdlen message.
                if (!pwd1.equals(pwd2))//判断两次密码是否一样
                {
                    Toast.makeText(mContext,R.string.pwderror,Toast.LENGTH_SHORT).show();
                    return ;
                }
                if (pwd1.length()==0||pwd2.length()==0)
                {
                    Toast.makeText(mContext,R.string.pwdlen,Toast.LENGTH_SHORT).show();
                    return ;
                }
                // Requests the reset; the new password is stored once the callback reports success.
                // The screen stays open until the callback reports success or failure.
                myApplication.resetPwd(pwd2);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Clears the shared reference only if it still points at this screen's callback, so a
        // callback registered by another instance in the meantime stays in place.
        if (myApplication.mResetPWDInterface == mResetPWDInterface) {
            myApplication.mResetPWDInterface = null;
        }
        super.onDestroy();
    }


    /**
     * On success stores the new password, then maps the result to message 1 for success and 0 for
     * failure.
     */
    public MyApplication.ResetPWDInterface mResetPWDInterface = new MyApplication.ResetPWDInterface() {
        @Override
        public void resetPWD(boolean isSuccess, String pwd) {
            if (isSuccess) {
                ContentValues mContentValues = new ContentValues();
                mContentValues.put("device_pwd", pwd);
                // The row to update is the one whose _id equals the address currently held by
                // mBluetoothLeService.
                String[] args = {myApplication.mBluetoothLeService.connaddr};
                myApplication.mDBAdapter.upDataforTable("mydevice", mContentValues, "_id =?", args);
                uiHandler.sendEmptyMessage(1);
            } else uiHandler.sendEmptyMessage(0);
        }
    };

    /**
     * Built without an explicit Looper, so it uses the thread that constructs the activity;
     * posting through it moves the toast and finish() there, whatever thread calls resetPWD.
     */
    public Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0://修改密码失败
                    Toast.makeText(mContext, mResources.getString(R.string.resetpwderror), Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case 1://修改密码成功
                    Toast.makeText(mContext, mResources.getString(R.string.resetpwdok), Toast.LENGTH_SHORT).show();
                    finish();
                    break;
            }
            // Returning false lets the Handler's own handleMessage also run after this callback.
            return false;
        }
    });
}
