/*
 * Tracks which apps may forward notifications, storing one boolean per app under a key in
 * UserDefaults. The constructor builds a display list that pairs each name from the
 * app_notifly_list string array with the key at the same position in appKeyList, its stored flag
 * and an icon id; setNotiflyObject writes a changed flag back. The two static isAppNotifly methods
 * answer the same question when a notification arrives, one from a SimpleBleUtils.NotiflyEnum
 * value and one from an Android package name, and both read the same keys, so flags set through
 * the list are the ones they see.
 */
package com.prireto.w07.p0063.db;

import android.content.Context;

import com.tallerix.w05.ble.SimpleBleUtils;
import com.prireto.p0063.R;

import java.util.ArrayList;
import java.util.List;

public class AppNotiflyUtils {

	/**
	 * Package names compared by exact string match in isAppNotifly(String); the three Skype
	 * packages share one setting.
	 */
	public static final String FACE_BOOK_1_PAGEAGE = "com.facebook.katana";
	public static final String SKYPE_1_PAGEAGE = "com.skype.rover";
	public static final String SKYPE_2_PAGEAGE = "com.skype.android.access";
	public static final String SKYPE_3_PAGEAGE = "com.skype.raider";
	public static final String MESSENGER_PAGEAGE = "com.facebook.orca";
	public static final String LINE_PAGEAGE = "jp.naver.line.android";
	public static final String INSTAGRAM_PAGEAGE = "com.instagram.android";
	public static final String WATSAPP_PAGEAGE = "com.whatsapp";
	public static final String SNAPCHAR_PAGEAGE = "com.snapchat.android";
	public static final String VIBER_PAGEAGE = "com.viber.voip";
	public static final String WEI_CHAR_PAGEAGE = "com.tencent.mm";
	public static final String SINA_WEI_BO_PAGEAGE = "com.sina.weibo";
	public static final String TWITTER_PAGEAGE = "com.twitter.android";
	public static final String QQ_PAGEAGE = "com.tencent.mobileqq";
	public static final String QQ_WEI_BO_PAGEAGE = "com.tencent.WBlog"; 
	public static final String MOMO_PAGEAGE = "com.immomo.momo";

	/**
	 * Position in this array links the constructor, the enum switch and the package chain: index 0
	 * is Facebook and index 9 the catch-all other entry. Reordering or inserting entries changes
	 * which stored flag each of those paths reads.
	 */
	private static final String appKeyList[] = {
		"app_notifly_facebook",
		"app_notifly_skype",
		"app_notifly_message",
		"app_notifly_line",
		"app_notifly_instagram",
		"app_notifly_watsapp",
		"app_notifly_snapchat",
		"app_notifly_viber",
		"app_notifly_wechat",
		"app_notifly_other"};

	private Context selfContext;
	private List<AppNotiflyObject> notiflyList;
	
	private AppNotiflyUtils() {
	}

	public AppNotiflyUtils(Context context) {
		selfContext = context;
		notiflyList = new ArrayList<AppNotiflyObject>();

		// The names are indexed alongside appKeyList, so the string array may hold at most ten
		// entries; an eleventh raises ArrayIndexOutOfBoundsException, while fewer leave the last
		// keys without a list row.
		String appNameList[] = selfContext.getResources().getStringArray(R.array.app_notifly_list);
		for (int i = 0; i < appNameList.length; i++) {
			// app icons are consecutive drawable resources starting at this id
			AppNotiflyObject appObject = new AppNotiflyObject(appNameList[i]
					, appKeyList[i]
					, UserDefaults.getUserDefault().getBooleanValue(appKeyList[i], false)
					, (R.drawable.app_notifly_0 + i));
			notiflyList.add(appObject);
		}
	}

	public List<AppNotiflyObject> getNotiflyList() {
		return notiflyList;
	}

	/**
	 * Persists the object's current flag under its key, so callers change the flag with
	 * setAppNotifly and then pass the object here. An object with a null or empty key is not
	 * saved.
	 */
	public void setNotiflyObject(AppNotiflyObject notifllyObject) {
		if (notifllyObject.appKey != null && notifllyObject.appKey.length() != 0) {
			UserDefaults.getUserDefault().setBooleanValue(notifllyObject.appKey, notifllyObject.appNotifly);
		}
		return;
	}

