/*
 * Maps a feed whose entry elements fill the settings list, which starts empty rather than null.
 */
package com.galsanor.tasks_trial.calendar.model.feed;

import com.google.api.client.util.Key;
import com.galsanor.tasks_trial.calendar.model.entry.SettingsEntry;

import java.util.ArrayList;

public class SettingsFeed extends Feed {
    @Key("entry")
    public ArrayList<SettingsEntry> settings = new ArrayList<>();
}
