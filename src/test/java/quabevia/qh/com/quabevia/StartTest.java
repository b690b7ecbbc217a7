/*
 * Robolectric tests of the main screen's start-up and its exits: after start the scanning service
 * is bound with one LE scan and no battery is shown, Back starts the home screen, and the drawer's
 * help and about entries each open a screen whose back control finishes it. The tests lean on
 * AppTest's app and main fields and its click, started and belowStatusBar helpers.
 */
package quabevia.qh.com.quabevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;

import newapp.HelpActivity;

import org.junit.Test;

import quabevia.qh.com.zhaolan.R;

public class StartTest extends AppTest {
    @Test
    public void startBindsTheScanningServiceAndBackGoesHome() {
        assertNotNull(app.mBluetoothLeService);
        // Exactly one registered callback: starting the scan twice would show as 2.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
        assertEquals(R.mipmap.batt10, image(main.findViewById(R.id.img_batt)));// no lock connected
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back is judged by the intent it starts, which must carry the home category.
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void helpOpensFromTheDrawerAndCloses() {
        click(main, R.id.img_set);
        // Idling the main looper for a second lets delayed work posted by the click run before the
        // drawer is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.drawerlayout.computeScroll();// the slide runs as the view is drawn
        assertTrue(main.drawerlayout.isDrawerVisible(main.findViewById(R.id.right)));
        belowStatusBar(main);
        click(main, R.id.rel_explain);
        HelpActivity help = started(HelpActivity.class);
        belowStatusBar(help);
        click(help, R.id.lin_back);
        assertTrue(help.isFinishing());
    }

    @Test
    public void aboutOpensAndCloses() {
        // rel_about is clicked without opening the drawer first, unlike in the help test.
        click(main, R.id.rel_about);
        AboutActivity about = started(AboutActivity.class);
        belowStatusBar(about);
        assertNotNull(about.findViewById(R.id.lin_back));
        click(about, R.id.lin_back);
        assertTrue(about.isFinishing());
    }
}
