package com.galsanor.tasks_trial;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.widget.Toast;

import com.google.api.client.util.DateTime;

import java.text.DateFormatSymbols;
import java.util.TimeZone;

/**
 * Shared helpers. A task date is a Julian day number (Time.EPOCH_JULIAN_DAY is 1970-01-01);
 * 0 or less means no date.
 */
public class Util {

	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	public static boolean empty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	public static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean equalNoCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	/**
	 * Today's Julian day in the local time zone, with the zone offset in seconds as
	 * Time.getJulianDay takes it.
	 */
	public static int todayJulian() {
		long now = System.currentTimeMillis();
		return Time.getJulianDay(now, TimeZone.getDefault().getOffset(now) / 1000);
	}

	/**
	 * The Julian day of the first day of this month, next year.
	 */
	public static int getNextYearSameMonthStart() {
		Time t = new Time();
		t.set(System.currentTimeMillis());
		t.set(1, t.month, t.year + 1);
		long millis = t.normalize(true);
		return Time.getJulianDay(millis, TimeZone.getDefault().getOffset(millis) / 1000);
	}

	/**
	 * Epoch milliseconds of the given local time on the given Julian day.
	 */
	public static long timeToMillis(int julian, int hour, int minute) {
		Time t = new Time();
		t.setJulianDay(julian);
		t.hour = hour;
		t.minute = minute;
		t.second = 0;
		return t.toMillis(true);
	}

	public static String formatDate(int julian, boolean monthName, boolean showYear, boolean showWeekday) {
		return formatDate(julian, monthName, showYear, showWeekday, UserPrefs.getDateFormatOrder());
	}

	public static String formatDate(int julian, boolean monthName, boolean showYear, boolean showWeekday, char[] order) {
		Time t = new Time();
		t.setJulianDay(julian);
		return formatDate(t, monthName, showYear, showWeekday, order);
	}

	public static String formatDate(Time t, boolean monthName, boolean showYear, boolean showWeekday) {
		return formatDate(t, monthName, showYear, showWeekday, UserPrefs.getDateFormatOrder());
	}

	/**
	 * The date in the given order of 'd', 'M' and 'y': "Mar 14 2024" with the month's name,
	 * "3/14/2024" in digits; the year only when showYear, the weekday first when showWeekday
	 * ("Thu, Mar 14"). An empty order gives the month alone ("March", "March 2024").
	 */
	public static String formatDate(Time t, boolean monthName, boolean showYear, boolean showWeekday, char[] order) {
		DateFormatSymbols symbols = DateFormatSymbols.getInstance();
		boolean monthOnly = order == null || order.length == 0;
		if (monthOnly)
			order = new char[] {'M', 'y'};

		StringBuilder sb = new StringBuilder();
		for (char c : order) {
			String part;
			if (c == 'd' && !monthOnly)
				part = t.monthDay + "";
			else if (c == 'M')
				part = !monthName ? (t.month + 1) + ""
						: monthOnly ? symbols.getMonths()[t.month] : symbols.getShortMonths()[t.month];
			else if (c == 'y' && showYear)
				part = t.year + "";
			else
				continue;
			if (sb.length() > 0)
				sb.append(monthName ? " " : "/");
			sb.append(part);
		}
		if (showWeekday) {
			t.normalize(true);
			sb.insert(0, symbols.getShortWeekdays()[t.weekDay + 1] + ", ");
		}
		return sb.toString();
	}

	public static String formatTime(Time t, boolean showAmPm) {
		return formatTime(t.hour, t.minute, showAmPm);
	}

	/**
	 * "13:05" in 24-hour format, "1:05 pm" in 12-hour format (UserPrefs.is24HourFormat), "" when
	 * hour or minute is below 0 (no reminder).
	 */
	public static String formatTime(int hour, int minute, boolean showAmPm) {
		if (hour < 0 || minute < 0)
			return "";
		if (UserPrefs.is24HourFormat())
			return String.format("%02d:%02d", hour, minute);
		int h = hour % 12 == 0 ? 12 : hour % 12;
		return String.format("%d:%02d", h, minute) + (showAmPm ? (hour < 12 ? " am" : " pm") : "");
	}

	/**
	 * The device's order of day ('d'), month ('M') and year ('y').
	 */
	public static char[] getSystemDateFormat(Context context) {
		return DateFormat.getDateFormatOrder(context);
	}

	/**
	 * The device's order as the other date-format entries show theirs, e.g. "MM-DD-YY".
	 */
	public static String getSystemDateFormatDescription(Context context) {
		StringBuilder sb = new StringBuilder();
		for (char c : getSystemDateFormat(context)) {
			if (sb.length() > 0)
				sb.append("-");
			sb.append(c == 'd' ? "DD" : c == 'M' ? "MM" : "YY");
		}
		return sb.toString();
	}

	/**
	 * Whole seconds, as local_change_time holds them.
	 */
	public static long datetimeToSeconds(DateTime dt) {
		return dt.getValue() / 1000;
	}

	public static DateTime millisToDatetime(long millis) {
		return new DateTime(false, millis, 0);
	}

	/**
	 * A server due date is midnight UTC, so its day is read in UTC. null gives 0 (no date).
	 */
	public static int datetimeToJulian(DateTime dt) {
		if (dt == null)
			return 0;
		return Time.getJulianDay(dt.getValue(), 0);
	}

	/**
	 * Midnight UTC of the given Julian day; null for 0 or less (no date).
	 */
	public static DateTime julianToDatetime(int julian) {
		if (julian <= 0)
			return null;
		return new DateTime(false, (julian - Time.EPOCH_JULIAN_DAY) * DAY_MILLIS, 0);
	}

	/**
	 * Epoch milliseconds of an RFC 3339 time; 0 for null, "" or text that does not parse.
	 */
	public static long rfc3339ToMillis(String rfc3339) {
		if (empty(rfc3339))
			return 0;
		try {
			return DateTime.parseRfc3339(rfc3339).getValue();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * The RFC 3339 text of the time, in UTC.
	 */
	public static String millisToRFC3339(long millis) {
		return new DateTime(false, millis, 0).toStringRfc3339();
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			Dbg.log("Util.getVersionName", e);
			return "";
		}
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			Dbg.log("Util.getVersionCode", e);
			return 0;
		}
	}

	/**
	 * Shows the toast on the activity's UI thread; a null activity (a background run) shows
	 * nothing.
	 */
	public static void toastInThread(final Activity activity, final String message, final int duration) {
		if (activity == null)
			return;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, message, duration).show();
			}
		});
	}

	public static Object[] copyArray(Object[] values) {
		return values.clone();
	}
}
