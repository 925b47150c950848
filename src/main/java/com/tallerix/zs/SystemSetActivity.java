/*
 * Runs the settings screen for a paired Bluetooth device and shows its link state, battery icon
 * and firmware version. It also checks for app updates through PgyUpdateManager and for firmware
 * over-the-air packages from a web server. BleService callbacks and broadcasts become messages on
 * a main-thread Handler, which is the only place the views are changed. Background threads resolve
 * the firmware URL into the static URL_ and post BLE_OTA_URL or BLE_OTA_URLUP. Get_hardware_log
 * then fetches release notes through AccessNetwork, whose message 291 opens the download dialog.
 * The isOpenWindow and isHaveShow flags control how often lookups and that dialog happen.
 */
package com.tallerix.zs;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tallerix.w05.ble.BleUtils;
import com.tallerix.w05.utils.Devices;
import com.tallerix.w05.utils.DialogUtil;
import com.tallerix.w05.utils.DownLoaderTask;
import com.tallerix.w05.utils.FileUtil;
import com.tallerix.w05.utils.HttpUtils;
import com.tallerix.w05.utils.L;
import com.tallerix.w05.utils.ToastUtil;
import com.tallerix.w05.utils.ZipExtractorTask;
import com.pgyersdk.javabean.AppBean;
import com.pgyersdk.update.PgyUpdateManager;
import com.pgyersdk.update.UpdateManagerListener;
import com.prireto.p0063.R;
import com.prireto.p0063.http.GetPostUtil;
import com.prireto.w07.p0063.db.UserDefaults;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 系统设置界面
 */
public class SystemSetActivity extends BaseBleServiceActivity implements OnClickListener, BleService.BleCallBack {

