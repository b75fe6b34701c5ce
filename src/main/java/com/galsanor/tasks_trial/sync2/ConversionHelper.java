package com.galsanor.tasks_trial.sync2;

import android.content.SharedPreferences;

import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.galsanor.tasks_trial.UserPrefs;
import com.galsanor.tasks_trial.Util;
import com.galsanor.tasks_trial.db.DBHolder;
import com.galsanor.tasks_trial.db.DBLocalUtils;

/**
 * The one-time conversion of an install whose data predates the Tasks API sync: a FULL_CONVERT_API
 * sync links the local rows that have no server id to the server's rows of the same name, instead
 * of making duplicates of them.
 */
public class ConversionHelper {

    /**
     * Set in the prefs by ServerSync once a FULL_CONVERT_API sync has completed.
     */
    protected static final String PREF_CONVERTED_API = "converted_api";

    /**
     * A fresh install has nothing to convert. An upgraded one (TasksDBHelper sets database_updated)
     * needs the conversion until it has completed, unless it holds no account but the offline one.
     */
    public static boolean hasConvertedAPI(String offlineAccountEmail) {
        SharedPreferences prefs = UserPrefs.getSharedPrefs(DBHolder.getContext());
        if (!prefs.getBoolean("database_updated", false) || prefs.getBoolean(PREF_CONVERTED_API, false))
            return true;

        for (String email : DBLocalUtils.getAllAccountEmails()) {
            if (!Util.equalNoCase(email, offlineAccountEmail))
                return false;
        }
        return true;
    }

    public static void clearActionCacheAndDebugging() {
        DBHolder.execSQL(" delete from action_cache ", DBHolder.ACTION_CACHE);
        DBLocalUtils.clearDebugMessages();
    }

    /**
     * Like SyncHelper.mergeList, after linking the account's first undeleted list with the same
     * name (ignoring case) and no server id to this server list.
     */
    public static long mergeListConvertAPI(TaskList entry, long accountId) {
        String serverId = SyncHelper.nullify(entry.getId());
        if (!DBLocalUtils.serverListIdExists(serverId)) {
            DBHolder.execSQL(
                    " update list set server_list_id = ?  where _id = (select min(l._id) from list l  where l.account_id = ? and lower(l.name) = lower(?)  and ifnull(l.deleted, 0) = 0  and (l.server_list_id is null or length(l.server_list_id) = 0)) ",
                    new String[]{serverId + "", accountId + "", entry.getTitle() + ""}, DBHolder.LIST);
        }
        return SyncHelper.mergeList(entry, accountId);
    }

    /**
     * Like SyncHelper.mergeTask, after linking the list's first task with the same name (ignoring
     * case) and no server id to this server task.
     */
    public static void mergeTaskConvertAPI(Task entry, long listDbId, int sortOrder) {
        String serverId = SyncHelper.nullify(entry.getId());
        if (!DBLocalUtils.serverTaskIdExists(serverId, listDbId)) {
            DBHolder.execSQL(
                    " update task set server_task_id = ?  where _id = (select min(t._id) from task t  where t.list_id = ? and lower(t.name) = lower(?)  and (t.server_task_id is null or length(t.server_task_id) = 0)) ",
                    new String[]{serverId + "", listDbId + "", entry.getTitle() + ""}, DBHolder.TASK);
        }
        SyncHelper.mergeTask(entry, listDbId, sortOrder);
    }
}
