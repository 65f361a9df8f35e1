/*
 * Builds JSON configurations for a proxy core from a Profile, patches user-supplied
 * configurations, and resolves server hostnames to addresses. build creates one proxy outbound
 * plus fixed "direct" and "block" outbounds, and fills them from private builders for protocol
 * settings, stream settings, the policy level and preset routing rules. buildWithCustomRules
 * parses build's output again and replaces its rules with a caller-given list, framed by a
 * remote-DNS rule, an optional ad rule and a catch-all. checkAndAttachRawRouting edits a raw
 * config and returns the input unchanged whenever its structure doesn't fit. resolveHosts gathers
 * server addresses from a profile or raw config and maps each hostname to a resolved address, or
 * returns null if any step fails.
 */
package com.github.ixtavan.bifrostv.data

import com.github.ixtavan.bifrostv.App
import com.github.ixtavan.bifrostv.util.Util
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.InetAddress

/**
 * Holds no state of its own, but build writes into the Profile it receives, so callers see those
 * changes afterwards.
 */
object ConfigBuilder {


    /**
     * 创建 v2ray 配置
     */
    fun build(profile: Profile, isOutput: Boolean = false): String {

        // The two adjustments below assign to profile's properties. Later calls with the same
        // object find the serverName and Host header already filled.
        val profileHost = profile.host

        // host 不是 ip 时，为 tls 自动设置 serverName，为 ws 自动设置 Host 头
        if (!Util.isIp(profileHost)) {
            // serverName is filled only when blank, so an explicit value wins; host "example.com"
            // with tls and an empty serverName gives serverName "example.com".
            if (profile.transportSecurity == "tls"
                 && profile.transportTlsServerName.isBlank()) {
                profile.transportTlsServerName = profileHost
            }
            if (profile.transportNetwork == "ws") {
                // If the stored headers text is not valid JSON, the exception is swallowed and the
                // text stays as it was. buildStreamSettings then falls back to an empty headers
                // object.
                try {
                    var wsHeadersObj = JSONObject()
                    if (profile.transportWsHttpHeaders.isNotBlank()) {
                        wsHeadersObj = JSONObject(profile.transportWsHttpHeaders)
                    }
                    // An existing Host entry under any of the three checked spellings is kept as
                    // is; otherwise Host is set to the profile host.
                    if (!wsHeadersObj.has("Host") && !wsHeadersObj.has("host") && !wsHeadersObj.has("HOST")) {
                        wsHeadersObj.put("Host", profileHost)
                    }
                    // The headers are stored back as a JSON string, which buildStreamSettings
                    // parses again when it builds wsSettings.
                    profile.transportWsHttpHeaders = wsHeadersObj.toString()
                } catch (e: Exception) {
                }
            }
        }
        // The outbounds are tagged "proxy", "direct" and "block"; routing rules from
        // buildRoutingRules and custom rules refer to these tags by name. Inbounds are left empty
        // and logging is set to "none".
        return JSONObject()
            .put("log", JSONObject()
                .put("loglevel", "none"))
            .put("inbounds", JSONArray())
            .put("outbounds", JSONArray()
                .put(JSONObject()
                    .put("protocol", profile.protocol)
                    .put("settings", buildProtocolSettings(profile))
                    .put("streamSettings", buildStreamSettings(profile))
                    .put("mux", JSONObject()
                        .put("enabled", profile.mux)
                        .put("concurrency", profile.muxConcurrency)
                    )
                    .put("tag", "proxy")
                )
                .put(JSONObject()
                    .put("protocol", "freedom")
                    .put("settings", JSONObject())
                    .put("tag", "direct")
                )
                .put(JSONObject()
                    .put("protocol", "blackhole")
                    .put("settings", JSONObject())
                    .put("tag", "block")
                )
            )
            .put("policy", JSONObject()
                .put("levels", buildPolicyLevel(profile))
            )
            .put("routing", JSONObject()
                    .put("domainStrategy", "IPIfNonMatch")
                    .put("rules", buildRoutingRules(profile, isOutput))
            )
            .toString()
    }

