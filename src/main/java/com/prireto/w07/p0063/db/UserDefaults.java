/*
 * Keeps the app's persistent settings in the default SharedPreferences. These cover user profile,
 * daily targets, sit and do-not-disturb windows, call and SMS notice options, device identity,
 * time zone, OTA download state and several JSON lists. One static instance is built by
 * initUserDefault from the Application and fetched by getUserDefault. Most setters write through a
 * single shared editor and commit at once. Every getter supplies a fixed fallback when its key is
 * absent. Times of day are stored as hour-minute strings through SimpleDateUtils, the two notice
 * enums as the ints 0 to 2, and lists as JSON array text.
 */
package com.prireto.w07.p0063.db;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.tallerix.w05.utils.SimpleDateUtils;
import com.prireto.p0063.R;

import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

public class UserDefaults {

    /**
     * Height and weight bounds published for callers; setUserHeight and setUserWeight store
     * whatever they are given without checking these limits.
     */
    public static final int MAX_HEIGHT = 250;
    public static final int MIN_HEIGHT = 60;
    public static final int MAX_WEIGHT = 250;
    public static final int MIN_WEIGHT = 30;
    /**
     * Public, mutable static key text used by setSetTime and getSetTime; changing it at runtime
     * changes which entry they read and write.
     */
    public static String SET_TEIM ="SET_TEIM";
    /**
     * Despite its value, this string is the preference key under which getLoginStatus and
     * setLoginStatus keep the status, not a status value itself.
     */
    private final String USER_LOGIN_STATUS = "0";
    /**
     * Holds the last instance built by initUserDefault; it stays null until that method runs.
     */
    public static UserDefaults userDefaultInstance;
    /**
     * Kept only so getTimeZone can load the time-zone string array from resources.
     */
    private Context context;

    /**
     * Opens the default shared preferences for the given context and creates the one editor that
     * most setters below reuse.
     */
    private UserDefaults(Context contex) {
        this.context = contex;
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        editor = preferences.edit();
    }

    private UserDefaults() {
    }

    /**
     * Each call builds a fresh instance and replaces the static one, so it belongs in application
     * start-up before any getUserDefault call. Passing the Application ties the stored context to
     * the process rather than to a screen.
     */
    public static UserDefaults initUserDefault(Application application) {
        userDefaultInstance = new UserDefaults(application);
        return userDefaultInstance;

    }

    /**
     * Returns whatever initUserDefault last stored, so callers get null if initialization has not
     * happened yet.
     */
    public static UserDefaults getUserDefault() {
        return userDefaultInstance;
    }

    private SharedPreferences preferences;
    /**
     * Shared by most setters; each one calls commit right after its put, so no pending change is
     * left in this editor between calls.
     */
    private SharedPreferences.Editor editor;

    private final String INDEX_INSERT = "";

    private final String USER_STEP_TARGET = INDEX_INSERT + "USER_STEP_TARGET";

    /** 睡眠目标*/
    private final String USER_SLEEP_TARGET = INDEX_INSERT + "USER_SLEEP_TARGET";
    private final String USER_SIT_TYPE = INDEX_INSERT + "USER_SIT_TYPE";
    private final String USER_SIT_TARGET = INDEX_INSERT + "USER_SIT_TARGET";
    private final String USER_UV_TARGET = INDEX_INSERT + "USER_UV_TARGET";
    private final String USER_TODAY_STEPS = INDEX_INSERT + "USER_TODAY_STEPS";

    private final String USER_ONE_OPEN = INDEX_INSERT + "USER_ONE_OPEN";
    private final String USER_ONE_OPEN1 = INDEX_INSERT + "USER_ONE_OPEN1";

    private final String USER_SIT_START_TIME = INDEX_INSERT + "USER_SIT_START_TIME";
    private final String USER_SIT_END_TIME = INDEX_INSERT + "USER_SIT_END_TIME";
    private final String USER_IS_CONFIG = "USER_IS_CONFIG";

    private final String DEVICE_BEFORE_UUID = "DEVICE_BEFORE_UUID";
    private final String DEVICE_UUID = "DEVICE_UUID";
    private final String DEVICE_NAME = "DEVICE_NAME";
    private final String DEVICE_FW_NAME = "DEVICE_FW_NAME";
    private final String DEVICE_POWRE = "DEVICE_POWRE";


