/*
 * Shows the user a list of apps whose notifications can be switched on or off and saves each
 * change as soon as the user taps it. onCreate loads the list once from AppNotiflyUtils into
 * appNotiflyList, and the inner adapter draws rows straight from that field. The row click
 * listener flips the flag on the same bean object held in the list, saves it, and calls
 * notifyDataSetChanged, so the redraw shows the new state without reloading. The title bar's text
 * button opens the system notification-listener settings screen, and the back image closes the
 * screen. The base class binds BleService, and this class only stores the reference it receives.
 */
package com.tallerix.zs;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prireto.p0063.R;
import com.prireto.w07.p0063.db.AppNotiflyUtils;

import java.util.List;

public class AppNotiflyActivity extends BaseBleServiceActivity implements View.OnClickListener {

	private ListView notiflyListView;
	
	private TextView titleText;
	
	private ImageView leftImage;
	
	private BleService bleService;
	
	private LayoutInflater inflater;
	
	private AppNotiflyUtils appNotiflyUtils;
	
	private AppNotiflyAdapter adapter;
	
	private List<AppNotiflyUtils.AppNotiflyObject> appNotiflyList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notifly);
		// Cached here because the adapter's getView inflates rows with it, so it must be set
		// before the adapter is attached.
		inflater=getLayoutInflater();
		titleText = (TextView) findViewById(R.id.title_text);
		titleText.setText(R.string.app_notifly_title);
		// The image variant of the right title button is hidden and the text variant is shown in
		// its place as the settings button.
		findViewById(R.id.title_btn_right).setVisibility(View.GONE);
		TextView setTextView = (TextView) findViewById(R.id.title_btn_right_text);
		setTextView.setText(R.string.btn_set);
		setTextView.setVisibility(View.VISIBLE);
		setTextView.setOnClickListener(this);
		leftImage = (ImageView) findViewById(R.id.title_btn_left);
		leftImage.setOnClickListener(this);
		leftImage.setImageResource(R.drawable.back_white);
		notiflyListView=(ListView) findViewById(R.id.lv_notifly_listview);
		/**
		 * 初始化AppNotifly对象
		 */
		appNotiflyUtils=new AppNotiflyUtils(this);
		/**
		 * 获取推送列表
		 */
		appNotiflyList=appNotiflyUtils.getNotiflyList();
		/**
		 * 初始化adapter
		 */
		adapter=new AppNotiflyAdapter();
		// The list is fetched before the adapter is set because getCount and getView read
		// appNotiflyList directly.
		notiflyListView.setAdapter(adapter);
	}

	@Override
	public void serviceConnected(BleService bleService) {
		// The reference is only kept here; nothing in this class calls the service.
		this.bleService = bleService;
		
	}

	@Override
	public void serviceDisconnected() {
		bleService = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.activity_back_in,
				R.anim.activity_back);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_btn_left:
				finish();
				overridePendingTransition(R.anim.activity_back_in,
						R.anim.activity_back);
				break;
			case R.id.title_btn_right_text: 
				// Opens the platform screen where the user grants notification-listener access,
				// which the per-app switches depend on.
				Intent intent = new Intent(
						"android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"); 
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);           
					startActivityForResult(intent, 0);
					overridePendingTransition(R.anim.activity_in,
							R.anim.activity_out);
				break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	/**
	 * Reads rows from appNotiflyList. Because the list is never replaced, a row's position and its
	 * bean stay matched until the activity is recreated.
	 */
	private class AppNotiflyAdapter extends BaseAdapter{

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
			// The position doubles as the id, so ids are not stable if the list's order changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// A recycled row keeps its ViewHolder in its tag, so the three findViewById lookups
			// run only once for each inflated row view.
			if (convertView == null) {
				convertView = inflater
						.inflate(R.layout.notifly_item, parent, false);

				viewHolder = new ViewHolder();

				viewHolder.text = (TextView) convertView
						.findViewById(R.id.notifly_item_text);
				viewHolder.type=(ImageView) convertView
						.findViewById(R.id.notifly_item_type);
				viewHolder.itemLogo=(ImageView) convertView
						.findViewById(R.id.notifly_item_logo);

				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			AppNotiflyUtils.AppNotiflyObject bean=appNotiflyList.get(position);
			viewHolder.text.setText(bean.getAppName());
			viewHolder.type.setSelected(bean.isAppNotifly());
			viewHolder.itemLogo.setImageResource(bean.getImageId());
			// The logo copies the switch's selected state, so both images show enabled or disabled
			// together.
			viewHolder.itemLogo.setSelected(viewHolder.type.isSelected());
			// The tag is rebound on every call because a recycled view may now show a different
			// position. The click listener reads this tag to find which bean was tapped.
			viewHolder.type.setTag(bean);
			viewHolder.type.setOnClickListener(new ClickListener());
			
			return convertView;
		}

		private class ViewHolder {
			TextView text;
			ImageView type;
			ImageView itemLogo;
		}
	}
	
	private class ClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// The tag holds the same object that is stored in appNotiflyList, so toggling it here
			// changes what getView draws on the refresh below.
			AppNotiflyUtils.AppNotiflyObject bean=(AppNotiflyUtils.AppNotiflyObject) v.getTag();
			/**
			 *修改AppNotifly对象
			 */
			bean.setAppNotifly(!bean.isAppNotifly());
			/**
			 * 保存配置
			 */
			appNotiflyUtils.setNotiflyObject(bean);
			/**
			 * 刷新列表
			 */
			adapter.notifyDataSetChanged();
			
		}
		
	}
	
}
