/*
 * Builds the SQL for lists, tasks, reminders, search, export and the debug log, runs it through
 * DBHolder.rawQuery and returns the cursor. Task queries for lists and widgets also pass through
 * matrixify, which copies rows into an in-memory MatrixCursor. On the way it can add indent,
 * heading and count columns and drop subtasks under collapsed parents. The same primary sort order
 * from UserPrefs shapes both the ORDER BY (via taskOrderBy, widgetOrderBy and getOrderByPiece) and
 * which column drives the heading text and colour. matrixify and findPositionOfId close the cursor
 * they are given, so callers must not reuse it afterwards.
 */
package com.galsanor.tasks_trial.db;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.text.format.Time;

import com.galsanor.tasks_trial.UserPrefs;
import com.galsanor.tasks_trial.Util;
import com.galsanor.tasks_trial.adapter2.TaskListAdapter;
import com.galsanor.tasks_trial.widget2.WidgetPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;

public class DBQueries {


	/**
	 * Scans forward from the cursor's current position, comparing column 0 (assumed to hold the
	 * row id) with id. It returns the first matching position, or -1 if no row matches. The cursor
	 * is closed in every case, so it cannot be read after this call.
	 */
	public static int findPositionOfId(Cursor cursorIn, long id) {

		int list_position = -1;
		while (list_position < 0 && cursorIn.moveToNext()) {
			long ct_id = cursorIn.getLong(0);
			if (ct_id == id) {
				list_position = cursorIn.getPosition();
			}
		}

		cursorIn.close();
		return list_position;

	}

