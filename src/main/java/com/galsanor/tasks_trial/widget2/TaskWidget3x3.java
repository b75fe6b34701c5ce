package com.galsanor.tasks_trial.widget2;

/** The 3x3 task widget. */
public class TaskWidget3x3 extends TaskWidget {

	@Override
	protected int getSizeCode() {
		return WidgetPrefs.SIZE_3x3;
	}
}
