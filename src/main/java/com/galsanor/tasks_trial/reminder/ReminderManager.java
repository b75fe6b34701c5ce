/*
 * Schedules and cancels task reminder alarms through AlarmManager. refreshRemindersAsync reads
 * every task reminder row on a background thread and passes each one to scheduleReminder. The
 * per-task overloads read a single row or take the values directly. Each alarm targets
 * ReminderReceiver and uses the task id both as an extra and as the PendingIntent request code.
 * Because of that, rescheduling a task replaces its alarm, and cancelReminder can rebuild a
 * matching PendingIntent.
 */
package com.galsanor.tasks_trial.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.format.Time;

import com.galsanor.tasks_trial.UserPrefs;
import com.galsanor.tasks_trial.db.DBHolder;
import com.galsanor.tasks_trial.db.DBQueries;

public class ReminderManager {
	public static void refreshRemindersAsync(final Context context) {
		boolean startThread = false;
		
		// The flag is tested and set under the lock, and the thread clears it when scheduling
		// finishes. Callers that arrive in between return without starting another refresh.
		synchronized(isRefreshing) {
			if(!isRefreshing) {
				isRefreshing = true;
				startThread = true;
			}
		}
		
		if(startThread) {
			new Thread() {
				@Override
				public void run() {
					scheduleAllReminders(context);
					isRefreshing = false;
				}
			}.start();
		}
	}

	private static void scheduleAllReminders(Context context) {
		// The thread opens the database and preferences itself, and closes the database after the
		// cursor.
		DBHolder.initialize(context);
		UserPrefs.init(context);

		Cursor c = DBQueries.getTaskRemindersQuery();
		
		while(c.moveToNext()) {
			// Column 0 holds the task id; the other columns are looked up by name.
			long taskId = c.getLong(0);
			int dueDate = c.getInt(c.getColumnIndex("task_date"));
			int reminderHour = c.getInt(c.getColumnIndex("reminder_hour"));
			int reminderMinute = c.getInt(c.getColumnIndex("reminder_minute"));
			
			scheduleReminder(context, taskId, dueDate, reminderHour, reminderMinute);
		}

		c.close();
		
		DBHolder.closeDB();
	}

	public static void scheduleReminder(Context context, long taskId) {
		// Negative ids are ignored, which matches the -1 default that ReminderReceiver reads for a
		// missing extra.
		if(taskId < 0) return;
		
		Cursor c = DBQueries.getTaskReminderQuery(taskId);

		if(c.moveToFirst()) {
			int dueDate = c.getInt(c.getColumnIndex("task_date"));
			int reminderHour = c.getInt(c.getColumnIndex("reminder_hour"));
			int reminderMinute = c.getInt(c.getColumnIndex("reminder_minute"));
			
			scheduleReminder(context, taskId, dueDate, reminderHour, reminderMinute);
		}

		c.close();
	}

	private static Boolean isRefreshing = false;

	public static void scheduleReminder(Context context, long taskId, int dueDate, int reminderHour, int reminderMinute) {
		if(taskId < 0) return;

		// The date comes from dueDate as a Julian day. The hour and minute are then overwritten
		// and the seconds zeroed. For example, hour 9 and minute 30 give 09:30:00 local time on
		// that day.
		Time alarmTime = new Time();
		alarmTime.setToNow();
		alarmTime.setJulianDay(dueDate);
		alarmTime.hour = reminderHour;
		alarmTime.minute = reminderMinute;
		alarmTime.second = 0;
		alarmTime.normalize(true);
		
		long realTime = alarmTime.toMillis(false);

		// No alarm is set for rows without a date, for a negative hour or minute, or for a time
		// already past.
		if(dueDate <= 0 || reminderHour < 0 || reminderMinute < 0) return;
		if(realTime < System.currentTimeMillis()) return;
		UserPrefs.init(context);
		
		AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent(context, ReminderReceiver.class);
		alarmIntent.putExtra("taskId", taskId);
		// With request code (int)taskId and FLAG_UPDATE_CURRENT, scheduling the same task again
		// updates its intent, and AlarmManager replaces the earlier alarm.
		PendingIntent broadcastIntent = PendingIntent.getBroadcast(context, (int)taskId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		int timeType = AlarmManager.RTC_WAKEUP;
		// The snooze preference is in minutes; for example, 5 becomes 300000 ms.
		long interval = UserPrefs.getReminderSnooze() * 60 * 1000;
		
		if(UserPrefs.getEnableSnooze()) {
			// With snooze on, the alarm repeats at that interval until it is cancelled.
			mgr.setRepeating(timeType, realTime, interval, broadcastIntent);
		}
		else {
			mgr.set(timeType, realTime, broadcastIntent);
		}
	}

	public static void cancelReminder(Context context, long taskId) {
		if(taskId < 0) return;
		
		AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent(context, ReminderReceiver.class);
		alarmIntent.putExtra("taskId", taskId);
		// The intent must be built exactly as in scheduleReminder so that it matches the scheduled
		// PendingIntent.
		PendingIntent broadcastIntent = PendingIntent.getBroadcast(context, (int)taskId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mgr.cancel(broadcastIntent);
		
		ReminderReceiver.cancelNotification(context, taskId);
	}
}
