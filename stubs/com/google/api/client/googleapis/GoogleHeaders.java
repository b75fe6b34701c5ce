/*
 * Stand-in for com.google.api.client.googleapis.GoogleHeaders, which the google-api-client line
 * dropped after 1.13 (the Tasks client needs 1.15). Only what calendar/CalendarSyncHelper2 calls.
 */
package com.google.api.client.googleapis;

import com.google.api.client.http.HttpHeaders;
import com.google.api.client.util.Key;

public class GoogleHeaders extends HttpHeaders {

	/** Sent as the GData-Version header. */
	@Key("GData-Version")
	public String gdataVersion;

	/** Sets the Authorization header of a ClientLogin token. */
	public void setGoogleLogin(String authToken) {
		setAuthorization("GoogleLogin auth=" + authToken);
	}

	/** Sets the user agent to the application's name. */
	public void setApplicationName(String applicationName) {
		setUserAgent(applicationName);
	}
}
