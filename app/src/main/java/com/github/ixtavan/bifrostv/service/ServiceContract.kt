/*
 * Declares what a presenter provides to the proxy service: profile parsing answered through a
 * callback, traffic and per-connection records, and a string setting looked up by key with a
 * fallback value.
 */
package com.github.ixtavan.bifrostv.service

import android.content.pm.PackageManager

/**
 * What the proxy service asks of its presenter.
 */
interface ServiceContract {

    interface Presenter {
        fun parseProfile(profileId: Int, hosts: Map<String, String>, callback: ParseProfileCallback)

        fun updateTraffic(profileId: Int, tx: Long, rx: Long)

        fun recordConnection(pm: PackageManager, uid: Int, tag: String, protocol: String, network: String,
                             addressFamily: Int, address: String)

        fun getSettings(key: String, defValue: String): String
    }

    /**
     * Success hands over the parsed VpnConfig, while failure carries no reason.
     */
    interface ParseProfileCallback {
        fun onProfileParsed(config: VpnConfig)

        fun onProfileParseFailed()
    }
}
