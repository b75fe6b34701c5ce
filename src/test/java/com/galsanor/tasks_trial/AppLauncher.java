package com.galsanor.tasks_trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsanor.tasks_trial.db.DBHolder;
import com.galsanor.tasks_trial.db.DBLocalUtils;
import com.galsanor.tasks_trial.standin.TasksStandInServer;
import com.galsanor.tasks_trial.sync2.SyncFixture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start command (README: mvn -q test -Dtest=AppLauncher), and the test of the start: a
 * fresh install with one Google account on the device, synced against the Google Tasks stand-in.
 * It prints the texts on the screen and writes target/dashboard.png (the welcome dialog) and
 * target/dashboard-synced.png (after its Sync Now).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	private SyncFixture fixture;

	@After
	public void tearDown() throws Exception {
		fixture.close();
	}

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The stand-in server, a Google account with a token on the device, the server setting.
		fixture = new SyncFixture();
		TasksStandInServer server = fixture.server;
		server.addTask(server.getDefaultList().getId(), "Task made on the server", null, null);

		ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
		DashboardActivity activity = dashboard.get();
		shadowOf(Looper.getMainLooper()).idle();

		// The welcome dialog over the dashboard of a fresh install.
		AlertDialog welcome = (AlertDialog) ShadowDialog.getLatestDialog();
		show(activity, welcome, "target/dashboard.png");
		assertNotNull(welcome);
		assertTrue(welcome.isShowing());
		// The device's Google account and the offline account, with its list.
		assertTrue(DBLocalUtils.getAccountId(SyncFixture.EMAIL) > 0);
		long offlineId = DBLocalUtils.getAccountId(context.getString(R.string.offline_task_account_email));
		assertTrue(offlineId > 0);
		assertEquals(1, count("select count(*) from list where account_id = ?", offlineId));

		// Sync Now: the Google account's list and task come from the stand-in.
		welcome.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		SyncFixture.awaitSync();
		show(activity, null, "target/dashboard-synced.png");
		assertEquals(1, count("select count(*) from task where name = ?", "Task made on the server"));
		// No exception in the debug log.
		assertEquals(0, count("select count(*) from debugging where message like ?", "ERROR%"));
		dashboard.pause().stop().destroy();
	}

	/** Prints the texts on the screen and writes a screenshot, with the dialog over the screen. */
	private static void show(DashboardActivity activity, Dialog dialog, String file) throws Exception {
		View screen = activity.getWindow().getDecorView();
		System.out.println("Title: " + activity.getTitle());
		System.out.println("Screen: " + texts(screen, new StringBuilder()));
		Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		if (dialog != null && dialog.isShowing()) {
			View dialogView = dialog.getWindow().getDecorView();
			System.out.println("Dialog: " + texts(dialogView, new StringBuilder()));
			canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f);
			dialogView.draw(canvas);
		}
		new File(file).getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}

	private static int count(String sql, Object arg) {
		Cursor cursor = DBHolder.rawQuery(sql, new String[] { String.valueOf(arg) });
		try {
			cursor.moveToFirst();
			return cursor.getInt(0);
		} finally {
			cursor.close();
		}
	}

	private static StringBuilder texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE)
			return out;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append('[').append(((TextView) view).getText()).append("] ");
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
		return out;
	}
}
