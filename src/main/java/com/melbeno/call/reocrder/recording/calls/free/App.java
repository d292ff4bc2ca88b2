/*
 * Starts the Audience Network ads SDK when the application process is created, before any activity
 * creates ads.
 */
package com.melbeno.call.reocrder.recording.calls.free;

import android.support.multidex.MultiDexApplication;

import com.facebook.ads.AudienceNetworkAds;

public class App extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        AudienceNetworkAds.initialize(this);
    }
}
