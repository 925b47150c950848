/*
 * Shows and edits the user's daily step goal and sitting-reminder interval, both kept in
 * UserDefaults, and can wipe the stored sport data for the current device. Tapping a row fills the
 * shared dialogList with that target's choices, opens a wheel dialog, and tags the wheel with
 * STEP_ID or SIT_ID. The shared confirm click reads that tag to decide which value to parse, show
 * and save. When a BleService is bound through serviceConnected, saved values are also pushed to
 * the watch. Otherwise bleService is null and every send is skipped.
 */
package com.tallerix.zs;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tallerix.w05.bean.Data;
import com.tallerix.w05.utils.Devices;
import com.tallerix.w05.utils.L;
import com.tallerix.w05.view.CustomDialog;
import com.tallerix.w05.wheel.WheelView;
import com.tallerix.w05.wheel.adapters.ArrayWheelAdapter;
import com.prireto.p0063.R;
import com.prireto.w07.p0063.db.DBUtils;
import com.prireto.w07.p0063.db.UserDefaults;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 运动设置页面
 */
public class SportSettingActivity extends BaseBleServiceActivity implements View.OnClickListener {
	// WheelView的id值，用于区分当前的选择框
	public static final int STEP_ID = 111;
	/**
	 * Set as the wheel's view id when the sit dialog opens, so the shared confirm handler saves
	 * the chosen value as the sitting interval.
	 */
	public static final int SIT_ID = 112;
	public static final int SLEEP_ID = 113;

	/**
	 * Set in serviceConnected and cleared in serviceDisconnected, so each use first checks it for
	 * null.
	 */
	private BleService bleService;
	private Dialog clearDialog;

	/**
	 * Replaced each time a select dialog opens; the confirm and cancel handlers act on the most
	 * recently built dialog and wheel.
	 */
	private CustomDialog selectDialog;
	private WheelView dialogWheelView;
	private ImageView powerImage;
	private TextView tv_power;

	private Handler handler;
	private TextView tv_time, tv_target;
	private TextView bleText;

	private TextView versionText;
	private TextView fwVersionText;
	private ImageView fwUpdateImage;
	private TextView tv_updata;
	private TextView tv_start;
	private TextView tv_stop;

	private LinearLayout rl_sport_target;
	private LinearLayout rl_sport_clean;
	private LinearLayout rl_sport_time;
	private RelativeLayout rl_sport_notifly;
	private RelativeLayout back;
	/**
	 * Filled in the step-target branch of onClick and passed on to Data.setSportRatio; being
	 * static, the last value is shared by every instance.
	 */
	public static BigDecimal bd;

	private RelativeLayout phone_notifly_filter_end;
	private RelativeLayout phone_notifly_filter_start;
	private Date filterStartTime;
	private Date filterEndTime;
	private TextView filterStartText;
	private TextView filterEndText;
	private View filterContentView;
	private ImageView filterImage,filterImage2;
	private ImageView TimeImage;
	/**
	 * These cached copies of the stored targets preselect the wheels; confirm rewrites both the
	 * cache and the stored value.
	 */
	private int sitTarget;
	private int sleepTarget;
	private int stepTarget;
	private Calendar calendar;

