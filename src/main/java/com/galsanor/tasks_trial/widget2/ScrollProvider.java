package com.galsanor.tasks_trial.widget2;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;

import com.galsanor.tasks_trial.Dbg;
import com.galsanor.tasks_trial.UserPrefs;
import com.galsanor.tasks_trial.Util;
import com.galsanor.tasks_trial.db.DBHolder;
import com.galsanor.tasks_trial.db.DBLocalUtils;
import com.galsanor.tasks_trial.db.DBQueries;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rows of a widget, at CONTENT_URI/widgetId: a heading row for the list, then one row per task
 * as the widget's WidgetPrefs shows it. Read by WidgetHelper, NativeScrollFactory and scrolling
 * launchers (WidgetService.sendScrollView).
 */
public class ScrollProvider extends ContentProvider {

	public static final Uri CONTENT_URI = Uri.parse("content://com.galsanor.tasks_trial.scrollprovider");

	/** Every column a caller may ask for; a query answers the ones in its projection, in its order. */
	private static final List<String> COLUMNS = Arrays.asList("_id", "task_description", "task_description_short",
			"task_description_unformatted", "heading", "heading_unformatted", "click_uri", "row_padding",
			"indent_text");

	/**
	 * Scrolling launchers watch the rows below CONTENT_URI; every other widget is redrawn by
	 * WidgetService.
	 */
	public static void notifyChange(Context ctx) {
		ctx.getContentResolver().notifyChange(CONTENT_URI, null);
		WidgetService.refreshAllWidgets(ctx);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (projection == null) {
			projection = COLUMNS.toArray(new String[COLUMNS.size()]);
		}
		MatrixCursor result = new MatrixCursor(projection);
		DBHolder.initialize(getContext());
		try {
			WidgetPrefs prefs = new WidgetPrefs(getContext(), Integer.parseInt(uri.getLastPathSegment()));
			List<Object[]> rows = buildRows(prefs);

			// A widget without scrolling shows one page of getScrollSize rows. The page is kept in
			// range, so a list that got shorter shows its last page.
			if (!prefs.getScrollable()) {
				int size = prefs.getScrollSize();
				int lastPage = rows.isEmpty() ? 0 : (rows.size() - 1) / size;
				int page = Math.max(0, Math.min(prefs.getPage(), lastPage));
				if (page != prefs.getPage()) {
					prefs.setPage(page);
				}
				rows = rows.subList(Math.min(page * size, rows.size()), Math.min(page * size + size, rows.size()));
			}

			for (Object[] row : rows) {
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					int col = COLUMNS.indexOf(projection[i]);
					values[i] = col < 0 ? null : row[col];
				}
				result.addRow(values);
			}
		} catch (Exception e) {
			Dbg.log(getClass().getName() + ".query", e);
		} finally {
			DBHolder.closeDB();
		}
		return result;
	}

	/** All rows of the widget's list (or of all lists, for list id -1), in the COLUMNS order. */
	private List<Object[]> buildRows(WidgetPrefs prefs) {
		List<Object[]> rows = new ArrayList<Object[]>();
		long listId = prefs.getListId();
		Cursor c = listId < 0 ? DBQueries.getAllTasksForWidgetQuery(prefs) : DBQueries.getTasksForWidgetQuery(listId, prefs);

		String padding = prefs.getRowPadding() ? "\n" : "";
		int today = Util.todayJulian();
		Time now = new Time();
		now.setJulianDay(today);
		int clickAction = prefs.getClickAction();
		String rowAction = clickAction == WidgetPrefs.ACTION_TASK_COMPLETE ? WidgetHelper.EXTRA_ACTION_COMPLETE
				: clickAction == WidgetPrefs.ACTION_TASK_EDIT ? WidgetHelper.EXTRA_ACTION_EDIT
				: clickAction == WidgetPrefs.ACTION_OPEN_LIST ? WidgetHelper.EXTRA_ACTION_OPEN : null;

		// The heading names the list. All lists get a heading per list when they are in list
		// order, else one "All Lists" heading.
		boolean listOrder = WidgetPrefs.decodeSortOrderA(prefs.getSortOrderA(), listId) == UserPrefs.SORT_CUSTOM_ORDER;
		String heading = listId >= 0 ? DBLocalUtils.getListName(listId) : (listOrder ? null : "All Lists");
		if (heading != null) {
			rows.add(headingRow(rows.size(), heading, padding));
		}

		while (c.moveToNext()) {
			int date = c.getInt(c.getColumnIndex("task_date"));
			boolean isSubtask = c.getLong(c.getColumnIndex("parent_task_id")) >= 0;
			if ((date <= 0 && !prefs.getShowUndated()) || (date > 0 && date < today && !prefs.getShowPast())
					|| (isSubtask && prefs.getSubtaskDisplay() == WidgetPrefs.SUBTASK_SHOW_NEVER)) {
				continue;
			}

			String listName = c.getString(c.getColumnIndex("list_name"));
			if (listId < 0 && listOrder && !Util.equal(listName, heading)) {
				heading = listName;
				rows.add(headingRow(rows.size(), heading, padding));
			}

			long taskId = c.getLong(0);
			String name = c.getString(c.getColumnIndex("name"));
			String notes = c.getString(c.getColumnIndex("notes"));

			// Second line: date, reminder time and notes, as the task list shows them.
			String when = "";
			if (date > 0 && prefs.getShowDate()) {
				Time taskDate = new Time();
				taskDate.setJulianDay(date);
				when = Util.formatDate(date, true, taskDate.year != now.year, prefs.getShowDayOfWeek());
			}
			if (prefs.getShowTime()) {
				String time = Util.formatTime(c.getInt(c.getColumnIndex("reminder_hour")),
						c.getInt(c.getColumnIndex("reminder_minute")), true);
				when = Util.empty(time) ? when : (Util.empty(when) ? time : when + "  " + time);
			}
			String note = prefs.getShowNotes() && !Util.empty(notes) ? notes.replaceAll("\n", " ") : "";
			String second = Util.empty(when) ? note : (Util.empty(note) ? when : when + "  " + note);

			String nameHtml = TextUtils.htmlEncode(name == null ? "" : name);
			if (prefs.getBoldName()) {
				nameHtml = "<b>" + nameHtml + "</b>";
			}
			if (c.getInt(c.getColumnIndex("completed")) >= 1) {
				nameHtml = "<strike>" + nameHtml + "</strike>";
			}
			if (prefs.getHighlightOverdue() && date > 0 && date < today) {
				nameHtml = "<font color=\"#FF5252\">" + nameHtml + "</font>";
			}

			StringBuilder indent = new StringBuilder();
			for (int i = prefs.getIndentSubtasks() ? c.getInt(c.getColumnIndex("indent")) : 0; i > 0; i--) {
				indent.append("    ");
			}

			Object[] row = new Object[COLUMNS.size()];
			row[0] = taskId;
			row[1] = Util.empty(second) ? nameHtml : nameHtml + "<br/><small>" + TextUtils.htmlEncode(second) + "</small>";
			row[2] = nameHtml;
			row[3] = Util.empty(second) ? name : name + "\n" + second;
			row[6] = rowAction == null ? null : WidgetClickActivity.clickUri(WidgetHelper.EXTRA_TARGET_TASK, rowAction, taskId);
			row[7] = padding;
			row[8] = indent.toString();
			rows.add(row);
		}
		c.close();
		return rows;
	}

	/** A heading row; its _id is negative so it never meets a task id. */
	private static Object[] headingRow(int position, String heading, String padding) {
		Object[] row = new Object[COLUMNS.size()];
		row[0] = -1 - position;
		row[4] = "<b>" + TextUtils.htmlEncode(heading == null ? "" : heading) + "</b>";
		row[5] = heading;
		row[7] = padding;
		row[8] = "";
		return row;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
