/*
 * Declares what a host of task lists must provide: handlers for long clicks, drag-handle touches,
 * flings, expand or collapse, completion changes and requeries, plus getters and setters for the
 * displayed list, last expanded list and selected task.
 */
package com.galsanor.tasks_trial;

import android.view.MotionEvent;
import android.view.View;

/**
 * Implemented by objects capable of containing task lists
 */
public interface TaskListContainer {
    boolean onTaskLongClick(long taskId, View targetView);
    void onTouchTaskDragHandle(long taskId,MotionEvent event,final int gravityVertical);
    void onExpandOrCollapse();
    void onTaskChanged(final long taskId);
    void flingLeft();
    void flingRight();
    void finishMove();
    void setTaskComplete(final long taskId, boolean isComplete);
    void requeryTaskList();
    long getLastExpandedListId();
    void setLastExpandedListId(long listId);
    long getDisplayListId();
    long getSelectedTask();
    void setSelectedTask(long selectedTask);
}
