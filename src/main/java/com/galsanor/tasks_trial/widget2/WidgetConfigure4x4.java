package com.galsanor.tasks_trial.widget2;

/** Configure screen of the 4x4 widget. */
public class WidgetConfigure4x4 extends WidgetConfigure {

	@Override
	protected int getSizeCode() {
		return WidgetPrefs.SIZE_4x4;
	}
}
