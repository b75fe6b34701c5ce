/*
 * Maps a link element by its href, readOnly and rel attributes, with any inline entry read as a
 * ContactEntry; readOnly stays null when absent.
 */
package com.galsanor.tasks_trial.calendar.model.tag;

import com.google.api.client.util.Key;
import com.galsanor.tasks_trial.calendar.model.entry.ContactEntry;

public class ContactEntryLinkTag {
    @Key("@href")
    public String href;

    @Key("@readOnly")
    public Boolean readOnly;

    @Key("@rel")
    public String rel;

    @Key("entry")
    public ContactEntry contactEntry;
}
