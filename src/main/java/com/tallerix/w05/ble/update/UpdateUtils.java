/*
 * Drives a firmware update of a BLE-connected MCU by sending a short handshake of command packets,
 * then streaming a bin file in 16-byte blocks as the MCU asks for them, and reporting progress to
 * an Update2CallBack. Control moves through the UpdateType states NONE, STEP_1 to STEP_4, UPDATE,
 * then SUCCEE or FAIL. The caller runs updateBeginStep1 and later begainOTA, and the broadcast
 * receiver advances the rest from MCU replies. Two Timers and a Handler message share that state:
 * the code timer repeats handshake packets, the fail timer resends the last packet once before
 * failing, and the handler ends a session that never reaches the data phase.
 */
package com.tallerix.w05.ble.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.tallerix.w05.utils.L;
import com.tallerix.zs.BleService;
import com.tallerix.zs.SystemSetActivity;
import com.prireto.w07.p0063.db.StaticSouce;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 升级
 */
public class UpdateUtils {

	private UpdateType updateType;// 升级状态
	private Context selfContext;
	/**
	 * Counts handshake repeats made by the code timer. A step is retried while this is at most 3,
	 * so it goes out up to four extra times. It is reset by CHECK_FILE, and 3 s after a restart.
	 */
	private int codeSendCount;
	private final int FAIL_TIME = 30000;// 超时时间 ms
	private final int CODE_TIME = 5000;// 超时时间 ms
	/**
	 * Every write except the fail timer's own resend stores its packet here, so the fail timer can
	 * write it again. In the data phase it is a 20-byte block; otherwise it is a handshake packet.
	 */
	private byte[] reSendBytes;// 保存需要重发的包
	private BleService bleService;// 接收的BLE服务
	private UpdateUtils.Update2CallBack updateCallBack;// 进度回调
	private Timer failTimer;// FAIL计时任务
	private Timer codeTimer;// OTACODE计时任务

	private String binPath;// bin文件路径
	private long binLen;// bin文件大小

	private final int TIME_OUT_WHAT = 123;
	private final int TIME_OUT_FILE_TIME = 50000;
	/**
	 * The handler has no explicit Looper, so the timeout runs on the looper of the thread that
	 * constructed this object.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case TIME_OUT_WHAT:
				// Runs 50 s after construction, and again after an interval timeout. It fails only
				// if the data phase has not begun and the update has not already ended.
				if (updateType != UpdateType.UPDATE && updateType != UpdateType.SUCCEE && updateType != UpdateType.FAIL) {
					cancelFailTimerTask();
					onFail();
				}
				break;
			}
			return true;
		}

	});
	/**
	 * When false, getCheckFileBytes returns null without reading, so step 1 carries the fixed
	 * check bytes.
	 */
	private boolean otaLocal;// 是否本地升级

	private UpdateUtils() {

	}

	private Update2Receiver receiver;

	/**
	 * Registers the receiver at once, so the caller must call unReisterReceiver when done. binLen
	 * is read here and the 50 s startup timeout is armed.
	 */
	public UpdateUtils(Context context, BleService service, String filePath, boolean local) {
		selfContext = context;
		bleService = service;
		binPath = filePath;
		otaLocal = local;
		reisterReceiver();
		init();
		updateType = UpdateType.NONE;
		codeSendCount = 0;
		handler.sendEmptyMessageDelayed(TIME_OUT_WHAT, TIME_OUT_FILE_TIME);
	}

