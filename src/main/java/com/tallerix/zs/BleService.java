/*
 * Runs as a long-lived bound Android service that keeps one SimpleBleUtils connection to a wrist
 * device and passes phone events on to it. SimpleBleUtils reports connection state, scan results
 * and GATT callbacks back through the BleUtilsCallBack methods. There the service saves the device
 * address, drives reconnects, and rebroadcasts firmware version, battery level and OTA write
 * progress as app-wide intents. SMS, call, email and app-notification events come from
 * PhoneEventListener, a call-state listener and a permission-guarded receiver; they are filtered
 * against UserDefaults settings and a quiet-hours window before toNotifly sends them. Deferred
 * work such as reconnects, ringing and settings sync runs through bleHandler message codes, and
 * activities reach the service through BleBinder and BleCallBack listeners.
 */
package com.tallerix.zs;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.telephony.ITelephony;
import com.tallerix.eventlistener.PhoneEventListener;
import com.tallerix.w05.ble.BleDevice;
import com.tallerix.w05.ble.BleUtils;
import com.tallerix.w05.ble.DeviceNotifly;
import com.tallerix.w05.ble.SimpleBleUtils;
import com.tallerix.w05.ble.update.UpdateUtils;
import com.tallerix.w05.utils.BlacklistUtils;
import com.tallerix.w05.utils.Devices;
import com.tallerix.w05.utils.L;
import com.tallerix.w05.utils.VibratorUtil;
import com.prireto.w07.p0063.db.AlarmEventPlan;
import com.prireto.w07.p0063.db.AppNotiflyUtils;
import com.prireto.w07.p0063.db.StaticSouce;
import com.prireto.w07.p0063.db.UserDefaults;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves as both the BLE callback sink for SimpleBleUtils, which is constructed with this as its
 * callback, and the phone-event callback for PhoneEventListener. Both kinds of callback end up
 * calling bleUtils or posting to bleHandler.
 */
public class BleService extends Service implements BleUtils.BleUtilsCallBack, PhoneEventListener.PhoneEventCallbak {

    private static final String TAG = "BindService";
    /**
     * Static flag read in onServicesDiscovered. Whatever its value, it is passed straight to
     * bleUtils.authorization, so true and false only differ in which argument and which diagnostic
     * broadcast go out.
     */
    public static boolean isCompulsorylicensing = false;
    private final BleBinder bleBinder = new BleBinder();
    public SimpleBleUtils bleUtils;
    /**
     * Cleared on adapter turn-off, disconnect, explicit disconnect and service discovery. Each
     * clear is followed by a BLE_OTA_CAN_UPDATE_ACTION broadcast so listeners can re-read it.
     */
    public boolean canUpdateFw;
    /**
     * Reset to false when an incoming call is forwarded to the device and set to true by
     * MyPhoneStateListener on OFFHOOK. END_CALL_ACTION only hangs up while it is still false, so
     * an answered call is never ended from the device.
     */
    private boolean takePhone;
    private BleServiceReceiver receiver;
    /**
     * Bluetooth address of the remembered device, copied from bleUtils.targetDeviceAddress after a
     * successful discovery and stored in UserDefaults. Null means there is nothing to reconnect
     * to, and every reconnect path checks for that.
     */
    private String device_UUID;
    private PhoneEventListener eventListener;
    /**
     * Static OTA mode flag set through setOtaType. It selects the OTA branch both in
     * onServicesDiscovered and in the AUTHORIZATION_SUCCESS handling of the receiver.
     */
    public static boolean otaType = false;
    public UpdateUtils updateUtils;
    private DeviceNotifly deviceNotifly;
    private MediaPlayer mediaPlayer;
    private AssistServiceConnection mConnection;

    /**
     * Shared static readings from the last GATT reads. FW_Version is reset to an empty string on
     * disconnect, so a non-empty value means it was read on the current link.
     */
    public static String FW_Version;
    public static int blePower = 0;
    /**
     * Firmware version with its dots removed and parsed as a float, for example "1.0.5" becomes
     * 105.0. startOtaActivity compares it with the downloaded OTA version.
     */
    private float fwVersionFloat;
    /**
     * Message codes for bleHandler's what field. GET_DATA and SEND_SET are public so other classes
     * can post them; the disconnect path removes pending power, version, OTA, data, settings and
     * serial-code messages.
     */
    public static final int GET_DATA = 127;
    private final int GGET_POWER = 122;
    private final int GET_POWER = 123;
    private final int STOP_RING = 124;
    private final int START_RING_BY_FIND = 125;
    private final int START_RING_BY_LOST = 126;
    public static final int SEND_SET = 130;
    private final int GET_VERSION = 128;
    private final int SET_OTA = 129;

    public static boolean updateDataType = false;
    /**
     * Counts reconnect attempts since the last successful service discovery, which resets it to 0.
     * Once it reaches RE_CON_MAX_COUNT (15), each further disconnect only schedules a BLE_RE_CONN
     * retry 10 seconds later.
     */
    private int reConnCount = 0;
    private int RE_CON_MAX_COUNT = 15;
    public final int BLE_RE_CONN = 131;
    private final int SEND_CALL_READ = 132;
    private final int SEND_CALL_MISS = 133;
    private final int BLE_RE_OPEN = 134;
    private final int GET_SN_CODE = 135;
    private final int MCU_ALARM_EVENT = 136;
    /**
     * Remember whether the last missed call, SMS or incoming call was actually forwarded. The
     * matching read event then sends its clear only for notifications the device received.
     */
    private boolean isCallMiss;
    private boolean isSms;
    private boolean isCall;
    private boolean noReconn; //主动断开时不重连
    private final int GGET_VERSION = 137;
    /**
     * Set in the OTA branch of AUTHORIZATION_SUCCESS after quiet-hours settings are sent. It is
     * cleared once BLE_OTA_CAN_UPDATE_WURAO arrives and the OTA start command goes out.
     */
    public static boolean updateDataWURAO = false;


    /**
     * Listeners from addBleCallBack. updateBleState walks them by index after its own handling, so
     * each state change reaches them only after the service has reacted to it.
     */
    public List<BleCallBack> bleCallBackList;

    /**
     * Time of the last forwarded app notification. NOTIFLY_TIME (3000 ms) is the minimum gap
     * before the next one is sent.
     */
    private long appNotiflyTime = 0;
    private final int NOTIFLY_TIME = 3 * 1000;


    /**
     * True while the camera screen is active, per setCameraActivity; a find-device request then
     * does not ring.
     */
    private boolean isCameraType;
    /**
     * Guards toPlayRingTong so only one alarm sound plays at a time. STOP_RING clears it after the
     * 5-second timeout.
     */
    private boolean isPlayRing;

