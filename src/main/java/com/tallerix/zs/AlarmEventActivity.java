/*
 * Shows the stored alarm events in a list, lets the user open one for editing, and forwards on/off
 * switches to the watch over BLE. The list is read from AlarmEventPlan and read again when the
 * detail screen returns RESULT_OK, when an alarm is added, or when a BLE_ALARM_EVENT_UPDATE_ACTION
 * broadcast arrives; each reload hands the fresh list to the adapter. Switches made before the BLE
 * service binds are kept as row indices and sent from serviceConnected. A sync dialog is shown on
 * creation and closed by a timer one second later.
 */
package com.tallerix.zs;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tallerix.w05.view.AlarmEventItemView;
import com.tallerix.w05.view.AlarmEventItemView.AlarmEventCallBack;
import com.prireto.p0063.R;
import com.prireto.w07.p0063.db.AlarmEventPlan;
import com.prireto.w07.p0063.db.AlarmEventPlan.AlarmEventBean;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

public class AlarmEventActivity extends BaseBleServiceActivity implements OnClickListener, OnItemClickListener, OnItemLongClickListener, AlarmEventCallBack {

	private ListView lv_alarmEventListView;
	private AlarmEventPlan alarmPlan;
	private List<AlarmEventBean> alarmList;
	private AlarmListViewAdapter listViewAdapter;
	public static final String ALARM_INDEX = "ALARM_INDEX";
	private AlarmReceiver alarmReceiver;
	private RelativeLayout rl_back;
	/**
	 * Null until serviceConnected and again after serviceDisconnected; onOpenTypeClick sends to
	 * the watch directly only while it is set.
	 */
	private BleService bleService;
	/** Rows switched on or off before the service bound, sent to the watch once it connects. */
	private final Set<Integer> switchedBeforeBind = new TreeSet<Integer>();

