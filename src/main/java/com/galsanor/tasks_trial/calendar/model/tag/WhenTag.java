/*
 * Maps a when element to the text of its startTime attribute.
 */
package com.galsanor.tasks_trial.calendar.model.tag;

import com.google.api.client.util.Key;

public class WhenTag {
    @Key("@startTime")
    public String startTime;

    public WhenTag (String startTime) {
        this.startTime = startTime;
    }

    /**
     * Starts with an empty string, not null.
     */
    public WhenTag () {
        startTime = "";
    }
}
