/*
 * Robolectric tests that drive the real PrefsActivity, and in one test DashboardActivity, the way
 * a user would. They tap preference rows, pick list entries, type into edit dialogs and press
 * dialog buttons. Afterwards they check UserPrefs, the files under GTO_Backup, toasts, started
 * intents, broadcasts and the task table. Some screen jobs run on background threads, so tests
 * poll (awaitBackup, the toast loop) and tearDown waits for new threads and for the ServerSync
 * runner. tearDown also sets the sync status back to IDLE through reflection, so no work leaks
 * into the next test.
 */
package com.galsanor.tasks_trial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.galsanor.tasks_trial.db.DBHolder;
import com.galsanor.tasks_trial.db.DBLocalUtils;
import com.galsanor.tasks_trial.sync2.ServerSync;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/** The jobs of the settings screen, run on the real PrefsActivity and Robolectric's external storage. */
@RunWith(RobolectricTestRunner.class)
public class PrefsActivityTest {

	private Application app;
	private ActivityController<PrefsActivity> controller;
	private PrefsActivity activity;
	/**
	 * The snapshot is taken when the test instance is built, and JUnit builds a fresh instance for
	 * each test method. Any thread missing from it was therefore started during this test.
	 */
	private final Set<Thread> threadsBefore = new HashSet<Thread>(Thread.getAllStackTraces().keySet());

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() throws Exception {
		// Some tests already pause, stop and destroy the activity themselves, so the teardown
		// lifecycle runs only if it is still alive.
		if (controller != null && !activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
		// The threads the screens started (autosave, cleanup, reminder refresh) and the sync runs
		// end before the next test, so none writes into its storage or database.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Only new threads with the default "Thread-" name prefix are joined, each for at most
			// 10 seconds. Runner and framework threads keep their own names and are left alone.
			if (!threadsBefore.contains(thread) && thread.getName().startsWith("Thread-")) {
				thread.join(10000);
			}
		}
		drainSync();
		setSyncStatus(ServerSync.SyncStatus.IDLE);
		EditTestSupport.stop();
	}

	private static void drainSync() throws Exception {
		// The private static runner field is read by reflection. An empty task is submitted behind
		// any queued sync work and its Future is awaited, and get throws TimeoutException after 20
		// seconds.
		Field runner = ServerSync.class.getDeclaredField("runner");
		runner.setAccessible(true);
		((ExecutorService) runner.get(null)).submit(() -> { }).get(20, TimeUnit.SECONDS);
	}

	private static void setSyncStatus(ServerSync.SyncStatus status) throws Exception {
		Field field = ServerSync.class.getDeclaredField("status");
		field.setAccessible(true);
		// The status field is static, so it is set with a null receiver. This lets a test pretend
		// a sync is running without starting one.
		field.set(null, status);
	}

	private PrefsActivity start() {
		// setup() takes the activity through create, start and resume, so its preferences are
		// built before any click.
		controller = Robolectric.buildActivity(PrefsActivity.class).setup();
		activity = controller.get();
		return activity;
	}