	private SystemSetReceiver systemSetReceiver;
	/**
	 * Backing list for whichever wheel dialog is open; it is cleared and refilled on each open,
	 * and confirm parses the chosen entry back to int, so entries must stay numeric strings.
	 */
	private List<String> dialogList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sport_setting);
		// Lets the layout draw under the status bar.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		initView();
	}

	private final int BLE_CONN = 123;
	private final int BLE_DIS_CONN = 124;
	private final int BLE_POWER = 125;
	private final int BLE_OTA_UPDATE_STATE = 126;

	/**
	 * Binds the views, loads the stored targets into the labels, picks the reminder icon,
	 * registers the receiver, and hides the reminder row on devices without a clock.
	 */
	private void initView() {

		TextView titleText = (TextView) findViewById(R.id.title_text);
		titleText.setText(R.string.sport_setting_title);

		ImageView leftBtn = (ImageView) findViewById(R.id.title_btn_left);
		// The title's left button is hidden; leaving the page goes through the back RelativeLayout
		// instead.
		leftBtn.setVisibility(View.GONE);
		leftBtn.setImageResource(R.drawable.back_white);
		leftBtn.setOnClickListener(this);

		findViewById(R.id.title_btn_right).setVisibility(View.GONE);
		back = (RelativeLayout) findViewById(R.id.back);
		back.setOnClickListener(this);

		filterContentView = findViewById(R.id.phone_notifly_filter_content);
		filterImage = (ImageView) findViewById(R.id.phone_notifly_filter_image);
		filterImage2 = (ImageView) findViewById(R.id.phone_notifly_filter_image2);
		tv_time = (TextView) findViewById(R.id.sport_notifly_time);
		tv_target = (TextView) findViewById(R.id.sport_notifly_target);

		rl_sport_notifly = (RelativeLayout) findViewById(R.id.rl_sport_notifly);
		rl_sport_notifly.setOnClickListener(this);
		rl_sport_target = (LinearLayout) findViewById(R.id.rl_sport_target);
		rl_sport_target.setOnClickListener(this);
		rl_sport_clean = (LinearLayout) findViewById(R.id.rl_sport_clean);
		rl_sport_clean.setOnClickListener(this);
		// 读取用户sp中的相关信息
		tv_target.setText((stepTarget = UserDefaults.getUserDefault().getStepTarget()) + getString(R.string.sport_target_step_company));
		tv_time.setText((sitTarget = UserDefaults.getUserDefault().getSitTarget()) + getString(R.string.sport_target_sit_company));
		calendar = Calendar.getInstance();
		// filterImage shows only when the label equals the sport_target_sit_company_orz string and
		// the interval is 0. Any other label shows filterImage2. A matching label with a nonzero
		// sitTarget leaves both icons as the layout set them.
		if (tv_time.getText().toString().equals(getString(R.string.sport_target_sit_company_orz))) {

			if (sitTarget == 0) {
				filterImage.setVisibility(View.VISIBLE);
				filterImage2.setVisibility(View.GONE);

			}
		} else {
			filterImage.setVisibility(View.GONE);
			filterImage2.setVisibility(View.VISIBLE);

		}

		// Registered here and unregistered in onDestroy, so the pair stays balanced over the
		// activity's life.
		systemSetReceiver = new SystemSetReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("SEDENTARY_REMIND");
		registerReceiver(systemSetReceiver, filter);
		if (Devices.haveNoClock()) {
			rl_sport_notifly.setVisibility(View.GONE);
		} else {
			rl_sport_notifly.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		// This compares only the first character of the label with the first character of the orz
		// string, unlike the full-string checks elsewhere. A mismatch shows filterImage2; a match
		// with sitTarget 0 shows filterImage.
		if (!tv_time.getText().toString().substring(0, 1).equals(getString(R.string.sport_target_sit_company_orz).substring(0, 1))) {
			filterImage.setVisibility(View.GONE);
			filterImage2.setVisibility(View.VISIBLE);
		} else if (sitTarget == 0) {
			filterImage.setVisibility(View.VISIBLE);
			filterImage2.setVisibility(View.GONE);
		}

		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			SportSettingActivity.this.finish();
			break;

		case R.id.rl_sport_notifly:
			dialogList.clear();
			// Sitting intervals run from 0 to 120 in steps of 5, giving 25 entries.
			for (int i = 0; i <= 120; i += 5) {
				dialogList.add(String.valueOf(i));
			}

			selectDialog = new CustomDialog(this, 200, 200, R.layout.dialog_select, R.style.Theme_dialog, Gravity.BOTTOM);
			dialogWheelView = (WheelView) selectDialog.findViewById(R.id.dialog_select_wheel);
			dialogWheelView.setViewAdapter(new ArrayWheelAdapter<Object>(this, dialogList.toArray()));
			// Preselects the stored interval; for example, sitTarget 30 is the string "30" at
			// index 6.
			dialogWheelView.setCurrentItem(dialogList.indexOf(String.valueOf(sitTarget)));
			dialogWheelView.setVisibleItems(7);

			selectDialog.findViewById(R.id.dialog_select_cancel).setOnClickListener(this);
			selectDialog.findViewById(R.id.dialog_select_confrim).setOnClickListener(this);

			TextView dialogtitile = (TextView) selectDialog.findViewById(R.id.dialog_select_title);
			dialogtitile.setText(this.getString(R.string.sport_target_set));
			// Tags the wheel so the confirm branch knows this dialog edits the sitting interval.
			dialogWheelView.setId(SIT_ID);
			dialogWheelView.setCurrentItem(dialogList.indexOf(sitTarget));
			selectDialog.show();

			// The icons follow the current label as the dialog opens, before any new value is
			// chosen.
			if (!tv_time.getText().toString().equals(getString(R.string.sport_target_sit_company_orz))) {
				filterImage.setVisibility(View.GONE);
				filterImage2.setVisibility(View.VISIBLE);
				L.i("--------------", "打开了久坐提醒开关");
			} else {
				if (sitTarget == 0) {
					filterImage.setVisibility(View.VISIBLE);
					filterImage2.setVisibility(View.GONE);
				}
			}

			break;

		case R.id.rl_sport_clean:
			clearDialog = new Dialog(this, R.style.Theme_dialog);
			clearDialog.setContentView(R.layout.dialog_notifly);
			TextView clearText = (TextView) clearDialog.findViewById(R.id.dialog_notifly_text);
			clearText.setText(R.string.sport_target_clear_confrim);
			clearDialog.findViewById(R.id.dialog_notifly_confrim1).setOnClickListener(this);
			clearDialog.findViewById(R.id.dialog_notifly_cancel).setOnClickListener(this);

			// A window alpha of 0.8 leaves the whole prompt slightly see-through.
			Window window = clearDialog.getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			lp.alpha = 0.8f;
			window.setAttributes(lp);
			clearDialog.show();

			break;

		case R.id.rl_sport_target:
			dialogList.clear();
			// Step goals run from 500 to 30000 in steps of 500, giving 60 entries; for example,
			// 10000 sits at index 19.
			for (int i = 500; i <= 30000; i += 500) {
				dialogList.add(String.valueOf(i));
			}
			selectDialog = new CustomDialog(this, 200, 200, R.layout.dialog_select, R.style.Theme_dialog, Gravity.BOTTOM);
			dialogWheelView = (WheelView) selectDialog.findViewById(R.id.dialog_select_wheel);
			dialogWheelView.setViewAdapter(new ArrayWheelAdapter<Object>(this, dialogList.toArray()));
			dialogWheelView.setCurrentItem(dialogList.indexOf(String.valueOf(stepTarget)));
			dialogWheelView.setVisibleItems(7);

			selectDialog.findViewById(R.id.dialog_select_cancel).setOnClickListener(this);
			selectDialog.findViewById(R.id.dialog_select_confrim).setOnClickListener(this);

			TextView dialogtitle2 = (TextView) selectDialog.findViewById(R.id.dialog_select_title);
			dialogtitle2.setText(this.getString(R.string.sport_target_step));
			dialogWheelView.setId(STEP_ID);
			dialogWheelView.setCurrentItem(dialogList.indexOf(stepTarget));
			selectDialog.show();
			bd = new BigDecimal(dialogList.indexOf(stepTarget));

			// Rounds to two decimal places, half-up; the result then reaches a float through its
			// string form.
			bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);

			if (bd != null) {

				Data.setSportRatio(Float.parseFloat(bd + ""));

			}
			L.i("sport所占百分比---------->" + bd);

			break;
		// On confirming the clear, this plays a shake, deletes the device's sport rows on a worker
		// thread, broadcasts BLE_UPLOAD_SUCCEE_ACTION so other pages reload, and asks the watch to
		// clear as well.
		case R.id.dialog_notifly_confrim1:
			clearDialog.dismiss();
			ImageView clearImage3 = (ImageView) findViewById(R.id.main_3_left_weight_image1);
			// Moves from x 0.5 to 50 pixels with y fixed at 1. With 3 reverse repeats at 500 ms
			// each, it runs four passes, about 2 seconds.
			TranslateAnimation translateAnimation1 = new TranslateAnimation(0.5f, 50, 1, 1);
			translateAnimation1.setRepeatCount(3);
			translateAnimation1.setRepeatMode(TranslateAnimation.REVERSE);
			findViewById(R.id.main_3_left_weight_image1).startAnimation(translateAnimation1);
			translateAnimation1.setDuration(500);
			clearImage3.setAnimation(translateAnimation1);
			translateAnimation1.start();
			final DBUtils dbUtils = new DBUtils(this);
			// 清空当前设备的运动数据
			new Thread() {
				public void run() {
					dbUtils.sportsDBUtils.toClearAllData(UserDefaults.getUserDefault().getBeforeDeviceUUID());
				};
			}.start();
			// 发送广播让相应页面更新数据
			Intent intent = new Intent("BLE_UPLOAD_SUCCEE_ACTION");
			sendBroadcast(intent);

			Toast.makeText(this, R.string.sport_setting_clean_win, Toast.LENGTH_SHORT).show();
			if (bleService != null) {
				bleService.toClearSportDate();
			}
			break;
		case R.id.dialog_notifly_cancel:
			clearDialog.dismiss();
			break;
		// Dismisses first, then reads the wheel id set when the dialog opened to choose which
		// target to save.
		case R.id.dialog_select_confrim:
			selectDialog.dismiss();

			int wheelId = dialogWheelView.getId();
			switch (wheelId) {
			case STEP_ID:
				// The wheel index maps back through dialogList; for example, index 19 of the step
				// list parses to 10000.
				stepTarget = Integer.parseInt(dialogList.get(dialogWheelView.getCurrentItem()));
				tv_target.setText(stepTarget + getString(R.string.sport_target_step_company));
				UserDefaults.getUserDefault().setStepTarget(stepTarget);

				Toast.makeText(SportSettingActivity.this, getString(R.string.sport_target_succee), Toast.LENGTH_SHORT).show();
				if (bleService != null) {
					// After the step goal, the stored sit settings are sent to the watch again as
					// well.
					bleService.bleUtils.sendObjective(stepTarget);
					bleService.setSitToWatch(UserDefaults.getUserDefault().getSitType(), UserDefaults.getUserDefault().getSitTarget());
				}
				// RESULT_OK tells the caller that a target changed.
				SportSettingActivity.this.setResult(RESULT_OK);
				break;
			case SIT_ID:
				sitTarget = Integer.parseInt(dialogList.get(dialogWheelView.getCurrentItem()));
				tv_time.setText(sitTarget + getString(R.string.sport_target_sit_company));
				UserDefaults.getUserDefault().setSitTarget(sitTarget);
				if (!tv_time.getText().toString().equals(getString(R.string.sport_target_sit_company_orz))) {
					filterImage.setVisibility(View.GONE);
					filterImage2.setVisibility(View.VISIBLE);
					L.i("--------------", "打开了久坐提醒开关");
				} else {
					if (sitTarget == 0) {
						filterImage.setVisibility(View.VISIBLE);
						filterImage2.setVisibility(View.GONE);
					}
				}

				Toast.makeText(SportSettingActivity.this, getString(R.string.sport_target_succee), Toast.LENGTH_SHORT).show();
				// 之后是通知蓝牙
				if (bleService != null) {
					bleService.bleUtils.sendSedentaryRemind();
					// With the filter-notify flag on, the watch gets type true with interval 0
					// instead of the stored sit values.
					if (UserDefaults.getUserDefault().getIsFilterNotifly()) {
						bleService.setSitToWatch(true, 0);
					} else {
						bleService.setSitToWatch(UserDefaults.getUserDefault().getSitType(), UserDefaults.getUserDefault().getSitTarget());
					}
				}
				SportSettingActivity.this.setResult(RESULT_OK);
				break;

			default:
				break;
			}

			break;
		case R.id.dialog_select_cancel:
			selectDialog.dismiss();
			break;

		}
	}

	@Override
	public void serviceConnected(BleService service) {
		this.bleService = service;
		if (this.bleService != null) {
			if (this.bleService.isBleStateConn()) {
				bleService.bleUtils.sendSedentaryRemind();
			}
		}
	}

	@Override
	public void serviceDisconnected() {
		bleService = null;
	}
	/**
	 * Refreshes the sitting label when a "SEDENTARY_REMIND" broadcast arrives.
	 */
	private class SystemSetReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("SEDENTARY_REMIND".equals(action)) {
				intent.getIntExtra("SEDENTARY_REMIND", UserDefaults.getUserDefault().getSitTarget());
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// Reloads sitTarget from UserDefaults, not from the intent, and posts the
						// label update to the UI thread.
						tv_time.setText((sitTarget = UserDefaults.getUserDefault().getSitTarget()) + getString(R.string.sport_target_sit_company));
						
					}
				});
				

			}
		}

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in initView.
		unregisterReceiver(systemSetReceiver);
	}
}
