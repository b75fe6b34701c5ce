/*
 * Pushes locally recorded edits to the Google Tasks service and, for full sync types, pulls every
 * server list and task and merges them into the local list, task and deleted_task tables. doSync
 * drives the work. sendChanges replays the account's action_cache rows one at a time, oldest
 * first, and removes each row once it is done or out of attempts. getAll then pages through the
 * server lists, merges each one, and fetches tasks only for lists changed since the account's last
 * sync. Two static fields carry state between these steps: lastSyncTime collects the newest server
 * update time seen, and deletedTasks holds deleted or hidden task keys so their children can be
 * recognised. A final sendChanges call sends edits queued while the pull ran.
 */
package com.galsanor.tasks_trial.sync2;

import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;

import com.google.api.client.http.HttpResponseException;
import com.google.api.services.tasks.Tasks;
import com.google.api.services.tasks.Tasks.TasksOperations;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;
import com.galsanor.tasks_trial.Dbg;
import com.galsanor.tasks_trial.ExtrasUtil;
import com.galsanor.tasks_trial.UserPrefs;
import com.galsanor.tasks_trial.Util;
import com.galsanor.tasks_trial.db.ActionCacheItem;
import com.galsanor.tasks_trial.db.DBHolder;
import com.galsanor.tasks_trial.db.DBLocalUtils;
import com.galsanor.tasks_trial.db.DBQueries;
import com.galsanor.tasks_trial.sync2.ServerSync.SyncType;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * All members are static, so the two static fields below are shared by every sync that runs
 * through this class.
 */
public class SyncHelper {

    /**
     * Keys of the form "listDbId:serverTaskId" for tasks found deleted or hidden. getAll replaces
     * it with a new list before fetching each list's tasks and again when it finishes.
     * checkIsDeleted and deletedTasksContains read it, so both expect getAll to have assigned it
     * first, since it starts out null.
     */
    private static ArrayList<String> deletedTasks;

    /**
     * Held as an RFC 3339 string and compared case-insensitively as text. getAll and getTasks
     * raise it whenever an entry's updated time sorts later. After a complete pass, getAll
     * advances it by one second and stores it as the account's last sync time.
     */
    private static String lastSyncTime; // tracks last sync time across all lists!


    /**
     * Progress hooks for the caller. update receives "changes" once per queued action and a list
     * title before that list's tasks are fetched. displayDialog shows a server refusal. listSynced
     * reports a list whose tasks were merged.
     */
    protected interface SyncCallback {
        void update(String listName);

        void displayDialog(String title, String msg);

        void listSynced(long listDbId);
    }


    /**
     * Sends the cached local changes to the server. For full sync types, all
     * server data is then pulled and merged, and any new local changes are sent.
     *
     * @param service an instance of a Google Tasks service.
     * @param accountId the local account ID associated with the sync.
     * @throws IOException
     */
    protected static void doSync(Tasks service, long accountId, SyncType syncType, SyncCallback syncCallback) throws IOException {
        // Set only when sendChanges fails with 401, so the finally block below skips the full
        // pull.
        boolean unauthorized = false;
        // Only these four types pull from the server; every other type only sends the queued
        // changes.
        boolean requestSyncAll = syncType == SyncType.FULL_AUTO_BG || syncType == SyncType.FULL_AUTO_FG || syncType == SyncType.FULL_MANUAL || syncType == SyncType.FULL_CONVERT_API;

        try {

            // The finally block runs whether sendChanges succeeds or throws, so the pull still
            // happens after failures other than 401. If getAll or the second sendChanges throws
            // inside finally, that exception replaces the one being rethrown.
            sendChanges(service, accountId, syncCallback);

        } catch (HttpResponseException e) {
            if (e.getStatusCode() == 401)
                unauthorized = true;
            throw e;

        } finally {

            if (requestSyncAll && !unauthorized) {
                // Pull everything from the server, then send any changes made meanwhile.
                getAll(service, accountId, syncCallback, syncType);
                sendChanges(service, accountId, syncCallback);
            }

        }
    }

