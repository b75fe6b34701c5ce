package com.galsanor.tasks_trial.sync2;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.TasksScopes;
import com.galsanor.tasks_trial.DashboardActivity;
import com.galsanor.tasks_trial.Dbg;
import com.galsanor.tasks_trial.R;
import com.galsanor.tasks_trial.UserPrefs;
import com.galsanor.tasks_trial.Util;
import com.galsanor.tasks_trial.calendar.CalendarSyncHelper2;
import com.galsanor.tasks_trial.db.DBHolder;
import com.galsanor.tasks_trial.db.DBLocalUtils;
import com.galsanor.tasks_trial.db.TaskProvider;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs SyncHelper for one account, or for every account (id -1), on a background thread, one run
 * at a time in the order asked, and keeps the status the screens show. It is also the receiver of
 * the scheduled background sync alarm.
 */
public class ServerSync extends BroadcastReceiver {

    public enum SyncType { SEND_ONLY, FULL_AUTO_FG, FULL_AUTO_BG, FULL_MANUAL, FULL_CONVERT_API }

    public enum SyncStatus { IDLE, SENDING, SYNCING, CALENDAR, COMPLETE, COMPLETE_SEND_ONLY, ERROR }

    /**
     * The token type asked from the device's account store for the account's Google account.
     */
    public static final String AUTH_TOKEN_TYPE = "oauth2:" + TasksScopes.TASKS;

    /**
     * Preference (in the app's prefs) holding the root URL of the Tasks API; the library's own by
     * default.
     */
    public static final String PREF_ROOT_URL = "tasks_root_url";

    private static final String PREF_LAST_SUCCESS = "last_successful_sync_time";
    private static final String PREF_LAST_ATTEMPT = "last_full_sync_attempt_time";
    private static final String PREF_LAST_ATTEMPT_OK = "last_full_sync_attempt_successful";

    private static final int STATUS_MESSAGE = 72811;
    private static final int LIST_SYNCED_MESSAGE = 72812;

    /**
     * One thread, so the runs go one at a time in the order they were asked for.
     */
    static final ExecutorService runner = Executors.newSingleThreadExecutor();

    private static volatile SyncStatus status = SyncStatus.IDLE;
    private static volatile String error = "";
    private static volatile String syncDescription = "";

    public static void syncAccount(long accountId, SyncType syncType, Context context) {
        syncAccount(accountId, syncType, context, null, null);
    }

    /**
     * Returns at once. The activity lets the account store ask the user for access, and the
     * handler gets the status messages.
     */
    public static void syncAccount(final long accountId, final SyncType syncType, Context context, final Activity activity, final Handler handler) {
        final Context appContext = context.getApplicationContext();
        runner.execute(new Runnable() {
            public void run() {
                runSync(accountId, syncType, appContext, activity, handler);
            }
        });
    }

    public static void syncAccountSendOnly(long accountId, Context context) {
        syncAccount(accountId, SyncType.SEND_ONLY, context, null, null);
    }

    public static void syncAccountSendOnly(long accountId, Context context, Activity activity, Handler handler) {
        syncAccount(accountId, SyncType.SEND_ONLY, context, activity, handler);
    }

    public static SyncStatus getStatus() {
        return status;
    }

    public static boolean isBusy() {
        return status == SyncStatus.SENDING || status == SyncStatus.SYNCING || status == SyncStatus.CALENDAR;
    }

    /**
     * The text of the last error.
     */
    public static String getError() {
        return error;
    }

    /**
     * What is being synced: "changes" or a list's name.
     */
    public static String getSyncDescription() {
        return syncDescription;
    }

    public static long getLastSuccessfulSyncTime(Context context) {
        return UserPrefs.getSharedPrefs(context).getLong(PREF_LAST_SUCCESS, 0);
    }

    public static long getLastFullSyncAttemptTime(Context context) {
        return UserPrefs.getSharedPrefs(context).getLong(PREF_LAST_ATTEMPT, 0);
    }

    public static boolean wasLastFullSyncAttemptSuccessful(Context context) {
        return UserPrefs.getSharedPrefs(context).getBoolean(PREF_LAST_ATTEMPT_OK, true);
    }

