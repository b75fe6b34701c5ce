package com.galsanor.tasks_trial.widget2;

import android.content.Context;
import android.content.SharedPreferences;

import com.galsanor.tasks_trial.R;
import com.galsanor.tasks_trial.UserPrefs;

/**
 * Per-widget settings. Each widget id has its own SharedPreferences file. Pro-only getters return
 * fixed values when isTrial is set and ignore whatever is stored.
 */
public class WidgetPrefs {

	/**
	 * WidgetService changes this field to reuse one object for several widgets. getPrefs reads it
	 * on every call, so the next access goes to the new widget's file.
	 */
	public int widgetId = -1;

	/**
	 * Sort value that means "use the sort order UserPrefs holds for the list". decodeSortOrderA/B
	 * resolve it, and any other value passes through unchanged.
	 */
	public static final int SORT_FROM_GTO = 9;

	// widget sizes
	public static final int SIZE_2x2 = 101;
	public static final int SIZE_4x2 = 102;
	public static final int SIZE_4x4 = 103;
	public static final int SIZE_3x3 = 104;
	public static final int SIZE_4x3 = 105;

	// widget button actions
	public static final int ACTION_NOTHING = 0;
	public static final int ACTION_OPEN_NORMAL = 1;
	public static final int ACTION_OPEN_LIST = 2;
	public static final int ACTION_NEW_TASK = 3;
	public static final int ACTION_CONFIG = 4;
	public static final int ACTION_TASK_COMPLETE = 5;
	public static final int ACTION_TASK_EDIT = 6;

	// widget button sizes (heights)
	public static final int BTN_HEIGHT_THIN = 1;
	public static final int BTN_HEIGHT_NORMAL = 2;
	public static final int BTN_HEIGHT_THICK = 3;

	// background theme
	public static final int THEME_DARK = 1;
	public static final int THEME_LIGHT = 2;

	// subtask display settings
	public static final int SUBTASK_SHOW_ALWAYS = 0;
	public static final int SUBTASK_MATCH_APP = 1;
	public static final int SUBTASK_SHOW_NEVER = 2;

	// lists display settings
	public static final int LISTS_SHOW_ALWAYS = 0;
	public static final int LISTS_MATCH_APP = 1;

	public boolean isTrial = false;

	private Context context;

	/**
	 * Creates a new widget prefs object associated with the specified widget
	 * id.
	 */
	public WidgetPrefs(Context context, int widgetId) {
		this.context = context;
		this.widgetId = widgetId;

		// UserPrefs must be initialized before isLite is read. isTrial is captured once here, so
		// this object does not see a later change to lite status.
		if (!UserPrefs.isInitialized()) {
			UserPrefs.init(context);
		}

		isTrial = UserPrefs.isLite();
	}

	/**
	 * Returns the sharedPreferences name for the current widgetId.
	 */
	public String getSharedPrefsName() {
		// For example, widget id 42 gives "WIDGET_CONFIG_42". The id 0 that WidgetService uses for
		// "all widgets" gives "WIDGET_CONFIG_0".
		return PREFERENCES_NAME + widgetId;
	}

	private static final String PREFERENCES_NAME = "WIDGET_CONFIG_";

	/**
	 * Gets a reference to the shared prefs for this widget.
	 */
	private SharedPreferences getPrefs() {
		return context.getSharedPreferences(getSharedPrefsName(),
				Context.MODE_PRIVATE);
	}

	/**
	 * Gets a preference from shared prefs for this widget as an int, falling
	 * back to a String value that is converted to an int. If the value could
	 * not be converted to an int, or if it didn't exist, then defValue is
	 * returned.
	 */
	private int optInt(String key, int defValue) {
		int defaultNumber = defValue;
		try {
			// Several setters store numbers as strings. For those keys getInt throws
			// ClassCastException, and the stored string is parsed instead.
			defaultNumber = getPrefs().getInt(key, defValue);
		} catch (Exception e) {
			String numberString = getPrefs().getString(key,
					String.valueOf(defaultNumber));
			try {
				// If parsing fails, the value stays defValue, because the getInt above threw
				// before assigning anything.
				defaultNumber = Integer.valueOf(numberString);
			} catch (Exception ei) {
			}
		}
		return defaultNumber;
	}

