/*
 * Maps an author element's name and email child elements as strings.
 */
package com.galsanor.tasks_trial.calendar.model.tag;

import com.google.api.client.util.Key;

public class AuthorTag {
    @Key
    public String name;

    @Key
    public String email;
}
