package com.galsanor.tasks_trial.pref;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import com.galsanor.tasks_trial.R;

/**
 * A CheckBoxPreference whose title and summary may run over several lines: it uses the
 * long_preference row layout, which does not limit them to one line.
 */
public class CheckboxPrefLong extends CheckBoxPreference {

	public CheckboxPrefLong(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.long_preference);
	}
}