	// Copies the cursor into a MatrixCursor, optionally adding indent and
	// heading columns and skipping children of collapsed tasks.
	private static MatrixCursor matrixify(Cursor cursorIn,
			long listIdForSorting, boolean addIndentColumn,
			boolean addHeadingColumns, boolean canBeCollapsed,
			boolean useStatusColumn) {

		// Input columns keep their indices in the output, and extra columns are appended after
		// them. This lets the copy loop below fill values[0..numInputCols) directly.
		ArrayList<String> cols = new ArrayList<String>(Arrays.asList(cursorIn
				.getColumnNames()));

		// Indentation is only computed in custom order, where parents are expected to come before
		// their children.
		boolean customOrder = UserPrefs
				.getSortOrderA(listIdForSorting) == UserPrefs.SORT_CUSTOM_ORDER;

		int indentColIndex = -1;
		HashMap<Long, Integer> indentedTaskSet = null;
		int indentColParentIndex = -1;
		if (addIndentColumn) {
			cols.add("indent");
			indentColIndex = cols.size() - 1;

			indentedTaskSet = new HashMap<Long, Integer>();

			// For each row, indentedTaskSet records the indent it was given, keyed by task id, so
			// a later child can look up its parent's depth.
			indentColParentIndex = cursorIn.getColumnIndex("parent_task_id");
		}

		int headingColIndex = -1;
		int headingColorColIndex = -1;
		int headingCountColIndex = -1;
		int headingCountValue = 0;
		String prevHeadingValue = "";
		int headingValueColIndex = -1;
		// The heading source column is picked from the primary sort order. Create-date sorts get
		// -1, which means no heading rows are ever inserted for them.
		int headingSortOrder = UserPrefs
				.getSortOrderA(listIdForSorting);

		if (addHeadingColumns) {
			cols.add("heading");
			headingColIndex = cols.size() - 1;
			cols.add("heading_color");
			headingColorColIndex = cols.size() - 1;
			cols.add("heading_count");
			headingCountColIndex = cols.size() - 1;

			switch (headingSortOrder) {
			case UserPrefs.SORT_DUE_DATE_ASC:
			case UserPrefs.SORT_DUE_DATE_DESC:
				headingValueColIndex = cursorIn.getColumnIndex("task_date");
				break;
			case UserPrefs.SORT_COMPLETED:
				headingValueColIndex = cursorIn.getColumnIndex("completed");
				break;
			case UserPrefs.SORT_LAST_MODIFIED:
				headingValueColIndex = cursorIn.getColumnIndex("local_change_time");
				break;
			case UserPrefs.SORT_ALPHA_ASC:
			case UserPrefs.SORT_ALPHA_DESC:
				headingValueColIndex = cursorIn.getColumnIndex("name");
				break;
			case UserPrefs.SORT_CREATE_DATE_ASC:
			case UserPrefs.SORT_CREATE_DATE_DESC:
				headingValueColIndex = -1;
				break;
			default:
				headingValueColIndex = cursorIn.getColumnIndex("list_name");
				break;
			}
		}

		HashSet<Long> collapsedSet = null;
		int collapsedParentIndex = -1;
		int collapsedExpandedIndex = -1;
		// collapsedSet holds ids whose descendants must be hidden. Both parent_task_id and
		// expanded must be present in the input when this flag is set.
		if (canBeCollapsed) {
			collapsedSet = new HashSet<Long>();
			collapsedParentIndex = cursorIn.getColumnIndex("parent_task_id");
			collapsedExpandedIndex = cursorIn.getColumnIndex("expanded");
		}

		final String[] colNames = cols.toArray(new String[] {});

		MatrixCursor matrixCursor = new MatrixCursor(colNames);

		int numInputCols = cursorIn.getColumnCount();
		int numOutputCols = colNames.length;

		while (cursorIn.moveToNext()) {
			Long taskId = cursorIn.getLong(0);

			boolean addRow = true;

			if (canBeCollapsed) {
				// Rows with a null parent or a null expanded value skip this check entirely: they
				// are never hidden and never registered.
				if (!cursorIn.isNull(collapsedParentIndex)
						&& !cursorIn.isNull(collapsedExpandedIndex)) {

					long parentId = cursorIn.getLong(collapsedParentIndex);
					boolean expand = cursorIn.getInt(collapsedExpandedIndex) >= 1;

					// A row whose parent is hidden is dropped and registered in turn, so
					// grandchildren are hidden too. Example: A (expanded 0), then B (child of A),
					// then C (child of B). A is shown and registered, while B and C are both
					// skipped.
					if (collapsedSet.contains(parentId)) {
						addRow = false;
						collapsedSet.add(taskId);
					} else if (!expand) {
						collapsedSet.add(taskId);
					}
				}
			}

			if (!addRow) {
				continue;
			}

			Object[] values = new Object[numOutputCols];
			for (int i = 0; i < numInputCols; i++) {
				if (cursorIn.isNull(i)) {
					values[i] = null;
				} else {
					// Every non-null value is copied as a string, so the output cursor holds text
					// even for numeric columns.
					values[i] = cursorIn.getString(i);
				}
			}

			if (addIndentColumn) {
				if (customOrder && !cursorIn.isNull(indentColParentIndex)) {
					long parentId = cursorIn.getLong(indentColParentIndex);

					// A negative parent id marks a top-level task. A parent not seen earlier
					// yields -1 + 1 = 0. Example: A (parent -1) gets 0, B (parent A) gets 1, C
					// (parent B) gets 2.
					if (parentId < 0) {
						values[indentColIndex] = 0;
						indentedTaskSet.put(taskId, 0);
					} else {
						int parentIndent = -1;
						if (indentedTaskSet.containsKey(parentId)) {
							parentIndent = indentedTaskSet.get(parentId);
						}
						values[indentColIndex] = (parentIndent + 1);
						indentedTaskSet.put(taskId, parentIndent + 1);
					}
				} else {
					values[indentColIndex] = 0;
					indentedTaskSet.put(taskId, 0);
				}
			}

			if (addHeadingColumns) {
				values[headingColIndex] = "";
				values[headingColorColIndex] = "";

				if (headingValueColIndex >= 0
						&& !cursorIn.isNull(headingValueColIndex)) {

					String colValue = cursorIn.getString(headingValueColIndex);
					final String rowHeadingValue = toHeadingValue(colValue,
							headingSortOrder);
					final int rowHeadingColor = toHeadingColor(colValue,
                            headingSortOrder);

					// A heading is emitted as an extra row that copies the current task's values,
					// so it carries the same _id as the task below it. Its heading_count stays
					// null, because the count is set only on the task row afterwards.
					Object[] rowHeadingValues = Util.copyArray(values);

					// An empty heading value never opens a new group; such rows fall under the
					// previous heading. Comparison ignores case, so "a" and "A" share one heading.
					if (!Util.empty(rowHeadingValue) && !Util.equalNoCase(rowHeadingValue, prevHeadingValue)) {

						rowHeadingValues[headingColIndex] = rowHeadingValue;
						rowHeadingValues[headingColorColIndex] = rowHeadingColor;
						matrixCursor.addRow(rowHeadingValues);

						prevHeadingValue = rowHeadingValue;
						// The count restarts at each new heading, so the first task under a
						// heading gets 0. Example: today, today, tomorrow gives Today, 0, 1,
						// Tomorrow, 0.
						headingCountValue = 0;
					}

				}

				values[headingCountColIndex] = headingCountValue + "";
				headingCountValue++;
			}

			matrixCursor.addRow(values);
		}
		cursorIn.close();

		return matrixCursor;
	}

