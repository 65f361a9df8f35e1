/*
 * Stand-in for the Google Mobile Ads banner (play-services-ads, not served by any registry here):
 * an empty view that never delivers an ad, so it stays hidden.
 */
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

class AdView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) {}

    fun resume() {}

    fun pause() {}

    fun destroy() {}
}
