package com.galsanor.tasks_trial.calendar;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.Time;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.GoogleHeaders;
import com.google.api.client.googleapis.GoogleUrl;
import com.google.api.client.googleapis.MethodOverride;
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;
import com.galsanor.tasks_trial.Dbg;
import com.galsanor.tasks_trial.UserPrefs;
import com.galsanor.tasks_trial.Util;
import com.galsanor.tasks_trial.cal2.model.CalendarFeed;
import com.galsanor.tasks_trial.cal2.model.EventFeed;
import com.galsanor.tasks_trial.cal2.model.Link;
import com.galsanor.tasks_trial.calendar.model.CalendarClient;
import com.galsanor.tasks_trial.calendar.model.CalendarUrl;
import com.galsanor.tasks_trial.calendar.model.entry.BatchEntry;
import com.galsanor.tasks_trial.calendar.model.entry.CalendarEntry;
import com.galsanor.tasks_trial.calendar.model.entry.EventEntry;
import com.galsanor.tasks_trial.calendar.model.entry.SettingsEntry;
import com.galsanor.tasks_trial.calendar.model.feed.BatchFeed;
import com.galsanor.tasks_trial.calendar.model.feed.SettingsFeed;
import com.galsanor.tasks_trial.calendar.model.tag.CategoryTag;
import com.galsanor.tasks_trial.calendar.model.tag.WhenTag;
import com.galsanor.tasks_trial.db.DBLocalUtils;
import com.galsanor.tasks_trial.db.DBQueries;

import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper class that pushes all the data from GTasks up to the
 * Google Calendar by deleting everything from the selected
 * calendar and then adding all the tasks to the calendar.
 */
public class CalendarSyncHelper2 {
	
	private static final String AUTH_TOKEN_TYPE = "cl";
	private static final String PREFS_NAME_BASE = "GCAL_INFO_";
	private static final String PREF_AUTH_TOKEN = "authToken";
	private static final String PREF_GSESSIONID = "gsessionid";
	private static final String PREF_GCAL_ID = "gcalId";
	private static final int MAX_CREATION_COUNT = 4;
	
	private Context context;
	private String accountName;
	private String authToken;
	private String gsessionid;
	private HttpTransport transport;
	private CalendarClient client;
	private CalendarEntry calendarEntry;
	private Activity callingActivity;
	
	public CalendarSyncHelper2(Context context, String accountName, Activity callingActivity) {
		
		this.context = context;
		this.accountName = accountName;
		this.callingActivity = callingActivity;
		
		setup();
		
	}
	
