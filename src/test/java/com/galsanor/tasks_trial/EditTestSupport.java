package com.galsanor.tasks_trial;

import android.content.Context;
import android.os.SystemClock;
import android.text.format.Time;

import com.galsanor.tasks_trial.db.DBHolder;
import com.galsanor.tasks_trial.db.DBLocalUtils;
import com.galsanor.tasks_trial.reminder.ReminderManager;

import java.lang.reflect.Field;
import java.util.Calendar;

/** Starts the app's statics on a fresh database for each test and closes them again. */
public class EditTestSupport {

	/** Prepares prefs and the database as the app's first run does; returns the offline list's id. */
	public static long start(Context context) {
		// Robolectric's device clock starts at the epoch; a device's clock shows the real time.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		UserPrefs.init(context);
		DBHolder.initialize(context);
		return UserPrefs.getQuickAddListId();
	}

	/** Waits until the reminder refresh thread (started by boot or a stopped dashboard) has ended. */
	public static void awaitReminderRefresh() throws Exception {
		Field refreshing = ReminderManager.class.getDeclaredField("isRefreshing");
		refreshing.setAccessible(true);
		for (int i = 0; i < 400 && (Boolean) refreshing.get(null); i++)
			Thread.sleep(50);
	}

	/**
	 * Lets the reminder refresh end, then closes the shared database holder however often it was
	 * opened, so the next test starts clean.
	 */
	public static void stop() throws Exception {
		awaitReminderRefresh();
		while (DBHolder.getContext() != null)
			DBHolder.closeDB();
	}

	public static void pref(Context context, String key, Object value) {
		if (value instanceof Boolean)
			UserPrefs.getSharedPrefs(context).edit().putBoolean(key, (Boolean) value).commit();
		else
			UserPrefs.getSharedPrefs(context).edit().putString(key, value.toString()).commit();
	}

	public static long task(String name, long listId) {
		return DBLocalUtils.addTask(name, listId, -1, true);
	}

	/** Today's Julian day in the local zone, worked out apart from the app's own Util. */
	public static int today() {
		long now = System.currentTimeMillis();
		return Time.getJulianDay(now, java.util.TimeZone.getDefault().getOffset(now) / 1000);
	}

	/** Local wall-clock time on the given day (days from today) in milliseconds. */
	public static long localMillis(int daysFromToday, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, daysFromToday);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}
}
