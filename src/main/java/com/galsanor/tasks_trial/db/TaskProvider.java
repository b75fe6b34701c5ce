/*
 * Serves tasks and lists to other components as cursors. query picks lists or tasks from the URI
 * path and turns a trailing id segment into an _id filter. It then reads from its own database
 * helper and copies each row into an in-memory MatrixCursor, translating projected names through
 * the column maps and computing indent and reminder. insert, update and delete change nothing.
 * notifyChange signals observers of CONTENT_URI and ScrollProvider.
 */
package com.galsanor.tasks_trial.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.format.Time;

import com.galsanor.tasks_trial.Util;
import com.galsanor.tasks_trial.widget2.ScrollProvider;

import java.util.HashMap;

/**
 * Provide an alternate way of retrieve tasks from database
 * 
 */
public class TaskProvider extends ContentProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://com.galsanor.tasks_trial.taskprovider");

    /**
     * Used when the caller passes no projection; task_date comes back as milliseconds, not a
     * Julian day.
     */
    public static final String[] DEFAULT_TASK_PROJECTION = new String[] {
            "_id",
            "name", // string
            "task_date", // long
            "completed", // int
            "list_id",
            "parent_task_id"
    };

    /**
     * Maps each name a caller may project to the real column and how to read it; id and parent_id
     * are aliases, and the output column keeps the caller's name.
     */
    private static final HashMap<String, DBColumnInfo> TASK_COLUMNS = new HashMap<String, DBColumnInfo>();
    private static final HashMap<String, DBColumnInfo> LIST_COLUMNS = new HashMap<String, DBColumnInfo>();

    // Filled once when the class loads, which no query thread can see half done.
    static {
        initColumnInfo();
    }

    /**
     * Putting the same keys again only overwrites them, so a repeat call still leaves ten task
     * entries and three list entries.
     */
    private static void initColumnInfo() {
        TASK_COLUMNS.put("_id", new DBColumnInfo("_id", DBColumnInfo.TYPE_INTEGER));
        TASK_COLUMNS.put("id", new DBColumnInfo("_id", DBColumnInfo.TYPE_INTEGER));
        TASK_COLUMNS.put("name", new DBColumnInfo("name", DBColumnInfo.TYPE_TEXT));
        TASK_COLUMNS.put("task_date", new DBColumnInfo("task_date", DBColumnInfo.TYPE_DATE));
        TASK_COLUMNS.put("completed", new DBColumnInfo("completed", DBColumnInfo.TYPE_INTEGER));
        TASK_COLUMNS.put("list_id", new DBColumnInfo("list_id", DBColumnInfo.TYPE_INTEGER));
        TASK_COLUMNS.put("parent_task_id", new DBColumnInfo("parent_task_id", DBColumnInfo.TYPE_INTEGER));
        TASK_COLUMNS.put("parent_id", new DBColumnInfo("parent_task_id", DBColumnInfo.TYPE_INTEGER));
        TASK_COLUMNS.put("reminder_hour", new DBColumnInfo("reminder_hour", DBColumnInfo.TYPE_INTEGER));
        TASK_COLUMNS.put("reminder_minute", new DBColumnInfo("reminder_minute", DBColumnInfo.TYPE_INTEGER));

        LIST_COLUMNS.put("_id", new DBColumnInfo("_id", DBColumnInfo.TYPE_INTEGER));
        LIST_COLUMNS.put("id", new DBColumnInfo("_id", DBColumnInfo.TYPE_INTEGER));
        LIST_COLUMNS.put("name", new DBColumnInfo("name", DBColumnInfo.TYPE_TEXT));
    }

    /**
     * Sends a change for CONTENT_URI with no specific observer, then passes the context on to
     * ScrollProvider.notifyChange.
     */
    public static void notifyChange(Context ctx) {
        ctx.getContentResolver().notifyChange(CONTENT_URI, null);
        ScrollProvider.notifyChange(ctx);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.galsanor.tasks";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Reads tasks outside DBHolder and its table locks, from a fresh helper that is closed before
     * returning.
     */
    private Cursor queryTasks(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        if (TASK_COLUMNS.size() <= 0) {
            initColumnInfo();
        }

        if (projection == null || projection.length <= 0) {
            projection = DEFAULT_TASK_PROJECTION;
        }

        TasksDBHelper dbHelper = new TasksDBHelper(getContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // The always-true first condition lets the caller's selection be joined with and whether
        // or not one was given; the selection text enters the SQL as is, and only selectionArgs
        // are bound.
        final String WHERE = " _id is not null " + //
                (Util.empty(selection) ? "" : (" and " + selection));

        // Caller's sort keys come first, then dated before undated, date, list name through a
        // subquery, server_order, name and _id. Example: dates 5, 0 and 3 come out as 3, 5, 0.
        final String ORDER_BY = //
                (Util.empty(sortOrder) ? "" : (sortOrder + ", ")) +
                        " (case when task_date <= 0 then 1 else 0 end) asc, task_date asc, " + //
                        " (select name from list where list._id = task.list_id) collate nocase asc, " + //
                        " server_order, name collate nocase asc, _id asc ";
        // Null columns fetches every column of task, so indent and reminder can read their source
        // columns even when they are not projected.
        Cursor dbCsr = db.query("task", null, WHERE, selectionArgs, "", "", ORDER_BY);

        MatrixCursor resultCsr = new MatrixCursor(projection);

        // Indent of each task already emitted, keyed by its id.
        HashMap<Long, Integer> taskIndent = new HashMap<Long, Integer>();
        while (dbCsr.moveToNext()) {
            Object[] rowArray = new Object[projection.length];
            // A projected name found in no map and not indent or reminder leaves null in that
            // column.
            for (int col = 0; col < projection.length; col++) {
                String prjColName = projection[col];
                if (TASK_COLUMNS.containsKey(prjColName)) {
                    DBColumnInfo columnInfo = TASK_COLUMNS.get(prjColName);
                    if (columnInfo.type == DBColumnInfo.TYPE_INTEGER) {
                        rowArray[col] = dbCsr.getInt(dbCsr.getColumnIndex(columnInfo.name));
                    } else if (columnInfo.type == DBColumnInfo.TYPE_TEXT) {
                        rowArray[col] = dbCsr.getString(dbCsr.getColumnIndex(columnInfo.name));
                    } else if (columnInfo.type == DBColumnInfo.TYPE_DATE) {
                        // Task dates are stored as Julian day numbers; setJulianDay gives the
                        // start of that day in the default time zone, and toMillis turns it into
                        // epoch milliseconds.
                        Integer julianDate = dbCsr.getInt(dbCsr.getColumnIndex(columnInfo.name));
                        Time t = new Time();
                        t.setJulianDay(julianDate);
                        t.normalize(false);
                        Long date_millis = t.toMillis(false);
                        // A day of 0 or less means no date and is reported as 0 rather than a
                        // converted time.
                        if (julianDate <= 0) {
                            date_millis = 0l;
                        }
                        rowArray[col] = date_millis;
                    }
                } else if (Util.equalNoCase(prjColName, "indent")) {
                    Long parentId = dbCsr.getLong(dbCsr.getColumnIndex("parent_task_id"));
                    Long taskId = dbCsr.getLong(dbCsr.getColumnIndex("_id"));
                    int indent = 0;
                    // Example: task 1 with no parent gets 0, its child 2 gets 0 + 1 = 1, and 2's
                    // child gets 2. A child sorted ahead of its parent finds no entry and gets -1
                    // + 1 = 0.
                    if (parentId > 0) {
                        indent = -1;
                        if (taskIndent.containsKey(parentId)) {
                            indent = taskIndent.get(parentId);
                        }
                        indent++;
                    }
                    taskIndent.put(taskId, indent);
                    rowArray[col] = indent;
                } else if(Util.equalNoCase(prjColName, "reminder")) {
                    int dueDateJulian = dbCsr.getInt(dbCsr.getColumnIndex("task_date"));
                    int remHour = dbCsr.getInt(dbCsr.getColumnIndex("reminder_hour"));
                    int remMinute = dbCsr.getInt(dbCsr.getColumnIndex("reminder_minute"));
                    long remTime = 0;
                    // A reminder needs a due date and a non-negative hour and minute; otherwise
                    // the column holds 0.
                    if (dueDateJulian > 0 && remHour >= 0 && remMinute >= 0) {
                        remTime = Util.timeToMillis(dueDateJulian, remHour, remMinute);
                    }
                    rowArray[col] = remTime;
                }
            }
            resultCsr.addRow(rowArray);
        }
        // resultCsr holds its own copy of the rows, so it stays readable after these closes.
        dbCsr.close();
        db.close();
        dbHelper.close();

        return resultCsr;
    }

    /**
     * Reads lists the same way as queryTasks, from its own helper, but with only the list column
     * map and no computed columns.
     */
    private Cursor queryLists(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        if (LIST_COLUMNS.size() <= 0) {
            initColumnInfo();
        }
        if (projection == null || projection.length <= 0) {
            projection = new String[] { "_id", "name" };
        }
        TasksDBHelper dbHelper = new TasksDBHelper(getContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        // Deleted lists are hidden unless the selection text contains deleted anywhere,
        // case-sensitively; for example selection deleted = 1 adds no deleted = 0 filter, so the
        // caller's condition decides.
        boolean ignoreDeleted = true;
        if (selection != null && selection.contains("deleted")) {
            ignoreDeleted = false;
        }
        final String WHERE = " _id is not null " +
                // ignore deleted lists
                (ignoreDeleted ? " and deleted = 0 " : "") +
                (Util.empty(selection) ? "" : (" and " + selection));

        // Caller's sort keys first, then name without regard to case, then _id to break ties.
        final String ORDER_BY = //
                (Util.empty(sortOrder) ? "" : (sortOrder + ", ")) +
                        " name collate nocase asc, _id asc ";
        Cursor dbCsr = db.query("list", null, WHERE, selectionArgs, "", "", ORDER_BY);
        MatrixCursor resultCsr = new MatrixCursor(projection);

        while (dbCsr.moveToNext()) {
            Object[] rowArray = new Object[projection.length];
            for (int col = 0; col < projection.length; col++) {
                String prjColName = projection[col];
                if (LIST_COLUMNS.containsKey(prjColName)) {
                    DBColumnInfo columnInfo = LIST_COLUMNS.get(prjColName);
                    if (columnInfo.type == DBColumnInfo.TYPE_INTEGER) {
                        rowArray[col] = dbCsr.getInt(dbCsr.getColumnIndex(columnInfo.name));
                    } else if (columnInfo.type == DBColumnInfo.TYPE_TEXT) {
                        rowArray[col] = dbCsr.getString(dbCsr.getColumnIndex(columnInfo.name));
                    } else if (columnInfo.type == DBColumnInfo.TYPE_DATE) {
                        Integer julianDate = dbCsr.getInt(dbCsr.getColumnIndex(columnInfo.name));
                        Time t = new Time();
                        t.setJulianDay(julianDate);
                        t.normalize(false);
                        Long date_millis = t.toMillis(false);
                        if (julianDate <= 0) {
                            date_millis = 0l;
                        }
                        rowArray[col] = date_millis;
                    }
                }
            }
            resultCsr.addRow(rowArray);
        }
        dbCsr.close();
        db.close();
        dbHelper.close();

        return resultCsr;
    }

    /**
     * Usage:<br>
     * Cursor c =
     * getContentResolver().query(TaskProvider.CONTENT_URI, new String[] { "_id", "name" }, //
     * selection, //
     * selectionArgs, //
     * "task_date asc");
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Example: path /lists/7 with no selection has two segments, so selection becomes _id = ?
        // with 7 bound, and the path names lists. A caller's own selection is kept and the id
        // segment ignored.
        String uriPath = uri.getPath();
        if (Util.empty(selection) && uri.getPathSegments().size() >= 2) {
            selection = " _id = ? ";
            selectionArgs = new String[] { uri.getLastPathSegment() };
        }
        // Any path containing lists in any case reads lists; every other path, including a null
        // one, reads tasks.
        if (uriPath != null && uriPath.toLowerCase().contains("lists")) {
            return queryLists(uri, projection, selection, selectionArgs, sortOrder);
        }
        return queryTasks(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Pairs the real column name with one of three type codes that decide how a row value is read
     * and converted.
     */
    private static class DBColumnInfo {
        private static final int TYPE_INTEGER = 1;
        private static final int TYPE_TEXT = 2;
        private static final int TYPE_DATE = 3;
        String name;
        int type;

        private DBColumnInfo(String name, int type) {
            super();
            this.name = name;
            this.type = type;
        }
    }
}
