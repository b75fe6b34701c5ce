package com.galsanor.tasks_trial;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;

import com.galsanor.tasks_trial.db.DBLocalUtils;
import com.galsanor.tasks_trial.db.TaskProvider;
import com.galsanor.tasks_trial.sync2.ServerSync;

import java.util.ArrayList;

/**
 * The task list, with drag and drop of tasks. A touch down on a task's drag handle starts a drag
 * of that task; the list then takes the rest of the gesture itself. While the finger moves, the
 * row under it shows its top drop indicator (finger on the row's upper half) or its bottom one,
 * and on release the task, with its subtasks, is moved above or below that row's task.
 */
public class DnDListView extends ExpandableListView {

	/**
	 * True from the handle's touch down until the drop or a cancel. Static, because the container
	 * checks it to ignore long clicks during a drag.
	 */
	public static boolean dragInProgress = false;

	private TaskListContainer listContainer = null;
	private long dragTaskId = -1;
	/**
	 * The dragged task and its descendants: none of them is a place to drop it.
	 */
	private ArrayList<Long> blockedTargets = new ArrayList<Long>();
	/**
	 * The finger's last y in this view's coordinates.
	 */
	private int touchY = 0;
	private long dropTargetId = -1;
	private boolean dropAbove = false;

	public DnDListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListContainer(TaskListContainer listContainer) {
		this.listContainer = listContainer;
	}

	/**
	 * Called by a row's drag handle on touch down, while this view dispatches that touch, so the
	 * finger's place is already known here; the handle's own position is not needed.
	 */
	public void onTouchDragHandle(MotionEvent event, long taskId, int yInParent) {
		dragTaskId = taskId;
		blockedTargets = DBLocalUtils.getOrderedDescendants(taskId);
		blockedTargets.add(taskId);
		dragInProgress = true;
		showDropIndicator();
	}

	public void cancelDrag() {
		dragInProgress = false;
		dragTaskId = -1;
		showDropIndicator();
	}

	/**
	 * Shows the indicators again for the rows now on screen, after the rows were bound anew.
	 */
	public void requestDropIndicatorRedraw() {
		showDropIndicator();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		touchY = (int) ev.getY();
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Once a drag runs, the rest of the gesture is taken from the row (which gets a cancel, so
		// no click or long click fires).
		if (dragInProgress)
			return true;
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!dragInProgress)
			return super.onTouchEvent(ev);

		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			showDropIndicator();
			break;
		case MotionEvent.ACTION_UP:
			showDropIndicator();
			drop();
			break;
		case MotionEvent.ACTION_CANCEL:
			cancelDrag();
			break;
		}
		return true;
	}

	/**
	 * Hides every drop indicator but the one of the task row under the finger, and remembers that
	 * row's task as the drop target. Heading rows and list headers are no targets.
	 */
	private void showDropIndicator() {
		dropTargetId = -1;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			View indicatorTop = child.findViewById(R.id.TaskDropIndicatorTop);
			View indicatorBottom = child.findViewById(R.id.TaskDropIndicatorBottom);
			if (indicatorTop == null || indicatorBottom == null)
				continue;

			boolean isTarget = false;
			boolean above = touchY < (child.getTop() + child.getBottom()) / 2;
			if (dragInProgress && touchY >= child.getTop() && touchY < child.getBottom()
					&& child.findViewById(R.id.TaskRowLayout).getVisibility() == View.VISIBLE) {
				long targetId = (Long) indicatorTop.getTag();
				if (!blockedTargets.contains(targetId)) {
					isTarget = true;
					dropTargetId = targetId;
					dropAbove = above;
				}
			}
			indicatorTop.setVisibility(isTarget && above ? View.VISIBLE : View.GONE);
			indicatorBottom.setVisibility(isTarget && !above ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Moves the dragged task next to the target, then does what a move from move mode does after
	 * it (MoveTaskAdapter.moveTask): sends the changes, keeps the moved task selected, tells the
	 * provider, and shows the list anew.
	 */
	private void drop() {
		long taskId = dragTaskId;
		long targetId = dropTargetId;
		boolean above = dropAbove;
		cancelDrag();
		if (targetId < 0 || listContainer == null)
			return;

		Context context = getContext();
		long newId = DBLocalUtils.moveTaskNear(taskId, targetId, above, true, context);

		long oldAcct = DBLocalUtils.getTaskAccountId(taskId);
		long newAcct = DBLocalUtils.getTaskAccountId(newId);
		ServerSync.syncAccountSendOnly(oldAcct, context);
		if (oldAcct != newAcct) {
			ServerSync.syncAccountSendOnly(newAcct, context);
		}

		// A move to another list gives the task a new id.
		if (newId != taskId) {
			listContainer.setSelectedTask(newId);
		}

		TaskProvider.notifyChange(context);
		listContainer.requeryTaskList();
	}
}
