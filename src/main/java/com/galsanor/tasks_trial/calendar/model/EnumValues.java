/*
 * Holds string constants for an event's place rel, status, visibility and transparency, each a
 * full schema URI ending in a fragment, to be written into or compared with mapped fields.
 */
package com.galsanor.tasks_trial.calendar.model;

public class EnumValues {
    /**
     * Three rel values for a place: the default, an alternate and a parking location.
     */
    public static final String WHERE_REL_DEFAULT = "http://schemas.google.com/g/2005#event";
    public static final String WHERE_REL_ALTERNATE = "http://schemas.google.com/g/2005#event.alternate";
    public static final String WHERE_REL_PARKING = "http://schemas.google.com/g/2005#event.parking";

    /**
     * Status, visibility and transparency values share one prefix and differ only in the fragment
     * after the hash mark.
     */
    public static final String EVENT_STATUS_CANCELED = "http://schemas.google.com/g/2005#event.canceled";
    public static final String EVENT_STATUS_CONFIRMED = "http://schemas.google.com/g/2005#event.confirmed";
    public static final String EVENT_STATUS_TENTATIVE = "http://schemas.google.com/g/2005#event.tentative";

    public static final String VISIBILITY_DEFAULT = "http://schemas.google.com/g/2005#event.default";
    public static final String VISIBILITY_CONFIDENTIAL = "http://schemas.google.com/g/2005#event.confidential";
    public static final String VISIBILITY_PRIVATE = "http://schemas.google.com/g/2005#event.private";
    public static final String VISIBILITY_PUBLIC = "http://schemas.google.com/g/2005#event.public";

    public static final String TRANSPARENCY_OPAQUE = "http://schemas.google.com/g/2005#event.opaque";
    public static final String TRANSPARENCY_TRANSPARENT = "http://schemas.google.com/g/2005#event.transparent";
}
