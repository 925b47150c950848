/*
 * Shows one day of watch activity from the local database as summary numbers and a HomeColumnar
 * chart, and lets the user switch between a step view and a sleep view. toInitData loads the
 * WatchBean records for selectDate into dataList after a short delay, changeType turns that list
 * into totals and labels for the chosen DataType, and a new HomeColumnar then replaces the chart
 * container's contents. One Handler runs two jobs: the delayed start-up focus and scroll work, and
 * a full BLE upload that runs only when a service is bound and the static canUpdateLoad flag is
 * set. UploadReceiver sets that flag again after each upload result and reloads the data on
 * success. The header cells can be long-pressed and dragged to reorder them inside the main
 * LinearLayout, and the share button captures the window for a share board.
 */
package com.tallerix.zs;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallerix.w05.bean.WatchBean;
import com.tallerix.w05.utils.DisplayUtil;
import com.tallerix.w05.utils.L;
import com.tallerix.w05.utils.ScreenShotHelper;
import com.tallerix.w05.utils.SimpleDateUtils;
import com.tallerix.w05.utils.Utils;
import com.tallerix.w05.view.CustomShareBoard;
import com.tallerix.w05.view.HomeColumnar;
import com.tallerix.w05.view.Score;
import com.tallerix.w05.view.SyncHorizontalScrollView;
import com.prireto.p0063.R;
import com.prireto.w07.p0063.db.DBUtils;
import com.prireto.w07.p0063.db.UserDefaults;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.utils.Log;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The BleService arrives through serviceConnected and is cleared in serviceDisconnected, so
 * bleService is null whenever no service is bound, and the upload path checks for that.
 */
public class SportActivity extends BaseBleServiceActivity implements View.OnClickListener {
	private ImageView iv_rightImage , iv_leftImage;
	private TextView tv_titleText,today_sport;
	private TextView tv_centerText1, tv_centerText2, tv_centerText3, tv_centerText4;

	private TextView tv_stepText, tv_sleepText;

