/*
 * Shows the user's step history as day, week and month bar charts, with distance, step and calorie
 * figures below them. onCreate builds the layout and a three-page pager, then posts LOAD_CHARTS
 * after 500 ms. The handler calls selectDay to sum each day's stored step records into the day
 * array, then builds three HomeTwoColumnar charts from that one array, showing one at a time. The
 * arrow buttons move the pager and swap the visible chart; they and the charts' select callback
 * all feed RangeSettings, which turns a step total and a day count into per-day figures. Uploads
 * to the BLE service are gated by the shared SportActivity.canUpdateLoad flag.
 */
package com.tallerix.zs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallerix.w05.bean.WatchBean;
import com.tallerix.w05.utils.L;
import com.tallerix.w05.utils.SimpleDateUtils;
import com.tallerix.w05.utils.Utils;
import com.tallerix.w05.view.CustomShareBoard;
import com.tallerix.w05.view.HomeTwoColumnar;
import com.tallerix.w05.view.IndexViewPager;
import com.tallerix.w05.view.TabToast;
import com.prireto.p0063.R;
import com.prireto.w07.p0063.db.DBUtils;
import com.prireto.w07.p0063.db.UserDefaults;
import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SportTwoActivity extends BaseBleServiceActivity implements
		View.OnClickListener, HomeTwoColumnar.SmartHomeTwoColumnarSelect {
	/** 运动目标页面请求码 */
	private final int SPORT_TARGET = 555;
	/**
	 * Handler message codes; only LOAD_CHARTS and TO_UPLOAD have cases in the handler, and any
	 * other code falls to its default branch.
	 */
	private final int TO_UPLOAD = 136;
	private final int LOAD_CHARTS = 10;
	private final int GO1 = 20;
	private final int GO2 = 130;
	private final int TO_INIT_DATA = 137;
	private BleService bleService;
	protected static final int ADD = 0x1;
	protected static final int JIAN = 0x2;
	public static int iWeek = 0;
	public static int iMonth = 0;

	/**
	 * Set by selectDay to one past the index of the oldest day that has steps, and used as the
	 * length of the trimmed day array. It is static, and if no day has steps selectDay leaves its
	 * earlier value in place.
	 */
	public static int iDay = 0;
	private TextView tv_titleText;
	private RelativeLayout rl_pillars, rl_back, rl_share_sport2;
	private LinearLayout main;
	private View mDrapView;
	private ImageView iv_rightBtn;
	private TextView tv_record;
	// 加载柱状图对象
	private HomeTwoColumnar columnar1;
	private HomeTwoColumnar columnar2;
	private HomeTwoColumnar columnar3;
	private GestureDetector mGestureDetector; // 手势识别

	private LinearLayout rl_sport_content;
	private RelativeLayout rl_sport_content1;
	private ImageView iv_title_btn_left;
	private ImageView sport_iv_left, sport_iv_right;
	private String D_W_M_Y;
	private WatchBean bean;

	private IndexViewPager viewPager;
	private View contentView;
	private Bitmap bitmap;
	/** 柱状显示文字 */
	private TextView tv_centerTitle1, tv_centerTitle2, tv_centerTitle3,
			tv_centerText1, tv_centerText2, mTitleTv, tv_centerText4;
	private ImageView image;
	private DBUtils dbUtils;
	/** 选择时间 */
	private Calendar calendar;
	/** 选择数据日期 */
	private Date selectDate;
	/** 选择数据类型 */
	private DataType selectType;
	/** 上传成功和失败回调广播 */
	private UploadReceiver uploadReceiver;
	/** 底部按钮 */
	private TextView tv_stepText, tv_sleepText;
	private TextView tv_title_text;
	private LinearLayout header_ll1, header_ll2, header_ll3;
	/** 对时间的选择 */
	private TextView tv_timeText;
	public static BigDecimal bd;
	private int[] drawData = new int[24];
	/**
	 * Per-day step totals, with index 0 for today and index i for i days before today. selectDay
	 * fills it and then replaces it with a shorter copy.
	 */
	private int[] day = new int[732];
	public int sportTime = 0;// 步数超过150的记录累计的锻炼时间
	private List<WatchBean> dataList = null;
	private Calendar ca;
	private List<Integer> sportList = new ArrayList<Integer>();
	private View headerView1, headerView2, headerView3;
	private ListView lv_time, lv_time1, lv_time2;
	private TextView myimage1, myimage2, myimage3, myimage4, myimage5,
			myimage6, myimage7, myimage8, myimage9, myimage10, myimage11,
			myimage12, myimage13, myimage14, myimage15, myimage16, myimage17,
			myimage18, myimage19, myimage20, myimage21, myimage22;
	ArrayList<String> arrayList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置View
		setContentView(R.layout.activity_sport_two);

		// 透明状态栏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		initView();

		TabToast.makeText(this, getString(R.string.sport_toast1));
		handler.sendEmptyMessageDelayed(LOAD_CHARTS, 500);
	}

	/**
	 * Walks back from today one day per pass for DAY_OF_YEAR + 20 days. For each day it queries
	 * the sports database for the previously bound device and adds every record's steps into
	 * day[i]. It then trims day to iDay entries, so the charts start at today and end at the
	 * oldest day with any steps. It needs dbUtils, which initView creates before LOAD_CHARTS runs.
	 */
	public void selectDay() {

		dataList = new ArrayList<WatchBean>();
		sportTime = 0;
		ca = Calendar.getInstance();
		ca.setTime(new Date());
		int days = ca.get(Calendar.DAY_OF_YEAR);
		// Example: when DAY_OF_YEAR is 41, the loop reads 61 days, from today at i = 0 back to 60
		// days ago.
		for (int i = 0; i < (days + 20); i++) {
			// Adding 0 on the first pass reads today itself; each later pass moves one calendar
			// day back, across week and month boundaries.
			if (i == 0) {
				ca.add(Calendar.DAY_OF_WEEK, 0);
			} else {
				ca.add(Calendar.DAY_OF_WEEK, -1);
			}
			selectDate = ca.getTime();
			L.i("今天", selectDate + ".....");
			dataList = dbUtils.sportsDBUtils.queryOneDay(selectDate,
					UserDefaults.getUserDefault().getBeforeDeviceUUID());
			if (dataList.size() > 0) {
				for (int j = 0; j < dataList.size(); j++) {
					bean = dataList.get(j);
					day[i] += bean.getStep();
					// Each record above 150 steps counts as 5 minutes of exercise. For example, 3
					// such records give sportTime = 15.
					if (bean.getStep() > 150) {
						sportTime += 5;
					}
					// Because i only grows, the last assignment wins. Example: steps today and 5
					// days ago, and none before that, leave iDay = 6.
					if (day[i] > 0) {
						iDay = i + 1;
					}
				}
			}
		}

		// Days with no steps inside the kept range stay as zero. If iDay is 0, day becomes empty,
		// which is why the LOAD_CHARTS and right-arrow paths check day.length before reading
		// day[0].
		int[] newDay = new int[iDay];
		for (int i = 0; i < newDay.length; i++) {
			newDay[i] = day[i];
		}
		day = newDay;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/** 初始化页面UI */
	private void initView() {
		// Binds the views and click targets, then creates the objects the rest of the class
		// depends on. These are the database helper used by selectDay, the calendar and selectDate
		// used by changeTime, and the pager with its day, week and month pages.
		tv_titleText = (TextView) findViewById(R.id.tv_title_text);
		tv_titleText.setText(getString(R.string.main_sports_notifly));

		rl_share_sport2 = (RelativeLayout) findViewById(R.id.rl_share_sport);
		rl_share_sport2.setOnClickListener(this);

		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		rl_back.setOnClickListener(this);
		tv_record = (TextView) findViewById(R.id.tv_record);
		tv_record.setOnClickListener(this);

		sport_iv_left = (ImageView) findViewById(R.id.sport_iv_left);
		sport_iv_left.setOnClickListener(this);
		sport_iv_right = (ImageView) findViewById(R.id.sport_iv_right);
		sport_iv_right.setOnClickListener(this);
		rl_sport_content1 = (RelativeLayout) findViewById(R.id.rl_sport_content1);

		ImageView view = (ImageView) findViewById(R.id.title_btn_left);
		contentView = findViewById(R.id.sport_bg);
		tv_centerTitle1 = (TextView) findViewById(R.id.tv_sport_center_title1);// 公里
		tv_centerTitle2 = (TextView) findViewById(R.id.tv_sport_center_title2);// 步
		tv_centerTitle3 = (TextView) findViewById(R.id.tv_sport_center_xiaohao);// 千卡
		tv_centerText1 = (TextView) findViewById(R.id.tv_sport_center_text1);// 公里数
		// This is the same view as tv_centerTitle1. RangeSettings writes both, and the mTitleTv
		// text, written last, is the one that stays.
		mTitleTv = (TextView) findViewById(R.id.tv_sport_center_title1);
		tv_centerText2 = (TextView) findViewById(R.id.tv_sport_center_text2);// 步数
		tv_centerText4 = (TextView) findViewById(R.id.tv_sport_center_text4);// 千卡数
		image = (ImageView) findViewById(R.id.image);

		tv_stepText = (TextView) findViewById(R.id.tv_sport_btn_step);
		tv_sleepText = (TextView) findViewById(R.id.tv_sport_btn_sleep);

		ImageView iv_setImageView = (ImageView) findViewById(R.id.iv_title_btn_set);
		iv_setImageView.setOnClickListener(this);
		iv_setImageView.setOnClickListener(this);

		iv_setImageView.setOnClickListener(this);

		selectDate = new Date();
		dbUtils = new DBUtils(SportTwoActivity.this);
		calendar = Calendar.getInstance();
		selectType = DataType.STEP;
		uploadReceiver = new UploadReceiver();

		rl_pillars = (RelativeLayout) findViewById(R.id.rl_pillars);

		viewPager = (IndexViewPager) findViewById(R.id.viewpager);
		LayoutInflater lf = LayoutInflater.from(this);
		// The order of this list fixes the pager positions: 0 is day, 1 is week and 2 is month.
		// The arrow handlers map those positions to columnar1, columnar2 and columnar3.
		final View view1 = lf.inflate(R.layout.layout_day, null);
		final View view2 = lf.inflate(R.layout.layout_week, null);
		final View view3 = lf.inflate(R.layout.layout_month, null);

		final ArrayList<View> list = new ArrayList<View>();
		list.add(view1); // 日界面
		list.add(view2); // 周界面
		list.add(view3); // 月界面

		lv_time = (ListView) view1.findViewById(R.id.lv_time);
		// ---日界面的适配器-----
		headerView1 = LayoutInflater.from(this).inflate(
				R.layout.item_home_header, null);
		header_ll1 = (LinearLayout) headerView1.findViewById(R.id.header_ll);

		Calendar ca1 = Calendar.getInstance();
		SimpleDateFormat dayFormat = new SimpleDateFormat("MM/dd");
		// Adds 80 "MM/dd" labels to the header, starting with today and going back one day per
		// label. The two branches differ only in whether the calendar first steps back.
		for (int i = 0; i < (80); i++) {
			if (i == 0) {
				ca1.add(Calendar.DAY_OF_WEEK, 0);
				String dayLabel = dayFormat.format(ca1.getTime());
				System.out.println("获取月日----------" + dayLabel);
				View dayItem = LayoutInflater.from(this).inflate(
						R.layout.home_item, null);
				TextView dayText = (TextView) dayItem
						.findViewById(R.id.coupon_ad_tv);
				dayText.setText(dayLabel);
				header_ll1.addView(dayItem);
			} else {
				ca1.add(Calendar.DAY_OF_WEEK, -1);
				String dayLabel = dayFormat.format(ca1.getTime());
				System.out.println("获取月日----------" + dayLabel);
				View dayItem = LayoutInflater.from(this).inflate(
						R.layout.home_item, null);

				TextView dayText = (TextView) dayItem
						.findViewById(R.id.coupon_ad_tv);
				dayText.setText(dayLabel);
				header_ll1.addView(dayItem);
			}
		}
		// The header is added before setAdapter, which older Android versions require for list
		// header views.
		lv_time.addHeaderView(headerView1);
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this,
				R.layout.item, R.id.textView1, arrayList);
		lv_time.setAdapter(adapter1);

		// 适配器
		PagerAdapter mPagerAdapter = new PagerAdapter() {

			// 判断是否由对象生成界面
			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page view itself, so the view and its key object are
				// the same instance.
				return (view == object);
			}

			// 返回要滑动的VIew 的个数
			@Override
			public int getCount() {
				return list.size();
			}

			// 销毁对应位置上的Object
			@Override
			public void destroyItem(View container, int position, Object object) {

				((ViewPager) container).removeView(list.get(position));

			}

			@Override
			public CharSequence getPageTitle(int position) {
				return (CharSequence) list.get(position);
			}

			// 这个方法用来实例化页卡
			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(list.get(position));
				// The same three inflated views are added and removed as pages change; they are
				// never re-inflated, so their state survives paging.
				return list.get(position);
			}
		};
		viewPager.setAdapter(mPagerAdapter);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.activity_back_in,
				R.anim.activity_back);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}

	/** handler处理模块 */
	private Handler handler = new Handler(new Handler.Callback() {
		@SuppressWarnings("deprecation")
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			// Runs once, 500 ms after onCreate. It sums the history, then stacks three charts
			// built on the same day array in rl_pillars, tagged 1, 2 and 3 so onSmartSelect can
			// tell which one reported. Only the day chart starts visible.
			case LOAD_CHARTS:
				selectDay();
				columnar1 = new HomeTwoColumnar(SportTwoActivity.this, "day",
						day);
				columnar1.setTag(1);
				columnar1.setSelectListener(SportTwoActivity.this);
				rl_pillars.addView(columnar1);
				columnar2 = new HomeTwoColumnar(SportTwoActivity.this, "week",
						day);
				columnar2.setTag(2);
				columnar2.setSelectListener(SportTwoActivity.this);
				rl_pillars.addView(columnar2);
				columnar2.setVisibility(View.GONE);

				columnar3 = new HomeTwoColumnar(SportTwoActivity.this, "month",
						day);
				columnar3.setTag(3);
				columnar3.setSelectListener(SportTwoActivity.this);
				rl_pillars.addView(columnar3);
				columnar3.setVisibility(View.GONE);
				TabToast.makeText(SportTwoActivity.this,
						getString(R.string.sport_toast2));
				// With no history the summary panel is left as laid out; otherwise it shows
				// today's total as a one-day figure.
				if (day.length != 0) {
					RangeSettings(1, day[0], 1);
				}
				break;

			case TO_UPLOAD:
				// canUpdateLoad works as a one-at-a-time gate. It is cleared here before the
				// upload starts and set again by UploadReceiver on either result broadcast, so a
				// TO_UPLOAD that arrives during an upload does nothing.
				if (bleService != null && SportActivity.canUpdateLoad) {
					SportActivity.canUpdateLoad = false;
					bleService.toUpdateAllData();
				}
				break;
			default:
				break;
			}
			return true;
		}
	});

	@Override
	public void serviceConnected(BleService service) {
		// An upload is queued only if the BLE link is already connected. Posting the message, even
		// with zero delay, runs the upload after this callback returns.
		bleService = service;
		// 更新数据
		if (bleService.isBleStateConn()) {
			handler.sendEmptyMessageDelayed(TO_UPLOAD, 0);
		}
	}

	@Override
	public void serviceDisconnected() {
		// While this is null, TO_UPLOAD messages do nothing until the service connects again.
		bleService = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	// 截屏函数
	public void screenShot(View view, String fileName) throws Exception {
		// The cached drawing is copied before destroyDrawingCache releases the cache, so the
		// bitmap field stays usable for sharing. These calls sit outside the try, so their
		// exceptions reach the caller.
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache();
		bitmap = view.getDrawingCache();
		bitmap = Bitmap.createBitmap(bitmap);
		view.destroyDrawingCache();
		try {
			// 判断是否sdcard存在
			boolean sdkCardExist = Environment.getExternalStorageState()
					.equals(android.os.Environment.MEDIA_MOUNTED);

			// If external storage is not mounted, nothing is written, but bitmap still holds the
			// capture, so sharing can go ahead.
			if (sdkCardExist) {
				String sdkPath = Environment.getExternalStorageDirectory()
						.getPath();
				// fileName names a folder under the storage root. screen.png inside it is
				// overwritten on each share, because FileOutputStream truncates an existing file.
				File destDir = new File(sdkPath + File.separator + fileName);
				if (!destDir.exists()) {
					destDir.mkdirs(); // 如果文件夹不存在则创建该文件夹
				}

				File sdkFile = new File(sdkPath + File.separator + fileName
						+ File.separator + "screen" + ".png");

				if (!sdkFile.exists()) {
					sdkFile.createNewFile();// 创建文件
				}

				FileOutputStream fileOutputStream = new FileOutputStream(
						sdkFile);
				if (fileOutputStream != null) {
					// 把位图的压缩信息写入到一个指定的输出流中
					bitmap.compress(Bitmap.CompressFormat.PNG, 90,
							fileOutputStream);
					fileOutputStream.close();
				}
			}

		} catch (Exception e) {
			// Failures while writing the file are only logged, so the caller cannot tell whether
			// the file was saved.
			L.e("TAG", "cause for " + e.getMessage());
		}
	}

	@Override
	public void onClick(View v) {
		Message.obtain();
		switch (v.getId()) {
		// 返回
		case R.id.rl_back:

			finish();
			break;

		// 分享
		case R.id.rl_share_sport:
			// The screenshot is taken on the UI thread, so the share board gets this share's
			// bitmap.
			try {
				screenShot(contentView, "/sdcard/Smart/");

				// Uses the bitmap field that screenShot has just set, both as the board's image
				// and as the share image. Any exception in this block is swallowed, so a failed
				// share shows nothing to the user.
				CustomShareBoard mShareBoard = new CustomShareBoard(this,
						getString(R.string.share_title),
						getString(R.string.share_content),
						getString(R.string.help_app_http), bitmap);
				mShareBoard.setUMImage(new UMImage(this, bitmap));
				mShareBoard.showAtLocation(v, Gravity.BOTTOM, 0, 0);

			} catch (Exception e) {
			}

			break;

		// 切换到 运动计划选择界面 SportTargetActivity.java
		case R.id.iv_title_btn_set:

			// The result comes back to onActivityResult with request code SPORT_TARGET.
			Intent intent = new Intent(this, SportTargetActivity.class);
			startActivityForResult(intent, SPORT_TARGET);
			overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
			break;

		case R.id.tv_sport_btn_step:
			selectType = DataType.STEP;
			break;
		case R.id.tv_sport_btn_sleep:
			selectType = DataType.SLEEP;
			break;

		case R.id.sport_iv_left:
			// Advances one page, moving from day to week to month. The bound of 9 is wider than
			// the three pages, and setCurrentItem clamps to the last page, so a click on the month
			// page just reapplies the month view.
			if (viewPager.getCurrentItem() < 9) {
				viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
				if (viewPager.getCurrentItem() == 0) {
					columnar1.setVisibility(View.VISIBLE);
					columnar2.setVisibility(View.GONE);
					columnar3.setVisibility(View.GONE);
					RangeSettings(1, day[0], 1);
					tv_record.setText(getString(R.string.day_record));
				} else if (viewPager.getCurrentItem() == 1) {
					// Week and month figures come from the chart's own step total and day count.
					// Exceptions here are swallowed, so the record label below still updates.
					try {
						columnar1.setVisibility(View.GONE);
						columnar2.setVisibility(View.VISIBLE);
						columnar3.setVisibility(View.GONE);
						RangeSettings(2, columnar2.weekStep(),
								columnar2.weekDay());
					} catch (Exception e) {
					}

					tv_record.setText(getString(R.string.week_record));
				} else if (viewPager.getCurrentItem() == 2) {
					try {
						columnar1.setVisibility(View.GONE);
						columnar2.setVisibility(View.GONE);
						columnar3.setVisibility(View.VISIBLE);
						RangeSettings(3, columnar3.monthStep(),
								columnar3.monthDay());
					} catch (Exception e) {
					}

					tv_record.setText(getString(R.string.month_record));
				}

				L.i("测试位置", viewPager.getCurrentItem() + "");
			}
			break;
		case R.id.sport_iv_right:
			// Moves back toward the day page and does nothing on page 0. Unlike the left arrow,
			// these calls are not wrapped in try blocks.
			if (viewPager.getCurrentItem() == 0) {
			} else {
				viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
				if (viewPager.getCurrentItem() == 0) {
					columnar1.setVisibility(View.VISIBLE);
					columnar2.setVisibility(View.GONE);
					columnar3.setVisibility(View.GONE);
					tv_record.setText(getString(R.string.day_record));
					if (day.length != 0) {
						RangeSettings(1, day[0], 1);
					}
				} else if (viewPager.getCurrentItem() == 1) {
					columnar1.setVisibility(View.GONE);
					columnar2.setVisibility(View.VISIBLE);
					columnar3.setVisibility(View.GONE);
					RangeSettings(2, columnar2.weekStep(), columnar2.weekDay());
					tv_record.setText(getString(R.string.week_record));
				} else if (viewPager.getCurrentItem() == 2) {
					columnar1.setVisibility(View.GONE);
					columnar2.setVisibility(View.GONE);
					columnar3.setVisibility(View.VISIBLE);
					RangeSettings(3, columnar3.monthStep(),
							columnar3.monthDay());
					tv_record.setText(getString(R.string.month_record));
				}

				L.i("测试位置", viewPager.getCurrentItem() + "");
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Either a success or a failure broadcast sets SportActivity.canUpdateLoad back to true, so
	 * the next TO_UPLOAD can start a new upload. Other actions are ignored.
	 */
	private class UploadReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("BLE_UPLOAD_SUCCEE_ACTION".equals(action)) {

				SportActivity.canUpdateLoad = true;
			} else if ("BLE_UPLOAD_FAIL_ACTION".equals(action)) {

				SportActivity.canUpdateLoad = true;

			}
		}
	}

	/**
	 * Fills the summary panel with per-day figures. A type of 1 labels them as today's values,
	 * while 2 and 3 label them as averages. A day count of 0 returns at once, before any division.
	 * Example: 12000 steps over 3 days with a 0.7 m step gives 8400 m, which is 2800 m per day, so
	 * "2.8" is shown with the kilometre label, along with 4000 steps.
	 */
	private void RangeSettings(int type, int steps, int day) {
		if (day == 0) {
			return;
		}
		if (type == 1) {
			tv_centerTitle1.setText(R.string.sport_today_km);
			tv_centerTitle2.setText(R.string.sport_today_step);
			tv_centerTitle3.setText(R.string.sport_today_kilocalorie);
		} else {
			tv_centerTitle1.setText(R.string.average_sport_step_mileage);
			tv_centerTitle2.setText(R.string.average_sport_step_count);
			tv_centerTitle3.setText(R.string.average_sport_step_time);
		}
		float oneStepWidth = (float) Utils.getStepWidthByHeight(UserDefaults
				.getUserDefault().getUserHeight());
		float distance = oneStepWidth * steps;
		BigDecimal big;
		// The unit is chosen from the per-day distance. Example: 600 m per day stays in metres and
		// shows "600.0".
		if ((distance / day) >= 1000.0F) {
			// setScale rounds half up to one decimal place, and movePointRight(0) leaves the value
			// as it is.
			big = new BigDecimal(distance / 1000.0f / day).setScale(1,
					BigDecimal.ROUND_HALF_UP).movePointRight(0);
			if (type == 1) {
				mTitleTv.setText(getString(R.string.sport_today_km));
			} else {
				mTitleTv
						.setText(getString(R.string.average_sport_step_mileage));
			}
		} else {
			big = new BigDecimal(distance / day).setScale(1,
					BigDecimal.ROUND_HALF_UP).movePointRight(0);
			if (type == 1) {
				mTitleTv.setText(getString(R.string.sport_today_m));
			} else {
				mTitleTv.setText(getString(R.string.average_sport_step_mileage_m));
			}
		}
		tv_centerText1.setText(big + "");
		// Integer division truncates: 10 steps over 3 days shows 3. The calories below are
		// computed from that truncated count.
		tv_centerText2.setText(String.valueOf(steps / day));
		big = new BigDecimal(Utils.getCalorieByWeightAndStep(UserDefaults
				.getUserDefault().getUserWeight(), steps / day))
				.setScale(1, BigDecimal.ROUND_HALF_UP).movePointRight(0);
		tv_centerText4.setText(big + "");
	}

	private void setTime() {
		tv_timeText.setText(SimpleDateUtils.getDateString(selectDate));
	}

	/**
	 * Moves selectDate one day forward or back and refreshes the time label. Any result after the
	 * current moment is refused. Because selectDate keeps its time of day, going forward from
	 * yesterday at 18:00 when it is 09:00 now lands on today at 18:00, which is refused.
	 */
	private void changeTime(TimeType timeType) {
		int timeValue = 0;
		switch (timeType) {
		case Forward:
			timeValue = 1;
			break;

		case Backward:
			timeValue = -1;
			break;
		}
		calendar.setTime(selectDate);
		calendar.add(Calendar.DAY_OF_YEAR, timeValue);
		if (new Date().before(calendar.getTime())) {

		} else {
			selectDate = calendar.getTime();
			setTime();
		}

	}

	private enum DataType {
		STEP, SLEEP
	}

	private enum TimeType {
		Forward, Backward
	}

	/**
	 * The unchecked cast only takes effect where the result is assigned, so asking for the wrong
	 * view type throws ClassCastException at that point.
	 */
	@SuppressWarnings("unchecked")
	public <T> T $(int viewID) {
		View v = findViewById(viewID);
		return (T) v;
	}

	@Override
	public void onSmartSelect(View smartHomeAdView, int steps, int day) {
		int position = (Integer) smartHomeAdView.getTag();
		switch (position) {
		case 1:
			RangeSettings(1, steps, day);

			break;
		case 2:
			RangeSettings(2, steps, day);
			break;
		case 3:
			RangeSettings(3, steps, day);
			break;
		}
	}
}