	/**
	 * Maps a raw column value to heading text for the given sort order. An empty result means that
	 * row opens no heading.
	 */
	private static String toHeadingValue(String input, int headingSortOrder) {

		switch (headingSortOrder) {
		case UserPrefs.SORT_DUE_DATE_ASC:
		case UserPrefs.SORT_DUE_DATE_DESC:

			// task_date holds a day number compared against Util.todayJulian(). Empty or 0 means
			// undated, which gets no heading.
			if (Util.empty(input) || "0".equalsIgnoreCase(input)) {
				return "";
			}

			int inDate = Integer.valueOf(input);
			int todayDate = Util.todayJulian();

			int daysDiff = inDate - todayDate;

			if (!UserPrefs.getHeadingsSmart()) {
				return Util
						.formatDate(inDate, true, true, true);
			}

			// With smart headings, days 2 to 6 ahead return "" and so stay under the Tomorrow
			// group.
			if (daysDiff < 0) {
				return "Overdue";
			} else if (daysDiff == 0) {
				return "Today";
			} else if (daysDiff == 1) {
				return "Tomorrow";
			} else if (daysDiff < 35) {

				if (daysDiff < 7) {
					return "";
				}

				// daysDiff / 7 is integer division already, e.g. 20 / 7 = 2.
				int weeks = (int) Math.floor(daysDiff / 7);

				return weeks + "" + (daysDiff >= 14 ? "" : "");

			} else {

				// Dates before the start of the same month next year are formatted with different
				// flags from later dates.
				if (inDate < Util.getNextYearSameMonthStart()) {
					return Util.formatDate(inDate, true, false, false, new char[] {});
				} else {
					return Util.formatDate(inDate, true, true, false, new char[] {});
				}

			}

		case UserPrefs.SORT_LAST_MODIFIED:

			if (Util.empty(input) || "0".equalsIgnoreCase(input)) {
				return "";
			}

			// local_change_time is parsed as a double and truncated, so fractional seconds are
			// accepted. It is multiplied by 1000 because Time.set takes milliseconds.
			long lmSeconds = Double.valueOf(input).longValue();

			Time lmDate = new Time();
			lmDate.set(lmSeconds * 1000);

			// The default zone's offset in seconds is passed so that the day number reflects local
			// midnight rather than UTC.
			int lmDateJulian = Time.getJulianDay(lmDate.toMillis(false),
			                                       (TimeZone.getDefault()
			                                                .getOffset(lmDate.toMillis(false))) / 1000);
			int todayJulian = Util.todayJulian();

			// daysBetweenLM counts backwards from today: 0 gives Today, 1 gives Yesterday, and 2
			// to 6 give "" (no new heading).
			int daysBetweenLM = todayJulian - lmDateJulian;

			if (!UserPrefs.getHeadingsSmart()) {

				return Util
						.formatDate(lmDate, true, true, true);

			}

			if (daysBetweenLM == 0) {
				return "Today";
			} else if (daysBetweenLM == 1) {
				return "Yesterday";
			} else if (daysBetweenLM < 7) {
				return "";
			} else if (daysBetweenLM < 30) {
				return "Last Month";
			} else {
				// Beyond 29 days, months are whole 30-day blocks by integer division, e.g. 75 days
				// gives 2.
				int month = (int) Math.floor(daysBetweenLM / 30);

				return new StringBuilder().append(month).append(" Month")
						.append(month > 1 ? "" : "").append("").toString();
			}

		case UserPrefs.SORT_COMPLETED:

			// Any positive completed value counts as done; empty input counts as 0.
			int completed = Util.empty(input) ? 0 : Integer.parseInt(input);

			return completed > 0 ? "Completed" : "Not Completed";

		case UserPrefs.SORT_ALPHA_ASC:
		case UserPrefs.SORT_ALPHA_DESC:
			// Letter headings appear only when smart headings are off; with them on, the empty
			// result suppresses all alpha headings.
			return (!UserPrefs.getHeadingsSmart()) ? (Util
					.empty(input) ? "" : input.substring(0, 1))
					: "";

		case UserPrefs.SORT_CREATE_DATE_ASC:
		case UserPrefs.SORT_CREATE_DATE_DESC:
			return "";

		default:
			// Custom and other orders use the list_name column value as the heading unchanged.
			return input;

		}
	}

	/**
	 * Only due-date sorts get a colour: light gray for undated, red for past, green for today and
	 * yellow for future. Every other order returns 0, which as an Android colour int is fully
	 * transparent.
	 */
	private static int toHeadingColor(String input, int headingSortOrder) {

		switch (headingSortOrder) {
		case UserPrefs.SORT_DUE_DATE_ASC:
		case UserPrefs.SORT_DUE_DATE_DESC:

			if (Util.empty(input) || "0".equalsIgnoreCase(input)) {
				return Color.LTGRAY;
			}

			int inDate = Integer.valueOf(input);
			int todayDate = Util.todayJulian();

			if (inDate < todayDate) {
				return Color.RED;
			}

			if (inDate == todayDate) {
				return Color.GREEN;

			}

			return Color.YELLOW;

		default:
			return 0;

		}
	}

	public static Cursor getAccountsQuery() {

		String queryString = " select a._id, lower(a.email) email from account a order by a._id ";

		Cursor returnCursor = DBHolder.rawQuery(queryString, null);

		return returnCursor;
	}

