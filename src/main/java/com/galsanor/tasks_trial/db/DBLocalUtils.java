/*
 * Keeps a local SQLite store of accounts, lists, tasks, deleted tasks and debug messages, and
 * records user edits as rows in action_cache so that the sync code can replay them later. Most
 * mutating methods first change the local tables through DBHolder. They then fill an
 * ActionCacheItem and hand it to addActionCache, which merges it with rows already pending and
 * gives it a cache_order. The task tree is stored per list as parent_task_id plus a float
 * server_order, and the move helpers find new orders by averaging the orders of neighbouring
 * tasks. Every method is static synchronized, so all calls share one class lock, and nested calls
 * re-enter it.
 */
package com.galsanor.tasks_trial.db;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.text.format.Time;
import android.widget.Toast;

import com.galsanor.tasks_trial.DashboardActivity;
import com.galsanor.tasks_trial.Dbg;
import com.galsanor.tasks_trial.ExtrasUtil;
import com.galsanor.tasks_trial.UserPrefs;
import com.galsanor.tasks_trial.Util;
import com.galsanor.tasks_trial.reminder.ReminderManager;
import com.galsanor.tasks_trial.sync2.ServerSync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

public class DBLocalUtils
{
	/**
	 * Appends the item at the back of the queue.
	 */
	private static synchronized void addActionCache( ActionCacheItem a )
	{
		addActionCache( a, false );
	}

	/**
	 * Writes one queued action, or folds it into a row that is already pending. With frontOfCache
	 * the row gets an order below every existing row, so it is replayed first.
	 */
	private static synchronized void addActionCache( ActionCacheItem a,
			boolean frontOfCache )
	{
		// For task adds, the query counts pending rows for this task that carry either of the two
		// literal add codes checked here.
		if ( a.action_type == ActionCacheItem.ACTION_ADD_TASK
				|| a.action_type == ActionCacheItem.ACTION_INSERT_TASK )
		{
			// Adding a task: only one pending add per task is needed.
			Cursor c2 = DBHolder.rawQuery(
					" select count(*) from action_cache a "
							+ " where a.task_id = ? "
							+ " and  (a.action_type = ? or a.action_type = ?) ",
					new String[] { a.task_id + "",
							"1",
							"7" } );
			// A count(*) query returns one row even when nothing matches, so count is 0 rather
			// than the fallback when there are no pending rows.
			c2.moveToFirst();
			int count = 0;
			if ( !c2.isAfterLast() )
				count = c2.getInt( 0 );
			c2.close();
			// A pending add already exists, so no second row is written. With frontOfCache, every
			// matching row is renumbered to one below the current minimum order; otherwise the
			// call does nothing.
			if ( count > 0 )
			{
				if ( frontOfCache )
				{
					// Make sure this gets priority over other offline actions
					int newCacheOrder = getNextCacheOrder( frontOfCache );
					DBHolder.execSQL(
							" update action_cache set cache_order = ? "
									+ " where task_id = ? "
									+ " and (action_type = ? or action_type = ?) ",
							new String[] { newCacheOrder + "", a.task_id + "",
									"1",
									"7" },
							DBHolder.ACTION_CACHE );
				}
				return;
			}
		}
		else if ( a.action_type == ActionCacheItem.ACTION_ADD_LIST
				|| a.action_type == ActionCacheItem.ACTION_UNDELETE_LIST )
		{
			// Adding/undeleting a list: only one pending action per list is needed.
			Cursor c2 = DBHolder.rawQuery(
					" select count(*) from action_cache a "
							+ " where a.list_id = ? "
							+ " and  (a.action_type = ? or a.action_type = ?) ",
					new String[] { a.list_id + "",
							"2",
							"8" } );
			c2.moveToFirst();
			int count = 0;
			if ( !c2.isAfterLast() )
				count = c2.getInt( 0 );
			c2.close();
			if ( count > 0 )
			{
				if ( frontOfCache )
				{
					// Make sure this gets priority over other offline actions
					int newCacheOrder = getNextCacheOrder( frontOfCache );
					DBHolder.execSQL(
							" update action_cache set cache_order = ? "
									+ " where list_id = ? "
									+ " and (action_type = ? or action_type = ?) ",
							new String[] { newCacheOrder + "", a.list_id + "",
									"2",
									"8" },
							DBHolder.ACTION_CACHE );
				}
				return;
			}
		}

		// While ServerSync reports busy, field updates are always appended. Otherwise a pending
		// update or add for the same task absorbs this one, and this item's name, notes and date
		// are not written.
		if ( ( !ServerSync.isBusy() )
				&& a.action_type == ActionCacheItem.ACTION_UPDATE_TASK_FIELDS )
		{
			// Only need to keep track of the latest edit.
			Cursor c2 = DBHolder.rawQuery(
					" select count(*) from action_cache a "
							+ " where a.task_id = ? "
							+ " and  (a.action_type = ? or a.action_type = ? or a.action_type = ?) ",
					new String[] { a.task_id + "",
							"9",
							"1",
							"7" } );
			c2.moveToFirst();
			int count = 0;
			if ( !c2.isAfterLast() )
				count = c2.getInt( 0 );
			c2.close();
			if ( count > 0 )
				return;
		}

		// Every remaining case inserts a new row. Numeric fields are turned into strings with +
		// "", name and notes are bound as they are, and attempts starts at 3.
		int newCacheOrder = getNextCacheOrder( frontOfCache );
		// TODO: WRITE THIS CLEAR TO DEBUGGING
		DBHolder.execSQL(
				" INSERT INTO action_cache (action_type, account_id, "
						+ " list_id, action_index, "
						+ " parent_id, prior_sibling_id, "
						+ " source_list, dest_parent, "
						+ " task_date, dest_list, notes, "
						+ " name, task_id, cache_order, attempts) values "
						+ " (?, ?, "
						+ " ?, ?, " + " ?, ?, " + " ?, ?, "
						+ " ?, ?, ?, "
						+ " ?, ?, ?, 3) ",
				new String[] { a.action_type + "", a.account_id + "",
						a.list_id + "", a.index + "", a.parent_id + "",
						a.prior_sibling_id + "", a.source_list + "",
						a.dest_parent + "", a.task_date + "", a.dest_list + "",
						a.notes, a.name, a.task_id + "", newCacheOrder + "" },
				DBHolder.ACTION_CACHE );
	}

	/**
	 * Example: with cache orders 5 through 9, an append gets 10 and a front insert gets 4.
	 * Repeated front inserts push the orders below zero, which the arithmetic allows.
	 */
	private static synchronized int getNextCacheOrder( boolean frontOfCache )
	{
		String query = " select (max(c.cache_order) + 1) "
				+ " from action_cache c ";
		if ( frontOfCache )
			query = " select (min(c.cache_order) - 1) "
					+ " from action_cache c ";

		Cursor c = DBHolder.rawQuery( query, null );
		c.moveToFirst();
		int newCacheOrder = 0;
		if ( !c.isAfterLast() )
			newCacheOrder = c.getInt( 0 );
		c.close();

		return newCacheOrder;
	}

	/**
	 * Deletes the queued actions of the account whose stored email matches ignoring case. email
	 * must not be null, since toLowerCase is called on it.
	 */
	public static synchronized void deleteOfflineActionCacheItems( String email )
	{
		DBHolder.execSQL(
				" DELETE FROM action_cache "
						+ " where account_id = "
						+ " (select a._id from account a where lower(email) = ?) ",
				new String[] { email.toLowerCase() },
				DBHolder.ACTION_CACHE );
	}

	/**
	 * Replaces NULLs with defaults: 0 for the flag columns, and -1 for repeat_days and the
	 * reminder hour and minute. The getters below also read -1 in those columns as "not set".
	 */
	public static synchronized void fixUnexpectedNulls()
	{
		fixNullsLike( DBHolder.TASK, "completed", "0" );
		fixNullsLike( DBHolder.TASK, "expanded", "0" );
		fixNullsLike( DBHolder.TASK, "repeat_days", "-1" );
		fixNullsLike( DBHolder.TASK, "repeat_from_complete", "0" );
		fixNullsLike( DBHolder.TASK, "reminder_hour", "-1" );
		fixNullsLike( DBHolder.TASK, "reminder_minute", "-1" );
		fixNullsLike( DBHolder.LIST, "deleted", "0" );
		fixNullsLike( DBHolder.LIST, "expanded", "0" );
	}

	/**
	 * Table and column names and the fill value are pasted into the SQL text, so they must come
	 * from code constants. DELETED_TASK and any other unmapped code only log.
	 */
	private static synchronized void fixNullsLike( int tableConstant, String columnName, String fixWith )
	{
		String tableName = null;
		switch( tableConstant )
		{
			case DBHolder.ACCOUNT:
				tableName = "account";
				break;
			case DBHolder.LIST:
				tableName = "list";
				break;
			case DBHolder.TASK:
				tableName = "task";
				break;
			case DBHolder.ACTION_CACHE:
				tableName = "action_cache";
				break;
			case DBHolder.DEBUGGING:
				tableName = "debugging";
				break;
			default:
				break;
		}
		
		// Only a mapped constant reaches the update. For example, column "completed" with "0"
		// gives: update task set completed = 0 where completed is null.
		if ( tableName != null )
		{
			DBHolder.execSQL(
					" update " + tableName + " set " + columnName + " = "
							+ fixWith + " where " + columnName + " is null ",
					tableConstant );
		}
		else
		{
			Dbg.log( "DBLocalUtils", "Invalid table " + tableConstant );
		}
	}

	public static synchronized void cleanupListsWithNoServerId( long accountId )
	{
		// Finds undeleted lists of the account that have no server_list_id, or one of length 0 or
		// 1, and no pending list-add row. Each one is re-queued as an add at the front of the
		// cache.
		Cursor c = DBHolder.rawQuery( " select distinct _id from list "
				+ " where deleted = 0 "
				+ " and (server_list_id is null or length(server_list_id) <= 1) "
				+ " and _id not in "
				+ "  (select list_id from action_cache where action_type = ? "
				+ "   or action_type = ?) " + " and account_id = ? ",
				new String[] { "2",
						"8", accountId + "" } );

		while ( c.moveToNext() )
		{
			exportList( c.getLong( c.getColumnIndex( "_id" ) ), accountId, true );
		}

		c.close();
	}

	public static synchronized void cleanupTasksWithNoServerId( long accountId )
	{
		// Same idea for tasks in the account's lists. There is no deleted filter here, because
		// deleteTask removes task rows outright instead of flagging them.
		Cursor c = DBHolder.rawQuery(
				" select distinct _id from task "
						+ " where (server_task_id is null or length(server_task_id) <= 1) "
						+ " and _id not in "
						+ "  (select task_id from action_cache where action_type = ? "
						+ "   or action_type = ?) "
						+ " and list_id in (select _id from list where account_id = ?) ",
				new String[] { "1",
						"7", accountId + "" } );

		while ( c.moveToNext() )
		{
			long taskDbId = c.getLong( c.getColumnIndex( "_id" ) );
			// The list id is looked up per task so that exportTask gets the list, parent and prior
			// sibling it needs for the add item.
			exportTask( taskDbId, getTaskListId( taskDbId ), accountId, true );
		}

		c.close();
	}

