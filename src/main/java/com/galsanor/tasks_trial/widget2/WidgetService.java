/*
 * Refreshes the home-screen task widgets and handles their button presses and row actions off the
 * main thread. Each start spawns a thread that runs handleCommand, which opens the database, reads
 * the widget id and extras from the intent, runs any row action, then either redraws every placed
 * widget or applies one widget's button and redraws it, and finally closes the database and stops
 * the service. doUpdate pushes RemoteViews built by WidgetHelper and then sends a close and start
 * broadcast pair so a launcher speaking the scroll protocol rebuilds its list from ScrollProvider.
 * The static startCount and lastStart are shared between refreshAllWidgets and the worker threads
 * to hold back repeated starts.
 */
package com.galsanor.tasks_trial.widget2;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.galsanor.tasks_trial.DashboardActivity;
import com.galsanor.tasks_trial.Dbg;
import com.galsanor.tasks_trial.R;
import com.galsanor.tasks_trial.UserPrefs;
import com.galsanor.tasks_trial.Util;
import com.galsanor.tasks_trial.db.DBHolder;
import com.galsanor.tasks_trial.db.DBLocalUtils;
import com.galsanor.tasks_trial.db.DBQueries;
import com.galsanor.tasks_trial.widget2.nativescroll.NativeScrollGate11;
import com.galsanor.tasks_trial.widget2.nativescroll.NativeScrollService;

/**
 * Widget service that refreshes widgets and handles widget button and row
 * actions on a background thread.
 */
public class WidgetService extends Service {

    /**
     * Column order is part of the scroll protocol: position 5 (click_uri) is sent as the click URI
     * index, and the cursor indices in putMapping point into this array.
     */
    private static final String[] QUERY_COLUMNS = {
            "_id",
            "task_description",
            "task_description_unformatted",
            "heading",
            "heading_unformatted",
            "click_uri",
            "row_padding",
            "indent_text" };

    /**
     * Count of handleCommand threads now running, changed only under the class lock;
     * refreshAllWidgets reads it to skip starts while work is in progress.
     */
    private static int startCount = 0;
    /**
     * Wall-clock time of the latest thread start, so that refreshAllWidgets can start a new pass
     * once 30 seconds have passed even if startCount is still above zero.
     */
    private static long lastStart = -1L;
    