    private final String IS_CALL_NOTIFLY = "IS_CALL_NOTIFLY";
    private final String IS_SMS_NOTIFLY = "IS_SMS_NOTIFLY";
    private final String IS_EMAIL_NOTIFLY = "IS_EMAIL_NOTIFLY";
    private final String CALL_NOTIFLY_TYPE = "CALL_NOTIFLY_TYPE";
    private final String SMS_NOTIFLY_TYPE = "SMS_NOTIFLY_TYPE";
    private final String IS_FILTER_NOTIFLY = "IS_FILTER_NOTIFLY";
    private final String FILTER_NOTIFLY_START = "FILTER_NOTIFLY_START";
    private final String FILTER_NOTIFLY_END = "FILTER_NOTIFLY_END";
    private final String LOST_NOTIFLY = "LOST_NOTIFLY";
    private final String FIND_NOTIFLY = "FIND_NOTIFLY";
    /**
     * Public, non-final key used by getTakePhotoTime, setTakePhotoTime and clearTime().
     */
    public String TAKE_PHOTO_TIME = "TAKE_PHOTO_TIME";



    private final String EVENT_LIST = "EVENT_LIST";


    private final String EVENT_TIME = "EVENT_TIME";
    private final String EVENT_TYPE = "EVENT_TYPE";
    private final String EVENT_REPEAT = "EVENT_REPEAT";

    private final String ALARM_EVENT_LIST = "ALARM_EVENT_LIST";

    private final String UPDATE_BLACK_TIME = "UPDATE_BLACK_TIME";


    private final String USER_INFO_HEADIMAGEURL = INDEX_INSERT + "USER_INFO_HEADIMAGEURL";
    private final String USER_INFO_NICKNAME = INDEX_INSERT + "USER_INFO_NICKNAME";
    private final String USER_INFO_SEX = INDEX_INSERT + "USER_INFO_SEX";
    private final String USER_INFO_BIRTHER_YEAR = INDEX_INSERT + "USER_INFO_BIRTHER_YEAR";
    private final String USER_INFO_WEIGHT = INDEX_INSERT + "USER_INFO_WEIGHT";
    private final String USER_INFO_HEIGHT = INDEX_INSERT + "USER_INFO_HEIGHT";
    private final String USER_INFO_ADDRESS1 = INDEX_INSERT + "USER_INFO_ADDRESS1";
    private final String USER_INFO_ADDRESS2 = INDEX_INSERT + "USER_INFO_ADDRESS2";
    private final String USER_INFO_ADDRESS3 = INDEX_INSERT + "USER_INFO_ADDRESS3";




    private final String TIME_ZONE = "TIME_ZONE";
    private final String AUTO_TIME_ZONG = "AUTO_TIME_ZONG";
    private final String TIME_IS_SUMMER = "TIME_IS_SUMMER";
    private final String OTHER_MOTOR_TYPE = "OTHER_MOTOR_TYPE";
    private final String OTHER_SPORT_TYPE = "OTHER_SPORT_TYPE";
    private final String NFC_DB = "NFC_DB";
    private final String LASET_PHOTO_PATH = "LASET_PHOTO_PATH";
    /**
     * Used only as the preference key under which getBroadcast_Information and
     * setBroadcast_Information keep their value.
     */
    private final String EQUIPMENT_BROADCAST_INFORMATION="06FF5030303031";
    private final String NFC_NAME = "NFC_NAME";
    private final String NFC_TEL = "NFC_TEL";
    private final String NFC_EMAIL = "NFC_EMAIL";
    private final String NFC_COMM = "NFC_COMM";
    private final String OTA_DOWN_VERSION = "OTA_DOWN_VERSION";
    private final String OTA_DOWN_PATH = "OTA_DOWN_PATH";

    private final String OTA_DOWN_FOCE_UPDATE = "OTA_DOWN_FOCE_UPDATE";


    /**
     * Doubles as the fallback that getBroadcast_Information returns when nothing has been saved.
     */
    private final String N0_DEVICE_MESSAGE="06FF5031";
    public String getN0_DEVICE_MESSAGE() {
        return N0_DEVICE_MESSAGE;
    }

    public int getStepTarget() {
        // Falls back to 10000 when no target has been saved.
        return preferences.getInt(USER_STEP_TARGET, 10000);
    }