	public static synchronized void cleanupMultipleAccounts( long accountId )
	{
		// Merges duplicate account rows. Every other account whose email equals this one's,
		// ignoring case, gives its lists and queued actions to accountId and is then deleted.
		// Tasks follow their list rows, so the task table is not touched.
		String email = getAccountEmail( accountId );
		Cursor c = DBHolder.rawQuery(
				" select _id from account "
						+ " where lower(email) = lower(?) "
						+ " and _id <> ? ",
				new String[] { email, accountId + "" } );
		
		while ( c.moveToNext() )
		{
			long sideAccountId = c.getLong( 0 );
			// The lists and action rows are reassigned before the account row is deleted, so
			// neither table is left pointing at a removed account.
			DBHolder.execSQL( " update list set account_id = ? where account_id = ? ",
					new String[] { accountId + "", sideAccountId + "" }, DBHolder.LIST );
			DBHolder.execSQL( " update action_cache set account_id = ? where account_id = ? ",
					new String[] { accountId + "", sideAccountId + "" }, DBHolder.ACTION_CACHE );
			DBHolder.execSQL( " delete from account where _id = ? ",
					new String[] { sideAccountId + "" }, DBHolder.ACCOUNT );
		}
		
		c.close();
	}

	public static synchronized void repeatSingleTask( Context context, long taskId )
	{
		// A value of 0 or below, including the -1 "no repeat" default, means the task does not
		// repeat, so nothing happens.
		int repeatDays = getTaskRepeatDays( taskId );

		if ( repeatDays <= 0 )
			return;

		Cursor c = DBQueries.getTaskDetailQuery( taskId );

		try
		{
			if ( !c.moveToFirst() )
				return;

			boolean isCompleted = false;
			isCompleted = ( c.getInt( c.getColumnIndex( "completed" ) ) == 1 );

			// Only a completed task rolls forward. The caller setTaskCompleted invokes this after
			// marking the task complete.
			if ( !isCompleted )
				return;

			int todayDate = Util.todayJulian();
			boolean repeatFromComplete = ( c
					.getInt( c.getColumnIndex( "repeat_from_complete" ) ) > 0 );

			// With repeat_from_complete, the cycle counts from today; otherwise it counts from the
			// stored task_date.
			int currentDueDate = todayDate;

			if ( !repeatFromComplete )
			{
				currentDueDate = c
						.getInt( c.getColumnIndex( "task_date" ) );
			}

			int nextDueDate = calculateRepeatNextDate( currentDueDate,
					repeatDays, todayDate );

			// An unchanged date leaves the task completed. For plain day counts the result is
			// always later than the start, so this branch is always taken for them.
			if ( nextDueDate != currentDueDate )
			{
				// Clears the completed flag and stores the new date in one statement, before
				// queueing the matching update items.
				DBHolder.execSQL(
						" update task set completed = 0, task_date =  ? "
								+ " where _id = ? ",
						new String[] { nextDueDate + "", taskId + "" },
						DBHolder.TASK );
				// Any exception from showing the toast is swallowed, so the update items still get
				// queued and the reminder rescheduled.
				try
				{
					Toast.makeText( context, "Repeating due date.",
							Toast.LENGTH_SHORT ).show();
				}
				catch ( Exception e )
				{
				}

				// Queues two field-update items. Either one can be folded into an existing pending
				// row by addActionCache.
				updateTaskCompleted( taskId );
				updateTaskDate( taskId );
				ReminderManager.scheduleReminder( context, taskId );
			}
		}
		finally
		{
			c.close();
		}
	}

	/**
	 * Takes Julian day numbers and returns one. 5301 and 5302 are special monthly and yearly
	 * codes; any other value is a plain day step.
	 */
	private static int calculateRepeatNextDate( int currentDueDate,
			int repeatDays, int todayDate )
	{
		// This will be set with the next start date for the task
		int nextDate = currentDueDate;

		Time currentDueTime = new Time();
		currentDueTime.setJulianDay( currentDueDate );
		currentDueTime.normalize( false );

		Time now = new Time();
		// now starts from whichever is later, the due date or today, so a due date in the future
		// is never moved backwards.
		now.setJulianDay( Math.max( currentDueDate, todayDate ) );
		now.normalize( false );

		// 5301 = repeat monthly
		if ( repeatDays == 5301 )
		{
			// 1. Find this month's due date
			boolean startDateAlreadyPassedThisMonth = ( todayDate > currentDueDate && now.monthDay < currentDueTime.monthDay );
			
			if ( !startDateAlreadyPassedThisMonth )
			{
				// 2. Find the next month's due date
				now.month++;
			}
			// The target month is taken before normalizing, with % 12 turning a December increment
			// of 12 into January's 0. An overflow past the end of the month then shows up as a
			// month mismatch.
			int newMonth = now.month % 12;

			// Set this date's day to the due date's day
			now.monthDay = currentDueTime.monthDay;

			now.normalize( true );

			// If the month differs from the one we are looking for then
			// we had to move to the FOLLOWING month (i.e. Jan 31st + 1 month =
			// Mar 2nd) because this month is not long enough
			if ( now.month != newMonth )
			{
				// Then we will need to change the day to a day
				// inside the correct month.
				now.month--;
				// Day 2 exists in every month, so normalizing here cannot roll over before
				// getActualMaximum reads the real length of the month.
				now.monthDay = 2;
				now.normalize( false );

				// And then set it to the last day of the
				// correct month.
				now.monthDay = now.getActualMaximum( Time.MONTH_DAY );
				now.normalize( false );
			}

			// Calculate this day as a julian date and start date
			// will be set to this value
			nextDate = Time.getJulianDay( now.toMillis( false ),
					( TimeZone.getDefault().getOffset( now.toMillis( false ) ) / 1000 ) );
		}
		// 5302 = repeat yearly
		else if ( repeatDays == 5302 )
		{
			// TODO: Test Leap Year!!!!

			// 1. Set forwards by 1 year
			now.year = currentDueTime.year + 1;

			// 2. Set month and day to current due dates month and day
			now.month = currentDueTime.month;
			now.monthDay = currentDueTime.monthDay;
			now.normalize( false );

			// Calculate this day as a julian date and start date
			// will be set to this value
			nextDate = Time.getJulianDay( now.toMillis( false ),
					( TimeZone.getDefault().getOffset( now.toMillis( false ) ) / 1000 ) );
		}
		else
		{
			// Repeat every X days
			do
			{
				nextDate += repeatDays;
			} while ( nextDate <= todayDate );
		}

		return nextDate;
	}

	/**
	 * Stores the email in lower case and returns the highest account _id as the new row's id. The
	 * class lock covers both steps, so no other method here can insert in between.
	 */
	public static synchronized long addAccount( String email )
	{
		DBHolder.execSQL( " INSERT INTO account (email) values (?) ",
				new String[] { email.toLowerCase() },
				DBHolder.ACCOUNT );
		return getMaxAccountId();
	}

	/**
	 * The usual pattern here: moveToFirst, then a default (-1 in this case) that is kept when no
	 * row matches.
	 */
	public static synchronized long getListAccountId( long listId )
	{
		Cursor c = DBHolder.rawQuery(
				" select l.account_id from list l where l._id = ? ",
				new String[] { listId + "" } );
		c.moveToFirst();
		long accountId = -1;
		if ( !c.isAfterLast() )
			accountId = c.getLong( 0 );
		c.close();

		return accountId;
	}

	/**
	 * Joins through the task's list; -1 when the task or its list is missing.
	 */
	public static synchronized long getTaskAccountId( long taskId )
	{
		Cursor c = DBHolder.rawQuery(
				" select l.account_id "
						+ " from list l, task t "
						+ " where l._id = t.list_id "
						+ " and t._id = ? ",
				new String[] { taskId + "" } );
		c.moveToFirst();
		long accountId = -1;
		if ( !c.isAfterLast() )
			accountId = c.getLong( 0 );
		c.close();

		return accountId;
	}

	public static synchronized long getTaskListId( long taskId )
	{
		Cursor c = DBHolder.rawQuery(
				" select t.list_id from task t where t._id = ? ",
				new String[] { taskId + "" } );
		c.moveToFirst();
		long listId = -1;
		if ( !c.isAfterLast() )
			listId = c.getLong( 0 );
		c.close();

		return listId;
	}

	/**
	 * ifnull makes an empty table give -1 as well.
	 */
	public static synchronized long getMaxAccountId()
	{
		Cursor c = DBHolder.rawQuery( " select ifnull(max(a._id), -1) "
				+ " from account a ", null );
		c.moveToFirst();
		long id = -1;
		if ( !c.isAfterLast() )
			id = c.getLong( 0 );
		c.close();

		return id;
	}

	/**
	 * Looks across every account; the overload below narrows the search to one account.
	 */
	public static synchronized long getMaxUndeletedListId()
	{
		Cursor c = DBHolder.rawQuery( " select ifnull(max(l._id), -1) "
				+ " from list l "
				+ " where deleted = 0 ", null );
		c.moveToFirst();
		long id = -1;
		if ( !c.isAfterLast() )
			id = c.getLong( 0 );
		c.close();

		return id;
	}

	public static synchronized long getMaxUndeletedListId( long accountId )
	{
		Cursor c = DBHolder.rawQuery( " select ifnull(max(l._id), -1) "
				+ " from list l "
				+ " where l.account_id = ? "
				+ " and l.deleted = 0 ", new String[] { accountId + "" } );
		c.moveToFirst();
		long id = -1;
		if ( !c.isAfterLast() )
			id = c.getLong( 0 );
		c.close();

		return id;
	}

	public static synchronized long getMaxTaskId()
	{
		Cursor c = DBHolder.rawQuery( " select ifnull(max(t._id), -1) "
				+ " from task t ", null );
		c.moveToFirst();
		long id = -1;
		if ( !c.isAfterLast() )
			id = c.getLong( 0 );
		c.close();

		return id;
	}

	/**
	 * count(*) always returns a row, so the -1 default is not returned in practice. A NULL deleted
	 * flag counts as not deleted.
	 */
	public static synchronized int getActiveListCount( long accountId )
	{
		Cursor c = DBHolder.rawQuery( " select count(*) from list l "
				+ " where l.account_id = ? "
				+ " and ifnull(l.deleted, 0) = 0 ", new String[] { accountId
				+ "" } );
		c.moveToFirst();
		int count = -1;
		if ( !c.isAfterLast() )
			count = c.getInt( 0 );
		c.close();

		return count;
	}

	public static synchronized String getListName( long listId )
	{
		Cursor c = DBHolder.rawQuery(
				" select l.name from list l where l._id = ? ",
				new String[] { listId + "" } );
		c.moveToFirst();
		String name = "";
		if ( !c.isAfterLast() )
			name = c.getString( 0 );
		c.close();

		return name;
	}

	/**
	 * A missing list reads as expanded, because the default is 1. An existing row with a NULL flag
	 * reads as collapsed, because ifnull turns it into 0.
	 */
	public static synchronized boolean getListExpanded( long listId )
	{
		Cursor c = DBHolder
				.rawQuery(
						" select ifnull(l.expanded, 0) from list l where l._id = ? ",
						new String[] { listId + "" } );
		c.moveToFirst();
		int expanded = 1;
		if ( !c.isAfterLast() )
			expanded = c.getInt( 0 );
		c.close();

		return ( expanded > 0 );
	}

