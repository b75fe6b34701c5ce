/* Compile-only skeleton written by the lead so that the whole builds early; its owner replaces it. */
package com.galsanor.tasks_trial;

import android.content.Context;

public class LocalPrefsBackup {
	public static boolean isExternalStorageReadable() { return false; }
	public static boolean isExternalStorageWriteable() { return false; }
	public static boolean prefSaveFileExists() { return false; }
	public static void autosavePreferences(Context ctx) {}
	public static void loadPreferences(Context ctx) {}
}
