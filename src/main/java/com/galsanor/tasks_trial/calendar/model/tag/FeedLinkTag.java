/*
 * Maps a feed link: count hint, href, readOnly and rel attributes, all as text, and an inline feed
 * element.
 */
package com.galsanor.tasks_trial.calendar.model.tag;

import com.google.api.client.util.Key;
import com.galsanor.tasks_trial.calendar.model.feed.Feed;

public class FeedLinkTag {
    @Key("@countHint")
    public String countHint;
    @Key("@href")
    public String href;
    /**
     * Kept as a string here, unlike the Boolean readOnly of the entry link tags.
     */
    @Key("@readOnly")
    public String readOnly;
    @Key("@rel")
    public String rel;

    @Key("feed")
    public Feed feed;
}
