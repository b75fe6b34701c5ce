/* Compile-only skeleton written by the lead so that the whole builds early; its owner replaces it. */
package com.galsanor.tasks_trial;

import android.app.Activity;

public class LocalDataBackup {
	public static boolean isExternalStorageReadable() { return false; }
	public static boolean isExternalStorageWriteable() { return false; }
	public static void backupDatabase(Activity activity) {}
	public static void loadBackup(Activity activity) {}
	public static void exportDatabase(Activity activity) {}
}