	/**
	 * Gets a preference from shared prefs for this widget as a long, falling
	 * back to a String value that is converted to a long. If the value could
	 * not be converted to a long, then defValue is returned.
	 */
	private long optLong(String key, long defValue) {
		long defaultNumber = defValue;
		try {
			// setListId writes list_id as a string, so for that key this getLong normally throws
			// and the string path below does the work.
			defaultNumber = getPrefs().getLong(key, defValue);
		} catch (Exception e) {
			String numberString = getPrefs().getString(key,
					String.valueOf(defaultNumber));
			try {
				defaultNumber = Long.valueOf(numberString);
			} catch (Exception ei) {
			}
		}
		return defaultNumber;
	}

	/**
	 * Gets the text size for this widget. Text size is not a pro option.
	 */
	public int getTextSize() {
		int result = optInt("text_size", 16);
		// A zero or negative stored size is replaced by 16 and written back, so the repair runs
		// only once. A positive size with no matching layout, such as 15, is kept here.
		if (result <= 0) {
			result = 16;
			setTextSize(result);
		}
		return result;
	}

	/**
	 * Sets the text size for this widget. Text size is not a pro option.
	 */
	public void setTextSize(int value) {
		// Stored as a string rather than an int, so it must be read through optInt and not getInt.
		getPrefs().edit().putString("text_size", String.valueOf(value))
				.commit();
	}

	/**
	 * Gets the scroll size for this widget. Scroll size is a pro option only.
	 */
	public int getScrollSize() {
		// Trial users always get 4, whatever is stored.
		int result = 4;
		if (!isTrial) {
			result = optInt("scroll_size", 4);
			if (result <= 0) {
				result = 4;
				setScrollSize(result);
			}
		}
		return result;
	}

	/**
	 * Sets the scroll size for this widget.
	 */
	public void setScrollSize(int value) {
		getPrefs().edit().putString("scroll_size", String.valueOf(value))
				.commit();
	}

	/**
	 * Gets the widget theme for this widget (THEME_DARK or THEME_LIGHT). Widget
	 * theme is a pro option.
	 */
	public int getWidgetTheme() {
		return isTrial ? THEME_DARK : optInt("theme", THEME_DARK);
	}

	/**
	 * Gets the button height (BTN_HEIGHT_THIN, BTN_HEIGHT_NORMAL, or
	 * BTN_HEIGHT_THICK) for this widget. Button height is not a pro option.
	 */
	public int getButtonHeight() {
		return optInt("button_height", BTN_HEIGHT_NORMAL);
	}

	/**
	 * Gets the transparency for this widget. Transparency is not a pro option.
	 */
	public int getTransparency() {
		return optInt("transparency", 30);
	}

	/**
	 * Gets the widget size code (SIZE_2x2, SIZE_4x2, ...) for this widget.
	 * Widget size is not a pro option.
	 */
	public int getWidgetSize() {
		// "size" is written with putInt, so a plain getInt is used here. A string stored under
		// this key would throw.
		return getPrefs().getInt("size", SIZE_2x2);
	}

	public void setWidgetSize(int value) {
		getPrefs().edit().putInt("size", value).commit();
	}

	/**
	 * Get the number of lines allowed before text is cut off in rows (0
	 * means display all lines). Max lines is a pro option.
	 */
	public int getMaxLines() {
		return isTrial ? 0 : optInt("max_lines", 0);
	}

	/**
	 * Gets the displayed list id for the widget, -1 by default.
	 */
	public long getListId() {
		return optLong("list_id", -1);
	}

	public void setListId(long value) {
		// Stored as a string and read back through optLong.
		getPrefs().edit().putString("list_id", String.valueOf(value)).commit();
		// Reset page to 0 when the list changes.
		setPage(0);
	}

	/**
	 * Gets the complex sort dialog value for this widget.
	 */
	public boolean getComplexSortDialog() {
		return getPrefs().getBoolean("complex_sort_dialog", false);
	}

	public void setComplexSortDialog(boolean value) {
		getPrefs().edit().putBoolean("complex_sort_dialog", value).commit();
	}

