/*
 * Main task screen. It shows the tasks of one list, or of all lists, in a DnDListView. It turns
 * button, menu, swipe and long-click events into DBLocalUtils edits and starts ServerSync runs,
 * whose progress comes back through syncStatusHandler. Most methods share three fields:
 * displayListId (-1 for all lists), selectedTaskId (-1 for none) and listMode. The two ids are
 * kept in shared preferences so onStart can restore them. onCreate does first-run setup and
 * one-time dialogs, onStart handles the launch intent and builds the list, and onResume opens edit
 * screens and starts the title timer; later changes go through onListChanged or onTaskChanged,
 * which save state, requery or rebuild the adapter, and push edits with a send-only sync.
 */
package com.galsanor.tasks_trial;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galsanor.tasks_trial.adapter2.CollapsibleListAdapter;
import com.galsanor.tasks_trial.adapter2.MoveTaskAdapter;
import com.galsanor.tasks_trial.adapter2.TaskListAdapter;
import com.galsanor.tasks_trial.db.DBHolder;
import com.galsanor.tasks_trial.db.DBLocalUtils;
import com.galsanor.tasks_trial.db.DBQueries;
import com.galsanor.tasks_trial.db.TaskProvider;
import com.galsanor.tasks_trial.quick_action.TaskEditPopup;
import com.galsanor.tasks_trial.reminder.ReminderManager;
import com.galsanor.tasks_trial.sync2.ConversionHelper;
import com.galsanor.tasks_trial.sync2.ServerSync;
import com.galsanor.tasks_trial.widget2.WidgetService;

import java.util.ArrayList;

/**
 * The activity is the container for the list view, through setListContainer, and for each adapter
 * it builds, which receive it as their first two arguments. It is also the click listener for the
 * action buttons wired in initializeActionButtons and updateListActionButtons.
 */
public class DashboardActivity extends Activity implements TaskListContainer, View.OnClickListener {
    /**
     * Release-notes text with one change per line and a blank line between release blocks.
     */
    public final String UPDATE_DETAILS = "3.1.26\n-Fixed Force Close errors from widget.\n-Fixed widget click action problems.\n-Fixed issues with multi-line notes.\n-Fixed widget scrolling problems in Android 3+ (Honeycomb, ICS, Jelly Bean)\n-Fixed widget click actions in Android 3+\n-Fixed task reminder problems in Android 3+\n-Fixed bug preventing syncs due to repeated NumberFormatException errors.\n-Fixed text entry problems for Hebrew, Arabic, and other right-to-left languages.\n\n3.1.25\n-Fixed Force Close problems when swiping the list in Android 4 (ICS).\n-Fixed problems preventing widget updates after background syncs.\n-Fixed various Force Close issues.\n";
    /**
     * Set only in onCreate when no "appLoadDate" is stored. While true it skips the reminder
     * dialog in onCreate and the automatic foreground sync in onStart; onStart then clears it, so
     * later starts sync normally.
     */
    private boolean firstLoad = false;
    /**
     * Holds one of the TaskListAdapter LISTMODE_ values. It decides which adapter createTaskList
     * builds and which bars are visible. onStart and onStop reset it to normal, and fixListMode
     * switches it between normal and collapsible lists.
     */
    public int listMode = TaskListAdapter.LISTMODE_NORMAL;
    /**
     * Id of the list on screen, or -1 for all lists. saveDisplayList stores it under
     * "displayListId" and onStart reads it back.
     */
    public long displayListId = -1;
    /**
     * Id of the highlighted task, or -1 for none. saveSelectedTask stores it, and the task action
     * bar appears only while it is 0 or more in normal or collapsible mode.
     */
    public long selectedTaskId = -1;
    /**
     * Carries the id from deleteTask to removeTaskConfirmed across the optional confirmation
     * dialog; removeTaskConfirmed sets it back to -1 after use.
     */
    public long taskToDelete = -1;
    /**
     * True from onStart to onStop. syncStatusHandler drops every message while it is false, so
     * sync callbacks never requery or open dialogs on a stopped screen.
     */
    private boolean isStarted = false;
    public long accountToDeleteId = -1;
    /**
     * Popup opened by a long click. hideQuickEditPopup dismisses it and sets it to null; onPause,
     * both flings and every tap inside the popup call that method.
     */
    private TaskEditPopup quickEditPopup = null;

    /**
     * Public text that lists the extra features; its feature lines are the same as
     * FULL_VERSION_FEATURES.
     */
    public static final String FULL_VERSION_STRING = "Thank you for using GTO Lite!\n\nThe full version adds:\n\n-Calendar-style date picker.\n-Collapsible subtasks.\n-Multi-level sorting.\n-Enable drag and drop handle on all tasks.\n-Push tasks to your Android Calendar.\n-Integration with Pure Calendar Widget & Agenda Widget from Everybody all the Time.\n-Full widget customization.\n-Hide tasks in distant future.\n-Light and dark display themes.\n";
    private static final String FULL_VERSION_FEATURES = "-Calendar-style date picker.\n-Collapsible subtasks.\n-Multi-level sorting.\n-Enable drag and drop handle on all tasks.\n-Push tasks to your Android Calendar.\n-Integration with Pure Calendar Widget & Agenda Widget from Everybody all the Time.\n-Full widget customization.\n-Hide tasks in distant future.\n-Light and dark display themes.\n";

    /**
     * Message code that makes syncStatusHandler requery the task list. Its value sits beside the
     * title code (1401) and the dialog codes (1402, 1403), so every what value the handler
     * switches on is distinct.
     */
    public static final int REQUERY_LIST_REQUEST = 1404;

    /**
     * Message codes that make the handler store the message's Bundle in dialogArgs and then show
     * the matching DialogHelper dialog.
     */
    public static final int DIALOG_GENERIC_MESSAGE = 1402;
    public static final int DIALOG_NON_SYSTEM_ACCOUNT = 1403;
    
    /**
     * onTaskLongClick ignores a long click that comes 500 ms or less after the last fling.
     */
    private static final long FLING_WAIT_MILLIS = 500;
    /**
     * Set by flingLeft and flingRight and read only by onTaskLongClick.
     */
    private long lastFlingTime = 0;
    
    /**
     * Only one timer runs at a time, because restartTitleTimer cancels the old one before it
     * starts a new one.
     */
    private CountDownTimer refreshTitleTimer = null;
    /**
     * The handler answers this code by calling refreshTitle; the timer sends it once per tick.
     */
    private static final int ASYNC_REFRESH_TITLE = 1401;

    /**
     * The handler is built during field setup, so it runs on the thread that creates the activity.
     * ServerSync calls, DBLocalUtils.moveListToAccount and the title timer all receive it.
     * handleMessage catches and logs every exception instead of letting it leave the handler.
     */
    public Handler syncStatusHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // A message that arrives after onStop is dropped, not kept for later.
                if (!isStarted)
                    return;
                
