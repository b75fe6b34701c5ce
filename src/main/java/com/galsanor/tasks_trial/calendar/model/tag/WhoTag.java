/*
 * Maps a who element to the text of its email attribute.
 */
package com.galsanor.tasks_trial.calendar.model.tag;

import com.google.api.client.util.Key;

public class WhoTag {
    @Key("@email")
    public String email;
}