	public static Cursor getAllListsQuery() {

		String queryString = " select l._id, l.name, a._id account_id, lower(a.email) email,  l.name || ' - ' || lower(a.email) name_email  from list l, account a "
				+ " where l.account_id = ifnull(a._id, l.account_id)  and l.deleted = 0 "
				+ " order by name collate nocase, email collate nocase, l._id ";

		Cursor returnCursor = DBHolder.rawQuery(queryString, null);

		return returnCursor;
	}

	public static Cursor getListSelectQuery() {

		// When enabled, a synthetic All Lists row with _id -1 and is_first 1 is prepended. The
		// order by is_first desc keeps it on top.
		String queryString = (UserPrefs.getShowAllLists() ? " select -1 _id, 'All Lists' name, -1 account_id, '' email,  'All Lists' name_email, 1 is_first  union all "
				: "")
				+ " select l._id, l.name, a._id account_id, lower(a.email) email, "
				+ " l.name || ' - ' || lower(a.email) name_email, 0 is_first "
				+ " from list l, account a "
				+ " where l.account_id = ifnull(a._id, l.account_id) "
				+ " and l.deleted = 0 "
				+ (UserPrefs.getShowOfflineLists() ? ""
						: " and ifnull(lower(a.email), 'null') != 'offline tasks' ")
				+ " order by is_first desc, name collate nocase, email collate nocase, l._id ";

		long listId = -1;
		boolean addIndentColumn = false;
		boolean addHeadingColumns = false;
		boolean canBeCollapsed = false;
		boolean useStatusColumn = false;
		// All flags are off, so matrixify only copies the rows into a MatrixCursor as strings and
		// closes the raw cursor.
		Cursor returnCursor = matrixify(
				DBHolder.rawQuery(queryString, null), listId,
				addIndentColumn, addHeadingColumns, canBeCollapsed,
				useStatusColumn);

		return returnCursor;
	}

	public static Cursor getCollapsibleListDetailQuery() {

		// task_summary reads completed/total for each list, e.g. 3 done of 10 gives "3/10"; it is
		// "0/0" for an empty list.
		String queryString = " select l._id, l.name, l.expanded, a._id account_id, lower(a.email) email,  (select ifnull(sum(t.completed), '0') || '/' || ifnull(count(*), '0') "
				+ " from task t "
				+ " where t.list_id = l._id) task_summary "
				+ " from list l, account a "
				+ " where l.account_id = ifnull(a._id, l.account_id) "
				+ " and l.deleted = 0 "
				+ (UserPrefs.getShowOfflineLists() ? ""
						: " and ifnull(lower(a.email), 'null') != 'offline tasks' ")
				+ " order by l.name collate nocase, lower(a.email) collate nocase, l._id ";

		Cursor returnCursor = DBHolder.rawQuery(queryString, null);

		return returnCursor;
	}

	public static Cursor getAllListsForWidgetQuery(WidgetPrefs prefs) {
		String queryString = (UserPrefs.getShowAllLists() ? " select -1 _id, 'All Lists' name, 1 is_first  union all "
				: "")
				+ " select l._id, l.name, 0 is_first "
				+ " from list l, account a "
				+ " where l.account_id = ifnull(a._id, l.account_id) "
				+ " and l.deleted = 0 "
				+ (UserPrefs.getShowOfflineLists() ? ""
						: " and ifnull(lower(a.email), 'null') != 'offline tasks' ")
				+ (prefs.getShowHideLists() == WidgetPrefs.LISTS_MATCH_APP ? " and ifnull(l.expanded, 1) = 1 "
						: "")
				+ " order by is_first desc, l.name collate nocase, l._id ";

		Cursor returnCursor = DBHolder.rawQuery(queryString, null);

		return returnCursor;
	}

	public static Cursor getDeletedListsQuery() {

		String queryString = " select l._id, l.name, a._id account_id, lower(a.email) email,  l.name || ' - ' || lower(a.email) name_email  from list l, account a "
				+ " where l.account_id = ifnull(a._id, l.account_id)  and l.deleted = 1 "
				+ " order by name collate nocase, email collate nocase, l._id ";

		Cursor returnCursor = DBHolder.rawQuery(queryString, null);

		return returnCursor;
	}

	public static Cursor getListDetailQuery(long listId) {

		String queryString = " select l._id, l.name, l.server_list_id  from list l  where l._id = ? ";

		String[] selectionArgs = new String[] { String.valueOf(listId) };

		Cursor returnCursor = DBHolder.rawQuery(queryString, selectionArgs);

		return returnCursor;
	}

	private static String taskWhere(boolean filteredList) {

		// The always-true first clause lets every optional condition start with " and ".
		// Hide-distant keeps undated tasks and those at most N days ahead. Example: today J and 14
		// days, so J+20 gives 20 <= 14, which fails and excludes the task; overdue dates give a
		// negative difference and are kept.
		return " where t._id is not null "
				+ (filteredList && UserPrefs.getHideDistant() ? " and ("
						+ " ifnull(t.task_date, 0) <= 0 "
						+ " or (t.task_date - "
						+ Util.todayJulian() + ")"
						+ " <= " + UserPrefs.getDistantDays()
						+ " ) "
						: "");

	}

