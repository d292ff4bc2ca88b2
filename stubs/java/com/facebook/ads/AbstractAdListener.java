// Stand-in for the Audience Network listener base class: empty callbacks callers may override.
package com.facebook.ads;

/**
 * Only one callback here, while the SDK class also offers onError and onAdLoaded.
 */
public abstract class AbstractAdListener {

    /** Called when an interstitial is closed; never happens here since no ad ever loads. */
    public void onInterstitialDismissed(Ad ad) {
    }
}
