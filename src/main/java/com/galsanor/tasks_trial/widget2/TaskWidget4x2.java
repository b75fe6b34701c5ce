package com.galsanor.tasks_trial.widget2;

/** The 4x2 task widget. */
public class TaskWidget4x2 extends TaskWidget {

	@Override
	protected int getSizeCode() {
		return WidgetPrefs.SIZE_4x2;
	}
}
