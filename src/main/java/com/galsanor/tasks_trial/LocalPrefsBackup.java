package com.galsanor.tasks_trial;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Keeps a copy of the UserPrefs preferences in GTO_Backup/preferences.txt on external storage, so a
 * new installation can restore them. Each value is written with its type ("Boolean:true",
 * "Integer:5", ...) and read back with the same type.
 */
public class LocalPrefsBackup {

	public static final String BACKUP_DIR = "GTO_Backup";
	private static final String PREFS_FILE = "preferences.txt";

	// The licence state stays out of the file, so a backup can't carry it to another install.
	private static final String[] SKIPPED_KEYS = { "pref_check", "pref_success" };

	public static boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	public static boolean isExternalStorageWriteable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static File getBackupDir() {
		return new File(Environment.getExternalStorageDirectory(), BACKUP_DIR);
	}

	private static File getPrefsFile() {
		return new File(getBackupDir(), PREFS_FILE);
	}

	public static boolean prefSaveFileExists() {
		return getPrefsFile().exists();
	}

	/**
	 * Called from the UI thread and from worker threads, hence synchronized. Failures are logged.
	 */
	public static synchronized void autosavePreferences(Context context) {
		Properties props = new Properties();
		for (Map.Entry<String, ?> entry : UserPrefs.getSharedPrefs(context).getAll().entrySet()) {
			Object value = entry.getValue();
			if (value != null && !isSkipped(entry.getKey())) {
				props.setProperty(entry.getKey(), value.getClass().getSimpleName() + ":" + value);
			}
		}

		FileOutputStream out = null;
		try {
			getBackupDir().mkdirs();
			out = new FileOutputStream(getPrefsFile());
			props.store(out, "GTO preferences");
		} catch (Exception e) {
			Dbg.log("LocalPrefsBackup.autosavePreferences", e);
		} finally {
			try { if (out != null) out.close(); } catch (Exception e) {}
		}
	}

	/**
	 * Puts every value of the backup file into the preferences, each with its saved type.
	 */
	public static synchronized void loadPreferences(Context context) {
		Properties props = new Properties();
		FileInputStream in = null;
		try {
			in = new FileInputStream(getPrefsFile());
			props.load(in);

			SharedPreferences.Editor editor = UserPrefs.getSharedPrefs(context).edit();
			for (String key : props.stringPropertyNames()) {
				String typed = props.getProperty(key);
				int colon = typed.indexOf(':');
				if (colon < 0 || isSkipped(key)) {
					continue;
				}
				String type = typed.substring(0, colon);
				String value = typed.substring(colon + 1);

				if (type.equals("Boolean")) {
					editor.putBoolean(key, Boolean.parseBoolean(value));
				} else if (type.equals("Integer")) {
					editor.putInt(key, Integer.parseInt(value));
				} else if (type.equals("Long")) {
					editor.putLong(key, Long.parseLong(value));
				} else if (type.equals("Float")) {
					editor.putFloat(key, Float.parseFloat(value));
				} else if (type.equals("String")) {
					editor.putString(key, value);
				}
			}
			editor.commit();
			UserPrefs.newValues = true;
		} catch (Exception e) {
			Dbg.log("LocalPrefsBackup.loadPreferences", e);
		} finally {
			try { if (in != null) in.close(); } catch (Exception e) {}
		}
	}

	private static boolean isSkipped(String key) {
		for (String skipped : SKIPPED_KEYS) {
			if (skipped.equals(key)) {
				return true;
			}
		}
		return false;
	}
}
