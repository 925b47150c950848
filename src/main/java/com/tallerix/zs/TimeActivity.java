/*
 * Drives a watch-hand time-setting screen. A status value persisted in UserDefaults selects what
 * each press of the confirm button does: a first sync of the phone time, then hour, minute and
 * second steps, small-dial steps, and a final send. SmartClockView callbacks show the value being
 * dragged. BLE commands go through a BleService that arrives via serviceConnected and stays null
 * until then. Repeating TimerTasks resend stop-hand commands every 5 seconds while the user
 * adjusts, and sendTimeToWatch cancels them before posting the update calls to the main thread; a
 * broadcast receiver resets the button and status.
 */
package com.tallerix.zs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tallerix.w05.utils.DateUtil;
import com.tallerix.w05.utils.Devices;
import com.tallerix.w05.utils.DialogUtil;
import com.tallerix.w05.utils.SetTimeUnti;
import com.tallerix.w05.utils.SimpleDateUtils;
import com.tallerix.w05.utils.StatisTimerUtil;
import com.tallerix.w05.view.SmartClockView;
import com.tallerix.w05.view.SmartClockView.CLOCK;
import com.tallerix.w05.view.SmartClockView.TimeSetType;
import com.tallerix.w05.view.SmartClockView.TimeSetViewCallBack;
import com.prireto.p0063.R;
import com.prireto.w07.p0063.db.UserDefaults;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class TimeActivity extends BaseBleServiceActivity implements
		TimeSetViewCallBack, OnClickListener{

	/**
	 * Values of the status stored through UserDefaults getSetTime/setSetTime, which preformEvent
	 * branches on. The shown flow is 0 to 1 on the first press, 1 to 2 after the 10 s task, 2
	 * while hour/minute/second are chosen, then 3 (send and finish) or 4 (small dials, ending at
	 * 3).
	 */
	public static final int CLICK_TO_SET_TIME = 0;
	public static final int SET_TIMING  = 1;
	public static final int SET_TIME_AGAIN = 2;
	public static final int OVER_SET_TIME = 3;
	public static final int BEGIN_TO_SMALL = 4;
	private TextView mHourTv;
	private TextView mMinTv;
	private TextView mSecTv;
	private SmartClockView mSmartClockView;
	private SmartClockView mSmallSmartClockView;
	private TextView mSureTv;
	private TextView mTipTv;
	private TextView mShowTv;
	private TextView mTitleTv;
	private Date mWorldTime;
	private ViewGroup mViewGroup;
	private ViewGroup mShowLayout;
	private ViewGroup mTimeSetShowLaoyout;
	/**
	 * Built as the activity is constructed on the main thread, so runnables posted from
	 * sendTimeToWatch's worker thread run on the main thread.
	 */
	private Handler mHandler = new Handler();
	private BleService mBleService;
	/**
	 * A cancelled java.util.Timer cannot schedule again, so every restart below builds a new Timer
	 * before scheduling.
	 */
	private Timer mTimer = new Timer();
	private Timer mAllTimer = new Timer();
	private StopAllTask mStopAllTask;
	/**
	 * Cached copy of the persisted status; methods reread it before branching, and sendTimeToWatch
	 * relies on the value preformEvent read.
	 */
	private int mStatus;
	private DialogUtil mDialogUtil;
	private BroadcastReceiver mReceiver;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_time);
		initOption();
		initViews();
		initListeners();
		initReceiver();
	}
	
	private void initOption(){
		// A run left at OVER_SET_TIME or BEGIN_TO_SMALL is rolled back to SET_TIME_AGAIN so
		// setting restarts at the hour step; mStatus keeps the old value until setViewOption
		// rereads it.
		mStatus = UserDefaults.getUserDefault().getSetTime();
		if(OVER_SET_TIME == mStatus || BEGIN_TO_SMALL == mStatus){
			UserDefaults.getUserDefault().setSetTime(SET_TIME_AGAIN);
			return;
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		StatisTimerUtil.destroySetTime();
	}

	private void initViews() {
		mSmartClockView = (SmartClockView) findViewById(R.id.time_clock);
		mSmallSmartClockView = (SmartClockView) findViewById(R.id.time_small_clock);
		mWorldTime = getWorldTime();
		mSmartClockView.initTimeSet(mWorldTime);
		
		mSmallSmartClockView.initTimeSet(mWorldTime);
		initSmall();
		mViewGroup = (ViewGroup) findViewById(R.id.time_bottom_layout);
		mHourTv = (TextView) findViewById(R.id.time_hour_tv);
		mMinTv = (TextView) findViewById(R.id.time_min_tv);
		mSecTv = (TextView) findViewById(R.id.time_sec_tv);
		mSureTv = (TextView) findViewById(R.id.time_clock_sure_tv);
		mShowLayout = (ViewGroup) findViewById(R.id.time_show_layout);
		mShowTv = (TextView) findViewById(R.id.time_show_tv);
		mTipTv = (TextView) findViewById(R.id.time_show_tip_tv);
		mTimeSetShowLaoyout = (ViewGroup) findViewById(R.id.time_set_show_layout);
		mTitleTv = (TextView) findViewById(R.id.ime_tip_tv);
		mDialogUtil = new DialogUtil(this);
		setViewOption();
	}
	
	private int mSmallStep = 0;
	private SMALL mSmallStatus = SMALL.NONE;
	private void initSmall(){
		// The returned count is the number of small-dial presses after the hand steps. Values
		// outside 1 to 3 leave SMALL.NONE, and 0 makes the minute or second step finish directly.
		mSmallStep = SetTimeUnti.setTimeInit(mSmartClockView, mSmallSmartClockView, mWorldTime);
		if(1 == mSmallStep){
			mSmallStatus = SMALL.ONE;
		}else if(2 == mSmallStep){
			mSmallStatus = SMALL.TWO;
		}else if(3 == mSmallStep){
			mSmallStatus = SMALL.THREE;
		}
	}
	
	private void initReceiver(){
		mReceiver = new MyBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        // Action strings must match the one MyTimeTask sends; the receiver stays registered until
        // onDestroy.
        filter.addAction("SEND_TIME");
        filter.addAction("SEND_TIME_TO_BEGIN");
        registerReceiver(mReceiver, filter);
	}
	
	private class MyBroadcastReceiver extends BroadcastReceiver{
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// MyTimeTask sends SEND_TIME after its 10 s delay; the button regains full colour so
			// the next press enters the hour step.
			if("SEND_TIME".equals(action)){
				UserDefaults.getUserDefault().setSetTime(SET_TIME_AGAIN);
				mSureTv.setTextColor(getResources().getColor(R.color.text_black));
			}else if("SEND_TIME_TO_BEGIN".equals(action)){
				// Restarts the whole flow: the status is set to CLICK_TO_SET_TIME before
				// initOption/initViews, so setViewOption adds no again-text, and the views are
				// rebuilt from a fresh phone time, which also recomputes mSmallStep.
				UserDefaults.getUserDefault().setSetTime(CLICK_TO_SET_TIME);
				initOption();
				initViews();
				mSureTv.setText(R.string.time_set_key);
				mSureTv.setTextColor(getResources().getColor(R.color.text_black));
			}
			
		}
		 
	 }
	
	private void setViewOption(){
		// Folds the hour onto a 12-hour dial face: 15 becomes 3, 23 becomes 11, and 0 to 11 pass
		// unchanged.
		int hour = DateUtil.getHour(mWorldTime);
		int min = DateUtil.getMin(mWorldTime);
		int sec = DateUtil.getSec(mWorldTime);
		while(hour > 11){
			hour -= 12;
		}
		mHourTv.setText(new StringBuilder().append(hour).toString());
		mMinTv.setText(new StringBuilder().append(min).toString());
		mSecTv.setText(new StringBuilder().append(sec).toString());
		// Reread so the button reflects the state left by initOption; SET_TIMING shows the
		// again-text faded while a sync is pending.
		mStatus = UserDefaults.getUserDefault().getSetTime();
		if(SET_TIME_AGAIN == mStatus){
			mSureTv.setText(getString(R.string.set_time_again));
			mSureTv.setTextColor(getResources().getColor(R.color.text_black));
		}else if(SET_TIMING == mStatus){
			mSureTv.setText(getString(R.string.set_time_again));
			mSureTv.setTextColor(getResources().getColor(R.color.set_time_33_alpha));
		}
		// Two-hand devices switch the clock to CLOCK.TWO, which makes prefromMin the last hand
		// step instead of preformSec.
		if(Devices.haveTwoClock()){
			mSmartClockView.setClock(CLOCK.TWO);
		}
	}
	
	
	private void initListeners() {
		mViewGroup.setOnClickListener(this);
		mSmartClockView.setTimeSetViewCallBack(this);
		mSureTv.setOnClickListener(this);
		mSmartClockView.setTimeSetViewCallBack(this);
	}

	@Override
	public void onChangeClock(int hour, int min, int sec, int index) {
		// Only the value of the hand currently being set is shown; in other modes the text stays
		// unchanged.
		if (TimeSetType.HOUR == mSmartClockView.getTimeSetType()) {
			mShowTv.setText(new StringBuilder().append(hour).toString());
		}
		if (TimeSetType.MIN == mSmartClockView.getTimeSetType()) {
			mShowTv.setText(new StringBuilder().append(min).toString());
		}
		if (TimeSetType.SEC == mSmartClockView.getTimeSetType()) {
			mShowTv.setText(new StringBuilder().append(sec).toString());
		}
	}

	/**
	 * 获取世界时间
	 */
	private Date getWorldTime() {
		return SimpleDateUtils.getDate();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Tapping the bottom area closes the screen; onDestroy then rolls back any unfinished
		// status.
		case R.id.time_bottom_layout:			
			finish();
			break;
		case R.id.time_clock_sure_tv:
			preformEvent();
			break;

		// This id belongs to the dialog layout shown in preformEvent, which routes its clicks here
		// through mDialogUtil.setOnClickListener.
		case R.id.set_confirm_tv:
			mDialogUtil.dismiss();
			break;
		}

	}
	
	/**
	 * Repeats bleUtils.stopSmallTiMing with a fixed index (1 during the hand steps, 2 to 4 for the
	 * small dials) on a Timer thread, doing nothing while no service is bound.
	 */
	private class StopSmallTask extends TimerTask{
		private int small;
		public StopSmallTask(int small){
			this.small = small;
		}
		@Override
		public void run() {
			if (null != mBleService) {
				mBleService.bleUtils.stopSmallTiMing(small);
			}
		}
	}

	private void preformEvent() {
		mStatus = UserDefaults.getUserDefault().getSetTime();
		// First press: sync the phone time and mark SET_TIMING, which no branch handles, so
		// further presses do nothing until MyTimeTask restores SET_TIME_AGAIN.
		if (mStatus == CLICK_TO_SET_TIME) {
			mDialogUtil.show(R.layout.time_set);
			mDialogUtil.setOnClickListener(this, R.id.set_confirm_tv);
			sendTimeToWatch();
			UserDefaults.getUserDefault().setSetTime(SET_TIMING);
			mSureTv.setText(getString(R.string.set_time_again));
			mSureTv.setTextColor(getResources().getColor(R.color.set_time_33_alpha));
			// 10秒后无回复则仍为可设置时间
			MainActivity.mTimer = new Timer();
			MainActivity.mTimer.schedule(new MyTimeTask(), 10000);

		} else if(SET_TIME_AGAIN == mStatus){
			// Each press in this state restarts the stop command: new-style devices send
			// toStopWatchTime once and then repeat StopSmallTask(1) every 5 s after 500 ms; others
			// repeat toStopWatchTime every 5 s starting now.
			if (null != mBleService) {
				if (Devices.isShowNew()) {
					mBleService.toStopWatchTime();
					if (null != mTimer) {
						mTimer.cancel();
						mTimer = new Timer();
						mTimer.schedule(new StopSmallTask(1),
								500, 5000);
					}
				} else {
					if (null != mAllTimer) {
						mAllTimer.cancel();
						mAllTimer = new Timer();
						mStopAllTask = new StopAllTask();
						mAllTimer.schedule(mStopAllTask, 0, 5000);
					}
				}

			}
			// Advances by the hand being set: NONE to hour, HOUR to minute, MIN to second only on
			// three-hand clocks; on two-hand clocks prefromMin has already left this state.
			if (mSmartClockView.getTimeSetType() == TimeSetType.NONE) {
				prefromHour();
			} else if (mSmartClockView.getTimeSetType() == TimeSetType.HOUR) {
				prefromMin();
			} else if (mSmartClockView.getTimeSetType() == TimeSetType.MIN) {
				if (mSmartClockView.getClock() == CLOCK.THREE) {
					preformSec();
				}

			}
		}else if(OVER_SET_TIME == mStatus){
			// mStatus is OVER_SET_TIME here, so sendTimeToWatch also closes the screen and sends
			// the adjusted hand time.
			sendTimeToWatch();
		}else if(SET_TIMING != mStatus && BEGIN_TO_SMALL == mStatus){
			prefromSmall();
		}

	}
	
	
	/**
	 * Static, so it holds no reference to the activity; it reaches the app through MainActivity's
	 * static fields and runs on that Timer's thread.
	 */
	private static class MyTimeTask extends TimerTask{

		@Override
		public void run() {
			UserDefaults.getUserDefault().setSetTime(SET_TIME_AGAIN);
			MainActivity.mTimer.cancel();
			Intent intent = new Intent();
			intent.setAction("SEND_TIME");
			MainActivity.mContxt.sendBroadcast(intent);
		}
	}
	
	private void prefromHour() {
		// Hour mode makes onChangeClock update mShowTv; the single-value layout replaces the
		// summary layout and the hour label turns red.
		mSmartClockView.toChangeTimeSetType(TimeSetType.HOUR);
		mSureTv.setText(getString(R.string.next));
		mShowLayout.setVisibility(View.VISIBLE);
		mTimeSetShowLaoyout.setVisibility(View.INVISIBLE);
		mShowTv.setText(new StringBuilder().append(
				mSmartClockView.mCurTime.timeHour).toString());
		mTitleTv.setText(R.string.time_set_hour_help);
		mTipTv.setText(getString(R.string.time_set_hour));
		mHourTv.setTextColor(getResources().getColor(R.color.bg_red));
	}

	private void prefromMin() {
		mSmartClockView.toChangeTimeSetType(TimeSetType.MIN);
		mShowTv.setText(new StringBuilder().append(
				mSmartClockView.mCurTime.timeMinute).toString());
		mTitleTv.setText(R.string.time_set_min_help);
		mTipTv.setText(getString(R.string.time_set_min));
		// Two-hand clocks end here: with no small dials the next press sends and finishes
		// (OVER_SET_TIME), otherwise it starts the small dials (BEGIN_TO_SMALL). Three-hand clocks
		// keep SET_TIME_AGAIN so the next press reaches preformSec.
		if (mSmartClockView.getClock() == CLOCK.TWO) {
			 if(0 == mSmallStep){
				mSureTv.setText(getString(R.string.over_set_time));
				UserDefaults.getUserDefault().setSetTime(OVER_SET_TIME);
			 }else{
				 UserDefaults.getUserDefault().setSetTime(BEGIN_TO_SMALL);
			 }
		}else if(mSmartClockView.getClock() == CLOCK.THREE){
			mSureTv.setText(getString(R.string.next));
		}

	}

	private void preformSec() {
		mShowTv.setText(new StringBuilder().append(
				mSmartClockView.mCurTime.timeSec).toString());
		mTipTv.setText(getString(R.string.time_set_sec));
		mTitleTv.setText(R.string.time_set_sec_help);
		mSmartClockView.toChangeTimeSetType(TimeSetType.SEC);
		// Same end decision as the two-hand minute step.
		if(0 == mSmallStep){
			mSureTv.setText(getString(R.string.over_set_time));
			UserDefaults.getUserDefault().setSetTime(OVER_SET_TIME);
		}else{
			UserDefaults.getUserDefault().setSetTime(BEGIN_TO_SMALL);
		}
	}
	
	// 处理小圈
	private void prefromSmall(){
		mShowTv.setText("00");
		mTipTv.setText(getString(R.string.time_set_sec));	
		mTitleTv.setText(R.string.time_set_click_to_tw);
		// Counts down once per press; the dial chosen depends on the count left and the starting
		// total. With SMALL.THREE (3) presses give 2 to perfromSmallTwo, 1 to perfromSmallThree, 0
		// to perfromSmallOne and OVER_SET_TIME; with SMALL.TWO, 1 gives Two then 0 gives Three;
		// with SMALL.ONE, 0 gives One.
		--mSmallStep;
		// Leaving hand mode stops onChangeClock from overwriting the fixed "00" shown.
		if(TimeSetType.NULL != mSmartClockView.getTimeSetType()){
			mSmartClockView.toChangeTimeSetType(TimeSetType.NULL);
		}
		switch(mSmallStep){
		case 0:
			if(mSmallStatus == SMALL.ONE){
				perfromSmallOne();
			}else if(mSmallStatus == SMALL.TWO){
				perfromSmallThree();				
			}else if(mSmallStatus == SMALL.THREE){
				perfromSmallOne();
			}
			mSureTv.setText(getString(R.string.over_set_time));
			UserDefaults.getUserDefault().setSetTime(OVER_SET_TIME);
			break;
		case 1:
			if(mSmallStatus == SMALL.TWO){
				perfromSmallTwo();
			}else if(mSmallStatus == SMALL.THREE){
				perfromSmallThree();
			}
			break;
		case 2:
			if(mSmallStatus == SMALL.THREE){
				perfromSmallTwo();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Each small-dial step swaps the clock artwork for known device models and restarts the
	 * repeating stop command with that dial's index: 2 here and only on new-style devices, 3 and 4
	 * below whenever a service is bound.
	 */
	private void perfromSmallOne(){		
		if(Devices.isC007()){
			mSmartClockView.setBgBitmapResId(R.drawable.img_c007_3_clock);
		}
		else if (Devices.isF003()) {
			mSmartClockView.setBgBitmapResId(R.drawable.img_f003_clock);
		}
		else if (Devices.isC006()) {
			mSmartClockView.setBgBitmapResId(R.drawable.img_c006_pointer_sec_sel);
		}
		if(null != mBleService && Devices.isShowNew()){
			mTimer.cancel();
			mTimer = new Timer();
			mTimer.schedule(new StopSmallTask(
					2), 0, 5000);
    	}
	}
	
	private void perfromSmallTwo(){		
		if(Devices.isC007()){
			mSmartClockView.setBgBitmapResId(R.drawable.img_c007_1_clock);
		}else if(Devices.isF003()){
			mSmartClockView.setBgBitmapResId(R.drawable.img_f003_1_clock);
		}
		if(null != mBleService){
			mTimer.cancel();
			mTimer = new Timer();
			mTimer.schedule(new StopSmallTask(3),
					0, 5000);
    	}
	}
	private void perfromSmallThree(){		
		if(Devices.isC007()){
			mSmartClockView.setBgBitmapResId(R.drawable.img_c007_2_clock);
		}
		else if (Devices.isF003()) {
			mSmartClockView.setBgBitmapResId(R.drawable.img_f003_2_clock);
		}
		if(null != mBleService){
			mTimer.cancel();
			mTimer = new Timer();
			mTimer.schedule(new StopSmallTask(4),
					0, 5000);
    	}
	}

	private void sendTimeToWatch() {
		
		// The timer cancels happen on a worker thread. Every BLE call is posted to the main thread
		// through mHandler, so they run in the order posted: watch time (only when OVER_SET_TIME),
		// then world time, then leaving stopwatch mode, each skipped while no service is bound.
		// The finish() posted first runs before these, but posted runnables still execute after it.
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The repeating stop commands are cancelled before any update call is posted.
				if (null != mStopAllTask) {
					mStopAllTask.cancel();
				}
				if (null != mTimer) {
					mTimer.cancel();
				}
				if (null != mAllTimer) {
					mAllTimer.cancel();
				}
				if(OVER_SET_TIME == mStatus){
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							finish();
						}
					});
				}
				
				if(OVER_SET_TIME == mStatus){
					// Hand values are read on the worker thread and captured as finals for the
					// posted runnable.
					final int hour = mSmartClockView.mCurTime.timeHour;
					final int min = mSmartClockView.mCurTime.timeMinute;
					final int sec = mSmartClockView.mCurTime.timeSec;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (null != mBleService) {
								mBleService.toUpdateWatchTime(hour, min, sec);
							}
						}
					});
				}

				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if (null != mBleService) {
							// getWorldTime runs when the runnable runs, so the watch receives the
							// phone time at send time rather than at screen open.
							mBleService.toUpdateWorldTime(getWorldTime());
						}
					}
				});
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if (null != mBleService) {
							mBleService.toOutStopWatchTime();
						}
					}
				});
			
			}
		}).start();
	}

	@Override
	public void serviceConnected(BleService mBleService) {
		this.mBleService = mBleService;
		// Starts stopping the hands as soon as a connected service arrives, using the same two
		// device paths as the SET_TIME_AGAIN press.
		if (null != mBleService && this.mBleService.isBleStateConn()) {
			mTimer = new Timer();
			if (Devices.isShowNew()) {
				mBleService.toStopWatchTime();
				mTimer.schedule(new StopSmallTask(1),
						500, 5000);
			} else {
				mAllTimer.cancel();
				mAllTimer = new Timer();
				mStopAllTask = new StopAllTask();
				mAllTimer.schedule(mStopAllTask, 0, 5000);
			}

		}
	}

	@Override
	public void serviceDisconnected() {
	}
	
	/**
	 * Number of small dials found by initSmall; NONE when the count is outside 1 to 3.
	 */
	private enum SMALL{
		NONE, ONE, TWO, THREE
	}
	/**
	 * Scheduled on mAllTimer; a run while no service is bound sends nothing.
	 */
	private class StopAllTask extends TimerTask {

		@Override
		public void run() {
			if (null != mBleService) {

				mBleService.toStopWatchTime();
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mBleService != null){
			// Leaves stopwatch mode on the watch, then rolls back an unfinished status as
			// initOption does, so the next visit starts at the hour step.
			mBleService.toOutStopWatchTime();
		}
		mStatus = UserDefaults.getUserDefault().getSetTime();
		if(OVER_SET_TIME == mStatus || BEGIN_TO_SMALL == mStatus){
			UserDefaults.getUserDefault().setSetTime(SET_TIME_AGAIN);
		}
		if(null != mReceiver){
			unregisterReceiver(mReceiver);
		}
		if(null != mTimer){
			mTimer.cancel();
		}
		if(null != mAllTimer){
			mAllTimer.cancel();
		}
		// Pairs with destroySetTime in onResume.
		StatisTimerUtil.sceduleSetTime();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
