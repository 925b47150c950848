/*
 * Runs the watch-pairing screen. Once BleService is bound, the screen registers itself as a
 * BleCallBack and starts a scan. Scan progress arrives through update as a DeviceNotifly, and each
 * non-final result tries to connect to the newest device in the list. The isConn flag stops a
 * second connect attempt while one is pending, and every handled state in updateBleState clears
 * it. State callbacks reach the UI through a main-looper Handler or runOnUiThread. A
 * BroadcastReceiver handles discovery start and finish, which drive the search animation, and
 * authorization results. On authorization success it navigates according to whether the screen was
 * opened from system settings (the BleScanActivity_TYPE extra).
 */
package com.tallerix.zs;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tallerix.w05.ble.BleDevice;
import com.tallerix.w05.ble.BleUtils;
import com.tallerix.w05.ble.DeviceNotifly;
import com.tallerix.w05.utils.L;
import com.prireto.p0063.R;

import java.util.Observable;
import java.util.Observer;

/**
 * 蓝牙配对界面
 * 
 * 
 */
public class BleScanActivity extends BaseBleServiceActivity implements View.OnClickListener, Observer, BleService.BleCallBack
{

	/**
	 * Intent extra key. A true value marks the screen as opened from settings and is read into
	 * isSystemSet.
	 */
	public static final String BleScanActivity_TYPE = "BleScanActivity_TYPE";
	
	private BleService bleService;

	/**
	 * Shares the value 123 with BLE_CONN without conflict: this is an activity request code, while
	 * BLE_CONN is a Handler message code.
	 */
	private final int REQUEST_CODE = 123;

	private Handler handler;

	/**
	 * HANDLER_TOAST, BLE_CONN and BLE_DIS_CONN are the msg.what codes the handler in initView
	 * switches on.
	 */
	private final int HANDLER_TOAST = 134;
	
	private final int BLE_CONN = 123;

	private final int BLE_DIS_CONN = 124;
	/**
	 * 启动动画
	 */
	private Animation operatingAnim;

	private ImageView iv_animtion;

	private ImageView pair_seacle;

	private ImageView btn_first_research;

	private TextView gethelp;

	/**
	 * 提示文本
	 */
	private TextView tv_first_research;

	private ImageView leftBtn;

	private ImageView rightBtn;

	private TextView titleText;

	private BleUtils.BleState bleState;

	private TextView scan_break;

	private TextView bleText;

	private Dialog bleDialog;

	/**
	 * 是否是系统设置.
	 */
	private boolean isSystemSet;
	
	protected BleReceiver bleReceiver;

