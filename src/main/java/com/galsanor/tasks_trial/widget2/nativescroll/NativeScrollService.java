/*
 * Connects a widget's list view to NativeScrollFactory through this service.
 * addNativeScrollingSupport swaps in the list layout and registers the service as its adapter. The
 * framework then calls onGetViewFactory to build a factory for that widget id, and
 * notifyWidgetDataChanged has it reload.
 */
package com.galsanor.tasks_trial.widget2.nativescroll;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.galsanor.tasks_trial.R;
import com.galsanor.tasks_trial.widget2.WidgetHelper;

/** Sets up a RemoteViewsFactory to render widgets using Honeycomb's in-built recycling list. */
@TargetApi(11)
public class NativeScrollService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		// The widget id comes from the standard extra, then the alternative extra, and otherwise
		// is the invalid id.
		return new NativeScrollFactory(getApplicationContext(),
				intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
						intent.getIntExtra("mobi.intuitit.android.hpp.EXTRA_APPWIDGET_ID",
								AppWidgetManager.INVALID_APPWIDGET_ID)));
	}

	/** Build and return a RemoteViews object with the native scrolling support. */
	public static RemoteViews addNativeScrollingSupport(RemoteViews rv,
			Context context, int appWidgetId)
	{
		rv.removeAllViews(R.id.WidgetTaskList);
		rv.addView(R.id.WidgetTaskList, new RemoteViews(context.getPackageName(), R.layout.widget2_list));

		Intent intent = new Intent(context, NativeScrollService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Intents that differ only in extras compare equal, so the intent's URI form, which
		// includes the widget id, is set as its data to keep each widget's adapter separate.
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

		rv.setRemoteAdapter(appWidgetId, R.id.WidgetListView, intent);
		rv.setEmptyView(R.id.WidgetListView, R.id.WidgetListEmptyText);

		Intent clickIntent = new Intent();
		clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Incrementing the shared request code gives each call its own PendingIntent rather than
		// updating an earlier one.
		PendingIntent clickIntentTemplate = PendingIntent.getActivity(context,
				++WidgetHelper.distinctRequestCode, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		rv.setPendingIntentTemplate(R.id.WidgetListView, clickIntentTemplate);

		return rv;
	}

	/** Tells the given AppWidgetManager that the widget's list data has changed. */
	public static void notifyWidgetDataChanged(int appWidgetId, AppWidgetManager awm)
	{
		awm.notifyAppWidgetViewDataChanged(appWidgetId, R.id.WidgetListView);
	}
}
