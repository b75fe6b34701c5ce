/*
 * Shows the app's settings screen and wires each setting to its storage and side effects. onCreate
 * inflates the preference tree into the file named by UserPrefs, fills list choices, and installs
 * click and change listeners. Backup, restore, cleanup and rescheduling go through
 * LocalPrefsBackup, LocalDataBackup, DBLocalUtils and ServerSync, with confirmations raised as
 * id-keyed dialogs. onResume refreshes the deleted-lists and deleted-tasks pickers each time the
 * screen returns. onStop starts a background preference autosave, and onDestroy closes the
 * database that onCreate opened.
 */
package com.galsanor.tasks_trial;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.galsanor.tasks_trial.calendar.CalendarSyncHelper2;
import com.galsanor.tasks_trial.db.DBHolder;
import com.galsanor.tasks_trial.db.DBLocalUtils;
import com.galsanor.tasks_trial.db.DBQueries;
import com.galsanor.tasks_trial.pref.CheckboxPrefLong;
import com.galsanor.tasks_trial.sync2.ServerSync;

import java.util.ArrayList;

public class PrefsActivity extends PreferenceActivity {
	/**
	 * Dialog ids passed to showDialog and dispatched by onCreateDialog; each must stay distinct.
	 */
	private static final int DIALOG_TRIAL_FEATURE = 2;
	private static final int DIALOG_CONFIRM_PREFS_LOAD = 3;
	private static final int DIALOG_STORAGE_UNAVAILABLE = 4;
	private static final int DIALOG_AUTOSAVE_INFO = 5;
	private static final int DIALOG_CONFIRM_DATABASE_LOAD = 6;
	private static final int DIALOG_SERVER_SYNC_BUSY = 7;
	private static final int DIALOG_CLEANUP_CONFIRM = 8;

	/**
	 * Request code that tells the ringtone picker's result apart in onActivityResult.
	 */
	private static final int REQUEST_SET_RINGTONE = 101;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Database and user prefs are set up before super.onCreate, because the preference code
		// below reads both.
		DBHolder.initialize(this);
		UserPrefs.init(this);

		super.onCreate(savedInstanceState);

		PreferenceManager pman = getPreferenceManager();
		if (pman != null){
			// The file name is set before the XML is inflated, so every preference reads and
			// writes that file and not the default shared preferences.
			pman.setSharedPreferencesName(UserPrefs.getSharedPrefsFileName());
		}

		addPreferencesFromResource(R.xml.preferences);

		String[] screenKeys = new String[]{
				"cat_tasks",
				"cat_lists",
				"cat_behavior",
				"cat_auto_sync",
				"cat_calendar",
				"cat_reminder",
				"cat_dialog",
				"cat_filters",
				"cat_backup"
		};

		// Only screens whose XML gives no summary get one built from their children's titles.
		generateScreenSummaries(screenKeys);

		populateLists();

		makeEditTextNumeric("pref_distant_days");
		makeEditTextNumeric("pref_snooze");
		makeEditTextNumeric("pref_max_lines_name");
		makeEditTextNumeric("pref_max_lines_notes");

		summarize24HourFormat();

