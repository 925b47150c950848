/*
 * Shows a dial view that starts at the current time in the user's chosen time zone and lets the
 * user pick and change the hour, minute or second. On confirmation it sends the picked time and
 * the zone time through BleService, then opens MainActivity. The send timer starts only once
 * serviceConnected supplies bleService. It calls toStopWatchTime every 9.5 s until the user
 * confirms, the service drops, or 20 ticks pass and the screen closes. While the screen is
 * visible, a second timer computes the zone time every 500 ms and only logs it.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tallerix.w05.utils.L;
import com.tallerix.w05.utils.SimpleDateUtils;
import com.tallerix.w05.view.TimeSetView;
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
 * TimeSetView reports hand changes through onChangeClock. Every label and dialog button shares
 * this activity as its click listener, and onClick dispatches on the view id.
 */
public class TimeSetActivity extends BaseBleServiceActivity implements TimeSetView.TimeSetViewCallBack2, View.OnClickListener{

	private TimeSetView timeSetView;
	private TextView smart_school_title_diglog,hourText,minText,secText,hourTitleText,minTitleText,secTitleText;
	private Dialog timeSetDialog;
	private ImageView iv_time_save;
	private RotateAnimation roanimation;
	private BleService bleService;
	public static boolean istrueSend = true;
	/**
	 * Index into timeZoneList, read from UserDefaults; getWorldTime uses it to pick the target
	 * zone name.
	 */
	private int timeZone;
	private String[] timeZoneList;
	private Handler handler;
	private Timer worldTimer,sendTimer;
	private Calendar calendar = Calendar.getInstance();
	/**
	 * Message codes handled by the handler built in onCreate.
	 */
	private final int WORLD_TIME = 111,SEND_WORLD_TIME = 112,SEND_WATCH_TIME =113;
	private boolean isSummer ;
	private SendWatchReceiver  sendReceiver;
	/**
	 * Last values decoded by SendWatchReceiver, kept so the SEND_WATCH_TIME handler case can
	 * resend them.
	 */
	private byte hour,min,sec;
	public static final String TimeSetActivity2Date = "TimeSetActivity2Date";
	public static final String SEND_WATCH_TIME_ACTION = "TIME_SET_SEND_WATCH_TIME_ACTION";
	public static final String SEND_WATCH_TIME_HOUR = "SEND_WATCH_TIME_HOUR";
	public static final String SEND_WATCH_TIME_MIN = "SEND_WATCH_TIME_MIN";
	public static final String SEND_WATCH_TIME_SEC = "SEND_WATCH_TIME_SEC";
	/**
	 * Set only by the confirm button, so onDestroy can tell whether the receiver already called
	 * toOutStopWatchTime.
	 */
	private boolean isSendWatchTime;
	/**
	 * Counts send-timer ticks and is never reset, so ticks keep adding up across service
	 * reconnections.
	 */
	private int sendTimerCount ;
	/**
	 * onPreDraw runs before every frame, and this flag limits the dial setup to the first one.
	 */
	private boolean isViewLoad;
	private TextView selectType;
	/**
	 * Progress value last reported by onChangeClock.
	 */
	private int sav;
	private LinearLayout ll_set_time;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_time_set);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);  
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION); 
		ll_set_time=(LinearLayout) findViewById(R.id.ll_set_time);
		TextView passText = (TextView) findViewById(R.id.textview_set_time_pass);
		passText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TimeSetActivity.this, MainActivity.class);
				startActivity(intent);
				
				finish();
		
			}
		});
		timeSetView = (TimeSetView) findViewById(R.id.time_set_timeset_view);
		timeSetView.setTimeSetViewCallBack2(this);
		smart_school_title_diglog = (TextView) findViewById(R.id.smart_school_title_diglog);
		timeZoneList = getResources().getStringArray(R.array.time_zongs);
		timeZone = UserDefaults.getUserDefault().getTimeZone();
		isSummer  = UserDefaults.getUserDefault().isSummer();
		
		sendReceiver = new SendWatchReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(SEND_WATCH_TIME_ACTION);
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		registerReceiver(sendReceiver, filter);
		
		// Computed once before layout, so the dial opens at the zone time rather than at the
		// device time.
		final Date worldTime = getWorldTime();
		
		// The dial is set up in onPreDraw, once the view is measured. By then onCreate has
		// assigned hourText, minText and secText, which this listener reads.
		timeSetView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			
			@Override
			public boolean onPreDraw() {
				if(!isViewLoad){
					isViewLoad = true;
					try{
						
						isViewLoad = true;
						timeSetView.initTimeSet( worldTime);
					} 
					catch (Exception e) 
					{
						timeSetView.initTimeSet( new Date());
					}
					hourText.setText(String.valueOf(timeSetView.mCurTime.timeHour));
					minText.setText(String.valueOf(timeSetView.mCurTime.timeMinute));
					secText.setText(String.valueOf(timeSetView.mCurTime.timeSec));
					// The second field starts out selected.
					changeType(TimeSetView2.TimeSetType.SEC);
				}
				// Returning true lets the pending frame draw.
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
		
		iv_time_save  = (ImageView) findViewById(R.id.iv_time_save);
		iv_time_save.setOnClickListener(this);
		iv_time_save.setVisibility(View.VISIBLE);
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
		// Returning true consumes every touch on the background. Each event resets the dial
		// progress to 1 and the seconds text size to 39.
		ll_bg.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				timeSetView.setProgress(1);
							secText.setTextSize(39);
				switch (event.getAction()) 
				{
				
				case MotionEvent.ACTION_DOWN:
					timeSetView.setProgress(1);
							secText.setTextSize(39);
					break;
				case MotionEvent.ACTION_UP:
					timeSetView.setProgress(1);
					
							secText.setTextSize(39);
					break;
				case MotionEvent.ACTION_MOVE:
					timeSetView.setProgress(1);
					
							secText.setTextSize(39);
					break;
				default:
					break;
				
			
				}
				return true;
			}

		});
		// Rotates 0 to 180 degrees about the view's centre over 3 s, reversing direction on each
		// of 10000 repeats.
		roanimation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		roanimation.setDuration(3000);
		roanimation.setRepeatMode(Animation.REVERSE);
		roanimation.setRepeatCount(10000);
		roanimation.setFillAfter(false);
		// Timer threads post here so that logging and service calls run on the main thread.
		handler = new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) 
				{
				// The zone time is only logged; no view is updated.
				case WORLD_TIME:
					
				  Date worldDate = (Date) msg.obj;
				  L.i("TimeSetActivity2", SimpleDateUtils.getDateTimeMDHMS(worldDate) +"");
				
					break;
				case SEND_WORLD_TIME:
					
					bleService.toUpdateWorldTime(getWorldTime());
					break;
				case SEND_WATCH_TIME:
					bleService.toUpdateWatchTime(hour, min, sec);
					break;
				default:
					break;
				}
				return true;
			}
		});
		
		timeSetView.setProgress(-1);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(sendReceiver);
		cancelSendTimer();
		// Skipped after confirmation, because the receiver already sent toOutStopWatchTime on that
		// path.
		if(bleService != null && !isSendWatchTime){
			bleService.toOutStopWatchTime();
		}
		System.gc();
	}
	
	@Override
	protected void onStop() {
		
		super.onStop();
		// The world timer runs only while visible; onResume starts it again.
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
	public void serviceConnected(BleService service) 
	{
		bleService = service;
		// The send timer starts only here, because each tick needs the service.
		newSendTimer();
	}
	@Override
	public void serviceDisconnected() 
	{
		// The next send-timer tick sees null and cancels itself.
		bleService = null;
	}
	@Override
	public void onChangeClock(int hour, int min, int sec,int progress) 
	{
		sav=progress;
		// A progress of 2 restores the seconds text to its normal size.
		if(sav==2){
			secText.setTextSize(39);
		}
		// Only an exact zero gets padded: 0 shows as "00", while 7 shows as "7".
		if(String.valueOf(hour).equals("0")){
			hourText.setText("0"+String.valueOf(hour));
		}else{
			hourText.setText(String.valueOf(hour));
		}
		
		
		
		if(String.valueOf(min).equals("0")){
			minText.setText("0"+String.valueOf(min));
		}else{
			minText.setText(String.valueOf(min));
		}
		
		
		
		if(String.valueOf(sec).equals("0")){
			secText.setText("0"+String.valueOf(sec));
		}else{
			secText.setText(String.valueOf(sec));
		}
		
	}
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
		// Title labels only change the selection; the value labels below also reset the dial
		// progress and the seconds text size.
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
			timeSetView.setProgress(1);
			secText.setTextSize(39);
			break;
		case R.id.time_set_2_min:
			
			changeType(TimeSetView2.TimeSetType.MIN);
			timeSetView.setProgress(1);
			secText.setTextSize(39);
			break;
		case R.id.time_set_2_sec:

			changeType(TimeSetView2.TimeSetType.SEC);
			timeSetView.setProgress(1);
			secText.setTextSize(39);
			break;
		// 设置savetime
		case R.id.iv_time_save:
			// Opens the confirmation dialog; the actual send happens in the dialog's confirm case.
			timeSetDialog.show();
			timeSetView.setProgress(1);
			secText.setTextSize(39);
			break;
		case R.id.dialog_notifly_cancel:
			timeSetDialog.dismiss();
			break;
		case R.id.dialog_notifly_confrim1:
			
			timeSetDialog.dismiss();
			smart_school_title_diglog.setText(getString(R.string.time_set_2_subtitle2));
			
			// Set before sending so that onDestroy skips its own toOutStopWatchTime.
			isSendWatchTime = true;
			//发送时间
			Intent intent = new Intent(SEND_WATCH_TIME_ACTION);
			intent.putExtra(SEND_WATCH_TIME_HOUR, timeSetView.mCurTime.timeHour);
			intent.putExtra(SEND_WATCH_TIME_MIN, timeSetView.mCurTime.timeMinute);
			intent.putExtra(SEND_WATCH_TIME_SEC, timeSetView.mCurTime.timeSec);
			// Calls the receiver directly instead of broadcasting, so the time is sent
			// synchronously before finish. If bleService is null, the receiver does nothing.
			sendReceiver.onReceive(this, intent);
			// Stops the periodic toStopWatchTime calls now that the time is sent.
			cancelSendTimer();
			iv_time_save.setVisibility(View.GONE);
			
			ll_set_time.setVisibility(View.INVISIBLE);
			
			
			Intent mainIntent = new Intent(TimeSetActivity.this, MainActivity.class);
			startActivity(mainIntent);
			overridePendingTransition(R.anim.activity_in, R.anim.activity_out); 
			// Finishing after starting MainActivity removes this screen, so back does not return
			// here.
			finish();
			overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back);
			break;
		case R.id.title_btn_left:
			
			finish();
			overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back);
			break;
		default:
			break;
		}
	}
	private void newWorldTimer()
	{
		// Cancelling first means repeated onResume calls still leave only one world timer running.
		cancelWorldTimer();
		worldTimer = new Timer();
		worldTimer.schedule(new TimerTask()
		{
			@Override
			public void run() 
			{
				Date worldDate = getWorldTime();
				Message msg = Message.obtain();
				msg.obj = worldDate;
				msg.what = WORLD_TIME;
				// TimerTask runs on the timer's own thread, so the result is handed to the
				// main-thread handler.
				handler.sendMessage(msg);
			}
		}, 0,500);
	}
	private void cancelWorldTimer()
	{
		if(worldTimer != null)
		{
			worldTimer.cancel();
			worldTimer = null;
		}
	}
	/**
	 * Gives the chosen field and its title the select colour and size 44, the others the default
	 * colour and size 39. It then maps the TimeSetView2 type to the matching
	 * TimeSetView.TimeSetType2 for the dial.
	 */
	private void changeType(TimeSetView2.TimeSetType setType)
	{
		int selectColor = getResources().getColor(R.color.time_set_select);
		int defaultColor = getResources().getColor(R.color.text_default);
		hourText.setTextColor(setType == TimeSetView2.TimeSetType.HOUR? selectColor : defaultColor);
		minText.setTextColor(setType == TimeSetView2.TimeSetType.MIN? selectColor : defaultColor);
		secText.setTextColor(setType == TimeSetView2.TimeSetType.SEC? selectColor : defaultColor);
	    hourTitleText.setTextColor(setType == TimeSetView2.TimeSetType.HOUR? selectColor : defaultColor);
		minTitleText.setTextColor(setType == TimeSetView2.TimeSetType.MIN? selectColor : defaultColor);
		secTitleText.setTextColor(setType == TimeSetView2.TimeSetType.SEC? selectColor : defaultColor);
		switch (setType) {
		case HOUR:
			timeSetView.toChangeTimeSetType(TimeSetView.TimeSetType2.HOUR);
			hourText.setTextSize(44);
			minText.setTextSize(39);
			secText.setTextSize(39);
			break;
		case MIN:
			timeSetView.toChangeTimeSetType(TimeSetView.TimeSetType2.MIN);
			hourText.setTextSize(39);
			minText.setTextSize(44);
			secText.setTextSize(39);
			break;
		case SEC:
			timeSetView.toChangeTimeSetType(TimeSetView.TimeSetType2.SEC);
			hourText.setTextSize(39);
			minText.setTextSize(39);
			secText.setTextSize(44);
			break;
		default:
			break;
		}
	}
	/**
	 * Ticks immediately, then every 9500 ms. Each tick asks the service to stop the watch time and
	 * counts the call.
	 */
	private void newSendTimer()
	{
		cancelSendTimer();
		sendTimer = new Timer();
		sendTimer.schedule(new TimerTask()
		{
			@Override
			public void run() 
			{
				if(bleService != null)
				{
					// The tick after 20 calls, 190 s after start, closes the screen; onDestroy
					// then cancels this timer.
					if(sendTimerCount >= 20){
						finish();
					}
					else
					{
						bleService.toStopWatchTime();
						sendTimerCount++;
						L.i("sendTimerCount " + sendTimerCount);
					}
				}
				else
				{
					// Without a service the timer stops itself; serviceConnected starts a fresh
					// one.
					cancelSendTimer();
				}
			}
		}, 0,9500);
	}

	/**
	 * Converts now from the device zone's display name to timeZoneList[timeZone]. If that
	 * conversion throws ParseException, the device time is kept.
	 */
	private Date getWorldTime()
	{
		Date worldDate = new Date();
		try {
			worldDate = SimpleDateUtils.getDateByTimeZone(TimeZone.getDefault().getDisplayName(), timeZoneList[timeZone], worldDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Summer time adds one hour, for example 10:00 becomes 11:00.
		if(isSummer)
		{
			calendar.setTime(worldDate);
			calendar.add(Calendar.HOUR_OF_DAY, 1);
			worldDate = calendar.getTime();
		}
		return worldDate;
	}
	private class SendWatchReceiver extends BroadcastReceiver {   

		@Override   
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();   
			
			// Broadcasts that arrive with no connected service are ignored.
			if (SEND_WATCH_TIME_ACTION.equals(action) && bleService != null) {   
				// Extras are narrowed to byte and kept in fields that the SEND_WATCH_TIME handler
				// case also reads.
				hour=(byte) intent.getIntExtra(SEND_WATCH_TIME_HOUR, 0);
				min = (byte) intent.getIntExtra(SEND_WATCH_TIME_MIN, 0);
				sec=(byte) intent.getIntExtra(SEND_WATCH_TIME_SEC, 0);
				bleService.toUpdateWatchTime(hour, min, sec);
				bleService.toUpdateWorldTime(getWorldTime());	
				// After one send, both timers stop and the service is told to leave the stop
				// state.
				cancelWorldTimer();
				cancelSendTimer();
				bleService.toOutStopWatchTime();
			}
		}
	}

	private void cancelSendTimer(){
		if(sendTimer != null){
			sendTimer.cancel();
			// purge drops the cancelled tasks. Nulling the field makes repeated calls and the next
			// newSendTimer safe no-ops.
			sendTimer.purge();
			sendTimer = null;
		}
	}
}