    private static void sendChanges(Tasks service, long accountId, SyncCallback syncCallback) throws IOException {
        // The count is re-queried on every pass, so the loop ends only when this account's queue
        // is empty or an exception escapes. An item kept for retry stays first in the queue's
        // cache_order, _id ordering and is picked again on the next pass.
        while (getActionCacheCount(accountId) > 0) {
            SyncActionCacheItem cacheItem = getFirstActionCache(accountId);

            // Defaults to true so that an action that succeeds, or whose failure is ignored below,
            // is removed from the queue in the finally block.
            boolean deleteActioncacheItem = true;

            syncCallback.update("changes");

            try {
                switch (cacheItem.action_type) {
                    case ActionCacheItem.ACTION_ADD_LIST: // create list
                    case ActionCacheItem.ACTION_UNDELETE_LIST:
                        TaskList createList = buildList(cacheItem.list_db_id);
                        if (createList != null) {
                            // An undelete always inserts the list. An add inserts only while the
                            // list has no server ID, so replaying an add that already reached the
                            // server does not create a second list.
                            if ((!(cacheItem.action_type == ActionCacheItem.ACTION_ADD_LIST) || nullify(createList.getId()) == null)) {
                                TaskList insList = service.tasklists().insert(createList).execute();
                                // Storing the new server ID lets later queued actions that refer
                                // to this list resolve it through the subqueries in
                                // getFirstActionCache.
                                DBLocalUtils.setListServerId(cacheItem.list_db_id, nullify(insList.getId()));
                            }
                        }
                        break;
                    case ActionCacheItem.ACTION_ADD_TASK: // create task
                    case ActionCacheItem.ACTION_INSERT_TASK:
                        // buildTask falls back to the deleted_task row, so a task that exists only
                        // there can still be sent. It returns null when neither table has the row,
                        // and the action is then dropped.
                        Task createTask = buildTask(cacheItem.task_db_id);
                        if (createTask != null) {
                            // Only tasks without a server ID are inserted, so a repeated insert
                            // action is skipped once the first one has succeeded.
                            if (nullify(createTask.getId()) == null) {
                                // A task that exists only in deleted_task takes its list's server
                                // ID through the deleted_task row. Both lookups return an empty
                                // string when no row is found.
                                TasksOperations.Insert insertOperation = service.tasks().insert(
                                        cacheItem.taskIsDeleted ? getDeletedTaskListServerId(cacheItem.task_db_id) : getTaskListServerId(cacheItem.task_db_id), createTask);

                                if (!cacheItem.taskIsDeleted) {
                                    // nullify turns the empty string returned for a missing parent
                                    // or sibling into null, so the request carries no parent or
                                    // previous value for the task.
                                    insertOperation.setParent(nullify(getTaskParentServerId(cacheItem.task_db_id)));
                                    insertOperation
                                            .setPrevious(nullify(getTaskPriorSiblingServerId(cacheItem.task_db_id)));
                                } else {
                                    // Insert the new task at the top of the list.
                                    insertOperation.setParent(null);
                                    insertOperation.setPrevious(null);
                                }

                                Task insTask = insertOperation.execute();

                                if (!cacheItem.taskIsDeleted) {
                                    // Stamping the server's updated time as the local change time
                                    // makes the later merge condition local_change_time <= server
                                    // time match this row, so the pull can overwrite it.
                                    DBLocalUtils.setTaskServerId(cacheItem.task_db_id, nullify(insTask.getId()));
                                    DBLocalUtils.setTaskLocalChangeTime(cacheItem.task_db_id, Util.datetimeToSeconds(insTask.getUpdated()));
                                } else {
                                    // A task that exists only in deleted_task keeps its new server
                                    // ID on that row, because there is no task row to update.
                                    DBLocalUtils.setDeletedTaskServerId(cacheItem.task_db_id, nullify(insTask.getId()));
                                }
                            }
                        }
                        break;
                    case ActionCacheItem.ACTION_DELETE_LIST: // delete list
                        try {
                            service.tasklists().delete(cacheItem.list_id).execute();
                        } catch (HttpResponseException ex) {
                            // After this dialog the action still counts as handled and is removed.
                            // Setting deleted = 0 brings the list back locally.
                            if (ex.getStatusCode() == 400) { // Bad Request
                                // This happens if a user tries to delete their default list.
                                syncCallback.displayDialog("Message From Server", DBLocalUtils.getListName(cacheItem.list_db_id) + ":\n" + "This happens to be your default list, so you cannot delete it.");
                                // cacheItem.list_id already holds the server ID, resolved in
                                // getFirstActionCache, so it is compared with server_list_id and
                                // not with the local _id.
                                DBHolder.execSQL(" update list set deleted = 0 where server_list_id = ? ", new String[]{cacheItem.list_id + ""}, DBHolder.LIST);
                            } else if (ex.getStatusCode() == 404) { // Not Found
                                // The list has already been deleted
                                Dbg.log("SyncHelper.sendChanges", "List " + cacheItem.list_id + " was already deleted.");
                            } else {
                                throw ex; // rethrow anyways
                            }
                        }
                        break;
                    case ActionCacheItem.ACTION_DELETE_TASK: // delete task
                        try {
                            // A 404 is logged and swallowed, so the queue moves on to the next
                            // action.
                            service.tasks().delete(cacheItem.list_id, cacheItem.task_id).execute();
                        } catch (HttpResponseException ex) {
                            if (ex.getStatusCode() == 404) { // Not Found
                                // The task has already been deleted.
                                Dbg.log("SyncHelper.sendChanges", "Task " + cacheItem.task_id + " was already deleted.");
                            } else {
                                throw ex; // rethrow anyways
                            }
                        }
                        break;
                    case ActionCacheItem.ACTION_RENAME_LIST: // edit list
                        TaskList editList = buildList(cacheItem.list_db_id);
                        if (editList != null) {
                            // The update is addressed by the list's stored server ID. A missing ID
                            // becomes null here.
                            service.tasklists().update(nullify(editList.getId()), editList).execute();
                        }
                        break;
                    case ActionCacheItem.ACTION_UPDATE_TASK_FIELDS: // edit task
                        Task editTask = buildTask(cacheItem.task_db_id);
                        if (editTask != null) {
                            // As with the insert, the list's server ID comes from the deleted_task
                            // row when the task exists only there.
                            Task updTask = service.tasks().update(
                                    cacheItem.taskIsDeleted ? getDeletedTaskListServerId(cacheItem.task_db_id) : getTaskListServerId(cacheItem.task_db_id),
                                    nullify(editTask.getId()), editTask).execute();

                            if (!cacheItem.taskIsDeleted) {
                                // Tasks that exist only in deleted_task have no task row to stamp,
                                // so only live tasks get the server's updated time.
                                DBLocalUtils.setTaskLocalChangeTime(cacheItem.task_db_id, Util.datetimeToSeconds(updTask.getUpdated()));
                            }
                        }
                        break;
                    case ActionCacheItem.ACTION_MOVE_TASK_POS: // move task
                        // Moves of tasks that exist only in deleted_task are skipped, and the
                        // action is then removed as done.
                        if (!cacheItem.taskIsDeleted) {
                            // source_list and task_id are server IDs resolved when the queue row
                            // was read.
                            TasksOperations.Move moveOperation = service.tasks().move(
                                    cacheItem.source_list,
                                    cacheItem.task_id);

                            // A null field concatenated with "" becomes the text "null", which
                            // nullify maps back to null. A move with no destination parent
                            // therefore sends no parent, and the same holds for a missing prior
                            // sibling.
                            moveOperation.setParent(nullify(cacheItem.dest_parent + ""));
                            moveOperation.setPrevious(nullify(cacheItem.prior_sibling_id + ""));

                            Task movedTask = moveOperation.execute();

                            DBLocalUtils.setTaskLocalChangeTime(cacheItem.task_db_id, Util.datetimeToSeconds(movedTask.getUpdated()));

                        }
                        break;
                    case ActionCacheItem.ACTION_CLEAR_LIST: // clear completed tasks of a list
                        // Asks the server to clear the completed tasks of the list given by the
                        // resolved list server ID.
                        service.tasks().clear(cacheItem.list_id).execute();
                        break;
                }
            } catch (HttpResponseException e) {
                // 400 and 404 share one recovery. While attempts remain, the task and both lists
                // that lack a server ID are exported again, the item is kept, and its stored
                // attempt count is lowered. Once the attempts run out, the error is logged and
                // rethrown.
                if (e.getStatusCode() == 400) { // Bad Request
                    if (cacheItem.attempts > 0) {
                        // A server ID may be missing, so re-export the task and its lists if needed.
                        exportTaskIfNeeded(cacheItem.task_db_id, accountId);
                        exportListIfNeeded(cacheItem.list_db_id, accountId);
                        exportListIfNeeded(DBLocalUtils.getTaskListId(cacheItem.task_db_id), accountId);
                        deleteActioncacheItem = false;
                        cacheItem.attempts = subtractAttempt(cacheItem.db_id);
                    } else {
                        Dbg.log("SyncHelper.sendChanges", e.getClass().getName() + ", action arguments: " + cacheItem.action_type + ", " + cacheItem.list_id + ", " + cacheItem.task_id);
                        throw e;
                    }

                } else if (e.getStatusCode() == 401) { // Unauthorized
                    // The item is kept for a later sync. The finally block still removes it if its
                    // attempts are already zero or below. Rethrowing the 401 also makes doSync
                    // skip the pull.
                    deleteActioncacheItem = false;
                    throw e;
                } else if (e.getStatusCode() == 404) { // Not Found
                    if (cacheItem.attempts > 0) {
                        // The task or list may be missing on the server, so re-export it if needed.
                        exportTaskIfNeeded(cacheItem.task_db_id, accountId);
                        exportListIfNeeded(cacheItem.list_db_id, accountId);
                        exportListIfNeeded(DBLocalUtils.getTaskListId(cacheItem.task_db_id), accountId);
                        deleteActioncacheItem = false;
                        cacheItem.attempts = subtractAttempt(cacheItem.db_id);
                    } else {
                        Dbg.log("SyncHelper.sendChanges", e.getClass().getName() + ", action arguments: " + cacheItem.action_type + ", " + cacheItem.list_id + ", " + cacheItem.task_id);
                        throw e;
                    }
                } else if (e.getStatusCode() == 503) { // Service Unavailable
                    // A 503 is retried without any export. For example, an item with 3 attempts is
                    // tried at 3, 2 and 1. When the third failure drops the count to 0, the
                    // finally block deletes the item.
                    if (cacheItem.attempts > 0) {
                        deleteActioncacheItem = false;
                        cacheItem.attempts = subtractAttempt(cacheItem.db_id);
                    } else {
                        throw e;
                    }
                } else {
                    throw e;
                }
            } catch (IllegalArgumentException e) {
                // The top stack frame shows which class threw. Together with the message text,
                // this tells a missing path parameter apart from other argument errors.
                String className = e.getStackTrace()[0].getClassName();
                String message = e.getMessage();

                if (className.indexOf("Preconditions") >= 0 && message.indexOf("missing required path parameter") >= 0) {
                    // A server ID needed in the request path was null or empty.
                    Dbg.log("SyncHelper.sendChanges", e.getClass().getName() + ", action arguments: " + cacheItem.action_type + ", " + cacheItem.list_id + ", " + cacheItem.task_id);
                    boolean didExportTaskOrList = false;
                    // An empty task server ID means the task was never exported. Export happens
                    // only while attempts remain and the local id is valid (>= 0).
                    if (cacheItem.attempts > 0 && Util.empty(cacheItem.task_id)) { // a surrogate key was missing most likely
                        if (cacheItem.task_db_id >= 0) {
                            long taskListId = DBLocalUtils.getTaskListId(cacheItem.task_db_id);
                            DBLocalUtils.exportTask(cacheItem.task_db_id, taskListId, accountId, true);
                            didExportTaskOrList = true;
                        }
                    }

                    // The list is treated the same way: an empty list server ID with a valid local
                    // list id triggers a fresh list export.
                    if (cacheItem.attempts > 0 && Util.empty(cacheItem.list_id)) { // a surrogate key was missing most likely
                        if (cacheItem.list_db_id >= 0) {
                            DBLocalUtils.exportList(cacheItem.list_db_id, accountId, true);
                            didExportTaskOrList = true;
                        }
                    }

                    // If neither export ran, nothing could change on a retry, so the exception
                    // propagates, and the finally block removes the item.
                    if (didExportTaskOrList) {
                        deleteActioncacheItem = false;
                        cacheItem.attempts = subtractAttempt(cacheItem.db_id);
                    } else {
                        throw e;
                    }
                } else {
                    Dbg.log("SyncHelper.sendChanges", e.getClass().getName() + ", action arguments: " + cacheItem.action_type + ", " + cacheItem.list_id + ", " + cacheItem.task_id);
                    throw e;
                }
            } catch (UnknownHostException e) {
                // No Internet Connection
                deleteActioncacheItem = false;
                throw e;
            } catch (ConnectException e) {
                // Could not connect
                deleteActioncacheItem = false;
                throw e;
            } finally {
                // Any exception not caught above, such as a timeout, leaves the flag true, so the
                // item is removed before the exception propagates. An item whose attempts reached
                // zero is removed even when it was marked to be kept.
                if (deleteActioncacheItem || cacheItem.attempts <= 0) {
                    deleteActionCacheItem(cacheItem.db_id);
                }
            }
        }

    }


