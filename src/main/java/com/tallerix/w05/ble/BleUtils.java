/*
 * Scans for Bluetooth LE devices whose name begins with "ELETTA", connects to one over GATT, and
 * runs descriptor writes, characteristic reads and characteristic writes through three FIFO queues
 * so that only the head of each queue is in flight. Scan results gathered in onLeScan reach the
 * BleUtilsCallBack in batches through a main-looper Handler, and connection, discovery, read,
 * write and notification events from mBluetoothGattCallback go to the same callback. Adding the
 * first item to a queue starts its head operation. The matching GATT callback, or for writes a
 * delayed handler message, then removes the head and starts the next. Connection fields and queues
 * are shared by public calls, GATT callbacks and the handler, and reInitData resets them when the
 * link drops.
 */
package com.tallerix.w05.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.tallerix.w05.utils.Devices;
import com.tallerix.w05.utils.L;
import com.tallerix.w05.utils.MCUTimeUtil;
import com.prireto.w07.p0063.db.StaticSouce;
import com.prireto.w07.p0063.db.UserDefaults;
import com.umeng.socialize.utils.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registers itself with startLeScan and stopLeScan, so legacy scan results arrive in onLeScan
 * below.
 */
public class BleUtils implements BluetoothAdapter.LeScanCallback{

	public static boolean isNewVersions = false;
	/**
	 * Delay in milliseconds between sending a queued write and the BLE_CC_TO_WRITE_EQUALS timeout
	 * that resends it or moves on. Being static, a change applies to every instance.
	 */
	public static int BLE_TO_EQUALS_TIME = 800;


	public boolean mScanning;
	public BluetoothAdapter mBluetoothAdapter;
	public String targetDeviceName = "FAMAR";
	/**
	 * Milliseconds after which a scan started by scanLeDevice(true) stops by itself.
	 */
	public int SCAN_PERIOD = 15000;
	/**
	 * Replaced by a new list on each scan start. Being copy-on-write, the handler can hand it to
	 * onLeScaning while onLeScan keeps adding.
	 */
	protected CopyOnWriteArrayList<BleDevice> bleDeviceList;
	protected Context selfContext;


	protected BluetoothManager mBluetoothManager;
	protected Handler bleHandler;
	protected BluetoothDevice targetDevice;

	public String targetDeviceAddress;
	public String targetDeviceName_ = "V-WAN123";

	public boolean isAutoConn = false;
	protected BluetoothGatt mBluetoothGatt;
	public boolean isBleStateConn;
	public boolean isBleDiscoverServices;
	protected BleReceiver bleReceiver;
	protected BleUtilsCallBack bleCallBack;
	/**
	 * Each queue's head is the operation now in flight. It leaves the queue only in the matching
	 * completion path.
	 */
	protected Queue<BluetoothGattDescriptor> descriptorWriteQueueByWhile = new LinkedList<BluetoothGattDescriptor>();
	protected Queue<BleWriteClass> characteristicWriteQueue = new LinkedList<BleWriteClass>();
	protected Queue<BleReadClass> characteristicReadQueue = new LinkedList<BleReadClass>();
	protected BluetoothGattCharacteristic firstCharacteristiToRead;
	/**
	 * Last write entry sent. The timeout handler compares it by identity with the queue head to
	 * tell a resend from a new entry.
	 */
	protected BleWriteClass firstToWriteBleWriteClass;
	/**
	 * Characteristic from the latest onCharacteristicWrite, which toReWriterByteByWhile sends
	 * again.
	 */
	protected BluetoothGattCharacteristic reSendCharacteristic;
	/**
	 * Consecutive timeouts for the same head entry. At 3 the entry is dropped.
	 */
	private int resendByWrite;
	private final int SLEEP_TIME = 500;
	private final int NOTIFLY_DEVICES = 157;
	private final int BLE_CC_TO_WRITE_EQUALS = 158;
	/**
	 * True while a NOTIFLY_DEVICES message is pending, so a burst of scan results produces one
	 * list callback.
	 */
	private boolean isNotifly = false;
	private final String WATCH_NAME = "FAMAR";
	private final String WATCH_NAME_ = "ELETTA";

	private final String SAN_FILTER = "";
	private String SAN_FILTER_ = "";

	private final int RSSI = -80;
	/**
	 * Status from the latest onConnectionStateChange, read again in dissConnectDevice.
	 */
	private int bleStatus = 0;

	/**
	 * Device address mapped to the upper-case hex of its scan record, stored the first time the
	 * device is seen while scanning.
	 */
	private Map<String,String> mMapBluetoothAddress = new HashMap<String, String>();

