package com.galsanor.tasks_trial.sync2;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.database.Cursor;
import android.os.Looper;

import com.galsanor.tasks_trial.EditTestSupport;
import com.galsanor.tasks_trial.UserPrefs;
import com.galsanor.tasks_trial.db.DBHolder;
import com.galsanor.tasks_trial.standin.TasksStandInServer;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** The device and server around a sync test: the stand-in, a Google account with a token, the setting. */
public class SyncFixture {
	public static final String EMAIL = "user@example.com";
	static final String TOKEN = "token-1";

	final Application app = RuntimeEnvironment.getApplication();
	final Account account = new Account(EMAIL, "com.google");
	public TasksStandInServer server;

	public SyncFixture() throws Exception {
		server = new TasksStandInServer(TOKEN).start();
		shadowOf(AccountManager.get(app)).addAccount(account);
		AccountManager.get(app).setAuthToken(account, ServerSync.AUTH_TOKEN_TYPE, TOKEN);
		UserPrefs.getSharedPrefs(app).edit().putString(ServerSync.PREF_ROOT_URL, server.getRootUrl()).commit();
	}

	/** Opens the database and the prefs as the app's screens do. */
	SyncFixture open() {
		DBHolder.initialize(app);
		UserPrefs.init(app);
		return this;
	}

	public void close() throws Exception {
		server.stop();
		EditTestSupport.stop();
	}

	/** Lets the screen ask for syncs, waits until they have run, then delivers their messages. */
	public static void awaitSync() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		ServerSync.runner.submit(new Runnable() {
			public void run() {
			}
		}).get(60, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first column of each row. */
	static ArrayList<String> query(String sql, String... args) {
		Cursor c = DBHolder.rawQuery(sql, args);
		ArrayList<String> rows = new ArrayList<String>();
		while (c.moveToNext())
			rows.add(c.getString(0));
		c.close();
		return rows;
	}

	static String one(String sql, String... args) {
		ArrayList<String> rows = query(sql, args);
		return rows.isEmpty() ? null : rows.get(0);
	}
}