	/**
	 * Intent extra keys that UpZipRun uses to give the chosen .bin path to OTAUpdateActivity.
	 */
	public static final String FILE_PATH = "FILE_PATH";
	public static final String FILE_LOCAL = "FILE_LOCAL";
	/**
	 * FILEMAIN is the extraction folder, which is the zip path without its last four characters.
	 * FILECHILD is the last path UpZipRun found under it. Both are static, so they keep their
	 * values after this activity is gone.
	 */
	public static String FILEMAIN = "";
	public static String FILECHILD = "";
	/**
	 * Resolved firmware download URL, written by background threads from getReallyFileName and
	 * read on the main thread. It is null when the lookup request failed.
	 */
	public static String URL_ = "";
	/**
	 * Message codes handled in the Handler built in initView. Code 291 is also used, posted by
	 * AccessNetwork when isfw is true.
	 */
	public static final int BLE_DIS_CONN = 124;
	private final int BLE_CONN = 123;
	private final int BLE_POWER = 125;
	private final int BLE_OTA_UPDATE_STATE = 126;
	private final int BLE_OTA_URL = 127;
	private final int BLE_OTA_URLUP = 129;
	private BleService bleService;
	private SystemSetReceiver systemSetReceiver;
	private Handler handler;
	private Dialog bleDialog;
	private Dialog bleDialog_updata;
	private Dialog bleDialog_update;
	private Dialog bleDialog_notwork;
	/**
	 * Names ending in "bin" in the external "what" folder, or null when that folder cannot be
	 * listed.
	 */
	private String[] fileList;
	private String superFilePath;
	private RelativeLayout back;
	private TextView bleText;
	private TextView fwVersionText;
	private TextView versionText;
	private TextView power_text;
	private View iv_system_set_2_fw_version_image;
	private ImageView iv_system_set_2_version_rig;
	private ImageView powerImage;
	private TextView tv_power;
	private TextView dialog_net_diss;
	private TextView tv_updata;
	private TextView tv_updata1;
	private DialogUtil mDialogUtil;
	/**
	 * Set when BLE_OTA_URL starts a release-note fetch. While it is true, serviceConnected,
	 * updataOta and the app-version row skip their network work. The download dialog buttons clear
	 * it.
	 */
	private boolean isOpenWindow = false;
	private int power = 0;
	private String fw_version = "";
	private String software_log = "";
	private String hardware_log = "";
	private TextView system_set_2_fw_version_tv;
	private View system_set_2_version_rig;
	private View system_set_2_fw_version_image1;
	private TextView system_set_2_version_tv1;
	private View system_set_2_version_right;
	/**
	 * Together with the dialog's showing state, decides whether showDownLoadDialog shows the
	 * dialog again. A click on the firmware row resets it to false.
	 */
	private boolean isHaveShow = false ;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_set2);
		// Adds the translucent status bar flag before initView binds the views.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		initView();
	}

	/**
	 * Binds views and click listeners, starts an app update check when online, and shows the
	 * installed version name. It then builds the network dialog and the message Handler, and
	 * finally registers the broadcast receiver.
	 */
	private void initView() {
		if (null == mDialogUtil) {
			mDialogUtil = new DialogUtil(SystemSetActivity.this);
		}
		back = (RelativeLayout) findViewById(R.id.back);
		back.setOnClickListener(this);
		power_text = (TextView) findViewById(R.id.power_text);
		powerImage = (ImageView) findViewById(R.id.system_set_2_power_image);
		powerImage.setVisibility(View.GONE);
		tv_updata = (TextView) findViewById(R.id.tv_updata);
		iv_system_set_2_version_rig = (ImageView) findViewById(R.id.system_set_2_version_rig);
		iv_fwUpdateImage = findViewById(R.id.system_set_2_fw_version_image);
		fwVersionText = (TextView) findViewById(R.id.system_set_2_fw_version_text);
		system_set_2_fw_version_tv = (TextView) findViewById(R.id.system_set_2_fw_version_tv);
		tv_updata1 = (TextView) findViewById(R.id.tv_updata1);
		system_set_2_fw_version_image1 = findViewById(R.id.system_set_2_fw_version_image1);
		system_set_2_version_right = findViewById(R.id.system_set_2_version_right);
		versionText = (TextView) findViewById(R.id.system_set_2_version_text);
		system_set_2_version_tv1 = (TextView) findViewById(R.id.system_set_2_version_tv1);
		TextView titleText = (TextView) findViewById(R.id.title_text);
		titleText.setText(R.string.system_set_2_title);
		ImageView backImage = (ImageView) findViewById(R.id.title_btn_left);
		backImage.setImageResource(R.drawable.icon_back);
		backImage.setOnClickListener(this);
		findViewById(R.id.title_btn_right).setVisibility(View.GONE);
		bleText = (TextView) findViewById(R.id.system_set_2_ble_text);
		findViewById(R.id.system_set_2_ble).setOnClickListener(this);
		findViewById(R.id.system_set_2_version).setOnClickListener(this);
		findViewById(R.id.system_set_2_fw).setOnClickListener(this);
		// The update check is registered only when a network is available. Otherwise the version
		// row keeps the installed version text.
		if (HttpUtils.isNetworkConnected(this)) {
			PgyUpdateManager.register(this, new UpdateManagerListener() {
				@Override
				public void onUpdateAvailable(final String result) {
					final AppBean appBean = getAppBeanFromString(result);
					if (appBean.getVersionName() != null) {
						int versioncode = getVersionCode(SystemSetActivity.this.getApplicationContext());
						// Integer.parseInt throws NumberFormatException if the server's version
						// code is not a plain integer.
						int newVersionCode = Integer.parseInt(appBean.getVersionCode());
						Log.w("ARZE41", "run------------------>" + newVersionCode);
						// For example, installed code 12 and server code 13 hide the plain version
						// text, show the new name and open the update dialog. With 12 and 12,
						// nothing changes.
						if (newVersionCode > versioncode) {
							versionText.setVisibility(View.INVISIBLE);
							system_set_2_version_right.setVisibility(View.VISIBLE);
							system_set_2_fw_version_image1.setVisibility(View.VISIBLE);
							system_set_2_version_tv1.setText(appBean.getVersionName().toString());
							system_set_2_version_tv1.setVisibility(View.VISIBLE);
							// The dialog is created once and reused. Its button listeners are
							// bound again on every callback so they capture the current appBean.
							if (null == bleDialog_update) {
								bleDialog_update = new Dialog(SystemSetActivity.this, R.style.Theme_dialog);
								bleDialog_update.setContentView(R.layout.dialog_update);
							}
							bleDialog_update.findViewById(R.id.dialog_confrim).setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									startDownloadTask(SystemSetActivity.this, appBean.getDownloadURL());
									bleDialog_update.dismiss();
								}
							});
							bleDialog_update.findViewById(R.id.dialog_cancel).setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									bleDialog_update.dismiss();
								}
							});

							bleDialog_update.show();
						}
					}
				}

				@Override
				public void onNoUpdateAvailable() {
				}
			});
		}

		// On NameNotFoundException the version text keeps its layout default.
		PackageManager manager;
		PackageInfo info = null;
		manager = this.getPackageManager();
		try {
			info = manager.getPackageInfo(this.getPackageName(), 0);
			versionText.setText(info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Built up front so click handlers and updataOta can show it without creating it.
		bleDialog_notwork = new Dialog(this, R.style.Theme_dialog);
		bleDialog_notwork.setContentView(R.layout.dialog_network);
		dialog_net_diss = (TextView) bleDialog_notwork.findViewById(R.id.dialog_net_diss);
		dialog_net_diss.setOnClickListener(this);
		// Runs on the main thread, so background threads and the receiver send messages here
		// instead of touching views themselves.
		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case BLE_CONN: {
					L.i("SystemSetActivity", "蓝牙已经连接");
					power_text.setVisibility(View.GONE);
				}
					break;
				case BLE_DIS_CONN: {
					// The link state is checked again because the message may arrive after a
					// reconnect, and then the disconnected layout must not be shown.
					if (!bleService.isBleStateConn()) {
						powerImage.setVisibility(View.GONE);
						fwVersionText.setVisibility(View.VISIBLE);
						fwVersionText.setText(R.string.click_plice_conn);
						power_text.setVisibility(View.VISIBLE);
						bleText.setText(R.string.click_plice_conn);
						iv_fwUpdateImage.setVisibility(View.INVISIBLE);
						iv_system_set_2_version_rig.setVisibility(View.INVISIBLE);
						system_set_2_fw_version_tv.setVisibility(View.INVISIBLE);
					}
				}
					break;
				case BLE_POWER: {
					if (bleService.isBleStateConn()) {
						iv_system_set_2_version_rig.setVisibility(View.INVISIBLE);
						system_set_2_fw_version_tv.setVisibility(View.INVISIBLE);
						iv_fwUpdateImage.setVisibility(View.INVISIBLE);
						powerImage.setVisibility(View.VISIBLE);
						fwVersionText.setText(bleService.getFwVersion());
						fwVersionText.setVisibility(View.VISIBLE);
						// A power of 0 is treated as not yet read, so the battery icon and device
						// name are left unchanged.
						if (bleService.getBlePower() != 0) {
							changePower(bleService.getBlePower());
							bleText.setText(UserDefaults.getUserDefault().getDeviceName());
							power_text.setVisibility(View.GONE);
						}
					}
				}
					break;
				case BLE_OTA_URL: {
					// URL_ is null when getReallyFileName failed, for example on an IOException.
					if (URL_ == null) {
						ToastUtil.show(SystemSetActivity.this, getString(R.string.ota_fail_tip));
					} else if (URL_ != null) {
						L.i("新的URL", URL_);
						// Only URLs ending in ".zip" count as updates. For a URL ending
						// "V1.23.zip", extension is ".zip", newVersion is the five characters
						// before it ("V1.23") and del is "V1.23.zip".
						String extension = URL_.substring(URL_.length() - 4, URL_.length());
						boolean iszip = extension.equals(".zip");
						if (iszip) {
							String newVersion = URL_.substring(URL_.length() - 9, URL_.length() - 4);
							String del = URL_.substring(URL_.length() - 9);
							L.e("版本号", del);
							// The release-note fetch starts only once until isOpenWindow is
							// cleared. The device family checks choose the serial passed to
							// Get_hardware_log, and the combined checks come first so they win
							// over the plain C001 and C003 checks.
							if (!isOpenWindow && bleService.isBleStateConn()) {
								isOpenWindow = true;
								if (Devices.isC001() && Devices.isFamai()) {
									Get_hardware_log("p0002");
								} else if (Devices.isC003() && Devices.isFamai()) {
									Get_hardware_log("p0037");
								} else if (Devices.isC001()) {
									Get_hardware_log("p0062");
								} else if (Devices.isC002()) {
									Get_hardware_log("p2001");
								} else if (Devices.isC003()) {
									Get_hardware_log("p3001");
								} else if (Devices.isC004()) {
									Get_hardware_log("p4001");
								} else if (Devices.isC005()) {
									Get_hardware_log("p5006");
								} else if (Devices.isC006()) {
									Get_hardware_log("p6001");
								}
							}

						} else {
							Toast.makeText(SystemSetActivity.this, getString(R.string.system_update_nonew), 2000).show();
						}
					}

					break;
				}
				case BLE_OTA_URLUP: {
					if (URL_ == null) {
						ToastUtil.show(SystemSetActivity.this, getString(R.string.ota_fail_tip));
					} else if (URL_ != null) {
						L.i("新的URL2", URL_);
						String extension = URL_.substring(URL_.length() - 4, URL_.length());
						boolean iszip = extension.equals(".zip");
						L.e("分析URL", iszip + "");
						if (iszip) {
							String newVersion = URL_.substring(URL_.length() - 9, URL_.length() - 4);
							String del = URL_.substring(URL_.length() - 9);
							L.e("版本号2", del);
							// After a successful lookup, the firmware row shows the new version
							// number in place of the current one, then release notes are
							// requested.
							if (!isOpenWindow && bleService.isBleStateConn()) {
								isOpenWindow = false;
								fwVersionText.setVisibility(View.INVISIBLE);
								iv_system_set_2_version_rig.setVisibility(View.VISIBLE);
								iv_fwUpdateImage.setVisibility(View.VISIBLE);
								system_set_2_fw_version_tv.setText(newVersion);
								system_set_2_fw_version_tv.setVisibility(View.VISIBLE);
								if (Devices.isFamai() && Devices.isC001()) {
									Get_software_log("P0002");
								} else if (Devices.isFamai() && Devices.isC003()) {
									Get_software_log("P0037");
								} else if (Devices.isC001()) {
									Get_hardware_log("p0062");
								} else if (Devices.isC002()) {
									Get_hardware_log("p2001");
								} else if (Devices.isC003()) {
									Get_hardware_log("p3001");
								} else if (Devices.isC004()) {
									Get_hardware_log("p4001");
								} else if (Devices.isC005()) {
									Get_hardware_log("p5006");
								} else if (Devices.isC006()) {
									Get_hardware_log("p6001");
								}
							}
						} else {
							Toast.makeText(SystemSetActivity.this, getString(R.string.system_update_nonew), 2000).show();
						}
					}
				}
					break;
				// Posted by AccessNetwork after it has stored the response in hardware_log, so
				// showDownLoadDialog reads the new text.
				case 291:
					showDownLoadDialog();
					break;
				default:
					break;
				}
				return true;
			}
		});
		// Registered here and unregistered in onDestroy, so the two calls stay paired for the
		// activity's lifetime.
		systemSetReceiver = new SystemSetReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("BLE_GET_POWER");
		filter.addAction("BLE_GET_FW_VERSION");
		filter.addAction("BLE_OTA_CAN_UPDATE_ACTION");
		registerReceiver(systemSetReceiver, filter);
	}

	private View iv_fwUpdateImage;

	/**
	 * Downloads URL_ into the OTA folder on external storage only when it ends in ".zip".
	 * Otherwise it shows the no-new-version toast.
	 */
	public void NewVersion() {
		String extension = URL_.substring(URL_.length() - 4, URL_.length());
		boolean iszip = extension.equals(".zip");
		if (iszip) {
			DownLoaderTask task = new DownLoaderTask(URL_, Environment.getExternalStorageDirectory().getAbsolutePath() + "/OTA/", this);
			task.execute();
		} else {
			Toast.makeText(this, getString(R.string.system_update_nonew), 2000).show();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(systemSetReceiver);
		PgyUpdateManager.unregister();
		System.gc();
	}
	
	@Override
	protected void onResume() {
		// Closes a firmware dialog left open, for example after returning from another screen.
		if(null != bleDialog_updata && bleDialog_updata.isShowing()){
			bleDialog_updata.dismiss();
		}
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Keeps the service and registers this activity for state callbacks. If the device is linked
	 * and its power is known, it fills in the battery and version and starts the URL lookup. If
	 * the power is 0, it asks the device for its firmware version and power instead.
	 */
	@Override
	public void serviceConnected(BleService service) {
		bleService = service;
		bleService.addBleCallBack(this);
		if (bleService.isBleStateConn()) {
			powerImage.setVisibility(View.VISIBLE);
			if (bleService.getBlePower() != 0) {
				changePower(bleService.getBlePower());
				bleText.setText(UserDefaults.getUserDefault().getDeviceName());
				power_text.setVisibility(View.GONE);
				fwVersionText.setText(bleService.getFwVersion());
				system_set_2_fw_version_tv.setVisibility(View.INVISIBLE);
				if (HttpUtils.isNetworkConnected(this)) {
					if (!isOpenWindow) {
						doDownLoadWork1();
					}
				}
			} else {
				bleService.bleUtils.getFWversionAndFWPower();
			}
		}
		// When not linked, it shows the connect prompt and clears isOpenWindow so a later
		// connection can look up firmware again.
		if (!bleService.isBleStateConn()) {
			iv_system_set_2_version_rig.setVisibility(View.INVISIBLE);
			system_set_2_fw_version_tv.setVisibility(View.INVISIBLE);
			iv_fwUpdateImage.setVisibility(View.INVISIBLE);
			fwVersionText.setVisibility(View.VISIBLE);
			fwVersionText.setText(R.string.click_plice_conn);
			isOpenWindow = false;
		}
	}

	@Override
	public void serviceDisconnected() {
		// Drops the service reference once the binding ends.
		bleService = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_btn_left:
			finish();
			overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back);
			break;
		case R.id.back:
			finish();
			overridePendingTransition(R.anim.activity_back_in, R.anim.activity_back);
			break;
		case R.id.set_confirm_tv:
			String url = (String) v.getTag();
			if (!TextUtils.isEmpty(url)) {
				UpdateManagerListener.startDownloadTask(SystemSetActivity.this, url);
			}
		// 判断现有版本号和当前更新号的比对
		case R.id.system_set_2_version:
			bleDialog_update = new Dialog(SystemSetActivity.this, R.style.Theme_dialog);
			bleDialog_update.setContentView(R.layout.dialog_update);
			TextView view = (TextView) bleDialog_update.findViewById(R.id.dialog_notifly_text);
			TextView dialog_title_text = (TextView) bleDialog_update.findViewById(R.id.TextView01);
			dialog_title_text.setText(getString(R.string.download_update));
			// 先判断是否网络有吗，在处理相应的更新方案

			if (HttpUtils.isNetworkConnected(this) && !isOpenWindow) {
				PgyUpdateManager.register(SystemSetActivity.this, new UpdateManagerListener() {
					@Override
					public void onUpdateAvailable(final String result) {
						final AppBean appBean = getAppBeanFromString(result);
						appBean.getReleaseNote();
						bleDialog_update.findViewById(R.id.dialog_confrim).setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								startDownloadTask(SystemSetActivity.this, appBean.getDownloadURL());
								bleDialog_update.dismiss();
							}
						});

						bleDialog_update.findViewById(R.id.dialog_cancel).setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								bleDialog_update.dismiss();
							}
						});
						if (appBean.getVersionCode() != null) {
							int versioncode = getVersionCode(SystemSetActivity.this.getApplicationContext());
							int newVersionCode = Integer.parseInt(appBean.getVersionCode());
							if (newVersionCode > versioncode) {
								bleDialog_update.show();
							}
						}

					}

					@Override
					public void onNoUpdateAvailable() {
						// Called by the update manager when the server has nothing newer.
						Toast.makeText(SystemSetActivity.this, getString(R.string.system_update_nonew), Toast.LENGTH_LONG).show();
					}
				});
			} else {
				bleDialog_notwork.show();
			}
			break;
		case R.id.system_set_2_fw:
			updataOta();
			// Resets isHaveShow so the next firmware lookup may open the download dialog again.
			isHaveShow = false;
			break;
		case R.id.system_set_2_ble:
			// When not linked, this opens the scan screen with a flag extra. When linked, it asks
			// for confirmation before disconnecting.
			if (!bleService.isBleStateConn()) {
				Intent intent = new Intent(this, BleScanActivity.class);
				intent.putExtra("BleScanActivity_TYPE", true);
				startActivityForResult(intent, 0);
				overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
			} else {
				bleDialog = new Dialog(this, R.style.Theme_dialog);
				bleDialog.setContentView(R.layout.dialog_notifly);
				bleDialog.findViewById(R.id.dialog_notifly_confrim1).setOnClickListener(this);
				bleDialog.findViewById(R.id.dialog_notifly_cancel).setOnClickListener(this);
				bleDialog.show();
			}
			break;
		case R.id.dialog_notifly_confrim1:
			bleDialog.dismiss();
			// After disconnecting, it posts BLE_DIS_CONN directly so the views reset even before
			// any state callback arrives.
			bleService.dissConnectDevice();
			handler.sendEmptyMessage(BLE_DIS_CONN);
			break;
		case R.id.dialog_notifly_cancel:
			bleDialog.dismiss();
			break;
		case R.id.dialog_net_diss:
			bleDialog_notwork.dismiss();
			break;
		case R.id.set_cancel_tv:
			mDialogUtil.dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * Lists the external "what" folder for names ending in "bin", in any letter case. File.list
	 * returns null when the folder is missing, and then a connected device triggers an online
	 * lookup. If the folder exists, the array is not null even with zero matches, so the local
	 * file list screen opens.
	 */
	private void updataOta() {
		superFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "what";
		File file = new File(superFilePath);
		fileList = file.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.toLowerCase(Locale.getDefault()).endsWith("bin");
			}
		});

		if (fileList == null) {
			if (bleService != null) {
				if (bleService.isBleStateConn()) {
					if (HttpUtils.isNetworkConnected(this) && !isOpenWindow) {
						doDownLoadWork1();
					} else {
						bleDialog_notwork.show();
					}
				}
			}
		} else {
			Intent intent = new Intent(this, OTAFileListActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
		}
	}

	@Override
	public void updateBleState(BleUtils.BleState bs) {
		switch (bs) {
		case BLE_OFF:
			handler.sendEmptyMessage(BLE_DIS_CONN);
			break;
		case BLE_DISCONN:
			handler.sendEmptyMessage(BLE_DIS_CONN);
			break;
		case DISS_CONNECT_DEVICE:
			handler.sendEmptyMessage(BLE_DIS_CONN);
			break;
		default:
			break;
		}
	}

	/**
	 * Thresholds: below 30 is low, 30 to 79.99 is half, and 80 or more is full. For example, 29
	 * shows low, 30 shows half and 80 shows full.
	 */
	private void changePower(float power) {
		if (power < 30) {
			powerImage.setImageResource(R.drawable.img_battery_low);
		} else if (power >= 30 && power < 80) {
			powerImage.setImageResource(R.drawable.img_battery_half);
		} else if (power >= 80) {
			powerImage.setImageResource(R.drawable.img_battery_full);
		}
	}

	/**
	 * Turns broadcasts into Handler messages. BLE_GET_POWER first copies power and firmware
	 * version from its extras into BleService's static fields, then posts BLE_POWER, which reads
	 * them back. A missing power extra becomes 0.
	 */
	private class SystemSetReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("BLE_GET_POWER".equals(action)) {
				BleService.blePower = intent.getIntExtra("BLE_GET_POWER", 0);
				BleService.FW_Version = intent.getStringExtra("BLE_GET_FW_VERSION");
				Message msg = Message.obtain();
				msg.what = BLE_POWER;
				msg.obj = power;
				handler.sendMessage(msg);
			} else if ("BLE_GET_FW_VERSION".equals(action)) {
				handler.sendEmptyMessage(BLE_CONN);
			} else if ("BLE_OTA_CAN_UPDATE_ACTION".equals(action)) {
				handler.sendEmptyMessage(BLE_OTA_UPDATE_STATE);
			}
		}
	}

	/**
	 * Needs a known firmware version. Otherwise it shows a not-connected toast. The dialog is
	 * created once, and its text is the latest hardware_log.
	 */
	private void showDownLoadDialog() {
		if (bleService.getFwVersion() == null) {
			Toast.makeText(this, getString(R.string.ble_no_conn), Toast.LENGTH_SHORT).show();
		} else {
			if (bleDialog_updata == null) {
				bleDialog_updata = new Dialog(this, R.style.Theme_dialog);
				bleDialog_updata.setContentView(R.layout.dialog_update);
			}

			TextView dialog_notifly_text = (TextView) bleDialog_updata.findViewById(R.id.dialog_notifly_text);

			dialog_notifly_text.setText(hardware_log);
			bleDialog_updata.findViewById(R.id.dialog_confrim).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 直接进行下载操作
					// 删除文件，进行下载
					File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/OTA/");
					FileUtil.DeleteFile(file);
					isOpenWindow = false;
					isHaveShow = true ;
					DownLoaderTask task = new DownLoaderTask(URL_, Environment.getExternalStorageDirectory().getAbsolutePath() + "/OTA/", SystemSetActivity.this);
					task.execute();
					bleDialog_updata.dismiss();
				}
			});

			bleDialog_updata.findViewById(R.id.dialog_cancel).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					bleDialog_updata.dismiss();
					isOpenWindow = false;
					isHaveShow = true;
				}
			});
			TextView titleText = (TextView) bleDialog_updata.findViewById(R.id.TextView01);
			TextView cancelText = (TextView) bleDialog_updata.findViewById(R.id.dialog_cancel);
			TextView confirmText = (TextView) bleDialog_updata.findViewById(R.id.dialog_confrim);
			titleText.setText(getString(R.string.download_and_update));
			cancelText.setText(getString(R.string.ota_update_not));
			confirmText.setText(getString(R.string.btn_confrim));
			try {
				// Shows the dialog when it has not been shown since the last reset or is already
				// showing. Any exception from show is caught and ignored.
				if (null == bleDialog_updata || bleDialog_updata.isShowing() || !isHaveShow) {
					bleDialog_updata.show();
					isHaveShow = true ;
				}
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Takes the file name from the URL path, so ".../V1.23.zip" gives "V1.23.zip", and extracts
	 * that file from the OTA folder. If URL_ is malformed, fileName stays null and the path ends
	 * in "null".
	 */
	public void showUnzipDialog() {
		String fileName = null;
		try {
			URL url = new URL(URL_);
			fileName = new File(url.getFile()).getName();
			L.e("fileName", fileName);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		String zipPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/OTA/" + fileName;
		doZipExtractorWork(zipPath);
	}

	/**
	 * Finds zips under the OTA folder and keeps the last one as FILEMAIN. It then searches
	 * FILEMAIN for .bin files and sends the last entry of the returned list to OTAUpdateActivity
	 * as a local file.
	 */
	public void UpZipRun() {
		List<String> lstFileZIPs = GetFiles(Environment.getExternalStorageDirectory().getAbsolutePath() + "/OTA/", ".zip", true);

		for (String strings : lstFileZIPs) {
			L.i("FILEMAIN", strings.substring(0, strings.length() - 4));
			FILEMAIN = strings.substring(0, strings.length() - 4);

		}
		List<String> lstFileCHILDs = GetFiles(FILEMAIN, ".bin", true);
		for (String strings : lstFileCHILDs) {
			L.i("FILECHILD", strings);
			FILECHILD = strings;
		}
		Intent intent = new Intent(SystemSetActivity.this, OTAUpdateActivity.class);
		intent.putExtra(FILE_PATH, FILECHILD);
		intent.putExtra(FILE_LOCAL, true);
		startActivity(intent);
	}

	/**
	 * Extracts the given zip into the same OTA folder, so the extracted folder sits next to the
	 * zip.
	 */
	public void doZipExtractorWork(String Files) {
		ZipExtractorTask task = new ZipExtractorTask(Files, Environment.getExternalStorageDirectory().getAbsolutePath() + "/OTA/", this, true);
		task.execute();
	}

	/**
	 * Covers only the two combined device families. For any other device, URL_ keeps its old value
	 * but BLE_OTA_URL is still posted.
	 */
	private void doDownLoadWork() {
		new Thread() {
			@Override
			public void run() {
				if (Devices.isFamai() && Devices.isC001()) {
					URL_ = getReallyFileName("http://ota.example/update-ver.php?sn=P0002&ver=" + bleService.getFwVersion(), 0);
				} else if (Devices.isFamai() && Devices.isC003()) {
					URL_ = getReallyFileName("http://ota.example/update-ver.php?sn=P0037&ver=" + bleService.getFwVersion(), 0);
				}
				handler.sendEmptyMessage(BLE_OTA_URL);
			};
		}.start();
	}

	/**
	 * Runs on a new thread because Android forbids network requests on the main thread. The serial
	 * in the query follows the same family order as the Handler, and a device matching no family
	 * returns without posting anything.
	 */
	private void doDownLoadWork1() {
		new Thread() {
			@Override
			public void run() {

				if (Devices.isFamai() && Devices.isC001()) {
					URL_ = getReallyFileName("http://ota.example/update-ver.php?sn=P0002&ver=" + bleService.getFwVersion(), 0);
				} else if (Devices.isFamai() && Devices.isC003()) {
					URL_ = getReallyFileName("http://ota.example/update-ver.php?sn=P0037&ver=" + bleService.getFwVersion(), 0);
				} else if (Devices.isC001()) {
					URL_ = getReallyFileName("http://ota.example/update-ver.php?sn=P0062&ver=" + bleService.getFwVersion(), 0);
				} else if (Devices.isC002()) {
					URL_ = getReallyFileName("http://ota.example/update-ver.php?sn=P2001&ver=" + bleService.getFwVersion(), 0);
				} else if (Devices.isC003()) {
					URL_ = getReallyFileName("http://ota.example/update-ver.php?sn=P3001&ver=" + bleService.getFwVersion(), 0);
				} else if (Devices.isC004()) {
					URL_ = getReallyFileName("http://ota.example/update-ver.php?sn=P4001&ver=" + bleService.getFwVersion(), 0);
				} else if (Devices.isC005()) {
					URL_ = getReallyFileName("http://ota.example/update-ver.php?sn=P5006&ver=" + bleService.getFwVersion(), 0);
				} else if (Devices.isC006()) {
					URL_ = getReallyFileName("http://ota.example/update-ver.php?sn=P6001&ver=" + bleService.getFwVersion(), 0);
				} else {
					return;
				}
				handler.sendEmptyMessage(BLE_OTA_URLUP);

			};
		}.start();
	}

	/**
	 * Shared by every GetFiles call and never cleared, so each result also contains paths added by
	 * earlier calls, including those from a recursive call.
	 */
	private List<String> apklist = new ArrayList<String>();

	/**
	 * 获取指定目录内所有文件路径
	 * 
	 * @param strPath
	 *            指定根目录
	 * @param strExtension
	 *            指定扩展名
	 * @param IsIterative
	 *            是否逐层遍历
	 * @return List<String>
	 */

	public List<String> GetFiles(String strPath, String strExtension, boolean IsIterative) // 搜寻指定文件夹中的所有指定扩展名的文件
	{
		File[] files = new File(strPath).listFiles();

		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			if (f.isFile()) // 搜索文件夹下的所有文件
			{
				// 检查文件扩展名是不是符合查找的扩展名
				if (f.getPath().substring(f.getPath().length() - strExtension.length()).equals(strExtension)) {
					apklist.add(f.getPath()); // 把完整扩展名的文件加入到应用程序列表文件当中
				}
				// With IsIterative false, the scan stops at the first plain file in the folder.
				if (!IsIterative) // 若不逐层查找文件夹，停止遍历
				{
					break;
				}
			} else if (f.isDirectory() && f.getPath().indexOf("/.") == -1) {
				// 如果不是候选文件，而且路径中不存在"/."标记（不是隐藏路径）
				// 采用递归调用的方法继续搜索
				GetFiles(f.getPath(), strExtension, IsIterative);
			}
		}
		return apklist;
	}

	/**
	 * 根据URl获取文件名
	 * 
	 * @param strURL
	 * @param o
	 *            是否获取重定向链接
	 * @return
	 */
	public static String getReallyFileName(String strURL, int o) {
		if (strURL == null || strURL.length() < 1)
			return null;
		String filename = null;
		HttpURLConnection conn = null;
		try {
			URL url = new URL(strURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.connect();
			conn.getResponseCode();
			URL eurl = conn.getURL();

			L.e("H3c", "x:" + eurl);
			if (o == 0) {
				filename = eurl.toString();
			} else {
				filename = conn.getHeaderField("Content-Disposition");
				if (filename == null || filename.length() < 1)
					filename = eurl.getFile();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return filename;
	}

	/**
	 * Drops the first character of the firmware version, so "V1.20" is sent as "1.20". Versions of
	 * one character or less send nothing.
	 */
	public void Get_hardware_log(String sn) {
		if (bleService.getFwVersion().length() > 1) {
			new Thread(new AccessNetwork("GET", "http://ota.example/verlog.php?type=oat&sn=" + sn + "&ver=" + bleService.getFwVersion().substring(1, bleService.getFwVersion().length()), null, handler, true)).start();
		}
	}

	/**
	 * Sends the serial as the params argument with isfw true, so its reply also lands in
	 * hardware_log and arrives as message 291.
	 */
	public void Get_software_log(String sn) {
		try {
			PackageInfo packageInfo = this.getApplicationContext().getPackageManager().getPackageInfo(this.getPackageName(), 0);
			int versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		new Thread(new AccessNetwork("GET", "http://ota.example/verlog.php", "type=oat&sn=" + sn, handler, true)).start();
	}

	// 定义获取当前应用版本号方法
	public static int getVersionCode(Context context) {
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return versionCode;
	}

	/**
	 * Performs one GET or POST off the main thread and posts the reply to the given Handler. isfw
	 * chooses code 291 and hardware_log, or code 292 and software_log.
	 */
	class AccessNetwork implements Runnable {
		private String op;
		private String url;
		private String params;
		private Handler h;
		private boolean isfw = false;

		public AccessNetwork(String op, String url, String params, Handler h, boolean isfw) {
			this.op = op;
			this.url = url;
			this.params = params;
			this.h = h;
			this.isfw = isfw;

		}

		@Override
		public void run() {
			Message m = new Message();
			if (isfw) {
				m.what = 291;
			} else {
				m.what = 292;
			}
			if (this.op.equals("GET")) {
				L.i("p0000", "发送GET请求");
				// The field is written on this thread before the message is sent, so Handler code
				// that runs for this message sees the new value.
				m.obj = GetPostUtil.sendGet(this.url, this.params);
				if (isfw) {
					hardware_log = (String) m.obj;
				} else {
					software_log = (String) m.obj;

				}
			}
			// A POST reply goes only into the message; neither log field is updated.
			if (this.op.equals("POST")) {
				L.i("iiiiiii", "发送POST请求");
				m.obj = GetPostUtil.sendPost(this.url, this.params);
				L.i("gggggggg", ">>>>>>>>>>>>" + m.obj);
			}
			h.sendMessage(m);
		}
	}
}
