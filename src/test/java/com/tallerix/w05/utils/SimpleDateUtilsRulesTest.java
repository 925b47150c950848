package com.tallerix.w05.utils;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.prireto.w07.p0063.db.DBUtils;
import com.prireto.w07.p0063.db.SportsDBUtils;
import com.prireto.w07.p0063.db.UserDefaults;
import com.tallerix.w05.bean.WatchBean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The date strings SimpleDateUtils writes are read back by SQLite date()/strftime() and cut by
 * position. Runs under an Arabic default locale, whose own digits are not ASCII.
 */
@RunWith(RobolectricTestRunner.class)
public class SimpleDateUtilsRulesTest {
	/**
	 * Rows are saved under this watch address; a query by another address must find none.
	 */
	private static final String MAC = "C0:FF:EE:00:00:01";
	private Locale before;

	@Before
	public void arabicDigits() {
		before = Locale.getDefault();
		// Every check below fails if a writer formats its digits with the default locale.
		Locale.setDefault(Locale.forLanguageTag("ar-EG"));
	}

	@After
	public void restore() {
		// Restores the default so later tests run in their own locale.
		Locale.setDefault(before);
	}

	private static Date at(int y, int m, int d, int h, int min) {
		Calendar c = Calendar.getInstance();
		// clear() drops the current seconds and milliseconds, so the dates compare equal to those
		// read back.
		c.clear();
		c.set(y, m - 1, d, h, min);
		return c.getTime();
	}

	private static int steps(List<WatchBean> rows) {
		int sum = 0;
		for (WatchBean b : rows) sum += b.getStep();
		return sum;
	}

	@Test
	public void stepRowsGroupByDayMonthAndYearAcrossBoundaries() throws Exception {
		// five-minute slots as the sync saves them (SimpleBleUtils.saveToData), around a year and a month end
		Date[] times = {at(2024, 12, 31, 23, 55), at(2025, 1, 1, 0, 0), at(2025, 1, 1, 0, 5), at(2025, 1, 31, 23, 55), at(2025, 2, 1, 0, 0)};
		int[] slot = {100, 20, 3, 400, 5000};
		List<WatchBean> rows = new ArrayList<WatchBean>();
		for (int i = 0; i < times.length; i++) rows.add(new WatchBean(times[i], slot[i], 0, 30, 8, 10000, 2));
		SportsDBUtils db = new DBUtils(RuntimeEnvironment.getApplication()).sportsDBUtils;
		assertTrue(db.insertByList(rows, MAC));

		// day view: queryOneDay(date, mac), summed as the day screens do
		assertEquals(100, steps(db.queryOneDay(at(2024, 12, 31, 8, 0), MAC)));
		// Any time within the day selects the whole day; here 23:59 finds 00:00 and 00:05, so 20 +
		// 3 = 23.
		List<WatchBean> newYear = db.queryOneDay(at(2025, 1, 1, 23, 59), MAC);
		assertEquals(2, newYear.size());
		// Rows come back in time order.
		assertEquals(times[1], newYear.get(0).getDateTime());
		assertEquals(23, steps(newYear));
		assertEquals(400, steps(db.queryOneDay(at(2025, 1, 31, 0, 0), MAC)));
		assertEquals(5000, steps(db.queryOneDay(at(2025, 2, 1, 0, 0), MAC)));
		// The same date under another address returns nothing.
		assertEquals(0, db.queryOneDay(times[4], "AA:BB:CC:DD:EE:FF").size());

		// month and year queries read SPORTS_NAME (nothing writes it in the app): same strings, by strftime
		SQLiteDatabase sql = new DBUtils(RuntimeEnvironment.getApplication()).getWritableDatabase();
		for (int i = 0; i < times.length; i++) {
			ContentValues cv = new ContentValues();
			cv.put("SPORTS_DATE_TIME", SimpleDateUtils.getDateTimeString(times[i]));
			cv.put("SPORTS_STEP", slot[i]);
			sql.insert("SPORTS_NAME", null, cv);
		}
		// January has two days with steps, 1 January (20 + 3) and 31 January (400); 31 December
		// and 1 February fall outside.
		List<WatchBean> january = db.queryOneMonth(new WatchBean(at(2025, 1, 15, 12, 0), 0, 0));
		assertEquals(2, january.size());
		assertEquals(23, january.get(0).getStep());
		assertEquals(400, january.get(1).getStep());
		// 2025 groups by month: January 423 (20 + 3 + 400) and February 5000. The 2024 row is left
		// out.
		List<WatchBean> year = db.queryOneYear(new WatchBean(at(2025, 6, 1, 0, 0), 0, 0));
		assertEquals(2, year.size());
		assertEquals(423, year.get(0).getStep());
		assertEquals(5000, year.get(1).getStep());
		// The 2024 row is found only through its own year.
		assertEquals(100, steps(db.queryOneYear(new WatchBean(times[0], 0, 0))));
	}

	@Test
	public void hourMinuteTextIsCutByPosition() throws Exception {
		// PhoneNotiflyActivity takes [0,2) as the hour and [3,5) as the minute of the DND window
		UserDefaults prefs = UserDefaults.getUserDefault();
		// A one-digit hour must come out zero-padded, or the cut would read "6:" as the hour.
		String end = SimpleDateUtils.getHMString(prefs.getFilterEndDate()); // default "6:00"
		assertEquals("06:00", end);
		prefs.setFilterStartDate(at(2025, 1, 1, 23, 5));
		String start = SimpleDateUtils.getHMString(prefs.getFilterStartDate());
		// For 23:05, [0,2) is "23" and [3,5) is "05", which parses to 5.
		assertEquals(23, (int) Integer.valueOf(start.substring(0, 2)));
		assertEquals(5, (int) Integer.valueOf(start.substring(3, 5)));
		assertEquals(6, (int) Integer.valueOf(end.substring(0, 2)));
	}
}
