/*
 * Expandable list adapter whose groups are rows of one list-detail query and whose children are
 * the tasks of each group's list, queried per group by list id. Task rows are bound through the
 * shared helper, while group rows get theme colours and an optional account line. Expanding or
 * collapsing a group writes that state to the database. Collapsing the list that holds the
 * selected task also clears the selection.
 */
package com.galsanor.tasks_trial.adapter2;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsanor.tasks_trial.R;
import com.galsanor.tasks_trial.TaskListContainer;
import com.galsanor.tasks_trial.UserPrefs;
import com.galsanor.tasks_trial.db.DBLocalUtils;
import com.galsanor.tasks_trial.db.DBQueries;

public class CollapsibleListAdapter extends TaskListAdapter {

	public CollapsibleListAdapter(TaskListContainer listContainer, Context context, Cursor cursor,
								  int groupLayout, String[] groupFrom, int[] groupTo,
								  int childLayout, String[] childFrom, int[] childTo,
								  int mode) {
		super(listContainer, context, cursor, groupLayout, groupFrom, groupTo,
				childLayout, childFrom, childTo, mode);
	}

	@Override
	protected Cursor getChildrenCursor(Cursor cursor) {
		// Column 0 of the group row is the list id, and the child query also gets the current mode
		// and collapsibility.
		long listId = cursor.getLong(0);
		return DBQueries.getTasksByListIdQuery(listId, listMode, isCollapsible, true);
	}

	@Override
	protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
		// The base binding runs first so the helper's task binding has the last word on the row.
		super.bindChildView(view, context, cursor, isLastChild);
		helper.bindTaskView(view, cursor, listMode, isCollapsible);
	}

	@Override
	protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
		// The group row skips the helper's task binding, and only theme colours and the account
		// line are applied here.
		super.bindGroupWithoutHelper(view, context, cursor, isExpanded);

		RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.ListNameLayout);
		TextView listNameText = (TextView) view.findViewById(R.id.ListNameText);
		TextView emailText = (TextView) view.findViewById(R.id.ListEmailText);
		TextView taskSummaryText = (TextView) view.findViewById(R.id.ListTaskSummaryText);

		int gray1;
		int gray2;
		// The dark theme uses white names and light gray details; other themes use black and near-black.
		if (UserPrefs.getTheme() == UserPrefs.THEME_DARK) {
			layout.setBackgroundResource(R.drawable.list_row_indicator);
			gray1 = 255;
			gray2 = 224;
		} else {
			layout.setBackgroundResource(R.drawable.list_row_indicator_light);
			gray1 = 0;
			gray2 = 32;
		}

		listNameText.setTextColor(Color.rgb(gray1, gray1, gray1));
		emailText.setTextColor(Color.rgb(gray2, gray2, gray2));
		taskSummaryText.setTextColor(Color.rgb(gray2, gray2, gray2));

		if (UserPrefs.getShowAccountName()) {
			emailText.setVisibility(View.VISIBLE);
		} else {
			emailText.setVisibility(View.GONE);
		}
	}

	public void requeryCursor() {
		Cursor oldCursor = getCursor();
		if (oldCursor != null) oldCursor.close();
		// Closes the old group cursor, then recomputes isCollapsible: true only in normal or
		// collapsible-lists mode with collapsing enabled and list -1 in custom sort order.
		isCollapsible = (listMode == LISTMODE_NORMAL || listMode == LISTMODE_COLLAPSIBLE_LISTS)
				&& UserPrefs.getCollapseTasks()
				&& (UserPrefs.getSortOrderA(-1L) == UserPrefs.SORT_CUSTOM_ORDER);
		Cursor newCursor = DBQueries.getCollapsibleListDetailQuery();
		setGroupCursor(newCursor);
	}

	public static Cursor chooseCursor(int mode, long listId, long taskId) {
		// All three arguments are ignored, and the same list-detail query is returned for any
		// input.
		return DBQueries.getCollapsibleListDetailQuery();
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		super.onGroupCollapsed(groupPosition);
		long listId = getGroupId(groupPosition);
		DBLocalUtils.collapseList(listId);

		// The selection is cleared only when the selected task belongs to the list just collapsed.
		long selectedTaskId = helper.getSelectedTask();
		if (DBLocalUtils.getTaskListId(selectedTaskId) == listId) {
			helper.setSelectedTask(-1);
		}
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		super.onGroupExpanded(groupPosition);
		long listId = getGroupId(groupPosition);
		// The expanded state is saved, and the list is recorded in the container as the last
		// expanded one.
		DBLocalUtils.expandList(listId);
		helper.setLastExpandedListId(listId);
	}
}