    /**
     * Get all the remote tasks and their corresponding lists. Merge them with
     * local data.
     */
    private static void getAll(Tasks service, long accountId, SyncCallback syncCallback, SyncType syncType) throws IOException {
        // Seeded from the stored account time, so later comparisons only raise it past what
        // earlier syncs recorded.
        lastSyncTime = DBLocalUtils.getAccountLastSyncTime(accountId); // most recent sync time found in metadata

        // The whole pull, starting again from the first list page, is tried up to three times
        // after a timeout or NullPointerException. Setting the counter to -1 marks success and
        // ends the loop.
        int networkRetries = 3;

        while (networkRetries > 0) {

            try {

                // Read again on every attempt. This is the previous sync's time used to decide
                // which lists changed, unlike lastSyncTime, which keeps growing during the pass.
                String accountLastSyncTime = DBLocalUtils.getAccountLastSyncTime(accountId);
                accountLastSyncTime = nullify(accountLastSyncTime);

                // Collects the server IDs from every page, so deleteInvalidLists can compare the
                // local lists against the full server set.
                ArrayList<String> accountLists = new ArrayList<String>();
                // Cleared by any HTTP error while fetching tasks, which keeps local lists from
                // being deleted on a partial pass.
                boolean deleteInvalidLists = true;
                TaskLists listFeed = null;

                do {
                    Tasks.Tasklists.List listLists = service.tasklists().list();
                    listLists.setMaxResults(100L);
                    // The first request sends no page token. Each later request uses the token
                    // from the previous page.
                    listLists.setPageToken(listFeed != null ? listFeed.getNextPageToken() : null);
                    listFeed = listLists.execute();

                    if (listFeed != null) {

                        for (TaskList entry : listFeed.getItems()) {
                            // update lastSyncTime if needed
                            if (lastSyncTime == null || lastSyncTime.compareToIgnoreCase(entry.getUpdated().toStringRfc3339()) < 0) {
                                lastSyncTime = entry.getUpdated().toStringRfc3339();
                            }

                            accountLists.add(nullify(entry.getId()));
                            long list_db_id;

                            // Lists are merged on every pass, even unchanged ones, so names and
                            // the deleted flag stay current. The conversion sync type uses
                            // ConversionHelper instead.
                            if (syncType == SyncType.FULL_CONVERT_API) {
                                list_db_id = ConversionHelper.mergeListConvertAPI(entry, accountId);
                            } else {
                                list_db_id = mergeList(entry, accountId); // merge list regardless of if it was updated or not
                            }

                            // only fetch the tasks of lists that changed since the last sync
                            if (wasListUpdated(entry, service, accountLastSyncTime)) {
                                syncCallback.update(entry.getTitle());

                                // Counts both task and deleted_task rows for the local list. For
                                // example, 40 rows takes the single combined pass, while 0 or 250
                                // rows takes the two-pass path.
                                int listCount = getListCount(list_db_id);
                                int taskRetries = 3;

                                while (taskRetries > 0) {

                                    try {
                                        // Reset for every list and every retry, so keys from
                                        // another list or an earlier failed attempt never mark
                                        // tasks as deleted.
                                        deletedTasks = new ArrayList<String>(); // tracks deleted tasks and parent tasks so their children can be deleted too

                                        if (listCount <= 100 && listCount > 0) {
                                            // small lists are fetched in a single pass
                                            getTasks(nullify(entry.getId()), list_db_id, service, syncType, accountLastSyncTime, false, true);
                                        } else {
                                            // The first pass fills deletedTasks with deleted and
                                            // hidden tasks. In the second pass, a visible child of
                                            // one of those tasks is then found by checkIsDeleted
                                            // and skipped rather than merged.
                                            getTasks(nullify(entry.getId()), list_db_id, service, syncType, accountLastSyncTime, true, false);  // get deleted/hidden tasks first, then others
                                            getTasks(nullify(entry.getId()), list_db_id, service, syncType, accountLastSyncTime, false, false);
                                        }

                                        syncCallback.listSynced(list_db_id);
                                        // -1 ends the retry loop for this list after a success.
                                        taskRetries = -1;
                                    } catch (HttpResponseException ex) {
                                        deleteInvalidLists = false; // after a failure, keep the local lists as they are
                                        // The list's tasks are skipped, and the loop moves on to
                                        // the next server list.
                                        if (ex.getStatusCode() == 404) { // Task List deleted from web
                                            Dbg.log("SyncHelper.getAll", "The server couldn't find a list. It may have been deleted outside GTO.");
                                            taskRetries = -1;
                                        } else if (ex.getStatusCode() == 503) { // Service Unavailable
                                            // A 503 refetches this list's tasks, up to three tries
                                            // in all, before the error propagates.
                                            taskRetries--;
                                            if (taskRetries <= 0) {
                                                throw ex;
                                            }
                                        } else {
                                            throw ex;
                                        }
                                    } catch (SocketTimeoutException ex) {
                                        // A timeout while fetching tasks uses the same three-try
                                        // budget as a 503.
                                        taskRetries--;
                                        if (taskRetries <= 0) {
                                            throw ex;
                                        }
                                    }
                                }
                            }
                        }

                        // Only after the last page does accountLists hold the list IDs of every
                        // page, and a failure on any page keeps the local lists as they are.
                        if (deleteInvalidLists && listFeed.getNextPageToken() == null) {
                            DBLocalUtils.deleteInvalidLists(accountId, accountLists);
                        }
                    }
                } while (listFeed != null && listFeed.getNextPageToken() != null);

                // Reached only after the last list page, which ends the outer retry loop.
                networkRetries = -1;

                // For example, if the newest update seen is at T milliseconds, the stored time
                // becomes T + 1000, converted back to RFC 3339.
                lastSyncTime = Util.millisToRFC3339(Util.rfc3339ToMillis(lastSyncTime) + 1000); // add 1 second to be safe
                DBLocalUtils.setAccountLastSyncTime(accountId, lastSyncTime);

            } catch (SocketTimeoutException ex) {
                // Connection Timed Out
                networkRetries--;
                // Only after the third timeout does the exception propagate to doSync.
                if (networkRetries <= 0) {
                    throw ex;
                }
            } catch (NullPointerException ex) {
                // Retry in case a badly read server response caused this.
                networkRetries--;
                // Like a timeout, the NullPointerException restarts the pass from the first list
                // page, up to three times.
                if (networkRetries <= 0) {
                    throw ex;
                }
            }

        }

        // Cleared once the pull ends so the keys do not carry over into the next sync.
        deletedTasks = new ArrayList<String>();

    }


