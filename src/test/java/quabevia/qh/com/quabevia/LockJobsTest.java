package quabevia.qh.com.quabevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.time.Duration;

import newapp.BindmsgActivity;
import newapp.InputNumActivity;
import newapp.InputPwdActivity;
import newapp.ResetnameACtivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowImageDecoder;

import quabevia.qh.com.zhaolan.R;
import standin.StandInLock;

public class LockJobsTest extends AppTest {
    static final String NUMBER = "13812345678";

    String column(String name) {
        Cursor row = app.mDBAdapter.queryDataByMAC(MAC);
        row.moveToNext();
        String value = row.getString(row.getColumnIndex(name));
        row.close();
        return value;
    }

    @Test
    public void ownerSetUpBindsTheNumberAndOpensTheOwnersScreen() {
        StandInLock lock = lock("");
        QuabeviaActivity owner = owner(lock, NUMBER);
        assertEquals(NUMBER, lock.number);
        assertEquals("138****5678", text(owner.findViewById(R.id.tv_num)));
        assertEquals(View.VISIBLE, owner.findViewById(R.id.rel_mydevice).getVisibility());
        assertEquals("1", column("my_bind"));
        assertEquals("123456", column("device_pwd"));
    }

    @Test
    public void ownerSetUpRefusesBadEntriesAndBackDisconnects() {
        connect(lock(""));
        InputPwdActivity password = started(InputPwdActivity.class);
        belowStatusBar(password);
        password.et_pwd.setText("12345");
        click(password, R.id.btn_next);
        assertEquals(password.getString(R.string.pwdlen), toast());
        password.et_pwd.setText("654321");
        click(password, R.id.btn_next);
        assertEquals(password.getString(R.string.inputpwderror), toast());
        password.et_pwd.setText("123456");
        click(password, R.id.btn_next);
        assertEquals(password.getString(R.string.inputpwdok), toast());
        InputNumActivity num = started(InputNumActivity.class);
        num.et_num.setText("1381234567");
        belowStatusBar(num);
        click(num, R.id.btn_next);
        assertEquals(num.getString(R.string.numlen), toast());
        click(num, R.id.img_p_back);
        assertFalse(app.isConn(MAC));
    }

    @Test
    public void aShareCodeOpensTheLockAsGuest() {
        connect(lock(NUMBER));
        BindmsgActivity bind = started(BindmsgActivity.class);
        click(bind, R.id.btn_next);
        scan(bind, NAME + "123456");
        assertEquals(bind.getString(R.string.scanqrformaterror), toast());
        click(bind, R.id.btn_next);
        scan(bind, NAME + "1" + "042" + "2345" + "917" + "6");
        QuabeviaActivity guest = started(QuabeviaActivity.class);
        assertEquals(View.GONE, guest.findViewById(R.id.rel_resetpwd).getVisibility());

        app.disconn(MAC);
        idle();
        click(bind, R.id.btn_next);
        scan(bind, NAME + "1" + "042" + "2345" + "917" + "6");
        assertEquals(bind.getString(R.string.reconn), toast());
        assertTrue(bind.isFinishing());
    }

