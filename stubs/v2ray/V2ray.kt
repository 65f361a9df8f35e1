/*
 * Stand-in for the v2ray core library (a native Go proxy engine that no registry serves). It
 * really checks configs and measures TCP connect times, but moves no packets: while it runs, its
 * traffic counters and connection reports are whatever is fed to it through feedTraffic and
 * feedConnection, so a run can play the network.
 */
package v2ray

import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicLong
import java.util.regex.Pattern

object V2ray {

    private val PROTOCOLS = setOf("vmess", "shadowsocks", "socks", "http", "freedom", "blackhole", "dns", "mtproto")
    private const val CONNECT_TIMEOUT_MS = 3000

    private val uplink = AtomicLong()
    private val downlink = AtomicLong()

    @Volatile
    private var runningConfig: String? = null
    @Volatile
    private var listener: CoreListener? = null

    fun getCoreVersion(): String = "4.18.0-stand-in"

    /**
     * True when the config is a JSON object whose outbounds all have known protocols and whose
     * routing rules, if any, have fields that parse and regexps that compile.
     */
    fun checkConfig(config: String, workDir: String): Boolean = try {
        val json = JSONObject(config)
        val outbounds = outbounds(json)
        outbounds.isNotEmpty() && outbounds.all { it.getString("protocol") in PROTOCOLS }
                && rules(json).all { checkRule(it) }
    } catch (e: Exception) {
        false
    }

    /** For each {id, name, content}: the TCP connect time in ms to its first server, or -1. */
    fun checkProfileList(json: String): String {
        val profiles = JSONArray(json)
        val result = JSONArray()
        for (i in 0 until profiles.length()) {
            val profile = profiles.getJSONObject(i)
            result.put(JSONObject()
                    .put("id", profile.getInt("id"))
                    .put("latency", measure(profile.getString("content"))))
        }
        return result.toString()
    }

    /** The connect time to the running config's first server, or -1. */
    fun checkConnectivity(): Long = runningConfig?.let { measure(it) } ?: -1

    /** Runs the config on the tunnel's file descriptor; false if the config or the tunnel is bad. */
    fun startCore(config: String, tunFd: Int, listener: CoreListener): Boolean {
        if (tunFd < 0 || !checkConfig(config, "")) return false
        uplink.set(0)
        downlink.set(0)
        this.listener = listener
        runningConfig = config
        return true
    }

    fun stopCore() {
        val stoppedListener = listener ?: return
        runningConfig = null
        listener = null
        stoppedListener.onCoreStopped()
    }

    /** The bytes counted in one direction ("uplink" or "downlink") since the last query. */
    fun queryStats(direction: String): Long = (if (direction == "uplink") uplink else downlink).getAndSet(0)

    /** Counts traffic as if it had passed through the running core. */
    fun feedTraffic(up: Long, down: Long) {
        if (runningConfig == null) return
        uplink.addAndGet(up)
        downlink.addAndGet(down)
    }

    /** Reports a connection as if the running core had routed it. */
    fun feedConnection(uid: Int, tag: String, protocol: String, network: String, addressFamily: Int, address: String) {
        listener?.onConnection(uid, tag, protocol, network, addressFamily, address)
    }

    private fun outbounds(json: JSONObject): List<JSONObject> {
        val list = mutableListOf<JSONObject>()
        json.optJSONObject("outbound")?.let { list.add(it) }
        for (key in arrayOf("outbounds", "outboundDetour")) {
            val array = json.optJSONArray(key) ?: continue
            for (i in 0 until array.length()) list.add(array.getJSONObject(i))
        }
        return list
    }

    private fun rules(json: JSONObject): List<JSONObject> {
        val routing = json.optJSONObject("routing") ?: return emptyList()
        val rules = (routing.optJSONObject("settings") ?: routing).optJSONArray("rules") ?: return emptyList()
        return (0 until rules.length()).map { rules.getJSONObject(it) }
    }

    private fun checkRule(rule: JSONObject): Boolean {
        rule.optJSONArray("domain")?.let { domains ->
            if (!(0 until domains.length()).all { checkDomain(domains.getString(it)) }) return false
        }
        rule.optJSONArray("ip")?.let { ips ->
            if (!(0 until ips.length()).all { checkIp(ips.getString(it)) }) return false
        }
        val port = rule.opt("port")?.toString() ?: ""
        return port.isEmpty() || port.split(",").all { part ->
            val bounds = part.trim().split("-").map { it.trim().toIntOrNull() }
            bounds.size <= 2 && bounds.all { it != null && it in 1..65535 }
        }
    }

    private fun checkDomain(entry: String): Boolean = when {
        entry.startsWith("regexp:") -> {
            Pattern.compile(entry.removePrefix("regexp:"))
            true
        }
        entry.startsWith("ext:") -> entry.split(":").size == 3
        else -> entry.substringAfter(':').isNotBlank() && entry.none { it.isWhitespace() }
    }

    private fun checkIp(entry: String): Boolean {
        if (entry.startsWith("geoip:") || entry.startsWith("ext:")) return entry.substringAfter(':').isNotBlank()
        val address = entry.substringBefore('/')
        val prefix = if (entry.contains('/')) entry.substringAfter('/').toIntOrNull() ?: return false else null
        return if (address.contains(':')) {
            address.matches(Regex("[0-9a-fA-F:]+")) && (prefix ?: 0) in 0..128
        } else {
            val parts = address.split('.')
            parts.size == 4 && parts.all { (it.toIntOrNull() ?: -1) in 0..255 } && (prefix ?: 0) in 0..32
        }
    }

    private fun measure(config: String): Long = try {
        val server = firstServer(JSONObject(config))
        val start = System.nanoTime()
        Socket().use { it.connect(InetSocketAddress(server.getString("address"), server.getInt("port")), CONNECT_TIMEOUT_MS) }
        (System.nanoTime() - start) / 1_000_000
    } catch (e: Exception) {
        -1
    }

    private fun firstServer(json: JSONObject): JSONObject {
        val settings = outbounds(json).first().getJSONObject("settings")
        return (settings.optJSONArray("vnext") ?: settings.getJSONArray("servers")).getJSONObject(0)
    }
}
