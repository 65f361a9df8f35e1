/*
 * Defines a Room entity stored in the profile table that holds one proxy profile: credentials for
 * vmess, shadowsocks or socks, transport settings, policy and mux values, routing and DNS choices,
 * and a raw text field. check() validates the whole object. It stops after the server and
 * credential checks if those fail, and otherwise runs every later range, JSON, TLS, QUIC, DNS and
 * route check. When custom DNS is enabled, check() also rewrites both DNS lists in place, turning
 * full-width commas into ASCII commas, so primaryDnsArray and remoteDnsArray split cleanly only
 * after it has run. The companion object supplies the string constants and allowed-value arrays
 * that the defaults and check() read.
 */
package com.github.ixtavan.bifrostv.data

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey
import android.os.NetworkOnMainThreadException
import java.io.Serializable
import java.net.InetAddress
import java.net.UnknownHostException
import org.json.JSONObject

/**
 * Implements Serializable, so a profile can go through Java serialization as one object. Every
 * field is a var and only protocol lacks a default, so each constructor call must supply it.
 */
@Entity(tableName = "profile")
data class Profile(
    @PrimaryKey(autoGenerate = true) var id: Int = 0,

    var name: String = "",
    var idx: Int = Integer.MAX_VALUE,
    var type: String = PROFILE_TYPE_PROFILE,
    var tx: Long = 0,
    var rx: Long = 0,

    // 基本配置
    var protocol: String,    // 协议
    var host:        String = "",   // 服务器地址
    var port:        String = "",   // 服务器端口
    var vmessUserId: String = "",   // VMess用户ID
    var vmessAlertId: Int    = 0,   // VMess alterId
    var vmessSecurity: String = VMESS_SECURITY_LIST[0], // VMess加密方式
    var vmessLevel: Int = 0,        // VMess user level
    var ssPassword: String = "",    // SS密码
    var ssMethod: String = SHADOWSOCKS_METHOD_LIST[0], // SS加密方式
    var ssOta: Boolean = false,
    var ssLevel: Int = 0,
    var socksUdp: Boolean = false,
    var socksAuth: Boolean = false,
    var socksUser: String = "",
    var socksPassword: String = "",
    var socksLevel: Int = 0,

    // 流量探测
    var inboundSniffingEnabled: Boolean = true,
    var inboundSniffingHttp: Boolean = true,
    var inboundSniffingTls: Boolean = true,
    var inboundDomainOverrideHttp: Boolean = true,
    var inboundDomainOverrideTls: Boolean = true,

    // 传输配置
    var transportNetwork: String = TRANSPORT_NETWORK_TCP,
    var transportSecurity: String = TRANSPORT_SECURITY_NONE,
    var transportTlsServerName: String = "",
    var transportTlsAllowInsecure: Boolean = false,
    var transportTcpHeaderType: String = TRANSPORT_TCP_HEADER_TYPE_NONE,
    var transportTcpHttpRequest: String = "",
    var transportKcpMtu: Int = 1350,
    var transportKcpTti: Int = 50,
    var transportKcpUpLinkCapacity: Int = 5,
    var transportKcpDownLinkCapacity: Int = 20,
    var transportKcpCongestion: Boolean = false,
    var transportKcpReadBufferSize: Int = 1,
    var transportKcpWriteBufferSize: Int = 1,
    var transportKcpHeaderType: String = TRANSPORT_UDP_HEADER_TYPE_NONE,
    var transportWsPath: String = "",
    var transportWsHttpHeaders: String = "",
    var transportHttp2Path: String = "",
    var transportHttp2Host: String = "",
    var transportQuicSecurity: String = TRANSPORT_QUIC_SECURITY_LIST[0],
    var transportQuicKey: String = "",
    var transportQuicHeaderType: String = TRANSPORT_UDP_HEADER_TYPE_NONE,

    // 协议选项
    var policyHandshake: Int = 6,
    var policyConnIdle: Int = 300,
    var policyUplinkOnly: Int = 2,
    var policyDownlinkOnly: Int = 5,
    var policyBufferSize: Int = 2,

    // 多路复用
    var mux: Boolean = false,
    var muxConcurrency: Int = 8,

    // 路由配置
    var routeType: String = ROUTE_TYPE_BYPASS_LAN_CHINA,
    var remoteDnsList: String = "8.8.8.8",
    var customDnsEnable: Boolean = false,
    var customDnsList: String = "114.114.114.114,223.5.5.5",
    var customRouteEnable: Boolean = false,
    var customRouteType: String = ROUTE_TYPE_BYPASS_LAN_CHINA,
    var customUdpEnable: Boolean = true,

    // 应用路由
    var customAppsEnable: Boolean = false,
    var customAppsBypass: Boolean = false,
    var customAppList: String = "",

    // 原始自定义配置JSON
    var rawData: String = ""
) : Serializable {

    val formattedName: String
        get() = when (name.isBlank() and !host.isBlank() and !port.isBlank()) {
            true -> "$host:$port"
            false -> name
        }

    // Returns false if any rule fails, in two stages: first the server and protocol credential
    // checks, then, only when those pass, the range, JSON, transport and DNS checks, which all run
    // even after one of them has already failed.
    fun check(): Boolean {

        var checkResult = true

        // Host and port are required for every protocol, including the raw one.
        if (host.isBlank() or port.isBlank()) {
            checkResult = false
        }

        // Protocols other than these three add no credential requirement here.
        if (protocol == PROTOCOL_VMESS) {
            if (this.vmessUserId.isNotBlank()) {
                // alterId must lie in 0..65535, so 64 passes and 70000 fails.
                if (vmessAlertId < 0 || vmessAlertId > 65535) {
                    checkResult = false
                }
            } else {
                checkResult = false
            }
        } else if (protocol == PROTOCOL_SHADOWSOCKS) {
            if (ssPassword.isBlank()) {
                checkResult = false
            }
        } else if (protocol == PROTOCOL_SOCKS) {
            // Without socksAuth, a blank user and password are accepted.
            if (socksAuth) {
                if (socksUser.isBlank() or socksPassword.isBlank()) {
                    checkResult = false
                }
            }
        }

        // Returning here keeps checkDns from running, and so from rewriting the DNS lists, when
        // the basic fields are already invalid.
        if (!checkResult) {
            return checkResult
        }

        // 范围检查
        if (!VMESS_SECURITY_LIST.contains(this.vmessSecurity)
            or !SHADOWSOCKS_METHOD_LIST.contains(this.ssMethod)
            or !TRANSPORT_NETWORK_LIST.contains(this.transportNetwork)
            or !TRANSPORT_SECURITY_LIST.contains(this.transportSecurity)
            or !TRANSPORT_UDP_HEADER_TYPE_LIST.contains(this.transportKcpHeaderType)
            or !ROUTE_TYPE_LIST.contains(this.routeType)) {
            // Only these six fields are compared to their allowed lists here; customRouteType is
            // compared later, and only when customRouteEnable is set.
            checkResult = false
        }

        // 数值检查
        if ((transportKcpMtu < 576) or (transportKcpMtu > 1460)
            or (transportKcpTti < 10) or (transportKcpTti > 100)
            or (transportKcpUpLinkCapacity < 0)
            or (transportKcpDownLinkCapacity < 0)
            or (transportKcpReadBufferSize < 0)
            or (transportKcpWriteBufferSize < 0)) {
            // The KCP limits apply whatever transportNetwork is, so a TCP profile with a KCP MTU
            // of 1500 still fails; the defaults, MTU 1350 and TTI 50, pass.
            checkResult = false
        }
        // muxConcurrency is checked even when mux is off; the default 8 lies inside 1..1024.
        if ((muxConcurrency < 1) or (muxConcurrency > 1024)) {
            checkResult = false
        }

        // json 配置检查
        if (transportNetwork == TRANSPORT_NETWORK_TCP && transportTcpHeaderType == TRANSPORT_TCP_HEADER_TYPE_HTTP) {
            // A blank request passes; otherwise the text must parse as a JSON object, so a JSON
            // array such as [] fails because the JSONObject constructor throws.
            if (transportTcpHttpRequest.isNotBlank()) {
                try {
                    JSONObject(transportTcpHttpRequest)
                } catch (e: Exception) {
                    checkResult = false
                }
            }
        }
        if (transportNetwork == TRANSPORT_NETWORK_WS) {
            // Same rule for WebSocket headers: blank is allowed, and anything else must be a JSON
            // object.
            if (transportWsHttpHeaders.isNotBlank()) {
                try {
                    JSONObject(transportWsHttpHeaders)
                } catch (e: Exception) {
                    checkResult = false
                }
            }
        }

        // tls
        if (transportNetwork == TRANSPORT_NETWORK_HTTP2) {
            // An h2 transport is valid only with TLS, so h2 with none fails.
            if (transportSecurity != TRANSPORT_SECURITY_TLS) {
                checkResult = false
            }
        }

        // quic
        if (transportNetwork == TRANSPORT_NETWORK_QUIC) {
            if (!TRANSPORT_QUIC_SECURITY_LIST.contains(transportQuicSecurity)) {
                checkResult = false
            }
        }

        // dns
        if (customDnsEnable && this.customDnsList.isBlank()) {
            // Custom DNS needs a non-blank list; checkDns is still called after this, so it can
            // also fail on the remote list.
            checkResult = false
        }
        // checkDns runs only when custom DNS is enabled, so only then are the two lists normalized
        // and resolved.
        if (customDnsEnable && !checkDns()) {
            checkResult = false
        }

        // rule
        if (customRouteEnable) {
            if (!ROUTE_TYPE_LIST.contains(this.customRouteType)) {
                checkResult = false
            }
        }

        return checkResult
    }

    val primaryDnsArray: Array<String> get() {
        val array = ArrayList<String>()
        customDnsList.split(",").forEach {
            if (it.isNotBlank()) {
                array.add(it)
            }
        }
        return array.toTypedArray()
    }

    // Same splitting as primaryDnsArray, applied to the remote list.
    val remoteDnsArray: Array<String> get() {
        val array = ArrayList<String>()
        remoteDnsList.split(",").forEach {
            if (it.isNotBlank()) {
                array.add(it)
            }
        }
        return array.toTypedArray()
    }

    // Resolves each comma-separated entry of both lists with InetAddress.getByName. It returns
    // false if any entry throws or either list is blank, and it writes the normalized lists back
    // to the fields, so check() has a side effect.
    private fun checkDns(): Boolean {

        var result = true

        customDnsList = customDnsList.replace("，", ",")
        customDnsList.split(",").forEach {
            try {
                // A literal IP address is parsed without a lookup, but a hostname needs a DNS
                // query, which throws NetworkOnMainThreadException on the main thread and counts
                // as a failure. An empty piece, as from a trailing comma, resolves to loopback and
                // passes.
                InetAddress.getByName(it)
            } catch (e: NetworkOnMainThreadException) {
                result = false
            } catch (e: UnknownHostException) {
                result = false
            }
        }

        remoteDnsList = remoteDnsList.replace("，", ",")
        remoteDnsList.split(",").forEach{
            try {
                InetAddress.getByName(it)
            } catch (e: NetworkOnMainThreadException) {
                result = false
            } catch (e: UnknownHostException) {
                result = false
            }
        }

        // The blank test comes after both loops, so a blank list is still rewritten first, and
        // either list being blank fails.
        return if (customDnsList.isBlank() or remoteDnsList.isBlank()) {
            false
        } else {
            result
        }

    }

    // check() tests field values for membership in these arrays, and the first element of the
    // VMess, Shadowsocks and QUIC lists is the default for the matching field.
    companion object {
        const val PROFILE_TYPE_PROFILE   = "profile"
        const val PROFILE_TYPE_RAW       = "raw"
        val PROFILE_TYPE = arrayOf(PROFILE_TYPE_PROFILE, PROFILE_TYPE_RAW)

        const val PROTOCOL_VMESS = "vmess"
        const val PROTOCOL_SHADOWSOCKS = "shadowsocks"
        const val PROTOCOL_SOCKS = "socks"
        const val PROTOCOL_RAW = "custom"

        val VMESS_SECURITY_LIST = arrayOf(
            "auto",
            "aes-128-cfb",
            "aes-128-gcm",
            "chacha20-poly1305",
            "none"
        )

        val SHADOWSOCKS_METHOD_LIST = arrayOf(
            "aes-256-cfb",
            "aes-128-cfb",
            "chacha20",
            "chacha20-ietf",
            "aes-256-gcm",
            "aes-128-gcm",
            "chacha20-poly1305"
        )

        const val TRANSPORT_NETWORK_TCP = "tcp"
        const val TRANSPORT_NETWORK_KCP = "kcp"
        const val TRANSPORT_NETWORK_WS = "ws"
        const val TRANSPORT_NETWORK_HTTP2 = "h2"
        const val TRANSPORT_NETWORK_QUIC = "quic"
        val TRANSPORT_NETWORK_LIST = arrayOf(
            TRANSPORT_NETWORK_TCP,
            TRANSPORT_NETWORK_KCP,
            TRANSPORT_NETWORK_WS,
            TRANSPORT_NETWORK_HTTP2,
            TRANSPORT_NETWORK_QUIC
        )

        const val TRANSPORT_SECURITY_NONE = "none"
        const val TRANSPORT_SECURITY_TLS = "tls"
        val TRANSPORT_SECURITY_LIST = arrayOf(
            TRANSPORT_SECURITY_NONE,
            TRANSPORT_SECURITY_TLS
        )

        const val TRANSPORT_TCP_HEADER_TYPE_NONE = "none"
        const val TRANSPORT_TCP_HEADER_TYPE_HTTP = "http"
        val TRANSPORT_TCP_HEADER_TYPE_LIST = arrayOf(
            TRANSPORT_TCP_HEADER_TYPE_NONE,
            TRANSPORT_TCP_HEADER_TYPE_HTTP
        )

        const val TRANSPORT_UDP_HEADER_TYPE_NONE = "none"
        const val TRANSPORT_UDP_HEADER_TYPE_SRTP = "srtp"
        const val TRANSPORT_UDP_HEADER_TYPE_UTP = "utp"
        const val TRANSPORT_UDP_HEADER_TYPE_WECHAT_VIDEO = "wechat-video"
        const val TRANSPORT_UDP_HEADER_TYPE_DTLS = "dtls"
        const val TRANSPORT_UDP_HEADER_TYPE_WIREGUARD = "wireguard"
        val TRANSPORT_UDP_HEADER_TYPE_LIST = arrayOf(
            TRANSPORT_UDP_HEADER_TYPE_NONE,
            TRANSPORT_UDP_HEADER_TYPE_SRTP,
            TRANSPORT_UDP_HEADER_TYPE_UTP,
            TRANSPORT_UDP_HEADER_TYPE_WECHAT_VIDEO,
            TRANSPORT_UDP_HEADER_TYPE_DTLS,
            TRANSPORT_UDP_HEADER_TYPE_WIREGUARD
        )

        /**
         * The first entry reuses the TCP header constant only for its value, none.
         */
        val TRANSPORT_QUIC_SECURITY_LIST = arrayOf(
            TRANSPORT_TCP_HEADER_TYPE_NONE,
            "aes-128-gcm",
            "chacha20-poly1305"
        )

        const val ROUTE_TYPE_ALL = "all"
        const val ROUTE_TYPE_BYPASS_LAN = "lan"
        const val ROUTE_TYPE_BYPASS_CHINA = "china"
        const val ROUTE_TYPE_BYPASS_LAN_CHINA = "lanchina"
        const val ROUTE_TYPE_BYPASS_LAN_CHINA_CNSITE = "lanchinacnsite"
        const val ROUTE_TYPE_CUSTOM = "custom"
        /**
         * check() tests both routeType and customRouteType against this list.
         */
        val ROUTE_TYPE_LIST = arrayOf(
            ROUTE_TYPE_ALL,
            ROUTE_TYPE_BYPASS_LAN,
            ROUTE_TYPE_BYPASS_CHINA,
            ROUTE_TYPE_BYPASS_LAN_CHINA,
            ROUTE_TYPE_BYPASS_LAN_CHINA_CNSITE,
            ROUTE_TYPE_CUSTOM
        )

        const val SNIFFING_HTTP = "http"
        const val SNIFFING_TLS = "tls"
        val SNIFFING_LIST = arrayOf(
            SNIFFING_HTTP,
            SNIFFING_TLS
        )

    }

}
