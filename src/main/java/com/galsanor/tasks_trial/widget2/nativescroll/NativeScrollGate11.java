package com.galsanor.tasks_trial.widget2.nativescroll;

import android.annotation.TargetApi;
import android.content.Context;
import android.widget.RemoteViews;

/** Gate to reference classes that require Android API Level 11. */
@TargetApi(11)
public class NativeScrollGate11 {

	/** Shim method to avoid direct reference to Api11 classes. */
	public static RemoteViews addNativeScrollingSupport(RemoteViews rv,
			Context context, int appWidgetId)
	{
		// Keeps API 11 types out of callers, so they load only when this method runs.
		return NativeScrollService.addNativeScrollingSupport(rv, context, appWidgetId);
	}
}