	/**
	 * Returns one ORDER BY fragment. isSecond adds tie-breaking columns when the fragment is the
	 * secondary key.
	 */
	private static String getOrderByPiece(int colSortOrder, boolean isSecond) {

		switch (colSortOrder) {
		case UserPrefs.SORT_DUE_DATE_ASC:
			// The first key separates undated (0) from dated (1). With undated-first it sorts
			// ascending; otherwise desc puts dated tasks first.
			return " (case when t.task_date is null or t.task_date <= 0 then 0 else 1 end) "
					+ (UserPrefs.getUndatedFirst() ? "" : " desc ")
					+ ", "
					+ " t.task_date asc "
					+ (isSecond ? ""
							: "")
					+ "";

		case UserPrefs.SORT_DUE_DATE_DESC:
			return " (case when t.task_date is null or t.task_date <= 0 then 0 else 1 end) "
					+ (UserPrefs.getUndatedFirst() ? "" : " desc ")
					+ ", "
					+ " t.task_date desc "
					+ (isSecond ? ", "
							+ "ifnull(t.reminder_hour, -1) desc, "
							+ " ifnull(t.reminder_minute, -1) desc, "
							+ " t.list_id desc, "
							+ " t._id desc "
							: "")
					+ "";

		case UserPrefs.SORT_LAST_MODIFIED:
			// Converts epoch seconds to a day number: 86400 seconds per day plus the epoch's
			// Julian day offset. This groups edits by calendar day, matching the headings.
			return " cast(((t.local_change_time / 86400) + 2440587) as integer) desc "
					+ (isSecond ? ", "
							+ "t.local_change_time desc, "
							+ "t.list_id desc, "
							+ " t._id desc "
							: "") + "";

		case UserPrefs.SORT_ALPHA_ASC:
			return " substr(t.name,1,1) collate nocase asc "
					+ (isSecond ? ", "
							+ "t.name collate nocase asc, "
							+ "t.list_id asc, "
							+ " t._id asc "
							: "") + "";

		case UserPrefs.SORT_ALPHA_DESC:
			return " substr(t.name,1,1) collate nocase desc "
					+ (isSecond ? ", "
							+ "t.name collate nocase desc, "
							+ "t.list_id desc, "
							+ " t._id desc "
							: "") + "";

		case UserPrefs.SORT_CREATE_DATE_ASC:
			return " t._id asc ";

		case UserPrefs.SORT_COMPLETED:
			// As the secondary key, completed status is followed by the ascending due-date
			// ordering with its own secondary tie-breakers.
			return " t.completed " + (isSecond ? ", " + getOrderByPiece
			                                                (UserPrefs.SORT_DUE_DATE_ASC, true) : "");

		case UserPrefs.SORT_CREATE_DATE_DESC:
			return " t._id desc ";
		default:
			// Custom order sorts by list name, then list id, then server_order. This needs a
			// list_name column in the select, which every caller here provides.
			return " list_name collate nocase asc, "
					+ "t.list_id asc, "
					+ " t.server_order asc "
					+ (isSecond ? ""
							: "") + "";

		}
	}

	private static String taskOrderBy(long listId) {
		return taskOrderBy(listId, false);
	}

	/**
	 * The order is built as primary fragment, a comma, then secondary fragment. forceEntryOrder
	 * replaces both with custom order, as used when moving a task.
	 */
	private static String taskOrderBy(long listIdIn, boolean forceEntryOrder) {

		String queryString = " order by ";

		int sortOrderA = UserPrefs
				.getSortOrderA(listIdIn);
		int sortOrderB = UserPrefs
				.getSortOrderB(listIdIn);

		if (forceEntryOrder) {
			sortOrderA = UserPrefs.SORT_CUSTOM_ORDER;
			sortOrderB = UserPrefs.SORT_CUSTOM_ORDER;
		}

		queryString += getOrderByPiece(sortOrderA, false);

		queryString += " , ";

		queryString += getOrderByPiece(sortOrderB, true);

		return queryString;
	}

	private static String widgetOrderBy(WidgetPrefs prefs) {

		String queryString = " order by ";

		int sortOrderA = prefs.getSortOrderA();
		int sortOrderB = prefs.getSortOrderB();

		// SORT_FROM_GTO means "use the list's own sort order"
		if (sortOrderA == WidgetPrefs.SORT_FROM_GTO || sortOrderB == WidgetPrefs.SORT_FROM_GTO) {
			// Widget sorting falls back to the app's saved order for the widget's list when either
			// widget sort is SORT_FROM_GTO.
			return taskOrderBy(prefs.getListId());
		}

		queryString += getOrderByPiece(sortOrderA, false);

		queryString += " , ";

		queryString += getOrderByPiece(sortOrderB, true);

		return queryString;
	}

