/*
 * Maps a comments element: its rel attribute and a nested feed link.
 */
package com.galsanor.tasks_trial.calendar.model.tag;

import com.google.api.client.util.Key;

public class CommentsTag {
    @Key("@rel")
    public String rel;
    
    @Key("gd:feedLink")
    public FeedLinkTag feedLink;
}
