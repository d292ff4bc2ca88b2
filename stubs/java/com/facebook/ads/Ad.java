// Stand-in for the Audience Network ad interface: a marker type passed to listener callbacks.
package com.facebook.ads;

/**
 * Declares nothing, unlike the SDK interface, which declares loadAd and destroy.
 */
public interface Ad {
}