	private void setup() {
		
		if (!UserPrefs.isInitialized()) {
			UserPrefs.init(context);
		}
		
		transport = AndroidHttp.newCompatibleTransport();
		
        // Ensure GoogleUtils loggers are set to OFF.
        Logger.getLogger("com.google.api.client").setLevel(Level.OFF);
        
        // Check to see if we need to reset the creation counter
        if (UserPrefs.getPushGCal()) {
        	// Reset only while push is on. createCalendar turns push off when the count reaches
        	// the max, so turning push back on starts the count again from 0.
        	if (getCreationCount() >= MAX_CREATION_COUNT) {
        		resetCreationCount();
        	}
        }
        
        // Retrieve gsessionid from preferences
        gsessionid = getPrefs().getString(PREF_GSESSIONID, null);
        
        // MethodOverride lets methods the transport cannot send directly go out as POST with an
        // override header.
        final MethodOverride override = new MethodOverride();
        final HttpExecuteInterceptor httpExecuteInterceptor =
            new HttpExecuteInterceptor() {
              public void intercept(HttpRequest request) throws IOException {
                GoogleHeaders headers = (GoogleHeaders) request.getHeaders();
                headers.setGoogleLogin(authToken);
                // gsessionid may still be null here until a 302 has been seen or one was saved for
                // this account.
                request.getUrl().set("gsessionid", gsessionid); // for batch
                override.intercept(request);
              }
            };
        
        final HttpUnsuccessfulResponseHandler httpUnsuccessfulResponseHandler =
        	new HttpUnsuccessfulResponseHandler() {
        		public boolean handleResponse(HttpRequest request, HttpResponse response, boolean supportsRetry) {
                
        			boolean shouldRetry = false;
                
        			switch (response.getStatusCode()) {

        				// The redirect carries a gsessionid that batch posts need. It is stored
        				// and put on every later request by the interceptor, and the request is
        				// re-sent.
        				case 302: {
    					
        					// For batch requests, we need to remember the gsessionId
        					GoogleUrl url = new GoogleUrl(response.getHeaders().getLocation());
        					gsessionid = (String) url.getFirst("gsessionid");
        					SharedPreferences.Editor editor = getPrefs().edit();
        					editor.putString(PREF_GSESSIONID, gsessionid);
        					editor.commit();
        					shouldRetry = true;
        					break;
        				}
        				// Drops the token without retrying. gotAccount only fetches a new token
        				// while authToken is null, so the next handled 401/403 gets a fresh one.
        				case 401: {
    					
        					// Invalidate token on unauthorized
        					GoogleAccountManager accountManager = new GoogleAccountManager(context);
        					accountManager.invalidateAuthToken(authToken);
        					authToken = null;
        					SharedPreferences.Editor editor = getPrefs().edit();
        					editor.remove(PREF_AUTH_TOKEN);
        					editor.commit();
        					break;
        				}
        			}
                
        			return shouldRetry;
        			
        		}
        	};
        	
        	HttpRequestInitializer httpRequestInitializer = new HttpRequestInitializer() {
        		public void initialize(HttpRequest httpRequest) {
                
        			GoogleHeaders headers = new GoogleHeaders();
        			headers.setApplicationName("GalsaNor-GTO/" + Util.getVersionName(context));
        			headers.gdataVersion = "2";
        			httpRequest.setHeaders(headers);
                
        			// client is assigned after the factory is built, but this runs per request, so
        			// it is set by the time any request exists.
        			client.initializeParser(httpRequest);
        			httpRequest.setInterceptor(httpExecuteInterceptor);
        			httpRequest.setUnsuccessfulResponseHandler(httpUnsuccessfulResponseHandler);
        			
        		}
        	};
        	
        	HttpRequestFactory httpRequestFactory = transport.createRequestFactory(httpRequestInitializer);
        	client = new CalendarClient(httpRequestFactory);
        	
        	gotAccount();
        	checkForCalendar();
		
	}
	
	public void doFullReplace() {
		
		if (calendarExists()) {
			boolean deleteSuccess = deleteAllEvents();
			if (deleteSuccess) {
				addAllTasks();
			} else if (!UserPrefs.getGCalSafeMode()) {
				addAllTasks();
				Dbg.log(this.getClass().getName(), "Calendar delete may have failed, add finished.");
			} else {
				Dbg.log(this.getClass().getName(), "Calendar delete may have failed, add not attempted (safe mode enabled).");
			}
		}
		
	}
	
	private SharedPreferences getPrefs() {
		
		// Each account has its own preference file, so the ids, counters and session are kept per
		// account.
		return context.getSharedPreferences(PREFS_NAME_BASE + accountName, Context.MODE_PRIVATE);
		
	}
	
	private void resetCreationCount() {
		
		getPrefs().edit().putInt("creationCount", 0).commit();
		
	}
	
	private void incrementCreationCount() {
		
		int count = getCreationCount();
		getPrefs().edit().putInt("creationCount", ++count).commit();
		
	}
	
	private int getCreationCount() {
		
		return getPrefs().getInt("creationCount", 0);
		
	}
	
