/*
 * Holds string constants shared across the app: three broadcast action names and the scan-record
 * patterns that identify each supported watch model.
 */
package com.prireto.w07.p0063.db;

/**
 * Shared constants.
 */
public class StaticSouce {

	/** Debug-log broadcasts; each action is also the key of its String extra. */
	public static final String NOTIFICATION_SEND = "NOTIFICATION_SEND_ACTION";
	public static final String NOTIFICATION_SEND1 = "NOTIFICATION_SEND1_ACTION";
	public static final String DATA_SEND = "DATA_SEND_ACTION";

	/**
	 * Device models, matched against the upper-case hex of the watch's scan record: the
	 * manufacturer-data AD structure 06 FF followed by the ASCII of "P" and the 4-character
	 * model code, e.g. P0001 gives 06FF5030303031 (the key and value pattern UserDefaults uses;
	 * codes such as 2005 or K003 also fall under Devices' DEVICE_CODE_* prefixes 06FF5032, 06FF504B).
	 */
	public static final String EQUIPMENT_BROADCAST_INFORMATION1 = "06FF5030303031";
	/**
	 * Each value is fourteen upper-case hex characters starting with 06FF50, so the whole
	 * structure must appear in the record, not just the shared start.
	 */
	public static final String EQUIPMENT_BROADCAST_INFORMATION2 = "06FF5030303032";
	public static final String EQUIPMENT_BROADCAST_INFORMATION3 = "06FF5030303033";
	public static final String EQUIPMENT_BROADCAST_INFORMATION4 = "06FF5030303034";
	public static final String EQUIPMENT_BROADCAST_INFORMATION6 = "06FF5030303036";
	public static final String EQUIPMENT_BROADCAST_INFORMATION7 = "06FF5030303037";
	public static final String EQUIPMENT_BROADCAST_INFORMATION8 = "06FF5030303038";
	public static final String EQUIPMENT_BROADCAST_INFORMATION9 = "06FF5030303039";
	public static final String EQUIPMENT_BROADCAST_INFORMATION10 = "06FF5030303130";
	public static final String EQUIPMENT_BROADCAST_INFORMATION12 = "06FF5030303132";
	public static final String EQUIPMENT_BROADCAST_INFORMATION13 = "06FF5030303133";
	public static final String EQUIPMENT_BROADCAST_INFORMATION14 = "06FF5030303134";
	public static final String EQUIPMENT_BROADCAST_INFORMATION15 = "06FF5030303135";
	public static final String EQUIPMENT_BROADCAST_INFORMATION18 = "06FF5030303138";
	public static final String EQUIPMENT_BROADCAST_INFORMATION27 = "06FF5030303237";
	public static final String EQUIPMENT_BROADCAST_INFORMATION28 = "06FF5030303238";
	public static final String EQUIPMENT_BROADCAST_INFORMATION29 = "06FF5030303239";
	public static final String EQUIPMENT_BROADCAST_INFORMATION30 = "06FF5030303330";
	public static final String EQUIPMENT_BROADCAST_INFORMATION31 = "06FF5030303331";
	public static final String EQUIPMENT_BROADCAST_INFORMATION32 = "06FF5030303332";
	public static final String EQUIPMENT_BROADCAST_INFORMATION33 = "06FF5030303333";
	public static final String EQUIPMENT_BROADCAST_INFORMATION34 = "06FF5030303334";
	public static final String EQUIPMENT_BROADCAST_INFORMATION36 = "06FF5030303336";
	public static final String EQUIPMENT_BROADCAST_INFORMATION37 = "06FF5030303337";
	public static final String EQUIPMENT_BROADCAST_INFORMATION53 = "06FF5030303533";
	/**
	 * These values also begin with the DEVICE_CODE_* prefixes that the class comment names, so one
	 * scan record can match both a constant here and a code prefix there.
	 */
	public static final String EQUIPMENT_BROADCAST_INFORMATION2005 = "06FF5032303035";
	public static final String EQUIPMENT_BROADCAST_INFORMATION2006 = "06FF5032303036";
	public static final String EQUIPMENT_BROADCAST_INFORMATION3003 = "06FF5033303033";
	public static final String EQUIPMENT_BROADCAST_INFORMATION4004 = "06FF5034303034";
	public static final String EQUIPMENT_BROADCAST_INFORMATION5003 = "06FF5035303033";
	public static final String EQUIPMENT_BROADCAST_INFORMATION5006 = "06FF5035303036";
	public static final String EQUIPMENT_BROADCAST_INFORMATION6004 = "06FF5036303034";
	public static final String EQUIPMENT_BROADCAST_INFORMATION7003 = "06FF5037303033";
	public static final String EQUIPMENT_BROADCAST_INFORMATION7004 = "06FF5037303034";
	public static final String EQUIPMENT_BROADCAST_INFORMATIONC003 = "06FF5043303033";
	public static final String EQUIPMENT_BROADCAST_INFORMATIONC004 = "06FF5043303034";
	public static final String EQUIPMENT_BROADCAST_INFORMATIONK003 = "06FF504B303033";
}
