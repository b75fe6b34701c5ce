package com.galsanor.tasks_trial.widget2;

/** The 4x3 task widget. */
public class TaskWidget4x3 extends TaskWidget {

	@Override
	protected int getSizeCode() {
		return WidgetPrefs.SIZE_4x3;
	}
}
