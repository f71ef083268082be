/*
 * Stand-in for the Facebook SDK 3 sign-in and posting service, which is not rebuilt here: only the
 * members that FindActivity calls, doing the work in this process.
 */
package com.facebook;

public final class Settings {
    /**
     * Lets the SDK hand over to the native Facebook app; the stand-in has none, so nothing changes.
     */
    public static void setPlatformCompatibilityEnabled(boolean enabled) {
    }
}
