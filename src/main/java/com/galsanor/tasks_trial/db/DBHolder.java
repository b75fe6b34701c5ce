/*
 * Shares one database helper across the app through static methods and counts its users: each
 * initialize must be matched by one closeDB, and the helper is closed only when the count falls
 * back to zero. Writes go through execSQL, which locks on an object chosen by the table constant,
 * so writes to one table run one at a time; rawQuery takes no lock. Methods that reach the
 * database need initialize to have run first.
 */
package com.galsanor.tasks_trial.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;

/**
 * Holds one instance of TasksDBHelper and gives access to one instance of
 * SQLiteDatabase.<br>
 * Holder must be initialized and closed using initialize and closeDB<br>
 * Access to the SQLiteDatabase is provided by execSQL and rawQuery
 *
 */
public class DBHolder {

    private static TasksDBHelper dbHelper = null;

    // All access to these tables is done inside a synchronized block on the
    // corresponding Integer constant <br>

    // ***ACCOUNT
    public static final int ACCOUNT = 1;
    /**
     * Boxed copy of the table id, used only as a lock; callers pass the int constant to execSQL.
     */
    private static final Integer SEM_ACCOUNT = ACCOUNT;

    // ***LIST
    public static final int LIST = 2;
    private static final Integer SEM_LIST = LIST;

    // ***TASK
    public static final int TASK = 3;
    private static final Integer SEM_TASK = TASK;

    // ***ACTION CACHE
    public static final int ACTION_CACHE = 4;
    private static final Integer SEM_ACTION_CACHE = ACTION_CACHE;

    // ***DELETED TASK
    public static final int DELETED_TASK = 5;
    private static final Integer SEM_DELETED_TASK = DELETED_TASK;

    // ***DEBUGGING
    public static final int DEBUGGING = 6;
    private static final Integer SEM_DEBUGGING = DEBUGGING;

    /**
     * Synchronized so two callers can't both see null and build two helpers; later calls reuse the
     * helper and only raise the count.
     */
    public static synchronized void initialize(Context context) {
        if (dbHelper == null) {
            dbHelper = new TasksDBHelper(context);
        }
        initCount++;
    }

    public static Context getContext() {
        if (dbHelper == null) {
            return null;
        }
        return dbHelper.context;
    }

    /**
     * Throws NullPointerException before initialize or after the final closeDB, since dbHelper is
     * null then.
     */
    private static SQLiteDatabase getDB() {
        return dbHelper.getWritableDatabase();
    }

    public static String getDbPath() {
        SQLiteDatabase db = getDB();
        return db.getPath();
    }

    // must be incremented on initialize
    private static int initCount = 0;

    /**
     * Example: after two initialize calls the count is 2; the first closeDB drops it to 1 and
     * keeps the helper, the second drops it to 0 and closes.
     */
    public static synchronized void closeDB() {
        initCount--;
        if (initCount <= 0) {
            initCount = 0;
            // Up to two close attempts; each failure sleeps 3 seconds, including after the second,
            // so a call can block about 6 seconds while holding the class lock, which also stalls
            // initialize.
            int maxTryTimes = 2;
            int counter = 0;
            boolean closed = false;
            while (counter < maxTryTimes && !closed) {
                counter++;
                try {
                    dbHelper.close();
                    // Cleared only after close returns, so a failed close keeps the helper for the
                    // retry.
                    dbHelper = null;
                    closed = true;
                } catch (Exception e) {

                }
                if (!closed) {
                    SystemClock.sleep(3000);
                }
            }
        }
        // Keeps the count at zero whenever no helper is held, so a later initialize starts a fresh
        // count.
        if (dbHelper == null) {
            initCount = 0;
        }
    }

    /**
     * Statements on different tables don't wait for each other. Any other table id locks on the
     * helper object itself, which throws NullPointerException when no helper is held.
     */
    public static void execSQL(String sql, int table) {
        switch (table) {
            case ACCOUNT:
                synchronized (SEM_ACCOUNT) {
                    getDB().execSQL(sql);
                }
                break;
            case LIST:
                synchronized (SEM_LIST) {
                    getDB().execSQL(sql);
                }
                break;
            case TASK:
                synchronized (SEM_TASK) {
                    getDB().execSQL(sql);
                }
                break;
            case ACTION_CACHE:
                synchronized (SEM_ACTION_CACHE) {
                    getDB().execSQL(sql);
                }
                break;
            case DELETED_TASK:
                synchronized (SEM_DELETED_TASK) {
                    getDB().execSQL(sql);
                }
                break;
            case DEBUGGING:
                synchronized (SEM_DEBUGGING) {
                    getDB().execSQL(sql);
                }
                break;
            default:
                synchronized (dbHelper) {
                    getDB().execSQL(sql);
                }
                break;
        }
    }

    /**
     * Same locking as the other execSQL, with bindArgs filling the ? placeholders.
     */
    public static void execSQL(String sql, Object[] bindArgs, int table) {
        switch (table) {
            case ACCOUNT:
                synchronized (SEM_ACCOUNT) {
                    getDB().execSQL(sql, bindArgs);
                }

                break;
            case LIST:
                synchronized (SEM_LIST) {
                    getDB().execSQL(sql, bindArgs);
                }
                break;
            case TASK:
                synchronized (SEM_TASK) {
                    getDB().execSQL(sql, bindArgs);
                }
                break;
            case ACTION_CACHE:
                synchronized (SEM_ACTION_CACHE) {
                    getDB().execSQL(sql, bindArgs);
                }
                break;
            case DELETED_TASK:
                synchronized (SEM_DELETED_TASK) {
                    getDB().execSQL(sql, bindArgs);
                }
                break;
            case DEBUGGING:
                synchronized (SEM_DEBUGGING) {
                    getDB().execSQL(sql, bindArgs);
                }
                break;
            default:
                synchronized (dbHelper) {
                    getDB().execSQL(sql, bindArgs);
                }
                break;
        }
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public static Cursor rawQuery(String sql, String[] selectionArg) {
        return getDB().rawQuery(sql, selectionArg);
    }

}