	public static Cursor getAllTasksQuery(int listMode, boolean canBeCollapsed) {

		boolean addIndentColumn = true;
		boolean addHeadingColumns = true;

		// Move-task mode turns off hide-distant and hide-done filters and forces entry order, so
		// every task is a possible target.
		String queryString = " select t._id,  t.name,  t.completed, t.parent_task_id,  t.task_date,  t.notes,  "
				+ "(case when t.task_date is null or t.task_date <= 0 then 0 else 1 end) has_task_date,  "
				+ "ifnull(t.reminder_hour, -1) reminder_hour, ifnull(t.reminder_minute, -1) reminder_minute,  "
				+ "t.repeat_days, CAST(t.local_change_time AS INTEGER) local_change_time,  "
				+ "l.name list_name,  "
				+ "(select count(*) from task c where c.parent_task_id = t._id ) child_count,  "
				+ "t.expanded  from task t, list l "
				+ taskWhere(listMode != TaskListAdapter.LISTMODE_MOVE_TASK)
				+ " and l._id = t.list_id "
				+ " and l.deleted = 0 "
				+ (UserPrefs.getShowOfflineLists() ? ""
						: " and l.account_id != "
								+ DBLocalUtils
										.getAccountId("Offline Tasks"))
				+ (UserPrefs.getHideDoneTask()
						&& listMode != TaskListAdapter.LISTMODE_MOVE_TASK ? " and t.completed = 0 "
						: "") + taskOrderBy(-1, listMode == TaskListAdapter.LISTMODE_MOVE_TASK);

		boolean useStatusColumn = false;
		// -1 selects the global sort preferences, which matrixify also uses to decide indentation
		// and the heading source.
		Cursor returnCursor = matrixify(DBHolder.rawQuery(queryString, null), -1,
				addIndentColumn, addHeadingColumns, canBeCollapsed,
				useStatusColumn);

		return returnCursor;
	}

	public static Cursor getTasksByListIdQuery(long listIdIn, int listMode,
			boolean canBeCollapsed, boolean resetSort) {

		// resetSort ignores the list's own sort settings and uses the global ones (-1).
		long listIdSort = resetSort ? -1 : listIdIn;

		boolean addIndentColumn = true;
		// Headings are added only for non-custom orders; custom order shows the plain indented
		// hierarchy.
		boolean addHeadingColumns = (UserPrefs.getSortOrderA(listIdSort) != UserPrefs.SORT_CUSTOM_ORDER);

		String queryString = " select t._id,  t.name,  t.completed,  t.parent_task_id,  t.task_date,  t.notes,  "
				+ "t.list_id,  ifnull(t.reminder_hour, -1) reminder_hour, ifnull(t.reminder_minute, -1) reminder_minute,  "
				+ "t.repeat_days, CAST(t.local_change_time AS INTEGER) local_change_time,  "
				+ "(select l.name from list l where l._id = t.list_id) list_name,  "
				+ "(select count(*) from task c where c.parent_task_id = t._id) child_count,  "
				+ "t.expanded  from task t "
				+ taskWhere(listMode != TaskListAdapter.LISTMODE_MOVE_TASK)
				+ " and t.list_id = ? "
				+ (UserPrefs.getHideDoneTask()
						&& listMode != TaskListAdapter.LISTMODE_MOVE_TASK ? " and t.completed = 0 "
						: "") + taskOrderBy(listIdSort, listMode == TaskListAdapter.LISTMODE_MOVE_TASK);

		// The list id is bound to the ? placeholder rather than concatenated into the SQL.
		String[] selectionArgs = new String[] { String.valueOf(listIdIn) };

		boolean useStatusColumn = false;
		Cursor returnCursor = matrixify(DBHolder.rawQuery(queryString,
				selectionArgs), listIdSort, addIndentColumn,
				addHeadingColumns, canBeCollapsed, useStatusColumn);

		return returnCursor;
	}

