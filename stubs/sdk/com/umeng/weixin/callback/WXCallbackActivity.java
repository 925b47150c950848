// Stand-in for the umeng share SDK's WeChat callback (com.umeng.weixin), which is not on Maven.
package com.umeng.weixin.callback;

import android.app.Activity;
import android.os.Bundle;

/**
 * Where WeChat returns after a share. The stand-in shares through ACTION_SEND, so no WeChat
 * result ever comes back here: it just closes.
 */
public class WXCallbackActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The SDK's activity passes WeChat's reply on to the share listener; nothing does here.
		finish();
	}
}
