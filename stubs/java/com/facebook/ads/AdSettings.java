// Stand-in for Audience Network settings: there is no ad service, so test devices change nothing.
package com.facebook.ads;

public class AdSettings {

    /**
     * Ignores the hash, unlike the SDK, which registers the device for test ads.
     */
    public static void addTestDevice(String deviceHash) {
    }
}