	Timer timer = new Timer();
	/**
	 * One-shot task, scheduled once in initView; a TimerTask cannot be scheduled twice, so the
	 * dialog is auto-closed this way once per activity instance. It runs on the Timer's own
	 * thread.
	 */
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			bleDialog_updateData.dismiss();
		}
	};
	private Dialog bleDialog_updateData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notifly);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		initView();
	}

	private void initView() {
		alarmPlan = new AlarmEventPlan(this);
		// Every index in this class is a position in alarmList: list rows, the ALARM_INDEX passed
		// to the detail screen and the index sent with setAlarmEventToWatch.
		alarmList = alarmPlan.getAlarmEventList();
		((TextView) findViewById(R.id.title_text)).setText(R.string.main_event_notifly);
		findViewById(R.id.title_btn_right).setOnClickListener(this);
		
		final ImageView iv_leftImage = (ImageView) findViewById(R.id.title_btn_left);
		iv_leftImage.setVisibility(View.GONE);
		iv_leftImage.setOnClickListener(this);
		iv_leftImage.setImageResource(R.drawable.back_white);
		final ImageView iv_rightImage = (ImageView) findViewById(R.id.title_btn_right);
		iv_rightImage.setOnClickListener(this);
		iv_rightImage.setImageResource(R.drawable.event_add);
		iv_rightImage.setVisibility(View.GONE);

		lv_alarmEventListView = (ListView) findViewById(R.id.lv_notifly_listview);
		lv_alarmEventListView.setOnItemClickListener(this);

		listViewAdapter = new AlarmListViewAdapter(alarmList);
		lv_alarmEventListView.setAdapter(listViewAdapter);
		alarmReceiver = new AlarmReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("BLE_ALARM_EVENT_UPDATE_ACTION");
		registerReceiver(alarmReceiver, filter);

		rl_back = (RelativeLayout) findViewById(R.id.rl_back);
		rl_back.setOnClickListener(this);

		//同步
		bleDialog_updateData = new Dialog(this ,R.style.Theme_dialog);
		bleDialog_updateData.setContentView(R.layout.dialog_synchronous_alarm);
		bleDialog_updateData.setCanceledOnTouchOutside(false);
		if(!bleDialog_updateData.isShowing()){
			bleDialog_updateData.show();
			timer.schedule(task , 1000);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back);
	}
	
	@Override
	public void serviceConnected(BleService service) {
		bleService = service;
		// Clears the shared MainActivity.isCanUpdate flag, which onItemClick sets, once the
		// service reports that services were discovered.
		if(bleService != null && bleService.isBleDiscoverServices() && MainActivity.isCanUpdate) {
			MainActivity.isCanUpdate = false;
		}
		// The TreeSet sends queued rows in ascending index order and each row once, however often
		// it was switched; the bean at that index is read now, so only its latest state goes out.
		for (int index : switchedBeforeBind) {
			bleService.setAlarmEventToWatch(alarmList.get(index), index);
		}
		// Emptied so that a later reconnect does not send these rows again.
		switchedBeforeBind.clear();
	}

	@Override
	public void serviceDisconnected() {
		bleService = null;
	}

	@Override
	protected void onDestroy() {
		// Cancelling the timer drops the pending dismiss if it has not run yet.
		unregisterReceiver(alarmReceiver);
		timer.cancel();
		bleDialog_updateData.dismiss();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.title_btn_left:
			finish();
			overridePendingTransition(R.anim.activity_back_in,
					R.anim.activity_back);
			break;
		case R.id.title_btn_right:
			// Adding is refused with a toast once the list holds five alarms.
			if (alarmList.size() >= 5) {
				Toast toast = Toast.makeText(AlarmEventActivity.this,
						R.string.alarm_error, Toast.LENGTH_SHORT);
				toast.show();
			} else {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(new Date());
				// Minute of day for the current time, e.g. 14:30 gives 14 * 60 + 30 = 870; the
				// list is then read again from the plan so the adapter shows the stored entry.
				int min = calendar.get(Calendar.HOUR_OF_DAY) * 60
						+ calendar.get(Calendar.MINUTE);
				alarmPlan.addAlarmEvent(new AlarmEventBean(min, true, false, 0));
				alarmList = alarmPlan.getAlarmEventList();
				listViewAdapter.setNotifly(alarmList);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(AlarmEventActivity.this, AlarmEventDetailActivity.class);
		// Passes the list position; the detail screen loads the alarm at that index from
		// AlarmEventPlan, so list positions must match the plan's order.
		intent.putExtra(ALARM_INDEX, position);
		startActivityForResult(intent, 0);
		overridePendingTransition(R.anim.activity_bottom_to_top, R.anim.activity_alpha_low);
		MainActivity.isCanUpdate = true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Within this activity only a save on the detail screen's back control sets RESULT_OK;
		// leaving it another way keeps the current list.
		if (resultCode == RESULT_OK) {
			alarmList = alarmPlan.getAlarmEventList();
			listViewAdapter.setNotifly(alarmList);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		menu.add(0, 0, 1, getString(R.string.event_more_delete));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}

	@Override
	public void onDataChange(AlarmEventBean alarmBean) {
		// The row index comes from indexOf on alarmList, which uses equals; a bean not in the list
		// gives -1.
		alarmPlan.updateAlarmEventPlan(alarmList.indexOf(alarmBean), alarmBean);
	}

	@Override
	public void onOpenTypeClick(AlarmEventBean alarmBean) {
		// Before the service has connected, the row is sent by serviceConnected.
		if (bleService != null) {
			bleService.setAlarmEventToWatch(alarmBean, alarmList.indexOf(alarmBean));
		} else {
			switchedBeforeBind.add(alarmList.indexOf(alarmBean));
		}
	}

	/**
	 * Adapter over the alarm list; setNotifly swaps its list field, while getView reads rows from
	 * the activity's alarmList.
	 */
	private class AlarmListViewAdapter extends BaseAdapter {
		private List<AlarmEventBean> list;

		private AlarmListViewAdapter() {
		}

		private AlarmListViewAdapter(List<AlarmEventBean> lis) {
			list = lis;
		}

		@Override
		public int getCount() {
			// The row count is fixed at three whatever the list length, so alarmList needs at
			// least three entries for getView.
			return 3;
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// A new AlarmEventItemView is built only when no recycled view is passed in; otherwise
			// the holder kept in its tag is reused.
			if (convertView == null) {
				convertView = new AlarmEventItemView(AlarmEventActivity.this);
				viewHolder = new ViewHolder();
				viewHolder.alarmView = (AlarmEventItemView) convertView;
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			AlarmEventBean alarmBean = alarmList.get(position);
			// Binding again on every call makes recycled views show the right alarm and report to
			// this activity.
			viewHolder.alarmView.setAlarmBean(alarmBean);
			viewHolder.alarmView.setCallBack(AlarmEventActivity.this);
			viewHolder.alarmView.setClickType(false);
			return convertView;
		}

		public void setNotifly(List<AlarmEventBean> lis) {
			list = lis;
			notifyDataSetChanged();
		}

		private class ViewHolder {

			AlarmEventItemView alarmView;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private class AlarmReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Reloads from the plan so that alarm changes stored elsewhere appear in the list.
			if ("BLE_ALARM_EVENT_UPDATE_ACTION".equals(action)) {
				alarmList = alarmPlan.getAlarmEventList();
				listViewAdapter.setNotifly(alarmList);
			}
		}

	}
}
