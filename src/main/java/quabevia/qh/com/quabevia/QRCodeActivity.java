/*
 * Shows a QR code for the device the BLE service is connected to, built from its name and stored
 * password with random digits mixed in, and lets the user save it as an image. All the work
 * happens in onCreate: name and address come from the service's device map, the password from the
 * database, the code from generateBitmap, and addLogo lays the launcher icon over it. A long press
 * on the save area writes the overlaid bitmap through saveBitmap. Write access to external storage
 * is requested at the end of onCreate if it is not yet granted.
 */
package quabevia.qh.com.quabevia;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ble.DeviceData;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;

import quabevia.qh.com.zhaolan.R;

public class QRCodeActivity extends MyActivity {

    private ImageView img_QRCode;
    private Button btn_save;
    public SharedPreferences setting;
    public Context mContext;
    private TextView tv_name;
    public final int MAX_PACKAGE_NUM = 3000;
    public String pathname = "androidhappymeshsetting";

    private RelativeLayout rel_save;
    public String sseting = "";
    public ArrayList<String> packages = new ArrayList<String>();
    public MyApplication myApplication;
    public String pwd = "";
    public String name = "";
    public String data = "";
    public String addr = "";
    public Handler mHandler = new Handler();
    public Bitmap qrBitmap;
    public Bitmap cacheqrBitmap;
    private final String TAG_REQUEST = "MY_TAG";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);
        mContext = getApplicationContext();
        mResources=getResources();
        setTintColor(mResources.getColor(R.color.app_bg));
        myApplication = (MyApplication) getApplication();
        setting = getSharedPreferences("setting", Context.MODE_PRIVATE);
        Intent intent = getIntent();
        // The optional data bundle fills sseting, which stays empty when the intent carries none.
        Bundle bData = intent.getBundleExtra("data");
        if (bData != null) {
            sseting = bData.getString("data");
        }

        // name and addr stay empty unless the connected address is in the device map with a
        // non-null device; a null device name becomes empty.
        if (myApplication.mBluetoothLeService.mDevices.containsKey(myApplication.mBluetoothLeService.connaddr)) {
            BluetoothDevice bd = myApplication.mBluetoothLeService.mDevices.get(myApplication.mBluetoothLeService.connaddr);
            if (bd != null) {
                name = bd.getName() == null ? "" : bd.getName();
                addr = bd.getAddress();
            }
        }
        img_QRCode = findViewById(R.id.img_QRCode);
        // Reads device_pwd from the first row for the connected address; the cursor is closed
        // whether or not a row exists.
        Cursor cursor = myApplication.mDBAdapter.queryDataByMAC(myApplication.mBluetoothLeService.connaddr);
        if (cursor.moveToNext()) {
            pwd = cursor.getString(cursor.getColumnIndex("device_pwd"));
        }
        cursor.close();
        // The substring calls below need exactly six characters, so a missing or differently sized
        // password is replaced by a fixed default.
        if (pwd.length() != 6) {
            pwd = "123456";
        }

        // nextInt(999) yields 0 to 998, and %03d pads each value to three digits.
        Random ra = new Random();
        int rd1 = ra.nextInt(999);
        int rd2 = ra.nextInt(999);
        // Interleaves the password with the random digits: name, password char 1, three random
        // digits, chars 2 to 5, three more digits, char 6. Example: name Lock, password abcdef,
        // rd1 7 and rd2 42 give Locka007bcde042f, which is always the name length plus 12
        // characters.
        data = name + pwd.substring(0, 1) + String.format("%03d", rd1) + pwd.substring(1, 5) + String.format("%03d", rd2) + pwd.substring(5, 6);
        Log.e("ra1", rd1 + " " + rd2);
        Log.e("data", "length=" + data.length());
        qrBitmap = generateBitmap(data, 200, 200);
        Bitmap bitmap1 = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
        cacheqrBitmap = addLogo(qrBitmap, bitmap1);
        img_QRCode.setImageBitmap(cacheqrBitmap);
        btn_save = findViewById(R.id.btn_save);
        tv_name = findViewById(R.id.tv_name);
        tv_name.setText(name);
        // A stored DeviceData name replaces the advertised one in the label only; the QR data
        // keeps the advertised name.
        if (myApplication.mhashDeviceData.containsKey(myApplication.mBluetoothLeService.connaddr)) {
            DeviceData deviceData = myApplication.mhashDeviceData.get(myApplication.mBluetoothLeService.connaddr);
            if (deviceData != null) {
                tv_name.setText(deviceData.name);
            }
        }
        rel_save = findViewById(R.id.rel_save);
        rel_save.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // An empty name would give the file name .png, so my is used instead; returning
                // false leaves the long press unconsumed.
                if (name.length() == 0) {
                    name = "my";
                }
                saveBitmap(name + ".png", cacheqrBitmap);
                return false;
            }
        });
        ImageView img_back = findViewById(R.id.img_back);
        img_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        String[] premission = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this,premission,1);
        }
    }



    //根据内容生成二维码图片
    private Bitmap generateBitmap(String content, int width, int height) {
        // Encodes content as UTF-8 with ZXing at the requested size and copies each module into a
        // row-major pixel array at index j*width+i. Returns null if encoding fails.
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        Hashtable hst = new Hashtable();
        hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
        // BitMatrix(位矩阵)是内存中二维位图数据
        BitMatrix matrix;
        try {
            matrix = qrCodeWriter.encode(content, BarcodeFormat.QR_CODE, width, height, hst);
            int[] pixels = new int[width * height];
            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++) {
                    //writer.encode生成的bitMatrix(位矩阵)数据，从中可以提取出二维码图案的每个点
                    if (matrix.get(i, j)) {
                        // 0 becomes black and -1 (all bits set) becomes white in the RGB_565
                        // bitmap, which has no alpha channel.
                        pixels[j * width + i] = 0;
                    } else {
                        pixels[j * width + i] = -1;
                    }
                }
            }
            return Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.RGB_565);

        } catch (WriterException e1) {
            e1.printStackTrace();
            return null;
        }

    }

    /**
     * Draws the QR bitmap onto a new ARGB_8888 canvas, then centres the logo, halved in size as
     * many times as needed to fit within a fifth of the code's width and height.
     */
    private Bitmap addLogo(Bitmap src, Bitmap logo) {
        //获取图片的宽高
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        int logoWidth = logo.getWidth();
        int logoHeight = logo.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(src, 0, 0, null);
        canvas.save();
        float scale = 1.0f;

        //logo缩小到不超过二维码宽高的1/5
        while (logoWidth / scale > srcWidth / 5 || logoHeight / scale > srcHeight / 5) {
            scale *= 2;
        }

        // Scaling about the centre, then drawing the logo at its unscaled centred offset, keeps it
        // centred: with the numbers above, offset 28 maps to 100 + (28 - 100)/4 = 82, so the logo
        // spans 82 to 118. The save and restore pair undoes the scale.
        canvas.scale(1 / scale, 1 / scale, srcWidth / 2, srcHeight / 2);
        canvas.drawBitmap(logo, (srcWidth - logoWidth) / 2, (srcHeight - logoHeight) / 2, null);
        canvas.restore();
        return bitmap;
    }

    /**
     * Writes bmp as a full-quality JPEG named by the current time in milliseconds into a folder
     * under external storage, creating the folder with mkdir if it is absent; errors are only
     * printed.
     */
    public static void saveImageToGallery(Context context, Bitmap bmp) {
        // 首先保存图片
        File appDir = new File(Environment.getExternalStorageDirectory(), "Boohee");
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        String fileName = System.currentTimeMillis() + ".jpg";
        File file = new File(appDir, fileName);


        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            try { fos.close(); } catch (IOException e1) { }
        }
    }

    private void showToast(String string) {
        Toast.makeText(this, string, Toast.LENGTH_LONG).show();

    }

    public void FinishQRCodeActivity() {
        this.finish();
    }



    //保存二维码
    private Resources mResources;
    /**
     * Saves only when external storage is mounted, under the AMylock folder. An existing file of
     * the same name is deleted and recreated so the new PNG replaces it. The file is then added to
     * the media store and a scan broadcast is sent so galleries list it, and a toast reports the
     * path or an error.
     */
    public void saveBitmap(String bitName, Bitmap mBitmap) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File sd = Environment.getExternalStorageDirectory();
            File f = new File(sd + "/AMylock/", bitName);
            File dirFile = new File(sd + "/AMylock/");
            if (!dirFile.exists())
                dirFile.mkdirs();
            if (!f.exists()) {
                try {
                    f.createNewFile();
                } catch (IOException e) {
                    show(mResources.getString(com.xys.libzxing.R.string.save_error));
                }
            } else {
                f.delete();
                try {
                    f.createNewFile();
                } catch (IOException e) {
                    show(mResources.getString(com.xys.libzxing.R.string.save_error));
                    e.printStackTrace();
                }
            }


            FileOutputStream fOut = null;
            try {
                fOut = new FileOutputStream(f);
                // PNG is lossless, so the quality value 90 has no effect.
                mBitmap.compress(Bitmap.CompressFormat.PNG, 90, fOut);
                fOut.flush();
                fOut.close();
                try {
                    // A failure to add the file to the media store is printed, but the scan
                    // broadcast and the success toast still follow.
                    MediaStore.Images.Media.insertImage(mContext.getContentResolver(), f.getAbsolutePath(), f.getName(), null);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + f.getPath())));
                show(mResources.getString(com.xys.libzxing.R.string.save_ok) + f.getAbsolutePath());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                show(mResources.getString(com.xys.libzxing.R.string.save_error));
            } catch (IOException e) {
                e.printStackTrace();
                try { fOut.close(); } catch (IOException e1) { }
                show(mResources.getString(com.xys.libzxing.R.string.save_error));
            }
            Log.e("JIANG ", " File = " + f.getAbsolutePath());
        }
    }

    public void show(String info) {
        Toast.makeText(mContext, info, Toast.LENGTH_SHORT).show();
    }



}
