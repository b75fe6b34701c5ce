/*
 * Maps a settings entry whose single property element supplies its value through an @value
 * attribute.
 */
package com.galsanor.tasks_trial.calendar.model.entry;

import com.google.api.client.util.Key;

public class SettingsEntry extends Entry {

    @Key("gCal:settingsProperty")
    public SettingsPropertyEntry settingsProperty;

    public static class SettingsPropertyEntry {
        @Key("@value")
        public String value;
    }
}
