/*
 * Holds one shared interstitial in a static field: loadInterstitial replaces it with a new ad tied
 * to the given activity and starts loading it, showInterstitial shows it only once it has loaded,
 * and destroyInterstitial releases it.
 */
package com.melbeno.call.reocrder.recording.calls.free;

import android.app.Activity;

import com.facebook.ads.InterstitialAd;

public class InterstitialAds {
    static InterstitialAd interstitialAd;

    public static void showInterstitial(){
        if (interstitialAd!=null
                && interstitialAd.isAdLoaded()){
            interstitialAd.show();
        }
    }
    public static void loadInterstitial(Activity activity){
        interstitialAd = new InterstitialAd(activity,"YOUR_INTERSTITIAL_PLACEMENT_ID");
        interstitialAd.loadAd();
    }
    public static void destroyInterstitial(){
        if (interstitialAd!=null)
        interstitialAd.destroy();
    }
}
