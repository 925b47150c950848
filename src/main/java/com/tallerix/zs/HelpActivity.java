package com.tallerix.zs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.prireto.p0063.R;

/**
 * Static help about connecting the watch, opened from the main menu and the scan/pair screens.
 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		// With a translucent status bar the layout draws under the status bar.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		findViewById(R.id.rl_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				// Called right after finish, so the back animation replaces the default close.
				overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back);
			}
		});
	}
}