    /**
     * 创建 v2ray 自定义配置
     */
    fun buildWithCustomRules(
        profile: Profile,
        isOutput: Boolean,
        domainStrategy: String = "IPIfNonMatch",
        rules: List<Rule> = listOf(),
        defaultTag: String = "proxy"
    ): String {
        // Parsing build's output again reuses every section it produced, including its write-back
        // into profile. Only domainStrategy and the rules array are replaced below.
        val configObject = JSONObject(build(profile, isOutput))
        val routingObject = configObject.getJSONObject("routing")
        routingObject.put("domainStrategy", domainStrategy)

        // This array fully replaces build's preset rules at the end, so routeType presets don't
        // apply to custom-rule configs.
        val defaultProxyRuleArray = JSONArray()
        // Each remote DNS entry goes into one "ip" rule to "proxy", placed ahead of every other
        // rule. With no entries, the rule is still added with an empty ip array.
        val remoteDns = profile.remoteDnsArray
        val remoteDnsArray = JSONArray()
        for (dns in remoteDns) {
            remoteDnsArray.put(dns)
        }
        defaultProxyRuleArray.put(
            JSONObject()
                .put("type", "field")
                .put("ip", remoteDnsArray)
                .put("outboundTag", "proxy")
        )
        // The ad rule is added only if at least one caller rule targets "block"; a single match is
        // enough, so the loop stops there.
        var haveBlock = false
        for (rule in rules) {
            if (rule.outboundTag == "block") {
                haveBlock = true
                break
            }
        }
        // The added freedom outbound gets its own tag so the ad rule can point at it. The ad rule
        // lands after the DNS rule and before the caller's rules. With isAdsRemoved set, neither
        // is added.
        if (haveBlock && !App.app.isAdsRemoved) {
            val direct = "__v_direct__"
            configObject.getJSONArray("outbounds")
                .put(
                    JSONObject()
                        .put("protocol", "freedom")
                        .put("settings", JSONObject())
                        .put("tag", direct)
                )
            defaultProxyRuleArray.put(adProxyRule(direct).toJson())
        }
        // Caller rules keep their given order.
        for (rule in rules) {
            defaultProxyRuleArray.put(rule.toJson())
        }
        // Only "proxy", "direct" and "block" produce a catch-all rule for tcp and udp. For
        // example, defaultTag "direct" ends the array as [dns rule, ad rule if any, caller
        // rules..., {network "tcp,udp" → direct}]. Any other tag adds nothing.
        val defaultRule: Rule? = when (defaultTag) {
            "proxy" -> {
                Rule(type = "field", outboundTag = "proxy", network = "tcp,udp")
            }
            "direct" -> {
                Rule(type = "field", outboundTag = "direct", network = "tcp,udp")
            }
            "block" -> {
                Rule(type = "field", outboundTag = "block", network = "tcp,udp")
            }
            else -> {
                null
            }
        }
        if (defaultRule != null) {
            defaultProxyRuleArray.put(defaultRule.toJson())
        }
        // The rules array is replaced, not appended to.
        routingObject.put("rules", defaultProxyRuleArray)
        return configObject.toString()
    }

