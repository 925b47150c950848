/*
 * Lets the user type a device name or address and asks the BLE service to connect to it. The
 * screen closes with RESULT_OK once service discovery succeeds, or with RESULT_CANCELED from the
 * cancel button. The service reference arrives through serviceConnected, which also registers this
 * activity for state callbacks, and onDestroy unregisters it. Connection failures only show a
 * short toast, so the user can edit the text and try again.
 */
package com.tallerix.zs;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.tallerix.w05.ble.BleUtils;
import com.prireto.p0063.R;

public class BleSearchActivity extends BaseBleServiceActivity implements View.OnClickListener,BleService.BleCallBack {
//	经常用于UI的跟新，这就用来跟新UI的，
private Handler handler = new Handler();
//文本框
private EditText inputEdit;

/**
 * Null until serviceConnected and again after serviceDisconnected, so each use below checks it
 * first.
 */
private BleService bleService;

protected void onCreate(android.os.Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_search);
	
	this.findViewById(R.id.san_search_cancel).setOnClickListener(this);
	this.findViewById(R.id.san_search_send).setOnClickListener(this);
	inputEdit = (EditText) this.findViewById(R.id.san_search_edit);
	
};


@Override
public void onBackPressed() {
	// Does not call super, so the back key is swallowed and the cancel button is the only way out
	// before a connection succeeds.
	return;
}


@Override
protected void onDestroy() {
	super.onDestroy();
	if (bleService != null) {
		// Without this the service would keep calling updateBleState on a destroyed activity.
		bleService.removeBleCallBack(this);
	}
}

//保存连接后服务传递过来的引用

@Override
public void serviceConnected(BleService bleService) {
	this.bleService = bleService;
	this.bleService.addBleCallBack(this);
}

//服务断开的时候传递消息移除这里
@Override
public void serviceDisconnected() {
	// The callback is not removed here because there is no service left to remove it from.
	this.bleService = null;
}

@Override
public void onClick(View v) {
	switch (v.getId()) {
	case R.id.san_search_cancel:
		// A click before serviceConnected, or after serviceDisconnected, has no connection to cancel.
		if (bleService != null) {
			bleService.cancelAutoConn(null);
		}
		
		this.setResult(RESULT_CANCELED);
		this.finish();
		break;
	// Nothing happens when the field is empty or the service is not yet bound; the text is trimmed
	// before use, so " abc " is sent as "abc".
	case R.id.san_search_send:
		//输入框不为空的情况下
		if (inputEdit.getText()!=null&&inputEdit.getText().length()!=0&&bleService!=null) 
		{
			//按名称或地址连接设备
			bleService.toConnDeviceByNameOrAdress(inputEdit.getText().toString().trim(), null);
		}
		break;
	default:
		break;
	}
	
}

//根据蓝牙状态提示失败或返回结果
@Override
public void updateBleState(BleUtils.BleState bleState) {
	// BLE_DISCONN and DISCOVER_SERVICES_FAIL show the same failure toast and leave the screen
	// open. Only DISCOVER_SERVICES_SUCCEE ends it, returning RESULT_OK to the caller. Every other
	// state is ignored.
	switch (bleState) 
	{
	case BLE_DISCONN:
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BleSearchActivity.this, 
					getString(R.string.ble_state_conn_fail), Toast.LENGTH_SHORT).show();
			}
		});
		break;
	case DISCOVER_SERVICES_SUCCEE:
		this.setResult(RESULT_OK);
		this.finish();
		break;
	case DISCOVER_SERVICES_FAIL:
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BleSearchActivity.this, 
					getString(R.string.ble_state_conn_fail), Toast.LENGTH_SHORT).show();
			}
		});
		break;
	default:
		break;
	}
	
}

}