                switch (msg.what) {

                    case ASYNC_REFRESH_TITLE:
                    {
                        refreshTitle();
                        break;
                    }
                    
                    case DIALOG_GENERIC_MESSAGE:
                    {
                        // dialogArgs must be set before showDialog, because onCreateDialog passes
                        // this field to DialogHelper.createDialog.
                        dialogArgs = msg.getData();
                        showDialog(DialogHelper.GENERIC_MESSAGE);
                        break;
                    }
                        
                    case DIALOG_NON_SYSTEM_ACCOUNT:
                    {
                        dialogArgs = msg.getData();
                        showDialog(DialogHelper.NON_SYSTEM_ACCOUNT);
                        break;
                    }
                    
                    case REQUERY_LIST_REQUEST:
                    {
                        requeryTaskList();
                        break;
                    }
                        
                    // Message code 72811 always refreshes the title first. Each branch below reads
                    // ServerSync.getStatus() at handling time, not the status at the moment the
                    // message was sent.
                    case 72811:
                    {
                        refreshTitle();
                        
                        // A send can change lists too (a refused delete brings one back).
                        if (ServerSync.getStatus() == ServerSync.SyncStatus.COMPLETE_SEND_ONLY)
                        {
                            requeryTaskList();
                            restartTitleTimer();
                        }
                        
                        // After a full completion the list is requeried and the title timer
                        // restarts, so the "Synced ... ago" text is updated every minute again.
                        // The CALENDAR status only requeries. ERROR requeries and shows SYNC_ERROR
                        // only when the user enabled sync error display; otherwise only the title
                        // changes.
                        if (ServerSync.getStatus() == ServerSync.SyncStatus.COMPLETE)
                        {
                            requeryTaskList();
                            restartTitleTimer();
                        }
                        else if (ServerSync.getStatus() == ServerSync.SyncStatus.CALENDAR)
                            requeryTaskList();
                        else if (ServerSync.getStatus() == ServerSync.SyncStatus.ERROR)
                        {
                            if (UserPrefs.getShowSyncErrors())
                            {
                                requeryTaskList();
                                showDialog(DialogHelper.SYNC_ERROR);
                            }
                        }
                        
                        break;
                    }
                    
                    // Message code 72812 carries a "listId" long in its Bundle. A message with no
                    // data, or without that key, does nothing.
                    case 72812:
                    {
                        Bundle data = msg.getData();
                        if (data != null)
                        {
                            // -100 is the default that marks a missing key, so that case is told
                            // apart from a real id and from -1.
                            long listId = data.getLong("listId",-100);
                            // Example: if list 5 is shown, a message for list 7 is ignored and a
                            // message for list 5 requeries. If all lists (-1) are shown, any list
                            // id requeries.
                            if (listId != -100)
                            {
                                //If the current focus is all lists, or the current focus is the
                                //list changed, then requery
                                if (displayListId == -1 || listId == displayListId)
                                    requeryTaskList();
                            }
                        }

                        break;
                    }
                }
            } catch (Exception e) {
                // Failures are logged under the handler's class name and the message is dropped.
                Dbg.log(getClass().getName()+".handleMessage",e);
            }
        }
    };
    
    /**
     * The database and preferences are set up, and the theme applied, before super.onCreate and
     * setContentView, because the layout is inflated with the active theme.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        try
        {
            DBHolder.initialize(this);
            UserPrefs.isCheckingLicense = false;
            UserPrefs.init(this);
            UserPrefs.applyTheme(this);
    
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dashboard2);
            DialogHelper.removeAllDialogs(this);
            
            //Set version dialog
            SharedPreferences prefs = UserPrefs.getSharedPrefs(this);
            
            // Days are grouped into chunks of three by integer division. Example: days 300, 301
            // and 302 all give chunk 100, and day 303 gives 101. The reminder dialog is shown when
            // the current chunk differs from the stored "lastChunk".
            int todayJulian = Util.todayJulian();
            int appLoadJulian = prefs.getInt("appLoadDate",-1);
            
        	int liteAlertChunkMult = 3;// Will alert every 3 days
            int todayChunk = todayJulian / liteAlertChunkMult;
            // Defaults to today's chunk, so a missing "lastChunk" key never triggers the reminder.
            int lastLoadChunk = prefs.getInt("lastChunk", todayChunk);
            
            // A missing or non-positive "appLoadDate" means first run. Today's day and chunk are
            // written, and so are the per-version "update" flag and the "needToCheckForPrefBackup"
            // flag that checkForPrefsBackup reads in onStart. Then the introduction dialog is
            // shown and accounts are seeded.
            if (appLoadJulian <= 0)
            {
                firstLoad = true;
            	lastLoadChunk = todayChunk;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("appLoadDate",todayJulian);
                editor.putInt("lastChunk",todayChunk);
                // The key is "update" followed by the numeric version code, so each app version
                // has its own flag.
                editor.putBoolean("update"+Util.getVersionCode(this), true);
                editor.putBoolean("needToCheckForPrefBackup", true);
                editor.commit();

                //Show welcome message!
                showDialog(DialogHelper.INTRODUCTION);
                
              //Pre-fill system email accounts
	            AccountManager accountManager = AccountManager.get(this);
	            // Every account of type "com.google" on the device becomes a local account through
	            // DBLocalUtils.addAccount.
	            Account[] accounts = accountManager.getAccountsByType("com.google");
	            for (Account eachAccount : accounts)
	            	DBLocalUtils.addAccount(eachAccount.name);
	    		
	    		//Set up the license for the first run
	    		UserPrefs.setLicenseForFirstEverRun();
            }
            else
            {
            	// Checked only on runs after the first. When the offline account has not been
            	// converted, the auto-sync interval is set to 120 minutes, the cache and debugging
            	// are cleared, a FULL_CONVERT_API sync starts with -1 as the account id, and the
            	// converting dialog is shown.
            	if (!ConversionHelper.hasConvertedAPI(getString(R.string.offline_task_account_email)))
                {
            		//A conversion is needed, so lengthen the periodic auto-sync interval
            		UserPrefs.setSyncFrequencyMinutes("120");
            		
            		ConversionHelper.clearActionCacheAndDebugging();
            		
            		//Convert to the new sync API
            		ServerSync.syncAccount(-1, ServerSync.SyncType.FULL_CONVERT_API, this, this, syncStatusHandler);
            		showDialog(DialogHelper.CONVERTING_NEW_API);
                }
                
            	// Shown once per version name. The stored "lastUpdateDetailsShown" is compared
            	// case-insensitively, with "0" as the default, and the new name is committed
            	// before the dialog opens, so the dialog does not appear again for the same
            	// version.
            	if (UserPrefs.getShowUpdateDetails())
	                if (!Util.equalNoCase(prefs.getString("lastUpdateDetailsShown", "0"), Util.getVersionName(this)))
	                {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("lastUpdateDetailsShown", Util.getVersionName(this));
                        editor.commit();
	                	showDialog(DialogHelper.UPDATE_DETAILS);
	                }
            }
            
            // Lite builds only. The new chunk is committed before dialog 9 opens, so it appears at
            // most once per three-day chunk, and never on the first run.
            if (UserPrefs.isLite())
            {
                if (lastLoadChunk != todayChunk && !firstLoad)
                {
	                //Let user know about the app
	                SharedPreferences.Editor editor = prefs.edit();
	                editor.putInt("lastChunk",todayChunk);
	                editor.commit();
	                showDialog(9);
                }
            }
        }
        catch (Exception e) { Dbg.log(getClass().getName()+".onCreate3",e); }
    }
    
    /**
     * isStarted is set right after super.onStart so that handler messages from the syncs started
     * below are processed. The stored ids are then read back before the intent can override them.
     */
    @Override
    protected void onStart()
    {
    	try 
    	{
    	    super.onStart();
    	    isStarted = true;
    	    listMode = TaskListAdapter.LISTMODE_NORMAL;
    	    
    		//Get stored list ID and selected task ID from prefs
    		SharedPreferences sharedPrefs = UserPrefs.getSharedPrefs(this);
    		displayListId = sharedPrefs.getLong("displayListId", -1);
    		selectedTaskId = sharedPrefs.getLong("selectedTaskId", -1);
    		
    		Intent intent = getIntent();

    		// A "reloadApp" extra clears itself on the intent and restarts the activity through
    		// reloadApp. The rest of onStart is skipped.
    		if (intent.getBooleanExtra("reloadApp", false) == true)
    		{
    			intent.putExtra("reloadApp", false);
    			reloadApp();
    			return;
    		}

            String action = intent.getAction();
            // Handles intents whose data authority contains "taskprovider". INSERT opens the
            // new-task dialog. VIEW reads the last path segment as a task id and opens
            // TaskEditActivity only if that task is active. A segment that is not a number throws,
            // and the error is logged.
            if (intent.getData() != null && intent.getData().getAuthority() != null && intent.getData().getAuthority().contains("taskprovider"))
            {
            	String taskId = intent.getData().getLastPathSegment();
            	try
            	{
	            	if (Util.equalNoCase(action, Intent.ACTION_INSERT))
	            		showDialog(DialogHelper.NEW_TASK);
	            	else if (Util.equalNoCase(action, Intent.ACTION_VIEW))
	            	{
	            		long id = Long.parseLong(taskId);
	            		if (DBLocalUtils.isTaskActive(id))
	            		{
	    					Intent taskEditIntent = new Intent(this, TaskEditActivity.class);
	    					taskEditIntent.putExtra("taskId", id);
	    					startActivity(taskEditIntent);
	            		}
	            	}
            	}
            	catch (Exception e) { Dbg.log(getClass().getName()+"onStart1",e); }
            }
            else if (Util.equalNoCase(action,Intent.ACTION_SEND))
            {
            	try
            	{
            		//Handle external intent to create a new task
                    Bundle extras = intent.getExtras();
                    // When another app shares text, the subject becomes the new task's name and
                    // the body its notes. The new-task dialog opens even when no extras were
                    // given.
                    if (extras != null && extras.size() > 0)
                    {
                    	if (extras.containsKey(Intent.EXTRA_SUBJECT))
                    		DialogHelper.setNewTaskName(extras.getString(Intent.EXTRA_SUBJECT));
                    	
                    	if (extras.containsKey(Intent.EXTRA_TEXT))
                    		DialogHelper.setNewTaskNotes(extras.getString(Intent.EXTRA_TEXT));
                    }
            	}
            	catch (Exception e) { Dbg.log(getClass().getName()+"onStart2",e); }
        		
            	showDialog(DialogHelper.NEW_TASK);
            }
    		
        	// Widget launches carry "widgetListId", and -100 means the extra is absent.
        	long widgetListId = intent.getLongExtra("widgetListId", -100);
        	
        	if (widgetListId != -100)
        	{
            	// Example: list 3 is shown and the widget sends list 3 with no task, so the
            	// selection is kept. With list 4 and no task the selection is cleared. With task
            	// 12 the selection becomes 12. In each case the shown list then becomes the
            	// widget's list.
            	long widgetTaskId = intent.getLongExtra("widgetTaskId", -1);
            	
            	//If working on the same list, or the action is not related to a task, keep old selection
            	if (widgetTaskId < 0 && displayListId != widgetListId)
            		selectedTaskId = -1;
            	else if (widgetTaskId >= 0)
            		selectedTaskId = widgetTaskId;
            	
    			displayListId = widgetListId;
    			saveDisplayList();
        	}
            
    		if (intent.getBooleanExtra("newTask", false))
    			showDialog(DialogHelper.NEW_TASK);
    			
    		// A stored list that is no longer active falls back to all lists. If all lists is
    		// stored but the user turned off the all-lists view, the next list from
    		// getListSelectQuery is used instead.
    		if (displayListId >= 0 && !DBLocalUtils.isListActive(displayListId))
    		{
    			displayListId = -1;
    			selectedTaskId = -1;
    			saveDisplayList();
    		}
    		else if (displayListId == -1 && !UserPrefs.getShowAllLists())
    		{
    			displayListId = DBLocalUtils.getNextList(DBQueries.getListSelectQuery(), displayListId);
    			selectedTaskId = -1;
    			saveDisplayList();
    		}

            // The selection is dropped if the task is deleted, or if a single list is shown and
            // the task belongs to a different list.
            if (DBLocalUtils.isTaskDeleted(selectedTaskId) || (selectedTaskId >= 0 && displayListId >= 0 && displayListId != DBLocalUtils.getTaskListId(selectedTaskId)))
            	selectedTaskId = -1;
            
            // Both ids are saved again because any branch above may have changed either of them.
            saveDisplayList();
        	saveSelectedTask();
            
    		// The buttons are set up before createTaskList, which reads listMode and the ids. The
    		// backup check can open a restore dialog over the finished screen.
    		initializeActionButtons();
    		createTaskList();
    		checkForPrefsBackup();
    		
    		// Each start after the first runs a foreground auto sync across accounts, with
    		// progress sent to syncStatusHandler.
    		if (!firstLoad)
    			ServerSync.syncAccount(-1, ServerSync.SyncType.FULL_AUTO_FG, this, this, syncStatusHandler);
    		
    		firstLoad = false;
		} 
    	catch (Exception e) { Dbg.log(getClass().getName()+".onStart",e); }
    }
    
    /**
     * Only wraps the default restore so that an exception is logged instead of thrown; the ids are
     * restored from preferences in onStart.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	try {
    		super.onRestoreInstanceState(savedInstanceState);
    	} catch (Exception e) { Dbg.log(getClass().getName()+".onRestoreInstanceState",e); }
    }
    
    /**
     * A "taskId" extra opens TaskEditActivity when the task is active. Otherwise a "storedTaskIds"
     * extra opens one edit screen for each stored id, in stored order, and then clears the stored
     * ids.
     */
    @Override
    protected void onResume()
    {
    	try {
    		super.onResume();
    		
    		Intent intent = getIntent();
    		
            //Handle external intent to edit a task
            if (intent != null && intent.hasExtra("taskId"))
            {
				long taskId = intent.getLongExtra("taskId", -1);
    			if (DBLocalUtils.isTaskActive(taskId))
    			{
					Intent taskEditIntent = new Intent(this, TaskEditActivity.class);
					taskEditIntent.putExtra("taskId", taskId);
					startActivity(taskEditIntent);
    			} 
            }
    		else if (intent != null && intent.hasExtra("storedTaskIds"))
            {
    			ArrayList<Long> taskIds = UserPrefs.getStoredTaskIds();
    			
    			//Loop through stored task ids to be launched
    			for (long taskId : taskIds)
    			{
					Intent taskEditIntent = new Intent(this, TaskEditActivity.class);
					taskEditIntent.putExtra("taskId", taskId);
					startActivity(taskEditIntent);
    			}
    			
    			//After loaded, clear out the stored ids so they are not launched again
    			UserPrefs.clearStoredTaskIds();
            }

            // The result of this call is not kept here.
            UserPrefs.getSyncExtras();
            
            //Ensure that the handled intent won't trigger again later
            setIntent(new Intent());
            
    		// Scrolls to the selected task, or to the top when none is selected, then updates the
    		// title at once and starts the minute timer again.
    		scrollToSelected(true);
    		refreshTitle();
    		restartTitleTimer();
    	} catch (Exception e) { Dbg.log(getClass().getName()+".onResume",e); }
    }

    /**
     * Delegates to the default save; the list and task ids already live in shared preferences.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
    	try 
    	{
	    	if (null == outState)
	    		outState = new Bundle();
	    	
	    	super.onSaveInstanceState(outState);
		} 
    	catch (Exception e) { Dbg.log(getClass().getName()+".onSaveInstanceState",e); }
    }
    
    /**
     * The popup is dismissed and any drag still active is cancelled before the window loses focus.
     */
    @Override
    protected void onPause()
    {
    	try 
    	{
    		hideQuickEditPopup();
    		
			//Cancel any drag that might still be active
			DnDListView mainListView = getListView();
			if (null != mainListView)
                mainListView.cancelDrag();
			
    	    super.onPause();
		} 
    	catch (Exception e) { Dbg.log(getClass().getName()+".onPause",e); }
    }
    
    /**
     * Leaving the screen resets listMode and refreshes widgets and reminders, so edits made here
     * reach them. After isStarted turns false the handler ignores later sync messages.
     */
    @Override
    protected void onStop()
    {
    	try 
    	{
    		listMode = TaskListAdapter.LISTMODE_NORMAL;
	    	// Widgets are refreshed for every stop, even when nothing changed.
	    	WidgetService.refreshAllWidgets(this);
	    	ReminderManager.refreshRemindersAsync(this);
	        isStarted = false;
	        
	        //Do local auto save here
	        if (LocalPrefsBackup.isExternalStorageWriteable() && !LocalPrefsBackup.prefSaveFileExists())
	        	LocalPrefsBackup.autosavePreferences(this);
	        
	        super.onStop();
		} 
    	catch (Exception e) { Dbg.log(getClass().getName()+".onStop",e); }
    }
    
    /**
     * The license checker is released. The adapter's cursor is then dropped before
     * DBHolder.closeDB, so the database closes only after the list has let go of its cursor.
     */
    @Override
    protected void onDestroy()
    {
    	try 
    	{
            if (UserPrefs.licenseChecker != null)
            	UserPrefs.licenseChecker.onDestroy();
            // From API 11 on the list's cursors are not managed, so the last ones are closed here.
            TaskListAdapter adapter = (TaskListAdapter) getListView().getExpandableListAdapter();
            if (adapter != null)
            	adapter.changeCursor(null);
            DBHolder.closeDB();
		    super.onDestroy();
		} 
    	catch (Exception e) { Dbg.log(getClass().getName()+".onDestroy",e); }
    }
    
    
    /**
     * The new intent replaces the stored one, so the next onStart and onResume, which read
     * getIntent, act on it.
     */
    @Override
    protected void onNewIntent(Intent newIntent)
    {
    	try 
    	{
    	    super.onNewIntent(newIntent);
    	    this.setIntent(newIntent);
		} 
    	catch (Exception e) { Dbg.log(getClass().getName()+".onNewIntent",e); }
    }
    
    /**
     * In move mode, Back returns to the list that holds the moved task and leaves move mode. In
     * edit-list mode it saves the edits. Otherwise it clears the selection when the user set Back
     * to deselect, and only after that does Back close the screen.
     */
    @Override
    public void onBackPressed()
    {
    	if (listMode == TaskListAdapter.LISTMODE_MOVE_TASK)
    	{
    	    //Move mode, back button exits move mode
            displayListId = DBLocalUtils.getTaskListId(selectedTaskId);
    		onListChanged();
    		finishMove();
    	}
		else if (listMode == TaskListAdapter.LISTMODE_EDIT_LIST)
    	{
		    finishEditList();
    	}
    	else if (selectedTaskId >= 0 && UserPrefs.getBackDeselects())
    		setSelectedTask(-1);
    	else
    		super.onBackPressed();
    }
    
    /**
     * Refreshes the sort and list button labels and sets the click listeners. In edit-list mode
     * the account spinner is filled once and set to the list's current account. The prev and next
     * list buttons follow the user preference.
     */
    private void updateListActionButtons()
    {
        updateSortOrderButton();
        updateListButton();
        
        findViewById(R.id.NewTaskButton).setOnClickListener(this);
        findViewById(R.id.DeleteListButton).setOnClickListener(this);

    	if (listMode == TaskListAdapter.LISTMODE_EDIT_LIST)
    	{
			Spinner accountSpinner = (Spinner) findViewById(R.id.EditListAccountSpinner);
			
			//Populate if not already populated
			SimpleCursorAdapter accountAdapter = (SimpleCursorAdapter) accountSpinner.getAdapter();
			// A spinner that already has an adapter keeps its cursor; only the selection below is
			// updated.
			if (accountAdapter == null)
			{
				//Populate account spinner
				Cursor accountsCursor = DBQueries.getAccountsQuery();
				manageCursor(accountsCursor);
				// Each spinner row shows the account's "email" column. finishEditList later reads
				// the selected row id as the account id.
				accountSpinner.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, accountsCursor, new String[]{"email"}, new int[]{android.R.id.text1}));
				((SimpleCursorAdapter)accountSpinner.getAdapter()).setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			}
			
			//Select appropriate account spinner
			accountSpinner.setSelection(DBQueries.findPositionOfId(DBQueries.getAccountsQuery(), DBLocalUtils.getListAccountId(displayListId)));
    	}

    	if (UserPrefs.getListNavButtons())
    	{
            findViewById(R.id.PrevListButton).setVisibility(View.VISIBLE);
            findViewById(R.id.NextListButton).setVisibility(View.VISIBLE);
            findViewById(R.id.PrevListButton).setOnClickListener(this);
            findViewById(R.id.NextListButton).setOnClickListener(this);
    	}
    	else 
    	{
            findViewById(R.id.PrevListButton).setVisibility(View.GONE);
            findViewById(R.id.NextListButton).setVisibility(View.GONE);
    	}
    }
    
    /**
     * When both sort keys are the same, the long description is used. Otherwise both short forms
     * are joined. Example: custom order then due date ascending gives "Custom, Date"; custom order
     * twice gives "Custom Order".
     */
    private void updateSortOrderButton()
    {
        Button sortOrderButton = ((Button)findViewById(R.id.SortOrderButton));
        
        int sortOrderPrimary = UserPrefs.getSortOrderA(displayListId);
        int sortOrderSecondary = UserPrefs.getSortOrderB(displayListId);
        String desc = "";
        
        if (sortOrderPrimary == sortOrderSecondary)
            desc = getSortOrderDescription(sortOrderPrimary, false);
        else
        {
            desc = getSortOrderDescription(sortOrderPrimary, true);
            desc += ", "+getSortOrderDescription(sortOrderSecondary, true);
        }
        
        sortOrderButton.setText(desc);
    }
    
    /**
     * Any value not listed falls through to "Sort Order". The short forms drop the ascending or
     * descending part, so both due-date orders read "Date".
     */
    private static String getSortOrderDescription(int sortOrderValue, boolean shortDesc)
    {
        String description = "Sort Order";
        
        switch (sortOrderValue)
        {
            case UserPrefs.SORT_CUSTOM_ORDER:
                description = shortDesc ? "Custom" : "Custom Order";
                break;
            case UserPrefs.SORT_DUE_DATE_ASC:
                description = shortDesc ? "Date" : "Due Date Asc";
                break;
            case UserPrefs.SORT_DUE_DATE_DESC:
                description = shortDesc ? "Date" : "Due Date Desc";
                break;
            case UserPrefs.SORT_COMPLETED:
                description = shortDesc ? "Comp" : "Completion";
                break;
            case UserPrefs.SORT_LAST_MODIFIED:
                description = shortDesc ? "Mod" : "Last Modified";
                break;
            case UserPrefs.SORT_CREATE_DATE_ASC:
                description = shortDesc ? "Created" : "Time Created Asc";
                break;
            case UserPrefs.SORT_CREATE_DATE_DESC:
                description = shortDesc ? "Created" : "Time Created Desc";
                break;
            case UserPrefs.SORT_ALPHA_ASC:
                description = shortDesc ? "Alpha" : "Alphabetical Asc";
                break;
            case UserPrefs.SORT_ALPHA_DESC:
                description = shortDesc ? "Alpha" : "Alphabetical Desc";
                break;
        }
        
        return description;
    }
    
    /**
     * The indent and move buttons depend on custom order, so their state is updated before the
     * list is requeried in the new order.
     */
    public void onSortOrderSelected()
    {
        updateSortOrderButton();
		updateTaskActionBarVisibility();
		requeryTaskList();
		scrollToSelected(true);
    }
    
    /**
     * Builds the label from the same rule titlePrefix uses: "All Lists" for a negative id,
     * otherwise the list name, plus " - " and the account email when that preference is on. The
     * title is then refreshed so both stay in step.
     */
    public void updateListButton()
    {
		String listDescription;
		if(displayListId < 0)
        {
		    listDescription = "All Lists";
        }
		else
        {
		    listDescription = DBLocalUtils.getListName(displayListId);
        }
		
		if (displayListId >= 0 && UserPrefs.getShowAccountName())
		{
			String accountEmail = DBLocalUtils.getAccountEmail(DBLocalUtils.getListAccountId(displayListId));
			listDescription += " - "+accountEmail;
		}
		
		Button listWidget = (Button)findViewById(R.id.ListSelectButton);
		listWidget.setText(listDescription);
		
		//Keep list display name in title
		refreshTitle();
    }
    
    /**
     * The new list id is saved, and the adapter is rebuilt or requeried through requeryTaskList.
     */
    public void onListChanged()
    {
    	saveDisplayList();
    	
    	// In move mode the selection is the task being moved, so it is kept and scrolled to. In
    	// other modes it is cleared and the list scrolls to the top.
    	if (listMode != TaskListAdapter.LISTMODE_MOVE_TASK)
    		setSelectedTask(-1);
    	
		updateTaskActionBarVisibility();
		updateListButton();
		requeryTaskList();
    	
		if (listMode == TaskListAdapter.LISTMODE_MOVE_TASK)
			scrollToSelected(true);
		else
			scrollToTop();
    }
    
    /**
     * commit writes synchronously, so the id is stored before the method returns.
     */
    public void saveDisplayList()
    {
        //Store list id
        SharedPreferences preferences = UserPrefs.getSharedPrefs(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("displayListId", displayListId);
        editor.commit();
    }
    
    /**
     * The move button is hidden unless the user enables it. Move and edit-list modes show the mode
     * status bar; normal and collapsible modes hide it.
     */
    private void initializeActionButtons()
    {
        findViewById(R.id.MoveUpDownButton).setVisibility(UserPrefs.getShowMoveTasksButton() ? View.VISIBLE : View.GONE);
        findViewById(R.id.MoveUpDownButton).setOnClickListener(this);
    	findViewById(R.id.UnindentButton).setOnClickListener(this);
        findViewById(R.id.IndentButton).setOnClickListener(this);
        findViewById(R.id.NewSubtaskButton).setOnClickListener(this);
        findViewById(R.id.DeleteTaskButton).setOnClickListener(this);
        findViewById(R.id.EditTaskButton).setOnClickListener(this);
        findViewById(R.id.ListSelectButton).setOnClickListener(this);
        findViewById(R.id.SortOrderButton).setOnClickListener(this);
		findViewById(R.id.CancelModeButton).setOnClickListener(this);
    	
		updateTaskActionBarVisibility();
		updateListActionButtons();
		
		if ((listMode == TaskListAdapter.LISTMODE_NORMAL) || (listMode == TaskListAdapter.LISTMODE_COLLAPSIBLE_LISTS))
			hideListModeStatusBar();
		else
			showListModeStatusBar();
    }
    
    /**
     * Move, indent and unindent are dimmed (alpha 96 of 255) unless the primary sort is custom
     * order. They still get clicks, and onClick answers them with the REQUIRES_CUSTOM_ORDER
     * dialog.
     */
    private void updateTaskActionBarVisibility()
    {
		ImageButton moveUpDownButton = (ImageButton)findViewById(R.id.MoveUpDownButton);
		ImageButton unindentButton = (ImageButton)findViewById(R.id.UnindentButton);
		ImageButton indentButton = (ImageButton)findViewById(R.id.IndentButton);
		
		if (UserPrefs.getSortOrderA(displayListId) == UserPrefs.SORT_CUSTOM_ORDER)
		{
			moveUpDownButton.setBackgroundResource(R.drawable.button_indicator);
			moveUpDownButton.setAlpha(255);
			
			unindentButton.setBackgroundResource(R.drawable.button_indicator);
			unindentButton.setAlpha(255);
			
			indentButton.setBackgroundResource(R.drawable.button_indicator);
			indentButton.setAlpha(255);
		}
		else
		{
			moveUpDownButton.setBackgroundResource(R.drawable.button_disabled);
			moveUpDownButton.setAlpha(96);
			
			unindentButton.setBackgroundResource(R.drawable.button_disabled);
			unindentButton.setAlpha(96);
			
			indentButton.setBackgroundResource(R.drawable.button_disabled);
			indentButton.setAlpha(96);
		}

		LinearLayout actionButtonLayout = (LinearLayout) findViewById(R.id.TaskActionBar);
		// The task bar appears only when a task is selected and the list is in normal or
		// collapsible mode.
		if ((listMode == TaskListAdapter.LISTMODE_NORMAL || listMode == TaskListAdapter.LISTMODE_COLLAPSIBLE_LISTS) && selectedTaskId >= 0)
			actionButtonLayout.setVisibility(View.VISIBLE);
		else
			actionButtonLayout.setVisibility(View.GONE);
    }
    
    /**
     * The task bar is hidden in both special modes. Move mode hides the sort, new-task and
     * delete-list buttons and labels the mode button "Exit". Edit-list mode fills the name field,
     * swaps the list bar for the edit bar and labels the button "Save".
     */
    public void showListModeStatusBar()
    {
        findViewById(R.id.TaskActionBar).setVisibility(View.GONE);
        findViewById(R.id.StatusBars).setVisibility(View.VISIBLE);
        findViewById(R.id.ModeStatusBar).setVisibility(View.VISIBLE);
        
    	if (listMode == TaskListAdapter.LISTMODE_MOVE_TASK)
    	{
		    findViewById(R.id.SortOrderButton).setVisibility(View.GONE);
		    findViewById(R.id.NewTaskButton).setVisibility(View.GONE);
		    findViewById(R.id.DeleteListButton).setVisibility(View.GONE);
		    ((TextView)findViewById(R.id.StatusDescription)).setText("Moving \""+DBLocalUtils.getTaskName(selectedTaskId)+"\"");
		    ((Button)findViewById(R.id.CancelModeButton)).setText("Exit");
    	}
    	else if (listMode == TaskListAdapter.LISTMODE_EDIT_LIST)
    	{
    		String name = DBLocalUtils.getListName(displayListId);

    		//Always add delete button in list edit mode
            findViewById(R.id.DeleteListButton).setVisibility(View.VISIBLE);
            
            ((TextView)findViewById(R.id.StatusDescription)).setText("Editing \""+name+"\"");
            ((EditText)findViewById(R.id.EditListName)).setText(name);
            findViewById(R.id.ListActionBar).setVisibility(View.GONE);            
            ((Button)findViewById(R.id.CancelModeButton)).setText("Save");
            findViewById(R.id.EditListActionBar).setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Restores the normal bars and buttons; updateTaskActionBarVisibility then decides whether the
     * task bar shows.
     */
    private void hideListModeStatusBar()
    {
        findViewById(R.id.StatusBars).setVisibility(View.GONE);
        findViewById(R.id.ModeStatusBar).setVisibility(View.GONE);
        findViewById(R.id.EditListActionBar).setVisibility(View.GONE);
        findViewById(R.id.ListActionBar).setVisibility(View.VISIBLE);
        findViewById(R.id.SortOrderButton).setVisibility(View.VISIBLE);
        findViewById(R.id.NewTaskButton).setVisibility(View.VISIBLE);
        updateTaskActionBarVisibility();
    }
    
    /**
     * Collapsible mode is valid only when all lists are shown and the collapse-lists preference is
     * on. Move and edit modes are never changed here. Example: all lists shown, preference on,
     * mode normal: the mode becomes collapsible and true is returned.
     */
    private boolean fixListMode()
    {
    	boolean listChanged = false;
    	
    	if (listMode == TaskListAdapter.LISTMODE_COLLAPSIBLE_LISTS && (displayListId >= 0 || !UserPrefs.getCollapseLists()))
    	{
    		listMode = TaskListAdapter.LISTMODE_NORMAL;
    		listChanged = true;
    	}
    	else if (listMode == TaskListAdapter.LISTMODE_NORMAL && displayListId < 0 && UserPrefs.getCollapseLists())
    	{
	        listMode = TaskListAdapter.LISTMODE_COLLAPSIBLE_LISTS;
	        listChanged = true;
    	}
    	
    	return listChanged;
    }

	/**
	 * Returns whether the mode changed. Callers must then rebuild the adapter, because the adapter
	 * class depends on the mode.
	 */
	@Override
	public void requeryTaskList() 
	{
		// A mode change needs a new adapter class, so createTaskList runs. Otherwise the current
		// adapter requeries in place, and the collapsible adapter does so without a list id.
		boolean listChanged = fixListMode();
		if (listChanged)
		    createTaskList();
		else
		{
	        updateListActionButtons();
	        
	        DnDListView taskList = getListView();
			if (null != taskList)
			{
			    TaskListAdapter adapter = (TaskListAdapter)taskList.getExpandableListAdapter();
				if (null != adapter)
				{
					// Both the mode and the adapter class are checked, so a collapsible adapter is
					// only asked for its own requery when it really is one.
					if (listMode == TaskListAdapter.LISTMODE_COLLAPSIBLE_LISTS && CollapsibleListAdapter.class.isInstance(adapter))
						((CollapsibleListAdapter)adapter).requeryCursor();
					else
						adapter.requeryCursor(displayListId);
				}
			}
		}
		
		// Group expansion is applied again after the requery, because group positions may have
		// moved.
		expandAndCollapseLists();
		
		//Trigger redraw of drop indicator
		getListView().requestDropIndicatorRedraw();
	}
	
	/**
	 * Builds a new adapter for the current mode. The old adapter's cursor is closed first, and
	 * fixListMode runs before the cursor is chosen so the choice matches the mode.
	 */
	public void createTaskList()
	{    
		updateListActionButtons();
	    fixListMode();
	    
		//Get task cursor and ListView
		DnDListView mainListView = getListView();
		
		TaskListAdapter tla = (TaskListAdapter)mainListView.getExpandableListAdapter();
		if (tla != null)
		{
			Cursor cursor = tla.getCursor();
			if (cursor != null)
				cursor.close();
		}
		
		Cursor taskCursor;
		TaskListAdapter listAdapter;
		// The cursor is chosen by mode, list and selected task before the branch below; the
		// collapsible branch replaces it with its own.
		taskCursor = TaskListAdapter.chooseCursor(listMode, displayListId, selectedTaskId);
    	manageCursor(taskCursor);
		
		// In move mode, MoveTaskAdapter receives selectedTaskId, the task being moved.
		if (listMode == TaskListAdapter.LISTMODE_MOVE_TASK)
		{
			//Setup task list adapter
			int[] displayViews = new int[]{R.id.TaskNameText, R.id.TaskNotesText};
			listAdapter = new MoveTaskAdapter(this, this, taskCursor, 
					R.layout.task_row2, 
					new String[]{"name", "notes"},
					displayViews, selectedTaskId);
		}
		else if (listMode == TaskListAdapter.LISTMODE_COLLAPSIBLE_LISTS)
		{
			// This mode shows lists as groups, so the task cursor opened above is not used.
			taskCursor.close();
			// In collapsible mode, lists are the groups (name, email, task summary) and tasks are
			// the children.
			taskCursor = CollapsibleListAdapter.chooseCursor(listMode, displayListId, selectedTaskId);
	    	manageCursor(taskCursor);
			
			int[] listDisplayViews = new int[]{R.id.ListNameText, R.id.ListEmailText, R.id.ListTaskSummaryText};
			int[] taskDisplayViews = new int[]{R.id.TaskNameText, R.id.TaskNotesText, R.id.TaskNotesExpandedText};
			listAdapter = new CollapsibleListAdapter(this, this, taskCursor, 
					R.layout.list_name_row,
					new String[]{"name", "email", "task_summary"},
					listDisplayViews,
					R.layout.task_row2,
					new String[]{"name", "notes", "notes"},
					taskDisplayViews,
					listMode);
		}
		else
		{
			//Setup task list adapter
			int[] displayViews = new int[]{R.id.TaskNameText, R.id.TaskNotesText, R.id.TaskNotesExpandedText};
			listAdapter = new TaskListAdapter(this, this, taskCursor, 
					R.layout.task_row2, 
					new String[]{"name", "notes", "notes"},
					displayViews,
					R.layout.task_row2,
					new String[]{"name", "notes", "notes"},
					displayViews,
					listMode);
		}
		
		// The group and child indicators are removed, and group expansion from the database is
		// applied.
		mainListView.setAdapter(listAdapter);
		mainListView.setListContainer(this);
		mainListView.setGroupIndicator(null);
		mainListView.setChildIndicator(null);
		
		expandAndCollapseLists();
	}
	

    /**
     * A failure is logged and the scroll position stays as it was.
     */
    public void scrollToTop()
    {
    	try
    	{
		    getListView().setSelection(0);
    	}
    	catch (Exception e) { Dbg.log(getClass().getName()+".scrollToTop",e); }
    }
    
    /**
     * Scrolls so that the row above the selected task is at the top. When no task is selected it
     * scrolls to the top, but only if asked to. Any failure is logged and the list scrolls to the
     * top.
     */
    private void scrollToSelected(boolean scrollTopIfNoneSelected)
    {
    	try
    	{
	    	DnDListView mainListView = getListView();
	    	if (selectedTaskId >= 0)
	    	{
	    		TaskListAdapter adapter = (TaskListAdapter)(mainListView.getExpandableListAdapter());
	
	    		// In collapsible mode the task's list is found first among the groups, then the
	    		// task among that list's children.
	    		if (listMode == TaskListAdapter.LISTMODE_COLLAPSIBLE_LISTS && CollapsibleListAdapter.class.isInstance(adapter))
				{
	    			//Find the list and task positions
					long selectedListId = DBLocalUtils.getTaskListId(selectedTaskId);
					
					if (selectedListId >= 0)
					{
						Cursor groupCursor = adapter.getCursor();
						// The scan moves the adapter's own cursor, so its position is saved here
						// and restored after the scan.
						int groupCursorCurrentPos = groupCursor.getPosition();
						int listPos = -1;
						int taskPos = -1;
						
						//First, find the list we need to scroll to
						boolean listCursorReady = false;
						// Column 0 of a group row is compared with the task's list id, and the
						// scan stops at the first match.
						groupCursor.moveToFirst();
						if (!groupCursor.isAfterLast())
							do 
							{
								if (groupCursor.getLong(0) == selectedListId)
								{
									listPos = groupCursor.getPosition();
									listCursorReady = true;
								}
							} 
							while (!listCursorReady && groupCursor.moveToNext());
						
						groupCursor.moveToPosition(groupCursorCurrentPos);
						
						//Next, find the task we need to scroll to in that list
						if (listPos >= 0)
						{
							int taskCount = adapter.getChildrenCount(listPos);
							for (int i = 0; i < taskCount; i++)
								if (adapter.getChildId(listPos, i) == selectedTaskId)
								{
									taskPos = i;
									break;
								}
						}
						
						// Example: a task at child index 3 gives setSelectedChild(list, 2). Index
						// 1 or 0 scrolls to the list header instead.
						if (listPos >= 0 && taskPos >= 0)
						{
						    //Scroll to the row before the task, or to the list header for the first tasks
							if (--taskPos <= 0)
								mainListView.setSelectedGroup(listPos);
							else
								mainListView.setSelectedChild(listPos, taskPos, true);
						}
						else
						{
	                    	//We couldn't find the task, so reset it and scroll to top
							setSelectedTask(-1);
	                    	mainListView.setSelectedGroup(0);
						}
					}
					else
					{
                    	//We couldn't find the task, so reset it and scroll to top
						setSelectedTask(-1);
                    	mainListView.setSelectedGroup(0);
					}
				}
				else
				{
					// In flat modes the task rows are scanned by column 0 for the selected id.
					Cursor c = adapter.getCursor();
	
					//Keep track of original position
					int savedCurrentPos = c.getPosition();
					int selectedPos = -1;
					
					//Get correct cursor position from ID
					boolean taskFound = false;
					c.moveToFirst();
					if (!c.isAfterLast())
						do 
						{
							if (c.getLong(0) == selectedTaskId)
							{
								selectedPos = c.getPosition();
								taskFound = true;
							}
						} 
						while (!taskFound && c.moveToNext());
					c.moveToPosition(savedCurrentPos);
					
					// Example: a task at cursor position 5 scrolls to position 4. Position 0 stays
					// at 0.
					if (taskFound)
					{
					    //Move down to header to avoid icons sometimes being off screen
						if (--selectedPos < 0)
						    selectedPos = 0;
					    
						mainListView.setSelection(selectedPos);
					}
		    		else
		    		{
		            	//We couldn't find the task, so reset it and scroll to top
		    			if (listMode != TaskListAdapter.LISTMODE_MOVE_TASK) 
		    				setSelectedTask(-1);
		            	// A task that is not found is deselected, except in move mode where the
		            	// moved task stays selected, and the list goes to the top.
		            	mainListView.setSelection(0);
		    		}
				}
	    	}
	    	else if (scrollTopIfNoneSelected)
				scrollToTop();
    	}
    	catch (Exception e) 
    	{
            Dbg.log(getClass().getName()+".scrollToSelected",e);
			scrollToTop();
    		
    	}
    }
    
    /**
     * Acts only when the adapter is a CollapsibleListAdapter. Each group row's "expanded" column
     * expands the group when above 0, and collapses it when null or 0.
     */
    private void expandAndCollapseLists()
    {
		// The stored last-expanded id is read here and written back at the end, so it is the same
		// after this method as before, whatever the group calls set in between.
		long tempLastExpandedListId = getLastExpandedListId();
		
		//Expand and collapse all the necessary lists
		DnDListView mainListView = getListView();
		if (null != mainListView)
		{
			TaskListAdapter taskAdapter = (TaskListAdapter)mainListView.getExpandableListAdapter();
			if (CollapsibleListAdapter.class.isInstance(taskAdapter))
			{
				Cursor cursor = taskAdapter.getCursor();
	
				int savedPos = cursor.getPosition();
				cursor.moveToFirst();
				
				// The column index is found once and used for every row.
				int exColInd = cursor.getColumnIndex("expanded");
				
				if (!cursor.isAfterLast())
					do 
					{
						int exVal;

                        if (cursor.isNull(exColInd))
                            exVal = 0;
                        else
                            exVal = cursor.getInt(exColInd);
                        
                        if (exVal > 0)
                            mainListView.expandGroup(cursor.getPosition());
                        else
                            mainListView.collapseGroup(cursor.getPosition());
					} 
					while (cursor.moveToNext());
				
				cursor.moveToPosition(savedPos);
			}
		}

		setLastExpandedListId(tempLastExpandedListId);
    }
    
	/**
	 * After a local edit of a task, the list is requeried and a send-only sync runs for that
	 * task's account. TaskProvider observers are then told that data changed.
	 */
	@Override
	public void onTaskChanged(long taskId) 
	{
		requeryTaskList();
		ServerSync.syncAccount(DBLocalUtils.getTaskAccountId(taskId), ServerSync.SyncType.SEND_ONLY, this, this, syncStatusHandler);
        TaskProvider.notifyChange(this);
	}

	@Override
	public void onExpandOrCollapse() 
	{
		requeryTaskList();
	}

    /**
     * Applies onTaskChanged to the selected task, as indent and unindent need.
     */
    public void onSelectedTaskChange()
    {
    	onTaskChanged(selectedTaskId);
    }

    /**
     * A new timer lasts ten minutes with one tick per minute. After it finishes, the title is
     * updated only by sync messages or onResume.
     */
    private void restartTitleTimer()
    {
        if (refreshTitleTimer != null)
        {
            refreshTitleTimer.cancel();
        }
        // 10*60*1000 ms is the total time and 60*1000 ms is the gap between ticks.
        refreshTitleTimer = new CountDownTimer(10*60*1000, 60*1000) {
             @Override
             public void onTick(long millisUntilFinished) {
                 syncStatusHandler.sendEmptyMessage(ASYNC_REFRESH_TITLE);
             }

             @Override
             public void onFinish() {
                 //do nothing
             }
        };
        refreshTitleTimer.start();
    }
	
	/**
	 * The title is list prefix plus status, chosen in this order: a sync error with a message, a
	 * busy sync (Sending, Calendar or Syncing plus the sync description), the age of the last sync
	 * when that preference is on, and otherwise the app label.
	 */
	private void refreshTitle()
	{
		String syncListName = ServerSync.getSyncDescription(); 
		
		if (ServerSync.getStatus() == ServerSync.SyncStatus.ERROR && !Util.empty(ServerSync.getError()))
			setTitle(titlePrefix()+" - Error: "+ServerSync.getError());
		else if (ServerSync.isBusy())
			setTitle(titlePrefix()+(ServerSync.getStatus() == ServerSync.SyncStatus.SENDING ? " - Sending " : (ServerSync.getStatus() == ServerSync.SyncStatus.CALENDAR ? " - Calendar " : " - Syncing "))+syncListName+"...");
		else
		{
			if (UserPrefs.getShowSyncTime())
			{
				String titleSuffix;
				
				long lastSuccessfulSyncTime = ServerSync.getLastSuccessfulSyncTime(this);
				long currentTime = System.currentTimeMillis();
				
				//How many minutes ago was it?
				int syncTimeDisplayNum = (int)((currentTime - lastSuccessfulSyncTime) / (1000 * 60));
				
				// Ages use whole minutes with integer division. Example: 150 minutes gives 2 and
				// "Synced 2 hrs ago"; 1500 minutes gives 1 and "Synced 1 day ago"; 1 minute gives
				// "Synced 1 min ago".
				titleSuffix = "Synced ";
				if (syncTimeDisplayNum >= 24 * 60)
				{
					//Display days
					syncTimeDisplayNum /= 24 * 60;
					titleSuffix = titleSuffix + syncTimeDisplayNum + " day";
				}
				else if (syncTimeDisplayNum >= 60)
				{
					//Display hours
					syncTimeDisplayNum /= 60;
					titleSuffix = titleSuffix + syncTimeDisplayNum + " hr";
				}
				else
					//Display minutes
					titleSuffix = titleSuffix + syncTimeDisplayNum + " min";
				
				// The plural "s" is left off only when the shown number is exactly 1.
				titleSuffix = titleSuffix + (syncTimeDisplayNum == 1 ? "" : "s") + " ago";
				
				//Add attempt time if last attempt is older than last success
				if (!ServerSync.wasLastFullSyncAttemptSuccessful(this))
				{
					// When the last full sync attempt failed, the time of that attempt is added in
					// brackets, using the same minute, hour and day rule.
					titleSuffix = titleSuffix + " (Tried ";
					
					long lastSyncAttemptTime = ServerSync.getLastFullSyncAttemptTime(this);
					int syncAttemptTimeDisplayNum = (int)((currentTime - lastSyncAttemptTime) / (1000 * 60));
					
					if (syncAttemptTimeDisplayNum >= 24 * 60)
					{
						syncAttemptTimeDisplayNum = syncAttemptTimeDisplayNum / (24 * 60);
						titleSuffix = titleSuffix + syncAttemptTimeDisplayNum + " day";
					}
					else if (syncAttemptTimeDisplayNum >= 60)
					{
						syncAttemptTimeDisplayNum = syncAttemptTimeDisplayNum / 60;
						titleSuffix = titleSuffix + syncAttemptTimeDisplayNum + " hr";
					}
					else
						titleSuffix = titleSuffix + syncAttemptTimeDisplayNum + " min";
					
					titleSuffix = titleSuffix + (syncAttemptTimeDisplayNum == 1 ? "" : "s") + " ago)";
				}
				
				setTitle(titlePrefix() + " - " + titleSuffix);
			}
			else
				setTitle(titlePrefix() + (UserPrefs.isLite() ? " - GTO Lite" : " - GTO"));
		}
	}
	
	/**
	 * Uses the same "All Lists" or list name rule as updateListButton.
	 */
	private String titlePrefix()
	{
	    String prefix;
        
        if(displayListId < 0)
        {
            prefix = "All Lists";
        }
        else
        {
            prefix = DBLocalUtils.getListName(displayListId);
        }
        
        // Long list names are cut short before the status text is added.
        if(prefix.length() > 32)
        {
            prefix = prefix.substring(0,31);
        }
        
        return prefix;
	}
    
    /**
     * Move, indent and unindent need custom order as the primary sort; otherwise they show
     * REQUIRES_CUSTOM_ORDER. Task buttons do nothing when no task is selected.
     */
    @Override
    public void onClick(View view)
    {
    	Intent intent;
    	
        switch (view.getId())
		{
	        case R.id.DeleteListButton:
	        {
	        	showDialog(DialogHelper.CONFIRM_LIST_DELETE);
	        	break;
	        }
	        case R.id.CancelModeButton:
	        {
	        	// The mode button leaves move mode by returning to the moved task's list, or saves
	        	// list edits in edit-list mode.
	        	if (listMode == TaskListAdapter.LISTMODE_MOVE_TASK)
	        	{
	    			//Move mode, can only click back to exit
	                displayListId = DBLocalUtils.getTaskListId(selectedTaskId);
	        		onListChanged();
	        		finishMove();
	        	}
				else if (listMode == TaskListAdapter.LISTMODE_EDIT_LIST)
					finishEditList();
				
				break;
	        }
			case R.id.MoveUpDownButton:
			{
		    	if (UserPrefs.getSortOrderA(displayListId) == UserPrefs.SORT_CUSTOM_ORDER)
		    	{
		    		if (selectedTaskId > -1)
		    		{
		    			// The mode is set first so that showListModeStatusBar and createTaskList
		    			// pick the move layout and MoveTaskAdapter.
		    			listMode = TaskListAdapter.LISTMODE_MOVE_TASK;
		    			showListModeStatusBar();
		    			createTaskList();
		    			scrollToSelected(true);
		    		}
		    	}
		    	else
		    		showDialog(DialogHelper.REQUIRES_CUSTOM_ORDER);
				break;
			}
			case R.id.IndentButton:
			{
			    if (UserPrefs.getSortOrderA(displayListId) == UserPrefs.SORT_CUSTOM_ORDER)
	            {
	    			if (selectedTaskId > -1)
	    			{
	    			    // The change is synced only when DBLocalUtils reports that the indent
	    			    // changed.
	    			    if (DBLocalUtils.indent(selectedTaskId))
	    			        onSelectedTaskChange();
	    			}
			    }
			    else
                    showDialog(DialogHelper.REQUIRES_CUSTOM_ORDER);
				break;
			}
			case R.id.UnindentButton:
			{
                if (UserPrefs.getSortOrderA(displayListId) == UserPrefs.SORT_CUSTOM_ORDER)
                {
        			if (selectedTaskId > -1)
        			{
                        if (DBLocalUtils.unindent(selectedTaskId, false))
                            onSelectedTaskChange();
        			}
                }
                else
                    showDialog(DialogHelper.REQUIRES_CUSTOM_ORDER);
				break;
			}
		    case R.id.NewSubtaskButton:
		    {
				if (selectedTaskId > -1)
					showDialog(DialogHelper.NEW_SUBTASK);
				break;
		    }
            case R.id.DeleteTaskButton:
            {
    			if (selectedTaskId > -1)
    				deleteTask(selectedTaskId);
    			break;
            }
            case R.id.EditTaskButton:
            {
    	    	if (selectedTaskId > -1)
    	    	{
					intent = new Intent();
					intent.setClass(this, TaskEditActivity.class);
					intent.putExtra("taskId", selectedTaskId);
					startActivity(intent);
    	    	}
				break;
            }
            case R.id.PrevListButton:
            {
                selectPrevList();
                break;
            }
            case R.id.ListSelectButton:
            {
    			showDialog(DialogHelper.CHOOSE_LIST);
				break;
            }
            case R.id.NextListButton: 
        	{
            	selectNextList();
                break;
        	}
            case R.id.SortOrderButton:
            {
                showDialog(DialogHelper.CHOOSE_SORT_ORDER);
                break;
            }
            case R.id.NewTaskButton:
            {
            	showDialog(DialogHelper.NEW_TASK);
                break;
            }
            // Each of these ids opens the new-task sub-dialog of the same name.
            case R.id.NewTaskDate:
            {
            	showDialog(DialogHelper.NEW_TASK_DUE_DATE);
                break;
            }
            case R.id.NewTaskRepeat:
            {
            	showDialog(DialogHelper.NEW_TASK_REPEAT);
                break;
            }
            case R.id.NewTaskReminder:
            {
            	showDialog(DialogHelper.NEW_TASK_REMINDER);
                break;
            }
            case R.id.NewTaskNotes:
            {
            	showDialog(DialogHelper.NEW_TASK_NOTES);
                break;
            }
        }
    }
    
    /**
     * The field is set to null after dismissing, so later calls do nothing.
     */
    private void hideQuickEditPopup()
    {
    	if (quickEditPopup != null)
    	{
    		quickEditPopup.dismiss();
    		quickEditPopup = null;
    	}
    }
    
    /**
     * The tapped view's tag chooses the action for the selected task. "Complete" toggles its
     * completion; the other tags open quick-edit dialogs. The popup closes after every tap,
     * including tags not listed.
     */
    private View.OnClickListener quickEditListener = new View.OnClickListener()
    {
		@Override
		public void onClick(View v) {
			String tag = v.getTag().toString();
			
			// The new state is the opposite of the task's current completed flag.
			if (Util.equal(tag, "Complete"))
				setTaskComplete(selectedTaskId, !DBLocalUtils.isTaskCompleted(selectedTaskId));
			else if (Util.equal(tag, "Name"))
				showDialog(DialogHelper.QUICK_EDIT_NAME);
			else if (Util.equal(tag, "Due Date"))
				showDialog(DialogHelper.QUICK_EDIT_DUE_DATE);
			else if (Util.equal(tag, "Repeat"))
				showDialog(DialogHelper.QUICK_EDIT_REPEAT);
			else if (Util.equal(tag, "Reminder"))
				showDialog(DialogHelper.QUICK_EDIT_REMINDER);
			else if (Util.equal(tag, "Notes"))
				showDialog(DialogHelper.QUICK_EDIT_NOTES);
			
			hideQuickEditPopup();
		}
    };
    
    /**
     * The Bundle that DialogHelper.createDialog receives for the dialog being built;
     * syncStatusHandler sets it from message data.
     */
    private Bundle dialogArgs;

	/**
	 * Dialog creation is done by DialogHelper, keyed by id.
	 */
	@Override
    protected Dialog onCreateDialog(int id) 
	{
		return DialogHelper.createDialog(id, dialogArgs, this);
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.dashboard_menu, menu);
	    return true;
	}
	
	/**
	 * Lite builds remove collapse-all and expand-all. Full builds enable both when lists can
	 * collapse (collapsible mode with its preference on) or tasks can (collapse-tasks preference
	 * on with custom order).
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (UserPrefs.isLite())
		{
			menu.removeItem(R.id.menuCollapseAll);
			menu.removeItem(R.id.menuExpandAll);
		}
		else
		{
			boolean collapsePossible = 
					(listMode == TaskListAdapter.LISTMODE_COLLAPSIBLE_LISTS && UserPrefs.getCollapseLists()) || 
					(UserPrefs.getCollapseTasks() && UserPrefs.getSortOrderA(displayListId) == UserPrefs.SORT_CUSTOM_ORDER);
			menu.findItem(R.id.menuCollapseAll).setEnabled(collapsePossible);
			menu.findItem(R.id.menuExpandAll).setEnabled(collapsePossible);
		}
	    return true;
	}
	
	/**
	 * Unknown item ids return false so that default menu handling can run.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = true;
		switch (item.getItemId()) 
		{
			// In collapsible mode every list collapses and the selection is cleared, because its
			// row would be hidden. Tasks of the shown list always collapse.
			case R.id.menuCollapseAll:
			{
				if (listMode == TaskListAdapter.LISTMODE_COLLAPSIBLE_LISTS)
				{
					setSelectedTask(-1);
					DBLocalUtils.collapseAllLists();
				}
				
				DBLocalUtils.collapseAllTasks(displayListId);
				requeryTaskList();
				break;
			}
			case R.id.menuExpandAll:
			{
				if (listMode == TaskListAdapter.LISTMODE_COLLAPSIBLE_LISTS)
					DBLocalUtils.expandAllLists();
				
				DBLocalUtils.expandAllTasks(displayListId);
				requeryTaskList();
				break;
			}
			case R.id.menuSyncNow:
			{
		        ServerSync.syncAccount(-1, ServerSync.SyncType.FULL_MANUAL, this, this, syncStatusHandler);
			    break;
			}
        	case R.id.menuPreferences:
            {
            	// Preferences open only when no backup-restore dialog was shown first.
            	if (!checkForPrefsBackup())
            		startActivity(new Intent(this, PrefsActivity.class));
            	break;
            }
			case R.id.menuClearCompleted:
			{
				// With all lists shown (-1), the dialog for clearing completed tasks in all lists
				// is used.
				if (displayListId < 0)
					showDialog(DialogHelper.CONFIRM_CLEAR_ALL_COMPLETED);
				else
					showDialog(DialogHelper.CONFIRM_CLEAR_LIST_COMPLETED);
				break;
			}
			case R.id.menuEditLists:
			{
				showDialog(DialogHelper.CHOOSE_EDIT_LIST);
				break;
			}
			case R.id.menuEditAccounts:
			{
				showDialog(DialogHelper.CHOOSE_ACCOUNT);
				break;
			}
			case R.id.menuEmail:
			{

				// The subject is the list name, or "Task Lists" for all lists, and "Task List"
				// when the name is empty. The body comes from createEmailBody.
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				String subj = displayListId < 0 ? "Task Lists" : DBLocalUtils.getListName(displayListId);
				if (Util.empty(subj))
					subj = "Task List";
				String body = createEmailBody();
				emailIntent.setType("plain/text");
				
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subj);
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
				// When no app can take the intent, a toast is shown; a failure while showing the
				// toast is ignored.
				try {
					startActivity(emailIntent);
				} catch (Exception e) {
					try {
						Toast.makeText(this, "Could not find email app.", Toast.LENGTH_LONG).show();
					} catch (Exception otherE) {}
				}
				break;
			}
			case R.id.menuSearch:
			{
				onSearchRequested();
				break;
			}
			case R.id.menuHelp:
			{
				// Opens the help page through an ACTION_VIEW intent.
				Intent helpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://help.example"));
		        startActivity(helpIntent);
				break;
			}
			case R.id.menuDebugger:
			{
				Intent intent = new Intent(this, DebuggerActivity.class);
		        startActivity(intent);
				break;
			}
			case R.id.menuAbout:
			{
				showDialog(DialogHelper.ABOUT);
				break;
			}
		    default:
		    	ret = false;
		    	break;
		}
		
		return ret;
	}
	
	/**
	 * Builds plain text for the shown list, or for every list when all lists (-1) are shown. Each
	 * list with tasks gets a name and a dashed line; each task that is neither complete nor a
	 * heading gets one line. A footer line is added at the end.
	 */
	private String createEmailBody()
	{
		String message = "";
		
		ArrayList<Long> listIds = new ArrayList<Long>();
		if (displayListId == -1)
			listIds = DBLocalUtils.getAllListIds();
		else
		{
			listIds.clear();
			listIds.add(Long.valueOf(displayListId));
		}
		
		for(long listId : listIds)
		{
			// Tasks are read in normal mode. Each list's cursor is closed at the end of its pass,
			// including cursors with no rows.
			Cursor tasks = DBQueries.getTasksByListIdQuery(listId, TaskListAdapter.LISTMODE_NORMAL, false, false);
			if (tasks != null && tasks.getCount() > 0)
			{
				int nameIndex = tasks.getColumnIndex("name");
				int notesIndex = tasks.getColumnIndex("notes");
				int dateIndex = tasks.getColumnIndex("task_date");
				int indentIndex = tasks.getColumnIndex("indent");
				int completeIndex = tasks.getColumnIndex("completed");
				int headingIndex = tasks.getColumnIndex("heading");
				// The date order preference is read once per list and used for every due date.
				char[] dateFormatOrder = UserPrefs.getDateFormatOrder();

				String blanks = "  ";
				String listDisplayName = DBLocalUtils.getListName(listId);
				
				if (Util.empty(listDisplayName))
					listDisplayName = "Task List";
				
				message = message + "\n\n"+listDisplayName+"\n--------\n"; 
				
				while (tasks.moveToNext())
				{
					// Rows with a non-empty "heading" value are skipped.
					if (headingIndex >= 0 && !Util.empty(tasks.getString(headingIndex)))
						continue;
					
					boolean taskIsComplete = false;
					if (completeIndex >= 0)
						taskIsComplete = tasks.getInt(completeIndex) > 0 ? true : false;
					
					if (!taskIsComplete)
					{
						String taskName = "";
						if (!tasks.isNull(nameIndex))
						    taskName = tasks.getString(nameIndex);
						
						// Two spaces are added for each indent level.
						if (indentIndex >= 0 && !tasks.isNull(indentIndex))
						{
							int indent = tasks.getInt(indentIndex);
							for (int x = 0; x < indent; x++)
								message = message + blanks;
						}
						
						// "task_date" holds a Julian day number as text. An empty or null value
						// stays -1 and no date is printed.
						int taskDateJulian = -1;
						if (!tasks.isNull(dateIndex) && !Util.empty(tasks.getString(dateIndex)))
							taskDateJulian = Integer.parseInt(tasks.getString(dateIndex));
						
						if (taskDateJulian > 0)
						{
							Time taskDate = new Time();
							taskDate.setJulianDay(taskDateJulian);
							String dateText = Util.formatDate(taskDate, false, false, false, dateFormatOrder);
							
							// The date and two spaces go before the name unless the trimmed name
							// already starts with the same date text. Example: indent 1, a due
							// date and notes give two spaces, the date, two spaces, the name, " -
							// " and the notes.
							if (!taskName.trim().startsWith(dateText))
							    message = message + dateText + blanks;
						}
						
						message = message + taskName;
						
						if (!tasks.isNull(notesIndex))
						{
							String notes = tasks.getString(notesIndex);
							if (!Util.empty(notes))
								message = message+" - "+notes;
						}
						
						// Each task line ends with one newline.
						message = message.trim() + "\n";
					}
				}
			}
			if (tasks != null)
				tasks.close();
		}

		message = message + "\n\n\nTask list exported from Google Tasks Organizer on Android.";
		
		return message;
	}

	/**
	 * Once the account is deleted, a shown list that is no longer active falls back to all lists,
	 * as in onStart. The buttons and the account spinner are then refreshed and the list
	 * requeried.
	 */
	public void removeAccountConfirmed(long accountId)
	{
		deleteAccount(accountId);
		// A list of the removed account falls back to all lists, as in onStart.
		if (displayListId >= 0 && !DBLocalUtils.isListActive(displayListId))
		{
			displayListId = -1;
			onListChanged();
		}
		updateListActionButtons();
		requeryTaskList();
	}
	
	/**
	 * Runs only when the new-task keyboard preference is on. Any open keyboard is hidden first,
	 * then input is forced open for the view, and the dialog window asks for a visible keyboard.
	 * Failures are ignored.
	 */
	public void showKeyboard(Dialog parentDialog, View viewWithFocus)
	{
		if (UserPrefs.getNewTaskKeyboard())
	    	try
			{
	    		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				hideKeyboard(imm, parentDialog, viewWithFocus, false);
		    	imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
	            imm.showSoftInput(viewWithFocus, InputMethodManager.SHOW_IMPLICIT);
		    	parentDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			}
			catch (Exception e) {}
	}

	/**
	 * Gets the input method service and calls the private version; failures are ignored.
	 */
	public void hideKeyboard(Dialog parentDialog, View viewWithFocus, boolean possibleImproperSetup)
	{
		try
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			hideKeyboard(imm, parentDialog, viewWithFocus, possibleImproperSetup);
		}
		catch (Exception e) {}
	}

	/**
	 * Runs only when the new-task keyboard preference is on. A null view, or a failed hide when
	 * possibleImproperSetup is true, goes to the fallback, which sets both the activity and dialog
	 * windows to keep the keyboard hidden.
	 */
	private void hideKeyboard(InputMethodManager imm, Dialog parentDialog, View viewWithFocus, boolean possibleImproperSetup)
	{
		if (UserPrefs.getNewTaskKeyboard())
		{
	    	try
			{
				// hideSoftInputFromWindow returns false when nothing was hidden; that counts as a
				// failure only when possibleImproperSetup is true.
				boolean didHideKeyboard = imm.hideSoftInputFromWindow(viewWithFocus.getWindowToken(),0);
				if (!didHideKeyboard && possibleImproperSetup)
					throw new Exception("Primary method of hiding failed.");
			}
			catch (Exception e)
			{
				//It didn't work, try again
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		    	parentDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}
		}
	}
	
	/**
	 * A task that is being checked, has no repeat (repeat days 0 or less), and the user chose to
	 * delete completed tasks is deleted through deleteTask, which may ask first. Any other change
	 * sets the completed flag and runs onTaskChanged.
	 */
	@Override
	public void setTaskComplete(long taskId, boolean isChecked) {
		if (UserPrefs.getDeleteCompleted() && isChecked && DBLocalUtils.getTaskRepeatDays(taskId) <= 0)
			deleteTask(taskId);
		else
		{
			//Set task as complete
			DBLocalUtils.setTaskCompleted(taskId, isChecked, this);
			onTaskChanged(taskId);
		}
	}

	/**
	 * The id is stored for removeTaskConfirmed, then the user is asked when confirmation is
	 * enabled; otherwise the task is removed at once.
	 */
	public void deleteTask(long id)
	{
		taskToDelete = id;
		
		if (UserPrefs.getConfirmTaskDelete())
			showDialog(DialogHelper.CONFIRM_TASK_DELETE);
		else
			removeTaskConfirmed();
	}
	
	/**
	 * The selection is cleared before the delete.
	 */
	public void removeTaskConfirmed()
	{
		setSelectedTask(-1);
		
		DBLocalUtils.deleteTask(taskToDelete);
		// onTaskChanged still gets the deleted id, to look up its account for the send-only sync,
		// before taskToDelete is reset.
		onTaskChanged(taskToDelete);
		
		//reset id
		taskToDelete = -1;
	}

	/**
	 * Returns true only when the popup was shown. A returned false lets the list handle the click
	 * as usual.
	 */
	@Override
	public boolean onTaskLongClick(long id, View view) {
		boolean retVal = false;
		// Needs normal or collapsible mode, no drag in progress, and more than 500 ms since the
		// last fling. Example: a fling at 1000 ms and a long click at 1300 ms are 300 ms apart, so
		// the click is ignored.
		if ((listMode == TaskListAdapter.LISTMODE_NORMAL || listMode == TaskListAdapter.LISTMODE_COLLAPSIBLE_LISTS) && System.currentTimeMillis() - lastFlingTime > FLING_WAIT_MILLIS && (!DnDListView.dragInProgress))
		{
			// A new selection is requeried before the popup opens, so the row shows as selected
			// under it.
			if (id != selectedTaskId)
			{
				setSelectedTask(id);
				requeryTaskList();
			}
			
			quickEditPopup = new TaskEditPopup(view, id, quickEditListener);
			quickEditPopup.show();
			
			retVal = true;
		}

		return retVal;
	}
	
	/**
	 * Drag handles work only in custom order; otherwise REQUIRES_CUSTOM_ORDER is shown.
	 */
	@Override
	public void onTouchTaskDragHandle(long taskId, MotionEvent event, int yInParent) {
		if (UserPrefs.getSortOrderA(displayListId) == UserPrefs.SORT_CUSTOM_ORDER)
			getListView().onTouchDragHandle(event, taskId, yInParent);
		else
			showDialog(DialogHelper.REQUIRES_CUSTOM_ORDER);
	}

	/**
	 * A left swipe shows the next list; swipes are ignored in edit-list mode.
	 */
	@Override
	public void flingLeft()
	{
		if (listMode != TaskListAdapter.LISTMODE_EDIT_LIST)
		{
			lastFlingTime = System.currentTimeMillis();
		
			hideQuickEditPopup();
			selectNextList();
			
			// The time is stamped again after the switch, so the 500 ms long-click window starts
			// once the new list has loaded.
			lastFlingTime = System.currentTimeMillis();
		}
	}

	/**
	 * A right swipe shows the previous list, with the same rules as flingLeft.
	 */
	@Override
	public void flingRight()
	{
		if (listMode != TaskListAdapter.LISTMODE_EDIT_LIST)
		{
			lastFlingTime = System.currentTimeMillis();
			
			hideQuickEditPopup();
			selectPrevList();
			
			lastFlingTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * Saves the id and updates the task bar. It does not requery, so callers that need the row
	 * highlight to change requery themselves.
	 */
	@Override
	public void setSelectedTask(long taskId)
	{
		selectedTaskId = taskId;
		saveSelectedTask();
		
		updateTaskActionBarVisibility();
	}
	
	/**
	 * Stored under "selectedTaskId", the key onStart reads.
	 */
	private void saveSelectedTask()
	{
        SharedPreferences preferences = UserPrefs.getSharedPrefs(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("selectedTaskId", selectedTaskId);
        editor.commit();
	}
	
	@Override
	public long getSelectedTask()
	{
		return selectedTaskId;
	}

	@Override
	public long getDisplayListId()
	{
		return displayListId;
	}
	
	/**
	 * Defaults to -1 when nothing is stored.
	 */
	@Override
	public long getLastExpandedListId()
	{
		return UserPrefs.getSharedPrefs(this).getLong("lastExpandedListId", -1);
	}
	
	@Override
	public void setLastExpandedListId(long listId) 
	{
		UserPrefs.getSharedPrefs(this).edit().putLong("lastExpandedListId", listId).commit();
	}
	
	/**
	 * Back to normal mode with a plain TaskListAdapter, scrolled to the moved task.
	 */
	@Override
	public void finishMove()
	{
		listMode = TaskListAdapter.LISTMODE_NORMAL;
		hideListModeStatusBar();
		createTaskList();
		scrollToSelected(true);
	}
	
	/**
	 * Saves list edits, then always returns to normal mode and rebuilds the list. With all lists
	 * shown (-1) it only leaves the mode.
	 */
	public void finishEditList()
	{
        if (displayListId >= 0)
        {
            String oldName = DBLocalUtils.getListName(displayListId);
            String newName = ((EditText) findViewById(R.id.EditListName)).getText().toString();

            // A rename needs a non-empty name that differs from the old one; it is followed by a
            // send-only sync.
            if (displayListId >= 0 && !Util.empty(newName) && !Util.equal(oldName, newName))
            {
                DBLocalUtils.renameList(displayListId, newName);
                ServerSync.syncAccount(-1, ServerSync.SyncType.SEND_ONLY, this, this, syncStatusHandler);
            }

            Spinner accountSpinner = (Spinner)findViewById(R.id.EditListAccountSpinner);
            long oldAccountId = DBLocalUtils.getListAccountId(displayListId);
            // The spinner's row id is the account id; INVALID_ROW_ID means nothing is selected and
            // the account is kept.
            long newAccountId = accountSpinner.getSelectedItemId();
            if (newAccountId != AdapterView.INVALID_ROW_ID && oldAccountId != newAccountId)
            {
            	String newAccountEmail = DBLocalUtils.getAccountEmail(newAccountId);
            	// Moving a list to the offline account turns on the preference that shows offline
            	// lists.
            	if (Util.equalNoCase(newAccountEmail, getString(R.string.offline_task_account_email)))
            	{
            		UserPrefs.setShowOfflineLists(true);
            	}
            	
            	// moveListToAccount returns the id the list has after the move, and that id
            	// becomes the shown list.
            	displayListId = DBLocalUtils.moveListToAccount(displayListId, newAccountId, this, syncStatusHandler);
            	onListChanged();
            	ServerSync.syncAccount(-1, ServerSync.SyncType.SEND_ONLY, this, this, syncStatusHandler);
            }
        }
        
        listMode = TaskListAdapter.LISTMODE_NORMAL;
        hideListModeStatusBar();
        createTaskList();
        updateListButton();
        scrollToSelected(true);
	}
	
    /**
     * The previous list in getListSelectQuery order, relative to the current id.
     */
    private void selectPrevList()
    {
    	displayListId = DBLocalUtils.getPrevList(DBQueries.getListSelectQuery(), displayListId);
    	onListChanged();
    }
    
    /**
     * The next list in getListSelectQuery order, relative to the current id; onStart uses the same
     * call to leave the all-lists view.
     */
    private void selectNextList()
    {
    	displayListId = DBLocalUtils.getNextList(DBQueries.getListSelectQuery(), displayListId);
    	onListChanged();
    }
    
    /**
     * The view is looked up again on each call instead of being cached.
     */
    private DnDListView getListView()
    {
    	return (DnDListView) findViewById(R.id.MainList);
    }
    
  	/**
  	 * Before API 11 the activity closes managed cursors. From API 11 on, cursors are not managed
  	 * here: createTaskList closes the previous one itself, and onDestroy the last.
  	 */
  	public void manageCursor(Cursor cursor)
  	{
  		//Only need to manage cursors on low versions
  		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
  	        startManagingCursor(cursor);
  	}
  	
  	/**
  	 * The quick-add list's account is read before the delete. If it is the deleted account, the
  	 * quick-add list becomes getMaxUndeletedListId.
  	 */
  	public void deleteAccount(long id)
  	{
  		//Reset the quick add list if it belonged to the deleted account
  		long listId = UserPrefs.getQuickAddListId();
  		
  		long accountId = DBLocalUtils.getListAccountId(listId);
		DBLocalUtils.deleteAccount(id);
		
		if (accountId == id)
			UserPrefs.setQuickAddListId(DBLocalUtils.getMaxUndeletedListId());
  	}
  	
  	/**
  	 * Restarts the activity with no transition: animations are turned off before finish and again
  	 * before the new start.
  	 */
  	private void reloadApp()
  	{
        Intent intent = new Intent(this, DashboardActivity.class);
        overridePendingTransition(0,0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The new instance gets "reloadApp" as false, so its onStart does not reload again.
        intent.putExtra("reloadApp", false);
    	finish();
        overridePendingTransition(0,0);
        startActivity(intent);
  	}
  	
  	/**
  	 * Returns true only when the restore dialog was shown.
  	 */
  	private boolean checkForPrefsBackup()
  	{
  		boolean shownDialog = false;
  		
  		SharedPreferences prefs = UserPrefs.getSharedPrefs(this);
  		// The flag is set in onCreate on first run. While external storage can't be read the flag
  		// stays set, so a later call checks again.
  		if (prefs.getBoolean("needToCheckForPrefBackup", false) && LocalPrefsBackup.isExternalStorageReadable())
  		{
  			// The flag is cleared before the file check, so the offer is made at most once,
  			// whether or not a backup exists.
  			prefs.edit().putBoolean("needToCheckForPrefBackup", false).commit();
  			if (LocalPrefsBackup.prefSaveFileExists())
  			{
  				showDialog(DialogHelper.LOAD_PREFS_BACKUP);
  				shownDialog = true;
  			}
  		}
  		
  		return shownDialog;
  	}
}
