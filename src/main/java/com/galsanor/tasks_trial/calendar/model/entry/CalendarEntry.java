/*
 * Extends the common Atom entry with a calendar's gCal color and time zone.
 */
package com.galsanor.tasks_trial.calendar.model.entry;

import com.google.api.client.util.Key;

/**
 * A calendar of the calendar feeds.
 */
public class CalendarEntry extends Entry {
    @Key("gCal:color")
    public ColorEntry color;

    @Key("gCal:timezone")
    public TimezoneEntry timezone;

    public static class ColorEntry {
        @Key("@value")
        public String value;
    }

    public static class TimezoneEntry {
        @Key("@value")
        public String value;
    }

    /**
     * Narrows the deep copy's type for use as a patch's original.
     */
    @Override
    public CalendarEntry clone() {
        return (CalendarEntry) super.clone();
    }
}