	public static synchronized String getTaskName( long taskId )
	{
		Cursor c = DBHolder.rawQuery(
				" select t.name from task t where t._id = ? ",
				new String[] { taskId + "" } );
		c.moveToFirst();
		String name = "";
		if ( !c.isAfterLast() )
			name = c.getString( 0 );
		c.close();

		return name;
	}

	/**
	 * NULL and missing both give -1. addTask stores 0, which assertDueDateSet and
	 * getTaskReminderMillis also treat as no date.
	 */
	public static synchronized int getTaskDueDate( long taskId )
	{
		Cursor c = DBHolder.rawQuery(
				" select ifnull(t.task_date, -1) from task t where t._id = ? ",
				new String[] { taskId + "" } );
		c.moveToFirst();
		int dueDate = -1;
		if ( !c.isAfterLast() )
			dueDate = c.getInt( 0 );
		c.close();

		return dueDate;
	}

	public static synchronized int getTaskRepeatDays( long taskId )
	{
		Cursor c = DBHolder
				.rawQuery(
						" select ifnull(t.repeat_days, -1) "
						+ " from task t "
						+ " where t._id = ? ",
						new String[] { taskId + "" } );
		c.moveToFirst();
		int repeatDays = -1;
		if ( !c.isAfterLast() )
			repeatDays = c.getInt( 0 );
		c.close();

		return repeatDays;
	}

	public static synchronized boolean getTaskRepeatFromComplete( long taskId )
	{
		Cursor c = DBHolder.rawQuery(
				" select ifnull(t.repeat_from_complete, 0) "
						+ " from task t "
						+ " where t._id = ? ",
				new String[] { taskId + "" } );
		c.moveToFirst();
		int repeatFromComplete = 0;
		if ( !c.isAfterLast() )
			repeatFromComplete = c.getInt( 0 );
		c.close();

		return ( repeatFromComplete >= 1 );
	}

	/**
	 * Example: reminder 9:30 on a task due on Julian day D gives 09:30:00 local time on D. With no
	 * due date (0 or below) the time falls on today, and if either part is unset the result is -1.
	 */
	public static synchronized long getTaskReminderMillis( long taskId )
	{
		Cursor c = DBHolder.rawQuery(
				" select ifnull(t.reminder_hour, -1), ifnull(t.reminder_minute, -1) "
				+ " from task t where t._id = ? ",
				new String[] { taskId + "" } );
		c.moveToFirst();
		int reminder_hour = -1, reminder_minute = -1;
		if ( !c.isAfterLast() )
			reminder_hour = c.getInt( 0 );
		if ( !c.isAfterLast() )
			reminder_minute = c.getInt( 1 );
		c.close();

		long millis = -1;
		if ( reminder_hour >= 0 && reminder_minute >= 0 )
		{
			Time t = new Time();
			t.setToNow();
			int dueDate = getTaskDueDate( taskId );
			if ( dueDate > 0 )
			{
				t.setJulianDay( dueDate );
			}
			t.hour = reminder_hour;
			t.minute = reminder_minute;
			t.second = 0;
			t.normalize( false );
			millis = t.toMillis( false );
		}

		return millis;
	}

	public static synchronized String getTaskNotes( long taskId )
	{
		Cursor c = DBHolder.rawQuery(
				" select t.notes from task t where t._id = ? ",
				new String[] { taskId + "" } );
		c.moveToFirst();
		String notes = "";
		if ( !c.isAfterLast() )
			notes = c.getString( 0 );
		c.close();

		return notes;
	}

	/**
	 * Scans the caller's cursor, which must sit before its first row, and closes it. Example: ids
	 * 4, 9, 12 give 12 for id 9. For id 12 it wraps to 4, the first id, and for an absent id it
	 * also gives the first id. A lone row matching id gives -1.
	 */
	public static synchronized long getNextList( Cursor c, long id )
	{
		long nextId = -1;

		while ( c.moveToNext() )
		{
			if ( c.getLong( 0 ) == id )
			{
				if ( c.moveToNext() )
				{
					nextId = c.getLong( 0 );
				}
				break;
			}
			else if ( c.getPosition() == 0 )
				nextId = c.getLong( 0 );
		}
		c.close();

		return nextId;
	}

	/**
	 * Example: ids 4, 9, 12 give 4 for id 9 and wrap to 12 for id 4. The cursor needs at least one
	 * row, because row 0 is read without a check. It is closed before returning.
	 */
	public static synchronized long getPrevList( Cursor c, long id )
	{
		long prevId = -1;
		c.moveToPosition( 0 );
		prevId = c.getLong( 0 );

		while ( c.moveToNext() )
		{
			if ( c.getLong( 0 ) == id )
			{
				break;
			}
			prevId = c.getLong( 0 );
		}
		c.close();

		return prevId;
	}

	public static synchronized ArrayList<Long> getAllAccountIds()
	{
		ArrayList<Long> ids = new ArrayList<Long>();

		Cursor c = DBHolder.rawQuery( " select a._id from account a ", null );
		while ( c.moveToNext() )
		{
			ids.add( c.getLong( 0 ) );
		}
		c.close();
		return ids;
	}

	/**
	 * The list always starts with -1, followed by the undeleted lists ordered by name, ignoring
	 * case. isListActive treats -1 as active.
	 */
	public static synchronized ArrayList<Long> getAllListIds()
	{
		ArrayList<Long> ids = new ArrayList<Long>();
		ids.add( ( long ) -1 );

		Cursor c = DBHolder.rawQuery( " select l._id from list l "
				+ " where ifnull(l.deleted, 0) = 0 "
				+ " order by l.name collate nocase ", null );

		while ( c.moveToNext() )
		{
			ids.add( c.getLong( 0 ) );
		}
		c.close();

		return ids;
	}
	
	/**
	 * Tasks with equal server_order keep a stable order by _id.
	 */
	public static synchronized ArrayList<Long> getOrderedTasks( long listId )
	{
		ArrayList<Long> ids = new ArrayList<Long>();

		Cursor c = DBHolder.rawQuery( " select t._id from task t "
				+ " where t.list_id = ? "
				+ " order by t.server_order asc, _id asc ",
			new String[] { listId + "" } );
		while ( c.moveToNext() )
		{
			ids.add( c.getLong( 0 ) );
		}
		c.close();
		
		return ids;
	}

	/**
	 * pos must be a valid row of the caller's cursor, which is closed afterwards.
	 */
	public static synchronized long getAccountIdByPosition( Cursor c, int pos )
	{
		c.moveToPosition( pos );
		long id = c.getLong( 0 );
		c.close();

		return id;
	}

	/**
	 * Returns the index of the last row matching id, or -1 if none. The cursor is read to its end
	 * and closed.
	 */
	public static synchronized int getAccountPosition( Cursor c, long id )
	{
		int pos = -1;

		int index = 0;
		while ( c.moveToNext() )
		{
			if ( c.getLong( 0 ) == id )
			{
				pos = index;
			}
			index++;
		}
		c.close();

		return pos;
	}

	public static synchronized long getListIdByPosition( Cursor c, int pos )
	{
		c.moveToPosition( pos );
		long id = c.getLong( 0 );
		c.close();

		return id;
	}

	public static synchronized boolean isAccountActive( long accountId )
	{
		boolean exists = true;

		Cursor c = DBHolder.rawQuery( " select count(*) from account a "
				+ " where a._id = ? ",
				new String[] { accountId + "" } );
		c.moveToFirst();
		long count = -1;
		if ( !c.isAfterLast() )
			count = c.getLong( 0 );
		c.close();
		if ( count <= 0 )
			exists = false;

		return exists;
	}

	/**
	 * -1 is reported as active without a query. Any other id needs an undeleted list row.
	 */
	public static synchronized boolean isListActive( long listId )
	{
		boolean exists = true;

		if ( listId != -1 )
		{
			Cursor c = DBHolder.rawQuery( " select count(*) from list l "
					+ " where l._id = ? "
					+ " and l.deleted = 0 ",
					new String[] { listId + "" } );
			c.moveToFirst();
			long count = -1;
			if ( !c.isAfterLast() )
				count = c.getLong( 0 );
			c.close();
			if ( count <= 0 )
				exists = false;
		}

		return exists;
	}

	/**
	 * Lower-cased in SQL and again in Java; "" when the account does not exist.
	 */
	public static synchronized String getAccountEmail( long id )
	{
		Cursor c = DBHolder.rawQuery(
				" select lower(a.email) email from account a "
						+ " where a._id = ? ",
				new String[] { id + "" } );
		c.moveToFirst();
		String ret = "";
		if ( !c.isAfterLast() )
			ret = c.getString( 0 );
		c.close();

		return ret.toLowerCase();
	}

	/**
	 * Matches ignoring case; email must not be null, and -1 means no match.
	 */
	public static synchronized long getAccountId( String email )
	{
		Cursor c = DBHolder.rawQuery( " select a._id from account a "
				+ " where lower(a.email) = ? ",
				new String[] { email.toLowerCase() } );
		c.moveToFirst();
		long ret = -1;
		if ( !c.isAfterLast() )
			ret = c.getLong( 0 );
		c.close();

		return ret;
	}

	public static synchronized ArrayList<String> getAllAccountEmails()
	{
		ArrayList<String> emails = new ArrayList<String>();

		Cursor c = DBHolder.rawQuery(
				" select lower(a.email) email from account a ", null );
		while ( c.moveToNext() )
		{
			emails.add( c.getString( 0 ).toLowerCase() );
		}
		c.close();
		return emails;
	}

	public static synchronized boolean isTaskExpanded( long taskId )
	{
		Cursor c = DBHolder.rawQuery(
				" select t.expanded from task t where t._id = ? ",
				new String[] { taskId + "" } );
		c.moveToFirst();
		int expanded = 0;
		if ( !c.isAfterLast() )
			expanded = c.getInt( 0 );
		c.close();

		return ( expanded >= 1 );
	}

	public static synchronized boolean isTaskCompleted( long taskId )
	{
		Cursor c = DBHolder.rawQuery(
				" select t.completed from task t where t._id = ? ",
				new String[] { taskId + "" } );
		c.moveToFirst();
		int completed = 0;
		if ( !c.isAfterLast() )
			completed = c.getInt( 0 );
		c.close();

		return ( completed >= 1 );
	}

	public static synchronized boolean isTaskDeleted( long taskId )
	{
		return !isTaskActive( taskId );
	}

	/**
	 * Only checks that the row exists. Deleted tasks are removed from the table, so a missing row
	 * is what isTaskDeleted reports.
	 */
	public static synchronized boolean isTaskActive( long taskId )
	{
		Cursor c = DBHolder.rawQuery(
				" select 1 from task t where t._id = ? ",
				new String[] { taskId + "" } );
		c.moveToFirst();
		boolean exists = !c.isAfterLast();
		c.close();

		if ( exists )
			return true;
		else
			return false;
	}

