/*
 * Builds a VpnConfig from the profile's raw JSON config instead of generating one, and reports the
 * result on the main thread. The run fails if hosts cannot be resolved or the raw data is not a
 * JSON object. Otherwise logging is silenced, the text goes through
 * ConfigBuilder.checkAndAttachRawRouting, and IPv6, double DNS and forced DNS are turned off.
 */
package com.github.ixtavan.bifrostv.data.source.remote

import com.github.ixtavan.bifrostv.data.ConfigBuilder
import com.github.ixtavan.bifrostv.data.Profile
import com.github.ixtavan.bifrostv.data.source.ProfileDataSource
import com.github.ixtavan.bifrostv.service.VpnConfig
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class RawProfileTask(
    private val source: ProfileRemoteDataSource,
    private val profile: Profile,
    private val hosts: Map<String, String>?,
    private val callback: ProfileDataSource.GetParsedProfileCallback) : Runnable {

    override fun run() {
        val rawDataJson: String = profile.rawData
        val hostsMap = hosts ?: ConfigBuilder.resolveHosts(profile)
        if (hostsMap == null) {
            source.appExecutor.mainThread
                .execute { callback.onGetParsedProfileFailed() }
            return
        }
        val json: JSONObject
        try {
            json = JSONObject(rawDataJson)
            // put replaces any "log" section already in the raw config with one at level "none".
            json.put("log", JSONObject("{ \"loglevel\": \"none\" }"))
        } catch (e: JSONException) {
            source.appExecutor.mainThread
                .execute { callback.onGetParsedProfileFailed() }
            return
        }
        val formattedConfig: String = json.toString()

        val newFormattedConfig = ConfigBuilder.checkAndAttachRawRouting(formattedConfig)

        // An empty remote DNS list falls back to the two servers below for the tunnel interface.
        val dnsForTunInterface: Array<String> = if (profile.remoteDnsArray.isEmpty()) arrayOf(
            "8.8.8.8",
            "8.8.4.4"
        )
            else profile.remoteDnsArray
        val enableApps = profile.customAppsEnable
        val isAppsInBypass = profile.customAppsBypass
        val allowedPackageNames: MutableList<String> = ArrayList()
        // A malformed app list becomes an empty array, as in the formatted path.
        if (enableApps && !profile.customAppList.isBlank()) {
            var apps: JSONArray
            try {
                apps = JSONArray(profile.customAppList)
            } catch (e: JSONException) {
                apps = JSONArray()
            }
            for (index in 0 until apps.length()) {
                val packageName = apps.getString(index)
                allowedPackageNames.add(packageName)
            }
        }
        // Unlike the formatted path, the name has no host:port fallback, and sniffing uses the
        // fixed Profile.SNIFFING_LIST rather than the profile's flags.
        source.appExecutor.mainThread
            .execute { callback.onGetParsedProfileSucceed(VpnConfig(
                profile.name,
                profile.type,
                newFormattedConfig,
                false,
                false,
                listOf(*dnsForTunInterface),
                listOf(),
                enableApps,
                isAppsInBypass,
                allowedPackageNames,
                hostsMap,
                Profile.SNIFFING_LIST.toList(),
                profile.policyBufferSize
            )) }
    }

}
