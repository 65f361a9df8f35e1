/*
 * Lets Android preference screens read and write one in-memory Profile instead of shared
 * preferences: each preference key string, resolved from resources, is matched to one Profile
 * field. Reads go through getProfileValue and come back as strings or booleans. Writes go through
 * putProfileValue, which trims the value, converts it to the field's type and raises modified. The
 * inbound sniffing multi-select is handled on its own against two boolean flags. Assigning a new
 * profile clears modified, so callers can load a profile, let the screen edit it in place, then
 * check modified to see whether anything was written since.
 */
package com.github.ixtavan.bifrostv.data

import android.support.v7.preference.PreferenceDataStore
import com.github.ixtavan.bifrostv.App
import com.github.ixtavan.bifrostv.R

object ProfileDataStore: PreferenceDataStore() {
    /**
     * Raised by every non-null put, even one whose key matches no field or whose number fails to
     * parse, and by a put of the sniffing set. It is cleared only by assigning profile, so it
     * means "written since load", not "differs from the stored copy".
     */
    var modified = false
    /**
     * The starting profile sets only protocol and takes Profile's own defaults for everything
     * else. Puts mutate this object in place, so whoever passed it in through the setter sees the
     * edits.
     */
    var profile = Profile(
            protocol = "vmess"
    )
        set(value) {
            // The flag is cleared before the new profile is stored, so loading a profile never
            // counts as an edit.
            modified = false
            field = value
        }

    /**
     * Any field type is turned into text, so an Int field such as a KCP MTU of 1350 is read as
     * "1350". An unknown key gives null from getProfileValue and so returns defValue.
     */
    override fun getString(key: String?, defValue: String?): String? {
        return getProfileValue(key)?.toString() ?: defValue
    }

    /**
     * A null lookup, as for an unknown key, falls back to defValue. Otherwise the field's value is
     * cast straight to Boolean, so this getter is meant for keys whose field holds a Boolean.
     */
    override fun getBoolean(key: String?, defValue: Boolean): Boolean {
        return getProfileValue(key) as Boolean? ?: defValue
    }

    /**
     * Neither key nor defValues is consulted. The set is rebuilt on every call from the two
     * sniffing flags: http on and tls off gives {"http"}, and both off gives an empty set rather
     * than defValues.
     */
    override fun getStringSet(key: String?, defValues: MutableSet<String>?): MutableSet<String> {
        val result = mutableSetOf<String>()
        if (profile.inboundSniffingHttp) result.add("http")
        if (profile.inboundSniffingTls) result.add("tls")
        return result
    }

    /**
     * A null value is ignored by putProfileValue and leaves modified untouched.
     */
    override fun putString(key: String?, value: String?) = putProfileValue(key, value)

    /**
     * The boolean is turned into text and parsed back with toBoolean, so true stays true and false
     * stays false.
     */
    override fun putBoolean(key: String?, value: Boolean) = putProfileValue(key, value)

    /**
     * Any other key is dropped without touching modified. For the sniffing key modified is raised
     * and both flags are reset first, so a null or empty set turns both off, and entries other
     * than "http" and "tls" are skipped.
     */
    override fun putStringSet(key: String?, values: MutableSet<String>?) {
        // The key resource string is looked up again on every call, so App.app must already be set
        // up.
        if (key == App.app.getString(R.string.pref_key_inbound_sniffing_dest_override)) {
            modified = true
            profile.inboundSniffingHttp = false
            profile.inboundSniffingTls = false
            values?.forEach {
                if (it == "http") profile.inboundSniffingHttp = true
                if (it == "tls") profile.inboundSniffingTls = true
            }
        }
    }

