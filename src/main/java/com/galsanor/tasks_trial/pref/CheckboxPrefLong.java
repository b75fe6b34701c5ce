/* Compile-only skeleton written by the lead so that the whole builds early; its owner replaces it. */
package com.galsanor.tasks_trial.pref;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

public class CheckboxPrefLong extends CheckBoxPreference {
	public CheckboxPrefLong(Context context, AttributeSet attrs) { super(context, attrs); }
}
