/*
 * Decides which device family the connected hardware belongs to. It checks whether the broadcast
 * information string stored in UserDefaults contains any StaticSouce constant or DEVICE_CODE_*
 * value listed for a family. Every family test reads the string again and combines contains checks
 * with ||. The feature predicates (UV, clock, NFC, new interface, two clocks) are built only from
 * those tests. Because the tests are substring matches, one string can satisfy several families at
 * once. The string must be non-null, since contains is called on it directly.
 */
package com.tallerix.w05.utils;

import com.prireto.w07.p0063.db.StaticSouce;
import com.prireto.w07.p0063.db.UserDefaults;
import com.umeng.socialize.utils.Log;

/**
 * 设备判断的使用
 */
public class Devices {

	/** 06FF5031 系列的设备 C001*/
	private static final String DEVICE_CODE_C001 = "06FF5031";

	/** 06FF5032 系列的设备 C002*/
	private static final String DEVICE_CODE_C002 = "06FF5032";

	/** 06FF5033 系列的设备 C003*/
	private static final String DEVICE_CODE_C003 = "06FF5033";

	/** 06FF5034 系列的设备 C004*/
	private static final String DEVICE_CODE_C004 = "06FF5034";

	/** 06FF5035 系列的设备 C005*/
	private static final String DEVICE_CODE_C005 = "06FF5035";

	/** 06FF5036 系列的设备 C006*/
	private static final String DEVICE_CODE_C006 = "06FF5036";

	/** 06FF5037 系列的设备 C007*/
	private static final String DEVICE_CODE_C007 = "06FF5037";

	/** 06FF5043 系列的设备 F*/
	private static final String DEVICE_CODE_F = "06FF5043";

	/** 06FF504B 系列的设备 H*/
	private static final String DEVICE_CODE_H = "06FF504B";

	/**
	 * 判断是否是C001设备
	 * 
	 * @return
	 */
	public static boolean isC001() {
		// The string is fetched on each call; nothing is cached in this class.
		String Broadcast_Information = UserDefaults.getUserDefault()
				.getBroadcast_Information();

		// True as soon as any one of the five substrings occurs anywhere in the string. The order
		// of the || terms only decides how many contains calls run.
		boolean isTrue = Broadcast_Information
				.contains(StaticSouce.EQUIPMENT_BROADCAST_INFORMATION1)
				|| Broadcast_Information
						.contains(StaticSouce.EQUIPMENT_BROADCAST_INFORMATION2)
				|| Broadcast_Information
						.contains(StaticSouce.EQUIPMENT_BROADCAST_INFORMATION3)
				|| Broadcast_Information
						.contains(StaticSouce.EQUIPMENT_BROADCAST_INFORMATION4)
				|| Broadcast_Information.contains(DEVICE_CODE_C001);

		return isTrue;
	}

	/**
	 * 判断是否是C002设备
	 * 
	 * @return
	 */
	public static boolean isC002() {
		String Broadcast_Information = UserDefaults.getUserDefault()
				.getBroadcast_Information();

		// Five alternative markers count as C002.
		boolean isTrue = Broadcast_Information
				.contains(StaticSouce.EQUIPMENT_BROADCAST_INFORMATION27)
				|| Broadcast_Information
						.contains(StaticSouce.EQUIPMENT_BROADCAST_INFORMATION18)
				|| Broadcast_Information
						.contains(StaticSouce.EQUIPMENT_BROADCAST_INFORMATION6)
				|| Broadcast_Information
						.contains(StaticSouce.EQUIPMENT_BROADCAST_INFORMATION2005)
				|| Broadcast_Information
						.contains(StaticSouce.EQUIPMENT_BROADCAST_INFORMATION2006)
				|| Broadcast_Information.contains(DEVICE_CODE_C002);

		return isTrue;
	}

	/**
	 * 判断是否是C003设备
	 * 
	 * @return
	 */
	public static boolean isC003() {
		String Broadcast_Information = UserDefaults.getUserDefault()
				.getBroadcast_Information();

		// INFORMATION37 is also one of isFamai's markers, so a device matching it passes both
		// isC003 and isFamai.
		boolean isTrue = Broadcast_Information
				.contains(StaticSouce.EQUIPMENT_BROADCAST_INFORMATION7)
				|| Broadcast_Information
						.contains(StaticSouce.EQUIPMENT_BROADCAST_INFORMATION28)
				|| Broadcast_Information
						.contains(StaticSouce.EQUIPMENT_BROADCAST_INFORMATION37)
				|| Broadcast_Information
						.contains(StaticSouce.EQUIPMENT_BROADCAST_INFORMATION3003)
				|| Broadcast_Information.contains(DEVICE_CODE_C003);

		return isTrue;
	}

