package com.galsanor.tasks_trial.cal2.model;

import com.google.api.client.util.Key;
import com.galsanor.tasks_trial.calendar.model.entry.CalendarEntry;
import com.galsanor.tasks_trial.calendar.model.feed.Feed;

import java.util.ArrayList;
import java.util.List;

/**
 * A feed object for a list of calendar entries. This class is the container of
 * the entry data model for a calendar feed result.
 */
public class CalendarFeed extends Feed {

  /** List of calendars. */
  @Key("entry")
  public List<CalendarEntry> calendars = new ArrayList<CalendarEntry>();

  /**
   * Filled from "entry" elements; it starts as an empty list, not null.
   */
  @Override
  public List<CalendarEntry> getEntries() {
    return calendars;
  }
}