	/**
	 * Runs in dependency order: queued actions first, then tasks through the list subquery (which
	 * must run while the lists still exist), then lists, then the account. deleted_task rows are
	 * left as they are.
	 */
	public static synchronized void deleteAccount( long id )
	{
		// TODO: I THINK THIS IS SAFE BUT WOULD LIKE TO TEST MORE
		DBHolder.execSQL( " delete from action_cache where account_id = ? ",
				new String[] { id + "" }, DBHolder.ACTION_CACHE );
		DBHolder.execSQL( " delete from task where list_id in "
				+ " ( select _id from list l where l.account_id = ?) ",
				new String[] { id + "" }, DBHolder.TASK );
		DBHolder.execSQL( " delete from list where account_id = ? ",
				new String[] { id + "" }, DBHolder.LIST );
		DBHolder.execSQL( " delete from account where _id = ? ",
				new String[] { id + "" }, DBHolder.ACCOUNT );
	}

	/**
	 * Inserts with no date (0), reminders unset (-1), expanded and not completed, and a change
	 * time in Unix seconds. The server order places the task first under its parent or at the top
	 * of the list, or else after the parent's last descendant or at the bottom of the list.
	 */
	public static synchronized long addTask( String taskName, long listId,
		long parentTaskId, boolean addAtTop )
	{
		float server_order = 0;
		if ( addAtTop )
			server_order = getServerOrderForNewTopChild( listId, parentTaskId );
		else
			server_order = getServerOrderForNewBottomChild( listId, parentTaskId );

		DBHolder.execSQL( " insert into task (name, task_date, deleted, "
				+ " list_id, completed, local_change_time, "
				+ " parent_task_id, server_order, "
				+ " reminder_hour, reminder_minute, "
				+ " server_flag, repeat_from_complete, expanded) values "
				+ " ( ?, 0, 0, "
				+ " ?, 0, strftime('%s','now'), "
				+ " ?, ?, "
				+ " -1, -1, "
				+ " 1, 0, 1 ) ",
				new String[] { taskName, listId + "", parentTaskId + "",
						server_order + "" }, DBHolder.TASK );
		// 7 = add subtask, 1 = add task
		ActionCacheItem a = new ActionCacheItem(
				parentTaskId >= 0 ? ActionCacheItem.ACTION_INSERT_TASK
						: ActionCacheItem.ACTION_ADD_TASK,
				getListAccountId(
						listId ) );
		// The new id is read back as the highest task _id, which depends on the insert having
		// produced the largest id.
		a.task_id = getMaxTaskId();
		long taskDbId = a.task_id;
		a.list_id = listId;
		a.index = 0;
		a.name = taskName;
		// Any negative parent id is stored in the item as -1, and a parent of 0 or more selects
		// the subtask add type.
		a.parent_id = parentTaskId < 0 ? -1 : parentTaskId;
		addActionCache( a );

		return taskDbId;
	}

	/**
	 * Queues an add for a task that already exists locally, with its current parent and the
	 * sibling just before it in server_order.
	 */
	public static synchronized void exportTask( long taskId, long listId,
			long accountId, boolean frontOfCache )
	{
		ActionCacheItem a = new ActionCacheItem( ActionCacheItem.ACTION_ADD_TASK,
				accountId );
		a.task_id = taskId;
		a.list_id = listId;
		long parentId = getTaskParentId( taskId );
		a.parent_id = parentId < 0 ? -1 : parentId;
		a.prior_sibling_id = getPriorSibling( taskId );
		addActionCache( a, frontOfCache );
	}

	/**
	 * The new id is taken as the highest undeleted list _id of that account, read under the class
	 * lock right after the insert.
	 */
	public static synchronized long addList( String name, long accountId )
	{
		DBHolder.execSQL( " insert into list (name, account_id, deleted, server_flag) values "
				+ " ( ?, ?, 0, 1 ) ",
				new String[] { name, accountId + "" }, DBHolder.LIST );

		ActionCacheItem a = new ActionCacheItem( ActionCacheItem.ACTION_ADD_LIST,
				accountId );
		a.index = 0;
		a.name = name;
		a.list_id = getMaxUndeletedListId( accountId );
		long listDbId = a.list_id;
		addActionCache( a );

		return listDbId;
	}

	public static synchronized void exportList( long listId, long accountId, boolean frontOfCache )
	{
		ActionCacheItem a = new ActionCacheItem( ActionCacheItem.ACTION_ADD_LIST,
				accountId );
		a.list_id = listId;
		addActionCache( a, frontOfCache );
	}

	public static synchronized void setTaskLocalChangeTime( long taskDbId,
			long time )
	{
		DBHolder.execSQL(
				" update task set local_change_time = ? where _id = ? ",
				new String[] { time + "", taskDbId + "" },
				DBHolder.TASK );
	}

	public static synchronized void setTaskServerId( long taskDbId,
			String serverTaskId )
	{
		DBHolder.execSQL(
				" update task set server_task_id = ? where _id = ? ",
				new String[] { serverTaskId, taskDbId + "" },
				DBHolder.TASK );
	}

	public static synchronized void setDeletedTaskServerId( long taskDbId,
			String serverTaskId )
	{
		DBHolder.execSQL(
				" update deleted_task set server_task_id = ? where task_db_id = ? ",
				new String[] { serverTaskId, taskDbId + "" },
				DBHolder.DELETED_TASK );
	}

	public static synchronized void setListServerId( long listDbId, String serverListId )
	{
		DBHolder.execSQL(
				" update list set server_list_id = ? where _id = ? ",
				new String[] { serverListId, listDbId + "" },
				DBHolder.LIST );
	}

	public static synchronized void setTaskServerOrder( long taskDbId, float serverOrder )
	{
		DBHolder.execSQL(
				" update task set server_order = ? where _id = ? ",
				new String[] { serverOrder + "", taskDbId + "" },
				DBHolder.TASK );
	}

	/**
	 * Also stamps local_change_time with the current Unix seconds, like the other task setters.
	 */
	public static synchronized void renameTask( long taskId, String name )
	{
		DBHolder.execSQL(
				" update task set name = ?, local_change_time = strftime('%s','now') where _id = ? ",
				new String[] { name, taskId + "" }, DBHolder.TASK );
		ActionCacheItem a = new ActionCacheItem(
				ActionCacheItem.ACTION_UPDATE_TASK_FIELDS,
				getTaskAccountId( taskId ) );
		a.task_id = taskId;
		a.name = name;
		addActionCache( a );
	}

	/**
	 * Unlike the task setters, list changes keep no change time.
	 */
	public static synchronized void renameList( long listId, String name )
	{
		DBHolder.execSQL( " update list set name = ? where _id = ? ",
				new String[] { name, listId + "" },
				DBHolder.LIST );
		ActionCacheItem a = new ActionCacheItem(
				ActionCacheItem.ACTION_RENAME_LIST,
				getListAccountId( listId ) );
		a.list_id = listId;
		a.name = name;
		addActionCache( a );
	}

	public static synchronized void deleteTask( long taskId )
	{
		DBLocalUtils.deleteTask( taskId, false );
	}

	/**
	 * Removes a task from the task table after saving a copy in deleted_task, and returns nothing.
	 */
	public static synchronized void deleteTask( long taskId, boolean fromClearCompleted )
	{ // publicly available
		// Direct children are unindented first, with isDelete set, so they are re-parented one
		// level up before their parent's row disappears.
		ArrayList<Long> children = getDirectChildren( taskId );
		for ( Long child : children )
		{
			DBLocalUtils.unindent( child, true );
		}

		// clearCompletedTasks passes true and queues one clear-list action itself, so no per-task
		// delete item is written.
		if ( !fromClearCompleted )
		{
			ActionCacheItem a = new ActionCacheItem(
					ActionCacheItem.ACTION_DELETE_TASK,
					getTaskAccountId( taskId ) );

			a.list_id = getTaskListId( taskId );
			a.task_id = taskId;
			addActionCache( a );
		}

		// The archive copy has to run before the delete, since it reads the live row. Parent,
		// server_order and expanded are not archived.
		DBHolder.execSQL( " INSERT into deleted_task "
				+ " (task_db_id, server_task_id, "
				+ "  name, notes, list_id, "
				+ "  completed, task_date, completed_date, "
				+ "  local_change_time, reminder_hour, reminder_minute, "
				+ "  repeat_days, repeat_from_complete) "
				+ " select _id, server_task_id, name, notes, list_id, "
				+ " completed, task_date, completed_date, "
				+ " local_change_time, reminder_hour, reminder_minute, "
				+ " repeat_days, repeat_from_complete" + " from task where _id = ? ",
				new String[] { taskId + "" }, DBHolder.DELETED_TASK );

		DBHolder.execSQL( " DELETE from task where _id = ? ",
				new String[] { taskId + "" }, DBHolder.TASK );
	}

	/**
	 * Each deleteTask re-enters the class lock; Thread.yield gives other threads a chance to run
	 * between tasks.
	 */
	public static synchronized void deleteTasks( ArrayList<Long> taskIds )
	{
		for ( Long taskId : taskIds )
		{
			DBLocalUtils.deleteTask( taskId );
			Thread.yield();
		}
	}

	/**
	 * Restores the task as a new row, not under its old id: top level (parent -1), server_order -1
	 * and expanded. The new id is then read back as the highest task _id.
	 */
	public static synchronized void undeleteTask( long deletedTaskId )
	{ // publicly available
		// Restore the deleted task as a new row in the task table
		DBHolder.execSQL( " insert into task "
				+ " (name, notes, task_date, deleted, "
				+ " list_id, completed, local_change_time, "
				+ " parent_task_id, server_order, "
				+ " reminder_hour, reminder_minute, "
				+ " server_flag, repeat_days, repeat_from_complete, expanded, completed_date)"
				+ " select name, notes, task_date, 0, "
				+ " list_id, completed, local_change_time, "
				+ " -1, -1, reminder_hour, reminder_minute, 1, "
				+ " repeat_days, repeat_from_complete, 1, completed_date"
				+ " from deleted_task where _id = ? ",
				new String[] { deletedTaskId + "" }, DBHolder.TASK );

		long undeletedTaskId = getMaxTaskId();

		// Export the restored task, then remove it from the deleted tasks table
		long listId = -1;
		long accountId = -1;
		Cursor c = DBHolder.rawQuery( " select t.list_id, l.account_id from task t, list l "
				+ " where t._id = ? "
				+ " and t.list_id = l._id ",
				new String[] { undeletedTaskId + "" } );
		c.moveToFirst();
		if ( !c.isAfterLast() )
			listId = c.getLong( 0 );
		if ( !c.isAfterLast() )
			accountId = c.getLong( 1 );
		c.close();

		// The deleted_task row is only removed once the restored task has been queued for export.
		// If the task's list no longer exists, the archive row stays and only a log line is
		// written.
		if ( listId >= 0 && accountId >= 0 )
		{
			exportTask( undeletedTaskId, listId, accountId, false );

			DBHolder.execSQL( " delete from deleted_task where _id = ? ",
					new String[] { deletedTaskId + "" },
					DBHolder.DELETED_TASK );
		}
		else
		{
			Dbg.log( "DBLocalUtils.undeleteTask",
					"Could not export task after undeleting. TaskID = "
							+ undeletedTaskId );
		}
	}

