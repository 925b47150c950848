/*
 * Lets the user edit activity targets (steps, sleep, a sit interval and its start/end window) plus
 * the sport mode and sit flags, and writes them to UserDefaults only when the save text is tapped.
 * onCreate loads the stored values into fields and labels. onClick handles every tap, opening a
 * bottom wheel dialog or a time picker that writes back into those fields. The three wheel dialogs
 * share dialogList, dialogWheelView and selectDialog, so the confirm branch reads the wheel's id
 * to know which target to update. A BleService, tracked through the connect callbacks, is used to
 * clear watch data and send sit settings when it is present.
 */
package com.tallerix.zs;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.tallerix.w05.utils.SimpleDateUtils;
import com.tallerix.w05.view.CustomDialog;
import com.tallerix.w05.wheel.WheelView;
import com.tallerix.w05.wheel.adapters.ArrayWheelAdapter;
import com.prireto.p0063.R;
import com.prireto.w07.p0063.db.DBUtils;
import com.prireto.w07.p0063.db.UserDefaults;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SportTargetActivity extends BaseBleServiceActivity implements
		OnClickListener {
	public static final String RESULT = "RESULT";
	public static final String REQUEST_CODE = "REQUEST_CODE";
	public static final String PICKER_SELECT = "PICKER_SELECT";
	/**
	 * Set onto the shared wheel view with setId when a selection dialog opens, so the confirm
	 * branch can tell which of the three targets the wheel's current item belongs to.
	 */
	public static final int STEP_ID = 111;
	public static final int SIT_ID = 112;
	public static final int SLEEP_ID = 113;

	private ImageView leftImage;
	private TextView titleView;

	private TextView stepText;
	private TextView sleepText;
	private TextView sitTimeText;
	private TextView sitStartText;
	private TextView sitEndText;
	private ImageView sitType;
	/**
	 * Working copies of the sit window. The pickers keep start strictly before end, and these
	 * values reach UserDefaults only on save.
	 */
	private Date sitStartTime;
	private Date sitEndTime;
	private Calendar calendar;
	/**
	 * Working values shown in the labels; the wheel dialogs change them and only the save tap
	 * writes them back.
	 */
	private int sitTarget;
	private int stepTarget;
	private int sleepTarget;

	private ImageView modeTypeImage;
	/**
	 * Mirrors the selected state of both mode images; onClick toggles it and save stores it as the
	 * sport type.
	 */
	private boolean sportMode;
	private ImageView modeImage;

	/**
	 * Null until serviceConnected and again after serviceDisconnected, so each use checks it
	 * first.
	 */
	private BleService bleService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sport_target);

		findViewById(R.id.sport_target_title).setBackgroundColor(
				getResources().getColor(R.color.bg_blue));
		findViewById(R.id.title_btn_right).setVisibility(View.GONE);
		TextView textView = (TextView) findViewById(R.id.title_btn_right_text);
		textView.setText(R.string.btn_save);
		textView.setOnClickListener(this);
		textView.setVisibility(View.VISIBLE);

		leftImage = (ImageView) findViewById(R.id.title_btn_left);
		leftImage.setOnClickListener(this);
		leftImage.setImageResource(R.drawable.back_white);
		titleView = (TextView) findViewById(R.id.title_text);
		titleView.setText(R.string.sport_target_title);

		findViewById(R.id.sport_target_mode_type).setOnClickListener(this);
		findViewById(R.id.sport_target_step).setOnClickListener(this);
		findViewById(R.id.sport_target_sleep).setOnClickListener(this);
		findViewById(R.id.sport_target_sit_start).setOnClickListener(this);
		findViewById(R.id.sport_target_sit_end).setOnClickListener(this);
		findViewById(R.id.sport_target_sit_time).setOnClickListener(this);

		findViewById(R.id.sport_target_clear_all).setOnClickListener(this);
		modeImage = (ImageView) findViewById(R.id.sport_target_mode);
		// Both mode images start from the stored sport type so they show the same state.
		sportMode = UserDefaults.getUserDefault().getSportType();
		modeImage.setSelected(sportMode);
		modeTypeImage = (ImageView) findViewById(R.id.sport_target_mode_type);
		modeTypeImage.setOnClickListener(this);
		modeTypeImage.setSelected(sportMode);

		stepText = (TextView) findViewById(R.id.sport_target_step_text);
		sleepText = (TextView) findViewById(R.id.sport_target_sleep_text);

		sitStartText = (TextView) findViewById(R.id.sport_target_sit_start_text);
		sitEndText = (TextView) findViewById(R.id.sport_target_sit_end_text);
		sitTimeText = (TextView) findViewById(R.id.sport_target_sit_time_text);
		sitType = (ImageView) findViewById(R.id.sport_target_sit_mode_type);
		sitType.setOnClickListener(this);
		sitType.setSelected(UserDefaults.getUserDefault().getSitType());

		// The assignment inside the expression loads the field and builds the label in one step,
		// e.g. a stored 8000 becomes "8000" followed by the unit string.
		stepText.setText((stepTarget = UserDefaults.getUserDefault()
				.getStepTarget())
				+ getString(R.string.sport_target_step_company));
		sleepText.setText((sleepTarget = UserDefaults.getUserDefault()
				.getSleepTarget())
				+ getString(R.string.sport_target_sleep_company));

		// Reused by both time pickers as scratch space for editing hour and minute.
		calendar = Calendar.getInstance();
		// If reading the start time throws, the end time and sit target are skipped too, leaving
		// sitEndTime null and sitTarget at 0.
		try {
			sitStartText.setText(SimpleDateUtils
					.getHMString(sitStartTime = UserDefaults.getUserDefault()
							.getSitStartTime()));
			sitEndText.setText(SimpleDateUtils.getHMString(sitEndTime = UserDefaults
					.getUserDefault().getSitEndTime()));
			sitTimeText.setText((sitTarget = UserDefaults.getUserDefault()
					.getSitTarget())
					+ getString(R.string.sport_target_sit_company));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void serviceConnected(BleService mService) {
		// Kept for the clear-all and save branches, which use it only while it is non-null.
		this.bleService = mService;
	}

	@Override
	public void serviceDisconnected() {
		bleService = null;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Same slide-back transition as the other exits; no result is set here.
		overridePendingTransition(R.anim.activity_back_in,
				R.anim.activity_back);
	}

	/**
	 * Shared by the three wheel dialogs. Each opening rebuilds the list, and the confirm branch
	 * maps the wheel index back through it, so it must not change while a dialog is up.
	 */
	private List<String> dialogList = new ArrayList<String>();
	private WheelView dialogWheelView;
	private CustomDialog selectDialog;
	private Dialog clearDialog;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sport_target_mode_type:
			// The new mode is the inverse of the current image state, then copied to the second
			// image to keep both in step.
			modeImage.setSelected(sportMode = !modeImage.isSelected());
			modeTypeImage.setSelected(sportMode);
			break;
		case R.id.sport_target_step:
			dialogList.clear();
			// Builds 60 choices, 500 to 30000 in steps of 500; index 3 is "2000".
			for (int i = 500; i <= 30000; i += 500) {
				dialogList.add(String.valueOf(i));
			}
			selectDialog = new CustomDialog(SportTargetActivity.this, 200, 200,
					R.layout.dialog_select, R.style.Theme_dialog, Gravity.BOTTOM);
			dialogWheelView = (WheelView) selectDialog
					.findViewById(R.id.dialog_select_wheel);
			dialogWheelView.setViewAdapter(new ArrayWheelAdapter<Object>(
					SportTargetActivity.this, dialogList.toArray()));
			// The stored target is matched as a string; a value not in the list, such as 750,
			// gives -1.
			dialogWheelView.setCurrentItem(dialogList.indexOf(String
					.valueOf(stepTarget)));
			dialogWheelView.setVisibleItems(7);
			selectDialog.findViewById(R.id.dialog_select_cancel)
					.setOnClickListener(this);
			selectDialog.findViewById(R.id.dialog_select_confrim)
					.setOnClickListener(this);
			TextView dialogTitle = (TextView) selectDialog
					.findViewById(R.id.dialog_select_title);
			dialogTitle.setText(getString(R.string.sport_target_step));

			// Marks the wheel so the confirm branch parses its choice into stepTarget.
			dialogWheelView.setId(STEP_ID);

			dialogWheelView.setCurrentItem(dialogList.indexOf(stepTarget));
			selectDialog.show();
			break;
		case R.id.sport_target_sleep:
			dialogList.clear();
			// Builds 24 choices from 1 to 24; index 7 is "8".
			for (int i = 1; i <= 24; i++) {
				dialogList.add(String.valueOf(i));
			}
			selectDialog = new CustomDialog(SportTargetActivity.this, 200, 200,
					R.layout.dialog_select, R.style.Theme_dialog, Gravity.BOTTOM);
			dialogWheelView = (WheelView) selectDialog
					.findViewById(R.id.dialog_select_wheel);
			dialogWheelView.setViewAdapter(new ArrayWheelAdapter<Object>(
					SportTargetActivity.this, dialogList.toArray()));
			dialogWheelView.setCurrentItem(dialogList.indexOf(String
					.valueOf(sleepTarget)));
			dialogWheelView.setVisibleItems(7);
			selectDialog.findViewById(R.id.dialog_select_cancel)
					.setOnClickListener(this);
			selectDialog.findViewById(R.id.dialog_select_confrim)
					.setOnClickListener(this);

			dialogTitle = (TextView) selectDialog
					.findViewById(R.id.dialog_select_title);
			dialogTitle.setText(getString(R.string.sport_target_sleep));
			dialogWheelView.setId(SLEEP_ID);
			dialogWheelView.setCurrentItem(dialogList.indexOf(sleepTarget));
			selectDialog.show();
			break;
		case R.id.sport_target_sit_mode_type:
			sitType.setSelected(!sitType.isSelected());
			break;
		case R.id.sport_target_sit_start:
			// Starting from the current start time keeps its date part; only hour and minute are
			// replaced.
			calendar.setTime(sitStartTime);
			new TimePickerDialog(SportTargetActivity.this, TimePickerDialog.THEME_HOLO_LIGHT,
					new OnTimeSetListener() {

						@Override
						public void onTimeSet(TimePicker view, int hourOfDay,
								int minute) {
							calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
							calendar.set(Calendar.MINUTE, minute);
							// A time not before the current end is dropped without notice: with
							// end 18:00, picking 19:00 leaves start unchanged.
							if (calendar.getTime().before(sitEndTime)) {
								sitStartTime = calendar.getTime();
								sitStartText.setText(SimpleDateUtils
										.getHMString(sitStartTime));
							}
						}
					}, calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE), true).show();
			break;
		case R.id.sport_target_sit_end:
			calendar.setTime(sitEndTime);
			new TimePickerDialog(SportTargetActivity.this, TimePickerDialog.THEME_HOLO_LIGHT,
					new OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay,
								int minute) {
							calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
							calendar.set(Calendar.MINUTE, minute);
							// Mirror of the start check: the end must fall after the start, so
							// with start 09:00, picking 08:30 is ignored.
							if (calendar.getTime().after(sitStartTime)) {
								sitEndTime = calendar.getTime();
								sitEndText.setText(SimpleDateUtils
										.getHMString(sitEndTime));
							}
						}
					}, calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE), true).show();
			break;
		case R.id.sport_target_sit_time:
			dialogList.clear();
			// Builds 24 choices, 5 to 120 in steps of 5; index 0 is "5".
			for (int i = 5; i <= 120; i += 5) {
				dialogList.add(String.valueOf(i));
			}
			selectDialog = new CustomDialog(SportTargetActivity.this, 200, 200,
					R.layout.dialog_select, R.style.Theme_dialog, Gravity.BOTTOM);
			dialogWheelView = (WheelView) selectDialog
					.findViewById(R.id.dialog_select_wheel);
			dialogWheelView.setViewAdapter(new ArrayWheelAdapter<Object>(
					SportTargetActivity.this, dialogList.toArray()));
			dialogWheelView.setCurrentItem(dialogList.indexOf(String
					.valueOf(sitTarget)));
			dialogWheelView.setVisibleItems(7);
			selectDialog.findViewById(R.id.dialog_select_cancel)
					.setOnClickListener(this);
			selectDialog.findViewById(R.id.dialog_select_confrim)
					.setOnClickListener(this);

			dialogTitle = (TextView) selectDialog
					.findViewById(R.id.dialog_select_title);
			dialogTitle.setText(getString(R.string.sport_target_set));
			dialogWheelView.setId(SIT_ID);
			dialogWheelView.setCurrentItem(dialogList.indexOf(sitTarget));
			selectDialog.show();
			break;
		case R.id.sport_target_clear_all:
			// Confirmation dialog whose two buttons route back into this same onClick.
			clearDialog = new Dialog(this, R.style.Theme_dialog);
			clearDialog.setContentView(R.layout.dialog_notifly);
			TextView textView = (TextView) clearDialog
					.findViewById(R.id.dialog_notifly_text);
			textView.setText(R.string.sport_target_clear_confrim);
			clearDialog.findViewById(R.id.dialog_notifly_confrim1)
					.setOnClickListener(this);
			clearDialog.findViewById(R.id.dialog_notifly_cancel)
					.setOnClickListener(this);
			clearDialog.show();
			break;
		case R.id.dialog_notifly_cancel:
			clearDialog.dismiss();
			break;
		case R.id.dialog_notifly_confrim1:
			clearDialog.dismiss();
			// Spins the clear icon two full turns about its centre over 3000 ms as feedback while
			// clearing runs.
			RotateAnimation rotateAnimation = new RotateAnimation(0, 720,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			rotateAnimation.setDuration(3000);
			findViewById(R.id.sport_target_clear_left).startAnimation(
					rotateAnimation);

			// 线程清除数据库所有数据
			final DBUtils dbUtils = new DBUtils(this);
			new Thread() {
				@Override
				public void run() {
					dbUtils.sportsDBUtils
							.toClearAllData(UserDefaults.getUserDefault()
									.getBeforeDeviceUUID());
				}
			}.start();

			// 已连接时清除手表数据
			if (bleService != null && bleService.isBleDiscoverServices()) {
				bleService.toClearAllData();
			}

			// Sent right after the thread starts, without waiting for it to finish.
			Intent intent = new Intent("BLE_UPLOAD_SUCCEE_ACTION");
			this.sendBroadcast(intent);
			break;
		case R.id.dialog_select_cancel:
			selectDialog.dismiss();
			break;
		case R.id.dialog_select_confrim:
			selectDialog.dismiss();
			// The id set when the dialog opened decides which target receives the choice, and the
			// item index is converted back through dialogList, e.g. index 3 of the step list gives
			// 2000.
			switch (dialogWheelView.getId()) {
			case STEP_ID:
				stepTarget = Integer.parseInt(dialogList.get(dialogWheelView
						.getCurrentItem()));
				stepText.setText(stepTarget
						+ getString(R.string.sport_target_step_company));
				break;
			case SIT_ID:
				sitTarget = Integer.parseInt(dialogList.get(dialogWheelView
						.getCurrentItem()));
				sitTimeText.setText(sitTarget
						+ getString(R.string.sport_target_sit_company));
				break;
			case SLEEP_ID:
				sleepTarget = Integer.parseInt(dialogList.get(dialogWheelView
						.getCurrentItem()));
				sleepText.setText(sleepTarget
						+ getString(R.string.sport_target_sleep_company));
				break;

			default:
				break;
			}
			break;
		case R.id.title_btn_right_text:
			// Only here do the working values reach UserDefaults; leaving by back or by the left
			// button discards them.
			UserDefaults.getUserDefault().setSitType(sitType.isSelected());
			UserDefaults.getUserDefault().setSportType(sportMode);
			UserDefaults.getUserDefault().setStepTarget(stepTarget);
			UserDefaults.getUserDefault().setSleepTarget(sleepTarget);
			UserDefaults.getUserDefault().setSitStartTime(sitStartTime);
			UserDefaults.getUserDefault().setSitEndTime(sitEndTime);
			UserDefaults.getUserDefault().setSitTarget(sitTarget);
			Toast.makeText(this, getString(R.string.sport_target_succee),
					Toast.LENGTH_SHORT).show();
			// Sent only if the service is bound by now, else by the settings the service sends when
			// the watch next connects; the values are read back from UserDefaults right
			// after being stored, so the watch gets what was just saved.
			if (bleService != null) {
				bleService.setSitToWatch(UserDefaults.getUserDefault()
						.getSitType(), UserDefaults.getUserDefault().getSitTarget());
			}
			// RESULT_OK tells the caller the targets were saved; the other exits leave the
			// activity's default canceled result.
			setResult(Activity.RESULT_OK);
			finish();
			overridePendingTransition(R.anim.activity_back_in,
					R.anim.activity_back);
			break;
		case R.id.title_btn_left:
			// Closes without saving any edits.
			finish();
			overridePendingTransition(R.anim.activity_back_in,
					R.anim.activity_back);
			break;
		}
	}
}
