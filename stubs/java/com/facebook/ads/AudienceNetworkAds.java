// Stand-in for the Audience Network SDK entry point: initialisation only logs, no ad service exists.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;

public class AudienceNetworkAds {

    private static boolean initialized;

    /**
     * Only sets a flag and logs, unlike the SDK, which starts its initialisation here.
     */
    public static void initialize(Context context) {
        if (!initialized) {
            initialized = true;
            Log.i("AudienceNetworkAds", "ad stand-in initialised; no ads will be served");
        }
    }
}