	/**
	 * Soft delete: the list row stays, with deleted = 1, and its tasks are not touched.
	 */
	public static synchronized void deleteList( long listId )
	{
		DBHolder.execSQL( " update list set deleted = 1 where _id = ? ",
				new String[] { listId + "" }, DBHolder.LIST );

		ActionCacheItem a = new ActionCacheItem(
				ActionCacheItem.ACTION_DELETE_LIST,
				getListAccountId( listId ) );
		a.list_id = listId;
		addActionCache( a );
	}

	public static synchronized void undeleteList( long listId )
	{
		DBHolder.execSQL( " update list set deleted = 0 where _id = ? ",
				new String[] { listId + "" }, DBHolder.LIST );

		ActionCacheItem a = new ActionCacheItem(
				ActionCacheItem.ACTION_UNDELETE_LIST,
				getListAccountId( listId ) );
		a.list_id = listId;
		addActionCache( a );
	}

	public static synchronized void toggleTaskCompleted( long taskId,
			Context context )
	{
		boolean isComplete = isTaskCompleted( taskId );
		setTaskCompleted( taskId, !isComplete, context );
	}

	/**
	 * Stores the flag and queues an update first. A completed repeating task is then rolled
	 * forward by repeatSingleTask, which can clear the flag again.
	 */
	public static synchronized void setTaskCompleted( long taskId, boolean isComplete,
			Context context )
	{
		DBHolder.execSQL(
				" update task set completed = ?, local_change_time = strftime('%s','now') where _id = ? ",
				new String[] { ( isComplete ? "1" : "0" ), taskId + "" },
				DBHolder.TASK );
		ActionCacheItem a = new ActionCacheItem(
				ActionCacheItem.ACTION_UPDATE_TASK_FIELDS,
				getTaskAccountId( taskId ) );
		a.task_id = taskId;
		addActionCache( a );

		if ( isComplete )
			repeatSingleTask( context, taskId );
	}

	/**
	 * Queues a bare field update with no values set, as repeatSingleTask needs after changing
	 * completion.
	 */
	private static synchronized void updateTaskCompleted( long taskId )
	{
		ActionCacheItem a = new ActionCacheItem(
				ActionCacheItem.ACTION_UPDATE_TASK_FIELDS,
				getTaskAccountId( taskId ) );
		a.task_id = taskId;
		addActionCache( a );
	}

	public static synchronized void setTaskDueDate( long taskId, int dueDate )
	{
		DBHolder.execSQL(
				" update task set task_date = ?, local_change_time = strftime('%s','now') where _id = ? ",
				new String[] { dueDate + "", taskId + "" },
				DBHolder.TASK );
		ActionCacheItem a = new ActionCacheItem(
				ActionCacheItem.ACTION_UPDATE_TASK_FIELDS,
				getTaskAccountId( taskId )
		);
		a.task_id = taskId;
		a.task_date = dueDate;
		addActionCache( a );
	}

	/**
	 * Re-reads the stored date so the queued item carries the value now in the table, or -1 if the
	 * task is gone.
	 */
	private static synchronized void updateTaskDate( long taskId )
	{
		Cursor c = DBHolder.rawQuery(
				" select t.task_date  from task t  where t._id = ? ",
				new String[] { taskId + "" } );
		c.moveToFirst();
		int dueDate = -1;
		if ( !c.isAfterLast() )
			dueDate = c.getInt( 0 );
		c.close();
		ActionCacheItem a = new ActionCacheItem(
				ActionCacheItem.ACTION_UPDATE_TASK_FIELDS,
				getTaskAccountId( taskId ) );
		a.task_id = taskId;
		a.task_date = dueDate;
		addActionCache( a );
	}

	/**
	 * Reminder, repeat and notes setters all end in addExtrasActionCache, which re-reads the task
	 * and queues its notes together with the encoded extras.
	 */
	public static synchronized void setTaskReminder( long taskId,
		int reminderHour, int reminderMinute )
	{
		DBHolder.execSQL( " update task set reminder_hour = ?, reminder_minute = ?, local_change_time = strftime('%s','now') where _id = ? ",
				new String[] { reminderHour + "", reminderMinute + "", taskId + "" },
				DBHolder.TASK );
		addExtrasActionCache( taskId );
	}

	/**
	 * A completed task never counts as having a reminder set, because the query filters it out.
	 * Otherwise both hour and minute must be 0 or more.
	 */
	public static synchronized boolean isTaskReminderSet( long taskDbId )
	{
		Cursor c = DBHolder
				.rawQuery(
						" select t._id, t.task_date, "
						+ " ifnull(t.reminder_hour, -1) reminder_hour, "
						+ " ifnull(t.reminder_minute, -1) reminder_minute "
						// TODO: Should we check that the reminder hasnt passed already here too?
						+ " from task t where t._id = ? and ifnull(t.completed, 0) = 0 ",
						new String[] { taskDbId + "" } );
		c.moveToFirst();

		int rh = -1, rm = -1;
		if ( !c.isAfterLast() )
			rh = c.getInt( c.getColumnIndex( "reminder_hour" ) );
		if ( !c.isAfterLast() )
			rm = c.getInt( c.getColumnIndex( "reminder_minute" ) );
		c.close();

		return ( rh < 0 || rm < 0 ) ? false : true;
	}

	public static synchronized void setTaskRepeat( long taskId, int days, boolean fromComplete )
	{
		DBHolder.execSQL(
				" update task set repeat_days = ?, repeat_from_complete = ?,"
				+ " local_change_time = strftime('%s','now') where _id = ? ",
				new String[] { days + "", ( fromComplete ? "1" : "0" ),
						taskId + "" }, DBHolder.TASK );
		addExtrasActionCache( taskId );
	}

	public static synchronized void setTaskRepeat( long taskId, int days )
	{
		DBHolder.execSQL( " update task set repeat_days = ?, local_change_time = strftime('%s','now') where _id = ? ",
				new String[] { days + "", taskId + "" },
				DBHolder.TASK );
		addExtrasActionCache( taskId );
	}

	public static synchronized void setTaskRepeatFromComplete( long taskId, boolean fromComplete )
	{
		DBHolder.execSQL( " update task set repeat_from_complete = ?, local_change_time = strftime('%s','now') where _id = ? ",
				new String[] { fromComplete ? "1" : "0", taskId + "" },
				DBHolder.TASK );
		addExtrasActionCache( taskId );
	}

	public static synchronized void setNotes( long taskId, String notes )
	{
		DBHolder.execSQL( " update task set notes = ?, local_change_time = strftime('%s','now') where _id = ? ",
				new String[] { notes, taskId + "" },
				DBHolder.TASK );
		addExtrasActionCache( taskId );
	}

	/**
	 * Siblings share the list and the parent, with NULL treated as -1, and are sorted by
	 * server_order. Example: siblings 5, 8, 3 in that order give 8 for task 3, and -1 for the
	 * first sibling 5.
	 */
	public static synchronized long getPriorSibling( long taskId )
	{
		// used when exporting
		long priorSiblingId = -1;
		Cursor c = DBHolder.rawQuery( " select p._id from task p, task t "
				+ " where ifnull(p.parent_task_id, -1) = "
				+ " ifnull(t.parent_task_id, -1) "
				+ " and p.list_id = t.list_id "
				+ " and t._id = ? "
				+ " order by p.server_order ",
				new String[] { taskId + "" } );
		while ( c.moveToNext() )
		{
			if ( c.getLong( 0 ) == taskId )
				break;
			priorSiblingId = c.getLong( 0 );
		}
		c.close();
		return priorSiblingId;
	}

	/**
	 * Same sibling set as getPriorSibling; -1 when the task is last or is not found.
	 */
	public static synchronized long getNextSibling( long taskId )
	{
		long nextId = -1;
		Cursor c = DBHolder.rawQuery( " select p._id from task p, task t "
				+ " where ifnull(p.parent_task_id, -1) = "
				+ " ifnull(t.parent_task_id, -1) "
				+ " and p.list_id = t.list_id "
				+ " and t._id = ? "
				+ " order by p.server_order ",
				new String[] { taskId + "" } );
		while ( c.moveToNext() )
		{
			if ( c.getLong( 0 ) == taskId )
			{
				if ( c.moveToNext() )
				{
					nextId = c.getLong( 0 );
				}
				break;
			}
		}
		c.close();
		return nextId;
	}

	/**
	 * Only exact parent matches are returned, so a parent id of -1 matches rows stored with -1 but
	 * not rows whose parent is NULL.
	 */
	public static synchronized ArrayList<Long> getDirectChildren( long taskId )
	{
		ArrayList<Long> ids = new ArrayList<Long>();

		Cursor c = DBHolder.rawQuery( " select t._id from task t "
				+ " where t.parent_task_id = ? "
				+ " order by t.server_order ",
				new String[] { taskId + "" } );
		while ( c.moveToNext() )
		{
			ids.add( c.getLong( 0 ) );
		}
		c.close();

		return ids;
	}

	/**
	 * Walks the whole list in server_order and keeps a task when its parent is already kept.
	 * Example: orders A(1), B(2, child of A), C(3, child of B), D(4) give B and C for A. This
	 * relies on each parent sorting before its descendants.
	 */
	public static synchronized ArrayList<Long> getOrderedDescendants( long taskId )
	{
		ArrayList<Long> ids = new ArrayList<Long>();

		Cursor c = DBHolder.rawQuery( " select t._id, t.parent_task_id "
				+ " from task t "
				+ " where t.list_id =  "
				+ " (select list_id from task where _id = ?) "
				+ " order by t.server_order ",
				new String[] { taskId + "" } );
		while ( c.moveToNext() )
		{
			long currentTaskId = c.getLong( 0 );
			long currentParentId = c.getLong( 1 );
			if ( currentTaskId == taskId || ids.contains( currentParentId ) )
				ids.add( currentTaskId );
		}
		c.close();

		// Removes the task itself, which was only added to seed the walk; the Long cast picks
		// remove(Object) rather than remove(int).
		ids.remove( ( Long ) taskId );

		return ids;
	}

	public static synchronized long getTaskParentId( long taskId )
	{
		Cursor c = DBHolder.rawQuery(
				" select t.parent_task_id from task t where t._id = ? ",
				new String[] { taskId + "" } );
		c.moveToFirst();
		long parentId = -1;
		if ( !c.isAfterLast() )
			parentId = c.getLong( 0 );
		c.close();

		return parentId;
	}

	/**
	 * Makes the task the last child of its prior sibling and keeps its own server_order. A task
	 * with no prior sibling returns false.
	 */
	public static synchronized boolean indent( long taskDbId )
	{ // its new parent will be its prior sibling
		long newParentId = DBLocalUtils.getPriorSibling( taskDbId );
		if ( newParentId == -1 || newParentId == taskDbId )
			return false;

		long newPriorSiblingId = -1;

		// Attach it as the last child of the new parent
		ArrayList<Long> newSiblings = DBLocalUtils
				.getDirectChildren( newParentId );
		if ( !newSiblings.isEmpty() )
		{
			newPriorSiblingId = newSiblings.get( newSiblings.size() - 1 );
		}
		DBLocalUtils.expandTask( newParentId ); // ensures item is visible after indenting
		return moveTask( taskDbId, newParentId, newPriorSiblingId, getTaskServerOrder( taskDbId ) );

		// TODO: What about our descendants?
	}

