/*
 * Maps one entry of a batch request or response: content, etag, category and start time, plus
 * batch elements for the operation type, a batch id, the result status and an interruption reason.
 * Attribute keys begin with @ and element keys use namespace prefixes.
 */
package com.galsanor.tasks_trial.calendar.model.entry;

import com.google.api.client.util.Key;
import com.galsanor.tasks_trial.calendar.model.tag.CategoryTag;
import com.galsanor.tasks_trial.calendar.model.tag.WhenTag;

/**
 * Batch API entry.
 *
 */
public class BatchEntry extends Entry {
    /**
     * A leading @ marks an XML attribute of the entry element, not a child element.
     */
    @Key("@gd:etag")
    public String etag;

    @Key
    public String content;

    @Key("batch:interrupted")
    public InterruptedElement interrupted;

    @Key("batch:operation")
    public OperationElement operation;

    @Key("batch:id")
    public String batchId;

    @Key("batch:status")
    public StatusElement status;

    @Key("category")
    public CategoryTag category;

    @Key("gd:when")
    public WhenTag when;

    public static class InterruptedElement {
        @Key("@reason")
        public String reason;
    }

    public static class OperationElement {
        @Key("@type")
        public String type;
    }

    public static class StatusElement {
        @Key("@code")
        public String code;

        @Key("@reason")
        public String reason;
    }
}
