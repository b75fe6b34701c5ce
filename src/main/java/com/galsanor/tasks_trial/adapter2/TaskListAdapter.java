package com.galsanor.tasks_trial.adapter2;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;
import android.widget.SimpleCursorTreeAdapter;

import com.galsanor.tasks_trial.Dbg;
import com.galsanor.tasks_trial.TaskListContainer;
import com.galsanor.tasks_trial.UserPrefs;
import com.galsanor.tasks_trial.db.DBQueries;

/** Adapter that displays a list of tasks. */
public class TaskListAdapter extends SimpleCursorTreeAdapter {
	protected AdapterHelper helper;
    protected int listMode;
	/**
	 * True only in normal or collapsible-lists mode, with task collapsing enabled and sort order 0
	 * for the shown list; requeryCursor recomputes it.
	 */
	protected boolean isCollapsible = false;
	
	//-------------------------------------------------------------------------
	public final static int LISTMODE_NORMAL = 0;
	public final static int LISTMODE_MOVE_TASK = 1;
	public final static int LISTMODE_EDIT_LIST = 2;
	public final static int LISTMODE_COLLAPSIBLE_LISTS = 3;

    /**
     * Initialize the TaskListAdapter.
     * 
     * @param taskList
     *            The container whose displayed list is shown.
     * @param context
     *            The managing context (Activity)
     * @param task_cursor
     *            The Cursor containing the data to be used.
     * @param group_layout
     *            The layout of "group" items (for us, tasks).
     * @param g_from
     *            An array of column names used to fill the "group" layout.
     * @param g_to
     *            An array of view IDs corresponding to g_from.
     * @param child_layout
     *            The layout of "child" items.
     * @param c_from
     *            An array of column names used to fill the "child" layout.
     * @param c_to
     *            An array of view IDs corresponding to c_from.
     * @param listMode
     *            One of the LISTMODE_* values.
     */
	public TaskListAdapter(
			TaskListContainer taskList, Context context, Cursor task_cursor,
			int group_layout, String[] g_from, int[] g_to, 
			int child_layout, String[] c_from, int[] c_to, int listMode) 
	{	
		super(context, task_cursor,
				group_layout, g_from, g_to, child_layout, c_from, c_to);

		helper = new AdapterHelper(taskList, context);
		this.listMode = listMode;
		this.isCollapsible = (listMode == LISTMODE_NORMAL || listMode == LISTMODE_COLLAPSIBLE_LISTS) && 
				UserPrefs.getCollapseTasks() &&
				UserPrefs.getSortOrderA(taskList.getDisplayListId())==UserPrefs.SORT_CUSTOM_ORDER; 
	}

	
    @Override
    protected Cursor getChildrenCursor(Cursor cursor) {
        // Always empty, so no group has child rows and every task is shown as a group row.
        MatrixCursor matrixCursor = new MatrixCursor(
                new String[] { "_id", "name", "completed",
                "parent_task_id", "task_date", "notes",
				"has_task_date", "reminder_hour", "reminder_minute",
				"repeat_days", "local_change_time",
				"list_name", "child_count", "expanded"});
        return matrixCursor;
    }

    @Override
	protected void bindChildView(View view, Context context, Cursor cursor,
			boolean is_last_child) {
    	// Failures while binding a child are logged, not thrown, so one bad row does not abort
    	// drawing; bindGroupView has no such guard.
    	try {
			super.bindChildView(view, context, cursor, is_last_child);
			helper.bindTaskView(view, cursor, listMode, isCollapsible);
    	} catch (Exception e) {
    		Dbg.log(this.getClass().getName()+".bindChildView", e);
    	}
	}
	
	/** Called every time a task is being bound to the view. */
	@Override
	protected void bindGroupView(View view, Context context, Cursor cursor,
			boolean is_expanded) {
		super.bindGroupView(view, context, cursor, is_expanded);

		helper.bindTaskView(view, cursor, listMode, isCollapsible);
	}
	
	/**
	 * Fills the mapped columns only, skipping the helper's task-specific setup.
	 */
	protected void bindGroupWithoutHelper(View view, Context context, Cursor cursor,
			boolean is_expanded) {
		super.bindGroupView(view, context, cursor, is_expanded);			
	}
	
	public void requeryCursor(long listId) {
		Cursor cursor = getCursor();
		// The old cursor is closed before the new query replaces it.
		if(cursor != null) cursor.close();
		
		// Recomputed on every requery because the preferences or the list's sort order may have
		// changed; keep this rule in step with the constructor and chooseCursor.
		this.isCollapsible = (listMode == LISTMODE_NORMAL || listMode == LISTMODE_COLLAPSIBLE_LISTS) && 
				UserPrefs.getCollapseTasks() &&
				UserPrefs.getSortOrderA(listId)==UserPrefs.SORT_CUSTOM_ORDER;
		
		cursor = chooseCursor(listMode, listId, helper.getSelectedTask()); 
		setGroupCursor(cursor);
	}
	
	public static Cursor chooseCursor(int listMode, long listId, long selectedTask) {
		Cursor cursor;
		boolean collapse = (listMode == LISTMODE_NORMAL || listMode == LISTMODE_COLLAPSIBLE_LISTS) && 
				UserPrefs.getCollapseTasks() &&
				UserPrefs.getSortOrderA(listId)==UserPrefs.SORT_CUSTOM_ORDER;
		// A list id of -1 means tasks from all lists.
		if (listId == -1) {
			cursor = DBQueries.getAllTasksQuery(listMode, collapse);
		} else {
			cursor = DBQueries.getTasksByListIdQuery(listId, listMode, collapse, false);
		}
		return cursor;
	}

	public void setSelectedTask(long taskId) {
		helper.setSelectedTask(taskId);
	}
}