	/**
	 * Moves the task up one level under its grandparent. The prior sibling handed to moveTask is
	 * the former parent normally, or the task's prior sibling when isDelete. A
	 * top-level task with no grandparent returns false unless isDelete.
	 */
	public static synchronized boolean unindent( long taskDbId, boolean isDelete )
	{ // TODO: remove isDelete
		// Normally the old parent becomes the prior sibling at the new level. A top-level task (or
		// one whose parent cannot be found) falls back to the parent's prior sibling.
		long newPriorSiblingId = -1;
		if ( isDelete )
			newPriorSiblingId = DBLocalUtils.getPriorSibling( taskDbId );
		else
			newPriorSiblingId = DBLocalUtils.getTaskParentId( taskDbId );

		if ( newPriorSiblingId < 0 )
			newPriorSiblingId = DBLocalUtils.getPriorSibling( DBLocalUtils
					.getTaskParentId( taskDbId ) );

		// The parent's parent; for a top-level task this looks up id -1, finds no row, and gives
		// -1, the top level.
		long grandparentId = DBLocalUtils.getTaskParentId( DBLocalUtils
				.getTaskParentId( taskDbId ) );
		if ( !isDelete && newPriorSiblingId < 0 && grandparentId < 0 )
			return false;

		// Descendants and the starting order are captured before the move changes the parent
		// links.
		ArrayList<Long> descendants = getOrderedDescendants( taskDbId );
		float serverOrder = getTaskServerOrder( taskDbId );
		if ( !isDelete )
		{
			// The former parent's subtree still contains this task at this point, so the new order
			// lands after that whole subtree, just past its last task.
			ArrayList<Long> siblingChildren = getOrderedDescendants( getTaskParentId( taskDbId ) );
			if ( !siblingChildren.isEmpty() )
				serverOrder = getServerOrderAfter( siblingChildren.get( siblingChildren.size() - 1 ) );
		}
		boolean moved = moveTask( taskDbId, grandparentId, newPriorSiblingId, serverOrder );

		// Re-chains the descendants right after the moved task, each one midway between the
		// previous task and whatever follows it. Their parent links are left unchanged.
		if ( !isDelete && !descendants.isEmpty() )
		{
			setTaskServerOrder( descendants.get( 0 ), getServerOrderAfter( taskDbId ) );
			for ( int i = 1; i < descendants.size(); i++ )
				setTaskServerOrder( descendants.get( i ), getServerOrderAfter( descendants.get( i - 1 ) ) );
		}

		return moved;
	}

	/**
	 * Returns -1 when the task is missing.
	 */
	public static synchronized float getTaskServerOrder( long taskDbId )
	{
		float order = -1;

		Cursor c = DBHolder.rawQuery(
				" select t.server_order from task t where t._id = ? ",
				new String[] { taskDbId + "" } );
		c.moveToFirst();
		if ( !c.isAfterLast() )
			order = c.getFloat( 0 );
		c.close();

		return order;
	}

	private static synchronized float getListFirstServerOrder( long listDbId )
	{
		float value = 0;

		Cursor c = DBHolder.rawQuery(
				" select min(t.server_order) from task t where t.list_id = ? ",
				new String[] { listDbId + "" } );
		c.moveToFirst();
		if ( !c.isAfterLast() )
			value = c.getFloat( 0 );
		c.close();

		return value;
	}

	public static synchronized float getListLastServerOrder( long listDbId )
	{
		float value = -1;

		Cursor c = DBHolder.rawQuery(
				" select max(t.server_order) from task t where t.list_id = ? ",
				new String[] { listDbId + "" } );
		c.moveToFirst();
		if ( !c.isAfterLast() )
			value = c.getFloat( 0 );
		c.close();

		return value;
	}

	// Midway between this task's server_order and that of the task right after it in the list
	private static synchronized float getServerOrderAfter( long taskDbId )
	{
		float so1 = -1, so2 = -1;
		Cursor c = DBHolder.rawQuery(
				" select t._id, t.server_order "
						+ " from task t "
						+ " where t.list_id = "
						+ " (select list_id from task where _id = ?) "
						+ " order by t.server_order ",
				new String[] { taskDbId + "" } );
		while ( c.moveToNext() )
		{
			if ( c.getLong( 0 ) == taskDbId )
			{
				so1 = c.getFloat( 1 );
				if ( c.moveToNext() )
					so2 = c.getFloat( 1 );
				else
					so2 = so1 + 2;
				break;
			}
		}
		c.close();

		return ( so1 + so2 ) / 2;
	}

	// Midway between this task's server_order and that of the task right before it in the list
	private static synchronized float getServerOrderBefore( long taskDbId )
	{
		float so1 = 0, result = 0;
		boolean first = true;
		Cursor c = DBHolder.rawQuery(
				" select t._id, t.server_order "
				+ " from task t "
				+ " where t.list_id = "
				+ " (select list_id from task where _id = ?) "
				+ " order by t.server_order ",
				new String[] { taskDbId + "" } );
		while ( c.moveToNext() )
		{
			if ( c.getLong( 0 ) == taskDbId )
			{
				if ( first )
				{
					result = c.getFloat( 1 ) - 0.001f;
				}
				else
				{
					result = ( c.getFloat( 1 ) + so1 ) * 0.5f;
				}
				break;
			}
			so1 = c.getFloat( 1 );
			first = false;
		}
		c.close();

		return result;
	}

	/**
	 * With a parent, the order lands just after the parent, so the task becomes its first child.
	 * Otherwise it is 0.001 below the list's lowest order.
	 */
	private static synchronized float getServerOrderForNewTopChild( long listId, long parentTaskId )
	{
		float value = -1;
		if ( parentTaskId >= 0 )
		{ // insert as first child of the parent
			value = getServerOrderAfter( parentTaskId );
		}
		else
		{ // insert at top of tree
			value = getListFirstServerOrder( listId ) - 0.001f;
		}
		return value;
	}

	/**
	 * With a parent id above 0, the order lands after the parent's last descendant, or after the
	 * parent itself when it has none. Otherwise it is the list's highest order plus 1.
	 */
	private static synchronized float getServerOrderForNewBottomChild( long listId, long parentTaskId )
	{
		float value = -1;
		ArrayList<Long> children = null;
		if ( parentTaskId > 0 )
		{ // insert at bottom of parent
			children = getOrderedDescendants( parentTaskId );
			long lastTaskId = -1;
			if ( children != null && !children.isEmpty() )
				lastTaskId = children.get( children.size() - 1 );
			if ( lastTaskId < 0 )
				lastTaskId = parentTaskId;
			value = getServerOrderAfter( lastTaskId );
		}
		else
		{ // insert at bottom of tree
			value = getListLastServerOrder( listId ) + 1;
		}

		return value;
	}

	/**
	 * Neighbours here follow the flat list order by server_order and ignore the hierarchy; -1 at
	 * either end or when the task is not found.
	 */
	public static synchronized long getTaskJustBefore( long taskDbId )
	{
		long justBeforeId = -1;
		Cursor c = DBHolder.rawQuery(
				" select t._id "
						+ " from task t "
						+ " where t.list_id = "
						+ " (select list_id from task where _id = ?) "
						+ " order by t.server_order ",
				new String[] { taskDbId + "" } );
		while ( c.moveToNext() )
		{
			if ( c.getLong( 0 ) == taskDbId )
			{
				break;
			}
			justBeforeId = c.getLong( 0 );
		}
		c.close();

		return justBeforeId;
	}

	public static synchronized long getTaskJustAfter( long taskDbId )
	{
		long justAfterId = -1;
		Cursor c = DBHolder.rawQuery(
				" select t._id "
						+ " from task t "
						+ " where t.list_id = "
						+ " (select list_id from task where _id = ?) "
						+ " order by t.server_order ",
				new String[] { taskDbId + "" } );
		while ( c.moveToNext() )
		{
			if ( c.getLong( 0 ) == taskDbId )
			{
				if ( c.moveToNext() )
				{
					justAfterId = c.getLong( 0 );
				}
				break;
			}
		}
		c.close();

		return justAfterId;
	}

	/**
	 * Sets the parent and order and queues a move item that records the task's list as the source
	 * list. prior_sibling_id is only set when it is 0 or more. Always returns true.
	 */
	private static synchronized boolean moveTask( long taskDbId, long parentTaskId,
			long priorSiblingId, float serverOrder )
	{
		DBHolder.execSQL( " update task set parent_task_id = ?,  server_order = ?, "
				+ " local_change_time = strftime('%s','now') where _id = ? ",
				new String[] { parentTaskId + "", serverOrder + "", taskDbId + "" },
				DBHolder.TASK );

		ActionCacheItem a = new ActionCacheItem(
				ActionCacheItem.ACTION_MOVE_TASK_POS,
				getTaskAccountId( taskDbId ) );
		a.task_id = taskDbId;
		a.source_list = getTaskListId( taskDbId );
		a.dest_parent = parentTaskId;
		if ( priorSiblingId > -1 )
			a.prior_sibling_id = priorSiblingId;
		addActionCache( a );

		return true;
	}

