/*
 * A screen that sets a connected watch's time to the current time in a chosen world time zone,
 * sent over a bound BleService. onCreate builds the views and confirm dialog, and initdata
 * registers SendWatchReceiver and seeds the TimeSetView3 picker on its first draw. Picker
 * callbacks (onChangeClock) and clicks (changeType) keep the hour, minute and second digits in
 * step with the picker. Once the service connects, a repeating timer calls toStopWatchTime.
 * Confirming the dialog routes the picked time through SendWatchReceiver, which sends the watch
 * time, then the world time, then toOutStopWatchTime, after which the screen finishes. onDestroy
 * sends toOutStopWatchTime itself only if confirm was never taken.
 */
package com.tallerix.zs;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallerix.w05.utils.Devices;
import com.tallerix.w05.utils.L;
import com.tallerix.w05.utils.SimpleDateUtils;
import com.tallerix.w05.view.TimeSetView3;
import com.prireto.p0063.R;
import com.prireto.w07.p0063.db.UserDefaults;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

/** @Description 世界时间设置 */
public class TimeThereSetActivity extends BaseBleServiceActivity implements TimeSetView3.TimeSetViewCallBack,View.OnClickListener  {
	private SendWatchReceiver sendReceiver;
	private TimeSetView3 timeSetView3;
	/**
	 * Set by the first onPreDraw so the picker is seeded from the world time only once, not on
	 * every redraw.
	 */
	private boolean isViewLoad;
	/**
	 * Set when the user confirms, so onDestroy skips its own toOutStopWatchTime call.
	 */
	private boolean isSendWatchTime;
	private Calendar calendar = Calendar.getInstance();
	private BleService bleService;
	private Timer worldTimer;
	private Timer sendTimer;
	/**
	 * Counts toStopWatchTime sends by the send timer; it is never reset, so counts from earlier
	 * connections carry over.
	 */
	private int sendTimerCount;
	private RotateAnimation roanimation;
	private TextView hourText;
	private TextView minText;
	private TextView secText;
	private LinearLayout ll_set_time;
	private TextView smart_school_title_diglog;
	private TextView hourTitleText;
	private TextView minTitleText;
	private TextView secTitleText;
	private Dialog timeSetDialog;
	private Handler handler;
	private RelativeLayout rl_back;
	
	/**
	 * Message codes for handler; only WORLD_TIME is posted in this class, by the world timer.
	 */
	private final int WORLD_TIME = 111;
	private final int SEND_WORLD_TIME = 112;
	private final int SEND_WATCH_TIME = 113;
	/**
	 * Index into timeZoneList, read from UserDefaults; getWorldTime indexes the array with it
	 * without a bounds check.
	 */
	private int timeZone;
	private String[] timeZoneList;
	private boolean  isSummer;
	public static boolean istrueSend = true;
	private ImageView iv_time_save;
	private int sav;
	 /**
	  * When true, confirming also starts SecondActivity before this screen finishes; set through
	  * isFirst(boolean).
	  */
	 public boolean isFirst = false;
	 
