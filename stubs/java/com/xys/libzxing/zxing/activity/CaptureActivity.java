/*
 * Stand-in for the zxing library's camera scanner (no camera here): a text field for the code
 * and an OK button that returns it as the extra "result" with RESULT_OK, as the scanner does.
 */
package com.xys.libzxing.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {
    public EditText et_result;
    public Button btn_ok;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        et_result = new EditText(this);
        btn_ok = new Button(this);
        btn_ok.setText(android.R.string.ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent().putExtra("result", et_result.getText().toString()));
                finish();
            }
        });
        layout.addView(et_result);
        layout.addView(btn_ok);
        setContentView(layout);
    }
}