    @Test
    public void raiseAndLowerMoveTheLockAndTheIconsFollow() {
        StandInLock lock = lock("");
        connect(lock, "123456");
        QuabeviaActivity screen = started(QuabeviaActivity.class);
        click(screen, R.id.img_scan);
        assertFalse(lock.raised);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rel_pg).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(R.mipmap.switch_up, image(screen.findViewById(R.id.img_scan)));
        assertEquals(R.mipmap.down_icon, image(screen.findViewById(R.id.img_circle)));
        assertEquals(screen.getString(R.string.dianjiup), text(screen.findViewById(R.id.tv_up)));
        assertEquals(View.GONE, screen.findViewById(R.id.rel_pg).getVisibility());
        click(screen, R.id.img_scan);
        assertTrue(lock.raised);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(R.mipmap.switch_down, image(screen.findViewById(R.id.img_scan)));
        assertEquals(R.mipmap.up_icon, image(screen.findViewById(R.id.img_circle)));
    }

    @Test
    public void batteryIconFollowsTheLocksLevelByThresholds() {
        StandInLock lock = lock("");
        lock.battery = 64;
        connect(lock, "123456");
        QuabeviaActivity screen = started(QuabeviaActivity.class);
        assertEquals("battery as the screen opens", R.mipmap.batt7, image(screen.findViewById(R.id.img_batt)));
        int[][] levels = {{5, R.mipmap.batt1}, {15, R.mipmap.batt2}, {25, R.mipmap.batt3}, {55, R.mipmap.batt6},
                {75, R.mipmap.batt8}, {85, R.mipmap.batt9}, {90, R.mipmap.batt10}};
        for (int[] level : levels) {
            lock.battery = level[0];
            lock.report();
            idle();
            assertEquals("battery " + level[0], level[1], image(screen.findViewById(R.id.img_batt)));
        }
    }

    @Test
    public void changePasswordChecksTheEntriesThenTheNewOneOpensTheLock() {
        StandInLock lock = lock("");
        QuabeviaActivity owner = owner(lock, NUMBER);
        click(owner, R.id.rel_resetpwd);
        ResetPWD reset = started(ResetPWD.class);
        belowStatusBar(reset);
        reset.et_num.setText("13800000000");
        click(reset, R.id.btn_ok);
        assertEquals(reset.getString(R.string.numerror), toast());
        reset.et_num.setText(NUMBER);
        reset.et_pwd1.setText("111111");
        reset.et_pwd2.setText("222222");
        click(reset, R.id.btn_ok);
        assertEquals(reset.getString(R.string.pwderror), toast());
        reset.et_pwd1.setText("");
        reset.et_pwd2.setText("");
        click(reset, R.id.btn_ok);
        assertEquals(reset.getString(R.string.pwdlen), toast());
        reset.et_pwd1.setText("654321");
        reset.et_pwd2.setText("654321");
        click(reset, R.id.btn_ok);
        assertEquals(reset.getString(R.string.resetpwdok), toast());
        assertTrue(reset.isFinishing());
        assertEquals("654321", lock.password);

        connect(lock);// the next connection: the stored new password opens the main screen
        started(QuabeviaActivity.class);
        connect(lock, "123456");// the old one is refused, and the new one typed in the popup opens it
        InputPwd ask = started(InputPwd.class);
        ask.et_pwd.setText("654321");
        click(ask, R.id.tv_ok);
        started(QuabeviaActivity.class);

        connect(lock, "000000");// refused: the lock then refuses a reset too, and the stored password stays
        started(InputPwd.class);
        click(owner, R.id.rel_resetpwd);
        reset = started(ResetPWD.class);
        reset.et_num.setText(NUMBER);
        reset.et_pwd1.setText("111111");
        reset.et_pwd2.setText("111111");
        click(reset, R.id.btn_ok);
        assertEquals(reset.getString(R.string.resetpwderror), toast());
        assertEquals("000000", column("device_pwd"));
    }

    /**
     * Robolectric's legacy graphics has no ImageDecoder entry for a file on SDK 35, which
     * MediaStore.insertImage takes after the app writes its PNG: read the file as a stream.
     */
    @Implements(ImageDecoder.class)
    public static class FileImageDecoder extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                ImageDecoder.Source source) {
            return nCreate(new FileInputStream(fd), new byte[4096], preferAnimation, source);
        }
    }

    @Test
    @Config(shadows = FileImageDecoder.class)
    public void shareCodeCarriesTheNameAndPasswordAndALongPressSavesIt() throws Exception {
        QuabeviaActivity owner = owner(lock(""), NUMBER);
        click(owner, R.id.rel_qr_code);
        QRCodeActivity share = started(QRCodeActivity.class);
        belowStatusBar(share);
        String code = code(share);
        assertEquals(28, code.length());
        assertEquals(NAME, code.substring(0, 16));
        assertEquals("123456", code.substring(16, 17) + code.substring(20, 24) + code.substring(27, 28));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        share.findViewById(R.id.rel_save).performLongClick();
        File saved = new File(Environment.getExternalStorageDirectory(), "AMylock/" + NAME + ".png");
        assertTrue(saved.length() > 0);
        assertEquals(share.getString(com.xys.libzxing.R.string.save_ok) + saved.getAbsolutePath(), toast());

        connect(new StandInLock("00:11:22:33:44:02", null, "123456", NUMBER, 80));// no name, no row
        started(BindmsgActivity.class);
        click(owner, R.id.rel_qr_code);
        share = started(QRCodeActivity.class);
        code = code(share);
        assertEquals(12, code.length());
        assertEquals("123456", code.substring(0, 1) + code.substring(4, 8) + code.substring(11));
        share.findViewById(R.id.rel_save).performLongClick();
        assertTrue(new File(Environment.getExternalStorageDirectory(), "AMylock/my.png").length() > 0);
    }

    static String code(QRCodeActivity share) throws Exception {
        Bitmap qr = share.qrBitmap;
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
    }

    static void unbind(View row) {
        row.findViewById(R.id.tv_unbind).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void myDevicesRenamesAndUnbindsTheConnectedLock() {
        StandInLock lock = lock("");
        QuabeviaActivity owner = owner(lock, NUMBER);
        click(owner, R.id.rel_mydevice);
        ResetnameACtivity mine = started(ResetnameACtivity.class);
        belowStatusBar(mine);
        ListView list = mine.findViewById(R.id.devicec_list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.tv_resetname).performClick();
        Resetname rename = started(Resetname.class);
        ((EditText) rename.findViewById(R.id.et_name)).setText("Gate");
        click(rename, R.id.tv_ok);
        assertEquals("Gate", column("name"));
        assertEquals("Gate", app.mhashDeviceData.get(MAC).name);

        unbind(row);
        assertEquals("", lock.number);
        assertEquals("0", column("my_bind"));
        assertEquals(NAME, column("name"));
        started(Popdevice.class);

        app.disconn(MAC);
        idle();
        unbind(row);
        assertEquals(mine.getString(R.string.unbinderror), toast());
    }

    @Test
    public void openAndParametersReachTheLock() {
        StandInLock lock = lock("");
        connect(lock, "123456");
        app.open(true, false);
        idle();
        app.setParam(true, (byte) 3);
        idle();
        assertEquals("10", lock.opened);
        assertEquals("1\u0003", lock.params);
    }
}