    /**
     * 对自定义配置文件检测是否需要增加广告屏蔽规则
     */
    fun checkAndAttachRawRouting(configContent: String): String {

        // Text that is not a JSON object is handed back untouched; every failure below follows the
        // same rule of returning the original string.
        val configObject: JSONObject
        try {
            configObject = JSONObject(configContent)
        } catch (e: JSONException) {
            // V2Ray config json format error
            return configContent
        }

        // 获取outbounds
        val outboundsArray: JSONArray
        try {
            // "outbounds" wins over "outboundDetour" when both exist. If the key holds something
            // other than an array, optJSONArray yields null, and assigning it to the non-null
            // variable throws NullPointerException, which the catch turns into an unchanged
            // return.
            outboundsArray =
                if (configObject.has("outbounds"))
                    configObject.optJSONArray("outbounds")
                else if (configObject.has("outboundDetour"))
                    configObject.optJSONArray("outboundDetour")
                else return configContent
        } catch (e: Exception) {
            return configContent
        }

        // outbounds 为空
        if (outboundsArray.length() == 0) {
            return configContent
        }

        // 检测是否存在 blackhole 出口
        var hasBlock = false
        try {
            for (i in 0 until outboundsArray.length()) {
                // getJSONObject throws for a non-object entry, which ends the scan and returns the
                // input unchanged.
                if (outboundsArray.getJSONObject(i)?.optString("protocol") == "blackhole") {
                    hasBlock = true
                    break
                }
            }

        } catch (e: Exception) {
            return configContent
        }

        // outbounds 字段存在blackhole
        if (hasBlock && !App.app.isAdsRemoved) {
            val direct = "__v_direct__"
            // 新增直连出口
            outboundsArray.put(
                JSONObject(
                    """
                {
                    "protocol": "freedom",
                    "settings": {},
                    "tag": "$direct"
                }
            """.trimIndent()
                )
            )
            // 获取 routing
            try {
                // A missing or non-object "routing" leaves the config unchanged.
                var setts = configObject.optJSONObject("routing")
                    ?: return configContent

                // 规则可能在 routing.settings 下
                setts = if (setts.has("settings")) {
                    setts.optJSONObject("settings") ?: return configContent
                } else if (setts.has("rules")) { // 出口规则直接放到了routing上
                    setts
                } else {
                    return configContent
                }

                // 获取rules
                val rulesArray = setts.optJSONArray("rules") ?: return configContent

                // An empty rules array is left alone, so the ad rule is added only to configs that
                // already route traffic.
                if (rulesArray.length() == 0) {
                    return configContent
                }

                // 最前面插入 屏蔽广告规则
                val insertRulesArray = JSONArray().put(
                    adProxyRule(outboundTag = direct).toJson()
                )
                // 插入原有规则
                for (i in 0 until rulesArray.length()) {
                    // A rule entry that is not an object throws here and aborts the whole edit.
                    insertRulesArray.put(rulesArray.getJSONObject(i))
                }
                // The new array replaces "rules" in whichever container held it, routing or
                // routing.settings.
                setts.put("rules", insertRulesArray)
            } catch (e: Exception) {
                return configContent
            }
        }
        // When no blackhole outbound exists, the config is still serialized again, so whitespace
        // and key order can differ from the input.
        return configObject.toString()
    }

    /**
     * 获取解析 host 后的 map
     */
    fun resolveHosts(profile: Profile): Map<String, String>? {
        // An empty map means no hostnames needed resolving; null means the type was unknown,
        // parsing failed or some lookup failed.
        val hostMap = mutableMapOf<String, String>()
        when (profile.type) {
            "raw" -> {
                val hostsAddress = arrayListOf<String>()
                try {
                    // All three keys are read when present, so a config with both "outboundDetour"
                    // and "outbounds" contributes addresses from both. A missing protocol,
                    // settings or address throws JSONException, including from parseHosts.
                    val jsonObject = JSONObject(profile.rawData)
                    if (jsonObject.has("outbound")) {
                        val outbound = jsonObject.getJSONObject("outbound")
                        hostsAddress.addAll(
                            parseHosts(
                                outbound.getString("protocol"),
                                outbound.getJSONObject("settings")
                            )
                        )
                    }
                    if (jsonObject.has("outboundDetour")) {
                        val jsonOutbound = jsonObject.getJSONArray("outboundDetour")
                        for (i in 0 until jsonOutbound.length()) {
                            val outbound = jsonOutbound.getJSONObject(i)
                            hostsAddress.addAll(
                                parseHosts(
                                    outbound.getString("protocol"),
                                    outbound.getJSONObject("settings")
                                )
                            )
                        }
                    }
                    if (jsonObject.has("outbounds")) {
                        val jsonOutbounds = jsonObject.getJSONArray("outbounds")
                        for (i in 0 until jsonOutbounds.length()) {
                            val outbound = jsonOutbounds.getJSONObject(i)
                            hostsAddress.addAll(
                                parseHosts(
                                    outbound.getString("protocol"),
                                    outbound.getJSONObject("settings")
                                )
                            )
                        }
                    }
                } catch (e: JSONException) {
                    return null
                }
                try {
                    // Values that Util.isIp accepts are skipped, so the map only holds hostnames.
                    // Duplicate names across outbounds overwrite the same key.
                    for (ip in hostsAddress) {
                        if (Util.isIp(ip)) {
                            continue
                        }
                        // InetAddress.getByName does a blocking lookup, so this method must not
                        // run on Android's main thread. One unresolvable host makes the whole
                        // result null, not a partial map.
                        val address = InetAddress.getByName(ip).hostAddress
                        if (address.isNotBlank()) {
                            hostMap[ip] = address
                        } else {
                            throw Exception("Host ip is blank")
                        }
                    }
                } catch (e: Exception) {
                    return null
                }
            }
            "profile" -> {
                // A profile whose host is already an IP yields an empty map, not null.
                val profileHost = profile.host
                if (!Util.isIp(profileHost)) {
                    val address: String
                    try {
                        address = InetAddress.getByName(profileHost).hostAddress
                        if (address.isBlank()) {
                            throw Exception("Host ip is blank")
                        }
                    } catch (e: Exception) {
                        return null
                    }
                    hostMap[profileHost] = address
                }
            }
            else -> {
                return null
            }
        }
        return hostMap
    }


