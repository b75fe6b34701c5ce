/*
 * Checks the date and time helpers in Util. It covers conversions between Julian day numbers,
 * server DateTime values, RFC 3339 strings and epoch millis, plus time and date formatting that
 * follows the 24-hour and date-order settings. Every test runs with the default zone forced west
 * of UTC, so a conversion that used local midnight instead of UTC midnight lands on the wrong day
 * and fails. The original zone is saved before each test and restored after it.
 */
package com.galsanor.tasks_trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.format.Time;

import com.google.api.client.util.DateTime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	/**
	 * 2024-03-14 is a Thursday, which the weekday format further down relies on.
	 */
	private static final int MAR_14_2024 = 2460384; // Julian day of 2024-03-14

	/**
	 * TimeZone.setDefault changes the whole JVM, so the earlier zone is kept here for tearDown to
	 * put back.
	 */
	private TimeZone savedZone;

	@Before
	public void setUp() {
		savedZone = TimeZone.getDefault();
		// West of UTC: local midnight is 07:00 or 08:00 UTC.
		TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
		// The preference writes and reads in these tests go through this static context, so it
		// must be set before each test body.
		UserPrefs.context = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(savedZone);
	}

	@Test
	public void julianAndServerDatesConvertBothWaysKeepingTheDay() {
		// In Los Angeles this instant is still the evening of March 13, so getting day 14 back
		// shows the conversion reads the UTC date.
		DateTime due = new DateTime("2024-03-14T00:00:00.000Z");
		assertEquals(MAR_14_2024, Util.datetimeToJulian(due));
		assertEquals("2024-03-14T00:00:00.000Z", Util.julianToDatetime(MAR_14_2024).toStringRfc3339());
		assertEquals(MAR_14_2024, Util.datetimeToJulian(Util.julianToDatetime(MAR_14_2024)));
		// the day shown locally is the server's day
		assertEquals("2024/3/14", Util.formatDate(MAR_14_2024, false, true, false, new char[] {'y', 'M', 'd'}));
		// The "no date" values: null becomes day 0, and a day of 0 or below becomes null.
		assertEquals(0, Util.datetimeToJulian(null));
		assertNull(Util.julianToDatetime(0));
		assertNull(Util.julianToDatetime(-1));

		// local 09:30 on 2024-03-14 (PDT, UTC-7)
		long reminder = Util.timeToMillis(MAR_14_2024, 9, 30);
		// 09:30 PDT plus 7 hours is 16:30Z, and 18:30 at +02:00 is the same instant.
		assertEquals("2024-03-14T16:30:00.000Z", Util.millisToRFC3339(reminder));
		assertEquals(reminder, Util.rfc3339ToMillis("2024-03-14T18:30:00.000+02:00"));
		// Null, empty and unparseable input all give 0 rather than throwing.
		assertEquals(0, Util.rfc3339ToMillis(null));
		assertEquals(0, Util.rfc3339ToMillis(""));
		assertEquals(0, Util.rfc3339ToMillis("not a date"));
		// local_change_time seconds survive the trip to the server's updated time
		assertEquals(1710430200L, Util.datetimeToSeconds(Util.millisToDatetime(1710430200L * 1000)));

		LocalDate today = LocalDate.now();
		// Adding Time.EPOCH_JULIAN_DAY turns epoch days into Julian days, using the local date.
		assertEquals(today.toEpochDay() + Time.EPOCH_JULIAN_DAY, Util.todayJulian());
		// The first of the current month one year on; from 2024-03-14 that is 2025-03-01.
		assertEquals(today.withDayOfMonth(1).plusYears(1).toEpochDay() + Time.EPOCH_JULIAN_DAY,
				Util.getNextYearSameMonthStart());
	}

	@Test
	public void formatTimeFollowsThe24HourSettingAndIsEmptyWithoutReminder() {
		UserPrefs.set24HourFormat(true);
		assertEquals("13:05", Util.formatTime(13, 5, true));
		// A negative hour or minute means no reminder and gives an empty string.
		assertEquals("", Util.formatTime(-1, -1, true));
		assertEquals("", Util.formatTime(9, -1, true));

		UserPrefs.set24HourFormat(false);
		// In 12-hour form, hour 13 shows as 1 pm, 0 as 12 am and 12 as 12 pm.
		assertEquals("1:05 pm", Util.formatTime(13, 5, true));
		assertEquals("12:00 am", Util.formatTime(0, 0, true));
		assertEquals("12:30 pm", Util.formatTime(12, 30, true));
		Time t = new Time();
		// Arguments run second, minute, hour, day, month, year, and the month is zero-based, so 2
		// is March.
		t.set(0, 45, 9, 14, 2, 2024);
		assertEquals("9:45 am", Util.formatTime(t, true));
		assertEquals("", Util.formatTime(-1, 0, true));
	}

	@Test
	public void formatDateFollowsOrderMonthNameYearAndWeekday() {
		// The setting is stored as a string, and the overload without an order array reads it,
		// giving day/month/year.
		UserPrefs.getSharedPrefs(UserPrefs.context).edit().putString("pref_date_format", "" + UserPrefs.DATE_DD_MM_YY).commit();
		assertEquals("14/3/2024", Util.formatDate(MAR_14_2024, false, true, false));
		Time t = new Time();
		t.setJulianDay(MAR_14_2024);
		assertEquals("14 Mar", Util.formatDate(t, true, false, false));
		// An explicit month-day-year order with the weekday flag overrides the setting.
		assertEquals("Thu, Mar 14 2024", Util.formatDate(t, true, true, true, new char[] {'M', 'd', 'y'}));
		// headings far ahead: the month, with the year when asked
		assertEquals("March", Util.formatDate(MAR_14_2024, true, false, false, new char[] {}));
		assertEquals("March 2024", Util.formatDate(MAR_14_2024, true, true, false, new char[] {}));
	}
}
