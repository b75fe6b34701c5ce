package com.galsanor.tasks_trial.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galsanor.tasks_trial.Dbg;
import com.galsanor.tasks_trial.UserPrefs;

/**
 * Opens the TINJA_TASKS database. A new install runs onCreate, which builds the version 17 schema
 * directly. An existing file with a lower stored version runs onUpgrade, which steps it up through
 * each version block.
 */
public class TasksDBHelper extends SQLiteOpenHelper {
	
	/**
	 * Kept so that onUpgrade can reach the shared preferences.
	 */
	public Context context;										// stored to use in onUpgrade() 

    private static final String DB_NAME = "TINJA_TASKS";
    
    // When changing the database version:
    // - edit the constant below
    // - add a new if block to onUpgrade, and do the necessary modifications
    
    // ***** DATABASE VERSION CONSTANT *****

    private static final int DB_VERSION = 17;   // <-- edit here to change database version

    public TasksDBHelper(Context context) {
        // Android compares DB_VERSION with the version stored in the file, and that choice decides
        // whether onCreate or onUpgrade runs.
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    /**
     * A new install never runs onUpgrade, so every column and table added there must also appear
     * here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    	
    	// ***** WARNING! MUST UPDATE TO MATCH UPGRADE CREATE METHODS BELOW  *****
    	
        db.execSQL(
        		" CREATE TABLE account (_id INTEGER PRIMARY KEY AUTOINCREMENT, email TEXT UNIQUE, " +
        		" domain TEXT, color TEXT, automatic INTEGER, last_sync_time TEXT) ");
        
        db.execSQL(
        		" CREATE TABLE list (_id INTEGER PRIMARY KEY AUTOINCREMENT, server_list_id TEXT, " +
        		" last_modified INTEGER, name TEXT, account_id INTEGER, " +
        		" deleted INTEGER, server_flag INTEGER, calendar_push INTEGER, " +
        		" expanded INTEGER ) ");
        
        db.execSQL(
        		" CREATE TABLE task (_id INTEGER PRIMARY KEY AUTOINCREMENT, server_task_id TEXT, " +
        		" last_modified INTEGER, parent_task_id INTEGER, " +
        		" name TEXT, notes TEXT, deleted INTEGER, list_id INTEGER, " +
        		" completed INTEGER, task_date INTEGER, completed_date INTEGER, " +
        		" local_change_time REAL, server_order REAL, reminder_hour INTEGER, reminder_minute INTEGER, " + 
        		" repeat_days INTEGER, server_flag INTEGER, repeat_from_complete INTEGER, " +
        		" expanded INTEGER ) ");
        
    	db.execSQL(
    			" CREATE TABLE deleted_task (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
    			" task_db_id INTEGER, server_task_id TEXT, name TEXT, " +
    			" notes TEXT, list_id INTEGER, completed INTEGER, task_date INTEGER, " +
    			" completed_date INTEGER, local_change_time REAL, reminder_hour INTEGER, " + 
    			" reminder_minute INTEGER, repeat_days INTEGER, repeat_from_complete INTEGER ) ");
    	
        db.execSQL(
        		" CREATE TABLE action_cache (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        		" account_id INTEGER, action_type INTEGER, " +
        		" list_id INTEGER, action_index INTEGER, " + 
        		" parent_id INTEGER, dest_parent_type TEXT, prior_sibling_id INTEGER, " +
        		" current_list_id INTEGER, source_list INTEGER, dest_parent INTEGER, " +
        		" task_date TEXT, dest_list INTEGER, notes TEXT, name TEXT, task_id INTEGER, " +
        		" cache_order INTEGER, attempts INTEGER) "); 
    	
        // version 3:
        db.execSQL( 
        		" CREATE TABLE debugging (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
        		" date_time TEXT, message TEXT) ");
    }

    // ***** WARNING! MUST UPDATE TO MATCH THE CREATE STATEMENTS ABOVE  *****
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	
    	try {
	
	        // Records that an upgrade happened and the version it started from. This only applies
	        // to files older than 17. Each edit is committed on its own.
	        if (oldVersion < 17) {
	            SharedPreferences prefs = UserPrefs.getSharedPrefs(context);
	            prefs.edit().putBoolean("database_updated", true).commit();
	            prefs.edit().putInt("database_old_version", oldVersion).commit();
	        }
	    	
	        // The blocks add up. A file at version 1 runs every block from here down, in this
	        // order. Later blocks depend on columns added earlier, so keep the blocks ascending.
	        if (oldVersion < 2) {       
	        	
	        	// add an automatically sign in column
	        	
	        	db.execSQL(" alter table account add automatic INTEGER ");
	            // ALTER TABLE ADD leaves existing rows NULL, so each new column is filled right
	            // after it is added.
	            db.execSQL(" update account set automatic = 0 ");
	        }
	        
	         // Must stay identical to the debugging table built in onCreate.
	         if (oldVersion < 3) {       
	        	
	             // version 3: table to save debugging information
	             
	             db.execSQL(" CREATE TABLE debugging (" +
	             		" _id INTEGER PRIMARY KEY AUTOINCREMENT, " +
	             		" date_time TEXT, message TEXT) ");
	    		}
	         
	        if (oldVersion < 4) {       
	        	
	        	// reminder_hour = -1, reminder_minute = -1   means not set
	        	
	        	db.execSQL(" alter table task add reminder_hour INTEGER ");
	        	// -1 means no reminder, so existing tasks start with no reminder.
	        	db.execSQL(" update task set reminder_hour = -1 ");
	            db.execSQL(" alter table task add reminder_minute INTEGER ");
	            db.execSQL(" update task set reminder_minute = -1 ");
	        }
	
	        if (oldVersion < 5) {       
	        	
	        	db.execSQL(" alter table task add repeat_days INTEGER ");
	        	// Existing tasks start at -1.
	        	db.execSQL(" update task set repeat_days = -1 ");
	        }
	        
	        if (oldVersion < 6) {       
	        	
	    		// server flag for lists and tasks, existing rows are flagged as matching the server
	        	
	        	db.execSQL(" alter table list add server_flag INTEGER ");
	        	// 1 marks the existing lists and tasks as already matching the server.
	        	db.execSQL(" update list set server_flag = 1 ");
	        	db.execSQL(" alter table task add server_flag INTEGER ");
	        	db.execSQL(" update task set server_flag = 1 ");
	        }
	        
	        if (oldVersion < 7) {       
	        	
	        	// repeat from completed date flag. Default = 0.
	        	
	        	db.execSQL(" alter table task add repeat_from_complete INTEGER ");
	        	db.execSQL(" update task set repeat_from_complete = 0 ");
	        }
	
	        if (oldVersion < 8) {       
	        	
	        	// add calendar list push flag and task note expand flag
	        	
	        	db.execSQL(" alter table list add calendar_push INTEGER ");
	        	db.execSQL(" update list set calendar_push = 0 ");
	        	
	        	db.execSQL(" alter table task add expanded INTEGER ");
	        	db.execSQL(" update task set expanded = 1 ");
	        }
	
	        // No block exists for version 9, so a file at 9 starts at this block.
	        if (oldVersion < 10) {          
	        	
	        	// add list expand flag
	        	
	        	db.execSQL(" alter table list add expanded INTEGER ");
	        	db.execSQL(" update list set expanded = 1 ");
	        }
	        
	        // Fills only rows left NULL. Rows already set by the block above keep their value.
	        if (oldVersion < 11) {          
	        	
	        	// set the list expand flag where it is missing
	        	
	        	db.execSQL(" update list set expanded = 1 where expanded is null ");
	        }
	        
	        if (oldVersion < 12) {          
	        	
	        	// add last sync time and server ids
	        	
	            db.execSQL(" alter table account add last_sync_time TEXT ");
	            // Existing rows get an empty string rather than NULL for these columns.
	            db.execSQL(" update account set last_sync_time = '' ");
	            
	        	db.execSQL(" alter table list add server_list_id TEXT ");
	        	db.execSQL(" update list set server_list_id = '' ");
	        	
	        	db.execSQL(" alter table task add server_task_id TEXT ");
	        	db.execSQL(" update task set server_task_id = '' ");
	        }
	
	        if (oldVersion < 13) {          
	        	
	        	// reset the local change time of all tasks
	        	
	        	db.execSQL(" update task set local_change_time = 0 ");
	        }
	
	        if (oldVersion < 14) {          
	        	
	        	// add column cache_order, existing cached actions get 0
	        	
	            db.execSQL(" alter table action_cache add cache_order INTEGER ");
	        	db.execSQL(" update action_cache set cache_order = 0 ");
	        }
	
	        if (oldVersion < 15) {          
	        	
	        	// add column attempts, existing cached actions are flagged with 5
	        	
	            db.execSQL(" alter table action_cache add attempts INTEGER ");
	        	db.execSQL(" update action_cache set attempts = 5 ");
	        }
	        
	        // No block exists for version 16. This block moves tasks with deleted = 1 out of task
	        // into deleted_task. Rows with NULL or any other value stay in task.
	        if (oldVersion < 17) {
	        	
	        	// move deleted tasks into a separate table
	        	
	        	db.execSQL(" drop table if exists deleted_task ");
	        	db.execSQL(" CREATE TABLE deleted_task (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            			" task_db_id INTEGER, server_task_id TEXT, name TEXT, " +
            			" notes TEXT, list_id INTEGER, completed INTEGER, task_date INTEGER, " +
            			" completed_date INTEGER, local_change_time REAL, reminder_hour INTEGER, " + 
            			" reminder_minute INTEGER, repeat_days INTEGER, repeat_from_complete INTEGER ) ");

	        	// The task's own _id is kept as task_db_id.
	        	db.execSQL(
	        			" INSERT into deleted_task (task_db_id, server_task_id, "+
	        				" name, notes, list_id, "+
	        				" completed, task_date, completed_date, "+
	        				" local_change_time, reminder_hour, reminder_minute, "+
	        				" repeat_days, repeat_from_complete) "+
	        			" select _id, server_task_id, name, notes, list_id, completed, "+
	        				" task_date, completed_date, "+
	        				" local_change_time, reminder_hour, reminder_minute, "+
	        				" repeat_days, repeat_from_complete "+
	        			" from task where deleted is not null and deleted = 1 ");
	        	
	        	// Runs only after the copy, so the deleted rows exist in deleted_task before they
	        	// leave task.
	        	db.execSQL(" DELETE from task where deleted is not null and deleted = 1 ");
	        }
    	}
    	catch (Exception e) {
    		// An exception is logged and rethrown, so the upgrade's transaction is rolled back and
    		// the file keeps its old version. The next open runs the upgrade again.
    		Dbg.log("TasksDBHelper.onUpdate", e);
    		throw e;
    	}
    }

}
