package com.galsanor.tasks_trial;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.galsanor.tasks_trial.db.DBHolder;
import com.galsanor.tasks_trial.db.DBQueries;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Saves the database file to GTO_Backup on external storage, restores it from there, and exports
 * the tasks as a CSV file. Each action tells the user how it went.
 */
public class LocalDataBackup {

	private static final String EXPORT_FILE = "tasks.csv";

	public static boolean isExternalStorageReadable() {
		return LocalPrefsBackup.isExternalStorageReadable();
	}

	public static boolean isExternalStorageWriteable() {
		return LocalPrefsBackup.isExternalStorageWriteable();
	}

	private static File getBackupFile() {
		return new File(LocalPrefsBackup.getBackupDir(), new File(DBHolder.getDbPath()).getName());
	}

	public static void backupDatabase(Activity activity) {
		DBHolder.initialize(activity);
		try {
			// A checkpoint moves pending write-ahead log pages into the file before it is copied.
			Cursor c = DBHolder.rawQuery("PRAGMA wal_checkpoint(FULL)", null);
			c.moveToFirst();
			c.close();

			LocalPrefsBackup.getBackupDir().mkdirs();
			copyFile(new File(DBHolder.getDbPath()), getBackupFile());
			Toast.makeText(activity, "Database saved to " + LocalPrefsBackup.BACKUP_DIR + ".", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Dbg.log("LocalDataBackup.backupDatabase", e);
			Toast.makeText(activity, "Database could not be saved.", Toast.LENGTH_LONG).show();
		} finally {
			DBHolder.closeDB();
		}
	}

	/**
	 * Closes the live database however many holders it has, replaces its file with the saved copy,
	 * and opens it again for the same number of holders.
	 */
	public static void loadBackup(Activity activity) {
		DBHolder.initialize(activity);
		File dbFile = new File(DBHolder.getDbPath());
		File backupFile = getBackupFile();
		if (!backupFile.exists()) {
			DBHolder.closeDB();
			Toast.makeText(activity, "No saved database found in " + LocalPrefsBackup.BACKUP_DIR + ".", Toast.LENGTH_LONG).show();
			return;
		}

		int holders = 0;
		while (DBHolder.getContext() != null) {
			DBHolder.closeDB();
			holders++;
		}

		boolean restored = false;
		try {
			SQLiteDatabase.deleteDatabase(dbFile);
			copyFile(backupFile, dbFile);
			restored = true;
		} catch (Exception e) {
			Dbg.log("LocalDataBackup.loadBackup", e);
		}

		for (int i = 0; i < holders; i++) {
			DBHolder.initialize(activity);
		}
		DBHolder.closeDB();

		if (restored) {
			Toast.makeText(activity, "Database restored.", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(activity, "Database could not be restored.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Writes a header of the column names, then one line per task. Text columns come quoted from
	 * the query.
	 */
	public static void exportDatabase(Activity activity) {
		DBHolder.initialize(activity);
		Cursor c = null;
		PrintWriter out = null;
		try {
			c = DBQueries.getTasksForCSVExportQuery();
			LocalPrefsBackup.getBackupDir().mkdirs();
			out = new PrintWriter(new File(LocalPrefsBackup.getBackupDir(), EXPORT_FILE), "UTF-8");

			out.println(joinCsv(c.getColumnNames()));
			String[] row = new String[c.getColumnCount()];
			while (c.moveToNext()) {
				for (int i = 0; i < row.length; i++) {
					row[i] = c.isNull(i) ? "" : c.getString(i);
				}
				out.println(joinCsv(row));
			}
			out.close();
			if (out.checkError()) {
				throw new Exception("write failed");
			}
			Toast.makeText(activity, "Tasks exported to " + LocalPrefsBackup.BACKUP_DIR + "/" + EXPORT_FILE + ".", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Dbg.log("LocalDataBackup.exportDatabase", e);
			Toast.makeText(activity, "Tasks could not be exported.", Toast.LENGTH_LONG).show();
		} finally {
			if (c != null) c.close();
			if (out != null) out.close();
			DBHolder.closeDB();
		}
	}

	private static String joinCsv(String[] values) {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) line.append(',');
			line.append(values[i]);
		}
		return line.toString();
	}

	private static void copyFile(File from, File to) throws Exception {
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
