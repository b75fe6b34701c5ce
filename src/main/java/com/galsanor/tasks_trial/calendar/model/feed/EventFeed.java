/*
 * Maps a feed whose entry elements fill the events list, which starts empty rather than null.
 */
package com.galsanor.tasks_trial.calendar.model.feed;

import com.google.api.client.util.Key;
import com.galsanor.tasks_trial.calendar.model.entry.EventEntry;

import java.util.ArrayList;

public class EventFeed extends Feed {
    @Key("entry")
    public ArrayList<EventEntry> events = new ArrayList<>();
}
