/*
 * Builds and wires every dialog a DashboardActivity shows, keyed by the integer ids below.
 * createDialog switches on an id, calls one private builder, and attaches a dismiss listener that
 * drops the built instance, so the next show rebuilds it from current state. Most builders read
 * and write the activity's public fields (selectedTaskId, displayListId, taskToDelete,
 * accountToDeleteId) and persist changes through DBLocalUtils, UserPrefs and ServerSync. The
 * new-task dialog and its due-date, notes, repeat and reminder sub-dialogs share a static draft
 * held in the newTask* fields and three button references, so the main form must be built before
 * any sub-dialog reports back. Picker callbacks arrive on throwaway DialogHelper instances that
 * write that same static draft.
 */
package com.galsanor.tasks_trial;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Time;
import android.text.method.TextKeyListener;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;
import com.galsanor.tasks_trial.adapter2.TaskListAdapter;
import com.galsanor.tasks_trial.db.DBLocalUtils;
import com.galsanor.tasks_trial.db.DBQueries;
import com.galsanor.tasks_trial.db.TaskProvider;
import com.galsanor.tasks_trial.reminder.ReminderManager;
import com.galsanor.tasks_trial.sync2.ServerSync;
import com.galsanor.tasks_trial.widget2.WidgetPrefs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Implements the three picker callback interfaces so that a fresh instance can be handed to
 * DatePickerDialog, CalendarDialog and TimePickerDialog. In this file, instances are created only
 * for that purpose, and every callback writes static fields, so it makes no difference which
 * instance receives a callback.
 */
