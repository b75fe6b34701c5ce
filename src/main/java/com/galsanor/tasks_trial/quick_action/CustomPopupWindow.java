package com.galsanor.tasks_trial.quick_action;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Base of the popups shown over an anchor view. Subclasses set the content view, call preShow,
 * and then place the window themselves.
 */
public class CustomPopupWindow {
	protected final View anchor;
	protected PopupWindow window;
	protected WindowManager windowManager;
	private View root;

	public CustomPopupWindow(View anchor) {
		this.anchor = anchor;
		this.window = new PopupWindow(anchor.getContext());
		this.windowManager = (WindowManager) anchor.getContext()
				.getSystemService(Context.WINDOW_SERVICE);
	}

	/**
	 * Sizes the window to its content and makes it close on a touch outside it or on Back. The
	 * window needs a background for that, so a transparent one is set.
	 */
	protected void preShow() {
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
		window.setContentView(root);
	}

	public void setContentView(View root) {
		this.root = root;
		window.setContentView(root);
	}

	public void dismiss() {
		window.dismiss();
	}
}