    /**
     * Selects which OTA characteristic toWriteByteByWhileOfBottLoader2 writes to: UUID2 maps to
     * a802 and UUID4 to a804.
     */
    public enum UuidType {
        UUID2, UUID4
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The list and bleUtils must exist before anything below, because the receiver and phone
        // listeners can call back into them as soon as they are registered.
        bleCallBackList = new ArrayList<BleCallBack>();
        bleUtils = new SimpleBleUtils(BleService.this, this);
        // When the adapter is off, enable() only starts turning it on. The BLE_ON case of
        // updateBleState then connects the saved device once the adapter reports on.
        if (!bleUtils.isBleOpen) {
            bleUtils.mBluetoothAdapter.enable();
        }


        // The listener has to exist before register(), which hands it to TelephonyManager.listen.
        mPhoneStateListener = new MyPhoneStateListener();
        register();
        deviceNotifly = new DeviceNotifly();

        eventListener = new PhoneEventListener(this, getPackageName());
        eventListener.registerEventCallback(this);
        registerReceiver();
        // Starts foreground mode, directly or through AssistService depending on API level.
        setForeground();

        device_UUID = UserDefaults.getUserDefault().getDeviceUUID();

        // Reconnects the stored device at startup. A false return from toConn falls back to
        // toConnAuto, while success marks the link as authorized in SimpleBleUtils.
        if (device_UUID != null && bleUtils.isBleOpen) {
            if (!bleUtils.toConn(device_UUID)) {
                bleUtils.toConnAuto(device_UUID);
            } else {
                SimpleBleUtils.IsAuthorized = true;
            }
        }

    }

    /**
     * One-shot connection to AssistService. When it is bound, both services post a foreground
     * notification with the same id, the helper's foreground is then dropped, and the binding is
     * released at once.
     */
    private class AssistServiceConnection implements ServiceConnection {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "MyService: onServiceDisconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "MyService: onServiceConnected");
            Service assistService = ((AssistService.LocalBinder) service).getService();

            // Both services use PID as the notification id. stopForeground(true) on the helper
            // removes the notification it posted.
            BleService.this.startForeground(PID, getNotification());
            assistService.startForeground(PID, getNotification());
            assistService.stopForeground(true);

