/*
 * Holds an event's start and end times, read from the @startTime and @endTime attributes.
 */
package com.galsanor.tasks_trial.cal2.model;

import com.google.api.client.util.DateTime;
import com.google.api.client.util.Key;

public class When {

  @Key("@startTime")
  public DateTime startTime;

  @Key("@endTime")
  public DateTime endTime;
}