    /**
     * Each branch resolves its resource string only when reached, and the branches are tried from
     * top to bottom. If two keys resolved to the same text, the first branch would win. Every call
     * needs App.app to be initialised.
     */
    private fun getProfileValue(key: String?): Any? {
        return when (key) {
            App.app.getString(R.string.pref_key_profile_name) -> profile.name
            App.app.getString(R.string.pref_key_host) -> profile.host
            App.app.getString(R.string.pref_key_port) -> profile.port
            App.app.getString(R.string.pref_key_inbound_sniffing_enabled) -> profile.inboundSniffingEnabled

            App.app.getString(R.string.pref_key_vmess_user_id) -> profile.vmessUserId
            // This key reads and writes the field spelled vmessAlertId.
            App.app.getString(R.string.pref_key_vmess_alter_id) -> profile.vmessAlertId
            App.app.getString(R.string.pref_key_vmess_security) -> profile.vmessSecurity
            App.app.getString(R.string.pref_key_vmess_level) -> profile.vmessLevel

            App.app.getString(R.string.pref_key_ss_password) -> profile.ssPassword
            App.app.getString(R.string.pref_key_ss_method) -> profile.ssMethod
            App.app.getString(R.string.pref_key_ss_ota) -> profile.ssOta
            App.app.getString(R.string.pref_key_ss_level) -> profile.ssLevel

            App.app.getString(R.string.pref_key_socks_udp) -> profile.socksUdp
            App.app.getString(R.string.pref_key_socks_auth) -> profile.socksAuth
            App.app.getString(R.string.pref_key_socks_user) -> profile.socksUser
            App.app.getString(R.string.pref_key_socks_password) -> profile.socksPassword
            App.app.getString(R.string.pref_key_socks_level) -> profile.socksLevel

            App.app.getString(R.string.pref_key_transport_network) -> profile.transportNetwork
            App.app.getString(R.string.pref_key_transport_security) -> profile.transportSecurity
            App.app.getString(R.string.pref_key_transport_tls_server_name) -> profile.transportTlsServerName
            App.app.getString(R.string.pref_key_transport_tls_allow_insecure) -> profile.transportTlsAllowInsecure
            App.app.getString(R.string.pref_key_transport_tcp_header_type) -> profile.transportTcpHeaderType
            App.app.getString(R.string.pref_key_transport_tcp_http_request) -> profile.transportTcpHttpRequest
            App.app.getString(R.string.pref_key_transport_kcp_mtu) -> profile.transportKcpMtu
            App.app.getString(R.string.pref_key_transport_kcp_tti) -> profile.transportKcpTti
            App.app.getString(R.string.pref_key_transport_kcp_uplink_capacity) -> profile.transportKcpUpLinkCapacity
            App.app.getString(R.string.pref_key_transport_kcp_downlink_capacity) -> profile.transportKcpDownLinkCapacity
            App.app.getString(R.string.pref_key_transport_kcp_congestion) -> profile.transportKcpCongestion
            App.app.getString(R.string.pref_key_transport_kcp_read_buf_size) -> profile.transportKcpReadBufferSize
            App.app.getString(R.string.pref_key_transport_kcp_write_buf_size) -> profile.transportKcpWriteBufferSize
            App.app.getString(R.string.pref_key_transport_kcp_header_type) -> profile.transportKcpHeaderType
            App.app.getString(R.string.pref_key_transport_ws_path) -> profile.transportWsPath
            // Headers are kept as a single string. The store neither splits nor checks them.
            App.app.getString(R.string.pref_key_transport_ws_http_headers) -> profile.transportWsHttpHeaders
            App.app.getString(R.string.pref_key_transport_http_host) -> profile.transportHttp2Host
            App.app.getString(R.string.pref_key_transport_http_path) -> profile.transportHttp2Path
            App.app.getString(R.string.pref_key_transport_quic_security) -> profile.transportQuicSecurity
            App.app.getString(R.string.pref_key_transport_quic_security_key) -> profile.transportQuicKey
            App.app.getString(R.string.pref_key_transport_quic_header_type) -> profile.transportQuicHeaderType

            App.app.getString(R.string.pref_key_mux) -> profile.mux
            App.app.getString(R.string.pref_key_mux_concurrency) -> profile.muxConcurrency

            App.app.getString(R.string.pref_key_policy_handshake) -> profile.policyHandshake
            App.app.getString(R.string.pref_key_policy_conn_idle) -> profile.policyConnIdle
            App.app.getString(R.string.pref_key_policy_uplink_only) -> profile.policyUplinkOnly
            App.app.getString(R.string.pref_key_policy_downlink_only) -> profile.policyDownlinkOnly
            App.app.getString(R.string.pref_key_policy_buffer_size) -> profile.policyBufferSize

            App.app.getString(R.string.pref_key_route_type) -> profile.routeType
            // The remote DNS list is a single string field as well.
            App.app.getString(R.string.pref_key_remote_dns) -> profile.remoteDnsList
            App.app.getString(R.string.pref_key_custom_dns_enable) -> profile.customDnsEnable
            App.app.getString(R.string.pref_key_custom_dns_upstream) -> profile.customDnsList
            App.app.getString(R.string.pref_key_custom_route_enable) -> profile.customRouteEnable
            App.app.getString(R.string.pref_key_custom_route_type) -> profile.customRouteType
            App.app.getString(R.string.pref_key_custom_apps_enable) -> profile.customAppsEnable

            else -> { println("unhandled key: $key"); null }
        }
    }