    public void setStepTarget(int stepTarget) {
        // commit writes synchronously and returns a success flag, which is ignored here as in
        // every setter in this class.
        editor.putInt(USER_STEP_TARGET, stepTarget).commit();
    }

    ///////睡眠目标
    public int getSleepTarget() {
        // Falls back to 8 when no sleep target has been saved.
        return preferences.getInt(USER_SLEEP_TARGET, 8);
    }

    public void setSleepTarget(int sleepTarget) {
        editor.putInt(USER_SLEEP_TARGET, sleepTarget).commit();
    }

    /**
     * 0 久坐 1 监听
     *
     * @return
     */
    public int getCoingType() {
        // Reads the key held in the CONNING field, which is declared near the end of the class; it
        // is read only when this method runs, so placement does not matter.
        return preferences.getInt(CONNING, 0);
    }

    public void setCoingType(int coingType) {
        editor.putInt(CONNING, coingType).commit();
    }

    /**
     * 静坐提醒方式 true 变色  false 震动
     *
     * @return
     */
    public boolean getSitType() {
        return preferences.getBoolean(USER_SIT_TYPE, false);
    }

    public void setSitType(boolean sitType) {
        editor.putBoolean(USER_SIT_TYPE, sitType).commit();
    }

    /**
     * uv目标
     *
     * @return
     */
    public int getUVTarget() {
        return preferences.getInt(USER_UV_TARGET, 0);
    }

    public void setUVTarget(int uvTarget) {
        editor.putInt(USER_UV_TARGET, uvTarget).commit();
    }

    /**
     * 今日步数
     *
     * @return
     */
    public String getStepsToday() {
        // Steps are kept as text with "0" as the fallback, so callers have to parse the value
        // themselves.
        return preferences.getString(USER_TODAY_STEPS, "0");
    }

    public void setStepsToday(String stepsToday) {
        editor.putString(USER_TODAY_STEPS, stepsToday).commit();
    }

    /**
     * 唤醒
     *
     * @return
     */
    public boolean isOpen() {
        return preferences.getBoolean(USER_ONE_OPEN, false);
    }

    public void setOpen(boolean open) {
        editor.putBoolean(USER_ONE_OPEN, open).commit();
    }

    /**
     * 唤醒1
     *
     * @return
     */
    public int getOpens() {
        return preferences.getInt(USER_ONE_OPEN1, 0);
    }

    public void setOpens(int opens) {
        editor.putInt(USER_ONE_OPEN1, opens).commit();
    }

    /**
     * 静坐目标
     *
     * @return
     */
    public int getSitTarget() {
        return preferences.getInt(USER_SIT_TARGET, 0);
    }

    public void setSitTarget(int sitTarget) {
        editor.putInt(USER_SIT_TARGET, sitTarget).commit();
    }


    /**
     * 静坐起点时间
     *
     * @return
     * @throws ParseException
     */
    public Date getSitStartTime() throws ParseException {
        // The stored hour-minute text is turned back into a Date. A saved value that
        // SimpleDateUtils cannot parse reaches the caller as ParseException. With nothing saved,
        // the window runs from "00:00" here to "23:59" in getSitEndTime.
        return SimpleDateUtils.getDateByHMString(preferences.getString(USER_SIT_START_TIME, "00:00"));
    }

    public void setSitStartTime(Date startTime) {
        // Only the hour-minute form of the Date is stored, so any day part of startTime is lost on
        // the round trip.
        editor.putString(USER_SIT_START_TIME, SimpleDateUtils.getHMString(startTime)).commit();
    }

    /**
     * 静坐结束时间
     *
     * @return
     * @throws ParseException
     */
    public Date getSitEndTime() throws ParseException {
        return SimpleDateUtils.getDateByHMString(preferences.getString(USER_SIT_END_TIME, "23:59"));
    }

    public void setSitEndTime(Date endTime) {
        editor.putString(USER_SIT_END_TIME, SimpleDateUtils.getHMString(endTime)).commit();
    }

    /**
     * 来电提醒
     *
     * @return
     */
    public boolean isCallNotifly() {
        return preferences.getBoolean(IS_CALL_NOTIFLY, false);
    }

    public void setCallNotifly(boolean isCallNotifly) {
        editor.putBoolean(IS_CALL_NOTIFLY, isCallNotifly).commit();
    }

