/*
 * Main lock screen. onCreate binds BluetoothLeService through the application context; when the
 * binding arrives, the service is stored on MyApplication and given mOperateHandler, through which
 * message 0 shows the progress overlay and message 105 redraws the battery icon. The buttons act
 * on the current lock through MyApplication: up/down sends setup and redraws after five seconds,
 * the switch button drops the lock and opens Popdevice, and the drawer entries open settings
 * screens. The ismybind extra decides whether the owner-only entries are shown, and the device
 * name refreshes on every onResume.
 */
package quabevia.qh.com.quabevia;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ble.BluetoothLeService;
import ble.DBAdapter;
import ble.DeviceData;

import newapp.HelpActivity;
import newapp.ResetnameACtivity;

import quabevia.qh.com.zhaolan.R;

public class QuabeviaActivity extends MyActivity{

    private RelativeLayout rel_resetpwd, rel_qr_code, rel_mydevice,rel_explain,rel_about;
	private Context mContext;
	private Resources mResources;

	public DBAdapter mDBAdapter;
	private RelativeLayout rightLayout;
	/**
	 * Overlay shown while an operation runs; handler message 0 and the up/down button show it, and
	 * the up/down timer hides it again.
	 */
	private RelativeLayout rel_pg;//操作过程中
	private BluetoothLeService mBluetoothLeService;
	public DrawerLayout drawerlayout;
	public ImageView img_set;
	private ImageView img_scan,img_circle;

    /**
     * 蓝牙对象
     */
    private BluetoothAdapter mBluetoothAdapter;

	/**
	 * Must run after setContentView, since every view is looked up here; setListener, called next,
	 * relies on these fields being non-null.
	 */
	public void init() {
        tv_num = findViewById(R.id.tv_num);
        img_switch = findViewById(R.id.img_switch);
		rel_mydevice = findViewById(R.id.rel_mydevice);
		rel_resetpwd = findViewById(R.id.rel_resetpwd);
		rel_qr_code = findViewById(R.id.rel_qr_code);
		rel_explain = findViewById(R.id.rel_explain);
		rel_about = findViewById(R.id.rel_about);
		drawerlayout = findViewById(R.id.drawerlayout);
		rightLayout = findViewById(R.id.right);
        tv_name = findViewById(R.id.tv_name);
        img_scan = findViewById(R.id.img_scan);
        rel_pg = findViewById(R.id.rel_pg);
        tv_up=findViewById(R.id.tv_up);
        img_set=findViewById(R.id.img_set);
        img_circle=findViewById(R.id.img_circle);
        img_batt=findViewById(R.id.img_batt);
	}

