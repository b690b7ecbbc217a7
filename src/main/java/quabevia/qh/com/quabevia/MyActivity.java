/*
 * Base activity for the app's screens: it hides the title bar, makes the status bar translucent
 * where supported, and tints both system bars an opaque dark colour. Subclasses change the tint
 * through setTintColor once super.onCreate has run.
 */
package quabevia.qh.com.quabevia;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.readystatesoftware.systembartint.SystemBarTintManager;

public class MyActivity extends Activity {
    private SystemBarTintManager mTintManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 透明状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // The window feature must be requested before any content view is set, which is why this
        // runs here, ahead of each subclass's setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        mTintManager = new SystemBarTintManager(this);
        mTintManager.setStatusBarTintEnabled(true);
        mTintManager.setNavigationBarTintEnabled(true);
        mTintManager.setTintAlpha(255f);
        mTintManager.setTintColor(0xFF020919);


    }
    /**
     * Uses the manager built in onCreate, so calling it before super.onCreate throws a
     * NullPointerException.
     */
    public void setTintColor(int color){
        mTintManager.setTintColor(color);
    }
}
