/*
 * Stand-in for the Google Mobile Ads interstitial (play-services-ads, not served by any registry
 * here): it never loads an ad, so there is never one to show.
 */
package com.google.android.gms.ads

import android.content.Context

class InterstitialAd(context: Context?) {

    var adUnitId: String = ""

    var adListener: AdListener? = null

    val isLoaded: Boolean = false

    fun loadAd(request: AdRequest) {}

    fun show() {}
}
