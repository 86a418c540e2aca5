// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), an ad service that no registry
// here serves: only the members the library calls.
package com.facebook.ads;

/**
 * Handed to AdListener.onError. The stand-in never fails a load by itself: a test makes an error
 * happen by calling the listener as the SDK would.
 */
public class AdError {
}
