package com.melbeno.call.reocrder.recording.calls.free;

import android.support.d.b;

import com.facebook.ads.AudienceNetworkAds;

public class App extends b {
    @Override
    public void onCreate() {
        // Starts the Audience Network SDK at process start, before any activity creates an ad.
        super.onCreate();
        AudienceNetworkAds.initialize(this);
    }
}
