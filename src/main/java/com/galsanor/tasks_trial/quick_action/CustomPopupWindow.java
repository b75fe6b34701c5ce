/* Compile-only skeleton written by the lead so that the whole builds early; its owner replaces it. */
package com.galsanor.tasks_trial.quick_action;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class CustomPopupWindow {
	protected final View anchor;
	protected PopupWindow window;
	protected WindowManager windowManager;
	public CustomPopupWindow(View anchor) {
		this.anchor = anchor;
		window = new PopupWindow(anchor.getContext());
		windowManager = (WindowManager) anchor.getContext().getSystemService(Context.WINDOW_SERVICE);
	}
	protected void preShow() {}
	public void setContentView(View root) { window.setContentView(root); }
	public void dismiss() { window.dismiss(); }
}
