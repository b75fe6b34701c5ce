/*
 * Stand-in for the Android licensing library's AESObfuscator (com.android.vending.licensing), which
 * is not served by any registry. It holds nothing: the stand-in licence checker always refuses.
 */
package com.android.vending.licensing;

public class AESObfuscator implements Obfuscator {

	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
