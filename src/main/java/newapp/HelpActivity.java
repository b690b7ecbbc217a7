/*
 * Shows the static help layout with the app's tint colour; the only behaviour is that tapping the
 * back row closes the screen.
 */
package newapp;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import quabevia.qh.com.quabevia.MyActivity;
import quabevia.qh.com.zhaolan.R;

//帮助界面
public class HelpActivity extends MyActivity{
    RelativeLayout lin_back;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        setTintColor(getResources().getColor(R.color.app_bg));

        lin_back = findViewById(R.id.lin_back);
        lin_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
