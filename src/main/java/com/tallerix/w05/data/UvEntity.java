package com.tallerix.w05.data;

import java.io.Serializable;
import java.util.Calendar;

/**
 * One UV reading from the watch: the UV index (0 to 15) and when it was taken. It travels in
 * an Intent, so it is Serializable.
 */
public class UvEntity implements Serializable {
	/**
	 * Fixed so readings serialized into an Intent still read back while the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	/** Time of the reading in epoch milliseconds. */
	private long date;
	private int value;
	private int year;
	/** 1 to 12. */
	private int month;
	private int day;
	/** 0 to 23. */
	private int hour;
	private int min;
	private int sec;

	/**
	 * Sets the date and fills the calendar fields from it, in the local time zone.
	 */
	public void setAllTimeData(long millis) {
		date = millis;
		// The fields follow the device's default time zone at the time of the call.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH counts from 0, so January is stored as 1.
		month = calendar.get(Calendar.MONTH) + 1;
		day = calendar.get(Calendar.DAY_OF_MONTH);
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		min = calendar.get(Calendar.MINUTE);
		sec = calendar.get(Calendar.SECOND);
	}

	public long getDate() {
		return date;
	}

	/**
	 * Does not refresh year..sec; setAllTimeData keeps them in step.
	 */
	public void setDate(long date) {
		this.date = date;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public int getMin() {
		return min;
	}

	public void setMin(int min) {
		this.min = min;
	}

	public int getSec() {
		return sec;
	}

	public void setSec(int sec) {
		this.sec = sec;
	}

	@Override
	public String toString() {
		// Fields are not zero-padded, so month 3 at 9:07:05 prints as -3- and 9:7:5.
		return "UvEntity [value=" + value + ", " + year + "-" + month + "-" + day + " "
				+ hour + ":" + min + ":" + sec + "]";
	}
}
