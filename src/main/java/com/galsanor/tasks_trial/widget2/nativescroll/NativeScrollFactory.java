/*
 * Supplies the rows of a scrolling widget list from a content provider query keyed by the widget
 * id. onDataSetChanged runs the query and caches column positions. Every read method first calls
 * checkForDataChange, which re-queries when there is no cursor, when the configured list id has
 * changed, or when the cursor sits past its last row. getViewAt turns one row into a RemoteViews
 * with HTML text and a click fill-in intent.
 */
package com.galsanor.tasks_trial.widget2.nativescroll;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.Html;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.galsanor.tasks_trial.Dbg;
import com.galsanor.tasks_trial.R;
import com.galsanor.tasks_trial.widget2.ScrollProvider;
import com.galsanor.tasks_trial.widget2.WidgetHelper;
import com.galsanor.tasks_trial.widget2.WidgetPrefs;

/** Generates the individual rows for natively scrolling widgets. */
@TargetApi(11)
public class NativeScrollFactory implements RemoteViewsService.RemoteViewsFactory {

	/**
	 * The column indexes below are looked up by these same names, so renaming a column here means
	 * renaming its lookup too.
	 */
	private static final String[] QUERY_COLUMNS = new String[] {
		"_id",
		"task_description",
		"heading",
		"click_uri",
		"indent_text",
		"task_description_short",
		"task_description_unformatted"
	};

	private Context context;
	private int widgetId;
	private WidgetHelper widgetHelper;
	private WidgetPrefs prefs;
	private Cursor cursor;
	private int descriptionIdx;
	private int headingIdx;
	private int clickUriIdx;
	private int indentIdx;
	private int descriptionShortIdx;
	private int descriptionUnformattedIdx;
	private int idIdx;

	/**
	 * Holds the list id read from prefs at the last query; a different value in prefs forces a
	 * re-query.
	 */
	private long listId;


	public NativeScrollFactory(Context c, int appWidgetId)
	{
		this.context = c;
		this.widgetId = appWidgetId;
		this.prefs = new WidgetPrefs(c, widgetId);
		this.widgetHelper = new WidgetHelper(c);
	}

	@Override
	public void onCreate() {
		onDataSetChanged();
	}

	@Override
	public void onDataSetChanged() {
		listId = prefs.getListId();
		if(cursor != null)
			cursor.close();
		// The widget id is the path segment after the provider's base URI, so each widget reads
		// its own rows.
		cursor = context.getContentResolver().query(
				Uri.parse(ScrollProvider.CONTENT_URI.toString() + "/" + prefs.widgetId),
				QUERY_COLUMNS, null, null, null);
		// These indexes are cached once per query and reused for every row read until the next
		// re-query.
		idIdx = cursor.getColumnIndex("_id");
		descriptionIdx = cursor.getColumnIndex("task_description");
		headingIdx = cursor.getColumnIndex("heading");
		clickUriIdx = cursor.getColumnIndex("click_uri");
		indentIdx = cursor.getColumnIndex("indent_text");
		descriptionShortIdx = cursor.getColumnIndex("task_description_short");
		descriptionUnformattedIdx = cursor.getColumnIndex("task_description_unformatted");
	}

	private void checkForDataChange()
	{
		// Example: if prefs returned 3 at the last query and now returns 5, the ids differ, so the
		// cursor is rebuilt before the next count or row.
		if(cursor == null || prefs.getListId() != listId || cursor.isAfterLast())
			onDataSetChanged();
	}

	@Override
	public void onDestroy() {
		cursor.close();

	}


	@Override
	public int getCount() {
		checkForDataChange();
		// With no cursor, or one past its end, the list reports zero rows.
		return (cursor == null || cursor.isAfterLast()
				? 0 : cursor.getCount());
	}


	@Override
	public long getItemId(int position) {
		checkForDataChange();
		// Returns -1 when no row can be read; otherwise the row's _id is the item id, as
		// hasStableIds declares.
		if(cursor == null || cursor.isAfterLast())
			return -1;
		cursor.moveToPosition(position);
		return cursor.getLong(idIdx);
	}


	@Override
	public RemoteViews getLoadingView() {
		// Null asks the framework to show its default loading view.
		return null;
	}

	@Override
	public RemoteViews getViewAt(int position) {
		try
		{
			checkForDataChange();
			if(cursor == null || cursor.isAfterLast())
				return null;
			
			// A position at or beyond the row count leaves the cursor after last, so no row is
			// built and the next call re-queries.
			cursor.moveToPosition(position);
			if(cursor != null && cursor.isAfterLast() == false)
			{
				RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_row_dynamic);
				try
				{
					if(cursor.isNull(descriptionIdx) == false)
					{
						// Fall back to the short, then the unformatted description if the HTML can't be rendered
						try
						{
							rv.setTextViewText(R.id.WidgetText, Html.fromHtml(cursor.getString(descriptionIdx)));
						}
						catch (RuntimeException e) 
						{
							try {
								rv.setTextViewText(R.id.WidgetText, Html.fromHtml(cursor.getString(descriptionShortIdx)));
							} catch (Exception e2) {
								// The unformatted text is set as is, without HTML parsing.
								rv.setTextViewText(R.id.WidgetText, cursor.getString(descriptionUnformattedIdx));
							}
						}
						widgetHelper.applyRowFormatting(rv, R.id.WidgetText, prefs);
					}

					if(cursor.isNull(headingIdx) == false)
					{
						rv.setTextViewText(R.id.WidgetHeading, Html.fromHtml(cursor.getString(headingIdx)));
						widgetHelper.applyRowFormatting(rv, R.id.WidgetHeading, prefs);
					}

					if(cursor.isNull(clickUriIdx) == false)
					{
						// This fill-in intent is merged into the list's pending intent template
						// when the row is clicked.
						Uri clickUri = Uri.parse(cursor.getString(clickUriIdx));
						Intent clickIntent = new Intent(Intent.ACTION_VIEW, clickUri);
						rv.setOnClickFillInIntent(R.id.WidgetRow, clickIntent);
					}
					else
					{
						// A row without a URI gets the widget scheme, the list-item button code
						// and its position, so the receiving code can tell which row was tapped.
						Intent clickIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("gto://galsanor_widget/"));
						clickIntent.putExtra(WidgetHelper.EXTRA_BUTTON_CODE, WidgetHelper.BUTTON_LIST_ITEM);
						clickIntent.putExtra("mobi.intuitit.android.hpp.EXTRA_ITEM_POS", position);
						rv.setOnClickFillInIntent(R.id.WidgetRow, clickIntent);
					}

					if(cursor.isNull(indentIdx) == false)
					{
						rv.setTextViewText(R.id.WidgetIndent, cursor.getString(indentIdx));
						widgetHelper.applyRowFormatting(rv, R.id.WidgetIndent, prefs);
					}
				}
				catch(Exception e)
				{
					// A failure here still returns the row with whatever fields were already set.
					Dbg.log("NativeScrollFactory.getViewAt_B", e);
				}
								
				return rv;
			}
		}
		catch(Exception e)
		{
			// Failures before the row is built are logged, and null is returned.
			Dbg.log("NativeScrollFactory.getViewAt_A", e);
		}

		return null;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}


}
