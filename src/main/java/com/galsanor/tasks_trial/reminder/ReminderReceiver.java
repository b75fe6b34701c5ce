/*
 * Handles reminder alarms by showing a notification for the task. onReceive opens the database and
 * preferences and reads the taskId extra. If the task still has a reminder set, it builds a
 * notification from the task's name, an optional snooze hint and its notes. From Honeycomb on,
 * ReminderHelperGate11 builds it. Older versions set the notification fields directly, using the
 * same throttle, sound and LED rules. With the combine preference, the task id is stored and a
 * single notification with id 0 shows the count. Otherwise each task gets its own notification
 * keyed by its id, which cancelNotification removes.
 */
package com.galsanor.tasks_trial.reminder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.format.Time;

import com.galsanor.tasks_trial.DashboardActivity;
import com.galsanor.tasks_trial.R;
import com.galsanor.tasks_trial.UserPrefs;
import com.galsanor.tasks_trial.Util;
import com.galsanor.tasks_trial.db.DBHolder;
import com.galsanor.tasks_trial.db.DBLocalUtils;

public class ReminderReceiver  extends BroadcastReceiver {
    /**
     * Time of the last sound or vibration, shared with ReminderHelperGate11 and also used as the
     * lock for it. The value -1 means none yet, so the first reminder is never throttled.
     */
    protected static Long lastSoundOrVibrateTime = (long)-1;

    @Override
    public void onReceive(Context context, Intent intent) {
        DBHolder.initialize(context);

        Notification notification;
        UserPrefs.init(context);

        // A missing extra gives -1, which the reminder check is given as is.
        long taskId = intent.getLongExtra("taskId", -1);
        if (DBLocalUtils.isTaskReminderSet(taskId)) {
            String name = DBLocalUtils.getTaskName(taskId);
            String notes = DBLocalUtils.getTaskNotes(taskId);
            String text = "";

            if (UserPrefs.getEnableSnooze()) {
                // Example: with a 10-minute snooze, a reminder at 14:05 shows "Next reminder" for
                // about 14:15. This matches the repeat interval that ReminderManager schedules.
                long nextReminderTime = System.currentTimeMillis() + UserPrefs.getReminderSnooze() * 60 * 1000;
                Time nextReminderTimeInTimeObj = new Time();
                nextReminderTimeInTimeObj.set(nextReminderTime);
                text = "Next reminder " + Util.formatTime(nextReminderTimeInTimeObj, true) + ". ";
            }

            text += "Select to turn off reminder.  ";
            // The task notes follow the tap prompt in the body text.
            text += notes;

            // Display alert
            NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Builder path from Honeycomb on; before that, the notification fields are assigned
            // directly.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                notification = ReminderHelperGate11.buildNotification(context, name);
            }
            else {
                notification = new Notification(UserPrefs.iconResource(), name, System.currentTimeMillis());
                notification.flags |= Notification.FLAG_AUTO_CANCEL;

                synchronized (lastSoundOrVibrateTime) {
                    boolean enableSoundOrVibrate = false;

                    // Sound and vibration are suppressed if one was triggered within the last 10 seconds
                    if (Math.abs((System.currentTimeMillis() - lastSoundOrVibrateTime)) > 10000) {
                        enableSoundOrVibrate = true;
                    }

                    if (UserPrefs.getReminderRingtone() && enableSoundOrVibrate) {
                        lastSoundOrVibrateTime = System.currentTimeMillis();

                        if(UserPrefs.isLite() ||
                                !UserPrefs.isRingtoneSoundSet()) {
                            notification.defaults |= Notification.DEFAULT_SOUND;
                        }
                        else
                        {
                            // The chosen ringtone is used only if its title is non-empty and not
                            // "Unknown ringtone". Otherwise, or on an exception, DEFAULT_SOUND is
                            // used.
                            String soundUrl = UserPrefs.getRingtoneSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                            if(!Util.empty(soundUrl)) {
                                boolean doDefault = true;
                                try {
                                    Ringtone sound = RingtoneManager.getRingtone(context, Uri.parse(soundUrl));
                                    if(sound != null) {
                                        String title = sound.getTitle(context);
                                        if(!Util.empty(title)
                                                && !Util.equalNoCase(title, "Unknown ringtone"))
                                        {
                                            notification.sound = Uri.parse(soundUrl);
                                            doDefault = false;
                                        }
                                    }
                                }
                                catch(Exception e) {
                                    doDefault = true;
                                }

                                if(doDefault) {
                                    notification.defaults |= Notification.DEFAULT_SOUND;
                                }
                            }
                        }
                    }

                    if (UserPrefs.getReminderVibrate() && enableSoundOrVibrate) {
                        lastSoundOrVibrateTime = System.currentTimeMillis();
                        notification.defaults |= Notification.DEFAULT_VIBRATE;
                    }

                    if (UserPrefs.getReminderLED()) {
                        // FLAG_SHOW_LIGHTS makes the LED colour and timing take effect: green, 1 s
                        // on and 2 s off.
                        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                        notification.ledARGB = 0xFF00FF00;
                        notification.ledOnMS = 1000;
                        notification.ledOffMS = 2000;
                    }
                }
            }

            // Combined mode uses request code 0 and notification id 0 for every reminder, so each
            // new reminder replaces the previous combined notification.
            if (UserPrefs.getReminderCombine()) {
                Intent notificationIntent = new Intent(context, DashboardActivity.class);
                notificationIntent.putExtra("storedTaskIds", true);

                // The id is stored before the count is read, so the text includes this reminder.
                // For example, three stored ids give "3 reminders".
                UserPrefs.addStoredTaskId(taskId);
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);

                String contentTitle = context.getString(R.string.app_name);
                String contentText = UserPrefs.getStoredTaskIds().size() + " reminders. Select to view tasks.";
                // recoverBuilder turns the built notification back into a Builder so the title,
                // text and tap intent can be added.
                notification = Notification.Builder.recoverBuilder(context, notification).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();
                notification.number = UserPrefs.getStoredTaskIds().size();
                mNotificationManager.notify(0, notification);
            }
            else {
                Intent notificationIntent = new Intent(context, DashboardActivity.class);
                notificationIntent.putExtra("taskId", taskId);


                // Using the task id as request code keeps each task's tap intent separate, so
                // FLAG_UPDATE_CURRENT refreshes only that task's extra.
                PendingIntent contentIntent = PendingIntent.getActivity(context, (int)taskId, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);
                notification = Notification.Builder.recoverBuilder(context, notification).setContentTitle(name).setContentText(text).setContentIntent(contentIntent).build();
                // This uses the same (int)taskId that cancelNotification cancels.
                mNotificationManager.notify((int)taskId, notification);
            }
        }
        // The database is closed whether or not a reminder was shown.
        DBHolder.closeDB();
    }

    public static void cancelNotification(Context context, long taskId) {
        NotificationManager mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the per-task id is cancelled; the combined notification with id 0 is left in place.
        mgr.cancel((int)taskId);
    }
}
