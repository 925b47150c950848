/*
 * Drives a watch over Bluetooth LE GATT. It builds command frames that start with 0x24, hold their
 * own length minus three in byte 1, and end with a checksum, and toWrite routes each frame by byte
 * 2 to one of the two characteristics of the main service. Notifications are dispatched on byte 3
 * (command) and byte 4 (sub-command) and turned into Intent broadcasts, and many are answered with
 * a success or failure frame once their checksum is checked. Acknowledgements from the watch pop
 * the head of the inherited characteristicWriteQueue and release the next queued write. The class
 * also runs a paged download of step records: it asks for a count, requests packets one index at a
 * time under a resend timer, rebuilds each record's time backwards from the download start, then
 * stores the records and asks the watch to clear them.
 */
package com.tallerix.w05.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tallerix.w05.bean.WatchBean;
import com.tallerix.w05.data.UvEntity;
import com.tallerix.w05.utils.Devices;
import com.tallerix.w05.utils.L;
import com.tallerix.w05.utils.MCUTimeUtil;
import com.tallerix.w05.utils.OutTimerUtil;
import com.tallerix.w05.utils.SimpleDateUtils;
import com.tallerix.w05.utils.UpdateStatusUtil;
import com.tallerix.zs.BleService;
import com.tallerix.zs.SportActivity;
import com.prireto.w07.p0063.db.AlarmEventPlan;
import com.prireto.w07.p0063.db.DBUtils;
import com.prireto.w07.p0063.db.StaticSouce;
import com.prireto.w07.p0063.db.UserDefaults;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Builds on BleUtils and uses its mBluetoothGatt, characteristicWriteQueue, write helpers and
 * shared flags such as isNewVersions and BLE_TO_EQUALS_TIME. Each instance is bound to the single
 * Context it receives, and every broadcast goes through that Context.
 */
public class SimpleBleUtils extends BleUtils{
    /**
     * Used for every sendBroadcast and to build the DBUtils and AlarmEventPlan helpers, so it has
     * to stay valid for as long as this object receives notifications.
     */
    private Context selfContext;

    private BluetoothGattServer clientGattServer;
    private BluetoothGattService mainService;

    /**
     * Service that holds both the command characteristic and the data characteristic. initBle
     * looks it up, and every write path depends on it.
     */
    private final String MAIN_SERVICE = "0000a800-0000-1000-8000-00805f9b34fb";
    /**
     * Carries download packets in notifications. Outgoing frames whose byte 2 is 3 are written
     * here as well.
     */
    private final String WRITE_DATA = "0000a803-0000-1000-8000-00805f9b34fb";
    /**
     * Command and reply channel. Most outgoing frames (byte 2 equal to 2, 5, 6, 7 or 10) are
     * written here, and its notifications go through the large command switch.
     */
    public static final String WRITE_CODE = "0000a802-0000-1000-8000-00805f9b34fb";
    /**
     * UUID 0x2902 is the standard Client Characteristic Configuration descriptor. Writing it is
     * how notifications get enabled on a characteristic.
     */
    public static final String NOTIFLY_DD = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * The standard Bluetooth characteristics Firmware Revision String (0x2A26) and Battery Level
     * (0x2A19).
     */
    private final String FW_CC = "00002a26-0000-1000-8000-00805f9b34fb";
    private final String POWER_CC = "00002a19-0000-1000-8000-00805f9b34fb";

    /**
     * The standard Device Information (0x180A) and Battery (0x180F) services.
     */
    public static final String FW_Service = "0000180a-0000-1000-8000-00805f9b34fb";
    public static final String POWER_SERVICE = "0000180f-0000-1000-8000-00805f9b34fb";
    
    /**
     * MCU_OTA holds the same UUID string as WRITE_CODE, so both names refer to the same
     * characteristic.
     */
    public static final String MCU_OTA = "0000a802-0000-1000-8000-00805f9b34fb";
    public static final String BLE_OTA = "0000a804-0000-1000-8000-00805f9b34fb";

    /**
     * Acknowledgement frame. Its checksum is 0x01 + 0xaa = 0xab over bytes 3 and 4. It has the
     * same shape as the watch's own success reply, which the code reads as command 1 with
     * sub-command 0xaa.
     */
    public static final byte[] SUCCEE_BYTES = {0x24, 0x03, 0x02, 0x01, (byte)0xaa, (byte)0xab};

    /**
     * Negative acknowledgement. Its checksum is 0x01 + 0x55 = 0x56, which follows the same rule as
     * SUCCEE_BYTES.
     */
    public static final byte[] FAIL_BYTES = {0x24, 0x03, 0x02, 0x01, 0x55, 0x56};

    private final int GET_DATA = 127;

    /**
     * Records gathered during one download. The list is cleared when a download starts, when it
     * fails and after it is saved. The copy-on-write list lets the save thread iterate over it
     * while notifications may still arrive.
     */
    private CopyOnWriteArrayList<WatchBean> updateList = new CopyOnWriteArrayList<WatchBean>();

    /**
     * At most one pending packet timeout. toNewFailTask cancels any previous timer before
     * scheduling a new one, and dataNextOrOver drops the timer when the last packet arrives.
     */
    private Timer failTimer;

    /**
     * Download bookkeeping. emptyBagCount sums the slot counts reported by empty packets, and
     * emptyBagIdxCount counts the empty packets themselves. getDataIndex is the packet index
     * expected next and allCount the number of packets the watch announced. first_bag_num is the
     * number of filled slots in packet 0 (8 when all are filled). The three targets are copied
     * from UserDefaults into every record.
     */
    private int emptyBagCount, stepTarget , sitTarget , sleepTarget, getDataIndex, allCount, emptyBagIdxCount = 0, first_bag_num = 0;

    /**
     * Becomes true once the current timeout has fired and resent the pending write. Every packet
     * that advances the download sets it back to false, which allows one resend per wait.
     */
    private boolean isReSend;

    /**
     * Time in milliseconds to wait for each requested packet before resending or giving up.
     */
    private final int FAIL_TIME = 5000;
    
    /**
     * Counts resends across the whole download. It is reset only when a download starts or
     * finishes.
     */
    private int reSendIndex;
    /**
     * Static, so it is shared by all instances. Authorization replies set it (sub-command 19 true,
     * 20 false), and it gates the watch-button events of command 19.
     */
    public static boolean IsAuthorized =false;
    /**
     * Index of the last accepted data packet, with -1 meaning none. A repeated notification
     * carrying the same index is ignored. The field returns to -1 on a new count reply, on a bad
     * packet checksum and after the watch data is cleared, so the next packet is not taken for a
     * duplicate.
     */
    private int lastPacketIndex=-1;

    /**
     * Time assigned to the previous record while a packet is being unpacked.
     */
    private Date lastDateTime = null ;

    private byte[] dataLenght = {};
    private byte[] changetheTime = {0x24, 0x03, 0x02, 0x06, 0x01, 0x00};

    public SimpleBleUtils(Context context, BleUtilsCallBack callBack) {
        super(context, callBack);
        selfContext = context;
    }

    /**
     * Requires mBluetoothGatt to have discovered its services, because the main service is looked
     * up here. Returns true only when notifications were enabled on both characteristics.
     */
    public boolean initBle(){
        mainService = mBluetoothGatt.getService(UUID.fromString(MAIN_SERVICE));
        return toListener();
    }

    /**
     * Both subscriptions are attempted even when the first one fails, and the result is true only
     * if both succeed.
     */
    public boolean toListener(){
        boolean result1 = setNotification(mainService, WRITE_CODE, NOTIFLY_DD, true);
        boolean result2 = setNotification(mainService, WRITE_DATA, NOTIFLY_DD, true);
        L.i("SimpleBleUtils result1 " + result1 + "SimpleBleUtils result2 " + result2);
        return result1 && result2;
    }

    /**
     * Frame with 7 bytes, so byte 1 is 4. The checksum over bytes 3 to 5 is 0x0c + 0x01 + 0x01 =
     * 0x0e.
     */
    public void getFWversionAndFWPower(){
        L.i("getFWversionAndFWPower", "---->APP请求版本号和电池电量");
        byte[] bytes = new byte[7];
        bytes[0] = 0x24;
        bytes[1] = (byte) (bytes.length - 3);
        bytes[2] = 0x02;
        bytes[3] = 0x0c;
        bytes[4] = 0x01;
        bytes[5] = 0x01;
        byte bytesFlag = getBytesFlag(bytes);
        bytes[bytes.length - 1] = bytesFlag;
        toWrite(bytes) ;
    }

