/*
 * Drives reminders end to end. A task gets a due date and a reminder time through DBLocalUtils,
 * and ReminderManager.scheduleReminder sets an alarm whose PendingIntent carries the task id.
 * Firing that alarm makes the receiver post a notification whose tap opens DashboardActivity,
 * which forwards to TaskEditActivity. The shadow alarm and notification managers let tests find an
 * alarm by its taskId extra and read notifications by id. Settings written with pref decide sound,
 * light, snooze interval and combining, and a boot broadcast reschedules stored reminders.
 */
package com.galsanor.tasks_trial.reminder;

import static com.galsanor.tasks_trial.EditTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.galsanor.tasks_trial.DashboardActivity;
import com.galsanor.tasks_trial.TaskEditActivity;
import com.galsanor.tasks_trial.UserPrefs;
import com.galsanor.tasks_trial.db.DBLocalUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
	private Application app;
	private long listId;
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager notes;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		listId = start(app);
		// This static outlives each test, so it is reset before every one.
		ReminderReceiver.lastSoundOrVibrateTime = -1L;
		alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
		notes = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class));
	}

	@After
	public void tearDown() throws Exception {
		stop();
	}

	/** A task with a reminder, set and scheduled the way the app's dialogs do it. */
	private long remind(String name, int daysFromToday, int hour, int minute) {
		// Date and time are stored before scheduling because the alarm is set from what the task
		// row holds; without either, no alarm is set.
		long id = task(name, listId);
		DBLocalUtils.setTaskDueDate(id, today() + daysFromToday);
		DBLocalUtils.setTaskReminder(id, hour, minute);
		ReminderManager.scheduleReminder(app, id);
		return id;
	}

	/**
	 * A linear scan matching the taskId extra. It returns null when the task has no alarm, which
	 * the tests use to check that nothing was set.
	 */
	private ShadowAlarmManager.ScheduledAlarm alarmOf(long id) {
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
			if (shadowOf(a.operation).getSavedIntent().getLongExtra("taskId", -1) == id)
				return a;
		return null;
	}

	/**
	 * send only queues the broadcast; idling the main looper runs the receiver before the caller's
	 * assertions.
	 */
	private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void alarmFiresNotificationThatOpensTheTask() throws Exception {
		long id = remind("Water plants", 1, 9, 30);
		DBLocalUtils.setNotes(id, "the fern too");
		ShadowAlarmManager.ScheduledAlarm alarm = alarmOf(id);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// The trigger is tomorrow at 09:30 local time, in epoch millis.
		assertEquals(localMillis(1, 9, 30), alarm.triggerAtTime);

		fire(alarm);
		// Notifications are posted under the task id cast to int.
		Notification n = notes.getNotification((int) id);
		assertEquals("Water plants", n.extras.getString(Notification.EXTRA_TITLE));
		assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("the fern too"));
		// With default settings the notification gets both sound and vibration, and a set LED
		// color.
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);
		assertEquals(0xFF00FF00, n.ledARGB);

		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(DashboardActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(id, tap.getLongExtra("taskId", -1));
		ActivityController<DashboardActivity> dash = Robolectric.buildActivity(DashboardActivity.class, tap).setup();
		Intent edit = shadowOf(dash.get()).getNextStartedActivity();
		assertEquals(TaskEditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(id, edit.getLongExtra("taskId", -1));
		dash.pause().stop().destroy();
	}

	@Test
	public void settingsDecideSoundVibrationAndLight() throws Exception {
		// With ringtone and LED off, only vibration remains and ledARGB is 0.
		pref(app, "pref_ringtone", false);
		pref(app, "pref_led", false);
		fire(alarmOf(remind("Quiet", 1, 10, 0)));
		Notification n = notes.getAllNotifications().get(0);
		assertEquals(Notification.DEFAULT_VIBRATE, n.defaults);
		assertEquals(0, n.ledARGB);
	}

	@Test
	public void completedOrDeletedTaskShowsNothing() throws Exception {
		long done = remind("Done already", 1, 9, 0);
		long gone = remind("Deleted", 1, 9, 0);
		ShadowAlarmManager.ScheduledAlarm doneAlarm = alarmOf(done), goneAlarm = alarmOf(gone);
		// The alarms were set before the task changed, so they still fire; the receiver finds the
		// task completed or deleted and posts nothing.
		DBLocalUtils.setTaskCompleted(done, true, app);
		DBLocalUtils.deleteTask(gone);
		fire(doneAlarm);
		fire(goneAlarm);
		assertEquals(0, notes.size());
	}

	@Test
	public void alarmTimeAndSnoozeRules() {
		long snoozing = remind("Snoozing", 2, 7, 45);
		assertEquals(localMillis(2, 7, 45), alarmOf(snoozing).triggerAtTime);
		// The repeat interval is the snooze: 10 minutes is 600000 ms, a setting of "5" gives
		// 300000 ms, and disabling snooze gives 0, a one-shot alarm.
		assertEquals("snooze on by default, every 10 minutes", 10 * 60 * 1000L, alarmOf(snoozing).interval);
		pref(app, "pref_snooze", "5");
		assertEquals(5 * 60 * 1000L, alarmOf(remind("Five", 1, 7, 0)).interval);
		pref(app, "pref_enable_snooze", false);
		assertEquals(0L, alarmOf(remind("Once", 1, 7, 0)).interval);

		// Yesterday at 09:00 has already passed.
		assertNull("a past time sets nothing", alarmOf(remind("Yesterday", -1, 9, 0)));
		long dateless = task("No date", listId);
		DBLocalUtils.setTaskReminder(dateless, 9, 0);
		ReminderManager.scheduleReminder(app, dateless);
		assertNull("no date, no alarm", alarmOf(dateless));
		long noTime = task("No time", listId);
		DBLocalUtils.setTaskDueDate(noTime, today() + 1);
		ReminderManager.scheduleReminder(app, noTime);
		assertNull("no reminder time, no alarm", alarmOf(noTime));
	}

	@Test
	public void bootReschedulesEveryReminder() throws Exception {
		long a = task("First", listId), b = task("Second", listId);
		DBLocalUtils.setTaskDueDate(a, today() + 1);
		DBLocalUtils.setTaskReminder(a, 9, 0);
		DBLocalUtils.setTaskDueDate(b, today() + 3);
		DBLocalUtils.setTaskReminder(b, 18, 15);
		// The boot broadcast starts rescheduling, which runs on another thread, so the test waits
		// for it before reading alarms.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		awaitReminderRefresh(); // scheduled on a thread
		assertEquals(localMillis(1, 9, 0), alarmOf(a).triggerAtTime);
		assertEquals(localMillis(3, 18, 15), alarmOf(b).triggerAtTime);
	}

	@Test
	public void combinedRemindersAreFullVersionOnly() throws Exception {
		// The setting is on, yet getReminderCombine reports false. Each alarm therefore posts
		// under its own task id, and nothing is posted under id 0.
		pref(app, "pref_combine_reminders", true);
		assertFalse(UserPrefs.getReminderCombine());
		long a = remind("One", 1, 9, 0), b = remind("Two", 1, 9, 0);
		fire(alarmOf(a));
		fire(alarmOf(b));
		assertNotNull(notes.getNotification((int) a));
		assertNotNull(notes.getNotification((int) b));
		assertNull(notes.getNotification(0));
	}
}
