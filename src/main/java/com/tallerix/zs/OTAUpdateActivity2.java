/*
 * Runs an over-the-air update through BleService, using an update file whose path arrives as an
 * intent extra. Once the service connects, a main-thread handler creates an UpdateUtils for that
 * file and, three seconds later, asks it to begin. UpdateUtils then reports begin, progress,
 * success or failure through the Update2CallBack methods. Those callbacks update one ongoing
 * notification and the round progress view, then post the outcome to the handler, which shows the
 * result dialog and deletes the OTA folder on external storage. A broadcast receiver appends
 * time-stamped log text to an on-screen log, and onDestroy drops queued handler work, cancels the
 * update and unregisters receivers.
 */
package com.tallerix.zs;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tallerix.w05.ble.BleUtils;
import com.tallerix.w05.ble.update.UpdateUtils;
import com.tallerix.w05.utils.FileUtil;
import com.tallerix.w05.utils.LogcatFileManager;
import com.tallerix.w05.utils.SimpleDateUtils;
import com.tallerix.w05.view.UpdateOTA_View2;
import com.tallerix.w05.view.UpdateView;
import com.prireto.p0063.R;
import com.prireto.w07.p0063.db.StaticSouce;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

/**
 * OTA更新
 */

public class OTAUpdateActivity2 extends BaseBleServiceActivity implements
		View.OnClickListener, BleService.BleCallBack ,UpdateUtils.Update2CallBack{
	
	//升级控制结果
	private final int BOOTLOADER_UPDATE_ID = 9001;
	/**
	 * Distinct message codes used as Message.what values on updateHandler; only success, fail and
	 * begin have cases in its callback.
	 */
	private final int BOOTLOADER_UPDATE = 0xa7;
	private final int BOOTLOADER_BACK = 0xa8;
	private final int BOOTLOADER_SUCCEE = 0xa9;
	private final int BOOTLOADER_FAIL = 0xaa;
	private final int SEND_BEGIN_CODE = 0xab;
	
	/**
	 * Key of the boolean extra that initView reads into updateType.
	 */
	public static final String OTAUpdateActivityType = "OTAUpdateActivityType2";
	
	/**
	 * Set in onCreate and cleared in onDestroy, so it is non-null only while this screen exists.
	 */
	public static OTAUpdateActivity2 instance = null;

	private boolean updateType;
	private boolean isFileLocal = false; //升级文件是否是本地下载文件
	private LogcatFileManager logcatFileManager;
	private BroadcastReceiver mReceiver;

	private String[] arr;

	// 通知
	private NotificationManager notiManager;
	private NotificationCompat.Builder notiBuilder;

	// 全局
	private Handler updateHandler;
	/**
	 * Null until the posted runnable in serviceConnected runs, so onDestroy checks it before
	 * cancelling.
	 */
	private UpdateUtils updateUtils;
	private BleService bleService;

	private TextView ota_update_subtitle;
	private Dialog otaUpdateDialog; // 升级完成和升级失败
	private TextView otaUpdateText; // 升级完成和升级失败动态文本
	private Dialog notOtaUpdateDialog; // 退出升级
	private UpdateOTA_View2 mRoundProgressBar2;
	private String filePath;
	private TextView tv_logs; // 日志输出
	private UpdateView updateView;
	/**
	 * Last percentage pushed to the notification and progress view, from 0 to 100.
	 */
	private int pro;

	private int progress = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		// Keeps the screen awake for the whole update.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_ota_update2);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		
		initView();
		initReceiver();
	}


	private void initView() {
		// If the path extra is missing or the file does not exist, finish() is called and nothing
		// else is built, leaving updateHandler null; serviceConnected and onDestroy both check for
		// that null.
		filePath = getIntent().getStringExtra("FILE_PATH");
		isFileLocal = getIntent().getBooleanExtra("FILE_LOCAL",false);
		if(filePath == null){
			finish();
		}else{
			File file = new File(filePath);
			if(!file.exists()){
				finish();
			}else{
				updateType = getIntent().getBooleanExtra(OTAUpdateActivityType, false);
				// Built on the thread running onCreate, so its messages and posted runnables run
				// on the main thread and may touch views.
				updateHandler = new Handler(new Handler.Callback() {

					@Override
					public boolean handleMessage(Message msg) {
						switch (msg.what) {
						case BOOTLOADER_SUCCEE:
							otaUpdateText.setText(R.string.ota_update_succee);
							if (!OTAUpdateActivity2.this.isDestroyed()) {
								otaUpdateDialog.show();
							}
							// Success and failure both delete the OTA folder, so the update file
							// is not kept either way.
							FileUtil.DeleteFile(new File(Environment
									.getExternalStorageDirectory()
									.getAbsolutePath() + "/OTA/"));
							break;
						case BOOTLOADER_FAIL:
							otaUpdateText.setText(R.string.ota_update_fail);
							if (!OTAUpdateActivity2.this.isDestroyed()) {
								otaUpdateDialog.show();
							}
							FileUtil.DeleteFile(new File(Environment
									.getExternalStorageDirectory()
									.getAbsolutePath() + "/OTA/"));
							break;
						case SEND_BEGIN_CODE:
							updateUtils.updateBeginStep1();
							break;
						default:
							break;
						}
						return true;
					}
				});

				notiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// One builder is reused for the whole update; each later call changes its progress
				// or title and re-posts it under the same id.
				notiBuilder = new NotificationCompat.Builder(this);
				notiBuilder.setContentTitle(getString(R.string.ota_update_updating)).setAutoCancel(false).setContentText("0%").setSmallIcon(R.drawable.logo);
				notOtaUpdateDialog = new Dialog(this, R.style.Theme_dialog);
				notOtaUpdateDialog.setContentView(R.layout.dialog_update_not);
				notOtaUpdateDialog.findViewById(R.id.dialog_yes).setOnClickListener(this);
				notOtaUpdateDialog.findViewById(R.id.dialog_no).setOnClickListener(this);
				Window dialogWindow = notOtaUpdateDialog.getWindow();
				WindowManager.LayoutParams lp = dialogWindow.getAttributes();
				// Makes the exit-confirmation dialog slightly see-through.
				lp.alpha = 0.9f;
				dialogWindow.setAttributes(lp);

				otaUpdateDialog = new Dialog(this, R.style.Theme_dialog);
				otaUpdateDialog.setContentView(R.layout.dialog_notifly);
				otaUpdateDialog.findViewById(R.id.dialog_notifly_confrim1).setOnClickListener(this);
				otaUpdateDialog.findViewById(R.id.dialog_notifly_cancel).setOnClickListener(this);
				otaUpdateText = (TextView) otaUpdateDialog.findViewById(R.id.dialog_notifly_text);

				mRoundProgressBar2 = (UpdateOTA_View2) findViewById(R.id.roundProgressBar2);
			}
		}
	}

	private void initReceiver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction(StaticSouce.NOTIFICATION_SEND);
		mReceiver = new BleReciver();
		// Registered even when initView has already called finish(), which is why onDestroy can
		// always unregister it.
		registerReceiver(mReceiver, filter);
	}

	private class BleReciver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(StaticSouce.NOTIFICATION_SEND.equals(action)){
				// The log text is read line by line and joined with no separators, so a multi-line
				// message shows as one line.
				String logText = intent.getStringExtra(StaticSouce.NOTIFICATION_SEND);

				InputStream inputStream = new ByteArrayInputStream(logText.getBytes());
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
				String line;
				StringBuilder stringBuilder = new StringBuilder();
				try {
					while (true) {
						line = bufferedReader.readLine();
						if (line != null) {
							stringBuilder.append(line);
						} else {
							break;
						}
					}
					tv_logs = (TextView)findViewById(R.id.tv_logs);
					Date date = new Date();
					String date1 = SimpleDateUtils.getTimeString(date);
					// Each entry is the current time string plus the joined text, followed by the
					// platform line separator, appended to what the view already holds.
					tv_logs.setText(tv_logs.getText().toString() + date1 + stringBuilder.toString() + System.getProperty("line.separator"));
					final ScrollView scrollView = (ScrollView) findViewById(R.id.scrlLogcat);
					// Posting defers the scroll until after the new text is laid out, so the view
					// lands on the last entry.
					scrollView.post(new Runnable() {
						@Override
						public void run() {
							scrollView.fullScroll(ScrollView.FOCUS_DOWN);
						}
					});

				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// The service is released from OTA mode and stops calling this activity before the update
		// itself is cancelled below.
		if (bleService != null) {
			bleService.setOtaType(false);
			bleService.removeBleCallBack(this);
		}
		instance = null;
		// A queued begin step or UpdateUtils creation must not run once the screen is gone.
		if (updateHandler != null) {
			updateHandler.removeCallbacksAndMessages(null);
		}
		if (updateUtils != null) {
			updateUtils.cancelOTA();
			updateUtils.unReisterReceiver();

		}
		// Paired with the registration in initReceiver; it runs even if updateUtils was never
		// created.
		unregisterReceiver(mReceiver);
		super.onDestroy();
		System.gc();
	}

	@Override
	public void updateBleState(BleUtils.BleState state) {
		switch (state) {
		case DISCOVER_SERVICES_SUCCEE:
			// Schedules BOOTLOADER_UPDATE five seconds after services are discovered.
			updateHandler.sendEmptyMessageDelayed(BOOTLOADER_UPDATE, 5000);
			break;
		default:
			break;
		}
	}

	@Override
	public void serviceConnected(BleService service) {
		// Registers for BLE callbacks and clears queued non-update data on the service before any
		// update starts.
		bleService = service;
		service.addBleCallBack(this);
		service.clearAllNoUpdateData();
		try {
			if(updateHandler!=null){
				// Posting keeps UpdateUtils creation on the main thread; if initView bailed out,
				// the handler is null and no update is started.
				updateHandler.post(new Runnable() {

					@Override
					public void run() {
						bleService.setOtaType(true);
						updateUtils = new UpdateUtils(OTAUpdateActivity2.this, bleService, filePath,isFileLocal);
						updateUtils.setUpdateCallBack(OTAUpdateActivity2.this);
						// The three-second delay comes before updateBeginStep1 is called through
						// SEND_BEGIN_CODE; onDestroy removes this message if the screen closes
						// first.
						updateHandler.sendEmptyMessageDelayed(SEND_BEGIN_CODE, 3000);
					}
				});
			}
		} catch (Exception e) {
			// Any exception thrown while setting up the post closes the screen.
			finish();
		}
	}
	@Override
	public void serviceDisconnected() {
		bleService = null;
	}

	@Override
	public void onClick(View v) {
		// Dispatches the title buttons, the result dialog's confirm and cancel, and the exit
		// dialog's yes and no.
		switch (v.getId()) {
		
		case R.id.ota_update_subtitle:
			notOtaUpdateDialog.show();
			break;
		case R.id.title_btn_left:
			finish();
			overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back);
			break;

		case R.id.dialog_notifly_confrim1: 
			otaUpdateDialog.dismiss();
			finish();
			break;
		case R.id.dialog_notifly_cancel: 
			otaUpdateDialog.dismiss();
			break;
		case R.id.dialog_yes:
			notOtaUpdateDialog.dismiss();
			// Confirming exit cancels the running update before the screen closes.
			updateUtils.cancelOTA();
			finish();
			break;
		case R.id.dialog_no:
			notOtaUpdateDialog.dismiss();
			break;

		default:
			break;
		}
	}



	// 显示开始更新服务
	private void startPendingNotification(
			NotificationManager mNotificationManager,
			NotificationCompat.Builder mBuilder, int mNotificationId) {
		// Starts the bar at 0 of 100, with determinate progress.
		mBuilder.setProgress(100, 0, false);
		Intent resultIntent = new Intent(this, OTAUpdateActivity2.class);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(OTAUpdateActivity2.class);
		stackBuilder.addNextIntent(resultIntent);
		// The millisecond clock, cut to an int, serves as the PendingIntent request code.
		int requestID = (int) System.currentTimeMillis();
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this,
				requestID, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		// Cancelling before notifying re-posts the notification with the new content intent.
		mNotificationManager.cancel(mNotificationId);
		mNotificationManager.notify(mNotificationId, mBuilder.build());
	}

	// 取消当前通知
	@SuppressWarnings("unused")
	private void cancelPendingNotification(
			NotificationManager mNotificationManager, int mNotificationId) {
		mNotificationManager.cancel(mNotificationId);
	}

	// 升级成功
	private void setUpdateSuccee(NotificationManager mNotificationManager,
			NotificationCompat.Builder mBuilder, boolean flag,
			int mNotificationId) {
		// Forces the bar to 100% and makes the notification auto-cancel, with vibration.
		mBuilder.setProgress(100, 100, flag).setContentText("100%").
				setContentTitle(getString(R.string.ota_update_succee)).setAutoCancel(true).setDefaults(Notification.DEFAULT_VIBRATE);
		mNotificationManager.notify(mNotificationId, mBuilder.build());
		bleService.setOtaType(false);
	}

	// 升级失败
	private void setUpdateFail(NotificationManager mNotificationManager,
			NotificationCompat.Builder mBuilder, int mNotificationId) {
		// Keeps the last progress bar and text and changes only the title, auto-cancel and
		// vibration.
		mBuilder.setContentTitle(
				getString(R.string.ota_update_fail)).setAutoCancel(true).setDefaults(Notification.DEFAULT_VIBRATE);
		mNotificationManager.notify(mNotificationId, mBuilder.build());
		bleService.setOtaType(false);
	}

	// 更新进度
	private void setProgress(NotificationManager mNotificationManager,
			NotificationCompat.Builder mBuilder, long max, long step,
			boolean flag, int mNotificationId) {
		// Percentage of max, truncated: 512 of 1024 gives 50, and 1020 of 1024 gives 99.6, which
		// becomes 99; with max 0, float division gives NaN (cast to 0) for step 0, or Infinity
		// (cast to Integer.MAX_VALUE) otherwise.
		pro = (int) (((float) step / max) * 100);

		mBuilder.setProgress(100, pro, flag).setAutoCancel(false);
		notiBuilder.setContentText(pro + "%");
		mNotificationManager.notify(mNotificationId, mBuilder.build());
		//处理升级完成为  99版本页面更新不完全
		if(pro == 99){
			// A truncated 99 is shown as 100 on the round view only; the notification has already
			// been posted with 99%.
			pro = pro + 1;
			mRoundProgressBar2.setProgress(pro);
		}else{
			mRoundProgressBar2.setProgress(pro);
		}
	}


	@Override
	public void onUpdateBegin() {
		// Called by UpdateUtils when sending starts, posting the notification at 0%.
		startPendingNotification(notiManager, notiBuilder,BOOTLOADER_UPDATE_ID);
	}


	@Override
	public void onUpdateStep(long len) {
		// len is taken as the amount sent so far, measured against the file length UpdateUtils
		// reports.
		setProgress(notiManager, notiBuilder, updateUtils.getBinLen(), len,
				false, BOOTLOADER_UPDATE_ID);
	}


	@Override
	public void OnUpdateFail() {
		setUpdateFail(notiManager, notiBuilder, BOOTLOADER_UPDATE_ID);
		// The notification is updated directly, while the dialog and folder removal go through the
		// handler message.
		updateHandler.sendEmptyMessage(BOOTLOADER_FAIL);
	}


	@Override
	public void onUpdateSuccee() {
		setUpdateSuccee(notiManager, notiBuilder, false, BOOTLOADER_UPDATE_ID);
		// Same split as failure: notification first, then the handler shows the success dialog and
		// deletes the OTA folder.
		updateHandler.sendEmptyMessage(BOOTLOADER_SUCCEE);
	}

}
