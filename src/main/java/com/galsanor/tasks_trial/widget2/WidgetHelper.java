/*
 * Builds the RemoteViews tree for a home-screen task widget from one WidgetPrefs instance,
 * starting at buildUpdate. That method lays down a background chosen by theme and transparency,
 * then a header (previous list, next list, settings) and a footer (page up, page down, add task).
 * It fills the task rows from ScrollProvider only when the widget is not scrollable. Buttons are
 * shown either as small overlay views already in the main layout or as image-button views inflated
 * into three position slots per bar. Every click becomes a PendingIntent that carries
 * EXTRA_APPWIDGET_ID and takes a fresh request code from the static counter distinctRequestCode,
 * which all instances share.
 */
package com.galsanor.tasks_trial.widget2;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;

import com.galsanor.tasks_trial.DashboardActivity;
import com.galsanor.tasks_trial.R;

public class WidgetHelper {


	private Context context = null;		
	/**
	 * Pre-incremented before every PendingIntent is created. Intent matching ignores extras, so
	 * two buttons aimed at the same component with different button codes would otherwise share
	 * one PendingIntent, and FLAG_UPDATE_CURRENT would overwrite the first button's extras with
	 * the second's. Because the field is static, the count keeps rising across instances and
	 * updates.
	 */
	public static int distinctRequestCode = 1;
	
    /**
     * Int extra key under which header and footer buttons send one of the BUTTON_* codes to
     * WidgetService.
     */
    public final static String EXTRA_BUTTON_CODE = "buttonCode";
	
	public final static String EXTRA_KEY_TARGET = "KEY_TARGET";
	public final static String EXTRA_KEY_ACTION = "KEY_ACTION";
	public final static String EXTRA_KEY_TARGET_ID = "KEY_TARGET_ID";
	public final static String EXTRA_KEY_IS_URI_ACTION = "KEY_IS_URI_ACTION";	
	
	public final static String EXTRA_TARGET_LIST = "list";
	public final static String EXTRA_TARGET_TASK = "task";
	public final static String EXTRA_ACTION_OPEN = "open";
	public final static String EXTRA_ACTION_EDIT = "edit";
	public final static String EXTRA_ACTION_COMPLETE = "complete";	
	public final static String EXTRA_SCROLL_REFRESH = "scrollRefresh";
	public final static String EXTRA_SIZE_CODE = "sizeCode";	

    /**
     * Codes put under EXTRA_BUTTON_CODE, so one service target can tell which navigation button
     * was pressed.
     */
    public final static int BUTTON_PREV_LIST = 1;
    public final static int BUTTON_NEXT_LIST = 2;
    public final static int BUTTON_PAGE_UP = 3;
    public final static int BUTTON_PAGE_DOWN = 4;
    public final static int BUTTON_LIST_ITEM = 5;	
	
    /**
     * Thresholds the header and footer compare against getTransparency(). A value of 70 or more
     * shows the "50" background variant, 25 to 69 shows the "25" variant, and anything lower shows
     * the plain one. For example, 60 selects the 25 variant and 80 selects the 50 variant.
     */
    public final static int MIN_TRANSPARENCY_50 = 70;
    public final static int MIN_TRANSPARENCY_25 = 25;

    /**
     * Projection passed to the ScrollProvider query; buildTaskList then looks each column up by
     * name rather than by its position here.
     */
    private final static String[] QUERY_COLUMNS = {	
									 "_id",							 
									 "task_description",
									 "heading",
									 "click_uri",
									 "indent_text",
									 "task_description_short",
									 "task_description_unformatted"
									};
	
	/**
	 * The context supplies the package name for every RemoteViews, the content resolver for the
	 * row query, and the context for each Intent and PendingIntent.
	 */
	public WidgetHelper(Context context)	{
		
		this.context = context;		
		
	}
	
	/**
	 * Each call builds a fresh tree with the background first and the header and footer next. The
	 * task list is filled only when the widget is not scrollable.
	 */
	public RemoteViews buildUpdate(WidgetPrefs widgetPrefs) {
		
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget2_layout);				
		
		assignBackground(views,widgetPrefs);
		
		buildHeader(views,widgetPrefs);
		buildFooter(views,widgetPrefs);
		
		//only render the list here if the widget is not scrollable
		if(widgetPrefs.getScrollable()) {
		
			// In scrollable mode no rows are built here; the removeAllViews action only empties
			// the task list container.
			views.removeAllViews(R.id.WidgetTaskList);
	
		} else {
		
			buildTaskList(views,widgetPrefs);				
		
		}
		