	public static Cursor getTasksForCalendarPushQuery() {

		long listId = -1;
		boolean addIndentColumn = false;
		boolean addHeadingColumns = false;
		boolean canBeCollapsed = false;
		boolean useStatusColumn = false;

		// Hide-distant is not applied, so calendar push sees all dates.
		String queryString = " select t._id, t.name, t.completed, t.parent_task_id,  t.task_date, "
				+ "ifnull(t.reminder_hour, -1) reminder_hour, ifnull(t.reminder_minute, -1) reminder_minute,  "
				+ "t.notes,  "
				+ "(case when t.task_date is null or t.task_date <= 0 then 0 else 1 end) has_task_date,  "
				+ "t.repeat_days, l.name list_name  from task t, list l "
				+ taskWhere(false)
				+ " and l._id = t.list_id "
				+ " and l.deleted = 0 "
				+ (UserPrefs.getPushDoneTasks() ? "" : " and t.completed = 0 ")
				+ (UserPrefs.getPushPastTasks() ? " and t.task_date > 0 "
						: " and t.task_date >= " + Util.todayJulian());
		Cursor returnCursor = matrixify(DBHolder.rawQuery(queryString, null),
				listId, addIndentColumn, addHeadingColumns, canBeCollapsed,
				useStatusColumn);

		return returnCursor;
	}


	
	public static Cursor getAllTasksForWidgetQuery(WidgetPrefs prefs) {
		long listId = -1;
		boolean addIndentColumn = true;
		boolean addHeadingColumns = false; 
		// Subtasks under collapsed parents are hidden in the widget only when it is set to match
		// the app.
		boolean canBeCollapsed = (prefs.getSubtaskDisplay() == WidgetPrefs.SUBTASK_MATCH_APP);
		boolean useStatusColumn = false;

		String queryString = " select t._id, t.name, t.completed, t.parent_task_id,  t.task_date,  t.notes,  "
				+ "(case when t.task_date is null or t.task_date <= 0 then 0 else 1 end) has_task_date,  "
				+ "ifnull(t.reminder_hour, -1) reminder_hour, ifnull(t.reminder_minute, -1) reminder_minute,  "
				+ "t.repeat_days, l.name list_name, t.expanded  from task t, list l "
				+ taskWhere(true)
				+ " and l._id = t.list_id  and l.deleted = 0 "
				+ (UserPrefs.getShowOfflineLists() ? ""
						: " and l.account_id != "
								+ DBLocalUtils
										.getAccountId("Offline Tasks"))
				+ (prefs.getShowCompleted() ? "" : " and t.completed = 0 ")
				+ (prefs.getShowHideLists() == WidgetPrefs.LISTS_MATCH_APP ? " and ifnull(l.expanded, 1) = 1 "
						: "")
				+ widgetOrderBy(prefs);
		Cursor returnCursor = matrixify(DBHolder.rawQuery(queryString, null),
				listId, addIndentColumn, addHeadingColumns, canBeCollapsed,
				useStatusColumn);

		return returnCursor;
	}

	public static Cursor getTasksForWidgetQuery(long listIdIn, WidgetPrefs prefs) {
		boolean addIndentColumn = true;
		boolean addHeadingColumns = false;
		boolean canBeCollapsed = (prefs.getSubtaskDisplay() == WidgetPrefs.SUBTASK_MATCH_APP);
		boolean useStatusColumn = false;

		String queryString = " select t._id, t.name, t.completed, t.parent_task_id,  t.task_date,  t.notes,  "
				+ "(case when t.task_date is null or t.task_date <= 0 then 0 else 1 end) has_task_date,  "
				+ "ifnull(t.reminder_hour, -1) reminder_hour, ifnull(t.reminder_minute, -1) reminder_minute,  "
				+ "t.repeat_days, l.name list_name, t.expanded  from task t, list l "
				+ taskWhere(true)
				+ " and l._id = t.list_id  and l.deleted = 0 "
				+ (prefs.getShowCompleted() ? "" : " and t.completed = 0 ")
				+ " and t.list_id = ? " + widgetOrderBy(prefs);

		String[] selectionArgs = new String[] { String.valueOf(listIdIn) };

		// listIdIn is passed so the list's own sort decides whether matrixify indents, while the
		// ORDER BY comes from the widget prefs.
		Cursor returnCursor = matrixify(DBHolder.rawQuery(queryString,
				selectionArgs), listIdIn, addIndentColumn, addHeadingColumns,
				canBeCollapsed, useStatusColumn);

		return returnCursor;
	}

	public static Cursor getTasksForCSVExportQuery() {

		// Text fields are wrapped in double quotes with inner quotes doubled, following CSV
		// quoting. SQLite's date() reads a numeric task_date as a Julian day; undated rows give
		// ''.
		String queryString = " select t._id, '\"'||replace(l.name,'\"','\"\"')||'\"' list_name, '\"'||replace(t.name,'\"','\"\"')||'\"' task_name, "
				+ " '\"'||replace(t.notes,'\"','\"\"')||'\"' notes, t.completed, "
				+ " case when t.task_date <= 0 then '' else date(t.task_date) end due_date, "
				+ " t.reminder_hour, t.reminder_minute, t.repeat_days, "
				+ " t.repeat_from_complete "
				+ " from task t, list l "
				+ " where l._id = t.list_id and l.deleted = 0 "
				+ " order by l.name collate nocase asc, t.server_order ";

		Cursor returnCursor = DBHolder.rawQuery(queryString, null);

		return returnCursor;
	}

