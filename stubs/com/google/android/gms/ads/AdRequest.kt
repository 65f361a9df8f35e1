/*
 * Stand-in for the Google Mobile Ads request (play-services-ads, not served by any registry here).
 */
package com.google.android.gms.ads

class AdRequest private constructor() {

    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