	/**
	 * On Android 13 and later the receiver is registered as not exported, so broadcasts from other
	 * apps do not reach it. AUTHORIZATION_SUCCESS is registered but no branch of onReceive handles
	 * it.
	 */
	private void reisterReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("BLE_OTA_ASK_BIN_LENGHT_ACTION");
		filter.addAction("BLE_OTA_ASK_BIN_FLAG_ACTION");
		filter.addAction("BLE_OTA_ASK_UPDATE_SUCCEE");
		filter.addAction("BLE_OTA_RESTART_BLE_SUCCEE");
		filter.addAction("BLE_OTA_SEND_NEXT_OFFSET_ACTION");
		filter.addAction("BLE_OTA_CHECK_FILE_ACTION");
		filter.addAction("AUTHORIZATION_SUCCESS");
		receiver = new Update2Receiver();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			selfContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			selfContext.registerReceiver(receiver, filter);
		}
	}

	/**
	 * Context.unregisterReceiver throws IllegalArgumentException if the receiver is no longer
	 * registered, so call this once per instance.
	 */
	public void unReisterReceiver() {
		selfContext.unregisterReceiver(receiver);
	}

	/**
	 * Stops both timers and the pending timeout message, but leaves updateType and the receiver as
	 * they are.
	 */
	public void cancelOTA() {
		cancelFailTimerTask();
		cancelCodeTimerTask();
		handler.removeMessages(TIME_OUT_WHAT);
	}

	/**
	 * Sends step 3 only when step 2 is the current state; in any other state it does nothing.
	 */
	public void begainOTA() {
		updateBeginStep3();
	}

	/**
	 * File.length returns 0 for a missing file, so a bad path gives binLen 0. readBinByOffset then
	 * returns null for every offset.
	 */
	private void init() {
		File file = new File(binPath);
		if (file != null)
			binLen = file.length();
		L.i("UpdateUtils binPath " + binPath + " binLen " + binLen);
	}

	/**
	 * 获取MCU版本校验文件
	 */
	private byte[] getCheckFileBytes() {
		// Looks first under the external storage root, then under SystemSetActivity.FILEMAIN.
		// Returns null when otaLocal is false, when neither file exists, or on an IOException.
		byte[] checkFileByte = null;
		if (otaLocal) {
			try {
				String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "what" + File.separator + "checkFile.chk";
				File checkFile = new File(path);
				if (!checkFile.exists()) {
					L.i("checkFile", SystemSetActivity.FILEMAIN + "/checkFile.chk");
					checkFile = new File(SystemSetActivity.FILEMAIN + "/checkFile.chk");
					if (!checkFile.exists()) {
						checkFileByte = null;
					}else {
						FileInputStream inputStream = new FileInputStream(checkFile);
						BufferedInputStream buf = new BufferedInputStream(inputStream);
						checkFileByte = new byte[(int) checkFile.length()];
						buf.read(checkFileByte);
						buf.close();
						inputStream.close();
					}
				}else {
					L.i("checkFile", path);
					FileInputStream inputStream = new FileInputStream(checkFile);
					BufferedInputStream buf = new BufferedInputStream(inputStream);
					checkFileByte = new byte[(int) checkFile.length()];
					buf.read(checkFileByte);
					buf.close();
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return checkFileByte;
	}

	/**
	 * app告诉mcu要升级
	 */
	public void updateBeginStep1() {
		// Acts only from NONE. The code timer repeats this step by setting the state back to NONE
		// before calling again.
		if (updateType == UpdateType.NONE) {
			updateType = UpdateType.STEP_1;
			L.i("UpdateUtils updateBeginStep1--------------->APP告诉MCU文件校验值");
			Intent intent= new Intent(StaticSouce.NOTIFICATION_SEND);
			intent.putExtra(StaticSouce.NOTIFICATION_SEND, "UpdateUtils--------->APP告诉MCU文件校验值");
			selfContext.sendBroadcast(intent);
			// Handshake layout: result[1] is the total length minus 3 (here 4), and the last byte
			// is the getBytesFlag sum. The 0x0F written to result[6] is overwritten by that sum.
			byte[] result = new byte[7];
			result[0] = (byte) 0x24;
			result[1] = (byte) (result.length - 3);
			result[2] = (byte) 0x02;
			result[3] = (byte) 0x0B;
			result[6] = (byte) 0x0F;
			byte[] checkBytes = getCheckFileBytes();
			System.out.println("checkFileByte " + Arrays.toString(checkBytes));
			result[4] = (byte) 0x9d;
			result[5] = (byte) 0x2b;
			// For a local update with a check file, its first two bytes replace the fixed ones.
			if (otaLocal && checkBytes != null) {
				result[4] = checkBytes[0];
				result[5] = checkBytes[1];
			}
			result[result.length - 1] = getBytesFlag(result);
			reSendBytes = result;// 保存需要发送的值发生错误时重发
			bleService.toWriteByteByWhileOfBottLoader2(result, BleService.UuidType.UUID2);
			// Repeats this packet every 5 s while the state stays STEP_1, until CHECK_FILE moves
			// it to STEP_2.
			newCodeTimerTask(CODE_TIME);
		}
	}

	/**
	 * app告诉mcu要断开改快链接间隔
	 */
	public void updateBeginStep2() {
		// Called by the receiver on CHECK_FILE, and after a connection-interval timeout, which
		// first forces the state back to STEP_1.
		if (updateType == UpdateType.STEP_1) {
			updateType = UpdateType.STEP_2;
			L.i("UpdateUtils updateBeginStep2------->断开改快链接间隔");
			Intent intent= new Intent(StaticSouce.NOTIFICATION_SEND);
			intent.putExtra(StaticSouce.NOTIFICATION_SEND, "UpdateUtils------->断开改快链接间隔");
			selfContext.sendBroadcast(intent);
			byte[] result = new byte[6];
			result[0] = (byte) 0x24;
			result[1] = (byte) (result.length - 3);
			result[2] = (byte) 0x02;
			result[3] = (byte) 0x07;
			result[4] = (byte) 0x02;
			// Written directly, but equal to the getBytesFlag sum: 0x07 + 0x02 = 0x09.
			result[5] = (byte) 0x09;
			reSendBytes = result;// 保存需要发送的值发生错误时重发
			bleService.toWriteByteByWhileOfBottLoader2(result, BleService.UuidType.UUID2);
			// In STEP_2 the code timer only counts and never resends this packet.
			newCodeTimerTask(CODE_TIME);
		}
	}

	/**
	 * app告诉mcu预备升级了
	 */
	private void updateBeginStep3() {
		if (updateType == UpdateType.STEP_2) {
			updateType = UpdateType.STEP_3;
			L.i("UpdateUtils updateBeginStep3-------->app告诉mcu预备升级了");
			Intent intent= new Intent(StaticSouce.NOTIFICATION_SEND);
			intent.putExtra(StaticSouce.NOTIFICATION_SEND, "UpdateUtils-------->app告诉mcu预备升级了");
			selfContext.sendBroadcast(intent);
			byte[] result = new byte[6];
			result[0] = (byte) 0x24;
			result[1] = (byte) (result.length - 3);
			result[2] = (byte) 0x02;
			result[3] = (byte) 0x07;
			result[4] = (byte) 0x01;
			// Same checksum rule: 0x07 + 0x01 = 0x08.
			result[5] = (byte) 0x08;
			reSendBytes = result;// 保存需要发送的值发生错误时重发
			bleService.toWriteByteByWhileOfBottLoader2(result, BleService.UuidType.UUID2);
			// Repeats every 5 s while in STEP_3, until the MCU asks for the bin length.
			newCodeTimerTask(CODE_TIME);
		}
	}

	/**
	 * app告诉mcu ota文件大小步骤
	 * @param otaFileLength	文件长度
	 */
	private void updateBeginStep4(long otaFileLength) {
		// Runs with no state check and no code timer; the fail timer armed by the receiver is what
		// repeats it.
		L.i("UpdateUtils updateBeginStep4 ------------->发送OTA文件大小（bin文件大小）:" + otaFileLength);
		Intent intent= new Intent(StaticSouce.NOTIFICATION_SEND);
		intent.putExtra(StaticSouce.NOTIFICATION_SEND, "UpdateUtil------------->发送OTA文件大小（bin文件大小）:" + otaFileLength);
		selfContext.sendBroadcast(intent);
		updateType = UpdateType.STEP_4;
		byte[] result = new byte[10];
		result[0] = (byte) 0x24;
		result[1] = (byte) (result.length - 3);
		result[2] = (byte) 0x02;
		result[3] = (byte) 0x17;
		result[4] = (byte) 0x03;
		// The length goes out as four little-endian bytes, so 0x012345 becomes 0x45, 0x23, 0x01,
		// 0x00.
		result[5] = (byte) otaFileLength;
		result[6] = (byte) (otaFileLength >> 8);
		result[7] = (byte) (otaFileLength >> 16);
		result[8] = (byte) (otaFileLength >> 24);
		result[result.length - 1] = getBytesFlag(result);
		reSendBytes = result;// 保存需要发送的值发生错误时重发
		bleService.toWriteByteByWhileOfBottLoader2(result, BleService.UuidType.UUID2);
	}

	/**
	 * Set after the fail timer's single resend. A second expiry with it still set fails the
	 * update.
	 */
	private boolean reSendData;// 重发数据标记位

	private synchronized void sendBinOffset(long offset) {
		// Outside the data phase nothing is sent and reSendBytes is left unchanged.
		if (updateType == UpdateType.UPDATE) {
			byte[] bytes = readBinByOffset(binPath, offset, 16);
			if (bytes != null) {
				// A short final block is padded with zeros to 16 bytes. For example, 4 remaining
				// bytes give 4 data bytes and 12 zeros.
				if (bytes.length != 16) {
					byte[] temp = new byte[16];
					System.arraycopy(bytes, 0, temp, 0, bytes.length);
					for (int i = bytes.length; i < temp.length; i++) {
						if (i >= bytes.length) {
							temp[i] = 0;
						} else {
							temp[i] = bytes[i];
						}
					}
					bytes = temp;
				}
				// Packet layout: a 2-byte little-endian block index, 16 data bytes, then a 2-byte
				// little-endian sum of the first 18 bytes. Offset 32 gives index 2, sent as 0x02,
				// 0x00; only the low 16 bits of the index fit.
				byte[] result = new byte[20];
				int index = (int) (offset / 16);
				result[0] = (byte) index;
				result[1] = (byte) (index >> 8);
				int i = 0;
				for (i = 0; i < bytes.length; i++) {
					result[i + 2] = bytes[i];
				}
				// Sums signed byte values, so bytes 0x80 to 0xFF add negatively; the low 16 bits
				// of the total are sent.
				int flag = 0;
				for (i = 0; i < result.length - 2; i++) {
					flag += result[i];
				}
				result[result.length - 2] = (byte) flag;
				result[result.length - 1] = (byte) (flag >> 8);
				reSendBytes = result;// 保存需要发送的值发生错误时重发
				// Data blocks go to UUID4, while handshake packets go to UUID2.
				bleService.toWriteByteByWhileOfBottLoader2(result, BleService.UuidType.UUID4);
				if (updateCallBack != null)
					updateCallBack.onUpdateStep(offset);
				
				
			}
		}
	}

	/**
	 * Time of the offset-0 request, used for the 15 s connection-interval test.
	 */
	private long fisrtSendTime;// 发送数据时间

	/**
	 * Counts down once per acknowledged block once sendOffset reaches 500. The time test runs only
	 * on the ack that finds it at 0, which is the eleventh such ack; the count then drops to -1,
	 * and no test runs again until offset 0 resets it.
	 */
	private int timeOutCount = 10;// 改快链接间隔超时次数

	/**
	 * While set, offset requests and block acks are dropped; only RESTART_BLE_SUCCEE clears it.
	 */
	private boolean isTimeOut = false;// 是否超时过改快链接间隔

	/**
	 * Offset of the block last sent. The -99 start value makes block acks drop until the MCU first
	 * asks for an offset.
	 */
	private long sendOffset = -99;// 发送的数据

	/**
	 * Set when the MCU asks for a nonzero offset. The next ack then resends that same block
	 * instead of advancing, and clears the flag.
	 */
	private boolean noSendNext;

	private class Update2Receiver extends BroadcastReceiver {
		@Override
		public synchronized void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("BLE_OTA_ASK_BIN_LENGHT_ACTION".equals(action)) {
				// 收到MCU询问OTA bin文件大小状态码
				newFailTimerTask(FAIL_TIME);// 开启超时定时器
				updateBeginStep4(binLen);// 发起bin大小确认
				if (updateCallBack != null) {
					updateCallBack.onUpdateBegin();
				}
			} else if ("BLE_OTA_ASK_BIN_FLAG_ACTION".equals(action)) {
				// 收到mcu询问数据偏移值
				if (!isTimeOut) {
					newFailTimerTask(FAIL_TIME);// 开启超时定时器
					// A missing extra reads as 0, which restarts the data phase.
					long offset = intent.getLongExtra("BLE_OTA_ASK_BIN_FLAG_INDEX_ACTION", 0);
					L.i("UpdateUtils offset 数据偏移量 " + offset);
					Intent intent2= new Intent(StaticSouce.NOTIFICATION_SEND);
					intent2.putExtra(StaticSouce.NOTIFICATION_SEND, "UpdateUtils offset 数据偏移量 " + offset);
					selfContext.sendBroadcast(intent2);
					if (offset >= 0) {
						// Offset 0 starts or restarts the data phase: it stops handshake retries,
						// records the start time and resets the countdown.
						if (offset == 0) {
							cancelCodeTimerTask();
							fisrtSendTime = System.currentTimeMillis();
							timeOutCount = 10;
							updateType = UpdateType.UPDATE;
							sendOffset = offset;
							sendBinOffset(offset);
						} else if (offset >= binLen * 2) {
							noSendNext = false;
						} else if (offset > 0 && offset < binLen) {
							sendOffset = offset;
							noSendNext = true;
							sendBinOffset(sendOffset);
						}
					}
				}
			} else if ("BLE_OTA_ASK_UPDATE_SUCCEE".equals(action)) {
				// OTA成功
				updateType = UpdateType.SUCCEE;
				Intent intent2= new Intent(StaticSouce.NOTIFICATION_SEND);
				intent2.putExtra(StaticSouce.NOTIFICATION_SEND, "OTA升级成功-----");
				selfContext.sendBroadcast(intent2);
				// Only the fail timer is cancelled; the pending timeout message then does nothing
				// because the state is SUCCEE.
				cancelFailTimerTask();
				if (updateCallBack != null) {
					updateCallBack.onUpdateSuccee();
				}
			} else if ("BLE_OTA_RESTART_BLE_SUCCEE".equals(action)) {
				System.out.println("重启成功----------------------");
				Intent intent2= new Intent(StaticSouce.NOTIFICATION_SEND);
				intent2.putExtra(StaticSouce.NOTIFICATION_SEND,"重启成功----------------------");
				selfContext.sendBroadcast(intent2);
				// Lets offset requests and acks through again, and clears the handshake retry
				// count 3 s later.
				isTimeOut = false;
				cancelCodeTimerTask();
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						codeSendCount = 0;
					}
				}, 3000);
			} else {
				if ("BLE_OTA_SEND_NEXT_OFFSET_ACTION".equals(action)) {
					// 收到MCU发送OTA bin文件偏移值成功与否
					if (sendOffset >= 0 && !isTimeOut) {
						L.i("UpdateUtils OTA发送成功");
						// A missing extra counts as a positive ack.
						boolean result = intent.getBooleanExtra("BLE_OTA_SEND_NEXT_OFFSET_DATA", true);
						if (sendOffset >= 500) {
							if (timeOutCount == 0) {
								long timeLong = System.currentTimeMillis();
								// If 15 s have passed since offset 0, the session goes back to
								// step 2 and the 50 s timeout is rearmed. It then fails unless a
								// restart clears isTimeOut and the MCU asks for offset 0 within
								// that time.
								if (timeLong - fisrtSendTime >= 15 * 1000) {
									isTimeOut = true;
									handler.removeMessages(TIME_OUT_WHAT);
									handler.sendEmptyMessageDelayed(TIME_OUT_WHAT, TIME_OUT_FILE_TIME);
									cancelCodeTimerTask();
									cancelFailTimerTask();
									System.out.println("修改连接间隔失败………………………………………………");
									Intent intent2= new Intent(StaticSouce.NOTIFICATION_SEND);
									intent2.putExtra(StaticSouce.NOTIFICATION_SEND,"修改连接间隔失败………………………………………………");
									selfContext.sendBroadcast(intent2);
									codeSendCount = 0;
									updateType = UpdateType.STEP_1;
									updateBeginStep2();
								}
								--timeOutCount;
							} else if (timeOutCount > 0) {
								--timeOutCount;
							}
						}
						System.out.println("noSendNext  " + noSendNext + " sendOffset " + sendOffset);
						// Reports progress to NOTIFICATION_SEND once per 1024 bytes.
						if(sendOffset % 1024 ==0){
							Intent intent2= new Intent(StaticSouce.NOTIFICATION_SEND);
							intent2.putExtra(StaticSouce.NOTIFICATION_SEND,"OTA发送成功 noSendNext  " + noSendNext + " sendOffset " + sendOffset);
							selfContext.sendBroadcast(intent2);
						}
						// Advances 16 bytes only on a positive ack with no pending repeat. After
						// the timeout path the state is no longer UPDATE, so this send does
						// nothing; past binLen, readBinByOffset returns null and nothing is sent.
						if (!noSendNext && result) {
							sendBinOffset(sendOffset += 16);
						} else {
							sendBinOffset(sendOffset);
							noSendNext = false;
						}
					}

				} else if ("BLE_OTA_CHECK_FILE_ACTION".equals(action)) {
					// Resets handshake retries, and advances only from STEP_1, so a late or
					// repeated reply is ignored.
					codeSendCount = 0;
					if (updateType == UpdateType.STEP_1) {
						updateBeginStep2();
					}
				}
			}
		}
	}

	/**
	 * 读取bin文件数据
	 */
	private byte[] readBinByOffset(String binPath, long offset, int lenght) {
		try {
			byte[] block = null;
			// Returns null for a null path, a negative offset, or an offset at or past binLen. The
			// block holds 16 bytes or what remains, so binLen 100 at offset 96 gives 4.
			if (binPath != null && offset >= 0 && offset < binLen) {
				BufferedInputStream buf = new BufferedInputStream(new FileInputStream(new File(binPath)));
				block = new byte[offset + lenght >= binLen ? (int) (binLen - offset) : lenght];
				buf.skip(offset);
				buf.read(block);
				buf.close();
			}
			return block;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Sums the bytes from index 3 up to, but not including, the last one, truncated to 8 bits. For
	 * step 4 with binLen 0x012345: 0x17 + 0x03 + 0x45 + 0x23 + 0x01 + 0x00 = 0x83. Arrays shorter
	 * than 4 give 0.
	 */
	private byte getBytesFlag(byte[] result) {
		byte flag = 0;
		if (result != null && result.length >= 4) {
			for (int i = 3; i < result.length - 1; i++) {
				flag = (byte) (flag + result[i] & 0xff);
			}
		}
		return flag;
	}

	/**
	 * With no callback set, the failure is visible only through getUpdateType. When this is
	 * reached from the fail timer, the callback runs on that Timer's thread.
	 */
	private void onFail() {
		updateType = UpdateType.FAIL;
		if (updateCallBack != null) {
			L.i("UpdateUtils OnUpdateFail");
			updateCallBack.OnUpdateFail();
		}
	}

	/**
	 * The first expiry resends the last saved packet and rearms the timer; a second expiry with no
	 * new arm in between reports failure. Each new arm clears reSendData, so any MCU message that
	 * rearms grants a fresh retry. In the data phase the saved packet is a data block and goes to
	 * UUID4; handshake packets go to UUID2.
	 */
	private synchronized void newFailTimerTask(int time) {
		cancelFailTimerTask();
		failTimer = new Timer();
		reSendData = false;
		failTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (reSendData) {
					onFail();
				} else {
					// Rearming first matters because newFailTimerTask clears reSendData; setting
					// it afterwards is what marks the one resend as used.
					newFailTimerTask(FAIL_TIME);
					reSendData = true;
					bleService.toWriteByteByWhileOfBottLoader2(reSendBytes, updateType == UpdateType.UPDATE ? BleService.UuidType.UUID4 : BleService.UuidType.UUID2);
				}
			}

		}, time);
	}

	private void cancelFailTimerTask() {
		if (failTimer != null) {
			failTimer.cancel();
			failTimer = null;
		}
	}

	/**
	 * While codeSendCount is at most 3, it resends the current handshake step, except in STEP_2,
	 * where it only counts. In any other state it cancels itself. Each resend replaces this timer
	 * through the step method.
	 */
	private synchronized void newCodeTimerTask(int time) {
		cancelCodeTimerTask();
		codeTimer = new Timer();
		codeTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (updateType == UpdateType.STEP_1) {
					if (codeSendCount <= 3) {
						++codeSendCount;
						// Resets the state to the one updateBeginStep1 checks for, so the repeat
						// call goes through.
						updateType = UpdateType.NONE;
						updateBeginStep1();
					}
				} else if (updateType == UpdateType.STEP_2) {
					if (codeSendCount <= 3) {
						++codeSendCount;
					}
				} else if (updateType == UpdateType.STEP_3) {
					if (codeSendCount <= 3) {
						++codeSendCount;
						updateType = UpdateType.STEP_2;
						updateBeginStep3();
					}
				}else{
					cancelCodeTimerTask();
				}
			}

		}, time);
	}

	private void cancelCodeTimerTask() {
		if (codeTimer != null) {
			codeTimer.cancel();
			codeTimer = null;
		}
	}

	/**
	 * Read once at construction; it is not refreshed if the file changes later.
	 */
	public long getBinLen() {
		return binLen;
	}

	/**
	 * 升级状态
	 */
	public enum UpdateType {
		/**
		 * STEP_4 is set on the bin-length request and UPDATE on the offset-0 request. The timeout
		 * handler ignores SUCCEE and FAIL.
		 */
		NONE, STEP_1, STEP_2, STEP_3, STEP_4, UPDATE, SUCCEE, FAIL;
	}

	public interface Update2CallBack {
		void onUpdateBegin();

		/**
		 * Receives the byte offset of each block written, including repeated blocks.
		 */
		void onUpdateStep(long offset);

		void onUpdateSuccee();

		void OnUpdateFail();
	}

	/**
	 * May be null; each call site checks it before use.
	 */
	public void setUpdateCallBack(Update2CallBack updateCallBack) {
		this.updateCallBack = updateCallBack;
	}

	public UpdateType getUpdateType() {
		return updateType;
	}
}