    /**
     * Decides whether a list's tasks need fetching. The answer is true unless the account has a
     * positive last sync time and the list's updated time is positive and not later. For example,
     * an account time of 5000 ms with a list time of 4000 ms gives false, a list time of 6000 ms
     * gives true, and an account time of 0 always gives true.
     */
    private static boolean wasListUpdated(TaskList entry, Tasks service, String accountLastSyncTime) {
        boolean wasUpdated = true;

        String list_last_sync_time = entry.getUpdated().toStringRfc3339();

        long acc_time_rfc = Util.rfc3339ToMillis(accountLastSyncTime);
        long list_time_rfc = Util.rfc3339ToMillis(list_last_sync_time);

        if (acc_time_rfc > 0) {
            // A non-positive list time cannot be compared, so the tasks themselves are queried
            // instead.
            if (list_time_rfc <= 0) {
                // Do one more check, just to make sure that we're not missing
                // tasks that were updated but whose list was not.
                wasUpdated = wasListUpdatedLongCheck(nullify(entry.getId()), service, accountLastSyncTime);
            } else {
                if (list_time_rfc <= acc_time_rfc) {
                    // this list hasn't changed since the last sync and the
                    // account lastSyncTime is not 0/null.
                    wasUpdated = false;
                }
            }
        }

        return wasUpdated;
    }


    /**
     * Asks for up to five tasks, including completed, deleted and hidden ones, updated since the
     * account's last sync. Any result means the list changed. An exception also counts as changed,
     * so a failed check leads to a full fetch rather than a missed update.
     */
    private static boolean wasListUpdatedLongCheck(String list_id, Tasks service, String accountLastSyncTime) {
        boolean wasUpdated = true;

        try {
            TasksOperations.List listTasksInList = service.tasks().list(list_id);
            listTasksInList.setMaxResults(5L);
            listTasksInList.setShowCompleted(true);
            listTasksInList.setShowDeleted(true);
            listTasksInList.setShowHidden(true);
            listTasksInList.setUpdatedMin(accountLastSyncTime);

            List<Task> entryItems = executeTasksQuery(listTasksInList).getItems();

            if (entryItems == null) {
                wasUpdated = false;
            } else if (entryItems.isEmpty() || entryItems.size() <= 0) {
                wasUpdated = false;
            }
        } catch (Exception ex) {
            Dbg.log("SyncHelper.wasListUpdatedLongCheck", ex);
            wasUpdated = true;
        }

        return wasUpdated;
    }

    /**
     * deleteInvalidTasks marks the first of two passes, which only handles deleted tasks. getAll
     * marks the single pass, which handles both kinds. With both false, the second pass merges
     * only tasks that are not deleted. serverSortOrder starts at 1 and grows only for merged
     * tasks, in feed order across all pages.
     */
    private static void getTasks(String listServerId, long listDbId, Tasks service, SyncType syncType, String accountLastSyncTime, boolean deleteInvalidTasks, boolean getAll) throws IOException {
        int serverSortOrder = 1;
        com.google.api.services.tasks.model.Tasks feed = null;

        do {
            TasksOperations.List tasksInList = service.tasks().list(listServerId);
            tasksInList.setMaxResults(100L);
            tasksInList.setShowCompleted(true);
            // Deleted and hidden tasks are requested only in the first or single pass. The second
            // pass asks the server to leave them out.
            tasksInList.setShowDeleted(deleteInvalidTasks || getAll);
            tasksInList.setShowHidden(deleteInvalidTasks || getAll);
            tasksInList.setPageToken(feed != null ? feed.getNextPageToken() : null);
            feed = executeTasksQuery(tasksInList);

            List<Task> entryItems = feed.getItems();

            if (entryItems != null) {
                for (Task entry : entryItems) {
                    // update lastSyncTime if needed
                    if (lastSyncTime == null || lastSyncTime.compareToIgnoreCase(entry.getUpdated().toStringRfc3339()) < 0) {
                        lastSyncTime = entry.getUpdated().toStringRfc3339();
                    }

                    boolean isDeleted = checkIsDeleted(entry, listDbId);

                    if (!isDeleted && (!deleteInvalidTasks || getAll)) { // the first call skips items that are not deleted
                        if (syncType == SyncType.FULL_CONVERT_API) {
                            ConversionHelper.mergeTaskConvertAPI(entry, listDbId, serverSortOrder++);
                        } else {
                            mergeTask(entry, listDbId, serverSortOrder++);
                        }
                    } else if (isDeleted && (deleteInvalidTasks || getAll)) { // the first call only looks for deleted tasks
                        // Conversion syncs and entries without an ID are not removed locally.
                        if (syncType != SyncType.FULL_CONVERT_API && nullify(entry.getId()) != null) {
                            // The insert must run before the delete, because it copies the task
                            // row into deleted_task. Both statements apply only where
                            // local_change_time is at or below the server's updated seconds, so a
                            // task edited locally after the server change survives.
                            DBHolder.execSQL(
                                    " INSERT into deleted_task (task_db_id, server_task_id,  name, notes, list_id,  completed, task_date, completed_date,  local_change_time, reminder_hour, reminder_minute,  repeat_days, repeat_from_complete)  select _id, server_task_id, name, notes, list_id, completed, task_date, completed_date,  local_change_time, reminder_hour, reminder_minute, repeat_days,  repeat_from_complete  from task where server_task_id = ? and list_id = ? and local_change_time <= ? ",
                                    new String[]{nullify(entry.getId()) + "", listDbId + "", Util.datetimeToSeconds(entry.getUpdated()) + ""}, DBHolder.DELETED_TASK);

                            DBHolder.execSQL(" DELETE from task  where server_task_id = ? and list_id = ? and local_change_time <= ? ",
                                    new String[]{nullify(entry.getId()) + "", listDbId + "", Util.datetimeToSeconds(entry.getUpdated()) + ""}, DBHolder.TASK);
                        }
                    }
                }
            }
        } while (feed != null && feed.getNextPageToken() != null);
    }

