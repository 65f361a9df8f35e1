package com.github.ixtavan.bifrostv.util

import android.net.Uri
import android.util.Base64
import com.github.ixtavan.bifrostv.App
import com.github.ixtavan.bifrostv.data.Profile
import org.json.JSONObject
import v2ray.V2ray
import java.io.File
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.Locale
import java.util.Random

/**
 * Share links, raw configs, the core's asset files and small formatting helpers.
 *
 * Share link types: 0 is the app's own bfv:// link, which carries every field of a form profile
 * that differs from a new profile's;
 * 1 a Shadowsocks ss:// link; 2 a vmess:// link in the common base64 JSON form.
 */
object Util {

    private val IPV4 = Regex("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$")
    private val IPV6 = Regex("^[0-9a-fA-F:]*:[0-9a-fA-F:.]*$")
    private val LINK = Regex("(bfv|ss|vmess)://[^\\s\"'<>]+")
    private val random = Random()

    /** Fields a bfv:// link leaves out: the row id, list position and traffic totals. */
    private val LOCAL_FIELDS = arrayOf("id", "idx", "tx", "rx")

    fun isIp(host: String): Boolean = IPV4.matches(host) || IPV6.matches(host)

    /** Copies an asset into the files dir, where the core reads it, unless it is there already. */
    fun checkAndCopy(assetName: String) {
        val file = File(App.app.filesDir, assetName)
        if (file.exists()) return
        App.app.assets.open(assetName).use { input ->
            file.outputStream().use { input.copyTo(it) }
        }
    }

    /** A raw profile from a JSON config that the core accepts, or null. */
    fun parseRawConfig(content: String, workDir: String): Profile? {
        if (!V2ray.checkConfig(content, workDir)) return null
        return Profile(protocol = Profile.PROTOCOL_RAW, type = Profile.PROFILE_TYPE_RAW, rawData = content)
    }

    /** Every profile whose share link stands in the text. */
    fun findAllProfile(text: String): List<Profile> =
            LINK.findAll(text).mapNotNull { parseUriText(it.value) }.toList()

    /** A profile from one share link; null for another scheme, a bad link or an unsupported method. */
    fun parseUriText(uri: String): Profile? = try {
        when (uri.substringBefore("://")) {
            "bfv" -> parseBfvUri(uri)
            "ss" -> parseShadowsocksUri(uri)?.takeIf { Profile.SHADOWSOCKS_METHOD_LIST.contains(it.ssMethod) }
            "vmess" -> parseVmessUri(uri)
            else -> null
        }
    } catch (e: Exception) {
        null
    }

    /**
     * A Shadowsocks profile from an ss:// link, in the SIP002 form
     * ss://base64(method:password)@host:port#name or the older ss://base64(method:password@host:port)#name,
     * whatever its method.
     */
    fun parseShadowsocksUri(uri: String): Profile? {
        val body = uri.removePrefix("ss://").substringBefore('#')
        val name = Uri.decode(uri.substringAfter('#', ""))
        val plain = if (body.contains('@')) {
            decodeBase64(body.substringBefore('@')) + "@" + body.substringAfter('@').substringBefore('/').substringBefore('?')
        } else {
            decodeBase64(body)
        }
        val userInfo = plain.substringBeforeLast('@')
        val server = plain.substringAfterLast('@')
        if (!userInfo.contains(':') || !server.contains(':')) return null
        return Profile(
                name = name,
                protocol = Profile.PROTOCOL_SHADOWSOCKS,
                host = server.substringBeforeLast(':').removePrefix("[").removeSuffix("]"),
                port = server.substringAfterLast(':').toInt().toString(),
                ssMethod = userInfo.substringBefore(':').toLowerCase(Locale.ROOT),
                ssPassword = userInfo.substringAfter(':'))
    }

    /** The profile's share link of the given type. */
    fun generateUri(profile: Profile, type: Int = 0): Uri = when (type) {
        1 -> Uri.parse("ss://" + encodeBase64("${profile.ssMethod}:${profile.ssPassword}") +
                "@${profile.host}:${profile.port}#" + Uri.encode(profile.name))
        2 -> Uri.parse("vmess://" + encodeBase64(JSONObject()
                .put("v", "2")
                .put("ps", profile.name)
                .put("add", profile.host)
                .put("port", profile.port)
                .put("id", profile.vmessUserId)
                .put("aid", profile.vmessAlertId.toString())
                .put("net", profile.transportNetwork)
                .put("type", when (profile.transportNetwork) {
                    Profile.TRANSPORT_NETWORK_KCP -> profile.transportKcpHeaderType
                    Profile.TRANSPORT_NETWORK_QUIC -> profile.transportQuicHeaderType
                    else -> profile.transportTcpHeaderType
                })
                .put("host", when (profile.transportNetwork) {
                    Profile.TRANSPORT_NETWORK_WS -> optJson(profile.transportWsHttpHeaders).optString("Host")
                    Profile.TRANSPORT_NETWORK_HTTP2 -> profile.transportHttp2Host
                    else -> ""
                })
                .put("path", when (profile.transportNetwork) {
                    Profile.TRANSPORT_NETWORK_WS -> profile.transportWsPath
                    Profile.TRANSPORT_NETWORK_HTTP2 -> profile.transportHttp2Path
                    else -> ""
                })
                .put("tls", if (profile.transportSecurity == Profile.TRANSPORT_SECURITY_TLS) "tls" else "")
                .toString()))
        else -> {
            // Only fields that differ from a new profile of the same protocol are written, which
            // keeps the link short enough for a QR code.
            val defaults = Profile(protocol = profile.protocol)
            val json = JSONObject().put("protocol", profile.protocol)
            profileFields().filter { it.get(profile) != it.get(defaults) }.forEach { json.put(it.name, it.get(profile)) }
            Uri.parse("bfv://" + encodeBase64(json.toString()))
        }
    }