	/**
	 * 判断是否是C004设备
	 * 
	 * @return
	 */
	public static boolean isC004() {
		String Broadcast_Information = UserDefaults.getUserDefault()
				.getBroadcast_Information();

		// Three constants plus the C004 code.
		boolean isTrue = Broadcast_Information
				.contains(StaticSouce.EQUIPMENT_BROADCAST_INFORMATION29)
				|| Broadcast_Information
						.contains(StaticSouce.EQUIPMENT_BROADCAST_INFORMATION8)
				|| Broadcast_Information
						.contains(StaticSouce.EQUIPMENT_BROADCAST_INFORMATION4004)
				|| Broadcast_Information.contains(DEVICE_CODE_C004);

		return isTrue;
	}

	/**
	 * 判断是否是C005设备
	 * 
	 * @return
	 */
	public static boolean isC005() {
		String Broadcast_Information = UserDefaults.getUserDefault()
				.getBroadcast_Information();

		// Four constants plus the C005 code.
		boolean isTrue = Broadcast_Information
				.contains(StaticSouce.EQUIPMENT_BROADCAST_INFORMATION30)
				|| Broadcast_Information
						.contains(StaticSouce.EQUIPMENT_BROADCAST_INFORMATION9)
				|| Broadcast_Information
						.contains(StaticSouce.EQUIPMENT_BROADCAST_INFORMATION5003)
				|| Broadcast_Information.contains(StaticSouce.EQUIPMENT_BROADCAST_INFORMATION5006)
				|| Broadcast_Information.contains(DEVICE_CODE_C005);

		return isTrue;
	}

	/**
	 * 判断是否是C006设备
	 * 
	 * @return
	 */
	public static boolean isC006() {
		String Broadcast_Information = UserDefaults.getUserDefault()
				.getBroadcast_Information();

		// Five constants plus the C006 code.
		boolean isTrue = Broadcast_Information
				.contains(StaticSouce.EQUIPMENT_BROADCAST_INFORMATION31)
				|| Broadcast_Information
						.contains(StaticSouce.EQUIPMENT_BROADCAST_INFORMATION32)
				|| Broadcast_Information
						.contains(StaticSouce.EQUIPMENT_BROADCAST_INFORMATION10)
				|| Broadcast_Information
						.contains(StaticSouce.EQUIPMENT_BROADCAST_INFORMATION53)
				|| Broadcast_Information
						.contains(StaticSouce.EQUIPMENT_BROADCAST_INFORMATION6004)
				|| Broadcast_Information.contains(DEVICE_CODE_C006);

		return isTrue;
	}

	/**
	 * 判断是否是H系列设备
	 * 
	 * @return
	 */
	public static boolean isH() {
		String Broadcast_Information = UserDefaults.getUserDefault()
				.getBroadcast_Information();

		// Includes DEVICE_CODE_H, the only marker isH001 tests, so every isH001 device also passes
		// isH.
		boolean isTrue = Broadcast_Information
				.contains(StaticSouce.EQUIPMENT_BROADCAST_INFORMATION13)
				|| Broadcast_Information
						.contains(StaticSouce.EQUIPMENT_BROADCAST_INFORMATION14)
				|| Broadcast_Information
						.contains(StaticSouce.EQUIPMENT_BROADCAST_INFORMATION15)
				|| Broadcast_Information
						.contains(StaticSouce.EQUIPMENT_BROADCAST_INFORMATION36)
				|| Broadcast_Information
						.contains(StaticSouce.EQUIPMENT_BROADCAST_INFORMATIONK003)
				|| Broadcast_Information.contains(DEVICE_CODE_H);

		return isTrue;
	}
	