	public int getSortOrderA() {
		// Migration from the single legacy "sort_order" key. The legacy value (0 if absent) is
		// copied and committed, so this branch runs only once per key. A and B migrate
		// independently.
		if (!getPrefs().contains("sort_order_a")) {
			// update values to follow new scheme
			int oldValue = optInt("sort_order", 0);
			setSortOrderA(oldValue);
		}
		return getPrefs().getInt("sort_order_a", 0);
	}

	public int getSortOrderB() {
		if (!getPrefs().contains("sort_order_b")) {
			// update values to follow new scheme
			int oldValue = optInt("sort_order", 0);
			setSortOrderB(oldValue);
		}
		return getPrefs().getInt("sort_order_b", 0);
	}

	public void setSortOrderA(int sortOrder) {
		getPrefs().edit().putInt("sort_order_a", sortOrder).commit();
	}

	public void setSortOrderB(int sortOrder) {
		getPrefs().edit().putInt("sort_order_b", sortOrder).commit();
	}

	public void setSortOrderBoth(int sortOrder) {
		setSortOrderA(sortOrder);
		setSortOrderB(sortOrder);
	}

	/**
	 * Gets the "Show config button" value for this widget, true by default.
	 */
	public boolean getShowConfigButton() {
		return getPrefs().getBoolean("show_config", true);
	}

	/**
	 * Gets the "Show lists controls" value for this widget, true by default.
	 */
	public boolean getShowListButtons() {
		return getPrefs().getBoolean("show_list", true);
	}

	/**
	 * Gets the "Show new task button" value for this widget, true by default.
	 */
	public boolean getShowNewTask() {
		return getPrefs().getBoolean("show_new_task", true);
	}

	/**
	 * Gets the "Show past tasks" value for this widget. Showing past tasks is
	 * free for lite users.
	 */
	public boolean getShowPast() {
		return getPrefs().getBoolean("show_past", true);
	}

	/**
	 * Gets the "Change color of overdue" value for this widget. Highlighting of
	 * overdue tasks is a pro option. Lite users will have this value default to
	 * false.
	 */
	public boolean getHighlightOverdue() {
		return isTrial ? false : getPrefs().getBoolean("highlight_overdue",
				false);
	}

	/**
	 * Gets the "Indent subtasks" value for this widget. Ability to indent
	 * subtasks is a pro option. Lite users will have this value default to
	 * false.
	 */
	public boolean getIndentSubtasks() {
		return isTrial ? false : getPrefs().getBoolean("indent_subtasks", false);
	}

	/**
	 * Gets the "Show tasks with no dates" value for this widget. Showing/
	 * hiding undated tasks is free for lite users.
	 */
	public boolean getShowUndated() {
		return getPrefs().getBoolean("show_undated", true);
	}

	/**
	 * Gets the "Show completed tasks" value for this widget. Showing/ hiding
	 * completed tasks is free for lite users.
	 */
	public boolean getShowCompleted() {
		return getPrefs().getBoolean("show_completed", false);
	}

	/**
	 * Gets the "Show Notes" value for this widget. Lite users always have
	 * this value set to true.
	 */
	public boolean getShowNotes() {
		return isTrial ? true : getPrefs().getBoolean("show_notes", true);
	}

	/**
	 * Gets the "Bold Name" value for this widget. Lite users always have
	 * this value set to true.
	 */
	public boolean getBoldName() {
		return isTrial ? true : getPrefs().getBoolean("bold_name", true);
	}

	/**
	 * Gets the preference value indicating whether rows should have a larger
	 * amount of space between them.
	 */
	public boolean getRowPadding() {
		return getPrefs().getBoolean("row_padding", false);
	}

	/**
	 * Should date be part of the widget rows
	 */
	public boolean getShowDate() {
		return isTrial ? true : getPrefs().getBoolean("show_date", true);
	}

	/**
	 * Should the day of the week be part of the date
	 */
	public boolean getShowDayOfWeek() {
		return isTrial ? false : getPrefs().getBoolean("day_of_week", false);
	}

	/**
	 * Should time be part of the widget rows
	 */
	public boolean getShowTime() {
		return isTrial ? false : getPrefs().getBoolean("show_time", false);
	}