    /**
     * 登录状态
     *
     * @return
     */
    public String getLoginStatus() {
        return preferences.getString(USER_LOGIN_STATUS, "0");
    }

    public void setLoginStatus(String loginStatus) {
        editor.putString(USER_LOGIN_STATUS, loginStatus).commit();
    }


    public CallNotiflyType getCallNotiflyType() {
        // Reads the stored int, using 0 when absent, and maps it through the private helper below.
        return getCallNotiflyType(preferences.getInt(CALL_NOTIFLY_TYPE, 0));
    }

    public void setCallNotiflyType(CallNotiflyType callType) {
        editor.putInt(CALL_NOTIFLY_TYPE, getCallNotiflyValue(callType)).commit();
    }

    /**
     * Example: a stored 1 gives CALL_CONTACT. Any value outside 0 to 2, such as 5, matches no case
     * and keeps the initial CALL_ALL.
     */
    private CallNotiflyType getCallNotiflyType(int type) {
        CallNotiflyType callType = CallNotiflyType.CALL_ALL;
        switch (type) {
            case 0:
                callType = CallNotiflyType.CALL_ALL;
                break;
            case 1:
                callType = CallNotiflyType.CALL_CONTACT;
                break;
            case 2:
                callType = CallNotiflyType.CALL_SET;
                break;
        }
        return callType;
    }

    /**
     * Spells out each value instead of using the enum ordinal, so reordering CallNotiflyType
     * constants would not change ints already saved on disk.
     */
    private int getCallNotiflyValue(CallNotiflyType callType) {
        int value = 0;
        switch (callType) {
            case CALL_ALL:
                value = 0;
                break;
            case CALL_CONTACT:
                value = 1;
                break;
            case CALL_SET:
                value = 2;
                break;
        }
        return value;
    }

    /**
     * 短信提醒
     *
     * @return
     */
    public boolean isSmsNotifly() {
        return preferences.getBoolean(IS_SMS_NOTIFLY, false);
    }

    public void setSmsNotifly(boolean isMessageNotifly) {
        editor.putBoolean(IS_SMS_NOTIFLY, isMessageNotifly).commit();
    }

    /**
     * email 提醒
     *
     * @return
     */
    public boolean isEmailNotifly() {
        return preferences.getBoolean(IS_EMAIL_NOTIFLY, false);
    }

    public void setEmailNotifly(boolean isEmailNotifly) {
        editor.putBoolean(IS_EMAIL_NOTIFLY, isEmailNotifly).commit();
    }

    /**
     * 获取Sms 提醒方式
     *
     * @return
     */
    public SmsNotiflyType getSmsNotiflyType() {
        // Same scheme as the call type: the stored int is 0 when absent and is mapped by
        // getSmsNotiflyType(int).
        return getSmsNotiflyType(preferences.getInt(SMS_NOTIFLY_TYPE, 0));

    }

    /**
     * 设置Sms提醒方式
     */
    public void setSmsNotiflyType(SmsNotiflyType smsType) {
        editor.putInt(SMS_NOTIFLY_TYPE, getSmsNotiflyValue(smsType)).commit();
    }

    /**
     * Values other than 0, 1 or 2 fall back to SMS_ALL.
     */
    private SmsNotiflyType getSmsNotiflyType(int type) {
        SmsNotiflyType smsType = SmsNotiflyType.SMS_ALL;
        switch (type) {
            case 0:
                smsType = SmsNotiflyType.SMS_ALL;
                break;
            case 1:
                smsType = SmsNotiflyType.SMS_CONTACT;
                break;
            case 2:
                smsType = SmsNotiflyType.SMS_SET;
                break;
        }
        return smsType;
    }

    /**
     * Inverse of getSmsNotiflyType(int). A round trip through both helpers returns the same
     * constant for each of the three values.
     */
    private int getSmsNotiflyValue(SmsNotiflyType smsType) {
        int value = 0;
        switch (smsType) {
            case SMS_ALL:
                value = 0;
                break;
            case SMS_CONTACT:
                value = 1;
                break;
            case SMS_SET:
                value = 2;
                break;
        }
        return value;
    }

    /**
     * 是否启用免打扰模式
     *
     * @return
     */
    public boolean getIsFilterNotifly() {
        return preferences.getBoolean(IS_FILTER_NOTIFLY, false);
    }

