/*
 * Edits one alarm event chosen by the ALARM_INDEX extra: on/off and repeat toggles, a time picked
 * in a 24-hour TimePickerDialog, and seven check boxes packed into a repeat bit mask. Toggle and
 * time changes go straight into alarmBean, but nothing is stored until rl_back is tapped. That tap
 * builds the mask, writes the bean to AlarmEventPlan, sets RESULT_OK and sends it to the watch
 * through BleService. If the service has not bound yet, savedBeforeBind records the save and
 * serviceConnected repeats it.
 */
package com.tallerix.zs;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.prireto.p0063.R;
import com.prireto.w07.p0063.db.AlarmEventPlan;
import com.prireto.w07.p0063.db.AlarmEventPlan.AlarmEventBean;

public class AlarmEventDetailActivity extends BaseBleServiceActivity implements OnClickListener {
	/**
	 * The selected state of these two views mirrors the bean's open and repeat flags.
	 */
	private View openTypeView;
	private View repeatTypeView;
	private CheckBox cb_checkBox1;
	private CheckBox cb_checkBox2;
	private CheckBox cb_checkBox3;
	private CheckBox cb_checkBox4;
	private CheckBox cb_checkBox5;
	private CheckBox cb_checkBox6;
	private CheckBox cb_checkBox7;

