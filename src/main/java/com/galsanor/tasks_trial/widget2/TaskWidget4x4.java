package com.galsanor.tasks_trial.widget2;

/** The 4x4 task widget. */
public class TaskWidget4x4 extends TaskWidget {

	@Override
	protected int getSizeCode() {
		return WidgetPrefs.SIZE_4x4;
	}
}
