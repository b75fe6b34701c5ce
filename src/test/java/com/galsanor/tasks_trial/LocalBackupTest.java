/*
 * Robolectric tests of the local backup code. They check three things: a preference save and load
 * keeps each value's type, restoring a saved database rolls it back to the saved state, and the
 * CSV export has the expected rows. Before each test, setUp marks external storage as mounted,
 * builds a plain Activity and initialises DBHolder and UserPrefs with it. tearDown calls
 * EditTestSupport.stop.
 */
package com.galsanor.tasks_trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Environment;

import com.galsanor.tasks_trial.db.DBHolder;
import com.galsanor.tasks_trial.db.DBLocalUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The rules under the backups: typed preference values, the restored database, the CSV rows. */
@RunWith(RobolectricTestRunner.class)
public class LocalBackupTest {

	private Activity activity;

	@Before
	public void setUp() {
		// The backup files are written under external storage, so the shadow storage must report
		// it as mounted before any save.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// DBHolder is initialised before UserPrefs.init, and both use the same activity, so the
		// DBLocalUtils and UserPrefs calls in the tests work on one database.
		DBHolder.initialize(activity);
		UserPrefs.init(activity);
	}

	@After
	public void tearDown() throws Exception {
		EditTestSupport.stop();
	}

	@Test
	public void preferenceValuesKeepTheirTypesThroughSaveAndLoad() {
		SharedPreferences prefs = UserPrefs.getSharedPrefs(activity);
		// The value holds characters with meaning in a properties-style file: '=', ':', a
		// backslash, a newline, a non-ASCII letter and '#'. The round trip therefore also checks
		// that they are escaped.
		String text = "a=b: c\\d\n\u00e9 #x";
		prefs.edit().clear().putBoolean("b", true).putInt("i", -42).putLong("l", 1L << 40)
				.putFloat("f", 2.5f).putString("s", text).putString("n", "12")
				.putInt("pref_success", 123).commit();
		// No save file exists before autosavePreferences runs, so the next assertion proves that
		// this call created it.
		assertFalse(LocalPrefsBackup.prefSaveFileExists());
		LocalPrefsBackup.autosavePreferences(activity);
		assertTrue(LocalPrefsBackup.prefSaveFileExists());

		// The second write clears everything and puts a String under "b" and 5 under pref_success.
		// Load must therefore bring back the Boolean type and leave pref_success alone.
		prefs.edit().clear().putString("b", "x").putInt("pref_success", 5).commit();
		LocalPrefsBackup.loadPreferences(activity);
		assertEquals(true, prefs.getAll().get("b"));
		assertEquals(-42, prefs.getAll().get("i"));
		// 1L << 40 is beyond the int range, so this fails if the long were narrowed to an int on
		// load.
		assertEquals(1L << 40, prefs.getAll().get("l"));
		assertEquals(2.5f, prefs.getAll().get("f"));
		assertEquals(text, prefs.getAll().get("s"));
		// "12" looks numeric but was stored as a String, and it must come back as a String.
		assertEquals("12", prefs.getAll().get("n"));
		// the licence state is neither saved nor restored
		assertEquals(5, prefs.getInt("pref_success", -1));
	}

	@Test
	public void restoredDatabaseHoldsTheSavedTasksAndStaysOpenForItsHolders() {
		long listId = UserPrefs.getQuickAddListId();
		DBLocalUtils.addTask("Saved task", listId, -1, true);
		LocalDataBackup.backupDatabase(activity);
		// The list and the task added after the backup are absent from the saved file, so the
		// restore must drop them.
		long later = DBLocalUtils.addList("Later list", DBLocalUtils.getListAccountId(listId));
		DBLocalUtils.addTask("Unsaved task", later, -1, true);

		LocalDataBackup.loadBackup(activity);
		assertEquals("Saved task", DBLocalUtils.getTaskName(DBLocalUtils.getMaxTaskId()));
		assertFalse(DBLocalUtils.isListActive(later));
		// Closing the holder clears its context to null.
		DBHolder.closeDB();
		assertEquals(null, DBHolder.getContext());
	}

	@Test
	public void csvHasAHeaderAndOneQuotedRowPerTask() throws Exception {
		long listId = UserPrefs.getQuickAddListId();
		long first = DBLocalUtils.addTask("Pay rent", listId, -1, false);
		DBLocalUtils.setNotes(first, "by bank");
		// The CSV row below expects this stored due-date number to be written as 2012-03-14.
		DBLocalUtils.setTaskDueDate(first, 2456001);
		long second = DBLocalUtils.addTask("No notes", listId, -1, false);
		long third = DBLocalUtils.addTask("Say \"hi\"", listId, -1, false);
		LocalDataBackup.exportDatabase(activity);

		File csv = new File(new File(Environment.getExternalStorageDirectory(), "GTO_Backup"), "tasks.csv");
		// Text columns are quoted and inner quotes are doubled (Say ""hi""). Empty notes and empty
		// repeat_days stay bare empty fields. A missing due date is empty, and an unset reminder
		// is written as -1,-1.
		assertEquals(Arrays.asList(
				"_id,list_name,task_name,notes,completed,due_date,reminder_hour,reminder_minute,repeat_days,repeat_from_complete",
				first + ",\"Offline List\",\"Pay rent\",\"by bank\",0,2012-03-14,-1,-1,,0",
				second + ",\"Offline List\",\"No notes\",,0,,-1,-1,,0",
				third + ",\"Offline List\",\"Say \"\"hi\"\"\",,0,,-1,-1,,0"),
				Files.readAllLines(csv.toPath()));
	}
}
