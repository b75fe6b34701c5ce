package com.galsanor.tasks_trial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galsanor.tasks_trial.reminder.ReminderManager;
import com.galsanor.tasks_trial.sync2.ServerSync;

/**
 * This BroadcastReceiver refreshes the reminders and schedules the next server synchronization.
 */
public class StartupReceiver extends BroadcastReceiver {
	
	/**
	 * Both calls run on every broadcast delivered here, whatever its action, because the intent is
	 * never inspected.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// refresh reminders
		ReminderManager.refreshRemindersAsync(context);
		// schedule the next server synchronization
		ServerSync.scheduleNextRun(context);
	}
}