    /** A byte count as text, e.g. 1536 gives "1.50 KB". */
    fun bytesToText(bytes: Long): String {
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        var value = bytes.toDouble()
        var unit = 0
        while (value >= 1024 && unit < units.size - 1) {
            value /= 1024
            unit++
        }
        return if (unit == 0) "$bytes B" else String.format(Locale.US, "%.2f %s", value, units[unit])
    }

    /** A random number from [from] up to, not including, [to]. */
    fun rand(from: Int, to: Int): Int = from + random.nextInt(to - from)

    private fun parseBfvUri(uri: String): Profile {
        val json = JSONObject(decodeBase64(uri.removePrefix("bfv://")))
        val profile = Profile(protocol = json.getString("protocol"))
        for (field in profileFields()) {
            if (!json.has(field.name)) continue
            field.set(profile, when (field.type) {
                Int::class.javaPrimitiveType -> json.getInt(field.name)
                Long::class.javaPrimitiveType -> json.getLong(field.name)
                Boolean::class.javaPrimitiveType -> json.getBoolean(field.name)
                else -> json.getString(field.name)
            })
        }
        return profile
    }

    private fun parseVmessUri(uri: String): Profile {
        val json = JSONObject(decodeBase64(uri.removePrefix("vmess://")))
        val network = json.optString("net", Profile.TRANSPORT_NETWORK_TCP).ifBlank { Profile.TRANSPORT_NETWORK_TCP }
        val headerType = json.optString("type", Profile.TRANSPORT_TCP_HEADER_TYPE_NONE).ifBlank { Profile.TRANSPORT_TCP_HEADER_TYPE_NONE }
        val host = json.optString("host")
        val path = json.optString("path")
        return Profile(
                name = json.optString("ps"),
                protocol = Profile.PROTOCOL_VMESS,
                host = json.getString("add"),
                port = json.getString("port"),
                vmessUserId = json.getString("id"),
                vmessAlertId = json.optString("aid", "0").toIntOrNull() ?: 0,
                transportNetwork = network,
                transportSecurity = if (json.optString("tls") == "tls") Profile.TRANSPORT_SECURITY_TLS else Profile.TRANSPORT_SECURITY_NONE,
                transportTcpHeaderType = if (network == Profile.TRANSPORT_NETWORK_TCP) headerType else Profile.TRANSPORT_TCP_HEADER_TYPE_NONE,
                transportKcpHeaderType = if (network == Profile.TRANSPORT_NETWORK_KCP) headerType else Profile.TRANSPORT_UDP_HEADER_TYPE_NONE,
                transportQuicHeaderType = if (network == Profile.TRANSPORT_NETWORK_QUIC) headerType else Profile.TRANSPORT_UDP_HEADER_TYPE_NONE,
                transportWsPath = if (network == Profile.TRANSPORT_NETWORK_WS) path else "",
                transportWsHttpHeaders = if (network == Profile.TRANSPORT_NETWORK_WS && host.isNotBlank()) JSONObject().put("Host", host).toString() else "",
                transportHttp2Path = if (network == Profile.TRANSPORT_NETWORK_HTTP2) path else "",
                transportHttp2Host = if (network == Profile.TRANSPORT_NETWORK_HTTP2) host else "")
    }

    private fun profileFields(): List<Field> = Profile::class.java.declaredFields
            .filter { !Modifier.isStatic(it.modifiers) && it.name !in LOCAL_FIELDS }
            .onEach { it.isAccessible = true }

    private fun optJson(text: String): JSONObject = try {
        JSONObject(text)
    } catch (e: Exception) {
        JSONObject()
    }

    private fun encodeBase64(text: String): String =
            Base64.encodeToString(text.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    /** Reads base64 in its standard or URL-safe alphabet, with or without padding. */
    private fun decodeBase64(text: String): String =
            String(Base64.decode(text.trim().replace('+', '-').replace('/', '_'), Base64.URL_SAFE))
}
