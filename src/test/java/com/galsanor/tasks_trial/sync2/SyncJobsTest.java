/*
 * Drives the real dashboard screen under Robolectric against the local Tasks server that
 * SyncFixture starts, and after each sync checks both the app's database and the server's data.
 * Each test seeds prefs, local rows or server data, then calls start(), which builds the activity
 * and waits on awaitSync() for any sync it asked for. The user action under test follows, then
 * another awaitSync() before the assertions. setUp and tearDown also call awaitSync() around
 * building and closing the fixture, and tearDown takes the activity down before the server is
 * stopped.
 */
package com.galsanor.tasks_trial.sync2;

import static com.galsanor.tasks_trial.sync2.SyncFixture.awaitSync;
import static com.galsanor.tasks_trial.sync2.SyncFixture.one;
import static com.galsanor.tasks_trial.sync2.SyncFixture.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.galsanor.tasks_trial.DashboardActivity;
import com.galsanor.tasks_trial.DialogHelper;
import com.galsanor.tasks_trial.R;
import com.galsanor.tasks_trial.UserPrefs;
import com.galsanor.tasks_trial.Util;
import com.galsanor.tasks_trial.db.DBHolder;
import com.galsanor.tasks_trial.db.DBLocalUtils;
import com.galsanor.tasks_trial.db.TasksDBHelper;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The sync jobs of the task list screen, run on the real DashboardActivity against the Tasks stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {
	/**
	 * Rebuilt in every setUp, so each test gets its own server, with the account token and the
	 * server root URL written again.
	 */
	private SyncFixture f;
	/**
	 * Stays null in tests that never call start(), such as the failed-upgrade test, which is why
	 * tearDown checks it.
	 */
	private ActivityController<DashboardActivity> controller;
	private DashboardActivity activity;

	/**
	 * The first awaitSync() runs before the fixture exists, so sync work still queued from a
	 * previous test is waited on before this test's prefs and server are put in place.
	 */
	@Before
	public void setUp() throws Exception {
		awaitSync();
		f = new SyncFixture();
	}

	@After
	public void tearDown() throws Exception {
		// Pausing, stopping and destroying come before the last awaitSync(), so any sync those
		// steps request is waited on before f.close() stops the server.
		if (controller != null)
			controller.pause().stop().destroy();
		awaitSync();
		f.close();
	}

	/** A later start of the app (not the first): no welcome, no update notes. */
	private void notFirstStart() {
		// Tests that skip this step start as a first run;
		// welcomeDialogSyncNowSyncsTheImportedAccounts relies on that to get its welcome dialog.
		UserPrefs.getSharedPrefs(f.app).edit().putInt("appLoadDate", Util.todayJulian())
				.putString("lastUpdateDetailsShown", "3.1.26").commit();
	}

	private void start() throws Exception {
		// setup() takes the activity through create, start and resume, and awaitSync() then lets
		// the start-up sync run and deliver its results to the screen.
		controller = Robolectric.buildActivity(DashboardActivity.class).setup();
		activity = controller.get();
		awaitSync();
	}

	/**
	 * Returns -1 while no account row exists, which tickingAnAccountAddsAndSyncsIt checks before
	 * the account is ticked.
	 */
	private long account() {
		return DBLocalUtils.getAccountId(SyncFixture.EMAIL);
	}

	/** The names of the rows in the list (lists and their tasks), in order. */
	private List<String> screen() {
		// Each group is followed by its children, so a list's name always comes just before the
		// names of its tasks.
		ExpandableListAdapter adapter = ((ExpandableListView) activity.findViewById(R.id.MainList)).getExpandableListAdapter();
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			names.add(name((Cursor) adapter.getGroup(i)));
			for (int j = 0; j < adapter.getChildrenCount(i); j++)
				names.add(name((Cursor) adapter.getChild(i, j)));
		}
		return names;
	}

	private static String name(Cursor row) {
		// Group cursors and child cursors are both read through the column "name", so both must
		// carry it.
		return row.getString(row.getColumnIndex("name"));
	}

	private AlertDialog latestDialog() {
		// Throws ClassCastException if the latest dialog is not an AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String message(Dialog dialog) {
		return shadowOf((AlertDialog) dialog).getMessage().toString();
	}

	@Test
	public void syncNowFromTheMenuSendsLocalAndShowsServerTasks() throws Exception {
		notFirstStart();
		f.open();
		// addAccount returns the new account's row id, which becomes the list's owner; a parent of
		// -1 makes Sweep a top-level task, and Corners is then added under Sweep.
		long chores = DBLocalUtils.addList("Chores", DBLocalUtils.addAccount(SyncFixture.EMAIL));
		long sweep = DBLocalUtils.addTask("Sweep", chores, -1, false);
		DBLocalUtils.setNotes(sweep, "kitchen");
		DBLocalUtils.setTaskDueDate(sweep, Util.todayJulian() + 2);
		DBLocalUtils.addTask("Corners", chores, sweep, false);
		start();
		// Lets more than a second pass between the start-up sync and the server changes made
		// below.
		Thread.sleep(1100);

		TaskList groceries = f.server.addList("Groceries");
		// Skim is added under Milk and Eggs is inserted with Milk in its last argument, and the
		// screen order expected below is Milk, Skim, then Eggs.
		Task milk = f.server.insertTask(groceries.getId(), new Task().setTitle("Milk").setNotes("2 l")
				.setDue(Util.julianToDatetime(Util.todayJulian() + 1)), null, null);
		f.server.addTask(groceries.getId(), "Skim", milk.getId(), null);
		f.server.insertTask(groceries.getId(), new Task().setTitle("Eggs").setStatus("completed"), null, milk.getId());
		shadowOf(activity).clickMenuItem(R.id.menuSyncNow);
		awaitSync();

		List<String> shown = screen();
		// Only Milk's index is checked against -1; if Milk is shown and Milk < Skim < Eggs, then
		// Skim and Eggs must be shown too.
		assertTrue(shown.toString(), shown.indexOf("Milk") >= 0 && shown.indexOf("Milk") < shown.indexOf("Skim") && shown.indexOf("Skim") < shown.indexOf("Eggs"));
		assertTrue(shown.contains("Sweep") && shown.contains("Corners"));
		// Maps the server's list and task ids to local row ids so the pulled notes and due date
		// can be read back.
		long milkDb = SyncHelper.getTaskDbId(milk.getId(), SyncHelper.getListDbId(groceries.getId()));
		assertEquals("2 l", DBLocalUtils.getTaskNotes(milkDb));
		assertEquals(Util.todayJulian() + 1, DBLocalUtils.getTaskDueDate(milkDb));
		// one() returns strings, so the row id is turned into a string with + "" before it is
		// compared.
		assertEquals(milkDb + "", one(" select parent_task_id from task where name = 'Skim' "));
		assertEquals("1", one(" select completed from task where name = 'Eggs' "));

		// These checks go the other way: the local Sweep and Corners rows must now be on the
		// server, with their notes, due date and parent link.
		String choresId = f.server.findList("Chores").getId();
		Task sweepTask = f.server.findTask(choresId, "Sweep");
		assertEquals("kitchen", sweepTask.getNotes());
		assertEquals(Util.todayJulian() + 2, Util.datetimeToJulian(sweepTask.getDue()));
		assertEquals(sweepTask.getId(), f.server.findTask(choresId, "Corners").getParent());
	}

	@Test
	public void startingTheAppSyncsInTheForeground() throws Exception {
		notFirstStart();
		f.open();
		DBLocalUtils.addAccount(SyncFixture.EMAIL);
		// The task sits only on the server; no menu item is clicked, so it has to arrive through
		// the sync that start() waits on.
		f.server.addTask(f.server.getDefaultList().getId(), "Call home", null, null);
		start();
		assertTrue(screen().contains("Call home"));
		assertEquals(ServerSync.SyncStatus.COMPLETE, ServerSync.getStatus());
	}

	@Test
	public void aChangeOnTheListIsSentAtOnceWhenThatIsSet() throws Exception {
		notFirstStart();
		f.open();
		DBLocalUtils.addAccount(SyncFixture.EMAIL);
		String listId = f.server.getDefaultList().getId();
		f.server.addTask(listId, "Water plants", null, null);
		f.server.addTask(listId, "Feed cat", null, null);
		start();

		// pref_push_instant is still unset at this point, and the tick alone is expected to mark
		// the task completed on the server.
		tick("Water plants");
		assertEquals("completed", f.server.findTask(listId, "Water plants").getStatus());

		// Once the pref is false, the second tick must leave the server copy at needsAction.
		UserPrefs.getSharedPrefs(f.app).edit().putBoolean("pref_push_instant", false).commit();
		tick("Feed cat");
		assertEquals("needsAction", f.server.findTask(listId, "Feed cat").getStatus());
	}

	/** Ticks the task's done box in the list. */
	private void tick(String name) throws Exception {
		// The checkbox carries its task's row id as a Long tag, so the row is matched by id and
		// not by position; only the rows the ListView currently holds as children are searched.
		long taskId = Long.parseLong(one(" select _id from task where name = ? ", name));
		ListView list = (ListView) activity.findViewById(R.id.MainList);
		for (int i = 0; i < list.getChildCount(); i++) {
			View box = list.getChildAt(i).findViewById(R.id.TaskCompletedCheckbox);
			if (box != null && Long.valueOf(taskId).equals(box.getTag()))
				box.performClick();
		}
		awaitSync();
	}

	/**
	 * f.open() is not called and no account row is added, so the screen starts with no account and
	 * account() is -1.
	 */
	@Test
	public void tickingAnAccountAddsAndSyncsIt() throws Exception {
		notFirstStart();
		f.server.addTask(f.server.getDefaultList().getId(), "From the account", null, null);
		start();
		assertEquals(-1, account());

		shadowOf(activity).clickMenuItem(R.id.menuEditAccounts);
		ListView accounts = latestDialog().getListView();
		// Position 0 is the one account that SyncFixture added to the AccountManager.
		accounts.performItemClick(accounts.getChildAt(0), 0, 0);
		awaitSync();
		assertTrue(account() > 0);
		assertTrue(screen().contains("From the account"));
	}

	/**
	 * notFirstStart() is skipped here, so the welcome dialog is shown and the server's default
	 * list has no local row yet.
	 */
	@Test
	public void welcomeDialogSyncNowSyncsTheImportedAccounts() throws Exception {
		f.server.addTask(f.server.getDefaultList().getId(), "First task", null, null);
		start();
		assertEquals(-1, SyncHelper.getListDbId(f.server.getDefaultList().getId()));

		AlertDialog welcome = null;
		// Keeps the last shown AlertDialog whose title matches; if none matches, welcome stays
		// null and the click below throws.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof AlertDialog && "Welcome to GTO!".equals(shadowOf((AlertDialog) dialog).getTitle().toString()))
				welcome = (AlertDialog) dialog;
		welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitSync();
		assertTrue(screen().contains("First task"));
	}

	@Test
	public void aServerErrorShowsInTheTitleAndInDialog33WhenThatIsSet() throws Exception {
		notFirstStart();
		UserPrefs.getSharedPrefs(f.app).edit().putBoolean("pref_show_sync_errors", true).commit();
		f.open();
		DBLocalUtils.addAccount(SyncFixture.EMAIL);
		// The server stops accepting the token that the fixture stored on the device account, so
		// the start-up sync is expected to fail with 401.
		f.server.setToken("another-token");
		start();
		assertTrue(activity.getTitle().toString(), activity.getTitle().toString().endsWith(" - Error: 401 Unauthorized"));
		assertEquals("GTO encountered an error while syncing:\n\n401 Unauthorized", message(latestDialog()));
	}

	@Test
	public void theServerRefusingToDeleteTheDefaultListBringsItBackWithDialog36() throws Exception {
		notFirstStart();
		f.open();
		DBLocalUtils.addAccount(SyncFixture.EMAIL);
		start();
		long defaultList = SyncHelper.getListDbId(f.server.getDefaultList().getId());
		DBLocalUtils.addList("Spare", account());
		awaitSync();

		// Setting displayListId makes the confirm dialog act on the default list; the positive
		// button confirms the delete.
		activity.displayListId = defaultList;
		activity.showDialog(DialogHelper.CONFIRM_LIST_DELETE);
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		awaitSync();
		// After the server's refusal the local list must be active again and still on the server,
		// with the explanation in the latest dialog.
		assertTrue(DBLocalUtils.isListActive(defaultList));
		assertNotNull(f.server.findList("My Tasks"));
		assertTrue(message(latestDialog()), message(latestDialog()).endsWith("This happens to be your default list, so you cannot delete it."));
		assertTrue("the list is back on the screen", screen().contains("My Tasks"));
	}

	@Test
	public void aListRenameIsSentAtOnce() throws Exception {
		notFirstStart();
		f.open();
		DBLocalUtils.addAccount(SyncFixture.EMAIL);
		start();
		long listId = SyncHelper.getListDbId(f.server.getDefaultList().getId());
		shadowOf(activity).clickMenuItem(R.id.menuEditLists);
		ListView lists = latestDialog().getListView();
		// Rows are matched by item id against the local row id of the default list, not by their
		// text.
		for (int pos = 0; pos < lists.getCount(); pos++)
			if (lists.getItemIdAtPosition(pos) == listId)
				shadowOf(lists).performItemClick(pos);
		// Idling lets the item click bring up the name editor before its EditText is looked up;
		// leaving with back is what is expected to send the new name.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) activity.findViewById(R.id.EditListName)).setText("Errands");
		activity.onBackPressed();
		awaitSync();
		assertNotNull(f.server.findList("Errands"));
	}

	@Test
	public void theConversionOnAnUpgradedInstallLinksRowsInsteadOfCopyingThem() throws Exception {
		// The data of an older version: rows without server ids, and a queued action of the old sync.
		SQLiteDatabase db = new TasksDBHelper(f.app).getWritableDatabase();
		// On the fresh database these are the first rows, so the literal ids 1 used for account_id
		// and list_id point at them.
		db.execSQL(" insert into account (email) values ('user@example.com') ");
		db.execSQL(" insert into list (server_list_id, name, account_id, deleted, expanded) values ('', 'Groceries', 1, 0, 1) ");
		for (String name : new String[] { "Milk", "Local only" }) {
			ContentValues task = new ContentValues();
			task.put("server_task_id", "");
			task.put("name", name);
			task.put("list_id", 1);
			task.put("deleted", 0);
			task.put("completed", 0);
			task.put("local_change_time", 0);
			// server_order is the name's length, 4 for Milk and 10 for Local only.
			task.put("server_order", name.length());
			db.insert("task", null, task);
		}
		db.execSQL(" insert into action_cache (account_id, action_type, list_id, attempts) values (1, 2, 1, 3) ");
		// Marks the file as schema version 16, so the next open by the app treats it as an older
		// install.
		db.setVersion(16);
		db.close();
		notFirstStart();
		TaskList groceries = f.server.addList("Groceries");
		f.server.addTask(groceries.getId(), "Milk", null, null);
		f.server.addTask(groceries.getId(), "Bread", null, null);

		start();
		assertTrue(UserPrefs.getSharedPrefs(f.app).getBoolean("database_updated", false));
		// After conversion the local Groceries list and Milk are linked to the server rows and not
		// copied: one list row carrying the server's id, and one Milk row.
		assertEquals(1, query(" select _id from list where name = 'Groceries' ").size());
		assertEquals(groceries.getId(), one(" select server_list_id from list where name = 'Groceries' "));
		assertEquals(1, query(" select _id from task where name = 'Milk' ").size());
		// The server keeps two lists, and Groceries ends up with three tasks: Milk, Bread, and the
		// pushed Local only.
		assertEquals(2, f.server.getLists().size());
		assertEquals(3, f.server.getTasks(groceries.getId()).size());
		assertTrue(screen().contains("Bread"));
		assertTrue(ConversionHelper.hasConvertedAPI(f.app.getString(R.string.offline_task_account_email)));
	}

	@Test
	public void aFailedUpgradeKeepsTheOldVersionSoItRunsAgain() throws Exception {
		SQLiteDatabase db = new TasksDBHelper(f.app).getWritableDatabase();
		String path = db.getPath();
		db.setVersion(14); // the block for version 15 adds action_cache.attempts, which is already there
		db.close();
		// Reopening from version 14 is expected to throw an SQLException.
		try {
			new TasksDBHelper(f.app).getWritableDatabase();
			fail("the upgrade failed and must not be committed");
		} catch (android.database.SQLException expected) {
		}
		// The file is opened read-only here so that opening it does not start another upgrade; its
		// version must still be 14, since the failed upgrade was not committed.
		db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(14, db.getVersion());
		db.close();
	}
}