    public void setFilterNotifly(boolean filter) {
        editor.putBoolean(IS_FILTER_NOTIFLY, filter).commit();
    }

    public Date getFilterStartDate() throws ParseException {
        // With nothing saved, the window runs from "23:00" to "6:00", so its end is earlier on the
        // clock than its start. The returned Dates carry only hour and minute, so deciding whether
        // a moment falls in a window that crosses midnight is left to the caller.
        return SimpleDateUtils.getDateByHMString(preferences.getString(FILTER_NOTIFLY_START, "23:00"));
    }

    public void setFilterStartDate(Date startTime) {
        editor.putString(FILTER_NOTIFLY_START, SimpleDateUtils.getHMString(startTime)).commit();
    }

    public Date getFilterEndDate() throws ParseException {
        return SimpleDateUtils.getDateByHMString(preferences.getString(FILTER_NOTIFLY_END, "6:00"));
    }

    public void setFilterEndDate(Date endTime) {
        editor.putString(FILTER_NOTIFLY_END, SimpleDateUtils.getHMString(endTime)).commit();
    }


    /**
     * 头像链接地址
     *
     * @return
     */
    public String getHeadImageUrl() {
        // Returns null when no URL has been saved, so callers must handle null.
        return preferences.getString(USER_INFO_HEADIMAGEURL, null);
    }

    public void setHeadImageUrl(String headImageUrl) {
        editor.putString(USER_INFO_HEADIMAGEURL, headImageUrl).commit();
    }

    public String getNickName() {
        return preferences.getString(USER_INFO_NICKNAME, "MYWATCH");
    }

    public void setNickName(String nickName) {
        editor.putString(USER_INFO_NICKNAME, nickName).commit();
    }

    /**
     * 用户性别 true 男  false  女
     *
     * @return
     */
    public boolean isUserSex() {
        // True is stored for male, per the comment above; true is also the fallback.
        return preferences.getBoolean(USER_INFO_SEX, true);
    }

    public void setUserSex(boolean userSex) {
        editor.putBoolean(USER_INFO_SEX, userSex).commit();
    }

    public String getBirtherDay() {
        // Returns the saved text as is, without parsing it, with "1990-01-31" as the fallback.
        return preferences.getString(USER_INFO_BIRTHER_YEAR, "1990-01-31");
    }

    public void setBirtherDay(Date birtherDate) {
        // Formats the Date with SimpleDateUtils.getDateString before storing it.
        editor.putString(USER_INFO_BIRTHER_YEAR, SimpleDateUtils.getDateString(birtherDate)).commit();
    }

    public void setBirtherDay(String dateString) {
        // The text is parsed only as a check. If getDateByString returns null, nothing is written
        // and the call does nothing. Otherwise the original string is stored, not a reformatted
        // one.
        Date date = SimpleDateUtils.getDateByString(dateString);
        if (date != null) {
            editor.putString(USER_INFO_BIRTHER_YEAR, dateString).commit();
        }
    }

    /**
     * 用户体重
     *
     * @return
     */
    public int getUserWeight() {
        // Falls back to 60, inside MIN_WEIGHT..MAX_WEIGHT; getUserHeight falls back to 170.
        return preferences.getInt(USER_INFO_WEIGHT, 60);
    }

    public void setUserWeight(int userWeight) {
        editor.putInt(USER_INFO_WEIGHT, userWeight).commit();
    }

    /**
     * 用户身高
     *
     * @return
     */
    public int getUserHeight() {
        return preferences.getInt(USER_INFO_HEIGHT, 170);
    }

    public void setUserHeight(int userHeight) {
        editor.putInt(USER_INFO_HEIGHT, userHeight).commit();
    }


    public String getAdress1() {
        // The three address getters return null for any slot that has never been set.
        return preferences.getString(USER_INFO_ADDRESS1, null);
    }

    public void setAdress1(String adress1) {
        editor.putString(USER_INFO_ADDRESS1, adress1).commit();
    }

    public String getAdress2() {
        return preferences.getString(USER_INFO_ADDRESS2, null);
    }

    public void setAdress2(String adress2) {
        editor.putString(USER_INFO_ADDRESS2, adress2).commit();
    }

    public String getAdress3() {
        return preferences.getString(USER_INFO_ADDRESS3, null);
    }