		return views;
	}	
	
	/**
	 * Matches transparency exactly against the multiples of 10 from 0 to 100 and picks a light or
	 * dark background id accordingly; for example, a light theme with 30 selects
	 * BackgroundLight30. It also attaches the widget-wide list click action to the task list
	 * wrapper.
	 */
	private void assignBackground(RemoteViews views, WidgetPrefs widgetPrefs) {		
		
		//selected from one of 11 different transparency settings
		int viewId = -1;
		int bgSelector = widgetPrefs.getTransparency();
		
		if(widgetPrefs.getWidgetTheme() == WidgetPrefs.THEME_LIGHT) {
			
			switch (bgSelector) {
			case 0:		viewId = R.id.BackgroundLight0;		break;
			case 10:	viewId = R.id.BackgroundLight10;	break;
			case 20:	viewId = R.id.BackgroundLight20;	break;
			case 30:	viewId = R.id.BackgroundLight30;	break;
			case 40:	viewId = R.id.BackgroundLight40;	break;
			case 50:	viewId = R.id.BackgroundLight50;	break;
			case 60:	viewId = R.id.BackgroundLight60;	break;
			case 70:	viewId = R.id.BackgroundLight70;	break;
			case 80:	viewId = R.id.BackgroundLight80;	break;
			case 90:	viewId = R.id.BackgroundLight90;	break;
			case 100:	viewId = R.id.BackgroundLight100;	break;
			default:		break;
			}		
			
		} else {
			
			switch (bgSelector) {
			case 0:		viewId = R.id.BackgroundDark0;		break;
			case 10:	viewId = R.id.BackgroundDark10;	break;
			case 20:	viewId = R.id.BackgroundDark20;	break;
			case 30:	viewId = R.id.BackgroundDark30;	break;
			case 40:	viewId = R.id.BackgroundDark40;	break;
			case 50:	viewId = R.id.BackgroundDark50;	break;
			case 60:	viewId = R.id.BackgroundDark60;	break;
			case 70:	viewId = R.id.BackgroundDark70;	break;
			case 80:	viewId = R.id.BackgroundDark80;	break;
			case 90:	viewId = R.id.BackgroundDark90;	break;
			case 100:	viewId = R.id.BackgroundDark100;	break;
			default:		break;
			}
			
		}
		
		// A fresh background layout is inflated, and only the chosen id is made visible; the other
		// background views keep whatever visibility the layout gives them.
		RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget2_background);			
		v.setViewVisibility(viewId, View.VISIBLE);
		
		// Clearing the wrapper before adding means repeated updates replace the background instead
		// of stacking a new one on top.
		views.removeAllViews(R.id.WidgetBackgroundWrapper);	
		views.addView(R.id.WidgetBackgroundWrapper, v);
		
		//assign click action
		assignListClickAction(views,R.id.WidgetTaskListWrapper,widgetPrefs);		
				
	}
	
    /**
     * Starts by clearing the three header slots and hiding all six header backgrounds and all
     * three small overlay buttons. It then makes exactly one background visible, and finally shows
     * either overlay buttons or slot buttons.
     */
    private void buildHeader(RemoteViews views, WidgetPrefs widgetPrefs) {
    	    	
    	//clear the header
        views.removeAllViews(R.id.WidgetHeaderPos1);
        views.removeAllViews(R.id.WidgetHeaderPos2);
        views.removeAllViews(R.id.WidgetHeaderPos3);        
        
        //if no buttons are to be displayed - hide	
        int listButtonVisibility = View.INVISIBLE;            
        // Disabled slot buttons stay INVISIBLE and keep their space. They become GONE, collapsing
        // the row, only when both list buttons and the config button are off.
        if(!widgetPrefs.getShowListButtons() && !widgetPrefs.getShowConfigButton()) {
        	listButtonVisibility = View.GONE;
        }
                
        //hide background
        views.setViewVisibility(R.id.WidgetHeaderBackground, View.GONE);
        views.setViewVisibility(R.id.WidgetHeaderBackground25, View.GONE);
        views.setViewVisibility(R.id.WidgetHeaderBackground50, View.GONE);
        
        views.setViewVisibility(R.id.WidgetHeaderBackgroundLight, View.GONE);
        views.setViewVisibility(R.id.WidgetHeaderBackgroundLight25, View.GONE);
        views.setViewVisibility(R.id.WidgetHeaderBackgroundLight50, View.GONE);
        
        //hide overlay button views
        views.setViewVisibility(R.id.WidgetSmallPrevList, View.GONE);
        views.setViewVisibility(R.id.WidgetSmallNextList, View.GONE);
        views.setViewVisibility(R.id.WidgetSmallSettingsButton, View.GONE);
        
        // Determine which layout to use for the buttons
        int viewID;
        // The button view id depends on theme and button height, and any height other than thin or
        // thick gets the default id. The background follows the MIN_TRANSPARENCY thresholds; for
        // example, a light theme at 80 shows WidgetHeaderBackgroundLight50.
        if(widgetPrefs.getWidgetTheme() == WidgetPrefs.THEME_LIGHT) {
        	
        	switch(widgetPrefs.getButtonHeight()) {
            case WidgetPrefs.BTN_HEIGHT_THIN:	viewID = R.id.WidgetImageButtonLightThin;	break;
            case WidgetPrefs.BTN_HEIGHT_THICK: viewID = R.id.WidgetImageButtonLightThick; 	break;
            default:  	viewID = R.id.WidgetImageButtonLight;   	break;
        	} 
        	
        	//determine suitable background
        	if(widgetPrefs.getTransparency() >= MIN_TRANSPARENCY_50) {
        		
        		views.setViewVisibility(R.id.WidgetHeaderBackgroundLight50, View.VISIBLE);
        		
        	} else if (widgetPrefs.getTransparency() >= MIN_TRANSPARENCY_25) {
        		
        		views.setViewVisibility(R.id.WidgetHeaderBackgroundLight25, View.VISIBLE);
        		
        	} else {
        		
        		views.setViewVisibility(R.id.WidgetHeaderBackgroundLight, View.VISIBLE);
        		
        	}
        	
        } else {
        	
            switch(widgetPrefs.getButtonHeight()) {
            case WidgetPrefs.BTN_HEIGHT_THIN:	viewID = R.id.WidgetImageButtonThin;	break;
            case WidgetPrefs.BTN_HEIGHT_THICK: viewID = R.id.WidgetImageButtonThick; 	break;
            default:  	viewID = R.id.WidgetImageButton;   	break;
        	} 
        	
        	//determine suitable background
        	if(widgetPrefs.getTransparency() >= MIN_TRANSPARENCY_50) {
        		
        		views.setViewVisibility(R.id.WidgetHeaderBackground50, View.VISIBLE);
        		
        	} else if (widgetPrefs.getTransparency() >= MIN_TRANSPARENCY_25) {
        		
        		views.setViewVisibility(R.id.WidgetHeaderBackground25, View.VISIBLE);

        	} else {
        		
        		views.setViewVisibility(R.id.WidgetHeaderBackground, View.VISIBLE);
        		
        	}
        	
        }
        
        // Overlay mode uses the small buttons inside the main layout instead of inflating slot
        // views. The settings overlay is shown here whatever getShowConfigButton returns.
        if(widgetPrefs.getOverlayButtons()) { 
        
            //position 1 previous list button            
            if(widgetPrefs.getShowListButtons()) {
            	
            	views.setViewVisibility(R.id.WidgetSmallPrevList, View.VISIBLE);
            	Bundle extras = new Bundle();            	
            	extras.putInt(EXTRA_BUTTON_CODE, BUTTON_PREV_LIST);            	
            	setOnClick(views, R.id.WidgetSmallPrevList, WidgetService.class, extras, widgetPrefs);
            
            }

            //position 2 next list button            
            if(widgetPrefs.getShowListButtons()) {
            	
            	views.setViewVisibility(R.id.WidgetSmallNextList, View.VISIBLE);
            	Bundle extras = new Bundle();            	
            	extras.putInt(EXTRA_BUTTON_CODE, BUTTON_NEXT_LIST);
            	setOnClick(views, R.id.WidgetSmallNextList, WidgetService.class, extras, widgetPrefs);
            
            }
            
            
            //position 3 settings button            
        	views.setViewVisibility(R.id.WidgetSmallSettingsButton, View.VISIBLE);            
            // The configure screen is chosen by widget size; 3x3, 4x2, 4x3 and 4x4 have their own
            // classes, and any other size falls back to WidgetConfigure.
            Class<?> targetClass = WidgetConfigure.class;
            if(widgetPrefs.getWidgetSize() == WidgetPrefs.SIZE_3x3) {
            	targetClass = WidgetConfigure3x3.class;
            } else if(widgetPrefs.getWidgetSize() == WidgetPrefs.SIZE_4x2) {
            	targetClass = WidgetConfigure4x2.class;
            } else if(widgetPrefs.getWidgetSize() == WidgetPrefs.SIZE_4x3) {
            	targetClass = WidgetConfigure4x3.class;
            } else if(widgetPrefs.getWidgetSize() == WidgetPrefs.SIZE_4x4) {
            	targetClass = WidgetConfigure4x4.class;
            }
            
            // The extras are null, so the intent carries only the widget id. setOnClick decides
            // between an activity and a service PendingIntent from the class type.
            setOnClick(views, R.id.WidgetSmallSettingsButton, targetClass, null, widgetPrefs);
            
                        
        } else {
        
            //position 1 previous list button
            RemoteViews rv = obtainView(viewID, widgetPrefs.getShowListButtons(), listButtonVisibility);            
            // Each slot inflates its own widget2_views copy, so the same viewID can be reused in
            // all three slots. Visibility comes from obtainView: the button is shown when enabled,
            // otherwise it gets listButtonVisibility.
            rv.setImageViewResource(viewID, R.drawable.widget_left);
        	
        	Bundle extras = new Bundle();
        	extras.putInt(EXTRA_BUTTON_CODE, BUTTON_PREV_LIST);        	
        	// The click handler is attached even when the button ends up invisible or gone.
        	setOnClick(rv, viewID, WidgetService.class, extras, widgetPrefs);        	

        	views.addView(R.id.WidgetHeaderPos1, rv);
            
            //position 2 next list button  
            rv = obtainView(viewID, widgetPrefs.getShowListButtons(), listButtonVisibility);            
            rv.setImageViewResource(viewID, R.drawable.widget_right);
        	
        	extras = new Bundle();
        	extras.putInt(EXTRA_BUTTON_CODE, BUTTON_NEXT_LIST);
        	setOnClick(rv, viewID, WidgetService.class, extras, widgetPrefs);
        	
        	views.addView(R.id.WidgetHeaderPos2, rv);
            
            //position 3 settings button
            rv = obtainView(viewID, widgetPrefs.getShowConfigButton(), listButtonVisibility);            
            // Visibility of the settings slot follows getShowConfigButton, while its hidden state
            // is the same fallback the list buttons use.
            rv.setImageViewResource(viewID, R.drawable.widget_settings);
            
            Class<?> targetClass = WidgetConfigure.class;
            if(widgetPrefs.getWidgetSize() == WidgetPrefs.SIZE_3x3) {
            	targetClass = WidgetConfigure3x3.class;
            } else if(widgetPrefs.getWidgetSize() == WidgetPrefs.SIZE_4x2) {
            	targetClass = WidgetConfigure4x2.class;
            } else if(widgetPrefs.getWidgetSize() == WidgetPrefs.SIZE_4x3) {
            	targetClass = WidgetConfigure4x3.class;
            } else if(widgetPrefs.getWidgetSize() == WidgetPrefs.SIZE_4x4) {
            	targetClass = WidgetConfigure4x4.class;
            }
            
            setOnClick(rv, viewID, targetClass, null, widgetPrefs);
            
            views.addView(R.id.WidgetHeaderPos3, rv);        
            
            //set the settings overlay if this button is disabled
            if(!widgetPrefs.getShowConfigButton()) {            
                // When the settings slot is disabled, the small overlay settings button is shown
                // instead, so the configure screen keeps a click target. When the slot is enabled,
                // the overlay is hidden.
                views.setViewVisibility(R.id.WidgetSmallSettingsButton, View.VISIBLE);                 
                setOnClick(views, R.id.WidgetSmallSettingsButton, targetClass, null, widgetPrefs);
            } else {
            	views.setViewVisibility(R.id.WidgetSmallSettingsButton, View.GONE);
            }
            
        }
    }	    
	
    /**
     * Mirrors buildHeader: the page-up and page-down buttons depend on getScrollButtons, and the
     * add-task button depends on getShowNewTask. The theme, height and transparency rules are the
     * same as for the header.
     */
    private void buildFooter(RemoteViews views, WidgetPrefs widgetPrefs) {

    	//clear the footer
        views.removeAllViews(R.id.WidgetFooterPos1);
        views.removeAllViews(R.id.WidgetFooterPos2);
        views.removeAllViews(R.id.WidgetFooterPos3);
                
        //if buttons are not to be displayed - show placeholder
        int listButtonVisibility = View.INVISIBLE;            
        // Example: with scroll buttons off and new task on, the hidden page buttons are INVISIBLE
        // and keep their width. Only when both settings are off do they become GONE.
        if(!widgetPrefs.getScrollButtons() && !widgetPrefs.getShowNewTask()) {
        	listButtonVisibility = View.GONE;
        }      
        
        //hide background
        views.setViewVisibility(R.id.WidgetFooterBackground, View.GONE);
        views.setViewVisibility(R.id.WidgetFooterBackground25, View.GONE);
        views.setViewVisibility(R.id.WidgetFooterBackground50, View.GONE);
        
        views.setViewVisibility(R.id.WidgetFooterBackgroundLight, View.GONE);
        views.setViewVisibility(R.id.WidgetFooterBackgroundLight25, View.GONE);
        views.setViewVisibility(R.id.WidgetFooterBackgroundLight50, View.GONE);
        
        //hide overlay button views
        views.setViewVisibility(R.id.WidgetSmallPageUp, View.GONE);
        views.setViewVisibility(R.id.WidgetSmallPageDown, View.GONE);
        views.setViewVisibility(R.id.WidgetSmallAddTask, View.GONE);                
        
        // Determine which layout to use for the buttons
        int viewID;
        if(widgetPrefs.getWidgetTheme() == WidgetPrefs.THEME_LIGHT) {
        	
        	switch(widgetPrefs.getButtonHeight()) {
            case WidgetPrefs.BTN_HEIGHT_THIN:	viewID = R.id.WidgetImageButtonLightThin;	break;
            case WidgetPrefs.BTN_HEIGHT_THICK: viewID = R.id.WidgetImageButtonLightThick; 	break;
            default:  	viewID = R.id.WidgetImageButtonLight;   	break;
        	} 
        	
        	//determine suitable background
        	if(widgetPrefs.getTransparency() >= MIN_TRANSPARENCY_50) {
        		
        		views.setViewVisibility(R.id.WidgetFooterBackgroundLight50, View.VISIBLE);
        		
        	} else if (widgetPrefs.getTransparency() >= MIN_TRANSPARENCY_25) {
        		
        		views.setViewVisibility(R.id.WidgetFooterBackgroundLight25, View.VISIBLE);

        	} else {
        		
        		views.setViewVisibility(R.id.WidgetFooterBackgroundLight, View.VISIBLE);

        	}
        	
        	
        } else {
        	
            switch(widgetPrefs.getButtonHeight()) {
            case WidgetPrefs.BTN_HEIGHT_THIN:	viewID = R.id.WidgetImageButtonThin;	break;
            case WidgetPrefs.BTN_HEIGHT_THICK: viewID = R.id.WidgetImageButtonThick; 	break;
            default:  	viewID = R.id.WidgetImageButton;   	break;
        	} 
        	
        	//determine suitable background
        	if(widgetPrefs.getTransparency() >= MIN_TRANSPARENCY_50) {
        		
        		views.setViewVisibility(R.id.WidgetFooterBackground50, View.VISIBLE);
        		
        	} else if (widgetPrefs.getTransparency() >= MIN_TRANSPARENCY_25) {
        		
        		views.setViewVisibility(R.id.WidgetFooterBackground25, View.VISIBLE);

        	} else {
        		
        		views.setViewVisibility(R.id.WidgetFooterBackground, View.VISIBLE);
        		
        	}
        	
        }
        
        // In overlay mode each small footer button is shown only when its setting is on, unlike
        // the header's settings overlay.
        if(widgetPrefs.getOverlayButtons()) { 
        
            //position 1 page up button
            if(widgetPrefs.getScrollButtons()) {
            
            	views.setViewVisibility(R.id.WidgetSmallPageUp, View.VISIBLE);
            	Bundle extras = new Bundle();
            	extras.putInt(EXTRA_BUTTON_CODE, BUTTON_PAGE_UP);            	
            	setOnClick(views, R.id.WidgetSmallPageUp, WidgetService.class, extras, widgetPrefs);
            
            }

            //position 2 page down button            
            if(widgetPrefs.getScrollButtons()) {
            
            	views.setViewVisibility(R.id.WidgetSmallPageDown, View.VISIBLE);
            	Bundle extras = new Bundle();            	
            	extras.putInt(EXTRA_BUTTON_CODE, BUTTON_PAGE_DOWN);
            	setOnClick(views, R.id.WidgetSmallPageDown, WidgetService.class, extras, widgetPrefs);            
            }
            
            
            //position 3 add task button            
            if(widgetPrefs.getShowNewTask()){
                views.setViewVisibility(R.id.WidgetSmallAddTask, View.VISIBLE);            
                Bundle extras = new Bundle();                        	
            	// The add-task click opens DashboardActivity with the widget's list id and a
            	// newTask flag, the same extras that ACTION_NEW_TASK produces in
            	// getListClickIntent.
            	extras.putLong("widgetListId", widgetPrefs.getListId());
            	extras.putBoolean("newTask", true);
                setOnClick(views, R.id.WidgetSmallAddTask, DashboardActivity.class, extras, widgetPrefs);            
            }
               
        } else {
        	        			
            //position 1 page up button            
            RemoteViews rv = obtainView(viewID, widgetPrefs.getScrollButtons(), listButtonVisibility);
            rv.setImageViewResource(viewID, R.drawable.widget_up);
            
        	Bundle extras = new Bundle();
        	extras.putInt(EXTRA_BUTTON_CODE, BUTTON_PAGE_UP);
        	setOnClick(rv, viewID, WidgetService.class, extras, widgetPrefs);
        	views.addView(R.id.WidgetFooterPos1, rv);
            
            //position 2 page down button
            rv = obtainView(viewID, widgetPrefs.getScrollButtons(), listButtonVisibility);            
            rv.setImageViewResource(viewID, R.drawable.widget_down);
        	
        	extras = new Bundle();
        	extras.putInt(EXTRA_BUTTON_CODE, BUTTON_PAGE_DOWN);
        	setOnClick(rv, viewID, WidgetService.class, extras, widgetPrefs);            
        	views.addView(R.id.WidgetFooterPos2, rv);
            
            //position 3 add task
            rv = obtainView(viewID, widgetPrefs.getShowNewTask(), listButtonVisibility);
            // Visibility of the add-task slot follows getShowNewTask, and its click target is set
            // regardless of that.
            rv.setImageViewResource(viewID, R.drawable.widget_plus);
            extras = new Bundle();        
        	extras.putLong("widgetListId", widgetPrefs.getListId());
        	extras.putBoolean("newTask", true);
            setOnClick(rv, viewID, DashboardActivity.class, extras, widgetPrefs);            
            views.addView(R.id.WidgetFooterPos3, rv);
           
        
        }
               
    }
    
	/**
	 * Queries ScrollProvider for this widget's rows and appends one widget_row_dynamic view per
	 * cursor row, in cursor order. Column indices are resolved once before the loop, and the
	 * cursor is closed after the last row.
	 */
	private void buildTaskList(RemoteViews views, WidgetPrefs widgetPrefs) {

        views.removeAllViews(R.id.WidgetTaskList);		
        
        // The widget id is appended as a path segment; for example, widget 12 queries CONTENT_URI
        // followed by "/12".
        Uri qUri = Uri.parse(ScrollProvider.CONTENT_URI.toString() + "/" + widgetPrefs.widgetId);
        
        Cursor c = context.getContentResolver().query(qUri, QUERY_COLUMNS, null, null, null);
        	        
        // getColumnIndex returns -1 for a column name that is not in the result.
        int taskDescriptionColumn = c.getColumnIndex("task_description");
        int taskDescriptionShortColumn = c.getColumnIndex("task_description_short");
        int taskDescriptionUnformattedColumn = c.getColumnIndex("task_description_unformatted");
        int headingColumn = c.getColumnIndex("heading");
        int clickUriColumn = c.getColumnIndex("click_uri");
        int indentColumn = c.getColumnIndex("indent_text");
        
        Uri clickUri = null;
        Intent clickIntent = null;
        PendingIntent clickPendingIntent = null;
        RemoteViews rv = null;
        
        while(c.moveToNext()) {
             
            // Each row gets its own RemoteViews, because the row is added to the list as a
            // separate child.
            rv = new RemoteViews(context.getPackageName(), R.layout.widget_row_dynamic);
            
            //task description (fall back to the short, then the unformatted version)
            if (!c.isNull(taskDescriptionColumn)) {
            	
            	//try simple task description first
            	try {
            		
            		// The full description is parsed as HTML first. If that throws a
            		// RuntimeException, the short description is tried. If that also fails, the
            		// unformatted text is set without HTML parsing. The chain runs only when the
            		// full description column is non-null, and row formatting is applied to
            		// whichever text was set.
            		rv.setTextViewText(R.id.WidgetText, Html.fromHtml(c.getString(taskDescriptionColumn)));
            		            		
            	} catch (RuntimeException e) {
            		
            		//try short description
            		try {
            			
            			rv.setTextViewText(R.id.WidgetText, Html.fromHtml(c.getString(taskDescriptionShortColumn)));
            			
            		} catch (Exception e2) {
            			            
            			//finally show an unformatted version
            			rv.setTextViewText(R.id.WidgetText, c.getString(taskDescriptionUnformattedColumn));
            			
            		} 
            		
            	} 
            	            	
            	//apply view context to row
                applyRowFormatting(rv,R.id.WidgetText,widgetPrefs);
                
            }
                        
            //heading
            if (!c.isNull(headingColumn)) {
            
            	// Headings are parsed as HTML with no fallback text.
            	rv.setTextViewText(R.id.WidgetHeading, Html.fromHtml(c.getString(headingColumn)));
            	applyRowFormatting(rv,R.id.WidgetHeading,widgetPrefs);

            }            
            
            //pending intent (row click)
            if (!c.isNull(clickUriColumn)) {
        
                // A row with a click_uri opens that URI with ACTION_VIEW and carries the widget
                // id. Rows without one get the widget-wide list click action instead.
                clickUri = Uri.parse(
                        c.getString(clickUriColumn)
                );
                
                clickIntent = new Intent(Intent.ACTION_VIEW, clickUri);                            
                clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetPrefs.widgetId);
                // The pre-incremented request code gives each row its own PendingIntent.
                clickPendingIntent = PendingIntent.getActivity(context, ++distinctRequestCode, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);                            
               
                rv.setOnClickPendingIntent(R.id.WidgetRow, clickPendingIntent);
            
            } else {

            	assignListClickAction(rv,R.id.WidgetRow,widgetPrefs);

            }
            
            //row indent text
            if (!c.isNull(indentColumn)) {
                
              // The indent text is set as plain text, without HTML parsing.
              rv.setTextViewText(R.id.WidgetIndent, c.getString(indentColumn));
              applyRowFormatting(rv,R.id.WidgetIndent,widgetPrefs);
              
            }
            
            // Rows are appended in the order the cursor returns them.
            views.addView(R.id.WidgetTaskList, rv);            
        }
        
        //close cursor
        c.close();
	}	

	/**
	 * A max-lines value of 0 or less becomes 9999, which is effectively unlimited. Row padding
	 * forces a minimum of 2 lines and raises a maximum of 1 to 2 so the minimum never exceeds the
	 * maximum. For example, maxLines 1 with padding gives min 2 and max 2, while maxLines 0 gives
	 * max 9999. The text size is applied through TextView.setTextSize(float), which reads the
	 * value as scaled pixels.
	 */
	public void applyRowFormatting(RemoteViews rv, int viewId, WidgetPrefs widgetPrefs) {

		int maxLines = widgetPrefs.getMaxLines();		
		if(maxLines <= 0) { maxLines = 9999; }
		
		// padding
		if (widgetPrefs.getRowPadding()) {

			if (maxLines == 1) {
				maxLines = 2;
			}

			rv.setInt(viewId, "setMinLines", 2);

		}

		// apply context to row
		rv.setInt(viewId, "setMaxLines", maxLines);
		float textSize = widgetPrefs.getTextSize();		
		rv.setFloat(viewId, "setTextSize", textSize);
		
	}
	
	//map resource id into one of our layout file RemoteViews
	private RemoteViews obtainView(int viewID, boolean visible, int viewVisibility) {
		
		// widget2_views holds every button variant, and only the requested id's visibility is set.
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget2_views);					
				
		// Example: visible false with a fallback of GONE yields GONE, and visible true always
		// yields VISIBLE.
		rv.setViewVisibility(viewID, (visible?View.VISIBLE:viewVisibility));
						
		return rv;
	}	
	
	/**
	 * When getListClickIntent returns null (ACTION_NOTHING), the view's click handler is replaced
	 * through removeOnClick rather than left as it was.
	 */
	public void assignListClickAction(RemoteViews views, int viewID, WidgetPrefs widgetPrefs) {
		
		Intent intent = getListClickIntent(widgetPrefs);
		if(intent != null) {
			setOnClickActivity(views, viewID, intent, widgetPrefs);
		} else {
			removeOnClick(views, viewID);
		}
		
	}
	
	/**
	 * Mapping of click actions: ACTION_OPEN_NORMAL opens DashboardActivity with no list id,
	 * ACTION_OPEN_LIST adds widgetListId, and ACTION_NEW_TASK also adds newTask=true.
	 * ACTION_CONFIG opens the size-specific configure screen, ACTION_NOTHING gives null, and any
	 * other value opens DashboardActivity with widgetListId. Every non-null result also gets the
	 * widget id.
	 */
	public Intent getListClickIntent(WidgetPrefs widgetPrefs) {
		
		Intent intent = null;
		
		Bundle extras = null;
		if(widgetPrefs.getClickAction() == WidgetPrefs.ACTION_OPEN_NORMAL || widgetPrefs.getClickAction() == WidgetPrefs.ACTION_OPEN_LIST || widgetPrefs.getClickAction() == WidgetPrefs.ACTION_NEW_TASK) {
			
			extras = new Bundle();
			if(widgetPrefs.getClickAction() == WidgetPrefs.ACTION_OPEN_LIST || widgetPrefs.getClickAction() == WidgetPrefs.ACTION_NEW_TASK) {
				extras.putLong("widgetListId", widgetPrefs.getListId());
			}
			if(widgetPrefs.getClickAction() == WidgetPrefs.ACTION_NEW_TASK) {
				extras.putBoolean("newTask", true);
			}
			intent = new Intent(context, DashboardActivity.class);		
			intent.putExtras(extras);
		
		} else if (widgetPrefs.getClickAction() == WidgetPrefs.ACTION_CONFIG) {
			
			// These are separate ifs rather than an else chain, but a single size value can match
			// at most one of them.
			Class<?> targetClass = WidgetConfigure.class;
            if(widgetPrefs.getWidgetSize() == WidgetPrefs.SIZE_3x3) {
            	targetClass = WidgetConfigure3x3.class;
            }
            if(widgetPrefs.getWidgetSize() == WidgetPrefs.SIZE_4x2) {
            	targetClass = WidgetConfigure4x2.class;
            }            
            if(widgetPrefs.getWidgetSize() == WidgetPrefs.SIZE_4x3) {
            	targetClass = WidgetConfigure4x3.class;
            }
            if(widgetPrefs.getWidgetSize() == WidgetPrefs.SIZE_4x4) {
            	targetClass = WidgetConfigure4x4.class;
            }
            
			intent = new Intent(context, targetClass);
		
		} else if (widgetPrefs.getClickAction() == WidgetPrefs.ACTION_NOTHING) {
		
			intent = null;
		
		} else {
			
			extras = new Bundle();
        	extras.putLong("widgetListId", widgetPrefs.getListId());
        	intent = new Intent(context, DashboardActivity.class);		
			intent.putExtras(extras);            
        	
		}
		
		if(intent != null) {
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetPrefs.widgetId);
		}
		
		return intent;
		
	}
    
	//set onclick action to an update widget button
    private void setOnClick(RemoteViews rv, int btn, Class<?> targetClass, Bundle extras, WidgetPrefs widgetPrefs){
    	
        Intent intent = new Intent(context, targetClass);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetPrefs.widgetId);
        if(extras != null) {
            intent.putExtras(extras);
        }        	

        // The target's class decides between an activity and a service PendingIntent; a class that
        // is neither leaves the view without a click handler.
        if(Activity.class.isAssignableFrom(targetClass)) {
        	
            setOnClickActivity(rv, btn, intent, widgetPrefs);        
        	
        } else if (Service.class.isAssignableFrom(targetClass)) {
        	
            setOnClickService(rv, btn, intent, widgetPrefs);        	
        	
        }        
        
    }
    
    //onclick specific to activities
    private void setOnClickActivity(RemoteViews rv, int btn, Intent intent, WidgetPrefs widgetPrefs){
    	
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetPrefs.widgetId);
        // The fresh request code keeps this PendingIntent separate from the other buttons'
        // intents, and FLAG_UPDATE_CURRENT refreshes the extras if a matching one already exists.
        PendingIntent pendingIntent = PendingIntent.getActivity( context, ++distinctRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT );

        if(pendingIntent != null) {
            rv.setOnClickPendingIntent(btn, pendingIntent);
        }
        
    }
    
    //onclick specific to services
    private void setOnClickService(RemoteViews rv, int btn, Intent intent, WidgetPrefs widgetPrefs){
    	
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetPrefs.widgetId);
        // The service variant mirrors the activity one, so that WidgetService receives the button
        // code and the widget id.
        PendingIntent pendingIntent = PendingIntent.getService( context, ++distinctRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT );
        
        if(pendingIntent != null) {
            rv.setOnClickPendingIntent(btn, pendingIntent);
        }        
        
    }	
    
    //remove onclick 
    private void removeOnClick(RemoteViews rv, int btn) {
            	
        // Overwrites any earlier click handler on the view with a PendingIntent that wraps an
        // empty Intent under a fresh request code.
        Intent intent = new Intent();
        PendingIntent pendingIntent = PendingIntent.getActivity( context, ++distinctRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT );
        rv.setOnClickPendingIntent(btn, pendingIntent);
        
    }
	
}