	/**
	 * 是否为目标设备
	 * @param device
	 * @return
	 */
	private boolean isTartgetDevice(BluetoothDevice device){

		// A device with a null or empty name never counts as a target.
		if (TextUtils.isEmpty(device.getName())){
			return false;
		}
		// Upper-casing makes the prefix test case-insensitive: "Eletta-01" becomes "ELETTA-01" and
		// matches.
		return device.getName().toUpperCase(Locale.getDefault()).startsWith("ELETTA");
	}


	public enum BleState{ NO_BLE,  OPEN_BLE, BLE_ON, BLE_OFF, BLE_TURNING_OFF, BLE_TURNING_ON, BLE_CONN,  BLE_CONNING,
		BLE_DISCONN, NO_SELECT , DISCOVER_SERVICES_SUCCEE,  DISCOVER_SERVICES_FAIL , DISS_CONNECT_DEVICE, AUTHORIZATION_SUCCESS,AUTHORIZATION_FAILURE;  }


	public interface BleUtilsCallBack{

		public void onLeScaning(CopyOnWriteArrayList<BleDevice> leDevices);

		public void onLeScanEnd();

		public void updateBleState(BleState state);

		public void onServicesDiscovered(BluetoothGatt gatt, int status);

		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

		public void onChangePower(int power);

		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status);
	}


	/**
	 * Builds the main-looper handler first, then registers the adapter receiver and reports the
	 * adapter state. The feature check does not return, so NO_BLE can be followed by BLE_OFF or
	 * OPEN_BLE.
	 */
	@SuppressWarnings("deprecation")
	public BleUtils(Context context, BleUtilsCallBack callBack) {
		selfContext = context;
		bleCallBack = callBack;
		bleHandler = new Handler(context.getMainLooper(), new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
					case NOTIFLY_DEVICES:
						synchronized (this) {
							bleCallBack.onLeScaning(bleDeviceList);
							isNotifly = false;
						}
						break;
					// Write timeout: no reply moved the queue on within BLE_TO_EQUALS_TIME.
					case BLE_CC_TO_WRITE_EQUALS:

						L.i("BleUtils BLE_CC_TO_WRITE_EQUALS");
						// Nothing is pending, so only the retry count is reset.
						if (characteristicWriteQueue.size() == 0) {
							resendByWrite = 0;
							L.i("BleUtils characteristicWriteQueue.size() == 0");

						} else
							try {
								L.e("------>characteristicWriteQueue"
										+ characteristicWriteQueue);
								// Same head as last sent means the entry is retried. Entry A goes
								// out at 0, times out at 800 ms (count 1, resent), at 1600 ms
								// (count 2, resent), and at 2400 ms (count 3), when it is removed
								// and the next entry is sent.
								if (characteristicWriteQueue.element() == firstToWriteBleWriteClass) {
									resendByWrite++;
									if (resendByWrite >= 3) {
										resendByWrite = 0;
										characteristicWriteQueue.remove();
									}
									toWriteByteByWhileNext();
								} else {
									if (characteristicWriteQueue.size() > 0) {
										firstToWriteBleWriteClass = characteristicWriteQueue.element();
									}
									toWriteByteByWhileNext();
								}

							} catch (Exception e) {

							}
							break;
				}
				return true;
			}
		});
		// Without LE support the constructor still goes on and registers the receiver.
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			callBack.updateBleState(BleState.NO_BLE);
		}
		addBleReceiver();
		mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		// Sets isBleOpen here; BleReceiver keeps it current afterwards.
		if (null == mBluetoothAdapter || !mBluetoothAdapter.isEnabled()) {
			callBack.updateBleState(BleState.BLE_OFF);
			isBleOpen = false;
			L.e("BleUtils", "蓝牙未打开或者不支持");
		} else {
			isBleOpen = true;
			callBack.updateBleState(BleState.OPEN_BLE);
			L.e("BleUtils", "蓝牙打开");
		}

	}

	public boolean isBleOpen;

	private BleUtils(){

	}

	/**
	 * Called once from the constructor. removeBleReceiver must be called to unregister it.
	 */
	protected void addBleReceiver(){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		bleReceiver = new BleReceiver();
		selfContext.registerReceiver(bleReceiver, intentFilter);
	}

	public void removeBleReceiver(){
		if(selfContext != null)
			selfContext.unregisterReceiver(bleReceiver);
	}

	/**
	 * Only records the device and stops scanning; connectDevice must follow to connect.
	 */
	public void selectSensorDevice(BluetoothDevice selectDevice){
		targetDevice = selectDevice;
		mBluetoothAdapter.stopLeScan(this);
	}


	/**
	 * Reports NO_SELECT when no device is chosen. Otherwise it posts the connect to the main
	 * looper, where it sleeps SLEEP_TIME before connecting. The outcome arrives in
	 * mBluetoothGattCallback.
	 */
	public void connectDevice(){

		if(targetDevice == null){
			L.e("targetDevice == null");
			bleCallBack.updateBleState(BleState.NO_SELECT);
		}else{
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(SLEEP_TIME);
						// Releases any previous connection first, so mBluetoothGatt only ever
						// refers to one link.
						if(targetDevice != null && mBluetoothGatt != null){
							mBluetoothGatt.close();
							mBluetoothGatt.disconnect();
							mBluetoothGatt = null;
						}

						// autoConnect false requests a direct connection attempt.
						mBluetoothGatt = targetDevice.connectGatt(selfContext, false, mBluetoothGattCallback);
						L.i("----->连接设备");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	public void toConn(BluetoothDevice device){
		targetDevice = device;
		connectDevice();
	}

	/**
	 * Stores the scan-record hex recorded for address during scanning. It is null if that address
	 * was not seen.
	 */
	public void toConn(BluetoothDevice device,String address){

		UserDefaults.getUserDefault().setBroadcast_Information(mMapBluetoothAddress.get(address));

		L.i("p0000","run0000000-->"+mMapBluetoothAddress.get(address));

		targetDevice = device;
		connectDevice();
	}

	/**
	 * Returns true once a connect is scheduled, not when the link is up. A null address returns
	 * false.
	 */
	public boolean toConn(String address){
		if(address != null){
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
			if(device != null){
				targetDevice = device;
				connectDevice();
				return true;
			}
		}
		return false;
	}

	/**
	 * onLeScan then connects to the first result matching this address or the stored name.
	 */
	public void toConnAuto(String address){
		targetDeviceAddress = address;
		scanLeDevice(true);
		isAutoConn = true;
	}

	public void cancelConnAuto(){
		targetDeviceAddress = null;
		isAutoConn = false;
		scanLeDevice(false);
	}

	public boolean isNOConn = false;
	/**
	 * Acts only while a GATT object exists. It removes the bond and cached services of the current
	 * device and of all bonded ELETTA devices, resets the queues, reports power 0, closes the
	 * link, then clears the target fields and reports DISS_CONNECT_DEVICE.
	 */
	public void dissConnectDevice(){
		if(mBluetoothGatt != null){
			if(targetDevice != null){
				unpairDevice(targetDevice);
				refreshBleDeviceCache(mBluetoothGatt);
				clearAllBondedDevices();
				isNOConn= true;
				L.e("清除设备");
			}
			UserDefaults.getUserDefault().setCoingType(1);
			reInitData();
			bleCallBack.onChangePower(0);
			mBluetoothGatt.close();
			mBluetoothGatt.disconnect();
			mBluetoothGatt = null;
			// With the three target fields cleared below, onLeScan returns at once even while
			// isAutoConn is true.
			if (bleStatus == 129 || !SimpleBleUtils.IsAuthorized) {
				isAutoConn = true;
			}else{
				isAutoConn = false;
			}

			targetDeviceAddress = null;
			targetDeviceName = null;
			targetDeviceName_ = null;
			if(bleCallBack != null){
				bleCallBack.updateBleState(BleState.DISS_CONNECT_DEVICE);
			}
		}
	}

	/**
	 * Calls removeBond by reflection on each bonded device that passes isTartgetDevice. The
	 * catches sit outside the loop, so one failure skips the remaining devices.
	 */
	private void clearAllBondedDevices(){

		if(mBluetoothAdapter != null){

			Set<BluetoothDevice> set = mBluetoothAdapter.getBondedDevices();
			try {
				for (Iterator<BluetoothDevice> it = set.iterator(); it.hasNext();) {
					BluetoothDevice bd = it.next();

					if (isTartgetDevice(bd)) {
						Method removeBond = bd.getClass().getMethod("removeBond");
						if (removeBond != null){
							boolean performed = (Boolean) removeBond.invoke(bd);
							L.i("BleUtils removeBond "+performed );
						}
					}
				}
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Disabling always reports onLeScanEnd, even if no scan was running, and then sleeps
	 * SLEEP_TIME on the calling thread.
	 */
	public synchronized void scanLeDevice(final boolean enable){
		if(enable){
			bleDeviceList = new CopyOnWriteArrayList<BleDevice>();

			// This delayed stop runs on the main looper, so a scan ends after SCAN_PERIOD ms,
			// 15000 by default, even without a cancel.
			bleHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scanLeDevice(false);
					BleUtils.this.mScanning = false;

				}
			}, SCAN_PERIOD);
			mScanning = true;
			// Starting a scan always clears auto-connect; toConnAuto sets the flag again after this
			// call.
			isAutoConn = false;
			mBluetoothAdapter.startLeScan(this);
		}else{
			mScanning = false;
			bleCallBack.onLeScanEnd();
			bleHandler.removeMessages(0);
			mBluetoothAdapter.stopLeScan(this);
			try {
				Thread.sleep(SLEEP_TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 子类可重写此方法处理写入回调
	 */
	protected void onBleCharacteristicWrite(BluetoothGatt gatt,
											BluetoothGattCharacteristic characteristic, int status) {
	}


	private final BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, final int status,
											int newState) {
			L.i("onConnectionStateChange",status+"-------------");
			// BLE_CONNING is reported on every state change before the outcome is checked,
			// disconnects included.
			bleCallBack.updateBleState(BleState.BLE_CONNING);
			Intent intent = new Intent(StaticSouce.NOTIFICATION_SEND1);
			intent.putExtra(StaticSouce.NOTIFICATION_SEND1,"SimpleBleUtils----------正在重连 ");
			selfContext.sendBroadcast(intent);
			L.i("BleUtils onConnectionStateChange "
					+ (status == BluetoothGatt.GATT_SUCCESS
					&& newState == BluetoothProfile.STATE_CONNECTED));
			bleStatus = status;
			// The link counts as up only when status is GATT_SUCCESS and the new state is
			// STATE_CONNECTED.
			isBleStateConn = (status == BluetoothGatt.GATT_SUCCESS
					&& newState == BluetoothProfile.STATE_CONNECTED);

			if (isBleStateConn) {
				// Stored so that a later auto-connect scan can match this device by address or
				// name.
				targetDeviceAddress = targetDevice.getAddress();
				targetDeviceName = targetDevice.getName();
				targetDeviceName_ = targetDevice.getName();

				bleCallBack.updateBleState(BleState.BLE_CONN);

				isNOConn = false;
				try {
					Thread.sleep(SLEEP_TIME);
					// Service discovery finishes in onServicesDiscovered. If it cannot start, the
					// state is reset and the link closed.
					if(!mBluetoothGatt.discoverServices()){
						L.i("BleUtils discoverServices nnnnnnnnnnnnnnnnnnnnnn");
						clearBleBatt();

						if(gatt != null){
							gatt.close();
						}

					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			} else {
				// Restarts the adapter: it disables it, pauses 2500 ms on this thread, then
				// enables it. BleReceiver then sees the state changes.
				if (status == 129) {
					bleHandler.sendEmptyMessage(124);
					mBluetoothAdapter.disable();
					try {
						Thread.sleep(2500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					mBluetoothAdapter.enable();
				} else {
					L.i("BLEUtils","错误代号"+status);
					// Any other failure or disconnect resets the queues and flags, reports
					// BLE_DISCONN, and closes the link.
					UserDefaults.getUserDefault().setCoingType(1);
					clearBleBatt();

					if(gatt != null){
						gatt.disconnect();
						gatt.close();
					}
				}
			}

		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			L.i("BleUtils onServicesDiscovered " + status);
			// A failed discovery only clears isBleDiscoverServices; it is not forwarded to the
			// callback.
			isBleDiscoverServices =  status == BluetoothGatt.GATT_SUCCESS ;
			if(status == BluetoothGatt.GATT_SUCCESS ){
				bleCallBack.updateBleState(BleState.DISCOVER_SERVICES_SUCCEE);

				bleCallBack.onServicesDiscovered(gatt, status);
			}
		}

		// 读取数据
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
										 BluetoothGattCharacteristic characteristic, int status) {
			// The callback sees every result. The head leaves the queue only on success, so a
			// failed read is issued again for the same head.
			bleCallBack.onCharacteristicRead(gatt, characteristic, status);
			if(status == BluetoothGatt.GATT_SUCCESS && characteristicReadQueue.size() > 0){
				characteristicReadQueue.remove();
			}
			if(characteristicReadQueue.size() > 0){
				try {
					// Short gap before starting the next queued read.
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				toReadByBleReadClass(characteristicReadQueue.element());
			}
		}

		// Characteristic的写入操作
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
										  BluetoothGattCharacteristic characteristic, int status) {

			onBleCharacteristicWrite(gatt, characteristic, status);
			bleCallBack.onCharacteristicWrite(gatt, characteristic, status);
			// Stored after both callbacks so toReWriterByteByWhile can resend this characteristic.
			reSendCharacteristic = characteristic;
		}


		// 设置通知的返回数据
		public void onCharacteristicChanged(BluetoothGatt gatt,
											BluetoothGattCharacteristic characteristic) {
			// Builds a log string such as "[0x5,0xab]". The masked hex has at most two digits and
			// no leading zero, so 0x05 prints as "0x5". An empty value deletes the "[" and leaves
			// "]".
			StringBuilder sb = new StringBuilder();
			sb.append("[");
			byte[] bytes = characteristic.getValue();
			for(int i=0;i<bytes.length;i++){
				sb.append("0x");
				String string = Integer.toHexString(bytes[i]&0XFF);
				if(string.length() > 2){
					string = string.subSequence(0, 2) + "";
				}
				sb.append(string);
				sb.append(",");
			}
			sb.deleteCharAt(sb.length()-1);
			sb.append("]");
			L.i("BleUtils onCharacteristicChanged 蓝牙返回的数据: "+sb);
			bleCallBack.onCharacteristicChanged(gatt, characteristic);

		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt,
									 BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorRead(gatt, descriptor, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
									  BluetoothGattDescriptor descriptor, int status) {
			// Only a successful write removes the head. After a failure the same descriptor is
			// written again until it succeeds.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				L.i("BleUtils Success descriptor write.");
			} else {
				L.i("BleUtils Fail descripor write.");
			}
			if(status == BluetoothGatt.GATT_SUCCESS){
				descriptorWriteQueueByWhile.remove();
			}
			if(descriptorWriteQueueByWhile.size() > 0){
				mBluetoothGatt.writeDescriptor(descriptorWriteQueueByWhile.element());
			}
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			super.onReliableWriteCompleted(gatt, status);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			bleCallBack.onReadRemoteRssi(gatt, rssi, status);
		};

	};

	/**
	 * Used when the link fails. It resets the queues, reports power 0 and BLE_DISCONN, and
	 * releases the GATT object.
	 */
	private void clearBleBatt() {
		reInitData();
		bleCallBack.onChangePower(0);
		bleCallBack.updateBleState(BleState.BLE_DISCONN);
		if(mBluetoothGatt != null){
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	/**
	 * A timeout message still pending afterwards finds an empty queue and only resets
	 * resendByWrite.
	 */
	private void reInitData(){
		descriptorWriteQueueByWhile.clear();
		characteristicReadQueue.clear();
		characteristicWriteQueue.clear();
		isBleDiscoverServices = false;
		isBleStateConn = false;
		resendByWrite = 0;
		firstCharacteristiToRead = null;
		firstToWriteBleWriteClass = null;
	}

	/**
	 * Returns false when the GATT object, service, characteristic or descriptor is missing.
	 * Otherwise it returns the setValue result, which says nothing about the remote write. The
	 * descriptor is written now only if the queue was empty; otherwise onDescriptorWrite writes it
	 * in turn.
	 */
	public boolean setNotification(BluetoothGattService gattService,
								   String characteristicUUID, String descriptorUUID, boolean enable) {
		boolean result = false;
		if (mBluetoothGatt == null || gattService == null)
			return result;
		BluetoothGattCharacteristic characteristic = gattService
				.getCharacteristic(UUID.fromString(characteristicUUID));
		if (characteristic == null)
			return result;
		mBluetoothGatt.setCharacteristicNotification(characteristic, true);
		BluetoothGattDescriptor descriptor = characteristic
				.getDescriptor(UUID.fromString(descriptorUUID));

		if (descriptor != null) {
			result = descriptor
					.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
							: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

			descriptorWriteQueueByWhile.add(descriptor);
			if (descriptorWriteQueueByWhile.size() == 1) {
				mBluetoothGatt.writeDescriptor(descriptor);
			}
		}
		return result;
	}

	/**
	 * 通过了UUID发送byte
	 *
	 * @param gattService
	 * @param characteristicUUID
	 * @param bytes
	 */
	public void toWriteByteByWhile(BluetoothGattService gattService,
								   String characteristicUUID, byte[] bytes) {
		// UUID.fromString throws IllegalArgumentException for a malformed UUID string.
		if (mBluetoothGatt == null || bytes == null || gattService == null)
			return;
		BluetoothGattCharacteristic characteristic = gattService
				.getCharacteristic(UUID.fromString(characteristicUUID));
		if (characteristic == null)
			return;
		toWriteByteByWhile(gattService, characteristic, bytes);
	}

	/**
	 * Empty or null payloads are ignored. The entry keeps UUID strings, which are resolved against
	 * mBluetoothGatt when it is sent. Only the first entry in an empty queue is sent at once;
	 * later ones wait behind the head.
	 */
	public synchronized void toWriteByteByWhile(BluetoothGattService gattService,
												BluetoothGattCharacteristic characteristic, byte[] bytes) {
		if (mBluetoothGatt == null || gattService == null
				|| characteristic == null || bytes == null || bytes.length == 0)
			return;
		L.i("characteristicWriteQueue count "
				+ characteristicWriteQueue.size() + " bytes "
				+ Arrays.toString(bytes));
		characteristicWriteQueue.add(new BleWriteClass(gattService.getUuid()
				.toString(), characteristic.getUuid().toString(), bytes));
		if (characteristicWriteQueue.size() == 1) {
			resendByWrite = 0;
			toWriteByBleWriteClass(characteristicWriteQueue.element());
		}
	}

	/**
	 * Called from the timeout handler. With an empty queue it cancels any further timeout.
	 */
	protected void toWriteByteByWhileNext() {
		if (characteristicWriteQueue.size() > 0) {
			toWriteByBleWriteClass(characteristicWriteQueue.element());
		}else{
			bleHandler.removeMessages(BLE_CC_TO_WRITE_EQUALS);
			L.e("--------------BLE_CC_TO_WRITE_EQUALS>>>");
		}
	}

	/**
	 * If the service or characteristic cannot be found, it returns before any timeout is scheduled
	 * and leaves the entry at the head.
	 */
	private synchronized void toWriteByBleWriteClass(BleWriteClass bleWriteClass) {
		if (mBluetoothGatt == null || bleWriteClass == null)
			return;
		L.i("BleUtils toWriteByBleWriteClass characteristicWriteQueue "
				+ characteristicWriteQueue.size() + " bleWriteClass "
				+ bleWriteClass.toString());
		// Recorded before the lookups, so the timeout handler treats this entry as already sent.
		firstToWriteBleWriteClass = bleWriteClass;

		BluetoothGattService gattService = mBluetoothGatt
				.getService(UUID.fromString(bleWriteClass.getServiceUUid()));
		if (gattService == null)
			return;
		BluetoothGattCharacteristic characteristic = gattService
				.getCharacteristic(UUID.fromString(bleWriteClass
						.getCharacteristicUUid()));
		if (characteristic == null)
			return;

		byte[] bytes = bleWriteClass.getBytes();

		//判断是否为设置时间
		if (MCUTimeUtil.getInstance().isCurrrentTimeTag(bytes)) {
			// Time-tag payloads are replaced by fresh bytes from MCUTimeUtil. If it returns null,
			// the queued bytes are sent as they are.
			byte[] newBytes = MCUTimeUtil.getInstance().getBytes();
			if (newBytes != null) {
				characteristic.setValue(newBytes);
				MCUTimeUtil.getInstance().setTimeTag(newBytes);
			} else {
				characteristic.setValue(bytes);
			}
		} else {
			characteristic.setValue(bytes);
		}
		mBluetoothGatt.writeCharacteristic(characteristic);

		// 移除队列中的数据，只有在成功或失败的情况下才移除
		// Entries whose payload equals SUCCEE_BYTES or FAIL_BYTES get no reply from the device, so
		// they leave the queue as soon as they are sent instead of waiting for the timeout.
		if(Arrays.equals(bytes, SimpleBleUtils.SUCCEE_BYTES)
				|| Arrays.equals(bytes, SimpleBleUtils.FAIL_BYTES)){

			if (characteristicWriteQueue.size() > 0) {
				// 移除
				characteristicWriteQueue.remove();
			}
		}

		// Cancels the previous timeout so only one is pending at a time.
		bleHandler.removeMessages(BLE_CC_TO_WRITE_EQUALS);

				// In this mode every entry leaves the queue once sent, so the timeout moves on to
				// the next entry instead of repeating this one; a success or fail entry has already
				// left above.
				if(Devices.isShowNew()){
					// The identity check removes only the entry just sent, and not one already
					// removed above.
					if(characteristicWriteQueue.peek() == bleWriteClass){
						characteristicWriteQueue.remove();
					}
				}
				// The timeout handler runs BLE_TO_EQUALS_TIME ms after this send, 800 by default.
				bleHandler.sendEmptyMessageDelayed(BLE_CC_TO_WRITE_EQUALS, BLE_TO_EQUALS_TIME);
	}

	/**
	 * Queues the current value of the last characteristic written again. It does nothing before
	 * the first write completes.
	 */
	public void toReWriterByteByWhile(){
		if(reSendCharacteristic != null){
			toWriteByteByWhile(reSendCharacteristic.getService(), reSendCharacteristic, reSendCharacteristic.getValue());
		}
	}

	/**
	 * Same pattern as writes: the first entry starts at once, and onCharacteristicRead starts each
	 * following one.
	 */
	public void toRead(BluetoothGattService gattService, String characteristicUUID) {
		if (mBluetoothGatt == null || gattService == null) {
			return;
		}
		characteristicReadQueue.add(new BleReadClass(gattService.getUuid()
				.toString(), characteristicUUID));
		if (characteristicReadQueue.size() == 1) {
			toReadByBleReadClass(characteristicReadQueue.element());
		}
	}

	public void toRead(String serviceUUID, String characteristicUUID) {
		if (mBluetoothGatt == null) {
			return;
		}
		BluetoothGattService gattService = mBluetoothGatt.getService(UUID
				.fromString(serviceUUID));
		if (gattService == null) {
			return;
		}
		toRead(gattService, characteristicUUID);
	}

	/**
	 * A missing service or characteristic returns without reading and leaves the entry at the
	 * head.
	 */
	private void toReadByBleReadClass(BleReadClass bleReadClass) {
		if (mBluetoothGatt == null || bleReadClass == null)
			return;
		BluetoothGattService gattService = mBluetoothGatt
				.getService(UUID.fromString(bleReadClass.getServiceUUid()));
		if (gattService == null)
			return;
		BluetoothGattCharacteristic characteristic = gattService
				.getCharacteristic(UUID.fromString(bleReadClass
						.getCharacteristicUUid()));
		if (characteristic == null)
			return;
		mBluetoothGatt.readCharacteristic(characteristic);
	}

	// 通过反射调用隐藏的refresh方法清空蓝牙缓存
	private boolean refreshBleDeviceCache(BluetoothGatt gatt) {
		boolean dest = false;
		if (gatt != null) {
			try {
				// Any exception, including a method this platform lacks, leaves the result false.
				Method refresh = gatt.getClass().getMethod("refresh");
				L.e("-------------->>清空蓝牙栈");
				if (refresh != null) {
					dest = (Boolean) refresh.invoke(gatt);
				}
			} catch (Exception e) {
				Log.e("An exception occured while refreshing device");
			}
		}
		return dest;
	}

	/**
	 * Any failure of the reflective removeBond call is swallowed.
	 */
	private void unpairDevice(BluetoothDevice device) {
		try {
			Method m = device.getClass()
					.getMethod("removeBond", (Class[]) null);
			m.invoke(device, (Object[]) null);
		} catch (Exception ex) {

		}
	}

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		// In auto-connect mode no list is kept; the first matching device is connected.
		if (isAutoConn) {
			if (targetDeviceAddress == null && targetDeviceName == null && targetDeviceName_ == null) {
				return;
			}
			// Matches on address or targetDeviceName; targetDeviceName_ is only checked for null
			// above.
			if (device.getAddress().equals(targetDeviceAddress)
					|| (device.getName() != null && device.getName().equals(targetDeviceName))
					){
				// The flag is cleared and the scan stopped before connecting, so later results
				// cannot start a second connect.
				isAutoConn = false;
				scanLeDevice(false);
				selectSensorDevice(device);
				connectDevice();
				SimpleBleUtils.IsAuthorized = true;
			}
		} else {
			// Outside auto-connect mode only named ELETTA devices with an address are listed.
			if (device.getName() != null && device.getAddress() != null) {
				if(!isTartgetDevice(device)){
					return;
				}
				int index = indexOfDevice(device);
				if (index == -1) {
					BleDevice bleDevice = new BleDevice(device, rssi);
					bleDeviceList.add(bleDevice);
					// A new device gets its scan-record hex stored, and an "ADD_NEW_DEVICE"
					// broadcast carries its name, rssi and address.
					mMapBluetoothAddress.put(device.getAddress(),scanRecordToHex(scanRecord));

					Intent i = new Intent("ADD_NEW_DEVICE");
					i.putExtra("name", device.getName().toString());
					i.putExtra("rssi", rssi);
					i.putExtra("address", device.getAddress().toString());

					Log.i("------------","-------蓝牙发送-----"+device.getName());
					selfContext.sendBroadcast(i);


				} else {
					// A known device only has its RSSI updated.
					BleDevice bleDevice = bleDeviceList.get(index);
					bleDevice.setRssi(rssi);
					bleDeviceList.set(index, bleDevice);
				}

				// The first result schedules NOTIFLY_DEVICES 100 ms later. Results until then only
				// update the list, and the handler clears the flag when it reports.
				if(!isNotifly){
					isNotifly = true;
					bleHandler.sendEmptyMessageDelayed(NOTIFLY_DEVICES, 100);
				}
			}
		}
	}

	/**
	 * Builds the same hex string as scanRecordToHex and checks whether it contains
	 * SAN_FILTER.
	 */
	private boolean isSanFilter(byte[] scanRecord) {
		StringBuilder sb = new StringBuilder("");
		for (int j = 0; j < scanRecord.length; j++) {
			byte tempByte = scanRecord[j];
			if ((tempByte >= 0) && (tempByte < 16)) {
				sb.append("0");
			}
			// Masking with 0xff keeps negative bytes positive: -1 becomes 255, "ff", later "FF". A
			// value below 16 gives one digit, which gets the zero added above.
			String string = Integer.toHexString(scanRecord[j] & 0xff);
			if (string.length() == 1) {
				sb.append(string);
			} else {
				sb.append(string.subSequence(0, 2));
			}
		}

		String SAN_FILTER_Str = sb.toString()
				.toUpperCase(Locale.getDefault());
		return (SAN_FILTER_Str
				.contains(SAN_FILTER.toUpperCase(Locale.getDefault())));

	}

	/**
	 * Turns the scan record into upper-case hex, two digits per byte; bytes 0x00 to 0x0F get a
	 * leading zero.
	 */
	private String scanRecordToHex(byte[] scanRecord) {
		StringBuffer sb = new StringBuffer();
		for (int j = 0; j < scanRecord.length; j++) {
			byte tempByte = scanRecord[j];
			if ((tempByte >= 0) && (tempByte < 16)) {
				sb.append("0");
			}
			// The same masking as isSanFilter: byte 0x0A gives "0" plus "a", upper-cased to "0A".
			String string = Integer.toHexString(scanRecord[j] & 0xff);
			if (string.length() == 1) {
				sb.append(string);
			} else {
				sb.append(string.subSequence(0, 2));
			}
		}

		String SAN_FILTER_Str = sb.toString()
				.toUpperCase(Locale.getDefault());
		L.i("p0000","run--------->isSanFilterForString------>"+SAN_FILTER_Str);
		return SAN_FILTER_Str;

	}

	private class BleReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			L.i("BleUtils action " + action);
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {

				// isBleOpen is true only in STATE_ON, including the TURNING states.
				isBleOpen = mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON;
				switch (mBluetoothAdapter.getState()) {
					case BluetoothAdapter.STATE_OFF:
						bleCallBack.updateBleState(BleState.BLE_OFF);
						break;
					case BluetoothAdapter.STATE_ON:
						// Below API 18 (JELLY_BEAN_MR2) the adapter turning on starts a scan by
						// itself.
						if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
							scanLeDevice(true);
						}
						bleCallBack.updateBleState(BleState.BLE_ON);
						break;
					case BluetoothAdapter.STATE_TURNING_ON:
						bleCallBack.updateBleState(BleState.BLE_TURNING_ON);
						break;
					case BluetoothAdapter.STATE_TURNING_OFF:
						// Stops scanning as the adapter turns off. This also reports onLeScanEnd
						// and sleeps SLEEP_TIME on the receiver's thread.
						scanLeDevice(false);
						bleCallBack.updateBleState(BleState.BLE_TURNING_OFF);
						break;
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				L.i("BleUtils ACTION_DISCOVERY_STARTED");
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				L.i("BleUtils ACTION_DISCOVERY_FINISHED");
			}
		}
	}

	/**
	 * Linear search by address. It returns -1 when the device is not listed.
	 */
	private int indexOfDevice(BluetoothDevice device) {
		int index = -1;
		for (int i = 0; i < bleDeviceList.size(); i++) {
			BleDevice bleDevice = bleDeviceList.get(i);
			if (device.getAddress().equals(bleDevice.getDevice().getAddress())) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Copies count bytes starting at begin: subBytes({1,2,3,4}, 1, 2) gives {2,3}. begin plus
	 * count beyond src.length throws ArrayIndexOutOfBoundsException.
	 */
	public static byte[] subBytes(byte[] src, int begin, int count) {
		byte[] bs = new byte[count];
		for (int i = begin; i < begin + count; i++)
			bs[i - begin] = src[i];
		return bs;
	}

	/**
	 * Lower-case hex, two digits per byte, no separators: {0x0A, 0xFF} gives "0aff".
	 */
	public String printHexString(byte[] b) {
		String a = "";
		for (int i = 0; i < b.length; i++) {
			String hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			a = a + hex;
		}
		return a;
	}

	/**
	 * A queued read. toReadByBleReadClass resolves its UUID strings when the read starts.
	 */
	private class BleReadClass {
		private String serviceUUid;
		private String characteristicUUid;

		private BleReadClass() {
		}

		public BleReadClass(String serviceUUid, String characteristicUUid) {
			this.serviceUUid = serviceUUid;
			this.characteristicUUid = characteristicUUid;
		}

		public String getServiceUUid() {
			return serviceUUid;
		}

		public String getCharacteristicUUid() {
			return characteristicUUid;
		}
	}

	/**
	 * Keeps the caller's array itself, so changing it after queuing changes what is sent. Entries
	 * are compared by identity, so two equal payloads queued separately stay distinct.
	 */
	private class BleWriteClass {
		private String serviceUUid;
		private String characteristicUUid;
		private byte[] bytes;

		private BleWriteClass() {
		}

		public BleWriteClass(String serviceUUid, String characteristicUUid,
							 byte[] bytes) {
			this.serviceUUid = serviceUUid;
			this.characteristicUUid = characteristicUUid;
			this.bytes = bytes;
		}

		public String getServiceUUid() {
			return serviceUUid;
		}

		public String getCharacteristicUUid() {
			return characteristicUUid;
		}

		public byte[] getBytes() {
			return bytes;
		}

		public String toString() {
			return "BleWriteClass toString " + Arrays.toString(bytes);
		}
	}

}
