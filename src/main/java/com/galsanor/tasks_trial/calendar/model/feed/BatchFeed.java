package com.galsanor.tasks_trial.calendar.model.feed;

import com.google.api.client.util.Key;
import com.galsanor.tasks_trial.calendar.model.entry.BatchEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Feed as returned by the Batch API.
 *
 */
public class BatchFeed extends Feed {

    @Key("entry")
    public List<BatchEntry> entries = new ArrayList<BatchEntry>();
}
