/*
 * Stand-in for the Android licensing library's callback (com.android.vending.licensing), which is
 * not served by any registry. Only what UserPrefs implements is here.
 */
package com.android.vending.licensing;

public interface LicenseCheckerCallback {

	public void allow();

	public void dontAllow();

	public enum ApplicationErrorCode {
		INVALID_PACKAGE_NAME, NON_MATCHING_UID, NOT_MARKET_MANAGED, CHECK_IN_PROGRESS, INVALID_PUBLIC_KEY, MISSING_PERMISSION
	}

	public void applicationError(ApplicationErrorCode errorCode);
}
