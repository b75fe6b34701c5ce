package com.galsanor.tasks_trial.cal2.model;

import com.google.api.client.util.Key;
import com.galsanor.tasks_trial.calendar.model.entry.EventEntry;
import com.galsanor.tasks_trial.calendar.model.feed.Feed;

import java.util.ArrayList;
import java.util.List;

/**
 * A feed object for a list of Calendar event entries. This class is the
 * container of the entry data model for a Calendar event feed result.
 */
public class EventFeed extends Feed {

  /** List of events. */
  @Key("entry")
  public List<EventEntry> events = new ArrayList<EventEntry>();

  /**
   * Filled from "entry" elements; it starts as an empty list, not null.
   */
  @Override
  public List<EventEntry> getEntries() {
    return events;
  }
}
