/*
 * Builds a reminder notification with Notification.Builder, setting auto-cancel, icon, ticker and
 * timestamp, then sound, vibration and LED lights according to user preferences. Sound and
 * vibration share a ten-second throttle with ReminderReceiver. It reads and stamps that class's
 * static lastSoundOrVibrateTime while holding a lock on it. The finished builder goes to
 * ReminderHelperGate16 on Jelly Bean and later, and to getNotification otherwise.
 */
package com.galsanor.tasks_trial.reminder;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.galsanor.tasks_trial.UserPrefs;
import com.galsanor.tasks_trial.Util;

@TargetApi(11)
public class ReminderHelperGate11 {
    public static Notification buildNotification(Context context, String taskName) {
        Notification.Builder builder = new Notification.Builder(context);
        builder = builder.setAutoCancel(true);
        builder = builder.setSmallIcon(UserPrefs.iconResource()).setTicker(taskName);
        builder = builder.setWhen(System.currentTimeMillis());
        // Collects Notification.DEFAULT_* bits, which are applied in one setDefaults call after
        // the lock is released.
        int flag = 0;

        synchronized (ReminderReceiver.lastSoundOrVibrateTime) {
            boolean enableSoundOrVibrate = false;

            // Sound and vibration are suppressed if one was triggered within the last 10 seconds
            if (Math.abs((System.currentTimeMillis() - ReminderReceiver.lastSoundOrVibrateTime)) > 10000) {
                enableSoundOrVibrate = true;
            }

            if (UserPrefs.getReminderRingtone() && enableSoundOrVibrate) {
                // Stamping the time here opens a new ten-second window that also covers the
                // vibration check below.
                ReminderReceiver.lastSoundOrVibrateTime = System.currentTimeMillis();

                // Lite builds, and users who never chose a ringtone, get the system default sound.
                if(UserPrefs.isLite() ||
                        !UserPrefs.isRingtoneSoundSet()) {
                    flag |= Notification.DEFAULT_SOUND;
                }
                else
                {
                    // A chosen ringtone is used only when it resolves to a Ringtone whose title is
                    // non-empty and not "Unknown ringtone". Any other result, including an
                    // exception, falls back to DEFAULT_SOUND. An empty soundUrl adds no sound at
                    // all.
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
                                    builder.setSound(Uri.parse(soundUrl));
                                    doDefault = false;
                                }
                            }
                        }
                        catch(Exception e) {
                            doDefault = true;
                        }

                        if(doDefault) {
                            flag |= Notification.DEFAULT_SOUND;
                        }
                    }
                }
            }

            if (UserPrefs.getReminderVibrate() && enableSoundOrVibrate) {
                ReminderReceiver.lastSoundOrVibrateTime = System.currentTimeMillis();
                flag |= Notification.DEFAULT_VIBRATE;
            }

            if (UserPrefs.getReminderLED()) {
                // Opaque green LED, 1000 ms on and 2000 ms off.
                builder.setLights(0xFF00FF00, 1000, 2000);
            }
        }

        // A flag of 0 turns on no defaults.
        builder.setDefaults(flag);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return ReminderHelperGate16.buildNotification(builder);
        }
        else {
            return builder.getNotification();
        }
    }
}
