// Stand-in for Audience Network banner sizes: only the size the app asks for.
package com.facebook.ads;

public final class AdSize {

    /**
     * Carries no width or height, unlike the SDK's sizes.
     */
    public static final AdSize BANNER_HEIGHT_90 = new AdSize();

    private AdSize() {
    }
}
