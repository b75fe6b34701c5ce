package com.galsanor.tasks_trial.calendar.model.feed;

import com.google.api.client.util.Key;
import com.galsanor.tasks_trial.cal2.model.Link;
import com.galsanor.tasks_trial.calendar.model.entry.Entry;

import java.util.Collections;
import java.util.List;

/**
 * An Atom feed of GData entries.
 */
public class Feed {
    @Key("link")
    public List<Link> links;

    /**
     * The feed's entries, for the feeds that keep them under a field of their own; none here.
     */
    public List<? extends Entry> getEntries() {
        return Collections.<Entry>emptyList();
    }

    public String getNextLink() {
        return Link.find(links, "next");
    }

    public String getBatchLink() {
        return Link.find(links, "http://schemas.google.com/g/2005#batch");
    }
}