    /**
     * Write completions are ignored here. The write queue is advanced by the watch's replies in
     * characteristicValueChanged, which pop characteristicWriteQueue.
     */
    @Override
    protected void onBleCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    /**
     * Entry point for every notification. Frames on WRITE_CODE are commands or replies and frames
     * on WRITE_DATA are download packets. Any other characteristic is ignored.
     */
    public void characteristicValueChanged(BluetoothGattCharacteristic charact) {
        String uuId = charact.getUuid().toString();
        byte[] bytes = charact.getValue();
        if(WRITE_CODE.equals(uuId)){
            // A frame of three bytes or fewer has no command byte at index 3, so the only action
            // is to release the next queued write.
            if (bytes.length <= 3) {
                L.i("WRITE_CODE", "bytes.length <= 3");
                toWriteByteByWhileNext();
                return;
            }
            // The checksum is computed before the switch because the serial-number case reassigns
            // bytes to a slice. It is compared with the frame's last byte after the switch.
            byte expectedFlag = getBytesFlag(bytes);
            int notiStyle = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3);
            int modleStyle = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4);
            switch (notiStyle) {
                // Command 1 is the watch's acknowledgement of an app command. Sub-command 0xaa
                // means success and 0x55 means failure.
                case 1:
                    switch (modleStyle) {
                        case 0xaa:
                            L.i("SimpleBleUtils 写入成功------>所有的 成功收到命令");
                            // On success the head of the queue is the command that was confirmed,
                            // so it is removed before the next write is started.
                            if(characteristicWriteQueue.size() > 0){
                                characteristicWriteQueue.remove() ;
                            }

                            if(BleService.updateDataWURAO == true){
                                Intent endIntent = new Intent("BLE_OTA_CAN_UPDATE_WURAO");
                                selfContext.sendBroadcast(endIntent);
                            }
                            {
                                Intent intent = new Intent(StaticSouce.NOTIFICATION_SEND);
                                String s = "SimpleBleUtils写入成功------>所有的 成功收到命令";
                                intent.putExtra(StaticSouce.NOTIFICATION_SEND, s);
                                selfContext.sendBroadcast(intent);
                            }


                            toWriteByteByWhileNext();
                            return;
                        // On failure the head of the queue is left in place, and only
                        // toWriteByteByWhileNext is called.
                        case 0x55:

                            L.i("");
                            toWriteByteByWhileNext();

                            return;
                        default:
                            break;
                    }
                    break;
                case 6:
                    switch (modleStyle) {
                        // Reply to the count request sent by toUpdateAllDataStep1. Bytes 5 and 6
                        // hold the number of packets the watch has stored.
                        case 0x12:

                            OutTimerUtil.stopOutTimer();
                            byte[] bytess = charact.getValue() ;
                            L.i("ARZE13","run------------>bytes1:        "+(bytess[0]&0xff)+""+(bytess[1]&0xff)+""+(bytess[2]&0xff)+""+(bytess[3]&0xff)+""+(bytess[4]&0xff)+""+(bytess[5]&0xff)+" , "+(bytess[6]&0xff)+""+(bytess[7]&0xff));

                            // Little-endian count. For bytes 5 = 0x20 and 6 = 0x01 the result is
                            // (1 << 8) + 0x20 = 288.
                            int allCount1 = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 5);
                            int allCount2 = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 6);
                            allCount = (allCount2<<8)+allCount1;
                            L.i("数据--返回运动数据个数---------------"+" allCount "+allCount);
                            {
                                Intent intent = new Intent(StaticSouce.DATA_SEND);
                                intent.putExtra(StaticSouce.DATA_SEND, "SimpleBleUtils---返回运动数据个数: " + allCount);
                                selfContext.sendBroadcast(intent);
                            }
                            L.i("ARZE8","run------------>allCount:      "+allCount);
                            // A new download starts, so a packet index seen earlier must not be
                            // taken for a duplicate.
                            lastPacketIndex = -1 ;
                            if(characteristicWriteQueue.size() > 0){
                                characteristicWriteQueue.remove() ;
                            }

                            // With 16 or more packets the download does not start yet. The step-2
                            // frame is sent and isBigData is set, and the transfer starts later
                            // from the command 13 branch once the connection interval has been
                            // changed and UpdateStatusUtil reports ready.
                            if(allCount >= 16){
                                OutTimerUtil.startOutTimer();
                                UpdateStatusUtil.clean();
                                toUpdateAllDataStep2();
                                isBigData = true ;
                                L.i("ARZE8","run------------>allCount >= 16");
                                return ;
                            }

                            // A small download starts at once. With a count of zero,
                            // toStartGetData broadcasts BLE_UPLOAD_FAIL_ACTION and
                            // SportActivity.canUpdateLoad is set back to true.
                            if(allCount > 0) {
                                Intent startDataIntent = new Intent("BLE_START_DATA");
                                selfContext.sendBroadcast(startDataIntent);
                            }else{
                                SportActivity.canUpdateLoad = true ;
                            }

