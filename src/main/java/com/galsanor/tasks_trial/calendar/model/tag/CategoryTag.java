package com.galsanor.tasks_trial.calendar.model.tag;

import com.google.api.client.util.Key;

/**
 * An Atom category, such as the kind of an entry.
 */
public class CategoryTag {
    @Key("@scheme")
    public String scheme;

    @Key("@term")
    public String term;

    public static CategoryTag newKind(String kind) {
        CategoryTag category = new CategoryTag();
        category.scheme = "http://schemas.google.com/g/2005#kind";
        category.term = "http://schemas.google.com/g/2005#" + kind;
        return category;
    }
}