    /**
     * Runs the list query and, on an IllegalArgumentException, repeats it once with an explicit
     * field selection. A second failure propagates to the caller.
     */
    private static com.google.api.services.tasks.model.Tasks executeTasksQuery(TasksOperations.List tasksInList) throws IOException {
        com.google.api.services.tasks.model.Tasks feed;
        try {
            feed = tasksInList.execute();
        } catch (IllegalArgumentException ex) {
            // Retry with an explicit list of fields.
            tasksInList.setFields("etag,items(deleted,due,etag,hidden,id,kind,links,notes,parent,position,selfLink,status,title,updated),kind,nextPageToken");
            feed = tasksInList.execute();
        }
        return feed;
    }


    /**
     * Inserts an unknown server list as undeleted and expanded, or else refreshes its name and
     * account and clears its deleted flag. Returns the local id found by server ID, or -1 if none
     * matches.
     */
    protected static long mergeList(TaskList entry, long accountId) {
        if (!DBLocalUtils.serverListIdExists(nullify(entry.getId()))) {
            DBHolder.execSQL(
                    " insert into list (server_list_id, name, account_id, deleted, expanded) values (  ?, ?, ?, 0, 1 ) ",
                    new String[]{nullify(entry.getId()) + "", entry.getTitle() + "", accountId + ""}, DBHolder.LIST);
            // Unless the quick-add list is flagged as synced, the preference is pointed at the id
            // returned by getMaxUndeletedListId.
            if (!UserPrefs.isQuickAddListSynced())
                UserPrefs.setQuickAddListId(DBLocalUtils.getMaxUndeletedListId());
        } else {
            DBHolder.execSQL(
                    " update list set name = ?,  account_id = ?, deleted = 0  where server_list_id = ? ",
                    new String[]{entry.getTitle() + "", accountId + "", nullify(entry.getId()) + ""}, DBHolder.LIST);
        }

        return getListDbId(nullify(entry.getId()));
    }

    /**
     * Merges up to one task entry with the local list.
     *
     * @param entry          The task received from Google.
     * @param listDbId       The ID of the list associated with the task.
     * @param sortOrderIndex The index value used to sort the tasks.
     */
    protected static void mergeTask(Task entry, long listDbId, int sortOrderIndex) {

        // convert due and completed dates here
        int task_date_julian = Util.datetimeToJulian(entry.getDue());
        int completed_date_julian = Util.datetimeToJulian(entry.getCompleted());
        // Looked up before the merge, so the completion change can be detected afterwards. The
        // result is -1 when the task is not yet local.
        long taskDbId = getTaskDbId(nullify(entry.getId()), listDbId);
        boolean wasComplete = DBLocalUtils.isTaskCompleted(taskDbId);

        // The extras block is split out of the notes. Only the remaining text is stored as notes,
        // and the decoded values fill the reminder and repeat columns.
        String extras = ExtrasUtil.getExtrasString(entry.getNotes());

        String notes = ExtrasUtil.getNotesWithoutExtras(entry.getNotes());

        // On update, the reminder and repeat columns are overwritten only when the server notes
        // carry extras. An insert always writes them.
        boolean isUsingExtras = !Util.empty(extras);

        int reminderHours = ExtrasUtil.decodeReminderHours(extras);
        int reminderMinutes = ExtrasUtil.decodeReminderMinutes(extras);
        int repeatDays = ExtrasUtil.decodeRepeatDays(extras);
        boolean repeatFromComplete = ExtrasUtil.decodeRepeatFromComplete(extras);

        String server_task_id = nullify(entry.getId()) + "";
        String last_modified = Util.datetimeToSeconds(entry.getUpdated()) + "";
        // The parent's local id is looked up by its server ID within this list. The result is -1
        // when no local task matches, which includes a null parent.
        String parent_task_id = getTaskDbId(entry.getParent(), listDbId) + "";
        String name = entry.getTitle() + "";
        String notes_str = notes + "";
        String deleted = "0";
        String list_id = listDbId + "";
        String completed = Util.equalNoCase(entry.getStatus(), "completed") ? "1" : "0";
        String task_date = task_date_julian + "";
        String completed_date = completed_date_julian + "";
        String reminder_hour = reminderHours + "";
        String reminder_minute = reminderMinutes + "";
        String repeat_days = repeatDays + "";
        String repeat_from_complete = repeatFromComplete ? "1" : "0";

        boolean taskExists = DBLocalUtils.serverTaskIdExists(nullify(entry.getId()), listDbId);
        // True exactly when one local task in this list has the same name, ignoring case, and no
        // server ID. For example, 0 or 2 such tasks give false, so a new row is inserted; exactly
        // 1 gives true, and that row is updated and takes the server ID.
        boolean hasDuplicates = countNonServerTaskNameOccurrences(listDbId, name) == 1;

        if (!taskExists && !hasDuplicates) { // create the non-existent task
            DBHolder.execSQL(
                    " insert into task (server_task_id, list_id,  local_change_time, parent_task_id,  name, notes, deleted,  completed, task_date, completed_date,  "
                            + "reminder_hour, reminder_minute, repeat_days,  repeat_from_complete, expanded) "
                            + "values ( ?, ?,  ?, ?,  ?, ?, ?,  ?, ?, ?,  ?, ?, ?,  ?, 1) ",
                    new String[]{server_task_id, list_id, last_modified, parent_task_id, name, notes_str, deleted,
                            completed, task_date, completed_date, reminder_hour, reminder_minute, repeat_days, repeat_from_complete}, DBHolder.TASK);
        } else {  // update local values
            // By default, the row is matched by server ID, and only if its local change time is
            // not later than the server's. This keeps newer local edits.
            String whereStr0 = " server_task_id = ? ", whereStr1 = " local_change_time <= ? ";
            String whereStr0a = server_task_id, whereStr1a = last_modified;

            // The single task without a server ID is matched by name, with no time check, and
            // receives the server ID through the update.
            if (!taskExists) { // hasDuplicates
                // match the single local task without a server ID by its name
                whereStr0 = " lower(name) = lower(?) ";
                whereStr1 = " (server_task_id is null or length(server_task_id) = 0) and lower(name) = lower(?) ";
                whereStr0a = name;
                whereStr1a = name;
            }

            String extras_str = "";
            // The array order must follow the placeholders: the SET values, then list_id, then the
            // two WHERE values. With extras, the four extra values go in before list_id.
            String[] extras_str_array = {
                    server_task_id, last_modified, parent_task_id, name, notes_str, deleted, completed, task_date, completed_date, list_id, whereStr0a, whereStr1a};

            if (isUsingExtras) {
                extras_str = ", reminder_hour = ?, reminder_minute = ?,  repeat_days = ?, repeat_from_complete = ? ";
                extras_str_array = new String[]{
                        server_task_id, last_modified, parent_task_id, name, notes_str, deleted, completed, task_date, completed_date, reminder_hour, reminder_minute, repeat_days, repeat_from_complete, list_id, whereStr0a, whereStr1a};
            }

            DBHolder.execSQL(
                    " update task set  server_task_id = ?, local_change_time = ?,  parent_task_id = ?,  name = ?, notes = ?, deleted = ?,  completed = ?, task_date = ?, completed_date = ? " + extras_str
                            + " where list_id = ? and " + whereStr0 + " and  " + whereStr1, extras_str_array, DBHolder.TASK);
        }

        // Looked up again because an inserted task had no id before, and a name-matched task only
        // now has its server ID.
        long taskDbId2 = getTaskDbId(nullify(entry.getId()), listDbId);
        DBLocalUtils.setTaskServerOrder(taskDbId2, sortOrderIndex);

        // For certain tasks, set dates when needed
        if (DBLocalUtils.isTaskReminderSet(taskDbId2) || DBLocalUtils.getTaskRepeatDays(taskDbId2) > 0) {
            // Tasks with a reminder or repeat interval need a due date, so assertDueDateSet is
            // called for them.
            DBLocalUtils.assertDueDateSet(taskDbId2);
        }

        // Acts only when the merge turned an incomplete task complete. A repeating task is
        // rescheduled. Otherwise, the task is deleted locally when the user's delete-completed
        // preference is on.
        if (!wasComplete && DBLocalUtils.isTaskCompleted(taskDbId2)) {
            if (DBLocalUtils.getTaskRepeatDays(taskDbId2) > 0) {
                DBLocalUtils.repeatSingleTask(DBHolder.getContext(), taskDbId2);
            } else if (UserPrefs.getDeleteCompleted()) {
                DBLocalUtils.deleteTask(taskDbId2);
            }
        }
    }


