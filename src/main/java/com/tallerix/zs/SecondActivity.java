package com.tallerix.zs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.prireto.p0063.R;

/**
 * Last step of the first-run setup, after the watch time was set: "next" (or back) opens
 * MainActivity, which nothing has started yet on this path.
 */
public class SecondActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_second);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		findViewById(R.id.bt_click_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toMain();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back also goes forward to MainActivity, since nothing else has started it on this path.
		toMain();
	}

	private void toMain() {
		startActivity(new Intent(this, MainActivity.class));
		// finish takes this screen off the stack, so back from MainActivity does not return here.
		finish();
		overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
	}
}
