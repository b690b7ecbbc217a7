/*
 * Reuses HelpActivity's behaviour but always shows activity_about, whatever layout id is passed.
 */
package quabevia.qh.com.quabevia;

import newapp.HelpActivity;

import quabevia.qh.com.zhaolan.R;

//关于界面: the help screen, back bar and all, showing the app's name and version instead
public class AboutActivity extends HelpActivity {
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(R.layout.activity_about);
    }
}