    /**
     * 协议设置
     */
    private fun buildProtocolSettings(profile: Profile): JSONObject {
        // Only vmess, shadowsocks and socks produce settings; any other protocol gets an empty
        // object.
        when (profile.protocol) {
            "vmess" -> {
                return JSONObject()
                    .put("vnext", JSONArray()
                        .put(JSONObject()
                            .put("address", profile.host)
                            .put("port", profile.port.toInt())
                            .put("users", JSONArray().put(JSONObject()
                                .put("id", profile.vmessUserId)
                                .put("alterId", profile.vmessAlertId)
                                .put("security", profile.vmessSecurity)
                                .put("level", profile.vmessLevel)
                            ))
                        )
                    )
            }
            "shadowsocks" -> {
                return JSONObject()
                    .put("servers", JSONArray().put(JSONObject()
                        .put("address", profile.host)
                        .put("port", profile.port.toInt())
                        .put("method", profile.ssMethod)
                        .put("password", profile.ssPassword)
                        .put("ota", profile.ssOta)
                        .put("level", profile.ssLevel)
                    ))
            }
            "socks" -> {
                // The users array is sent even when empty; it gets the single user entry only when
                // socksAuth is set.
                return JSONObject()
                    .put("servers", JSONArray().put(JSONObject()
                        .put("address", profile.host)
                        .put("port", profile.port.toInt())
                        .put("users", JSONArray().also { users ->
                            if (profile.socksAuth) {
                                users.put(JSONObject()
                                    .put("user", profile.socksUser)
                                        .put("pass", profile.socksPassword)
                                        .put("level", profile.socksLevel)
                                )
                            }
                        })
                    ))
            }
        }
        return JSONObject()
    }


    /**
     * 传输设置
     */
    private fun buildStreamSettings(profile: Profile): JSONObject {
        // Only vmess receives stream settings; shadowsocks and socks get an empty object.
        when (profile.protocol) {
            "vmess" -> {
                val settingsObject = JSONObject()
                // tlsSettings is written whatever the security value is, carrying the serverName
                // that build may have filled.
                settingsObject.put("network", profile.transportNetwork)
                        .put("security", profile.transportSecurity)
                        .put("tlsSettings", JSONObject()
                                .put("serverName", profile.transportTlsServerName)
                                .put("allowInsecure", profile.transportTlsAllowInsecure)
                        )

                // Each network adds its own settings block next to the base fields; an unlisted
                // network gets only the base fields.
                when (profile.transportNetwork) {
                    "kcp" -> {
                        settingsObject.put("kcpSettings", JSONObject()
                                .put("mtu", profile.transportKcpMtu)
                                .put("tti", profile.transportKcpTti)
                                .put("uplinkCapacity", profile.transportKcpUpLinkCapacity)
                                .put("downlinkCapacity", profile.transportKcpDownLinkCapacity)
                                .put("congestion", profile.transportKcpCongestion)
                                .put("readBufferSize", profile.transportKcpReadBufferSize)
                                .put("writeBufferSize", profile.transportKcpWriteBufferSize)
                                .put("header", JSONObject()
                                        .put("type", profile.transportKcpHeaderType)
                                )
                        )
                    }
                    "tcp" -> {
                        settingsObject.put("tcpSettings", JSONObject()
                                .put("header", JSONObject()
                                        .put("type", profile.transportTcpHeaderType)
                                        .put("request",
                                            if (profile.transportTcpHttpRequest.isBlank())
                                                JSONObject()
                                            else try {
                                                JSONObject(profile.transportTcpHttpRequest)
                                            } catch (e: Exception) {
                                                JSONObject()
                                            }
                                        )
                                )
                        )
                    }
                    "ws" -> {
                        settingsObject.put("wsSettings", JSONObject()
                                .put("path", profile.transportWsPath)
                                .put("headers",
                                    if (profile.transportWsHttpHeaders.isBlank())
                                        JSONObject()
                                    else try {
                                        // These headers usually already hold the Host entry that
                                        // build added for non-IP hosts.
                                        JSONObject(profile.transportWsHttpHeaders)
                                    } catch (e: Exception) {
                                        JSONObject()
                                    }
                                )
                        )
                    }
                    "h2" -> {
                        val httpHostArray = JSONArray()
                        // Both ASCII and full-width commas separate hosts; entries are trimmed and
                        // blanks dropped, so "a.com， b.com,," gives ["a.com","b.com"].
                        val hosts = profile.transportHttp2Host
                                .replace('，', ',')
                                .split(",")
                        for (host in hosts) {
                            val h = host.trim()
                            if (h.isBlank()) {
                                continue
                            }
                            httpHostArray.put(h)
                        }
                        settingsObject.put("httpSettings", JSONObject()
                                .put("host", httpHostArray)
                                .put("path", profile.transportHttp2Path)
                        )
                    }
                    "quic" -> {
                        settingsObject.put("quicSettings", JSONObject()
                                .put("security", profile.transportQuicSecurity)
                                .put("key", profile.transportQuicKey)
                                .put("header", JSONObject()
                                        .put("type", profile.transportQuicHeaderType)
                                )
                        )
                    }
                }
                return settingsObject
            }
        }
        return JSONObject()
    }


