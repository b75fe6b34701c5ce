package com.galsanor.tasks_trial.calendar.model.entry;

import com.google.api.client.util.Data;
import com.google.api.client.util.Key;
import com.galsanor.tasks_trial.cal2.model.Link;

import java.util.List;

/**
 * An Atom entry of a GData feed.
 */
public class Entry implements Cloneable {
    @Key
    public String id;

    @Key
    public String title;

    @Key("link")
    public List<Link> links;

    /**
     * A deep copy, so that a patch can be computed against the original.
     */
    @Override
    public Entry clone() {
        return Data.clone(this);
    }

    public String getEditLink() {
        return Link.find(links, "edit");
    }
}
