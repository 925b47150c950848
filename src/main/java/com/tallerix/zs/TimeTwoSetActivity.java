/*
 * Screen where the user sets a watch's time on a dial and sends it to the watch over BLE. onCreate
 * loads the saved time zone index and summer-time flag, registers SendWatchReceiver and starts the
 * dial at the selected zone's time on its first draw. Once the BLE service connects, a timer sends
 * a stop command every 9.5 s, up to 20 times, and then closes the screen. Confirming in the dialog
 * sends the watch time and the zone time, releases the watch and finishes. If the screen closes
 * without a send, onDestroy sends the release instead.
 */
package com.tallerix.zs;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallerix.w05.utils.Devices;
import com.tallerix.w05.utils.L;
import com.tallerix.w05.utils.SimpleDateUtils;
import com.tallerix.w05.view.TimeSetView2;
import com.prireto.p0063.R;
import com.prireto.w07.p0063.db.UserDefaults;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 手表时间设置
 */
public class TimeTwoSetActivity extends BaseBleServiceActivity implements
		TimeSetView2.TimeSetViewCallBack, View.OnClickListener {

	/**
	 * Log tag used by the world-time handler message and the send timer's count log.
	 */
	private static final String TAG = "TimeSetActivity2";

	public static final String TimeSetActivity2Date = "TimeSetActivity2Date";
	/** 发送手表时间 */
	public static final String SEND_WATCH_TIME_ACTION = "TIME_SET_SEND_WATCH_TIME_ACTION";
	public static final String SEND_WATCH_TIME_HOUR = "SEND_WATCH_TIME_HOUR";
	public static final String SEND_WATCH_TIME_MIN = "SEND_WATCH_TIME_MIN";
	public static final String SEND_WATCH_TIME_SEC = "SEND_WATCH_TIME_SEC";

	public static boolean istrueSend = true;

	/**
	 * Set by serviceConnected and cleared by serviceDisconnected. Every BLE call checks it for
	 * null first, except those in the handler.
	 */
	protected BleService bleService;

	/**
	 * Shared by every getWorldTime call, which runs on both the UI thread and the world timer's
	 * thread, to add the summer hour.
	 */
	private Calendar calendar = Calendar.getInstance();

	// 其它时区的时间
	private final int WORLD_TIME = 111;
	// 发送其它时区的时间
	private final int SEND_WORLD_TIME = 112;
	// 发送手表时间
	private final int SEND_WATCH_TIME = 113;

	/**
	 * Built in onCreate without a Looper, so it runs on the UI thread. World-timer ticks reach the
	 * screen through it.
	 */
	private Handler handler;

	private SendWatchReceiver sendReceiver;

	private TimeSetView2 timeSetView2;

	private TextView smart_school_title_diglog;

	private TextView hourText;
	private TextView minText;
	private TextView secText;
	private TextView hourTitleText;
	private TextView minTitleText;
	private TextView secTitleText;
	/**
	 * Last value of the dial callback's p argument. When it is 2, onChangeClock resets the seconds
	 * text size.
	 */
	private int sav;

	private String[] timeZoneList;

	/**
	 * Index into timeZoneList. getWorldTime catches only ParseException, so the index must be in
	 * range.
	 */
	private int timeZone;

	private boolean isSummer;

	/**
	 * Guards the pre-draw listener so that the dial is set up only once, even though the listener
	 * is never removed.
	 */
	private boolean isViewLoad;

	private Timer worldTimer;
	private Timer sendTimer;

	/**
	 * Counts stop commands over the life of the activity. newSendTimer never resets it, so a
	 * reconnect continues the count instead of restarting it.
	 */
	private int sendTimerCount;

	/**
	 * When still false at onDestroy, the watch is told to leave stop mode there.
	 */
	private boolean isSendWatchTime;

	/**
	 * Last time written by SendWatchReceiver, cast to byte. The SEND_WATCH_TIME handler case
	 * resends these values.
	 */
	private byte hour;
	private byte min;
	private byte sec;
	private LinearLayout ll_set_time;

	private TextView tv_time_save;
	private Dialog timeSetDialog;

	private RelativeLayout rl_back;

	// 是否为第一次设置时间
	public boolean isFirst = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_time_set2);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		((TextView)findViewById(R.id.title_text)).setText(R.string.time_set_2_title);
		findViewById(R.id.title_btn_left).setVisibility(View.GONE);
		findViewById(R.id.title_btn_right).setVisibility(View.GONE);

		// 设置布局的LinearLayout
		ll_set_time = (LinearLayout) this.findViewById(R.id.ll_set_time);

		timeSetView2 = (TimeSetView2) findViewById(R.id.time_set_timeset_view);
		timeSetView2.setOnClickListener(this);
		timeSetView2.setTimeSetViewCallBack(this);
		smart_school_title_diglog = (TextView) findViewById(R.id.smart_school_title_diglog);

		timeZoneList = getResources().getStringArray(R.array.time_zongs);
		timeZone = UserDefaults.getUserDefault().getTimeZone();
		isSummer = UserDefaults.getUserDefault().isSummer();

		sendReceiver = new SendWatchReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(TimeTwoSetActivity.SEND_WATCH_TIME_ACTION);
		registerReceiver(sendReceiver, filter);

		// Computed once here, so the dial starts at the zone time when the screen was created, not
		// when it is first drawn.
		final Date worldTime = getWorldTime();

		// Runs before each frame. The view fields assigned further down already exist by then,
		// because drawing only starts after onCreate returns. Returning true lets the frame draw.
		timeSetView2.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				if (!isViewLoad) {
					isViewLoad = true;
					try {
						isViewLoad = true;
						timeSetView2.initTimeSet(worldTime);
					} catch (Exception e) {
						timeSetView2.initTimeSet(new Date());
					}
					hourText.setText(String.valueOf(timeSetView2.mCurTime.timeHour));
					minText.setText(String.valueOf(timeSetView2.mCurTime.timeMinute));
					secText.setText(String.valueOf(timeSetView2.mCurTime.timeSec));
					// Mode 1 shows seconds, so seconds are selected first. Mode 2 hides them, so
					// minutes are selected.
					if (1 == timeSetView2.getMode()) {
						changeType(TimeSetView2.TimeSetType.SEC);
					} else {
						changeType(TimeSetView2.TimeSetType.MIN);
					}
				}

				return true;
			}
		});

		hourText = (TextView) findViewById(R.id.time_set_2_hour);
		hourText.setOnClickListener(this);
		minText = (TextView) findViewById(R.id.time_set_2_min);
		minText.setOnClickListener(this);
		secText = (TextView) findViewById(R.id.time_set_2_sec);
		secText.setOnClickListener(this);

		hourTitleText = (TextView) findViewById(R.id.time_set_2_hour_title);
		hourTitleText.setOnClickListener(this);
		minTitleText = (TextView) findViewById(R.id.time_set_2_min_title);
		minTitleText.setOnClickListener(this);
		secTitleText = (TextView) findViewById(R.id.time_set_2_sec_title);
		secTitleText.setOnClickListener(this);

		 tv_time_save = (TextView) findViewById(R.id.tv_time_save);
		tv_time_save.setOnClickListener(this);
		tv_time_save.setVisibility(View.VISIBLE);

		// These device types have no seconds hand. Mode 2 hides the seconds field and its
		// separator.
		if (Devices.isC002() || Devices.isC003() || Devices.isC006()) {
			timeSetView2.setMode(2);
			secText.setVisibility(View.GONE);
			findViewById(R.id.tv_dian1).setVisibility(View.GONE);
		} else {
			timeSetView2.setMode(1);
		}
		//返回点击
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		rl_back.setOnClickListener(this);

		//dialog
		timeSetDialog = new Dialog(this, R.style.Theme_dialog);
		timeSetDialog.setContentView(R.layout.dialog_notifly);
		timeSetDialog.findViewById(R.id.dialog_notifly_cancel).setOnClickListener(this);
		timeSetDialog.findViewById(R.id.dialog_notifly_confrim1).setOnClickListener(this);
		
		TextView dialogText = (TextView) timeSetDialog.findViewById(R.id.dialog_notifly_text);
		dialogText.setText(R.string.time_set_syc_3);
		Window window = timeSetDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.alpha = 0.9f;
		window.setAttributes(lp);

		View ll_bg = findViewById(R.id.ll_bg);
		// Consumes every touch on the background. Each touch event sets the dial progress to 1 and
		// resets the seconds text to its unselected size.
		ll_bg.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				timeSetView2.setProgress(1);
				secText.setTextSize(39);
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					
					timeSetView2.setProgress(1);
					secText.setTextSize(39);// 按下
					break;
				case MotionEvent.ACTION_UP:
				
					timeSetView2.setProgress(1);
					secText.setTextSize(39);
					break;
				case MotionEvent.ACTION_MOVE:
					
					timeSetView2.setProgress(1);
					secText.setTextSize(39);
					break;
				}
				return true; // 注意：此方法返回false代表只响应Down动作，不响应之后的Move和UP
				// 返回true代表三者均响应
			}
		});

		// 动画
		roanimation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		roanimation.setDuration(3000);
		roanimation.setRepeatMode(Animation.REVERSE);
		roanimation.setRepeatCount(10000);
		roanimation.setFillAfter(false);

		// Two of the cases send over BLE without checking bleService for null.
		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case WORLD_TIME:

					Date worldDate = (Date) msg.obj;
					L.i(TAG, SimpleDateUtils.getDateTimeMDHMS(worldDate) + "");
					break;

				case SEND_WORLD_TIME:// 发送其它时区的时间

					bleService.toUpdateWorldTime(getWorldTime());

					break;
				case SEND_WATCH_TIME:// 发送手表时间
					bleService.toUpdateWatchTime(hour, min, sec);
					break;
				}

				return true;
			}
		});
		// 拨轮
		timeSetView2.setProgress(-1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		unregisterReceiver(sendReceiver);

		// Stops the stop-command loop before the final release is decided.
		cancelSendTimer();
		// 没有发送手表时间就退出时，通知手表退出停表
		if (bleService != null) {
			// Sends the release only when the service is still bound and no confirmed send has
			// run.
			if (!isSendWatchTime) {
				bleService.toOutStopWatchTime();
			}
		}
		System.gc();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The world timer runs only while the screen is visible. It is stopped here and restarted
		// in onResume.
		cancelWorldTimer();
	}

	@Override
	protected void onResume() {
		super.onResume();

		newWorldTimer();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back);
	}

	@Override
	public void serviceConnected(BleService service) {
		bleService = service;
		// The stop-command loop starts only once a service exists, because each tick needs
		// bleService.
		newSendTimer();
	}

	@Override
	public void serviceDisconnected() {
		bleService = null;
	}

	@Override
	public void onChangeClock(int hour, int min, int sec, int p) {
		// Called by the dial whenever its time changes.
		sav = p;
		if (sav == 2) {
			secText.setTextSize(39);
		}
		// Only an exact 0 gets a leading zero. For example, 0 shows "00" while 7 shows "7".
		if (String.valueOf(hour).equals("0")) {
			hourText.setText("0" + String.valueOf(hour));
		} else {
			hourText.setText(String.valueOf(hour));
		}
		if (String.valueOf(min).equals("0")) {
			minText.setText("0" + String.valueOf(min));
		} else {
			minText.setText(String.valueOf(min));
		}
		if (String.valueOf(sec).equals("0")) {
			secText.setText("0" + String.valueOf(sec));
		} else {
			secText.setText(String.valueOf(sec));
		}
	}

	@Override
	public void onClick(View v) {
		// Clicking a value both selects its field and resets the progress and seconds size.
		// Clicking a title only selects the field.
		switch (v.getId()) {
		case R.id.rl_back:
			timeSetView2.setProgress(1);
			secText.setTextSize(39);
			finish();
			break;
		case R.id.time_set_2_hour_title:
			changeType(TimeSetView2.TimeSetType.HOUR);
			break;
		case R.id.time_set_2_min_title:
			changeType(TimeSetView2.TimeSetType.MIN);
			break;
		case R.id.time_set_2_sec_title:
			changeType(TimeSetView2.TimeSetType.SEC);
			break;
		case R.id.time_set_2_hour:
			changeType(TimeSetView2.TimeSetType.HOUR);
			timeSetView2.setProgress(1);
			secText.setTextSize(39);
			break;
		case R.id.time_set_2_min:
			changeType(TimeSetView2.TimeSetType.MIN);
			timeSetView2.setProgress(1);
			secText.setTextSize(39);
			break;
		case R.id.time_set_2_sec:
			changeType(TimeSetView2.TimeSetType.SEC);
			timeSetView2.setProgress(1);
			secText.setTextSize(39);
			break;
		case R.id.time_set_timeset_view:
			changeType(TimeSetView2.TimeSetType.SEC);
			timeSetView2.setProgress(1);
			secText.setTextSize(39);
			break;
		case R.id.title_btn_left:
			finish();
			overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back);
			break;
		case R.id.tv_time_save:
			timeSetDialog.show();
			timeSetView2.setProgress(1);
			secText.setTextSize(39);
			break;
		case R.id.dialog_notifly_cancel:
			timeSetDialog.dismiss();
			break;
		case R.id.dialog_notifly_confrim1:

			timeSetDialog.dismiss();
			// Collects the dial's current hour, minute and second, writes them through the
			// receiver, stops the timers, hides the controls and leaves.
			smart_school_title_diglog.setText(getString(R.string.time_set_2_subtitle2));
			// This is set before SendWatchReceiver runs so that onDestroy does not send a second
			// release. The receiver is called here, not through a broadcast, so the BLE writes are
			// done before finish() below can lead to onDestroy unregistering it.
			isSendWatchTime = true;
			Intent intent = new Intent(TimeTwoSetActivity.SEND_WATCH_TIME_ACTION);
			intent.putExtra(TimeTwoSetActivity.SEND_WATCH_TIME_HOUR, timeSetView2.mCurTime.timeHour);
			intent.putExtra(TimeTwoSetActivity.SEND_WATCH_TIME_MIN, timeSetView2.mCurTime.timeMinute);
			intent.putExtra(TimeTwoSetActivity.SEND_WATCH_TIME_SEC, timeSetView2.mCurTime.timeSec);
			sendReceiver.onReceive(this, intent);
			// The receiver cancels this timer only when bleService is non-null. Cancelling here
			// covers the case where it skipped, and a second cancel does nothing.
			cancelSendTimer();
			tv_time_save.setVisibility(View.GONE);
			ll_set_time.setVisibility(View.INVISIBLE);
			// 通知主界面重建
			Intent recreateIntent = new Intent();
			recreateIntent.setAction("RECREATE_MAINACTIVITY");
			sendBroadcast(recreateIntent);

			// On the first setup the flow moves on to SecondActivity. Otherwise the main screen is
			// asked to rebuild, and because the broadcast above has already sent the same action, it is sent
			// twice.
			if (isFirst) {// 第一次设置时跳转到下一个界面
				Intent secondIntent = new Intent(this, SecondActivity.class);
				startActivity(secondIntent);
			} else {
				Intent recreateAgainIntent = new Intent();
				recreateAgainIntent.setAction("RECREATE_MAINACTIVITY");
				sendBroadcast(recreateAgainIntent);
			}
			finish();
			overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back);
			break;
		}
	}

	/**
	 * 新建定时器，定时获取其它时区的时间
	 */
	private void newWorldTimer() {
		// Cancels any earlier timer first, so repeated onResume calls never leave two timers
		// running.
		cancelWorldTimer();
		worldTimer = new Timer();
		// Fires at once and then every 500 ms. Each tick computes the zone time on the timer
		// thread and hands it to the handler, which only logs it.
		worldTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				Date worldDate = getWorldTime();

				Message msg = Message.obtain();
				msg.obj = worldDate;
				msg.what = WORLD_TIME;
				handler.sendMessage(msg);
			}

		}, 0, 500);
	}

	/**
	 * 取消定时器
	 */
	private void cancelWorldTimer() {
		if (worldTimer != null) {
			worldTimer.cancel();
			worldTimer = null;
		}
	}

	/**
	 * 改变当前的类型
	 * 
	 */
	private void changeType(TimeSetView2.TimeSetType setType) {
		// The selected field and its title get the select colour and size 44. The other two get
		// the default colour and size 39.
		int selectColor = getResources().getColor(R.color.time_set_select);
		int defaultColor = getResources().getColor(R.color.set_time_show_color);
		hourText.setTextColor(setType == TimeSetView2.TimeSetType.HOUR ? selectColor : defaultColor);
		minText.setTextColor(setType == TimeSetView2.TimeSetType.MIN ? selectColor : defaultColor);
		secText.setTextColor(setType == TimeSetView2.TimeSetType.SEC ? selectColor : defaultColor);

		hourTitleText.setTextColor(setType == TimeSetView2.TimeSetType.HOUR ? selectColor : defaultColor);
		minTitleText.setTextColor(setType == TimeSetView2.TimeSetType.MIN ? selectColor : defaultColor);
		secTitleText.setTextColor(setType == TimeSetView2.TimeSetType.SEC ? selectColor : defaultColor);

		switch (setType) {
		case HOUR:
			timeSetView2.toChangeTimeSetType(TimeSetView2.TimeSetType.HOUR);
			hourText.setTextSize(44);
			minText.setTextSize(39);
			secText.setTextSize(39);
			break;
		case MIN:
			timeSetView2.toChangeTimeSetType(TimeSetView2.TimeSetType.MIN);
			hourText.setTextSize(39);
			minText.setTextSize(44);
			secText.setTextSize(39);
			break;
		case SEC:
			timeSetView2.toChangeTimeSetType(TimeSetView2.TimeSetType.SEC);
			hourText.setTextSize(39);
			minText.setTextSize(39);
			secText.setTextSize(44);
			break;
		}
	}

	/**
	 * 新建发送定时器，定时让手表停表，最多20次后关闭界面
	 */
	private void newSendTimer() {
		// Replaces any running timer. The counter is left as it is.
		cancelSendTimer();
		sendTimer = new Timer();
		sendTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				if (bleService != null) {
					// The 21st tick calls finish: sends go out at 0, 9.5 s, … 180.5 s (20 sends),
					// and the tick at 190 s finishes. Later ticks repeat finish until onDestroy
					// cancels the timer.
					if (sendTimerCount >= 20) {
						finish();
						return;
					}
					bleService.toStopWatchTime();
					sendTimerCount++;
					L.i(TAG + " sendTimerCount " + sendTimerCount);
				} else {
					// Stops itself when the service has gone. A later serviceConnected starts a
					// new timer.
					cancelSendTimer();
				}
			}

		}, 0, 9500);
	}

	/**
	 * 获取所选时区的时间，夏令时加一小时
	 * 
	 */
	private Date getWorldTime() {
		// 当前其它时区的时间
		Date date = new Date();
		// Converts the current time from the device zone's display name to the selected zone's
		// string. On ParseException the unconverted device time is kept.
		try {
			// 当前时区
			String curTimeZone = TimeZone.getDefault().getDisplayName();
			date = SimpleDateUtils.getDateByTimeZone(curTimeZone,
					timeZoneList[timeZone], date);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Adds one hour through Calendar, so the day rolls over. For example, 23:30 becomes 00:30
		// on the next day.
		if (isSummer) {
			calendar.setTime(date);
			calendar.add(Calendar.HOUR_OF_DAY, 1);
			date = calendar.getTime();
		}
		return date;
	}

	/**
	 * 取消发送定时器
	 */
	private void cancelSendTimer() {
		// Can be called any number of times. It does nothing when no timer exists.
		if (sendTimer != null) {
			sendTimer.cancel();
			sendTimer.purge();
			sendTimer = null;
		}
	}

	public void isFirst(boolean b) {
		isFirst = b;
	}
	
	private RotateAnimation roanimation;

	private class SendWatchReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Does nothing without a bound service. Missing extras default to 0.
			if (TimeTwoSetActivity.SEND_WATCH_TIME_ACTION.equals(action) && bleService != null) {

				hour = (byte) intent.getIntExtra(SEND_WATCH_TIME_HOUR, 0);
				min = (byte) intent.getIntExtra(SEND_WATCH_TIME_MIN, 0);
				sec = (byte) intent.getIntExtra(SEND_WATCH_TIME_SEC, 0);
				bleService.toUpdateWatchTime((int) hour, (int) min, (int) sec);
				
				// The 200 ms and 1500 ms pauses space out the BLE writes on the calling thread.
				// When called from onClick, that thread is the UI thread, which is held for about
				// 1.7 s.
				try {
					Thread.sleep(200);
				} catch (Exception e) {
				}

				bleService.toUpdateWorldTime(getWorldTime());

				try {
					Thread.sleep(1500);
				} catch (Exception e) {
				}
				// Both timers stop before the release, so no further stop command follows it.
				cancelWorldTimer();

				cancelSendTimer();

				bleService.toOutStopWatchTime();
			}
		}

	}

}
