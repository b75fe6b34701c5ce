/*
 * Edits one stored task. onCreate loads its fields from the database, fills the widgets, and then
 * wires listeners that write each change back through DBLocalUtils as soon as it is made; name and
 * notes are saved only on pause or just before a list move. The date, reminder, repeat and
 * delete-confirm dialogs are built on demand in onCreateDialog and removed on dismiss, so each
 * opening reads the current fields. isInitialized gates every listener and setter so that widget
 * changes made by the code itself, during setup or after a delete or move, write nothing.
 * syncDuringCleanup decides whether onStop sends a sync and refreshes widgets.
 */
package com.galsanor.tasks_trial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.galsanor.tasks_trial.db.DBHolder;
import com.galsanor.tasks_trial.db.DBLocalUtils;
import com.galsanor.tasks_trial.db.DBQueries;
import com.galsanor.tasks_trial.db.TaskProvider;
import com.galsanor.tasks_trial.reminder.ReminderManager;
import com.galsanor.tasks_trial.sync2.ServerSync;
import com.galsanor.tasks_trial.widget2.WidgetService;

import java.util.TimeZone;

/**
 * Implements the picker callbacks itself, so the date, calendar and time dialogs report back to
 * onDateSet, onDateChosen and onTimeSet on this instance.
 */