    /**
     * A task counts as deleted if the server marks it deleted or hidden, or if its parent's key is
     * already in deletedTasks. Its own key is then added, so its children also match when they
     * come later in the feed.
     */
    protected static synchronized boolean checkIsDeleted(Task task, long listDbId) {
        boolean isDeleted = false;

        if ((task.getDeleted() != null && task.getDeleted())
                || (task.getHidden() != null && task.getHidden())
                || deletedTasksContains(task.getParent(), listDbId)) {
            deletedTasks.add(listDbId + ":" + nullify(task.getId()));
            isDeleted = true;
        }

        return isDeleted;
    }


    /**
     * An empty or "null" parent never matches. Otherwise, the key is built the same way
     * checkIsDeleted builds it.
     */
    protected static boolean deletedTasksContains(String parentId, long listDbId) {
        return !Util.empty(nullify(parentId)) && deletedTasks.contains(listDbId + ":" + parentId);
    }


    /**
     * Returns -1 when no list has the server ID. A null ID is sent as the text "null".
     */
    protected static synchronized long getListDbId(String listServerId) {
        Cursor cursor = DBHolder.rawQuery(" select l._id from list l where l.server_list_id = ? ", new String[]{listServerId + ""});
        cursor.moveToFirst();

        long dbId = cursor.isAfterLast() ? -1 : cursor.getLong(0);
        cursor.close();

        return dbId;
    }


    /**
     * Looks up a task by server ID within one local list, and returns -1 when none matches. A null
     * server ID is sent as the text "null".
     */
    protected static synchronized long getTaskDbId(String server_task_id, long listDbId) {
        Cursor cursor = DBHolder.rawQuery(" select t._id from task t where t.server_task_id = ? and t.list_id = ? ", new String[]{server_task_id + "", listDbId + ""});
        cursor.moveToFirst();

        long dbId = cursor.isAfterLast() ? -1 : cursor.getLong(0);
        cursor.close();

        return dbId;
    }


    /**
     * Finds the server ID of the list that holds a live task. The result is an empty string when
     * either row is missing.
     */
    private static synchronized String getTaskListServerId(long taskDbId) {
        Cursor cursor = DBHolder.rawQuery(" select l.server_list_id from list l where l._id =  (select t.list_id from task t where t._id = ?) ", new String[]{taskDbId + ""});
        cursor.moveToFirst();

        String serverId = cursor.isAfterLast() ? "" : cursor.getString(0);
        cursor.close();

        return serverId;
    }


    /**
     * Same lookup as getTaskListServerId, but through the deleted_task row, keyed by its
     * task_db_id.
     */
    private static synchronized String getDeletedTaskListServerId(long taskDbId) {
        Cursor cursor = DBHolder.rawQuery(" select l.server_list_id from list l where l._id =  (select dt.list_id from deleted_task dt where dt.task_db_id = ?) ", new String[]{taskDbId + ""});
        cursor.moveToFirst();

        String serverId = cursor.isAfterLast() ? "" : cursor.getString(0);
        cursor.close();

        return serverId;
    }


