/*
 * Drives the main screen of a watch companion app. It assembles a ViewPager from up to four
 * inflated pages chosen by the Devices flags, binds to BleService through the base activity, and
 * mirrors the connection state into labels by routing updateBleState through two Handlers. A sync
 * is requested by posting TO_UPLOAD to handler1, which uses the static SportActivity.canUpdateLoad
 * flag as a one-at-a-time guard. UploadReceiver sets that flag back and reloads today's records,
 * which changeType turns into steps, distance, calories and ring progress. The class also shows a
 * blurred popup menu, checks for app updates through PgyUpdateManager, and holds helpers that
 * fetch, unzip and hand off firmware files.
 */
package com.tallerix.zs;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.DrawerLayout.DrawerListener;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tallerix.w05.bean.WatchBean;
import com.tallerix.w05.ble.BleUtils;
import com.tallerix.w05.data.UvEntity;
import com.tallerix.w05.utils.Devices;
import com.tallerix.w05.utils.DownLoaderTask;
import com.tallerix.w05.utils.FastBlur;
import com.tallerix.w05.utils.FileUtil;
import com.tallerix.w05.utils.FileUtils;
import com.tallerix.w05.utils.HttpUtils;
import com.tallerix.w05.utils.L;
import com.tallerix.w05.utils.LanguageUtil;
import com.tallerix.w05.utils.MonthUtil;
import com.tallerix.w05.utils.NativeRuntime;
import com.tallerix.w05.utils.OutTimerUtil;
import com.tallerix.w05.utils.SimpleDateUtils;
import com.tallerix.w05.utils.UpdateStatusUtil;
import com.tallerix.w05.utils.Utils;
import com.tallerix.w05.utils.ZipExtractorTask;
import com.tallerix.w05.view.RingView;
import com.tallerix.w05.view.UVRingView;
import com.tallerix.w05.wheel.WheelView;
import com.pgyersdk.javabean.AppBean;
import com.pgyersdk.update.PgyUpdateManager;
import com.pgyersdk.update.UpdateManagerListener;
import com.prireto.p0063.R;
import com.prireto.p0063.http.GetPostUtil;
import com.prireto.w07.p0063.db.DBUtils;
import com.prireto.w07.p0063.db.StaticSouce;
import com.prireto.w07.p0063.db.UserDefaults;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;

/**
 * Implements BleCallBack so BleService can push state changes into updateBleState. The shared
 * onClick handles the disconnect dialog buttons, the refresh button and the UV ring, and onDismiss
 * frees the popup's blurred bitmap.
 */
