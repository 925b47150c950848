package com.tallerix.w05.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prireto.p0063.R;
import com.prireto.w07.p0063.db.AlarmEventPlan.AlarmEventBean;

/**
 * One alarm row: time, on/off switch and, for a repeating alarm, the week days it repeats on
 * (the days not chosen are faded).
 */
public class AlarmEventItemView extends LinearLayout implements View.OnClickListener {
	private TextView timeText;
	private CheckBox openType;
	private View contentClick;
	private View content;
	/** Day labels in the order of the repeat mask bits 6..1 and then 7 (AlarmEventDetailActivity). */
	private TextView[] dayTexts = new TextView[7];
	private AlarmEventBean alarmBean;
	private AlarmEventCallBack callBack;

	public interface AlarmEventCallBack {
		/** The bean was changed by the row and should be saved. */
		void onDataChange(AlarmEventBean alarmBean);

		/** The alarm was switched on or off and should be sent to the watch. */
		void onOpenTypeClick(AlarmEventBean alarmBean);
	}

	public AlarmEventItemView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.alarm_event_item, this, true);
		timeText = (TextView) findViewById(R.id.alarm_event_item_time);
		openType = (CheckBox) findViewById(R.id.alarm_event_item_open_type);
		contentClick = findViewById(R.id.alarm_event_item_content_click);
		content = findViewById(R.id.alarm_event_item_content);
		int[] dayIds = { R.id.alarm_item_subtitle_1, R.id.alarm_item_subtitle_2,
				R.id.alarm_item_subtitle_3, R.id.alarm_item_subtitle_4, R.id.alarm_item_subtitle_5,
				R.id.alarm_item_subtitle_6, R.id.alarm_item_subtitle_7 };
		for (int i = 0; i < dayIds.length; i++) {
			dayTexts[i] = (TextView) findViewById(dayIds[i]);
		}
		openType.setOnClickListener(this);
		// The row starts non-clickable, so list item clicks work until setClickType(true) is
		// called.
		setClickType(false);
	}

	/**
	 * Shows the bean and keeps this same instance, which is handed back to the callback.
	 */
	public void setAlarmBean(AlarmEventBean alarmBean) {
		this.alarmBean = alarmBean;
		// alarmTime is minutes after midnight: 450 gives 07:30.
		final int hour = alarmBean.getAlarmTime() / 60;
		final int min = alarmBean.getAlarmTime() % 60;
		timeText.setText((hour < 10 ? "0" : "") + hour + ":" + (min < 10 ? "0" : "") + min);
		openType.setChecked(alarmBean.isOpenType());
		final int repeatTime = alarmBean.getRepeatTime();
		for (int i = 0; i < dayTexts.length; i++) {
			// Labels 0 to 5 read bits 6 down to 1, and label 6 reads bit 7; bit 0 is not shown.
			// For example, mask 0x82 lights the last two labels.
			final int bit = i == 6 ? 7 : 6 - i;
			// Days not chosen are faded to 0.3 rather than hidden, so the labels keep their
			// places.
			dayTexts[i].setAlpha(((repeatTime >> bit) & 0x01) == 1 ? 1.0f : 0.3f);
		}
		// A one-time alarm hides the day row entirely.
		content.setVisibility(alarmBean.isRepeat() ? View.VISIBLE : View.GONE);
	}

	public void setCallBack(AlarmEventCallBack callBack) {
		this.callBack = callBack;
	}

	/**
	 * With false the row body takes no clicks, so they reach the list's item click.
	 */
	public void setClickType(boolean clickType) {
		contentClick.setClickable(clickType);
	}

	@Override
	public void onClick(View v) {
		// Clicks before setAlarmBean are ignored.
		if (alarmBean == null) {
			return;
		}
		// Only openType has this listener, so other views never reach this method.
		if (v == openType) {
			// The check box has already toggled itself.
			alarmBean.setOpenType(openType.isChecked());
			if (callBack != null) {
				// The change is saved first and then sent to the watch.
				callBack.onDataChange(alarmBean);
				callBack.onOpenTypeClick(alarmBean);
			}
		}
	}
}