	public static Cursor getSearchTasksQuery(String search) {

		// Column aliases follow Android's search suggestion names, so the cursor can feed a
		// suggestions provider directly.
		String queryString = " select t._id, t.name suggest_text_1, t.notes suggest_text_2, "
				+ " t._id suggest_intent_data_id "
				+ " from task t " +
				taskWhere(false) +
				" and lower(ifnull(t.name,'')||' '||ifnull(t.notes,'')) like lower('%'||?||'%') escape '\\' "
				+ " order by t.name collate nocase asc, t.list_id asc, t.server_order asc ";

		String[] selectionArgs = new String[] { search };

		Cursor returnCursor = DBHolder.rawQuery(queryString, selectionArgs);

		return returnCursor;
	}

	public static Cursor getTaskDetailQuery(long taskId) {

		// deleted is the constant 0 because every row here comes from the live task table.
		String queryString = " select t._id, t.name, t.completed, t.parent_task_id, "
				+ " t.task_date, "
				+ " t.notes, "
				+ " t.list_id, "
				+ " ifnull(t.reminder_hour, -1) reminder_hour, "
				+ " ifnull(t.reminder_minute, -1) reminder_minute, "
				+ " t.repeat_days, "
				+ " t.repeat_from_complete, "
				+ " ifnull(t.completed_date, 0) completed_date, "
				+ " 0 deleted, "
				+ " t.server_task_id, "
				+ " t.local_change_time "
				+ " from task t "
				+ " where t._id = ? ";

		String[] selectionArgs = new String[] { String.valueOf(taskId) };

		Cursor returnCursor = DBHolder.rawQuery(queryString, selectionArgs);

		return returnCursor;
	}

	public static Cursor getDeletedTaskDetailQuery(long dbTaskId) {

		// Deleted tasks are looked up by task_db_id, the id the task had in the task table, not by
		// the deleted_task row id.
		String queryString = " select dt.task_db_id, dt.name, dt.completed,  "
				+ "dt.task_date,  "
				+ "dt.notes,  "
				+ "dt.list_id,  "
				+ "ifnull(dt.reminder_hour, -1) reminder_hour,  "
				+ "ifnull(dt.reminder_minute, -1) reminder_minute,  "
				+ "dt.repeat_days,  "
				+ "dt.repeat_from_complete,  "
				+ "ifnull(dt.completed_date, 0) completed_date,  "
				+ "dt.server_task_id,  "
				+ "dt.local_change_time  "
				+ "from deleted_task dt  "
				+ "where dt.task_db_id = ? ";

		String[] selectionArgs = new String[] { String.valueOf(dbTaskId) };

		Cursor returnCursor = DBHolder.rawQuery(queryString, selectionArgs);

		return returnCursor;
	}

	public static Cursor getTaskRemindersQuery() {

		String queryString = " select t._id, t.task_date, ifnull(t.reminder_hour, -1) reminder_hour, "
				+ " ifnull(t.reminder_minute, -1) reminder_minute "
				+ " from task t "
				+ " where ifnull(t.reminder_hour, -1) > -1 and ifnull(t.reminder_minute, -1) > -1 ";

		Cursor returnCursor = DBHolder.rawQuery(queryString, null);

		return returnCursor;
	}

	public static Cursor getTaskReminderQuery(long taskId) {

		String queryString = " select t._id, t.task_date, ifnull(t.reminder_hour, -1) reminder_hour, "
				+ " ifnull(t.reminder_minute, -1) reminder_minute "
				+ " from task t where t._id = ? ";

		String[] selectionArgs = new String[] { String.valueOf(taskId) };

		Cursor returnCursor = DBHolder.rawQuery(queryString, selectionArgs);

		return returnCursor;
	}

	public static Cursor getDeletedTasksQuery() {

		// Tasks from deleted lists are left out. The name is shown as "task - list".
		String queryString = " select dt._id, dt.name || ' - ' || l.name name, "
				+ " l.name list_name "
				+ " from deleted_task dt, list l "
				+ " where dt.list_id = l._id and l.deleted = 0 "
				+ " order by l.name, dt.name ";

		Cursor returnCursor = DBHolder.rawQuery(queryString, null);

		return returnCursor;
	}

	public static Cursor getDebugQuery() {

		// Messages starting with ERR fill the error columns and all others fill the log columns;
		// the short forms keep the first 70 characters. Newest entries come first.
		String queryString = " select d._id, d.date_time, "
				+ " case when substr(d.message, 1, 3) = 'ERR' then substr(d.message, 1, 70) else '' end err_msg_short, "
				+ " case when substr(d.message, 1, 3) = 'ERR' then d.message else '' end err_msg, "
				+ " case when substr(d.message, 1, 3) = 'ERR' then '' else substr(d.message, 1, 70) end log_msg_short, "
				+ " case when substr(d.message, 1, 3) = 'ERR' then '' else d.message end log_msg "
				+ " from debugging d " + " order by d._id desc ";

		Cursor returnCursor = DBHolder.rawQuery(queryString, null);

		return returnCursor;
	}

}
