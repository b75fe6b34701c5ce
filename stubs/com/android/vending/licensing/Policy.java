/*
 * Stand-in for the Android licensing library's policy type (com.android.vending.licensing), which is
 * not served by any registry. The stand-in licence checker never consults it.
 */
package com.android.vending.licensing;

public interface Policy {
}
