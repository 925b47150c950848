package com.tallerix.w05.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date text in fixed formats. The strings are stored in SQLite (read there by date()/strftime())
 * and cut by position, so Locale.US keeps the digits ASCII. A new formatter is made per call
 * because SimpleDateFormat is not thread-safe.
 */
public class SimpleDateUtils {

	private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
	private static final String DATE = "yyyy-MM-dd";
	private static final String HM = "HH:mm";

	private static SimpleDateFormat format(String pattern) {
		return new SimpleDateFormat(pattern, Locale.US);
	}

	/** "yyyy-MM-dd HH:mm:ss" (as DateUtil.getDateToString, but always with ASCII digits) */
	public static String getDateTimeString(Date date) {
		return format(DATE_TIME).format(date);
	}

	public static Date getDateTimeByString(String dateTime) throws ParseException {
		// The parser is lenient by default, so "2023-02-30 10:00:00" rolls over to 2 March instead
		// of throwing.
		return format(DATE_TIME).parse(dateTime);
	}

	/** "yyyy-MM-dd" */
	public static String getDateString(Date date) {
		return format(DATE).format(date);
	}

	/** Parses "yyyy-MM-dd"; null if the text is not a valid date. */
	public static Date getDateByString(String date) {
		SimpleDateFormat sf = format(DATE);
		// Non-lenient parsing makes "2023-02-30" return null instead of rolling over to March.
		sf.setLenient(false);
		try {
			return sf.parse(date);
		} catch (ParseException e) {
			return null;
		}
	}

	/** "HH:mm", always 5 characters */
	public static String getHMString(Date date) {
		return format(HM).format(date);
	}

	/** Parses "HH:mm" or "H:mm" */
	public static Date getDateByHMString(String hm) throws ParseException {
		// Lenient parsing here. The result falls on 1 January 1970 in the default zone, and only
		// its hour and minute mean anything.
		return format(HM).parse(hm);
	}

	/** "yyyy-MM", as strftime('%Y-%m') */
	public static String getYMString(Date date) {
		return format("yyyy-MM").format(date);
	}

	/** "yyyy", as strftime('%Y') */
	public static String getYString(Date date) {
		return format("yyyy").format(date);
	}

	/** "HH:mm:ss" */
	public static String getTimeString(Date date) {
		return format("HH:mm:ss").format(date);
	}

	/** "MM-dd HH:mm:ss" */
	public static String getDateTimeMDHMS(Date date) {
		return format("MM-dd HH:mm:ss").format(date);
	}

	public static Date getDate() {
		return new Date();
	}

	/**
	 * Returns a Date whose fields, read in the default zone, show the wall-clock time of dstZone
	 * (a zone id such as "GMT+08:00") at the instant date. srcZoneName is a display name, not a
	 * zone id, so the default zone is used as the source.
	 */
	public static Date getDateByTimeZone(String srcZoneName, String dstZone, Date date) throws ParseException {
		SimpleDateFormat dst = format(DATE_TIME);
		// An unknown zone id gives GMT, as TimeZone.getTimeZone does, so no error is raised.
		dst.setTimeZone(TimeZone.getTimeZone(dstZone.trim()));
		// The text is parsed back in the default zone. For example, 12:00 UTC with dstZone
		// "GMT+08:00" reads as 20:00 in the default zone.
		return format(DATE_TIME).parse(dst.format(date));
	}
}
