/*
 * Maps a feed whose entry elements fill the calendars list, which starts empty rather than null.
 */
package com.galsanor.tasks_trial.calendar.model.feed;

import com.google.api.client.util.Key;
import com.galsanor.tasks_trial.calendar.model.entry.CalendarEntry;

import java.util.ArrayList;

public class CalendarFeed extends Feed {
    @Key("entry")
    public ArrayList<CalendarEntry> calendars = new ArrayList<>();
}
