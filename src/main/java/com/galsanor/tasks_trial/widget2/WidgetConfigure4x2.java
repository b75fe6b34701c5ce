/* Compile-only skeleton written by the lead so that the whole builds early; its owner replaces it. */
package com.galsanor.tasks_trial.widget2;

import android.app.Activity;

public class WidgetConfigure4x2 extends Activity {
}