    public static void refreshAllWidgets(Context context) {
        try {
        	// Example: a thread that began 10 s ago and is still running keeps startCount at 1, so
        	// this call does nothing; after 31 s the count is reset to zero and the service
        	// starts. Math.abs makes a clock moved backwards count as elapsed time too.
        	if (startCount <= 0 || Math.abs(System.currentTimeMillis() - lastStart) > 30000L) {
        		startCount = 0;
                context.startService(new Intent(context, WidgetService.class));                
        	}
        } catch (Exception e) {
            // A refused service start is logged and swallowed so callers never see it.
            Dbg.log("WidgetService.refreshAllWidgets", e);
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onStart(final Intent intent, int startId) {
        try {
            // Work runs on its own thread because handleCommand does database access and may start
            // activities.
            new Thread() {
                @Override
                public void run() {
                	synchronized (WidgetService.class) { startCount += 1; }
                	lastStart = System.currentTimeMillis();
                    handleCommand(intent);
                    synchronized (WidgetService.class) { startCount -= 1; }
                }

            }.start();
        } catch (Exception e) {
        	synchronized (WidgetService.class) { startCount -= 1; }
            Dbg.log(getClass().getName() + ".onStart", e);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        try {
            // Each start command gets its own worker thread, so several may run at once.
            new Thread() {
                @Override
                public void run() {
                	synchronized (WidgetService.class) { startCount += 1; }
                	lastStart = System.currentTimeMillis();
                    handleCommand(intent);
                    synchronized (WidgetService.class) { startCount -= 1; }
                }
            }.start();
        } catch (Exception e) {
        	synchronized (WidgetService.class) { startCount -= 1; }
            Dbg.log(getClass().getName() + ".onStartCommand", e);
            return START_STICKY_COMPATIBILITY;
        }
        // A sticky service restarted by the system may get a null intent, which handleCommand
        // treats as a request to redraw every widget.
        return START_STICKY;
    }

    private void handleCommand(Intent intent) {

        // The database must be open before WidgetPrefs lookups and list queries run; it is closed
        // once at the end.
        DBHolder.initialize(WidgetService.this);

        if (!UserPrefs.isInitialized()) {
            UserPrefs.init(this);
        }

        // Widget id 0 means redraw all widgets unless the intent names a single one.
        WidgetPrefs prefs = new WidgetPrefs(WidgetService.this, 0);

        if (intent != null) {
            // The standard extra wins; the scroll host's extra is the fallback; with neither,
            // INVALID_APPWIDGET_ID (0) keeps the update-all path.
            prefs.widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    intent.getIntExtra("mobi.intuitit.android.hpp.EXTRA_APPWIDGET_ID", AppWidgetManager.INVALID_APPWIDGET_ID));
            if (intent.hasExtra("sizeCode")) {
                int size = intent.getIntExtra("sizeCode", WidgetPrefs.SIZE_2x2);
                // Stored before any redraw so that buildUpdate already sees the new size code.
                prefs.setWidgetSize(size);
            }
        }

        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            // Row actions run before the redraw, so a completed or deleted task is already
            // reflected in the refreshed widget.
            if (extras.getBoolean("KEY_IS_URI_ACTION", false)) {
                String target = extras.getString("KEY_TARGET");
                String action = extras.getString("KEY_ACTION");
                String targetId = extras.getString("KEY_TARGET_ID");
                processUriAction(target, action, targetId, prefs);
            }
        }

        if (prefs.widgetId == 0) {
            // no widget id was specified, so update all widgets

            AppWidgetManager widgetMgr = AppWidgetManager.getInstance(this);
            // Only widgets of these five provider classes are found and refreshed.
            Class<?>[] widgetClasses = new Class<?>[] { TaskWidget.class, TaskWidget3x3.class, TaskWidget4x2.class, TaskWidget4x3.class, TaskWidget4x4.class };
            for (Class<?> cls : widgetClasses) {
                ComponentName cName = new ComponentName(WidgetService.this, cls);
                for (Integer id : widgetMgr.getAppWidgetIds(cName)) {
                    // One prefs object is reused; getPrefs builds its file name from widgetId on
                    // every call, so each widget reads its own settings.
                    prefs.widgetId = id;
                    doUpdate(prefs);
                }
            }
        } else {

            // default to doing the update but specific cases 
            // may change this
            boolean updateList = true;

            if (intent != null) {
                // -1 when no button was pressed, which leads to a plain redraw.
                int code = intent.getIntExtra(WidgetHelper.EXTRA_BUTTON_CODE, -1);
                if (code == WidgetHelper.BUTTON_PREV_LIST) {
                    // show previous list
                    long newId = DBLocalUtils.getPrevList(DBQueries.getAllListsForWidgetQuery(prefs), prefs.getListId());
                    // setListId also resets the page to 0, so the new list starts at its first
                    // page.
                    prefs.setListId(newId);
                } else if (code == WidgetHelper.BUTTON_NEXT_LIST) {
                    // show next list
                    long newId = DBLocalUtils.getNextList(DBQueries.getAllListsForWidgetQuery(prefs), prefs.getListId());
                    prefs.setListId(newId);
                } else if (code == WidgetHelper.BUTTON_PAGE_UP) {
                    // page backwards
                    prefs.setPage(prefs.getPage() - 1);
                } else if (code == WidgetHelper.BUTTON_PAGE_DOWN) {
                    // page forwards
                    prefs.setPage(prefs.getPage() + 1);
                } else if (code == WidgetHelper.BUTTON_LIST_ITEM) {
                    // this is a list click.
                    updateList = false;
                    // The return value is not used.
                    intent.getIntExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_POS", -1);

                    // see what the clickIntent is that would have been fired
                    Intent clickIntent = new WidgetHelper(this)
                            .getListClickIntent(prefs);

                    // A list click launches the row's click intent instead of redrawing.
                    if (clickIntent != null) {
                        // A Service context can start an activity only with
                        // FLAG_ACTIVITY_NEW_TASK.
                        clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(clickIntent);
                    }
                }
            }

            if (updateList) {
                doUpdate(prefs);
            }

        }
        
        DBHolder.closeDB();
        
        // stopSelf without a start id stops the service even if other starts are still pending.
        stopSelf();
    }

    /**
     * Refreshes the content of the widget based on the specified widget prefs.
     * On Honeycomb or later, scrollable widgets also get native scrolling
     * support.
     */
    private void doUpdate(WidgetPrefs prefs) {
        RemoteViews updateViews = new WidgetHelper(WidgetService.this).buildUpdate(prefs);
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        
        // Native collection scrolling needs API 11 or later and is added only when the widget's
        // scrollable setting is on; the data-changed notice makes the list reload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && prefs.getScrollable()) {
            updateViews = NativeScrollGate11.addNativeScrollingSupport(updateViews, this, prefs.widgetId);
            NativeScrollService.notifyWidgetDataChanged(prefs.widgetId, AppWidgetManager.getInstance(this));
        }

        manager.updateAppWidget(prefs.widgetId, updateViews);
        // Runs after the standard update so a third-party scroll host can rebuild its list on top
        // of the fresh views.
        refreshAppWidgetScrolling(prefs);
    }

