/*
 * Shows the blacklist entries as a list in which each row's icon reflects either the call flag or
 * the SMS flag, chosen once by the boolean CALL_TYPE extra (default true). Loading, per-row writes
 * and the batch save run as runnables posted to a Handler created on the main thread, so they
 * execute after the current callback returns and in posting order. A row click flips the in-memory
 * flag, repaints that row's icon and posts a single-entry write through BlacklistUtils. A
 * BLACK_LIST_UPDATE_ACTION broadcast, registered in onCreate and unregistered in onDestroy,
 * rebuilds the list and adapter from a fresh query.
 */
package com.tallerix.zs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tallerix.w05.utils.BlacklistUtils;
import com.prireto.p0063.R;

import java.util.LinkedList;
import java.util.List;

/***
 * 电话题短信设置
 *
 */
public class PhoneSetActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	/**
	 * Intent extra key read in onCreate; when it is absent the screen runs in call mode.
	 */
	public static final String CALL_TYPE = "CALL_TYPE";
	private boolean isCall; // 设置类型，true为电话，false为短信
	private ListView listView;
	private ListAdapter adapter;
	private LayoutInflater inflater;
	private BlacklistUtils blackUtils;
	private Handler handler;
	/**
	 * Same list instance the adapter renders; onItemClick indexes it by row position, so it has to
	 * be replaced together with the adapter, as toInitData does.
	 */
	private List<BlacklistUtils.BlackItem> list;
	private UpdateReceiver updateReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notifly);
		
		// Rendering, toggling and writing all branch on this one value for the activity's
		// lifetime.
		isCall = getIntent().getBooleanExtra(CALL_TYPE, true);
		
		findViewById(R.id.notifly_title).setBackgroundColor(getResources().getColor(R.color.bg_blue));
		((TextView) findViewById(R.id.title_text)).setText(R.string.phone_set_title_sms);
		ImageView backImage = (ImageView) findViewById(R.id.title_btn_left);
		backImage.setImageResource(R.drawable.back_white);
		backImage.setOnClickListener(this);
		findViewById(R.id.title_btn_right).setVisibility(View.GONE);
		
		listView = (ListView) findViewById(R.id.lv_notifly_listview);
		listView.setOnItemClickListener(this);
		
		inflater = LayoutInflater.from(this);
		
		handler = new Handler();
		
		// Posted, so the list has no adapter until onCreate has returned.
		toInitData();
		
		// 初始化广播
		IntentFilter filter = new IntentFilter();
		// Plain action string; UpdateReceiver compares against the same literal, so both have to
		// change together.
		filter.addAction("BLACK_LIST_UPDATE_ACTION");
		updateReceiver = new UpdateReceiver();
		registerReceiver(updateReceiver, filter);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
		unregisterReceiver(updateReceiver);
	}
	
	/**
	 * 初始化数据
	 */
	private void toInitData() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// A new BlacklistUtils, list and adapter are built on every reload, so isChange
				// marks on the previous items are dropped.
				blackUtils = new BlacklistUtils();
				list = blackUtils.queryBlackList(PhoneSetActivity.this);
				adapter = new ListAdapter(list);
				listView.setAdapter(adapter);
			}
		});
	}
	
	/**
	 * 更新单条数据短信的短信提醒类型
	 * @param item 更新数据
	 */
	private void toUpdateSmsType(final BlacklistUtils.BlackItem item) {
		// Relies on blackUtils from toInitData; a row click can only arrive after that runnable
		// has set the adapter, which happens after blackUtils is assigned.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Writes the flag of the current mode for every click.
				if (isCall) {
					// The flag was already toggled in onItemClick, so this stores the new value;
					// for example, a row switched from on to off writes false for its id.
					blackUtils.setCallType(PhoneSetActivity.this, item.id, item.isCallOn);
				} else {
					blackUtils.setSMSType(PhoneSetActivity.this, item.id, item.isSmsOn);
				}
			}
		});
	}
	
	/**
	 * 保存类型值
	 */
	private void toSave() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Collects only rows marked isChange, split by the current mode's flag, so each
				// batch call carries a single target value; e.g. rows A (on) and B (off) changed
				// and C untouched gives onList [A] and offList [B].
				List<String> onList = new LinkedList<String>();
				List<String> offList = new LinkedList<String>();
				for (int i = 0; i < list.size(); i++) {
					BlacklistUtils.BlackItem item = list.get(i);
					if (!item.isChange)
						continue;
					
					if (isCall) {
						if (item.isCallOn) {
							onList.add(item.id);
						} else {
							offList.add(item.id);
						}
					} else {
						if (item.isSmsOn) {
							onList.add(item.id);
						} else {
							offList.add(item.id);
						}
					}
				}
				
				String[] ids;
				// An empty list skips its update call, so a save with no changed rows writes
				// nothing.
				if (onList.size() > 0) {
					ids = new String[onList.size()];
					onList.toArray(ids);
					if (isCall) {
						blackUtils.updateCallType(PhoneSetActivity.this, ids, true);
					} else {
						blackUtils.updateSMSType(PhoneSetActivity.this, ids, true);
					}
				}
				
				if (offList.size() > 0) {
					ids = new String[offList.size()];
					offList.toArray(ids);
					if (isCall) {
						blackUtils.updateCallType(PhoneSetActivity.this, ids, false);
					} else {
						blackUtils.updateSMSType(PhoneSetActivity.this, ids, false);
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_btn_right_text:
			// The batch is posted before finish(); the runnable still runs on the main looper
			// after this click returns.
			toSave();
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
	
	/**
	 * 列表适配器
	 */
	private class ListAdapter extends BaseAdapter {
		private List<BlacklistUtils.BlackItem> blackList;
		/**
		 * Shared by all getView calls and reassigned on each one, so it only holds the holder of
		 * the row currently being bound.
		 */
		private ViewHolder viewHolder;
		
		private ListAdapter() {}
		
		private ListAdapter(List<BlacklistUtils.BlackItem> list) {
			blackList = list;
		}

		@Override
		public int getCount() {
			return blackList.size();
		}

		@Override
		public Object getItem(int position) {
			return blackList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows carry their ViewHolder as the view tag; onItemClick reads the same tag
			// to repaint the icon without rebinding the row.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.phone_set_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.nameText = (TextView) convertView.findViewById(R.id.phone_set_item_name);
				viewHolder.numberText = (TextView) convertView.findViewById(R.id.phone_set_item_number);
				viewHolder.typeImage = (ImageView) convertView.findViewById(R.id.phone_set_item_type);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			BlacklistUtils.BlackItem item = blackList.get(position);
			viewHolder.nameText.setText(item.name);
			viewHolder.numberText.setText(item.number);
			// On/off is shown through the icon's selected state rather than by swapping its image
			// resource.
			if (isCall) {
				viewHolder.typeImage.setSelected(item.isCallOn);
			} else {
				viewHolder.typeImage.setSelected(item.isSmsOn);
			}
			
			return convertView;
		}
	}
	
	/**
	 * 列表项视图缓存
	 */
	private class ViewHolder {
		TextView nameText, numberText;
		ImageView typeImage;
	}

	/**
	 * 电话/短信类型切换事件
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The clicked view is the row returned by getView, so its tag is the ViewHolder stored
		// there.
		ViewHolder vHolder = (ViewHolder) view.getTag();
		BlacklistUtils.BlackItem item = list.get(position);
		// isChange stays true even if the row is toggled back, so toSave would still write that
		// row with its current value.
		item.isChange = true;
		if (isCall) {
			item.isCallOn = !item.isCallOn;
			vHolder.typeImage.setSelected(item.isCallOn);
		} else {
			item.isSmsOn = !item.isSmsOn;
			vHolder.typeImage.setSelected(item.isSmsOn);
		}
		toUpdateSmsType(item);
	}
	
	/**
	 * 广播接收器
	 */
	private class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("BLACK_LIST_UPDATE_ACTION".equals(action)) {// 数据改变
				// The reload is posted to the main thread and replaces the adapter wholesale
				// instead of notifying the old one.
				toInitData();
			}
		}
	}
}
