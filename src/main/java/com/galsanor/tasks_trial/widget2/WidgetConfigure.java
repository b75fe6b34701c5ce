package com.galsanor.tasks_trial.widget2;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.galsanor.tasks_trial.DialogHelper;
import com.galsanor.tasks_trial.Dbg;
import com.galsanor.tasks_trial.R;
import com.galsanor.tasks_trial.db.DBHolder;
import com.galsanor.tasks_trial.db.DBQueries;

import java.util.ArrayList;

/**
 * Configure screen of the 2x2 widget, started by the launcher when a widget is added and by the
 * widget's settings button. It edits the widget's own WidgetPrefs file, and on finish returns
 * RESULT_OK with the widget id and has WidgetService redraw the widget. The other sizes differ
 * only in getSizeCode.
 */
public class WidgetConfigure extends PreferenceActivity {

	private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private WidgetPrefs widgetPrefs;

	protected int getSizeCode() {
		return WidgetPrefs.SIZE_2x2;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DBHolder.initialize(this);
		super.onCreate(savedInstanceState);
		try {
			widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			widgetPrefs = new WidgetPrefs(this, widgetId);
			widgetPrefs.setWidgetSize(getSizeCode());

			// The file name is set before the preferences are added, so every preference on this
			// screen reads and writes this widget's file.
			getPreferenceManager().setSharedPreferencesName(widgetPrefs.getSharedPrefsName());
			addPreferencesFromResource(R.xml.widget_preferences);

			ArrayList<String> listNames = new ArrayList<String>();
			ArrayList<String> listIds = new ArrayList<String>();
			Cursor c = DBQueries.getAllListsForWidgetQuery(widgetPrefs);
			while (c.moveToNext()) {
				listIds.add(c.getLong(0) + "");
				listNames.add(c.getString(c.getColumnIndex("name")));
			}
			c.close();
			ListPreference listPref = (ListPreference) findPreference("list_id");
			listPref.setEntries(listNames.toArray(new String[listNames.size()]));
			listPref.setEntryValues(listIds.toArray(new String[listIds.size()]));
			listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// A new list starts on its first page, as WidgetPrefs.setListId does.
					widgetPrefs.setPage(0);
					return true;
				}
			});

			findPreference("sort_dialog").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					DialogHelper.dialogChooseSortOrder(null, widgetPrefs, true, WidgetConfigure.this).show();
					return true;
				}
			});

			if (widgetPrefs.isTrial) {
				// WidgetPrefs ignores these values in the trial; the screen says so.
				String[] proKeys = { "max_lines", "bold_name", "show_notes", "show_date", "day_of_week", "show_time",
						"highlight_overdue", "indent_subtasks", "scroll_size", "theme" };
				for (String key : proKeys) {
					Preference pref = findPreference(key);
					pref.setEnabled(false);
					pref.setSummary("Available in Full Version Only");
					if (pref instanceof CheckBoxPreference) {
						((CheckBoxPreference) pref).setSummaryOn("Available in Full Version Only");
						((CheckBoxPreference) pref).setSummaryOff("Available in Full Version Only");
					}
				}
			}
		} catch (Exception e) {
			Dbg.log(getClass().getName() + ".onCreate", e);
		}
	}

	@Override
	public void finish() {
		// Every way out keeps the choices: the launcher gets RESULT_OK and the widget is redrawn.
		Intent result = new Intent();
		result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		setResult(RESULT_OK, result);

		Intent service = new Intent(this, WidgetService.class);
		service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		service.putExtra(WidgetHelper.EXTRA_SIZE_CODE, getSizeCode());
		startService(service);
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// This pairs with DBHolder.initialize in onCreate.
		DBHolder.closeDB();
		super.onDestroy();
	}
}
