/*
 * Tests the home-screen widgets through Robolectric's ShadowAppWidgetManager. It creates widgets,
 * runs each WidgetService start that the app queues, and reads the rendered views, the
 * ScrollProvider cursors and the intents that clicks start. setUp fills a fresh database with two
 * lists and seven tasks whose due dates are offsets from today, and the expected row texts are
 * built from the same offsets with date(). Row clicks go through clickRow() and then forward(),
 * which hands the VIEW intent to WidgetClickActivity and runs the service it starts. Widget
 * settings are written straight into each widget's shared prefs file and take effect on the next
 * refresh or provider query.
 */
package com.galsanor.tasks_trial.widget2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.Spinner;
import android.widget.TextView;

import com.galsanor.tasks_trial.DashboardActivity;
import com.galsanor.tasks_trial.EditTestSupport;
import com.galsanor.tasks_trial.R;
import com.galsanor.tasks_trial.UserPrefs;
import com.galsanor.tasks_trial.Util;
import com.galsanor.tasks_trial.db.DBHolder;
import com.galsanor.tasks_trial.db.DBLocalUtils;
import com.galsanor.tasks_trial.db.TaskProvider;
import com.galsanor.tasks_trial.widget2.nativescroll.NativeScrollService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The home-screen widgets under Robolectric's app widget manager, behind the trial. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	private Application app;
	/**
	 * The shadow of the app widget manager, used to create widgets, get their rendered views and
	 * reach their providers.
	 */
	private ShadowAppWidgetManager widgets;
	private int today;
	/**
	 * Row ids from setUp, kept for comparison with the extras of click intents and with factory
	 * item ids.
	 */
	private long groceries, work, milk, bread, eggs, brownEggs, alpha;

	/**
	 * Groceries holds milk due tomorrow, undated bread with notes, eggs two days overdue and
	 * undated brown eggs under eggs; Work holds tasks due in five and three days and one undated
	 * task, and a date of 0 leaves a task undated.
	 */
	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		DBHolder.initialize(app);
		UserPrefs.init(app);
		today = Util.todayJulian();
		long account = DBLocalUtils.addAccount("me@example.com");
		groceries = DBLocalUtils.addList("Groceries", account);
		work = DBLocalUtils.addList("Work", account);
		milk = task("milk", groceries, -1, today + 1, null);
		bread = task("bread", groceries, -1, 0, "whole grain");
		eggs = task("eggs", groceries, -1, today - 2, null);
		brownEggs = task("brown eggs", groceries, eggs, 0, null);
		task("zeta task", work, -1, today + 5, null);
		alpha = task("alpha task", work, -1, today + 3, "call");
		task("undated work", work, -1, 0, null);
	}

	@After
	public void tearDown() throws Exception {
		EditTestSupport.stop();
	}

	/**
	 * A parent of -1 makes a top-level task, and a null notes value leaves the notes unset.
	 */
	private long task(String name, long list, long parent, int date, String notes) {
		long id = DBLocalUtils.addTask(name, list, parent, false);
		DBLocalUtils.setTaskDueDate(id, date);
		if (notes != null) {
			DBLocalUtils.setNotes(id, notes);
		}
		return id;
	}

	/** Runs the services the app asked for, as the system would, until none is left. */
	private void runServices() throws InterruptedException {
		// A service may queue further starts while it runs, so the loop goes on until the queue is
		// empty; every queued start must be a WidgetService.
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			assertEquals(WidgetService.class.getName(), intent.getComponent().getClassName());
			WidgetService service = Robolectric.buildService(WidgetService.class, intent).create().startCommand(0, 1).get();
			// Polls up to 500 times 20 ms, about ten seconds, for the service to stop itself, then
			// idles the main looper so that the work it posted reaches the widget views.
			for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) {
				Thread.sleep(20);
			}
			assertTrue(shadowOf(service).isStoppedBySelf());
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** A widget added through its provider, showing the given list. */
	private int addWidget(Class<? extends AppWidgetProvider> provider, long listId) throws InterruptedException {
		// Creating the widget queues a service start; the list id is stored before runServices(),
		// so the first render already shows that list.
		int id = widgets.createWidget(provider, R.layout.widget2_layout);
		new WidgetPrefs(app, id).setListId(listId);
		runServices();
		return id;
	}

	private View view(int id) {
		return widgets.getViewFor(id);
	}

	private ViewGroup rows(int id) {
		return (ViewGroup) view(id).findViewById(R.id.WidgetTaskList);
	}

	/** Each row's heading or text, as the widget shows it. */
	private List<String> rowTexts(int id) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < rows(id).getChildCount(); i++) {
			texts.add(rowText(rows(id).getChildAt(i)));
		}
		return texts;
	}

	private static String rowText(View row) {
		String heading = ((TextView) row.findViewById(R.id.WidgetHeading)).getText().toString();
		// Heading rows are given a "# " prefix so that expected lists can tell headings from task
		// rows, whose text is the name, a newline, then the date and notes.
		return heading.length() > 0 ? "# " + heading : ((TextView) row.findViewById(R.id.WidgetText)).getText().toString();
	}

	private void clickButton(int id, int slot) {
		// The slot id picks a header or footer position, and the button inside it is clicked; the
		// visibility check makes a hidden button fail the test instead of being clicked without
		// effect.
		View button = view(id).findViewById(slot).findViewById(R.id.WidgetImageButton);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent clickRow(int id, int row) {
		rows(id).getChildAt(row).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The row's click intent is taken off the started-activity queue here, so a later
		// getNextStartedActivity() sees only what happens after it.
		return shadowOf(app).getNextStartedActivity();
	}

	/** Delivers a row click's VIEW intent to the activity the manifest resolves it to. */
	private void forward(Intent click) throws InterruptedException {
		// Checks that the manifest resolves the intent to WidgetClickActivity; that activity must
		// finish as soon as it is created, and the service it starts is then run.
		assertEquals(WidgetClickActivity.class.getName(),
				app.getPackageManager().resolveActivity(click, 0).activityInfo.name);
		Activity forwarder = Robolectric.buildActivity(WidgetClickActivity.class, click).create().get();
		assertTrue(forwarder.isFinishing());
		runServices();
	}

	private void clickPref(PreferenceActivity activity, String key) {
		ListView list = activity.getListView();
		Preference pref = activity.findPreference(key);
		// The preference is found by identity among the list adapter's items, and its position is
		// clicked.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == pref) {
				list.performItemClick(null, i, i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String date(int julian) {
		return Util.formatDate(julian, true, false, false);
	}

	@Test
	public void addWidgetOfEachSizeThroughItsConfigureScreen() throws Exception {
		// Each provider is paired with its own configure screen, and codes[] holds the size code
		// expected for the same index, such as 102 for TaskWidget4x2.
		Class<?>[][] sizes = { { TaskWidget.class, WidgetConfigure.class }, { TaskWidget3x3.class, WidgetConfigure3x3.class },
				{ TaskWidget4x2.class, WidgetConfigure4x2.class }, { TaskWidget4x3.class, WidgetConfigure4x3.class },
				{ TaskWidget4x4.class, WidgetConfigure4x4.class } };
		int[] codes = { 101, 104, 102, 105, 103 };
		for (int s = 0; s < sizes.length; s++) {
			@SuppressWarnings("unchecked")
			int id = widgets.createWidget((Class<? extends AppWidgetProvider>) sizes[s][0], R.layout.widget2_layout);
			// peek leaves the intent queued, so runServices() below still handles it.
			assertEquals(codes[s], shadowOf(app).peekNextStartedService().getIntExtra("sizeCode", 0));
			runServices();

			// The launcher opens the configure screen; the list, a filter and the sort are chosen.
			@SuppressWarnings("unchecked")
			WidgetConfigure screen = Robolectric.buildActivity((Class<WidgetConfigure>) sizes[s][1],
					new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
			// Picks Work by its text in the list dialog, toggles show_undated, and chooses the
			// sort whose view tag is 5; afterwards the undated Work task is no longer shown.
			clickPref(screen, "list_id");
			AlertDialog lists = ShadowAlertDialog.getLatestAlertDialog();
			int workItem = -1;
			for (int i = 0; i < lists.getListView().getCount(); i++) {
				if ("Work".equals(lists.getListView().getItemAtPosition(i).toString())) {
					workItem = i;
				}
			}
			shadowOf(lists).clickOnItem(workItem);
			clickPref(screen, "show_undated");
			clickPref(screen, "sort_dialog");
			ShadowDialog.getLatestDialog().findViewById(R.id.SortChoicesSimple).findViewWithTag(5).performClick();
			// The launcher contract: RESULT_OK, with the widget id in the result intent.
			screen.finish();
			assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
			assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
			runServices();

			WidgetPrefs prefs = new WidgetPrefs(app, id);
			assertEquals(codes[s], prefs.getWidgetSize());
			assertEquals(work, prefs.getListId());
			// Work's heading, then alpha task due in three days with its notes after the date,
			// then zeta task due in five.
			assertEquals(Arrays.asList("# Work", "alpha task\n" + date(today + 3) + " call", "zeta task\n" + date(today + 5)),
					rowTexts(id));

			// The settings button opens this size's configure screen for this widget.
			clickButton(id, R.id.WidgetHeaderPos3);
			Intent settings = shadowOf(app).getNextStartedActivity();
			assertEquals(sizes[s][1].getName(), settings.getComponent().getClassName());
			assertEquals(id, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

			// A deleted widget's settings go.
			widgets.getAppWidgetProviderFor(id).onReceive(app,
					new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
			assertFalse(app.getSharedPreferences(prefs.getSharedPrefsName(), 0).contains("list_id"));
		}
	}

	@Test
	public void headerAndFooterButtons() throws Exception {
		// The 4x2 widget shows the heading and three tasks, so brown eggs falls onto the next
		// page.
		int id = addWidget(TaskWidget4x2.class, groceries);
		assertEquals(Arrays.asList("# Groceries", "milk\n" + date(today + 1), "bread\nwhole grain", "eggs\n" + date(today - 2)),
				rowTexts(id));

		// Header position 2 moves to the Work list, and position 1 moves back to Groceries.
		clickButton(id, R.id.WidgetHeaderPos2);
		runServices();
		assertEquals("# Work", rowTexts(id).get(0));
		clickButton(id, R.id.WidgetHeaderPos1);
		runServices();
		assertEquals("# Groceries", rowTexts(id).get(0));

		// Footer position 2 turns to the second page, which holds only brown eggs and no heading;
		// position 1 returns to the first page.
		clickButton(id, R.id.WidgetFooterPos2);
		runServices();
		assertEquals(Arrays.asList("brown eggs"), rowTexts(id));
		clickButton(id, R.id.WidgetFooterPos1);
		runServices();
		assertEquals("# Groceries", rowTexts(id).get(0));

		clickButton(id, R.id.WidgetFooterPos3);
		Intent newTask = shadowOf(app).getNextStartedActivity();
		assertEquals(DashboardActivity.class.getName(), newTask.getComponent().getClassName());
		assertEquals(groceries, newTask.getLongExtra("widgetListId", 0));
		assertTrue(newTask.getBooleanExtra("newTask", false));
		// The dashboard opens its new-task dialog on the widget's list.
		ActivityController<DashboardActivity> dash = Robolectric.buildActivity(DashboardActivity.class, newTask).setup();
		Spinner list = (Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.NewTaskList);
		assertEquals(groceries, list.getSelectedItemId());
		dash.pause().stop().destroy();
	}

	@Test
	public void rowClicksAndTheWidgetClickAction() throws Exception {
		int id = addWidget(TaskWidget4x2.class, groceries);
		WidgetPrefs prefs = new WidgetPrefs(app, id);

		// Default action: the dashboard opens on the clicked task.
		forward(clickRow(id, 2));
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(groceries, open.getLongExtra("widgetListId", 0));
		assertEquals(bread, open.getLongExtra("widgetTaskId", 0));

		app.getSharedPreferences(prefs.getSharedPrefsName(), 0).edit().putString("click_action", "6").commit();
		// The rows keep the intents of their last render, so a refresh and a service run are
		// needed after each change of click_action.
		WidgetService.refreshAllWidgets(app);
		runServices();
		forward(clickRow(id, 2));
		Intent edit = shadowOf(app).getNextStartedActivity();
		assertEquals(DashboardActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(bread, edit.getLongExtra("taskId", 0));

		app.getSharedPreferences(prefs.getSharedPrefsName(), 0).edit().putString("click_action", "5").commit();
		WidgetService.refreshAllWidgets(app);
		runServices();
		// With click_action "5", clicking milk completes it; milk then leaves the list, and bread
		// moves up to row 1.
		forward(clickRow(id, 1));
		assertTrue(DBLocalUtils.isTaskCompleted(milk));
		assertEquals("bread\nwhole grain", rowTexts(id).get(1));

		// Widget-wide actions, on the heading row: none, open the app, new task, configure.
		String[][] actions = { { "0", null }, { "1", DashboardActivity.class.getName() },
				{ "3", DashboardActivity.class.getName() }, { "4", WidgetConfigure4x2.class.getName() } };
		for (String[] action : actions) {
			app.getSharedPreferences(prefs.getSharedPrefsName(), 0).edit().putString("click_action", action[0]).commit();
			WidgetService.refreshAllWidgets(app);
			runServices();
			Intent click = clickRow(id, 0);
			// Action "0" starts an intent with no component; -100 is a default that no real extra
			// can have, so it shows when widgetListId is missing.
			assertEquals(action[1], click.getComponent() == null ? null : click.getComponent().getClassName());
			assertEquals("3".equals(action[0]), click.getBooleanExtra("newTask", false));
			assertEquals("3".equals(action[0]) ? groceries : -100, click.getLongExtra("widgetListId", -100));
		}
	}

	@Test
	public void aChangeInTheAppRedrawsEveryWidget() throws Exception {
		int small = addWidget(TaskWidget.class, groceries);
		int large = addWidget(TaskWidget4x4.class, groceries);
		// One change notice has to refresh both widgets: the new task must show at row 1 in each.
		DBLocalUtils.addTask("apples", groceries, -1, true);
		TaskProvider.notifyChange(app);
		runServices();
		assertEquals("apples", rowTexts(small).get(1));
		assertEquals("apples", rowTexts(large).get(1));
	}

	@Test
	public void scrollingLists() throws Exception {
		int id = addWidget(TaskWidget4x4.class, groceries);
		new WidgetPrefs(app, id).setScrollable(true);

		// A scrolling launcher reports ready; the widget answers with its list and rows.
		shadowOf(app).clearBroadcastIntents();
		// The broadcast goes to the 4x4 provider, with the widget id under that launcher's extra
		// key, as a scrolling launcher reports that it is ready.
		app.sendBroadcast(new Intent(TaskWidget.ACTION_READY).setClassName(app, TaskWidget4x4.class.getName())
				.putExtra("mobi.intuitit.android.hpp.EXTRA_APPWIDGET_ID", id));
		shadowOf(Looper.getMainLooper()).idle();
		runServices();
		Intent start = null;
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if ("mobi.intuitit.android.hpp.ACTION_SCROLL_WIDGET_START".equals(sent.getAction())) {
				start = sent;
			}
		}
		assertNotNull(start);
		Cursor c = app.getContentResolver().query(Uri.parse(start.getStringExtra("mobi.intuitit.android.hpp.EXTRA_DATA_URI")),
				start.getStringArrayExtra("mobi.intuitit.android.hpp.EXTRA_PROJECTION"), null, null, null);
		// The scrolling cursor is not paged: the heading plus all four Groceries tasks make five
		// rows, with brown eggs last and carrying an open click uri.
		assertEquals(5, c.getCount());
		c.moveToPosition(4);
		assertEquals(WidgetClickActivity.clickUri("task", "open", brownEggs),
				c.getString(start.getIntExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_ACTION_VIEW_URI_INDEX", -1)));
		c.close();

		// The native list: its rows come from NativeScrollFactory, unpaged.
		assertNotNull(view(id).findViewById(R.id.WidgetListView));
		// The native list's factory is built the way the system would build it for this widget id,
		// and each row's RemoteViews is applied to a fresh FrameLayout to read its text.
		RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(NativeScrollService.class)
				.onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		factory.onCreate();
		assertEquals(5, factory.getCount());
		assertEquals(brownEggs, factory.getItemId(4));
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < factory.getCount(); i++) {
			texts.add(rowText(factory.getViewAt(i).apply(app, new FrameLayout(app))));
		}
		assertEquals(Arrays.asList("# Groceries", "milk\n" + date(today + 1), "bread\nwhole grain",
				"eggs\n" + date(today - 2), "brown eggs"), texts);
		factory.onDestroy();

		// A heading click in the native list is the bare widget uri with button code 5 (filled into
		// the list's template, which carries the widget id): the widget's click action runs.
		forward(new Intent(Intent.ACTION_VIEW, Uri.parse("gto://galsanor_widget/")).putExtra("buttonCode", 5)
				.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_POS", 0).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(DashboardActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(groceries, open.getLongExtra("widgetListId", 0));
	}

	@Test
	public void trialLimitsStayInForce() throws Exception {
		// Each pref written below is one the test then expects to have no effect: the rows still
		// show notes and dates, and the dark background, unlimited lines and bold names stay in
		// use.
		int id = widgets.createWidget(TaskWidget4x4.class, R.layout.widget2_layout);
		WidgetPrefs prefs = new WidgetPrefs(app, id);
		prefs.setListId(groceries);
		app.getSharedPreferences(prefs.getSharedPrefsName(), 0).edit().putString("scroll_size", "20")
				.putString("theme", "2").putString("max_lines", "1").putBoolean("bold_name", false)
				.putBoolean("show_notes", false).putBoolean("show_date", false).putBoolean("highlight_overdue", true)
				.putBoolean("indent_subtasks", true).putBoolean("day_of_week", true).commit();
		runServices();

		assertTrue(prefs.isTrial);
		assertEquals(Arrays.asList("# Groceries", "milk\n" + date(today + 1), "bread\nwhole grain", "eggs\n" + date(today - 2)),
				rowTexts(id));
		assertEquals(View.VISIBLE, view(id).findViewById(R.id.BackgroundDark30).getVisibility());
		// 9999 is what max_lines gives under the trial, though 1 was stored.
		assertEquals(9999, ((TextView) rows(id).getChildAt(1).findViewById(R.id.WidgetText)).getMaxLines());
		Cursor c = app.getContentResolver().query(Uri.parse(ScrollProvider.CONTENT_URI + "/" + id),
				new String[] { "task_description" }, null, null, null);
		c.moveToPosition(3);
		assertEquals("<b>eggs</b><br/><small>" + date(today - 2) + "</small>", c.getString(0));
		c.close();
		// Page 1 holds only brown eggs, a subtask, and its indent_text is still empty though
		// indent_subtasks is true.
		prefs.setPage(1);
		assertEquals(Arrays.asList(""), query(id, "indent_text"));

		WidgetConfigure screen = Robolectric.buildActivity(WidgetConfigure4x4.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
		// Each of these preferences must be disabled on the configure screen, while show_past
		// stays enabled.
		for (String key : new String[] { "scroll_size", "theme", "max_lines", "bold_name", "show_notes", "show_date",
				"day_of_week", "show_time", "highlight_overdue", "indent_subtasks" }) {
			assertFalse(key, screen.findPreference(key).isEnabled());
		}
		assertTrue(screen.findPreference("show_past").isEnabled());
	}

	/**
	 * Asks for the column together with _id and collects only the first column; nulls are kept, so
	 * positions stay in line with rows.
	 */
	private List<String> query(int id, String column) {
		Cursor c = app.getContentResolver().query(Uri.parse(ScrollProvider.CONTENT_URI + "/" + id),
				new String[] { column, "_id" }, null, null, null);
		List<String> values = new ArrayList<String>();
		while (c.moveToNext()) {
			values.add(c.getString(0));
		}
		c.close();
		return values;
	}

	@Test
	public void scrollProviderPagingAndOptions() throws Exception {
		// No widget is created for id 7; the provider works from that id's prefs alone.
		int id = 7;
		WidgetPrefs prefs = new WidgetPrefs(app, id);
		prefs.setListId(groceries);
		String h = "heading_unformatted";
		// A page holds four rows: the heading and three tasks on page 0, and brown eggs alone on
		// page 1.
		assertEquals(Arrays.asList("Groceries", null, null, null), query(id, h));

		// The page stays in range, and the corrected page is kept.
		prefs.setPage(9);
		assertEquals(Arrays.asList("brown eggs"), query(id, "task_description_unformatted"));
		assertEquals(1, prefs.getPage());
		prefs.setPage(-2);
		assertEquals(4, query(id, h).size());
		assertEquals(0, prefs.getPage());
		prefs.setScrollable(true);
		assertEquals(5, query(id, h).size());

		// Filters: past, undated, subtasks never, completed.
		app.getSharedPreferences(prefs.getSharedPrefsName(), 0).edit().putBoolean("show_past", false).commit();
		assertEquals(Arrays.asList(null, "milk\n" + date(today + 1), "bread\nwhole grain", "brown eggs"),
				query(id, "task_description_unformatted"));
		app.getSharedPreferences(prefs.getSharedPrefsName(), 0).edit().putBoolean("show_past", true)
				.putBoolean("show_undated", false).commit();
		assertEquals(Arrays.asList(null, "milk\n" + date(today + 1), "eggs\n" + date(today - 2)),
				query(id, "task_description_unformatted"));
		app.getSharedPreferences(prefs.getSharedPrefsName(), 0).edit().putBoolean("show_undated", true)
				.putString("subtask_display", "2").commit();
		assertEquals(4, query(id, h).size());
		DBLocalUtils.setTaskCompleted(milk, true, app);
		assertEquals(3, query(id, h).size());
		app.getSharedPreferences(prefs.getSharedPrefsName(), 0).edit().putBoolean("show_completed", true).commit();
		assertEquals("<strike><b>milk</b></strike><br/><small>" + date(today + 1) + "</small>",
				query(id, "task_description").get(1));

		// Padding and indent columns; click uris follow the click action, headings have none.
		app.getSharedPreferences(prefs.getSharedPrefsName(), 0).edit().putBoolean("row_padding", true)
				.putString("click_action", "5").commit();
		// Every row gets a newline of padding and an empty indent, and with click_action "5" each
		// task row has a complete uri while the heading has null; click_action "1" leaves every
		// row with no click uri.
		assertEquals(Arrays.asList("\n", "\n", "\n", "\n"), query(id, "row_padding"));
		assertEquals(Arrays.asList("", "", "", ""), query(id, "indent_text"));
		assertEquals(Arrays.asList(null, WidgetClickActivity.clickUri("task", "complete", milk),
				WidgetClickActivity.clickUri("task", "complete", bread), WidgetClickActivity.clickUri("task", "complete", eggs)),
				query(id, "click_uri"));
		app.getSharedPreferences(prefs.getSharedPrefsName(), 0).edit().putString("click_action", "1").commit();
		assertEquals(Arrays.asList(null, null, null, null), query(id, "click_uri"));

		// All lists: a heading per list in list order, one "All Lists" heading in another order.
		prefs.setListId(-1);
		List<String> all = query(id, h);
		assertEquals(Arrays.asList("Groceries", "Work"), Arrays.asList(all.get(0), all.get(4)));
		// With this sort there is a single All Lists heading, and alpha task comes first after it.
		prefs.setSortOrderBoth(5);
		assertEquals(Arrays.asList("All Lists", null, null), query(id, h).subList(0, 3));
		assertEquals("<b>alpha task</b>", query(id, "task_description_short").get(1));

		// Each column is answered in the projection's order; headings have negative ids.
		Cursor c = app.getContentResolver().query(Uri.parse(ScrollProvider.CONTENT_URI + "/" + id),
				new String[] { "indent_text", "_id", "heading" }, null, null, null);
		assertEquals(Arrays.asList("indent_text", "_id", "heading"), Arrays.asList(c.getColumnNames()));
		c.moveToFirst();
		assertTrue(c.getLong(1) < 0);
		c.moveToNext();
		assertEquals(alpha, c.getLong(1));
		c.close();
	}

	@Test
	public void clickUriRoundTrip() throws Exception {
		// A click uri built from target, action and id must turn into a service start carrying
		// each part as an extra, together with the widget id from the intent.
		String uri = WidgetClickActivity.clickUri(WidgetHelper.EXTRA_TARGET_TASK, WidgetHelper.EXTRA_ACTION_COMPLETE, 42);
		Robolectric.buildActivity(WidgetClickActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 3)).create();
		Intent sent = shadowOf(app).getNextStartedService();
		assertTrue(sent.getBooleanExtra(WidgetHelper.EXTRA_KEY_IS_URI_ACTION, false));
		assertEquals("task", sent.getStringExtra(WidgetHelper.EXTRA_KEY_TARGET));
		assertEquals("complete", sent.getStringExtra(WidgetHelper.EXTRA_KEY_ACTION));
		assertEquals("42", sent.getStringExtra(WidgetHelper.EXTRA_KEY_TARGET_ID));
		assertEquals(3, sent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

		// The bare widget uri is not a uri action, and only its buttonCode is passed on; each
		// activity starts exactly one service, so the queue is then empty.
		Robolectric.buildActivity(WidgetClickActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("gto://galsanor_widget/"))
				.putExtra("buttonCode", 5)).create();
		sent = shadowOf(app).getNextStartedService();
		assertFalse(sent.hasExtra(WidgetHelper.EXTRA_KEY_IS_URI_ACTION));
		assertEquals(5, sent.getIntExtra("buttonCode", 0));
		assertNull(shadowOf(app).getNextStartedService());
	}
}
