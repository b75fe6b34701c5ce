/*
 * Builds URLs for the Calendar data feeds under one root, either for all calendars or only for the
 * user's own.
 */
package com.galsanor.tasks_trial.calendar.model;

import com.google.api.client.googleapis.GoogleUrl;
import com.google.api.client.util.Key;

/**
 * URL of a Google Calendar data feed.
 */
public class CalendarUrl extends GoogleUrl {

    public static final String ROOT_URL = "https://www.google.com/calendar/feeds";

    @Key("max-results")
    public Integer maxResults;

    public CalendarUrl(String url) {
        super(url);
    }

    public static CalendarUrl forAllCalendarsFeed() {
        return new CalendarUrl(ROOT_URL + "/default/allcalendars/full");
    }

    public static CalendarUrl forOwnCalendarsFeed() {
        return new CalendarUrl(ROOT_URL + "/default/owncalendars/full");
    }
}
