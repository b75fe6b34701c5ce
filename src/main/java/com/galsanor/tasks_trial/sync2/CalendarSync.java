/*
 * Keeps a dedicated Google calendar filled with the app's tasks, using the GData calendar API.
 * Construction first gets an auth token from the Android account manager. It then finds the
 * calendar by its stored id, then by its configured name, and creates one otherwise, saving the id
 * in per-account shared preferences. doFullReplace batch-deletes every event in that calendar and
 * then inserts one event per task row from the local database, also in batches. The calendarEntry
 * set during setup is checked by every public operation, auth failures refresh the token, and a
 * per-account creation count turns push off when it reaches its cap.
 */
package com.galsanor.tasks_trial.sync2;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.Time;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;
import com.google.api.client.http.HttpResponseException;
import com.google.gdata.client.batch.BatchInterruptedException;
import com.google.gdata.client.calendar.CalendarService;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.Entry;
import com.google.gdata.data.Feed;
import com.google.gdata.data.ILink;
import com.google.gdata.data.Link;
import com.google.gdata.data.TextConstruct;
import com.google.gdata.data.batch.BatchOperationType;
import com.google.gdata.data.batch.BatchUtils;
import com.google.gdata.data.calendar.CalendarEntry;
import com.google.gdata.data.calendar.CalendarEventEntry;
import com.google.gdata.data.calendar.CalendarEventFeed;
import com.google.gdata.data.calendar.CalendarFeed;
import com.google.gdata.data.calendar.ColorProperty;
import com.google.gdata.data.calendar.HiddenProperty;
import com.google.gdata.data.calendar.TimeZoneProperty;
import com.google.gdata.data.extensions.When;
import com.google.gdata.util.AuthenticationException;
import com.google.gdata.util.ServiceException;
import com.galsanor.tasks_trial.Dbg;
import com.galsanor.tasks_trial.UserPrefs;
import com.galsanor.tasks_trial.Util;
import com.galsanor.tasks_trial.db.DBLocalUtils;
import com.galsanor.tasks_trial.db.DBQueries;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Calendar sync class that handles syncing tasks to Google calendar.
 */

public class CalendarSync 
{
    /**
     * Joined with the account name so each account gets its own preferences file; hasPushOccurred
     * rebuilds the same name for every stored account.
     */
    private static final String PREFS_NAME_BASE = "GCAL_INFO_";
    /**
     * Key for the id of the found or created calendar; hasPushOccurred treats its presence as
     * proof that a push has happened.
     */
    private static final String PREF_GCAL_ID = "gcalId";
    
    /**
     * Token type asked of the account manager in gotAccount; the resulting token is handed to
     * calService.
     */
    private static final String AUTH_TOKEN_TYPE = "cl";
    
    // Don't create too many calendars.
    private static final int MAX_CREATION_COUNT = 4;

    /**
     * Created in setup with a user-agent that carries the app's version name; every feed read,
     * insert and batch goes through it with the token gotAccount sets.
     */
    private CalendarService calService;  // Google API object.
    /**
     * Stays null until checkForCalendar or createCalendar succeeds; calendarExists tests it, so
     * the public operations do nothing when no calendar was found or made.
     */
    private CalendarEntry calendarEntry; // Google calendar object.
    /**
     * Cached token; gotAccount asks for one only while this is null, and handleException clears it
     * on 401 or 403 so the next gotAccount fetches a new one.
     */
    private String authToken = null;

    private String accountName;
    private Context context;
    /**
     * May be null, in which case gotAccount requests the token without prompting the user.
     */
    private Activity callingActivity;
    
    /**
     * Runs blocking account-manager and network calls through setup, so the object is ready, or
     * has no calendar, when the constructor returns.
     */
    public CalendarSync(Context context, String accountName, Activity callingActivity)
    {
        this.context = context;
        this.accountName = accountName;
        this.callingActivity = callingActivity;
        setup();
    }
    