		ListPreference themePref = (ListPreference)findPreference("pref_theme");
		themePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue){
				// The stored theme is turned into a string and compared without case, so picking
				// the current theme again causes no reload.
				if (!Util.equalNoCase(newValue.toString(), UserPrefs.getTheme() + "")){
					UserPrefs.setTheme(newValue.toString());
					reloadApp();
				}
				// Returning false stops the ListPreference from saving the value itself;
				// UserPrefs.setTheme has already stored it and the app restarts.
				return false;
			}
		});

		// Renaming the calendar is blocked until at least one push to the calendar has happened.
		if (!CalendarSyncHelper2.hasPushOccurred(this)){
			Preference gcalName = findPreference("pref_gcal_name");
			gcalName.setEnabled(false);
			gcalName.setSummary("Please wait for a full sync to occur before renaming the calendar.");
		}

		Preference supportPref = findPreference("pref_support");
		// In the lite build the support entry opens the store page and listed features are locked;
		// in the full build both the support entry and its category get a hidden layout.
		if (UserPrefs.isLite()){
			supportPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
				@Override
				public boolean onPreferenceClick(Preference preference){
					Intent marketIntent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("market://details?id=com.galsanor.tasks")
					);
					startActivity(marketIntent);
					return true;
				}
			});

			disableForTrial("pref_collapse_tasks");
			disableForTrial("pref_hide_distant");
			disableForTrial("pref_distant_days");
			disableForTrial("pref_small_checkbox");
			disableForTrial("pref_checkbox_padding");
			disableForTrial("pref_show_headings");
			disableForTrial("pref_heading_colors");
			disableForTrial("pref_headings_smart");
			disableForTrial("pref_choose_ringtone");
			disableForTrial("pref_combine_reminders");
			disableForTrial("pref_calendar_picker");
			disableForTrial("pref_select_cal_day_on_click");
			disableForTrial("pref_first_day_of_week");
			disableForTrial("pref_push_gcal");
			disableForTrial("pref_gcal_name");
			disableForTrial("pref_push_done_tasks");
			disableForTrial("pref_gcal_safe_mode");
			disableForTrial("pref_dragndrop");
			disableForTrial("pref_theme");

		} else{
			supportPref.setLayoutResource(R.layout.support_pref_hidden);
			findPreference("cat_support").setLayoutResource(R.layout.support_pref_hidden);
		}

		ListPreference frequencyPref = (ListPreference)findPreference("pref_sync_frequency");
		frequencyPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue){
				// The new interval is stored before rescheduling, so scheduleNextRun sees the new
				// value; returning true also lets the preference persist it.
				UserPrefs.setSyncFrequencyMinutes((String)newValue);
				ServerSync.scheduleNextRun(PrefsActivity.this);
				return true;
			}
		});

		Preference chooseRingtonePref = findPreference("pref_choose_ringtone");
		chooseRingtonePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference){
				Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");

				// With no saved tone, the system's default notification URI is used as the
				// fallback.
				String existingUri = UserPrefs.getRingtoneSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				if (Util.empty(existingUri)){
					// An empty value is passed as a null URI, which the picker shows as no tone
					// selected.
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Parcelable)null);
				} else{
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(existingUri));
				}

				startActivityForResult(intent, REQUEST_SET_RINGTONE);
				return true;
			}
		});

		Preference autosavePref = findPreference("pref_backup_autosave_info");
		autosavePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference){
				showDialog(DIALOG_AUTOSAVE_INFO);
				return true;
			}
		});

		Preference loadPrefsPref = findPreference("pref_backup_load_settings");
		loadPrefsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference){
				// Loading preferences only needs readable storage and, unlike the data actions
				// below, does not wait for a running sync.
				if (LocalPrefsBackup.isExternalStorageReadable()){
					showDialog(DIALOG_CONFIRM_PREFS_LOAD);
				} else{
					showDialog(DIALOG_STORAGE_UNAVAILABLE);
				}
				return true;
			}
		});

		Preference saveDataPref = findPreference("pref_backup_save_data");
		saveDataPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference){
				// Storage is checked first, then sync state; a backup runs only when storage is
				// writeable and no server sync is busy.
				if (LocalDataBackup.isExternalStorageWriteable()){
					if (ServerSync.isBusy()){
						showDialog(DIALOG_SERVER_SYNC_BUSY);
					} else{
						LocalDataBackup.backupDatabase(PrefsActivity.this);
					}
				} else{
					showDialog(DIALOG_STORAGE_UNAVAILABLE);
				}
				return true;
			}
		});

		Preference loadDataPref = findPreference("pref_backup_load_data");
		loadDataPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference){
				// Restoring asks for confirmation only after storage is readable and no sync is
				// running; the load itself happens in the dialog's Yes handler.
				if (LocalDataBackup.isExternalStorageReadable()){
					if (ServerSync.isBusy()){
						showDialog(DIALOG_SERVER_SYNC_BUSY);
					} else{
						showDialog(DIALOG_CONFIRM_DATABASE_LOAD);
					}
				} else{
					showDialog(DIALOG_STORAGE_UNAVAILABLE);
				}
				return true;
			}
		});

		Preference exportPref = findPreference("pref_backup_export_data");
		exportPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference){
				if (LocalDataBackup.isExternalStorageWriteable()){
					if (ServerSync.isBusy()){
						showDialog(DIALOG_SERVER_SYNC_BUSY);
					} else{
						LocalDataBackup.exportDatabase(PrefsActivity.this);
					}
				} else{
					showDialog(DIALOG_STORAGE_UNAVAILABLE);
				}
				return true;
			}
		});

		Preference cleanupPref = findPreference("pref_cleanup_tasks");
		cleanupPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference){
				// Built afresh each time, so the counts are current.
				removeDialog(DIALOG_CLEANUP_CONFIRM);
				showDialog(DIALOG_CLEANUP_CONFIRM);
				return true;
			}
		});

		Preference newTaskPref = findPreference("pref_shortcut_new_task");
		newTaskPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference){
				// Find the default home app so the shortcut broadcast goes to it
				Intent homeIntent = new Intent(Intent.ACTION_MAIN);
				homeIntent.addCategory(Intent.CATEGORY_HOME);
				ComponentName defaultLauncher = homeIntent.resolveActivity(getPackageManager());

				String launcher = defaultLauncher.getPackageName();

				Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
				shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				shortcutIntent.setComponent(new ComponentName(PrefsActivity.this, DashboardActivity.class));
				shortcutIntent.putExtra("newTask", true);

				Intent launchIntent = new Intent();
				launchIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
				launchIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "New Task");
				launchIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
						Intent.ShortcutIconResource.fromContext(PrefsActivity.this, UserPrefs.iconResource()));

				launchIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
				// Limiting the install-shortcut broadcast to the default launcher's package keeps
				// other apps from receiving it. With no default home app, the resolver of the
				// "android" package answers, and the broadcast goes to every launcher.
				if (!"android".equals(launcher))
					launchIntent.setPackage(launcher);
				sendBroadcast(launchIntent);
				return true;
			}
		});
	}

	@Override
	protected void onResume(){
		super.onResume();

		// Rebuilt on every resume so lists deleted or restored elsewhere show up; the listener is
		// set again each time, replacing the earlier one.
		populateListFromCursor(DBQueries.getDeletedListsQuery(), "name_email", "pref_deleted_lists");

		ListPreference undeleteList = (ListPreference)findPreference("pref_deleted_lists");
		undeleteList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue){
				// The chosen entry value is the row id written by populateListFromCursor.
				Long id = Long.valueOf((String)newValue);
				DBLocalUtils.undeleteList(id);
				populateListFromCursor(DBQueries.getDeletedListsQuery(), "name_email", "pref_deleted_lists");
				// Returning false keeps the picked id from being saved as a preference; the
				// refreshed list no longer holds the restored item.
				return false;
			}
		});

		populateListFromCursor(DBQueries.getDeletedTasksQuery(), "name", "pref_deleted_tasks");
		ListPreference undeleteTask = (ListPreference)findPreference("pref_deleted_tasks");
		undeleteTask.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue){
				Long id = Long.valueOf((String)newValue);
				DBLocalUtils.undeleteTask(id);
				populateListFromCursor(DBQueries.getDeletedTasksQuery(), "name", "pref_deleted_tasks");
				return false;
			}
		});
	}

	@Override
	protected void onStop(){
		// Raises the shared UserPrefs flag before the backup starts, so other code can tell that
		// preferences changed.
		UserPrefs.newValues = true;
		backupPrefs();
		super.onStop();
	}

	@Override
	protected void onDestroy(){
		// Closes the database that onCreate opened through DBHolder.initialize.
		DBHolder.closeDB();
		super.onDestroy();
	}

	private void populateLists(){
		// Date Format
		ListPreference dateFormats = (ListPreference)findPreference("pref_date_format");
		// Entry values match entries by position, so "0" is the system format whose label shows
		// the device's current pattern.
		dateFormats.setEntryValues(new String[]{
				"0",
				"1",
				"2",
				"3"
		});
		dateFormats.setEntries(new String[]{
				"System (" + Util.getSystemDateFormatDescription(this) + ")",
				"MM-DD-YY",
				"DD-MM-YY",
				"YY-MM-DD"
		});

		ListPreference dragndrops = (ListPreference)findPreference("pref_dragndrop");
		dragndrops.setEntryValues(new String[]{
				"0",
				"1",
				"2"
		});
		dragndrops.setEntries(new String[]{
				"Never show handles",
				"Show on selected task",
				"Always show handles"
		});

		ListPreference collapseListChoice = (ListPreference)findPreference("pref_list_collapse_choice");
		collapseListChoice.setEntryValues(new String[]{
				"0",
				"1",
				"2"
		});
		collapseListChoice.setEntries(new String[]{
				"Never",
				"Only Custom Order",
				"Always"
		});

		ListPreference firstDay = (ListPreference)findPreference("pref_first_day_of_week");
		// Stored values are 1, 2 and 7 for Sunday, Monday and Saturday, matched by position.
		firstDay.setEntryValues(new String[]{
				"1",
				"2",
				"7"
		});
		firstDay.setEntries(new String[]{
				"Sunday",
				"Monday",
				"Saturday"
		});

		// The quick-add picker is filled once here from every list, unlike the deleted-item
		// pickers that refresh on resume.
		populateListFromCursor(DBQueries.getAllListsQuery(), "name_email", "pref_quickadd_list");
	}

	/**
	 * Locks a lite-build feature: disables it and replaces its summary with a full-version notice.
	 */
	private void disableForTrial(String prefName){
		String summary = "Available in Full Version Only";
		Preference pref = findPreference(prefName);
		pref.setEnabled(false);
		pref.setSummary(summary);

		// Checkboxes are also unchecked, and their on and off summaries are overwritten, because
		// those would otherwise be shown in place of the plain summary.
		if (CheckBoxPreference.class.isInstance(pref)){
			CheckBoxPreference cbPref = (CheckBoxPreference)pref;
			cbPref.setChecked(false);
			cbPref.setSummaryOn(summary);
			cbPref.setSummaryOff(summary);
		}
	}


	/**
	 * Restricts an EditTextPreference to unsigned whole numbers: the phone input class brings up a
	 * numeric keypad, and the listener accepts only digits, with no sign or decimal point.
	 */
	private void makeEditTextNumeric(String prefName){
		EditTextPreference pref = (EditTextPreference)findPreference(prefName);
		EditText text = pref.getEditText();
		text.setInputType(InputType.TYPE_CLASS_PHONE);
		text.setKeyListener(DigitsKeyListener.getInstance(false, false));
	}

	/**
	 * The activity builds each dialog once per id and reuses it on later showDialog calls, so
	 * values computed inside a dialog builder reflect the first time it was shown, unless the
	 * caller removes the dialog first. Unknown ids return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id){
		Dialog result = null;

		switch (id){
			case DIALOG_TRIAL_FEATURE:
				result = dialogTrial();
				break;
			case DIALOG_CONFIRM_PREFS_LOAD:
				result = dialogConfirmPrefsLoad();
				break;
			case DIALOG_STORAGE_UNAVAILABLE:
				result = dialogStorageUnavailable();
				break;
			case DIALOG_AUTOSAVE_INFO:
				result = dialogAutosaveInfo();
				break;
			case DIALOG_CONFIRM_DATABASE_LOAD:
				result = dialogConfirmDatabaseLoad();
				break;
			case DIALOG_SERVER_SYNC_BUSY:
				result = dialogServerSyncBusy();
				break;
			case DIALOG_CLEANUP_CONFIRM:
				result = dialogCleanupConfirm();
				break;
		}
		return result;
	}

	private Dialog dialogTrial(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				"Thank you for using GTO Lite!\n" +
						"\n" +
						"The full version adds:\n" +
						"\n" +
						"-Calendar-style date picker.\n" +
						"-Collapsible subtasks.\n" +
						"-Multi-level sorting.\n" +
						"-Enable drag and drop handle on all tasks.\n" +
						"-Push tasks to your Android Calendar.\n" +
						"-Integration with Pure Calendar Widget & Agenda Widget from Everybody all the Time.\n" +
						"-Full widget customization.\n" +
						"-Hide tasks in distant future.\n" +
						"-Light and dark display themes.\n"
		)
				.setIcon(UserPrefs.iconResource())
				.setTitle("Trial Version")
				.setCancelable(true)
				.setPositiveButton("View Market", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id){
						dialog.cancel();
						try{
							Intent marketIntent = new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("market://details?id=com.galsanor.tasks")
							);
							startActivity(marketIntent);
						} catch (Exception e){
							Dbg.log(getClass().getName() + ".dialogTrial", e);
						}
					}
				})
				.setNegativeButton("Not Now", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id){
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		return alert;
	}


	private Dialog dialogConfirmPrefsLoad(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Preferences Load")
				.setIcon(R.drawable.warning)
				.setMessage("This will overwrite your current preferences with those found in the backup file.\n" +
						"\n" +
						"Are you sure you want to proceed?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						loadSettings();
						dialog.cancel();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						dialog.cancel();
					}
				});
		return builder.create();
	}

	private Dialog dialogStorageUnavailable(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Storage Error")
				.setIcon(R.drawable.warning)
				.setMessage(getString(R.string.app_name) + " could not access the SD card.\n" +
						"If your device is connected to a computer through USB, please disconnect the USB cable and try again.")
				.setPositiveButton("OK", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						dialog.cancel();
					}
				});
		return builder.create();
	}

	private Dialog dialogAutosaveInfo(){
		// The second sentence is chosen when the dialog is built, depending on whether the lite
		// build is running.
		String message =
				"GTO automatically attempts to keep a copy of your preferences in a backup file, located on the SD Card at GTO_Backup/preferences.txt.\n" +
						"\n" +
						(UserPrefs.isLite() ? "When you upgrade to the full version of GTO" : "If you ever need to reinstall GTO") +
						", you can choose to restore your preferences from this file.";

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Preference Autosave")
				.setIcon(UserPrefs.iconResource())
				.setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						dialog.cancel();
					}
				});
		return builder.create();
	}

	private Dialog dialogConfirmDatabaseLoad(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Database Load")
				.setIcon(R.drawable.warning)
				.setMessage("This will overwrite your current database with the saved database file. " +
						"This will replace your current accounts, lists, and tasks. " +
						"If you have any unsynced tasks, they will be lost.\n" +
						"\n" +
						"Are you sure you want to restore everything from the saved database?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						// The restore runs before the dialog closes; the warning above tells the
						// user that unsynced tasks are replaced.
						LocalDataBackup.loadBackup(PrefsActivity.this);
						dialog.cancel();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						dialog.cancel();
					}
				});
		return builder.create();
	}

	private Dialog dialogServerSyncBusy(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Sync in Progress")
				.setIcon(R.drawable.warning)
				.setMessage("This action can't be performed during a server sync. Please wait until the current sync is finished and try again.")
				.setPositiveButton("OK", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						dialog.cancel();
					}
				});
		return builder.create();
	}

	private Dialog dialogCleanupConfirm(){
		// Counts and ids are gathered once, when the dialog is built, which is why the click
		// handler removes the dialog before showing it.
		final ArrayList<Long> emptyTasks = DBLocalUtils.getEmptyTasks();
		final ArrayList<Long> duplicateTasks = DBLocalUtils.getDuplicateTasks();
		// Ids that are both empty and duplicate stay only in the empty list, so each is counted
		// and deleted once; for example empty {3,5} and duplicate {5,8} become duplicate {8}.
		duplicateTasks.removeAll(emptyTasks);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Confirm Cleanup")
				.setIcon(R.drawable.warning)
				.setMessage("Found " + emptyTasks.size() + " empty tasks and " + duplicateTasks.size() + " pairs of duplicate tasks " +
						"(Only one task of each pair will be deleted).\n" +
						"\n" +
						"Are you sure you want to delete these?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						Toast.makeText(PrefsActivity.this, "Cleaning...", Toast.LENGTH_SHORT).show();
						// Deletion and the send-only sync run off the UI thread; the finishing
						// toast goes through Util.toastInThread because it is raised from this
						// worker thread.
						Thread thread = new Thread(){
							@Override
							public void run(){
								DBLocalUtils.deleteTasks(emptyTasks);
								DBLocalUtils.deleteTasks(duplicateTasks);
								// After the local deletions, a send-only sync is started with -1L
								// as the account argument.
								ServerSync.syncAccount(-1L, ServerSync.SyncType.SEND_ONLY, PrefsActivity.this);
								Util.toastInThread(PrefsActivity.this, "Finished task cleanup." , Toast.LENGTH_SHORT);
							}
						};
						thread.start();
						dialog.cancel();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						dialog.cancel();
					}
				});
		return builder.create();
	}

	/**
	 * Overwrites the stored preferences from the backup file, then restarts this screen so every
	 * preference re-reads its value.
	 */
	private void loadSettings(){
		LocalPrefsBackup.loadPreferences(this);
		reloadActivity();
	}

	/**
	 * Restarts this activity with its own intent; the zero transitions before and after finish,
	 * along with the no-animation flag, hide the swap.
	 */
	private void reloadActivity(){
		Intent intent = (PrefsActivity.this).getIntent();
		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		overridePendingTransition(0, 0);
		startActivity(intent);
	}

	/**
	 * Returns to the dashboard with the "reloadApp" extra instead of reopening settings, so the
	 * whole app picks up the new theme.
	 */
	private void reloadApp(){
		Intent intent = new Intent(this, DashboardActivity.class);
		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("reloadApp", true);
		finish();
		overridePendingTransition(0, 0);
		startActivity(intent);
	}

	/**
	 * Takes over the cursor and closes it. Entries come from the named column, and values come
	 * from column 0 as text ids, kept in parallel order; an empty cursor leaves the list with no
	 * choices.
	 */
	private void populateListFromCursor(Cursor c, String nameColumn, String prefName){
		ArrayList<String> listNames = new ArrayList<String>();
		ArrayList<String> listIds = new ArrayList<String>();
		while (c.moveToNext()){
			listNames.add(c.getString(c.getColumnIndex(nameColumn)));
			listIds.add(c.getInt(0) + "");
		}
		c.close();

		ListPreference listPref = (ListPreference)findPreference(prefName);
		listPref.setEntries(listNames.toArray(new String[listNames.size()]));
		listPref.setEntryValues(listIds.toArray(new String[listIds.size()]));
	}

	/**
	 * Keys that are missing or are not PreferenceScreens are skipped. For children titled "Sync"
	 * and "Frequency" the summary becomes "Sync, Frequency."; a screen with no children gets just
	 * ".".
	 */
	private void generateScreenSummaries(String[] screenKeys){
		for (String key : screenKeys){
			Preference pref = findPreference(key);
			if (pref instanceof PreferenceScreen){
				PreferenceScreen screen = (PreferenceScreen)pref;
				if (Util.empty(screen.getSummary())){
					String summary = "";
					for (int i = 0; i < screen.getPreferenceCount(); i++){
						Preference child = screen.getPreference(i);
						// A separator goes before every title except the first, so no trailing
						// comma is left before the closing period.
						summary += i == 0 ? "" : ", ";
						summary += child.getTitle();
					}
					pref.setSummary(summary + ".");
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled picks are ignored; only an accepted pick changes the stored tone.
		if (requestCode == REQUEST_SET_RINGTONE && resultCode == RESULT_OK){
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			// A null picked URI means the user chose no tone, and it is stored as an empty string,
			// which the picker setup above turns back into a null URI.
			if (uri == null){
				UserPrefs.setRingtoneSound("");
			} else{
				UserPrefs.setRingtoneSound(uri.toString());
			}
		}
	}

	/**
	 * Shows a sample time in the active format and sets a listener that stores the new choice and
	 * calls this method again, so the summary follows each toggle.
	 */
	private void summarize24HourFormat(){
		CheckboxPrefLong pref = (CheckboxPrefLong)findPreference("pref_24h_format");
		if (UserPrefs.is24HourFormat()){
			pref.setSummary("13:00");
		} else{
			pref.setSummary("1:00 pm");
		}

		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener(){
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue){
				try{
					boolean isChecked = (Boolean)newValue;
					UserPrefs.set24HourFormat(isChecked);
					// Calling back in rereads the just-stored flag to refresh the summary; the
					// listener it installs replaces this one.
					summarize24HourFormat();
				} catch (Exception e){
				}
				return true;
			}
		});
	}

	/**
	 * Writes the autosave file on a new thread so leaving the screen is not held up by storage
	 * I/O; any exception is logged and dropped.
	 */
	private void backupPrefs(){
		new Thread(){
			@Override
			public void run(){
				try{
					LocalPrefsBackup.autosavePreferences(PrefsActivity.this);
				} catch (Exception e){
					Dbg.log("PrefsActivity.backupPrefs", e);
				}
			}
		}.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater inflater = getMenuInflater();
		// Inflates the help menu, whose only handled item opens the preferences help page in a
		// viewer.
		inflater.inflate(R.menu.help_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean result;
		switch (item.getItemId()){
			case R.id.menuHelp:{
				Intent helpIntent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://help.vendor.example/preferences")
				);
				startActivity(helpIntent);

				result = true;
				break;
			}
			default:{
				// Unhandled items return false so the framework's default handling still applies.
				result = false;
				break;
			}
		}
		return result;
	}
}
