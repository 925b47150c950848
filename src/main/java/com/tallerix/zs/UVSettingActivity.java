/*
 * Lets the user choose a UV target from 0 to 15 on a wheel dialog and saves it in UserDefaults.
 * initView reads the stored target into uvTarget and shows it. Tapping the row rebuilds the "0" to
 * "15" list, creates the dialog and positions the wheel at the current target. Confirm reads the
 * chosen entry, updates the text, saves it and sets RESULT_OK. The cancel and confirm handlers use
 * the dialog and wheel fields, so they only work after the row has been tapped at least once.
 */
package com.tallerix.zs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tallerix.w05.view.CustomDialog;
import com.tallerix.w05.wheel.WheelView;
import com.tallerix.w05.wheel.adapters.ArrayWheelAdapter;
import com.prireto.p0063.R;
import com.prireto.w07.p0063.db.UserDefaults;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class UVSettingActivity extends BaseBleServiceActivity implements
		View.OnClickListener {

	private TextView uv_notifly_time;
	private RelativeLayout rl_nv_notifly,back;
	private CustomDialog selectDialog;
	private Calendar calendar;
	/**
	 * Holds the strings "0" to "15" in order, so an entry's index equals its numeric value.
	 */
	private List<String> dialogList = new ArrayList<String>();
	private WheelView dialogWheelView;
	private View filterContentView;
	private Handler handler;
	private BleService bleService;
	private UVSetReceiver uvSetReceiver;
	/**
	 * Cached copy of the saved target, refreshed on each confirm so the next dialog opens at the
	 * new value.
	 */
	private int uvTarget;
	/**
	 * Given to the wheel as its view id so the confirm handler can tell which wheel it is reading.
	 */
	public static final int UV_ID = 112;
	private final int BLE_CONN = 123;
	private final int BLE_DIS_CONN = 124;
	private final int BLE_POWER = 125;
	private final int BLE_OTA_UPDATE_STATE = 126;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uv_setting);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		initView();
	}

	private void initView() {
		((TextView) findViewById(R.id.title_text)).setText(R.string.uv_call);
		ImageView backImage = (ImageView) findViewById(R.id.title_btn_left);
		// The image gets a click listener but stays hidden; the back RelativeLayout is the visible
		// back control.
		backImage.setVisibility(View.GONE);
		backImage.setImageResource(R.drawable.back_white);
		backImage.setOnClickListener(this);
		findViewById(R.id.title_btn_right).setVisibility(View.GONE);
		back = (RelativeLayout)findViewById(R.id.back);
		back.setOnClickListener(this);
		rl_nv_notifly = (RelativeLayout) findViewById(R.id.rl_nv_notifly);
		rl_nv_notifly.setOnClickListener(this);
		uv_notifly_time = (TextView) findViewById(R.id.uv_notifly_time);
		uvTarget = UserDefaults.getUserDefault().getUVTarget();
		uv_notifly_time.setText(new StringBuilder(String.valueOf(uvTarget)).toString());
		uvSetReceiver = new UVSetReceiver();
    	IntentFilter filter = new IntentFilter();
        filter.addAction("SEDENTARY_REMIND");
        // Paired with unregisterReceiver in onDestroy.
        this.registerReceiver(uvSetReceiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.rl_nv_notifly:

			// Cleared before refilling so opening the dialog repeatedly does not stack duplicate
			// entries.
			dialogList.clear();
			for (int i = 0; i <= 15; i++) {
				dialogList.add(String.valueOf(i));
			}
			// A new dialog is built on every tap, and selectDialog and dialogWheelView are
			// replaced with it.
			selectDialog = new CustomDialog(UVSettingActivity.this, 200, 200,
					R.layout.dialog_select, R.style.Theme_dialog, Gravity.BOTTOM);
			dialogWheelView = (WheelView) selectDialog
					.findViewById(R.id.dialog_select_wheel);
			dialogWheelView.setViewAdapter(new ArrayWheelAdapter<Object>(
					UVSettingActivity.this, dialogList.toArray()));
			// A target of 7 maps to index 7; a value outside 0 to 15 gives indexOf -1.
			dialogWheelView.setCurrentItem(dialogList.indexOf(String.valueOf(uvTarget)));
			dialogWheelView.setVisibleItems(7);
			// Both dialog buttons route back into this same onClick, through the cases below.
			selectDialog.findViewById(R.id.dialog_select_cancel)
					.setOnClickListener(this);
			selectDialog.findViewById(R.id.dialog_select_confrim)
					.setOnClickListener(this);
			TextView dialogTitle = (TextView) selectDialog
					.findViewById(R.id.dialog_select_title);
			dialogTitle.setText(getString(R.string.sport_target_set));
			// Setting this id is what lets the confirm handler reach the UV_ID case.
			dialogWheelView.setId(UV_ID);
			dialogWheelView.setCurrentItem(dialogList.indexOf(Integer
					.valueOf(uvTarget)));
			selectDialog.show();
			break;

		case R.id.dialog_select_cancel:
			selectDialog.dismiss();
			break;
		case R.id.dialog_select_confrim:
			selectDialog.dismiss();
			// Reads the wheel from the most recently opened dialog.
			int wheelId = dialogWheelView.getId();
			switch (wheelId) {
			case UV_ID:
				// The wheel position indexes dialogList: position 9 yields "9", parsed to 9.
				uvTarget = Integer.parseInt(dialogList
						.get(dialogWheelView.getCurrentItem()));
				uv_notifly_time.setText(new StringBuilder(String.valueOf(uvTarget)).toString());
				UserDefaults.getUserDefault().setUVTarget(
						uvTarget);
				// Only confirm sets RESULT_OK; cancel leaves the result unset.
				setResult(Activity.RESULT_OK);
				break;

			default:
				break;
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void serviceConnected(BleService service) {
		bleService = service;
		if (bleService != null) {
			bleService.isBleStateConn();
		}
	}

	@Override
	public void serviceDisconnected() {
		bleService = null;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registerReceiver call in initView.
		unregisterReceiver(uvSetReceiver);
	}
	
	/**
	 * Listens for "SEDENTARY_REMIND" and checks only that action.
	 */
	private class UVSetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	if ("SEDENTARY_REMIND".equals(action)) {
        		
        	}
        }
        
    }

}
