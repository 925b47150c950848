/*
 * Offers two ways forward: the pass button goes to MainActivity and closes this screen, while the
 * scan button opens BleScanActivity with a custom animation and leaves this screen on the back
 * stack. A receiver registered in initView for "BLE_TYPE_FINISH_ACTION" closes this screen
 * whenever that broadcast arrives, and onDestroy unregisters it.
 */
package com.tallerix.zs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.prireto.p0063.R;

public class BleTypeActivity extends Activity implements View.OnClickListener {

	private TextView tv_passBtn;
	private View sanBtn;
	
	private FinishReceiver finishReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ble_type);
		// Status and navigation bars are made translucent so the layout draws behind them.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);        
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
		initView();
		
	}
	
	
	/*
	 * 初始化，控件和注册广播
	 */
	private void initView()
	{
		tv_passBtn = (TextView) findViewById(R.id.tv_ble_type_btn_pass);
		sanBtn = findViewById(R.id.iv_ble_type_btn_san);
		tv_passBtn.setOnClickListener(this);
		sanBtn.setOnClickListener(this);
		
		finishReceiver = new FinishReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("BLE_TYPE_FINISH_ACTION");
		// The receiver lives as long as the activity; registration here is paired with the
		// unregister in onDestroy.
		this.registerReceiver(finishReceiver, intentFilter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (finishReceiver!=null) {
			this.unregisterReceiver(finishReceiver);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_ble_type_btn_pass:
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			// Finishing here means back from MainActivity does not return to this chooser.
			finish();
			break;
		case R.id.iv_ble_type_btn_san:
			Intent bleIntent = new Intent(this, BleScanActivity.class);
			// This screen is not finished after the scan starts, so it stays until the finish
			// broadcast arrives or the user goes back.
			startActivity(bleIntent);
			//设置动画效果
			overridePendingTransition(R.anim.activity_in, 
				R.anim.activity_out);
			break;
		default:
			break;
		}

	}
	
	
	private class FinishReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Any other action is ignored, although the filter only admits this one.
			if ("BLE_TYPE_FINISH_ACTION".equals(action)) {
				finish();
			}
		}
		
	}

}