    /**
     * 策略
     */
    private fun buildPolicyLevel(profile: Profile): JSONObject {
        // The key is the level of the active protocol, matching the level buildProtocolSettings
        // writes for its user or server. For example, vmessLevel 1 gives {"1": {handshake,
        // connIdle, ...}}. Other protocols use key "0".
        val baseLevel = StringBuilder()
        when (profile.protocol) {
            "vmess" -> {
                baseLevel.append(profile.vmessLevel)
            }
            "shadowsocks" -> {
                baseLevel.append(profile.ssLevel)
            }
            "socks" -> {
                baseLevel.append(profile.socksLevel)
            }
            else -> {
                baseLevel.append(0)
            }
        }
        return JSONObject()
                .put(baseLevel.toString(), JSONObject()
                        .put("handshake", profile.policyHandshake)
                        .put("connIdle", profile.policyConnIdle)
                        .put("uplinkOnly", profile.policyUplinkOnly)
                        .put("downlinkOnly", profile.policyDownlinkOnly)
                        .put("bufferSize", profile.policyBufferSize)
                )
    }

    /**
     * 路由管理
     */
    private fun buildRoutingRules(profile: Profile, isOutput: Boolean = false): JSONArray {

        // Each regex matches a fixed name as a whole label, followed by one or two more labels at
        // the end of the host. Each of those labels is 1 to 63 letters, digits or hyphens, and
        // doesn't start or end with a hyphen. So NAME.com and a.NAME.co.uk match, while NAME.a.b.c
        // does not.
        val googleapisProxy = JSONObject()
                .put("type", "field")
                .put("domain", JSONArray()
                        .put("regexp:(^|\\.)google(\\.[a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?){1,2}$")
                        .put("regexp:(^|\\.)googleapis(\\.[a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?){1,2}$")
                )
                .put("outboundTag", "proxy")

        // "all" and any unknown routeType return an empty array.
        return when (profile.routeType) {
            "all" -> {
                JSONArray()
            }
            "lan" -> {
                JSONArray()
                        .put(JSONObject()
                                .put("type", "field")
                                .put("ip", JSONArray().put("geoip:private"))
                                .put("outboundTag", "direct")
                        )
            }
            "china" -> {
                JSONArray()
                        .put(JSONObject()
                                .put("type", "field")
                                .put("ip", JSONArray().put("geoip:cn"))
                                .put("outboundTag", "direct")
                        )
            }
            "lanchina" -> {
                // In "lanchina" the domain-regex proxy rule, when present, comes before the direct
                // rule for private and cn IPs.
                JSONArray()
                        .also { jsonArray ->
                            // 非 isOutput 时 google 相关域名走代理
                            if (!isOutput) {
                                jsonArray.put(googleapisProxy)
                            }
                        }
                        .put(JSONObject()
                                .put("type", "field")
                                .put("ip", JSONArray().put("geoip:private").put("geoip:cn"))
                                .put("outboundTag", "direct")
                        )
            }
            "lanchinacnsite" -> {
                // In "lanchinacnsite" the direct IP rule comes first, then the domain-regex proxy
                // rule when isOutput is false, and finally the direct geosite:cn domain rule.
                JSONArray()
                        .put(JSONObject()
                                .put("type", "field")
                                .put("ip", JSONArray().put("geoip:private").put("geoip:cn"))
                                .put("outboundTag", "direct")
                        )
                        .also { jsonArray ->
                            // 非 isOutput 时 google 相关域名走代理
                            if (!isOutput) {
                                jsonArray.put(googleapisProxy)
                            }
                        }
                        // cn site
                        .put(JSONObject()
                                .put("type", "field")
                                .put("domain", JSONArray().put("geosite:cn"))
                                .put("outboundTag", "direct")
                        )
            }
            else -> {
                JSONArray()
            }
        }
    }