    /**
     * A null value returns at once with no change and no flag. Every other value is trimmed, so "
     * example " is stored as "example" and "  " becomes "". The when then chooses the field by
     * key.
     */
    private fun putProfileValue(key: String?, value: Any?) {
        if (value != null) {
            // This is set before the key is matched, so an unhandled key or an unparsable number
            // still marks the profile as modified.
            modified = true

            // Every type arrives as text, so a Boolean true becomes "true" and is parsed back
            // below.
            val valStr = value.toString().trim()
            when (key) {
                App.app.getString(R.string.pref_key_profile_name) -> profile.name = valStr
                App.app.getString(R.string.pref_key_host) -> profile.host = valStr
                // The port stays a string, with no numeric check, so "abc" is stored as given.
                App.app.getString(R.string.pref_key_port) -> profile.port = valStr
                // Kotlin's toBoolean is true only for "true", in any case. "yes", "1" and "" all
                // give false, so a bad value switches the flag off instead of keeping the old one.
                App.app.getString(R.string.pref_key_inbound_sniffing_enabled) -> profile.inboundSniffingEnabled = valStr.toBoolean()

                App.app.getString(R.string.pref_key_vmess_user_id) -> profile.vmessUserId = valStr
                // Number fields use toIntOrNull with the current value as fallback. "64" stores
                // 64, while "", "6.5" or "99999999999" (too big for Int) leave the old value in
                // place.
                App.app.getString(R.string.pref_key_vmess_alter_id) -> profile.vmessAlertId = valStr.toIntOrNull() ?: profile.vmessAlertId
                App.app.getString(R.string.pref_key_vmess_security) -> profile.vmessSecurity = valStr
                App.app.getString(R.string.pref_key_vmess_level) -> profile.vmessLevel = valStr.toIntOrNull() ?: profile.vmessLevel

                App.app.getString(R.string.pref_key_ss_password) -> profile.ssPassword = valStr
                App.app.getString(R.string.pref_key_ss_method) -> profile.ssMethod = valStr
                App.app.getString(R.string.pref_key_ss_ota) -> profile.ssOta = valStr.toBoolean()
                App.app.getString(R.string.pref_key_ss_level) -> profile.ssLevel = valStr.toIntOrNull() ?: profile.ssLevel

                App.app.getString(R.string.pref_key_socks_udp) -> profile.socksUdp = valStr.toBoolean()
                App.app.getString(R.string.pref_key_socks_auth) -> profile.socksAuth = valStr.toBoolean()
                App.app.getString(R.string.pref_key_socks_user) -> profile.socksUser = valStr
                App.app.getString(R.string.pref_key_socks_password) -> profile.socksPassword = valStr
                App.app.getString(R.string.pref_key_socks_level) -> profile.socksLevel = valStr.toIntOrNull() ?: profile.socksLevel

                App.app.getString(R.string.pref_key_transport_network) -> profile.transportNetwork = valStr
                App.app.getString(R.string.pref_key_transport_security) -> profile.transportSecurity = valStr
                App.app.getString(R.string.pref_key_transport_tls_server_name) -> profile.transportTlsServerName = valStr
                App.app.getString(R.string.pref_key_transport_tls_allow_insecure) -> profile.transportTlsAllowInsecure = valStr.toBoolean()
                App.app.getString(R.string.pref_key_transport_tcp_header_type) -> profile.transportTcpHeaderType = valStr
                App.app.getString(R.string.pref_key_transport_tcp_http_request) -> profile.transportTcpHttpRequest = valStr
                // The KCP numbers and, below, the mux and policy numbers use the same rule: a
                // value that does not parse keeps the old setting. The store checks no range, so 0
                // or a negative number is stored as given.
                App.app.getString(R.string.pref_key_transport_kcp_mtu) -> profile.transportKcpMtu = valStr.toIntOrNull() ?: profile.transportKcpMtu
                App.app.getString(R.string.pref_key_transport_kcp_tti) -> profile.transportKcpTti = valStr.toIntOrNull() ?: profile.transportKcpTti
                App.app.getString(R.string.pref_key_transport_kcp_uplink_capacity) -> profile.transportKcpUpLinkCapacity = valStr.toIntOrNull() ?: profile.transportKcpUpLinkCapacity
                App.app.getString(R.string.pref_key_transport_kcp_downlink_capacity) -> profile.transportKcpDownLinkCapacity = valStr.toIntOrNull() ?: profile.transportKcpDownLinkCapacity
                App.app.getString(R.string.pref_key_transport_kcp_congestion) -> profile.transportKcpCongestion = valStr.toBoolean()
                App.app.getString(R.string.pref_key_transport_kcp_read_buf_size) -> profile.transportKcpReadBufferSize = valStr.toIntOrNull() ?: profile.transportKcpReadBufferSize
                App.app.getString(R.string.pref_key_transport_kcp_write_buf_size) -> profile.transportKcpWriteBufferSize = valStr.toIntOrNull() ?: profile.transportKcpWriteBufferSize
                App.app.getString(R.string.pref_key_transport_kcp_header_type) -> profile.transportKcpHeaderType = valStr
                App.app.getString(R.string.pref_key_transport_ws_path) -> profile.transportWsPath = valStr
                App.app.getString(R.string.pref_key_transport_ws_http_headers) -> profile.transportWsHttpHeaders = valStr
                App.app.getString(R.string.pref_key_transport_http_host) -> profile.transportHttp2Host = valStr
                App.app.getString(R.string.pref_key_transport_http_path) -> profile.transportHttp2Path = valStr
                App.app.getString(R.string.pref_key_transport_quic_security) -> profile.transportQuicSecurity = valStr
                // The QUIC key is stored trimmed, the same as every other string.
                App.app.getString(R.string.pref_key_transport_quic_security_key) -> profile.transportQuicKey = valStr
                App.app.getString(R.string.pref_key_transport_quic_header_type) -> profile.transportQuicHeaderType = valStr

                App.app.getString(R.string.pref_key_mux) -> profile.mux = valStr.toBoolean()
                App.app.getString(R.string.pref_key_mux_concurrency) -> profile.muxConcurrency = valStr.toIntOrNull() ?: profile.muxConcurrency

                App.app.getString(R.string.pref_key_policy_handshake) -> profile.policyHandshake = valStr.toIntOrNull() ?: profile.policyHandshake
                App.app.getString(R.string.pref_key_policy_conn_idle) -> profile.policyConnIdle = valStr.toIntOrNull() ?: profile.policyConnIdle
                App.app.getString(R.string.pref_key_policy_uplink_only) -> profile.policyUplinkOnly = valStr.toIntOrNull() ?: profile.policyUplinkOnly
                App.app.getString(R.string.pref_key_policy_downlink_only) -> profile.policyDownlinkOnly = valStr.toIntOrNull() ?: profile.policyDownlinkOnly
                App.app.getString(R.string.pref_key_policy_buffer_size) -> profile.policyBufferSize = valStr.toIntOrNull() ?: profile.policyBufferSize

                App.app.getString(R.string.pref_key_route_type) -> profile.routeType = valStr
                // An empty or blank entry clears the remote DNS list to "". Nothing here splits or
                // checks the text.
                App.app.getString(R.string.pref_key_remote_dns) -> profile.remoteDnsList = valStr
                App.app.getString(R.string.pref_key_custom_dns_enable) -> profile.customDnsEnable = valStr.toBoolean()
                App.app.getString(R.string.pref_key_custom_dns_upstream) -> profile.customDnsList = valStr
                App.app.getString(R.string.pref_key_custom_route_enable) -> profile.customRouteEnable = valStr.toBoolean()
                App.app.getString(R.string.pref_key_custom_route_type) -> profile.customRouteType = valStr
                // This store keeps only the enable flag. Nothing here reads or writes the list of
                // apps.
                App.app.getString(R.string.pref_key_custom_apps_enable) -> profile.customAppsEnable = valStr.toBoolean()

                else -> println("Unhandled put key: $key, value: $value")
            }
        }
    }

}