    /**
     * Builds the request body from the task row, or from the deleted_task row if the task row is
     * absent. If neither exists, moveToFirst leaves no current row, the first read throws
     * CursorIndexOutOfBoundsException, and null is returned.
     */
    private static Task buildTask(long taskDbId) {
        Task taskObj = new Task();

        Cursor cur = null;
        try {

            cur = DBQueries.getTaskDetailQuery(taskDbId);

            if (cur.getCount() <= 0) {
                // The first cursor is closed before it is replaced. The finally block closes
                // whichever cursor is current at the end.
                cur.close();
                cur = DBQueries.getDeletedTaskDetailQuery(taskDbId);
            }

            cur.moveToFirst();

            taskObj.setCompleted(Util.julianToDatetime(cur.getInt(cur.getColumnIndex("completed_date"))));
            taskObj.setDeleted(null); // the deleted flag is not sent
            taskObj.setDue(Util.julianToDatetime(cur.getInt(cur.getColumnIndex("task_date"))));
            taskObj.setHidden(null); // the hidden flag is not sent
            String taskId = nullify(cur.getString(cur.getColumnIndex("server_task_id")));
            taskObj.setId(taskId);
            // With the sync-extras preference on, the notes are rebuilt from the task row with the
            // encoded reminder and repeat values appended.
            taskObj.setNotes(UserPrefs.getSyncExtras() ? getNotesWithExtras(taskDbId) : cur.getString(cur.getColumnIndex("notes")));

            if (cur.getInt(cur.getColumnIndex("completed")) > 0) {
                taskObj.setStatus("completed");
            } else {
                taskObj.setStatus("needsAction");
                // The completed date is cleared for unfinished tasks, so only completed tasks send
                // one.
                taskObj.setCompleted(null);
            }

            taskObj.setTitle(cur.getString(cur.getColumnIndex("name")));
            // local_change_time is stored in seconds, so it is multiplied by 1000 to get the
            // milliseconds millisToDatetime expects.
            taskObj.setUpdated(Util.millisToDatetime(cur.getLong(cur.getColumnIndex("local_change_time")) * 1000));

        } catch (CursorIndexOutOfBoundsException e) {
            Dbg.log("SyncHelper.buildTask", "Trying to get details for task " + taskDbId + ", but it does not exist.");
            taskObj = null;
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return taskObj;
    }


    /**
     * Builds the request body from the list row. An empty name or server ID is sent as null, and a
     * missing row makes the method return null.
     */
    private static TaskList buildList(long listDbId) {
        TaskList listObj = new TaskList();

        Cursor cur = null;
        try {

            cur = DBQueries.getListDetailQuery(listDbId);
            cur.moveToFirst();

            listObj.setId(nullify(cur.getString(cur.getColumnIndex("server_list_id"))));
            listObj.setTitle(nullify(cur.getString(cur.getColumnIndex("name"))));

        } catch (CursorIndexOutOfBoundsException e) {
            Dbg.log("SyncHelper.buildList", "Trying to get details for list " + listDbId + ", but it does not exist.");
            listObj = null;
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return listObj;
    }


    /**
     * Reads the reminder, repeat and notes columns, with -1, false and "" when the task row is
     * missing. If the encoded extras are non-empty, they are appended after a newline. For
     * example, notes N and extras E give "N\nE".
     */
    private static synchronized String getNotesWithExtras(long taskDbId) {
        Cursor cursor = DBHolder.rawQuery(" select t.reminder_hour, t.reminder_minute,  t.repeat_days, t.repeat_from_complete, t.notes  from task t where t._id = ? ", new String[]{taskDbId + ""});
        cursor.moveToFirst();

        int hourOfDay = cursor.isAfterLast() ? -1 : cursor.getInt(0);
        int minute = cursor.isAfterLast() ? -1 : cursor.getInt(1);
        int repeatDays = cursor.isAfterLast() ? -1 : cursor.getInt(2);
        boolean repeatFromComplete = cursor.isAfterLast() ? false : cursor.getInt(3) > 0;
        String notes = cursor.isAfterLast() || cursor.isNull(4) ? "" : cursor.getString(4);
        cursor.close();

        String extras = ExtrasUtil.encodeExtras(hourOfDay, minute, repeatDays, repeatFromComplete);
        notes += Util.empty(extras) ? "" : "\n" + extras;

        return notes;
    }


    /**
     * Counts the queued actions for one account, which is what drives the loop in sendChanges.
     */
    private static synchronized int getActionCacheCount(long accountId) {
        Cursor cursor = DBHolder.rawQuery(" select count(*) from action_cache where account_id = ? ", new String[]{accountId + ""});

        cursor.moveToFirst();

        int count = cursor.getInt(0);
        cursor.close();

        return count;
    }


    /**
     * Reads the oldest queued action, ordered by cache_order and then _id, and returns null when
     * the queue is empty. Each local reference is translated into a server ID through a subquery,
     * with a second subquery against deleted_task for tasks that now exist only there.
     */
    private static synchronized SyncActionCacheItem getFirstActionCache(long accountId) {
        SyncActionCacheItem result = null;
        // Resolve the local IDs to server IDs, falling back to the deleted tasks.
        final String getCacheQuery
                = " select _id,  action_type,  (select 1 from task t where t._id = c.task_id) is_in_task_table,  (select 1 from deleted_task dt where dt.task_db_id = c.task_id) is_in_deleted_task_table, "
                // task_id
                + "  (select t.server_task_id from task t where t._id = c.task_id) task_id,  (select dt.server_task_id from deleted_task dt where dt.task_db_id = c.task_id) deleted_task_id,  "
                // parent_id
                + "(select t.server_task_id from task t where t._id = c.parent_id) parent_id,  "
                + "  (select dt.server_task_id from deleted_task dt where dt.task_db_id = c.parent_id) deleted_parent_id,  "
                // prior_sibling_id
                + "(select t.server_task_id from task t where t._id = c.prior_sibling_id) prior_sibling_id,  "
                + "  (select dt.server_task_id from deleted_task dt where dt.task_db_id = c.prior_sibling_id) deleted_prior_sibling_id,  "
                //  dest_parent
                + "(select t.server_task_id from task t where t._id = c.dest_parent) dest_parent,  "
                + "  (select dt.server_task_id from deleted_task dt where dt.task_db_id = c.dest_parent) deleted_dest_parent,  "
                + "  (select lower(a.email) email from account a where a._id = c.account_id) account_id,  (select l.server_list_id from list l where l._id = c.list_id) list_id,  action_index, "
                + "  (select l.server_list_id from list l where l._id = c.current_list_id) current_list_id,  (select l.server_list_id from list l where l._id = c.source_list) source_list,  task_date,  "
                + "(select l.server_list_id from list l where l._id = c.dest_list) dest_list,  notes,  name,  c.task_id task_db_id,  c.list_id list_db_id,  c.parent_id parent_db_id,  c.prior_sibling_id prior_sibling_db_id, attempts "
                + " from action_cache c  where c.account_id = ?  order by c.cache_order, c._id ";

        Cursor cur = DBHolder.rawQuery(getCacheQuery, new String[]{accountId + ""});

        if (cur.moveToFirst()) {
            result = buildActionCacheItem(cur);
        }

        cur.close();

        return result;
    }


    /**
     * The selected aliases must match the column names read here. account_id holds the lowercased
     * account email, and list_id, source_list and dest_list hold server IDs.
     */
    private static synchronized SyncActionCacheItem buildActionCacheItem(Cursor cur) {
        SyncActionCacheItem item = new SyncActionCacheItem();

        item.db_id = cur.getLong(cur.getColumnIndex("_id"));
        item.action_type = cur.getInt(cur.getColumnIndex("action_type"));
        item.account_id = cur.getString(cur.getColumnIndex("account_id"));
        item.list_id = cur.getString(cur.getColumnIndex("list_id"));
        item.index = cur.getInt(cur.getColumnIndex("action_index"));
        item.source_list = cur.getString(cur.getColumnIndex("source_list"));
        item.task_date = cur.getInt(cur.getColumnIndex("task_date"));
        item.dest_list = cur.getString(cur.getColumnIndex("dest_list"));
        item.notes = cur.getString(cur.getColumnIndex("notes"));
        item.name = cur.getString(cur.getColumnIndex("name"));
        item.task_db_id = cur.getLong(cur.getColumnIndex("task_db_id"));
        item.list_db_id = cur.getLong(cur.getColumnIndex("list_db_id"));
        item.parent_db_id = cur.getString(cur.getColumnIndex("parent_db_id"));
        item.prior_sibling_db_id = cur.getString(cur.getColumnIndex("prior_sibling_db_id"));
        item.attempts = cur.getInt(cur.getColumnIndex("attempts"));

        int is_in_task_table = cur.getInt(cur.getColumnIndex("is_in_task_table"));
        int is_in_deleted_task_table = cur.getInt(cur.getColumnIndex("is_in_deleted_task_table"));

        // A subquery that finds no row yields NULL, which is not 1. The flag is therefore true
        // only when the task exists in deleted_task and not in task.
        item.taskIsDeleted = is_in_deleted_task_table == 1 && !(is_in_task_table == 1);

        item.task_id = cur.getString(cur.getColumnIndex("task_id"));
        // Each reference falls back to the deleted_task server ID when the live lookup gave
        // nothing.
        if (Util.empty(nullify(item.task_id))) {
            item.task_id = cur.getString(cur.getColumnIndex("deleted_task_id"));
        }

        item.parent_id = cur.getString(cur.getColumnIndex("parent_id"));
        if (Util.empty(nullify(item.parent_id))) {
            item.parent_id = cur.getString(cur.getColumnIndex("deleted_parent_id"));
        }

        item.prior_sibling_id = cur.getString(cur.getColumnIndex("prior_sibling_id"));
        if (Util.empty(nullify(item.prior_sibling_id))) {
            item.prior_sibling_id = cur.getString(cur.getColumnIndex("deleted_prior_sibling_id"));
        }

        item.dest_parent = cur.getString(cur.getColumnIndex("dest_parent"));
        if (Util.empty(nullify(item.dest_parent))) {
            item.dest_parent = cur.getString(cur.getColumnIndex("deleted_dest_parent"));
        }

        return item;
    }


    /**
     * Lowers the stored attempt count by one and returns the new value read back. The result is -1
     * if the row no longer exists.
     */
    private static synchronized int subtractAttempt(long db_id) {
        final String sql = " update action_cache set attempts = attempts - 1  where _id = ? ";
        DBHolder.execSQL(sql, new String[]{db_id + ""}, DBHolder.ACTION_CACHE);

        return getAttempts(db_id);
    }


    private static synchronized int getAttempts(long db_id) {
        Cursor cursor = DBHolder.rawQuery(" select c.attempts from action_cache c where c._id = ? ", new String[]{db_id + ""});
        cursor.moveToFirst();

        int attempts = cursor.isAfterLast() ? -1 : cursor.getInt(0);
        cursor.close();

        return attempts;
    }


    /**
     * Returns an empty string when the task row is missing.
     */
    public static synchronized String getTaskServerId(long taskDbId) {
        Cursor cursor = DBHolder.rawQuery(" select t.server_task_id from task t where t._id = ? ", new String[]{taskDbId + ""});
        cursor.moveToFirst();

        String serverId = cursor.isAfterLast() ? "" : cursor.getString(0);
        cursor.close();

        return serverId;
    }


    /**
     * Returns an empty string when the list row is missing.
     */
    private static synchronized String getListServerId(long listDbId) {
        Cursor cursor = DBHolder.rawQuery(" select l.server_list_id from list l where l._id = ? ", new String[]{listDbId + ""});
        cursor.moveToFirst();

        String serverId = cursor.isAfterLast() ? "" : cursor.getString(0);
        cursor.close();

        return serverId;
    }


    /**
     * Resolves the task's parent_task_id to the parent's server ID. A parent id of -1 finds no row
     * and gives an empty string.
     */
    public static synchronized String getTaskParentServerId(long taskDbId) {
        Cursor cursor = DBHolder.rawQuery(" select t.server_task_id from task t where t._id in  (select t.parent_task_id from task t where t._id = ?) ", new String[]{taskDbId + ""});
        cursor.moveToFirst();

        String serverId = cursor.isAfterLast() ? "" : cursor.getString(0);
        cursor.close();

        return serverId;
    }


    /**
     * getPriorSibling supplies the local id of the prior sibling, and its server ID is then read
     * from the task table.
     */
    public static synchronized String getTaskPriorSiblingServerId(long taskDbId) {
        return getTaskServerId(DBLocalUtils.getPriorSibling(taskDbId));
    }


    private static void deleteActionCacheItem(long db_id) {
        DBHolder.execSQL(" DELETE FROM action_cache  where _id = ? ", new String[]{db_id + ""}, DBHolder.ACTION_CACHE);
    }


    /**
     * Normalises server IDs. For example, "" and "Null" both become null, while "abc" is returned
     * unchanged. Callers use this so that empty and "null" texts count as missing.
     */
    protected static String nullify(String s) {
        if (Util.empty(s)) s = null;
        else if (Util.equalNoCase(s, "null")) s = null;
        return s;
    }


    private static void exportTaskIfNeeded(long taskDbId, long accountId) {
        String taskServerId = nullify(getTaskServerId(taskDbId));
        // An ID of one character or less also counts as missing. A negative local id is never
        // exported.
        if (taskDbId >= 0 && (taskServerId == null || taskServerId.length() <= 1)) {
            long taskListId = DBLocalUtils.getTaskListId(taskDbId);
            DBLocalUtils.exportTask(taskDbId, taskListId, accountId, true);
        }
    }


    private static void exportListIfNeeded(long listDbId, long accountId) {
        String listServerId = nullify(getListServerId(listDbId));
        // As for tasks, a list ID of one character or less counts as missing, and a negative local
        // id is never exported.
        if (listDbId >= 0 && (listServerId == null || listServerId.length() <= 1)) {
            DBLocalUtils.exportList(listDbId, accountId, true);
        }
    }


    /**
     * Counts tasks in the list with the same name, ignoring case, that have a null or empty server
     * ID. mergeTask compares the result with 1.
     */
    private static synchronized int countNonServerTaskNameOccurrences(long listDbId, String name) {
        Cursor cursor = DBHolder.rawQuery(" select count(*) from task t where lower(t.name) = lower(?)  and (t.server_task_id is null or length(t.server_task_id) = 0)  and t.list_id = ? ", new String[]{name, listDbId + ""});
        cursor.moveToFirst();

        int count = 0;
        if (!cursor.isAfterLast())
            count = cursor.getInt(0);

        cursor.close();

        return count;
    }


    /**
     * Returns the sum of task and deleted_task rows for the list. getAll uses it to pick between
     * one pass and two.
     */
    private static synchronized int getListCount(long listDbId) {
        Cursor cursor = DBHolder.rawQuery(" select count(*) from task t where list_id = ? ", new String[]{listDbId + ""});
        cursor.moveToFirst();

        int count = cursor.isAfterLast() ? 0 : cursor.getInt(0);
        cursor.close();

        cursor = DBHolder.rawQuery(" select count(*) from deleted_task dt where list_id = ? ", new String[]{listDbId + ""});
        cursor.moveToFirst();
        count += cursor.isAfterLast() ? 0 : cursor.getInt(0);

        cursor.close();

        return count;
    }
}