public class TaskEditActivity extends Activity implements View.OnClickListener, DatePickerDialog.OnDateSetListener,
														  TimePickerDialog.OnTimeSetListener, CalendarDialog.OnDateChosenListener
{
	/**
	 * Id of the edited task: -1 until resolved from the intent, and replaced by the moved task's
	 * id after a list change.
	 */
	private long      taskId;
	private String    taskName;
	/**
	 * Due date as a Julian day number; 0 or less means no due date, and removeDueDate stores 0.
	 */
	private int       targetDateJulian;
	private long      listId;
	private boolean   completed;
	private String    taskNotes;
	/**
	 * False while onCreate runs and while the code sets widgets itself; listeners, setDueDate,
	 * onTimeSet and onPause check it before writing to the database.
	 */
	private boolean   isInitialized;
	/**
	 * -1 in either field means no reminder, as refreshReminderWidget and removeReminder treat it.
	 */
	private int       reminderHour, reminderMinute;
	/**
	 * A positive day interval, or 5301 for "Monthly" and 5302 for "Yearly" as the repeat dialog
	 * maps them; -1 means no repeat.
	 */
	private int       repeatDays;
	private boolean   repeatFromComplete;
	/**
	 * Cleared when the activity closes after a failed search or after a list move that already
	 * synced, so onStop skips its own sync.
	 */
	private boolean   syncDuringCleanup;

	/**
	 * Ids passed to showDialog and dispatched in onCreateDialog.
	 */
	private static final int DIALOG_TARGET_DATE = 1;
	private static final int DIALOG_CONFIRM_REMOVE = 2;
	private static final int DIALOG_REMINDER = 3;
	private static final int DIALOG_REPEAT = 4;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {	try	/////////////  onCreate()
	{
    	// Cleared first so listeners fired while the widgets are filled below do nothing.
    	isInitialized = false;
    	syncDuringCleanup = true;
		// The theme is applied before super.onCreate and setContentView so the inflated layout
		// picks it up.
		DBHolder.initialize(this);
		UserPrefs.init(this);
		UserPrefs.applyTheme(this);
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_detail);
        
		Intent intent = getIntent();
        // -1 means the intent carried no task id; then the intent action decides which task to
        // open.
        taskId = intent.getLongExtra("taskId", -1);
		if ( taskId == -1 )
		{
			// A search launch opens the first matching task; no match, a non-positive id or a
			// query error closes the activity instead.
			if ( Util.equalNoCase("android.intent.action.SEARCH", intent.getAction()) )
			{
				boolean close = false;
				Cursor c = null;
				try
				{
					final String query = intent.getStringExtra("query");
					c = DBQueries.getSearchTasksQuery(query);
					manageCursor(c);
					if ( c.moveToFirst() )
					{
						// Column 0 of the search result is read as the task id.
						final long firstRowId = c.getLong(0);
						if (firstRowId <= 0)
							close = true;
						else
							taskId = firstRowId;
					}
					else
						close = true;
				}
				catch (Exception e)
				{
					Dbg.log(getClass().getName() + ".onCreate", e);
					close = true;
				}
				finally
				{
					// Closed in finally on every path; manageCursor hands cursors to the activity
					// only on old API levels.
					if ( c != null )
						c.close();
				}
				if ( close )
				{
					syncDuringCleanup = false;
					finish();
					return;
				}
			}
			else if ( Util.equalNoCase("android.intent.action.VIEW", intent.getAction()) )
			{
				// The task id is the last path segment of the data URI, e.g. a path ending in
				// "/42" gives 42; a non-numeric segment throws and the outer catch logs it,
				// leaving isInitialized false.
				final Uri data = intent.getData();
				final String selectedTask = data.getLastPathSegment().toLowerCase();
				taskId = Long.valueOf(selectedTask);
			}
		}

		// finish only requests closing, so execution still continues into the loading below.
		if ( !DBLocalUtils.isTaskActive(taskId) )
			finish();

		// All stored fields are read once; name and notes are kept so later code can compare them
		// with the widgets to see what changed.
		Cursor cursor = DBQueries.getTaskDetailQuery(taskId);
		manageCursor(cursor);
		cursor.moveToFirst();

		taskName = cursor.getString(cursor.getColumnIndex("name"));
		targetDateJulian = cursor.getInt(cursor.getColumnIndex("task_date"));
		reminderHour = cursor.getInt(cursor.getColumnIndex("reminder_hour"));
		reminderMinute = cursor.getInt(cursor.getColumnIndex("reminder_minute"));
		repeatDays = cursor.getInt(cursor.getColumnIndex("repeat_days"));
		// Flags are stored as ints, and any value above 0 counts as true.
		repeatFromComplete = cursor.getInt(cursor.getColumnIndex("repeat_from_complete")) > 0;
		listId = cursor.getLong(cursor.getColumnIndex("list_id"));
		completed = cursor.getInt(cursor.getColumnIndex("completed")) > 0;
		taskNotes = cursor.getString(cursor.getColumnIndex("notes"));
		cursor.close();
		
		final EditText nameView = (EditText)findViewById(R.id.DetailTaskName);
		final TextView  targetDateOverlayView = (TextView)findViewById(R.id.DetailTargetDateOverlay);
		final ImageButton targetDateDeleteView = (ImageButton)findViewById(R.id.DetailTargetDateDelete);
		final Button repeatView = (Button)findViewById(R.id.DetailRepeat);
		final Button reminderView = (Button)findViewById(R.id.DetailReminder);
		final CheckBox completedView = (CheckBox)findViewById(R.id.DetailCompleteCheckbox);
		final Spinner listView = (Spinner)findViewById(R.id.DetailTaskListSpinner);
		final EditText notesView = (EditText)findViewById(R.id.DetailNotesEditText);
		final ImageButton deleteView = (ImageButton)findViewById(R.id.DetailRemoveTask);
		final Button exitView = (Button)findViewById(R.id.DetailExit);
		final ImageView adView = (ImageView)findViewById(R.id.Ad_Image);

		nameView.setText(taskName);
		refreshTargetDateWidget();
		refreshReminderWidget();
		refreshRepeatWidget();
		completedView.setChecked(completed);
		// The checkbox label tells what checking it will do: roll a repeating task forward, delete
		// it when completed tasks are deleted, or mark it complete.
		if ( repeatDays > 0 )
			completedView.setText("Repeat Now");
		else if ( UserPrefs.getDeleteCompleted() )
			completedView.setText("Delete");
		else
			completedView.setText("Complete");
		// The separate delete button is hidden when checking the box already deletes the task.
		deleteView.setVisibility(UserPrefs.getDeleteCompleted() ? View.GONE : View.VISIBLE);
		Cursor query = DBQueries.getAllListsQuery();
		manageCursor(query);
		// The spinner lists every list, showing the name_email column when account names are to be
		// shown.
		SimpleCursorAdapter adapter =
			new SimpleCursorAdapter
			(
					this,
					android.R.layout.simple_spinner_item,
					query,
					new String[]{UserPrefs.getShowAccountName() ? "name_email" : "name"},
					new int[]{  android.R.id.text1});
		listView.setAdapter(adapter);
		((SimpleCursorAdapter) listView.getAdapter()).setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Selects the task's current list by finding the position whose id matches listId.
		listView.setSelection(DBQueries.findPositionOfId(DBQueries.getAllListsQuery(), listId));
		notesView.setText(taskNotes);
		adView.setVisibility(UserPrefs.isLite() ? View.VISIBLE : View.GONE);

		// Enter in the name field moves focus to notes and is consumed, so the name stays on one
		// line.
		nameView.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				if ( isInitialized )
					notesView.requestFocus();
				return true; // consume the event
			}
		});
		targetDateOverlayView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showDialog(DIALOG_TARGET_DATE);
			}
		});
		// D-pad centre and Enter open the date dialog like a click does; other keys pass through.
		targetDateOverlayView.setOnKeyListener(new View.OnKeyListener()
		{
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				boolean consumed;
				switch (keyCode)
				{
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:
					showDialog(DIALOG_TARGET_DATE);
					consumed = true;
					break;
				default:
					consumed = false;
				}
				return consumed;
			}
		});
		targetDateDeleteView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				removeDueDate();
			}
		});
		
		repeatView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if ( isInitialized )
					showDialog(DIALOG_REPEAT);
			}
		});
		reminderView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if ( isInitialized )
					showDialog(DIALOG_REMINDER);
			}
		});
		// With deletion of completed tasks on and a task that does not repeat, checking deletes
		// it, after a confirm dialog if that preference is set. Otherwise the completion is stored
		// and the task is read again.
		completedView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if ( isInitialized )
				{
					if ( UserPrefs.getDeleteCompleted() && isChecked
							&& DBLocalUtils.getTaskRepeatDays(taskId) <= 0 )
					{
						if ( UserPrefs.getConfirmTaskDelete() )
							showDialog(DIALOG_CONFIRM_REMOVE);
						else
							removeTaskConfirmed();
					}
					else
					{
						completed = isChecked;
						DBLocalUtils.setTaskCompleted(taskId, isChecked, TaskEditActivity.this);
						// Re-read because setTaskCompleted can move the due date of a repeating
						// task and may leave it uncompleted; the box is set back to the stored
						// state when it differs.
						Cursor cursor = DBQueries.getTaskDetailQuery(taskId);
						manageCursor(cursor);
						cursor.moveToFirst();
						targetDateJulian = cursor.getInt(cursor.getColumnIndex("task_date"));
						completed = cursor.getInt(cursor.getColumnIndex("completed")) > 0;
						cursor.close();
						refreshTargetDateWidget(); // for repeat days adjusted
						if ( completed != isChecked )
							buttonView.setChecked(completed);
					}
				}
			}
		});
		// Picking another list moves the task there and closes the activity.
		listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				if ( !isInitialized )
					return;
				if ( id != listId )
				{
					// Cleared so that onPause, which would skip the edits, and the listeners write
					// nothing further to the old id; the pending name and notes are therefore
					// saved here first.
					isInitialized = false;
					EditText nameWidget = (EditText)findViewById(R.id.DetailTaskName);
					if ( !Util.equal(nameWidget.getText().toString(), taskName) )
					{
						taskName = nameWidget.getText().toString();
						DBLocalUtils.renameTask(taskId, taskName);
					}
					EditText notesWidget = (EditText)findViewById(R.id.DetailNotesEditText);
					if ( !Util.equal(notesWidget.getText().toString(), taskNotes) )
					{
						taskNotes = notesWidget.getText().toString();
						DBLocalUtils.setNotes(taskId, taskNotes);
					}
					listId = id;
					// The task is moved next to the target list's top task; an empty list gets a
					// blank placeholder task that is deleted after the move.
					long targetTaskId = DBLocalUtils.getTopTask(listId);
					boolean removeTargetTask = false;
					if ( targetTaskId < 0 )
					{
						targetTaskId = DBLocalUtils.addTask("", listId, -1, true);
						removeTargetTask = true;
					}
					// moveTaskNear returns the id the task has in its new place, which is used for
					// the new account and becomes taskId below.
					final long newTaskId =
							DBLocalUtils.moveTaskNear
							(taskId, targetTaskId, true, false, TaskEditActivity.this);
					
					if ( removeTargetTask )
						DBLocalUtils.deleteTask(targetTaskId);
		
					TaskProvider.notifyChange(TaskEditActivity.this);
					WidgetService.refreshAllWidgets(TaskEditActivity.this);
					// The old account is always sent; the new one is sent too only when it
					// differs, e.g. two lists of one account sync once.
					final long oldAccount = DBLocalUtils.getTaskAccountId(taskId);
					final long newAccount = DBLocalUtils.getTaskAccountId(newTaskId);
					ServerSync.syncAccount(oldAccount, ServerSync.SyncType.SEND_ONLY, TaskEditActivity.this);
					if ( oldAccount != newAccount )
						ServerSync.syncAccount(newAccount, ServerSync.SyncType.SEND_ONLY, TaskEditActivity.this);

					// Switched before highlightTaskAndList so the moved task is the one recorded
					// for highlighting.
					taskId = newTaskId;
					syncDuringCleanup = false; // do not do a second sync in onStop()
					
					highlightTaskAndList();
					finish();
				}
			}
			public void onNothingSelected(AdapterView<?> parent)
			{}
		});
		deleteView.setOnClickListener(this);
		exitView.setOnClickListener(this);
		// Opens the URI with a view intent; if no activity can handle it, the exception is logged
		// and nothing else happens.
		adView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				try
				{
					Intent marketIntent =
						new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.example.tasks"));
					startActivity(marketIntent);
				}
				catch (Exception e)
				{
					Dbg.log(getClass().getName() + ".onClick", e);
				}
			}
		});
		// Set last, so only user actions after setup reach the database; if any step above throws,
		// the catch below logs it and isInitialized stays false.
		isInitialized = true;
	}
	catch (Exception e)
	{Dbg.log(getClass().getName() + ".onCreate", e);} }

	
	
	/**
	 * Converts the Julian day with Time.setJulianDay and formats it; a value of 0 or less shows
	 * the "Due Date" placeholder.
	 */
	private void refreshTargetDateWidget()
	{
		EditText targetDateWidget = (EditText)findViewById(R.id.DetailTargetDate);
		if ( targetDateJulian > 0 )
		{
			Time targetDate = new Time();
			targetDate.setJulianDay(targetDateJulian);
			final String displayDate = Util.formatDate(targetDate, false, true, false);
			targetDateWidget.setText(displayDate);
		}
		else
			targetDateWidget.setText("Due Date");
	}
	
	private void refreshReminderWidget()
	{
		Button reminderWidget = (Button)findViewById(R.id.DetailReminder);
		// Both parts must be above -1; -1 in either shows the plain "Reminder" label.
		if ( reminderHour > -1  &&  reminderMinute > -1 )
		{
			reminderWidget.setText(Util.formatTime(reminderHour, reminderMinute, true));
		}
		else
			reminderWidget.setText("Reminder");
	}

	/**
	 * Labels the repeat button, e.g. 3 days with repeatFromComplete gives "3 days after
	 * completion" and 1 without gives "Every 1 day"; the markers are checked first so they never
	 * print as day counts.
	 */
	private void refreshRepeatWidget()
	{
		Button repeatButton = (Button)findViewById(R.id.DetailRepeat);
		if ( repeatDays > 0 )
		{
			if ( repeatDays ==  5301 )
				repeatButton.setText("Repeat monthly");
			else if ( repeatDays ==  5302 )
				repeatButton.setText("Repeat yearly");
			else if ( repeatFromComplete )
				repeatButton.setText(repeatDays + " day" + (repeatDays == 1 ? "" : "s") + " after completion");
			else
				repeatButton.setText("Every " + repeatDays + " day" + (repeatDays == 1 ? "" : "s"));

		}
		else
			repeatButton.setText("Repeat");
	}

	
	/**
	 * Handles the delete and exit buttons, which onCreate registers with this activity as
	 * listener.
	 */
	public void onClick(View v)
	{
		if ( v.getId() == R.id.DetailRemoveTask )
		{
			if ( UserPrefs.getConfirmTaskDelete() )
				showDialog(DIALOG_CONFIRM_REMOVE);
			else
				removeTaskConfirmed();
		}
		else if ( v.getId() == R.id.DetailExit )
			finish();
	}

	/**
	 * Deletes the task and closes; does nothing while isInitialized is false, so a second call
	 * after a delete, or one during setup, is ignored.
	 */
	private void removeTaskConfirmed()
	{
		if ( isInitialized )
		{
			// Cleared so onPause stops writing to the deleted task id.
			isInitialized = false;
			DBLocalUtils.deleteTask(taskId);
			finish();
		}
	}

	/**
	 * The time picker starts at the stored reminder time, or else at the next full hour.
	 */
	private Dialog dialogReminder()
	{
		Time targDate = new Time();
		targDate.setToNow();
		if ( targetDateJulian > 0 )
			targDate.setJulianDay(targetDateJulian);
		// this also validates the date:
		targDate.normalize(false);

		Time reminderTime = new Time();
		reminderTime.setToNow();
		if ( reminderHour > -1  &&  reminderMinute > -1 )
		{
			reminderTime.hour = reminderHour;
			reminderTime.minute = reminderMinute;
			reminderTime.second = 0;
		}
		else
		{
			// E.g. at 14:35 this gives 15:00; at 23:35 the hour becomes 24 and normalize rolls it
			// to 00:00 of the next day.
			reminderTime.hour = reminderTime.hour + 1;
			reminderTime.minute = 0;
			reminderTime.second = 0;
		}
		// this also validates the date:
		reminderTime.normalize(false);
		TimePickerDialog dialog =
				new TimePickerDialog
						(
								this,
								this,
								reminderTime.hour,
								reminderTime.minute,
								UserPrefs.is24HourFormat()
						);
		// The negative button is replaced by "Remove Reminder"; the positive button reports
		// through onTimeSet.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Remove Reminder",
				new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) // remove reminder
			{
				removeReminder();
			}
		});
		dialog.setCancelable(true);
		return dialog;
	}

	/**
	 * Stores -1/-1 as no reminder, cancels any scheduled reminder for the task and refreshes the
	 * label.
	 */
	private void removeReminder()
	{
		reminderHour = reminderMinute = -1;
		DBLocalUtils.setTaskReminder(taskId, reminderHour, reminderMinute);
		ReminderManager.cancelReminder(this, taskId);
		refreshReminderWidget();
	}

	private Dialog dialogRepeat()
	{
		// The text field shows the interval, or the words Monthly or Yearly for the markers; the
		// quick buttons only fill the field, and nothing is saved until OK or "No Repeat" is
		// pressed.
		View repeatLayout = getLayoutInflater().inflate(R.layout.repeat_dialog, null);
		final EditText repeatText = (EditText)repeatLayout.findViewById(R.id.RepeatDays);
		repeatText.setText(repeatDays > 0 ? "" + repeatDays : "");

		if ( repeatDays ==  5301 )
			repeatText.setText("Monthly");
		else if ( repeatDays ==  5302 )
			repeatText.setText("Yearly");

		repeatLayout.findViewById(R.id.RepeatDaily).setOnClickListener(new View.OnClickListener()
		{ public void onClick(View v) {repeatText.setText("1");} });
		repeatLayout.findViewById(R.id.RepeatWeekly).setOnClickListener(new View.OnClickListener()
		{ public void onClick(View v) {repeatText.setText("7");} });
		repeatLayout.findViewById(R.id.RepeatMonthly).setOnClickListener(new View.OnClickListener()
		{ public void onClick(View v) {repeatText.setText("Monthly");} }); // marker to switch to day of month
		repeatLayout.findViewById(R.id.RepeatYearly).setOnClickListener(new View.OnClickListener()
		{ public void onClick(View v) {repeatText.setText("Yearly");} });

		final CheckBox repeatFromCompleteWidget =
			(CheckBox)repeatLayout.findViewById(R.id.RepeatFromCompleteDate);
		repeatFromCompleteWidget.setChecked(repeatFromComplete);
		// Changes the field at once, even if the dialog is then cancelled; the value reaches the
		// database with the next setRepeatDays call.
		repeatFromCompleteWidget.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				repeatFromComplete = isChecked;
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Repeat Frequency")
		.setView(repeatLayout)
		.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// Empty text becomes -1. Text that contains, or is contained in, "Monthly" or
				// "Yearly" becomes its marker, e.g. "Mon" gives 5301. Other non-numeric text fails
				// to parse and stays -1, so the repeat is removed.
				String days = repeatText.getText().toString();
				if ( Util.empty(days) )
					days = "-1";
				else if ( "Monthly".contains(days)  ||  days.contains("Monthly") )
					days =  "5301"; // marker to use day of month
				else if ( "Yearly".contains(days)  ||  days.contains("Yearly") )
					days =  "5302"; // marker to use day of year
				
				int dayNumber = -1;
				try
				{
					dayNumber = Integer.valueOf(days);
				}
				catch (Exception ignored) {}
				// A positive repeat needs a due date; if there is none, today is set through
				// assertDueDateSet.
				if ( dayNumber > 0 )
					assertDueDateSet(); // assume first day due now
				setRepeatDays(dayNumber);
			}
		})
		.setNegativeButton("No Repeat", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				setRepeatDays(-1);
			}
		})
		.setCancelable(true);

		AlertDialog dialog = builder.create();
		return dialog;
	}

	/**
	 * Stores the interval together with the current repeatFromComplete and relabels the button.
	 */
	private void setRepeatDays(int days)
	{
		repeatDays = days;
		DBLocalUtils.setTaskRepeat(taskId, repeatDays, repeatFromComplete);
		refreshRepeatWidget();
	}

	/**
	 * The picker starts at the due date, or at today when there is none; the calendar preference
	 * chooses between CalendarDialog and a DatePickerDialog with two shortcut buttons.
	 */
	private Dialog dialogTargetDate()
	{
		Time targDate = new Time();
		targDate.setToNow();
		if ( targetDateJulian > 0 )
			targDate.setJulianDay(targetDateJulian);
		
		Dialog dialog;
		if ( UserPrefs.getCalendarPicker() )
			dialog = new CalendarDialog(this, this, targDate.year, targDate.month, targDate.monthDay);
		else
		{
			DatePickerDialog datePicker =
				new DatePickerDialog(this, this, targDate.year, targDate.month, targDate.monthDay);
			dialog = datePicker;
			datePicker.setCancelable(true);
			datePicker.setButton(DialogInterface.BUTTON_NEUTRAL, "Tomorrow", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Tomorrow is today's Julian day plus 1, saved directly without the
					// isInitialized check in setDueDate; onTimeSet with the current reminder
					// values then reschedules against the new date.
					targetDateJulian = Util.todayJulian();
					targetDateJulian++;
					refreshTargetDateWidget();
					DBLocalUtils.setTaskDueDate(taskId, targetDateJulian);
					onTimeSet(null, reminderHour, reminderMinute); // reschedule reminder (if any)
				}
			});
			datePicker.setButton(DialogInterface.BUTTON_NEGATIVE, "1 Week", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Same as Tomorrow, with 7 days added.
					targetDateJulian = Util.todayJulian();
					targetDateJulian += 7;
					refreshTargetDateWidget();
					DBLocalUtils.setTaskDueDate(taskId, targetDateJulian);
					onTimeSet(null, reminderHour, reminderMinute); // reschedule reminder (if any)
				}
			});
		}
		return dialog;
	}
	
	private Dialog dialogConfirmRemove()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage
		("Are you sure you want to delete '" + taskName + "'?\n\n"
				+ "This warning can be disabled in the Preferences menu.")
		.setIcon(R.drawable.warning)
		.setTitle("Confirm Delete")
		.setCancelable(true)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				removeTaskConfirmed();
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		})
		// No and Back show the task as it is again; isInitialized is cleared so that setChecked
		// writes nothing back.
		.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				isInitialized = false;
				((CheckBox)findViewById(R.id.DetailCompleteCheckbox)).setChecked(completed);
				isInitialized = true;
			}
		});
		AlertDialog alert = builder.create();
		return alert;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Maps a dialog id to its builder; an unknown id returns null, so showDialog shows
		// nothing.
		Dialog result = null;
		if ( id == DIALOG_TARGET_DATE )
			result = dialogTargetDate();
		else if ( id == DIALOG_CONFIRM_REMOVE )
			result = dialogConfirmRemove();
		else if ( id == DIALOG_REMINDER )
			result = dialogReminder();
		else if ( id == DIALOG_REPEAT )
			result = dialogRepeat();
		
		if ( result != null )
		{
			final int dialogId = id;
			// Removing the dialog on dismiss makes the next showDialog build it again from the
			// current fields instead of reusing the cached instance with old values.
			result.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					removeDialog(dialogId);
				}
			});
		}
		return result;
	}

	/**
	 * Both picker callbacks funnel into setDueDate.
	 */
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
	{
		setDueDate(year, monthOfYear, dayOfMonth);
	}
	
	public void onDateChosen(CalendarDialog dialog, int year, int monthOfYear, int dayOfMonth)
	{
		setDueDate(year, monthOfYear, dayOfMonth);
	}
	
	/**
	 * The calendar's remove action clears the due date exactly as the delete button next to it
	 * does.
	 */
	public void onDateRemoved(CalendarDialog dialog)
	{
		removeDueDate();
	}

	/**
	 * Ignored while isInitialized is false. Time.set takes the picker's 0-based month; the Julian
	 * day is computed from the millis and the local UTC offset in seconds, so it matches the local
	 * calendar date. Any reminder is then rescheduled for the new date.
	 */
	private void setDueDate(int year, int monthOfYear, int dayOfMonth)
	{
		if ( isInitialized )
		{
			Time targDate = new Time();
			targDate.set(dayOfMonth, monthOfYear, year);
			// necessary before getJulianDay():
			targDate.normalize(false);
			targetDateJulian =
				Time.getJulianDay
				(
						targDate.toMillis(false),
						TimeZone.getDefault().getOffset(targDate.toMillis(false)) / 1000);
			refreshTargetDateWidget();
			DBLocalUtils.setTaskDueDate(taskId, targetDateJulian);
			onTimeSet(null, reminderHour, reminderMinute); // schedule reminder (if any)
		}
	}

	/**
	 * Also removes the reminder and the repeat; setting either again later makes assertDueDateSet
	 * put today back as due date.
	 */
	private void removeDueDate()
	{
		if ( isInitialized )
		{
			targetDateJulian = 0;
			refreshTargetDateWidget();
			DBLocalUtils.setTaskDueDate(taskId, targetDateJulian);
			removeReminder();
			setRepeatDays(-1);
		}
	}

	/**
	 * Also called by the date code with the current reminder values to reschedule. With -1 values
	 * the reminder stays off in the database and assertDueDateSet is skipped.
	 */
	public void onTimeSet(TimePicker view, int hourOfDay, int minute)
	{
		if ( isInitialized )
		{

			reminderHour = hourOfDay;
			reminderMinute = minute;
			DBLocalUtils.setTaskReminder(taskId, reminderHour, reminderMinute);
			refreshReminderWidget();
			// A reminder without a due date gets today as due date first, so scheduleReminder
			// below receives that date.
			if (reminderHour > -1 && reminderMinute > -1)
				assertDueDateSet();
			ReminderManager.scheduleReminder(this, taskId, targetDateJulian, hourOfDay, minute);
		}
	}

	/**
	 * Goes through onDateSet, setDueDate and onTimeSet again; the nested call finds the date set
	 * and stops there, so the recursion ends after one level.
	 */
	private void assertDueDateSet()
	{
		if ( targetDateJulian <= 0 )
		{
			final Time today = new Time();
			today.setToNow();
			today.normalize(false);
			onDateSet(null, today.year, today.month, today.monthDay);
		}
	}

	/**
	 * Saves name and notes only when they differ from the last saved values, and skips both when
	 * isInitialized is false after a delete, a list move or a failed setup.
	 */
	@Override
	protected void onPause()
	{
		if ( isInitialized )
		{
			EditText nameWidget = (EditText)findViewById(R.id.DetailTaskName);
			if ( !Util.equal(nameWidget.getText().toString(), taskName) )
			{
				taskName = nameWidget.getText().toString();
				DBLocalUtils.renameTask(taskId, taskName);
			}
			EditText notesWidget = (EditText)findViewById(R.id.DetailNotesEditText);
			if ( !Util.equal(notesWidget.getText().toString(), taskNotes) )
			{
				taskNotes = notesWidget.getText().toString();
				DBLocalUtils.setNotes(taskId, taskNotes);
			}
		}
		super.onPause();
	}

	/**
	 * Sends local changes for the task's account, notifies the provider and refreshes widgets,
	 * unless syncDuringCleanup was cleared.
	 */
	@Override
	protected void onStop()
	{
		if ( syncDuringCleanup )
		{
			ServerSync.syncAccount(DBLocalUtils.getTaskAccountId(taskId), ServerSync.SyncType.SEND_ONLY, this);
			TaskProvider.notifyChange(this);
			WidgetService.refreshAllWidgets(this);
		}
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		try
		{
			// The database is closed before the superclass call, and the list spinner's cursor
			// after it. Any exception from these is swallowed.
			DBHolder.closeDB();
			super.onDestroy();
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD )
				((SimpleCursorAdapter) ((Spinner)findViewById(R.id.DetailTaskListSpinner)).getAdapter()).getCursor().close();
		}
		catch (Exception ignored)
		{}
	}
	
	/**
	 * Cancels the task's reminder when its time on the due date, or on today without one, has
	 * already passed; e.g. due today with no reminder, -1:-1 normalizes to 22:59 of yesterday,
	 * which is past, so cancelReminder runs.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		final Time reminderTime = new Time();
		reminderTime.setToNow();
		if ( targetDateJulian > 0 )
			reminderTime.setJulianDay(targetDateJulian);
		reminderTime.hour = reminderHour;
		reminderTime.minute = reminderMinute;
		reminderTime.second = 0;
		reminderTime.normalize(false); // conversion to milliseconds
		if ( System.currentTimeMillis() >= reminderTime.toMillis(false) )
			ReminderManager.cancelReminder(this, taskId); // reminder in the past, not needed now
		
		highlightTaskAndList();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		UserPrefs.clearStoredTaskIds();
	}

	private void manageCursor(Cursor cursor)
	{
		// Cursors are handed to the activity only below API level 9. From level 9 on, each is
		// closed once read, and the list spinner's in onDestroy.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD )
		startManagingCursor(cursor);
	}

	/**
	 * Records the task id to highlight; displayListId is overwritten with this task's list only
	 * when a value other than -1 is already stored. commit writes synchronously.
	 */
	private void highlightTaskAndList()
	{
		final SharedPreferences preferences = UserPrefs.getSharedPrefs(this);
		final SharedPreferences.Editor editor = preferences.edit();
		if ( preferences.getLong("displayListId", -1) != -1 )
			editor.putLong("displayListId", listId);
		editor.putLong("selectedTaskId", taskId); // highlight this task
		editor.commit();
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.help_menu, menu);
		return true;
	}

	/**
	 * The help item opens the help page with a view intent; other items return false and get the
	 * default handling.
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		switch (item.getItemId())
		{
		case R.id.menuHelp:
			Intent helpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.example/editing-tasks"));
			startActivity(helpIntent);
			result = true;
			break;
		default:
  			result = false;
			break;
		}
		return result;
	}
}
