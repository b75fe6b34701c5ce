/*
 * Maps an entry carrying content text and a category element.
 */
package com.galsanor.tasks_trial.calendar.model.entry;

import com.google.api.client.util.Key;
import com.galsanor.tasks_trial.calendar.model.tag.CategoryTag;

public class ContactEntry extends Entry {
    @Key
    public String content;

    @Key("category")
    public CategoryTag category;
}
