/*
 * Starts the app under Robolectric and prints what a user would see on the main screen. It then
 * brings two StandInLock locks into range, connects the first one from the device list and prints
 * each row's name, address and connection state. It only prints and asserts nothing.
 */
package quabevia.qh.com.quabevia;

import android.view.View;

import org.junit.Test;

import quabevia.qh.com.zhaolan.R;
import standin.StandInLock;

/**
 * The app's start under Robolectric, its host here (not a test: the default test run leaves it
 * out). It opens the launcher screen with two stand-in locks in range and prints what the main
 * screen and the device list show. Run: mvn -B test -Dtest=AppStart
 */
public class AppStart extends AppTest {
    @Test
    public void start() {
        // main was built in AppTest.launch, which has already run the looper, so the screen shows
        // its initial state.
        System.out.println("Main screen: lock \"" + text(main.findViewById(R.id.tv_name))
                + "\", button: " + text(main.findViewById(R.id.tv_up))
                + ", owner items " + (main.findViewById(R.id.rel_mydevice).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        // The second lock differs from lock("") only in MAC and name.
        StandInLock one = lock(""), two = new StandInLock("00:11:22:33:44:02", "ParkLock-0000002", "123456", "", 80);
        Popdevice list = deviceList(one, two);
        connect(list, one);
        System.out.println("Device list:");
        for (StandInLock lock : new StandInLock[]{one, two}) {
            System.out.println("  " + name(row(list, lock)) + " " + lock.device.getAddress()
                    + (app.isConn(lock.device.getAddress()) ? " connected" : " not connected"));
        }
    }
}
