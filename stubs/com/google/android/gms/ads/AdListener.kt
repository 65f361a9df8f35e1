/*
 * Stand-in for the Google Mobile Ads listener (play-services-ads, not served by any registry
 * here). The ad stand-ins never deliver an ad, so no callback is ever made.
 */
package com.google.android.gms.ads

open class AdListener {
    open fun onAdLoaded() {}

    open fun onAdFailedToLoad(errorCode: Int) {}

    open fun onAdClosed() {}
}
