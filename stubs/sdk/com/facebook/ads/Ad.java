// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), an ad service that no registry
// here serves: only the members the library calls.
package com.facebook.ads;

/**
 * A banner or an interstitial.
 */
public interface Ad {
}
