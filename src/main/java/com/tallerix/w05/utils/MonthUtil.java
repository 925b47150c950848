package com.tallerix.w05.utils;

/**
 * Month abbreviations for a 1-based month (1 = January).
 */
public class MonthUtil {

	private static final String[] MON = { "Jan", "Feb", "Mar", "Apr", "May", "Jun",
			"Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

	/**
	 * Portuguese abbreviations, with the same length and order as MON, so get() range-checks both
	 * the same way.
	 */
	private static final String[] PT_MON = { "Jan", "Fev", "Mar", "Abr", "Mai", "Jun",
			"Jul", "Ago", "Set", "Out", "Nov", "Dez" };

	public static String getMon(int month) {
		return get(MON, month);
	}

	public static String getPTMon(int month) {
		return get(PT_MON, month);
	}

	// An out-of-range month is shown as its number.
	private static String get(String[] names, int month) {
		if (month < 1 || month > names.length)
			return String.valueOf(month);
		return names[month - 1];
	}
}