    /**
     * The order matters: UserPrefs must be initialized before its getters are read, calService
     * must exist before gotAccount sets the token on it, and the token must be set before
     * checkForCalendar reads the feed.
     */
    private void setup()
    {
        // Init userprefs if needed, for alarm push call.
        if (!UserPrefs.isInitialized())
        {
            // This can run from an alarm push while the app is not running, when UserPrefs has not
            // been initialized yet.
            UserPrefs.init(context);
        }
        
        // Silence the Google API client logging.
        Logger.getLogger("com.google.api.client").setLevel(Level.OFF);
        
        // If the push is turned on, and this user has exceeded the creation count,
        // let's reset it.
        if (UserPrefs.getPushGCal() && getCreationCount() >= MAX_CREATION_COUNT)
        {
            // Reaching the cap turns push off in createCalendar, so a count of 4 with push on
            // means the user turned push back on; the reset allows four more creations.
            resetCreationCount();
        }
        
        calService = new CalendarService("GalsaNor-GTO/" + Util.getVersionName(context));
        gotAccount();
        checkForCalendar();
    }
    
    /**
     * Deletes every event and then re-adds all tasks. When deleteAllEvents returns false, safe
     * mode decides: with it off, tasks are added anyway next to whatever events remain; with it
     * on, nothing is added.
     */
    public void doFullReplace()
    {
        if (calendarExists())
        {
            if (deleteAllEvents())
            {
                // OK.
                addAllTasks();
            }
            else
            {
                if (!UserPrefs.getGCalSafeMode())
                {
                    addAllTasks();
                    Dbg.log(getClass().getName(), "Calendar delete may have failed, add finished.");
                }
                else
                {
                    Dbg.log(getClass().getName(), "Calendar delete may have failed, add not attempted (safe mode enabled).");
                }
            }
        }
    }
    
    /**
     * One private preferences file per account name, holding the calendar id and the creation
     * count.
     */
    private SharedPreferences getPrefs()
    {
        return context.getSharedPreferences(PREFS_NAME_BASE + accountName, Context.MODE_PRIVATE);
    }
    
    private void resetCreationCount()
    {
        // commit writes synchronously, so the reset is stored before setup continues.
        getPrefs().edit().putInt("creationCount", 0).commit();
    }
    
    private void incrementCreationCount()
    {
        // Read and write are separate steps; e.g. a stored 2 becomes 3.
        int count = getCreationCount();
        count++;
        getPrefs().edit().putInt("creationCount", count).commit();
    }
    
    /**
     * Defaults to 0 for an account that has never created a calendar.
     */
    private int getCreationCount()
    {
        return getPrefs().getInt("creationCount", 0);
    }

    /**
     * Looks up the stored id first, so a calendar whose title changed is still matched and renamed
     * back. It then looks up the configured name, ignoring case, and creates a calendar as a last
     * resort. Errors are logged by handleException and leave calendarEntry null.
     */
    private void checkForCalendar()
    {
        try
        {
            List<String> mNotFoundCalendarName = new ArrayList<String>();
            
            // The own-calendars feed lists only calendars the account owns; createCalendar posts
            // to the same URL.
            URL feedUrl = new URL("https://www.google.com/calendar/feeds/default/owncalendars/full");
            CalendarFeed resultFeed = calService.getFeed(feedUrl, CalendarFeed.class);
            List<CalendarEntry> calendars = resultFeed.getEntries();
            String emptyId = "TinjaEmptyNullNothing";
            // The default is returned only when no id was stored, which makes fromDb false.
            String cId = getPrefs().getString(PREF_GCAL_ID, emptyId);
            boolean fromDb = !Util.equalNoCase(cId, emptyId);
            String name = UserPrefs.getGCalName();
            boolean found = false;
            // First, look by ID.
            if (fromDb)
            {
                for (CalendarEntry entry : calendars)
                {
                    if (Util.equalNoCase(entry.getId(), cId))
                    {
                        found = true;
                        calendarEntry = entry;
                        // The title check is case-sensitive while the name lookup ignores case, so
                        // a title that differs only in case is still renamed.
                        if (!Util.equal(entry.getTitle().getPlainText(), UserPrefs.getGCalName()))
                        {
                            renameCalendar();
                        }
                        break;
                    }
                }
            }
            
            // Second, look by name.
            if (!found)
            {
                for (CalendarEntry entry : calendars)
                {
                    if (Util.equalNoCase(entry.getTitle().getPlainText(), name))
                    {
                        found = true;
                        calendarEntry = entry;
                        // Storing the id lets the next run match by id even if the title has
                        // changed since.
                        getPrefs().edit().putString(PREF_GCAL_ID, entry.getId()).commit();
                        break;
                    }
                }
            }
            
            // Create...
            if (!found)
            {
                createCalendar();
            }
        }
        catch (MalformedURLException e)
        {
            handleException(e);
        }
        catch (ServiceException e)
        {
            handleException(e);
        }
        catch (IOException e)
        {
            handleException(e);
        }
    }

