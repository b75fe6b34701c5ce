/*
 * Runs ServerSync.syncAccount against the local Tasks server held by SyncFixture, then checks both
 * the server and the database. Edits made through DBLocalUtils queue rows in action_cache. A
 * SEND_ONLY run replays that queue to the server, while full runs also pull from the server and
 * merge through SyncHelper. Each sync waits in awaitSync, and the handler records the messages the
 * sync sends back. Tests cover the order of replayed actions, reminder extras in notes, merge
 * rules, status and time bookkeeping, errors, keeping the queue while offline, and the
 * alarm-driven background sync.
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
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.Preference;

import com.galsanor.tasks_trial.PrefsActivity;
import com.galsanor.tasks_trial.ExtrasUtil;
import com.galsanor.tasks_trial.UserPrefs;
import com.galsanor.tasks_trial.Util;
import com.galsanor.tasks_trial.db.DBLocalUtils;
import com.galsanor.tasks_trial.standin.TasksStandInServer;
import com.galsanor.tasks_trial.sync2.ServerSync.SyncStatus;
import com.galsanor.tasks_trial.sync2.ServerSync.SyncType;
import com.galsanor.tasks_trial.widget2.WidgetService;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** ServerSync and SyncHelper against the Tasks stand-in: the queue, the merge, status, times, the schedule. */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {
	/**
	 * Opened fresh before each test and closed after it; holds the app, the server, the device
	 * account and the server root URL.
	 */
	private SyncFixture f;
	private long accountId;
	private final ArrayList<String> messages = new ArrayList<String>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			messages.add(msg.what + (msg.getData().isEmpty() ? "" : " " + msg.getData().getString("accountName")));
		}
	};

	@Before
	public void setUp() throws Exception {
		f = new SyncFixture().open();
		// The database account row for the fixture's email; syncs use its id until a test
		// reassigns accountId.
		accountId = DBLocalUtils.addAccount(SyncFixture.EMAIL);
	}

	@After
	public void tearDown() throws Exception {
		f.close();
	}

	/**
	 * Syncs whichever account accountId holds at the time, and returns only after the run ends.
	 */
	private void sync(SyncType type) throws Exception {
		ServerSync.syncAccount(accountId, type, f.app, null, handler);
		awaitSync();
	}

	/**
	 * Titles in the order the server returns them, so order checks compare against its sibling
	 * order.
	 */
	private List<String> serverTitles(String listId) {
		ArrayList<String> titles = new ArrayList<String>();
		for (Task task : f.server.getTasks(listId))
			titles.add(task.getTitle());
		return titles;
	}

	@Test
	public void queuedChangesReplayInOrderPerActionType() throws Exception {
		long list = DBLocalUtils.addList("Errands", accountId);
		long bank = DBLocalUtils.addTask("Bank", list, -1, false);
		long post = DBLocalUtils.addTask("Post", list, -1, false);
		// Cash is created last but with Bank as its parent, so on the server it sits under Bank,
		// giving Bank, Cash, Post.
		long cash = DBLocalUtils.addTask("Cash", list, bank, false);
		sync(SyncType.SEND_ONLY);

		String listId = f.server.findList("Errands").getId();
		// The server's id for the new list is written back into the local row.
		assertEquals(listId, one(" select server_list_id from list where _id = ? ", list + ""));
		assertEquals(Arrays.asList("Bank", "Cash", "Post"), serverTitles(listId));
		assertEquals(f.server.findTask(listId, "Bank").getId(), f.server.findTask(listId, "Cash").getParent());
		// A successful send empties the queue.
		assertEquals("0", one(" select count(*) from action_cache "));

		// Four edits of different kinds are queued and replayed in one run. The indent makes Post
		// a child of Bank.
		DBLocalUtils.renameTask(post, "Post office");
		DBLocalUtils.setNotes(post, "stamps");
		DBLocalUtils.renameList(list, "Town");
		DBLocalUtils.indent(post);
		sync(SyncType.SEND_ONLY);
		Task postTask = f.server.findTask(listId, "Post office");
		// The renamed list is the server's second list.
		assertEquals("Town", f.server.getLists().get(1).getTitle());
		assertEquals("stamps", postTask.getNotes());
		assertEquals(f.server.findTask(listId, "Bank").getId(), postTask.getParent());
		assertEquals(Arrays.asList("Bank", "Cash", "Post office"), serverTitles(listId));

		// Delete, complete and clear-completed arrive as the deleted flag, completed status and
		// hidden flag.
		DBLocalUtils.deleteTask(cash);
		DBLocalUtils.setTaskCompleted(post, true, f.app);
		DBLocalUtils.clearCompletedTasks(list);
		sync(SyncType.SEND_ONLY);
		assertTrue(f.server.findTask(listId, "Cash").getDeleted());
		assertEquals("completed", f.server.findTask(listId, "Post office").getStatus());
		assertTrue(f.server.findTask(listId, "Post office").getHidden());

		// Deleting the list removes it from the server. Undeleting creates it again, and the new
		// server id replaces the old one locally.
		DBLocalUtils.deleteList(list);
		sync(SyncType.SEND_ONLY);
		assertNull(f.server.findList("Town"));

		DBLocalUtils.undeleteList(list);
		sync(SyncType.SEND_ONLY);
		assertEquals(f.server.findList("Town").getId(), one(" select server_list_id from list where _id = ? ", list + ""));
		assertEquals("0", one(" select count(*) from action_cache "));
	}

	@Test
	public void reminderAndRepeatTravelInTheNotesBothWaysWithSyncExtras() throws Exception {
		// With this on, reminder and repeat are encoded into the task's notes.
		UserPrefs.getSharedPrefs(f.app).edit().putBoolean("pref_sync_extras", true).commit();
		long list = DBLocalUtils.addList("Chores", accountId);
		long bins = DBLocalUtils.addTask("Bins", list, -1, false);
		DBLocalUtils.setTaskDueDate(bins, Util.todayJulian());
		DBLocalUtils.setTaskReminder(bins, 7, 30);
		DBLocalUtils.setTaskRepeat(bins, 7, true);
		sync(SyncType.SEND_ONLY);
		String listId = f.server.findList("Chores").getId();
		Task served = f.server.findTask(listId, "Bins");
		// A task without notes sends the extras block alone.
		assertEquals("\n" + ExtrasUtil.encodeExtras(7, 30, 7, true), served.getNotes());

		// Waits over a second so the server edit's updated time is later than the local change
		// time, which is kept in whole seconds.
		Thread.sleep(1100);
		f.server.updateTask(listId, served.getId(), served.setNotes("Green bin\n" + ExtrasUtil.encodeExtras(19, 0, 5302, false)));
		sync(SyncType.FULL_MANUAL);
		// The pull splits notes: the text stays as notes, and the encoded block is decoded into
		// the reminder and repeat columns.
		assertEquals("Green bin", DBLocalUtils.getTaskNotes(bins));
		assertEquals("19 0 5302 0", one(" select reminder_hour || ' ' || reminder_minute || ' ' || repeat_days || ' ' || repeat_from_complete from task where _id = ? ", bins + ""));
	}

	@Test
	public void mergeLinksNameMatchesKeepsNewerLocalEditsAndDropsServerDeletions() throws Exception {
		TaskList home = f.server.addList("Home");
		Task bread = f.server.addTask(home.getId(), "Bread", null, null);
		sync(SyncType.FULL_MANUAL);
		// After the first pull, local rows are found by their server ids.
		long homeDb = SyncHelper.getListDbId(home.getId());
		long linked = SyncHelper.getTaskDbId(bread.getId(), homeDb);
		assertTrue(linked > 0);

		// A local task without a server id whose create is still queued: the pull links it by its
		// name, once, to that row only; the queued create then makes no second copy.
		long local = DBLocalUtils.addTask("bread", homeDb, -1, false);
		Task secondBread = f.server.addTask(home.getId(), "Bread", null, null);
		SyncHelper.mergeTask(secondBread, homeDb, 2);
		assertEquals(secondBread.getId(), SyncHelper.getTaskServerId(local));
		assertEquals(bread.getId(), SyncHelper.getTaskServerId(linked));
		// Still two bread rows: linking by name made no extra copy.
		assertEquals(2, query(" select _id from task where lower(name) = 'bread' ").size());
		sync(SyncType.SEND_ONLY);
		assertEquals(Arrays.asList("Bread", "Bread"), serverTitles(home.getId()));

		// A server version older than the local change leaves the local row as it is.
		Task stale = secondBread.clone().setTitle("Rye");
		// The server copy is an hour old while the local change time is now, so the merge keeps
		// the local name.
		stale.setUpdated(new DateTime(System.currentTimeMillis() - 3600 * 1000L, 0));
		DBLocalUtils.setTaskLocalChangeTime(local, System.currentTimeMillis() / 1000);
		SyncHelper.mergeTask(stale, homeDb, 2);
		assertEquals("Bread", DBLocalUtils.getTaskName(local));

		// Deleted on the server: the task moves to deleted_task, the list is marked deleted.
		Thread.sleep(1100);
		f.server.deleteTask(home.getId(), bread.getId());
		sync(SyncType.FULL_MANUAL);
		assertFalse(DBLocalUtils.isTaskActive(linked));
		assertEquals(bread.getId(), one(" select server_task_id from deleted_task where task_db_id = ? ", linked + ""));
		f.server.deleteList(home.getId());
		sync(SyncType.FULL_MANUAL);
		assertFalse(DBLocalUtils.isListActive(homeDb));
	}

	@Test
	public void statusTimesAndErrors() throws Exception {
		sync(SyncType.FULL_AUTO_FG);
		assertEquals(SyncStatus.COMPLETE, ServerSync.getStatus());
		assertFalse(ServerSync.isBusy());
		long success = ServerSync.getLastSuccessfulSyncTime(f.app);
		long attempt = ServerSync.getLastFullSyncAttemptTime(f.app);
		assertTrue(System.currentTimeMillis() - success < 60000);
		assertTrue(ServerSync.wasLastFullSyncAttemptSuccessful(f.app));
		// The run reports this message code without account data.
		assertTrue(messages.contains("72811"));
		// the run set the next background sync
		assertNotNull(shadowOf((AlarmManager) f.app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

		// A send-only run keeps the full sync times; with instant pushes off it sends nothing.
		Thread.sleep(5);
		DBLocalUtils.addList("Later", accountId);
		UserPrefs.getSharedPrefs(f.app).edit().putBoolean("pref_push_instant", false).commit();
		sync(SyncType.SEND_ONLY);
		// With instant pushes off, the new list stays queued; the next send with pushes on
		// delivers it.
		assertNull(f.server.findList("Later"));
		UserPrefs.getSharedPrefs(f.app).edit().putBoolean("pref_push_instant", true).commit();
		sync(SyncType.SEND_ONLY);
		assertEquals(SyncStatus.COMPLETE_SEND_ONLY, ServerSync.getStatus());
		assertNotNull(f.server.findList("Later"));
		// A send-only run leaves the full-sync attempt time as it was.
		assertEquals(attempt, ServerSync.getLastFullSyncAttemptTime(f.app));

		// A 401 is an error, and the token is given up so that the next run asks for a new one.
		f.server.setToken("token-2");
		// The server now expects token-2, so the cached token gets a 401.
		sync(SyncType.FULL_MANUAL);
		assertEquals(SyncStatus.ERROR, ServerSync.getStatus());
		assertEquals("401 Unauthorized", ServerSync.getError());
		assertFalse(ServerSync.wasLastFullSyncAttemptSuccessful(f.app));
		assertTrue(ServerSync.getLastFullSyncAttemptTime(f.app) > attempt);
		// The failed run moves the attempt time but not the last success time.
		assertEquals(success, ServerSync.getLastSuccessfulSyncTime(f.app));
		AccountManager accounts = AccountManager.get(f.app);
		assertNull(accounts.peekAuthToken(f.account, ServerSync.AUTH_TOKEN_TYPE));
		// Giving the account manager the new token lets the next run succeed.
		accounts.setAuthToken(f.account, ServerSync.AUTH_TOKEN_TYPE, "token-2");
		sync(SyncType.FULL_MANUAL);
		assertEquals(SyncStatus.COMPLETE, ServerSync.getStatus());

		// An account the device lacks is reported with its name.
		accountId = DBLocalUtils.addAccount("gone@example.com");
		messages.clear();
		sync(SyncType.FULL_MANUAL);
		assertTrue(messages.contains("1403 gone@example.com"));
	}

	@Test
	public void noNetworkKeepsTheQueueForLater() throws Exception {
		long list = DBLocalUtils.addList("Offline made", accountId);
		// With the server stopped, the queued create for the list stays in action_cache.
		f.server.stop();
		sync(SyncType.FULL_MANUAL);
		assertEquals(SyncStatus.ERROR, ServerSync.getStatus());
		assertEquals("No connection to the server", ServerSync.getError());
		assertEquals("1", one(" select count(*) from action_cache where list_id = ? ", list + ""));

		// The new server listens at a new root URL, which the sync reads from PREF_ROOT_URL.
		f.server = new TasksStandInServer(SyncFixture.TOKEN).start();
		UserPrefs.getSharedPrefs(f.app).edit().putString(ServerSync.PREF_ROOT_URL, f.server.getRootUrl()).commit();
		sync(SyncType.SEND_ONLY);
		assertNotNull(f.server.findList("Offline made"));
	}

	@Test
	public void bootSchedulesTheBackgroundSyncWhichSyncsEveryAccount() throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) f.app.getSystemService(Context.ALARM_SERVICE));
		f.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.type);
		// The boot broadcast sets a non-waking alarm about an hour ahead, allowing a minute of
		// slack.
		assertEquals(System.currentTimeMillis() + 60 * 60 * 1000L, alarm.triggerAtTime, 60000);

		f.server.addList("From the web");
		// Firing the alarm runs the background sync, which pulls in the list added on the server.
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		awaitSync();
		assertTrue(DBLocalUtils.isListActive(SyncHelper.getListDbId(f.server.findList("From the web").getId())));
		assertEquals(SyncStatus.COMPLETE, ServerSync.getStatus());
		// What the sync brought in redraws the widgets.
		assertEquals(WidgetService.class.getName(), shadowOf(f.app).getNextStartedService().getComponent().getClassName());

		// Wi-Fi only while on a mobile network: this run is skipped, the next one (waking) is set.
		UserPrefs.getSharedPrefs(f.app).edit().putBoolean("pref_sync_wifi", true).putBoolean("pref_sync_wake", true).commit();
		// On a mobile network with Wi-Fi only set, the run imports nothing (getListDbId gives -1),
		// and the wake setting makes the next alarm RTC_WAKEUP.
		shadowOf((ConnectivityManager) f.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true));
		f.server.addList("Not yet");
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		awaitSync();
		assertEquals(-1, SyncHelper.getListDbId(f.server.findList("Not yet").getId()));
		assertEquals(AlarmManager.RTC_WAKEUP, alarms.peekNextScheduledAlarm().type);

		// A new frequency in the settings moves the next run.
		ActivityController<PrefsActivity> settings = Robolectric.buildActivity(PrefsActivity.class).setup();
		Preference frequency = settings.get().findPreference("pref_sync_frequency");
		// The change listener is called directly with "240" minutes, and the next run moves about
		// four hours ahead.
		frequency.getOnPreferenceChangeListener().onPreferenceChange(frequency, "240");
		assertEquals(System.currentTimeMillis() + 240 * 60 * 1000L, alarms.peekNextScheduledAlarm().triggerAtTime, 60000);
		settings.pause().stop().destroy();
	}
}