    /**
     * Processes a uri action from a clicked widget row.
     * 
     * @param target
     * @param action
     * @param targetIdString
     * @param prefs
     */
    private void processUriAction(String target, String action, String targetIdString, WidgetPrefs prefs) {

        // A null or non-numeric id leaves -1, which is still passed on to the database calls.
        long targetId = -1;
        try {
            targetId = Long.parseLong(targetIdString);
        } catch (Exception e) {
            // do nothing
        }

        if (Util.equalNoCase(target, "task")) {
            if (Util.equalNoCase(action, "complete")) {
                // The task is deleted only when the user chose delete-on-complete and the task has
                // no repeat (repeat days 0 or below); otherwise its completed state is toggled.
                if (UserPrefs.getDeleteCompleted()
                        && DBLocalUtils.getTaskRepeatDays(targetId) <= 0) {
                    // either cross the task off or delete it entirely,
                    // depending on user prefs
                    DBLocalUtils.deleteTask(targetId);
                }
                else {
                	DBLocalUtils.toggleTaskCompleted(targetId, this);
                }
            } else if (Util.equalNoCase(action, "edit")) {
                Bundle extrasBundle = new Bundle();
                extrasBundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, prefs.widgetId);
                // Edit sends the id as taskId, while open below uses widgetListId and
                // widgetTaskId, so DashboardActivity can tell the two requests apart.
                extrasBundle.putLong("taskId", targetId);

                Intent launchIntent = new Intent(this, DashboardActivity.class);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launchIntent.putExtras(extrasBundle);
                startActivity(launchIntent);
            } else if (Util.equalNoCase(action, "open")) {

                Bundle extrasBundle = new Bundle();
                extrasBundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, prefs.widgetId);
                extrasBundle.putLong("widgetListId", DBLocalUtils.getTaskListId(targetId));
                extrasBundle.putLong("widgetTaskId", targetId);

                Intent launchIntent = new Intent(this, DashboardActivity.class);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launchIntent.putExtras(extrasBundle);
                startActivity(launchIntent);
            }

        } else if (Util.equalNoCase(target, "list")) {
            if (Util.equalNoCase(action, "open")) {
                // Opens the app through its own launcher intent; MULTIPLE_TASK with NEW_TASK
                // allows a separate task.
                Intent launchIntent = getPackageManager()
                        .getLaunchIntentForPackage("com.galsanor.tasks_trial");
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(launchIntent);
            }
        }
    }

    /**
     * Closes the previous scrollable widget and sends the scroll view again.
     */
    private void refreshAppWidgetScrolling(WidgetPrefs prefs) {
        final int appWidgetId = prefs.widgetId;

        // Close the previous scrollable widget
        Intent scrollableWidgetCloseIntent = new Intent(
                "mobi.intuitit.android.hpp.ACTION_SCROLL_WIDGET_CLOSE");
        scrollableWidgetCloseIntent.putExtra(
                "mobi.intuitit.android.hpp.EXTRA_APPWIDGET_ID",
                appWidgetId);
        // The URI takes the form ScrollProvider.CONTENT_URI + "/" + widget id, e.g. ".../42", the
        // same form putProvider sends, so the host matches the close to the earlier start.
        scrollableWidgetCloseIntent
                .putExtra(
                        "mobi.intuitit.android.hpp.EXTRA_DATA_URI",
                        ScrollProvider.CONTENT_URI.toString() + "/"
                                + appWidgetId);
        sendBroadcast(scrollableWidgetCloseIntent);
        sendScrollView(prefs);
    }

    private void sendScrollView(WidgetPrefs prefs) {
        // Widgets that are not scrollable get only the close broadcast.
        if (prefs.getScrollable()) {
            final int appWidgetId = prefs.widgetId;
            // prepares the intent and sends the scrollview data to the widget
            // Installer so it can install the adapted view
            final Intent scrollableWidgetCreationIntent = new Intent(
                    "mobi.intuitit.android.hpp.ACTION_SCROLL_WIDGET_START");
            scrollableWidgetCreationIntent.putExtra(
                    "mobi.intuitit.android.hpp.EXTRA_APPWIDGET_ID",
                    appWidgetId);
            scrollableWidgetCreationIntent.putExtra(
                    "mobi.intuitit.android.hpp.EXTRA_VIEW_ID",
                    R.id.WidgetTaskList);
            scrollableWidgetCreationIntent
                    .putExtra(
                            "mobi.intuitit.android.hpp.EXTRA_LISTVIEW_LAYOUT_ID",
                            R.layout.widget2_listview);
            // The row layout follows the text size, so the scrolled rows match the text size
            // setting.
            scrollableWidgetCreationIntent
                    .putExtra(
                            "mobi.intuitit.android.hpp.EXTRA_ITEM_LAYOUT_ID",
                            prefs.getWidgetRowLayout());
            scrollableWidgetCreationIntent.putExtra(
                    "mobi.intuitit.android.hpp.EXTRA_ITEM_CHILDREN_CLICKABLE",
                    false);
            // index of the click uri column
            scrollableWidgetCreationIntent
                    .putExtra(
                            "mobi.intuitit.android.hpp.EXTRA_ITEM_ACTION_VIEW_URI_INDEX",
                            5);

            // content provider and mapping (to send queries)
            putProvider(scrollableWidgetCreationIntent, appWidgetId);
            putMapping(scrollableWidgetCreationIntent, prefs);

            sendBroadcast(scrollableWidgetCreationIntent);
        }
    }

    private void putProvider(final Intent intent, int appWidgetId) {
        if (intent != null) {
            intent.putExtra("mobi.intuitit.android.hpp.EXTRA_DATA_URI",
                    ScrollProvider.CONTENT_URI.toString() + "/"
                            + appWidgetId);
            // The host queries with this projection, so the cursor indices in putMapping refer to
            // positions in QUERY_COLUMNS.
            intent.putExtra(
                    "mobi.intuitit.android.hpp.EXTRA_PROJECTION",
                    QUERY_COLUMNS);
        }
    }

    /**
     * Builds seven parallel arrays: slot i sends cursor column cursorIdx[i] to view viewIds[i],
     * rendered as types[i]; the arrays must keep equal length and matching slots.
     */
    private void putMapping(final Intent intent, WidgetPrefs prefs) {
        if (intent != null) {

            // maps cursor columns to row views (types: 104 formatted text,
            // 100 text, 99 hidden)
            boolean formatted = prefs.getFormatText();
            int[] cursorIdx = new int[7];
            int[] types = new int[7];
            int[] viewIds = new int[7];
            boolean[] clickable = new boolean[7];

            // the formatted columns are hidden when text isn't formatted
            if (formatted) {
                cursorIdx[0] = 1;
                types[0] = 104;
                viewIds[0] = prefs.getWidgetRowTextView();
                clickable[0] = false;
                cursorIdx[2] = 3;
                types[2] = 104;
                viewIds[2] = R.id.WidgetHeading;
                clickable[2] = false;
            } else {
                cursorIdx[0] = -1;
                types[0] = 99;
                viewIds[0] = -1;
                clickable[0] = false;
                cursorIdx[2] = -1;
                types[2] = 99;
                viewIds[2] = -1;
                clickable[2] = false;
            }
            // The unformatted description (column 2) and heading (column 4) are always mapped as
            // plain text to the same two views.
            cursorIdx[1] = 2;
            types[1] = 100;
            viewIds[1] = prefs.getWidgetRowTextView();
            clickable[1] = false;
            cursorIdx[3] = 4;
            types[3] = 100;
            viewIds[3] = R.id.WidgetHeading;
            clickable[3] = false;
            // click_uri is hidden (type 99) because the host reads it through the URI index, not
            // as display text.
            cursorIdx[4] = 5;
            types[4] = 99;
            viewIds[4] = -1;
            clickable[4] = false;
            // row_padding and indent_text are sent as text into the padding and indent views of
            // the row layout.
            cursorIdx[5] = 6;
            types[5] = 100;
            viewIds[5] = R.id.WidgetPadding;
            clickable[5] = false;
            cursorIdx[6] = 7;
            types[6] = 100;
            viewIds[6] = R.id.WidgetIndent;
            clickable[6] = false;

            intent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_IDS",
                    viewIds);
            intent.putExtra("mobi.intuitit.android.hpp.EXTRA_VIEW_TYPES",
                    types);
            intent.putExtra(
                    "mobi.intuitit.android.hpp.EXTRA_VIEW_CLICKABLE",
                    clickable);
            intent.putExtra("mobi.intuitit.android.hpp.EXTRA_CURSOR_INDICES",
                    cursorIdx);
        }
    }

}