    /**
     * At the cap it shows a toast and turns push off instead of inserting, which leaves
     * calendarEntry null so nothing is pushed in this run.
     */
    private void createCalendar()
    {
        if (getCreationCount() >= MAX_CREATION_COUNT)
        {
            Dbg.log(getClass().getName(), "Exceeded max creation count, turning off calendar push preference.");
            Util.toastInThread(callingActivity, "Calendar push disabled.", Toast.LENGTH_LONG);
            UserPrefs.setPushGCal(false);
        }
        else
        {
            Dbg.log(getClass().getName(), "Creating new Calendar " + getCreationCount());
            
            CalendarEntry calendar = new CalendarEntry();
            calendar.setTitle(TextConstruct.plainText(UserPrefs.getGCalName()));
            calendar.setColor(new ColorProperty("#125A12"));
            calendar.setHidden(HiddenProperty.FALSE);
            // Comes from the account's calendar settings; it is empty when that read failed, and
            // then no time zone property is set.
            String tz = getDefaultTimezone();
            if (!Util.empty(tz))
            {
                calendar.setTimeZone(new TimeZoneProperty(tz));
            }
            try
            {
                URL postUrl = new URL("https://www.google.com/calendar/feeds/default/owncalendars/full");
                // The server's returned entry carries the id and the event-feed link that the
                // delete and add steps read later.
                calendarEntry = calService.insert(postUrl, calendar);
                getPrefs().edit().putString(PREF_GCAL_ID, calendarEntry.getId()).commit();
                // Counted only after the insert returned, so a failed request does not use up the
                // allowance. Push goes off when the cap is reached, so setup's reset happens only
                // once the user turns push back on.
                incrementCreationCount();
                // For example, a count of 3 before this insert becomes 4 here, so push is turned
                // off right after the fourth creation.
                if (getCreationCount() >= MAX_CREATION_COUNT)
                    UserPrefs.setPushGCal(false);
            }
            catch (MalformedURLException e)
            {
                handleException(e);
            }
            catch (ServiceException e)
            {
                handleException(e);
            }
            catch (IOException e)
            {
                handleException(e);
            }
        }
    }
    
    /**
     * Called only after checkForCalendar has matched an entry by id; errors leave the old title on
     * the server and are only logged.
     */
    private void renameCalendar()
    {
        if (calendarExists())
        {
            Dbg.log(getClass().getName(), "Renaming calendar to " + UserPrefs.getGCalName());
            try
            {
                calendarEntry.setTitle(TextConstruct.plainText(UserPrefs.getGCalName()));
                // The entry returned by update replaces the local one, so later link lookups use
                // the server's copy.
                calendarEntry = calendarEntry.update();
            }
            catch (ServiceException e)
            {
                handleException(e);
            }
            catch (IOException e)
            {
                handleException(e);
            }
        }
    }
    
    /**
     * Logs every error; only authentication errors change any state.
     */
    private void handleException(Exception e)
    {
        Dbg.log(getClass().getName(), e);
        e.printStackTrace();
        
        // On auth errors, try getting the account token again. The calendar service reports a
        // refused token as an AuthenticationException.
        if (e instanceof HttpResponseException || e instanceof AuthenticationException)
        {
            // An AuthenticationException carries no status code here, so it is treated as a 401.
            int statusCode = e instanceof AuthenticationException ? 401 : ((HttpResponseException) e).getStatusCode();
            // 401 and 403 drop the token, so that gotAccount asks the account manager for a new
            // one.
            if (statusCode == 401 || statusCode == 403)
            {
                // Invalidating tells the account manager to stop handing back the refused token
                // from its cache.
                new GoogleAccountManager(context).invalidateAuthToken(authToken);
                authToken = null;
                // Sets a new token on calService; the failed call is not repeated here, but the
                // next attempt in the batch retry loops uses the new token.
                gotAccount();
            }
        }
    }

