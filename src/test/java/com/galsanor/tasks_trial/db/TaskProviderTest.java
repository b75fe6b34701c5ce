/*
 * Exercises TaskProvider through the application's ContentResolver, as another app would. It
 * checks column values and row order of the task query, path matching for lists, tasks and single
 * ids, and the routing of VIEW and INSERT intents into DashboardActivity. It also checks that one
 * change notification reaches observers of both TaskProvider and ScrollProvider.
 * EditTestSupport.start prepares the app before each test and returns the list id that tests add
 * tasks to; stop undoes it afterwards.
 */
package com.galsanor.tasks_trial.db;

import static com.galsanor.tasks_trial.EditTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.galsanor.tasks_trial.DashboardActivity;
import com.galsanor.tasks_trial.R;
import com.galsanor.tasks_trial.TaskEditActivity;
import com.galsanor.tasks_trial.widget2.ScrollProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TaskProviderTest {
	private Application app;
	private ContentResolver resolver;
	private long listId;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		listId = start(app);
		resolver = app.getContentResolver();
	}

	@After
	public void tearDown() throws Exception {
		stop();
	}

	/**
	 * Builds URIs below the provider root, such as "lists", "lists/7" or "tasks/12".
	 */
	private static Uri uri(String path) {
		return Uri.withAppendedPath(TaskProvider.CONTENT_URI, path);
	}

	@Test
	public void anotherAppQueriesTasksWithIndentReminderAndDateInMillis() {
		long trip = task("Plan trip", listId);
		DBLocalUtils.setTaskDueDate(trip, today() + 2);
		DBLocalUtils.setTaskReminder(trip, 8, 15);
		// Passing trip as the parent nests hotel under it, which the cursor reports as indent 1.
		long hotel = DBLocalUtils.addTask("Book hotel", listId, trip, true);
		Cursor c = resolver.query(TaskProvider.CONTENT_URI,
				new String[] {"_id", "name", "task_date", "indent", "reminder"}, null, null, null);
		assertEquals(2, c.getCount());
		c.moveToFirst(); // dated tasks come first
		assertEquals(trip, c.getLong(0));
		// Dates come back as millis of local midnight, and reminders as millis of that day at the
		// reminder time. Both are 0 when unset.
		assertEquals(localMillis(2, 0, 0), c.getLong(2));
		assertEquals(0, c.getInt(3));
		assertEquals(localMillis(2, 8, 15), c.getLong(4));
		c.moveToNext();
		assertEquals(hotel, c.getLong(0));
		assertEquals(0L, c.getLong(2)); // no date
		assertEquals(1, c.getInt(3));
		assertEquals(0L, c.getLong(4));
		c.close();

		// With a null projection the provider returns DEFAULT_TASK_PROJECTION, in that order.
		c = resolver.query(TaskProvider.CONTENT_URI, null, null, null, null);
		assertArrayEquals(TaskProvider.DEFAULT_TASK_PROJECTION, c.getColumnNames());
		c.close();
	}

	@Test
	public void pathSelectsListsOrOneRowById() {
		// A second list on the same account, so the "lists" path returns two rows.
		long work = DBLocalUtils.addList("Work", DBLocalUtils.getListAccountId(listId));
		long a = task("Alpha", listId);
		task("Beta", work);
		String[] cols = {"_id", "name"};
		Cursor c = resolver.query(uri("lists"), cols, null, null, null);
		assertEquals(2, c.getCount());
		c.close();
		// An id after the path limits the result to that one row.
		c = resolver.query(uri("lists/" + work), cols, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("Work", c.getString(1));
		assertEquals(1, c.getCount());
		c.close();
		c = resolver.query(uri("tasks/" + a), cols, null, null, null);
		assertEquals(1, c.getCount());
		c.close();
		// The caller's selection and arguments apply on the tasks path, so only Beta matches.
		c = resolver.query(uri("tasks"), cols, "name = ?", new String[] {"Beta"}, null);
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void viewOpensTaskAndInsertOpensNewTaskDialogThroughDashboard() {
		long id = task("Call Bob", listId);
		Intent view = new Intent(Intent.ACTION_VIEW, uri("tasks/" + id));
		// resolveType asks the provider for the MIME type. setDataAndType keeps the data, whereas
		// setType alone would clear it, and the typed intent is what the activity's filter
		// matches.
		view.setDataAndType(view.getData(), view.resolveType(resolver));
		assertEquals(DashboardActivity.class.getName(),
				app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		ActivityController<DashboardActivity> dash = Robolectric.buildActivity(DashboardActivity.class, view).setup();
		// Dashboard opens the task by starting TaskEditActivity with the id in the taskId extra.
		Intent edit = shadowOf(dash.get()).getNextStartedActivity();
		assertEquals(TaskEditActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(id, edit.getLongExtra("taskId", -1));
		dash.pause().stop().destroy();

		Intent insert = new Intent(Intent.ACTION_INSERT, TaskProvider.CONTENT_URI);
		dash = Robolectric.buildActivity(DashboardActivity.class, insert).setup();
		// The new-task dialog appears only after the main looper runs its posted work.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.NewTaskName));
		dash.pause().stop().destroy();
	}

	@Test
	public void notifyChangeReachesObserversOfBothProviders() {
		final int[] calls = {0};
		// One counter is shared by both registrations, so calls holds the total.
		ContentObserver counter = new ContentObserver(null) { public void onChange(boolean self) { calls[0]++; } };
		resolver.registerContentObserver(TaskProvider.CONTENT_URI, true, counter);
		resolver.registerContentObserver(ScrollProvider.CONTENT_URI, true, counter);
		// One notifyChange gives one callback per provider URI, so two in all.
		TaskProvider.notifyChange(app);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, calls[0]);
	}
}
