// Stand-in for Audience Network settings: remembers test device ids, which nothing here uses.
package com.facebook.ads;

import java.util.HashSet;
import java.util.Set;

public class AdSettings {

    private static final Set<String> testDevices = new HashSet<>();

    public static void addTestDevice(String deviceHash) {
        if (deviceHash != null) {
            testDevices.add(deviceHash);
        }
    }
}