    /**
     * Does nothing when the account is not on the device or a token is already cached; without a
     * token, later requests fail and end in handleException.
     */
    private void gotAccount()
    {        
        GoogleAccountManager accountManager = new GoogleAccountManager(context);
        Account account = accountManager.getAccountByName(accountName);
        
        // The account may not be found.
        if (account != null && authToken == null)
        {
            AccountManagerFuture<Bundle> accountManagerFuture;
            if (callingActivity != null)
            {
                // This will interrupt the app and show the account manager, such as password request, if needed.
                accountManagerFuture = accountManager.getAccountManager()
                        .getAuthToken(account, AUTH_TOKEN_TYPE, null, callingActivity, null, null);
            }
            else
            {
                // No activity to prompt from. Auth errors will just quietly fail.
                accountManagerFuture = accountManager
                        .getAccountManager().getAuthToken(
                                account, AUTH_TOKEN_TYPE, false, null, null);
            }
            try
            {
                // getResult blocks until the account manager answers, which may be after the user
                // deals with a prompt.
                Bundle authTokenBundle = accountManagerFuture.getResult();
                // When user action is needed and no activity was given, the bundle holds an intent
                // and no token, so authToken stays null.
                if (authTokenBundle.containsKey(AccountManager.KEY_AUTHTOKEN))
                {
                    authToken = authTokenBundle.getString(AccountManager.KEY_AUTHTOKEN);
                    calService.setUserToken(authToken);
                }
            }
            catch (Exception e)
            {
                handleException(e);
            }
        }
    }

    /**
     * Returns true only when the event feed ends up empty. It returns false when there is no
     * calendar, no event-feed link or the first feed read fails, and also when events are still
     * left after the loop stops; doFullReplace uses the result to decide whether to add tasks.
     */
    public boolean deleteAllEvents()
    {
        boolean needsToAdd = true;
        if (!calendarExists())
        {
            needsToAdd = false;
        }
        else
        {
            CalendarEventFeed myEventFeed = null;
            URL feedUrl = null;
            try
            {
                // Retrieve the list of events from the calendar.
                Link feedLink = calendarEntry.getLink(
                        "http://schemas.google.com/gCal/2005#eventFeed", null);
                if (feedLink == null)
                {
                    return false;
                }
                // feedUrl is kept so that the loop can read the feed again after each batch.
                feedUrl = new URL(feedLink.getHref());
                myEventFeed = calService.getFeed(feedUrl, CalendarEventFeed.class);
            }
            catch (ServiceException e)
            {
                handleException(e);
            }
            catch (IOException e)
            {
                handleException(e);
            }
            if (myEventFeed == null)
            {
                needsToAdd = false;
            }
            else
            {
                boolean stuck = false;
                // Batch posts go to the batch link the event feed advertises, not to the feed URL
                // itself.
                Link batchLink = myEventFeed.getLink("http://schemas.google.com/g/2005#batch", ILink.Type.ATOM);
                List<CalendarEventEntry> entries = myEventFeed.getEntries();
                List<String> lastEntryIds = null;
                // Each pass deletes what the feed currently returns and then reads it again. If a
                // read fails, the previous feed is kept, so the same entries repeat and the loop
                // ends after one more pass.
                while (entries != null && !entries.isEmpty() && !stuck)
                {
                    // If the same entries came back, the last batch deleted none of them, and we
                    // should get out. A full page keeps its size while the deletes go through.
                    List<String> entryIds = new ArrayList<String>();
                    for (CalendarEventEntry entry : entries)
                        entryIds.add(entry.getId());
                    // For example, with 25 events on a page whose batch fails on every attempt,
                    // the re-read returns the same 25 ids, stuck becomes true, one more batch is
                    // tried, and then the loop ends with entries left, so the method returns
                    // false.
                    if (entryIds.equals(lastEntryIds))
                    {
                        stuck = true;
                    }
                    lastEntryIds = entryIds;
                    
                    // One batch only.
                    CalendarEventFeed batchRequest = new CalendarEventFeed();
                    for (CalendarEventEntry entry : entries) 
                    {
                        // The feed only has the events of this calendar.
                        CalendarEventEntry deleteEntry = entry;
                        // Uses the event's own id as the batch id, so each result in the response
                        // can be matched to its event.
                        BatchUtils.setBatchId(deleteEntry, entry.getId());
                        BatchUtils.setBatchOperationType(deleteEntry, BatchOperationType.DELETE);
                        batchRequest.getEntries().add(deleteEntry);
                    }

                    // Retry.
                    boolean succeeded = false;
                    // Safe mode allows 6 attempts instead of 3; each failure goes through
                    // handleException, which may refresh the token before the next attempt.
                    int retryCount = UserPrefs.getGCalSafeMode() ? 6 : 3;
                    while (retryCount > 0 && !succeeded)
                    {
                        retryCount--;
                        try 
                        {
                            calService.batch(new URL(batchLink.getHref()), batchRequest);
                            succeeded = true;
                        }
                        catch (BatchInterruptedException e) 
                        {
                            handleException(e);
                        }
                        catch (ServiceException e) 
                        {
                            handleException(e);
                        }
                        catch (IOException e) 
                        {
                            handleException(e);
                        }
                    }
                    
                    // Get more.
                    try
                    {
                        // Retrieve the list of events from the calendar.
                        myEventFeed = calService.getFeed(feedUrl, CalendarEventFeed.class);
                    }
                    catch (ServiceException e)
                    {
                        // When this read fails, myEventFeed still holds the previous feed, which
                        // the stuck check relies on.
                        handleException(e);
                    }
                    catch (IOException e)
                    {
                        handleException(e);
                    }

                    // Get any remainers.
                    entries = myEventFeed.getEntries();
                }
                // True only when the last read returned no entries.
                needsToAdd = entries == null || entries.isEmpty();
            }
        }
        return needsToAdd;
    }

