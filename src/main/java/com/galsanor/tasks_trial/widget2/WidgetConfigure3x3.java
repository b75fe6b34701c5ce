package com.galsanor.tasks_trial.widget2;

/** Configure screen of the 3x3 widget. */
public class WidgetConfigure3x3 extends WidgetConfigure {

	@Override
	protected int getSizeCode() {
		return WidgetPrefs.SIZE_3x3;
	}
}
