/*
 * Shows the UV readings stored in the local database as a list and, from the first entry of that
 * list, highlights protective-gear icons and picks an advice string. initView binds the views,
 * builds the adapter over mList, creates the database helper and then calls toInitData, which
 * loads on the main-thread handler after a short delay. Tapping share captures contentView on a
 * worker thread into the bitmap field, and the main thread waits for it before handing that bitmap
 * to the share board. A broadcast receiver registered in initView is unregistered in onDestroy, so
 * those two calls must stay paired.
 */
package com.tallerix.zs;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tallerix.w05.adapter.UVAdapter;
import com.tallerix.w05.ble.BleUtils;
import com.tallerix.w05.data.UvEntity;
import com.tallerix.w05.utils.L;
import com.tallerix.w05.view.CustomShareBoard;
import com.prireto.p0063.R;
import com.prireto.w07.p0063.db.DBUtils;
import com.umeng.socialize.media.UMImage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Suppresses the lint warning for the hard-coded "/sdcard/Smart/" path passed to screenShot from
 * onClick.
 */
@SuppressLint("SdCardPath")
public class UVActivity extends BaseBleServiceActivity implements Observer, BleService.BleCallBack, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
	private UVAdapter mAdapter;
	private RelativeLayout rl_share;
	/**
	 * One list instance backs every adapter built here: toInitData appends to it and onRefresh
	 * empties it, so its contents are what the list view shows.
	 */
	private List<UvEntity> mList = new ArrayList<UvEntity>();
	private BleService mBleService;
	private ListView mListView;
	private RelativeLayout back;
	private View contentView;
	/**
	 * Assigned by serviceConnected and set back to null by serviceDisconnected, so it holds a
	 * service only between those two callbacks.
	 */
	private BleService bleService;
	private UvEntity uvEntity;
	private DBUtils dbUtils;
	private UVReceiver uvReceiver;
	private static final int CONNECT_SUCC = 1;
	private static final int CONNECT_FAIL = 2;
	
    private SwipeRefreshLayout mRefreshLayout;
    /**
     * Holds the value of mList's first entry after a load, and stays 0 when the loaded list is
     * empty.
     */
    private int uv_number = 0;
    private TextView tv_uv_point;
    private ImageView iv_uv_shirt;
    private ImageView iv_uv_umbrella;
    private ImageView iv_uv_hat;
    private ImageView iv_uv_glass;
	/**
	 * Written by screenShot on the worker thread and read on the UI thread only after join, which
	 * orders the two accesses.
	 */
	private Bitmap bitmap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uv);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		initView();
	}

	private void initView() {
		((TextView) findViewById(R.id.tv_title_text)).setText(R.string.uv_detail);
		rl_share = (RelativeLayout)findViewById(R.id.rl_share);
		rl_share.setOnClickListener(this);
		back = (RelativeLayout) findViewById(R.id.rl_back);
		back.setOnClickListener(this);
		contentView = this.findViewById(R.id.rl_uv_content);
		uvEntity = new UvEntity();
		mListView = (ListView) findViewById(R.id.uv_listView);
		tv_uv_point = (TextView) findViewById(R.id.tv_uv_point);
		iv_uv_shirt = (ImageView) findViewById(R.id.iv_uv_shirt);
		iv_uv_umbrella = (ImageView) findViewById(R.id.iv_uv_umbrella);
		iv_uv_hat = (ImageView) findViewById(R.id.iv_uv_hat);
		iv_uv_glass = (ImageView) findViewById(R.id.iv_uv_glass);
		// Guards against a layout without the list view; toInitData later calls setAdapter on it
		// unguarded.
		if (mListView != null) {
			mAdapter = new UVAdapter(UVActivity.this, mList);
			mListView.setAdapter(mAdapter);
		}
		dbUtils = new DBUtils(UVActivity.this);
		// Runs after mAdapter and dbUtils are set, because the delayed runnable uses dbUtils and
		// the list view.
		toInitData();
		uvReceiver = new UVReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("SEDENTARY_REMIND");
		this.registerReceiver(uvReceiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The field initializer runs on the main thread, so this handler is bound to the main looper
	 * and the runnable posted in toInitData may touch views.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// updateBleState sends CONNECT_SUCC here; both cases only consume the message, and
			// returning true marks it handled.
			switch (msg.what) {
			case CONNECT_SUCC:
				break;
			case CONNECT_FAIL:
				break;
			}
			return true;
		}
	});

	// Loads the stored UV readings and shows advice for the latest value
	private void toInitData() {
		// Posted with a 100 ms delay on the main-thread handler, so the database read and view
		// updates happen on the UI thread after initView returns.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				List<UvEntity> readings = dbUtils.sportsDBUtils
						.getUVData(null, 0,
								true);
				// Appends rather than replaces; onRefresh clears mList first, so a refresh does
				// not show each reading twice.
				mList.addAll(readings);
				mAdapter = new UVAdapter(UVActivity.this, mList);
				mListView.setAdapter(mAdapter);
				if (mList.size() != 0){
					uv_number = mList.get(0).getValue();
					// Bands are inclusive at the top: a value of 7 skips the first two tests,
					// lands in the 7 to 9 branch, selects umbrella and hat and shows uv_prompt3; 0
					// or negative values take this first branch.
					if (uv_number <= 3) {
						iv_uv_shirt.setSelected(false);
						iv_uv_umbrella.setSelected(false);
						iv_uv_hat.setSelected(false);
						iv_uv_glass.setSelected(false);
						tv_uv_point.setText(R.string.uv_prompt1);
					} else if (uv_number > 3 && uv_number <= 6) {
						iv_uv_shirt.setSelected(false);
						iv_uv_umbrella.setSelected(false);
						iv_uv_hat.setSelected(true);
						iv_uv_glass.setSelected(false);
						tv_uv_point.setText(R.string.uv_prompt2);
					} else if (uv_number > 6 && uv_number <= 9) {
						iv_uv_shirt.setSelected(false);
						iv_uv_umbrella.setSelected(true);
						iv_uv_hat.setSelected(true);
						iv_uv_glass.setSelected(false);
						tv_uv_point.setText(R.string.uv_prompt3);
					} else if (uv_number > 9 && uv_number <= 12) {
						iv_uv_shirt.setSelected(true);
						iv_uv_umbrella.setSelected(true);
						iv_uv_hat.setSelected(true);
						iv_uv_glass.setSelected(true);
						tv_uv_point.setText(R.string.uv_prompt4);
					} else if (uv_number > 12 && uv_number <= 15) {
						iv_uv_shirt.setSelected(true);
						iv_uv_umbrella.setSelected(true);
						iv_uv_hat.setSelected(true);
						iv_uv_glass.setSelected(true);
						tv_uv_point.setText(R.string.uv_prompt5);
					} else {
						iv_uv_shirt.setSelected(true);
						iv_uv_umbrella.setSelected(true);
						iv_uv_hat.setSelected(true);
						iv_uv_glass.setSelected(true);
						tv_uv_point.setText(R.string.uv_prompt5);
					}
				}
				// Logs each loaded entry through toString, one line per reading.
				for (int i = 0; i < mList.size(); i++) {
					L.i("ARZE", "run------------------------------------>"
							+ mList.get(i).toString());
				}
			}
		}, 100);
	}

	/**
	 * Logs every entry's value at error level and does nothing when mList is empty.
	 */
	private void getUVDATA() {
		if (mList.size() > 0) {
			for (int i = 0; i < mList.size(); i++) {
				UvEntity bean = mList.get(i);
				L.e(bean.getValue() + "<<<<---------------");
			}
		} 

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_back:
			finish();
			break;
		case R.id.rl_share:
			Thread shot = new Thread(new Runnable() {
				@Override
				public void run() {
					// 保存图片，然后分享
					try {					
						// fileStr is appended to the external storage root, so the PNG lands at
						// root/sdcard/Smart/screen.png; any exception is printed and the thread
						// ends.
						screenShot(contentView, "/sdcard/Smart/");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			shot.start();
			
			try {
				// The screenshot runs on its own thread; joining it makes sure bitmap is assigned
				// before the share board reads that field.
				shot.join();
				CustomShareBoard shareBoard = new CustomShareBoard(this,
						getString(R.string.share_title),
						getString(R.string.share_content),
						getString(R.string.help_app_http),bitmap);
				shareBoard.setUMImage(new UMImage(this, bitmap));
				shareBoard.showAtLocation(v, Gravity.BOTTOM, 0, 0);
			} catch (Exception e) {
			}
			break;
			
		default:
			break;
		}	
	}
	
	public void screenShot(View view,String fileStr) throws Exception{
		view.setDrawingCacheEnabled(true); // 设置此项后使用getDrawingCache()才会返回获取到的图片
		view.buildDrawingCache();
		bitmap = view.getDrawingCache(); // 获取Activity内的View到一个Bitmap中
		// The copy survives destroyDrawingCache on the following line, which releases the cached
		// bitmap.
		bitmap = Bitmap.createBitmap(bitmap); // 复制到新缓冲区
		view.destroyDrawingCache(); // 销毁这张生成的内存bitmap
		try {
			String sdStatus = Environment.getExternalStorageState();
			// The file is written only when storage is mounted; bitmap is already set either way,
			// so sharing still gets the image without a saved file.
			if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
				String sdCardDir = Environment.getExternalStorageDirectory()
						.getPath(); // SD卡根目录

				File destDir = new File(sdCardDir + File.separator + fileStr);
				if (!destDir.exists()) {
					destDir.mkdirs();
				}

				File file = new File(sdCardDir + File.separator + fileStr
						+ File.separator + "screen" + ".png");
				// FileOutputStream truncates an existing file, so each share replaces the previous
				// screen.png.
				if (!file.exists()) {
					file.createNewFile();
				}

				FileOutputStream fos = new FileOutputStream(file);
				if (fos != null) {
					// PNG is lossless, so the quality value 90 has no effect on the output.
					bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
					fos.close();
				}
			}
		} catch (Exception e) {
			// File errors are logged and not rethrown, so the caller still proceeds to share the
			// captured bitmap.
			L.e("TAG", "cause for "+e.getMessage());
		}
	}

	@Override
	public void update(Observable observable, Object data) {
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
	public void onRefresh() {
		// Cleared before the Bluetooth check, so the list is emptied even when the reload is
		// skipped.
		mList.clear();
		if(!mBleService.isBleOpen()){
			Toast.makeText(this, getString(R.string.ble_close), Toast.LENGTH_SHORT).show();
		}else{
			toInitData();	
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
				}
			}, 1000);		
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registerReceiver call in initView; removing either one breaks the pairing.
		unregisterReceiver(uvReceiver);
	}
	private final int BLE_CONN = 123;// 已连接
	private final int BLE_DIS_CONN = 124;// 断开连接

	private final int BLE_POWER = 125;
	private final int BLE_OTA_UPDATE_STATE = 126;
	@Override
	public void updateBleState(BleUtils.BleState info) {
		// Only a successful service discovery is forwarded, as CONNECT_SUCC, to the main-thread
		// handler; every other state is ignored.
		switch (info) {
		case DISCOVER_SERVICES_SUCCEE:
			handler.sendEmptyMessage(CONNECT_SUCC);
			break;
		default:
			break;
		}
	}

	/**
	 * Registered in initView for the "SEDENTARY_REMIND" action and checks only that action.
	 */
	private class UVReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("SEDENTARY_REMIND".equals(action)) {

			}
		}

	}

}
