package com.tallerix.w05.utils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import android.os.SystemClock;

import com.tallerix.w05.ble.SimpleBleUtils;

/**
 * Keeps the last "set time" frame (24 0A 02 04 01 yy MM dd hh mm ss 00 chk) and when it was made,
 * so a frame that waits in the write queue or is resent is rebuilt with the time moved on by the
 * elapsed time, not sent stale. It works from the tagged (world) time, not from the phone clock.
 */
public class MCUTimeUtil {

	private static final MCUTimeUtil INSTANCE = new MCUTimeUtil();

	/** the tagged frame */
	private byte[] tag;
	/** tagged wall-clock time (as UTC fields) minus elapsedRealtime at tagging */
	private long offset;

	public static MCUTimeUtil getInstance() {
		return INSTANCE;
	}

	public synchronized void setTimeTag(byte[] bytes) {
		if (!isCurrrentTimeTag(bytes) || Arrays.equals(bytes, tag)) {
			// not a time frame, or the frame getBytes just built: its offset is already kept
			return;
		}
		// The fields are read as UTC, so no zone or daylight-saving shift alters them. offset ties
		// that wall time to elapsedRealtime, which keeps counting in sleep and ignores changes to
		// the phone clock.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		// The year byte counts from 2000 (24 gives 2024). The frame month is 1 to 12 while
		// Calendar wants 0 to 11, hence the -1.
		c.set(2000 + (bytes[5] & 0xff), (bytes[6] & 0xff) - 1, bytes[7], bytes[8], bytes[9], bytes[10]);
		offset = c.getTimeInMillis() - SystemClock.elapsedRealtime();
		tag = bytes.clone();
	}

	/** true for the set-time command 24 _ 02 04 01 */
	public boolean isCurrrentTimeTag(byte[] bytes) {
		return bytes != null && bytes.length == 13 && bytes[0] == 0x24 && bytes[2] == 0x02
				&& bytes[3] == 0x04 && bytes[4] == 0x01;
	}

	/** The tagged frame with the time advanced to now; null if nothing is tagged. */
	public synchronized byte[] getBytes() {
		if (tag == null) {
			return null;
		}
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.setTimeInMillis(SystemClock.elapsedRealtime() + offset);
		byte[] bytes = tag.clone();
		// The year is written back as two digits, matching the 2000 + yy read in setTimeTag.
		bytes[5] = (byte) (c.get(Calendar.YEAR) % 100);
		bytes[6] = (byte) (c.get(Calendar.MONTH) + 1);
		bytes[7] = (byte) c.get(Calendar.DAY_OF_MONTH);
		bytes[8] = (byte) c.get(Calendar.HOUR_OF_DAY);
		bytes[9] = (byte) c.get(Calendar.MINUTE);
		bytes[10] = (byte) c.get(Calendar.SECOND);
		// The last byte is rebuilt because the time bytes before it have changed.
		bytes[bytes.length - 1] = SimpleBleUtils.getBytesFlag(bytes);
		// The rebuilt frame becomes the tag, so when it is sent setTimeTag finds it equal and
		// keeps the offset.
		tag = bytes.clone();
		return bytes;
	}
}