                            toStartGetData() ;
                            return;
                        default:
                            break;
                    }
                break;
                // Command 13 confirms a connection-interval change. setIntervalType then sends a
                // 0x1D frame, and a large download waiting on isBigData may start here.
                case 13:
                    L.v("修改连接间隔成功",BleService.updateDataType+"");
                    setIntervalType();
                    {
                        Intent intent = new Intent(StaticSouce.NOTIFICATION_SEND);
                        String s = "SimpleBleUtils----------修改连接间隔成功";
                        intent.putExtra(StaticSouce.NOTIFICATION_SEND, s);
                        selfContext.sendBroadcast(intent);
                    }

                    // A waiting large download resumes only while BleService.updateDataType is set
                    // and UpdateStatusUtil reports a connection. Otherwise the branch returns
                    // without sending the acknowledgement frame.
                    if(BleService.updateDataType == true){
                        if(!UpdateStatusUtil.isConnect()){
                            return ;
                        }

                        if(isBigData){
                            OutTimerUtil.stopOutTimer();
                            UpdateStatusUtil.setTimeChange(true);
                            isBigData = false ;
                            // The inherited BLE_TO_EQUALS_TIME is 200 during a large transfer and
                            // is set back to 800 when a download finishes or fails.
                            BLE_TO_EQUALS_TIME = 200 ;

                            if(UpdateStatusUtil.isReady()){
                                Intent intent = new Intent("BLE_UPDATE_SPORT");
                                selfContext.sendBroadcast(intent);
                                toUpdateAllDataByFirstIndex();
                                L.i("ARZE8","run------------>isReady");
                            }
                            L.i("ARZE8","");
                        }
                    }

                    // isNewVersions is set by the command 28 reply.
                    if(isNewVersions){
                        Intent sendBleDisover = new Intent("BLE_OTA_RESTART_BLE_SUCCEE") ;
                        selfContext.sendBroadcast(sendBleDisover);
                    }
                    break;
                case 21:
                    // the inner switch tests the sub-type byte: 1 is the first part, 2 the second
                    switch (modleStyle) {
                        case 1:
                            // Arrays.copyOfRange pads with zeros when the frame is shorter than
                            // the requested range. new String decodes with the platform default
                            // charset.
                            bytes = Arrays.copyOfRange(bytes, 5, 19);
                            startSNCode = new String(bytes);
                            // Reading the serial number takes two round trips. The first part (14
                            // bytes from offset 5) triggers the request for the second part (6
                            // bytes from offset 5).
                            toReadInCode(ReadCodeType.SECOND);
                            break;
                        case 2:
                            bytes = Arrays.copyOfRange(bytes, 5, 11);
                            endSNCode = new String(bytes);
                            break;
                        default:
                            break;
                    }
                    L.i("SimpleBleUtils startSNCode " + startSNCode + " endSNCode " + endSNCode);
                    // SnCode is set only after both parts have arrived. Because this case returns,
                    // no acknowledgement frame is sent for it.
                    if (startSNCode != null && endSNCode != null) {
                        SnCode = startSNCode + endSNCode;
                    }
                    return;
                case 19:
                    // Watch-button events are dropped until authorization has succeeded.
                    if (!IsAuthorized){
                        return ;
                    }
                    switch (modleStyle){
                        case 3:
                            Intent endIntent = new Intent("END_CALL_ACTION");
                            selfContext.sendBroadcast(endIntent);
                            break;
                        case 1:
                            Intent findIntent = new Intent("BLE_FIND_DEVICE_ACTION");
                            selfContext.sendBroadcast(findIntent);
                            break;
                        case 2:
                            Intent photoIntent = new Intent("TAKE_PHOTO_ACTION");
                            selfContext.sendBroadcast(photoIntent);
                            // The photo event returns, so unlike the end-call and find-device
                            // events it gets no acknowledgement frame.
                            return;
                    }
                    break;
                case 25:
                    switch (modleStyle) {
                        case 1:
                            // Sub-command 1 confirms an alarm write, so the head of the queue is
                            // removed and the next write is released.
                            if (characteristicWriteQueue.size() > 0) {
                                characteristicWriteQueue.remove();
                            }
                            toWriteByteByWhileNext();
                            return;
                        case 2: {
                            if (characteristicWriteQueue.size() > 0) {
                                characteristicWriteQueue.remove();
                            }
                            AlarmEventPlan alarmEventPlan = new AlarmEventPlan(selfContext);
                            // The alarm reply carries hour, minute, repeat mask, repeat flag, a
                            // 1-based alarm slot and an on/off flag in bytes 5 to 10.
                            int hour = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 5);
                            int min = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 6);
                            int repeatTime = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 7);
                            boolean isRepeat = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 8) == 1 ? true : false;
                            int alarmIndex = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 9);
                            boolean isOpen = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 10) == 1 ? true : false;
                            // The time is stored in minutes and the slot is made 0-based. Hour 7
                            // and minute 30 in slot 1 are stored at list index 0 with time 450.
                            alarmEventPlan.updateAlarmEventPlan(alarmIndex - 1, new AlarmEventPlan.AlarmEventBean(hour * 60 + min, isOpen, isRepeat, repeatTime));
                            Intent alarmIntent = new Intent("BLE_ALARM_EVENT_UPDATE_ACTION");
                            selfContext.sendBroadcast(alarmIntent);
                            // Reading all alarms is a chain. toReadAlarmSet(alarmIndex) asks for
                            // 1-based slot alarmIndex + 1, so the reply for slot 1 requests slot
                            // 2, and the chain stops when the reported slot equals the size of the
                            // alarm list.
                            if (alarmIndex < alarmEventPlan.getAlarmEventList().size()) {
                                toReadAlarmSet(alarmIndex);
                            }
                            return;
                        }
                        default:
                            return;
                    }
				case 41:
                    switch (modleStyle) {
                        case 1: {
                            Intent alarmIntent = new Intent("BLE_MCU_ALARM_EVENT_ACTION");
                            selfContext.sendBroadcast(alarmIntent);
                            return;
                        }

                        default:
                            break;
                    }
                    break;

                // Command 0x0a chooses its action by byte 5 instead of byte 4.
                case 0x0a:
                    switch (charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 5)){
                    	case 19:
                    		{
	                            Intent authorization = new Intent("AUTHORIZATION_SUCCESS");
	                            selfContext.sendBroadcast(authorization);
	                            // Setting the static flag here is what lets command 19 events
	                            // through.
	                            IsAuthorized =true ;
	                            L.i("ARZE10" , "");
	                            L.v("","");
	                            if(characteristicWriteQueue.size() > 0){
	                                characteristicWriteQueue.remove() ;
	                            }
	                            
	                            {
	            					Intent intent = new Intent(StaticSouce.NOTIFICATION_SEND);
	                      			String s = "SimpleBleUtils----------授权成功 ";
	            					intent.putExtra(StaticSouce.NOTIFICATION_SEND, s);
	            					selfContext.sendBroadcast(intent);
	                            }
	                            break;
                    		}
                        case 20:
	                        {
	                            Intent authorization = new Intent("AUTHORIZATION_FAILURE");
	                            selfContext.sendBroadcast(authorization);
	                            IsAuthorized =false ;
	                            L.v("","");
	                            
	                            // super.dissConnectDevice is called directly, so the override in
	                            // this class and its disconnect command frame are not used on this
	                            // path. The 500 ms sleep blocks the thread that delivers the
	                            // notification.
	                            try{
	                            	Thread.sleep(500);
	                            	super.dissConnectDevice();
								} catch (Exception e) {
									e.printStackTrace();
								}
	                            
	                            {
	            					Intent intent = new Intent(StaticSouce.NOTIFICATION_SEND);
	                      			String s = "SimpleBleUtils----------授权失败";
	            					intent.putExtra(StaticSouce.NOTIFICATION_SEND, s);
	            					selfContext.sendBroadcast(intent);
	                            }
	                            
	                            break;
	                        }
                        case 1:
                        {
                            L.i("SimpleBleUtils","目标设置完成!!");
                            break;
                        }
                        case 21:
                        {
                        	// Byte 6 carries the sedentary-reminder minutes, which are forwarded
                        	// as an int extra.
                        	int minute = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 6);
                            L.i("",  minute+"");
                            Intent Sedentary_remind = new Intent("SEDENTARY_REMIND");
                            Sedentary_remind.putExtra("SEDENTARY_REMIND",minute);
                            selfContext.sendBroadcast(Sedentary_remind);
                            break;
                        }
                        case 15:
                        {
                            int sitTime = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 6);
                            L.i("---------------->"+"返回设置成功久坐时间长度"+sitTime);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 0x14:
                {
                    // Command 0x14 is answered with the phone's current local time.
                    Date date = new Date();
                    toUpdateWorldTime(date);
                    L.i("SimpleBleUtils", "-------->"+"返回设置手表日期成功");
                    break;
                }
                case 70:
                    {
                        int[] buff = {0x00,0x00,0x00,0x00};

                        // bytes[4] is a signed Java byte, so values of 0x80 and above arrive
                        // negative. The low 8 bits of such an int still have bit 7 set, so adding
                        // 256 gives the unsigned value. For example, -56 becomes 200.
                        buff[0] = bytes[4];
                        if ((buff[0] & 0x80) != 0)
                        {
                            buff[0] += 256;
                        }

                        buff[1] = bytes[5];
                        if ((buff[1] & 0x80) != 0)
                        {
                            buff[1] += 256;
                        }
                        buff[2] = bytes[6];
                        if ((buff[2] & 0x80) != 0)
                        {
                            buff[2] += 256;
                        }
                        buff[3] = bytes[7];
                        if ((buff[3] & 0x80) != 0)
                        {
                            buff[3] += 256;
                        }
                        int step_sum = buff[0] + buff[1] * 256 + buff[2] * 256 + buff[3] * 256;

                        L.e(""+step_sum) ;

                        {
                            Intent intent = new Intent(StaticSouce.DATA_SEND);
                            intent.putExtra(StaticSouce.DATA_SEND, ""+step_sum);
                            selfContext.sendBroadcast(intent);
                        }
                        Intent steps_intent = new Intent("BLE_PUT_NEW_STEPS");
                        steps_intent.putExtra("BLE_PUT_NEW_STEPS", step_sum+"");
                        selfContext.sendBroadcast(steps_intent);

                        // This reply also completes the queued request, so the head of the queue
                        // is removed without calling toWriteByteByWhileNext.
                        if(characteristicWriteQueue.size() > 0){
                            characteristicWriteQueue.remove() ;
                        }
                    }
                    break;
                case 71:
                    {
                    	L.i("SimpleBleUtils","");

                        // OTA progress replies (commands 71, 23, 55 and 27) return before the
                        // checksum step and get no acknowledgement frame.
                        Intent uiIntent = new Intent("BLE_OTA_ASK_UPDATE_SUCCEE");
                        selfContext.sendBroadcast(uiIntent);

                        {
		                    Intent intent = new Intent(StaticSouce.NOTIFICATION_SEND);
                      		String s = "SimpleBleUtils------>OTA上传完成";
		                    intent.putExtra(StaticSouce.NOTIFICATION_SEND, s);
		                    selfContext.sendBroadcast(intent);
                        }
                    }
                    return ;
                case 72:
                    // After broadcasting, command 72 falls through to the acknowledgement step.
                    L.i("SimpleBleUtils","升级数据传输完成");
                    {
                        Intent intent = new Intent(StaticSouce.NOTIFICATION_SEND);
                        String s = "SimpleBleUtils----------升级数据传输完成";
                        intent.putExtra(StaticSouce.NOTIFICATION_SEND, s);
                        selfContext.sendBroadcast(intent);
                    }

                break ;
                case 23:
                {
                	L.i("SimpleBleUtils","");
                    Intent intent = new Intent("BLE_OTA_ASK_BIN_LENGHT_ACTION") ;
                    selfContext.sendBroadcast(intent);

                    {
                        intent = new Intent(StaticSouce.NOTIFICATION_SEND);
                        String handler_s = "SimpleBleUtils---->>>>>>>>>>>"+"收到询问bin文件长度";
                        intent.putExtra(StaticSouce.NOTIFICATION_SEND, handler_s);
                        selfContext.sendBroadcast(intent);
                    }
                	return ;
                }
                case 24:
                	L.i("SimpleBleUtils","");
					{
	                    Intent intent = new Intent(StaticSouce.NOTIFICATION_SEND);
	          			String s = "SimpleBleUtils------>请求ble 升级的文件长度";
	                    intent.putExtra(StaticSouce.NOTIFICATION_SEND, s);
	                    selfContext.sendBroadcast(intent);
					}
                	break ;
                case 56:
                	L.i("SimpleBleUtils","升级的偏移量数据");
                	break ;
                case 55:
                	{


	                    Intent intent1 = new Intent("BLE_OTA_ASK_BIN_FLAG_ACTION") ;
	                    // The OTA offset is read little-endian from bytes 5 to 8. Bytes 0x00,
	                    // 0x10, 0x00, 0x00 give an offset of 4096.
	                    int byte1 = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 5);
	                    int byte2 = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 6);
	                    int byte3 = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 7);
	                    int byte4 = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 8);
	                    long index = byte1 + (byte2 << 8) + (byte3 << 16) + (byte4 << 24);
	                    L.i("SimpleBleUtils", index + "");
						
						{
							Intent intent = new Intent(StaticSouce.NOTIFICATION_SEND);
							intent.putExtra(StaticSouce.NOTIFICATION_SEND, index+"");
							selfContext.sendBroadcast(intent);
						}

	                    intent1.putExtra("BLE_OTA_ASK_BIN_FLAG_INDEX_ACTION", index) ;
	                    selfContext.sendBroadcast(intent1);

					}
                	return ;
                case 26:
                	// Command 26 with any sub-command other than 2 confirms the connection. The
                	// queue head is removed and the confirmation frame (0x0a, 0x01, 0x02) is sent
                	// back.
                	if(modleStyle != 2){
                        if(characteristicWriteQueue.size() > 0){
                            characteristicWriteQueue.remove() ;
                        }
                		
                        sendConnSuccee() ;
                        return ;
                    }

                	{
	                    L.e("ARZE","");
	                    UvEntity uvEntity = new UvEntity();
	                    // The raw UV value is little-endian in bytes 12 and 13, so the frame needs
	                    // at least 14 bytes.
	                    int uv_8 = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 12);
	                    int uv_8_heigh = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 13);
	                    int uv_16 = (uv_8_heigh << 8)+uv_8 ;
	                    L.e("",uv_16+"");

	                    // Divides by 100 and rounds half up. A raw value of 1250 gives 13, and
	                    // 1249 gives 12.
	                    int isInt = (uv_16 % 100);
	                    if(isInt >= 50){
	                        uv_16 = uv_16 / 100 + 1 ;
	                    }else{
	                        uv_16 /= 100 ;
	                    }
	                    L.e("",uv_16+"");

	                    // The reported index is capped at 15. A raw value of 2000 gives 20, which
	                    // is then reported as 15.
	                    if(uv_16 > 15){
	                        uv_16 = 15 ;
	                    }
	                    uvEntity.setValue(uv_16);
	                    // The reading is stamped with the phone's current time, not with a time
	                    // sent by the watch.
	                    uvEntity.setAllTimeData(System.currentTimeMillis());
	                    Intent intent2 = new Intent("DATA_UV") ;
	                    Bundle bundle = new Bundle();
	                    bundle.putSerializable("uvEntity",uvEntity);
	                    intent2.putExtras(bundle);
	                    selfContext.sendBroadcast(intent2);
                	}
                	
                	break ;
                case 27:
                {
                    L.i("UpdateUtils  checkFileIntent--------->MCU返回文件校验值");
                    // The queue head is removed without calling toWriteByteByWhileNext. The OTA
                    // flow continues through the receiver of BLE_OTA_CHECK_FILE_ACTION.
                    if(characteristicWriteQueue.size() > 0){
                        characteristicWriteQueue.remove() ;
                    }
                    Intent checkFileIntent = new Intent("BLE_OTA_CHECK_FILE_ACTION");
                    selfContext.sendBroadcast(checkFileIntent);

                    {
                        Intent intent = new Intent(StaticSouce.NOTIFICATION_SEND);
                        String s = "SimpleBleUtils--------->MCU返回文件校验值";
                        intent.putExtra(StaticSouce.NOTIFICATION_SEND, s);
                        selfContext.sendBroadcast(intent);
                    }
                    return ;
                }
                case 22:
                	L.v("开始上传数据", "……");


                	break ;
                case 28:
                	{
                        // isNewVersions changes two other paths. The command 13 branch broadcasts
                        // BLE_OTA_RESTART_BLE_SUCCEE, and toUpdateAllDataStep2 removes its own
                        // frame from the queue as soon as it is sent.
                        isNewVersions = true ;


                        if(characteristicWriteQueue.size() > 0){
                            characteristicWriteQueue.remove() ;
                        }

						// The firmware version text comes from offset 5 through subBytes, and the
						// power value comes from byte 13, so the frame needs at least 14 bytes.
						// Both values are also copied to static fields of BleService.
						Fw_Version = new String(subBytes(bytes,5,8));

                        BleService.FW_Version = Fw_Version ;
                        Fw_Power = bytes[13] ;
                        BleService.blePower = Fw_Power ;
                        Intent intent = new Intent("BLE_GET_POWER");
                        intent.putExtra("BLE_GET_POWER", Fw_Power);
                        intent.putExtra("BLE_GET_FW_VERSION", Fw_Version);
                        selfContext.sendBroadcast(intent);
                        L.v("SimpleBleUtils",Fw_Version+"-----------------------"+Fw_Power) ;
                		}
                    break;
                default:
                    break;
            }

            // Only cases that reach this point get a reply. The reply is FAIL_BYTES when the last
            // byte differs from the sum of bytes 3 to length-2, and SUCCEE_BYTES otherwise. Cases
            // that return above, such as the plain acknowledgements, the count reply, the
            // serial-number parts and the OTA progress replies, are never answered here.
            byte bytesFlag = bytes[bytes.length - 1];

            if(bytesFlag != expectedFlag){
                putCodeFail();
            } else {
                putCodeSuccee();
            }
        }else if(WRITE_DATA.equals(uuId)){
            L.i("ARZE8"," get data");
            // Packets are accepted only while a download started by toStartGetData is running.
            if(!isUpdate){
                return ;
            }

            if((bytes.length <= 3) || (!UpdateStatusUtil.getUpdateCanReciver())){
                return ;
            }

            // Little-endian index. Bytes 1 = 0x2C and 2 = 0x01 give packet 300.
            int indexOfUpdate = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
            int indexOfUpdate2 = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
            int index = indexOfUpdate + (indexOfUpdate2 << 8);
            // The same index delivered twice in a row is dropped before it can be counted again.
            if(lastPacketIndex == index){
                return ;
            }
            L.i("ARZE8"," get data 111");
            lastPacketIndex = index;
            L.i("数据--11111111111111111111111111111111111111"+"读取的包数 -- "+"index "+index);

            {
                Intent intent = new Intent(StaticSouce.DATA_SEND);
                intent.putExtra(StaticSouce.DATA_SEND, "SimpleBleUtils---读取的包数 : " + index);
                selfContext.sendBroadcast(intent);
            }
            // A packet also completes the request that asked for it, so the head of the queue is
            // removed.
            if(characteristicWriteQueue.size() > 0){
                characteristicWriteQueue.remove();
            }

            // An index other than the one expected causes the expected index to be requested again
            // and the timeout to be restarted. The packet itself is discarded.
            if(index != getDataIndex){
                toUpdateAllDataByIndex(getDataIndex) ;
                toNewFailTask(FAIL_TIME) ;
                return ;
            }

            // Packet 0 resets the empty-packet bookkeeping. first_bag_num starts at 8 and is
            // lowered below if packet 0 has an empty slot.
            if(index == 0){
                emptyBagIdxCount = 0 ;
                first_bag_num = 8 ;
            }

            // This log reads up to index 19, so a packet that reaches this point must hold at
            // least 20 bytes.
            Log.w("ARZE13","byte[] :"+(bytes[0]&0xff)+" , "+(bytes[1]&0xff)+" , "+(bytes[2]&0xff)+" , "+(bytes[3]&0xff)+" , "+(bytes[4]&0xff)+" , "+(bytes[5]&0xff)+" , "+(bytes[6]&0xff)+" , "+(bytes[7]&0xff)+" , "+(bytes[8]&0xff)+" , "+(bytes[9]&0xff)+" , "+(bytes[10]&0xff)+" , "+(bytes[11]&0xff)+" , "+(bytes[12]&0xff)+" , "+(bytes[13]&0xff)+" , "+(bytes[4]&0xff)+" , "+(bytes[15]&0xff)+" , "+(bytes[16]&0xff)+" , "+(bytes[17]&0xff)+""+(bytes[18]&0xff)+" , "+(bytes[19]&0xff));

            // A packet that fails its checksum is discarded and lastPacketIndex goes back to -1,
            // so the watch's resend of the same index is not dropped as a duplicate. No new
            // request is sent, so the pending timeout is what drives the retry.
            if (!isSourceFlagPass(bytes)) {
                lastPacketIndex = -1 ;
                return ;
            }

            // Number of slots to read from this packet. Every packet has eight, except that packet
            // 0 stops at its first 0xffff slot.
            int beg_num = 8 ;

            L.i("ARZE8"," get data 2222");
            Log.w("ARZE12","run------------------->"+charact.getValue().length) ;
            Log.w("ARZE12","run----------------------->"+charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3)+""+charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4));
            Log.w("ARZE12","run----------------------->"+charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 5)+""+charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 6));
            // 0xffff in the first slot marks an empty packet
            if(charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3) == 0xff && charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4) == 0xff) {
                // For an empty packet, bytes 5 and 6 hold a little-endian slot count that is added
                // to emptyBagCount. Later packets use it to shift their times further back. The
                // download then moves on as it would for a normal packet.
                emptyBagIdxCount++;
                emptyBagCount+= charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 5)+(charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 6)<<8);
                dataNextOrOver(index) ;
                Intent intent = new Intent(StaticSouce.DATA_SEND);
                Date date = getTime(thisDate , first_bag_num);
                SimpleDateUtils.getTimeString(date);
                Integer is_move_orSit = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 5);
                intent.putExtra(StaticSouce.DATA_SEND, "空包》》时间=>>"+is_move_orSit);
                selfContext.sendBroadcast(intent);
                // With only one packet announced, an empty packet ends the exchange at once by
                // asking the watch to clear its data.
                if(1 == allCount){
                    sendAllSuccee() ;
                }
                return ;
            }

            // In packet 0 the first slot holding 0xffff marks the end of the filled slots. If slot
            // 5 is the first empty one, only slots 0 to 4 are read and first_bag_num becomes 5.
            if(index == 0){
                for (int i = 0; i < 8; i++) {
                    if(charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, (i*2)+3) == 0xff && charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, (i*2)+4) == 0xff){
                        first_bag_num = i ;
                        beg_num = i ;
                        break;
                    }
                }
            }
            Log.w("ARZE12","run------------------->beg_num ："+beg_num);
            Date dateTime = null ;
            int i = 0 ;
            // Each slot is given a time by counting 5-minute steps back from thisDate. In packet 0
            // with first_bag_num 8, slot 0 uses step index 8 (45 minutes back) and slot 7 uses
            // step index 1 (10 minutes back).
            for (i = 0; i < beg_num; i++) {
                dateTime = null ;
                if(index == 0){
                    dateTime = getTime(thisDate , first_bag_num-i);
                }else {
                    // In later packets the step index is (index - emptyBagIdxCount) * 8 - i +
                    // first_bag_num + emptyBagCount. For packet 1 with no empty packets and
                    // first_bag_num 8, slot 0 uses step index 16, which is 85 minutes before
                    // thisDate.
                    dateTime = getTime(thisDate , (((index-emptyBagIdxCount)*8) - i)+first_bag_num+emptyBagCount);
                }
                // The slot value is little-endian from bytes 3 + 2i and 4 + 2i. The targets loaded
                // in toStartGetData go into every record.
                WatchBean bean = new WatchBean(dateTime , charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, (i*2)+3)+(charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, (i*2)+4)<<8) , 0, sitTarget, sleepTarget, stepTarget , 2);
                
                if(dateTime == null){
                	Log.w("ARZE12","run------------------->null ");
                }else {
                	Log.w("ARZE12","run------------------->not null ");
				}
                
                if(lastDateTime != dateTime){
                    // A slot value of 10000 or more is not stored.
                    if (bean.getStep() < 10000) {
                        L.i("数据--SimpleBleUtils", bean.getStep() + "");
                        Log.w("ARZE12","run-------------------> "+bean.getStep());
                        {
                            Intent intent = new Intent(StaticSouce.DATA_SEND);
                            intent.putExtra(StaticSouce.DATA_SEND, "SimpleBleUtils---刷出的数据 : " + bean.getStep());
                            selfContext.sendBroadcast(intent);
                        }

                        updateList.add(bean);
                    }
                }
                lastDateTime = dateTime ;

            }


            // A normal packet either requests the next index or finishes the download.
            dataNextOrOver(index) ;

        }
    }
    
    
    /**
     * Called only after the packet with index equal to getDataIndex has been accepted. With
     * allCount 3, packets 0 and 1 each request the next index, and packet 2 finishes the download.
     */
    private void dataNextOrOver(int index){
        // Finishing cancels the timeout and ends the download state. It then requests today's step
        // count, stores the records and restores the defaults that were changed during the
        // transfer.
        if(getDataIndex == allCount - 1){
            if (failTimer != null) {
                failTimer.cancel();
                failTimer = null;
            }
            isUpdate = false;
            isReSend = false;
            reSendIndex = 0 ;
            getTadayNumber();
            saveToData();
            {
                Intent intent = new Intent(StaticSouce.DATA_SEND);
                intent.putExtra(StaticSouce.DATA_SEND, "SimpleBleUtils---接受数据完成 ");
                selfContext.sendBroadcast(intent);
            }

            BLE_TO_EQUALS_TIME = 800 ;
            UpdateStatusUtil.clean();
        }else if (getDataIndex < allCount - 1) {
            isReSend = false;
            getDataIndex = index + 1;
            toUpdateAllDataByIndex(getDataIndex);
            toNewFailTask(FAIL_TIME);
        }
    }

    /**
     * This checksum is not the one from getBytesFlag. It sums every byte except the last, starting
     * from byte 0, adds 38 and keeps the low 8 bits.
     */
    private boolean isSourceFlagPass(byte[] bytes){
        byte bytesFlag = bytes[bytes.length-1];
        byte expectedFlag = 0;
        for (int i = 0; i < bytes.length - 1; i++) {
            expectedFlag += bytes[i] ;
            expectedFlag &= 0xff ;
        }
        expectedFlag += 38 ;
        expectedFlag &= 0xff;
        if(bytesFlag != expectedFlag){
            return false ;
        }
        return true ;
    }

    /**
     * Asks the watch to clear its stored records and resets the duplicate check. saveToData calls
     * it only after the records have been written to the database.
     */
    private void sendAllSuccee(){
        L.i("SimpleBleUtils sendAllSuccee ");
        toClearAllData() ;
        lastPacketIndex = -1 ;
    }

    /**
     * Frame 0x0a 0x01 0x06 0x00 with its checksum.
     */
    public void sendSedentaryRemind() {
    	byte [] command = new byte[]{0x24,0x04,0x02,0x0a,0x01,0x06,0x00};
    	byte flag = getBytesFlag(command) ;
        command[command.length-1] = flag ;
        toWrite(command) ;
    }

    /**
     * Sends the same frame as putCodeFail, with a different log line.
     */
    private void toWriteOfCodeFail(){
        L.i("SimpleBleUtils toWriteOfCodeFail");
        toWrite(FAIL_BYTES) ;
    }

    /**
     * Sends the same frame as putCodeSuccee, with a different log line.
     */
    private void toWriteOfCodeSuccee(){
        L.i("SimpleBleUtils toWriteOfCodeSuccee");
        toWrite(SUCCEE_BYTES) ;
    }

    private int Fw_Power;
    private String Fw_Version;
    private float fwVersionFloat = 0;

    private String startSNCode;
    private String endSNCode;
    private String SnCode;

    /**
     * The first timeout for a packet resends the last write through toReWriterByteByWhile, sets
     * isReSend and schedules a new wait. If no packet has arrived by the next timeout, isReSend is
     * still true, so a running download fails through toFailTask. A packet that arrives in between
     * calls dataNextOrOver, which clears isReSend and arms a new timer.
     */
    private void toNewFailTask(int failTime) {

        if (failTimer != null){
            failTimer.cancel() ;
        }

        failTimer = new Timer();
        failTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                L.i("ARZE8","run-------------->"+isReSend);
                // reSendIndex is not reset between packets, so after more than five resends in one
                // download this test is also true. It leads to toFailTask, the same result as the
                // branch below.
                if(isUpdate && isReSend && reSendIndex > 5){
                    toFailTask() ;
                }
                else{
                    L.i("SimpleBleUtils reSendIndex "+reSendIndex);
                    if (!isReSend) {
                        L.i("SimpleBleUtils toReWriterByteByWhile") ;
                        toReWriterByteByWhile();
                        isReSend = true;
                        toNewFailTask(FAIL_TIME) ;
                        reSendIndex++ ;
                    } else if (isUpdate) {
                        toFailTask();
                    }
                }
            }
        }, failTime);
    }

    /**
     * Abandons the current download. The records gathered so far are dropped, the UI is told it
     * failed, and the flags and timing that were changed for the transfer are put back.
     */
    private void toFailTask(){
        L.i("SimpleBleUtils toFailTask");
        isUpdate = false;
        isReSend = false;
        isBigData = false ;
        BleService.updateDataType = false ;
        updateList.clear();
        Intent intent = new Intent("BLE_UPLOAD_FAIL_ACTION");
        selfContext.sendBroadcast(intent);
        SportActivity.canUpdateLoad = true ;
        BLE_TO_EQUALS_TIME = 800 ;
        UpdateStatusUtil.clean();
    }

    /**
     * Starts the packet loop from index 0 once allCount is known. With a count of zero it only
     * clears the update flag and broadcasts the failure action.
     */
    private void toStartGetData() {
        if (allCount > 0) {
            L.i("ARZE8","Run------------start to get data");
            isUpdate = true;
            isReSend = false;
            reSendIndex = 0 ;
            emptyBagCount = 0 ;
            isReSend = false ;
            updateList.clear();

            UserDefaults userDefault = UserDefaults.getUserDefault();
            stepTarget = userDefault.getStepTarget();
            sitTarget = userDefault.getSitTarget();
            sleepTarget = userDefault.getSleepTarget();

            // thisDate is the fixed point that every record time is counted back from. calendar is
            // the shared instance that getTime reuses, so getTime needs this method to have run
            // first.
            calendar = Calendar.getInstance();
            thisDate = new Date();
            getDataIndex = 0;

            toUpdateAllDataByIndex(getDataIndex);
            toNewFailTask(FAIL_TIME);

            BleService.updateDataType = false ;
        } else {
            BleService.updateDataType = false ;
            Intent dataIntent = new Intent("BLE_UPLOAD_FAIL_ACTION");
            selfContext.sendBroadcast(dataIntent);
        }
    }

    /**
     * An empty list is reported as a failure. Otherwise the database insert runs on a new thread,
     * and only after the insert are the list cleared, the watch told to clear its data and the
     * success broadcast sent.
     */
    private synchronized void saveToData() {
        if (updateList.size() == 0) {
            L.i("ARZE8","run save to data");
            Intent dataIntent = new Intent("BLE_UPLOAD_FAIL_ACTION");
            selfContext.sendBroadcast(dataIntent);
        } else {
            // saveList is the same list object as updateList, not a snapshot, and it is cleared
            // after the insert.
            final CopyOnWriteArrayList<WatchBean> saveList = updateList;
            new Thread(){
                @Override
                public void run(){
                    L.i("SimpleBleUtils saveToData " + saveList.toString());
                    DBUtils dbUtils = new DBUtils(selfContext);
                    String deviceUUID = UserDefaults.getUserDefault().getDeviceUUID();
                    dbUtils.sportsDBUtils.insertByList(saveList, deviceUUID);
                    SportActivity.canUpdateLoad = true ;
                    updateList.clear();
                    sendAllSuccee();
                    Intent dataIntent = new Intent("BLE_UPLOAD_SUCCEE_ACTION");
                    BleService.updateDataType = false ;
                    selfContext.sendBroadcast(dataIntent);
                }
            }.start();
        }
    }

    private Calendar calendar;
    private Date thisDate;

    /**
     * Returns now minus (index + 1) * 5 minutes. Index 0 is 5 minutes before now and index 8 is 45
     * minutes before. The shared calendar is changed by every call, so calls must not overlap.
     */
    public Date getTime(Date now , int index) {
        calendar.setTime(now);
        int minute = (index + 1) * 5;
        calendar.add(Calendar.MINUTE, -minute);
        return calendar.getTime();
    }

    /**
     * Asks for the packet count. The checksum is 0x06 + 0x02 = 0x08, and the reply is handled as
     * command 6 with sub-command 0x12.
     */
    public void toUpdateAllDataStep1() {
        L.i("SimpleBleUtils---------->请求数据长度--");
        {
            Intent intent = new Intent(StaticSouce.DATA_SEND);
            intent.putExtra(StaticSouce.DATA_SEND, "SimpleBleUtils---请求数据长度");
            selfContext.sendBroadcast(intent);
        }
        toWrite(new byte[]{0x24, 0x03, 0x02, 0x06, 0x02, 0x08}) ;
    }

    /**
     * Called from the command 13 branch once a large download may start.
     */
    public void toUpdateAllDataByFirstIndex() {
        toStartGetData();
    }

    /**
     * Does nothing outside a download. The index goes little-endian into bytes 5 and 6. Index 300
     * gives 0x2C, 0x01 with checksum 0x06 + 0x03 + 0x2C + 0x01 = 0x36.
     */
    private void toUpdateAllDataByIndex(int index) {
        if(!isUpdate){
            return ;
        }
        L.i("toUpdateAllDataByIndex " + index);
        byte[] dataBody = new byte[8];
        dataBody[0] = 0x24;
        dataBody[1] = (byte) (dataBody.length - 3);
        dataBody[2] = 0x02;
        dataBody[3] = 0x06;
        dataBody[4] = 0x03;
        dataBody[5] = (byte) (index);
        dataBody[6] = (byte)(index >> 8);

        byte flag = getBytesFlag(dataBody);
        dataBody[dataBody.length - 1] = flag;
        toWrite(dataBody);
    }

    /**
     * Sent when 16 or more packets are announced. With isNewVersions set, the frame is removed
     * from the write queue right after it is handed to toWrite.
     */
    private void toUpdateAllDataStep2() {

        byte[] step2Update = new byte[6];
        step2Update[0] = 0x24;
        step2Update[1] = (byte) (step2Update.length - 3);
        step2Update[2] = 0x02;
        step2Update[3] = 0x06;
        step2Update[4] = 0x01;
        byte flag = getBytesFlag(step2Update);
        step2Update[step2Update.length - 1] = flag;

        toWrite(step2Update);

        if(isNewVersions){
           if(characteristicWriteQueue.size() > 0){
                characteristicWriteQueue.remove() ;
            }
        }
    }

    /**
     * Notification sources whose bit positions getNotiflyByte and setNotifly use.
     */
    public static enum NotiflyEnum {
        FACEBOOK,SKYPE,MESSENGER,LINE,INSTAGRAM
        ,WHATSAPP,SNAPCHAT,VIBER,WEICHAR,APP_OTHER
        , CALL, SMS, CALL_MISS,EVENT,EMAIL,MOMO;
    }

    public void toNotifly(NotiflyEnum notifly_en , boolean b){
        byte[] notiBytes = getNotiflyByte(notifly_en , b) ;
        toWrite(notiBytes);
    }

    /**
     * Sends the missed-call and event times and a count as single bytes in bytes 5 to 9, with
     * command 0x04 and sub-command 0x03.
     */
    public void setEventFilterType(int callMissHour, int callMissMin , int eventHour, int eventMin , int num) {
        byte notiBytes[] = new byte[11];
        notiBytes[0] = 0x24;
        notiBytes[1] =  (byte)(notiBytes.length-3);
        notiBytes[2] = 0x02;
        notiBytes[3] = 0x04;

        notiBytes[4] = 0x03;

        notiBytes[5] = (byte)callMissHour ;
        notiBytes[6] = (byte)callMissMin;
        notiBytes[7] = (byte)eventHour;
        notiBytes[8] = (byte)eventMin;
        notiBytes[9] = (byte)num ;

        byte bytesFlag = getBytesFlag(notiBytes);
        notiBytes[notiBytes.length-1] = bytesFlag ;
        toWrite(notiBytes);
    }

    /**
     * Builds the same command 0x07 frame as toSendOTA but sends no broadcast.
     */
    public void setEventStartOTA(){
        byte notiBytes[] = {0x24, 0x03, 0x02, 0x07, 0x01, 0};
        notiBytes[notiBytes.length-1] = getBytesFlag(notiBytes);
        toWrite(notiBytes);
    }

    /**
     * Sends command 0x1D. The command 13 branch calls this each time it receives a
     * connection-interval reply.
     */
    public void setIntervalType() {
        byte b[] = new byte[6];
        b[0] = 0x24;
        b[1] = (byte) (b.length - 3);
        b[2] = 0x02;
        b[3] = 0x1D;
        b[4] = 0x01;
        byte byteFlag = getBytesFlag(b);
        b[b.length - 1] = byteFlag;

        toWrite(b) ;
    }

    /**
     * Takes a 0-based slot and sends it 1-based in byte 5, so slot 0 is sent as 1.
     */
    public void toReadAlarmSet(int index) {
        byte notiBytes[] = {0x24, 0x04, 0x02, 0x09, 0x02, (byte) (index + 1), 0};
        byte bytesFlag = getBytesFlag(notiBytes);
        notiBytes[notiBytes.length - 1] = bytesFlag;

        toWrite(notiBytes);
        L.i("toReadAlarmSet");
    }

    /**
     * Sends command 0x04 with sub-command 0x04 and the flag bytes built by the private overload.
     */
    public void setNotifly(){
        byte [] bytes = setNotifly(true,true,true,true,true,true,true,true,true,true,true,true,true,true,true,false) ;
        L.i("setNotifly", "打开所有提醒");
    	
        toWrite(bytes) ;
    }

    private byte [] setNotifly(boolean isFacebook , boolean isSkype , boolean isMessenger , boolean isLine , boolean isInstagram
            , boolean isWhatsapp , boolean isSnachcat , boolean isViber , boolean isWeichar , boolean isOtherApp
            , boolean isCall , boolean isSms , boolean isCallMiss , boolean isEvent , boolean isEmail , boolean isMomo ){
        byte notiBytes[] = new byte[8];
        notiBytes[0] = 0x24;
        notiBytes[1] =  (byte)(notiBytes.length-3);
        notiBytes[2] = 0x02;
        notiBytes[3] = 0x04;

        notiBytes[4] = 0x04;

        // Packs the first eight flags into byte 5, with bit 0 for isFacebook through bit 7 for
        // isViber. The next line packs the rest into byte 6, with bit 0 for isWeichar through bit
        // 7 for isMomo.
        notiBytes[5] = (byte)(getNotifly(isFacebook) + (getNotifly(isSkype) << 1) + (getNotifly(isMessenger) << 2)
                + (getNotifly(isLine) << 3) + (getNotifly(isInstagram) << 4) + (getNotifly(isWhatsapp) << 5)
                + (getNotifly(isSnachcat) << 6) + (getNotifly(isViber) << 7));

        notiBytes[6] = (byte)(getNotifly(isWeichar) + (getNotifly(isOtherApp) << 1) + (getNotifly(isCall) << 2)
                + (getNotifly(isSms) << 3) + (getNotifly(isCallMiss) << 4) + (getNotifly(isEvent) << 5)
                + (getNotifly(isEmail) << 6) + (getNotifly(isMomo) << 7));


        notiBytes[5] = (byte)255;

        notiBytes[6] = (byte)255;

        byte bytesFlag = getBytesFlag(notiBytes);
        notiBytes[notiBytes.length-1] = bytesFlag ;
        
        return notiBytes ;
    }

    /**
     * Maps a flag to the 0 or 1 bit used when packing the flag bytes.
     */
    private int getNotifly(boolean b){
        return b ? 1 : 0 ;
    }

    /**
     * Builds a single-source switch with command 0x02. Byte 4 is 2 to enable and 1 to disable, and
     * one bit is set in byte 5 or byte 6 for the chosen source. A source with no case here, such
     * as MOMO, leaves both bytes zero.
     */
    private byte[] getNotiflyByte(NotiflyEnum notiflyType , boolean b){
        byte notiBytes[] = new byte[8];
        notiBytes[0] = 0x24;
        notiBytes[1] =  (byte)(notiBytes.length-3);
        notiBytes[2] = 0x02;
        notiBytes[3] = 0x02;

        notiBytes[4] = 0x01;

	        notiBytes[4] = (byte)(b == true ? 2 : 1);

	        switch (notiflyType){
	            case FACEBOOK:
	                notiBytes[5] = 0x20 ;
	                break ;
	            case SKYPE:
	                notiBytes[5] = 0x08 ;
	                break ;
	            case MESSENGER:
	                notiBytes[5] = 0x01 ;
	                break ;
	            case LINE:
	                notiBytes[6] = 0x02 ;
	                break ;
	            case INSTAGRAM:
	                notiBytes[5] = 0x04 ;
	                break ;
	            case WHATSAPP:
	                notiBytes[5] = (byte)0x80 ;
	                break ;
	            case SNAPCHAT:
	                notiBytes[5] = 0x40 ;
	                break ;
	            case VIBER:
	                notiBytes[6] = (byte)0x80;
	                break ;
	            case WEICHAR:
	                notiBytes[5] = 0x02 ;
	                break ;
	            case APP_OTHER:
	                notiBytes[6] = 0x20 ;
	                break ;
	            case CALL:
	                notiBytes[6] = 0x04 ;
	                break ;
	            case SMS:
	                notiBytes[6] = 0x08 ;
	                break ;
	            case CALL_MISS:
	                notiBytes[6] = 0x10 ;
	                break ;
	            case EVENT:
	                notiBytes[6] = 0x10 ;
	                break ;
	            case EMAIL:
	                notiBytes[6] = 0x40 ;
	                break ;
	        }

	        byte bytesFlag = getBytesFlag(notiBytes);
	        notiBytes[notiBytes.length-1] = bytesFlag ;

        return notiBytes ;
    }

    /**
     * Command 0x03 with sub-command 0x02. Byte 5 is 1 to turn the camera mode on and 2 to turn it
     * off.
     */
    public void setCameraActivity(boolean b) {
        byte[] bytes = new byte[7];
        bytes[0] = 0x24 ;
        bytes[1] = (byte)(bytes.length - 3) ;
        bytes[2] = 0x02 ;
        bytes[3] = 0x03 ;

        bytes[4] = 0x02 ;

        bytes[5] = (byte)(b ? 0x01 : 0x02);
        byte bytesflag = getBytesFlag(bytes);
        bytes[bytes.length-1] = bytesflag ;
        toWrite(bytes) ;

    }

    /**
     * Command 0x03 with sub-command 0x03. Byte 5 is 1 to turn the feature on and 2 to turn it off.
     */
    public void setPhoneLostType(boolean isOpen) {
        byte[] notiBytes = {0x24, 0x04, 0x02, 0x03, 0x03, 0, 0};
        notiBytes[5] = (byte)(isOpen ? 0x01 : 0x02);
        byte bytesFlag = getBytesFlag(notiBytes);
        notiBytes[notiBytes.length-1] = bytesFlag ;

        toWrite(notiBytes) ;
    }

    /**
     * Command 0x03 with sub-command 0x01 and no payload, so the checksum is 0x03 + 0x01 = 0x04.
     */
    public void findTheWatch(){
        byte[] bytes = new byte[6] ;
        bytes[0] = 0x24 ;
        bytes[1] = (byte)(bytes.length - 3) ;
        bytes[2] = 0x02 ;
        bytes[3] = 0x03 ;

        bytes[4] = 0x01 ;
        byte flag = getBytesFlag(bytes) ;
        bytes[bytes.length - 1] = flag ;
        toWrite(bytes) ;
    }

    /**
     * Before the connection is closed, the UI is notified and the frame 0x0a 0x01 0x01 is sent
     * (checksum 0x0c). The 500 ms sleep runs between that write and the base-class disconnect.
     */
    @Override
    public void dissConnectDevice() {
        {
            Intent intent = new Intent(StaticSouce.NOTIFICATION_SEND);
            intent.putExtra(StaticSouce.NOTIFICATION_SEND, "SimpleBleUtils----------断开设备");
            selfContext.sendBroadcast(intent);
        }

        toWrite(new byte[]{0x24, 0x04, 0x02, 0x0a, 0x01, 0x01, 0x0c}) ;
        try{
        	Thread.sleep(500);
        	super.dissConnectDevice();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    /**
     * Command 0x03 with sub-command 0x07. Byte 5 is 1 to turn sport mode on and 2 to turn it off.
     */
    public void toSetSportMode(final boolean sportOn) {
        byte bytes[] = new byte[7];
        bytes[0] = 0x24;
        bytes[1] =  (byte)(bytes.length-3);
        bytes[2] = 0x02;
        bytes[3] = 0x03;

        bytes[4] = 0x07;

        bytes[5] = (byte)(sportOn ? 0x01 : 0x02);

        byte bytesFlag = getBytesFlag(bytes);
        bytes[bytes.length-1] = bytesFlag ;

        toWrite(bytes) ;
    }

    /**
     * Uses the same command and sub-command as toSetSportMode, with payload 0x03 0x01.
     */
    public void toClearSportDate() {
    	{
			Intent intent = new Intent(StaticSouce.DATA_SEND);
			intent.putExtra(StaticSouce.DATA_SEND, "SimpleBleUtils---清除运动完成度数据");
			selfContext.sendBroadcast(intent);
    	}
    	
        byte bytes[] = new byte[8];
        bytes[0] = 0x24;
        bytes[1] =  (byte)(bytes.length-3);
        bytes[2] = 0x02;
        bytes[3] = 0x03;
        bytes[4] = 0x07;
        bytes[5] = 0x03;
        bytes[6] = 0x01;
        byte bytesFlag = getBytesFlag(bytes);
        bytes[bytes.length-1] = bytesFlag ;

        toWrite(bytes) ;
    }

    /**
     * Command 0x06 with sub-command 0x05, which clears the stored records on the watch.
     * sendAllSuccee calls it after a download has been saved.
     */
    public void toClearAllData() {
    	{
			Intent intent = new Intent(StaticSouce.DATA_SEND);
			intent.putExtra(StaticSouce.DATA_SEND, "SimpleBleUtils---清除所有数据");
			selfContext.sendBroadcast(intent);
    	}
        byte bytes[] = {0x24, 0x03, 0x02, 0x06, 0x05, 0};
        byte bytesFlag = getBytesFlag(bytes);
        bytes[bytes.length-1] = bytesFlag ;
        toWrite(bytes) ;
    }

    /**
     * Byte 4 is 1 when isStart is true and 2 otherwise.
     */
    public void toStopWatchTimeMode(boolean isStart){
        L.i("SimpleBleUtils","暂停手表时间模式 --");
        byte bytes[] = {0x24, 0x03, 0x02, 0x05, 0, 0};
        bytes[4] = (byte)(isStart ? 0x01 : 0x02);
        byte bytesFlag = getBytesFlag(bytes);
        bytes[bytes.length-1] = bytesFlag ;
        toWrite(bytes) ;
    }

    /**
     * Uses a local Calendar so the calendar field used by the download is not disturbed.
     */
    public void toUpdateWorldTime(final Date newDate) {
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(newDate);
        int year = calendar2.get(Calendar.YEAR);
        int month = calendar2.get(Calendar.MONTH);
        int day = calendar2.get(Calendar.DAY_OF_MONTH);
        int hour = calendar2.get(Calendar.HOUR_OF_DAY);
        int minute = calendar2.get(Calendar.MINUTE);
        int second = calendar2.get(Calendar.SECOND);

        byte bytes[] = new byte[13];
        bytes[0] = 0x24;
        bytes[1] =  (byte)(bytes.length-3);
        bytes[2] = 0x02;
        bytes[3] = 0x04;
        bytes[4] = 0x01;
        // Only the last two decimal digits of the year are sent. Calendar.MONTH counts from 0, so
        // 1 is added, and January is sent as 1.
        bytes[5] = (byte) (year % 100);
        bytes[6] = (byte) (month + 1);
        bytes[7] = (byte) day;
        bytes[8] = (byte) hour;
        bytes[9] = (byte) minute;
        bytes[10] = (byte) second;
        bytes[11] = (byte) 0;

        byte bytesFlag = getBytesFlag(bytes);
        bytes[bytes.length-1] = bytesFlag ;

        MCUTimeUtil.getInstance().setTimeTag(bytes);
        toWrite(bytes) ;

    }

    /**
     * Sends nothing when Devices.isShowNew() returns true.
     */
    public void toUpdateWatchTime(byte hour, byte minute, byte second) {
        L.i("SimpleBleUtils","发送手表指针时间");
        if(Devices.isShowNew()){
            return ;
        }
        byte dataBody[] = new byte[9];
        dataBody[0] = 0x24;
        dataBody[1] = (byte) (dataBody.length - 3);
        dataBody[2] = 0x02;
        dataBody[3] = 0x05;

        dataBody[4] = 0x03;
        dataBody[5] = hour;
        dataBody[6] = minute;
        dataBody[7] = second;

        byte bytesFlag = getBytesFlag(dataBody);
        dataBody[dataBody.length - 1] = bytesFlag;
        toWrite(dataBody) ;
    }

    /**
     * Sends the sitting reminder length in minutes as one byte in byte 6, with command 0x0a and
     * sub-command 0x01 0x05.
     */
    public void setSitToWatch(boolean b , final int minute) {
        byte dataBody[] = new byte[8];
        dataBody[0] = 0x24;
        dataBody[1] = (byte) (dataBody.length - 3);
        dataBody[2] = 0x02;
        dataBody[3] = 0x0a;

        dataBody[4] = 0x01;

        dataBody[5] = 0x05;

        dataBody[6] = (byte) minute;

        byte bytesFlag = getBytesFlag(dataBody);
        dataBody[dataBody.length - 1] = bytesFlag;
        toWrite(dataBody) ;
    }

    /**
     * Splits the alarm time in minutes into hour and minute, so 450 is sent as 7 and 30. The slot
     * is sent 1-based, mirroring how the command 25 reply is read back.
     */
    public void setAlarmEventToWatch(AlarmEventPlan.AlarmEventBean bean , final int index) {
        byte[] dataBody = new byte[12];
        dataBody[0] = 0x24;
        dataBody[1] = (byte) (dataBody.length - 3);
        dataBody[2] = 0x02;
        dataBody[3] = 0x09;
        dataBody[4] = 0x01;

        L.i("SimpleBleUtils bean.getAlarmTime() " + bean.getAlarmTime());

        dataBody[5] = (byte) (bean.getAlarmTime() / 60);
        dataBody[6] = (byte) (bean.getAlarmTime() % 60);
        dataBody[7] = (byte) (bean.getRepeatTime());
        dataBody[8] = (byte) (bean.isRepeat() ? 0x01 : 0x00);
        dataBody[9] = (byte) (index + 1);
        dataBody[10] = (byte) (bean.isOpenType() ? 0x01 : 0x00);

        byte bytesFlag = getBytesFlag(dataBody);
        dataBody[dataBody.length - 1] = bytesFlag;
        toWrite(dataBody) ;
    }

    /**
     * Sends the step goal as a 32-bit little-endian value in bytes 6 to 9. A goal of 10000
     * (0x2710) is sent as 0x10, 0x27, 0x00, 0x00.
     */
    public void sendObjective(int step) {
    	L.i("","同步目标值！");
        byte bytes[] = new byte[11];
        bytes[0] = 0x24;
        bytes[1] = (byte) (bytes.length - 3);
        bytes[2] = 0x02;
        bytes[3] = 0x0a;
        bytes[4] = 0x01;
        bytes[5] = 0x29;
        bytes[6] = (byte)(0x000000ff & step) ;
        bytes[7] = (byte)((0x0000ff00 & step) >> 8) ;
        bytes[8] = (byte)((0x00ff0000 & step) >> 16) ;
        bytes[9] = (byte)((0xff000000 & step) >> 24) ;
        byte bytesFlag = getBytesFlag(bytes);
        bytes[bytes.length - 1] = bytesFlag;
        toWrite(bytes) ;
    }

    /**
     * Starts the two-step serial-number read. The command 21 branch requests the second part when
     * the first arrives.
     */
    public void toReadInCode() {
        toReadInCode(ReadCodeType.FIRST);
    }

    public enum ReadCodeType{
        FIRST,SECOND;
    }

    /**
     * Sends command 0x85, a negative byte in Java. Sub-command 0x11 asks for the first part and
     * 0x12 for the second.
     */
    private void toReadInCode(final ReadCodeType readCodeType) {
        byte dataBody[] = new byte[6];
        dataBody[0] = 0x24;
        dataBody[1] = (byte) (dataBody.length - 3);
        dataBody[2] = 0x02;
        dataBody[3] = (byte)0x85;
        dataBody[4] = readCodeType == ReadCodeType.FIRST ? (byte)0x11 : (byte)0x12;
        byte bytesFlag = getBytesFlag(dataBody);
        dataBody[dataBody.length - 1] = bytesFlag;
        toWrite(dataBody);
    }

    /**
     * Byte 5 is 0x03 when state is true and 0x04 otherwise. The static count is broadcast after
     * the write. A null state throws when it is unboxed.
     */
    public void authorization(Boolean state) {
        byte dataBody[] = new byte[7];
        dataBody[0] = 0x24;
        dataBody[1] = (byte) (dataBody.length - 3);
        dataBody[2] = 0x02;
        dataBody[3] = 0x0a;

        dataBody[4] = 0x01;

        dataBody[5] = (byte)(state ? 0x03 : 0x04);

        byte bytesFlag = getBytesFlag(dataBody);
        dataBody[dataBody.length - 1] = bytesFlag;
        count++;
        L.e(count+"");
        L.i("ARZE10","run---------------->"+dataBody[6]+""+count++);
        toWrite(dataBody);

        {
            Intent intent = new Intent(StaticSouce.NOTIFICATION_SEND);
            intent.putExtra(StaticSouce.NOTIFICATION_SEND, count+"");
            selfContext.sendBroadcast(intent);
        }
    }

    /**
     * Sends command 0x07 with sub-command 0x01, which makes the checksum 0x08.
     */
    public void toSendOTA(){
        L.i("SimpleBleUtils---->APP告诉MCU准备OTA");
        byte[] dataBody = {0x24, 0x03, 0x02, 0x07, 0x01, 0};
        byte bytesFlag = getBytesFlag(dataBody);
        dataBody[dataBody.length-1] = bytesFlag ;

        toWrite(dataBody) ;

        {
            Intent intent = new Intent(StaticSouce.NOTIFICATION_SEND);
            String s = "";
            intent.putExtra(StaticSouce.NOTIFICATION_SEND, s);
            selfContext.sendBroadcast(intent);
        }
    }

    /**
     * Frames shorter than 3 bytes are dropped, because byte 2 decides the characteristic. Any byte
     * 2 value other than 2, 3, 5, 6, 7 or 10 is dropped as well, without writing.
     */
    public void toWrite(byte[] bytes){
    	if(bytes == null || bytes.length < 3){
    		return ;
    	}
    	byte uuidMode = bytes[2];
    	switch (uuidMode) {
			case 3:
				toWriteByData(bytes);
				break;
			case 2:
			case 5:
				toWriteByCode(bytes);
				break;
			case 6:
				// type 6 is written twice, falling through to type 7
				toWriteByCode(bytes);
			case 7:
				toWriteByCode(bytes);
				break;
			case 10:
				toWriteByCode(bytes);
				for (int i = 0; i < bytes.length; i++) {
					Log.w("ARZE","run---------------->"+(bytes[i]&0xff));
				}
				break;
			default:
				break;
		}
    }

    /**
     * Writes go through the inherited toWriteByteByWhile, which takes the main service. They need
     * initBle to have set mainService.
     */
    public void toWriteByCode(byte[] bytes){
    	toWriteByteByWhile(mainService, WRITE_CODE, bytes);
    }

    public void toWriteByData(byte[] bytes){
    	toWriteByteByWhile(mainService, WRITE_DATA, bytes);
    }

    // sum of bytes 3 .. length-2, used as the last byte of a command
    public static byte getBytesFlag(byte[] bytes){
        // Returns 0 for null or for frames shorter than 4 bytes. For 0x24 0x03 0x02 0x06 0x02 the
        // sum of bytes 3 and 4 is 0x08, which becomes the final byte.
        byte flag = 0;
        if(bytes == null || bytes.length < 4){
            return flag ;
        }
        for (int i = 3; i < bytes.length - 1; i++) {
            flag = (byte) ((bytes[i] + flag) & 0xff);
        }
        return flag ;
    }

    /**
     * Command 0x0a with sub-command 0x02 0x01. The UV reading comes back through command 26 with
     * sub-command 2.
     */
    public void getUVValue(){
        L.i("getUVValue", "");
        byte[] bytes = new byte[7];
        bytes[0] = 0x24;
        bytes[1] = (byte) (bytes.length - 3);
        bytes[2] = 0x02;
        bytes[3] = 0x0a;
        bytes[4] = 0x02;
        bytes[5] = 0x01;
        byte bytesFlag = getBytesFlag(bytes);
        bytes[bytes.length - 1] = bytesFlag;
        toWrite(bytes) ;
    }

    /**
     * Called by dataNextOrOver when a download finishes. The checksum is 0x06 + 0x04 = 0x0a.
     */
    public void getTadayNumber(){
        L.i("getTadayNumber", "------>获取当天的步数");
        {
            Intent intent = new Intent(StaticSouce.DATA_SEND);
            intent.putExtra(StaticSouce.DATA_SEND, "SimpleBleUtils---获取当天的步数");
            selfContext.sendBroadcast(intent);
        }
        toWrite(new byte[]{0x24, 0x03, 0x02, 0x06, 0x04, 0x0a}) ;
    }

    /**
     * Reply sent when a command frame's checksum matches.
     */
    private void putCodeSuccee(){
        toWrite(SUCCEE_BYTES) ;
        L.i("SimpleBleUtils putCodeSuccee");
    }

    /**
     * Reply sent when a command frame's checksum does not match.
     */
    private void putCodeFail(){
        toWrite(FAIL_BYTES) ;
        L.i("SimpleBleUtils putCodeFail");
    }

    /**
     * Confirms a command 26 reply by sending 0x0a 0x01 0x02, checksum 0x0d.
     */
    private void sendConnSuccee(){
        byte[] bytes = new byte[7];
        bytes[0] = 0x24;
        bytes[1] = (byte) (bytes.length - 3);
        bytes[2] = 0x02;
        bytes[3] = 0x0a;
        bytes[4] = 0x01;
        bytes[5] = 0x02;
        byte bytesFlag = getBytesFlag(bytes);
        bytes[bytes.length - 1] = bytesFlag;
        toWrite(bytes) ;
    }

    /**
     * Returns null until the inherited isBleDiscoverServices flag is set, so lookups made before
     * discovery do not reach mBluetoothGatt.
     */
    public BluetoothGattService getService(String uuid) {
        if(uuid == null || !isBleDiscoverServices){
            return null ;
        }
        return mBluetoothGatt.getService(UUID.fromString(uuid));
    }

    /**
     * Looks only inside the main service and returns null before initBle has found it.
     */
    public BluetoothGattCharacteristic getCharacteristic(String uuid){
        if(uuid == null || mainService == null){
            return null ;
        }
        return mainService.getCharacteristic(UUID.fromString(uuid));
    }

    /**
     * Writes straight to GATT without the inherited write queue, after a 100 ms pause. Because the
     * method is synchronized, calls on one instance run one after another.
     */
    public synchronized void toWriteByteByWhileOfBootLoader(final BluetoothGattService bluetoothGattService, final BluetoothGattCharacteristic bluetoothGattCharacteristic, final byte[] value) {
        if (bluetoothGattService == null || bluetoothGattCharacteristic == null || value == null
                || value.length == 0 || mBluetoothGatt == null) {
            return;
        }
        bluetoothGattCharacteristic.setValue(value);
        try {
            Thread.sleep(100);
            if (mBluetoothGatt != null){
                mBluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the method above but with no pause and no service check.
     */
    public synchronized void toWriteByteByWhileOfBootLoader2(final BluetoothGattCharacteristic bluetoothGattCharacteristic, final byte[] value) {
        if (bluetoothGattCharacteristic == null || value == null
                || value.length == 0 || mBluetoothGatt == null){
            return;
        }
        bluetoothGattCharacteristic.setValue(value);
        if (mBluetoothGatt != null){
            mBluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic);
            L.i("SimpleBleUtils toWriteByteByWhileOfBootLoader2" + bluetoothGattCharacteristic.setValue(value));
        }

    }
    
    /**
     * Drops every pending read, write and descriptor write in the inherited queues, along with the
     * first pending item and the resend target. Anything not yet sent is lost.
     */
    public void clearAllNoUpdateData(){
        descriptorWriteQueueByWhile.clear();
        characteristicWriteQueue.clear();
        characteristicReadQueue.clear();
        firstToWriteBleWriteClass = null;
        firstCharacteristiToRead = null;
        reSendCharacteristic = null;
    }

    public void toConnectWatch(){
        connectDevice();
    }

    /**
     * True from toStartGetData until the download finishes or fails. Packet requests and
     * WRITE_DATA notifications are ignored while it is false.
     */
    private boolean isUpdate;

    /**
     * Marks a download of 16 or more packets that is waiting for the command 13 reply before it
     * starts.
     */
    private boolean isBigData;

    public boolean isLostNotifly;

    private static int count = 0;

    /**
     * Uses the other frame layout that starts with 0x23, whose last byte comes from
     * getShowBytesFlag. Byte 2 is 5, so toWrite sends it once to the command characteristic. Byte
     * 8 is 0xff when isOpen is true and 0xf0 otherwise.
     */
    public void stopShowTiMing(int timeType , boolean isOpen){
        Log.w("","run------------------>stopShowTiMing");
        byte bt = 0;
        if(isOpen){
            bt = (byte)0xff ;
        }else{
            bt = (byte)0xf0 ;
        }
        byte[] bytes = new byte[11];
        bytes[0] = 0x23 ;
        bytes[1] = 0x01 ;
        bytes[2] = 0x05 ;
        bytes[3] = 0x31 ;
        bytes[4] = (byte)0x81 ;
        bytes[5] = 0x04 ;
        bytes[6] = 0x02 ;
        bytes[7] = 0x04 ;
        bytes[8] = bt ;
        bytes[9] = (byte)timeType ;

        switch (timeType){
            case 0:
                bytes[bytes.length-2] = 0;
                break;
            case 1:
                bytes[bytes.length-2] = 1;
                break;
            case 2:
                bytes[bytes.length-2] = 2;
                break;
            case 3:
                bytes[bytes.length-2] = 3;
                break;
            case 4:
                bytes[bytes.length-2] = 4;
                break;
        }
        byte btss = getShowBytesFlag(bytes);
        bytes[bytes.length-1] = btss ;
        Log.w("ARZE","Run----------------------->"+bytes[2]);
        toWrite(bytes);
    }

    /**
     * Returns without sending when index is outside 0 to 3 or position is above 65535. Byte 2 is
     * 6, so toWrite writes this frame to the command characteristic twice.
     */
    public void currentPointPosition(int index , int position){
        if(index > 3 | index < 0 || position > 65535){
            return;
        }
        byte[] bytes = new byte[12] ;
        byte low = 0x00;
        byte high = 0x00;
        // The position is stored big-endian, high byte first in byte 9. Position 300 gives high 1
        // and low 44.
        if(position > 255){
            low = (byte)(position % 256);
            high = (byte)(position / 256);
        }else{
            low = (byte)position;
        }
        bytes[0] = 0x23 ;
        bytes[1] = 0x01 ;
        bytes[2] = 0x06 ;
        bytes[3] = 0x31 ;
        bytes[4] = (byte)0x81 ;
        bytes[5] = 0x01;
        bytes[6] = 0x02 ;
        bytes[7] = 0x02 ;
        bytes[8] = (byte)index ;
        bytes[9] = high ;
        bytes[10] = low ;
        byte btss = getShowBytesFlag(bytes);
        bytes[bytes.length-1] = btss ;

        toWrite(bytes);
    }

    /**
     * The same 0x23 frame as stopShowTiMing, with the fixed value 0xe0 in byte 8.
     */
    public void stopSmallTiMing(int timeType){
        byte[] bytes = new byte[11];
        bytes[0] = 0x23 ;
        bytes[1] = 0x01 ;
        bytes[2] = 0x05 ;
        bytes[3] = 0x31 ;
        bytes[4] = (byte)0x81 ;
        bytes[5] = 0x04 ;
        bytes[6] = 0x02 ;
        bytes[7] = 0x04 ;
        bytes[8] = (byte)0xe0 ;
        bytes[9] = (byte)timeType ;
        byte btss = getShowBytesFlag(bytes);
        bytes[bytes.length-1] = btss ;
        toWrite(bytes);
    }

    /**
     * The year goes big-endian into bytes 8 and 9, and the other fields go in as single bytes.
     * Byte 2 is 10, so toWrite also logs each byte.
     */
    public void currentTime(int year , int month , int day , int hour , int minute , int second){
        byte yearLow = 0, yearHigh = 0 ;
        if(year > 255){
            yearLow = (byte)(year % 256);
            yearHigh = (byte)(year / 256);
        }else{
            yearLow = (byte)year ;
        }
        byte[] bytes = new byte[16] ;
        bytes[0] = 0x23 ;
        bytes[1] = 0x01 ;
        bytes[2] = 10 ;
        bytes[3] = 0x31 ;
        bytes[4] = (byte)0x81 ;
        bytes[5] = 0x01 ;
        bytes[6] = 0x01 ;
        bytes[7] = 0x01 ;
        bytes[8] = yearHigh ;
        bytes[9] = yearLow ;
        bytes[10] = (byte)month ;
        bytes[11] = (byte)day ;
        bytes[12] = (byte)hour ;
        bytes[13] = (byte)minute ;
        bytes[14] = (byte)second ;
        byte btss = getShowBytesFlag(bytes);
        bytes[bytes.length-1] = btss ;
        toWrite(bytes);
    }

    /**
     * Each byte except the last is XORed with its own position and added to the total, and the
     * total is cut to its low byte. For 0x23, 0x01 the first two bytes add 0x23 and 0x00.
     */
    private byte getShowBytesFlag(byte[] bytes){
        int sum = 0 ;
        for (int i = 0; i < bytes.length-1; i++) {
            byte b = (byte) (bytes[i]^i) ;
            sum +=b ;
        }
        return (byte)sum ;
    }
}
