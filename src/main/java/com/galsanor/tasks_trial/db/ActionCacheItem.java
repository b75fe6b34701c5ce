/*
 * Holds one pending action of an account: its type code and the fields that action needs, such as
 * task and list ids, names, notes, a date, move targets and an index.
 */
package com.galsanor.tasks_trial.db;

public class ActionCacheItem {
    public int action_type;
    public long account_id;
    public String name;
    public long task_id;
    public long list_id;
    public long parent_id;
    public long prior_sibling_id;
    public int task_date;
    public String notes;
    public long source_list;
    public long dest_list;
    public long dest_parent;
    public int index;

    /**
     * Sets only the type and account; every other field starts at zero or null until the caller
     * fills it.
     */
    public ActionCacheItem(int action_type, long account_id) {
        this.action_type = action_type;
        this.account_id = account_id;
    }

    public static final int ACTION_ADD_TASK = 1;
    public static final int ACTION_ADD_LIST = 2;
    public static final int ACTION_RENAME_LIST = 3;
    public static final int ACTION_DELETE_TASK = 4;
    public static final int ACTION_DELETE_LIST = 5;
    public static final int ACTION_MOVE_TASK_POS = 6;
    public static final int ACTION_INSERT_TASK = 7;
    public static final int ACTION_UNDELETE_LIST = 8;
    public static final int ACTION_UPDATE_TASK_FIELDS = 9;
    public static final int ACTION_CLEAR_LIST = 10;
}
