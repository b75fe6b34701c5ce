package com.galsanor.tasks_trial.widget2;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.galsanor.tasks_trial.Dbg;

/**
 * The 2x2 task widget. Its work is done by WidgetService: an update starts the service for each
 * widget id with this provider's size code, and the scrolling-launcher broadcasts are handed on to
 * it. The other sizes differ only in getSizeCode.
 */
public class TaskWidget extends AppWidgetProvider {

	public static final String ACTION_READY = "mobi.intuitit.android.hpp.ACTION_READY";
	public static final String ACTION_ITEM_CLICK = "mobi.intuitit.android.hpp.ACTION_ITEM_CLICK";

	protected int getSizeCode() {
		return WidgetPrefs.SIZE_2x2;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();
			if (ACTION_READY.equals(action) || ACTION_ITEM_CLICK.equals(action)) {
				// The launcher is ready for the scroll view, or a row was clicked: WidgetService
				// reads the hpp widget id, and an item click is its button code 5.
				Intent service = new Intent(context, WidgetService.class);
				service.putExtras(intent);
				if (ACTION_ITEM_CLICK.equals(action)) {
					service.putExtra(WidgetHelper.EXTRA_BUTTON_CODE, WidgetHelper.BUTTON_LIST_ITEM);
				}
				context.startService(service);
			} else {
				super.onReceive(context, intent);
			}
		} catch (Exception e) {
			Dbg.log(getClass().getName() + ".onReceive", e);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int id : appWidgetIds) {
			Intent service = new Intent(context, WidgetService.class);
			service.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
			service.putExtra(WidgetHelper.EXTRA_SIZE_CODE, getSizeCode());
			context.startService(service);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		for (int id : appWidgetIds) {
			context.getSharedPreferences(new WidgetPrefs(context, id).getSharedPrefsName(), Context.MODE_PRIVATE)
					.edit().clear().commit();
		}
	}
}
