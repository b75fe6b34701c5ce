/*
 * Stand-in for the Android licensing library's ServerManagedPolicy (com.android.vending.licensing),
 * which is not served by any registry. It holds nothing: the stand-in licence checker always refuses.
 */
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

	public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
	}
}