	private RelativeLayout rl_back;
	private TextView myimage1, myimage2, myimage3, myimage4, myimage5,
			myimage6, myimage7, myimage8, myimage9, myimage10, myimage11, myimage12;
	private GestureDetector mGestureDetector;
	private View mDrapView;
	private RelativeLayout rl_dismss,rl_sport_content,rl_pillars,rl_sport_content1,rl_share_sport;
	private ImageView image;
	private Bitmap bitmap;
	private LinearLayout main;
	private SyncHorizontalScrollView rl_pillars1,ll_time;
	/**
	 * Scratch value reused by changeType for distance, active time and calories in turn; each
	 * result is written to its TextView before the next one overwrites it.
	 */
	private BigDecimal big;
	/**
	 * Chooses which branch changeType runs; initView sets it to STEP and the two top buttons
	 * switch it.
	 */
	private DataType selectType;
	/**
	 * Request code for the target settings screen; onActivityResult ignores it and reloads on any
	 * RESULT_OK.
	 */
	private final int SPORT_TARGET = 555;
	private final int TO_UPLOAD = 134;
	private final int TO_INIT_DATA = 135;
	private View contentView;
	private TextView tv_centerTitle1,tv_centerTitle2,tv_centerTitle3;
	private TextView mTitleTv;
	private TextView tv_timeText;
	/**
	 * The day whose records toInitData queries; onResume resets it to the current moment.
	 */
	private Date selectDate;
	private DBUtils dbUtils;
	/**
	 * Shared Calendar whose time is set again before each use, so no value carries over between
	 * calls.
	 */
	private Calendar calendar;
	private int stepCount;
	private int stepTarget;
	/**
	 * Step totals per hour of day, indexed 0 to 23 by HOUR_OF_DAY, so every hour fits the 24
	 * slots.
	 */
	private int [] intData = new int [24];
	private List<Score> listData;
	private BleService bleService;
	private UploadReceiver uploadReceiver;
	/**
	 * Static gate for the full upload, shared by every instance; in this class only UploadReceiver
	 * sets it, and TO_UPLOAD clears it before uploading.
	 */
	public static boolean canUpdateLoad = false;
	public static BigDecimal bd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sport);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		initView();

		myimage1 = (TextView) this.findViewById(R.id.myimage1);
		myimage2 = (TextView) this.findViewById(R.id.myimage2);
		myimage3 = (TextView) this.findViewById(R.id.myimage3);
		myimage4 = (TextView) this.findViewById(R.id.myimage4);
		myimage5 = (TextView) this.findViewById(R.id.myimage5);
		myimage6 = (TextView) this.findViewById(R.id.myimage6);
		myimage7 = (TextView) this.findViewById(R.id.myimage7);
		myimage8 = (TextView) this.findViewById(R.id.myimage8);
		myimage9 = (TextView) this.findViewById(R.id.myimage9);
		myimage10 = (TextView) this.findViewById(R.id.myimage10);
		myimage11 = (TextView) this.findViewById(R.id.myimage11);
		myimage12 = (TextView) this.findViewById(R.id.myimage12);

		// Queues the GETI work on the main handler so it runs after the views created above exist.
		handler.sendEmptyMessageDelayed(GETI, 500);
	}

	private void initView() {
		rl_pillars1 = (SyncHorizontalScrollView) this.findViewById(R.id.rl_pillars1);
		ll_time = (SyncHorizontalScrollView) this.findViewById(R.id.ll_time);
		// Each scroll view is handed the other, linking the chart row and the time row in both
		// directions.
		rl_pillars1.setScrollView(ll_time);
		ll_time.setScrollView(rl_pillars1);
		rl_pillars1.setOnClickListener(this);
		main = (LinearLayout) this.findViewById(R.id.main);
		// The touch listener reads mGestureDetector only when a touch arrives, so binding the
		// cells before the detector is built below still works.
		bindDrapListener(R.id.myimage1);
		bindDrapListener(R.id.myimage2);
		bindDrapListener(R.id.myimage3);
		bindDrapListener(R.id.myimage4);
		bindDrapListener(R.id.myimage5);
		bindDrapListener(R.id.myimage6);
		bindDrapListener(R.id.myimage7);
		bindDrapListener(R.id.myimage8);
		bindDrapListener(R.id.myimage9);
		bindDrapListener(R.id.myimage10);
		bindDrapListener(R.id.myimage11);
		bindDrapListener(R.id.myimage12);
		mGestureDetector = new GestureDetector(this,
				new DrapGestureListener());

		tv_titleText = (TextView) findViewById(R.id.tv_title_text);
		tv_titleText.setText(getString(R.string.main_sports_notifly));

		//添加分享按钮
		rl_share_sport = (RelativeLayout) this.findViewById(R.id.rl_share_sport);

		rl_share_sport.setOnClickListener(this);

		today_sport = (TextView) this.findViewById(R.id.today_sport);
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		rl_back.setOnClickListener(this);
		rl_sport_content1 = (RelativeLayout) findViewById(R.id.rl_sport_content1);

		ImageView iv_leftImage = (ImageView) findViewById(R.id.title_btn_left);

		contentView = findViewById(R.id.rl_sport_content);
		tv_centerTitle1 = (TextView) findViewById(R.id.tv_sport_center_title1);
		tv_centerTitle2 = (TextView) findViewById(R.id.tv_sport_center_title2);
		tv_centerTitle3 = (TextView) findViewById(R.id.tv_sport_center_title3);
		tv_centerText1 = (TextView) findViewById(R.id.tv_sport_center_text1);
		tv_centerText2 = (TextView) findViewById(R.id.tv_sport_center_text2);
		tv_centerText3 = (TextView) findViewById(R.id.tv_sport_center_text3);
		tv_centerText4 = (TextView) findViewById(R.id.tv_sport_center_text4);

		image = (ImageView) findViewById(R.id.image);
		mTitleTv = (TextView) findViewById(R.id.tv_sport_center_title1);

		// 步数和睡眠按钮
		tv_stepText = (TextView) findViewById(R.id.tv_sport_btn_step);
		tv_sleepText = (TextView) findViewById(R.id.tv_sport_btn_sleep);

		ImageView iv_setImageView = (ImageView) findViewById(R.id.iv_title_btn_set);
		iv_setImageView.setOnClickListener(this);

		tv_stepText.setOnClickListener(this);
		tv_sleepText.setOnClickListener(this);
		// selectDate, dbUtils, calendar and selectType must all be set before the runnable posted
		// by toInitData runs, because that runnable and changeType read them.
		selectDate = new Date();
		dbUtils = new DBUtils(this);
		calendar = Calendar.getInstance();
		selectType = DataType.STEP;
		toInitData();

		// Registered here and unregistered in onDestroy; the action strings must match exactly
		// what the upload side broadcasts.
		uploadReceiver = new UploadReceiver();
		IntentFilter uploadFilter = new IntentFilter();
		uploadFilter.addAction("BLE_UPLOAD_SUCCEE_ACTION");
		uploadFilter.addAction("BLE_UPLOAD_FAIL_ACTION");
		registerReceiver(uploadReceiver, uploadFilter);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Guards the case where initView did not reach the registration, since unregistering a
		// receiver that was never registered throws.
		if (uploadReceiver != null){
			unregisterReceiver(uploadReceiver);
		}
		System.gc();
	}

	@Override
	public void serviceConnected(BleService bleService) {
		this.bleService = bleService;
		// Uploads only when the link is already up; the message is posted with zero delay, so it
		// runs on a later pass of the main loop, not inside this callback.
		if (this.bleService.isBleStateConn()) {
			handler.sendEmptyMessageDelayed(TO_UPLOAD, 0);
		}
	}

	@Override
	public void serviceDisconnected() {
		bleService = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any screen that returns RESULT_OK, such as SportTargetActivity after a target change,
		// causes a reload so the summary uses the new values.
		if (resultCode == RESULT_OK) {
			toInitData();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.rl_back:
				finish();
				break;
			case R.id.rl_share_sport:
				startShare(v);
				break;
			case R.id.iv_title_btn_set:
				Intent intent = new Intent(this, SportTargetActivity.class);
				startActivityForResult(intent, SPORT_TARGET);
				overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
				break;
			case R.id.tv_sport_btn_step:
				// Recomputes from the dataList already loaded; switching views does not query the
				// database again.
				selectType = DataType.STEP;
				changeType();
				break;
			case R.id.tv_sport_btn_sleep:
				selectType = DataType.SLEEP;
				changeType();
				break;
		}
	}
	/**
	 * 分享
	 */
	private void startShare(final View v){
		// The board is shown inside the start callback with the captured bitmap, and the share
		// image is attached as a UMImage in the complete callback.
		ScreenShotHelper helper=new ScreenShotHelper();
		final CustomShareBoard mCustomShareBoard = new CustomShareBoard(this,getString(R.string.share_title),getString(R.string.share_content),getString(R.string.help_app_http));
		helper.setShotComplete(new ScreenShotHelper.ShotComplete() {
			@Override
			public void start(Bitmap bitmap) {
				mCustomShareBoard.setBitmap(bitmap);
				mCustomShareBoard.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			}

			@Override
			public void complete(View view, Bitmap bitmap) {
				mCustomShareBoard.setUMImage(new UMImage(SportActivity.this,bitmap));
			}
		}).screenShot("/sdcard/Smart/", getWindow().getDecorView());
	}

	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				// Runs 500 ms after onCreate so the layout is in place before focus is requested
				// and the chart is scrolled; each band of getFirstSportSlot() values moves focus to one header
				// cell.
				case GETI:
					HomeColumnar h = new HomeColumnar(SportActivity.this);
					int e = h.getFirstSportSlot();
					L.i("测试次数", String.valueOf(e));
					if(e >=0 && e <11){
						myimage2.setFocusable(true);
						myimage2.setFocusableInTouchMode(true);
						myimage2.requestFocus();
					}else if(e >=11 && e <22){
						myimage3.setFocusable(true);
						myimage3.setFocusableInTouchMode(true);
						myimage3.requestFocus();
					}else if(e >=22 && e <32){
						myimage4.setFocusable(true);
						myimage4.setFocusableInTouchMode(true);
						myimage4.requestFocus();
					}else if(e >=32 && e <42){
						myimage5.setFocusable(true);
						myimage5.setFocusableInTouchMode(true);
						myimage5.requestFocus();
					}else if(e >=42 && e <52){
						myimage6.setFocusable(true);
						myimage6.setFocusableInTouchMode(true);
						myimage6.requestFocus();
					}else if(e >=52 && e <62){
						myimage7.setFocusable(true);
						myimage7.setFocusableInTouchMode(true);
						myimage7.requestFocus();
					}else if(e >=62 && e <72){
						myimage8.setFocusable(true);
						myimage8.setFocusableInTouchMode(true);
						myimage8.requestFocus();
					}else if(e >=72 && e <82){
						myimage9.setFocusable(true);
						myimage9.setFocusableInTouchMode(true);
						myimage9.requestFocus();
					}else if(e >=82 && e <92){
						myimage10.setFocusable(true);
						myimage10.setFocusableInTouchMode(true);
						myimage10.requestFocus();
					}else if(e >=92 && e <102){
						myimage11.setFocusable(true);
						myimage11.setFocusableInTouchMode(true);
						myimage11.requestFocus();
					}else if(e >=102 && e <112){
						myimage11.setFocusable(true);
						myimage11.setFocusableInTouchMode(true);
						myimage11.requestFocus();
					}else if(e >=112 && e <147){
						myimage12.setFocusable(true);
						myimage12.setFocusableInTouchMode(true);
						myimage12.requestFocus();
					}

					// Worked example: at 13:xx, hour / 2 gives column 6, so the chart scrolls 7
					// column widths of 155 dp each, converted to pixels.
					Date now = new Date();
					int hour = now.getHours();
					int columnWidth = DisplayUtil.dip2px(SportActivity.this ,155);
					int column = hour/2;//一定要先除 下一步要乘
					// Scrolls by column+1 columns from the current offset, not to an absolute position,
					// so running this message twice would scroll twice as far.
					rl_pillars1.scrollBy((column+1)*columnWidth, 0);
					break;
				case TO_UPLOAD:
					// Clearing the flag first means a second TO_UPLOAD message, for example from a
					// reconnect, does nothing until UploadReceiver sets the flag again.
					if (bleService != null && canUpdateLoad) {
						canUpdateLoad = false;
						bleService.toUpdateAllData();
					}
					break;
			}
			return true;
		}
	});

	private void toInitData() {
		// Runs 100 ms later on the main handler, so views and fields touched here are read at run
		// time, not when the call is made; onCreate through initView and onResume both call this,
		// so opening the screen schedules two loads.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Replaces dataList with the records for selectDate that belong to the stored
				// previous device UUID.
				dataList = dbUtils.sportsDBUtils.queryOneDay(selectDate,UserDefaults.getUserDefault().getBeforeDeviceUUID());

				for (int i=0;i<dataList.size();i++){
					Log.w("ARZE", "run------------------------------------>"+dataList.get(i).toString());
				}

				// The summary is recomputed first, then the old chart views are removed and a
				// fresh HomeColumnar is added.
				changeType();
				rl_pillars = (RelativeLayout)findViewById(R.id.rl_pillars);
				if(rl_pillars!= null){
					rl_pillars.removeAllViews();
				}
				HomeColumnar columnar = new HomeColumnar(SportActivity.this);
				rl_pillars.addView(columnar);
			}
		}, 100);
	}
	/**
	 * Holds the records from the last query; empty until the first toInitData runnable has run.
	 */
	private List<WatchBean> dataList = new ArrayList<>();
	private void changeType() {
		// A new array each call, so the hourly sums never add onto the results of an earlier call.
		intData = new int [24];
		tv_stepText.setSelected(selectType == DataType.STEP);
		tv_sleepText.setSelected(selectType == DataType.SLEEP);

		switch (selectType) {
			case STEP:
				tv_sleepText.setEnabled(true);
				// The selected button is disabled and the other enabled, so tapping the view
				// already shown has no effect.
				tv_stepText.setEnabled(false);
				tv_sleepText.setBackground(null);
				tv_stepText.setBackgroundResource(R.drawable.sport_top_select_bg);

				stepCount = 0;
				int sportTime = 0;
				if (dataList.size() > 0) {
					for (int i = 0; i < dataList.size(); i++) {
						WatchBean bean = dataList.get(i);
						// Only records with data type 2 and a positive step count are counted; all
						// other records are ignored in this view.
						if ((bean.getDataType() == 2 && bean.getStep() > 0)) {
							Date date = bean.getDateTime();
							calendar.setTime(date);
							int h = calendar.get(Calendar.HOUR_OF_DAY);
							intData[h] += bean.getStep();
							stepCount += bean.getStep();
							// Each record above 150 steps adds 5 to the active time; three such
							// records give 15.
							if(bean.getStep()>150)
								sportTime += 5;
							sportList.add(bean.getStep());
							timeList.add(bean.getDateTime()+"");
							L.i("一共的运动时间", bean.getDateTime()+"");
						}
					}
				}
				today_sport.setText(stepCount+getString(R.string.step));
				stepTarget = UserDefaults.getUserDefault().getStepTarget();
				float barProgress = ((float) stepCount) / stepTarget;
				int color = Color.rgb(194, 39, 45);
				// Worked example: 2000 steps at 0.7 m per step gives 1400 m, which is at least
				// 1000, so 1.4 is shown under the km title; 900 steps gives 630.0 under the m
				// title.
				float metersPerStep = (float) Utils.getStepWidthByHeight(UserDefaults
						.getUserDefault().getUserHeight());
				float meters = stepCount * metersPerStep;
				if (meters >= 1000) {
					 big = new BigDecimal(meters / 1000).setScale(1,
							 BigDecimal.ROUND_HALF_UP).movePointRight(0);
					// mTitleTv refers to the same view as tv_centerTitle1, so this replaces that
					// title's text.
					mTitleTv.setText(getString(R.string.sport_today_km));
				} else {
					big = new BigDecimal(meters).setScale(1,
							BigDecimal.ROUND_HALF_UP).movePointRight(0);
					mTitleTv.setText(getString(R.string.sport_today_m));
				}
				tv_centerText1.setText(big+"");

				// Scale 0 keeps the whole number of minutes; movePointRight(0) leaves the value
				// unchanged here and in the other two results.
				big = new BigDecimal(sportTime).setScale(0,BigDecimal.ROUND_HALF_UP).movePointRight(0);
				tv_centerText2.setText(String.valueOf(stepCount));
				tv_centerText3.setText(big+"");

				// Calories come from the stored weight and the day's step count and are rounded
				// half up to one decimal.
				big = new BigDecimal(Utils.getCalorieByWeightAndStep(UserDefaults.getUserDefault()
						.getUserWeight(), stepCount)).setScale(1,BigDecimal.ROUND_HALF_UP).movePointRight(0);
				tv_centerText4.setText(big+"");
				break;
			case SLEEP:
				tv_sleepText.setEnabled(false);
				tv_stepText.setEnabled(true);
				tv_stepText.setBackground(null);
				tv_sleepText.setBackgroundResource(R.drawable.sport_top_select_bg);

					int lightSleepTime = 0;
					int allSleep = 0;
					int deepSleepTime = 0;
					int lowStreak = 0;
					int warmUpLeft = 12;
					int sleepValue = 800;
					// Worked example: 20 records in a row, all non-awake and at or below 800, give
					// 13 light records (65) and then 7 deep ones (35).
					if (dataList.size() > 0) {
						for (int i = 0; i < dataList.size(); i++) {
							WatchBean bean = dataList.get(i);
							// Only records with data type 1 enter the sleep totals; values of 3500
							// or more go only into allSleep.
							if (bean.getDataType() == 1) {
								if (bean.getSleepData() >= 3500) {
									//清醒
									allSleep += 5;
								} else {
									// A value at or below 800 counts as deep sleep only once warmUpLeft
									// has fallen below 0, i.e. after 13 non-awake records have
									// been seen. Before that, low values count as light sleep.
									// lowStreak is reset by each light-sleep record, but the lowStreak >= -1
									// test does not depend on it, since lowStreak never goes negative.
									if (bean.getSleepData() <= sleepValue) {
										// 深度睡眠
										if(lowStreak >=-1 && warmUpLeft <0){
											deepSleepTime += 5;
										} else {
											lightSleepTime += 5;
										}
										lowStreak++;
									} else {
										// 浅眠
										lowStreak =0;
										lightSleepTime += 5;
									}
									// warmUpLeft counts down from 12 and stops at -1, so it acts as a
									// one-time warm-up window over the first non-awake records.
									if(warmUpLeft >-1){
										warmUpLeft--;
									}
								}
							}
						}
					}

					int target = UserDefaults.getUserDefault().getSleepTarget();
					color = Color.rgb(58, 181, 74);

					BigDecimal bd2 = new BigDecimal((float)(lightSleepTime + deepSleepTime)/60).setScale(1, BigDecimal.ROUND_HALF_UP).movePointRight(0);

					float progress = ((float) (lightSleepTime + deepSleepTime) / 60) / target;

				break;
		}
	}

	private List<Integer> sportList = new ArrayList<>();
	private List<String> timeList = new ArrayList<>();
	private final int GETI = 11;

	@Override
	protected void onResume() {
		// Each return to the screen shows the current day again, whichever day was shown before.
		selectDate = new Date();
		toInitData();
		super.onResume();
	}
	private void setTime() {
		tv_timeText.setText(SimpleDateUtils.getDateString(selectDate));
	}

	private void changeTime(TimeType who) {
		int addDay = 0;

		switch (who) {
			case Forward:
				addDay = 1;
				break;
			case Backward:
				addDay = -1;
				break;
		}
		calendar.setTime(selectDate);
		calendar.add(Calendar.DAY_OF_YEAR, addDay);

		if (new Date().before(calendar.getTime())) {

		} else {
			selectDate = calendar.getTime();
			setTime();
			toInitData();
		}
	}

	private enum TimeType {
		Forward, Backward
	}

	private enum DataType {
		STEP, SLEEP
	}

	/**
	 * 广播接口接收广播消息
	 */
	private class UploadReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("BLE_UPLOAD_SUCCEE_ACTION".equals(action)) {
				canUpdateLoad = true;
				toInitData();
			} else if ("BLE_UPLOAD_FAIL_ACTION".equals(action)) {
				canUpdateLoad = true;
			}
		}
	}

	public int getRandom(int min, int max) {
		return (int) Math.round(Math.random() * (max - min) + min);
	}

	/**
	 * Each cell takes a touch listener that starts drags and a drag listener that accepts drops,
	 * so any cell can be dragged onto any other.
	 */
	private void bindDrapListener(int id) {
		View v = findViewById(id);
		v.setOnTouchListener(mOnTouchListener);
		v.setOnDragListener(mOnDragListener);
	}
	/**
	 * Records the touched view first so onLongPress knows which cell to drag, then passes the
	 * event to the gesture detector.
	 */
	private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			mDrapView = v;
			if (mGestureDetector.onTouchEvent(event)) {
				return true;
			}
			return false;
		}
	};
	private class DrapGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return super.onSingleTapConfirmed(e);
		}

		@Override
		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);
			// The clip data is empty; the dragged view itself travels as the local state, which
			// the drop handler reads back.
			ClipData data = ClipData.newPlainText("", "");
			MyDragShadowBuilder shadowBuilder = new MyDragShadowBuilder(mDrapView);
			mDrapView.startDrag(data, shadowBuilder, mDrapView, 0);
		}
	}

	private class MyDragShadowBuilder extends View.DragShadowBuilder {
		private final WeakReference<View> mView;
		public MyDragShadowBuilder(View v) {
			super(v);
			mView = new WeakReference<View>(v);
		}

		@Override
		public void onDrawShadow(Canvas canvas) {
			// Scaling the canvas before the default drawing enlarges the shadow to match the 1.5
			// times size given in onProvideShadowMetrics.
			canvas.scale(1.5f, 1.5f);
			super.onDrawShadow(canvas);
		}

		@Override
		public void onProvideShadowMetrics(Point shadowSize,
										   Point shadowTouchPoint) {
			View v = mView.get();
			if (v != null) {
				// The touch point is set to the middle of the enlarged shadow, so the shadow stays
				// centred under the finger; if the view has already been collected, the sizes are
				// left unset.
				shadowSize.set((int) (v.getWidth() * 1.5f),
						(int) (v.getHeight() * 1.5f));
				shadowTouchPoint.set(shadowSize.x / 2, shadowSize.y / 2);
			}
		}
	}
	private View.OnDragListener mOnDragListener = new View.OnDragListener() {

		@Override
		public boolean onDrag(View v, DragEvent event) {
			// 根据事件类型做不同的处理
			switch (event.getAction()) {
				case DragEvent.ACTION_DRAG_ENTERED:// 进入view
					v.setAlpha(0.5f);
					break;
				case DragEvent.ACTION_DRAG_EXITED:// 离开view
					v.setAlpha(1.0f);
					break;
				case DragEvent.ACTION_DROP: // 有物体放进来
					// On drop, the dragged view is removed and re-added at the target's index in
					// main; if the target is not a direct child of main, nothing moves.
					final View mMovingView = (View) event.getLocalState();
					final int count = main.getChildCount();
					for (int i = 0; i < count; i++) {
						View child = main.getChildAt(i);
						if (child == v) {
							main.removeView(mMovingView);
							main.addView(mMovingView, i);
							break;
						}
					}
					break;
				case DragEvent.ACTION_DRAG_ENDED:// 结束事件
					v.setAlpha(1.0f);
					break;
				default:
					break;
			}
			return true;
		}
	};
}
