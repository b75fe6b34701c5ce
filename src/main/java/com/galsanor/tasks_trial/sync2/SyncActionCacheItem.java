/* Compile-only skeleton written by the lead so that the whole builds early; its owner replaces it. */
package com.galsanor.tasks_trial.sync2;

public class SyncActionCacheItem {
	public long db_id, task_db_id, list_db_id;
	public int action_type, index, task_date, attempts;
	public String account_id, list_id, source_list, dest_list, notes, name, parent_db_id, prior_sibling_db_id, task_id, parent_id, prior_sibling_id, dest_parent;
	public boolean taskIsDeleted;
}