	private AlarmEventPlan alarmPlan;
	private TextView tv_timeText;
	private AlarmEventBean alarmBean;
	private View contentView;
	private int alarmIndex;
	private RelativeLayout rl_back;
	private BleService bleService;
	/**
	 * Set when a save happens while there is no service; serviceConnected then repeats the rl_back
	 * click, which reads the check boxes again, so edits made in the meantime are saved too.
	 */
	private boolean savedBeforeBind;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm_detail);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		initView();
	}

	private void initView() {
		alarmPlan = new AlarmEventPlan(this);
		// Defaults to 0 when the extra is missing; the same index is used for loading, saving and
		// sending to the watch.
		alarmIndex = getIntent().getIntExtra(AlarmEventActivity.ALARM_INDEX, 0);
		alarmBean = alarmPlan.getAlarmEventPlan(alarmIndex);
		((TextView) findViewById(R.id.title_text)).setText(R.string.alarm_detail_title);

		final ImageView leftImage = (ImageView) findViewById(R.id.title_btn_left);
		leftImage.setOnClickListener(this);
		leftImage.setVisibility(View.GONE);
		leftImage.setImageResource(R.drawable.back_white);
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		rl_back.setOnClickListener(this);
		findViewById(R.id.title_btn_right).setVisibility(View.GONE);

		final TextView rightText = (TextView) findViewById(R.id.title_btn_right_text);
		rightText.setText(R.string.btn_save);
		rightText.setVisibility(View.GONE);
		rightText.setOnClickListener(this);

		contentView = findViewById(R.id.ll_alarm_detail_content);
		// The day check boxes are shown only while repeat is on.
		contentView.setVisibility(alarmBean.isRepeat() ? View.VISIBLE : View.GONE);

		openTypeView = findViewById(R.id.iv_alarm_detail_open_type);
		repeatTypeView = findViewById(R.id.iv_alarm_detail_repeat_type);
		openTypeView.setOnClickListener(this);
		repeatTypeView.setOnClickListener(this);

		openTypeView.setSelected(alarmBean.isOpenType());
		repeatTypeView.setSelected(alarmBean.isRepeat());

		findViewById(R.id.rl_alarm_detail_time).setOnClickListener(this);

		tv_timeText = (TextView) findViewById(R.id.tv_alarm_detail_time_text);
		setAlarmTime(alarmBean.getAlarmTime());

		findViewById(R.id.ll_alarm_detail_subtitle_1).setOnClickListener(this);
		findViewById(R.id.ll_alarm_detail_subtitle_2).setOnClickListener(this);
		findViewById(R.id.ll_alarm_detail_subtitle_3).setOnClickListener(this);
		findViewById(R.id.ll_alarm_detail_subtitle_4).setOnClickListener(this);
		findViewById(R.id.ll_alarm_detail_subtitle_5).setOnClickListener(this);
		findViewById(R.id.ll_alarm_detail_subtitle_6).setOnClickListener(this);
		findViewById(R.id.ll_alarm_detail_subtitle_7).setOnClickListener(this);

		cb_checkBox1 = (CheckBox) findViewById(R.id.cb_alarm_detail_check_1);
		cb_checkBox2 = (CheckBox) findViewById(R.id.cb_alarm_detail_check_2);
		cb_checkBox3 = (CheckBox) findViewById(R.id.cb_alarm_detail_check_3);
		cb_checkBox4 = (CheckBox) findViewById(R.id.cb_alarm_detail_check_4);
		cb_checkBox5 = (CheckBox) findViewById(R.id.cb_alarm_detail_check_5);
		cb_checkBox6 = (CheckBox) findViewById(R.id.cb_alarm_detail_check_6);
		cb_checkBox7 = (CheckBox) findViewById(R.id.cb_alarm_detail_check_7);
		setRepeatTimeView(alarmBean.getRepeatTime());
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.activity_alpha_high,
				R.anim.activity_top_to_bottom);
	}
	
	@Override
	public void serviceConnected(BleService service) {
		bleService = service;
		// A save tapped before the service bound is sent to the watch, and the screen closed, now.
		if (savedBeforeBind) {
			// Calls onClick directly with rl_back, repeating the whole save: the local write, the
			// result, the send and finish.
			onClick(rl_back);
		}
	}

	@Override
	public void serviceDisconnected() {
		bleService = null;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_alarm_detail_open_type:
			// Flipping the view's selected state and copying it into the bean keeps the two in
			// step; the repeat toggle below works the same way.
			openTypeView.setSelected(!openTypeView.isSelected());
			alarmBean.setOpenType(openTypeView.isSelected());
			break;
		case R.id.rl_alarm_detail_time:
			// alarmTime is minutes since midnight: 545 splits into hour 9 and minute 5 for the
			// picker.
			int hour = alarmBean.getAlarmTime() / 60;
			int min = alarmBean.getAlarmTime() % 60;
			TimePickerDialog pickerDialog = new TimePickerDialog(this,
					AlertDialog.THEME_HOLO_LIGHT,
					new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay,
								int minute) {
							// Stores the picked time back as minutes, e.g. 18:45 gives 18 * 60 +
							// 45 = 1125, and refreshes the label.
							alarmBean.setAlarmTime(hourOfDay * 60 + minute);
							setAlarmTime(alarmBean.getAlarmTime());
						}
					}, hour, min, true);
			pickerDialog.show();
			break;
		case R.id.iv_alarm_detail_repeat_type:
			repeatTypeView.setSelected(!repeatTypeView.isSelected());
			alarmBean.setRepeat(repeatTypeView.isSelected());
			contentView
					.setVisibility(alarmBean.isRepeat() ? View.VISIBLE : View.GONE);
			break;
		case R.id.ll_alarm_detail_subtitle_1:
			cb_checkBox1.setChecked(!cb_checkBox1.isChecked());
			break;
		case R.id.ll_alarm_detail_subtitle_2:
			cb_checkBox2.setChecked(!cb_checkBox2.isChecked());
			break;
		case R.id.ll_alarm_detail_subtitle_3:
			cb_checkBox3.setChecked(!cb_checkBox3.isChecked());
			break;
		case R.id.ll_alarm_detail_subtitle_4:
			cb_checkBox4.setChecked(!cb_checkBox4.isChecked());
			break;
		case R.id.ll_alarm_detail_subtitle_5:
			cb_checkBox5.setChecked(!cb_checkBox5.isChecked());
			break;
		case R.id.ll_alarm_detail_subtitle_6:
			cb_checkBox6.setChecked(!cb_checkBox6.isChecked());
			break;
		case R.id.ll_alarm_detail_subtitle_7:
			cb_checkBox7.setChecked(!cb_checkBox7.isChecked());
			break;
		case R.id.rl_back:
			// Saving happens only on this back control. The repeat mask is built from the check
			// boxes, then written locally, reported as RESULT_OK and sent to the watch; before the
			// BLE service has connected, serviceConnected sends it and closes the screen.
			alarmBean.setRepeatTime(getRepeatTimeValue(cb_checkBox1.isChecked(), cb_checkBox2.isChecked(), cb_checkBox3.isChecked(), cb_checkBox4.isChecked(), cb_checkBox5.isChecked(), cb_checkBox6.isChecked(), cb_checkBox7.isChecked()));
			alarmPlan.updateAlarmEventPlan(alarmIndex, alarmBean);
			setResult(RESULT_OK);
			// With no service the screen stays open and the flag waits for serviceConnected; the
			// local write above has already been done.
			if (bleService == null) {
				savedBeforeBind = true;
				break;
			}
			bleService.setAlarmEventToWatch(alarmBean, alarmIndex);
			finish();
			overridePendingTransition(R.anim.activity_alpha_high, R.anim.activity_top_to_bottom);
			break;
		// Closes without saving; unless a save already ran, the result stays RESULT_CANCELED and
		// the list screen does not reload. Back presses behave the same way.
		case R.id.title_btn_left:
			finish();
			overridePendingTransition(R.anim.activity_alpha_high, R.anim.activity_top_to_bottom);
			break;
		}
	}

	/**
	 * Formats minutes since midnight as a zero-padded HH:mm label, e.g. 545 shows as 09:05 and
	 * 1125 as 18:45.
	 */
	public void setAlarmTime(int alarmTime) {
		StringBuilder stringBuilder = new StringBuilder("");
		final int hour = alarmTime / 60;
		final int min = alarmTime % 60;
		if (hour < 10) {
			stringBuilder.append("0");
		}
		stringBuilder.append(hour);
		stringBuilder.append(":");
		if (min < 10) {
			stringBuilder.append("0");
		}
		stringBuilder.append(min);
		tv_timeText.setText(stringBuilder.toString());
	}

	private int getRepeatTimeValue(boolean index1, boolean index2,
			boolean index3, boolean index4, boolean index5, boolean index6,
			boolean index7) {
		// Box 1 maps to bit 6 (64), boxes 2 to 6 to bits 5 down to 1, and box 7 to bit 7 (128);
		// bit 0 is never set. With boxes 1 and 7 checked the mask is 64 | 128 = 192.
		// setRepeatTimeView must use the same mapping.
		return getBooleanValue(index1) << 6 | getBooleanValue(index2) << 5
				| getBooleanValue(index3) << 4 | getBooleanValue(index4) << 3
				| getBooleanValue(index5) << 2 | getBooleanValue(index6) << 1
				| getBooleanValue(index7) << 7;
	}

	private void setRepeatTimeView(int repeatTimeValue) {
		// Reads each box back from the bit getRepeatTimeValue used, so a mask of 192 checks only
		// boxes 1 and 7; all other bits, including bit 0, are ignored.
		final boolean value1 = ((repeatTimeValue >> 6) & 0x01) == 1;
		final boolean value2 = ((repeatTimeValue >> 5) & 0x01) == 1;
		final boolean value3 = ((repeatTimeValue >> 4) & 0x01) == 1;
		final boolean value4 = ((repeatTimeValue >> 3) & 0x01) == 1;
		final boolean value5 = ((repeatTimeValue >> 2) & 0x01) == 1;
		final boolean value6 = ((repeatTimeValue >> 1) & 0x01) == 1;
		final boolean value7 = ((repeatTimeValue >> 7) & 0x01) == 1;
		cb_checkBox1.setChecked(value1);
		cb_checkBox2.setChecked(value2);
		cb_checkBox3.setChecked(value3);
		cb_checkBox4.setChecked(value4);
		cb_checkBox5.setChecked(value5);
		cb_checkBox6.setChecked(value6);
		cb_checkBox7.setChecked(value7);
	}

	/**
	 * Turns a checked state into the 0 or 1 that getRepeatTimeValue shifts into place.
	 */
	private int getBooleanValue(boolean bool) {
		return bool ? 1 : 0;
	}
}