	private void checkForCalendar() {

		ArrayList<CalendarEntry> calendarList = new ArrayList<CalendarEntry>();
    	
    	try {
    		int errCount = 0;
    		// Three failed fetches in a row give up the calendar list for this run.
    		int MAX_ERRORS = 3;
    		
		    CalendarUrl url = CalendarUrl.forAllCalendarsFeed();
		    
		    String nextLink = null;
		    
		    // retry the calendar feed fetch a few times before giving up
		    while (true) {
			    try {
				    
	    			// url moves to the next page only after a page succeeds. A retry refetches the
	    			// failed page, and earlier pages stay in calendarList.
	    			do {
					    CalendarFeed resultFeed = client.executeGetCalendarFeed(url);
					    if (resultFeed.calendars != null) {
					    	calendarList.addAll(resultFeed.calendars);
					    }
					
					    nextLink = resultFeed.getNextLink();
					    if (nextLink != null) {
					    	url = new CalendarUrl(nextLink);
					    }
	    			} while (nextLink != null);
					break;
    			} catch (IOException ex) {
		    		errCount++;
		    		Dbg.log(this.getClass().getName(),"Calendar time out "+errCount);
		    		if (errCount >= MAX_ERRORS) {
		    			throw ex;
		    		}
		    	}
		    }
    	} catch (IOException e) {
    		handleException(e);
    		// calendarEntry stays null after a failed fetch, so doFullReplace does nothing this
    		// run.
    		calendarList.clear();
    		return;
    	}
		
		//now that we have the cal list, search through it for a matching
		//user provide cal name
	
		//first check if this user created the calendar
		String calIdNull = "TinjaEmptyNullNothing";
		// The sentinel default marks "no id stored". It is compared ignoring case.
		String calId = getPrefs().getString(PREF_GCAL_ID, calIdNull);
		boolean hasCalId = !Util.equalNoCase(calId, calIdNull);
		
		boolean foundCal = false;
		
		String targetCalName = UserPrefs.getGCalName();
		
		// A stored id wins over a name match, so a calendar this app created is kept after the
		// user changes the name. A title that differs exactly, not just by case, is renamed.
		if (hasCalId) {
			for (CalendarEntry entry : calendarList) {
				if (Util.equalNoCase(entry.id, calId)) {
					foundCal = true;
					calendarEntry = entry;
					if (!Util.equal(entry.title, UserPrefs.getGCalName())) {
						renameCalendar();
					}
					break;
				}
			}
		}
		
		//now check if the user gave an available cal name
		if (!foundCal) {
			for (CalendarEntry entry : calendarList) {
				if (Util.equalNoCase(entry.title, targetCalName)) {
					foundCal = true;
					calendarEntry = entry;
					// Storing the id lets later runs match by id even if the calendar is renamed.
					getPrefs().edit().putString(PREF_GCAL_ID, entry.id).commit();
					break;
				}
			}
		}
		
		if (!foundCal) {
			createCalendar();
		}
		
	}
	
	private void createCalendar() {
		
		Dbg.log(this.getClass().getName(),"Creating new Calendar");
		
		CalendarUrl url = CalendarUrl.forOwnCalendarsFeed();
		CalendarEntry calendar = new CalendarEntry();
	    calendar.title = UserPrefs.getGCalName();
	    calendar.color = new CalendarEntry.ColorEntry();
	    calendar.color.value = "#125A12";
	    calendar.timezone = new CalendarEntry.TimezoneEntry();
	    calendar.timezone.value = getDefaultTimezone();
	    
	    try {
	    	calendarEntry = client.executeInsertCalendar(calendar, url);
	    	getPrefs().edit().putString(PREF_GCAL_ID, calendarEntry.id).commit();
	    	incrementCreationCount();
		    // After 4 created calendars for this account, push is switched off so repeated runs do
		    // not keep making new calendars.
		    if (getCreationCount() >= MAX_CREATION_COUNT) {
		    	Dbg.log(this.getClass().getName(), "Exceeded max creation count, turning off calendar push preference.");
		    	UserPrefs.setPushGCal(false);
		    }
	    } catch (IOException e) {
	    	handleException(e);
	    }
	    
	}
	
	private void renameCalendar() {
		
		if (calendarEntry != null) {
			Dbg.log(this.getClass().getName(),"Renaming calendar to " + UserPrefs.getGCalName());
			CalendarEntry original = calendarEntry.clone();
			calendarEntry.title = UserPrefs.getGCalName();
			try {
				calendarEntry = client.executePatchCalendarRelativeToOriginal(calendarEntry, original);
			} catch (IOException e) {
				handleException(e);
			}
		}
		
		
	}
	
