// Stand-in for the Audience Network full-screen ad: never loads, so show() is never reached by callers.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd {

    private AbstractAdListener listener;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(AbstractAdListener listener) {
        this.listener = listener;
    }

    /** No ad service: nothing is requested and the listener is never called. */
    public void loadAd() {
    }

    /**
     * Always false, unlike the SDK, which reports true once an ad has loaded.
     */
    public boolean isAdLoaded() {
        return false;
    }

    /** Nothing to show; does nothing. */
    public void show() {
    }

    public void destroy() {
        listener = null;
    }
}
