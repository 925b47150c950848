/*
 * Formats a millisecond timestamp or a Date with the pattern yyyy-MM-dd HH:mm:ss, using the
 * default time zone and locale. Each getter then takes one field out of that text by fixed
 * character positions and parses it as an int. Any parse failure is swallowed and the getter
 * returns 0.
 */
package com.tallerix.w05.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	/**
	 * 格式化日期
	 */
	private static String FORMAT_LONG = "yyyy-MM-dd HH:mm:ss";

	/** 将时间戳转换成字符串 */
	private static String getDateToString(long time) {
		Date d = new Date(time);
		// A new formatter on each call means no formatter instance is shared between calling
		// threads.
		SimpleDateFormat sf = new SimpleDateFormat(FORMAT_LONG);
		return sf.format(d);
	}

	/** 将日期转换成字符串 */
	public static String getDateToString(Date d) {
		SimpleDateFormat sf = new SimpleDateFormat(FORMAT_LONG);
		return sf.format(d);
	}

	/** 获取年 */
	public static int getYears(long time) {
		int years = 0;
		String strTime = getDateToString(time);
		try {
			// Four-digit years only; a year with more digits would shift every later offset.
			years = Integer.valueOf(strTime.substring(0, 4));
		} catch (Exception e) {
		}

		return years;
	}

	/** 获取月 */
	public static int getMonth(long time) {
		int month = 0;
		String strTime = getDateToString(time);
		try {
			// MM is zero-padded, so "05" parses to 5.
			month = Integer.valueOf(strTime.substring(5, 7));
		} catch (Exception e) {
		}
		return month;
	}

	/** 获取日 */
	public static int getDay(long time) {
		int day = 0;
		String strTime = getDateToString(time);
		try {
			day = Integer.valueOf(strTime.substring(8, 10));
		} catch (Exception e) {
		}
		return day;
	}

	/** 获取小时 */
	public static int getHour(long time) {
		int hour = 0;
		String strTime = getDateToString(time);
		try {
			// HH is the 24-hour field, giving 0–23.
			hour = Integer.valueOf(strTime.substring(11, 13));
		} catch (Exception e) {
		}
		return hour;
	}

	/** 获取小时 */
	public static int getHour(Date date) {
		int hour = 0;
		String strTime = getDateToString(date);
		try {
			// Same offset as the long overload, read from the Date's formatted text.
			hour = Integer.valueOf(strTime.substring(11, 13));
		} catch (Exception e) {
		}
		return hour;
	}

	/** 获取分钟 */
	public static int getMin(long time) {
		int min = 0;
		String strTime = getDateToString(time);
		try {
			min = Integer.valueOf(strTime.substring(14, 16));
		} catch (Exception e) {
		}
		return min;
	}

	/** 获取分钟 */
	public static int getMin(Date date) {
		int min = 0;
		String strTime = getDateToString(date);
		try {
			min = Integer.valueOf(strTime.substring(14, 16));
		} catch (Exception e) {
		}
		return min;
	}

	/** 获取秒数 */
	public static int getSec(long time) {
		int sec = 0;
		String strTime = getDateToString(time);
		try {
			// Characters 17–18 hold the seconds, 0–59.
			sec = Integer.valueOf(strTime.substring(17, 19));
		} catch (Exception e) {
		}
		return sec;
	}

	/** 获取秒数 */
	public static int getSec(Date date) {
		int sec = 0;
		String strTime = getDateToString(date);
		try {
			sec = Integer.valueOf(strTime.substring(17, 19));
		} catch (Exception e) {
		}
		return sec;
	}
}