	  private void handleException(Exception e) {
		  
			Dbg.log(this.getClass().getName(),e);
			
		    e.printStackTrace();
		    if (e instanceof HttpResponseException) {
		      int statusCode = ((HttpResponseException) e).getStatusCode();
		      // 401/403 should signal we need to get a new token
		      if (statusCode == 401 || statusCode == 403) {
		        gotAccount();
		      }
		    }
		    
	  }
	  
	  private void gotAccount() {
		    // Get the auth token for the account if we don't have one yet
		    GoogleAccountManager accountManager = new GoogleAccountManager(context);
		    Account account = accountManager.getAccountByName(accountName);
		    if (account != null && authToken == null) {
		      AccountManagerFuture<Bundle> future;
		      // With an activity, the account manager can prompt the user. Without one it is
		      // called with notifyAuthFailure false.
		      if (callingActivity != null) {
			      future = accountManager.getAccountManager().getAuthToken(
			          account, AUTH_TOKEN_TYPE, null, callingActivity, null, null);
		      } else {
			      future = accountManager.getAccountManager().getAuthToken(
					          account, AUTH_TOKEN_TYPE, false, null /*callback*/, null /*handler*/);
		    	  
		      }
		      try {
		        // getResult blocks until the account manager answers. Any failure leaves authToken
		        // unchanged.
		        Bundle bundle = future.getResult();
		        if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
		          authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
		        }
		      } catch (Exception e) {
		        handleException(e);
		      }
		    }
	  }
	  
	  public boolean deleteAllEvents() {
		  
		  boolean retValue = false;
		  
		  if (calendarEntry == null) {
			  //go no further
		  } else {
			  CalendarUrl getUrl = null;
			  
			  int lastResultCount = 0;
			  ArrayList<String> lastEventIds = null;
			  boolean seemStuck = false;
			  
			  int maxResults;
			  // Safe mode deletes one event per round, so each batch touches at most one event.
			  if (UserPrefs.getGCalSafeMode()) {
				  maxResults = 1;
			  } else {
				  maxResults = 25;
			  }
			  
			  EventFeed feed = null;
			  try {
				  getUrl = new CalendarUrl(Link.find(calendarEntry.links, "http://schemas.google.com/gCal/2005#eventFeed"));
				  getUrl.maxResults = maxResults;
				  feed = client.executeGetEventFeed(getUrl);
			  } catch (IOException e) {
				  handleException(e);
			  }
			  
			  // Stops when the feed is empty, the first fetch fails (feed is null), two rounds in
			  // a row return the same count below maxResults, or the same events come back. For
			  // example, with maxResults 25, rounds of 25, 7 and 7 stop after the third fetch. A
			  // failed refetch keeps the last feed, so its events come back.
			  while (feed != null && 
					  feed.events != null && 
					  !feed.events.isEmpty() &&
					  !seemStuck) {
				  
				  //check for the case where we keep on deleting one event
				  //but don't ever get to the other.
				  if (lastResultCount < maxResults) {
					  // A count below the page size that repeats means the last delete batch
					  // removed nothing new.
					  if (feed.events.size() == lastResultCount) {
						  seemStuck = true;
					  } else {
						  //this case is so we only check 
						  //when we get less than the max result
						  //count on two consecutive rounds.
						  lastResultCount = feed.events.size();
					  }
				  } else {
					  lastResultCount = feed.events.size();
				  }
				  // A full page keeps its count while the deletes go through, so the events
				  // themselves show whether the last batch removed any.
				  ArrayList<String> eventIds = new ArrayList<String>();
				  for (EventEntry event : feed.events)
					  eventIds.add(event.id);
				  if (eventIds.equals(lastEventIds))
					  seemStuck = true;
				  lastEventIds = eventIds;
				  
				  //create the batch request thing
				  
//				  == Step 1: Get parent (Cal to delete things from) 's batch link by GETting the root feed of Cal
//				"http://schemas.google.com/gCal/2005#eventFeed"
//				== Step 2: Construct Batch request feed
//				== Include, by default, all the events from the parent's root feed
//				== Mark them all as using batch.
//				== Mark them all as using operation delete.
//				== Step3: Finally post the batch feed to get the executed batch feed
				  
				  String batchUrl = feed.getBatchLink();
				  CalendarUrl url = new CalendarUrl(batchUrl);
				  
				  BatchFeed batchFeed = new BatchFeed();

				  //create the deletion requests
				  for (EventEntry event : feed.events) {
					  BatchEntry entry = new BatchEntry();
					  entry.etag = event.etag;
					  // The event id ties each batch result to its request. The etag is sent with
					  // the delete.
					  entry.batchId = "delete_task_" + event.id;
					  entry.id = event.id;
					  entry.operation = new BatchEntry.OperationElement();
					  entry.operation.type = "delete";
					  batchFeed.entries.add(entry);
				  }
				  
				  //retry the post if we get an exception; whatever is left
				  //shows up again in the next fetch of the feed
				  
				  int maxAttempts;
				  if (UserPrefs.getGCalSafeMode()) {
					  maxAttempts = 10;
				  } else {
					  maxAttempts = 3;
				  }
				  
				  // A success sets maxAttempts to 0 to end the loop. If every attempt fails, the
				  // events stay and come back in the next fetch of getUrl.
				  while (maxAttempts > 0) {
					  maxAttempts--;
					  try {
						  client.executePostBatchFeed(batchFeed, url);
						  maxAttempts = 0;
					  } catch (IOException e) {
						  handleException(e);
					  }
				  }
				  
				  try {
					  feed = client.executeGetEventFeed(getUrl);
				  } catch (IOException e) {
					  handleException(e);
				  } 
				  
			  }
			  
			  // True only when the last fetch succeeded and returned no events. A stuck exit or a
			  // failed refetch gives false.
			  if (feed != null) {
				  retValue = feed.events == null || feed.events.isEmpty();
			  }
			  
		  }
		  
		  return retValue;
		  
	  }
	  

	public void addAllTasks() {
		
		if (calendarEntry != null) {
		
			//Create batch add request
			
			EventFeed feed = null;
			
			try {
				CalendarUrl url = new CalendarUrl(Link.find(calendarEntry.links, 
							"http://schemas.google.com/gCal/2005#eventFeed"));
				feed = client.executeGetEventFeed(url);
			} catch (IOException e) {
				handleException(e);
			} 
			
			if (feed != null) {
			
				// the batch link of the calendar's event feed takes the insert requests
			
				String batchUrl = feed.getBatchLink();
				CalendarUrl url = new CalendarUrl(batchUrl);
			
				BatchFeed batchFeed = new BatchFeed();
				
				//get all tasks
				Cursor cursor = DBQueries.getTasksForCalendarPushQuery();
				while (cursor.moveToNext()) {
					
					long id = cursor.getLong(cursor.getColumnIndex("_id"));
					String name = cursor.getString(cursor.getColumnIndex("name"));
					String notes = cursor.getString(cursor.getColumnIndex("notes"));
					int date = cursor.getInt(cursor.getColumnIndex("task_date"));
					int reminderHour = cursor.getInt(cursor.getColumnIndex("reminder_hour"));
					int reminderMinute = cursor.getInt(cursor.getColumnIndex("reminder_minute"));
					
					BatchEntry entry = new BatchEntry();
					entry.batchId = "insert_task_"+id;
					entry.operation = new BatchEntry.OperationElement();
					entry.operation.type = "insert";
					entry.title = name;
					entry.content = notes;
					entry.category = CategoryTag.newKind("event");
					
					//work out the timing info
					Time eventTime;
					boolean isAllDay; 
					// A negative hour or minute marks a task with no time, which becomes an
					// all-day event.
					if (reminderHour >= 0 && reminderMinute >= 0) {
						isAllDay = false;
						
						eventTime = new Time();
						// setJulianDay sets the time of day to midnight, so hour and minute must
						// be set after it or they are lost.
						eventTime.setJulianDay(date);
						
						eventTime.hour = reminderHour;
						eventTime.minute = reminderMinute;
						
						
					} else {
						isAllDay = true;
						// The all-day date is built in UTC and formatted as a date only. Timed
						// events use the device's default zone.
						eventTime = new Time("UTC");
						eventTime.setJulianDay(date);
						
					}
					
					// Recomputes the derived fields after hour and minute were assigned directly.
					eventTime.normalize(false);
					
					String eventTimeString = eventTime.format3339(isAllDay);

					entry.when = new WhenTag(eventTimeString);
					
					batchFeed.entries.add(entry);
					
					boolean writtenToGCal = false;
					
					//submit current feed if its length is 10
					if (batchFeed.entries.size() >= 10) {
						
						int tries = 3; //retry a couple of times
						if (UserPrefs.getGCalSafeMode()) {
							tries = 10;
						}
						while (tries > 0) {
							tries--;
							try {
								client.executePostBatchFeed(batchFeed, url);
								batchFeed.entries.clear();
								tries = 0;
								writtenToGCal = true;
							} catch (IOException e) {
								handleException(e);
							}
						}
						
						// After the retries fail, jumping to the last row ends the loop on the
						// next moveToNext. The remaining tasks are not sent, and clearing keeps
						// the final flush from re-sending this batch.
						if (!writtenToGCal) {
							
							//skip to the last item so we get the
							//same write message
							cursor.moveToLast();
							try {
								batchFeed.entries.clear();
							} catch (Exception e) {

							}
						}
					}
					
				}
				
				cursor.close();
				
				//submit final feed if its length is non-zero
				if (batchFeed.entries.size() > 0) {
					
					int tries = 3; //retry a couple of times
					if (UserPrefs.getGCalSafeMode()) {
						tries = 10;
					}
					while (tries > 0) {
						tries--;
						try {
							client.executePostBatchFeed(batchFeed, url);
							batchFeed.entries.clear();
							tries = 0;
						} catch (IOException e) {
							handleException(e);
						}
					}
					
				}
			
			}
		
		}
		
		
	}
	
	public boolean calendarExists() {
		
		return calendarEntry != null;
		
	}
	
	/**
	 * Checks to see if any calendars have been created.
	 * 
	 * @return true if a calendar id is stored for any account
	 */
	public static boolean hasPushOccurred(Context context) {
		
		// Any exception while reading accounts gives false.
		boolean pushOccured = false;
		
		// True as soon as any account has a stored calendar id.
		try {

			ArrayList<String> accounts = DBLocalUtils.getAllAccountEmails();
			for (String account : accounts) {
		
				//first check if this user created the calendar
				String calIdNull = "TinjaEmptyNullNothing";
				SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME_BASE + account, Context.MODE_PRIVATE);
				String calId = prefs.getString(PREF_GCAL_ID, calIdNull);
				boolean hasCalId = !Util.equalNoCase(calId, calIdNull);
				
				if (hasCalId) {
					pushOccured = true;
				}
		
			}
			
		} catch (Exception e) {

		}
		
		return pushOccured;
		
	}
	
	/**
	 * Reads the user's default timezone from the calendar settings feed.
	 * 
	 * @return the timezone, or an empty string if it could not be read
	 */
	private String getDefaultTimezone() {
		
		// Returns the empty string when the settings feed cannot be read. If several entries
		// match, the last one wins.
		String timezone = "";
			
		try {
			
			CalendarUrl url = new CalendarUrl("https://www.google.com/calendar/feeds/default/settings");
			SettingsFeed feed = client.executeGetSettingsFeed(url);
			for (SettingsEntry e : feed.settings) {
				if (Util.equalNoCase(e.id, "http://www.google.com/calendar/feeds/default/settings/timezone")) {
					timezone = e.settingsProperty.value;
				}
			}
			
		} catch (Exception e) {
			
		}
		
		return timezone;
		
	}
	
}