	/**
	 * Moves a task and its subtree above or below a target task, and returns the task's id, which
	 * changes when the move crosses lists.
	 */
	public static synchronized long moveTaskNear( long taskToMoveId, long targetTaskDbId,
			boolean putAbove, boolean inferDestinationFromInstructions, Context context )
	{
		// Moving onto itself, or any negative id, is a no-op that returns the id unchanged.
		if ( taskToMoveId == targetTaskDbId || taskToMoveId < 0 || targetTaskDbId < 0 )
			return taskToMoveId;

		long newParentId = -1, newPriorSiblingId = -1;
		if ( inferDestinationFromInstructions )
		{
			// The implicit target is the task that will end up just before the moved one: the task
			// before the target when putting above, else the target itself.
			long implicitTarget = putAbove ? getTaskJustBefore( targetTaskDbId ) :
					targetTaskDbId;
			if ( implicitTarget == taskToMoveId )
			{ // Nothing will change!
				return taskToMoveId;
			}
			else if ( getTaskParentId( taskToMoveId ) == getTaskParentId( implicitTarget ) &&
					getTaskParentId( targetTaskDbId ) != implicitTarget )
			{ // Keep its current parent and place it after the implicit target
				newParentId = getTaskParentId( taskToMoveId );
				newPriorSiblingId = implicitTarget;
			}
		}

		ArrayList<Long> taskDescendants = getOrderedDescendants( taskToMoveId );
		// Refuses to move a task into its own subtree, which would create a cycle.
		if ( taskDescendants.contains( targetTaskDbId ) )
			return taskToMoveId;

		// Save parent-child relationships to be copied over to the new task IDs when we move from list to list
		HashMap<Long, Long> childToOldParent = new HashMap<Long, Long>();
		for ( int i = 0; i < taskDescendants.size(); i++ )
		{
			long childId = taskDescendants.get( i );
			long parentId = getTaskParentId( childId );
			childToOldParent.put( childId, parentId );
		}

		// If we are lucky we have gotten the parent and prior sibling IDs from the above logic
		if ( newParentId != -1 || newPriorSiblingId != -1 )
		{
			// Parent and prior sibling were already inferred above
		}
		else if ( putAbove )
		{ // Put the new task just before the target task
			newParentId = getTaskParentId( targetTaskDbId );
			newPriorSiblingId = getPriorSibling( targetTaskDbId );
		}
		else
		{ // Put the new task just after the target task
			// Dropping below an expanded target that has children makes the task the target's
			// first child; otherwise it becomes the target's next sibling.
			if ( !getDirectChildren( targetTaskDbId ).isEmpty()
					&& isTaskExpanded( targetTaskDbId ) )
			{
				newParentId = targetTaskDbId;
				newPriorSiblingId = -1;
			}
			else
			{
				newParentId = getTaskParentId( targetTaskDbId );
				newPriorSiblingId = targetTaskDbId;
			}
		}

		// Assume for the moment that it will stay where it is.
		long newTaskId = taskToMoveId;
		// Calculate how we fit between the tasks around us.
		float server_order = putAbove ? getServerOrderBefore( targetTaskDbId )
				: getServerOrderAfter( targetTaskDbId );

		// Move the task that we're changing, possibly to a new list
		long srcListId = getTaskListId( taskToMoveId );
		long destListId = getTaskListId( targetTaskDbId );
		if ( srcListId != destListId )
		{ // moving to a new list
			newTaskId = moveTaskToList( taskToMoveId, destListId, context );
		}
		DBLocalUtils.moveTask( newTaskId, newParentId, newPriorSiblingId, server_order );
		// The new parent is expanded so the moved task stays visible. With parent -1 this updates
		// no row.
		expandTask( newParentId ); // ensures it's actually visible after moving

		// Move any children of the moved task along with it.
		if ( !taskDescendants.isEmpty() )
		{
			// Maintain the ordering of the tasks in the descendant list.
			long prevTaskId = newTaskId;
			// Map the old IDs to the new IDs
			HashMap<Long, Long> old_newIdMap = new HashMap<Long, Long>();
			old_newIdMap.put( taskToMoveId, newTaskId );

			for ( int i = 0; i < taskDescendants.size(); i++ )
			{
				long childId = taskDescendants.get( i );
				long newChildId = childId;

				if ( srcListId != destListId )
				{ // moving to a new list
					// Each copied child goes under the new id of its old parent. If the old parent
					// was not copied in this move, it goes under the moved task's new id.
					long oldParentId = childToOldParent.get( childId );
					long newParentIdForChild = old_newIdMap.containsKey( oldParentId ) ? old_newIdMap
							.get( oldParentId ) : newTaskId;
					newChildId = moveTaskToList( childId, destListId, newParentIdForChild, context );
				}
				else
				{
					// Within one list, each descendant is re-ordered right after the previously
					// placed task, which keeps the subtree contiguous behind the moved task.
					setTaskServerOrder( childId, getServerOrderAfter( prevTaskId ) );
				}
				old_newIdMap.put( childId, newChildId );

				prevTaskId = newChildId;
			}
		}

		return newTaskId;
	}

	public static synchronized long moveTaskToList( long taskDbId, long destListId, Context context )
	{
		return moveTaskToList( taskDbId, destListId, -1, context );
	}

	/**
	 * Copies a task into another list by creating a new row with addTask and replaying name,
	 * notes, date, reminder, repeat and completion through the setters, so each change is also
	 * queued. The original is then deleted, which archives it and unindents its children. Returns
	 * the new id.
	 */
	public static synchronized long moveTaskToList( long taskDbId, long destListId,
			long destParentId, Context context )
	{
		Cursor c = DBQueries.getTaskDetailQuery( taskDbId );
		String taskName = "", taskNotes = "";
		int date = -1, reminder_hour = -1, reminder_minute = -1, repeatDays = -1;
		boolean repeatFromComplete = false, completed = false;
		if ( c.moveToFirst() )
		{
			taskName = c.getString( c.getColumnIndex( "name" ) );
			date = c.getInt( c.getColumnIndex( "task_date" ) );
			reminder_hour = c.getInt( c.getColumnIndex( "reminder_hour" ) );
			reminder_minute = c.getInt( c.getColumnIndex( "reminder_minute" ) );
			repeatDays = c.getInt( c.getColumnIndex( "repeat_days" ) );
			if ( c.getInt( c.getColumnIndex( "repeat_from_complete" ) ) > 0 )
				repeatFromComplete = true;
			else
				repeatFromComplete = false;
			if ( c.getInt( c.getColumnIndex( "completed" ) ) > 0 )
				completed = true;
			else
				completed = false;
			taskNotes = c.getString( c.getColumnIndex( "notes" ) );
		}
		c.close();

		long destTaskId = -1;
		if ( destParentId < 0 )
			destTaskId = DBLocalUtils.addTask( taskName, destListId, -1, false );
		else
			destTaskId = DBLocalUtils.addTask( taskName, destListId, destParentId, false );
		renameTask( destTaskId, taskName );
		setNotes( destTaskId, taskNotes );
		// Only values that are actually set are copied. A due date of 0 or below, an unset
		// reminder or a repeat of 0 or below is left at addTask's defaults.
		if ( date > 0 )
			setTaskDueDate( destTaskId, date );
		if ( reminder_hour >= 0 && reminder_minute >= 0 )
			setTaskReminder( destTaskId, reminder_hour, reminder_minute );
		if ( repeatDays > 0 )
			setTaskRepeat( destTaskId, repeatDays, repeatFromComplete );
		// Completion goes last, so a repeating task is rolled forward with its copied repeat
		// settings already in place.
		if ( completed )
			setTaskCompleted( destTaskId, true, context );
		DBLocalUtils.deleteTask( taskDbId );

		return destTaskId;
	}

	/**
	 * The task with the lowest server_order in the list, or -1 for an empty list.
	 */
	public static synchronized long getTopTask( long listId )
	{
		long id = -1;
		Cursor c = DBHolder
				.rawQuery(
						" select t._id "
						+ " from task t "
						+ " where t.list_id = ? "
						+ " order by t.server_order asc ",
						new String[] { listId + "" } );
		if ( c.moveToFirst() && !c.isAfterLast() )
			id = c.getLong( 0 );
		c.close();

		return id;
	}

	// publicly available
	public static synchronized void clearCompletedTasks( long listId )
	{// Should we set a flag on the completed tasks?
		// Do we need to know which tasks get deleted by this,
		// purely for debugging purposes?
		ArrayList<Long> dbIds = new ArrayList<Long>();

		// The ids are collected first and the cursor is closed before any delete runs, with the
		// highest server_order first.
		Cursor c2 = DBHolder.rawQuery(
				" select t._id from task t "
						+ " where t.list_id = ? "
						+ " and t.completed >= 1 "
						+ " order by t.server_order desc ",
				new String[] { listId + "" } );

		while ( c2.moveToNext() )
		{
			dbIds.add( c2.getLong( 0 ) );
		}
		c2.close();

		for ( Long l : dbIds )
		{
			DBLocalUtils.deleteTask( l, true );
		}

		ActionCacheItem a = new ActionCacheItem(
				ActionCacheItem.ACTION_CLEAR_LIST,
				getListAccountId( listId ) );
		a.list_id = listId;
		addActionCache( a );
	}

	/**
	 * Clears completed tasks in every list, then queues a clear-list item for each entry of
	 * getAllListIds. That includes the leading -1, whose account lookup also gives -1.
	 */
	public static synchronized void clearCompletedTasks()
	{ // publicly available
		ArrayList<Long> dbIds = new ArrayList<Long>();

		Cursor c2 = DBHolder.rawQuery(
				" select t._id from task t "
						+ " where t.completed >= 1 "
						+ " order by t.server_order desc ",
				new String[] {} );

		while ( c2.moveToNext() )
		{
			dbIds.add( c2.getLong( 0 ) );
		}
		c2.close();

		for ( Long l : dbIds )
		{
			DBLocalUtils.deleteTask( l, true );
		}

		ArrayList<Long> ids = getAllListIds();
		for ( Long id : ids )
		{
			ActionCacheItem a = new ActionCacheItem(
					ActionCacheItem.ACTION_CLEAR_LIST,
					getListAccountId( id ) );
			a.list_id = id;
			addActionCache( a );
		}
	}

	public static synchronized void addDebugMessage( String message )
	{
		Time t = new Time();
		t.setToNow();
		// Timestamp in local time, in the format 2024-01-31 09:05:00; getDebugDescription prefixes
		// it to the message.
		String timestamp = t.format( "%Y-%m-%d %H:%M:%S" );
		DBHolder.execSQL(
				" INSERT INTO debugging (date_time, message) values (?, ?) ",
				new String[] { timestamp, message },
				DBHolder.DEBUGGING );
	}

	public static synchronized void clearDebugMessages()
	{
		DBHolder.execSQL( " delete from debugging ", DBHolder.DEBUGGING );
	}

	public static synchronized String getDebugDescription( long id )
	{
		Cursor c = DBHolder.rawQuery(
				" select d.date_time || ' ' || d.message from debugging d "
						+ " where d._id = ? ",
				new String[] { id + "" } );
		c.moveToFirst();
		String desc = "";
		if ( !c.isAfterLast() )
			desc = c.getString( 0 );
		c.close();

		return desc;
	}

	public static synchronized String getAllDebugDescriptions()
	{
		Cursor c = DBHolder.rawQuery(
				" select d.date_time || ' ' || d.message from debugging d "
						+ " order by d._id desc ",
				null );
		String desc = "";
		// Newest messages first. The loop stops once the text reaches 10000 characters, so the
		// last line added can push it past that, and rows that fail to read are skipped.
		while ( c.moveToNext() && desc.length() < 10000 )
		{
			try
			{
				desc += c.getString( 0 ) + "\n";
			}
			catch ( Exception e )
			{
			}
		}
		c.close();

		return desc;
	}

	public static synchronized void toggleTaskExpanded( long taskId )
	{ // publicly available
		// Flips 0 to 1 and 1 to 0. A NULL stays NULL under SQL arithmetic, which
		// fixUnexpectedNulls replaces with 0.
		DBHolder.execSQL(
				" update task set expanded = (expanded + 1) % 2 where _id = ? ",
				new String[] { taskId + "" }, DBHolder.TASK );
	}

	public static synchronized void expandTask( long taskId )
	{ // publicly available
		DBHolder.execSQL( " update task set expanded = 1 where _id = ? ",
				new String[] { taskId + "" },
				DBHolder.TASK );
	}

	public static synchronized void collapseAllTasks( long listId )
	{ // publicly available
		// A negative listId applies to tasks in every list.
		if ( listId < 0 )
			DBHolder.execSQL(
					" update task set expanded = 0 ", DBHolder.TASK );
		else
			DBHolder.execSQL( " update task set expanded = 0 "
					+ " where list_id = ? ",
					new String[] { listId + "" }, DBHolder.TASK );
	}

	public static synchronized void expandAllTasks( long listId )
	{ // publicly available
		if ( listId < 0 )
			DBHolder.execSQL( " update task set expanded = 1 ",
					DBHolder.TASK );
		else
			DBHolder.execSQL( " update task set expanded = 1 "
					+ " where list_id = ? ",
					new String[] { listId + "" }, DBHolder.TASK );
	}