public class DialogHelper implements DatePickerDialog.OnDateSetListener,
		CalendarDialog.OnDateChosenListener, TimePickerDialog.OnTimeSetListener {

	/**
	 * Dialog ids passed to the activity's showDialog and removeDialog and matched in createDialog.
	 * Each value must stay distinct, since two equal ids would share one cached dialog.
	 * GENERIC_MESSAGE and NON_SYSTEM_ACCOUNT also need a Bundle of arguments.
	 */
	public static final int CONFIRM_ACCOUNT_DELETE = 4;
	public static final int CHOOSE_EDIT_LIST = 6;
	public static final int NEW_LIST_NAME = 7;
	public static final int NEW_TASK = 8;
	public static final int TRIAL = 9;
	public static final int UPDATE_DETAILS = 10;
	public static final int CHOOSE_ACCOUNT = 11;
	public static final int ABOUT = 12;
	public static final int EULA = 13;
	public static final int CONFIRM_TASK_DELETE = 15;
	public static final int INTRODUCTION = 16;
	public static final int NEW_TASK_DUE_DATE = 17;
	public static final int NEW_TASK_NOTES = 18;
	public static final int NEW_TASK_REPEAT = 19;
	public static final int NEW_TASK_REMINDER = 20;
	public static final int CONFIRM_CLEAR_ALL_COMPLETED = 21;
	public static final int CHOOSE_SORT_ORDER = 22;
	public static final int CHOOSE_LIST = 23;
	public static final int REQUIRES_CUSTOM_ORDER = 24;
	public static final int QUICK_EDIT_NAME = 25;
	public static final int QUICK_EDIT_DUE_DATE = 26;
	public static final int QUICK_EDIT_REPEAT = 27;
	public static final int QUICK_EDIT_REMINDER = 28;
	public static final int QUICK_EDIT_NOTES = 29;
	public static final int CONFIRM_LIST_DELETE = 30;
	public static final int CONFIRM_CLEAR_LIST_COMPLETED = 31;
	public static final int DELETE_OFFLINE_LIST = 32;
	public static final int SYNC_ERROR = 33;
	public static final int NEW_SUBTASK = 34;
	public static final int CONVERTING_NEW_API = 35;
	public static final int GENERIC_MESSAGE = 36;
	public static final int NON_SYSTEM_ACCOUNT = 37;
	public static final int LOAD_PREFS_BACKUP = 38;

	/**
	 * Drops the activity's cached instances for the listed ids, so each one is rebuilt with
	 * current data the next time it is shown. Ids not listed here, such as NEW_TASK and its
	 * sub-dialog ids, keep any instance that was already built.
	 */
	public static void removeAllDialogs(DashboardActivity activity) {
		activity.removeDialog(DialogHelper.CONFIRM_ACCOUNT_DELETE);
		activity.removeDialog(DialogHelper.CHOOSE_EDIT_LIST);
		activity.removeDialog(DialogHelper.NEW_LIST_NAME);
		activity.removeDialog(DialogHelper.TRIAL);
		activity.removeDialog(DialogHelper.CHOOSE_ACCOUNT);
		activity.removeDialog(DialogHelper.ABOUT);
		activity.removeDialog(DialogHelper.EULA);
		activity.removeDialog(DialogHelper.CONFIRM_TASK_DELETE);
		activity.removeDialog(DialogHelper.CONFIRM_CLEAR_ALL_COMPLETED);
		activity.removeDialog(DialogHelper.CHOOSE_SORT_ORDER);
		activity.removeDialog(DialogHelper.CHOOSE_LIST);
		activity.removeDialog(DialogHelper.REQUIRES_CUSTOM_ORDER);
		activity.removeDialog(DialogHelper.QUICK_EDIT_NAME);
		activity.removeDialog(DialogHelper.QUICK_EDIT_DUE_DATE);
		activity.removeDialog(DialogHelper.QUICK_EDIT_REPEAT);
		activity.removeDialog(DialogHelper.QUICK_EDIT_REMINDER);
		activity.removeDialog(DialogHelper.QUICK_EDIT_NOTES);
		activity.removeDialog(DialogHelper.CONFIRM_LIST_DELETE);
		activity.removeDialog(DialogHelper.CONFIRM_CLEAR_LIST_COMPLETED);
		activity.removeDialog(DialogHelper.DELETE_OFFLINE_LIST);
		activity.removeDialog(DialogHelper.SYNC_ERROR);
		activity.removeDialog(DialogHelper.NON_SYSTEM_ACCOUNT);
	}

	/**
	 * Returns null in four cases: an unknown id, NEW_SUBTASK when no task is selected, and
	 * GENERIC_MESSAGE or NON_SYSTEM_ACCOUNT when args is null. Callers must allow for a null
	 * result.
	 */
	public static Dialog createDialog(int id, Bundle args,
			final DashboardActivity activity) {
		Dialog result = null;
		boolean customDismissListener = false;
		switch (id) {
		case CONFIRM_ACCOUNT_DELETE:
			result = dialogConfirmAccountDelete(activity);
			break;
		case CHOOSE_EDIT_LIST:
			result = dialogChooseEditList(activity);
			break;
		case NEW_LIST_NAME:
			result = dialogNewListName(activity);
			break;
		case NEW_TASK:
			// A plain new task has no parent. Clearing the parent here keeps one left over from an
			// earlier subtask draft out of this task.
			newTaskParent = -1;
			result = dialogNewTask(activity);
			break;
		case TRIAL:
			result = dialogTrial(activity);
			break;
		case UPDATE_DETAILS:
			result = dialogUpdateDetails(activity);
			break;
		case CHOOSE_ACCOUNT:
			result = dialogChooseAccount(activity);
			break;
		case ABOUT:
			result = dialogAbout(activity);
			break;
		case EULA:
			result = dialogEula(activity);
			break;
		case CONFIRM_TASK_DELETE:
			result = dialogConfirmTaskDelete(activity);
			break;
		case INTRODUCTION:
			result = dialogIntroduction(activity);
			break;
		case NEW_TASK_DUE_DATE:
			result = dialogNewTaskDueDate(activity);
			break;
		case NEW_TASK_NOTES:
			result = dialogNewTaskNotes(activity);
			break;
		case NEW_TASK_REPEAT:
			result = dialogNewTaskRepeat(activity);
			break;
		case NEW_TASK_REMINDER:
			result = dialogNewTaskReminder(activity);
			break;
		case CONFIRM_CLEAR_ALL_COMPLETED:
			result = dialogConfirmClearCompleted(activity);
			break;
		case CHOOSE_SORT_ORDER:
			// A null WidgetPrefs and false put the sort dialog in per-list mode, acting on
			// activity.displayListId. The activity serves both as the owner and as the context the
			// dialog is built in.
			result = dialogChooseSortOrder(activity, null, false, activity);
			// The sort dialog sets its own dismiss listener, and a Dialog holds only one.
			// Attaching the generic listener below would replace it and skip onSortOrderSelected.
			customDismissListener = true;
			break;
		case CHOOSE_LIST:
			result = dialogChooseList(activity);
			break;
		case REQUIRES_CUSTOM_ORDER:
			result = dialogRequiresCustomOrder(activity);
			break;
		case QUICK_EDIT_NAME:
			result = dialogQuickEditName(activity);
			break;
		case QUICK_EDIT_DUE_DATE:
			result = dialogQuickEditDueDate(activity);
			break;
		case QUICK_EDIT_REPEAT:
			result = dialogQuickEditRepeat(activity);
			break;
		case QUICK_EDIT_REMINDER:
			result = dialogQuickEditReminder(activity);
			break;
		case QUICK_EDIT_NOTES:
			result = dialogQuickEditNotes(activity);
			break;
		case CONFIRM_LIST_DELETE:
			result = dialogConfirmListDelete(activity);
			break;
		case CONFIRM_CLEAR_LIST_COMPLETED:
			result = dialogConfirmClearListCompleted(activity);
			break;
		case DELETE_OFFLINE_LIST:
			result = dialogDeleteOfflineList(activity);
			break;
		case SYNC_ERROR:
			result = dialogSyncError(activity);
			break;
		case NEW_SUBTASK:
			// A subtask takes its parent from the current selection. A value of -1 means nothing
			// is selected, and then no dialog is built.
			if (activity.selectedTaskId > -1) {
				newTaskParent = activity.selectedTaskId;
				result = dialogNewTask(activity);
			}
			break;
		case CONVERTING_NEW_API:
			result = dialogConvertingNewAPI(activity);
			break;
		case GENERIC_MESSAGE:
			// Title and message come from the "title" and "message" keys and are read only here,
			// when the dialog is built. A later show with new text therefore needs the old
			// instance removed first.
			if (args != null) {
				String title = args.getString("title");
				String message = args.getString("message");
				result = dialogGenericMessage(activity, title, message);
			}
			break;
		case NON_SYSTEM_ACCOUNT:
			if (args != null) {
				String accountName = args.getString("accountName");
				result = dialogNonSystemAccount(activity, accountName);
			}
			break;
		case LOAD_PREFS_BACKUP:
			result = dialogLoadPrefsBackup(activity);
			break;
		}
		// Removing the dialog on every dismiss forces a rebuild on the next show. Each builder
		// then reads fresh data instead of the activity reusing the instance it built earlier.
		if (!customDismissListener && result != null) {
			final int dialogId = id;
			result.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					activity.removeDialog(dialogId);
				}
			});
		}
		return result;
	}

	private static Dialog dialogChooseAccount(final DashboardActivity activity) {
		ArrayList<String> accountNames = new ArrayList<String>();
		GoogleAccountManager manager = new GoogleAccountManager(activity);
		Account[] androidAccounts = manager.getAccounts();
		for (int i = 0; i < androidAccounts.length; i++)
			accountNames.add(androidAccounts[i].name.toLowerCase());

		String offlineAccountEmail = activity
				.getString(R.string.offline_task_account_email);
		// Adds stored accounts that are no longer on the device, so they can still be unticked and
		// removed.
		Cursor accountCursor = DBQueries.getAccountsQuery();
		while (accountCursor.moveToNext()) {
			String email = accountCursor.getString(accountCursor
					.getColumnIndex("email")).toLowerCase();
			if (!accountNames.contains(email)
					&& !Util.equalNoCase(email, offlineAccountEmail))
				accountNames.add(email);
		}
		accountCursor.close();

		// A row starts ticked when the account already has a local id, that is, when getAccountId
		// does not return -1.
		final boolean[] activeAccounts = new boolean[accountNames.size()];
		for (int i = 0; i < accountNames.size(); i++) {
			if (DBLocalUtils.getAccountId(accountNames.get(i)) != -1)
				activeAccounts[i] = true;
			else
				activeAccounts[i] = false;
		}

		final ArrayList<String> accountNamesCopy = accountNames;
		DialogInterface.OnMultiChoiceClickListener accountToggleListener = new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which,
					boolean isChecked) {
				String accountEmail = accountNamesCopy.get(which).toLowerCase();

				if (isChecked) {
					// Only an account that is not already active is added, so ticking an active
					// account again does not create a second copy.
					if (!DBLocalUtils.isAccountActive(DBLocalUtils
							.getAccountId(accountEmail))) {
						DBLocalUtils.addAccount(accountEmail);
						// The sync targets the highest account id. This relies on addAccount
						// having just given the new account the largest id.
						ServerSync.syncAccount(
								DBLocalUtils.getMaxAccountId(),
								ServerSync.SyncType.FULL_MANUAL, activity,
								activity, activity.syncStatusHandler);
					}
				} else {
					// The id is passed through the activity field because the confirmation dialog
					// reads it when it is built. It must therefore be set before showDialog.
					activity.accountToDeleteId = DBLocalUtils
							.getAccountId(accountEmail);
					activity.showDialog(DialogHelper.CONFIRM_ACCOUNT_DELETE);
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Accounts").setCancelable(true)
				.setNeutralButton("System Settings", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent settingsIntent = new Intent(
								android.provider.Settings.ACTION_SETTINGS);
						activity.startActivity(settingsIntent);
					}
				});
		// With no accounts at all, a message replaces the empty checkbox list, and the System
		// Settings button remains available.
		if (accountNames.isEmpty())
			builder.setMessage("No accounts found." + "\n\n"
					+ "Add one in the system settings Accounts screen.");
		else
			builder.setMultiChoiceItems(accountNames.toArray(new String[0]),
					activeAccounts, accountToggleListener);

		AlertDialog pickAccountDialog = builder.create();
		pickAccountDialog.setCancelable(true);
		return pickAccountDialog;
	}

	private static Dialog dialogConfirmAccountDelete(
			final DashboardActivity activity) {
		// Reads accountToDeleteId at build time, so the account chooser must set it before showing
		// this dialog. Both buttons reset it to -1 so a stale id is not reused.
		String accountEmail = DBLocalUtils.getAccountEmail(
				activity.accountToDeleteId).toLowerCase();
		String message = "Are you sure you want to delete '"
				+ accountEmail
				+ "' from Google Tasks Organizer?\n\n"
				+ "Note: Your Google account will not be changed, and you can add this account again to Google Tasks Organizer at any time, but you will lose any unsynced tasks.";

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message)
				.setIcon(R.drawable.warning)
				.setTitle("Confirm Delete")
				.setCancelable(true)
				.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						activity.removeAccountConfirmed(activity.accountToDeleteId);
						activity.accountToDeleteId = -1;
						dialog.cancel();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						activity.accountToDeleteId = -1;
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		return alert;
	}

	/**
	 * Shows every list with its account email; picking one switches the main screen into edit mode
	 * for that list. The adapter's cursor is handed to the activity to manage. The click handler
	 * runs a fresh query and maps the tapped row position to a list id.
	 */
	private static Dialog dialogChooseEditList(final DashboardActivity activity) {
		Cursor queryResult = DBQueries.getAllListsQuery();
		activity.manageCursor(queryResult);
		SimpleCursorAdapter taskListAdapter = new SimpleCursorAdapter(activity,
				R.layout.dialog_list_account, queryResult, new String[] {
						"name", "email" }, new int[] {
						R.id.ListNameText, R.id.ListEmailText });
		DialogInterface.OnClickListener listListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Only the row position is carried over, so the fresh query must return lists in
				// the same order as the adapter's cursor, or a different list is opened.
				activity.displayListId = DBLocalUtils.getListIdByPosition(
						DBQueries.getAllListsQuery(), which);
				activity.saveDisplayList();
				// The steps persist the chosen list, switch the mode, clear any selection, refresh
				// the header and status bar, then rebuild and scroll the task list. Building the
				// list after the mode change makes it render in edit mode.
				activity.listMode = TaskListAdapter.LISTMODE_EDIT_LIST;
				activity.setSelectedTask(-1);
				activity.updateListButton();
				activity.showListModeStatusBar();
				activity.createTaskList();
				activity.scrollToTop();
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Edit Lists")
				.setCancelable(true)
				.setPositiveButton("New\nList", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						activity.showDialog(DialogHelper.NEW_LIST_NAME);
						dialog.cancel();
					}
				})
				.setNeutralButton("Clear All Completed", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						activity.showDialog(DialogHelper.CONFIRM_CLEAR_ALL_COMPLETED);
						dialog.cancel();
					}
				})
				.setNegativeButton("Cancel\n", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).setAdapter(taskListAdapter, listListener);
		AlertDialog pickListDialog = builder.create();
		return pickListDialog;
	}

	/**
	 * Asks for a list name and the account to create it in. The keyboard's Done action and the
	 * Create List button run the same steps. The Done path removes the dialog itself because it
	 * has no DialogInterface to cancel.
	 */
	private static Dialog dialogNewListName(final DashboardActivity activity) {
		LinearLayout listLayout = new LinearLayout(activity);
		final EditText listNameView = new EditText(activity);
		TextView accountLabel = new TextView(activity);
		final Spinner accountSpinner = new Spinner(activity);

		listLayout.setOrientation(LinearLayout.VERTICAL);
		accountLabel.setText("Account:");
		// INVISIBLE rather than GONE, so the label keeps its space above the spinner.
		accountLabel.setVisibility(View.INVISIBLE);

		Cursor queryResult = DBQueries.getAccountsQuery();
		activity.manageCursor(queryResult);
		SimpleCursorAdapter accountAdapter = new SimpleCursorAdapter(activity,
				android.R.layout.simple_spinner_item, queryResult,
				new String[] { "email" },
				new int[] { android.R.id.text1 });
		accountAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		accountSpinner.setAdapter(accountAdapter);

		// Preselects the account that owns the quick-add list. getAccountPosition maps that
		// account id to its row in a fresh accounts query.
		long listAccountId = DBLocalUtils.getListAccountId(UserPrefs
				.getQuickAddListId());
		accountSpinner.setSelection(DBLocalUtils.getAccountPosition(
				DBQueries.getAccountsQuery(), listAccountId));

		listNameView
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						String listName = ((EditText) v).getText().toString();
						// An empty name creates nothing. Returning true below still consumes the
						// Done action, so the dialog stays open for another try.
						if (!Util.empty(listName)) {
							long accountId = DBLocalUtils.getAccountIdByPosition(
									DBQueries.getAccountsQuery(),
									accountSpinner.getSelectedItemPosition());
							// Creating a list in the offline account turns on the display of
							// offline lists, so the new list is visible at once.
							if (Util.equalNoCase(activity
									.getString(R.string.offline_task_account_email), DBLocalUtils
									.getAccountEmail(accountId)))
								UserPrefs.setShowOfflineLists(true);

							// displayListId is set before NEW_TASK is shown, so the new-task
							// dialog's default-list rules pick this new list for the first task.
							activity.displayListId = DBLocalUtils.addList(
									listName, accountId);
							activity.onListChanged();

							activity.showDialog(DialogHelper.NEW_TASK);
							ServerSync.syncAccountSendOnly(accountId, activity,
									activity, activity.syncStatusHandler);
							TaskProvider.notifyChange(activity);

							activity.removeDialog(DialogHelper.NEW_LIST_NAME);
						}
						return true;
					}
				});
		listNameView.setKeyListener(new TextKeyListener(
				TextKeyListener.Capitalize.WORDS, false));
		listNameView.setImeOptions(EditorInfo.IME_ACTION_DONE);

		listLayout.addView(listNameView);
		listLayout.addView(accountLabel);
		listLayout.addView(accountSpinner);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("New List Name")
				.setCancelable(true)
				.setPositiveButton("Create List", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String listName = listNameView.getText().toString();
						// With an empty name nothing is created, but the AlertDialog button still
						// closes the dialog.
						if (!Util.empty(listName)) {
							long accountId = DBLocalUtils.getAccountIdByPosition(
									DBQueries.getAccountsQuery(),
									accountSpinner.getSelectedItemPosition());
							if (Util.equalNoCase(activity
									.getString(R.string.offline_task_account_email), DBLocalUtils
									.getAccountEmail(accountId)))
								UserPrefs.setShowOfflineLists(true);

							activity.displayListId = DBLocalUtils.addList(
									listName, accountId);
							activity.onListChanged();

							activity.showDialog(DialogHelper.NEW_TASK);
							ServerSync.syncAccountSendOnly(accountId, activity,
									activity, activity.syncStatusHandler);
							TaskProvider.notifyChange(activity);
							dialog.cancel();
						}
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						activity.hideKeyboard((Dialog) dialog, listNameView,
								true);
						dialog.cancel();
					}
				}).setView(listLayout);
		Dialog dialog = builder.create();
		activity.showKeyboard(dialog, listNameView);
		return dialog;
	}

	/**
	 * Lists what the paid edition adds and offers to open its store page. Starting the intent is
	 * wrapped because no app may handle the market scheme, and any exception is only logged.
	 */
	private static Dialog dialogTrial(final DashboardActivity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(
				"Thank you for using GTO Lite!\n\nThe full version adds:\n\n"
						+ "-Calendar-style date picker.\n"
						+ "-Collapsible subtasks.\n"
						+ "-Multi-level sorting.\n"
						+ "-Enable drag and drop handle on all tasks.\n"
						+ "-Push tasks to your Android Calendar.\n"
						+ "-Integration with Pure Calendar Widget & Agenda Widget from Everybody all the Time.\n"
						+ "-Full widget customization.\n"
						+ "-Hide tasks in distant future.\n"
						+ "-Light and dark display themes.\n")
				.setIcon(UserPrefs.iconResource())
				.setTitle("Trial Version")
				.setCancelable(true)
				.setPositiveButton("View Market", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						try {
							Intent marketIntent = new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=com.example.tasks"));
							activity.startActivity(marketIntent);
						} catch (Exception e) {
							Dbg.log(getClass().getName() + ".dialogTrial", e);
						}
					}
				})
				.setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		return alert;
	}

	/**
	 * Builds a white text view at size 16 whose web addresses become tappable links. The
	 * background is black at alpha 64 of 255, about a quarter opacity, and the padding is equal on
	 * all four sides.
	 */
	private static TextView linkedTextView(String message, int padding,
			DashboardActivity activity) {
		TextView result = new TextView(activity);
		result.setAutoLinkMask(Linkify.WEB_URLS);
		result.setText(message);
		result.setBackgroundColor(Color.argb(64, 0, 0, 0));
		result.setTextColor(Color.WHITE);
		result.setTextSize(16);
		result.setPadding(padding, padding, padding, padding);
		return result;
	}

	/**
	 * Wraps a view in a ScrollView so long texts, such as the change list, can be scrolled on
	 * small screens.
	 */
	private static ScrollView scrollify(View contents, DashboardActivity activity) {
		ScrollView result = new ScrollView(activity);
		result.addView(contents);
		return result;
	}

	/**
	 * Shows a fixed change list in a scrollable linked text view. The negative button stores a
	 * preference that turns these notes off.
	 */
	private static Dialog dialogUpdateDetails(final DashboardActivity activity) {
		String details = new StringBuilder(activity.getString(R.string.app_name))
				.append("\n\n")
				.append("3.1.26")
				.append("\n")
				.append("-Fixed Force Close errors from widget.\n")
				.append("-Fixed widget click action problems.\n")
				.append("-Fixed issues with multi-line notes.\n")
				.append("-Fixed widget scrolling problems in Android 3+ (Honeycomb, ICS, Jelly Bean)\n")
				.append("-Fixed widget click actions in Android 3+\n")
				.append("-Fixed task reminder problems in Android 3+\n")
				.append("-Fixed bug preventing syncs due to repeated NumberFormatException errors.\n")
				.append("-Fixed text entry problems for Hebrew, Arabic, and other right-to-left languages.\n\n")
				.append("3.1.25\n")
				.append("-Fixed Force Close problems when swiping the list in Android 4 (ICS).\n")
				.append("-Fixed problems preventing widget updates after background syncs.\n")
				.append("-Fixed various Force Close issues.\n")
				.append("\n")
				.append("\n")
				.append("For help visit help.northwind.example\n")
				.toString();

		AlertDialog.Builder detailsBuilder = new AlertDialog.Builder(activity);
		detailsBuilder
				.setView(scrollify(linkedTextView(details, 10, activity), activity))
				.setIcon(UserPrefs.iconResource())
				.setTitle("Update Details")
				.setCancelable(true)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.setNegativeButton("Turn Off Update Details", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						UserPrefs.turnOffUpdateDetails();
						dialog.cancel();
					}
				});
		AlertDialog alert = detailsBuilder.create();
		return alert;
	}

	/**
	 * Shows the app name, version name and build code read through Util, with buttons that lead to
	 * the update notes and the licence text.
	 */
	private static Dialog dialogAbout(final DashboardActivity activity) {
		String message = new StringBuilder(activity.getString(R.string.app_name))
				.append("\n")
				.append("Version ")
				.append(Util.getVersionName(activity))
				.append(" Build ")
				.append(Util.getVersionCode(activity))
				.append("\n")
				.append("Copyright 2011 Northwind Apps\n")
				.append("www.northwind.example\n\n")
				.append("Privacy Policy available at http://www.northwind.example/p/privacy-policy.html")
				.toString();

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(
				scrollify(linkedTextView(message, 10, activity), activity))
				.setIcon(UserPrefs.iconResource())
				.setTitle("About")
				.setCancelable(true)
				.setPositiveButton("Update Details", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						activity.showDialog(DialogHelper.UPDATE_DETAILS);
						dialog.cancel();
					}
				})
				.setNegativeButton("View EULA", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						activity.showDialog(DialogHelper.EULA);
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		return alert;
	}

	private static Dialog dialogEula(final DashboardActivity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(readEula(activity))
				.setIcon(UserPrefs.iconResource())
				.setTitle("EULA")
				.setCancelable(true)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		return alert;
	}

	/**
	 * Reads the "EULA" asset line by line, ending each line with '\n' (the last one included), and
	 * returns the buffer itself as a CharSequence. On an IOException it logs and returns an empty
	 * string, so the dialog shows a blank message instead of failing.
	 */
	private static CharSequence readEula(DashboardActivity activity) {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(activity.getAssets()
					.open("EULA")));
			String line;
			StringBuilder buffer = new StringBuilder();
			while ((line = in.readLine()) != null)
				buffer.append(line).append('\n');
			return buffer;
		} catch (IOException e) {
			Dbg.log(activity.getClass().getName() + ".readEula", e);
			return "";
		} finally {
			// Runs on both the success and the failure path. in may still be null if opening the
			// asset threw.
			closeStream(in);
		}
	}

	/**
	 * Errors on close are ignored, because by then the text has already been read or the read has
	 * already failed.
	 */
	private static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// Ignore
			}
		}
	}

	/**
	 * The task name is read from activity.taskToDelete when the dialog is built, so that field
	 * must be set before showDialog.
	 */
	private static Dialog dialogConfirmTaskDelete(
			final DashboardActivity activity) {
		String taskName = DBLocalUtils.getTaskName(activity.taskToDelete);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("Are you sure you want to delete '" + taskName + "'?")
				.setIcon(R.drawable.warning)
				.setTitle("Confirm Delete")
				.setCancelable(true)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Yes does not call cancel, so the cancel listener below, which requeries
						// the list, does not run on this path; removeTaskConfirmed takes over from
						// here.
						activity.removeTaskConfirmed();
					}
				})
				.setNeutralButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.setNegativeButton("Yes & Don't Ask Again", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Deletes the task, then turns off future confirmations. The cancel call
						// also fires the cancel listener, which requeries the list.
						activity.removeTaskConfirmed();
						UserPrefs.setConfirmTaskDelete(false);
						dialog.cancel();
					}
				})
				// No and Back show the task as it is again: its box unticked.
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						activity.requeryTaskList();
					}
				});
		AlertDialog alert = builder.create();
		return alert;
	}

	/**
	 * Greets the user by listing the device's Google accounts and offering to sync now or to edit
	 * accounts. Back and outside touches cannot dismiss the dialog, so one of the two buttons must
	 * be used.
	 */
	private static Dialog dialogIntroduction(final DashboardActivity activity) {
		String accountNames = "";
		GoogleAccountManager manager = new GoogleAccountManager(activity);
		Account[] androidAccounts = manager.getAccounts();
		for (int i = 0; i < androidAccounts.length; i++)
			accountNames += "- " + androidAccounts[i].name + "\n";
		String introduction = "The following accounts were imported automatically:\n"
				+ accountNames
				+ "\n"
				+ "Please select 'Sync Now' to begin downloading your tasks.";
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(introduction)
				.setIcon(UserPrefs.iconResource())
				.setTitle("Welcome to GTO!")
				.setCancelable(true)
				.setPositiveButton("Sync Now", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// -1 is passed instead of a single account id. It is the same value used
						// when clearing completed tasks in every list.
						ServerSync.syncAccount(-1,
								ServerSync.SyncType.FULL_MANUAL, activity,
								activity, activity.syncStatusHandler);
						dialog.cancel();
					}
				})
				.setNegativeButton("Edit Accounts", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						activity.showDialog(DialogHelper.CHOOSE_ACCOUNT);
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.setCancelable(false);
		alert.setCanceledOnTouchOutside(false);
		return alert;
	}

	/**
	 * The new-task draft, shared by the new-task dialog, its sub-dialogs and the picker callbacks.
	 * A due date of 0 means none, and a repeat of -1 means none. A reminder counts only when both
	 * hour and minute are above -1, and a parent of -1 means a top-level task.
	 */
	private static String newTaskName = null;
	private static String newTaskNotes = null;
	private static int newTaskDateJulian = 0;
	private static int newTaskRepeatDays = -1;
	private static boolean newTaskRepeatFromComplete = false;
	private static int newTaskReminderHour = -1;
	private static int newTaskReminderMinute = -1;
	private static long newTaskParent = -1;

	/**
	 * Lets a caller prefill the name. dialogNewTask uses it once and then sets it back to null.
	 */
	public static void setNewTaskName(String name) {
		newTaskName = name;
	}

	public static void setNewTaskNotes(String notes) {
		newTaskNotes = notes;
	}

	/**
	 * Buttons of the open new-task dialog, kept so picker callbacks and refresh methods can
	 * relabel them. refreshDateWidget, refreshRepeatWidget, refreshReminderWidget and createTask
	 * use them without a null check, so dialogNewTask must have run first.
	 */
	private static Button newTaskDateButton = null;
	private static Button newTaskRepeatButton = null;
	private static Button newTaskReminderButton = null;

	/**
	 * Builds the custom new-task form: name field, list spinner, draft buttons and a top checkbox.
	 * Create saves the task and closes the form. Create Another saves and keeps the form open with
	 * the same list and parent. Cancel or Back discards the draft. Saving goes through createTask,
	 * which reads the static draft.
	 */
	private static Dialog dialogNewTask(final DashboardActivity activity) {
		final Dialog dialog = new Dialog(activity);
		final View newTaskLayout = activity.getLayoutInflater().inflate(
				R.layout.new_task_dialog, null);
		final EditText nameView = (EditText) newTaskLayout.findViewById(R.id.NewTaskName);
		final Spinner listView = (Spinner) newTaskLayout.findViewById(R.id.NewTaskList);
		final Button dateView = (Button) newTaskLayout.findViewById(R.id.NewTaskDate);
		final Button repeatView = (Button) newTaskLayout.findViewById(R.id.NewTaskRepeat);
		final Button reminderView = (Button) newTaskLayout.findViewById(R.id.NewTaskReminder);
		final Button notesView = (Button) newTaskLayout.findViewById(R.id.NewTaskNotes);
		final CheckBox topView = (CheckBox) newTaskLayout.findViewById(R.id.NewTaskTop);

		if (newTaskParent < 0)
			nameView.setHint("Task Name");
		else
			nameView.setHint("Subtask Name");

		nameView.setText(newTaskName);
		// Clearing the prefill after use keeps it from appearing in a later, unrelated new-task
		// dialog.
		newTaskName = null;
		topView.setChecked(UserPrefs.getNewTaskTop());
		newTaskDateButton = dateView;
		newTaskRepeatButton = repeatView;
		newTaskReminderButton = reminderView;
		// Clicks on these four buttons go to the activity's own click handler, which must open the
		// matching sub-dialog.
		dateView.setOnClickListener(activity);
		notesView.setOnClickListener(activity);
		repeatView.setOnClickListener(activity);
		reminderView.setOnClickListener(activity);

		// The default list is chosen in this order: the parent's list for a subtask; then the
		// displayed list; then the selected task's list; then the last expanded list (only in the
		// collapsible-lists mode, and only if that list is still expanded); and finally the quick-add list.
		long listId = UserPrefs.getQuickAddListId();
		if (newTaskParent >= 0)
			listId = DBLocalUtils.getTaskListId(newTaskParent);
		else {
			if (activity.displayListId >= 0)
				listId = activity.displayListId;
			else {
				if (activity.selectedTaskId >= 0)
					listId = DBLocalUtils.getTaskListId(activity.selectedTaskId);
				else if (activity.listMode == TaskListAdapter.LISTMODE_COLLAPSIBLE_LISTS
						&& activity.getLastExpandedListId() >= 0
						&& DBLocalUtils.getListExpanded(activity
								.getLastExpandedListId()))
					listId = activity.getLastExpandedListId();
			}
		}

		// The spinner shows the "name_email" or "name" column, depending on the show-account-name
		// preference, and its cursor is managed by the activity. A separate fresh query converts
		// the default list id into a row position.
		Cursor queryResult = DBQueries.getAllListsQuery();
		activity.manageCursor(queryResult);
		SimpleCursorAdapter listAdapter = new SimpleCursorAdapter(
				activity,
				android.R.layout.simple_spinner_item,
				queryResult,
				new String[] { UserPrefs.getShowAccountName() ? "name_email" : "name" },
				new int[] { android.R.id.text1 });
		listAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		listView.setAdapter(listAdapter);
		listView.setSelection(DBQueries.findPositionOfId(
				DBQueries.getAllListsQuery(), listId));
		// A subtask must stay in its parent's list, so the spinner is locked. createTask also
		// ignores the spinner value whenever a parent is set.
		if (newTaskParent < 0)
			listView.setEnabled(true);
		else
			listView.setEnabled(false);

		newTaskLayout.findViewById(R.id.NewTaskCreate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getSelectedItemId returns the cursor adapter's row id for the chosen row, which
				// is used as the list id.
				DialogHelper.createTask(nameView.getText().toString(),
						listView.getSelectedItemId(), topView.isChecked(),
						activity);
				// Resets the parent after saving so the next plain task starts at the top level.
				// Both ids are then removed because this same builder serves NEW_TASK and
				// NEW_SUBTASK.
				newTaskParent = -1;
				activity.hideKeyboard(dialog, nameView, true);
				activity.removeDialog(DialogHelper.NEW_TASK);
				activity.removeDialog(DialogHelper.NEW_SUBTASK);
			}
		});

		newTaskLayout.findViewById(R.id.NewTaskCreateAnother).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogHelper.createTask(nameView.getText().toString(),
						listView.getSelectedItemId(), topView.isChecked(),
						activity);
				try {
					// The toast reads the name before the field is cleared below.
					Toast.makeText(activity, "'" + nameView.getText().toString() + "' was created.",
							Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					// A failure to show the confirmation toast is ignored.
				}
				// createTask has already reset these fields and relabelled the buttons. The name
				// field is cleared so the next task starts blank, while the parent, list and top
				// setting carry over.
				newTaskDateJulian = 0;
				newTaskNotes = "";
				nameView.setText("");
			}
		});

		newTaskLayout.findViewById(R.id.NewTaskCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});

		// Cancel and Back both drop the draft.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				activity.hideKeyboard(dialog, nameView, true);
				// Button labels are not reset here. They are rebuilt with the dialog, since
				// removing both ids forces a new instance on the next show.
				newTaskParent = -1;
				newTaskDateJulian = 0;
				newTaskNotes = "";
				newTaskRepeatDays = -1;
				newTaskRepeatFromComplete = false;
				newTaskReminderHour = -1;
				newTaskReminderMinute = -1;
				activity.removeDialog(DialogHelper.NEW_TASK);
				activity.removeDialog(DialogHelper.NEW_SUBTASK);
			}
		});

		dialog.setCancelable(true);
		// The platform requires requestWindowFeature before setContentView. The layout supplies
		// its own buttons, so the title bar is dropped.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(newTaskLayout);
		activity.showKeyboard(dialog, nameView);
		return dialog;
	}

	/**
	 * Saves the draft as a task, then resets the draft and the three button labels. The writes run
	 * in this order: the task row, the due date when above 0, the notes (an empty string when
	 * none), then repeat and reminder (written as -1 when unset). Last comes the alarm, scheduled
	 * only when both hour and minute are set. onTimeSet already forces a due date whenever a
	 * reminder is chosen, so the alarm has a day to use.
	 */
	private static void createTask(String taskName, long listId,
			boolean topChecked, DashboardActivity activity) {
		long actualListId;
		// A subtask always goes into its parent's list, whatever the spinner shows.
		if (newTaskParent < 0)
			actualListId = listId;
		else
			actualListId = DBLocalUtils.getTaskListId(newTaskParent);
		long taskId = DBLocalUtils.addTask(taskName, actualListId, newTaskParent, topChecked);
		if (newTaskDateJulian > 0)
			DBLocalUtils.setTaskDueDate(taskId, newTaskDateJulian);
		if (!Util.empty(newTaskNotes))
			DBLocalUtils.setNotes(taskId, newTaskNotes);
		else
			DBLocalUtils.setNotes(taskId, "");
		DBLocalUtils.setTaskRepeat(taskId, newTaskRepeatDays, newTaskRepeatFromComplete);
		DBLocalUtils.setTaskReminder(taskId, newTaskReminderHour, newTaskReminderMinute);
		if (newTaskReminderHour > -1 && newTaskReminderMinute > -1) {
			ReminderManager.scheduleReminder(activity, taskId,
					newTaskDateJulian, newTaskReminderHour,
					newTaskReminderMinute);
		}
		// Tells the activity about the new task id so it can refresh. The draft is reset only
		// after this call.
		activity.onTaskChanged(taskId);

		newTaskDateJulian = 0;
		newTaskNotes = "";
		newTaskRepeatDays = -1;
		newTaskRepeatFromComplete = false;
		newTaskReminderHour = -1;
		newTaskReminderMinute = -1;
		newTaskDateButton.setText("Due Date");
		newTaskRepeatButton.setText("Repeat");
		newTaskReminderButton.setText("Reminder");
	}

	/**
	 * Opens on the draft date, or on today when the draft has none. With the calendar preference,
	 * a CalendarDialog reports to onDateChosen or onDateRemoved. Otherwise a DatePickerDialog
	 * reports to onDateSet, and its neutral and negative buttons become shortcuts. Because the
	 * negative button is replaced, this picker has no Cancel button; Back still cancels.
	 */
	private static Dialog dialogNewTaskDueDate(final DashboardActivity activity) {
		Time targDate = new Time();
		targDate.setToNow();
		if (newTaskDateJulian > 0)
			targDate.setJulianDay(newTaskDateJulian);
		Dialog dialog;
		if (UserPrefs.getCalendarPicker()) {
			CalendarDialog calendarDialog = new CalendarDialog(activity, new DialogHelper(),
					targDate.year, targDate.month, targDate.monthDay);
			dialog = calendarDialog;
			activity.hideKeyboard(dialog, calendarDialog.findViewById(R.id.CalendarOK), true);
		} else {
			dialog = new DatePickerDialog(activity, new DialogHelper(),
					targDate.year, targDate.month, targDate.monthDay);
			dialog.setCancelable(true);
			((DatePickerDialog)dialog).setButton(DialogInterface.BUTTON_NEUTRAL, "Tomorrow", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// If today's Julian day is N, Tomorrow stores N+1 and 1 Week stores N+7;
					// refreshDateWidget then relabels the date button.
					newTaskDateJulian = Util.todayJulian();
					++newTaskDateJulian;
					refreshDateWidget();
				}
			});
			((DatePickerDialog)dialog).setButton(DialogInterface.BUTTON_NEGATIVE, "1 Week", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					newTaskDateJulian = Util.todayJulian();
					newTaskDateJulian += 7;
					refreshDateWidget();
				}
			});
		}
		return dialog;
	}

	/**
	 * Shows the draft date on the date button, in the same format as onDateSet.
	 */
	private static void refreshDateWidget() {
		// Does not special-case 0. Both callers store a positive day before calling it.
		Time targetDate = new Time();
		targetDate.setJulianDay(newTaskDateJulian);
		newTaskDateButton.setText(Util.formatDate(targetDate, false, true, false));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// Builds midnight local time on the chosen date, and normalize fills in the derived fields
		// before conversion. getJulianDay takes the offset in seconds, so the millisecond offset
		// from TimeZone is divided by 1000; for example, -18000000 ms becomes -18000 s. The label
		// shows the formatted date, or "Due Date" if the result is not positive. The button may be
		// null if no new-task dialog has been built yet.
		Time targDate = new Time();
		targDate.set(dayOfMonth, monthOfYear, year);
		targDate.normalize(false);
		newTaskDateJulian = Time.getJulianDay(targDate.toMillis(false),
				TimeZone.getDefault().getOffset(targDate.toMillis(false)) / 1000);
		if (newTaskDateButton != null) {
			if (newTaskDateJulian > 0) {
				Time targetDate = new Time();
				targetDate.setJulianDay(newTaskDateJulian);
				String displayDate = Util.formatDate(targetDate, false, true, false);
				newTaskDateButton.setText(displayDate);
			} else
				newTaskDateButton.setText("Due Date");
		}
	}

	@Override
	public void onDateChosen(CalendarDialog dialog, int year, int monthOfYear,
			int dayOfMonth) {
		// Same steps as onDateSet, so both pickers store the same day for the same chosen date.
		Time targDate = new Time();
		targDate.set(dayOfMonth, monthOfYear, year);
		targDate.normalize(false);
		newTaskDateJulian = Time.getJulianDay(targDate.toMillis(false),
				TimeZone.getDefault().getOffset(targDate.toMillis(false)) / 1000);
		if (newTaskDateButton != null) {
			if (newTaskDateJulian > 0) {
				Time targetDate = new Time();
				targetDate.setJulianDay(newTaskDateJulian);
				String displayDate = Util.formatDate(targetDate, false, true, false);
				newTaskDateButton.setText(displayDate);
			} else
				newTaskDateButton.setText("Due Date");
		}
	}

	/**
	 * Removing the date also clears the repeat and the reminder, because both depend on a due
	 * date: choosing either one forces a date through assertDueDateSet.
	 */
	@Override
	public void onDateRemoved(CalendarDialog dialog) {
		newTaskDateJulian = 0;
		if (newTaskDateButton != null)
			newTaskDateButton.setText("Due Date");
		newTaskRepeatDays = -1;
		refreshRepeatWidget();
		removeReminder();
	}

	/**
	 * Edits the draft notes. Only OK copies the text back, so Cancel keeps the previous draft.
	 */
	private static Dialog dialogNewTaskNotes(final DashboardActivity activity) {
		View notesLayout = activity.getLayoutInflater().inflate(
				R.layout.task_notes_dialog, null);
		final EditText notesView = (EditText) notesLayout.findViewById(R.id.TaskNotes);
		notesView.setText(newTaskNotes);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(notesLayout)
				.setTitle("Notes")
				.setCancelable(true)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						newTaskNotes = notesView.getText().toString();
						dialog.cancel();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		activity.showKeyboard(alert, notesView);
		return alert;
	}

	/**
	 * Edits the draft repeat interval. The text field holds a day count or the words "Monthly" or
	 * "Yearly", which map to the stored values 5301 and 5302. The shortcut buttons only fill in
	 * the field. The from-completion checkbox writes the draft at once, before OK is pressed.
	 */
	private static Dialog dialogNewTaskRepeat(final DashboardActivity activity) {
		View repeatLayout = activity.getLayoutInflater().inflate(
				R.layout.repeat_dialog, null);
		final EditText repeatText = (EditText) repeatLayout.findViewById(R.id.RepeatDays);
		final CheckBox repeatFromCompleteCb = (CheckBox) repeatLayout.findViewById(R.id.RepeatFromCompleteDate);
		// A stored 5301 or 5302 is first written as digits, then overwritten by the matching word.
		repeatText.setText(newTaskRepeatDays > 0 ? new StringBuilder().append(newTaskRepeatDays).toString() : "");
		if (newTaskRepeatDays == 5301)
			repeatText.setText("Monthly");
		else if (newTaskRepeatDays == 5302)
			repeatText.setText("Yearly");
		repeatFromCompleteCb.setChecked(newTaskRepeatFromComplete);

		repeatLayout.findViewById(R.id.RepeatDaily).setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				repeatText.setText("1");
			}
		});
		repeatLayout.findViewById(R.id.RepeatWeekly).setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				repeatText.setText("7");
			}
		});
		repeatLayout.findViewById(R.id.RepeatMonthly).setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				repeatText.setText("Monthly");
			}
		});
		repeatLayout.findViewById(R.id.RepeatYearly).setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				repeatText.setText("Yearly");
			}
		});

		repeatFromCompleteCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				newTaskRepeatFromComplete = isChecked;
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Repeat Frequency")
				.setView(repeatLayout)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String days = repeatText.getText().toString();
						// Empty text becomes -1. Text contained in "Monthly", or containing it,
						// becomes 5301; for example, "Mon". "Yearly" and 5302 are checked the same
						// way, second. Text that is still not an integer leaves dayNumber at -1;
						// for example, "abc". A result of 0 or below stores no repeat and forces
						// no date.
						if (Util.empty(days))
							days = "-1";
						else if ("Monthly".contains(days)
								|| days.contains("Monthly"))
							days = "5301";
						else if ("Yearly".contains(days)
								|| days.contains("Yearly"))
							days = "5302";
						int dayNumber = -1;
						try {
							dayNumber = Integer.valueOf(days);
						} catch (Exception e) {
						}
						// A positive repeat needs a due date, so today is filled in if the draft
						// has none.
						if (dayNumber > 0)
							assertDueDateSet();
						newTaskRepeatDays = dayNumber;
						refreshRepeatWidget();
					}
				})
				.setNegativeButton("No Repeat",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								newTaskRepeatDays = -1;
								refreshRepeatWidget();
							}
						}).setCancelable(true);
		AlertDialog dialog = builder.create();
		return dialog;
	}

	/**
	 * If the draft has no positive due date, routes today through onDateSet. The Julian conversion
	 * and the button label then follow the same path as a picked date. onDateSet never reads the
	 * null view.
	 */
	private static void assertDueDateSet() {
		if (newTaskDateJulian <= 0) {
			Time today = new Time();
			today.setToNow();
			today.normalize(false);
			new DialogHelper().onDateSet(null, today.year, today.month, today.monthDay);
		}
	}

	/**
	 * Labels the repeat button: 5301 and 5302 as words, other positive values as a day count with
	 * a plural, and anything else as "Repeat". For example, 1 gives "1 day" and 7 gives "7 days".
	 */
	private static void refreshRepeatWidget() {
		if (newTaskRepeatDays > 0) {
			if (newTaskRepeatDays == 5301)
				newTaskRepeatButton.setText("Monthly");
			else if (newTaskRepeatDays == 5302)
				newTaskRepeatButton.setText("Yearly");
			else
				newTaskRepeatButton.setText(new StringBuilder()
						.append(newTaskRepeatDays).append(" day")
						.append(newTaskRepeatDays == 1 ? "" : "s").toString());
		} else
			newTaskRepeatButton.setText("Repeat");
	}

	/**
	 * Picks the picker's starting time: the draft reminder if both parts are set, otherwise the
	 * start of the next hour. For example, 14:35 becomes 15:00, and 23:35 gives hour 24, which
	 * normalize turns into 00:00. The result goes to onTimeSet, and the negative button is
	 * replaced by Remove Reminder.
	 */
	private static Dialog dialogNewTaskReminder(final DashboardActivity activity) {
		Time targDate = new Time();
		targDate.setToNow();
		if (newTaskDateJulian > 0)
			targDate.setJulianDay(newTaskDateJulian);
		targDate.normalize(false);

		Time reminderTime = new Time();
		reminderTime.setToNow();
		if (newTaskReminderHour > -1 && newTaskReminderMinute > -1) {
			reminderTime.hour = newTaskReminderHour;
			reminderTime.minute = newTaskReminderMinute;
			reminderTime.second = 0;
		} else {
			++reminderTime.hour;
			reminderTime.minute = 0;
			reminderTime.second = 0;
		}
		reminderTime.normalize(false);

		TimePickerDialog dialog = new TimePickerDialog(activity,
				new DialogHelper(), reminderTime.hour, reminderTime.minute,
				UserPrefs.is24HourFormat());
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Remove Reminder",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeReminder();
					}
				});
		dialog.setCancelable(true);
		return dialog;
	}

	/**
	 * Used by Remove Reminder and by onDateRemoved, since a reminder cannot stay without a due
	 * date.
	 */
	private static void removeReminder() {
		newTaskReminderHour = -1;
		newTaskReminderMinute = -1;
		refreshReminderWidget();
	}

	private static void refreshReminderWidget() {
		if (newTaskReminderHour > -1 && newTaskReminderMinute > -1)
			newTaskReminderButton.setText(Util.formatTime(newTaskReminderHour,
					newTaskReminderMinute, true));
		else
			newTaskReminderButton.setText("Reminder");
	}

	/**
	 * Stores and labels the reminder, then forces a due date, because createTask schedules the
	 * alarm against the draft date.
	 */
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		newTaskReminderHour = hourOfDay;
		newTaskReminderMinute = minute;
		refreshReminderWidget();
		if (newTaskReminderHour > -1 && newTaskReminderMinute > -1)
			assertDueDateSet();
	}

	/**
	 * Only Delete runs the clear; the AlertDialog closes itself after either button.
	 */
	private static Dialog dialogConfirmClearCompleted(final DashboardActivity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("Are you sure you want to delete all the completed tasks in every list?")
				.setIcon(R.drawable.warning)
				.setTitle("Confirm Delete")
				.setCancelable(true)
				.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						clearAllCompletedTasksConfirmed(activity);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		return alert;
	}

	private static Dialog dialogConfirmClearListCompleted(final DashboardActivity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("Are you sure you want to delete all the completed tasks for this list?")
				.setIcon(R.drawable.warning)
				.setTitle("Confirm Delete")
				.setCancelable(true)
				.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						clearListCompletedTasksConfirmed(activity);
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		return alert;
	}

	/**
	 * Deletes completed tasks in every list and refreshes the visible list. It then pushes local
	 * changes with a send-only sync and notifies TaskProvider observers.
	 */
	private static void clearAllCompletedTasksConfirmed(DashboardActivity activity) {
		DBLocalUtils.clearCompletedTasks();
		activity.requeryTaskList();
		ServerSync.syncAccountSendOnly(-1, activity, activity, activity.syncStatusHandler);
		TaskProvider.notifyChange(activity);
	}

	/**
	 * Same steps as the all-lists version, limited to the displayed list.
	 */
	private static void clearListCompletedTasksConfirmed(DashboardActivity activity) {
		DBLocalUtils.clearCompletedTasks(activity.displayListId);
		activity.requeryTaskList();
		ServerSync.syncAccountSendOnly(-1, activity, activity, activity.syncStatusHandler);
		TaskProvider.notifyChange(activity);
	}

	/**
	 * Create the sort order dialog.
	 * 
	 * @param activity
	 *            The DashboardActivity.
	 * @param dialogActivity
	 *            The activity used to create the dialog.
	 */
	public static Dialog dialogChooseSortOrder(final DashboardActivity activity,
			final WidgetPrefs widgetPrefs, final boolean isWidget, final Activity dialogActivity) {
		// Serves two kinds of caller. The activity passes a null widgetPrefs and false, and edits
		// the sort of the displayed list or of every list. A widget caller passes its WidgetPrefs
		// and true. Dialog setup branches on isWidget, while createSortChoiceListener branches on
		// widgetPrefs being non-null, so the two arguments must agree.
		final Dialog sortDialog = new Dialog(dialogActivity);
		LayoutInflater inflater = dialogActivity.getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.sort_order_dialog, null);
		final LinearLayout sortChoicesSimple = (LinearLayout) dialogLayout.findViewById(R.id.SortChoicesSimple);
		final LinearLayout sortChoicesComplex = (LinearLayout) dialogLayout.findViewById(R.id.SortChoicesComplex);
		CheckBox applyEveryList = (CheckBox) dialogLayout.findViewById(R.id.SortApplyAll);
		final Button complexButton = (Button) dialogLayout.findViewById(R.id.DialogSortComplex);
		Button dialogOK = (Button) dialogLayout.findViewById(R.id.DialogOK);
		final Button dialogHelp = (Button) dialogLayout.findViewById(R.id.DialogSortHelp);

		// The two arrays are parallel: entry i has the id choiceIDs[i] and the label
		// choiceNames[i]. Index 0, Custom Order, is never assigned and keeps the int default of 0.
		int choiceIDs[] = new int[10];
		choiceIDs[1] = WidgetPrefs.SORT_FROM_GTO;
		choiceIDs[2] = UserPrefs.SORT_DUE_DATE_ASC;
		choiceIDs[3] = UserPrefs.SORT_DUE_DATE_DESC;
		choiceIDs[4] = UserPrefs.SORT_LAST_MODIFIED;
		choiceIDs[5] = UserPrefs.SORT_COMPLETED;
		choiceIDs[6] = UserPrefs.SORT_ALPHA_ASC;
		choiceIDs[7] = UserPrefs.SORT_ALPHA_DESC;
		choiceIDs[8] = UserPrefs.SORT_CREATE_DATE_ASC;
		choiceIDs[9] = UserPrefs.SORT_CREATE_DATE_DESC;

		String choiceNames[] = new String[10];
		choiceNames[0] = "Custom Order";
		choiceNames[1] = "Match GTO Order";
		choiceNames[2] = "Due Date Asc";
		choiceNames[3] = "Due Date Desc";
		choiceNames[4] = "Last Modified";
		choiceNames[5] = "Completion";
		choiceNames[6] = "Alphabetical Asc";
		choiceNames[7] = "Alphabetical Desc";
		choiceNames[8] = "Time Created Asc";
		choiceNames[9] = "Time Created Desc";
		// One preference decides which view is visible. It comes from widgetPrefs for a widget and
		// from UserPrefs otherwise.
		if (isWidget) {
			sortChoicesSimple.setVisibility(widgetPrefs.getComplexSortDialog() ? View.GONE
					: View.VISIBLE);
			sortChoicesComplex.setVisibility(widgetPrefs.getComplexSortDialog() ? View.VISIBLE
					: View.GONE);
		} else {
			sortChoicesSimple.setVisibility(UserPrefs.getComplexSortDialog() ? View.GONE
					: View.VISIBLE);
			sortChoicesComplex.setVisibility(UserPrefs.getComplexSortDialog() ? View.VISIBLE
					: View.GONE);
		}

		// Radio groups kept by hand: simple rows, first-level (A) buttons and second-level (B)
		// buttons.
		final ArrayList<RadioButton> simpleRadios = new ArrayList<RadioButton>();
		final ArrayList<RadioButton> complexRadiosA = new ArrayList<RadioButton>();
		final ArrayList<RadioButton> complexRadiosB = new ArrayList<RadioButton>();
		int sortSelectedA;
		if (isWidget)
			sortSelectedA = widgetPrefs.getSortOrderA();
		else
			sortSelectedA = UserPrefs.getSortOrderA(activity.displayListId);
		int sortSelectedB;
		if (isWidget)
			sortSelectedB = widgetPrefs.getSortOrderB();
		else
			sortSelectedB = UserPrefs.getSortOrderB(activity.displayListId);

		for (int i = 0; i < choiceIDs.length; i++) {
			int sortID = choiceIDs[i];
			String sortName = choiceNames[i];
			boolean showInSimple = true;
			boolean showInComplex = true;
			// SORT_FROM_GTO appears only in the simple view and only for a widget. It never appears in
			// the complex view.
			if (sortID == WidgetPrefs.SORT_FROM_GTO) {
				showInSimple = isWidget;
				showInComplex = false;
			}
			// inflate with a parent attaches the row and returns the parent, not the row.
			// findViewWithTag returns the first match. Every earlier row has already had its
			// "SortChoiceLayout" tag replaced by its sort id, so the lookup finds only the row
			// just added. Without that retagging, every pass would reuse the first row.
			if (showInSimple) {
				View simpleRow = inflater.inflate(R.layout.sort_choice_row,
						sortChoicesSimple);
				RelativeLayout simpleLayout = (RelativeLayout) simpleRow.findViewWithTag("SortChoiceLayout");
				TextView simpleName = (TextView) simpleLayout.findViewWithTag("SortChoiceName");
				RadioButton simpleA = (RadioButton) simpleLayout.findViewWithTag("SortChoiceSelectA");
				RadioButton simpleB = (RadioButton) simpleLayout.findViewWithTag("SortChoiceSelectB");
				simpleLayout.setTag(sortID);
				simpleName.setTag(sortID);
				simpleA.setTag(sortID);
				simpleB.setTag(sortID);
				simpleName.setText(sortName);
				// The simple view sets both levels at once, so only one button is shown. A row
				// counts as chosen only when both stored levels equal its id, and tapping it
				// closes the dialog.
				simpleA.setVisibility(View.GONE);
				simpleRadios.add(simpleB);
				createSortChoiceListener(simpleLayout, simpleRadios, sortID,
						sortDialog, activity, widgetPrefs, true, true, true);
				createSortChoiceListener(simpleB, simpleRadios, sortID,
						sortDialog, activity, widgetPrefs, true, true, true);
				simpleB.setChecked(sortID == sortSelectedA && sortID == sortSelectedB);
			}
			if (showInComplex) {
				View complexRow = inflater.inflate(R.layout.sort_choice_row,
						sortChoicesComplex);
				RelativeLayout complexLayout = (RelativeLayout) complexRow.findViewWithTag("SortChoiceLayout");
				TextView complexName = (TextView) complexLayout.findViewWithTag("SortChoiceName");
				RadioButton complexA = (RadioButton) complexLayout.findViewWithTag("SortChoiceSelectA");
				RadioButton complexB = (RadioButton) complexLayout.findViewWithTag("SortChoiceSelectB");
				complexLayout.setTag(sortID);
				complexName.setTag(sortID);
				complexA.setTag(sortID);
				complexB.setTag(sortID);
				complexName.setText(sortName);
				complexRadiosA.add(complexA);
				complexRadiosB.add(complexB);
				// In the multi-level view, the row and its A button set the first level and the B
				// button sets the second; the dialog stays open.
				createSortChoiceListener(complexLayout, complexRadiosA,
						sortID, sortDialog, activity, widgetPrefs, true,
						false, false);
				createSortChoiceListener(complexA, complexRadiosA, sortID,
						sortDialog, activity, widgetPrefs, true, false, false);
				createSortChoiceListener(complexB, complexRadiosB, sortID,
						sortDialog, activity, widgetPrefs, false, true, false);
				complexA.setChecked(sortID == sortSelectedA);
				complexB.setChecked(sortID == sortSelectedB);
			}
		}

		if (isWidget)
			applyEveryList.setVisibility(View.GONE);
		else {
			applyEveryList.setVisibility(View.VISIBLE);
			applyEveryList.setChecked(UserPrefs.getSortApplyAll());
		}
		if (!isWidget) {
			applyEveryList.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					UserPrefs.setSortApplyAll(isChecked);
				}
			});
		}

		// The lite build hides the multi-level toggle and the help button. The toggle is
		// INVISIBLE, so it keeps its space.
		if (UserPrefs.isLite()) {
			complexButton.setVisibility(View.INVISIBLE);
			dialogHelp.setVisibility(View.GONE);
		} else {
			complexButton.setVisibility(View.VISIBLE);
			if (isWidget)
				complexButton.setText(widgetPrefs.getComplexSortDialog() ? "Single" : "Multi");
			else
				complexButton.setText(UserPrefs.getComplexSortDialog() ? "Single"
						: "Multi");
			dialogHelp.setVisibility(!isWidget && UserPrefs.getComplexSortDialog() ? View.VISIBLE
					: View.GONE);

			complexButton.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flips the stored preference and the visible view together. The first time
					// the multi-level view opens outside a widget, the help text is shown once.
					boolean isComplex;
					if (isWidget) {
						isComplex = !widgetPrefs.getComplexSortDialog();
						widgetPrefs.setComplexSortDialog(isComplex);
					} else {
						isComplex = !UserPrefs.getComplexSortDialog();
						UserPrefs.setComplexSortDialog(isComplex);
					}
					complexButton.setText(isComplex ? "Single" : "Multi");
					sortChoicesSimple.setVisibility(isComplex ? View.GONE : View.VISIBLE);
					sortChoicesComplex.setVisibility(isComplex ? View.VISIBLE : View.GONE);
					dialogHelp.setVisibility(isComplex && !isWidget ? View.VISIBLE : View.GONE);
					if (isComplex && !isWidget
							&& !UserPrefs.getComplexSortHelpDisplayed()) {
						showComplexSortHelp(activity);
					}
				}
			});
		}

		dialogOK.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				sortDialog.cancel();
			}
		});

		if (!isWidget) {
			dialogHelp.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					showComplexSortHelp(activity);
				}
			});
		}

		// Closing by OK, Back or an outside touch ends here. For the activity, it applies the new
		// order and drops the cached dialog so it is rebuilt next time.
		sortDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (isWidget)
					dialog.cancel();
				else {
					activity.onSortOrderSelected();
					dialog.cancel();
					activity.removeDialog(DialogHelper.CHOOSE_SORT_ORDER);
				}
			}
		});

		sortDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		sortDialog.setContentView(dialogLayout);
		sortDialog.setCancelable(true);
		sortDialog.setCanceledOnTouchOutside(true);
		return sortDialog;
	}

	/**
	 * Marks the help as seen before showing it, so a failure to show does not lead to a retry. The
	 * help dialog is shown directly rather than through the activity's dialog ids.
	 */
	private static void showComplexSortHelp(DashboardActivity activity) {
		UserPrefs.setComplexSortHelpDisplayed(true);
		try {
			Dialog helpDialog = dialogGenericMessage(
					activity,
					"Multi-level Sort",
					"Lists can now be sorted at two levels. The left button chooses the first field to sort by, and the right button chooses the field to use within each level.\n\nFor example, you may want to see your tasks sorted first by their due date, and then alphabetically within each day. You would select the first button next to 'Due Date', then the second button next to 'Alphabetical', and then 'OK'.\n\nYou can return to the simpler one-level sorting with the 'Single' button.");
			helpDialog.show();
		} catch (Exception e) {
			Dbg.log("DialogHelper.showComplexSortHelp", e);
		}
	}

	/**
	 * Create click event handlers for sort order choices. Only one RadioButton
	 * per radioGroup is active, and one sort order is selected. Make sure to
	 * also add the RadioButton to the radioGroup array if it is being used. The
	 * sort order of the widget, or of the displayed list (or every list), is
	 * changed to the selected sort order id, and the sort order dialog is
	 * optionally closed.
	 * 
	 * @param v
	 *            The listener will be attached to this view.
	 * @param radioGroup
	 *            RadioButtons in this array will be deselected when the
	 *            listener is clicked, except the one with the same tag as v.
	 * @param sortOrderId
	 *            The sort order id that will be set when the listener is
	 *            clicked.
	 * @param dialog
	 *            The sort order dialog is canceled when the listener is
	 *            clicked, if exitDialog is set.
	 */
	private static void createSortChoiceListener(View v,
			final List<RadioButton> radioGroup, final int sortOrderId,
			final Dialog dialog, final DashboardActivity activity,
			final WidgetPrefs widgetPrefs, final boolean setSortA,
			final boolean setSortB, final boolean exitDialog) {
		// Updates the radio group by comparing tag strings: each button whose tag equals the
		// clicked view's sort id is checked, and the rest are cleared. For example, clicking a row
		// tagged 3 checks the button tagged 3. With widgetPrefs set, only the widget changes.
		// Otherwise the order goes to the displayed list or, when apply-all is on, to every list
		// id from DBLocalUtils.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				for (RadioButton rb : radioGroup) {
					rb.setChecked(Util.equalNoCase(rb.getTag().toString(), v
							.getTag().toString()));
				}
				if (widgetPrefs != null) {
					if (setSortA)
						widgetPrefs.setSortOrderA(sortOrderId);
					if (setSortB)
						widgetPrefs.setSortOrderB(sortOrderId);
				} else {
					ArrayList<Long> listsToSort = new ArrayList<Long>();
					if (UserPrefs.getSortApplyAll())
						listsToSort = DBLocalUtils.getAllListIds();
					else {
						listsToSort.clear();
						listsToSort.add(activity.displayListId);
					}
					for (Long listId : listsToSort) {
						if (setSortA)
							UserPrefs.setSortOrderA(listId, sortOrderId);
						if (setSortB)
							UserPrefs.setSortOrderB(listId, sortOrderId);
					}
				}
				if (exitDialog)
					dialog.cancel();
			}
		});
	}

	/**
	 * Preselects the displayed list, falling back to the first row when the list is not found
	 * (position below 0). Choosing a row re-queries, moves to that position and reads column 0 as
	 * the list id. The activity changes list only when that id differs.
	 */
	private static Dialog dialogChooseList(final DashboardActivity activity) {
		int listPos = DBQueries.findPositionOfId(DBQueries.getListSelectQuery(),
				activity.displayListId);
		if (listPos < 0)
			listPos = 0;

		// Every way out cancels the dialog, which is rebuilt on its next show, so the cancel closes
		// the cursor of its items.
		final Cursor listCursor = DBQueries.getListSelectQuery();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Choose List")
				.setCancelable(true)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						listCursor.close();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.setSingleChoiceItems(listCursor,
						listPos,
						UserPrefs.getShowAccountName() ? "name_email" : "name",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Cursor cursor = DBQueries.getListSelectQuery();
								cursor.moveToPosition(which);
								long id = cursor.getLong(0);
								cursor.close();
								if (id != activity.displayListId) {
									activity.displayListId = id;
									activity.onListChanged();
								}
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		return alert;
	}

	private static Dialog dialogRequiresCustomOrder(final DashboardActivity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("This action requires 'Custom Order' sorting.\n\nDo you want to switch to Custom Order now?")
				.setIcon(R.drawable.warning)
				.setTitle("Needs Custom Order")
				.setCancelable(true)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Custom Order, set for both levels.
						UserPrefs.setSortOrderBoth(activity.displayListId,
								UserPrefs.SORT_CUSTOM_ORDER);
						activity.onSortOrderSelected();
						dialog.cancel();
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		return alert;
	}

	/**
	 * Edits the selected task's name directly in the database; no draft is kept.
	 */
	private static Dialog dialogQuickEditName(final DashboardActivity activity) {
		final EditText nameView = new EditText(activity);
		nameView.setText(DBLocalUtils.getTaskName(activity.selectedTaskId));
		nameView.setHint("Name");
		nameView.setGravity(Gravity.TOP | Gravity.LEFT);
		nameView.setKeyListener(new TextKeyListener(
				TextKeyListener.Capitalize.SENTENCES, false));

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(nameView)
				.setTitle("Name")
				.setCancelable(true)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						DBLocalUtils.renameTask(activity.selectedTaskId,
								nameView.getText().toString());
						activity.onSelectedTaskChange();
						activity.hideKeyboard((Dialog) dialog, nameView, true);
						dialog.cancel();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						activity.hideKeyboard((Dialog) dialog, nameView, true);
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		activity.showKeyboard(alert, nameView);
		return alert;
	}

	/**
	 * Edits the selected task's due date directly, starting from its stored date or from today. In
	 * the calendar picker, removing the date also clears the reminder, cancels its alarm and
	 * clears the repeat, matching the rule for new-task drafts.
	 */
	private static Dialog dialogQuickEditDueDate(final DashboardActivity activity) {
		int dueDateJulian = DBLocalUtils.getTaskDueDate(activity.selectedTaskId);
		Time targDate = new Time();
		targDate.setToNow();
		if (dueDateJulian > 0)
			targDate.setJulianDay(dueDateJulian);

		DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				Time targDate = new Time();
				targDate.set(dayOfMonth, monthOfYear, year);
				targDate.normalize(false);
				int dueDateJulian = Time.getJulianDay(targDate.toMillis(false),
						TimeZone.getDefault().getOffset(targDate.toMillis(false)) / 1000);
				DBLocalUtils.setTaskDueDate(activity.selectedTaskId,
						dueDateJulian);
				activity.onSelectedTaskChange();
			}
		};

		CalendarDialog.OnDateChosenListener dateChosenListener = new CalendarDialog.OnDateChosenListener() {
			@Override
			public void onDateChosen(CalendarDialog dialog, int year,
					int monthOfYear, int dayOfMonth) {
				Time targDate = new Time();
				targDate.set(dayOfMonth, monthOfYear, year);
				targDate.normalize(false);
				int dueDateJulian = Time.getJulianDay(targDate.toMillis(false),
						TimeZone.getDefault().getOffset(targDate.toMillis(false)) / 1000);
				DBLocalUtils.setTaskDueDate(activity.selectedTaskId,
						dueDateJulian);
				activity.onSelectedTaskChange();
			}

			@Override
			public void onDateRemoved(CalendarDialog dialog) {
				DBLocalUtils.setTaskDueDate(activity.selectedTaskId, 0);
				DBLocalUtils.setTaskReminder(activity.selectedTaskId, -1, -1);
				ReminderManager.cancelReminder(activity, activity.selectedTaskId);
				DBLocalUtils.setTaskRepeat(activity.selectedTaskId, -1, false);
				activity.onSelectedTaskChange();
			}
		};

		Dialog dialogToShow;
		if (UserPrefs.getCalendarPicker())
			dialogToShow = new CalendarDialog(activity, dateChosenListener,
					targDate.year, targDate.month, targDate.monthDay);
		else {
			DatePickerDialog datePickerDialog = new DatePickerDialog(activity,
					dateSetListener, targDate.year, targDate.month,
					targDate.monthDay);
			dialogToShow = datePickerDialog;
			datePickerDialog.setCancelable(true);
			datePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Tomorrow",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							DBLocalUtils.setTaskDueDate(
									activity.selectedTaskId, Util.todayJulian() + 1);
							activity.onSelectedTaskChange();
						}
					});
			datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "1 Week",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							DBLocalUtils.setTaskDueDate(
									activity.selectedTaskId, Util.todayJulian() + 7);
							activity.onSelectedTaskChange();
						}
					});
		}
		return dialogToShow;
	}

	private static Dialog dialogQuickEditRepeat(final DashboardActivity activity) {
		View repeatLayout = activity.getLayoutInflater().inflate(
				R.layout.repeat_dialog, null);
		final EditText repeatText = (EditText) repeatLayout.findViewById(R.id.RepeatDays);
		final CheckBox repeatFromCompleteCb = (CheckBox) repeatLayout.findViewById(R.id.RepeatFromCompleteDate);
		// Uses the same repeat encoding as the draft editor: 5301 for Monthly, 5302 for Yearly,
		// and -1 or less for none.
		int repeatDays = DBLocalUtils.getTaskRepeatDays(activity.selectedTaskId);
		repeatText.setText(repeatDays > 0 ? new StringBuilder().append(repeatDays).toString() : "");
		if (repeatDays == 5301)
			repeatText.setText("Monthly");
		else if (repeatDays == 5302)
			repeatText.setText("Yearly");
		repeatFromCompleteCb.setChecked(DBLocalUtils.getTaskRepeatFromComplete(activity.selectedTaskId));

		repeatLayout.findViewById(R.id.RepeatDaily).setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				repeatText.setText("1");
			}
		});
		repeatLayout.findViewById(R.id.RepeatWeekly).setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				repeatText.setText("7");
			}
		});
		repeatLayout.findViewById(R.id.RepeatMonthly).setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				repeatText.setText("Monthly");
			}
		});
		repeatLayout.findViewById(R.id.RepeatYearly).setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				repeatText.setText("Yearly");
			}
		});

		// Unlike the draft editor, this checkbox writes to the database immediately for the
		// selected task, even if the dialog is then left with No Repeat or Back.
		repeatFromCompleteCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				DBLocalUtils.setTaskRepeatFromComplete(
						activity.selectedTaskId, isChecked);
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Repeat Frequency")
				.setView(repeatLayout)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String days = repeatText.getText().toString();
						if (Util.empty(days))
							days = "-1";
						else if ("Monthly".contains(days)
								|| days.contains("Monthly"))
							days = "5301";
						else if ("Yearly".contains(days)
								|| days.contains("Yearly"))
							days = "5302";
						int dayNumber = -1;
						try {
							dayNumber = Integer.valueOf(days);
						} catch (Exception e) {
						}
					// A positive repeat on a task without a due date gives it today's date first.
					if (dayNumber > 0
							&& DBLocalUtils
									.getTaskDueDate(activity.selectedTaskId) <= 0) {
						int dueDateJulian = Util.todayJulian();
						DBLocalUtils
								.setTaskDueDate(activity.selectedTaskId, dueDateJulian);
					}
					DBLocalUtils.setTaskRepeat(activity.selectedTaskId, dayNumber);
					activity.onSelectedTaskChange();
					}
				})
				.setNegativeButton("No Repeat", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						DBLocalUtils.setTaskRepeat(activity.selectedTaskId, -1);
						activity.onSelectedTaskChange();
					}
				})
				.setCancelable(true);
		AlertDialog dialog = builder.create();
		return dialog;
	}

	/**
	 * Starts the picker at the stored reminder time or at the next whole hour; normalize carries
	 * an hour of 24 into the next day. Setting a time stores it, gives the task today's date if it
	 * has none, and schedules the alarm on the due date. Remove Reminder clears the stored time
	 * and cancels the alarm.
	 */
	private static Dialog dialogQuickEditReminder(final DashboardActivity activity) {
		long reminderMillis = DBLocalUtils.getTaskReminderMillis(activity.selectedTaskId);
		Time reminderTime = new Time();
		reminderTime.setToNow();
		if (reminderMillis > -1) {
			reminderTime.set(reminderMillis);
			reminderTime.second = 0;
		} else {
			++reminderTime.hour;
			reminderTime.minute = 0;
			reminderTime.second = 0;
		}
		reminderTime.normalize(false);

		TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				DBLocalUtils.setTaskReminder(activity.selectedTaskId,
						hourOfDay, minute);
				if (hourOfDay >= 0 && minute >= 0) {
					int dueDateJulian = DBLocalUtils.getTaskDueDate(activity.selectedTaskId);
					if (dueDateJulian <= 0) {
						dueDateJulian = Util.todayJulian();
						DBLocalUtils.setTaskDueDate(activity.selectedTaskId, dueDateJulian);
					}
					ReminderManager.scheduleReminder(activity, activity.selectedTaskId, 
							dueDateJulian, hourOfDay, minute);
				}
				activity.onSelectedTaskChange();
			}
		};
		
		TimePickerDialog dialog = new TimePickerDialog(activity,
				listener, reminderTime.hour, reminderTime.minute,
				UserPrefs.is24HourFormat());
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Remove Reminder",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DBLocalUtils.setTaskReminder(activity.selectedTaskId, -1, -1);
						ReminderManager.cancelReminder(activity, activity.selectedTaskId);
						activity.onSelectedTaskChange();
					}
				});
		dialog.setCancelable(true);
		return dialog;
	}

	/**
	 * Edits the selected task's notes in place. Both buttons hide the keyboard that showKeyboard
	 * opened when the dialog was built, and only OK writes and refreshes.
	 */
	private static Dialog dialogQuickEditNotes(final DashboardActivity activity) {
		View notesLayout = activity.getLayoutInflater().inflate(
				R.layout.task_notes_dialog, null);
		final EditText notesView = (EditText) notesLayout.findViewById(R.id.TaskNotes);
		notesView
				.setText(DBLocalUtils.getTaskNotes(activity.selectedTaskId));

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(notesLayout)
				.setTitle("Notes")
				.setCancelable(true)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						DBLocalUtils.setNotes(activity.selectedTaskId,
								notesView.getText().toString());
						activity.onSelectedTaskChange();
						activity.hideKeyboard((Dialog) dialog, notesView,
								true);
						dialog.cancel();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						activity.hideKeyboard((Dialog) dialog, notesView,
								true);
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		activity.showKeyboard(alert, notesView);
		return alert;
	}

	/**
	 * The list name is read from displayListId when the dialog is built. The Delete handler reads
	 * that field again, and the field is reset to -1 only after the deletion.
	 */
	private static Dialog dialogConfirmListDelete(final DashboardActivity activity) {
		String listName = DBLocalUtils.getListName(activity.displayListId);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("Are you sure you want to delete '"
				+ listName
				+ "'? All the tasks in this list will also be deleted.\n"
				+ "This can be undone in the preferences menu as long as the account is not removed from GTO.")
				.setIcon(R.drawable.warning)
				.setTitle("Confirm Delete")
				.setCancelable(true)
				.setPositiveButton("Delete",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								long accountId = DBLocalUtils
										.getListAccountId(activity.displayListId);
								boolean isOffline = Util
										.equalNoCase(
												activity.getString(R.string.offline_task_account_email),
												DBLocalUtils
														.getAccountEmail(accountId));
								// The offline account must keep at least one active list, so
								// deleting its last one shows an explanation instead.
								if (isOffline
										&& DBLocalUtils
												.getActiveListCount(accountId) <= 1)
									activity.showDialog(DialogHelper.DELETE_OFFLINE_LIST);
								else {
									// The quick-add id is compared with displayListId before that
									// field is reset to -1. If the deleted list was the quick-add
									// target, the highest remaining list id becomes the new
									// target.
									long quickAddListId = UserPrefs
											.getQuickAddListId();
									DBLocalUtils.deleteList(activity.displayListId);
									ServerSync.syncAccountSendOnly(accountId,
											activity, activity,
											activity.syncStatusHandler);
									if (quickAddListId == activity.displayListId)
										UserPrefs.setQuickAddListId(DBLocalUtils
												.getMaxUndeletedListId());
									activity.displayListId = -1L;
									activity.finishEditList();
								}
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		return alert;
	}

	private static Dialog dialogDeleteOfflineList(final DashboardActivity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage("The Offline Tasks account must have at least one list.\n\n"
				+ "To delete this list, first create a new list in the Offline Tasks account.")
				.setIcon(R.drawable.warning)
				.setTitle("Cannot Delete")
				.setCancelable(true)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		return alert;
	}

	/**
	 * Picks the message when the dialog is built: the last error text when ServerSync reports
	 * ERROR, a general notice otherwise.
	 */
	private static Dialog dialogSyncError(final DashboardActivity activity) {
		String message;
		if (ServerSync.getStatus() == ServerSync.SyncStatus.ERROR)
			message = "GTO encountered an error while syncing:\n\n" + ServerSync.getError();
		else
			message = "GTO was not able to sync with the Google servers. Please exit GTO and try again in a few minutes.";

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message)
				.setIcon(R.drawable.warning)
				.setTitle("Sync Error")
				.setCancelable(true)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.setNegativeButton("Disable these messages", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						UserPrefs.setShowSyncErrors(false);
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		return alert;
	}

	private static Dialog dialogConvertingNewAPI(final DashboardActivity activity) {
		String message = "Starting with the latest update, GTO is using a new system to sync tasks. This means faster and more reliable syncing than before. Right now GTO is doing a few syncs and converting things over to the new system.\n\n"
				+ "During the conversion, it's possible that a few tasks might get duplicated. This is a one-time thing, and most phones won't have this problem. But if you do notice any duplicates, it's safe to delete them.\n\n"
				+ "If you have any other problems with GTO, you can contact Northwind Apps support at support@northwind.example.";
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message)
				.setIcon(UserPrefs.iconResource())
				.setTitle("New Sync System")
				.setCancelable(true)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The dismiss listener from createDialog also removes this id; either way,
						// the next show is rebuilt.
						activity.removeDialog(DialogHelper.CONVERTING_NEW_API);
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		return alert;
	}

	private static Dialog dialogGenericMessage(final DashboardActivity activity, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(title)
				.setCancelable(true)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						activity.removeDialog(DialogHelper.GENERIC_MESSAGE);
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		return alert;
	}

	/**
	 * Shows the account name twice in the instructions, with a shortcut to the system settings
	 * screen.
	 */
	private static Dialog dialogNonSystemAccount(final DashboardActivity activity, final String accountName) {
		String message = "The account '" + accountName + "' needs to be added to the system settings.\n\n"
				+ "Go to the System Settings, select Accounts, then add '" + accountName + "' as a new account.\n\n"
				+ "If any lists in this account are duplicated during the next sync, please wait for the sync to finish and delete the duplicates. This will only happen once.";
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message)
				.setIcon(UserPrefs.iconResource())
				.setTitle("Non-System Account")
				.setCancelable(true)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						activity.removeDialog(DialogHelper.NON_SYSTEM_ACCOUNT);
						dialog.cancel();
					}
				})
				.setNeutralButton("System Settings", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent settingsIntent = new Intent(
								android.provider.Settings.ACTION_SETTINGS);
						activity.startActivity(settingsIntent);
					}
				});
		AlertDialog alert = builder.create();
		return alert;
	}

	/**
	 * Both choices then open the preferences screen; only Restore From Save loads the saved file
	 * first.
	 */
	private static Dialog dialogLoadPrefsBackup(final DashboardActivity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Restore Preferences")
				.setIcon(R.drawable.warning)
				.setMessage(
						"A preference file from another installation of GTO was found.\n\n"
								+ "Would you like to restore your saved preferences, or continue with the default settings?")
				.setPositiveButton("Restore From Save",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								LocalPrefsBackup.loadPreferences(activity);
								dialog.cancel();
								activity.startActivity(new Intent(activity, PrefsActivity.class));
							}
						})
				.setNegativeButton("Default",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
								activity.startActivity(new Intent(activity, PrefsActivity.class));
							}
						});
		return builder.create();
	}
}
