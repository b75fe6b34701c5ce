/*
 * Maps an event entry: its content text, etag attribute and a when element holding the start time.
 */
package com.galsanor.tasks_trial.calendar.model.entry;

import com.google.api.client.util.Key;
import com.galsanor.tasks_trial.calendar.model.tag.WhenTag;

public class EventEntry extends Entry {
    @Key
    public String content;

    @Key("@gd:etag")
    public String etag;

    @Key("gd:when")
    public WhenTag when;
}