    /**
     * 屏蔽广告规则
     */
    private fun adProxyRule(outboundTag: String = "proxy"): Rule {
        // The rule is named "ad" and its matchList is a JSON text of fixed domain regexes, each
        // anchored at a label boundary and at the end of the host. Both callers pass the
        // "__v_direct__" tag rather than the default.
        return Rule(name = "ad", type = "field", outboundTag = outboundTag).apply {
            matchList = """
            [
                {"type": 5, "content": "(^|\\.)admob\\.com$"},
                {"type": 5, "content": "(^|\\.)ads\\.gmodules\\.com$"},
                {"type": 5, "content": "(^|\\.)ads\\.google\\.com$"},
                {"type": 5, "content": "(^|\\.)afd\\.l\\.google\\.com$"},
                {"type": 5, "content": "(^|\\.)badad\\.googleplex\\.com$"},
                {"type": 5, "content": "(^|\\.)csi\\.gstatic\\.com$"},
                {"type": 5, "content": "(^|\\.)doubleclick(\\.com|\\.net)$"},
                {"type": 5, "content": "(^|\\.)google-analytics\\.com$"},
                {"type": 5, "content": "(^|\\.)googleadservices\\.com$"},
                {"type": 5, "content": "(^|\\.)googleadsserving\\.cn$"},
                {"type": 5, "content": "(^|\\.)googlecommerce\\.com$"},
                {"type": 5, "content": "(^|\\.)googlesyndication\\.com$"},
                {"type": 5, "content": "(^|\\.)mobileads\\.google\\.com$"},
                {"type": 5, "content": "(^|\\.)pagead-tpc\\.l\\.google\\.com$"},
                {"type": 5, "content": "(^|\\.)pagead\\.google\\.com$"},
                {"type": 5, "content": "(^|\\.)pagead\\.l\\.google\\.com$"},
                {"type": 5, "content": "(^|\\.)service\\.urchin\\.com$"},
                {"type": 5, "content": "(^|\\.)staticxx\\.facebook\\.com$"}
            ]
        """.trimIndent()
        }
    }

    /**
     * 解析outbounds中所包含的所有Host
     */
    private fun parseHosts(protocol: String, settings: JSONObject): List<String> {
        val hostAddress = arrayListOf<String>()
        // The protocol is lower-cased before matching. Any other protocol, such as freedom or
        // blackhole, contributes no addresses.
        when (protocol.toLowerCase()) {
            "vmess" -> {
                // vmess keeps its servers under "vnext", while shadowsocks and socks use
                // "servers"; a missing key throws JSONException to the caller.
                val vnext = settings.getJSONArray("vnext")
                hostAddress.addAll(
                    (0 until vnext.length()).map { vnext.getJSONObject(it) }
                        .map { it.getString("address") }
                        .filterNot { it in hostAddress }
                )
            }
            "shadowsocks" -> {
                val servers = settings.getJSONArray("servers")
                hostAddress.addAll(
                    (0 until servers.length()).map { servers.getJSONObject(it) }
                        .map { it.getString("address") }
                        .filterNot { it in hostAddress }
                )
            }
            "socks" -> {
                val servers = settings.getJSONArray("servers")
                hostAddress.addAll(
                    (0 until servers.length()).map { servers.getJSONObject(it) }
                        .map { it.getString("address") }
                        .filterNot { it in hostAddress }
                )
            }
        }
        // The list can contain IPs and repeated names; resolveHosts skips the IPs and lets
        // repeated names collapse into one map key.
        return hostAddress
    }


}
