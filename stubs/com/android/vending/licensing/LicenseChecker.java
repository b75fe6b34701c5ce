/*
 * Stand-in for the Android licensing library (com.android.vending.licensing), which is not served
 * by any registry. It stands for the licence server and always refuses: checkAccess answers
 * dontAllow(). Only the members that UserPrefs and DashboardActivity call are here.
 */
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
	}

	public synchronized void checkAccess(LicenseCheckerCallback callback) {
		callback.dontAllow();
	}

	public synchronized void onDestroy() {
	}
}