	private SharedPreferences prefs() {
		return UserPrefs.getSharedPrefs(app);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks a preference in the list of the screen that holds it, as a tap does. */
	private void click(String key) {
		Preference pref = activity.findPreference(key);
		PreferenceGroup group = pref.getParent();
		while (!(group instanceof PreferenceScreen)) {
			group = group.getParent();
		}
		PreferenceScreen screen = (PreferenceScreen) group;
		ListAdapter adapter = screen.getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == pref) {
				screen.onItemClick(null, null, i, 0);
			}
		}
		idle();
	}

	/** Opens a list preference and picks the entry with the given value. */
	private void choose(String key, String value) {
		click(key);
		ListPreference pref = (ListPreference) activity.findPreference(key);
		// The dialog lists entries in the same order as getEntryValues, so the value's index there
		// is the item to click.
		int index = Arrays.asList(pref.getEntryValues()).indexOf(value);
		shadowOf(latestDialog()).clickOnItem(index);
		idle();
	}

	private void type(String key, String text) {
		click(key);
		((EditTextPreference) activity.findPreference(key)).getEditText().setText(text);
		// The positive button commits the typed text through the preference's own dialog handling.
		clickButton(AlertDialog.BUTTON_POSITIVE);
	}

	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void clickButton(int which) {
		latestDialog().getButton(which).performClick();
		idle();
	}

	private static File backupFile(String name) {
		return new File(new File(Environment.getExternalStorageDirectory(), "GTO_Backup"), name);
	}

	private static Properties awaitBackup(String key, String typedValue) throws Exception {
		Properties props = new Properties();
		// The loop polls about every 50 ms, up to 100 times (about 5 seconds), until the key reads
		// as typedValue, such as "String:7". It reloads fresh Properties each pass, so a partly
		// written file read early does not stick. If time runs out, the assertion reports the last
		// value read.
		for (int i = 0; i < 100 && !typedValue.equals(props.getProperty(key)); i++) {
			Thread.sleep(50);
			props = new Properties();
			if (backupFile("preferences.txt").exists()) {
				try (FileInputStream in = new FileInputStream(backupFile("preferences.txt"))) {
					props.load(in);
				}
			}
		}
		assertEquals(typedValue, props.getProperty(key));
		return props;
	}

	private static List<String> taskNames() {
		List<String> names = new ArrayList<String>();
		// Ordering by _id returns the names in insertion order, which the list comparisons in the
		// tests rely on.
		Cursor c = DBHolder.rawQuery("select name from task order by _id", null);
		while (c.moveToNext()) {
			names.add(c.getString(0));
		}
		c.close();
		return names;
	}

	@Test
	public void screenOpensWithSummariesAndItsSettingsDriveTheApp() {
		start();
		assertEquals("Lists", activity.findPreference("cat_lists").getTitle());
		String tasksSummary = activity.findPreference("cat_tasks").getSummary().toString();
		assertTrue(tasksSummary, tasksSummary.startsWith("Font Size, Bold Top Tasks, "));
		assertTrue(tasksSummary, tasksSummary.endsWith("Move Tasks Button."));
		// Before any choice is made, the font size is 18.
		assertEquals(18, UserPrefs.getFontSize());
		// The row view is built to check that a long title may wrap onto more than one line.
		TextView longTitle = activity.findPreference("pref_24h_format").getView(null, activity.getListView())
				.findViewById(android.R.id.title);
		assertTrue(longTitle.getMaxLines() > 1);

		choose("pref_font_size", "24");
		choose("pref_date_format", "2");
		choose("pref_list_collapse_choice", "2");
		click("pref_undated_first");
		boolean was24h = UserPrefs.is24HourFormat();
		click("pref_24h_format");
		click("pref_ringtone");
		click("pref_vibrate");
		click("pref_led");
		type("pref_snooze", "25");
		choose("pref_sync_frequency", "240");
		click("pref_sync_extras");
		// The UserPrefs values below are read only after the screen has been paused and stopped.
		controller.pause().stop();

		assertEquals(24, UserPrefs.getFontSize());
		// Date format entry "2" gives the day, month, year order.
		assertArrayEquals(new char[] { 'd', 'M', 'y' }, UserPrefs.getDateFormatOrder());
		assertTrue(UserPrefs.getCollapseLists());
		assertTrue(UserPrefs.getUndatedFirst());
		assertEquals(!was24h, UserPrefs.is24HourFormat());
		// After the toggle, the summary shows a sample time in the new format: "1:00 pm" if it was
		// 24-hour before, and "13:00" otherwise.
		assertEquals(was24h ? "1:00 pm" : "13:00", activity.findPreference("pref_24h_format").getSummary());
		// Each of the three earlier clicks toggled its checkbox, and all three read false
		// afterwards.
		assertFalse(UserPrefs.getReminderRingtone());
		assertFalse(UserPrefs.getReminderVibrate());
		assertFalse(UserPrefs.getReminderLED());
		assertEquals(25, UserPrefs.getReminderSnooze());
		assertEquals(240, UserPrefs.getSyncFrequencyMinutes());
		assertTrue(UserPrefs.getSyncExtras());
	}

	@Test
	public void trialGreysOutFullVersionSettingsAndSupportOpensTheMarket() {
		start();
		// Each of these six settings must be disabled and carry the full-version summary.
		for (String key : new String[] { "pref_collapse_tasks", "pref_show_headings", "pref_theme",
				"pref_choose_ringtone", "pref_dragndrop", "pref_push_gcal" }) {
			Preference pref = activity.findPreference(key);
			assertFalse(key, pref.isEnabled());
			assertEquals(key, "Available in Full Version Only", pref.getSummary());
		}
		assertFalse(((CheckBoxPreference) activity.findPreference("pref_collapse_tasks")).isChecked());
		// Clicking the disabled show-headings row leaves getShowHeadings true. Clicking the
		// disabled theme row opens no dialog, and the theme stays light.
		click("pref_show_headings");
		assertTrue(UserPrefs.getShowHeadings());
		click("pref_theme");
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(UserPrefs.THEME_LIGHT, UserPrefs.getTheme());

		click("pref_support");
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.galsanor.tasks", market.getDataString());
	}

	@Test
	public void autosaveOnStopAndLoadSettingsAfterConfirmation() throws Exception {
		start();
		// Values are committed before destroy, because the autosave on stop runs in the
		// background. awaitBackup polls the file until it holds the new value.
		prefs().edit().putString("pref_snooze", "7").putBoolean("pref_led", false).commit();
		controller.pause().stop().destroy();
		awaitBackup("pref_snooze", "String:7");

		// The preferences are changed after the save, so the load visibly brings back 7 and false.
		prefs().edit().putString("pref_snooze", "30").putBoolean("pref_led", true).commit();
		start();
		click("pref_backup_load_settings");
		assertEquals("Preferences Load", shadowOf(latestDialog()).getTitle());
		clickButton(AlertDialog.BUTTON_POSITIVE);

		assertEquals(7, UserPrefs.getReminderSnooze());
		assertFalse(UserPrefs.getReminderLED());
		// After a confirmed load, the screen finishes and starts PrefsActivity again.
		assertTrue(activity.isFinishing());
		assertEquals(new ComponentName(app, PrefsActivity.class), shadowOf(activity).getNextStartedActivity().getComponent());
	}

	@Test
	public void dashboardAutosavesAndAFreshInstallOffersTheSavedPreferences() throws Exception {
		ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
		idle();
		prefs().edit().putString("pref_snooze", "7").commit();
		dashboard.pause().stop().destroy();
		awaitBackup("pref_snooze", "String:7");

		// Cleared preferences with a save file present make the next Dashboard start offer
		// "Restore Preferences". Confirming loads the file and opens PrefsActivity.
		prefs().edit().clear().commit();
		dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
		idle();
		assertEquals("Restore Preferences", shadowOf(latestDialog()).getTitle());
		clickButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(7, UserPrefs.getReminderSnooze());
		assertEquals(new ComponentName(app, PrefsActivity.class),
				shadowOf(dashboard.get()).getNextStartedActivity().getComponent());
		dashboard.pause().stop().destroy();
	}

	@Test
	public void databaseIsSavedRestoredAfterConfirmationAndExported() throws Exception {
		start();
		long listId = UserPrefs.getQuickAddListId();
		DBLocalUtils.addTask("Buy milk", listId, -1, true);

		click("pref_backup_save_data");
		assertEquals("Database saved to GTO_Backup.", ShadowToast.getTextOfLatestToast());
		// The database copy is saved as TINJA_TASKS in GTO_Backup.
		assertTrue(backupFile("TINJA_TASKS").exists());

		// This task is added after the save, so the confirmed restore must leave only "Buy milk".
		DBLocalUtils.addTask("Added later", listId, -1, true);
		click("pref_backup_load_data");
		assertEquals("Database Load", shadowOf(latestDialog()).getTitle());
		clickButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Database restored.", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Buy milk"), taskNames());

		click("pref_backup_export_data");
		assertEquals("Tasks exported to GTO_Backup/tasks.csv.", ShadowToast.getTextOfLatestToast());
		List<String> csv = Files.readAllLines(backupFile("tasks.csv").toPath());
		// The export holds a header line plus one row for the single task.
		assertEquals(2, csv.size());
		assertTrue(csv.get(1), csv.get(1).contains(",\"Buy milk\","));

		String[] keys = { "pref_backup_save_data", "pref_backup_load_data", "pref_backup_export_data" };
		// While a sync is running, each of the three database jobs shows "Sync in Progress"
		// instead. ShadowDialog.reset makes sure the dialog checked is the new one and not the one
		// left by the previous click.
		setSyncStatus(ServerSync.SyncStatus.SYNCING);
		for (String key : keys) {
			ShadowDialog.reset();
			click(key);
			assertEquals(key, "Sync in Progress", shadowOf(latestDialog()).getTitle());
		}
		// The status is still SYNCING here, yet every job shows "Storage Error". So when both
		// hold, the storage check decides, and loading settings gets the same error.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		for (String key : keys) {
			ShadowDialog.reset();
			click(key);
			assertEquals(key, "Storage Error", shadowOf(latestDialog()).getTitle());
		}
		click("pref_backup_load_settings");
		assertEquals("Storage Error", shadowOf(latestDialog()).getTitle());
	}

	@Test
	public void cleanupDeletesEmptyAndDuplicateTasksAfterConfirmation() throws Exception {
		start();
		long listId = UserPrefs.getQuickAddListId();
		// A blank name counts as empty, and the two identical names make one duplicate pair.
		DBLocalUtils.addTask(" ", listId, -1, false);
		DBLocalUtils.addTask("Call Ann", listId, -1, false);
		DBLocalUtils.addTask("Call Ann", listId, -1, false);
		DBLocalUtils.addTask("Keep me", listId, -1, false);

		click("pref_cleanup_tasks");
		String message = shadowOf(latestDialog()).getMessage().toString();
		assertTrue(message, message.startsWith("Found 1 empty tasks and 1 pairs of duplicate tasks"));
		clickButton(AlertDialog.BUTTON_POSITIVE);

		// The cleanup runs off the main thread. The loop sleeps and idles the looper, up to 200
		// times 50 ms, until its finishing toast is posted.
		for (int i = 0; i < 200 && !"Finished task cleanup.".equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(50);
			idle();
		}
		assertEquals("Finished task cleanup.", ShadowToast.getTextOfLatestToast());
		// The blank task and one of the two "Call Ann" tasks are gone.
		assertEquals(Arrays.asList("Call Ann", "Keep me"), taskNames());
		// The cleanup queues a sync, and after the runner drains, the status is
		// COMPLETE_SEND_ONLY.
		drainSync();
		assertEquals(ServerSync.SyncStatus.COMPLETE_SEND_ONLY, ServerSync.getStatus());
	}

	@Test
	public void cleanupCountsAfreshEachTimeItIsOpened() {
		start();
		// The first count finds nothing and is dismissed. Reopening after adding a duplicate pair
		// must count again and report it.
		click("pref_cleanup_tasks");
		clickButton(AlertDialog.BUTTON_NEGATIVE);
		DBLocalUtils.addTask("Call Ann", UserPrefs.getQuickAddListId(), -1, false);
		DBLocalUtils.addTask("Call Ann", UserPrefs.getQuickAddListId(), -1, false);
		click("pref_cleanup_tasks");
		String message = shadowOf(latestDialog()).getMessage().toString();
		assertTrue(message, message.startsWith("Found 0 empty tasks and 1 pairs of duplicate tasks"));
	}

	@Test
	public void newTaskShortcutIsOfferedToTheDefaultLauncher() {
		Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = "org.example.home";
		launcher.activityInfo.name = "org.example.home.Home";
		// A fake home activity is registered so that resolving the HOME intent finds a default
		// launcher. The shortcut broadcast is then addressed to that launcher's package.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(home, launcher);
		start();

		click("pref_shortcut_new_task");
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		Intent install = broadcasts.get(broadcasts.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		assertEquals("org.example.home", install.getPackage());
		assertEquals("New Task", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(new ComponentName(app, DashboardActivity.class), shortcut.getComponent());
		assertTrue(shortcut.getBooleanExtra("newTask", false));
	}

	@Test
	public void deletedListsAndTasksCanBeUndeleted() {
		// DBHolder and UserPrefs are set up before start, so the deleted list and task exist when
		// the screen fills its choices.
		DBHolder.initialize(app);
		UserPrefs.init(app);
		long listId = UserPrefs.getQuickAddListId();
		long oldList = DBLocalUtils.addList("Old list", DBLocalUtils.getListAccountId(listId));
		DBLocalUtils.deleteList(oldList);
		DBLocalUtils.deleteTask(DBLocalUtils.addTask("Lost task", listId, -1, true));
		start();
		// The choices below still reach the database after DBHolder.closeDB.
		DBHolder.closeDB();

		ListPreference lists = (ListPreference) activity.findPreference("pref_deleted_lists");
		// Deleted lists show as "name - account" and deleted tasks as "task - list".
		assertEquals(Arrays.asList("Old list - offline tasks"), Arrays.asList(lists.getEntries()));
		choose("pref_deleted_lists", oldList + "");
		assertTrue(DBLocalUtils.isListActive(oldList));
		// After an undelete, the entries are rebuilt and the restored item is no longer offered.
		assertEquals(0, lists.getEntries().length);

		ListPreference tasks = (ListPreference) activity.findPreference("pref_deleted_tasks");
		assertEquals(Arrays.asList("Lost task - Offline List"), Arrays.asList(tasks.getEntries()));
		choose("pref_deleted_tasks", tasks.getEntryValues()[0].toString());
		assertEquals(Arrays.asList("Lost task"), taskNames());
		assertEquals(0, tasks.getEntries().length);
		// Picking a deleted task is an action, so no value is stored under its key.
		assertFalse(prefs().contains("pref_deleted_tasks"));
	}

	@Test
	public void ringtonePickStoredAndHelpMenuOpensTheHelpPage() {
		start();
		Uri tone = Uri.parse("content://media/internal/audio/media/5");
		// Request code 101 is the ringtone pick. A cancelled result stores nothing, and an OK
		// result stores the picked URI as a string. An OK result without the URI extra stores "".
		activity.onActivityResult(101, Activity.RESULT_CANCELED, new Intent());
		assertFalse(UserPrefs.isRingtoneSoundSet());
		activity.onActivityResult(101, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		assertEquals(tone.toString(), prefs().getString("pref_ringtone_sound", null));
		activity.onActivityResult(101, Activity.RESULT_OK, new Intent());
		assertEquals("", prefs().getString("pref_ringtone_sound", null));

		// The help menu item starts an activity for the help page.
		shadowOf(activity).clickMenuItem(R.id.menuHelp);
		assertEquals("http://help.vendor.example/preferences", shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
