package com.galsanor.tasks_trial.quick_action;

import android.view.View;

/**
 * One button of a QuickAction popup: its label and the listener its click goes to.
 */
public class ActionItem {
	private String label;
	private View.OnClickListener listener;

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	public View.OnClickListener getListener() {
		return listener;
	}
}