            // Unbinding and nulling mConnection means the next setForeground call builds a fresh
            // connection instead of reusing one that has already fired.
            unbindService(mConnection);
            mConnection = null;
        }
    }

    /**
     * Below API 18 the service goes foreground directly; from API 18 on it binds AssistService and
     * goes foreground in onServiceConnected.
     */
    public void setForeground() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            this.startForeground(PID, getNotification());
        } else {
            if (mConnection == null) {
                mConnection = new AssistServiceConnection();
            }
            bindService(new Intent(this, AssistService.class), mConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * The process id doubles as the foreground notification id, shared by this service and
     * AssistService.
     */
    private final int PID = android.os.Process.myPid();

    /**
     * Builds the foreground notification, whose tap opens MainActivity through a PendingIntent
     * with request code 0.
     */
    private Notification getNotification() {
        Notification notification = new Notification();
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        notification.setLatestEventInfo(this, "My title", "My content", contentIntent);

        return notification;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "MyService: onStartCommand()");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        L.i(TAG, "BindService-->onStart()");
        super.onStart(intent, startId);
    }

    /**
     * Only the broadcast receiver is unregistered here; receiver stays non-null, so
     * unRegisterReceiver relies on being called once.
     */
    @Override
    public void onDestroy() {
        L.i("BleService onDestroy");
        super.onDestroy();
        unRegisterReceiver();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        L.i("BleService BleService onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Every bind returns the same BleBinder, so all clients share this one service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return bleBinder;
    }

    /**
     * Secure settings key whose value lists the enabled notification listener components;
     * isNotiflyEnabled reads it.
     */
    private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";

    /**
     * Reacts to each connection-state change from SimpleBleUtils, then forwards the same state to
     * every registered BleCallBack.
     */
    @Override
    public void updateBleState(BleUtils.BleState state) {
        switch (state) {
            case BLE_ON:
                // Reconnects on adapter-on only when a device is remembered and bleUtils.isNOConn
                // is false.
                if (device_UUID != null && bleUtils.isBleOpen && !bleUtils.isNOConn) {
                    L.i("device_UUID---->" + device_UUID);
                    bleUtils.toConn(device_UUID);
                }
                break;
            case BLE_TURNING_OFF:
                canUpdateFw = false;
                sendBroadcast(new Intent("BLE_OTA_CAN_UPDATE_ACTION"));
                break;
            // After a successful discovery, noReconn and reConnCount are reset and the connected
            // device's address and name are saved. A null name is stored as "FAMAR".
            case DISCOVER_SERVICES_SUCCEE:
                canUpdateFw = false;
                sendBroadcast(new Intent("BLE_OTA_CAN_UPDATE_ACTION"));
                noReconn = false;
                device_UUID = bleUtils.targetDeviceAddress;
                UserDefaults.getUserDefault().setDeviceUUID(device_UUID);
                UserDefaults.getUserDefault().setDeviceName(bleUtils.targetDeviceName == null ? "FAMAR" : bleUtils.targetDeviceName);
                reConnCount = 0;
                break;
            // A failed discovery falls back to toConnAuto with the remembered address, provided
            // Bluetooth is on.
            case DISCOVER_SERVICES_FAIL:
                if (bleUtils.isBleOpen) {
                    bleUtils.toConnAuto(device_UUID);
                }
                break;
            case BLE_DISCONN:
                canUpdateFw = false;
                sendBroadcast(new Intent("BLE_OTA_CAN_UPDATE_ACTION"));
                // Clears queued requests that only make sense on a live link, so they cannot fire
                // against the dropped connection.
                synchronized (bleHandler) {
                    bleHandler.removeMessages(this.GET_POWER);
                    bleHandler.removeMessages(this.GGET_POWER);
                    bleHandler.removeMessages(this.GET_VERSION);
                    bleHandler.removeMessages(this.SET_OTA);

                    bleHandler.removeMessages(this.GET_DATA);
                    bleHandler.removeMessages(this.SEND_SET);
                    bleHandler.removeMessages(this.GET_SN_CODE);

                }

                FW_Version = "";

                //断连时自动连接手环。
                if (noReconn) {
                    noReconn = false;
                } else {

                    if (device_UUID != null && bleUtils.isBleOpen) {
                        // The break leaves the switch, so after 15 attempts reConnCount stops
                        // growing and the lost-device ring below is not considered.
                        if (reConnCount >= RE_CON_MAX_COUNT) {
                            bleHandler.sendEmptyMessageDelayed(BLE_RE_CONN, 10000);
                            break;
                        } else {
                            // Tries a direct connect first and falls back to toConnAuto when
                            // toConn returns false.
                            boolean conn = bleUtils.toConn(device_UUID);

                            if (!conn) {
                                bleUtils.toConnAuto(device_UUID);
                            }
                            L.i("BleService BLE_DISCONN " + device_UUID + " conn:" + conn);
                            UserDefaults.getUserDefault().setCoingType(1);
                            reConnCount++;
                        }
                    }
                    // Because reConnCount is 0 after discovery, it is 1 only on the first
                    // disconnect of a link. That schedules one lost-device ring 10 s later, and
                    // START_RING_BY_LOST rings only if the link is still down.
                    if (UserDefaults.getUserDefault().isLostNotifly() && reConnCount == 1 && !bleUtils.isLostNotifly) {
                        bleHandler.sendEmptyMessageDelayed(START_RING_BY_LOST, 10000);
                    }
                }

                break;
            // An explicit disconnect forgets the device in UserDefaults. device_UUID itself is
            // left as it was.
            case DISS_CONNECT_DEVICE:
                canUpdateFw = false;
                sendBroadcast(new Intent("BLE_OTA_CAN_UPDATE_ACTION"));
                FW_Version = "";
                UserDefaults.getUserDefault().setDeviceUUID(null);
                UserDefaults.getUserDefault().setDeviceName(null);
                break;
            default:
                break;
        }
        // Listeners run after the service's own handling, so they see updated fields such as
        // FW_Version and device_UUID.
        if (bleCallBackList.size() > 0) {
            for (int i = 0; i < bleCallBackList.size(); i++) {
                BleCallBack bleCallBack = bleCallBackList.get(i);
                bleCallBack.updateBleState(state);
            }
        }
    }

    /**
     * Each scan update replaces the device list on deviceNotifly and notifies the Observers that
     * toStartScan added.
     */
    @Override
    public void onLeScaning(CopyOnWriteArrayList<BleDevice> deviceList) {
        deviceNotifly.deviceList = deviceList;
        deviceNotifly.sanType = DeviceNotifly.SanType.SANING;
        deviceNotifly.toNotiFly();
    }

    @Override
    public void onLeScanEnd() {
        deviceNotifly.sanType = DeviceNotifly.SanType.SAN_END;
        deviceNotifly.toNotiFly();
    }

    private MyPhoneStateListener mPhoneStateListener;

    /**
     * Runs once GATT services are found. It announces a new device, resets pending data,
     * initializes the link and then asks the device for authorization.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            L.i("onServicesDiscovered", "发现服务");
            // The current address is saved as the previous one before comparing.
            // BLE_UPLOAD_SUCCEE_ACTION is sent only when there was no previous address or it
            // differs from the current one; reconnecting the same device sends nothing.
            String uuid = UserDefaults.getUserDefault().getDeviceUUID();
            String befUUID = UserDefaults.getUserDefault().getBeforeDeviceUUID();
            UserDefaults.getUserDefault().setBeforeDeviceUUID(uuid);
            if (befUUID == null || (befUUID != null && uuid != null && !befUUID.equals(uuid))) {
                sendBroadcast(new Intent("BLE_UPLOAD_SUCCEE_ACTION"));
            }
            // Pending data is cleared and initBle runs before authorization, so the authorization
            // exchange starts from a fresh link state.
            clearAllNoUpdateData();
            bleUtils.initBle();
            L.i("p0000", "run-------------->" + otaType + " or" + isCompulsorylicensing);
            // Both branches call authorization with the value of isCompulsorylicensing. OTA mode
            // adds broadcasts and clears updateDataType.
            if (!otaType) {
                if (!isCompulsorylicensing) {
                    L.i("BleScanActivity", "强制授权1");
                    bleUtils.authorization(false);
                    Intent it = new Intent(StaticSouce.NOTIFICATION_SEND);
                    it.putExtra(StaticSouce.NOTIFICATION_SEND, "SimpleBleUtils----------强制授权1");
                    sendBroadcast(it);
                } else {
                    bleUtils.authorization(true);
                    L.i("BleScanActivity", "发送授权1");
                }
            } else {
                if (!isCompulsorylicensing) {
                    L.i("BleScanActivity", "强制授权2");
                    bleUtils.authorization(false);
                    Intent it = new Intent(StaticSouce.NOTIFICATION_SEND);
                    it.putExtra(StaticSouce.NOTIFICATION_SEND, "SimpleBleUtils----------强制授权2");
                    sendBroadcast(it);
                } else {
                    bleUtils.authorization(true);
                    L.i("BleScanActivity", "发送授权2");
                    Intent it = new Intent(StaticSouce.NOTIFICATION_SEND);
                    it.putExtra(StaticSouce.NOTIFICATION_SEND, "SimpleBleUtils----------发送授权");
                    sendBroadcast(it);
                }
                updateDataType = false;
            }

            L.i("onServicesDiscovered", "当前设备是否是新版本" + BleUtils.isNewVersions);
        }
    }


    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
        bleUtils.characteristicValueChanged(characteristic);
    }


    /**
     * Handles reads of the standard Device Information (0x180A) and Battery (0x180F) services,
     * matched by the parent service UUID.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic, int status) {

        if (status == BluetoothGatt.GATT_SUCCESS) {
            String uuid = characteristic.getService().getUuid().toString();
            if ("0000180a-0000-1000-8000-00805f9b34fb".equals(uuid)) {
                if (characteristic.getValue() != null) {
                    if (characteristic.getValue().length > 0) {
                        FW_Version = new String(characteristic.getValue());
                        // Dots are stripped before parsing, so "2.1" becomes 21.0 and "2.1.0"
                        // becomes 210.0; versions compare correctly only at the same number of
                        // parts.
                        fwVersionFloat = Float.parseFloat(FW_Version.replace(".", ""));
                        L.i("BleService FFFFFFFFFFFFFFFFFFFFFF " + FW_Version + " fwVersionFloat " + fwVersionFloat);
                        Intent intent = new Intent("BLE_GET_FW_VERSION");
                        sendBroadcast(intent);
                    }

                }
            } else if ("0000180f-0000-1000-8000-00805f9b34fb".equals(uuid)) {
                if (characteristic.getValue() != null) {
                    if (characteristic.getValue().length > 0) {
                        // Battery level is the first byte of the value. It is a signed Java byte,
                        // so it is taken as is and passed to onChangePower.
                        blePower = characteristic.getValue()[0];
                        L.i("BleService blePower " + blePower);
                        onChangePower(blePower);
                    }
                }
            }
            // Any successful read clears the static isNewVersions flag, whichever characteristic
            // it was.
            BleUtils.isNewVersions = false;
        }
    }


    /**
     * Listener for connection-state changes; updateBleState calls it after the service has
     * processed each state.
     */
    public interface BleCallBack {
        public void updateBleState(BleUtils.BleState state);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic, int status) {
        Log.w("ARZE", "run-------------------->onCharacteristicWrite" );
        // Only write completions on the a804 OTA characteristic matter. The OTA sender gets the
        // success flag and decides whether to send the next offset.
        if (characteristic.getUuid().toString().equals("0000a804-0000-1000-8000-00805f9b34fb")) {

            Intent intent = new Intent("BLE_OTA_SEND_NEXT_OFFSET_ACTION");

            intent.putExtra("BLE_OTA_SEND_NEXT_OFFSET_DATA", status == BluetoothGatt.GATT_SUCCESS);
            sendBroadcast(intent);
        }
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
    }

    /**
     * Records the level in the shared static and broadcasts it together with the current
     * FW_Version string.
     */
    @Override
    public void onChangePower(int power) {

        blePower = power;
        Intent intent = new Intent("BLE_GET_POWER");
        intent.putExtra("BLE_GET_POWER", power);
        intent.putExtra("BLE_GET_FW_VERSION", FW_Version);
        sendBroadcast(intent);

    }

    /**
     * Filters each phone event against UserDefaults switches, the contact or list mode and the
     * quiet-hours window before sending it to the device.
     */
    @Override
    public void onPhoneEvent(PhoneEventListener.PhoneEventType emType, String arg) {

        L.i("FAMAR", emType + " content:" + arg);
        switch (emType) {
            case SMS_RECEIVED:

                // With filtering on and the current time inside the quiet window, the SMS is
                // dropped and isSms is left unchanged.
                if (UserDefaults.getUserDefault().getIsFilterNotifly() && isInFilterDate()) {
                } else {
                    if (UserDefaults.getUserDefault().isSmsNotifly()) {
                        isSms = true;
                        // SMS_ALL passes every sender, SMS_CONTACT passes senders found by
                        // isContact, and SMS_SET passes senders for which isSmsBlackList returns
                        // true.
                        switch (UserDefaults.getUserDefault().getSmsNotiflyType()) {
                            case SMS_ALL:
                                isSms = true;
                                break;
                            case SMS_CONTACT:
                                BlacklistUtils blackUtils = new BlacklistUtils();
                                isSms = blackUtils.isContact(this, arg);
                                break;
                            case SMS_SET:
                                BlacklistUtils blackUtils2 = new BlacklistUtils();
                                isSms = blackUtils2.isSmsBlackList(this, arg);
                                break;

                        }
                        L.i("BleService isSms:" + isSms);
                        if (isSms) {
                            bleUtils.toNotifly(SimpleBleUtils.NotiflyEnum.SMS, false);
                        }
                    }
                }

                break;
            // The clear is sent only if the SMS was forwarded, and isSms is reset so a second read
            // event sends nothing.
            case SMS_READED:
                if (isSms) {
                    isSms = false;
                    bleUtils.toNotifly(SimpleBleUtils.NotiflyEnum.SMS, true);
                }
                break;
            // Incoming calls skip the quiet-hours check and use the same ALL, CONTACT and SET
            // selection, with isCallBlackList.
            case CALL_INCOMING:
                if (UserDefaults.getUserDefault().isCallNotifly()) {
                    isCall = true;
                    switch (UserDefaults.getUserDefault().getCallNotiflyType()) {
                        case CALL_ALL:
                            isCall = true;
                            break;
                        case CALL_CONTACT:
                            BlacklistUtils blackUtils = new BlacklistUtils();
                            isCall = blackUtils.isContact(this, arg);
                            break;
                        case CALL_SET:
                            BlacklistUtils blackUtils2 = new BlacklistUtils();
                            isCall = blackUtils2.isCallBlackList(this, arg);
                            break;
                    }
                    if (isCall) {
                        // takePhone is reset before notifying, so END_CALL_ACTION from the device
                        // can hang up until the call goes off-hook.
                        takePhone = false;
                        bleUtils.toNotifly(SimpleBleUtils.NotiflyEnum.CALL, false);
                    }
                }
                break;
            // The call-read clear goes through bleHandler as SEND_CALL_READ instead of being sent
            // inline.
            case CALL_READED:
                if (isCall) {
                    bleHandler.sendEmptyMessage(SEND_CALL_READ);
                }
                break;
            case CALL_MISSED:
                if (UserDefaults.getUserDefault().isCallNotifly()) {
                    isCallMiss = true;
                    switch (UserDefaults.getUserDefault().getCallNotiflyType()) {
                        case CALL_ALL:
                            isCallMiss = true;
                            break;
                        case CALL_CONTACT:
                            BlacklistUtils blackUtils = new BlacklistUtils();
                            isCallMiss = blackUtils.isContact(this, arg);
                            break;
                        case CALL_SET:
                            BlacklistUtils blackUtils2 = new BlacklistUtils();
                            isCallMiss = blackUtils2.isCallBlackList(this, arg);
                            break;
                    }
                    L.i("BleService isCallMiss:" + isCallMiss);
                    if (isCallMiss) {
                        bleUtils.toNotifly(SimpleBleUtils.NotiflyEnum.CALL_MISS, false);
                    }
                }
                break;
            // Like SMS_READED, the missed-call clear is sent once and only for a forwarded missed
            // call.
            case CALL_MISSED_READED:
                if (isCallMiss) {
                    isCallMiss = false;
                    bleUtils.toNotifly(SimpleBleUtils.NotiflyEnum.CALL_MISS, true);
                }
                break;
            // Operator precedence groups this as (in window and filtering on) or email
            // notifications off. Either case drops the email, and read events use the same test.
            case EMAIL_RECEIVED:
                if (isInFilterDate() && UserDefaults.getUserDefault().getIsFilterNotifly() || !UserDefaults.getUserDefault().isEmailNotifly()) {
                } else {
                    bleUtils.toNotifly(SimpleBleUtils.NotiflyEnum.EMAIL, false);
                }
                break;
            case EMAIL_READED:
                if (isInFilterDate() && UserDefaults.getUserDefault().getIsFilterNotifly() || !UserDefaults.getUserDefault().isEmailNotifly()) {
                } else {
                    bleUtils.toNotifly(SimpleBleUtils.NotiflyEnum.EMAIL, true);
                }
                break;
            // Apps pass only if AppNotiflyUtils.isAppNotifly accepts the arg. Each accepted
            // notification sends both the WEICHAR and FACEBOOK alerts.
            case NOTIFICATION_SHOW:
                L.i("====>知 暂时只处理qq weichar weibo---" + arg);
                if (UserDefaults.getUserDefault().getIsFilterNotifly() && isInFilterDate()) {
                } else {
                    L.i("====>sssssssssssssAppNotiflyUtils.isAppNotifl---" + arg);
                    if (AppNotiflyUtils.isAppNotifly(arg)) {
                        long systemTime = System.currentTimeMillis();
                        // Throttle example: sends at t=0 s, drops t=2 s (2000 ≤ 3000), sends t=4 s
                        // (4000 > 3000). A dropped event does not move appNotiflyTime.
                        if (systemTime - appNotiflyTime > NOTIFLY_TIME) {
                            L.i("====>NOTIFICATION_SHOW");
                            appNotiflyTime = systemTime;
                            bleUtils.toNotifly(SimpleBleUtils.NotiflyEnum.WEICHAR, false);
                            bleUtils.toNotifly(SimpleBleUtils.NotiflyEnum.FACEBOOK, false);
                        } else {
                            L.i("====>AppNotiflyUtils.isAppNotifl---" + arg);
                        }
                    }
                }


                break;
            case NOTIFICATION_REMOVED:
                L.i("====>NOTIFICATION_REMOVED");
                break;

            default:
                break;
        }
    }


    /**
     * The observer receives scan lists and scan-end through deviceNotifly until toEndScan or a
     * connect method removes it.
     */
    public void toStartScan(Observer observer) {
        deviceNotifly.addObserver(observer);
        bleUtils.scanLeDevice(true);
    }


    public void toEndScan(Observer observer) {
        deviceNotifly.deleteObserver(observer);
        bleUtils.scanLeDevice(false);
    }

    public boolean toConnDevice(String bluetoothDevice) {
        return bleUtils.toConn(bluetoothDevice);
    }

    /**
     * Stops scanning before connecting, and sets noReconn so the disconnect caused by switching
     * devices does not reconnect the old address.
     */
    public void toConnDevice(BluetoothDevice bluetoothDevice) {
        noReconn = true;
        bleUtils.scanLeDevice(false);

        bleUtils.toConn(bluetoothDevice);
    }

    /**
     * The same string is stored as both target address and name, so a scan result matching either
     * can trigger the automatic connect that isAutoConn enables.
     */
    public void toConnDeviceByNameOrAdress(String nameOrAdress, Observer observer) {
        bleUtils.targetDeviceAddress = nameOrAdress;
        bleUtils.targetDeviceName = nameOrAdress;
        deviceNotifly.deleteObserver(observer);
        bleUtils.scanLeDevice(true);
        bleUtils.isAutoConn = true;
    }


    /**
     * Reverses toConnDeviceByNameOrAdress: turns auto-connect off, clears both targets, removes
     * the observer and stops scanning.
     */
    public void cancelAutoConn(Observer observer) {
        bleUtils.isAutoConn = false;
        bleUtils.targetDeviceAddress = null;
        bleUtils.targetDeviceName = null;
        deviceNotifly.deleteObserver(observer);
        bleUtils.scanLeDevice(false);
    }

    /**
     * Drops any delayed BLE_RE_CONN and marks the next disconnect as not to be reconnected before
     * cancelling auto-connect in bleUtils.
     */
    public void cancelAutoConnByAdress() {

        synchronized (bleHandler) {
            bleHandler.removeMessages(BLE_RE_CONN);
        }
        noReconn = true;
        bleUtils.cancelConnAuto();

    }

    public void setOtaType(boolean type) {
        otaType = type;
    }

    /**
     * Clears pending data and tells an open OTAUpdateActivity to restart, then launches the
     * activity with the stored download path. A new-task flag is needed because the launch comes
     * from a service context.
     */
    private void startOtaActivity(boolean updateType) {
        clearAllNoUpdateData();
        if (OTAUpdateActivity.instance != null) {
            sendBroadcast(new Intent("BLE_OTA_RE_UPDATE_ACTION"));
        }

        Intent intent = new Intent(this, OTAUpdateActivity.class);
        intent.putExtra("OTAUpdateActivityType", false);
        intent.putExtra("FILE_PATH", UserDefaults.getUserDefault().getOtaDownPath());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Starts OTA only with a discovered link and a known firmware version. The downloaded version
     * must exceed fwVersionFloat, for example stored 13.0 against current "1.2" (12.0).
     */
    public void startOtaActivity() {

        if (isBleDiscoverServices()) {
            if (FW_Version != null && FW_Version.length() != 0) {
                float updateVersionFloat = UserDefaults.getUserDefault().getOtaDownVersion();
                if (updateVersionFloat > fwVersionFloat) {//新系统高于旧系统自动更新
                    startOtaActivity(false);
                }

            }
        }
    }


    public BluetoothGattService getService(String uuid) {
        return bleUtils.getService(uuid);
    }

    public void toWriteByteByWhileOfBootLoader(BluetoothGattService service, BluetoothGattCharacteristic characteristic, byte[] value) {
        bleUtils.toWriteByteByWhileOfBootLoader(service, characteristic, value);
    }

    /**
     * Writes with fewer than 3 bytes, or null, are ignored. The method is synchronized so
     * concurrent OTA writers do not interleave chunks.
     */
    public synchronized void toWriteByteByWhileOfBottLoader2(byte[] value, UuidType type) {
        if (value != null && value.length >= 3) {

            BluetoothGattCharacteristic characteristic = null;

            switch (type) {
                case UUID2:
                    characteristic = getCharacteristic("0000a802-0000-1000-8000-00805f9b34fb");
                    break;
                case UUID4:
                    characteristic = getCharacteristic("0000a804-0000-1000-8000-00805f9b34fb");
                    break;
            }
            // A null characteristic means the OTA service is absent on this link; the write is
            // skipped and only logged.
            if (characteristic == null) {
                L.i("BleService characteristic null");
            } else {
                bleUtils.toWriteByteByWhileOfBootLoader2(characteristic, value);
            }

        }
    }

    public boolean setNotification(BluetoothGattService service, String uuid, String uuid_mcc, boolean bIsOpenNoti) {
        return bleUtils.setNotification(service, uuid, uuid_mcc, bIsOpenNoti);
    }


    public BluetoothGattCharacteristic getCharacteristic(String uuid) {
        return bleUtils.getCharacteristic(uuid);
    }


    public void toReWriterByteByWhile() {
        bleUtils.toReWriterByteByWhile();
    }


    /**
     * Handed out by onBind so clients in the same process get the service object directly.
     */
    public class BleBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }


    public void clearAllNoUpdateData() {
        bleUtils.clearAllNoUpdateData();
    }

    public boolean isBleEnabled() {

        return bleUtils.mBluetoothAdapter.isEnabled();
    }

    /**
     * Turns the adapter on or off directly. The resulting state changes come back through
     * updateBleState.
     */
    public void setBleEnabled(boolean enabled) {
        if (enabled) {
            bleUtils.mBluetoothAdapter.enable();
        } else {
            bleUtils.mBluetoothAdapter.disable();
        }
    }

    public boolean isBleDiscoverServices() {
        return bleUtils.isBleDiscoverServices;
    }

    public boolean isBleOpen() {
        return bleUtils.isBleOpen;
    }

    public boolean isBleStateConn() {
        return bleUtils.isBleStateConn;
    }

    public void dissConnectDevice() {
        bleUtils.dissConnectDevice();
    }

    /**
     * Recorded locally so START_RING_BY_FIND stays silent in camera mode, and passed on to
     * bleUtils.
     */
    public void setCameraActivity(boolean type) {
        Log.w("ARZE", "arze---------->setCameraActivity" + type);
        isCameraType = type;
        bleUtils.setCameraActivity(type);
    }

    /**
     * Looks up TelephonyManager's getITelephony by reflection and invokes it. If the lookup fails,
     * the null Method makes invoke throw, which the second catch absorbs, and null is returned.
     */
    private static ITelephony getITelephony(Context context) {

        TelephonyManager mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        Class<TelephonyManager> c = TelephonyManager.class;
        Method getITelephonyMethod = null;
        ITelephony iTelephony = null;
        try {
            getITelephonyMethod = c.getDeclaredMethod("getITelephony");
            getITelephonyMethod.setAccessible(true); // 私有化函数也能使用的关键所在
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        try {
            iTelephony = (ITelephony) getITelephonyMethod.invoke(mTelephonyManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iTelephony;
    }

    private void makeCall(String number) {
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("tel://" + number));
        startActivity(intent);
    }

    /**
     * Registers for device- and app-originated actions, covering notification events, end-call,
     * find-device, OTA steps, MCU alarms and authorization results.
     */
    private void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("EVENT_NOTIFLY_ACTION");
        intentFilter.addAction("EVENT_NOTIFLY_ACTION_REMOVED");
        intentFilter.addAction("NOTIFICATION_CHANGEED_REMOVED");
        intentFilter.addAction("END_CALL_ACTION");
        intentFilter.addAction("BLE_FIND_DEVICE_ACTION");
        intentFilter.addAction("BLE_OTA_BIN_DOWN_SUCCEE_ACTION");
        intentFilter.addAction("BLE_MCU_ALARM_EVENT_ACTION");
        intentFilter.addAction("AUTHORIZATION_SUCCESS");

        // 判断ota勿扰更新
        intentFilter.addAction("BLE_OTA_CAN_UPDATE_WURAO");

        receiver = new BleServiceReceiver();
        // only senders holding the app's signature permission (the app itself) reach it
        registerReceiver(receiver, intentFilter, "com.prireto.p0063.permission.WATCH_EVENT", null);
    }

    private void unRegisterReceiver() {
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    /**
     * Turns the registered broadcasts into bleUtils commands or bleHandler messages.
     */
    private class BleServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            L.i("BleService bleService action " + action);
            if ("EVENT_NOTIFLY_ACTION".equals(action)) {
                bleUtils.toNotifly(SimpleBleUtils.NotiflyEnum.EVENT, false);
            } else if ("EVENT_NOTIFLY_ACTION_REMOVED".equals(action)) {
                bleUtils.toNotifly(SimpleBleUtils.NotiflyEnum.EVENT, true);
            } else if ("NOTIFICATION_CHANGEED_REMOVED".equals(action)) {
            } else if ("END_CALL_ACTION".equals(action)) {
                // The device is always told the call alert ended; the call itself is ended through
                // TelecomManager only if it was not answered.
                bleUtils.toNotifly(SimpleBleUtils.NotiflyEnum.CALL, true);
                if (!takePhone) {
                    ((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).endCall();
                }
            } else if ("BLE_FIND_DEVICE_ACTION".equals(action)) {

                // Ringing for find-device runs through bleHandler, so the camera-mode check in
                // START_RING_BY_FIND applies.
                if (UserDefaults.getUserDefault().isFindNotifly()) {
                    bleHandler.sendEmptyMessage(START_RING_BY_FIND);
                }
            } else if ("AUTHORIZATION_SUCCESS".equals(action)) {
                // Outside OTA, successful authorization requests version and battery, then posts
                // SEND_SET at once to push the stored settings.
                if (!otaType) {
                    bleUtils.getFWversionAndFWPower();
                    bleHandler.sendEmptyMessageDelayed(SEND_SET, 0);
                    // On C003 or C002 devices, call notifications are switched on in UserDefaults
                    // after every authorization.
                    if (Devices.isC003() || Devices.isC002()) {
                        UserDefaults.getUserDefault().setCallNotifly(true);
                    }
                } else {
                    L.e("------------>正在Ota返回");
                    Intent it = new Intent(StaticSouce.NOTIFICATION_SEND);
                    it.putExtra(StaticSouce.NOTIFICATION_SEND, "SimpleBleUtils----------不在OTA模式");
                    sendBroadcast(it);
                    // In OTA mode the quiet-hours filter is sent first, and updateDataWURAO
                    // records that its confirmation is awaited; otaType is true here, so the flag
                    // is always set to true.
                    bleUtils.setEventFilterType(23, 0, 6, 0, 2);
                    updateDataType = false;
                    if (otaType) {
                        updateDataWURAO = true;
                    } else {
                        updateDataWURAO = false;
                    }
                }
            } else if ("BLE_OTA_CAN_UPDATE_WURAO".equals(action)) {
                // The OTA start command is sent only while otaType is still set, which pairs this
                // broadcast with the quiet-hours write above.
                if (otaType) {
                    Intent it = new Intent(StaticSouce.NOTIFICATION_SEND);
                    it.putExtra(StaticSouce.NOTIFICATION_SEND, "SimpleBleUtils----------正在OTA模式，收到勿扰返回");
                    sendBroadcast(it);
                    L.e("------------>正在OTA模式，收到勿扰返回");
                    bleUtils.setEventStartOTA();
                    updateDataWURAO = false;
                }
            } else if ("BLE_OTA_BIN_DOWN_SUCCEE_ACTION".equals(action)) {


            } else if ("BLE_MCU_ALARM_EVENT_ACTION".equals(action)) {
                bleHandler.sendEmptyMessage(MCU_ALARM_EVENT);
            }
        }
    }

    public String getDevice_UUID() {
        return device_UUID;
    }

    public String getFwVersion() {
        return FW_Version;
    }

    public int getBlePower() {
        return blePower;
    }


    public void findDevice() {
        bleUtils.findTheWatch();
    }

    public void toUpdateAllData() {
        updateDataType = true;
        bleUtils.toUpdateAllDataStep1();
    }

    /**
     * Devices.isShowNew picks the protocol: newer devices use stopShowTiMing with index 0, older
     * ones toStopWatchTimeMode.
     */
    public void toStopWatchTime() {
        /**
         *
         暂停手表时间模式
         */
        Log.w("ARZE", "run------------------->toStopWatchTime" );
        L.i("SimpleBleUtils", "暂停手表时间模式 --");
        if (Devices.isShowNew()) {
           bleUtils.stopShowTiMing(0, true);
        } else {
            bleUtils.toStopWatchTimeMode(true);
        }
    }

    public void toOutStopWatchTime() {
        /**
         * 退出手表时间模式暂停模式
         */
        L.i("SimpleBleUtils", "退出暂停手表时间模式 --");
        L.i("BleService toOutStopWatchTime");
        if (Devices.isShowNew()) {
            bleUtils.stopShowTiMing(0, false);
        } else {
            bleUtils.toStopWatchTimeMode(false);
        }
    }

    /**
     * 更新手表时间
     */
    public void toUpdateWatchTime(byte hour, byte min, byte second) {
        L.i("SimpleBleUtils", "更新手表时间--");
        bleUtils.toUpdateWatchTime(hour, min, second);
    }

    /**
     * 更新手表时间
     */
    public void toUpdateWatchTime(int hour, int min, int second) {
        L.i("SimpleBleUtils", "更新手表时间--");
        if (Devices.isShowNew()) {
            int sumSecord = hour * 60 * 60 + min * 60 + second;
            bleUtils.currentPointPosition(1, sumSecord);
        } else {
            Log.w("ARZE1", "run----------------->" + hour+"or"+min+"or"+second );
            bleUtils.toUpdateWatchTime((byte) hour, (byte) min, (byte) second);
        }
    }

    public void toAuthorization() {
        L.i("BleService", "-------->强制授权 ");
    }

    public void toSendOTA() {
        L.e("BleService", "APP告诉MCU准备OTA --");
    }

    /**
     * 更新手表世界时间
     *
     * @param date
     */
    public void toUpdateWorldTime(Date date) {

        if (Devices.isShowNew()) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DATE);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int min = calendar.get(Calendar.MINUTE);
            int sec = calendar.get(Calendar.SECOND);
            bleUtils.currentTime(year, month, day, hour, min, sec);

        } else {
            bleUtils.toUpdateWorldTime(date);
        }

    }

    /**
     * 设置运动模式
     *
     * @param isSport
     */
    public void toSetSportMode(boolean isSport) {
        bleUtils.toSetSportMode(isSport);
    }

    public void setSitToWatch(boolean isSit, int sitTarget) {
        bleUtils.setSitToWatch(isSit, sitTarget);
    }

    public void setPhoneLostType(boolean lostType) {
        bleUtils.setPhoneLostType(lostType);
    }

    public void setAlarmEventToWatch(AlarmEventPlan.AlarmEventBean eventBean, int index) {
        bleUtils.setAlarmEventToWatch(eventBean, index);
    }


    public void toClearAllData() {
        bleUtils.toClearAllData();
    }

    public void toClearSportDate() {
        L.i("------>清除运动完成度");
        bleUtils.toClearSportDate();
    }

    public void toSetNot_disturb_Mode(int startHours, int startminute, int endHours, int endminute, int sitType) {
        bleUtils.setEventFilterType(startHours, startminute, endHours, endminute, sitType);
    }

    /**
     * Raises media volume to half of max plus 3 when it is below half, so with a max of 15 the
     * threshold is 7 and volume is set to 10. It then optionally vibrates 5 s and plays the
     * default alarm sound for 5 s.
     */
    private void toPlayRingTong(boolean withVibration) {

        if (!isPlayRing) {

            AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            int current = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            int unit = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2;
            L.i("BleService current " + current);

            if (current < unit) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, unit + 3, 0);
            }

            if (withVibration) {
                VibratorUtil.Vibrate(this, 5000L);
            }
            
            // isPlayRing is set only after start() succeeds. On an exception the flag stays false
            // and no STOP_RING is scheduled, so the next request tries again.
            if (!isPlayRing) {
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                mediaPlayer = new MediaPlayer();
                mediaPlayer.reset();
                try {

                    mediaPlayer.setDataSource(this, uri);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    isPlayRing = true;
                    bleHandler.sendEmptyMessageDelayed(STOP_RING, 5000);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Built without an explicit Looper, so it runs on the looper of the creating thread. Every
     * message returns true, and unknown codes are ignored.
     */
    public Handler bleHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case GET_DATA:
                    L.i("BleService toUpdateAllDataByFirstIndex");
                    bleUtils.toUpdateAllDataByFirstIndex();
                    break;
                case GET_POWER:
                    L.i("BleService toQueryPower");
                    break;
                // Stops and releases the player and clears isPlayRing so a later find, lost or
                // alarm event can ring again.
                case STOP_RING:
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                        }
                    }
                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                    }
                    isPlayRing = false;
                    break;
                case START_RING_BY_FIND:
                    // 拍照模式下不响铃
                    if (!isCameraType) {
                        toPlayRingTong(false);
                    }
                    break;
                // Rings only if the link is still down when the delayed message arrives.
                case START_RING_BY_LOST:
                    if (!bleUtils.isBleStateConn) {
                        toPlayRingTong(false);
                    }
                    break;
                case GET_VERSION:
                    L.i("BleService getFWversion");
                    break;
                case SET_OTA:

                    sendBroadcast(new Intent("BLE_OTA_RESTART_BLE_SUCCEE"));
                    break;
                case BLE_RE_CONN:
                    L.e("BleService", "正在重连……");

                    Intent it = new Intent(StaticSouce.NOTIFICATION_SEND1);
                    it.putExtra(StaticSouce.NOTIFICATION_SEND1, "SimpleBleUtils----------正在重连 ");
                    sendBroadcast(it);

                    // The delayed retry connects only when the link is fully down and Bluetooth is
                    // on; a direct connect failure falls back to toConnAuto.
                    if (!bleUtils.isBleDiscoverServices && !bleUtils.isBleStateConn && bleUtils.isBleOpen) {
                        boolean conn = bleUtils.toConn(device_UUID);

                        if (!conn) {
                            UserDefaults.getUserDefault().setCoingType(1);
                            bleUtils.toConnAuto(device_UUID);
                        }
                    }
                    break;
                case BLE_RE_OPEN:
                    setBleEnabled(true);
                    break;
                case SEND_SET:
                    // Settings are pushed only with discovered services. With filtering on, the
                    // sit reminder target is sent as 0 instead of the stored value.
                    if (isBleDiscoverServices()) {
                        L.i("SEND_SET", "bleUtils");
                        bleUtils.setNotifly();
                        bleUtils.setEventFilterType(23, 0, 6, 0, 2);
                        toSetSportMode(UserDefaults.getUserDefault().getSportType());
                        bleUtils.sendObjective(UserDefaults.getUserDefault().getStepTarget());
                        if (UserDefaults.getUserDefault().getIsFilterNotifly()) {
                            setSitToWatch(UserDefaults.getUserDefault().getSitType(), 0);
                        } else {
                            setSitToWatch(UserDefaults.getUserDefault().getSitType(), UserDefaults.getUserDefault().getSitTarget());
                        }

                    }
                    break;
                case GET_SN_CODE:
                    bleUtils.toReadInCode();
                    break;
                case SEND_CALL_MISS:
                    bleUtils.toNotifly(SimpleBleUtils.NotiflyEnum.CALL_MISS, false);
                    break;
                case SEND_CALL_READ:
                    bleUtils.toNotifly(SimpleBleUtils.NotiflyEnum.CALL, true);
                    break;
                case MCU_ALARM_EVENT:
                    toPlayRingTong(true);
                    break;
            }
            return true;
        }
    });

    /**
     * 是否已开启本应用的通知监听
     *
     * @return
     */
    private boolean isNotiflyEnabled() {
        String pkgName = getPackageName();
        String flat = Settings.Secure.getString(getContentResolver(),
                ENABLED_NOTIFICATION_LISTENERS);
        if (!TextUtils.isEmpty(flat)) {
            if (flat.indexOf(pkgName) >= 0) {
                return true;
            }
        }
        return false;
    }


    /**
     * Null listeners are ignored. Duplicates are kept, and each copy is called on every state
     * change.
     */
    public void addBleCallBack(BleCallBack bleCallBack) {
        if (bleCallBack != null) {
            bleCallBackList.add(bleCallBack);
        }
    }

    public void removeBleCallBack(BleCallBack bleCallBack) {
        if (bleCallBack != null) {
            bleCallBackList.remove(bleCallBack);
        }
    }

    /**
     * Moves the current hour and minute onto the start date's day, then tests them against the
     * window. With start before end, 08:00 to 12:00 includes 10:30. Otherwise the window wraps,
     * and times after start or before end pass.
     */
    private boolean isInFilterDate() {

        boolean isFilter = false;
        try {
            Date date = new Date();
            Date startDate = UserDefaults.getUserDefault().getFilterStartDate();
            Date endDate = UserDefaults.getUserDefault().getFilterEndDate();

            Calendar c = Calendar.getInstance();
            Calendar c1 = Calendar.getInstance();
            c.setTime(startDate);
            c1.setTime(date);
            c.set(Calendar.HOUR_OF_DAY, c1.get(Calendar.HOUR_OF_DAY));
            c.set(Calendar.MINUTE, c1.get(Calendar.MINUTE));
            date = c.getTime();

            if (startDate.before(endDate)) {
                if (date.after(startDate) && date.before(endDate)) {
                    isFilter = true;
                } else {
                    isFilter = false;
                }
            } else {
                if (date.after(startDate) || date.before(endDate)) {
                    isFilter = true;
                } else {
                    isFilter = false;
                }
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }


        return isFilter;
    }

    /**
     * Renders bytes as unsigned decimals, each followed by a space. For example {1, -1} gives "1
     * 255 ", and an empty array gives "".
     */
    private String getDataString(byte[] data) {

        String str = "";
        if (data.length > 0) {
            StringBuilder stringBuilder = new StringBuilder("");
            for (int i = 0; i < data.length; i++) {
                stringBuilder.append(getIntValue(data[i]));
                stringBuilder.append(" ");
            }
            str = stringBuilder.toString();
        }


        return str;
    }

    /**
     * Reads a two-digit decimal as packed BCD: 45 becomes 4*16 + 5 = 69, which is 0x45.
     */
    private int getHex(int instr) {
        return (instr / 10) * 16 + instr % 10;
    }

    /**
     * Converts a signed byte to 0–255: negatives become 256 + value, so -1 gives 255 and -128
     * gives 128.
     */
    private int getIntValue(byte buffer) {
        int in = buffer;
        if (in < 0) {
            int poor = Math.abs(in);
            int count = 128;
            in = count - poor + count;
        }
        return in;
    }

    @SuppressWarnings("unused")
    private void saveToFile(String sring) {

        String fileAndPath = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + File.separator + "data.txt";

        File file = new File(fileAndPath);
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            StringBuilder sb = new StringBuilder(String.valueOf(sring)).append("\n");
            FileWriter fw = new FileWriter(file, true);
            fw.write(sb.toString());
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * 获取紫外线的值
     */
    public void getUVValue() {
        L.i("BleService------>请求获取紫外线的值");
        bleUtils.getUVValue();
    }

    public void getTadayNumber() {
        L.i("BleService------>请求当天总步数");
        bleUtils.getTadayNumber();
    }

    /**
     * Subscribes mPhoneStateListener to call-state changes, which is how takePhone learns that a
     * call was answered.
     */
    public void register() {
        TelephonyManager phoneManager = (TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE);

        phoneManager.listen(mPhoneStateListener,
                PhoneStateListener.LISTEN_CALL_STATE);
        Log.w("ARZE999", "register" );
    }


    /**
     * Only OFFHOOK changes state, setting takePhone. IDLE and ringing leave it as it was, so the
     * next forwarded incoming call resets it.
     */
    private class MyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    takePhone = true;
                    Log.w("ARZE999", "takePhone"+takePhone );
                    break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }
}
