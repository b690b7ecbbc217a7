/*
 * Shows a password prompt for the lock whose address the Bluetooth service holds as connaddr, and
 * closes once the user answers. Cancel drops that connection, while OK sends the typed text to the
 * connected lock through MyApplication as a password check. Both buttons clear isshowinput, and
 * onDestroy clears it as well, so the flag ends up false however the prompt closes.
 */
package quabevia.qh.com.quabevia;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import quabevia.qh.com.zhaolan.R;

public class InputPwd extends MyActivity {
    public EditText et_pwd;
    public TextView tv_cancle,tv_ok;
    public MyApplication myApplication;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pop_inputpwd);
        // The dialog layout gets a transparent bar tint; this only works after super.onCreate,
        // which builds the tint manager.
        setTintColor(Color.TRANSPARENT);
        myApplication=(MyApplication) getApplication();
        // no screen hears this password's answer: a right one goes on to the main screen
        myApplication.mCheckPwdInterface=null;
        init();
    }

    private void init(){
        et_pwd=findViewById(R.id.et_pwd);
        tv_cancle=findViewById(R.id.tv_cancle);
        tv_ok=findViewById(R.id.tv_ok);
        tv_cancle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // connaddr is read as the argument before disconn runs, because disconn itself
                // resets connaddr to "-1".
                myApplication.disconn(myApplication.mBluetoothLeService.connaddr);
                myApplication.isshowinput=false;
                finish();
            }
        });
        tv_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                myApplication.isshowinput=false;
                String pwd=et_pwd.getText().toString();
                // The text is sent as typed, even when empty; if no lock is connected, inputPwd
                // returns false and the prompt still closes.
                myApplication.inputPwd(pwd,true);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        myApplication.isshowinput=false;
        super.onDestroy();
    }
}
