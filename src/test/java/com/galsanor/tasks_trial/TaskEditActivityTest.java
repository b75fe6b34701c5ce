/*
 * Robolectric tests of TaskEditActivity. Each test builds tasks with EditTestSupport helpers
 * (start returns the list used, plus task, today, localMillis and pref). It opens the editor with
 * a taskId extra or with a search or view intent. It then taps fields and dialog buttons and
 * checks the result through DBLocalUtils, the shadow AlarmManager and the intents that were
 * started. The click and press helpers idle the main looper, so dialogs and posted work finish
 * before each assertion.
 */
package com.galsanor.tasks_trial;

import static com.galsanor.tasks_trial.EditTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galsanor.tasks_trial.db.DBHolder;
import com.galsanor.tasks_trial.db.DBLocalUtils;
import com.galsanor.tasks_trial.db.DBQueries;
import com.galsanor.tasks_trial.db.TaskProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTimePickerDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaskEditActivityTest {
	private Application app;
	private long listId;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// start prepares the support state and returns the list id that tasks are added to.
		// tearDown's stop undoes it after each test.
		listId = start(app);
	}

	@After
	public void tearDown() throws Exception {
		stop();
	}

	private ActivityController<TaskEditActivity> open(Intent intent) {
		// setup() takes the editor through create, start and resume, so its views are filled from
		// the database.
		return Robolectric.buildActivity(TaskEditActivity.class, intent).setup();
	}

	private ActivityController<TaskEditActivity> open(long taskId) {
		return open(new Intent(app, TaskEditActivity.class).putExtra("taskId", taskId));
	}

	private static String text(TaskEditActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * This returns the latest dialog seen by Robolectric, which is the one the click opened if it
	 * opened any.
	 */
	private static AlertDialog click(TaskEditActivity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int taskInt(long id, String column) {
		// The detail query is read from its first row, and the cursor is closed before the int is
		// returned.
		Cursor c = DBQueries.getTaskDetailQuery(id);
		c.moveToFirst();
		int v = c.getInt(c.getColumnIndex(column));
		c.close();
		return v;
	}

	@Test
	public void opensTaskAndSavesEditsWhenLeaving() {
		long id = task("Buy milk", listId);
		DBLocalUtils.setNotes(id, "two litres");
		// Three days ahead, with a reminder and a 7-day repeat, the task shows every field as set,
		// and the checkbox reads "Repeat Now".
		DBLocalUtils.setTaskDueDate(id, today() + 3);
		DBLocalUtils.setTaskReminder(id, 9, 5);
		DBLocalUtils.setTaskRepeat(id, 7, false);
		final boolean[] changed = {false};
		// The observer watches descendants of the provider URI too, so any change notified under
		// it sets the flag.
		app.getContentResolver().registerContentObserver(TaskProvider.CONTENT_URI, true,
				new ContentObserver(null) { public void onChange(boolean self) { changed[0] = true; } });

		ActivityController<TaskEditActivity> c = open(id);
		TaskEditActivity a = c.get();
		assertEquals("Buy milk", text(a, R.id.DetailTaskName));
		assertEquals("two litres", text(a, R.id.DetailNotesEditText));
		assertNotEquals("Due Date", text(a, R.id.DetailTargetDate));
		assertEquals(Util.formatTime(9, 5, true), text(a, R.id.DetailReminder));
		assertEquals("Every 7 days", text(a, R.id.DetailRepeat));
		CheckBox done = a.findViewById(R.id.DetailCompleteCheckbox);
		assertFalse(done.isChecked());
		assertEquals("Repeat Now", done.getText().toString());
		assertEquals(listId, ((Spinner) a.findViewById(R.id.DetailTaskListSpinner)).getSelectedItemId());
		assertEquals(View.VISIBLE, a.findViewById(R.id.Ad_Image).getVisibility()); // trial build

		((EditText) a.findViewById(R.id.DetailTaskName)).setText("Buy oat milk");
		((EditText) a.findViewById(R.id.DetailNotesEditText)).setText("one litre");
		// Pause and stop save the edited fields, and idle lets the provider notification run.
		c.pause().stop();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Buy oat milk", DBLocalUtils.getTaskName(id));
		assertEquals("one litre", DBLocalUtils.getTaskNotes(id));
		assertTrue("leaving notifies the task provider's observers", changed[0]);
	}

	@Test
	public void dueDatePickerTomorrowWeekChosenDateAndDelete() {
		pref(app, "pref_calendar_picker", true);
		// The preference is stored as true, but the getter still reports false in this build, so
		// the plain date picker is used.
		assertFalse("the month grid is a full-version setting", UserPrefs.getCalendarPicker());
		long id = task("Pay rent", listId);
		// The reminder and repeat are set so the date delete below can be seen to clear them too.
		DBLocalUtils.setTaskReminder(id, 8, 0);
		DBLocalUtils.setTaskRepeat(id, 30, false);
		TaskEditActivity a = open(id).get();

		AlertDialog d = click(a, R.id.DetailTargetDateOverlay);
		assertTrue(d instanceof DatePickerDialog);
		press(d, AlertDialog.BUTTON_NEUTRAL); // Tomorrow
		assertEquals(today() + 1, DBLocalUtils.getTaskDueDate(id));
		press(click(a, R.id.DetailTargetDateOverlay), AlertDialog.BUTTON_NEGATIVE); // 1 Week
		assertEquals(today() + 7, DBLocalUtils.getTaskDueDate(id));

		// A day chosen in the picker is stored as that local day, whatever the zone.
		DatePickerDialog picker = (DatePickerDialog) click(a, R.id.DetailTargetDateOverlay);
		// DatePicker months are zero-based, so 0 means January.
		picker.updateDate(2031, 0, 31);
		press(picker, AlertDialog.BUTTON_POSITIVE);
		assertEquals(2462898, DBLocalUtils.getTaskDueDate(id)); // Julian day of 2031-01-31
		assertNotEquals("Due Date", text(a, R.id.DetailTargetDate));

		// Deleting the date also clears the reminder and sets the repeat to -1, and all three
		// labels go back to their placeholders.
		a.findViewById(R.id.DetailTargetDateDelete).performClick();
		assertEquals(0, DBLocalUtils.getTaskDueDate(id));
		assertFalse(DBLocalUtils.isTaskReminderSet(id));
		assertEquals(-1, DBLocalUtils.getTaskRepeatDays(id));
		assertEquals("Due Date", text(a, R.id.DetailTargetDate));
		assertEquals("Reminder", text(a, R.id.DetailReminder));
		assertEquals("Repeat", text(a, R.id.DetailRepeat));
	}

	@Test
	public void tomorrowAndOneWeekMoveTheReminderToTheNewDay() {
		long id = task("Dentist", listId);
		DBLocalUtils.setTaskDueDate(id, today() + 3);
		DBLocalUtils.setTaskReminder(id, 9, 5);
		TaskEditActivity a = open(id).get();
		press(click(a, R.id.DetailTargetDateOverlay), AlertDialog.BUTTON_NEUTRAL); // Tomorrow
		// localMillis(days, hour, minute) is the expected local trigger time. Moving the date
		// keeps the 9:05 reminder time on the new day.
		assertEquals(Arrays.asList(localMillis(1, 9, 5)), alarmTimes(id));
		press(click(a, R.id.DetailTargetDateOverlay), AlertDialog.BUTTON_NEGATIVE); // 1 Week
		assertEquals(Arrays.asList(localMillis(7, 9, 5)), alarmTimes(id));
	}

	private List<Long> alarmTimes(long taskId) {
		List<Long> times = new ArrayList<Long>();
		// Only alarms whose saved intent carries this taskId are kept, so other tasks' alarms do
		// not count.
		for (ShadowAlarmManager.ScheduledAlarm s : shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getScheduledAlarms())
			if (shadowOf(s.operation).getSavedIntent().getLongExtra("taskId", -1) == taskId)
				times.add(s.triggerAtTime);
		return times;
	}

	@Test
	public void reminderPickerSchedulesAlarmForcesDateAndRemoves() {
		// With the 24-hour preference on, the time picker opens in 24-hour view.
		pref(app, "pref_24h_format", true);
		long dateless = task("Call Ann", listId);
		TaskEditActivity a = open(dateless).get();
		TimePickerDialog t = (TimePickerDialog) click(a, R.id.DetailReminder);
		assertTrue(((ShadowTimePickerDialog) shadowOf(t)).getIs24HourView());
		t.updateTime(23, 59);
		press(t, AlertDialog.BUTTON_POSITIVE);
		assertTrue(DBLocalUtils.isTaskReminderSet(dateless));
		assertEquals("a reminder without a date is due today", today(), DBLocalUtils.getTaskDueDate(dateless));

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
		long id = task("Dentist", listId);
		DBLocalUtils.setTaskDueDate(id, today() + 1);
		a = open(id).get();
		// The count is taken before the pick so the test can prove exactly one alarm was added.
		// The alarm is then found by its taskId.
		int before = alarms.getScheduledAlarms().size();
		t = (TimePickerDialog) click(a, R.id.DetailReminder);
		t.updateTime(9, 30);
		press(t, AlertDialog.BUTTON_POSITIVE);
		assertEquals(before + 1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		for (ShadowAlarmManager.ScheduledAlarm s : alarms.getScheduledAlarms())
			if (shadowOf(s.operation).getSavedIntent().getLongExtra("taskId", -1) == id)
				alarm = s;
		assertEquals(localMillis(1, 9, 30), alarm.triggerAtTime);
		assertEquals(Util.formatTime(9, 30, true), text(a, R.id.DetailReminder));

		press(click(a, R.id.DetailReminder), AlertDialog.BUTTON_NEGATIVE); // Remove Reminder
		assertFalse(DBLocalUtils.isTaskReminderSet(id));
		// Removing the reminder cancels its alarm, bringing the count back to the earlier value.
		assertEquals(before, alarms.getScheduledAlarms().size());
		assertEquals("Reminder", text(a, R.id.DetailReminder));
	}

	@Test
	public void repeatChoices() {
		long id = task("Water plants", listId);
		TaskEditActivity a = open(id).get();
		AlertDialog d = click(a, R.id.DetailRepeat);
		// Weekly with "from complete date" gives 7 days and the flag on. With no due date, the due
		// date becomes today.
		d.findViewById(R.id.RepeatWeekly).performClick();
		((CheckBox) d.findViewById(R.id.RepeatFromCompleteDate)).setChecked(true);
		press(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals(7, DBLocalUtils.getTaskRepeatDays(id));
		assertTrue(DBLocalUtils.getTaskRepeatFromComplete(id));
		assertEquals("a repeat starts today when no date is set", today(), DBLocalUtils.getTaskDueDate(id));
		assertEquals("7 days after completion", text(a, R.id.DetailRepeat));

		// Each row holds the typed text, the stored repeat days and the label shown. "Mon" stores
		// 5301 (monthly) and "Yearly" stores 5302. "1" shows in the after-completion wording kept
		// from the first choice. Non-numeric or empty text stores -1.
		String[][] typed = {{"Mon", "5301", "Repeat monthly"}, {"Yearly", "5302", "Repeat yearly"},
				{"1", "1", "1 day after completion"}, {"abc", "-1", "Repeat"}, {"", "-1", "Repeat"}};
		for (String[] row : typed) {
			d = click(a, R.id.DetailRepeat);
			((EditText) d.findViewById(R.id.RepeatDays)).setText(row[0]);
			press(d, AlertDialog.BUTTON_POSITIVE);
			assertEquals(row[0], Integer.parseInt(row[1]), DBLocalUtils.getTaskRepeatDays(id));
			assertEquals(row[2], text(a, R.id.DetailRepeat));
		}
		d = click(a, R.id.DetailRepeat);
		d.findViewById(R.id.RepeatDaily).performClick();
		// The negative button means No Repeat, even after Daily was selected.
		press(d, AlertDialog.BUTTON_NEGATIVE); // No Repeat
		assertEquals(-1, DBLocalUtils.getTaskRepeatDays(id));
	}

	@Test
	public void completeCheckboxCompletesRepeatsOrDeletes() {
		long plain = task("Post letter", listId);
		TaskEditActivity a = open(plain).get();
		CheckBox done = a.findViewById(R.id.DetailCompleteCheckbox);
		assertEquals("Complete", done.getText().toString());
		done.performClick();
		assertTrue(DBLocalUtils.isTaskCompleted(plain));

		long repeating = task("Take pills", listId);
		// A one-day repeat due two days ago is not completed by the tick. Its due date moves
		// forward, and the box unticks.
		DBLocalUtils.setTaskDueDate(repeating, today() - 2);
		DBLocalUtils.setTaskRepeat(repeating, 1, false);
		a = open(repeating).get();
		done = a.findViewById(R.id.DetailCompleteCheckbox);
		done.performClick();
		assertFalse("a repeating task moves on instead", DBLocalUtils.isTaskCompleted(repeating));
		assertFalse(done.isChecked());
		assertTrue(DBLocalUtils.getTaskDueDate(repeating) > today() - 2);

		// With delete-completed on, the checkbox reads "Delete" and the separate remove button is
		// hidden. Ticking asks for confirmation before the task is deleted and the screen
		// finishes.
		pref(app, "pref_delete_completed", true);
		long gone = task("Old note", listId);
		a = open(gone).get();
		done = a.findViewById(R.id.DetailCompleteCheckbox);
		assertEquals("Delete", done.getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.DetailRemoveTask).getVisibility());
		done.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("deleting asks first", DBLocalUtils.isTaskActive(gone));
		press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(DBLocalUtils.isTaskActive(gone));
		assertTrue(a.isFinishing());
	}

	@Test
	public void noInTheDeleteConfirmationUnticksTheBox() {
		pref(app, "pref_delete_completed", true);
		long id = task("Old note", listId);
		TaskEditActivity a = open(id).get();
		CheckBox done = a.findViewById(R.id.DetailCompleteCheckbox);
		done.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Answering No keeps the task active and not completed, and the box is unticked again.
		press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE); // No
		assertFalse(done.isChecked());
		assertTrue(DBLocalUtils.isTaskActive(id));
		assertFalse(DBLocalUtils.isTaskCompleted(id));
	}

	@Test
	public void deleteButtonExitAndMenus() {
		// With confirmation off, the remove button deletes at once.
		pref(app, "pref_confirm_task_delete", false);
		long id = task("Sell bike", listId);
		// The offline account's queued actions are cleared first, so the count below sees only
		// what this test queues.
		DBLocalUtils.deleteOfflineActionCacheItems(app.getString(R.string.offline_task_account_email));
		ActivityController<TaskEditActivity> c = open(id);
		((EditText) c.get().findViewById(R.id.DetailTaskName)).setText("Sell old bike");
		c.get().findViewById(R.id.DetailRemoveTask).performClick();
		assertFalse(DBLocalUtils.isTaskActive(id));
		assertTrue(c.get().isFinishing());
		c.pause();
		Cursor q = DBHolder.rawQuery(" select action_type from action_cache where task_id = ? ", new String[] {id + ""});
		assertEquals("only the delete is queued for the deleted task", 1, q.getCount());
		q.moveToFirst();
		assertEquals(4, q.getInt(0));
		q.close();
		c.stop().destroy();

		TaskEditActivity a = open(task("Read book", listId)).get();
		shadowOf(a).clickMenuItem(R.id.menuHelp);
		Intent help = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("http", help.getData().getScheme());
		// The ad image opens a market URI, and the exit button finishes the screen.
		a.findViewById(R.id.Ad_Image).performClick();
		assertEquals("market", shadowOf(a).getNextStartedActivity().getData().getScheme());
		a.findViewById(R.id.DetailExit).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void spinnerMovesTaskWithSubtasksToTopOfOtherList() {
		long work = DBLocalUtils.addList("Work", DBLocalUtils.getListAccountId(listId));
		long top = task("Existing", work);
		long id = task("Plan trip", listId);
		DBLocalUtils.addTask("Book hotel", listId, id, true);
		// The stored displayListId starts on the source list, so the switch to the target list can
		// be seen.
		UserPrefs.getSharedPrefs(app).edit().putLong("displayListId", listId).commit();
		TaskEditActivity a = open(id).get();
		Spinner lists = a.findViewById(R.id.DetailTaskListSpinner);
		int pos = -1;
		for (int i = 0; i < lists.getCount(); i++)
			if (lists.getItemIdAtPosition(i) == work)
				pos = i;
		// Choosing another list moves the task under a new id: the old id turns inactive, and the
		// new id is stored as selectedTaskId. The moved task sits at the top of Work with its one
		// subtask, the existing task stays active, and the screen finishes.
		lists.setSelection(pos);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(a.isFinishing());
		assertFalse(DBLocalUtils.isTaskActive(id));
		long moved = UserPrefs.getSharedPrefs(app).getLong("selectedTaskId", -1);
		assertEquals(work, UserPrefs.getSharedPrefs(app).getLong("displayListId", -1));
		assertEquals("Plan trip", DBLocalUtils.getTaskName(moved));
		assertEquals(work, DBLocalUtils.getTaskListId(moved));
		assertEquals(moved, DBLocalUtils.getTopTask(work));
		assertEquals(1, DBLocalUtils.getDirectChildren(moved).size());
		assertTrue(DBLocalUtils.isTaskActive(top));
	}

	@Test
	public void searchOpensFirstMatchOrFinishesAndViewOpensById() {
		task("Buy milk", listId);
		long bob = task("Call Bob", listId);
		Intent search = new Intent(Intent.ACTION_SEARCH).setClass(app, TaskEditActivity.class);
		// The "bob" query matches "Call Bob", so matching ignores case. A query with no match
		// finishes the screen.
		TaskEditActivity a = open(new Intent(search).putExtra("query", "bob")).get();
		assertFalse(a.isFinishing());
		assertEquals("Call Bob", text(a, R.id.DetailTaskName));
		assertTrue("no match closes the screen", open(new Intent(search).putExtra("query", "zebra")).get().isFinishing());

		// A view intent opens the task whose id follows "tasks/" in the provider URI.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.withAppendedPath(TaskProvider.CONTENT_URI, "tasks/" + bob))
				.setClass(app, TaskEditActivity.class);
		assertEquals("Call Bob", text(open(view).get(), R.id.DetailTaskName));
	}
}
