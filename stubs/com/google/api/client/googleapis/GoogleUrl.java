/*
 * Stand-in for com.google.api.client.googleapis.GoogleUrl, which the google-api-client line dropped
 * after 1.13 (the Tasks client needs 1.15). Only what calendar/CalendarSyncHelper2 calls.
 */
package com.google.api.client.googleapis;

import com.google.api.client.http.GenericUrl;

public class GoogleUrl extends GenericUrl {

	public GoogleUrl(String encodedUrl) {
		super(encodedUrl);
	}
}
