/*
 * Shows a task list in move mode, where each row can offer "move here" bars above and below it.
 * The constructor records the task being moved, its descendants and the task just before it, and
 * bindGroupView uses these to decide which bars each row shows. Tapping a bar calls moveTask,
 * which moves the task in the local database, sends changes for the accounts involved and
 * reselects the task if its id changed. It then notifies observers and tells the helper the move
 * is finished.
 */
package com.galsanor.tasks_trial.adapter2;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;

import com.galsanor.tasks_trial.R;
import com.galsanor.tasks_trial.TaskListContainer;
import com.galsanor.tasks_trial.UserPrefs;
import com.galsanor.tasks_trial.Util;
import com.galsanor.tasks_trial.db.DBLocalUtils;
import com.galsanor.tasks_trial.db.TaskProvider;
import com.galsanor.tasks_trial.sync2.ServerSync;

import java.util.ArrayList;

public class MoveTaskAdapter extends TaskListAdapter {

	private long taskToMoveId = -1;
	private long taskJustBefore = -1;
	/**
	 * Holds the moved task's ordered descendants followed by the task itself, so every row in its
	 * own subtree is treated as blocked.
	 */
	private ArrayList<Long> descendants = new ArrayList<Long>();

	public MoveTaskAdapter(TaskListContainer taskList, Context context,
			Cursor task_cursor, int group_layout, String[] g_from, int[] g_to,
			long taskToMoveId) {
		// The group layout and column mappings are also passed as the child ones, so any child
		// rows are filled the same way as tasks.
		super(taskList, context, task_cursor, group_layout, g_from, g_to, group_layout,
				g_from, g_to, LISTMODE_MOVE_TASK);
		
		this.isCollapsible = false;
		
		this.taskToMoveId = taskToMoveId;
		this.descendants = DBLocalUtils.getOrderedDescendants(taskToMoveId);
		this.descendants.add(taskToMoveId);
		// A row whose id equals this value gets no bottom bar in bindGroupView.
		this.taskJustBefore = DBLocalUtils.getTaskJustBefore(taskToMoveId);
		
	}

	@Override
	protected void bindGroupView(View view, Context context,
									Cursor cursor, boolean isExpanded) {
		super.bindGroupView(view, context, cursor, isExpanded);

		// Column 0 of the group cursor is read as the task id.
		final long targetTaskId = cursor.getLong(0);
		final Context fContext = context;
		// A row counts as top of list if it is the first row, or if heading_count parses to 0; for
		// example "0" sets it true, while "3", empty or unparseable text leaves the position check
		// alone.
		boolean isTopOfList = cursor.getPosition() == 0;
		int col = cursor.getColumnIndex("heading_count");
		if (col >= 0 && !cursor.isNull(col)) {
			String str = cursor.getString(col);
			if (!Util.empty(str)) {
				try {
					Integer intv = Integer.parseInt(str);
					if (intv == 0) {
						isTopOfList = true;
					}
				} catch(java.lang.Exception ex) {
					// do nothing.
				}
			}
		}
		
		if (!descendants.contains(targetTaskId)) {
			if (isTopOfList) {
				view.findViewById(R.id.TaskMoveBarTop).setVisibility(View.VISIBLE);
				view.findViewById(R.id.TaskMoveHereButtonTop).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							MoveTaskAdapter.this.moveTask(targetTaskId, true, fContext);
						}
					});
			} else {
				view.findViewById(R.id.TaskMoveBarTop).setVisibility(View.GONE);
			}
			if (targetTaskId == this.taskJustBefore) {
				// just below this task is the same thing as just above the next, so don't show both.
				view.findViewById(R.id.TaskMoveBarBottom).setVisibility(View.GONE);
				// Clears any tint left on a recycled view that was last bound to a blocked row.
				view.setBackgroundColor(0);
			} else {
				view.findViewById(R.id.TaskMoveBarBottom).setVisibility(View.VISIBLE);
				view.findViewById(R.id.TaskMoveHereButtonBottom).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							MoveTaskAdapter.this.moveTask(targetTaskId, false, fContext);
						}
					});
				view.setBackgroundColor(0);
			}
		} else {
			// don't allow a parent to be moved "here".
			view.findViewById(R.id.TaskMoveBarTop).setVisibility(View.GONE);
			view.findViewById(R.id.TaskMoveBarBottom).setVisibility(View.GONE);
			// Blocked rows are tinted: red in the dark theme, yellow otherwise.
			view.setBackgroundColor((UserPrefs.getTheme()==UserPrefs.THEME_DARK) ? Color.RED : Color.YELLOW);
		}
	}
	
	private void moveTask(long targetTaskId, boolean above, Context context) {
		// The returned id may differ from taskToMoveId, which the selection step below handles.
		long newId = DBLocalUtils.moveTaskNear(this.taskToMoveId, targetTaskId, 
				above, false, context);
		
		long oldAcct = DBLocalUtils.getTaskAccountId(this.taskToMoveId);
		long newAcct = DBLocalUtils.getTaskAccountId(newId);
		// The second sync runs only when the accounts differ, so one account is never sent twice.
		ServerSync.syncAccountSendOnly(oldAcct, context);
		if (oldAcct != newAcct) {
			ServerSync.syncAccountSendOnly(newAcct, context);
		}

		if (newId != taskToMoveId) {
			// the move produced a task with a new id, so select that one.
			helper.setSelectedTask(newId);
		}

		// Tells content observers that task data changed before the helper leaves move mode.
		TaskProvider.notifyChange(context);
		
		helper.finishMove();
	}
}
