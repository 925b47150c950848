/*
 * Runs a firmware update over Bluetooth LE for the image file named in the launching intent,
 * showing progress in a round view and in a system notification. Once the BLE service connects,
 * the activity registers as its callback, creates an UpdateUtils for the file and, three seconds
 * later, asks it to begin the transfer through updateHandler. UpdateUtils reports begin, step,
 * success and failure through the Update2CallBack methods, which update the notification and, for
 * the two end results, post messages to updateHandler. Back presses are ignored until an end
 * result, and onDestroy cancels the update and unregisters from the service.
 */
package com.tallerix.zs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.tallerix.w05.ble.BleUtils;
import com.tallerix.w05.ble.update.UpdateUtils;
import com.tallerix.w05.utils.FileUtil;
import com.tallerix.w05.view.UpdateOTA_View;
import com.tallerix.w05.view.UpdateView;
import com.prireto.p0063.R;

import java.io.File;

@SuppressLint("NewApi")
public class OTAUpdateActivity extends BaseBleServiceActivity implements
	View.OnClickListener, BleService.BleCallBack, UpdateUtils.Update2CallBack {

    /**
     * Intent extra key for a boolean that initView reads into updateType, defaulting to false.
     */
    public static final String OTAUpdateActivityType = "OTAUpdateActivityType";

    private BleService bleService;

    /**
     * One notification id is used by begin, progress, success and fail, so each notify replaces
     * the same entry instead of adding another.
     */
    private final int BOOTLOADER_UPDATE_ID = 9001;

    /**
     * Message what codes for updateHandler; they must stay distinct because handleMessage switches
     * on them.
     */
    private final int BOOTLOADER_UPDATE = 167;
    private final int BOOTLOADER_BACK = 168;
    private final int BOOTLOADER_SUCCEE = 169;
    private final int BOOTLOADER_FAIL = 170;
    private final int SEND_BEGIN_CODE = 171;

    private UpdateUtils updateUtils;
    private NotificationManager notiManager;
    private NotificationCompat.Builder notiBuilder;
    private UpdateView updateView;

    private TextView otaUpdateText;
    private Handler updateHandler;

    private UpdateOTA_View mRoundProgressBar2;
    private TextView ota_update_subtitle;
    private Dialog notOtaUpdateDialog;
    private Dialog otaUpdateDialog;

    private boolean updateType;

    private String filePath;
    private boolean isFileLocal;

    private int progress = 0;

    /**
     * Static reference to the live screen, set in onCreate and cleared in onDestroy.
     */
    public static OTAUpdateActivity instance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	instance = this;
	// Keeps the screen on for as long as this activity is showing, which covers the whole
	// transfer.
	getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	setContentView(R.layout.activity_ota_update);
	getWindow().addFlags(
		WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
	initView();
    }

    private void initView() {
	// Without a path, or with a path to a file that does not exist, the activity finishes at once
	// and updateHandler stays null, which serviceConnected and onDestroy both check for.
	filePath = getIntent().getStringExtra("FILE_PATH");
	isFileLocal = getIntent().getBooleanExtra("FILE_LOCAL", false);
	if (filePath == null) {
	    finish();
	    return;
	} else {
	    File file = new File(filePath);
	    if (!file.exists()) {
		finish();
		return;
	    }
	}
	updateType = getIntent().getBooleanExtra(OTAUpdateActivityType, false);
	// Created on the main thread, so every message handled here runs there and may touch views and
	// dialogs.
	updateHandler = new Handler(new Handler.Callback() {

	    @Override
	    public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case SEND_BEGIN_CODE:
		    // Starts the transfer; this message is queued 3000 ms after UpdateUtils is created in
		    // serviceConnected.
		    updateUtils.updateBeginStep1();
		    break;
		case BOOTLOADER_SUCCEE:
		    otaUpdateText.setText(R.string.ota_update_succee);
		    // The result dialog is only shown while the activity is not destroyed, since its
		    // window belongs to this activity.
		    if (!isDestroyed()) {
			otaUpdateDialog.show();
		    }
		    // Success and failure both delete the same OTA folder under external storage.
		    File otaFile = new File(Environment
			    .getExternalStorageDirectory().getAbsolutePath()
			    + "/OTA/");
		    FileUtil.DeleteFile(otaFile);
		    break;
		case BOOTLOADER_FAIL:
		    otaUpdateText.setText(R.string.ota_update_fail);
		    if (!isDestroyed()) {
			otaUpdateDialog.show();
		    }
		    File otaFile2 = new File(Environment
			    .getExternalStorageDirectory().getAbsolutePath()
			    + "/OTA/");
		    FileUtil.DeleteFile(otaFile2);
		    break;
		}

		// Every message, matched by a case or not, is reported as handled.
		return true;
	    }
	});

	notiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	// This builder is shared by all the notification helpers below; each later call changes its
	// text, progress or title and then rebuilds it.
	notiBuilder = new NotificationCompat.Builder(OTAUpdateActivity.this);
	notiBuilder.setContentTitle(getString(R.string.ota_update_updating))
		.setAutoCancel(false).setContentText("0%")
		.setSmallIcon(R.drawable.logo);
	// Confirmation dialog opened from the underlined subtitle: yes cancels the update and
	// finishes, no only dismisses it.
	notOtaUpdateDialog = new Dialog(this, R.style.Theme_dialog);
	notOtaUpdateDialog.setContentView(R.layout.dialog_update_not);
	notOtaUpdateDialog.findViewById(R.id.dialog_yes).setOnClickListener(
		this);
	notOtaUpdateDialog.findViewById(R.id.dialog_no).setOnClickListener(
		this);
	Window window = notOtaUpdateDialog.getWindow();
	WindowManager.LayoutParams lp = window.getAttributes();
	// An alpha of 0.9 makes the dialog window slightly translucent.
	lp.alpha = 0.9f;
	window.setAttributes(lp);

	// Result dialog whose text the handler sets to success or failure just before showing it.
	otaUpdateDialog = new Dialog(this, R.style.Theme_dialog);
	otaUpdateDialog.setContentView(R.layout.dialog_notifly); // 加载布局文件到对话框
	otaUpdateDialog.findViewById(R.id.dialog_notifly_confrim1)
		.setOnClickListener(this);
	otaUpdateDialog.findViewById(R.id.dialog_notifly_cancel)
		.setOnClickListener(this);
	otaUpdateText = (TextView) otaUpdateDialog
		.findViewById(R.id.dialog_notifly_text);

	ota_update_subtitle = (TextView) findViewById(R.id.ota_update_subtitle);
	ota_update_subtitle.setOnClickListener(this);
	// OR-ing the flag adds an underline while keeping the existing paint flags.
	ota_update_subtitle.setPaintFlags(ota_update_subtitle.getPaintFlags()
		| Paint.UNDERLINE_TEXT_FLAG);
	ota_update_subtitle.setText(getString(R.string.ota_update_not));
	mRoundProgressBar2 = (UpdateOTA_View) findViewById(R.id.roundProgressBar2);
    }

    @Override
    protected void onDestroy() {
	// bleService is null if the service never connected or after serviceDisconnected.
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
	super.onDestroy();
	System.gc();
    }

    @Override
    public void onBackPressed() {
	// Back is ignored until the update has ended in SUCCEE or FAIL, so the screen cannot be left
	// while the transfer is running. Before the service connects updateUtils is null and back is
	// ignored as well.
	if (updateUtils != null
		&& (updateUtils.getUpdateType() == UpdateUtils.UpdateType.SUCCEE
		|| updateUtils.getUpdateType() == UpdateUtils.UpdateType.FAIL)) {
	    super.onBackPressed();
	    overridePendingTransition(R.anim.activity_back_in,
		    R.anim.activity_back);
	}
    }

    @Override
    public void updateBleState(BleUtils.BleState state) {
	switch (state) {
	case DISCOVER_SERVICES_SUCCEE:
	    // Queues BOOTLOADER_UPDATE five seconds after service discovery succeeds.
	    updateHandler.sendEmptyMessageDelayed(BOOTLOADER_UPDATE, 5000);
	    break;
	}
    }

    @Override
    public void serviceConnected(BleService service) {
	bleService = service;
	bleService.addBleCallBack(this);
	bleService.clearAllNoUpdateData();
	try {
	    if (updateHandler != null) {
		// Creating UpdateUtils is posted so it runs on the main thread after this callback
		// returns; the 3000 ms delay separates creation from the first begin step.
		updateHandler.post(new Runnable() {

		    @Override
		    public void run() {
			bleService.setOtaType(true);
			updateUtils = new UpdateUtils(OTAUpdateActivity.this,
				bleService, filePath, isFileLocal);
			updateUtils
				.setUpdateCallBack(OTAUpdateActivity.this);
			updateHandler
				.sendEmptyMessageDelayed(SEND_BEGIN_CODE, 3000);
		    }
		});
	    }
	} catch (Exception e) {
	    // If posting throws, the screen finishes instead of waiting for an update that never
	    // starts.
	    finish();
	}
    }

    @Override
    public void serviceDisconnected() {
	// After this, onDestroy skips the service cleanup.
	bleService = null;
    }

    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	case R.id.title_btn_left:
	    finish();
	    overridePendingTransition(R.anim.activity_back_in,
		    R.anim.activity_back);
	    break;
	case R.id.ota_update_subtitle:
	    notOtaUpdateDialog.show();
	    break;
	case R.id.dialog_yes:
	    notOtaUpdateDialog.dismiss();
	    // The update's timers are stopped before the screen closes; before the service connects
	    // there is no update yet.
	    if (updateUtils != null) {
		updateUtils.cancelOTA();
	    }
	    finish();
	    break;
	case R.id.dialog_no:
	    notOtaUpdateDialog.dismiss();
	    break;
	case R.id.dialog_notifly_confrim1:
	    otaUpdateDialog.dismiss();
	    finish();
	    break;
	case R.id.dialog_notifly_cancel:
	    otaUpdateDialog.dismiss();
	    break;
	}
    }

    private void startPendingNotification(NotificationManager mNotificationManager,
	    NotificationCompat.Builder mBuilder, int mNotificationId) {

	// At begin the notification shows a determinate bar at 0 of 100.
	mBuilder.setProgress(100, 0, false);
	// Creates an explicit intent for an Activity in your app
	Intent resultIntent = new Intent(this, OTAUpdateActivity.class);
	// CLEAR_TOP with SINGLE_TOP makes tapping the notification return to an existing instance of
	// this screen rather than stacking a new one.
	resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
		| Intent.FLAG_ACTIVITY_SINGLE_TOP);

	TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
	// Adds the back stack for the Intent (but not the Intent itself)
	stackBuilder.addParentStack(OTAUpdateActivity.class);

	// Adds the Intent that starts the Activity to the top of the stack
	stackBuilder.addNextIntent(resultIntent);
	// The current time truncated to int gives a request code that differs between calls;
	// FLAG_UPDATE_CURRENT replaces the extras of any matching PendingIntent.
	int requestID = (int) System.currentTimeMillis();
	PendingIntent resultPendingIntent = PendingIntent.getActivity(this,
		requestID, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	mBuilder.setContentIntent(resultPendingIntent);
	// The previous notification is cancelled first so the begin state is posted afresh.
	mNotificationManager.cancel(mNotificationId);
	// Issues the notification
	mNotificationManager.notify(mNotificationId, mBuilder.build());
    }

    private void cancelPendingNotification(NotificationManager mNotificationManager,
	    int mNotificationId) {

	mNotificationManager.cancel(mNotificationId);
    }

    private void setUpdateSuccee(NotificationManager mNotificationManager,
	    NotificationCompat.Builder mBuilder, boolean flag, int mNotificationId) {
	// flag sets the bar's indeterminate mode; onUpdateSuccee passes false so a full determinate
	// bar is shown, and auto-cancel lets a tap dismiss it.
	mBuilder.setProgress(100, 100, flag).setContentText("100%")
		.setContentTitle(getString(R.string.ota_update_succee))
		.setAutoCancel(true).setDefaults(Notification.DEFAULT_VIBRATE);
	mNotificationManager.notify(mNotificationId, mBuilder.build());
	// Ends OTA mode on the service as soon as the update succeeds; onDestroy clears it again.
	bleService.setOtaType(false);
    }

    private void setUpdateFail(NotificationManager mNotificationManager,
	    NotificationCompat.Builder mBuilder, int mNotificationId) {
	// The bar keeps its last progress; only the title, auto-cancel and vibration change.
	mBuilder.setContentTitle(getString(R.string.ota_update_fail))
		.setAutoCancel(true).setDefaults(Notification.DEFAULT_VIBRATE);
	mNotificationManager.notify(mNotificationId, mBuilder.build());
	bleService.setOtaType(false);
    }

    /**
     * Last percentage computed by setProgress.
     */
    private int pro;

    private void setProgress(NotificationManager mNotificationManager,
	    NotificationCompat.Builder mBuilder, long max, long step,
	    boolean flag, int mNotificationId) {
	// Float division keeps fractions that long division would drop: step 512 of max 1024 gives 50,
	// step 1023 gives 99.9, truncated to 99.
	pro = (int) (((float) step / max) * 100);
	mBuilder.setProgress(100, pro, flag).setAutoCancel(false);
	notiBuilder.setContentText(pro + "%");
	mNotificationManager.notify(mNotificationId, mBuilder.build());
	// At 99 the round view is bumped to 100 while the notification text still reads 99%.
	if (pro == 99) {
	    pro = pro + 1;
	    mRoundProgressBar2.setProgress(pro);
	} else {
	    mRoundProgressBar2.setProgress(pro);
	}

    }

    @Override
    public void onUpdateSuccee() {
	setUpdateSuccee(notiManager, notiBuilder, false, BOOTLOADER_UPDATE_ID);
	// The notification is updated here directly; the dialog and folder deletion are handed to
	// updateHandler.
	updateHandler.sendEmptyMessage(BOOTLOADER_SUCCEE);
    }

    @Override
    public void onUpdateStep(long step) {
	// The file length from UpdateUtils is the max, so step is read as bytes sent so far.
	setProgress(notiManager, notiBuilder, updateUtils.getBinLen(), step,
		false, BOOTLOADER_UPDATE_ID);
    }

    @Override
    public void OnUpdateFail() {
	setUpdateFail(notiManager, notiBuilder, BOOTLOADER_UPDATE_ID);
	updateHandler.sendEmptyMessage(BOOTLOADER_FAIL);
    }

    @Override
    public void onUpdateBegin() {
	// Posts the notification at 0% when UpdateUtils reports that the transfer has begun.
	startPendingNotification(notiManager, notiBuilder, BOOTLOADER_UPDATE_ID);
    }

}
