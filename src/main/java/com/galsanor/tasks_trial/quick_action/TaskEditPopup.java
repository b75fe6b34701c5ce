/*
 * Builds the task editing popup from six items, each labeled with one of the LABEL constants and
 * all sharing one listener. The listener can tell the items apart by the label that QuickAction
 * sets as each button's text and tag. Six items split into two rows of three, and the rail
 * animation is turned off.
 */
package com.galsanor.tasks_trial.quick_action;

import android.view.View;

public class TaskEditPopup extends QuickAction {

	public TaskEditPopup(View anchor, long taskId, View.OnClickListener listener) {
		super(anchor);
		
		addItem(LABEL_COMPLETE, listener);
		addItem(LABEL_NAME, listener);		
		addItem(LABEL_NOTES, listener);
		addItem(LABEL_DUE_DATE, listener);
		addItem(LABEL_REPEAT, listener);
		addItem(LABEL_REMINDER, listener);
		
		setAnimStyle(ANIM_AUTO);
		animateTrack(false);
	}
	
	public static final String LABEL_COMPLETE = "Complete";
	public static final String LABEL_NAME = "Name";		
	public static final String LABEL_NOTES = "Notes";
	public static final String LABEL_DUE_DATE = "Due Date";
	public static final String LABEL_REPEAT = "Repeat";
	public static final String LABEL_REMINDER = "Reminder";
	
	private void addItem(String label, View.OnClickListener listener) {
		ActionItem item = new ActionItem();
		item.setLabel(label);
		item.setOnClickListener(listener);
		addActionItem(item);
	}
}