    public void setAdress3(String adress3) {
        editor.putString(USER_INFO_ADDRESS3, adress3).commit();
    }


    /**
     * 是否开启自动获取时区 true 表示 开启
     */
    public boolean getAutoTimeZone() {
        // Automatic time zone counts as on when nothing has been saved.
        return preferences.getBoolean(AUTO_TIME_ZONG, true);
    }

    public void setAutoTimeZone(boolean autoTime) {
        editor.putBoolean(AUTO_TIME_ZONG, autoTime).commit();
    }

    public int getTimeZone() {
        // A stored 23, which is also the value used when nothing is saved, means no explicit
        // choice. The index is then worked out from the device zone; any other stored value is
        // returned unchanged.
        int timeZone = preferences.getInt(TIME_ZONE, 23);
        if (timeZone == 23) {
            TimeZone timeZong = TimeZone.getDefault();
            // Takes the short display name of the device zone, using the daylight-time variant
            // when the current moment is in daylight time.
            String timeZongShort = timeZong.getDisplayName(timeZong.inDaylightTime(new Date()), TimeZone.SHORT);
            // The result is an index into this resource array, so its order has to match whatever
            // code reads the returned index.
            String[] timeZongs = context.getResources().getStringArray(R.array.time_zongs);
            for (int i = 0;i<timeZongs.length;i++){
                // Both sides are trimmed before comparing. The first matching entry wins, and its
                // index is returned without being saved.
                if(timeZongShort.trim().equals(timeZongs[i].trim())){
                    timeZone = i;
                    return timeZone;
                }
            }
        }
        // Reached with 23 when no array entry matches the device zone's short name, or with the
        // stored non-23 value.
        return timeZone;
    }

    public void setTimeZone(int timeZone) {
        editor.putInt(TIME_ZONE, timeZone).commit();
    }

    public boolean isSummer() {
        return preferences.getBoolean(TIME_IS_SUMMER, false);
    }

    public void setSummer(boolean isSummer) {
        editor.putBoolean(TIME_IS_SUMMER, isSummer).commit();
    }

    public boolean isLostNotifly() {
        return preferences.getBoolean(LOST_NOTIFLY, false);
    }

    public void setLostNotifly(boolean lostNotifly) {
        editor.putBoolean(LOST_NOTIFLY, lostNotifly).commit();
    }

    public boolean isFindNotifly() {
        // Unlike the lost notice, this one counts as on when nothing has been saved.
        return preferences.getBoolean(FIND_NOTIFLY, true);
    }

    public void setFindNotifly(boolean findNotifly) {
        editor.putBoolean(FIND_NOTIFLY, findNotifly).commit();
    }


    /**
     * 其他计步模式
     *
     * @return
     */
    public boolean getMotorType() {
        return preferences.getBoolean(OTHER_MOTOR_TYPE, false);
    }

    public void setMotorType(boolean motorType) {
        editor.putBoolean(OTHER_MOTOR_TYPE, motorType).commit();
    }

    /**
     * 运动模式
     *
     * @return
     */
    public boolean getSportType() {
        // Sport mode counts as on by default, while the other step mode in getMotorType counts as
        // off.
        return preferences.getBoolean(OTHER_SPORT_TYPE, true);
    }

    public void setSportType(boolean sportType) {
        editor.putBoolean(OTHER_SPORT_TYPE, sportType).commit();
    }


    /**
     * 黑名单更新时间
     *
     * @return
     */
    public long getUpdateBlackListTime() {
        // With nothing saved, this returns the current time minus 10001 ms. A caller computing now
        // minus this value therefore sees at least 10001 ms elapsed.
        return preferences.getLong(UPDATE_BLACK_TIME, System.currentTimeMillis() - 10000 - 1);
    }

    public void setUpdateBlackListTime(long time) {
        editor.putLong(UPDATE_BLACK_TIME, time).commit();
    }


    public int getTakePhotoTime() {
        // Read as an int, the same type that setTakePhotoTime and clearTime() write, so the entry
        // is never read with a mismatched type.
        return preferences.getInt(TAKE_PHOTO_TIME, 0);

    }


    public void setTakePhotoTime(int time) {
        editor.putInt(TAKE_PHOTO_TIME, time).commit();

    }

