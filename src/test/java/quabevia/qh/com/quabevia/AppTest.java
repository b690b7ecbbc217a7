/*
 * Base class for the Robolectric tests. Before each test it switches the shadow Bluetooth adapter
 * on and builds the launcher QuabeviaActivity. Its helpers then drive the app as a user would:
 * each click is followed by idle, so posted messages and Bluetooth callbacks run before the test
 * checks anything. started takes the next activity the app launched, checks its class and builds
 * it from that intent. The connect and owner helpers chain these steps through the device list,
 * password and number screens, while StandInLock objects advertise and answer on the Bluetooth
 * side.
 */
package quabevia.qh.com.quabevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.xys.libzxing.zxing.activity.CaptureActivity;

import newapp.InputNumActivity;
import newapp.InputPwdActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import quabevia.qh.com.zhaolan.R;
import standin.StandInLock;

/**
 * Starts the app from its launcher with Bluetooth on, as a user would; helpers walk its screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected MyApplication app;
    protected QuabeviaActivity main;

    @Before
    public void launch() {
        // Bluetooth is enabled before the activity is built, so the launcher finds the adapter on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        app = (MyApplication) RuntimeEnvironment.getApplication();
        main = Robolectric.buildActivity(QuabeviaActivity.class).setup().get();
        idle();
    }

    static void idle() {
        // Runs every task due now on the main looper; delayed tasks need idleFor, as the raise and
        // lower test uses.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The next screen started, opened as the system would open it. */
    <T extends Activity> T started(Class<T> screen) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The class is compared by name, so a different screen fails here.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume, as opening it normally would.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The camera stand-in reads code and hands it back to the screen that asked for it. */
    static void scan(Activity screen, String code) {
        // The screen's next started activity is taken to be its request to CaptureActivity.
        Intent request = shadowOf(screen).getNextStartedActivity();
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, request).setup().get();
        capture.et_result.setText(code);
        capture.btn_ok.performClick();
        // The capture result goes back to the screen through the same request, so its
        // onActivityResult sees the code.
        shadowOf(screen).receiveResult(request, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        idle();
    }

    /** The device list, from the main screen's switch icon, with the locks in range. */
    Popdevice deviceList(StandInLock... locks) {
        click(main, R.id.img_switch);
        Popdevice list = started(Popdevice.class);
        for (StandInLock lock : locks) {
            lock.advertise();
        }
        idle();
        return list;
    }

    /** A lock's row in the device list, as its adapter draws it. */
    static View row(Popdevice list, StandInLock lock) {
        ListView view = list.findViewById(R.id.device_list);
        Popdevice.MyBaseAdapter adapter = (Popdevice.MyBaseAdapter) view.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows match on device equality; the loop returns null when the lock is not listed.
            if (adapter.arraydata.get(i).equals(lock.device)) {
                // With a null convertView the adapter draws a fresh row from its current data, so
                // the row reflects any changes since the last draw.
                return adapter.getView(i, null, view);
            }
        }
        return null;
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** The resource an ImageView shows. */
    static int image(View view) {
        // getCreatedFromResId gives the resource id the drawable was loaded from.
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /** The status bar's strip covers a screen's top 24dp: each text, field and image lies below it. */
    static void belowStatusBar(Activity screen) {
        View decor = screen.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // A fixed 480 by 800 pass gives every view a position without a real window.
        decor.layout(0, 0, 480, 800);
        // The strip is 24dp in pixels: 24 at density 1.0, 36 at density 1.5.
        belowStatusBar(screen.findViewById(android.R.id.content), 24 * screen.getResources().getDisplayMetrics().density);
    }

    private static void belowStatusBar(View view, float strip) {
        // Gone views and all their children are skipped, since they take no space.
        if (view.getVisibility() == View.GONE) {
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                belowStatusBar(((ViewGroup) view).getChildAt(i), strip);
            }
        } else if (view instanceof TextView || view instanceof ImageView) {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            // at[1] is the view's top in window coordinates and must not lie inside the strip.
            assertTrue(view + " at " + at[1], at[1] >= strip);
        }
    }

    static String name(View row) {
        return text(row.findViewById(R.id.tv_name));
    }

    static final String MAC = "00:11:22:33:44:01", NAME = "ParkLock-0000001";

    /** A lock in range with password 123456, battery at 80 and the number given ("" for none). */
    static StandInLock lock(String number) {
        return new StandInLock(MAC, NAME, "123456", number, 80);
    }

    /** Connects the lock from the device list, as the user taps its icon. */
    Popdevice connect(StandInLock lock) {
        return connect(deviceList(lock), lock);
    }

    /** Stores a password for the lock, as its label code does, then connects it. */
    Popdevice connect(StandInLock lock, String password) {
        Popdevice list = deviceList(lock);
        // The row, with its password, exists before connecting, so the first status answer checks
        // it automatically.
        list.saveData(MAC, NAME, NAME, password);
        return connect(list, lock);
    }

    static Popdevice connect(Popdevice list, StandInLock lock) {
        // The tap goes to the img_conn icon of a freshly drawn row, which starts the connection.
        row(list, lock).findViewById(R.id.img_conn).performClick();
        idle();
        return list;
    }

    /** Owner set-up of a new lock: its password, then the phone's number; the main screen opens. */
    QuabeviaActivity owner(StandInLock lock, String number) {
        // A lock with no number and no stored password leads to InputPwdActivity after its status
        // answer.
        connect(lock);
        InputPwdActivity password = started(InputPwdActivity.class);
        password.et_pwd.setText(lock.password);
        click(password, R.id.btn_next);
        InputNumActivity num = started(InputNumActivity.class);
        num.et_num.setText(number);
        click(num, R.id.btn_next);
        return started(QuabeviaActivity.class);
    }
}
