/*
 * Shows and edits the notification settings for the device behind the bound service: a
 * do-not-disturb switch with start and end times, switches for call, SMS, email and lost-phone
 * alerts, and a list of per-app switches. Each switch flips its button's selected state, copies
 * that state to a paired icon and saves it in UserDefaults. Changes to the do-not-disturb window
 * and the lost-phone switch are also sent to the service, but only once serviceConnected has
 * supplied it. initView must run before any click, because it loads the window times and creates
 * the Calendar that both time pickers share. Each onResume checks whether this package is an
 * enabled notification listener and offers to open the system settings screen if it is not.
 */
package com.tallerix.zs;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.tallerix.w05.utils.L;
import com.tallerix.w05.utils.SimpleDateUtils;
import com.tallerix.w05.view.MyListView;
import com.prireto.p0063.R;
import com.prireto.w07.p0063.db.AppNotiflyUtils;
import com.prireto.w07.p0063.db.AppNotiflyUtils.AppNotiflyObject;
import com.prireto.w07.p0063.db.UserDefaults;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PhoneNotiflyActivity extends BaseBleServiceActivity implements
		OnClickListener {
	private RelativeLayout rl_back;
	private MyListView lv_notiflyListView;
	private LayoutInflater inflater;
	private TextView tv_titleText, tv_filterStartText, tv_filterEndText;
	private ViewHolder viewHolder;
	private View filterContentView, smsContact, smsSet, smsAll;
	private ImageView iv_filterImage, iv_filterType, iv_phoneImage, iv_phoneLogo, iv_smsImage, iv_smsLogo, iv_emailImage, iv_emailLogo;
	private ImageView filterImage, filterType;
	private static final String ACTION_NOTIFICATION_LISTENER_SETTINGS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";
	private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";
	private int isCheak = 0;
	private ImageView iv_PhoneNotifly_AaronLi, iv_PhoneNotifly_phone,
			iv_PhoneNotifly_sms, iv_PhoneNotifly_email, iv_PhoneNotifly_lose,
			iv_imageView4, iv_imageView6, iv_imageView8;
	private ImageView iv_PhoneNotifly_AaronLi_btn, iv_PhoneNotifly_phone_btn,
			iv_PhoneNotifly_sms_btn, iv_PhoneNotifly_email_btn,
			iv_PhoneNotifly_lose_btn;
	private ImageView iv_PhoneNotifly_qq, iv_PhoneNotifly_wechat,
			iv_PhoneNotifly_sina, iv_PhoneNotifly_momo;
	private ImageView iv_PhoneNotifly_qq_btn, iv_PhoneNotifly_wechat_btn,
			iv_PhoneNotifly_sina_btn, iv_PhoneNotifly_momo_btn;
	private ScrollView sv_sv1;
	private ListView lv_notifly_listview;
	private List<AppNotiflyObject> appNotiflyList;
	private AppNotiflyUtils appNotiflyUtils;
	private AppNotiflyAdapter adapter;
	private BleService bleService;
	private TextView filterStartText;
	private TextView filterEndText;
	/**
	 * Start and end of the do-not-disturb window. Only their hour and minute are used, since they
	 * are shown and sent through getHMString.
	 */
	private Date filterStartTime;
	private Date filterEndTime;
	/**
	 * Shared by both time pickers. It is reset to the bound being edited before each dialog opens,
	 * so the picked hour and minute replace only those fields of that stored date.
	 */
	private Calendar calendar;
	private boolean isEnabledNLS = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_notifly);
		// Lets the layout draw under a translucent status bar.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		initView();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {

		filterContentView = findViewById(R.id.phone_notifly_filter_content);
		tv_titleText = (TextView) findViewById(R.id.title_text);
		tv_titleText.setText(R.string.phone_notifly_title);
		findViewById(R.id.title_btn_right).setVisibility(View.GONE);
		ImageView iv_leftImage = (ImageView) findViewById(R.id.title_btn_left);
		iv_leftImage.setVisibility(View.GONE);
		iv_leftImage.setImageResource(R.drawable.back_white);
		inflater = getLayoutInflater();
		// This and lv_notifly_listview below look up the same view id, so both fields refer to one
		// list.
		lv_notiflyListView = (MyListView) findViewById(R.id.lv_notifly_listview);
		lv_notiflyListView.setSelection(0);
		appNotiflyUtils = new AppNotiflyUtils(this);
		// The list is loaded once here; the adapter and ClickListener read and change these same
		// objects.
		appNotiflyList = appNotiflyUtils.getNotiflyList();
		adapter = new AppNotiflyAdapter();
		lv_notiflyListView.setAdapter(adapter);
		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		rl_back.setOnClickListener(this);
		sv_sv1 = (ScrollView) findViewById(R.id.sv_sv1);
		sv_sv1.setFocusable(true);
		sv_sv1.setFocusableInTouchMode(true);
		sv_sv1.requestFocus();
		iv_PhoneNotifly_AaronLi = (ImageView) findViewById(R.id.iv_wurao);
		iv_PhoneNotifly_phone = (ImageView) findViewById(R.id.iv_phone);
		iv_PhoneNotifly_sms = (ImageView) findViewById(R.id.iv_sms);
		iv_PhoneNotifly_email = (ImageView) findViewById(R.id.iv_email);
		iv_PhoneNotifly_lose = (ImageView) findViewById(R.id.iv_fd);
		iv_PhoneNotifly_AaronLi_btn = (ImageView) findViewById(R.id.iv_wurao_btn);
		iv_PhoneNotifly_phone_btn = (ImageView) findViewById(R.id.iv_phone_btn);
		iv_PhoneNotifly_sms_btn = (ImageView) findViewById(R.id.iv_sms_btn);
		iv_PhoneNotifly_email_btn = (ImageView) findViewById(R.id.iv_email_btn);
		iv_PhoneNotifly_lose_btn = (ImageView) findViewById(R.id.iv_fd_btn);
		lv_notifly_listview = (ListView) findViewById(R.id.lv_notifly_listview);

		iv_PhoneNotifly_AaronLi_btn.setOnClickListener(this);
		iv_PhoneNotifly_phone_btn.setOnClickListener(this);
		iv_PhoneNotifly_sms_btn.setOnClickListener(this);
		iv_PhoneNotifly_email_btn.setOnClickListener(this);
		iv_PhoneNotifly_lose_btn.setOnClickListener(this);

		// Each switch button starts from its saved value, and the next group copies that state to
		// the matching icon so the pair always looks alike.
		iv_PhoneNotifly_AaronLi_btn.setSelected(UserDefaults.getUserDefault().getIsFilterNotifly());
		iv_PhoneNotifly_phone_btn.setSelected(UserDefaults.getUserDefault().isCallNotifly());
		iv_PhoneNotifly_sms_btn.setSelected(UserDefaults.getUserDefault().isSmsNotifly());
		iv_PhoneNotifly_email_btn.setSelected(UserDefaults.getUserDefault().isEmailNotifly());
		iv_PhoneNotifly_lose_btn.setSelected(UserDefaults.getUserDefault().isLostNotifly());

		iv_PhoneNotifly_AaronLi.setSelected(iv_PhoneNotifly_AaronLi_btn.isSelected());
		iv_PhoneNotifly_phone.setSelected(iv_PhoneNotifly_phone_btn.isSelected());
		iv_PhoneNotifly_sms.setSelected(iv_PhoneNotifly_sms_btn.isSelected());
		iv_PhoneNotifly_email.setSelected(iv_PhoneNotifly_email_btn.isSelected());
		iv_PhoneNotifly_lose.setSelected(iv_PhoneNotifly_lose_btn.isSelected());

		filterStartText = (TextView) findViewById(R.id.phone_notifly_filter_start);
		filterStartText.setOnClickListener(this);
		filterEndText = (TextView) findViewById(R.id.phone_notifly_filter_end);
		filterEndText.setOnClickListener(this);
		// If reading a stored time throws, the trace is printed and the rest of this block is
		// skipped, so a later time or its text may be left unset.
		try {
			filterStartTime = UserDefaults.getUserDefault().getFilterStartDate();
			filterStartText.setText(SimpleDateUtils.getHMString(filterStartTime));
			filterEndTime = UserDefaults.getUserDefault().getFilterEndDate();
			filterEndText.setText(SimpleDateUtils.getHMString(filterEndTime));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Returning true marks every touch that reaches the list's own handler as consumed, so the
		// list does not run its own scrolling inside the scroll view.
		lv_notifly_listview.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		// Sets the do-not-disturb pair from the saved value again, then shows the time-range
		// section only while that switch is on.
		iv_PhoneNotifly_AaronLi.setSelected(UserDefaults.getUserDefault().getIsFilterNotifly());
		iv_PhoneNotifly_AaronLi_btn.setSelected(iv_PhoneNotifly_AaronLi.isSelected());
		filterContentView.setVisibility(iv_PhoneNotifly_AaronLi.isSelected() ? View.VISIBLE : View.GONE);
		calendar = Calendar.getInstance();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Move events are consumed at activity level; all other actions go to the default
		// handling.
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	@Override
	public void onBackPressed() {
		// The custom back animation is applied after the default back handling. Finishing through
		// rl_back does not apply it.
		super.onBackPressed();
		overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back);
	}

	/**
	 * Results from activities started here, including the settings screen, are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.iv_wurao_btn:
			// Order matters: flip the button, mirror it to the icon, show or hide the time
			// section, and save. The mode check below reads the saved value back, so it must come
			// after setFilterNotifly.
			iv_PhoneNotifly_AaronLi_btn.setSelected(!iv_PhoneNotifly_AaronLi_btn.isSelected());
			iv_PhoneNotifly_AaronLi.setSelected(iv_PhoneNotifly_AaronLi_btn.isSelected());
			filterContentView.setVisibility(iv_PhoneNotifly_AaronLi.isSelected() ? View.VISIBLE : View.GONE);
			UserDefaults.getUserDefault().setFilterNotifly(iv_PhoneNotifly_AaronLi_btn.isSelected());

			// The window is re-read from storage so that the values sent match what was last
			// saved, not only the fields in memory.
			try {
				filterStartTime = UserDefaults.getUserDefault().getFilterStartDate();
				filterEndTime = UserDefaults.getUserDefault().getFilterEndDate();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// The hour and minute are cut from the getHMString text by position. That works only
			// for a two-digit hour, one separator and a two-digit minute: "07:05" gives "07" and
			// "05", which Integer.valueOf reads as 7 and 5.
			String timeEnd = SimpleDateUtils.getHMString(filterEndTime);
			String endHour = timeEnd.substring(0, 2);
			String endMin = timeEnd.substring(3, 5);

			String timeStart = SimpleDateUtils.getHMString(filterStartTime);
			String startHour = timeStart.substring(0, 2);
			String startMin = timeStart.substring(3, 5);
			// The last argument is the mode: 1 switches the do-not-disturb window on and 2
			// switches it off. The start and end times are sent either way, if the service is bound by now.
			if (bleService != null) {
				if (UserDefaults.getUserDefault().getIsFilterNotifly()) {
					// 开
					bleService.toSetNot_disturb_Mode(Integer.valueOf(startHour), Integer.valueOf(startMin), Integer.valueOf(endHour), Integer.valueOf(endMin), 1);
					L.e("------->开了");
				} else {
					// 关
					bleService.toSetNot_disturb_Mode(Integer.valueOf(startHour), Integer.valueOf(startMin), Integer.valueOf(endHour), Integer.valueOf(endMin), 2);
					L.e("------->关了");
				}
			}

			break;
		case R.id.phone_notifly_filter_start:
			// The dialog opens at the stored start time. Its last argument, true, makes it a
			// 24-hour picker.
			calendar.setTime(filterStartTime);
			new TimePickerDialog(this, TimePickerDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
					calendar.set(Calendar.MINUTE, minute);
					// The new start time is saved and shown first; the end time is then taken from
					// the current field and both bounds are sent.
					filterStartTime = calendar.getTime();
					filterStartText.setText(SimpleDateUtils.getHMString(filterStartTime));
					UserDefaults.getUserDefault().setFilterStartDate(filterStartTime);
					L.e("--------------------->>>" + SimpleDateUtils.getHMString(filterStartTime) + "------->" + hourOfDay + ":" + minute);

					String timeEnd = SimpleDateUtils.getHMString(filterEndTime);
					String endHour = timeEnd.substring(0, 2);
					String endMin = timeEnd.substring(3, 5);
					if (bleService != null) {
						// Mode 1 is sent here whether or not the do-not-disturb switch is on, so
						// editing a time switches the window on in the device.
						bleService.toSetNot_disturb_Mode(hourOfDay, minute, Integer.valueOf(endHour), Integer.valueOf(endMin), 1);
					}
				}
			}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
			break;
		case R.id.phone_notifly_filter_end:
			// Mirrors the start-time picker: it opens at the stored end time and uses the picked
			// hour and minute directly.
			calendar.setTime(filterEndTime);
			new TimePickerDialog(this, TimePickerDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, final int hourOfDay, final int minute) {
					calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
					calendar.set(Calendar.MINUTE, minute);
					filterEndTime = calendar.getTime();
					filterEndText.setText(SimpleDateUtils.getHMString(filterEndTime));
					UserDefaults.getUserDefault().setFilterEndDate(filterEndTime);
					L.e("--------------------->>>" + SimpleDateUtils.getHMString(filterStartTime) + "------->" + hourOfDay + ":" + minute);

					String timeStart = SimpleDateUtils.getHMString(filterStartTime);
					String startHour = timeStart.substring(0, 2);
					String startMin = timeStart.substring(3, 5);
					if (bleService != null) {
						// The start bound is parsed from its HH:mm text in the same way as above,
						// and the window is sent with mode 1.
						bleService.toSetNot_disturb_Mode(Integer.valueOf(startHour), Integer.valueOf(startMin), hourOfDay, minute, 1);
					}
				}
			}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
			break;
		case R.id.iv_phone_btn:
			// The call, SMS and email switches are only saved and mirrored to their icons. Nothing
			// is sent to the service for them here.
			iv_PhoneNotifly_phone_btn.setSelected(!iv_PhoneNotifly_phone_btn.isSelected());
			UserDefaults.getUserDefault().setCallNotifly(iv_PhoneNotifly_phone_btn.isSelected());
			iv_PhoneNotifly_phone.setSelected(iv_PhoneNotifly_phone_btn.isSelected());
			break;
		case R.id.iv_sms_btn:
			iv_PhoneNotifly_sms_btn.setSelected(!iv_PhoneNotifly_sms_btn.isSelected());
			UserDefaults.getUserDefault().setSmsNotifly(iv_PhoneNotifly_sms_btn.isSelected());
			iv_PhoneNotifly_sms.setSelected(iv_PhoneNotifly_sms_btn.isSelected());
			break;
		case R.id.iv_email_btn:
			iv_PhoneNotifly_email_btn.setSelected(!iv_PhoneNotifly_email_btn.isSelected());
			UserDefaults.getUserDefault().setEmailNotifly(iv_PhoneNotifly_email_btn.isSelected());
			iv_PhoneNotifly_email.setSelected(iv_PhoneNotifly_email_btn.isSelected());
			break;
		case R.id.iv_fd_btn:
			iv_PhoneNotifly_lose_btn.setSelected(!iv_PhoneNotifly_lose_btn.isSelected());
			UserDefaults.getUserDefault().setLostNotifly(iv_PhoneNotifly_lose_btn.isSelected());
			iv_PhoneNotifly_lose.setSelected(iv_PhoneNotifly_lose_btn.isSelected());
			// The device is told the new lost-phone setting right after it is saved, if the service
			// is bound by now.
			if (bleService != null) {
				bleService.setPhoneLostType(UserDefaults.getUserDefault().isLostNotifly());
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void serviceConnected(BleService service) {
		// The service stays null until this callback runs and becomes null again on disconnect.
		// Changes made meanwhile are only saved, because every send checks for null first.
		this.bleService = service;
	}

	@Override
	public void serviceDisconnected() {
		this.bleService = null;
	}

	/**
	 * 判断有没有打开通知监听
	 */
	private boolean isEnabled() {
		// The secure setting lists enabled listeners as flattened component names joined by
		// colons. "a/a.S:b/b.T" splits into two entries, and any entry that doesn't parse to a
		// ComponentName is skipped.
		String pkgName = getPackageName();
		final String flat = Settings.Secure.getString(getContentResolver(), ENABLED_NOTIFICATION_LISTENERS);
		if (!TextUtils.isEmpty(flat)) {
			final String[] names = flat.split(":");
			for (int i = 0; i < names.length; i++) {
				final ComponentName cn = ComponentName.unflattenFromString(names[i]);
				if (cn != null) {
					// Only the package is compared, so any listener component from this package
					// counts as enabled.
					if (TextUtils.equals(pkgName, cn.getPackageName())) {
						return true;
					}
				}
			}
		}
		// Also reached when the setting is empty or missing.
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, so if the user comes back from settings without granting
		// access, the dialog shows again.
		isEnabledNLS = isEnabled();
		if (!isEnabledNLS) {
			showConfirmDialog();
		}
	}

	private void showConfirmDialog() {
		// OK opens the system listener-settings screen, while cancel and back just dismiss the
		// dialog without any other action.
		new AlertDialog.Builder(this).setMessage(getString(R.string.please_enable_notificationMonitor_access)).setTitle(getString(R.string.Notification_Access)).setIconAttribute(android.R.attr.alertDialogIcon)
				.setCancelable(true).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						PhoneNotiflyActivity.this.openNotificationAccess();
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				}).create().show();

	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void openNotificationAccess() {
		// Starts the system screen through the action string held in
		// ACTION_NOTIFICATION_LISTENER_SETTINGS.
		startActivity(new Intent(ACTION_NOTIFICATION_LISTENER_SETTINGS));
	}

	/**
	 * 第三方应用消息通知Adapter
	 */
	private class AppNotiflyAdapter extends BaseAdapter {

		/**
		 * Builds one row per object in appNotiflyList. Position doubles as the id, and row state
		 * is read fresh from each object on every bind.
		 */
		@Override
		public int getCount() {
			return appNotiflyList.size();
		}

		@Override
		public Object getItem(int position) {
			return appNotiflyList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// New rows inflate the layout and cache their child views in a ViewHolder tag.
			// Recycled rows reuse the holder, so findViewById runs once per row view.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.notifly_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.tv_text = (TextView) convertView.findViewById(R.id.notifly_item_text);
				viewHolder.iv_type = (ImageView) convertView.findViewById(R.id.notifly_item_type);
				viewHolder.iv_itemLogo = (ImageView) convertView.findViewById(R.id.notifly_item_logo);
				convertView.setTag(viewHolder);
			} else
				viewHolder = (ViewHolder) convertView.getTag();
			AppNotiflyObject bean = appNotiflyList.get(position);
			viewHolder.tv_text.setText(bean.getAppName());
			// The logo takes the same selected state as the switch image, so both show the app's
			// on or off state.
			viewHolder.iv_type.setSelected(bean.isAppNotifly());
			viewHolder.iv_itemLogo.setImageResource(bean.getImageId());
			viewHolder.iv_itemLogo.setSelected(viewHolder.iv_type.isSelected());
			// The switch carries its row's object in its tag, so ClickListener can find which app
			// was tapped even after the row view is reused for another position.
			viewHolder.iv_type.setTag(bean);
			viewHolder.iv_type.setOnClickListener(new ClickListener());
			return convertView;
		}
	}

	private class ViewHolder {
		TextView tv_text;
		ImageView iv_type;
		ImageView iv_itemLogo;
	}

	private class ClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Flips the tagged app's switch on the shared object, saves it through
			// appNotiflyUtils, then redraws all rows from the changed list and scrolls back to the
			// first row.
			AppNotiflyObject bean = (AppNotiflyObject) v.getTag();
			bean.setAppNotifly(!bean.isAppNotifly());
			appNotiflyUtils.setNotiflyObject(bean);
			adapter.notifyDataSetChanged();
			lv_notiflyListView.setSelection(0);
		}
	}

}