    public void setLastPhotoPath(String path) {
        // Read back by getLastPhotoPath, which returns null until a path is saved.
        editor.putString(LASET_PHOTO_PATH, path).commit();

    }
    public void clearTime(){
        // Resets TAKE_PHOTO_TIME to 0 as an int, the type getTakePhotoTime reads it with.
        this.editor.putInt(TAKE_PHOTO_TIME,0);
        this.editor.commit();
    }

    /**
     * Despite the shared method name, this overload stores deName under the same key that
     * setDeviceName uses, so getDeviceName returns it. The photo time is left untouched.
     */
    public void clearTime(String deName){
        editor.putString(DEVICE_NAME, deName).commit();
    }





    public boolean isConfig() {
        return preferences.getBoolean(USER_IS_CONFIG, false);
    }

    public void setConfig(boolean isConfig) {
        editor.putBoolean(USER_IS_CONFIG, isConfig).commit();
    }

    public String getBeforeDeviceUUID() {
        // Null means no earlier device UUID has been recorded; getDeviceUUID and getDeviceName
        // also return null until they are set.
        return preferences.getString(DEVICE_BEFORE_UUID, null);
    }

    public void setBeforeDeviceUUID(String beforeDeviceUUID) {
        editor.putString(DEVICE_BEFORE_UUID, beforeDeviceUUID).commit();
    }


    public String getDeviceUUID() {
        return preferences.getString(DEVICE_UUID, null);
    }

    public void setDeviceUUID(String device_UUID) {
        editor.putString(DEVICE_UUID, device_UUID).commit();
    }

    public String getDeviceName() {
        return preferences.getString(DEVICE_NAME, null);
    }
    public void setDeviceName(String deName) {
        editor.putString(DEVICE_NAME, deName).commit();
    }


    public Date getEventTime() throws ParseException {
        // Falls back to "20:00" when no event time has been saved; parse failures surface as
        // ParseException.
        return SimpleDateUtils.getDateByHMString(preferences.getString(EVENT_TIME, "20:00"));
    }

    public void setEventTime(Date eventTime) {
        editor.putString(EVENT_TIME, SimpleDateUtils.getHMString(eventTime)).commit();
    }



    /**
     * true  是重复提醒  false 是单次提醒
     *
     * @return
     */
    public boolean isEventType() {
        return preferences.getBoolean(EVENT_TYPE, false);
    }

    public void setEventType(boolean eventType) {
        editor.putBoolean(EVENT_TYPE, eventType).commit();
    }

    /**
     * 重复方式
     *
     * @return
     */
    public boolean isEventRepeat() {
        return preferences.getBoolean(EVENT_REPEAT, false);
    }

    public void setEventRepeat(boolean eventRepeat) {
        editor.putBoolean(EVENT_REPEAT, eventRepeat).commit();
    }







    public float getOtaDownVersion() {
        // -1 is the fallback when no downloaded OTA version has been saved.
        return preferences.getFloat(OTA_DOWN_VERSION, -1);
    }

    public void setOtaDownVersion(float version) {
        editor.putFloat(OTA_DOWN_VERSION, version).commit();
    }

    public String getOtaDownPath(){
        // Null until a download path has been stored with setOtaDownPath.
        return preferences.getString(OTA_DOWN_PATH, null);
    }

    public void setOtaDownPath(String path) {
        editor.putString(OTA_DOWN_PATH, path).commit();
    }

    public boolean getOtaFoceUpdate(){

        return preferences.getBoolean(OTA_DOWN_FOCE_UPDATE, false);
    }

    public String getLastPhotoPath() {
        return preferences.getString(LASET_PHOTO_PATH, null);
    }
    public void setOtaFoceUpdate(boolean foceUpdate) {
        editor.putBoolean(OTA_DOWN_FOCE_UPDATE, foceUpdate).commit();
    }


