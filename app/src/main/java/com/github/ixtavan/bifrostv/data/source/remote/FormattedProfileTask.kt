/*
 * Turns a stored profile into a VpnConfig and hands it to the callback on the main thread. If the
 * caller gives no hosts they are resolved here, and a null map ends the run with the failure
 * callback. ConfigBuilder produces the proxy config, using the stored routing rules and two
 * preferences when the route type is "custom". DNS, IPv6, per-app and sniffing settings are then
 * derived from the profile.
 */
package com.github.ixtavan.bifrostv.data.source.remote

import android.util.Log
import com.github.ixtavan.bifrostv.App
import com.github.ixtavan.bifrostv.R
import com.github.ixtavan.bifrostv.data.ConfigBuilder
import com.github.ixtavan.bifrostv.data.KeyValuePair
import com.github.ixtavan.bifrostv.data.Profile
import com.github.ixtavan.bifrostv.data.Rule
import com.github.ixtavan.bifrostv.data.source.ProfileDataSource
import com.github.ixtavan.bifrostv.service.VpnConfig
import com.github.ixtavan.bifrostv.util.Util
import org.json.JSONArray
import org.json.JSONException

class FormattedProfileTask(
    private val source: ProfileRemoteDataSource,
    private val hosts: Map<String, String>?,
    private val profile: Profile,
    private val callback: ProfileDataSource.GetParsedProfileCallback) : Runnable {

    override fun run() {
        val hostsMap = hosts ?: ConfigBuilder.resolveHosts(profile)
        if (hostsMap == null) {
            source.appExecutor.mainThread
                .execute { callback.onGetParsedProfileFailed() }
            return
        }

        Log.d("remote", "check or copy files...")
        Util.checkAndCopy("chnroutes.txt")
        Util.checkAndCopy("geoip.dat")
        Util.checkAndCopy("geosite.dat")
        Util.checkAndCopy("gfwlist.txt")
        Log.d("remote", "check or copy files...END")

        val formattedConfig: String
        // A null route type becomes the empty string, so it takes the ConfigBuilder.build branch
        // and matches none of the split-routing checks below.
        val routeType: String = profile.routeType ?: ""

        if (routeType == "custom") {
            val rules: List<Rule> = try {
                // Rules are ordered by idx before building; any DAO failure yields an empty rule
                // list instead of aborting the task.
                source.ruleDao.getRules().sortedBy { it.idx }
            } catch (e: Exception) { emptyList() }
            val domainStrategyPair: KeyValuePair? = try {
                source.keyValueDao.get(App.app.getString(R.string.pref_key_routing_domain_strategy))
            } catch (e: Exception) { null }
            // A missing or blank stored value, or a failed lookup, falls back to "IPIfNonMatch".
            val domainStrategy =
                if (domainStrategyPair == null || domainStrategyPair.value.isBlank()) "IPIfNonMatch"
                else domainStrategyPair.value
            val defaultRulePair: KeyValuePair? = try {
                source.keyValueDao.get(App.app.getString(R.string.pref_key_routing_default_rule))
            } catch (e: Exception) { null }
            // The same fallback applies to the default rule, with "proxy".
            val defaultRule =
                if (defaultRulePair == null || defaultRulePair.value.isBlank()) "proxy"
                else defaultRulePair.value
            formattedConfig = ConfigBuilder.buildWithCustomRules(
                profile, false, domainStrategy, rules, defaultRule)
        } else {
            formattedConfig = ConfigBuilder.build(profile)
        }

        // IPv6 stays on unless the protocol is "socks" without UDP: protocol "socks" with socksUdp
        // false gives false, while a null protocol or "vmess" gives true.
        val ipv6 = profile.protocol == null || profile.protocol != "socks" || profile.socksUdp
        var dnsForTunInterface: Array<String>
        val forcedDns: Array<String>
        val isCustomDnsEnable: Boolean = profile.customDnsEnable
        // "custom" is not in this list, so custom routing uses the primary/remote DNS pair only
        // when custom DNS is enabled.
        val ROUTE_CHINA_ARRAY = arrayOf("china", "lanchina", "lanchinacnsite")
        val useDoubleDns = isCustomDnsEnable || ROUTE_CHINA_ARRAY.contains(routeType)
        // With double DNS the tunnel uses the primary servers. The remote servers are forced only
        // for the listed route types, so custom DNS with any other route type forces none.
        if (useDoubleDns) {
            dnsForTunInterface = profile.primaryDnsArray
            // Split-routing modes also resolve through the remote DNS servers
            forcedDns = if ("china" == routeType ||
                "lanchina" == routeType ||
                "lanchinacnsite" == routeType ||
                "custom" == routeType) profile.remoteDnsArray
                else  arrayOf()
        } else {
            dnsForTunInterface = profile.remoteDnsArray
            forcedDns = arrayOf()
        }
        val enableApps = profile.customAppsEnable
        val isAppsInBypass = profile.customAppsBypass
        val allowedPackageNames: MutableList<String> = ArrayList()
        // Malformed app-list JSON is treated as an empty array, so per-app mode stays enabled but
        // with no packages.
        if (enableApps && !profile.customAppList.isBlank()) {
            val apps: JSONArray = try {
                JSONArray(profile.customAppList)
            } catch (e: JSONException) {
                JSONArray()
            }
            for (index in 0 until apps.length()) {
                val packageName = apps.getString(index)
                allowedPackageNames.add(packageName)
            }
        }
        val sniffingList: MutableList<String> = ArrayList()
        // Protocols are listed only when sniffing itself is enabled; both flags on give ["http",
        // "tls"].
        if (profile.inboundSniffingEnabled) {
            if (profile.inboundSniffingHttp) sniffingList.add("http")
            if (profile.inboundSniffingTls) sniffingList.add("tls")
        }
        val name = if (!profile.name.isBlank()) profile.name else profile.host + ":" + profile.port
        source.appExecutor.mainThread
            .execute { callback.onGetParsedProfileSucceed(VpnConfig(
                name,
                profile.type,
                formattedConfig,
                ipv6,
                useDoubleDns,
                listOf(*dnsForTunInterface),
                listOf(*forcedDns),
                enableApps,
                isAppsInBypass,
                allowedPackageNames,
                hostsMap,
                sniffingList,
                profile.policyBufferSize
            )) }
    }

}