	/**
	 * 判断是否是C007设备
	 * 
	 * @return
	 */
	public static boolean isC007() {
		String Broadcast_Information = UserDefaults.getUserDefault()
				.getBroadcast_Information();

		// Four constants plus the C007 code.
		boolean isTrue = Broadcast_Information
				.contains(StaticSouce.EQUIPMENT_BROADCAST_INFORMATION33)
				|| Broadcast_Information
						.contains(StaticSouce.EQUIPMENT_BROADCAST_INFORMATION34)
				|| Broadcast_Information
						.contains(StaticSouce.EQUIPMENT_BROADCAST_INFORMATION7003)
				|| Broadcast_Information.contains(StaticSouce.EQUIPMENT_BROADCAST_INFORMATION7004)
				|| Broadcast_Information.contains(DEVICE_CODE_C007);

		// Logs a warning on every call that matches, and isShowNew calls this each time it runs.
		if (isTrue)
		{
			Log.w("ARZE","run---------------------->isTrue");
		}
		
		return isTrue;
	}
	
	/**
	 * 判断是否是F系列设备
	 * 
	 * @return
	 */
	public static boolean isF() {
		String Broadcast_Information = UserDefaults.getUserDefault()
				.getBroadcast_Information();

		// Includes DEVICE_CODE_F, the only marker isF003 tests, so every isF003 device also passes
		// isF.
		boolean isTrue = Broadcast_Information
				.contains(StaticSouce.EQUIPMENT_BROADCAST_INFORMATION12)
				|| Broadcast_Information
						.contains(StaticSouce.EQUIPMENT_BROADCAST_INFORMATIONC003)
				|| Broadcast_Information
						.contains(StaticSouce.EQUIPMENT_BROADCAST_INFORMATIONC004)
				|| Broadcast_Information.contains(DEVICE_CODE_F);

		return isTrue;
	}
	
	/**
	 * 判断是否是特定的测试设备
	 * 
	 * @return
	 */
	public static boolean isFamai() {
		String Broadcast_Information = UserDefaults.getUserDefault()
				.getBroadcast_Information();

		// Both markers also appear in isC001 (INFORMATION2) and isC003 (INFORMATION37), so any
		// isFamai device also passes one of those tests.
		boolean isTrue = Broadcast_Information
				.contains(StaticSouce.EQUIPMENT_BROADCAST_INFORMATION2)
				|| Broadcast_Information
						.contains(StaticSouce.EQUIPMENT_BROADCAST_INFORMATION37);

		return isTrue;
	}

	/**
	 * 是否有UV功能
	 * 
	 * @return
	 */
	public static boolean haveUV() {
		// haveUV and haveNoUV cover different families, and C007, F and H are in neither. So both
		// can be false, and a string matching several families can make both true.
		return isC002() || isC003() || isC005();
	}

	/**
	 * 是否没有 UV 功能
	 * 
	 * @return
	 */
	public static boolean haveNoUV() {
		return isC001() || isC004() || isC006();
	}

	/**
	 * 是否有钟表功能
	 * 
	 * @return
	 */
	public static boolean haveClock() {
		// haveNoClock covers only C002 and C003, so C007, F and H devices pass neither clock test.
		return isC001() || isC004() || isC005()
				|| isC006();
	}

	/**
	 * 是否没有钟表功能
	 * 
	 * @return
	 */
	public static boolean haveNoClock() {
		return isC002() || isC003();
	}
	
	/**
	 * 是否有 NFC 功能
	 * 
	 * @return
	 */
	public static boolean haveNFC() {
		// haveNoNFC covers only C003. C007, F and H pass neither NFC test.
		return isC001() || isC002() || isC004() || isC005()
				|| isC006();
	}
	
	/**
	 * 是否没有 NFC
	 * 
	 * @return
	 */
	public static boolean haveNoNFC() {
		return isC003();
	}
	
	/**
	 * 是H001设备
	 */
	public static boolean isH001() {
		// Matches only the H device code, not the StaticSouce constants that isH also accepts.
		return UserDefaults.getUserDefault()
				.getBroadcast_Information().contains(DEVICE_CODE_H);
	}
	
	/**
	 * 是F003
	 */
	public static boolean isF003(){
		return UserDefaults.getUserDefault()
				.getBroadcast_Information().contains(DEVICE_CODE_F);
	}
	
	/**
	 * 是否是新界面
	 * @return
	 */
	public static boolean isShowNew(){
		// Uses the code-only isF003 and isH001 rather than isF and isH. F or H devices recognised
		// only by a StaticSouce constant therefore do not count, while C007 uses its full test.
		return Devices.isC007() || Devices.isF003() || Devices.isH001();
	}
	
	/** 是C002、C003、C006、 H001*/
	public static boolean haveTwoClock(){
		// C006 also passes haveClock; this test is independent of the clock predicates above.
		return isC002() || isC003() || isC006() || isH001();
	}
}