	/**
	 * Queues a field update whose notes carry the task's encoded reminder and repeat settings.
	 * Missing rows fall back to the unset defaults.
	 */
	private static synchronized void addExtrasActionCache( long taskId )
	{
		Cursor c = DBHolder.rawQuery(
				" select t.reminder_hour, t.reminder_minute, "
						+ " t.repeat_days, t.repeat_from_complete, t.notes "
						+ " from task t where t._id = ? ",
				new String[] { taskId + "" } );
		c.moveToFirst();
		int reminder_hour = -1, reminder_minute = -1;
		int repeat_days = -1;
		boolean repeat_from_complete = false;
		String origNote = "";
		if ( !c.isAfterLast() )
			reminder_hour = c.getInt( 0 );
		if ( !c.isAfterLast() )
			reminder_minute = c.getInt( 1 );
		if ( !c.isAfterLast() )
			repeat_days = c.getInt( 2 );
		if ( !c.isAfterLast() )
			repeat_from_complete = c.getInt( 3 ) > 0 ? true : false;
		if ( !c.isAfterLast() )
			origNote = c.getString( 4 );
		c.close();

		String extras = ExtrasUtil.encodeExtras( reminder_hour, reminder_minute,
				repeat_days, repeat_from_complete );
		// When extras are present they go on a new line after the notes; for example, notes "milk"
		// give "milk", then a line break, then the encoded extras. Empty extras leave the notes as
		// they are, and NULL notes count as "".
		String noteWithMarkers = ( origNote == null ? "" : origNote )
				+ ( Util.empty( extras ) ? "" : "\n" + extras );

		ActionCacheItem a = new ActionCacheItem(
				ActionCacheItem.ACTION_UPDATE_TASK_FIELDS,
				getTaskAccountId( taskId ) );
		a.task_id = taskId;
		// When the sync-extras preference is off, only the plain notes are queued.
		a.notes = UserPrefs.getSyncExtras() ? noteWithMarkers : origNote;
		addActionCache( a );
	}

	public static synchronized void extrasPushAll()
	{
		ArrayList<Long> dbIds = new ArrayList<Long>();

		// Selects tasks in undeleted lists that have a full reminder or a positive repeat, and
		// queues an extras update for each.
		Cursor c2 = DBHolder.rawQuery(
				" select t._id from task t, list l "
						+ " where l.deleted = 0 and t.list_id = l._id "
						+ " and ((t.reminder_hour > -1 and t.reminder_minute > -1) "
						+ " or t.repeat_days > 0) ",
				new String[] {} );

		while ( c2.moveToNext() )
		{
			dbIds.add( c2.getLong( 0 ) );
		}
		c2.close();

		for ( Long l : dbIds )
		{
			addExtrasActionCache( l );
		}
	}

	public static synchronized void collapseList( long listId )
	{
		DBHolder.execSQL( " update list set expanded = 0 where _id = ? ",
				new String[] { listId + "" }, DBHolder.LIST );
	}

	public static synchronized void expandList( long listId )
	{
		DBHolder.execSQL( " update list set expanded = 1 where _id = ? ",
				new String[] { listId + "" }, DBHolder.LIST );
	}

	public static synchronized void collapseAllLists()
	{ // publicly available
		DBHolder.execSQL( " update list set expanded = 0 ",
				DBHolder.LIST );
	}

	public static synchronized void expandAllLists()
	{ // publicly available
		DBHolder.execSQL( " update list set expanded = 1 ",
				DBHolder.LIST );
	}

	public static synchronized void assertDueDateSet( long taskDbId )
	{
		int dueDate = getTaskDueDate( taskDbId );
		// Any stored date above 0 is kept; otherwise the task is given today's Julian day, and the
		// change is queued.
		if ( dueDate > 0 )
			return;

		setTaskDueDate( taskDbId, Util.todayJulian() );
	}

	public static synchronized void setAccountLastSyncTime( long accountId, String time )
	{
		DBHolder.execSQL(
				" update account set last_sync_time = ? where _id = ? ",
				new String[] { time + "", accountId + "" },
				DBHolder.ACCOUNT );
	}

	public static synchronized String getAccountLastSyncTime( long accountId )
	{
		String time = "";
		Cursor c = DBHolder.rawQuery(
				" select a.last_sync_time from account a where a._id = ? ",
				new String[] { accountId + "" } );
		c.moveToFirst();
		if ( !c.isAfterLast() )
			time = c.getString( 0 );
		c.close();

		return time;
	}

	public static synchronized void deleteListByServerId( String serverListId )
	{
		if ( Util.empty( serverListId ) )
			return;

		// Soft-deletes every list row with that server id, in any account. Empty ids are skipped.
		DBHolder.execSQL( " update list set deleted = 1 where server_list_id = ? ",
				new String[] { serverListId }, DBHolder.LIST );
	}

	public static synchronized ArrayList<String> getAllListServerIds( long accountId )
	{
		ArrayList<String> ids = new ArrayList<String>();

		Cursor c = DBHolder
				.rawQuery(
						" select l.server_list_id from list l "
						+ " where ifnull(l.deleted, 0) = 0 and l.account_id = ? ",
						new String[] { accountId + "" } );
		while ( c.moveToNext() )
		{
			ids.add( c.getString( 0 ) );
		}
		c.close();
		return ids;
	}

	public static synchronized ArrayList<Long> getListIds( long accountId )
	{
		ArrayList<Long> ids = new ArrayList<Long>();

		Cursor c = DBHolder
				.rawQuery(
						" select l._id from list l "
						+ " where ifnull(l.deleted, 0) = 0 and l.account_id = ? ",
						new String[] { accountId + "" } );
		while ( c.moveToNext() )
		{
			ids.add( c.getLong( 0 ) );
		}
		c.close();
		return ids;
	}

	public static synchronized void deleteInvalidLists( long accountId, ArrayList<String> validListServerIds )
	{
		// Example: local server ids a, b, c with valid ids a, c leave b, and b is soft-deleted.
		// The removal matches by equals on the strings.
		ArrayList<String> invalidServerListIds = DBLocalUtils.getAllListServerIds( accountId );
		invalidServerListIds.removeAll( validListServerIds );

		for ( int i = 0; i < invalidServerListIds.size(); i++ )
		{
			deleteListByServerId( invalidServerListIds.get( i ) );
		}
	}

	public static synchronized boolean serverListIdExists( String serverListId )
	{
		boolean exists = true;

		// Counts across every account and includes deleted lists.
		Cursor c = DBHolder.rawQuery( " select count(*) from list l "
				+ " where l.server_list_id = ? ", new String[] { serverListId } );
		c.moveToFirst();
		int count = 0;
		if ( !c.isAfterLast() )
			count = c.getInt( 0 );
		c.close();
		if ( count <= 0 )
			exists = false;

		return exists;
	}

	public static synchronized boolean serverTaskIdExists( String serverTaskId,
			long listId )
	{
		boolean exists = true;

		Cursor c = DBHolder.rawQuery(
				" select count(*) from task t "
						+ " where t.server_task_id = ? "
						+ " and t.list_id = ? ",
				new String[] { serverTaskId, listId + "" } );
		c.moveToFirst();
		int count = 0;
		if ( !c.isAfterLast() )
			count = c.getInt( 0 );
		c.close();
		if ( count <= 0 )
			exists = false;

		return exists;
	}

	/**
	 * Returns the new list's id at once. Tasks then move on a background thread in server_order,
	 * each recreated under a new id. handler gets REQUERY_LIST_REQUEST after every 5 tasks and once more
	 * at the end, and only then is the old list marked deleted. Each moved task takes the class
	 * lock separately, so other calls can run in between.
	 */
	public static synchronized long moveListToAccount( final long listId, long newAccountId, final Context context,
		final Handler handler )
	{
		final long newListId = addList( getListName( listId ), newAccountId );
		new Thread()
		{
			@Override
			public void run()
			{
				int uiCount = 0;
				// Parents come before their subtasks, so each subtask goes under its parent's new id.
				HashMap<Long, Long> old_newIdMap = new HashMap<Long, Long>();
				Cursor c = DBHolder.rawQuery( " select t._id, t.parent_task_id "
						+ " from task t "
						+ " where t.list_id = ? "
						+ " order by t.server_order asc ",
						new String[] { listId + "" } );
				while ( c.moveToNext() )
				{
					// The parent's new id is looked up from the tasks already moved. A parent that
					// has not been moved yet gives null, and the task goes to the top level.
					Long newParentId = old_newIdMap.get( c.getLong( 1 ) );
					old_newIdMap.put( c.getLong( 0 ), DBLocalUtils.moveTaskToList( c.getLong( 0 ), newListId,
							newParentId == null ? -1 : newParentId, context ) );
	
					// Ask the UI to refresh every few moved tasks
					if ( ++uiCount >= 5 )
					{
						uiCount = 0;
						handler.sendEmptyMessage( DashboardActivity.REQUERY_LIST_REQUEST );
					}
					Thread.yield();
				}
				c.close();
				// A final refresh covers the last partial batch of fewer than 5 tasks.
				handler.sendEmptyMessage( DashboardActivity.REQUERY_LIST_REQUEST );

				// The old list is soft-deleted, and its delete queued, only after every task has
				// been moved.
				deleteList( listId );
			}
		}.start();
		return newListId;
	}

	/**
	 * local_change_time holds Unix seconds, read as an int; -1 when the task is missing.
	 */
	public static synchronized int getTaskLastModified( long taskDbId )
	{
		int lastModified = -1;

		Cursor c = DBHolder.rawQuery(
				" select t.local_change_time from task t where t._id = ? ",
				new String[] { taskDbId + "" } );
		c.moveToFirst();
		if ( !c.isAfterLast() )
			lastModified = c.getInt( 0 );
		c.close();

		return lastModified;
	}

	public static synchronized ArrayList<Long> getEmptyTasks()
	{
		// A task counts as empty when both name and notes are NULL or contain only whitespace
		// after trim.
		Cursor c = DBHolder.rawQuery( " select t._id from task t "
				+ " where (trim(t.name) is null or trim(t.name) = '') "
				+ " and (trim(t.notes) is null or trim(t.notes) = '') ", null );
		ArrayList<Long> dbIds = new ArrayList<Long>();
		while ( c.moveToNext() )
		{
			dbIds.add( c.getLong( 0 ) );
		}
		c.close();
		return dbIds;
	}

	public static synchronized ArrayList<Long> getDuplicateTasks()
	{
		// Gives one id per group of tasks that share list, name and notes: the highest _id in the
		// group. For example, three identical tasks yield one id. Rows with NULL name or notes
		// still group together.
		Cursor c = DBHolder.rawQuery(
				" select max(t._id) from task t "
						+ " group by t.list_id, t.name, t.notes "
						+ " having count(*) > 1 ", null );
		ArrayList<Long> dbIds = new ArrayList<Long>();
		while ( c.moveToNext() )
		{
			dbIds.add( c.getLong( 0 ) );
		}
		c.close();
		return dbIds;
	}
}