	/**
	 * Gets the show scroll buttons setting.
	 */
	public boolean getScrollButtons() {
		return getPrefs().getBoolean("scroll_buttons", true);
	}

	/**
	 * Sets the show scroll buttons setting.
	 */
	public void setScrollButtons(boolean value) {
		getPrefs().edit().putBoolean("scroll_buttons", value).commit();
	}

	/**
	 * Gets the scrollable setting.
	 */
	public boolean getScrollable() {
		return getPrefs().getBoolean("scrollable", false);
	}

	/**
	 * Sets the scrollable setting.
	 */
	public void setScrollable(boolean value) {
		getPrefs().edit().putBoolean("scrollable", value).commit();
	}

	/**
	 * Gets the format text setting.
	 */
	public boolean getFormatText() {
		return getPrefs().getBoolean("format_scroll", true);
	}

	/**
	 * Sets the format text setting.
	 */
	public void setFormatScroll(boolean value) {
		getPrefs().edit().putBoolean("format_scroll", value).commit();
	}

	/**
	 * Gets the overlay setting.
	 */
	public boolean getOverlayButtons() {
		return getPrefs().getBoolean("overlay_buttons", false);
	}

	/**
	 * Gets the click action setting.
	 */
	public int getClickAction() {
		return optInt("click_action", ACTION_OPEN_LIST);
	}

	public int getPage() {
		// Any int is stored as given. No range is enforced in this class.
		return getPrefs().getInt("current_page", 0);
	}

	public void setPage(int value) {
		getPrefs().edit().putInt("current_page", value).commit();
	}

	/**
	 * Gets the display setting for subtasks.
	 */
	public int getSubtaskDisplay() {
		return optInt("subtask_display", SUBTASK_SHOW_ALWAYS);
	}

	/**
	 * Gets the show/hide setting for lists.
	 */
	public int getShowHideLists() {
		return optInt("showhide_lists", LISTS_SHOW_ALWAYS);
	}

	/**
	 * Gets the widget's row layout id, based on the selected text size.
	 */
	public int getWidgetRowLayout() {
		// Sizes not listed below, for example 15, fall back to the 12 layout and not to the
		// default text size of 16.
		int result = R.layout.widget_row_12;
		switch (getTextSize()) {
		case 8:
			result = R.layout.widget_row_8;
			break;
		case 10:
			result = R.layout.widget_row_10;
			break;
		case 12:
			result = R.layout.widget_row_12;
			break;
		case 14:
			result = R.layout.widget_row_14;
			break;
		case 16:
			result = R.layout.widget_row_16;
			break;
		case 18:
			result = R.layout.widget_row_18;
			break;
		case 20:
			result = R.layout.widget_row_20;
			break;
		case 22:
			result = R.layout.widget_row_22;
			break;
		case 24:
			result = R.layout.widget_row_24;
			break;
		}
		return result;
	}

	/**
	 * Gets the TextView id for the row to use based on the max lines.
	 */
	public int getWidgetRowTextView() {
		// A max-lines value of 0, or anything above 5, uses the unrestricted WidgetText view.
		// Trial users always get 0.
		int result = R.id.WidgetText;
		switch (getMaxLines()) {
		case 1:
			result = R.id.WidgetText1;
			break;
		case 2:
			result = R.id.WidgetText2;
			break;
		case 3:
			result = R.id.WidgetText3;
			break;
		case 4:
			result = R.id.WidgetText4;
			break;
		case 5:
			result = R.id.WidgetText5;
			break;
		}
		return result;
	}

	/**
	 * These are methods to determine what value to pass to a widget from an app
	 * settings that uses a sort order from global defaults/one-time override.
	 */
	public static int decodeSortOrderA(int sortOrder, long listId) {
		if (sortOrder == SORT_FROM_GTO) {
			return UserPrefs.getSortOrderA(listId);
		} else {
			return sortOrder;
		}
	}

	public static int decodeSortOrderB(int sortOrder, long listId) {
		if (sortOrder == SORT_FROM_GTO) {
			return UserPrefs.getSortOrderB(listId);
		} else {
			return sortOrder;
		}
	}
}
