/* Compile-only skeleton written by the lead so that the whole builds early; its owner replaces it. */
package com.galsanor.tasks_trial;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ExpandableListView;

public class DnDListView extends ExpandableListView {
	public static boolean dragInProgress = false;
	public DnDListView(Context context, AttributeSet attrs) { super(context, attrs); }
	public void cancelDrag() {}
	public void requestDropIndicatorRedraw() {}
	public void setListContainer(TaskListContainer container) {}
	public boolean onTouchDragHandle(MotionEvent event, long taskId, int yInParent) { return false; }
}
