/*
 * Drives the real DashboardActivity under Robolectric as a user would: view clicks, long presses,
 * touch gestures sent to the list, dialog buttons and menu items. Results are then checked in the
 * database through DBLocalUtils, in UserPrefs and in the visible views. Each test builds the
 * screen with start(), and every helper idles the main looper after it acts, so posted work, new
 * dialogs and list refreshes are finished before the next assert. Preferences the screen reads at
 * creation are committed before start(). tearDown waits for queued sync runs, reads the debug log,
 * closes the screen and database, and fails the test if the log holds any ERROR entry.
 */
package com.galsanor.tasks_trial;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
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

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/** The jobs of the task list screen, run as a user would on the real DashboardActivity. */
@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {
	/**
	 * start() sets both controller and a; leave() and several tests use controller to pause, stop,
	 * resume or destroy the screen, and every helper finds its views through a, so both always
	 * refer to the most recently started screen.
	 */
	private ActivityController<DashboardActivity> controller;
	private DashboardActivity a;

	/**
	 * The order matters: pending sync runs are drained first so their messages reach the screen
	 * and any error they log is counted, and the log is read before leave() closes the database.
	 * When DBHolder has no context the log counts as empty.
	 */
	@After
	public void tearDown() throws Exception {
		drainSync();
		// The screen logs (and hides) what goes wrong: nothing may have.
		String log = DBHolder.getContext() == null ? "" : DBLocalUtils.getAllDebugDescriptions();
		leave();
		// dragInProgress is static, so a drag a test leaves open would otherwise still be in
		// progress when the next test starts.
		DnDListView.dragInProgress = false;
		// The assert comes last so the screen and database are already closed even when it fails.
		assertFalse(log, log.contains("ERROR"));
	}

	/** Closes the screen, lets the reminder refresh it starts end, and closes the database. */
	private void leave() throws Exception {
		// controller is null when a test never started the screen, and a screen a test already
		// destroyed itself, as several tests do before a restart, is not destroyed a second time.
		if (controller != null && !a.isDestroyed())
			controller.pause().stop().destroy();
		EditTestSupport.stop();
	}

	@Before
	public void setUp() {
		// The framework's clock (Time.setToNow) reads the real date, as the app's own calls do.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
	}

	// ---- helpers

	private DashboardActivity start(Intent intent) {
		// setup() takes the activity through create, start and resume; the idle afterwards lets
		// dialogs posted during start-up, such as the welcome or new task dialog, be shown before
		// the test reads dialog().
		controller = Robolectric.buildActivity(DashboardActivity.class, intent).setup();
		a = controller.get();
		idle();
		return a;
	}

	/** Shows the offline lists, as the preference of that name does. */
	private static void showOfflineLists() {
		// commit() writes at once, so the value is in place before the next start() or the next
		// action that reads it.
		prefs().edit().putBoolean("pref_offline_list", true).commit();
	}

	private static android.content.SharedPreferences prefs() {
		return UserPrefs.getSharedPrefs(RuntimeEnvironment.getApplication());
	}

	private DashboardActivity start() {
		return start(new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class));
	}

	/** Lets the sync runs asked for finish, then handles their messages on the screen. */
	private void drainSync() throws Exception {
		// runner is a private static field of ServerSync, read by reflection. An empty task is
		// queued on it and get waits until that task has run, or throws a TimeoutException after
		// 20 seconds so a stuck run fails the test rather than hanging it; the idle then handles
		// whatever the sync posted to the screen.
		Field f = ServerSync.class.getDeclaredField("runner");
		f.setAccessible(true);
		((ExecutorService) f.get(null)).submit(() -> { }).get(20, TimeUnit.SECONDS);
		idle();
	}

	private static void idle() {
		// Runs the main looper's due tasks, so everything a click or gesture posted, including
		// dialog shows and adapter refreshes, is done when this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id) {
		// performClick returns true only when a click listener was attached and called, so the
		// assert catches a button that does nothing.
		assertTrue(a.findViewById(id).performClick());
		idle();
	}

	private static Dialog dialog() {
		// The most recently shown dialog, which may already be dismissed; helpers that open a
		// nested dialog call this again after each step rather than keeping an older reference.
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * which is DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL; the cast also
	 * holds for TimePickerDialog, which extends AlertDialog.
	 */
	private static void button(Dialog d, int which) {
		((AlertDialog) d).getButton(which).performClick();
		idle();
	}

	private static String message(Dialog d) {
		return shadowOf((AlertDialog) d).getMessage().toString();
	}

	private static String title(Dialog d) {
		return shadowOf(d).getTitle().toString();
	}

	/**
	 * Sets the text directly, with no key events; the dialog reads the field only when one of its
	 * buttons is clicked.
	 */
	private static void type(Dialog d, int id, String text) {
		((EditText) d.findViewById(id)).setText(text);
	}

	/** Creates a task through the New button and the new task dialog. */
	private long newTask(String name) {
		click(R.id.NewTaskButton);
		Dialog d = dialog();
		type(d, R.id.NewTaskName, name);
		d.findViewById(R.id.NewTaskCreate).performClick();
		idle();
		// The new task is taken as the highest task id, so this is right only when this click
		// created the newest task row.
		return DBLocalUtils.getMaxTaskId();
	}

	/** The list item that shows a task now (found by the tag its drop indicator carries). */
	private View item(long taskId) {
		// Only the rows laid out as child views are searched, so a task scrolled out of view gives
		// null.
		for (int i = 0; i < list().getChildCount(); i++) {
			View item = list().getChildAt(i);
			View indicator = item.findViewById(R.id.TaskDropIndicatorTop);
			// The tag must be a Long with equal value and the task row must be visible; an item
			// whose row layout is hidden never matches.
			if (indicator != null && item.findViewById(R.id.TaskRowLayout).getVisibility() == View.VISIBLE
					&& Long.valueOf(taskId).equals(indicator.getTag()))
				return item;
		}
		return null;
	}

	private View row(long taskId) {
		// When item returns null this throws a NullPointerException, which fails the test at the
		// helper that needed the row.
		return item(taskId).findViewById(R.id.TaskRowLayout);
	}

	/** Taps a task's row. */
	private void tap(long taskId) {
		assertTrue(row(taskId).performClick());
		idle();
	}

	/** A touch event sent to the list at a place given in the list's coordinates. */
	private void touch(int action, float x, float y, long downTime, long time) {
		// All events of one gesture share downTime, and their event times are in uptime
		// milliseconds; the list reads speed from these times, so the swipe helpers choose them to
		// set the speed. Coordinates are in the list's frame because the event goes straight to
		// the list.
		MotionEvent e = MotionEvent.obtain(downTime, time, action, x, y, 0);
		list().dispatchTouchEvent(e);
		e.recycle();
		idle();
	}

	/** A view's centre in the list's coordinates. */
	private Rect inList(View v) {
		// The rect starts in v's own coordinates and is shifted into the list's, scroll included;
		// a 20x20 handle at 10,5 inside a row whose top is at 120 gives 10,125 to 30,145. Callers
		// use its centre or edges.
		Rect r = new Rect(0, 0, v.getWidth(), v.getHeight());
		list().offsetDescendantRectToMyCoords(v, r);
		return r;
	}

	private DnDListView list() {
		return (DnDListView) a.findViewById(R.id.MainList);
	}

	private long offlineListId() {
		// The offline account is found by its name, and its first list is the one the fresh
		// install makes, which the first test checks is named Offline List.
		return DBLocalUtils.getListIds(DBLocalUtils.getAccountId("Offline Tasks")).get(0);
	}

	/** Shows one list, as chosen with the list button. */
	private void showList(long listId) {
		click(R.id.ListSelectButton);
		AlertDialog d = (AlertDialog) dialog();
		// The chooser's adapter items are cursors; moving the cursor to each position and reading
		// column 0 gives that row's list id. All Lists is offered as id -1, which tests pass as
		// showList(-1).
		Cursor c = (Cursor) d.getListView().getAdapter().getItem(0);
		for (int pos = 0; pos < d.getListView().getCount(); pos++) {
			c.moveToPosition(pos);
			if (c.getLong(0) == listId) {
				shadowOf(d.getListView()).performItemClick(pos);
				idle();
				return;
			}
		}
		// Reached only when no row of the chooser has the id.
		fail("list not offered");
	}

	/** Makes a list through Edit Lists and its New List button (in the offline account). */
	private long newList(String name) {
		shadowOf(a).clickMenuItem(R.id.menuEditLists);
		idle();
		// The positive button of the Edit Lists dialog opens the dialog that asks for the new
		// list's name; the name field is the first child of its view.
		button(dialog(), DialogInterface.BUTTON_POSITIVE);
		AlertDialog d = (AlertDialog) dialog();
		EditText nameView = (EditText) ((android.view.ViewGroup) shadowOf(d).getView()).getChildAt(0);
		nameView.setText(name);
		button(d, DialogInterface.BUTTON_POSITIVE);
		// Making a list opens the new task dialog for it.
		dialog().findViewById(R.id.NewTaskCancel).performClick();
		idle();
		// Saving the list switches the screen to it, so the shown list id is the new list's id.
		return a.getDisplayListId();
	}

	/**
	 * Drags the selected task by its handle onto the upper or lower part of a task's row; checks
	 * that the indicator shows only on a row where the task may go, and drops it there.
	 */
	private void drag(long taskId, long targetId, boolean upper) {
		Rect handle = inList(row(taskId).findViewById(R.id.TaskDragHandle));
		Rect target = inList(item(targetId));
		// The drop point is 2 px inside the target's top or bottom edge: with a row from 200 to
		// 260, upper gives y 202 and lower gives 258.
		int y = upper ? target.top + 2 : target.bottom - 2;
		long t0 = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, handle.centerX(), handle.centerY(), t0, t0);
		touch(MotionEvent.ACTION_MOVE, handle.centerX(), y, t0, t0 + 50);
		// Mirrors the rule the screen keeps: a task is never dropped on itself or on any of its
		// descendants.
		boolean allowed = targetId != taskId && !DBLocalUtils.getOrderedDescendants(taskId).contains(targetId);
		int shown = allowed ? View.VISIBLE : View.GONE;
		// Only the indicator on the chosen side may show, and only when the drop is allowed; the
		// other side stays GONE in every case.
		assertEquals(upper ? shown : View.GONE, item(targetId).findViewById(R.id.TaskDropIndicatorTop).getVisibility());
		assertEquals(upper ? View.GONE : shown, item(targetId).findViewById(R.id.TaskDropIndicatorBottom).getVisibility());
		// The release comes 100 ms after the press at the same point as the move, and ends the
		// drag whether or not it moved anything.
		touch(MotionEvent.ACTION_UP, handle.centerX(), y, t0, t0 + 100);
		assertFalse(DnDListView.dragInProgress);
	}

	/** Picks a menu item; returns the activity it started, if any. */
	private Intent menu(int id) {
		shadowOf(a).clickMenuItem(id);
		idle();
		// getNextStartedActivity removes the intent it returns; it is null when the menu item
		// opened a dialog instead of an activity.
		return shadowOf(a).getNextStartedActivity();
	}

	private static int trialDialogs() {
		int n = 0;
		// Counts every trial dialog shown since the test began, dismissed ones and those of
		// earlier screens included, so the count shows how many starts showed the reminder.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && "Trial Version".equals(String.valueOf(shadowOf(d).getTitle())))
				n++;
		return n;
	}

	/** Opens a list in edit mode through Edit Lists. */
	private void editList(long listId) {
		shadowOf(a).clickMenuItem(R.id.menuEditLists);
		idle();
		android.widget.ListView lists = ((AlertDialog) dialog()).getListView();
		// Ids are compared with the list ids of the Edit Lists dialog; when none matches nothing
		// is clicked and later asserts fail.
		for (int pos = 0; pos < lists.getCount(); pos++)
			if (lists.getItemIdAtPosition(pos) == listId)
				shadowOf(lists).performItemClick(pos);
		idle();
	}

	/** Long-presses a task's row and taps a button of the quick edit popup. */
	private void quickEdit(long taskId, String label) {
		assertTrue(row(taskId).performLongClick());
		idle();
		// The quick edit popup is found through the application's shadow, as the latest popup
		// window shown.
		android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// The popup's buttons carry their label as tag, so the label given picks the button.
		popup.getContentView().findViewWithTag(label).performClick();
		idle();
	}

	/** A horizontal swipe on a task's row, over the given time. */
	private void swipe(long taskId, int dx, long millis) {
		Rect r = inList(row(taskId));
		long t0 = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), t0, t0);
		// Four steps of a quarter each, the last one the release; with dx -200 over 60 ms the
		// moves are at -50, -100 and -150 at 15, 30 and 45 ms and the release at -200 at 60 ms,
		// about 3300 px/s, while 1000 ms gives about 200 px/s.
		for (int i = 1; i <= 4; i++)
			touch(i < 4 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, r.centerX() + dx * i / 4, r.centerY(), t0, t0 + millis * i / 4);
		idle();
	}

	/** The group position of a list in the All Lists view. */
	private int groupOf(long listId) {
		for (int g = 0; g < list().getExpandableListAdapter().getGroupCount(); g++)
			if (list().getExpandableListAdapter().getGroupId(g) == listId)
				return g;
		return -1;
	}

	/** Taps a list's header in the All Lists view. */
	private void tapHeader(long listId) {
		// The group's packed position is turned into a flat list position, and its view is found
		// among the visible children by subtracting the first visible position.
		int flat = list().getFlatListPosition(android.widget.ExpandableListView.getPackedPositionForGroup(groupOf(listId)));
		// performItemClick on a group's view lets the ExpandableListView expand or collapse that
		// group, with the list id passed as the item id.
		list().performItemClick(list().getChildAt(flat - list().getFirstVisiblePosition()), flat, listId);
		idle();
	}

	private boolean visible(int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	// ---- jobs

	@Test
	public void freshStartWelcomesImportsAccountsAndMakesTheOfflineList() {
		// The device account is added before the first start, so that start imports it and the
		// welcome message lists it.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
				.addAccount(new Account("ann@example.com", "com.google"));
		start();

		Dialog welcome = dialog();
		assertEquals("Welcome to GTO!", title(welcome));
		assertTrue(message(welcome).contains("- ann@example.com"));
		// The welcome dialog can't be cancelled; only its buttons close it.
		assertFalse(shadowOf(welcome).isCancelable());
		// getAccountId gives -1 for an email the app doesn't have, as a later test shows, so at
		// least 0 means the account was imported.
		assertTrue(DBLocalUtils.getAccountId("ann@example.com") >= 0);
		assertEquals("Offline List", DBLocalUtils.getListName(offlineListId()));

		// The negative button of the welcome dialog opens the Accounts dialog, with the imported
		// account already ticked.
		button(welcome, DialogInterface.BUTTON_NEGATIVE);
		AlertDialog accounts = (AlertDialog) dialog();
		assertEquals("Accounts", title(accounts));
		assertEquals(1, accounts.getListView().getCount());
		assertTrue(accounts.getListView().isItemChecked(0));
	}

	@Test
	public void newTaskDialogCreatesWithDateRepeatReminderNotesAndTop() {
		showOfflineLists();
		start();
		showList(offlineListId());
		// A first task made before the others lets the final order check show that each new task
		// goes on top.
		long first = newTask("First");

		click(R.id.NewTaskButton);
		Dialog d = dialog();
		Button date = (Button) d.findViewById(R.id.NewTaskDate);
		type(d, R.id.NewTaskName, "Buy milk");
		date.performClick();
		idle();
		button(dialog(), DialogInterface.BUTTON_NEUTRAL); // Tomorrow
		assertNotEquals("Due Date", date.getText().toString());

		d.findViewById(R.id.NewTaskRepeat).performClick();
		idle();
		Dialog repeat = dialog();
		repeat.findViewById(R.id.RepeatWeekly).performClick();
		button(repeat, DialogInterface.BUTTON_POSITIVE);
		assertEquals("7 days", ((Button) d.findViewById(R.id.NewTaskRepeat)).getText().toString());

		d.findViewById(R.id.NewTaskReminder).performClick();
		idle();
		((TimePickerDialog) dialog()).updateTime(9, 30);
		button(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Util.formatTime(9, 30, true), ((Button) d.findViewById(R.id.NewTaskReminder)).getText().toString());

		d.findViewById(R.id.NewTaskNotes).performClick();
		idle();
		Dialog notes = dialog();
		type(notes, R.id.TaskNotes, "2 litres");
		button(notes, DialogInterface.BUTTON_POSITIVE);

		// Create Another saves the task and clears the name but keeps the dialog open, so the id
		// is read now, before the next task is made.
		d.findViewById(R.id.NewTaskCreateAnother).performClick();
		idle();
		long milk = DBLocalUtils.getMaxTaskId();
		assertEquals("", ((EditText) d.findViewById(R.id.NewTaskName)).getText().toString());
		type(d, R.id.NewTaskName, "Bread");
		d.findViewById(R.id.NewTaskCreate).performClick();
		idle();
		long bread = DBLocalUtils.getMaxTaskId();

		assertEquals("Buy milk", DBLocalUtils.getTaskName(milk));
		// Due dates are stored as Julian days, so Tomorrow is today's Julian day plus one.
		assertEquals(Util.todayJulian() + 1, DBLocalUtils.getTaskDueDate(milk));
		assertEquals(7, DBLocalUtils.getTaskRepeatDays(milk));
		assertEquals("2 litres", DBLocalUtils.getTaskNotes(milk));
		assertTrue(DBLocalUtils.isTaskReminderSet(milk));
		assertFalse(DBLocalUtils.isTaskReminderSet(bread));
		assertEquals("Bread", DBLocalUtils.getTaskName(bread));
		// A task with no date or repeat stores a value of zero or below.
		assertTrue(DBLocalUtils.getTaskDueDate(bread) <= 0);
		assertTrue(DBLocalUtils.getTaskRepeatDays(bread) <= 0);
		assertEquals("", DBLocalUtils.getTaskNotes(bread));
		// "Top" is on by default: each new task goes above the ones before it.
		assertEquals(java.util.Arrays.asList(bread, milk, first), DBLocalUtils.getOrderedTasks(offlineListId()));
		assertNotNull(item(bread));
	}

	@Test
	public void tapSelectsAndShowsNotesAndTheCheckboxCompletes() {
		showOfflineLists();
		start();
		showList(offlineListId());
		click(R.id.NewTaskButton);
		Dialog d = dialog();
		type(d, R.id.NewTaskName, "Water plants");
		d.findViewById(R.id.NewTaskNotes).performClick();
		idle();
		type(dialog(), R.id.TaskNotes, "line one\nline two");
		button(dialog(), DialogInterface.BUTTON_POSITIVE);
		d.findViewById(R.id.NewTaskCreate).performClick();
		idle();
		long t = DBLocalUtils.getMaxTaskId();

		// The task action bar is hidden while no task is selected.
		assertFalse(visible(R.id.TaskActionBar));
		tap(t);
		assertEquals(t, a.getSelectedTask());
		assertTrue(visible(R.id.TaskActionBar));
		TextView expanded = (TextView) row(t).findViewById(R.id.TaskNotesExpandedText);
		assertEquals(View.VISIBLE, expanded.getVisibility());
		assertEquals("line one\nline two", expanded.getText().toString());
		// When the selected row shows the full notes, the short notes line is hidden.
		assertEquals(View.GONE, row(t).findViewById(R.id.TaskNotesText).getVisibility());
		// In the trial the drag handle shows on the selected task only.
		assertEquals(View.VISIBLE, row(t).findViewById(R.id.TaskDragHandle).getVisibility());

		tap(t);
		assertEquals(-1, a.getSelectedTask());
		assertFalse(visible(R.id.TaskActionBar));
		assertEquals(View.GONE, row(t).findViewById(R.id.TaskDragHandle).getVisibility());

		// The checkbox is clicked directly, with the task no longer selected.
		row(t).findViewById(R.id.TaskCompletedCheckbox).performClick();
		idle();
		assertTrue(DBLocalUtils.isTaskCompleted(t));
		assertTrue(((CheckBox) row(t).findViewById(R.id.TaskCompletedCheckbox)).isChecked());
	}

	@Test
	public void completingRepeatsOrDeletesAndTheTrialHasNoSubtaskCollapse() {
		showOfflineLists();
		start();
		showList(offlineListId());
		click(R.id.NewTaskButton);
		Dialog d = dialog();
		type(d, R.id.NewTaskName, "Daily");
		d.findViewById(R.id.NewTaskRepeat).performClick();
		idle();
		dialog().findViewById(R.id.RepeatDaily).performClick();
		button(dialog(), DialogInterface.BUTTON_POSITIVE);
		d.findViewById(R.id.NewTaskCreate).performClick();
		idle();
		long daily = DBLocalUtils.getMaxTaskId();
		// A repeat needs a date: today was set.
		assertEquals(Util.todayJulian(), DBLocalUtils.getTaskDueDate(daily));

		row(daily).findViewById(R.id.TaskCompletedCheckbox).performClick();
		idle();
		// Completing a repeating task leaves it open and moves its date on by one repeat, here one
		// day.
		assertFalse(DBLocalUtils.isTaskCompleted(daily));
		assertEquals(Util.todayJulian() + 1, DBLocalUtils.getTaskDueDate(daily));

		long once = newTask("Once");
		tap(once);
		click(R.id.NewSubtaskButton);
		type(dialog(), R.id.NewTaskName, "Child");
		dialog().findViewById(R.id.NewTaskCreate).performClick();
		idle();
		// The trial hides the collapse control even on a task with a subtask.
		assertEquals(View.GONE, row(once).findViewById(R.id.TaskCollapseExpand).getVisibility());

		// The preference is changed while the screen runs; the screen reads it when a task is
		// completed.
		prefs().edit().putBoolean("pref_delete_completed", true).commit();
		row(once).findViewById(R.id.TaskCompletedCheckbox).performClick();
		idle();
		assertEquals("Confirm Delete", title(dialog()));
		button(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(DBLocalUtils.isTaskDeleted(once));
		// A repeating task is still completed (and moved on), not deleted.
		row(daily).findViewById(R.id.TaskCompletedCheckbox).performClick();
		idle();
		assertTrue(DBLocalUtils.isTaskActive(daily));
		// A second completion moves the date on again, to today plus two.
		assertEquals(Util.todayJulian() + 2, DBLocalUtils.getTaskDueDate(daily));
	}

	@Test
	public void actionBarIndentsUnindentsAddsSubtaskDeletesEditsAndMoves() {
		showOfflineLists();
		// Without this preference the move button isn't offered.
		prefs().edit().putBoolean("pref_show_move_tasks_button", true).commit();
		start();
		showList(offlineListId());
		long a1 = newTask("A");
		long b1 = newTask("B"); // on top: B, A

		tap(a1);
		// Indenting makes the task above, B, the parent of A.
		click(R.id.IndentButton);
		assertEquals(b1, DBLocalUtils.getTaskParentId(a1));
		click(R.id.UnindentButton);
		// A top-level task has a parent id below zero.
		assertTrue(DBLocalUtils.getTaskParentId(a1) < 0);

		click(R.id.NewSubtaskButton);
		Dialog sub = dialog();
		assertEquals("Subtask Name", ((EditText) sub.findViewById(R.id.NewTaskName)).getHint().toString());
		// The list choice is disabled for a subtask, which goes into its parent's list.
		assertFalse(sub.findViewById(R.id.NewTaskList).isEnabled());
		type(sub, R.id.NewTaskName, "A child");
		sub.findViewById(R.id.NewTaskCreate).performClick();
		idle();
		long child = DBLocalUtils.getMaxTaskId();
		assertEquals(a1, DBLocalUtils.getTaskParentId(child));

		click(R.id.EditTaskButton);
		// The Edit button starts TaskEditActivity with the selected task in the taskId extra.
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals(TaskEditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(a1, edit.getLongExtra("taskId", -1));

		// Move mode: "Move here" below B puts A (with its child) under B.
		click(R.id.MoveUpDownButton);
		// listMode 1 while a task is being moved; the status bar names it.
		assertEquals(1, a.listMode);
		assertEquals("Moving \"A\"", text(R.id.StatusDescription));
		assertEquals(View.GONE, item(a1).findViewById(R.id.TaskMoveBarBottom).getVisibility());
		// Just below B is where A is already: no bar there.
		assertEquals(View.GONE, item(b1).findViewById(R.id.TaskMoveBarBottom).getVisibility());
		item(b1).findViewById(R.id.TaskMoveHereButtonTop).performClick();
		idle();
		assertEquals(0, a.listMode);
		assertFalse(visible(R.id.StatusBars));
		assertEquals(java.util.Arrays.asList(a1, child, b1), DBLocalUtils.getOrderedTasks(offlineListId()));
		click(R.id.MoveUpDownButton);
		// In move mode the cancel button exits without moving.
		click(R.id.CancelModeButton); // Exit
		assertEquals(0, a.listMode);
		click(R.id.MoveUpDownButton);
		// Back also leaves move mode, and the task stays selected.
		a.onBackPressed();
		idle();
		assertEquals(0, a.listMode);
		assertEquals(a1, a.getSelectedTask());

		// Delete: No keeps it, "Yes & Don't Ask Again" deletes it and stops asking.
		click(R.id.DeleteTaskButton);
		// The neutral button of the delete confirmation is No, and the negative one is Yes & Don't
		// Ask Again.
		button(dialog(), DialogInterface.BUTTON_NEUTRAL);
		assertTrue(DBLocalUtils.isTaskActive(a1));
		click(R.id.DeleteTaskButton);
		button(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(DBLocalUtils.isTaskDeleted(a1));
		assertEquals(-1, a.getSelectedTask());
		tap(b1);
		click(R.id.DeleteTaskButton);
		assertTrue(DBLocalUtils.isTaskDeleted(b1));
		// The child of a deleted task stays in the list.
		assertTrue(DBLocalUtils.isTaskActive(child));
	}

	@Test
	public void dragTheSelectedTasksHandleAndDropItBelowAnother() {
		showOfflineLists();
		start();
		showList(offlineListId());
		long c1 = newTask("C");
		long b1 = newTask("B");
		long a1 = newTask("A"); // A, B, C
		tap(a1);
		drag(a1, c1, false); // the lower half of C's row

		// A is moved after C, the target it was dropped below.
		assertEquals(java.util.Arrays.asList(b1, c1, a1), DBLocalUtils.getOrderedTasks(offlineListId()));
		// The selection stays on the moved task after the drop.
		assertEquals(a1, a.getSelectedTask());
		// The drop indicator is hidden again once the drag ends.
		assertEquals(View.GONE, item(c1).findViewById(R.id.TaskDropIndicatorBottom).getVisibility());
	}

	@Test
	public void cancelDropsTheDraftsRepeatAndReminderAndPickedDatesShowOnTheButton() {
		showOfflineLists();
		start();
		showList(offlineListId());
		click(R.id.NewTaskButton);
		Dialog d = dialog();
		d.findViewById(R.id.NewTaskRepeat).performClick();
		idle();
		dialog().findViewById(R.id.RepeatDaily).performClick();
		button(dialog(), DialogInterface.BUTTON_POSITIVE);
		d.findViewById(R.id.NewTaskReminder).performClick();
		idle();
		// The reminder's time picker is accepted with its preset time, only to give the draft a
		// reminder.
		button(dialog(), DialogInterface.BUTTON_POSITIVE);
		// Cancel throws away the draft, so the next new task is made from an empty dialog.
		d.findViewById(R.id.NewTaskCancel).performClick();
		idle();

		long t = newTask("Plain");
		assertTrue(DBLocalUtils.getTaskRepeatDays(t) <= 0);
		assertFalse(DBLocalUtils.isTaskReminderSet(t));
		assertTrue(DBLocalUtils.getTaskDueDate(t) <= 0);

		// "1 Week" shows its date on the Date button, as a date from the picker does.
		click(R.id.NewTaskButton);
		Button date = (Button) dialog().findViewById(R.id.NewTaskDate);
		date.performClick();
		idle();
		// The negative button of the date dialog is 1 Week; the expected label is today plus seven
		// days formatted as the screen does.
		button(dialog(), DialogInterface.BUTTON_NEGATIVE);
		android.text.format.Time week = new android.text.format.Time();
		week.setJulianDay(Util.todayJulian() + 7);
		assertEquals(Util.formatDate(week, false, true, false), date.getText().toString());
	}

	@Test
	public void backOnTheNewTaskDialogDropsTheDraftAsCancelDoes() {
		showOfflineLists();
		start();
		showList(offlineListId());
		click(R.id.NewTaskButton);
		Dialog d = dialog();
		d.findViewById(R.id.NewTaskDate).performClick();
		idle();
		button(dialog(), DialogInterface.BUTTON_NEUTRAL); // Tomorrow
		d.findViewById(R.id.NewTaskNotes).performClick();
		idle();
		type(dialog(), R.id.TaskNotes, "draft");
		button(dialog(), DialogInterface.BUTTON_POSITIVE);
		// Back on the dialog itself, with a date and notes in the draft.
		d.onBackPressed();
		idle();

		long t = newTask("Plain");
		assertTrue(DBLocalUtils.getTaskDueDate(t) <= 0);
		assertEquals("", DBLocalUtils.getTaskNotes(t));
	}

	@Test
	public void noInTheDeleteConfirmationShowsTheTaskUntickedAgain() {
		showOfflineLists();
		prefs().edit().putBoolean("pref_delete_completed", true).commit();
		start();
		showList(offlineListId());
		long t = newTask("Keep me");
		row(t).findViewById(R.id.TaskCompletedCheckbox).performClick();
		idle();
		// The neutral button of the delete confirmation is No; the task stays open and its
		// checkbox is shown unticked again.
		button(dialog(), DialogInterface.BUTTON_NEUTRAL); // No
		assertTrue(DBLocalUtils.isTaskActive(t));
		assertFalse(((CheckBox) row(t).findViewById(R.id.TaskCompletedCheckbox)).isChecked());
	}

	@Test
	public void newTaskDialogOpensForSendInsertAndTheNewTaskExtra() {
		showOfflineLists();
		// A shared text opens the new task dialog with the subject as the name; the text becomes
		// the notes and the task goes into the offline list.
		start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_SUBJECT, "Call Bob")
				.putExtra(Intent.EXTRA_TEXT, "about the roof").setType("text/plain"));
		Dialog d = dialog();
		assertEquals("Call Bob", ((EditText) d.findViewById(R.id.NewTaskName)).getText().toString());
		d.findViewById(R.id.NewTaskCreate).performClick();
		idle();
		long t = DBLocalUtils.getMaxTaskId();
		assertEquals("Call Bob", DBLocalUtils.getTaskName(t));
		assertEquals("about the roof", DBLocalUtils.getTaskNotes(t));
		assertEquals(offlineListId(), DBLocalUtils.getTaskListId(t));

		// Each start() replaces controller, so the previous screen is destroyed here; leave() only
		// destroys the last one.
		controller.pause().stop().destroy();
		// An insert into the tasks content URI also opens an empty new task dialog.
		start(new Intent(Intent.ACTION_INSERT, android.net.Uri.parse("content://com.galsanor.tasks_trial.taskprovider/tasks")));
		assertNotNull(dialog().findViewById(R.id.NewTaskCreate));
		assertEquals("", ((EditText) dialog().findViewById(R.id.NewTaskName)).getText().toString());

		controller.pause().stop().destroy();
		// As does the newTask extra on an ordinary start of the screen.
		start(new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class).putExtra("newTask", true));
		assertNotNull(dialog().findViewById(R.id.NewTaskCreate));
	}

	@Test
	public void buttonsSwipesAndTheChooserSwitchListsAndAllListsCollapse() {
		showOfflineLists();
		prefs().edit().putBoolean("pref_list_nav_buttons", true).commit();
		start();
		long offline = offlineListId();
		// All Lists shows each list as a group that can be collapsed (mode 3).
		assertEquals(3, a.listMode);
		assertEquals("All Lists", text(R.id.ListSelectButton));
		long work = newList("Work");
		assertEquals(work, a.getDisplayListId());
		// A single list is shown in mode 0, with no groups.
		assertEquals(0, a.listMode);
		long report = newTask("Report");

		click(R.id.NextListButton); // lists: All Lists, Offline List, Work
		// From Work, the last list, Next goes back to All Lists (id -1); Prev from All Lists goes
		// to Work.
		assertEquals(-1, a.getDisplayListId());
		click(R.id.NextListButton);
		assertEquals(offline, a.getDisplayListId());
		assertEquals("Offline List", text(R.id.ListSelectButton));
		click(R.id.PrevListButton);
		assertEquals(-1, a.getDisplayListId());
		click(R.id.PrevListButton);
		assertEquals(work, a.getDisplayListId());

		// A quick swipe to the left on a row brings the next list; a slow one does nothing.
		swipe(report, -200, 1000);
		assertEquals(work, a.getDisplayListId());
		// The same distance in 60 ms is fast enough, so the swipe left brings the next list, All
		// Lists after Work.
		swipe(report, -200, 60);
		assertEquals(-1, a.getDisplayListId());
		showList(work);
		// A swipe to the right brings the previous list, from Work the Offline List.
		swipe(report, 200, 60);
		assertEquals(offline, a.getDisplayListId());

		// All Lists: a tap on a list's header opens or closes it, and that is kept.
		showList(-1);
		assertEquals(3, a.listMode);
		// The newly made list starts collapsed in All Lists.
		assertFalse(list().isGroupExpanded(groupOf(work)));
		tapHeader(work);
		assertTrue(list().isGroupExpanded(groupOf(work)));
		// The expanded state is stored with the list in the database.
		assertTrue(DBLocalUtils.getListExpanded(work));
		assertNotNull(item(report));
		tapHeader(offline);
		// A stop and restart keeps each list open or closed as it was left.
		controller.pause().stop();
		controller.start().resume();
		idle();
		assertTrue(list().isGroupExpanded(groupOf(work)));
		assertFalse(list().isGroupExpanded(groupOf(offline)));
	}

	@Test
	public void sortDialogOffersTheSimpleChoicesForThisListOrAll() {
		showOfflineLists();
		start();
		long offline = offlineListId();
		long work = newList("Work");
		click(R.id.SortOrderButton);
		Dialog d = dialog();
		android.view.ViewGroup simple = (android.view.ViewGroup) d.findViewById(R.id.SortChoicesSimple);
		assertEquals(View.VISIBLE, simple.getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.SortChoicesComplex).getVisibility());
		// The trial hides the multi-level sort; "Match GTO Order" is for widgets only.
		assertEquals(View.INVISIBLE, d.findViewById(R.id.DialogSortComplex).getVisibility());
		// The simple view offers nine sort choices; the B radio of a row marks the current one.
		assertEquals(9, simple.getChildCount());
		assertEquals("Custom Order", ((TextView) simple.getChildAt(0).findViewById(R.id.SortChoiceName)).getText().toString());
		assertTrue(((RadioButton) simple.getChildAt(0).findViewById(R.id.SortChoiceSelectB)).isChecked());

		// Choosing a sort closes the dialog and sets both sort values of the shown list only; the
		// other list keeps custom order, 0.
		simple.getChildAt(1).performClick(); // Due Date Asc
		idle();
		assertFalse(d.isShowing());
		assertEquals(1, UserPrefs.getSortOrderA(work));
		assertEquals(1, UserPrefs.getSortOrderB(work));
		assertEquals(0, UserPrefs.getSortOrderA(offline));
		assertEquals("Due Date Asc", text(R.id.SortOrderButton));

		click(R.id.SortOrderButton);
		d = dialog();
		simple = (android.view.ViewGroup) d.findViewById(R.id.SortChoicesSimple);
		assertTrue(((RadioButton) simple.getChildAt(1).findViewById(R.id.SortChoiceSelectB)).isChecked());
		// With Apply To All ticked, the choice is set on every list.
		d.findViewById(R.id.SortApplyAll).performClick();
		simple.getChildAt(5).performClick(); // Alphabetical Asc
		idle();
		assertEquals(5, UserPrefs.getSortOrderA(offline));
		assertEquals(5, UserPrefs.getSortOrderA(work));

		// Indenting needs custom order: dialog 24 offers to switch to it.
		long t = newTask("T");
		tap(t);
		click(R.id.IndentButton);
		assertEquals("Needs Custom Order", title(dialog()));
		button(dialog(), DialogInterface.BUTTON_POSITIVE);
		// Accepting the offer switches the list back to custom order, 0.
		assertEquals(0, UserPrefs.getSortOrderA(work));
		assertEquals("Custom Order", text(R.id.SortOrderButton));

		// Time Created Asc (sort id 7) shows the older task first.
		long u = newTask("U");
		click(R.id.SortOrderButton);
		((android.view.ViewGroup) dialog().findViewById(R.id.SortChoicesSimple)).getChildAt(7).performClick();
		idle();
		assertEquals(7, UserPrefs.getSortOrderA(work));
		// The earlier task is drawn higher in the list.
		assertTrue(inList(item(t)).top < inList(item(u)).top);
	}

	@Test
	public void syncStatusShowsInTheTitleAndSyncMessagesAsDialogs() throws Exception {
		prefs().edit().putBoolean("pref_show_sync_time", true).putBoolean("pref_show_sync_errors", true).commit();
		start();
		controller.pause().stop().destroy();
		start(); // later starts sync every account
		drainSync();
		// With the sync time preference on, the title shows the list and the time since the last
		// sync.
		assertEquals("All Lists - Synced 0 mins ago", a.getTitle().toString());

		// An account ticked on in Edit Accounts is synced; the device gives no access to it.
		AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
		Account ann = new Account("ann@example.com", "com.google");
		// The authenticator is registered first, so the device reports the account of that type.
		shadowOf(am).addAuthenticator("com.google");
		shadowOf(am).addAccount(ann);
		shadowOf(a).clickMenuItem(R.id.menuEditAccounts);
		idle();
		// Ticking an account the app doesn't have yet adds it and syncs it; the sync fails because
		// the device grants no access, and the error shows in the title and a dialog.
		shadowOf(((AlertDialog) dialog()).getListView()).performItemClick(0);
		drainSync();
		assertTrue(DBLocalUtils.getAccountId("ann@example.com") >= 0);
		assertEquals("All Lists - Error: No access to ann@example.com", a.getTitle().toString());
		Dialog error = dialog();
		assertEquals("Sync Error", title(error));
		assertTrue(message(error).contains("No access to ann@example.com"));
		// The negative button of the error dialog turns off showing sync errors.
		button(error, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(UserPrefs.getShowSyncErrors());
		controller.pause().stop().destroy();

		// ann is gone from the device but not from the app.
		am.removeAccountExplicitly(ann);
		// The next start finds an app account the device no longer has and warns with its email.
		start();
		drainSync();
		assertEquals("Non-System Account", title(dialog()));
		assertTrue(message(dialog()).contains("'ann@example.com'"));
	}

	@Test
	public void editListsRenamesMovesToAnotherAccountDeletesAndClearsCompleted() {
		AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
		shadowOf(am).addAuthenticator("com.google");
		shadowOf(am).addAccount(new Account("ann@example.com", "com.google"));
		showOfflineLists();
		start();
		long ann = DBLocalUtils.getAccountId("ann@example.com");
		long offline = offlineListId();
		long work = newList("Work");
		long done = newTask("Done");
		long open = newTask("Open");
		row(done).findViewById(R.id.TaskCompletedCheckbox).performClick();
		idle();

		// Clear completed in this list (31), after a Cancel.
		shadowOf(a).clickMenuItem(R.id.menuClearCompleted);
		idle();
		// The message names the shown list; from All Lists it speaks of every list instead.
		assertTrue(message(dialog()).contains("for this list"));
		button(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(DBLocalUtils.isTaskActive(done));
		shadowOf(a).clickMenuItem(R.id.menuClearCompleted);
		idle();
		button(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(DBLocalUtils.isTaskDeleted(done));
		assertTrue(DBLocalUtils.isTaskActive(open));

		// Edit lists (6): rename with Back, move to ann's account with Save.
		editList(work);
		// listMode 2 while a list is edited; the list action bar is hidden and the delete button
		// shown.
		assertEquals(2, a.listMode);
		assertEquals("Editing \"Work\"", text(R.id.StatusDescription));
		assertFalse(visible(R.id.ListActionBar));
		assertTrue(visible(R.id.DeleteListButton));
		((EditText) a.findViewById(R.id.EditListName)).setText("Projects");
		// Back leaves edit mode and keeps the new name.
		a.onBackPressed();
		idle();
		assertEquals(0, a.listMode);
		assertEquals("Projects", DBLocalUtils.getListName(work));
		tap(open);
		click(R.id.NewSubtaskButton);
		type(dialog(), R.id.NewTaskName, "Open child");
		dialog().findViewById(R.id.NewTaskCreate).performClick();
		idle();
		editList(work);
		android.widget.Spinner accounts = (android.widget.Spinner) a.findViewById(R.id.EditListAccountSpinner);
		for (int i = 0; i < accounts.getCount(); i++)
			if (accounts.getItemIdAtPosition(i) == ann)
				accounts.setSelection(i);
		// In edit mode the cancel button saves; choosing another account moves the list to it as a
		// new list, which is then shown.
		click(R.id.CancelModeButton); // Save
		long moved = a.getDisplayListId();
		// Waits, polling every 20 ms and with no limit, until the old list is no longer active;
		// only then are the moved tasks checked.
		while (DBLocalUtils.isListActive(work))
			SystemClock.sleep(20);
		idle();
		// The subtask moves with its parent and stays under it.
		long movedChild = DBLocalUtils.getMaxTaskId();
		assertEquals(moved, DBLocalUtils.getTaskListId(movedChild));
		assertEquals("Open", DBLocalUtils.getTaskName(DBLocalUtils.getTaskParentId(movedChild)));
		assertEquals(moved, DBLocalUtils.getTaskListId(DBLocalUtils.getTaskParentId(movedChild)));
		assertEquals(ann, DBLocalUtils.getListAccountId(moved));
		assertEquals("Projects", DBLocalUtils.getListName(moved));
		assertEquals("Projects", text(R.id.ListSelectButton));

		// Delete (30), and the offline account's last list can't go (32).
		editList(moved);
		click(R.id.DeleteListButton);
		button(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(DBLocalUtils.isListActive(moved));
		// After a delete the screen shows All Lists.
		assertEquals(-1, a.getDisplayListId());
		editList(offline);
		click(R.id.DeleteListButton);
		button(dialog(), DialogInterface.BUTTON_POSITIVE);
		// The offline account's last list is refused and stays active.
		assertEquals("Cannot Delete", title(dialog()));
		assertTrue(DBLocalUtils.isListActive(offline));

		// Clear completed in every list (21) from All Lists.
		click(R.id.CancelModeButton);
		showList(-1);
		shadowOf(a).clickMenuItem(R.id.menuClearCompleted);
		idle();
		assertTrue(message(dialog()).contains("in every list"));
	}

	@Test
	public void accountsDialogTicksDeviceAccountsOnAndOff() {
		AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
		shadowOf(am).addAuthenticator("com.google");
		shadowOf(am).addAccount(new Account("ann@example.com", "com.google"));
		start();
		long ann = DBLocalUtils.getAccountId("ann@example.com");
		// This account is added only after the start, so the app doesn't have it and the dialog
		// lists it unticked.
		shadowOf(am).addAccount(new Account("bob@example.com", "com.google"));
		shadowOf(a).clickMenuItem(R.id.menuEditAccounts);
		idle();
		AlertDialog d = (AlertDialog) dialog();
		assertEquals("ann@example.com", d.getListView().getItemAtPosition(0));
		assertTrue(d.getListView().isItemChecked(0));
		assertFalse(d.getListView().isItemChecked(1));

		// Ticking it adds the account at once, with no confirmation.
		shadowOf(d.getListView()).performItemClick(1);
		assertTrue(DBLocalUtils.isAccountActive(DBLocalUtils.getAccountId("bob@example.com")));

		// Unticking asks first; after Yes the account's email is unknown to the app and the
		// account is inactive.
		shadowOf(d.getListView()).performItemClick(0);
		idle();
		Dialog confirm = dialog();
		assertTrue(message(confirm).contains("'ann@example.com'"));
		button(confirm, DialogInterface.BUTTON_POSITIVE);
		assertEquals(-1, DBLocalUtils.getAccountId("ann@example.com"));
		assertFalse(DBLocalUtils.isAccountActive(ann));
	}

	@Test
	public void removingTheAccountOfTheShownListFallsBackToAllLists() {
		AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
		shadowOf(am).addAuthenticator("com.google");
		shadowOf(am).addAccount(new Account("ann@example.com", "com.google"));
		start();
		// The list is added straight to the database under the device account, then chosen.
		showList(DBLocalUtils.addList("Work", DBLocalUtils.getAccountId("ann@example.com")));
		shadowOf(a).clickMenuItem(R.id.menuEditAccounts);
		idle();
		shadowOf(((AlertDialog) dialog()).getListView()).performItemClick(0);
		idle();
		button(dialog(), DialogInterface.BUTTON_POSITIVE);
		// With the shown list's account removed, the screen falls back to All Lists.
		assertEquals(-1, a.getDisplayListId());
		assertEquals("All Lists", text(R.id.ListSelectButton));
	}

	@Test
	public void longPressOpensTheQuickEditPopupWhoseButtonsEditTheTask() {
		showOfflineLists();
		start();
		showList(offlineListId());
		long t = newTask("Old name");

		// The Name button opens a dialog whose view is the name field itself.
		quickEdit(t, "Name");
		((EditText) shadowOf((AlertDialog) dialog()).getView()).setText("New name");
		button(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("New name", DBLocalUtils.getTaskName(t));

		quickEdit(t, "Due Date");
		button(dialog(), DialogInterface.BUTTON_NEUTRAL); // Tomorrow
		assertEquals(Util.todayJulian() + 1, DBLocalUtils.getTaskDueDate(t));

		quickEdit(t, "Repeat");
		dialog().findViewById(R.id.RepeatMonthly).performClick();
		button(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(5301, DBLocalUtils.getTaskRepeatDays(t));

		quickEdit(t, "Reminder");
		((TimePickerDialog) dialog()).updateTime(8, 15);
		button(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(DBLocalUtils.isTaskReminderSet(t));

		quickEdit(t, "Notes");
		type(dialog(), R.id.TaskNotes, "quick note");
		button(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("quick note", DBLocalUtils.getTaskNotes(t));

		long other = newTask("Other");
		quickEdit(other, "Complete");
		// Complete also selects the task and closes the popup.
		assertEquals(other, a.getSelectedTask());
		assertTrue(DBLocalUtils.isTaskCompleted(other));
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
	}

	@Test
	public void menuItemsAndTheTrialDropsCollapseAndExpand() {
		showOfflineLists();
		start();
		showList(offlineListId());
		newTask("Milk");
		long done = newTask("Paid");
		row(done).findViewById(R.id.TaskCompletedCheckbox).performClick();
		idle();
		// The options menu is built by calling the activity's callbacks on a RoboMenu directly, so
		// the items can be checked without opening the menu.
		org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		// The trial leaves out Collapse All and Expand All, leaving ten items.
		assertNull(menu.findItem(R.id.menuCollapseAll));
		assertNull(menu.findItem(R.id.menuExpandAll));
		assertEquals(10, menu.size());

		Intent email = menu(R.id.menuEmail);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("Offline List", email.getStringExtra(Intent.EXTRA_SUBJECT));
		// The mailed text starts with the list name and a line of dashes, and leaves out completed
		// tasks.
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Offline List\n--------\nMilk\n"));
		assertFalse(email.getStringExtra(Intent.EXTRA_TEXT).contains("Paid"));
		assertEquals("http://help.example", menu(R.id.menuHelp).getDataString());
		assertEquals(DebuggerActivity.class.getName(), menu(R.id.menuDebugger).getComponent().getClassName());
		assertEquals(PrefsActivity.class.getName(), menu(R.id.menuPreferences).getComponent().getClassName());

		// About opens a dialog rather than an activity; its positive button leads to Update
		// Details and its negative one to the EULA.
		assertNull(menu(R.id.menuAbout));
		assertEquals("About", title(dialog()));
		button(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Update Details", title(dialog()));
		menu(R.id.menuAbout);
		button(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("EULA", title(dialog()));
		assertTrue(message(dialog()).length() > 100);
	}

	@Test
	public void trialReminderOnTheFirstStartOfEachNewThreeDayPeriod() {
		start();
		controller.pause().stop().destroy();
		assertEquals(0, trialDialogs());
		// The period index is the Julian day divided by 3; storing the index before today's makes
		// this start the first of a new period, as with a Julian day of 2460000, period 820000,
		// stored 819999.
		prefs().edit().putInt("lastChunk", Util.todayJulian() / 3 - 1).commit();
		start();
		// The first start of the install showed none; this one shows one.
		assertEquals(1, trialDialogs());
		assertTrue(a.getTitle().toString().endsWith(" - GTO Lite"));
		button(dialog(), DialogInterface.BUTTON_POSITIVE); // View Market
		assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
		controller.pause().stop().destroy();
		start();
		// A third start in the same period shows no new one, so the count stays at 1.
		assertEquals(1, trialDialogs());
	}

	@Test
	public void backDeselectsThenLeavesAndLeavingSavesPreferencesForARestore() throws Exception {
		// Mounted storage lets leaving the screen write the preference backup.
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		showOfflineLists();
		prefs().edit().putBoolean("pref_list_nav_buttons", true).commit();
		start();
		showList(offlineListId());
		long t = newTask("T");
		tap(t);
		// The first Back only clears the selection; the second finishes the screen.
		a.onBackPressed();
		assertEquals(-1, a.getSelectedTask());
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
		controller.pause().stop();
		// Stopping the screen starts WidgetService; the regex strips the package from the class
		// name.
		assertEquals("WidgetService", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getShortClassName().replaceAll(".*\\.", ""));
		assertTrue(LocalPrefsBackup.prefSaveFileExists());
		leave();

		// A new install, with the card not readable at first: Preferences offers the saved ones.
		prefs().edit().clear().putBoolean("pref_offline_list", true).putBoolean("pref_back_deselects", false).commit();
		RuntimeEnvironment.getApplication().deleteDatabase("TINJA_TASKS");
		// The storage is unreadable during start-up and readable again afterwards, so the restore
		// offer comes from the Preferences menu item.
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_REMOVED);
		start();
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// The item opens the restore dialog instead of an activity; accepting it starts
		// PrefsActivity with the saved values back in place.
		assertNull(menu(R.id.menuPreferences));
		assertEquals("Restore Preferences", title(dialog()));
		button(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(PrefsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(UserPrefs.getListNavButtons());

		// With back-deselects off, Back leaves at once.
		showList(offlineListId());
		tap(newTask("U"));
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void flingThresholdFollowsTheSwipeSensitivity() {
		showOfflineLists();
		start();
		long work = newList("Work");
		long t = newTask("T");
		// About 1700 px/s: under sensitivity 1's 2400 px/s.
		prefs().edit().putString("pref_swipe_sensitivity", "1").commit();
		// 200 px in 120 ms is about 1700 px/s, so nothing changes at sensitivity 1.
		swipe(t, -200, 120);
		assertEquals(work, a.getDisplayListId());
		prefs().edit().putString("pref_swipe_sensitivity", "3").commit();
		// Mostly vertical: no list change.
		Rect r = inList(row(t));
		// This gesture moves 60 px sideways but 118 px down in 40 ms, so it counts as vertical.
		long t0 = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, r.centerX(), r.top + 2, t0, t0);
		touch(MotionEvent.ACTION_MOVE, r.centerX() - 30, r.top + 60, t0, t0 + 20);
		touch(MotionEvent.ACTION_UP, r.centerX() - 60, r.top + 120, t0, t0 + 40);
		assertEquals(work, a.getDisplayListId());
		// Over sensitivity 3's 800 px/s: the next list (All Lists).
		swipe(t, -200, 120);
		// The same 120 ms swipe passes at sensitivity 3 and brings All Lists.
		assertEquals(-1, a.getDisplayListId());
		// No list change while a list is edited.
		editList(work);
		// Even a fast swipe changes nothing in edit mode.
		swipe(t, -200, 60);
		assertEquals(work, a.getDisplayListId());
	}

	@Test
	public void dropAboveOnTheUpperHalfAndNeverOnItselfOrItsSubtasks() {
		showOfflineLists();
		start();
		showList(offlineListId());
		long c1 = newTask("C");
		long b1 = newTask("B");
		long a1 = newTask("A"); // A, B, C
		tap(b1);
		click(R.id.NewSubtaskButton);
		type(dialog(), R.id.NewTaskName, "B1");
		dialog().findViewById(R.id.NewTaskCreate).performClick();
		idle();
		long b2 = DBLocalUtils.getMaxTaskId(); // A, B, B1, C
		assertEquals(b1, DBLocalUtils.getTaskParentId(b2));

		// B onto its own subtask, then onto itself: nothing shows, nothing moves.
		drag(b1, b2, false);
		drag(b1, b1, true);
		assertEquals(java.util.Arrays.asList(a1, b1, b2, c1), DBLocalUtils.getOrderedTasks(offlineListId()));
		// Upper half of A: B (with B1) goes above A.
		drag(b1, a1, true);
		assertEquals(java.util.Arrays.asList(b1, b2, a1, c1), DBLocalUtils.getOrderedTasks(offlineListId()));
		assertEquals(b1, DBLocalUtils.getTaskParentId(b2));

		// Only custom order allows dragging: dialog 24 instead.
		click(R.id.SortOrderButton);
		((android.view.ViewGroup) dialog().findViewById(R.id.SortChoicesSimple)).getChildAt(5).performClick();
		// Alphabetical order, choice 5, is not custom order.
		idle();
		Rect handle = inList(row(b1).findViewById(R.id.TaskDragHandle));
		long t0 = SystemClock.uptimeMillis();
		// A press on the handle starts no drag and shows the dialog offering custom order instead.
		touch(MotionEvent.ACTION_DOWN, handle.centerX(), handle.centerY(), t0, t0);
		assertFalse(DnDListView.dragInProgress);
		assertEquals("Needs Custom Order", title(dialog()));
	}

	@Test
	public void listModeFollowsTheListShownItsSortAndTheCollapseChoice() {
		showOfflineLists();
		start();
		assertEquals(3, a.listMode); // All Lists in custom order: collapsible lists
		click(R.id.SortOrderButton);
		((android.view.ViewGroup) dialog().findViewById(R.id.SortChoicesSimple)).getChildAt(1).performClick();
		// Due Date Asc is not custom order, so All Lists is shown in mode 0.
		idle();
		assertEquals(0, a.listMode);
		// With collapse set to always, a single list is still mode 0 while All Lists is mode 3
		// even in this sort.
		prefs().edit().putString("pref_list_collapse_choice", "2").commit(); // always
		showList(offlineListId());
		assertEquals(0, a.listMode);
		showList(-1);
		assertEquals(3, a.listMode);
		// With collapse set to never, All Lists is mode 0.
		prefs().edit().putString("pref_list_collapse_choice", "0").commit(); // never
		showList(offlineListId());
		showList(-1);
		assertEquals(0, a.listMode);

		// Edit mode does not survive the screen going away and back.
		editList(offlineListId());
		// A restart drops edit mode back to 0 and shows the list action bar again.
		assertEquals(2, a.listMode);
		controller.pause().stop();
		controller.start().resume();
		idle();
		assertEquals(0, a.listMode);
		assertFalse(visible(R.id.StatusBars));
		assertTrue(visible(R.id.ListActionBar));
	}

	@Test
	public void oneSelectionKeptOverRestartsClearedOnListChangesButNotWhileMoving() {
		showOfflineLists();
		prefs().edit().putBoolean("pref_list_nav_buttons", true).putBoolean("pref_show_move_tasks_button", true).commit();
		start();
		long offline = offlineListId();
		showList(offline);
		long x = newTask("X");
		long y = newTask("Y");
		tap(x);
		// Only one task is selected at a time: tapping Y clears X, whose row is drawn transparent
		// again.
		tap(y);
		assertEquals(y, a.getSelectedTask());
		assertEquals(android.graphics.Color.TRANSPARENT, ((android.graphics.drawable.ColorDrawable) row(x).getBackground()).getColor());
		assertNotEquals(android.graphics.Color.TRANSPARENT, ((android.graphics.drawable.ColorDrawable) row(y).getBackground()).getColor());

		// The selection and the action bar survive a stop and restart.
		controller.pause().stop();
		controller.start().resume();
		idle();
		assertEquals(y, a.getSelectedTask());
		assertTrue(visible(R.id.TaskActionBar));

		// While moving, a list change keeps the selection, and the cancel button brings back the
		// list the move started in.
		click(R.id.MoveUpDownButton);
		click(R.id.NextListButton);
		assertEquals(y, a.getSelectedTask());
		click(R.id.CancelModeButton);
		assertEquals(offline, a.getDisplayListId());
		assertEquals(y, a.getSelectedTask());

		// Outside move mode, a list change clears the selection and hides the action bar.
		click(R.id.PrevListButton);
		assertEquals(-1, a.getSelectedTask());
		assertFalse(visible(R.id.TaskActionBar));
	}
}
