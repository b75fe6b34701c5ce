/*
 * Finishes a Notification.Builder with build(), which requires API 16.
 */
package com.galsanor.tasks_trial.reminder;

import android.annotation.TargetApi;
import android.app.Notification;

@TargetApi(16)
public class ReminderHelperGate16 {
    public static Notification buildNotification(Notification.Builder builder) {
        return builder.build();
    }
}
