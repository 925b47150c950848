/*
 * Runs the watch-pairing screen. When the bound BleService arrives in serviceConnected, it starts
 * a BLE scan. Scan notifications reach update() as DeviceNotifly objects, and the newest device
 * found is connected once, guarded by isConn. Connection state comes back through updateBleState,
 * which clears isConn and posts messages to a main-looper handler. A receiver registered in
 * initView and unregistered in onDestroy waits for an authorization result; success opens
 * MainActivity and finishes this screen.
 */
package com.tallerix.zs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tallerix.w05.ble.BleDevice;
import com.tallerix.w05.ble.BleUtils;
import com.tallerix.w05.ble.DeviceNotifly;
import com.tallerix.w05.utils.L;
import com.prireto.p0063.R;

import java.util.Observable;
import java.util.Observer;

public class PairActivity extends BaseBleServiceActivity implements
		View.OnClickListener, Observer, BleService.BleCallBack {
	private ImageView iv_animtion;
	private TextView tv_huamai, tv_gethelp, tv_searchre;
	private ImageView btn_re_research;
	private RelativeLayout rl_back;
	/**
	 * Intent extra key read into isSystemSet; it selects which of the two AUTHORIZATION_SUCCESS
	 * exits BleReceiver takes.
	 */
	public final static String BleScanActivity_TYPE = "BleScanActivity_TYPE";
	private BleService bleService;
	private BleUtils.BleState bleState;
	private boolean isSystemSet;
	/**
	 * Bound to the main looper so the toasts and service queries it triggers run on the UI thread,
	 * whatever thread updateBleState is called from.
	 */
	private Handler handler;
	protected BleReceiver bleReceiver;
	private final int REQUEST_CODE = 123;
	private final int HANDLER_TOAST = 134;
	/**
	 * Message codes for handler; BLE_CONN and BLE_DIS_CONN differ from HANDLER_TOAST, so the
	 * switch in the handler callback can tell them apart.
	 */
	private final int BLE_CONN = 123;
	private final int BLE_DIS_CONN = 124;
	private Animation operatingAnim;
	private ImageView iv_bluetooth_clock_search_bg;
	private ImageView pair_seacle;
	private ImageView title_btn_left;
	private ImageView title_btn_right;
	private TextView title_text;
	private TextView tv_bles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pair);
		initView();

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	}

	private void initView() {

		// Defaults to false when the launching intent lacks the extra.
		isSystemSet = getIntent().getBooleanExtra(BleScanActivity_TYPE,
				false);
		title_text = (TextView) findViewById(R.id.title_text);
		title_text.setText(getString(R.string.pop_watch_matches));
		title_btn_left = (ImageView) findViewById(R.id.title_btn_left);
		title_btn_left.setVisibility(View.GONE);
		title_btn_right = (ImageView) findViewById(R.id.title_btn_right);
		title_btn_right.setVisibility(View.GONE);
		pair_seacle = (ImageView) findViewById(R.id.pair_seacle);
		pair_seacle.setOnClickListener(this);

		iv_animtion = (ImageView) findViewById(R.id.iv_animtion);
		iv_bluetooth_clock_search_bg = (ImageView) findViewById(R.id.iv_bluetooth_clock_search_bg);
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		rl_back.setOnClickListener(this);
		tv_huamai = ((TextView) findViewById(R.id.tv_huamai));
		tv_searchre = (TextView) findViewById(R.id.tv_searchre);
		btn_re_research = ((ImageView) findViewById(R.id.btn_re_research));

		btn_re_research.setOnClickListener(this);
		btn_re_research.setVisibility(View.GONE);

		tv_gethelp = (TextView) findViewById(R.id.tv_gethelp);
		tv_gethelp.setVisibility(View.INVISIBLE);

		operatingAnim = AnimationUtils.loadAnimation(this, R.anim.tip);
		LinearInterpolator lin = new LinearInterpolator();
		findViewById(R.id.iv_animtion).setAnimation(operatingAnim);
		operatingAnim.setInterpolator(lin);
		iv_animtion.setAnimation(operatingAnim);
		tv_gethelp.setPaintFlags(tv_gethelp.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		tv_gethelp.setText(getString(R.string.get_help));
		tv_gethelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(PairActivity.this, HelpActivity.class);
				startActivity(i);
			}
		});

		// Both connection messages only ask the service to re-check its state. HANDLER_TOAST
		// expects a String in msg.obj. Returning true marks every message as handled.
		handler = new Handler(this.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case BLE_CONN:
					L.i("蓝牙连接状态", "蓝牙已经连接");
					bleService.isBleStateConn();
					break;

				case BLE_DIS_CONN:
					L.i("蓝牙连接状态", "蓝牙已经断开");
					bleService.isBleStateConn();
					break;

				case HANDLER_TOAST:
					String mes = (String) msg.obj;
					Toast.makeText(PairActivity.this, mes, Toast.LENGTH_LONG)
							.show();
					break;
				default:
					break;
				}
				return true;
			}

		});
		// Registered last in initView; the matching unregisterReceiver is in onDestroy, so the
		// receiver lives for the whole activity.
		addBleReceiver();
	}

	protected void addBleReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		intentFilter.addAction("AUTHORIZATION_FAILURE");
		intentFilter.addAction("AUTHORIZATION_SUCCESS");
		intentFilter.addAction("ADD_NEW_DEVICE");
		bleReceiver = new BleReceiver();
		// On API 33 and later the receiver is registered as not exported, so other apps cannot
		// deliver the custom AUTHORIZATION_* or ADD_NEW_DEVICE actions. Older versions use the
		// two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(bleReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(bleReceiver, intentFilter);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set on every resume but cleared only in onDestroy, so it stays true while this activity
		// is paused in the background.
		BleService.isCompulsorylicensing = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		iv_animtion.clearAnimation();
		// bleService is null if the service never bound or has disconnected; the scan is ended
		// only when bound and the scanning flag is set.
		if (bleService != null && bleService.bleUtils.mScanning) {
			bleService.onLeScanEnd();
			bleService.toEndScan(this);
		}
		unregisterReceiver(bleReceiver);

		if (bleService != null)
			bleService.removeBleCallBack(this);
		BleService.isCompulsorylicensing = false;
		System.gc();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			Toast.makeText(this, getString(R.string.ble_conn_succee),
					Toast.LENGTH_LONG).show();
			Intent bleIntent = new Intent();
			bleIntent.setAction("BLE_TYPE_FINISH_ACTION");
			sendBroadcast(bleIntent);
			Toast.makeText(this, "连接成功", Toast.LENGTH_LONG).show();

			Intent intent1 = new Intent(PairActivity.this, TimeSetActivity.class);
			intent1.putExtra("firsh","firshs");
			intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent1);
			overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
			PairActivity.this.finish();

		} else {
			bleService.addBleCallBack(this);
		}
	}

	@Override
	public void serviceConnected(BleService service) {
		// Order matters: the callback is added before the state query and the scan, so state
		// reports from either reach updateBleState.
		this.bleService = service;
		bleService.addBleCallBack(this);
		bleService.isBleStateConn();
		bleService.toStartScan(this);
	}

	@Override
	public void serviceDisconnected() {
		// onDestroy checks for this null before touching the service.
		this.bleService = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			// Back disconnects any device before finishing, so a connection half-made on this
			// screen is not left open.
			bleService.bleUtils.dissConnectDevice();
			iv_animtion.clearAnimation();
			finish();
			break;
		case R.id.pair_seacle:
			bleService.bleUtils.dissConnectDevice();
			// onSanClick returns early when Bluetooth is off, but the texts and animation below
			// are still reset.
			onSanClick();

			tv_huamai.setText(getString(R.string.are_the_search_watch));
			tv_searchre.setText(getString(R.string.blue_tooth_phone_three));
			// A new animation replaces operatingAnim and is attached to the view after onSanClick
			// has already started the previous instance.
			operatingAnim = AnimationUtils.loadAnimation(this, R.anim.tip);
			LinearInterpolator lin = new LinearInterpolator();
			operatingAnim.setInterpolator(lin);
			findViewById(R.id.iv_animtion).setAnimation(operatingAnim);
			iv_animtion.setVisibility(View.VISIBLE);
			iv_bluetooth_clock_search_bg
					.setBackgroundResource(R.drawable.img_bluetooth_clock_search);
			break;
		default:
			break;
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// The cast assumes the observable always passes a DeviceNotifly.
		DeviceNotifly deviceNotifly = (DeviceNotifly) data;
		// The scan has ended. Unless a connection to a found watch is pending, the texts switch to
		// the failure wording and the help link is shown.
		if (deviceNotifly.sanType == DeviceNotifly.SanType.SAN_END) {
			if (!isConn) {
				iv_animtion.clearAnimation();
				tv_gethelp.setVisibility(View.VISIBLE);
				tv_huamai.setText(getString(R.string.are_fail_watch));
				tv_searchre.setText(getString(R.string.blue_tooth_phone));

			} else {
				iv_animtion.clearAnimation();
			}
		} else {
			// The last list entry is taken as the newest; with three devices, index 2 is
			// connected. Later notifications in the same scan are ignored by onSanClickDevice
			// while isConn is true.
			if (deviceNotifly.deviceList.size() > 0) {
				tv_huamai.setText(getString(R.string.are_connect_watch));
				tv_searchre.setText(getString(R.string.blue_tooth_phone_three));
				final BleDevice device = deviceNotifly.deviceList
						.get(deviceNotifly.deviceList.size() - 1);
				onSanClickDevice(device.getDevice());
			}
		}

	}

	/**
	 * If Bluetooth is off it shows a toast and returns without setting isConn, so a later
	 * notification can try again.
	 */
	public void onSanClickDevice(final BluetoothDevice device) {
		if (!bleService.isBleOpen()) {
			Toast.makeText(this, getString(R.string.ble_close), Toast.LENGTH_SHORT).show();
			return;
		}
		if (!isConn) {
			isConn = true;
			bleService.toConnDevice(device);
		}
	}

	/**
	 * True from a connection request until updateBleState reports BLE_OFF, BLE_CONN, BLE_DISCONN
	 * or DISCOVER_SERVICES_FAIL. While true it blocks new scans and connects and keeps the
	 * scan-failed texts from showing.
	 */
	private boolean isConn;

	/**
	 * Starts scanning and the animation only when no connection is pending, and hides the help
	 * link again.
	 */
	public void onSanClick() {
		if (!bleService.isBleOpen()) {
			Toast.makeText(this, getString(R.string.ble_close), Toast.LENGTH_SHORT).show();
			return;
		}
		if (!isConn) {
			bleService.toStartScan(this);
			bleService.toStartScan(this);
			iv_animtion.startAnimation(operatingAnim);
			tv_gethelp.setVisibility(View.INVISIBLE);
		}

	}

	// 根据当前蓝牙断开状态调用
	@Override
	public synchronized void updateBleState(final BleUtils.BleState state) {
		// Each of the four handled states clears isConn, including BLE_CONN, so a new scan can
		// start after a successful connection. Only DISCOVER_SERVICES_FAIL posts no handler
		// message.
		bleState = state;
		L.e("updateBleState", "state" + state);
		switch (state) {
		case BLE_OFF:
			isConn = false;
			handler.sendEmptyMessage(BLE_DIS_CONN);
			break;
		case BLE_CONN:
			isConn = false;
			handler.sendEmptyMessage(BLE_CONN);
			break;
		case BLE_DISCONN:
			isConn = false;
			handler.sendEmptyMessage(BLE_DIS_CONN);
			break;

		case DISCOVER_SERVICES_FAIL:
			isConn = false;
			break;

		default:
			break;
		}
	}

	/**
	 * Dispatches on the broadcast action. ACTION_STATE_CHANGED is matched but does nothing; the
	 * discovery start and finish actions only attach or clear the search animation.
	 */
	private class BleReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			L.i("action " + action);
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// adapter state changes are not handled here
			} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED
					.equals(action)) {
				L.i("ACTION_DISCOVERY_STARTED");
				iv_animtion.setAnimation(operatingAnim);
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {
				L.i("ACTION_DISCOVERY_FINISHED");
				iv_animtion.clearAnimation();
			} else if ("AUTHORIZATION_SUCCESS".equals(action)) {
				tv_huamai.setText(getString(R.string.are_successful_watch));
				// Both branches open MainActivity with CLEAR_TOP. Only the non-system path also
				// broadcasts BLE_TYPE_FINISH_ACTION and uses the forward transition, and it
				// applies that transition before finishing rather than after.
				if (isSystemSet) {
					Intent intent1 = new Intent(PairActivity.this,
							MainActivity.class);
					intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent1);
					PairActivity.this.finish();
					overridePendingTransition(R.anim.activity_back_in,
							R.anim.activity_back);

				} else {

					Intent intent2 = new Intent(PairActivity.this,
							MainActivity.class);
					intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent2);

					Intent bleIntent = new Intent();
					bleIntent.setAction("BLE_TYPE_FINISH_ACTION");
					sendBroadcast(bleIntent);

					overridePendingTransition(R.anim.activity_in,
							R.anim.activity_out);

					PairActivity.this.finish();
				}
				iv_animtion.clearAnimation();

			} else if ("AUTHORIZATION_FAILURE".equals(action)) {
				L.e("BleScanActivity", "授权失败");
				// The disconnect does not clear isConn here; it is cleared only when the resulting
				// state reaches updateBleState.
				bleService.bleUtils.dissConnectDevice();
			} else if ("ADD_NEW_DEVICE".equals(action)) {
				// New devices are only logged; rssi shows 0 when the extra is missing.
				L.i("ARZE", "run----------->"
						+ intent.getStringExtra("name") + "or"
						+ intent.getIntExtra("rssi", 0) + " or"
						+ intent.getStringExtra("address"));
			}
		}
	}

	private void toConn(BluetoothDevice device, final String index) {
		// Goes straight to bleUtils.toConn with the given index, skipping the Bluetooth-on check
		// and the isConn guard that onSanClickDevice applies.
		bleService.bleUtils.toConn(device, index);
	}

}