    /**
     * Reads the event feed only to learn its batch link, then builds one insert per row of the
     * push query and sends them in batches of batchMax, or one at a time in safe mode.
     */
    public void addAllTasks()
    {
        if (!calendarExists()) return;

        CalendarEventFeed myEventFeed = null;
        try
        {
            // Retrieve the list of events from the calendar.
            Link feedLink = calendarEntry.getLink(
                    "http://schemas.google.com/gCal/2005#eventFeed", null);
            if (feedLink == null)
            {
                return;
            }
            URL feedUrl = new URL(feedLink.getHref());
            myEventFeed = calService.getFeed(feedUrl, CalendarEventFeed.class);
        }
        catch (ServiceException e)
        {
            handleException(e);
        }
        catch (IOException e)
        {
            handleException(e);
        }
        if (myEventFeed == null)
        {
            return;
        }

        // Batch info.
        Link batchLink = myEventFeed.getLink("http://schemas.google.com/g/2005#batch", ILink.Type.ATOM);
        CalendarEventFeed batchRequest = new CalendarEventFeed();
        
        // In safe mode we do one at a time, for problem detection.
        int batchMax = UserPrefs.getGCalSafeMode() ? 1 : 25;
        // The cursor is closed after the loop, including after the early jump to its last row.
        Cursor cursor = DBQueries.getTasksForCalendarPushQuery();
        while (cursor.moveToNext())
        {
            long id = cursor.getLong(cursor.getColumnIndex("_id"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String notes = cursor.getString(cursor.getColumnIndex("notes"));
            int julianDay = cursor.getInt(cursor.getColumnIndex("task_date"));
            int hour = cursor.getInt(cursor.getColumnIndex("reminder_hour"));
            int minute = cursor.getInt(cursor.getColumnIndex("reminder_minute"));
            
            CalendarEventEntry entry = new CalendarEventEntry();
            // The batch id comes from the task's row id, so each insert result can be traced to
            // its task.
            String batchId = "insert_task_" + id;
            BatchUtils.setBatchId(entry, batchId);
            BatchUtils.setBatchOperationType(entry, BatchOperationType.INSERT);
            entry.setTitle(TextConstruct.plainText(name));
            entry.setContent(TextConstruct.plainText(notes));
            boolean timeSet;
            Time timeObject;
            // A negative hour or minute means no reminder time: the event is all-day and its date
            // is computed in UTC so that midnight does not shift to another day. Otherwise the
            // local zone is used, e.g. hour 9 and minute 30 give 09:30 local time.
            if (hour < 0 || minute < 0)
            {
                timeSet = false;
                timeObject = new Time("UTC");
                timeObject.setJulianDay(julianDay);
            }
            else
            {
                timeSet = true;
                timeObject = new Time();
                timeObject.setJulianDay(julianDay);
                timeObject.hour = hour;
                timeObject.minute = minute;
            }
            // Recomputes the fields after setJulianDay and the hour and minute changes, so
            // toMillis reflects them.
            timeObject.normalize(false);
            // The millis go through RFC 3339 text into a GData DateTime; setDateOnly then drops
            // the time part for all-day events, and start equals end, so the event has no length.
            DateTime startDateTime = DateTime.parseDateTimeChoice(Util.millisToRFC3339(timeObject.toMillis(false)));
            startDateTime.setDateOnly(!timeSet);
            When eventTimes = new When();
            eventTimes.setStartTime(startDateTime);
            eventTimes.setEndTime(startDateTime);
            entry.addTime(eventTimes);
            batchRequest.getEntries().add(entry);
            
            // Do a batch.
            if (batchRequest.getEntries().size() >= batchMax)
            {
                boolean succeeded = false;
                int retryCount = UserPrefs.getGCalSafeMode() ? 6 : 3;
                while (retryCount > 0 && !succeeded)
                {
                    retryCount--;
                    try
                    {
                        calService.batch(new URL(batchLink.getHref()), batchRequest);
                        succeeded = true;
                    }
                    catch (BatchInterruptedException e)
                    {
                        handleException(e);
                    }
                    catch (ServiceException e)
                    {
                        handleException(e);
                    }
                    catch (IOException e)
                    {
                        handleException(e);
                    }
                }
                // After every attempt has failed, moveToLast makes the next moveToNext return
                // false, which ends the loop, and clearing the entries leaves nothing for the send
                // after the loop.
                if (!succeeded)
                {
                    // Something wrong. Skip to the end and drop the pending batch.
                    cursor.moveToLast();
                    try
                    {
                        batchRequest.getEntries().clear();
                    }
                    catch (Exception e)
                    {
                        ;
                    }
                }
            }
        }
        cursor.close();

        // Do the rest.
        if (batchRequest.getEntries().size() > 0)
        {
            boolean succeeded = false;
            int retryCount = UserPrefs.getGCalSafeMode() ? 6 : 3;
            while (retryCount > 0 && !succeeded)
            {
                retryCount--;
                try
                {
                    calService.batch(new URL(batchLink.getHref()), batchRequest);
                    succeeded = true;
                }
                catch (BatchInterruptedException e)
                {
                    handleException(e);
                }
                catch (ServiceException e)
                {
                    handleException(e);
                }
                catch (IOException e)
                {
                    handleException(e);
                }
            }
        }
    }
    
    /**
     * Used as the guard at the start of each public operation.
     */
    public boolean calendarExists() {
        return calendarEntry != null;
    }

    /**
     * Static, so it can be called without building a sync object; returns true if any account
     * known to the local database has a calendar id stored, meaning a calendar was found or
     * created for it.
     */
    public static boolean hasPushOccurred(Context context)
    {
        boolean ret = false;
        try
        {
            ArrayList<String> accounts = DBLocalUtils.getAllAccountEmails();
            
            // Loop.
            for (String account : accounts)
            {
                SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME_BASE + account, Context.MODE_PRIVATE);
                String emptyId = "TinjaEmptyNullNothing";
                String cId = prefs.getString(PREF_GCAL_ID, emptyId);
                boolean fromDb = !Util.equalNoCase(cId, emptyId);
                if (fromDb)
                {
                    ret = true;
                }
            }
        }
        catch (Exception e)
        {
            // A failure while reading the accounts keeps whatever result was reached before it,
            // which is false if no stored id had been found yet.
            ;
        }
        
        return ret;
    }
    
    // Reads the timezone setting of the account's calendar.
    private String getDefaultTimezone()
    {
        // Stays empty when the settings read fails or has no timezone entry; createCalendar then
        // sets no time zone.
        String timezone = "";
        try
        {
            URL feedUrl = new URL("https://www.google.com/calendar/feeds/default/settings");
            Feed rs = calService.getFeed(feedUrl, Feed.class);
            for (Entry entry : rs.getEntries())
            {
                if (Util.equalNoCase(entry.getId(), "http://www.google.com/calendar/feeds/default/settings/timezone"))
                {
                    String blob = entry.getXmlBlob().getBlob();
                    String valueHeader = "value='";
                    // Pulls out the text between value=' and the next quote; for example, a blob
                    // holding value='Europe/Paris' yields Europe/Paris.
                    int startIndex = blob.indexOf(valueHeader) + valueHeader.length();                   
                    int endIndex = blob.indexOf("'", startIndex);
                    timezone = blob.substring(startIndex, endIndex);
                }
            }
        }
        catch (Exception e)
        {
            Dbg.log("CalendarSync.getDefaultTimezone", e);
        }
        
        return timezone;
    }

}