    /**
     * Sets the alarm for the next background sync of every account, replacing any earlier one.
     */
    public static void scheduleNextRun(Context context) {
        if (!UserPrefs.isInitialized())
            UserPrefs.init(context);

        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent broadcastIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, ServerSync.class), PendingIntent.FLAG_UPDATE_CURRENT);
        long nextRun = System.currentTimeMillis() + UserPrefs.getSyncFrequencyMinutes() * 60 * 1000L;
        mgr.set(UserPrefs.getSyncWakeUp() ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC, nextRun, broadcastIntent);
    }

    /**
     * The scheduled background sync. Off Wi-Fi with the Wi-Fi only setting, this run is skipped
     * and the next one scheduled.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!UserPrefs.isInitialized())
            UserPrefs.init(context);

        if (UserPrefs.getSyncWiFiOnly()) {
            NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (network == null || network.getType() != ConnectivityManager.TYPE_WIFI) {
                scheduleNextRun(context);
                return;
            }
        }

        syncAccount(-1, SyncType.FULL_AUTO_BG, context);

        if (UserPrefs.getSyncWakeUp()) {
            // Keeps the device awake until the run has finished.
            final PowerManager.WakeLock wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ServerSync");
            wakeLock.acquire();
            runner.execute(new Runnable() {
                public void run() {
                    wakeLock.release();
                }
            });
        }
    }

    /**
     * A send-only run does nothing unless changes are pushed instantly. A full run records its
     * attempt and success times, and schedules the next background sync when it ends.
     */
    private static void runSync(long accountId, SyncType syncType, Context context, Activity activity, Handler handler) {
        boolean fullSync = syncType != SyncType.SEND_ONLY;

        DBHolder.initialize(context);
        try {
            if (!UserPrefs.isInitialized())
                UserPrefs.init(context);

            if (!fullSync && !UserPrefs.getPushChangesInstantly())
                return;

            SharedPreferences prefs = UserPrefs.getSharedPrefs(context);
            if (fullSync) {
                prefs.edit().putLong(PREF_LAST_ATTEMPT, System.currentTimeMillis()).putBoolean(PREF_LAST_ATTEMPT_OK, false).commit();
            }

            error = "";
            syncDescription = "";
            setStatus(fullSync ? SyncStatus.SYNCING : SyncStatus.SENDING, handler);

            ArrayList<Long> accountIds = new ArrayList<Long>();
            if (accountId == -1)
                accountIds = DBLocalUtils.getAllAccountIds();
            else
                accountIds.add(accountId);

            String offlineEmail = context.getString(R.string.offline_task_account_email);
            boolean success = true;
            for (long eachAccountId : accountIds) {
                String email = DBLocalUtils.getAccountEmail(eachAccountId);
                if (Util.equalNoCase(email, offlineEmail)) {
                    // The offline account is never synced, so its changes are not kept for it.
                    DBLocalUtils.deleteOfflineActionCacheItems(email);
                } else if (!syncOneAccount(eachAccountId, email, syncType, context, activity, handler)) {
                    success = false;
                }
            }

            if (success) {
                if (fullSync)
                    prefs.edit().putLong(PREF_LAST_SUCCESS, System.currentTimeMillis()).putBoolean(PREF_LAST_ATTEMPT_OK, true).commit();
                if (syncType == SyncType.FULL_CONVERT_API)
                    prefs.edit().putBoolean(ConversionHelper.PREF_CONVERTED_API, true).commit();
                setStatus(fullSync ? SyncStatus.COMPLETE : SyncStatus.COMPLETE_SEND_ONLY, handler);
            } else {
                setStatus(SyncStatus.ERROR, handler);
            }
        } catch (Exception e) {
            Dbg.log("ServerSync.runSync", e);
            error = describe(e);
            setStatus(SyncStatus.ERROR, handler);
        } finally {
            if (fullSync) {
                scheduleNextRun(context);
                // What the run brought in reaches the provider's observers and every widget.
                TaskProvider.notifyChange(context);
            }
            DBHolder.closeDB();
        }
    }

    /**
     * Syncs one Google account, then pushes the calendar after a full sync when that is on.
     * Returns false on an error. An account the device lacks is reported and skipped.
     */
    private static boolean syncOneAccount(long accountId, String email, SyncType syncType, Context context, Activity activity, final Handler handler) {
        GoogleAccountManager accountManager = new GoogleAccountManager(context);
        Account account = null;
        for (Account eachAccount : accountManager.getAccounts()) {
            if (Util.equalNoCase(eachAccount.name, email))
                account = eachAccount;
        }

        if (account == null) {
            Bundle data = new Bundle();
            data.putString("accountName", email);
            sendMessage(handler, DashboardActivity.DIALOG_NON_SYSTEM_ACCOUNT, data);
            return true;
        }

        String authToken = null;
        try {
            AccountManagerFuture<Bundle> future;
            if (activity != null)
                future = accountManager.getAccountManager().getAuthToken(account, AUTH_TOKEN_TYPE, null, activity, null, null);
            else
                future = accountManager.getAccountManager().getAuthToken(account, AUTH_TOKEN_TYPE, true, null, null);
            authToken = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
        } catch (Exception e) {
            Dbg.log("ServerSync.syncOneAccount", e);
        }

        if (authToken == null) {
            error = "No access to " + email;
            return false;
        }

        final String token = authToken;
        Tasks service = new Tasks.Builder(AndroidHttp.newCompatibleTransport(), new JacksonFactory(), new HttpRequestInitializer() {
            public void initialize(HttpRequest request) {
                request.getHeaders().setAuthorization("Bearer " + token);
            }
        }).setRootUrl(UserPrefs.getSharedPrefs(context).getString(PREF_ROOT_URL, Tasks.DEFAULT_ROOT_URL))
                .setApplicationName("GalsaNor-GTO/" + Util.getVersionName(context)).build();

        // Rows that lack a server id and a queued create (as after the conversion cleared the
        // queue) are queued again; the lists go ahead of the tasks.
        if (syncType != SyncType.SEND_ONLY && syncType != SyncType.FULL_CONVERT_API) {
            DBLocalUtils.cleanupTasksWithNoServerId(accountId);
            DBLocalUtils.cleanupListsWithNoServerId(accountId);
        }

        try {
            SyncHelper.doSync(service, accountId, syncType, new SyncHelper.SyncCallback() {
                public void update(String listName) {
                    syncDescription = listName;
                    sendMessage(handler, STATUS_MESSAGE, null);
                }

                public void displayDialog(String title, String msg) {
                    Bundle data = new Bundle();
                    data.putString("title", title);
                    data.putString("message", msg);
                    sendMessage(handler, DashboardActivity.DIALOG_GENERIC_MESSAGE, data);
                }

                public void listSynced(long listDbId) {
                    Bundle data = new Bundle();
                    data.putLong("listId", listDbId);
                    sendMessage(handler, LIST_SYNCED_MESSAGE, data);
                }
            });
        } catch (Exception e) {
            Dbg.log("ServerSync.syncOneAccount", e);
            // The next run asks the account store for a new token.
            if (e instanceof HttpResponseException && ((HttpResponseException) e).getStatusCode() == 401)
                accountManager.invalidateAuthToken(token);
            error = describe(e);
            return false;
        }

        if (syncType != SyncType.SEND_ONLY && UserPrefs.getPushGCal()) {
            setStatus(SyncStatus.CALENDAR, handler);
            if (UserPrefs.getGCalLegacy())
                new CalendarSync(context, email, activity).doFullReplace();
            else
                new CalendarSyncHelper2(context, email, activity).doFullReplace();
            setStatus(SyncStatus.SYNCING, handler);
        }

        return true;
    }

    private static String describe(Exception e) {
        if (e instanceof HttpResponseException)
            return ((HttpResponseException) e).getStatusCode() + " " + ((HttpResponseException) e).getStatusMessage();
        if (e instanceof UnknownHostException || e instanceof ConnectException || e instanceof SocketTimeoutException)
            return "No connection to the server";
        return Util.empty(e.getMessage()) ? e.getClass().getSimpleName() : e.getMessage();
    }

    private static void setStatus(SyncStatus newStatus, Handler handler) {
        status = newStatus;
        sendMessage(handler, STATUS_MESSAGE, null);
    }

    private static void sendMessage(Handler handler, int what, Bundle data) {
        if (handler != null) {
            Message msg = handler.obtainMessage(what);
            if (data != null)
                msg.setData(data);
            handler.sendMessage(msg);
        }
    }
}