@SuppressLint("HandlerLeak")
public class MainActivity extends BaseBleServiceActivity implements
		BleService.BleCallBack, DrawerListener, OnClickListener,
		android.widget.PopupWindow.OnDismissListener {
	private TextView tv_nickname;
	private ImageView iv_headImageView;
	private TextView tv_title;
	private TextView tv_m, tv_km;
	private UVRingView mUVRingView;
	private RingView arc;
	private TextView tv_number, tv_reshft;
	private TextView tv_data_refresh;
	private final int SPORT_TARGET = 555;
	/**
	 * The what code posted to handler1 to start a full data sync with the watch, handled only when
	 * canUpdateLoad allows it.
	 */
	private final int TO_UPLOAD = 0x88;
	private final int TO_INIT_DATA = 0x89;
	private final int REFRESH = 10;
	int ac;
	private ViewPager viewPager;
	/**
	 * Holds the pages in display order. Its contents depend on the Devices flags, so a pager
	 * position does not map to a fixed page, which is why onPageSelected branches on those flags.
	 */
	private List<View> viewList = new ArrayList<View>();
	private Date selectDate;
	private long exitTime = 0;
	private BleService bleService;
	private LinearLayout main;
	private DrawerLayout drawerLayout;
	private RelativeLayout rl_more, rl_chart, rl_pillars1, tab1_rl, rl_tab1;
	private View leftView, weightView, heightView, sexView, birView, contentView, contentView1;
	private TextView tv_name, stateView;
	private ImageView iv_chart, iv_more;
	private LinearLayout ll_more_linearlayout, ll_nfc_linearlayout;
	private WheelView wheelView;
	private Button bt_reshft, button1;
	/**
	 * BLE_CONN and BLE_DIS_CONN are the two codes updateBleState sends to both the popup handler
	 * and handler1. Every other BLE state is folded into one of them.
	 */
	private final int BLE_CONN = 0x7b;
	private final int BLE_DIS_CONN = 0x7c;
	private final int BLE_POWER = 0x7d;
	private final int BLE_OTA_UPDATE_STATE = 0x7e;
	private final int BLE_OTA_URL = 0x7f;
	/**
	 * Holds the title background drawables, indexed 0 to 3 and filled in initView. Pages pick one
	 * by index in initView and onPageSelected.
	 */
	private int[] btn_bg = null;
	private final int BLE_CONN_SUCCEE = 0x9e;
	private final int BLE_CONN_FAIL = 0x9f;
	private int aString;
	private final int REQUEST_CAMERA = 0x91;
	private final int REQUEST_CODE_OF_PHOTO = 0x7b;
	/**
	 * Holds 24 hourly step totals, indexed by HOUR_OF_DAY. changeType rebuilds it from scratch on
	 * each call.
	 */
	private int[] drawData = new int[24];
	private TextView tv_weightLeftText, tv_heightLeftText, tv_sexLeftText,
			tv_birLeftText;
	private TextView tv_weightRightText, tv_heightRightText, tv_sexRightText,tv_titleView,
			tv_birRightText;
	/**
	 * Holds the records for selectDate and the saved device UUID, replaced by toInitData before
	 * each changeType.
	 */
	private List<WatchBean> dataList = new ArrayList<WatchBean>();
	private Date birDate;
	private boolean isBoy;
	private int userWeight, userHeight;
	private String birDateString, name;
	private Calendar calendar;
	private List<String> pickerList;
	private UploadReceiver uploadReceiver;
	private UvReceiver mUvReceiver;
	private RecreateReceiver mCreateReceiver;
	private ImageView iv_ico1, iv_ico2, iv_ico3, iv_ico4;
	private DBUtils dbUtils;
	private TextView tv_bles;
	private TextView tv_logs;
	/**
	 * Handler for the popup's labels. It stays null until the more popup is first opened, which is
	 * why updateBleState checks it. A new one replaces it each time the popup opens, bound to that
	 * popup's tv_ble_no.
	 */
	private Handler handler;
	/**
	 * overalBitmp is the downscaled, blurred screenshot shown behind the popup. It is recycled
	 * before each new blur and again in onDismiss.
	 */
	private Bitmap blurBitmap, overalBitmp, bitmap;
	private String[] strings;
	private DataType selectType;
	/**
	 * Set by GETOTA_UPDATE and cleared by both OTA dialog buttons. While it is true, the
	 * BLE_OTA_URL branch does nothing.
	 */
	private boolean isOpenWindow = false;
	public static boolean isCanUpdate = true;
	/**
	 * Firmware download address, written by doDownLoadWork on a worker thread. It is read by
	 * BLE_OTA_URL, showDownLoadDialog and showUnzipDialog.
	 */
	public static String URL_ ="";
	/**
	 * Static reference to the current activity, set in onCreate so it can be reached without an
	 * instance.
	 */
	public static Context mContxt;

	/**
	 * Release-note text written by AccessNetwork on a worker thread. hardware_log is what
	 * showDownLoadDialog puts into the OTA dialog.
	 */
	private String software_log = "";
	private String hardware_log = "";
	/**
	 * Set to 1 once the sync dialog has been shown and back to 0 when openDialog hides it.
	 */
	private int isOpen_dialog = 0;
    public static Timer mTimer;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The translucent status-bar flag makes content draw under the status bar. blur later
		// shifts its screenshot up by getStatusBarHeight to match.
		setContentView(R.layout.activity_main3);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		// initView must run first: it creates dbUtils, which the next lines read.
		initView();
		L.i("MainActivity", "onCreate");
		// The UV row count is only logged.
		int size = dbUtils.sportsDBUtils.getUVData(null, 0, false).size();
		// Opens the sync guard so the first TO_UPLOAD after connecting can start a sync.
		SportActivity.canUpdateLoad = true;
		L.i("p0000", "run--------->"+size);
		mContxt = this;
		// Paired with setUpdateCanReciver(false) in onDestroy.
		UpdateStatusUtil.setUpdateCanReciver(true);
	}

	private TextView mMonthTv;
	private TextView mDayTv;
	private Dialog bleDialog_updateData;

	/**
	 * Builds every view, listener, receiver and dialog once. The order matters: the pages are
	 * inflated and their child views bound before they are added to viewList and handed to the
	 * adapter.
	 */
	private void initView() {
		// Dialog shown while a sync is running. openDialog shows and hides it, and
		// setCanceledOnTouchOutside(false) keeps a tap outside from closing it.
		bleDialog_updateData = new Dialog(this, R.style.Theme_dialog);
		bleDialog_updateData.setContentView(R.layout.dialog_synchronous_data);
		bleDialog_updateData.setCanceledOnTouchOutside(false);
		LayoutInflater inflater = getLayoutInflater();
		// The pages are inflated without a parent so that ViewAdapter can later add each one to
		// the pager itself.
		uvPage = inflater.inflate(R.layout.uv_layout, null);
		mMonthTv = (TextView) uvPage.findViewById(R.id.uv_layout_month_tv);
		mDayTv = (TextView) uvPage.findViewById(R.id.uv_layout_day_tv);
		sportPage = inflater.inflate(R.layout.layout2, null);
		cameraPage = inflater.inflate(R.layout.layout3, null);
		reminderPage = inflater.inflate(R.layout.layout1, null);
		reminderPage.findViewById(R.id.iv_main3_btn7).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						startActivity(new Intent(MainActivity.this,
								PhoneNotiflyActivity.class));
					}
				});
		// This ring's click first goes to the shared onClick (case iv_uv). If haveUV is true, the
		// listener set further down replaces it, and that one opens the same screen.
		mUVRingView = (UVRingView) uvPage.findViewById(R.id.iv_uv);
		mUVRingView.setOnClickListener(this);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		tv_number = (TextView) sportPage.findViewById(R.id.tv_number);
		tv_m = (TextView) sportPage.findViewById(R.id.tv_m);
		tv_km = (TextView) sportPage.findViewById(R.id.tv_km);
		tv_nickname = (TextView) reminderPage.findViewById(R.id.tv_nickname);
		arc = (RingView) sportPage.findViewById(R.id.arc);
		tv_data_refresh = (TextView) sportPage.findViewById(R.id.tv_data_refresh);
		tv_reshft = (TextView) sportPage.findViewById(R.id.tv_reshft);
		bt_reshft = (Button) sportPage.findViewById(R.id.bt_reshft);
		bt_reshft.setOnClickListener(this);
		tv_logs = (TextView) cameraPage.findViewById(R.id.tv_logs);
		iv_ico1 = (ImageView) findViewById(R.id.iv_ico1);
		iv_ico2 = (ImageView) findViewById(R.id.iv_ico2);
		iv_ico3 = (ImageView) findViewById(R.id.iv_ico3);
		iv_ico4 = (ImageView) findViewById(R.id.iv_ico4);

		rl_chart = (RelativeLayout) findViewById(R.id.rl_chart);
		rl_chart.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(MainActivity.this,
						SportTwoActivity.class));
			}
		});

		rl_more = (RelativeLayout) findViewById(R.id.rl_more);
		tv_bles = (TextView) findViewById(R.id.tv_bles);
		tv_bles.setOnClickListener(this);
		tv_name = (TextView) findViewById(R.id.tv_name);
		// Indexes 0 to 3 of btn_bg line up with the page kinds used by the title background logic
		// below.
		btn_bg = new int[] { R.drawable.btn_uv, R.drawable.btn_sport, R.drawable.btn_camera,R.drawable.btn_reminder };
		// Receivers are registered inside a try whose catch ignores errors. If registration fails,
		// the matching field may still be set or stay null, and onDestroy unregisters only
		// non-null ones.
		try {
			uploadReceiver = new UploadReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("BLE_UPLOAD_SUCCEE_ACTION");
			filter.addAction("BLE_UPLOAD_FAIL_ACTION");
			filter.addAction("BLE_START_DATA");
			filter.addAction("BLE_UPDATE_SPORT");
			filter.addAction("BLE_PUT_NEW_STEPS");
			registerReceiver(uploadReceiver, filter);
			// UvReceiver exists only when haveUV is true, so mUvReceiver can be null in onDestroy.
			if(Devices.haveUV()){
				mUvReceiver = new UvReceiver();
				IntentFilter filter_uv = new IntentFilter();
				filter_uv.addAction("DATA_UV");
				registerReceiver(mUvReceiver, filter_uv);
			}
			mCreateReceiver =  new RecreateReceiver();
			IntentFilter auto_filter = new IntentFilter();
			auto_filter.addAction("RECREATE_MAINACTIVITY");
			registerReceiver(mCreateReceiver, auto_filter);
		} catch (Exception e) {
		}
		selectDate = new Date();

		// dbUtils is created here, after the receivers are registered. Both are set up before
		// onCreate reads dbUtils.
		dbUtils = new DBUtils(this);
		calendar = Calendar.getInstance();
		selectType = DataType.STEP;
		contentView1 = findViewById(R.id.contentView);
		// Each tap builds a new popup, new labels and a new handler. Nothing from an earlier popup
		// is reused apart from the shared fields.
		findViewById(R.id.rl_more).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				View popView = View.inflate(getApplicationContext(),
						R.layout.pop_layout, null);
				final TextView tv_ble_no = (TextView) popView
						.findViewById(R.id.click_the_disconnect);
				final ImageView img = (ImageView) popView
						.findViewById(R.id.blur_img);
				// The label starts out from the service's current connection state. If the service
				// is not yet bound, it shows the pairing text.
				if (bleService != null && bleService.isBleStateConn()) {
					UserDefaults.getUserDefault().setCoingType(2);
					tv_ble_no.setText(R.string.ble_state_disconn);
					String fwVersion = bleService.getFwVersion();
					if (fwVersion != null) {
						fwVersion.length();
					}
				} else {
					tv_ble_no.setText(R.string.pop_watch_matches);
				}
				// The popup fills the whole screen so the blurred screenshot behind it covers
				// everything.
				final PopupWindow pop = new PopupWindow(popView,
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				pop.setOnDismissListener(MainActivity.this);
				// A non-null background together with focusable and outside-touchable lets the
				// popup be dismissed by a touch outside it or by the back key.
				pop.setBackgroundDrawable(new BitmapDrawable());
				pop.setFocusable(true);
				pop.setOutsideTouchable(true);
				pop.update();
				int popWidth = popView.getWidth();
				int windowWidth;
				int popwidth = getResources().getDimensionPixelSize(
						R.dimen.pop_width);
				// measure(0, 0) fills in getMeasuredWidth and getMeasuredHeight, which blur uses
				// to size its bitmap. The worker thread below waits for the real layout width
				// instead.
				popView.measure(0, 0);
				new Thread(new Runnable() {
					public void run() {
						// wait until the popup has been laid out, then blur the background on the UI thread
						while (popView.getWidth() <= 0) {
							Thread.yield();
						}
						runOnUiThread(new Runnable() {
							public void run() {
								applyBlur(img, popView);
							}
						});
					}
				}).start();
				Display display = getWindow().getWindowManager()
						.getDefaultDisplay();
				windowWidth = display.getWidth();
				int i = (windowWidth - popwidth) / 2;


				// The popup is anchored to tab1_rl at the top, at offset 0, 0.
				pop.showAtLocation((View) findViewById(R.id.tab1_rl), Gravity.TOP, 0,
						0);
				// BLE_CONN and BLE_DIS_CONN from updateBleState arrive here and keep this popup's
				// label and the saved coing type (2 for connected, 0 for not) in step with the
				// link.
				handler = new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						switch (msg.what) {
						case BLE_CONN:
							tv_ble_no.setText(R.string.ble_state_disconn);
							tv_bles.setText(R.string.ble_state_conn_succee);
							UserDefaults.getUserDefault().setCoingType(2);
							boolean result = bleService.isBleStateConn();
							if (result) {
								tv_ble_no.setText(R.string.ble_state_disconn);
								String fwVersion = bleService.getFwVersion();
								if (fwVersion != null) {
									fwVersion.length();
								}
							}
							break;
						case BLE_DIS_CONN:
							tv_bles.setText(R.string.ble_no_conn);
							tv_ble_no.setText(R.string.pop_watch_matches);
							UserDefaults.getUserDefault().setCoingType(0);
							bleService.isBleStateConn();
							break;
						}
						return true;
					}
				});
				// Re-reads the live connection state, updates both labels and the coing type, then
				// closes the popup.
				popView.findViewById(R.id.error).setOnClickListener(
						new OnClickListener() {
							public void onClick(View v) {
								if (bleService.isBleStateConn()) {
									UserDefaults.getUserDefault()
											.setCoingType(2);
									tv_ble_no
											.setText(R.string.ble_state_disconn);
									tv_bles.setText(R.string.ble_state_conn_succee);
									String fwVersion = bleService
											.getFwVersion();
									if (fwVersion != null) {
										fwVersion.length();
									}
								} else {
									UserDefaults.getUserDefault()
											.setCoingType(0);
									tv_ble_no.setText(R.string.pop_watch_matches);
									tv_bles.setText(R.string.ble_no_conn);
								}
								pop.dismiss();
							}
						});
				popView.findViewById(R.id.personalInformation)
						.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								startActivity(new Intent(MainActivity.this,
										UserCenterInfo.class));
							}
						});
				// The NFC row and its label are hidden entirely when haveNoNFC is true. Otherwise
				// they are shown and wired.
				if (Devices.haveNoNFC()) {
					popView.findViewById(R.id.nfc).setVisibility(View.GONE);
					popView.findViewById(R.id.pop_tv).setVisibility(View.GONE);
				} else {
					popView.findViewById(R.id.nfc).setVisibility(View.VISIBLE);
					popView.findViewById(R.id.pop_tv).setVisibility(
							View.VISIBLE);
					popView.findViewById(R.id.nfc).setOnClickListener(
							new OnClickListener() {
								// With no adapter, only a toast is shown. With NFC off, NFC
								// settings open with request code 0, and NFCActivity is started
								// after that either way.
								public void onClick(View v) {
									nfcAdapter = NfcAdapter
											.getDefaultAdapter(MainActivity.this);
									if (nfcAdapter == null) {
										Toast.makeText(
												MainActivity.this,
												getString(R.string.nfc_nonfc),
												Toast.LENGTH_SHORT).show();
										overridePendingTransition(0,
												R.anim.activity_finish);
									} else {
										if (!nfcAdapter.isEnabled()) {
											Toast.makeText(
													MainActivity.this,
													getString(R.string.nfc_noopen),
													Toast.LENGTH_SHORT).show();
											startActivityForResult(
													new Intent(
															Settings.ACTION_NFC_SETTINGS),
													0);
										}
										startActivity(new Intent(
												MainActivity.this, NFCActivity.class));
									}

								}
							});
				}
				// Alarm row, shown only for devices with a clock.
				if (Devices.haveNoClock()) {
					popView.findViewById(R.id.alarm)
							.setVisibility(View.GONE);
					popView.findViewById(R.id.view_alarm).setVisibility(
							View.GONE);
				} else {
					popView.findViewById(R.id.alarm).setVisibility(
							View.VISIBLE);
					popView.findViewById(R.id.view_alarm).setVisibility(
							View.VISIBLE);
					popView.findViewById(R.id.alarm).setOnClickListener(
							new OnClickListener() {
								@Override
								public void onClick(View v) {
									// The watch is asked for its alarm settings only after service
									// discovery. AlarmEventActivity opens even if that read is
									// skipped.
									if (bleService != null) {
										if (bleService.isBleDiscoverServices()) {
											bleService.bleUtils
													.toReadAlarmSet(0);
										}
									}
									startActivity(new Intent(
											MainActivity.this,
											AlarmEventActivity.class));
								}
							});
				}
				popView.findViewById(R.id.time).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								startActivity(new Intent(MainActivity.this,
										TimeActivity.class));
							}
						});
				// When connected, this opens the disconnect confirmation (bleDialog, handled in
				// onClick). Otherwise it opens SearchActivity for a result. A RESULT_OK there
				// makes onActivityResult post BLE_CONN after 6000 ms.
				popView.findViewById(R.id.rl_ble_watch).setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (bleService.isBleStateConn()) {
									UserDefaults.getUserDefault()
											.setCoingType(2);
									tv_ble_no
											.setText(R.string.ble_state_disconn);
									tv_bles.setText(R.string.ble_state_conn_succee);
									bleDialog.show();
								} else {
									tv_ble_no
											.setText(R.string.pop_watch_matches);
									UserDefaults.getUserDefault()
											.setCoingType(0);
									tv_bles.setText(R.string.ble_no_conn);
									Intent intent = new Intent(
											MainActivity.this,
											SearchActivity.class);
									intent.putExtra("BleScanActivity_TYPE",
											true);
									startActivityForResult(intent, 0);
									overridePendingTransition(
											R.anim.activity_in,
											R.anim.activity_out);
								}
							}
						});
				popView.findViewById(R.id.sport_setting).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								startActivity(new Intent(MainActivity.this,
										SportSettingActivity.class));
							}
						});
				// Both branches set the calluv row and its divider to GONE, so the row stays
				// hidden in either case.
				if (Devices.haveNoUV()) {
					popView.findViewById(R.id.tv_calluv).setVisibility(View.GONE);
					popView.findViewById(R.id.view_calluv).setVisibility(View.GONE);
				} else {
					popView.findViewById(R.id.tv_calluv).setVisibility(View.GONE);
					popView.findViewById(R.id.view_calluv).setVisibility(View.GONE);
					popView.findViewById(R.id.tv_calluv).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivity(new Intent(MainActivity.this,
									UVSettingActivity.class));

						}
					});
				}
				popView.findViewById(R.id.aboutSystem).setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								startActivity(new Intent(MainActivity.this,
										SystemSetActivity.class));
							}
						});
				popView.findViewById(R.id.help).setOnClickListener(
						new OnClickListener() {
							public void onClick(View v) {
								Intent i = new Intent(MainActivity.this,
										HelpActivity.class);
								startActivity(i);
							}
						});

			}

		});
		tv_title = (TextView) findViewById(R.id.tv_title);
		// This starting listener is replaced in onPageSelected, where each position installs its
		// own target for the title.
		tv_title.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(MainActivity.this, SportActivity.class));
			}
		});
		// The unbraced if guards only the single setOnClickListener statement that follows.
		if (Devices.haveUV())
		uvPage.findViewById(R.id.iv_uv).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this,
						UVActivity.class));
			}
		});
		sportPage.findViewById(R.id.arc).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(MainActivity.this,
								SportActivity.class));
					}
				});
		cameraPage.findViewById(R.id.iv_canema).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
                        // setCameraActivity(true) is skipped when the service is not bound.
                        startActivity(new Intent(MainActivity.this,Camera2Activity.class));
                        if(bleService !=null){
                        	bleService.setCameraActivity(true);
                        }
					}
				});
		
		// Page order is uvPage (only with UV), sportPage, cameraPage, then reminderPage (only with
		// a clock). With both features there are 4 pages. With neither there are 2, sportPage and
		// cameraPage.
		if(!Devices.haveNoUV()){
			viewList.add(uvPage);
		}
        // These indicator and title settings cover the starting page. The page listener is
        // attached only after setCurrentItem, so onPageSelected does not run for the first page
        // shown.
        if(!Devices.haveNoClock()&&!Devices.haveNoUV()){
        	 iv_ico1.setImageResource(R.drawable.pointer_avr);
        	 iv_ico2.setImageResource(R.drawable.pointer_sel);
		     iv_ico3.setImageResource(R.drawable.pointer_avr);
		     iv_ico4.setImageResource(R.drawable.pointer_avr);
        	 tv_title.setBackgroundResource(btn_bg[1]);
		}else if (Devices.haveNoClock()&&Devices.haveNoUV()){
		     iv_ico1.setVisibility(View.GONE);
		     iv_ico2.setVisibility(View.GONE);
		     tv_title.setBackgroundResource(btn_bg[2]);
			 iv_ico3.setImageResource(R.drawable.pointer_sel);
			 iv_ico4.setImageResource(R.drawable.pointer_avr);
		}else{
			 iv_ico1.setVisibility(View.GONE);
			 iv_ico2.setImageResource(R.drawable.pointer_avr);
			 iv_ico3.setImageResource(R.drawable.pointer_sel);
			 iv_ico4.setImageResource(R.drawable.pointer_avr);
			 tv_title.setBackgroundResource(btn_bg[2]);
		}
		viewList.add(sportPage);
		viewList.add(cameraPage);
		if(!Devices.haveNoClock()){
			viewList.add(reminderPage);
		}
		ViewAdapter viewAdapter = new ViewAdapter();
		viewPager.setAdapter(viewAdapter);
		// Starting page by flags. With both features, index 1 is sportPage. With neither, index 0
		// is sportPage. With UV but no clock, index 1 of [uv, sport, camera] is sportPage. With a
		// clock but no UV, index 1 of [sport, camera, reminder] is cameraPage.
		if(!Devices.haveNoClock()&&!Devices.haveNoUV()){
		viewPager.setCurrentItem(1);
		}else if (Devices.haveNoClock()&&Devices.haveNoUV()){
			viewPager.setCurrentItem(0);
			L.i("ARZE8","run------here");
		}else{
			viewPager.setCurrentItem(1);
		}
		// The first if-chain sets the chart visibility and title background, and on some pages
		// asks for a sync. The second moves the dot indicators and replaces the title and chart
		// click targets. Since a new listener replaces the old one, each tap follows the current
		// page.
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Any exception from the service calls is ignored so that the rest of the page
				// update still runs.
				try {
					if (bleService != null) {
						if (bleService.isBleStateConn()) {
							tv_bles.setText(R.string.ble_state_conn_succee);
							String fwVersion = bleService.getFwVersion();
							if (fwVersion != null) {
								fwVersion.length();
							}
						} else {
							tv_bles.setText(R.string.ble_no_conn);
						}
					}
				} catch (Exception e) {
				}
				name = UserDefaults.getUserDefault().getNickName();
				if (position == 0) {
					if (!Devices.haveNoClock()) {
						rl_chart.setVisibility(View.VISIBLE);
						tv_title.setBackgroundResource(btn_bg[0]);
					
					} else {
						rl_chart.setVisibility(View.VISIBLE);
                        if(!Devices.haveNoUV()){
						tv_title.setBackgroundResource(btn_bg[1]);
                        // The first entry returned, if any, is shown through setDateShow. An empty
                        // list leaves the UV text unchanged.
                        List<UvEntity> uvEntities = dbUtils.sportsDBUtils.getUVData(null, 0, true, 1);
                        if(uvEntities.size()>0){
                        	UvEntity uvEntity = uvEntities.get(0);
                        	setDateShow(uvEntity);
                        }
                        }else{
                        tv_title.setBackgroundResource(btn_bg[2]);
                        if(bleService != null && bleService.isBleStateConn()){
							// A delay of 0 queues the request behind the current message. handler1
							// then starts the sync only if canUpdateLoad is still true.
							handler1.sendEmptyMessageDelayed(TO_UPLOAD,0);
							L.i("WATCH_APP","MainActivity---------->请求数据长度--");
						}
                        }
					}
					
				} else if (position == 1) {
					if (!Devices.haveNoClock()) {
						rl_chart.setVisibility(View.VISIBLE);
						if (!Devices.haveNoUV()) {
							tv_title.setBackgroundResource(btn_bg[1]);
	                        List<UvEntity> uvEntities = dbUtils.sportsDBUtils.getUVData(null, 0, true, 1);
	                        if(uvEntities.size()>0){
	                        	UvEntity uvEntity = uvEntities.get(0);
	                        	setDateShow(uvEntity);
	                        }
						} else {
							tv_title.setBackgroundResource(btn_bg[2]);

							if (bleService != null) {
								if (bleService.isBleStateConn()) {
									handler1.sendEmptyMessageDelayed(TO_UPLOAD, 0);
								}
							}
						}
					} else {
						if (!Devices.haveNoUV()) {
							rl_chart.setVisibility(View.VISIBLE);
							tv_title.setBackgroundResource(btn_bg[2]);
							if (bleService != null) {
								if (bleService.isBleStateConn()) {
									handler1.sendEmptyMessageDelayed(TO_UPLOAD, 0);
								}
							}
						} else {
							rl_chart.setVisibility(View.GONE);
						}
					}
				} else if (position == 2) {
					if (!Devices.haveNoClock()&&!Devices.haveNoUV()) {
						rl_chart.setVisibility(View.GONE);
						tv_title.setBackgroundResource(btn_bg[2]);
						if (bleService != null) {
							if (bleService.isBleStateConn()) {
								handler1.sendEmptyMessageDelayed(TO_UPLOAD,0);
							}
						}
					} else {
						// Position 2 exists only when at least one feature is present. This inner
						// test covers the case of exactly one.
						if (!Devices.haveNoClock()||!Devices.haveNoUV()) {
							rl_chart.setVisibility(View.GONE);
							tv_title.setBackgroundResource(btn_bg[3]);
						}
					}
				} else if (position == 3) {
					tv_title.setBackgroundResource(btn_bg[3]);
					rl_chart.setVisibility(View.GONE);
				}
				
				

				// Indicator dots: the selected page gets pointer_sel and the others pointer_avr.
				// With neither feature only dots 3 and 4 are used, and with exactly one, dots 2 to
				// 4.
				if (position == 0) {
					if(Devices.haveNoClock()&&Devices.haveNoUV()){
						iv_ico3.setImageResource(R.drawable.pointer_sel);
						iv_ico4.setImageResource(R.drawable.pointer_avr);
					}else if(!Devices.haveNoClock()&&!Devices.haveNoUV()){
						iv_ico1.setImageResource(R.drawable.pointer_sel);
						iv_ico2.setImageResource(R.drawable.pointer_avr);
						iv_ico3.setImageResource(R.drawable.pointer_avr);
						iv_ico4.setImageResource(R.drawable.pointer_avr);
					}else{
						  iv_ico2.setImageResource(R.drawable.pointer_sel);
						  iv_ico3.setImageResource(R.drawable.pointer_avr);
						  iv_ico4.setImageResource(R.drawable.pointer_avr);
					}
					
					tv_title.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							if (!Devices.haveNoClock()) {
								startActivity(new Intent(MainActivity.this, UVActivity.class));
							} else {
								if (!Devices.haveNoUV()) {
									startActivity(new Intent(MainActivity.this, SportActivity.class));
								} else {
									startActivity(new Intent(MainActivity.this, Camera2Activity.class));
								}
							}
						}
					});
					rl_chart.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							if (!Devices.haveNoClock()) {
								startActivity(new Intent(MainActivity.this, UVActivity.class));
							} else {
								if (!Devices.haveNoUV()) {
									startActivity(new Intent(MainActivity.this, SportTwoActivity.class));
								} else {
									startActivity(new Intent(MainActivity.this, Camera2Activity.class));
								}
							}
						}
					});
				} else if (position == 1) {
					if(Devices.haveNoClock()&&Devices.haveNoUV()){
						iv_ico3.setImageResource(R.drawable.pointer_avr);
						iv_ico4.setImageResource(R.drawable.pointer_sel);
					}else if(!Devices.haveNoClock()&&!Devices.haveNoUV()){
					    iv_ico1.setImageResource(R.drawable.pointer_avr);
					    iv_ico2.setImageResource(R.drawable.pointer_sel);
					    iv_ico3.setImageResource(R.drawable.pointer_avr);
					    iv_ico4.setImageResource(R.drawable.pointer_avr);
					}else{
						iv_ico2.setImageResource(R.drawable.pointer_avr);
						iv_ico3.setImageResource(R.drawable.pointer_sel);
						iv_ico4.setImageResource(R.drawable.pointer_avr);
					}
					
					
					rl_chart.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							if (!Devices.haveNoClock()&&!Devices.haveNoUV()) {
								startActivity(new Intent(MainActivity.this, SportTwoActivity.class));
							} else {
								if (!Devices.haveNoClock()||!Devices.haveNoUV()) {
									startActivity(new Intent(MainActivity.this, Camera2Activity.class));
								}
							}
						}
					});
					tv_title.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							if (!Devices.haveNoClock()&&!Devices.haveNoUV()) {
								startActivity(new Intent(MainActivity.this,SportActivity.class));
							} else {
								if (Devices.haveNoClock()&&Devices.haveNoUV()) {
									startActivity(new Intent(MainActivity.this, PhoneNotiflyActivity.class));
								} else {
									startActivity(new Intent(MainActivity.this,Camera2Activity.class));
								}
							}
						}
					});
				} else if (position == 2) {
					if(!Devices.haveNoClock()&&!Devices.haveNoUV()){
						iv_ico1.setImageResource(R.drawable.pointer_avr);
						iv_ico2.setImageResource(R.drawable.pointer_avr);
						iv_ico3.setImageResource(R.drawable.pointer_sel);
						iv_ico4.setImageResource(R.drawable.pointer_avr);
					}else if(!Devices.haveNoClock()||!Devices.haveNoUV()){
						iv_ico2.setImageResource(R.drawable.pointer_avr);
						iv_ico3.setImageResource(R.drawable.pointer_avr);
						iv_ico4.setImageResource(R.drawable.pointer_sel);
					}
					
					
					tv_title.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							if (!Devices.haveNoClock()&&!Devices.haveNoUV()) {
								startActivity(new Intent(MainActivity.this, Camera2Activity.class));
							} else {
								startActivity(new Intent(MainActivity.this, PhoneNotiflyActivity.class));
							}
						}
					});
					rl_chart.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							if (!Devices.haveNoClock()&&!Devices.haveNoUV()) {
								startActivity(new Intent(MainActivity.this, Camera2Activity.class));
							}
						}
					});
				} else if (position == 3) {
					   iv_ico1.setImageResource(R.drawable.pointer_avr);
					   iv_ico2.setImageResource(R.drawable.pointer_avr);
					   iv_ico3.setImageResource(R.drawable.pointer_avr);
					   iv_ico4.setImageResource(R.drawable.pointer_sel);
					tv_title.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							startActivity(new Intent(MainActivity.this, PhoneNotiflyActivity.class));
						}
					});
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		WindowManager systemService = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		iv_headImageView = (ImageView) findViewById(R.id.main_3_left_head_image);
		String headImageUrl = UserDefaults.getUserDefault().getHeadImageUrl();
		// Profile values are cached in fields from UserDefaults once per initView.
		isBoy = UserDefaults.getUserDefault().isUserSex();
		birDateString = UserDefaults.getUserDefault().getBirtherDay();
		userWeight = UserDefaults.getUserDefault().getUserWeight();
		userHeight = UserDefaults.getUserDefault().getUserHeight();
		birDate = SimpleDateUtils.getDateByString(birDateString);
		calendar = Calendar.getInstance();
		// The update check is registered only while a network is connected. The listener builds
		// the dialog only when an update is reported.
		if (HttpUtils.isNetworkConnected(this)) {
			PgyUpdateManager.register(this, new UpdateManagerListener() {
				@Override
				public void onUpdateAvailable(final String result) {
					bleDialog_update = new Dialog(MainActivity.this, R.style.Theme_dialog);
					bleDialog_update.setContentView(R.layout.dialog_update);
					dialog_notifly_text = (TextView) bleDialog_update.findViewById(R.id.dialog_notifly_text);
					TextView titleText = (TextView) bleDialog_update.findViewById(R.id.TextView01);
					titleText.setText(MainActivity.this.getString(R.string.download_update));
					// The SDK's result string is parsed into an AppBean for its release note,
					// download URL and version code.
					final AppBean appBean = getAppBeanFromString(result);
					final String releaseNote = appBean.getReleaseNote();
					bleDialog_update.findViewById(R.id.dialog_confrim).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							startDownloadTask(MainActivity.this, appBean.getDownloadURL());
							bleDialog_update.dismiss();
						}
					});
					bleDialog_update.findViewById(R.id.dialog_cancel).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							bleDialog_update.dismiss();

						}
					});

					// Integers are compared, so an installed code of 12 with a server code of "13"
					// shows the dialog, while "12" does not. Integer.parseInt throws if the server
					// code is not numeric.
					if (appBean.getVersionCode() != null) {
						int versioncode = getVersionCode(getApplicationContext());
						int versioncode1 = Integer.parseInt(appBean
								.getVersionCode());
						if (versioncode1 > versioncode) {
							bleDialog_update.show();
						}
					}
				}

				@Override
				public void onNoUpdateAvailable() {
				}
			});

		}
		// Disconnect confirmation. Its two buttons use the activity's shared onClick.
		bleDialog = new Dialog(this, R.style.Theme_dialog);
		bleDialog.setContentView(R.layout.dialog_notifly);
		bleDialog.findViewById(R.id.dialog_notifly_confrim1)
				.setOnClickListener(this);
		bleDialog.findViewById(R.id.dialog_notifly_cancel).setOnClickListener(
				this);
		Window window = bleDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		// An alpha of 0.8 makes the whole dialog window partly transparent.
		lp.alpha = 0.8f;
		window.setAttributes(lp);

	}

	/**
	 * Runs the bundled executable through NativeRuntime, passing the package name and the
	 * BleService component name, then calls startService.
	 */
	private void initJin() {
		final String executable = "prireto.so";
		final String aliasfile = "prireto";
		NativeRuntime.getInstance().RunExecutable(getPackageName(), executable,
				aliasfile, getPackageName() + "/com.tallerix.zs.BleService");
		startService();
	}

	/**
	 * On a new thread, it waits 2200 ms and then asks NativeRuntime to start the BleService
	 * component with FileUtils.createRootPath(). Any exception is only printed.
	 */
	public void startService() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					SystemClock.sleep(2200);
					NativeRuntime.getInstance().startService(
							getPackageName() + "/com.tallerix.zs.BleService",
							FileUtils.createRootPath());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		L.i("MainActivity", "onPause");
	}

	/**
	 * Each resume resets selectDate to now and reloads today's records 100 ms later, then requests
	 * a sync if the service is already connected.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		L.i("MainActivity", "onResume");
		tv_nickname.setText(UserDefaults.getUserDefault().getNickName());
		arc.startAnim();
		selectDate = new Date();
		toInitData();
		if (bleService != null) {
			if (bleService.isBleStateConn()) {
				handler1.sendEmptyMessageDelayed(TO_UPLOAD,0);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.activity_back_in,R.anim.activity_back);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the flag set in onCreate once this screen is gone.
		UpdateStatusUtil.setUpdateCanReciver(false);
		L.i("ARZE8","run--------------->app destroy ,can not receiver data");
		L.i("MainActivity", "onDestroy");
		// Only receivers that were created are unregistered, since registration could fail or be
		// skipped.
		if (uploadReceiver!=null) {
			unregisterReceiver(uploadReceiver);
		}
		if (mUvReceiver!=null) {
			unregisterReceiver(mUvReceiver);
		}
		if (mCreateReceiver!=null) {
			unregisterReceiver(mCreateReceiver);
		}

		if (bleService != null) {
			// Detaches this activity so the service stops calling updateBleState on it.
			bleService.removeBleCallBack(this);
		}
		System.gc();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back sends the task to the background instead of finishing it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			moveTaskToBack(false);
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any RESULT_OK, from the search screen or the NFC settings (both use request code 0),
		// refreshes the connection label after 6 s.
		if (resultCode == RESULT_OK) {
			handler1.sendEmptyMessageDelayed(BLE_CONN, 6000);
		}
	}

	@Override
	public void serviceConnected(BleService service) {
		bleService = service;
		bleService.addBleCallBack(this);
		int coingType = UserDefaults.getUserDefault().getCoingType();
		if (bleService != null) {
			if (bleService.isBleStateConn()) {
				UserDefaults.getUserDefault().setCoingType(2);
				handler1.sendEmptyMessageDelayed(TO_UPLOAD, 0);
				tv_bles.setText(R.string.ble_state_conn_succee);
				String fwVersion = bleService.getFwVersion();
				if (fwVersion != null) {
					fwVersion.length();
				}
			} else {
				tv_bles.setText(R.string.ble_no_conn);
				// A connection is attempted only when the isNOConn flag is false.
				if (!bleService.bleUtils.isNOConn) {
					bleService.bleUtils.connectDevice();
					L.e("---bleUtils.connectDevice()");
				}
			}
		}
		// When connected, the service's own handler gets BLE_RE_CONN after 100 ms.
		if (bleService.isBleStateConn()) {
			bleService.bleHandler.sendEmptyMessageDelayed(bleService.BLE_RE_CONN, 100);
		}
		if (HttpUtils.isNetworkConnected(this)) {
		}
	}

	@Override
	public void serviceDisconnected() {
		// Cleared so the null checks elsewhere skip service calls until the next bind.
		bleService = null;
	}

	@Override
	public void updateBleState(BleUtils.BleState state) {
		switch (state) {
		case BLE_OFF:
			if (handler != null) {
				handler.sendEmptyMessage(BLE_DIS_CONN);
			}
			if (handler1 != null) {
				handler1.sendEmptyMessage(BLE_DIS_CONN);
			}
			break;

		case BLE_TURNING_OFF:
			if (handler != null) {
				handler.sendEmptyMessage(BLE_DIS_CONN);
			}
			if (handler1 != null) {
				handler1.sendEmptyMessage(BLE_DIS_CONN);
			}
			break;
		case BLE_CONN:
			UserDefaults.getUserDefault().setCoingType(2);
			if (handler != null) {
				handler.sendEmptyMessage(BLE_CONN);
			}
			if (handler1 != null) {
				handler1.sendEmptyMessage(BLE_CONN);
			}

			// Only when updateDataType is set, the link is recorded in UpdateStatusUtil. If
			// isReady then reports true, the sync dialog is opened on handler1's thread.
			if (BleService.updateDataType) {
				UpdateStatusUtil.setConnect(true);
				if (UpdateStatusUtil.isReady()) {
					handler1.post(new Runnable() {
						@Override
						public void run() {
							openDialog(0);
						}
					});
				}
				L.i("ARZE8","run----------------------->BLE_CONN" + "isReady");
			}

			break;
		case BLE_DISCONN:
			if (handler != null) {
				handler.sendEmptyMessage(BLE_DIS_CONN);
			}
			if (handler1 != null) {
				handler1.sendEmptyMessage(BLE_DIS_CONN);
			}
			break;
		case DISCOVER_SERVICES_SUCCEE:

			if (handler != null) {
				handler.sendEmptyMessage(BLE_CONN);
			}
			if (handler1 != null) {
				handler1.sendEmptyMessage(BLE_CONN);
			}
			
			break;

		case DISCOVER_SERVICES_FAIL:
			if (handler != null) {
				handler.sendEmptyMessage(BLE_DIS_CONN);
			}
			if (handler1 != null) {
				handler1.sendEmptyMessage(BLE_DIS_CONN);
			}
			break;
		case DISS_CONNECT_DEVICE:
			if (handler != null) {
				handler.sendEmptyMessage(BLE_DIS_CONN);
			}
			if (handler1 != null) {
				handler1.sendEmptyMessage(BLE_DIS_CONN);
			}
			break;
		}
	}

	@Override
	public void onDrawerClosed(View arg0) {
	}

	@Override
	public void onDrawerOpened(View arg0) {
	}

	@Override
	public void onDrawerSlide(View arg0, float arg1) {
		// Slides the content along with the drawer. A 300 px drawer at offset 0.5 moves it 150 px.
		contentView.setX(arg0.getWidth() * arg1);
	}

	@Override
	public void onDrawerStateChanged(int arg0) {
	}

	/**
	 * Looks up the platform's status_bar_height dimension and returns 0 when the resource is not
	 * found.
	 */
	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		// Auto connect by address is cancelled before the device is disconnected. Then the popup
		// handler and this label are set to the disconnected state.
		case R.id.dialog_notifly_confrim1:
			
			bleService.cancelAutoConnByAdress();
			bleDialog.dismiss();
			bleService.dissConnectDevice();
			handler.sendEmptyMessage(BLE_DIS_CONN);
			tv_bles.setText(R.string.ble_no_conn);
			break;
		case R.id.dialog_notifly_cancel:
			bleDialog.dismiss();
			break;
			case R.id.bt_reshft:
				// Starts a full sync directly, without the canUpdateLoad guard or the refresh
				// label that TO_UPLOAD uses.
				bleService.toUpdateAllData();
				break;

		case R.id.iv_uv:
			intent = new Intent(MainActivity.this, UVActivity.class);
			startActivity(intent);
			break;
		}
	}
	/**
	 * Created when the activity is constructed on the main thread, so every message and posted
	 * Runnable here runs on the UI thread.
	 */
	private Handler handler1 = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case BLE_DIS_CONN:
				
				tv_bles.setText(R.string.ble_no_conn);
				// falls through to refresh the connection label
			case BLE_CONN:
				// The label ends up following the live service state, whichever of the two codes
				// arrived.
				if (bleService.isBleStateConn()) {
					tv_bles.setText(R.string.ble_state_conn_succee);
				} else {
					tv_bles.setText(R.string.ble_no_conn);
				}
				break;
			case TO_UPLOAD:
				if (bleService != null) {
					// canUpdateLoad works as a lock. It is cleared here and set back to true by
					// UploadReceiver on the success or failure broadcast, so repeated requests
					// during a sync are dropped.
					if (SportActivity.canUpdateLoad) {
						OutTimerUtil.startOutTimer();
						L.i("ARZE8","run------------------->start");
						// The refresh label is shown until UploadReceiver hides it again.
						tv_data_refresh.setVisibility(View.VISIBLE);
						SportActivity.canUpdateLoad = false;
						bleService.toUpdateAllData();
					}
				}

				break;
			case BLE_OTA_URL:
				if (URL_ != null && URL_.length() != 0) {
					// Takes the last four characters, so an address ending in "/fw.zip" yields
					// ".zip". Any other ending skips the rest.
					String substring = URL_.substring(URL_.length() - 4,
							URL_.length());
					if (substring.equals(".zip")) {

						if (!isOpenWindow) {
							if (bleService.isBleStateConn()) {
								// Only logs the address, and only when the saved login status
								// contains "0". The cancel button of the OTA dialog writes "0",
								// and GETOTA_UPDATE writes "1".
								boolean loginStatus = UserDefaults
										.getUserDefault().getLoginStatus()
										.contains("0");
								if (loginStatus) {
									L.i("新的URL", URL_);
								}
							}
						}
					}

				}
				break;
			case GETOTA_UPDATE:
				L.i("MainActivity", "打开固件更新对话框");
				// Marks the OTA prompt as open and records "1", which stops the BLE_OTA_URL branch
				// until a dialog button clears isOpenWindow.
				UserDefaults.getUserDefault().setLoginStatus("1");
				isOpenWindow = true;
				break;
			}
			return true;
		}
	});

	/**
	 * Shared result list for GetFiles. Each call appends to it and returns it, and nothing in this
	 * class clears it.
	 */
	private List<String> fileList = new ArrayList<String>();
	private void toInitData() {
		// The query runs 100 ms later on handler1, that is on the UI thread, then changeType
		// redraws from the new dataList.
		handler1.postDelayed(new Runnable() {

			@Override
			public void run() {
				dataList = dbUtils.sportsDBUtils.queryOneDay(selectDate,
						UserDefaults.getUserDefault().getBeforeDeviceUUID());
				changeType();
			}
		}, 100);
	}

	/**
	 * Resets drawData, then summarises dataList according to selectType. For STEP it writes to the
	 * views on the sport page.
	 */
	private void changeType() {
		drawData = new int[24];
		int stepCount = 0;
		int timeCount = 0;
		switch (selectType) {
		case STEP:

			if (dataList.size() > 0)
				for (int i = 0; i < dataList.size(); i++) {
					WatchBean bean = dataList.get(i);
					// Only type 2 records with positive steps count. Each one adds its steps to
					// its hour bucket, and each record above 150 steps adds 5 to timeCount.
					if (bean.getDataType() == 2 && bean.getStep() > 0) {
						Date date = bean.getDateTime();
						calendar.setTime(date);
						int hour = calendar.get(Calendar.HOUR_OF_DAY);
						drawData[hour] += bean.getStep();
						stepCount += bean.getStep();
						if (bean.getStep() > 150) {
							timeCount = timeCount + 5;
						}
					}
				}
			int stepTarget = UserDefaults.getUserDefault().getStepTarget();
			float stepPercentage = stepCount / (float) stepTarget;
			int color = Color.rgb(194, 39, 45);
			// Distance is steps times the step width derived from the user's height. For example,
			// 8000 steps at 0.7 gives 5600, shown as 6 with the km string. 1200 steps at 0.7 gives
			// 840, shown as 840 with the other unit string.
			float oneStepWidth = (float) Utils.getStepWidthByHeight(UserDefaults
					.getUserDefault().getUserHeight());
			BigDecimal bigDecimal;
			float distance = stepCount * oneStepWidth;
			bigDecimal = new BigDecimal(distance / 1000).setScale(0,
					BigDecimal.ROUND_HALF_UP).movePointRight(0);
			BigDecimal bg = new BigDecimal(distance).setScale(0,
					BigDecimal.ROUND_HALF_UP).movePointRight(0);
			// A distance of exactly 1000 still takes the second branch.
			if (distance > 1000) {
				tv_m.setText(bigDecimal + getString(R.string.sport_km));
			} else {
				tv_m.setText(bg + getString(R.string.company_mi));
			}
			BigDecimal bigDecimal5 = new BigDecimal(timeCount / 60F).setScale(
					1, BigDecimal.ROUND_HALF_UP).movePointRight(0);
			tv_number.setText(String.valueOf(stepCount));
			arc.setProgress(Integer.parseInt(tv_number.getText().toString()));
			arc.setProgress(stepCount);
			arc.startAnim();
			// The calorie value from weight and step count is rounded half-up to a whole number.
			bigDecimal = new BigDecimal(Utils.getCalorieByWeightAndStep(
					UserDefaults.getUserDefault().getUserWeight(), stepCount))
					.setScale(0, BigDecimal.ROUND_HALF_UP).movePointRight(0);
			tv_km.setText(bigDecimal + getString(R.string.sport_ka));
			break;
		case SLEEP:

			int niceSleep = 0;
			int badSleep = 0;
			int noSleep = 0;
			int firstIndex = 12;
			int spitValue = 800;
			int spitCount = 0;
			if (dataList.size() > 0) {
				for (int i = 0; i < dataList.size(); i++) {
					WatchBean bean = dataList.get(i);
					// In sleep mode, type 1 values of 3500 or more count as noSleep. Every other
					// record adds 5 to badSleep or niceSleep.
					if (bean.getDataType() == 1) {
						if (bean.getSleepData() >= 3500) {
							noSleep = noSleep + 5;
							continue;
						} else {
							// firstIndex starts at 12 and drops once per counted record, so the
							// first 13 records always go to badSleep. From the 14th on, values of
							// 800 or less go to niceSleep.
							if (bean.getSleepData() <= spitValue) {
								if (spitCount >= -1 && firstIndex < 0) {
									niceSleep = niceSleep + 5;
								} else {
									badSleep = badSleep + 5;
								}
								spitCount++;
							} else {
								spitCount = 0;
								badSleep = badSleep + 5;
							}
							if (firstIndex > -1)
								firstIndex--;
						}
					}
				}
			}
			int sleepTarget = UserDefaults.getUserDefault().getSleepTarget();
			int color_sleep = Color.rgb(58, 181, 74);
			BigDecimal bigDecimal5_sleep = new BigDecimal(
					(niceSleep + badSleep) / 60F).setScale(1,
					BigDecimal.ROUND_HALF_UP).movePointRight(0);
			float sleepPercentage = (niceSleep + badSleep) / 60F / sleepTarget;
			break;
		}
	}

	/**
	 * Top of the visible frame plus the title bar height, which equals the content view's top. For
	 * example, a frame top of 72 and a content top of 240 give 72 + 168 = 240.
	 */
	private int getOtherHeight() {
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;
		int contentTop = getWindow().findViewById(Window.ID_ANDROID_CONTENT)
				.getTop();
		int titleBarHeight = contentTop - statusBarHeight;

		return statusBarHeight + titleBarHeight;
	}

	/**
	 * Takes a snapshot of the whole decor view through its drawing cache and passes it to blur.
	 * Synchronized on the activity so overlapping calls do not share the cache.
	 */
	private synchronized void applyBlur(ImageView imageView, View view) {
		contentView1 = findViewById(R.id.contentView);
		View decorView = getWindow().getDecorView();
		decorView.setDrawingCacheEnabled(true);   
		decorView.buildDrawingCache(true);
		Bitmap bmp1 = null;
		try {
			bmp1 = decorView.getDrawingCache();
		} catch (OutOfMemoryError e) {
			if (bmp1 != null && !bmp1.isRecycled()) {
				bmp1.recycle();
				bmp1 = null;
			}
			return;
		}

		int otherHeight = getOtherHeight();
		if (bmp1 != null && !bmp1.isRecycled()) {
			// bmp is built from the cache bitmap before the cache is turned off and destroyed.
			// blur then receives bmp and recycles it.
			Bitmap bmp = Bitmap.createBitmap(bmp1);
			decorView.setDrawingCacheEnabled(false);
			decorView.destroyDrawingCache();
			bmp1.recycle();
			bmp1 = null;
			blur(bmp, imageView, view);
		}
	}

	@SuppressLint("NewApi")
	private void blur(Bitmap bkg, ImageView view, View popView) {

		long startMs = System.currentTimeMillis();
		float radius = 3;
		float scaleFactor = 3;
		if (overalBitmp != null) {
			overalBitmp.recycle();
			overalBitmp = null;
		}
		overalBitmp = Bitmap.createBitmap((int) (popView.getMeasuredWidth() / scaleFactor),
				(int) (popView.getMeasuredHeight() / scaleFactor),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(overalBitmp);
		canvas.scale(1 / scaleFactor, 1 / scaleFactor);
		Paint paint = new Paint();
		// Drawing at minus the status bar height moves the screenshot up by that height, matching
		// the translucent status bar set in onCreate.
		canvas.drawBitmap(bkg, 0, -getStatusBarHeight(), paint);
		// The source screenshot is no longer needed once it has been drawn into the smaller
		// bitmap.
		bkg.recycle();
		if (overalBitmp != null && !overalBitmp.isRecycled()) {
			overalBitmp = FastBlur.doBlur(overalBitmp, (int) radius, true);
			// Posted on the popup's handler. The check inside skips a bitmap that onDismiss has
			// already recycled. Otherwise the image fades in from alpha 0 to 1 over 500 ms.
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (overalBitmp != null && !overalBitmp.isRecycled()) {
						view.setImageBitmap(overalBitmp);
						view.setVisibility(View.VISIBLE);
						ObjectAnimator alpha = ObjectAnimator.ofFloat(view,
								"alpha", 0, 1).setDuration(500);
						alpha.start();
					}
				}
			});
		}
	}

	private TextView dialog_notifly_text;
	private Dialog bleDialog;
	private Dialog bleDialog_update, OTA_Dialog_update;
	/**
	 * A what code for handler1 that opens the OTA prompt state.
	 */
	private final int GETOTA_UPDATE = 291;
	private View uvPage;
	private View sportPage;
	private View cameraPage;
	private View reminderPage;



	/**
	 * Needs a firmware version from the service and shows a toast when none is known. The dialog
	 * body shows hardware_log, so Get_hardware_log should have finished first for it to have text.
	 */
	private void showDownLoadDialog() {
		if (bleService.getFwVersion() == null) {
			Toast.makeText(MainActivity.this, getString(R.string.ble_no_conn),
					Toast.LENGTH_SHORT).show();
		} else {
			OTA_Dialog_update = new Dialog(MainActivity.this, R.style.Theme_dialog);
			OTA_Dialog_update.setContentView(R.layout.dialog_update);
			dialog_notifly_text = (TextView) OTA_Dialog_update
					.findViewById(R.id.dialog_notifly_text);
			dialog_notifly_text.setText(hardware_log);

			OTA_Dialog_update.findViewById(R.id.dialog_confrim)
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The OTA folder on external storage is deleted before URL_ is
							// downloaded into it, so the later unzip and the .bin search only see
							// the new files.
							String otaPath = Environment
									.getExternalStorageDirectory()
									.getAbsolutePath()
									+ "/OTA/";
							File file = new File(otaPath);
							FileUtil.DeleteFile(file);
							isOpenWindow = false;
							DownLoaderTask task = new DownLoaderTask(URL_,
									Environment.getExternalStorageDirectory()
											.getAbsolutePath() + "/OTA/",
									MainActivity.this);
							task.execute();
							OTA_Dialog_update.dismiss();
						}
					});

			OTA_Dialog_update.findViewById(R.id.dialog_cancel)
					.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							OTA_Dialog_update.dismiss();
							isOpenWindow = false;
							// Cancel writes "0", which lets a later BLE_OTA_URL reach its logging
							// step again.
							UserDefaults.getUserDefault().setLoginStatus("0");
						}
					});
			TextView titleText = (TextView) OTA_Dialog_update
					.findViewById(R.id.TextView01);
			TextView cancelText = (TextView) OTA_Dialog_update
					.findViewById(R.id.dialog_cancel);
			TextView confirmText = (TextView) OTA_Dialog_update
					.findViewById(R.id.dialog_confrim);
			titleText.setText(getString(R.string.download_and_update));
			cancelText.setText(getString(R.string.ota_update_not));
			confirmText.setText(getString(R.string.btn_confrim));
			// Any error from showing the dialog is caught and ignored.
			try {
				OTA_Dialog_update.show();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Takes the file name from the path of URL_: an address ending in "/a/b.zip" gives "b.zip". It
	 * then extracts that file from the OTA folder into the same folder.
	 */
	public void showUnzipDialog() {
		String fileName = null;
		try {
			URL myURL = new URL(URL_);
			fileName = new File(myURL.getFile()).getName();
			L.e("fileName", fileName);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		doZipExtractorWork(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/OTA/" + fileName);
	}

	/**
	 * Every .zip in the OTA folder is stripped of ".zip" into FILEMAIN, and the last one wins. The
	 * second GetFiles returns the same shared list, which still holds those .zip paths plus any
	 * .bin found, and its last entry becomes FILECHILD for OTAUpdateActivity.
	 */
	public void UpZipRun() {
		List<String> getfiles = GetFiles(Environment
				.getExternalStorageDirectory().getAbsolutePath() + "/OTA/",
				".zip", true);
		for (String string : getfiles) {
			L.i("FILEMAIN", string.substring(0, string.length() - 4));
			SystemSetActivity.FILEMAIN = string.substring(0,
					string.length() - 4);
		}
		List<String> getfile = GetFiles(SystemSetActivity.FILEMAIN, ".bin", true);
		for (String string : getfile) {
			L.i("FILECHILD", string);
			SystemSetActivity.FILECHILD = string;
		}
		Intent intent = new Intent(MainActivity.this, OTAUpdateActivity.class);
		intent.putExtra("FILE_PATH", SystemSetActivity.FILECHILD);
		intent.putExtra("FILE_LOCAL", true);
		startActivity(intent);
	}

	public void doZipExtractorWork(String Files) {
		// Extraction goes into the OTA folder. ZipExtractorTask runs through execute, as an
		// AsyncTask-style call.
		ZipExtractorTask task = new ZipExtractorTask(Files,
				Environment.getExternalStorageDirectory().getAbsolutePath()
						+ "/OTA/", this, true);
		task.execute();
	}

	/**
	 * The lookup opens an HTTP connection, so it runs on a new thread. With mode 0, URL_ receives
	 * the final address after redirects, and only when a firmware version is known.
	 */
	private void doDownLoadWork() {
		new Thread() {
			@Override
			public void run() {
				if (bleService.getFwVersion() != null) {
					URL_ = getReallyFileName(
							"http://update.example/update-ver.php?sn=P5006&ver="
									+ bleService.getFwVersion(),
							0);
				}

			}
		}.start();
	}

	/**
	 * Recursively collects paths ending in Extension below Path into the shared fileList. Folders
	 * whose path contains "/." are skipped. With IsIterative false, the loop stops after the first
	 * file in a folder, whether it matched or not.
	 */
	public List<String> GetFiles(String Path, String Extension,
			boolean IsIterative)
	{

		File[] files = new File(Path).listFiles();

		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			if (f.isFile()) {
				if (f.getPath().substring(f.getPath().length() - Extension.length()).equals(Extension))
					fileList.add(f.getPath());
				if (!IsIterative)
					break;
			} else if (f.isDirectory() && f.getPath().indexOf("/.") == -1)
				GetFiles(f.getPath(), Extension, IsIterative);
		}

		return fileList;
	}

	/**
	 * Returns null for a null or empty url. Mode 0 returns the address the connection ended at.
	 * Any other mode returns the raw Content-Disposition header, or the URL path when the header
	 * is missing. On an I/O error it returns null, and the connection is disconnected in every
	 * case.
	 */
	public static String getReallyFileName(String url, int mode) {
		String reallyFileName = null;
		if ((url == null) ||  (url.length() < 1) )	{ return null;}
		
		String finalUrl = null;
		java.net.HttpURLConnection conn = null;
		try {
			URL myURL = new URL(url);
			conn = (HttpURLConnection) myURL.openConnection();
			conn.connect();
			int code = conn.getResponseCode();
			
			// getURL after connect reports the address the connection ended at, which differs from
			// url when HttpURLConnection followed a redirect.
			finalUrl = conn.getURL().toString();
			URL absUrl = conn.getURL();
		     L.e("H3c", "x:" + absUrl);
			
			// mode 0 only resolves the final (redirected) URL
			if ((mode == 0))
			{
				return finalUrl;
			}
			
			
			String header = conn.getHeaderField("Content-Disposition");
			if ((header == null) || (header.length() < 1))
			{
				reallyFileName = conn.getURL().getFile();
			}
			else
			{
				reallyFileName = header;
			}
			return reallyFileName;
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if (conn != null)
				conn.disconnect();
		}
		return reallyFileName;
	}
	
	
	
	public void Get_hardware_log() {
		// The first character of the version is dropped before it goes into the query, so "V12"
		// becomes "12". A version of length 1 or less sends no request.
		if (bleService.getFwVersion().length() > 1)
		{
			new Thread(new AccessNetwork(
					"GET",
					"http://update.example/verlog.php?type=oat&sn=P0002&ver="
							+ bleService.getFwVersion()
									.substring(1,
											bleService.getFwVersion()
													.length()), null, handler1,
					true)).start();
		} 
	}

	public void Get_software_log() {
		// Falls back to a version code of 1 if the package lookup fails.
		int versionCode = 1;
		try {
			PackageInfo localPackageInfo = getApplicationContext()
					.getPackageManager().getPackageInfo(getPackageName(), 0);
			versionCode = localPackageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		new Thread(new AccessNetwork("GET",
				"http://update.example/verlog.php?type=android&sn=p0002&ver="
						+ versionCode, null, handler1, false)).start();
	}

	// shows the sync dialog only while connected and on the step page; otherwise hides it
	private void openDialog(int isOpen_dialog1) {
		// Any exception, such as one from a null bleService, is caught and only logged.
		try {
			if (isOpen_dialog1 == 0 && bleService.isBleStateConn()
					&& sportPage == viewList.get(viewPager.getCurrentItem())) {
				if (!bleDialog_updateData.isShowing()) {
					bleDialog_updateData.dismiss();
					bleDialog_updateData.show();
					isOpen_dialog = 1;
				}
			} else {
				if (bleDialog_updateData != null) {
					bleDialog_updateData.dismiss();
				}
				isOpen_dialog = 0;
			}
		} catch (Exception e) {
			L.i("ARZE8", "run----------->openDialog error");
		}
	}

	/**
	 * Runs a blocking GET or POST through GetPostUtil on the thread it is started on. For GET, it
	 * stores the text in hardware_log when isfw is true and in software_log otherwise, then sends
	 * the result to h.
	 */
	class AccessNetwork implements Runnable {
		private String op;
		private String url;
		private String params;
		private Handler h;
		private boolean isfw;

		public AccessNetwork(String op, String url, String params, Handler h,
				boolean isfw) {
			this.op = op;
			this.url = url;
			this.params = params;
			this.h = h;
			this.isfw = isfw;
		}

		@Override
		public void run() {
			Message m = new Message();
			// Firmware messages keep what as 0, and software messages use isupdata.
			if (!isfw)
				m.what = isupdata;
			if (op.equals("GET")) {
				L.i("iiiiiii", "发送GET请求");
				m.obj = GetPostUtil.sendGet(url, params);
				L.i("iiiiiii", ">>>>>>>>>>>>" + m.obj);
				if (isfw){
					hardware_log = (String) m.obj;
				}
				else
					software_log = (String) m.obj;
			}
			if (op.equals("POST")) {
				L.i("iiiiiii", "发送POST请求");
				m.obj = GetPostUtil.sendPost(url, params);
				L.i("gggggggg", ">>>>>>>>>>>>" + m.obj);
			}
			h.sendMessage(m);
		}
	}

	/**
	 * The what code for software release-note messages from AccessNetwork.
	 */
	private static final int isupdata = 0x124;


	private NfcAdapter nfcAdapter;
	public static BigDecimal bd;

	/**
	 * Each page is a fixed, already inflated view. instantiateItem adds it and returns the view
	 * itself as its key, which is why isViewFromObject compares by identity.
	 */
	private class ViewAdapter extends PagerAdapter {

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {

			return arg0 == arg1;
		}

		@Override
		public int getCount() {

			return viewList.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			container.removeView(viewList.get(position));
		}
	
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(viewList.get(position));
			return viewList.get(position);
		}
	}


	/**
	 * Each time part is zero-padded to two digits, so 9:5:30 shows as "09：05：30" with full-width
	 * colons. The month line follows the language: PT names, other non-Chinese names, or numbers
	 * with the month and day strings.
	 */
	private void setDateShow(UvEntity uvEntity) {
		String highOFhour = "";
		String highOFmin = "";
		String highOFsec = "";
		if (uvEntity.getHour() < 10) {
			highOFhour = "0" + uvEntity.getHour();
		} else {
			highOFhour = "" + uvEntity.getHour();
		}
		if (uvEntity.getMin() < 10) {
			highOFmin = "0" + uvEntity.getMin();
		} else {
			highOFmin = "" + uvEntity.getMin();
		}
		if (uvEntity.getSec() < 10) {
			highOFsec = "0" + uvEntity.getSec();
		} else {
			highOFsec = "" + uvEntity.getSec();
		}
		if (LanguageUtil.isPT()) {
			mMonthTv.setText(MonthUtil.getPTMon(uvEntity.getMonth()) + "  "
					+ uvEntity.getDay());
			mDayTv.setText(highOFhour + "：" + highOFmin + "：" + highOFsec);
			mUVRingView.setUVValue(uvEntity.getValue());
		} else if (!LanguageUtil.isChinese()) {
			mMonthTv.setText(MonthUtil.getMon(uvEntity.getMonth()) + "  "
					+ uvEntity.getDay());
			mDayTv.setText(highOFhour + "：" + highOFmin + "：" + highOFsec);
			mUVRingView.setUVValue(uvEntity.getValue());
		} else {
			mMonthTv.setText(uvEntity.getMonth() + getString(R.string.month)
					+ uvEntity.getDay() + getString(R.string.day));
			mDayTv.setText(highOFhour + "：" + highOFmin + "：" + highOFsec);
			mUVRingView.setUVValue(uvEntity.getValue());
		}
	}
	
	/**
	 * Receives broadcasts registered in initView on the main thread. The success and failure
	 * actions both release canUpdateLoad and hide the refresh label. Only success reloads the
	 * data.
	 */
	public class UploadReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("BLE_UPLOAD_SUCCEE_ACTION".equals(action)) {
				SportActivity.canUpdateLoad = true;
				tv_data_refresh.setVisibility(View.INVISIBLE);
				isOpen_dialog =1;
			   // openDialog with 1 always takes its hide branch, which closes the sync dialog.
			   openDialog(isOpen_dialog);
				toInitData();
				L.i("ARZE8","update------------->succ");
			} else if ("BLE_UPLOAD_FAIL_ACTION".equals(action)) {
				SportActivity.canUpdateLoad = true;
				tv_data_refresh.setVisibility(View.INVISIBLE);
				isOpen_dialog =1;
                openDialog(isOpen_dialog);
                L.i("ARZE8","update------------->fail");
			} else if ("BLE_START_DATA".equals(action)) {
				L.i("MainActivity打开了对话框", "打开了刷新对话框");
				// The dialog is opened only while a sync holds the guard and the dialog is not
				// already showing.
				if (!SportActivity.canUpdateLoad) {
					if (!bleDialog_updateData.isShowing()) {
					openDialog(0);
					}
				}

			} else if ("BLE_PUT_NEW_STEPS".equals(action)) {
				L.i("MainActivity", "收到传来的当天总步数");
				String todaySteps = intent.getStringExtra("BLE_PUT_NEW_STEPS");
				// The step total arrives as a string and is stored as sent, then shown in
				// tv_reshft.
				UserDefaults.getUserDefault().setStepsToday(todaySteps);
				tv_reshft.setText(todaySteps);
			} else if (StaticSouce.DATA_SEND.equals(action)) {
				L.i("MainActivity", "收到数据传输流程专用广播");
				try {

					// Joins the extra's lines without separators, prefixes the current time,
					// appends the result as one line to tv_logs, then scrolls the log to the
					// bottom after layout.
					String logw = intent.getStringExtra(StaticSouce.DATA_SEND);
					InputStream stream = new ByteArrayInputStream(
							logw.getBytes());
					BufferedReader in = new BufferedReader(
							new InputStreamReader(stream));
					String line = "";
					StringBuilder log = new StringBuilder();
					while (true) {
						line = in.readLine();
						if (line == null) {
							break;
						}
						log.append(line);
					}
					tv_logs = (TextView) findViewById(R.id.tv_logs);

					Date date = new Date();
					String timeString = SimpleDateUtils.getTimeString(date);
					tv_logs.setText(tv_logs.getText().toString() + timeString +log.toString()+ System.getProperty("line.separator"));
					final ScrollView scrollView = (ScrollView) MainActivity.this
							.findViewById(R.id.scrlLogcat);
					scrollView.post(new Runnable() {

						@Override
						public void run() {
							scrollView.fullScroll(ScrollView.FOCUS_DOWN);
						}
					});
				} catch (IOException e) {
				}
			} else if ("BLE_UPDATE_SPORT".equals(action)) {
					// Opens the sync dialog on handler1's thread only when
					// BleService.updateDataType is set.
					if (BleService.updateDataType) {
						handler1.post(new Runnable() {
							@Override
							public void run() {
								openDialog(0);
							}
						});
					}
			} else if (StaticSouce.NOTIFICATION_SEND1.equals(action)) {
			} 
		}
	}

	/**
	 * Reads a serialized UvEntity from the extra, shows it at once, and writes it to the database
	 * on a new thread.
	 */
	private class UvReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("DATA_UV".equals(action)){
				final UvEntity uvEntity = (UvEntity) intent.getSerializableExtra("uvEntity");
				int value = uvEntity.getValue();
				setDateShow(uvEntity);
				new Thread(new Runnable() {
					public void run() {
						toInsertData(uvEntity);
					}
				}).start();
			}
		}
	}
	
	private class RecreateReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// endsWith is true when the action is a suffix of "RECREATE_MAINACTIVITY". This
			// receiver is registered only for that exact action.
			if("RECREATE_MAINACTIVITY".endsWith(action)){
				recreate();
				if (Devices.isC003() || Devices.isC002()) {
					UserDefaults.getUserDefault().setCallNotifly(true);
				}
			}
		}
	}
	
	private enum TimeType {
		Forward, Backward;
	}
	/**
	 * Chooses the branch of changeType. initView sets STEP.
	 */
	private enum DataType{
		STEP,SLEEP;
	}
	
	@Override
	public void onDismiss() {
		// Frees the blurred bitmap once the popup closes. The runnable posted by blur checks for
		// null and recycled bitmaps before using it.
		if (overalBitmp != null) {
			overalBitmp.recycle();
			overalBitmp = null;
		}
	}
	
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (event.getRepeatCount() == 0) {
					exitApp();
				}
			}
			handled = true;
		} else {
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}

	private void exitApp() {
		// A second press within 2000 ms finishes the activity. A press at 10000 ms shows the
		// toast, a press at 11500 ms finishes, and a press at 12500 ms shows the toast again and
		// resets the timer.
		if (System.currentTimeMillis() - exitTime > 2000) {
			Toast.makeText(this, getString(R.string.btn_exit), Toast.LENGTH_LONG)
					.show();
			exitTime = System.currentTimeMillis();
		} else {
			finish();
		}
	}
	

	/**
	 * Synchronized so inserts from overlapping UvReceiver threads run one at a time.
	 */
	private synchronized void toInsertData(final UvEntity uvEntity) {
		dbUtils.sportsDBUtils.insertUvValue(uvEntity);
	}

  /**
   * Returns the installed versionCode, or 0 if the package lookup fails. The update check compares
   * it with the server's code.
   */
  public static int getVersionCode(Context context)
	 {
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().
					getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionCode;
  }
}