	public static final String SEND_WATCH_TIME_ACTION = "TIME_SET_SEND_WATCH_TIME_ACTION";
	public static final String SEND_WATCH_TIME_HOUR = "SEND_WATCH_TIME_HOUR";
	public static final String SEND_WATCH_TIME_MIN = "SEND_WATCH_TIME_MIN";
	public static final String SEND_WATCH_TIME_SEC = "SEND_WATCH_TIME_SEC";
	public static final String TimeSetActivity2Date = "TimeSetActivity2Date";
	/**
	 * Last time handed to the watch by SendWatchReceiver, kept as bytes for
	 * BleService.toUpdateWatchTime and the SEND_WATCH_TIME handler case.
	 */
	private byte hour;
	private byte min;
	private byte sec;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_time_set3);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		initView();
		initdata();
	}
	
	private void initView(){
		((TextView) TimeThereSetActivity.this.findViewById(R.id.title_text)).setText(R.string.time_set_2_title);
		TimeThereSetActivity.this.findViewById(R.id.title_btn_left).setVisibility(View.GONE);
		TimeThereSetActivity.this.findViewById(R.id.title_btn_right).setVisibility(View.GONE);
		ll_set_time = (LinearLayout) findViewById(R.id.ll_set_time);
		timeSetView3 = (TimeSetView3) TimeThereSetActivity.this.findViewById(R.id.time_set_timeset_view);
		timeSetView3.setOnClickListener(this);
		timeSetView3.setTimeSetViewCallBack(this);
		smart_school_title_diglog = (TextView) findViewById(R.id.smart_school_title_diglog);
		// The zone names must be loaded before getWorldTime runs, since it looks up
		// timeZoneList[timeZone].
		timeZoneList = getResources().getStringArray(R.array.time_zongs);
		timeZone = UserDefaults.getUserDefault().getTimeZone();
		isSummer =  UserDefaults.getUserDefault().isSummer();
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
		iv_time_save = (ImageView) findViewById(R.id.iv_time_save);
		iv_time_save.setOnClickListener(this);
		iv_time_save.setVisibility(View.VISIBLE);
		
		// Picker mode follows the device model. C002 and C003 hide the seconds digits and the
		// tv_dian1 separator, and if no model matches, setMode is not called.
		if (Devices.isC002() || Devices.isC003()) {
			timeSetView3.setMode(2);
			secText.setVisibility(View.GONE);
			TimeThereSetActivity.this.findViewById(R.id.tv_dian1).setVisibility(View.GONE);
		} else if (Devices.isC001() || Devices.isC004() || Devices.isC005()) {
			timeSetView3.setMode(1);
		} else if (Devices.isC006()) {
			timeSetView3.setMode(3);
		} else  if (Devices.isC007()) {
			timeSetView3.setMode(4);
		}else  if (Devices.isF()) {
			timeSetView3.setMode(5);
		}else  if (Devices.isH()) {
			timeSetView3.setMode(6);
		}
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		rl_back.setOnClickListener(this);
		timeSetDialog = new Dialog(this , R.style.Theme_dialog);
		timeSetDialog.setContentView(R.layout.dialog_notifly);
		timeSetDialog.findViewById(R.id.dialog_notifly_cancel).setOnClickListener(this);
		timeSetDialog.findViewById(R.id.dialog_notifly_confrim1).setOnClickListener(this);
		((TextView) timeSetDialog.findViewById(R.id.dialog_notifly_text)).setText(R.string.time_set_syc_3);
		
		Window window = timeSetDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.alpha = 0.90F;
		window.setAttributes(lp);
		
		
		 View ll_bg =  findViewById(R.id.ll_bg);
		 // Any touch on the background resets the picker progress to 1 and the seconds text to
		 // size 39, whatever the action, and returns true so the event is consumed.
		 ll_bg.setOnTouchListener(new View.OnTouchListener(){
		 	   @Override
		          public boolean onTouch(View v, MotionEvent event) {
		 			
		 			   timeSetView3.setProgress(1);
		 			   /**恢复原大小*/
		  			  secText.setTextSize(39);
		 		   switch (event.getAction()) {    
		                   case MotionEvent.ACTION_DOWN:
		                	   timeSetView3.setProgress(1);
			  			  secText.setTextSize(39);
		                       break;

		                   case MotionEvent.ACTION_UP:
		                	   timeSetView3.setProgress(1);
			  			  secText.setTextSize(39);
		                	   break;
		                   case MotionEvent.ACTION_MOVE:
		                	   timeSetView3.setProgress(1);
			  			  secText.setTextSize(39);
		                	   break;
		               }
		 			
		 			return true;
		 		}
		 });
		 
		roanimation =  new RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		roanimation.setDuration(3000);
		roanimation.setRepeatMode(Animation.REVERSE);
		roanimation.setRepeatCount(10000);
		roanimation.setFillAfter(false);
		// Created on the UI thread in onCreate, so messages posted from the Timer threads are
		// handled there.
		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case WORLD_TIME:
					Date worldDate = (Date) msg.obj;
					L.i("TimeSetActivity3", (SimpleDateUtils.getDateTimeMDHMS(worldDate)) + "");
					break;

				case SEND_WORLD_TIME:
					bleService.toUpdateWorldTime(getWorldTime());
					break;
				case SEND_WATCH_TIME:
					bleService.toUpdateWatchTime(hour, min, sec);
					break;
				}
				return true;
			}
		});
		 // The picker starts at progress -1; clicks and background touches set it to 1.
		 timeSetView3.setProgress(-1);
	}

	
	private void initdata(){
		sendReceiver = new SendWatchReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(SEND_WATCH_TIME_ACTION);
		// On Android 13 and later the receiver is registered as not exported; older releases use
		// the plain overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(sendReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(sendReceiver, filter);
		}
		// The world time is computed once, here, and captured by the listener, so the picker shows
		// this value even if the first draw comes later.
		final Date worldTime = getWorldTime();
		timeSetView3.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				if (!isViewLoad) {
					isViewLoad = true;
					// If initTimeSet throws for the zone-adjusted date, the picker falls back to
					// the device's own current time.
					try {
						 isViewLoad = true;
						timeSetView3.initTimeSet(worldTime);
					} catch (Exception e) {
						timeSetView3.initTimeSet(new Date());
					}
					hourText.setText(timeSetView3.mCurTime.timeHour+"");
					minText.setText(timeSetView3.mCurTime.timeMinute+"");
					secText.setText(timeSetView3.mCurTime.timeSec+"");
					// Mode 1 starts with seconds selected, and every other mode starts with
					// minutes.
					if (timeSetView3.getMode() == 1) {
						changeType(TimeSetView3.TimeSetType.SEC);
					}else {
						changeType(TimeSetView3.TimeSetType.MIN);
					}
				}
				return true;
			}
		});
	}
	
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(sendReceiver);
		cancelSendTimer();
		// Sends toOutStopWatchTime only when bound and not confirmed; after a confirm the receiver
		// has already sent it.
		if (bleService != null) {
			if (!isSendWatchTime) {
				bleService.toOutStopWatchTime();
			}
		}
		System.gc();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Paired with onResume: the 500 ms world timer runs only while the screen is visible.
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
		overridePendingTransition(R.anim.activity_back_in,R.anim.activity_back);
	}

	@Override
	public void serviceConnected(BleService bleService) {
		this.bleService = bleService;
		// Each connection restarts the send timer, while sendTimerCount keeps its old value.
		newSendTimer();
	}

	@Override
	public void serviceDisconnected() {
		bleService = null;
	}

	@Override
	public void onChangeClock(int SystemHour, int SystemMin, int sysSec, int mode) {
		
		// The picker reports its mode with each change; mode 2 resets the seconds text to size 39.
		sav =mode;
		if (sav==2 ) {
			/**恢复原大小*/
			  secText.setTextSize(39);
		}
		
		  // Only a zero is padded, so 0 shows "00" while 5 shows "5", not "05".
		  if ( String.valueOf(SystemHour).equals("0") ) {
			  hourText.setText("0"+String.valueOf(SystemHour));
		 } else{
			 hourText.setText(String.valueOf(SystemHour)); 
		 }
		 
		 if ( String.valueOf(SystemMin).equals("0") ) {
			 minText.setText("0"+String.valueOf(SystemMin));
		 } else{
			 minText.setText(String.valueOf(SystemMin)); 
		 }
		 
		 if ( String.valueOf(sysSec).equals("0") ) {
			 secText.setText("0"+String.valueOf(sysSec));
		 } else{
			 secText.setText(String.valueOf(sysSec)); 
		 }
	}
	
	@Override
	public void onClick(View v) {
		// Hour, minute and second titles and digits all select their field, and digit clicks also
		// reset the picker progress and seconds size; a click on the picker itself selects
		// seconds.
		switch (v.getId()) {
		case R.id.rl_back:
		    /**恢复原大小*/
			  timeSetView3.setProgress(1);
			  secText.setTextSize(39);
			finish();
			break;
		case R.id.time_set_2_hour_title:
			changeType(TimeSetView3.TimeSetType.HOUR);
			break;
		case R.id.time_set_2_min_title:
			changeType(TimeSetView3.TimeSetType.MIN);
			break;
		case R.id.time_set_2_sec_title:
			changeType(TimeSetView3.TimeSetType.SEC);
			break;
		case R.id.time_set_2_hour:
			changeType(TimeSetView3.TimeSetType.HOUR);
			/**恢复原大小*/
			  timeSetView3.setProgress(1);
			  secText.setTextSize(39);
			
			break;
		case R.id.time_set_2_min:
			changeType(TimeSetView3.TimeSetType.MIN);
			/**恢复原大小*/
			  timeSetView3.setProgress(1);
			  secText.setTextSize(39);
			
			break;
		case R.id.time_set_2_sec:
			changeType(TimeSetView3.TimeSetType.SEC);
			/**恢复原大小*/
			  timeSetView3.setProgress(1);
			  secText.setTextSize(39);
		    
			break;
		case R.id.time_set_timeset_view:
			changeType(TimeSetView3.TimeSetType.SEC);
			/**恢复原大小*/
			  timeSetView3.setProgress(1);
			  secText.setTextSize(39);
			
			break;
		case R.id.iv_time_save:
			timeSetDialog.show();
			 /**恢复原大小*/
			  timeSetView3.setProgress(1);
			  secText.setTextSize(39);
			 
			break;
		case R.id.dialog_notifly_cancel:
			timeSetDialog.dismiss();
			break;

		// On confirm, the picker's current time goes straight to SendWatchReceiver, so it is sent
		// before finish() can lead to onDestroy unregistering the receiver. isSendWatchTime is set
		// first, so onDestroy does not send the exit command a second time.
		case R.id.dialog_notifly_confrim1:
			timeSetDialog.dismiss();
			
			smart_school_title_diglog.setText(getString(R.string.time_set_2_subtitle2));
		    isSendWatchTime = true;
			Intent intent=new Intent(SEND_WATCH_TIME_ACTION);
			intent.putExtra(SEND_WATCH_TIME_HOUR, timeSetView3.mCurTime.timeHour);
			intent.putExtra(SEND_WATCH_TIME_MIN, timeSetView3.mCurTime.timeMinute);
			intent.putExtra(SEND_WATCH_TIME_SEC, timeSetView3.mCurTime.timeSec);
			sendReceiver.onReceive(this, intent);
			cancelSendTimer();
			iv_time_save.setVisibility(View.GONE);
			ll_set_time.setVisibility(View.INVISIBLE);
			
			// When isFirst is set, SecondActivity is launched before this screen finishes.
			if (isFirst) {
				Intent secondIntent =new Intent(TimeThereSetActivity.this,SecondActivity.class);
				startActivity(secondIntent);
			}
			finish();
			overridePendingTransition(R.anim.activity_back_in,R.anim.activity_back);
			break;
			
		case R.id.title_btn_left:
			finish();
			overridePendingTransition(R.anim.activity_back_in,R.anim.activity_back);
			break;
		default:
			break;
		}
	}

	/** @Description 设置时间管理器
	 * */
	private void newWorldTimer() {
		// The previous timer is cancelled first, so a repeated onResume replaces the world timer
		// instead of adding a second one.
		cancelWorldTimer();
		worldTimer = new Timer();
		worldTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer thread every 500 ms starting at once; the result goes through
				// handler, where WORLD_TIME only logs it.
				Date worldDate = getWorldTime();
				Message msg = Message.obtain();
				msg.obj = worldDate;
				msg.what = WORLD_TIME;
				handler.sendMessage(msg);
			}
		}, 0, 500);
	}

	/**
	 * @Description 设置时间管理器资源清理
	 * */
	private void cancelWorldTimer() {
		if (worldTimer != null) {
			worldTimer.cancel();
			worldTimer = null;
		}
	}
	
	/**
	 * The chosen field's digit and title get the select colour and the others the normal colour.
	 * The picker is switched to that field, and its digit grows to size 44 while the other two get
	 * 39.
	 */
	private void changeType(TimeSetView3.TimeSetType type) {
		Resources resources = getResources();
		hourText.setTextColor(type==TimeSetView3.TimeSetType.HOUR?resources.getColor(R.color.time_set_select):resources.getColor(R.color.set_time_show_color));
		minText.setTextColor(type==TimeSetView3.TimeSetType.MIN?resources.getColor(R.color.time_set_select):resources.getColor(R.color.set_time_show_color));
		secText.setTextColor(type==TimeSetView3.TimeSetType.SEC?resources.getColor(R.color.time_set_select):resources.getColor(R.color.set_time_show_color));
		hourTitleText.setTextColor(type==TimeSetView3.TimeSetType.HOUR?resources.getColor(R.color.time_set_select):resources.getColor(R.color.set_time_show_color));
		minTitleText.setTextColor(type==TimeSetView3.TimeSetType.MIN?resources.getColor(R.color.time_set_select):resources.getColor(R.color.set_time_show_color));
		secTitleText.setTextColor(type==TimeSetView3.TimeSetType.SEC?resources.getColor(R.color.time_set_select):resources.getColor(R.color.set_time_show_color));
		
		switch (type) {
		case HOUR:
			timeSetView3.toChangeTimeSetType(TimeSetView3.TimeSetType.HOUR);
			hourText.setTextSize(44);
			minText.setTextSize(39);
			secText.setTextSize(39);
			
			break;
		case MIN:
			timeSetView3.toChangeTimeSetType(TimeSetView3.TimeSetType.MIN);
			hourText.setTextSize(39);
			minText.setTextSize(44);
			secText.setTextSize(39);
			
			break;
		case SEC:
			timeSetView3.toChangeTimeSetType(TimeSetView3.TimeSetType.SEC);
			hourText.setTextSize(39);
			minText.setTextSize(39);
			secText.setTextSize(44);
			
			break;
		default:
			break;
		}
	}
	 
	/**
	 * Handles the intent this screen builds on confirm. It pushes the chosen time to the watch
	 * over the bound BleService. Registration is not exported on Android 13 and later, so only
	 * this app's own broadcasts reach it there.
	 */
	private class SendWatchReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			 // Nothing is sent unless the action matches and a BleService is bound. Then, after a
			 // confirm, no exit command is sent either, because isSendWatchTime is already true.
			 if (SEND_WATCH_TIME_ACTION.equals(action) && bleService != null) {
				 // Missing extras default to 0; hours 0–23 and minutes or seconds 0–59 fit in a
				 // byte unchanged.
				 hour = (byte) intent.getIntExtra(SEND_WATCH_TIME_HOUR, 0);
				 min = (byte) intent.getIntExtra(SEND_WATCH_TIME_MIN, 0);
				 sec = (byte) intent.getIntExtra(SEND_WATCH_TIME_SEC, 0);
				 TimeThereSetActivity.this.bleService.toUpdateWatchTime(hour, min, sec);
				// The sleeps of 200 ms and 1500 ms space out the three commands. They run on the
				// calling thread, which for the confirm click is the UI thread, so the screen
				// waits about 1.7 s.
				try {
					Thread.sleep(200);
				} catch (Exception e) {}
				
				TimeThereSetActivity.this.bleService.toUpdateWorldTime(getWorldTime());
				
				try {
					Thread.sleep(1500);
				} catch (Exception e) {}
				// Both timers are stopped before toOutStopWatchTime, so no further toStopWatchTime
				// follows the exit command.
				cancelWorldTimer();
				cancelSendTimer();
				TimeThereSetActivity.this.bleService.toOutStopWatchTime();
			 }
		}
	}
	
	/**
	 * First run is immediate, then every 9500 ms. With the count starting at 0, sends go out at 0
	 * s through 171 s (20 sends), and the run at 180.5 s calls finish().
	 */
	private void newSendTimer() {
		cancelSendTimer();
		sendTimer = new Timer();
		sendTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (bleService != null) {
					if (sendTimerCount >= 20) {
						finish();
					}else{
						bleService.toStopWatchTime();
						sendTimerCount = sendTimerCount+1;
						L.i("TimeSetActivity2 sendTimerCount "+sendTimerCount);
					}
				} else {
					// If the service has disconnected, the timer cancels itself, and only a later
					// serviceConnected starts a new one.
					cancelSendTimer();
				}
			}
		}, 0, 9500);
	}
	/**
	 * Shifts the device's current time from the default zone to timeZoneList[timeZone]. On
	 * ParseException the unshifted device time is kept.
	 */
	private Date getWorldTime() {
		Date date = new Date();
		try {
			date = SimpleDateUtils.getDateByTimeZone(TimeZone.getDefault().getDisplayName(), timeZoneList[timeZone], date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		//处理夏令时间的显示
		if (isSummer) {
			calendar.setTime(date);
			calendar.add(Calendar.HOUR_OF_DAY, 1);
			date=calendar.getTime();
		}
		
		
		return date;
	}
	
	/**
	 * Clears the field after cancel and purge, so the method can be called again, as onDestroy,
	 * the receiver and the timer itself do.
	 */
	private void cancelSendTimer() {
		if (sendTimer != null) {
			sendTimer.cancel();
			sendTimer.purge();
			sendTimer = null;
		}
	}
	
	public void isFirst(boolean isFirst){
		this.isFirst=isFirst;
	}
}
