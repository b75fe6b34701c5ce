/* Compile-only skeleton written by the lead so that the whole builds early; its owner replaces it. */
package com.galsanor.tasks_trial.sync2;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

public class ServerSync {
	public enum SyncType { SEND_ONLY, FULL_AUTO_FG, FULL_AUTO_BG, FULL_MANUAL, FULL_CONVERT_API }
	public enum SyncStatus { IDLE, SENDING, SYNCING, CALENDAR, COMPLETE, COMPLETE_SEND_ONLY, ERROR }
	public static void syncAccount(long accountId, SyncType type, Context ctx) {}
	public static void syncAccount(long accountId, SyncType type, Context ctx, Activity activity, Handler handler) {}
	public static void syncAccountSendOnly(long accountId, Context ctx) {}
	public static void syncAccountSendOnly(long accountId, Context ctx, Activity activity, Handler handler) {}
	public static void scheduleNextRun(Context ctx) {}
	public static SyncStatus getStatus() { return SyncStatus.IDLE; }
	public static boolean isBusy() { return false; }
	public static String getError() { return ""; }
	public static String getSyncDescription() { return ""; }
	public static long getLastSuccessfulSyncTime(Context ctx) { return 0; }
	public static long getLastFullSyncAttemptTime(Context ctx) { return 0; }
	public static boolean wasLastFullSyncAttemptSuccessful(Context ctx) { return true; }
}
