/*
 * Fetches calendar, event and settings feeds, inserts and patches calendar entries, and posts
 * batch feeds. Each method builds one request from the factory, executes it and parses the Atom
 * response into the model class it names. A single namespace dictionary serves both for parsing
 * responses and for serializing the content sent. Every execute method ends in parseAs, which can
 * map the XML only through the parser that initializeParser puts on the request.
 */
package com.galsanor.tasks_trial.calendar.model;

import com.google.api.client.googleapis.xml.atom.AtomPatchRelativeToOriginalContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.xml.atom.AtomContent;
import com.google.api.client.xml.XmlNamespaceDictionary;
import com.google.api.client.xml.XmlObjectParser;
import com.galsanor.tasks_trial.cal2.model.CalendarFeed;
import com.galsanor.tasks_trial.cal2.model.EventFeed;
import com.galsanor.tasks_trial.calendar.model.entry.CalendarEntry;
import com.galsanor.tasks_trial.calendar.model.feed.BatchFeed;
import com.galsanor.tasks_trial.calendar.model.feed.SettingsFeed;

import java.io.IOException;

/**
 * Google Calendar data API (GData Atom) calls over the given request factory, whose requests must
 * have their parser set by initializeParser.
 */
public class CalendarClient {

    /**
     * The empty prefix makes Atom the default namespace, so unprefixed keys such as "id", "title"
     * and "link" bind to Atom elements, while prefixed keys such as "gCal:color" bind through
     * their prefix here.
     */
    static final XmlNamespaceDictionary DICTIONARY = new XmlNamespaceDictionary()
            .set("", "http://www.w3.org/2005/Atom")
            .set("batch", "http://schemas.google.com/gdata/batch")
            .set("gCal", "http://schemas.google.com/gCal/2005")
            .set("gd", "http://schemas.google.com/g/2005");

    private final HttpRequestFactory requestFactory;

    public CalendarClient(HttpRequestFactory requestFactory) {
        this.requestFactory = requestFactory;
    }

    public void initializeParser(HttpRequest request) {
        // Each request gets its own parser, and all of them share this dictionary.
        request.setParser(new XmlObjectParser(DICTIONARY));
    }

    public CalendarFeed executeGetCalendarFeed(CalendarUrl url) throws IOException {
        return requestFactory.buildGetRequest(url).execute().parseAs(CalendarFeed.class);
    }

    public EventFeed executeGetEventFeed(CalendarUrl url) throws IOException {
        return requestFactory.buildGetRequest(url).execute().parseAs(EventFeed.class);
    }

    public SettingsFeed executeGetSettingsFeed(CalendarUrl url) throws IOException {
        return requestFactory.buildGetRequest(url).execute().parseAs(SettingsFeed.class);
    }

    public CalendarEntry executeInsertCalendar(CalendarEntry calendar, CalendarUrl url) throws IOException {
        // The entry is sent as an Atom entry; the object returned is the server's version parsed
        // from the response, not the one passed in.
        AtomContent content = AtomContent.forEntry(DICTIONARY, calendar);
        return requestFactory.buildPostRequest(url, content).execute().parseAs(CalendarEntry.class);
    }

    /**
     * Sends only the fields of updated that differ from original, to the calendar's edit link.
     */
    public CalendarEntry executePatchCalendarRelativeToOriginal(CalendarEntry updated, CalendarEntry original) throws IOException {
        AtomPatchRelativeToOriginalContent content = new AtomPatchRelativeToOriginalContent(DICTIONARY, updated, original);
        // The target comes from the original's edit link, so original must still carry its links,
        // as a clone taken before the changes does.
        HttpRequest request = requestFactory.buildPatchRequest(new CalendarUrl(original.getEditLink()), content);
        return request.execute().parseAs(CalendarEntry.class);
    }

    public BatchFeed executePostBatchFeed(BatchFeed feed, CalendarUrl url) throws IOException {
        AtomContent content = AtomContent.forFeed(DICTIONARY, feed);
        return requestFactory.buildPostRequest(url, content).execute().parseAs(BatchFeed.class);
    }
}