	public void setListener() {
        img_switch.setOnClickListener(myOnClickListener);
        rel_mydevice.setOnClickListener(myOnClickListener);
        rel_resetpwd.setOnClickListener(myOnClickListener);
        rel_qr_code.setOnClickListener(myOnClickListener);
        rel_explain.setOnClickListener(myOnClickListener);
        rel_about.setOnClickListener(myOnClickListener);
        img_scan.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // isup is sent first and flipped only afterwards, so the first press sends false
                // (the field starts false) and the next press sends true.
                mMyApplication.setup(isup);
                isup=!isup;
                rel_pg.setVisibility(View.VISIBLE);
                // After 5000 ms the icons follow mMyApplication.isUp, the direction setup stored,
                // and the overlay is hidden.
                myHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(!mMyApplication.isUp){
                            img_scan.setImageResource(R.mipmap.switch_up);
                            img_circle.setImageResource(R.mipmap.down_icon);
                            tv_up.setText(R.string.dianjiup);
                        }else {
                            img_scan.setImageResource(R.mipmap.switch_down);
                            tv_up.setText(R.string.dianjidown);
                            img_circle.setImageResource(R.mipmap.up_icon);
                        }
                        rel_pg.setVisibility(View.GONE);
                    }
                },5000);
            }
        });
       img_set.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               drawerlayout.openDrawer(rightLayout);
           }
       });
        // A click listener makes the overlay clickable, so taps made while it is visible stay on
        // it instead of reaching the buttons underneath.
        rel_pg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMyApplication.getConnectionState();
            }
        });
	}

	// 蓝牙服务连接
	private ServiceConnection sc = null;

	
	/**
	 * 接收蓝牙命令接口
	 */
	public Handler mOperateHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			String deviceMAC = "";
			if (bundle != null) {
				deviceMAC = bundle.getString("deviceAddr", "");
			}
			switch (msg.what) {
				case 0:
					rel_pg.setVisibility(View.VISIBLE);
					break;

				case 105:
                   Log.e("--","batt");
                    // The level comes from the connected lock; no connection gives 0, which shows
                    // the lowest icon. Each step covers ten points, e.g. 35 falls through to
                    // batt4, and 90 or more shows batt10.
                    int batt= mMyApplication.getbatt();
                    if(batt<10){
                        img_batt.setImageResource(R.mipmap.batt1);
                    }else if(batt<20){
                        img_batt.setImageResource(R.mipmap.batt2);
                    }else if(batt<30){
                        img_batt.setImageResource(R.mipmap.batt3);
                    }else if(batt<40){
                        img_batt.setImageResource(R.mipmap.batt4);
                    }else if(batt<50){
                        img_batt.setImageResource(R.mipmap.batt5);
                    }else if(batt<60){
                        img_batt.setImageResource(R.mipmap.batt6);
                    }else if(batt<70){
                        img_batt.setImageResource(R.mipmap.batt7);
                    }else if(batt<80){
                        img_batt.setImageResource(R.mipmap.batt8);
                    }else if(batt<90){
                        img_batt.setImageResource(R.mipmap.batt9);
                    }else{
                        img_batt.setImageResource(R.mipmap.batt10);
                    }
                    break;
			default:
					break;
			}
			// Returning false lets the Handler's own handleMessage run after this callback as
			// well.
			return false;
		}
	});

	/**
	 * 初始化蓝牙
	 */
	public void initialize() {
		mBluetoothAdapter = ((BluetoothManager) getSystemService(
				Context.BLUETOOTH_SERVICE)).getAdapter();
		// With no adapter, or with Bluetooth switched off, the user is asked to enable it with
		// request code 1 and shown a toast; binding the service goes ahead either way.
		if (mBluetoothAdapter == null
				|| !mBluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, 1);
			Toast.makeText(mContext, mResources.getText(R.string.open_bluetooth), Toast.LENGTH_LONG)
					.show();
		}

		sc = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
				if (mBluetoothLeService == null) {
					return;
				}
				// Storing the service on the application lets other screens reach it, and
				// setOperateHandler gives the service this screen's handler for its messages.
				mMyApplication.mBluetoothLeService = mBluetoothLeService;
				// 由service连接上Activity
				mBluetoothLeService.setOperateHandler(mOperateHandler);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		};

		Intent intent = new Intent(getApplicationContext(),BluetoothLeService.class);
		// The binding goes through the application context, so it is not tied to this activity; it
		// also completes later, so mBluetoothLeService stays null for the rest of onCreate.
		getApplicationContext().bindService(intent, sc,Context.BIND_AUTO_CREATE);

	}
	private boolean ismybind=false;

    public int mbattery=100;
    /**
     * Registered on MyApplication in onCreate; it keeps the value and posts 105, so the icon is
     * redrawn on the thread that created mOperateHandler.
     */
    public MyApplication.Battery mBattery = new MyApplication.Battery() {

        public void getBattery(int batt) {
            mbattery=batt;
            mOperateHandler.sendEmptyMessage(105);
        }
    };
	private TextView tv_name,tv_num;
    private TextView tv_up;
    private ImageView img_switch,img_batt;
    private MyApplication mMyApplication;
    private boolean isup=false;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_quabevia);
        mResources = getResources();
        setTintColor(mResources.getColor(R.color.app_bg));
		// 检查位置权限,使用蓝牙
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Only the coarse permission is checked, but both location permissions are requested
			// together; the result callback is not handled in this class.
			if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
			}
		}

        mContext = this.getApplicationContext();
        // A missing extra means false, which hides the reset-password, QR-code and my-device
        // entries below.
        ismybind= getIntent().getBooleanExtra("ismybind",false);
          mMyApplication=(MyApplication) getApplication();
        initialize();
        mMyApplication.mBattery=mBattery;
        init();
        setListener();
        Log.e("ismybind","ismybind="+ismybind);
        if(ismybind){
            rel_resetpwd.setVisibility(View.VISIBLE);
            rel_qr_code.setVisibility(View.VISIBLE);
            rel_mydevice.setVisibility(View.VISIBLE);
        }else{
            rel_resetpwd.setVisibility(View.GONE);
            rel_qr_code.setVisibility(View.GONE);
            rel_mydevice.setVisibility(View.GONE);

        }
        // A connected lock's 11-digit number is masked, e.g. "13812345678" becomes "138****5678";
        // "" or any other length leaves tv_num as the layout has it.
        String num= mMyApplication.getNum();
        if(num.length()==11){
            String newnum=num.substring(0,3)+"****"+num.substring(7,11);
            tv_num.setText(newnum);
        }
	}


    /**
     * Runs the delayed redraw of the up/down button.
     */
    private Handler myHandler = new Handler();
	public Handler uiHandler = new Handler();
	public Runnable uiRunnable = new Runnable() {

		@Override
		public void run() {
		}
	};
	private View.OnClickListener myOnClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			Intent intent = null;
			switch (v.getId()) {
			case R.id.img_switch://换车
                // Disconnects the current lock, clears autoAddr and opens Popdevice; finish
                // removes this screen, so Back from Popdevice does not return here.
                mMyApplication.disconn(mMyApplication.mBluetoothLeService.connaddr);
                mMyApplication.mBluetoothLeService.autoAddr="";
                intent=new Intent(QuabeviaActivity.this,Popdevice.class);
                startActivity(intent);
                finish();
				break;
			case R.id.rel_resetpwd:
				intent = new Intent();
				intent.setClass(QuabeviaActivity.this, ResetPWD.class);

				startActivity(intent);
				break;
			case R.id.rel_qr_code:
				intent = new Intent();
				intent.setClass(QuabeviaActivity.this, QRCodeActivity.class);
				startActivity(intent);
				break;
			case R.id.rel_mydevice:
                intent =new Intent(QuabeviaActivity.this, ResetnameACtivity.class);
				startActivity(intent);
				break;

            case R.id.rel_explain:
                intent = new Intent(QuabeviaActivity.this, HelpActivity.class);
                startActivity(intent);
                break;
            case R.id.rel_about:
                intent = new Intent(QuabeviaActivity.this, AboutActivity.class);
                startActivity(intent);
                break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onResume() {
        // Refreshes the name each time the screen comes back to the front.
        showname();
		super.onResume();
	}
	/**
	 * Prefers the stored DeviceData name for connaddr and falls back to the scanned device's name;
	 * without a service or a connected lock, the current text stays.
	 */
	public void showname() {
        if(mMyApplication==null||mMyApplication.mBluetoothLeService==null)return;
        if(!mMyApplication.isConn(mMyApplication.mBluetoothLeService.connaddr))return;
        if(mMyApplication.mhashDeviceData.containsKey(mMyApplication.mBluetoothLeService.connaddr)){

           DeviceData data = mMyApplication.mhashDeviceData.get(mMyApplication.mBluetoothLeService.connaddr);
            tv_name.setText(data.name);
        }else if(mMyApplication.mBluetoothLeService.mDevices.containsKey(mMyApplication.mBluetoothLeService.connaddr)){
            BluetoothDevice b = mMyApplication.mBluetoothLeService.mDevices.get(mMyApplication.mBluetoothLeService.connaddr);
            if(b!=null){tv_name.setText(b.getName());}
        }
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back opens the home screen instead of finishing, so this activity stays in its task;
			// returning true stops the default Back handling.
			Intent i = new Intent(Intent.ACTION_MAIN);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.addCategory(Intent.CATEGORY_HOME);
			startActivity(i);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