    public JSONArray getEventList() {
        // The stored JSON text is parsed into a new array on every call, so changes to the
        // returned array are not saved until saveEventList is called.
        String jsonString = preferences.getString(EVENT_LIST, "");
        JSONArray array;
        try {
            array = new JSONArray(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
            // Any text that does not parse as a JSON array, including an absent entry, yields a
            // new empty array, so callers never receive null. The exception is only printed.
            array = new JSONArray();
        }
        return array;

    }

    public void saveEventList(JSONArray list) {
        // Uses a fresh editor from preferences.edit() rather than the shared one, and commits the
        // array's JSON text at once.
        preferences.edit().putString(EVENT_LIST, list.toString()).commit();
    }

    public void saveAlarmEventList(JSONArray list) {
        // Stores the alarm list as JSON text, just as saveEventList does for the event list.
        preferences.edit().putString(ALARM_EVENT_LIST, list.toString()).commit();
    }

    public JSONArray getAlarmEventList() {
        // Same parse-or-empty pattern as getEventList, applied to the alarm list key.
        String jsonString = preferences.getString(ALARM_EVENT_LIST, "");
        JSONArray array;
        try {
            array = new JSONArray(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
            array = new JSONArray();
        }
        return array;

    }


    public JSONArray getNfcList() {
        // Same parse-or-empty pattern as getEventList, applied to the NFC list key.
        String jsonString = preferences.getString(NFC_DB, "");
        JSONArray array;
        try {
            array = new JSONArray(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
            array = new JSONArray();
        }
        return array;

    }

    public void saveNfcList(JSONArray list) {
        // Overwrites the whole NFC list with the JSON text of the given array.
        preferences.edit().putString(NFC_DB, list.toString()).commit();
    }


    public String getNfcName() {
        // The NFC contact getters return an empty string, not null, when nothing has been saved.
        return preferences.getString(NFC_NAME,"");
    }
    public void setNfcName(String nfcName) {
         editor.putString(NFC_NAME, nfcName).commit();
    }

    public String getNfcTel() {
        return preferences.getString(NFC_TEL,"");
    }
    public void setSetTime(int status) {
        // Stored under the public static SET_TEIM key and read back by getSetTime with 0 as the
        // fallback.
        editor.putInt(SET_TEIM, status).commit();
    }

    public int getSetTime() {
        return preferences.getInt(SET_TEIM,0);

    }
    public void setNfcTel(String nfcTel) {
        editor.putString(NFC_TEL, nfcTel).commit();
    }

    public String getNfcEmail() {
        return preferences.getString(NFC_EMAIL,"");
    }
    public void setNfcEmail(String nfcEmail) {
        editor.putString(NFC_EMAIL, nfcEmail).commit();
    }
    public String getNfcComm() {
        return preferences.getString(NFC_COMM,"");
    }
    public void setNfcComm(String nfcComm) {
        editor.putString(NFC_COMM, nfcComm).commit();
    }
    /**
     *获取BooleanValue
     * */
    public boolean getBooleanValue(String key, boolean defValue){
        // Any key may be passed, including the text of a key defined above. If that entry holds a
        // non-boolean value, SharedPreferences throws ClassCastException.
        return preferences.getBoolean(key, defValue);
    }
    /**
     *设置BooleanValue
     * */
    public void setBooleanValue(String key, boolean value) {
        // Writes through the shared editor with an immediate commit, like the named setters.
        editor.putBoolean(key, value).commit();
    }


    public String getBroadcast_Information() {
        // Falls back to the N0_DEVICE_MESSAGE constant when no broadcast information has been
        // saved.
        return preferences.getString(EQUIPMENT_BROADCAST_INFORMATION,N0_DEVICE_MESSAGE);
    }
    public void setBroadcast_Information(String Information) {
        editor.putString(EQUIPMENT_BROADCAST_INFORMATION, Information).commit();
    }
    /**
     * Key used by getCoingType and setCoingType. The comment on getCoingType gives 0 for sitting
     * and 1 for listening.
     */
    private final String CONNING = "CONNING";

    /**
     * Stored on disk as 0, 1 and 2 through getSmsNotiflyValue, independent of declaration order.
     */
    public enum SmsNotiflyType {
        /**
         * 所有电话
         */
        SMS_ALL,
        /**
         * 只提醒联系人
         */
        SMS_CONTACT,
        /**
         * 只提醒设置的号码
         */
        SMS_SET
    }

    /**
     * Stored on disk as 0, 1 and 2 through getCallNotiflyValue. An unknown stored int reads back
     * as CALL_ALL.
     */
    public enum CallNotiflyType {
        /**
         * 所有电话
         */
        CALL_ALL,
        /**
         * 只提醒联系人
         */
        CALL_CONTACT,
        /**
         * 只提醒设置的号码
         */
        CALL_SET
    }
}