	/**
	 * The ten app values read the flag at their appKeyList position, while calls and missed calls
	 * both read isCallNotifly, and SMS, events and email use their own UserDefaults getters. Any
	 * value not listed returns false.
	 */
	public static boolean isAppNotifly(SimpleBleUtils.NotiflyEnum notiflyType) {
		boolean isNoit = false;
		switch (notiflyType) {
			case FACEBOOK:
				isNoit = UserDefaults.getUserDefault().getBooleanValue(appKeyList[0], false);
				break;
			case SKYPE:
				isNoit = UserDefaults.getUserDefault().getBooleanValue(appKeyList[1], false);
				break;
			case MESSENGER:
				isNoit = UserDefaults.getUserDefault().getBooleanValue(appKeyList[2], false);
				break;
			case LINE:
				isNoit = UserDefaults.getUserDefault().getBooleanValue(appKeyList[3], false);
				break;
			case INSTAGRAM:
				isNoit = UserDefaults.getUserDefault().getBooleanValue(appKeyList[4], false);
				break;
			case WHATSAPP:
				isNoit = UserDefaults.getUserDefault().getBooleanValue(appKeyList[5], false);
				break;
			case SNAPCHAT:
				isNoit = UserDefaults.getUserDefault().getBooleanValue(appKeyList[6], false);
				break;
			case VIBER:
				isNoit = UserDefaults.getUserDefault().getBooleanValue(appKeyList[7], false);
				break;
			case WEICHAR:
				isNoit = UserDefaults.getUserDefault().getBooleanValue(appKeyList[8], false);
				break;
			case APP_OTHER:
				isNoit = UserDefaults.getUserDefault().getBooleanValue(appKeyList[9], false);
				break;
			case CALL:
				isNoit = UserDefaults.getUserDefault().isCallNotifly();
				break;
			case SMS:
				isNoit = UserDefaults.getUserDefault().isSmsNotifly();
				break;
			case CALL_MISS:
				isNoit = UserDefaults.getUserDefault().isCallNotifly();
				break;
			case EVENT:
				isNoit = UserDefaults.getUserDefault().isEventType();
				break;
			case EMAIL:
				isNoit = UserDefaults.getUserDefault().isEmailNotifly();
				break;
			default:
				break;
		}
		return isNoit;
	}

	/**
	 * A null or empty name returns false. Any package without its own branch, such as
	 * com.twitter.android or com.tencent.mobileqq, is decided by the app_notifly_other flag at
	 * index 9.
	 */
	public static boolean isAppNotifly(String pageAgeInfo) {
		
		if (pageAgeInfo == null || pageAgeInfo.length() == 0) {
			return false;
		}
		
		boolean isNofity = false;
		if (FACE_BOOK_1_PAGEAGE.equals(pageAgeInfo)) {
			isNofity = UserDefaults.getUserDefault().getBooleanValue(appKeyList[0], false);
		} else if (SKYPE_1_PAGEAGE.equals(pageAgeInfo) || SKYPE_2_PAGEAGE.equals(pageAgeInfo) || SKYPE_3_PAGEAGE.equals(pageAgeInfo)) {
			isNofity = UserDefaults.getUserDefault().getBooleanValue(appKeyList[1], false);
		} else if (MESSENGER_PAGEAGE.equals(pageAgeInfo)) {
			isNofity = UserDefaults.getUserDefault().getBooleanValue(appKeyList[2], false);
		} else if (LINE_PAGEAGE.equals(pageAgeInfo)) {
			isNofity = UserDefaults.getUserDefault().getBooleanValue(appKeyList[3], false);
		} else if (INSTAGRAM_PAGEAGE.equals(pageAgeInfo)) {
			isNofity = UserDefaults.getUserDefault().getBooleanValue(appKeyList[4], false);
		} else if (WATSAPP_PAGEAGE.equals(pageAgeInfo)) {
			isNofity = UserDefaults.getUserDefault().getBooleanValue(appKeyList[5], false);
		} else if (SNAPCHAR_PAGEAGE.equals(pageAgeInfo)) {
			isNofity = UserDefaults.getUserDefault().getBooleanValue(appKeyList[6], false);
		} else if (VIBER_PAGEAGE.equals(pageAgeInfo)) {
			isNofity = UserDefaults.getUserDefault().getBooleanValue(appKeyList[7], false);
		} else if (WEI_CHAR_PAGEAGE.equals(pageAgeInfo)) {
			isNofity = UserDefaults.getUserDefault().getBooleanValue(appKeyList[8], false);
		} else {
			isNofity = UserDefaults.getUserDefault().getBooleanValue(appKeyList[9], false);
		}
		return isNofity;
	}

	/**
	 * Non-static inner class, so each instance belongs to an AppNotiflyUtils. appNotifly holds the
	 * stored flag as read when the list was built, plus any setAppNotifly calls since then.
	 */
	public class AppNotiflyObject {
		private String appName;
		private String appKey;
		private boolean appNotifly;
		private int imageId;

		private AppNotiflyObject() {
		}

		public AppNotiflyObject(String appName, String appKey, boolean appNotifly, int imageId) {
			this.appName = appName;
			this.appKey = appKey;
			this.appNotifly = appNotifly;
			this.imageId = imageId;
		}

		public String getAppName() {
			return appName;
		}

		public void setAppName(String appName) {
			this.appName = appName;
		}

		public String getAppKey() {
			return appKey;
		}

		public void setAppKey(String appKey) {
			this.appKey = appKey;
		}

		public boolean isAppNotifly() {
			return appNotifly;
		}

		public void setAppNotifly(boolean appNotifly) {
			this.appNotifly = appNotifly;
		}

		public int getImageId() {
			return imageId;
		}

		public void setImageId(int imageId) {
			this.imageId = imageId;
		}
	}
}
