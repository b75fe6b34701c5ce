/* Compile-only skeleton written by the lead so that the whole builds early; its owner replaces it. */
package com.galsanor.tasks_trial.quick_action;

import android.view.View;

public class ActionItem {
	private String label;
	private View.OnClickListener listener;
	public void setLabel(String label) { this.label = label; }
	public String getLabel() { return label; }
	public void setOnClickListener(View.OnClickListener listener) { this.listener = listener; }
	public View.OnClickListener getListener() { return listener; }
}
