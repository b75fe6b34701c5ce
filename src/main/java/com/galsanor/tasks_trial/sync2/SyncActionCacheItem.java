package com.galsanor.tasks_trial.sync2;

/**
 * One action_cache row as SyncHelper replays it: the local ids of the row, and the server ids they
 * resolve to (account_id holds the account's lowercased email).
 */
public class SyncActionCacheItem {
    public long db_id;
    public long task_db_id;
    public long list_db_id;
    public int action_type;
    public int index;
    public int task_date;
    public int attempts;
    public String account_id;
    public String list_id;
    public String source_list;
    public String dest_list;
    public String notes;
    public String name;
    public String parent_db_id;
    public String prior_sibling_db_id;
    public String task_id;
    public String parent_id;
    public String prior_sibling_id;
    public String dest_parent;
    public boolean taskIsDeleted;
}
