package quabevia.qh.com.quabevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothProfile;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;

import newapp.BindmsgActivity;
import newapp.InputPwdActivity;

import org.junit.Test;

import quabevia.qh.com.zhaolan.R;
import standin.StandInLock;

/**
 * Tests the device list and how a connection starts: the rows and their connect and disconnect
 * icons, and storing a lock from a JSON label code. It also covers renaming, which screen the
 * first status answer opens, the prompt after a refused stored password, automatic reconnection,
 * and the address form of label names. Every test begins from the main screen that AppTest has
 * launched.
 */
public class DeviceListTest extends AppTest {
    @Test
    public void listShowsTheLocksInRangeAndTheirConnectionState() {
        StandInLock one = lock(""), two = new StandInLock("00:11:22:33:44:02", "ParkLock-0000002", "123456", "", 80);
        Popdevice list = deviceList(one, two);
        belowStatusBar(list);
        assertEquals(NAME, name(row(list, one)));
        assertEquals("ParkLock-0000002", name(row(list, two)));
        assertEquals(R.mipmap.ic_disconnected, image(row(list, one).findViewById(R.id.img_conn)));

        row(list, one).findViewById(R.id.img_conn).performClick();
        // The progress bar shows at once, before idle lets the connection callbacks run.
        assertEquals(View.VISIBLE, row(list, one).findViewById(R.id.progressBar2).getVisibility());
        idle();
        assertEquals(R.mipmap.ic_connected, image(row(list, one).findViewById(R.id.img_conn)));
        // A second tap on a connected icon disconnects the lock.
        row(list, one).findViewById(R.id.img_conn).performClick();
        idle();
        assertEquals(R.mipmap.ic_disconnected, image(row(list, one).findViewById(R.id.img_conn)));
        click(list, R.id.rel_cloce);
        assertTrue(list.isFinishing());
    }

    @Test
    public void labelCodeStoresTheLockWhosePasswordThenOpensTheMainScreen() {
        StandInLock lock = lock("13812345678");
        Popdevice list = deviceList();
        click(list, R.id.rel_title);
        // An unreadable code gives the scanqrerror toast and leaves the table unchanged.
        scan(list, "not a code");
        assertEquals(list.getString(R.string.scanqrerror), toast());
        click(list, R.id.rel_title);
        // The code is JSON carrying name, password and address, and the password lands in
        // device_pwd.
        scan(list, "{\"DeviceName\":\"" + NAME + "\",\"DevicePassWord\":\"123456\",\"DeviceAddr\":\"" + MAC + "\"}");
        assertEquals(list.getString(R.string.scanqrok), toast());
        Cursor row = app.mDBAdapter.queryDataByMAC(MAC);
        assertTrue(row.moveToNext());
        assertEquals("123456", row.getString(row.getColumnIndex("device_pwd")));
        row.close();

        lock.advertise();
        idle();
        // The stored password is checked automatically, so the main screen opens without a prompt;
        // rel_resetpwd stays gone because my_bind is still 0.
        connect(list, lock);
        QuabeviaActivity guest = started(QuabeviaActivity.class);
        assertEquals(NAME, text(guest.findViewById(R.id.tv_name)));
        assertEquals(View.GONE, guest.findViewById(R.id.rel_resetpwd).getVisibility());
    }

    @Test
    public void renameShowsInTheListAndOutlivesTheLoadedData() {
        StandInLock lock = lock("");
        Popdevice list = connect(lock);
        InputPwdActivity password = started(InputPwdActivity.class);// a new lock: its password makes its row
        password.et_pwd.setText("123456");
        click(password, R.id.btn_next);
        lock.advertise();
        idle();

        row(list, lock).findViewById(R.id.tv_resetname).performClick();
        Resetname rename = started(Resetname.class);
        click(rename, R.id.tv_ok);
        belowStatusBar(rename);
        assertEquals(rename.getString(R.string.nameerror), toast());
        ((EditText) rename.findViewById(R.id.et_name)).setText("Gate");
        click(rename, R.id.tv_ok);
        assertTrue(rename.isFinishing());
        assertEquals("Gate", name(row(list, lock)));

        // With the cache cleared, the next advertisement makes onLeScan read the row again, so the
        // name must come from the table.
        app.mhashDeviceData.clear();// as after a restart: the name comes back from the table
        lock.advertise();
        idle();
        assertEquals("Gate", name(row(list, lock)));
    }

    @Test
    public void aLockBoundToAnotherOpensTheGuestScreen() {
        // A lock with a number and no stored password opens BindmsgActivity.
        connect(lock("13812345678"));
        belowStatusBar(started(BindmsgActivity.class));
    }

    @Test
    public void aRefusedStoredPasswordAsksOnceAndCancelDisconnects() {
        // The stored password is refused by the lock, so the automatic check opens InputPwd once
        // and sets app.isshowinput.
        connect(lock(""), "999999");
        InputPwd ask = started(InputPwd.class);
        assertTrue(app.isshowinput);
        belowStatusBar(ask);
        click(ask, R.id.tv_cancle);
        assertFalse(app.isshowinput);
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, app.mBluetoothLeService.MyBluetoothGatts.get(MAC).mConnectionState);
    }

    @Test
    public void aLostLinkComesBackWhenTheLockIsSeenButNotAfterDisconnecting() {
        StandInLock lock = lock("");
        connect(lock);
        // loseLink drops the link without disconn, so the service still has this lock as the one
        // to reconnect.
        lock.loseLink();
        assertFalse(app.isConn(MAC));
        lock.advertise();
        idle();
        assertTrue(app.isConn(MAC));
        // After disconn, the next advertisement must leave the lock disconnected.
        app.disconn(MAC);
        lock.advertise();
        idle();
        assertFalse(app.isConn(MAC));
    }

    @Test
    public void labelNameGivesTheAddressWhenTheCodeHasNone() {
        // Lowercase hex comes back uppercased with its colons kept, and a short string is only
        // uppercased.
        assertEquals("A1:B2:C3:D4:E5:F6", MyApplication.getaddrbyname("a1:b2:c3:d4:e5:f6"));
        assertEquals("AB", MyApplication.getaddrbyname("ab"));
    }
}