	private TextView tv_twoset;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_san);
		// Lets the layout draw behind the status and navigation bars.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		initView();
	}

	private void initView()
	{
		operatingAnim = AnimationUtils.loadAnimation(this, R.anim.tip);
		operatingAnim.setInterpolator(new LinearInterpolator());
		iv_animtion = (ImageView) findViewById(R.id.iv_animtion);
		iv_animtion.setAnimation(operatingAnim);
		gethelp = (TextView) findViewById(R.id.gethelp);
		gethelp.setPaintFlags(gethelp.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG); // 下划线
		gethelp.setText(getString(R.string.get_help));
		gethelp.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(BleScanActivity.this, HelpActivity.class);
				startActivity(i);

			}
		});

		// Defaults to false when the extra is absent, which selects the setup path on
		// authorization success.
		isSystemSet = getIntent().getBooleanExtra(BleScanActivity_TYPE, false);

		titleText = (TextView) findViewById(R.id.title_text);
		leftBtn = (ImageView) findViewById(R.id.title_btn_left);
		leftBtn.setImageResource(R.drawable.back_white);
		rightBtn = (ImageView) findViewById(R.id.title_btn_right);
		rightBtn.setImageResource(R.drawable.san_search);
		// Both title buttons are hidden, so the BleSearchActivity path in onClick and
		// onActivityResult is reachable only if a layout change shows the right button.
		rightBtn.setVisibility(View.GONE);
		leftBtn.setVisibility(View.GONE);
		leftBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
		scan_break = (TextView) findViewById(R.id.scan_break);
		tv_twoset = (TextView) findViewById(R.id.tv_twoset);
		btn_first_research = (ImageView) findViewById(R.id.btn_first_research);
		btn_first_research.setOnClickListener(this);
		btn_first_research.setVisibility(View.INVISIBLE);
		tv_first_research = (TextView) findViewById(R.id.tv_first_research);
		pair_seacle = (ImageView) findViewById(R.id.pair_seacle);
		pair_seacle.setOnClickListener(this);
		

		// Built on the main looper so that state changes posted from updateBleState, which may
		// arrive off the main thread, are handled on the UI thread.
		handler = new Handler(getMainLooper(), new Handler.Callback()
		{

			@Override
			public boolean handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case HANDLER_TOAST: // Toast
					// For HANDLER_TOAST, the message's obj must be a String.
					String mes = (String) msg.obj;
					Toast.makeText(BleScanActivity.this, mes, Toast.LENGTH_LONG).show();
					break;

				case BLE_CONN:
					L.i("\u84dd\u7259\u8fde\u63a5\u72b6\u6001", "\u84dd\u7259\u5df2\u7ecf\u8fde\u63a5");
					bleService.isBleStateConn();

					break;
				case BLE_DIS_CONN:
					L.i("\u84dd\u7259\u8fde\u63a5\u72b6\u6001", "\u84dd\u7259\u5df2\u7ecf\u65ad\u5f00");
					bleService.isBleStateConn();
					break;
				}
				return true;
			}
		});
		// Registered here during onCreate and unregistered in onDestroy.
		addBleReceiver();
	}
	
	protected void addBleReceiver(){
		IntentFilter intentFilter = new IntentFilter();
		// 蓝牙状态改变
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		// 设备发现开始
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		// 设备发现结束
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		// 授权失败
		intentFilter.addAction("AUTHORIZATION_FAILURE");
		// 验证成功
		intentFilter.addAction("AUTHORIZATION_SUCCESS");

		// The two authorization actions are plain strings, matched in BleReceiver.onReceive by the
		// same literals.
		bleReceiver = new BleReceiver();
		registerReceiver(bleReceiver, intentFilter);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The static flag turns true on every resume and is cleared only in onDestroy, so it stays
		// true while the screen is paused.
		BleService.isCompulsorylicensing = true;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(bleReceiver);
		// The null checks cover a service that has not connected yet or has already disconnected.
		if (bleService != null)
			bleService.toEndScan(this);
		BleService.isCompulsorylicensing = false;

		if (bleService != null)
			bleService.removeBleCallBack(this);
		System.gc();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The request code is not checked, so any RESULT_OK result is treated as a completed
		// connection. The screen then broadcasts BLE_TYPE_FINISH_ACTION and finishes.
		if (resultCode == Activity.RESULT_OK)
		{
			Toast.makeText(BleScanActivity.this, getString(R.string.ble_conn_succee), Toast.LENGTH_LONG).show();

			Intent bleIntent = new Intent();
			bleIntent.setAction("BLE_TYPE_FINISH_ACTION");
			BleScanActivity.this.sendBroadcast(bleIntent);
			Toast.makeText(BleScanActivity.this, "\u8fde\u63a5\u6210\u529f", Toast.LENGTH_LONG).show();

			Intent intent = new Intent(BleScanActivity.this, TimeSetActivity.class);
			intent.putExtra("firsh", "firshs");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//Intent.FLAG_ACTIVITY_CLEAR_TOP为清除该栈的其他任务，跳转执行Intent清空目标Activity上存在的其他Activity。
			finish();
			overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
		}
		else
		{

			// Re-registers this screen as a callback after a non-OK result. serviceConnected also
			// registers it.
			bleService.addBleCallBack(this);
		}
	}

	@Override
	public void serviceConnected(BleService bleService)
	{
		this.bleService = bleService;
		this.bleService.addBleCallBack(this);
		// The "break" link shows only when a device is already connected at the time the service
		// binds.
		if (bleService.isBleStateConn())
		{
			scan_break.setVisibility(View.VISIBLE);
		}
		else
		{
			scan_break.setVisibility(View.INVISIBLE);
		}
		// Scanning starts as soon as binding completes, with no button press needed.
		bleService.toStartScan(this);
	}

	@Override
	public void serviceDisconnected()
	{
		bleService = null;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.pair_seacle:
			// Any current device is disconnected before rescanning. The UI below resets to the
			// searching state even if onSanClick returns early because Bluetooth is off.
			bleService.bleUtils.dissConnectDevice();
			onSanClick();
			btn_first_research.setVisibility(View.INVISIBLE);
			tv_first_research.setText(getString(R.string.are_the_search_watch));
			iv_animtion.startAnimation(operatingAnim);
			gethelp.setVisibility(View.GONE);

			break;
		case R.id.title_btn_left:
			finish();
			overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back);

			break;
		case R.id.title_btn_right:
		{
			Intent intent = new Intent(BleScanActivity.this, BleSearchActivity.class);
			startActivityForResult(intent, REQUEST_CODE);
			overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
		}
			break;
		}
	}

	@Override
	public void update(Observable observable, Object data)
	{
		DeviceNotifly deviceNotifly = (DeviceNotifly) data;

		// The end of a scan is treated as a failure only when no connect attempt is pending. If
		// isConn is true, the pending connection decides the outcome.
		if (deviceNotifly.sanType == DeviceNotifly.SanType.SAN_END)
		{
			if (!isConn)
			{
				iv_animtion.clearAnimation();
				gethelp.setVisibility(View.VISIBLE);
				tv_twoset.setText(getString(R.string.blue_tooth_phone));
				tv_first_research.setText(getString(R.string.are_fail_watch));
			}
		}
		else
		{
			if (deviceNotifly.deviceList.size() > 0)
			{
				iv_animtion.startAnimation(operatingAnim);
				// Takes the last entry: with three devices in the list, index 2. Repeated updates
				// call this again, but isConn blocks a second connect.
				BleDevice device = deviceNotifly.deviceList.get(deviceNotifly.deviceList.size() - 1);
				onSanClickDevice(device.getDevice());
				tv_twoset.setText(getString(R.string.blue_tooth_phone_three));
				tv_first_research.setText(getString(R.string.are_connect_watch));
			}
		}
	}

	/**
	 * 自动连接设备
	 */
	public void onSanClickDevice(BluetoothDevice device)
	{

		// When Bluetooth is off, isConn stays false, so a later scan update can still try to
		// connect.
		if (!bleService.isBleOpen())
		{
			Toast.makeText(BleScanActivity.this, getString(R.string.ble_close), Toast.LENGTH_SHORT).show();
			iv_animtion.clearAnimation();

		}
		else
		{
			if (!isConn)
			{
				// isConn is set before connecting so that updates arriving meanwhile do not start
				// another connect.
				isConn = true;
				bleService.toConnDevice(device);
			}
		}
	}

	public void onSanClick()
	{
		if (!bleService.isBleOpen())
		{
			Toast.makeText(BleScanActivity.this, getString(R.string.ble_close), Toast.LENGTH_SHORT).show();
			return;
		}
		else
		{
			// No new scan starts while a connect attempt is pending.
			if (!isConn)
				bleService.toStartScan(this);
		}
	}

	/**
	 * True from a connect request until updateBleState receives BLE_OFF, BLE_CONN, BLE_DISCONN or
	 * DISCOVER_SERVICES_FAIL.
	 */
	private boolean isConn;

	/**
	 * UI changes here go through the handler or runOnUiThread, so this method can be called from a
	 * non-main thread. States not listed below only update bleState.
	 */
	@Override
	public synchronized void updateBleState(BleUtils.BleState state)
	{
		bleState = state;
		L.e("updateBleState", "state" + state);
		switch (state)
		{
		case BLE_OFF:

			isConn = false;
			handler.sendEmptyMessage(BLE_DIS_CONN);
			break;

		case BLE_CONN:

			// A successful connection also clears isConn, so a later scan result could start a new
			// connect.
			isConn = false;
			handler.sendEmptyMessage(BLE_CONN);
			break;
		case BLE_DISCONN:

			isConn = false;
			runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					scan_break.setVisibility(View.INVISIBLE);
				}
			});
			handler.sendEmptyMessage(BLE_DIS_CONN);
			break;

		case DISCOVER_SERVICES_FAIL:
			isConn = false;
			break;
		}

	}
	
	private class BleReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			L.i("action " + action);
			
			// ACTION_STATE_CHANGED is registered for but has no handling.
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {

			} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				L.i("ACTION_DISCOVERY_STARTED");

				// The search animation follows system discovery: it is attached when discovery
				// starts and cleared when it finishes.
				iv_animtion.setAnimation(operatingAnim);
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

				L.i("ACTION_DISCOVERY_FINISHED");
				iv_animtion.clearAnimation();
			}else if("AUTHORIZATION_SUCCESS".equals(action))
			{

				// From settings, the screen only closes after authorization. From setup, it goes on to
				// TimeSetActivity and broadcasts BLE_TYPE_FINISH_ACTION so other listening screens can close.
				if (isSystemSet) {

					tv_first_research.setText(getString(R.string.are_successful_watch));
					Intent intentSys = new Intent(BleScanActivity.this, TimeSetActivity.class);
					intentSys.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//Intent.FLAG_ACTIVITY_CLEAR_TOP为清除该栈的其他任务，跳转执行Intent清空目标Activity上存在的其他Activity。

					finish();
					overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back);
				} else {
					overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
					Intent launchIntent = new Intent(BleScanActivity.this, TimeSetActivity.class);
					launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//Intent.FLAG_ACTIVITY_CLEAR_TOP为清除该栈的其他任务，跳转执行Intent清空目标Activity上存在的其他Activity。
					startActivity(launchIntent);
					Intent bleIntent = new Intent();
					bleIntent.setAction("BLE_TYPE_FINISH_ACTION");
					BleScanActivity.this.sendBroadcast(bleIntent);
					finish();
				}
			}else if("AUTHORIZATION_FAILURE".equals(action))
			{
				L.e("BleScanActivity", "\u6388\u6743\u5931\u8d25");
				// On authorization failure the current device is disconnected through the
				// service's BleUtils.
				bleService.bleUtils.dissConnectDevice();
			}
		}
		
	}


}
