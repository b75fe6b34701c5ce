/*
 * Drives the debug log screen under Robolectric against a fresh database that holds two entries, a
 * plain log line and an exception. The tests check the list order, tap-to-expand, e-mailing and
 * clearing. setUp opens the shared database and writes both entries before the screen is created,
 * so the screen loads them, and tearDown closes the database after each test. The menu tests go
 * through confirm, which answers the confirmation dialog with one button.
 */
package com.galsanor.tasks_trial;

import static com.galsanor.tasks_trial.EditTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galsanor.tasks_trial.db.DBQueries;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DebuggerActivityTest {
	private Application app;
	private DebuggerActivity screen;
	/**
	 * Longer than the 70 characters a list row shows, so the row must show a shortened form and a
	 * tap must show all of it.
	 */
	private static final String LONG = "a log line long enough to be cut short in the list, so that tapping shows the rest";

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		start(app); // the dashboard holds the database open while this screen runs
		// The tag carries a package prefix; the test expects the row to show only "SomePart".
		Dbg.log("com.galsanor.tasks_trial.SomePart", LONG);
		// Logged second, so a newest-first list puts this error row at position 0.
		Dbg.log("OtherPart", new IllegalStateException("boom"));
		screen = Robolectric.setupActivity(DebuggerActivity.class);
	}

	@After
	public void tearDown() throws Exception {
		stop();
	}

	/**
	 * Idling the main looper after the menu click lets the dialog appear; idling after the button
	 * click lets its handler run before the test checks the result.
	 */
	private void confirm(int menuItem, int button) {
		shadowOf(screen).clickMenuItem(menuItem);
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listsLogNewestFirstAndTapShowsWholeText() {
		ListView list = screen.getListView();
		shadowOf(list).populateItems();
		// Exactly the two entries written in setUp, and no others.
		assertEquals(2, list.getAdapter().getCount());
		View newest = list.getChildAt(0), older = list.getChildAt(1);
		assertTrue(((TextView) newest.findViewById(R.id.DbgErrorMessage)).getText().toString()
				.startsWith("ERROR - OtherPart: java.lang.IllegalStateException: boom"));
		String shortText = ((TextView) older.findViewById(R.id.DbgLogMessage)).getText().toString();
		// The older log row is cut to 70 characters, including its "LOG - SomePart: " prefix.
		assertEquals(70, shortText.length());
		assertTrue(shortText.startsWith("LOG - SomePart: "));

		// Tapping the cut row replaces its text in place with the full message.
		list.performItemClick(older, 1, list.getItemIdAtPosition(1));
		assertEquals("LOG - SomePart: " + LONG, ((TextView) older.findViewById(R.id.DbgLogMessage)).getText().toString());
	}

	@Test
	public void emailAllAfterConfirmation() {
		confirm(R.id.menuDebugEmailAll, AlertDialog.BUTTON_NEGATIVE);
		// Declining the dialog must not start the mail activity.
		assertNull(shadowOf(screen).getNextStartedActivity());
		confirm(R.id.menuDebugEmailAll, AlertDialog.BUTTON_POSITIVE);
		Intent mail = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The mail body must include the app's version name and version code.
		assertTrue(body, body.contains("GTO Lite" + Util.getVersionName(app) + "/" + Util.getVersionCode(app)));
		// The mail keeps the list's newest-first order, so the exception comes before the older
		// log line.
		assertTrue(body.indexOf("boom") < body.indexOf(LONG));
	}

	@Test
	public void clearAfterConfirmationEmptiesAndReloads() {
		confirm(R.id.menuDebugClear, AlertDialog.BUTTON_NEGATIVE);
		// Declining leaves both entries in the database.
		assertEquals(2, DBQueries.getDebugQuery().getCount());
		confirm(R.id.menuDebugClear, AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, DBQueries.getDebugQuery().getCount());
		// After clearing, the screen finishes and starts itself again, so the list reloads empty.
		assertTrue(screen.isFinishing());
		assertEquals(DebuggerActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
