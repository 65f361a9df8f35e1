/*
 * Runs the profile and rule repositories from Injection against a real database: rule order,
 * domain strategy and default tag, ACL import, turning profiles into VpnConfig JSON, host
 * resolution, share links, QR codes and export. parse is the shared path. It saves a profile and
 * takes the newest id. It then asks getParsedProfile for a config and runs the main looper until
 * any of the four callbacks fires, returning null on every failure path. outbound and routingRules
 * read the first outbound and the routing rule array out of configContent. Native graphics mode
 * gives the QR bitmap real pixels that ZXing can decode.
 */
package com.github.ixtavan.bifrostv.data

import android.graphics.Bitmap
import com.github.ixtavan.bifrostv.Injection
import com.github.ixtavan.bifrostv.TestSupport
import com.github.ixtavan.bifrostv.data.source.ProfileDataSource
import com.github.ixtavan.bifrostv.data.source.RuleDataSource
import com.github.ixtavan.bifrostv.service.VpnConfig
import com.github.ixtavan.bifrostv.util.Util
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RepositoryTest {

    /**
     * JUnit makes a new instance of this class for each test, so these repositories are built
     * against that test's application.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val profiles = Injection.provideProfileRepository(app)
    private val rules = Injection.provideRuleRepository(app)

    @After
    fun tearDown() = TestSupport.resetDatabase()

    /**
     * Returns a new Profile on each call, so a test that changes it with apply does not affect
     * other tests.
     */
    private fun vmess() = Profile(name = "v", protocol = Profile.PROTOCOL_VMESS, host = "1.2.3.4", port = "443",
            vmessUserId = "b831381d-6324-4d53-ad4f-8cda48b30811", vmessAlertId = 4,
            transportNetwork = Profile.TRANSPORT_NETWORK_WS, transportWsPath = "/ws", transportSecurity = "tls",
            routeType = Profile.ROUTE_TYPE_BYPASS_LAN)

    private fun parse(profile: Profile): VpnConfig? {
        profiles.saveProfile(profile)
        // The save call gives no id back, so this relies on the just-saved row having the largest
        // id.
        val id = TestSupport.profiles(profiles).maxOf { it.id }
        var result: VpnConfig? = null
        var done = false
        profiles.getParsedProfile(id, emptyMap(), object : ProfileDataSource.GetParsedProfileCallback {
            override fun onGetParsedProfileSucceed(config: VpnConfig) { result = config; done = true }
            override fun onGetParsedProfileFailed() { done = true }
            override fun onSigError() { done = true }
            override fun onSystemError() { done = true }
        })
        // The result may arrive through posted work, so the main looper is run until a callback
        // has set done. Because every callback sets done, a failure ends the wait too, with result
        // still null.
        TestSupport.waitFor { done }
        return result
    }

    private fun outbound(config: VpnConfig) =
            JSONObject(config.configContent).getJSONArray("outbounds").getJSONObject(0)

    private fun routingRules(config: VpnConfig) =
            JSONObject(config.configContent).getJSONObject("routing").getJSONArray("rules")

    @Test
    fun ruleRepositoryKeepsOrderStrategyAndDefaultTag() {
        // These are the values read before anything is saved.
        assertEquals("IPIfNonMatch", rules.getDomainStrategy())
        assertEquals("proxy", rules.getDefaultTag())
        rules.saveDomainStrategy("AsIs")
        rules.saveDefaultTag("direct")
        assertEquals("AsIs", rules.getDomainStrategy())
        assertEquals("direct", rules.getDefaultTag())

        // The rules are saved in reverse idx order. getRules returns them sorted by idx, and it
        // calls back during the call itself, since loaded is read right after with no wait.
        rules.saveRule(Rule(idx = 2, name = "second"))
        rules.saveRule(Rule(idx = 1, name = "first"))
        var loaded = listOf<Rule>()
        val callback = object : RuleDataSource.LoadRulesCallback {
            override fun onRulesLoaded(rules: List<Rule>) { loaded = rules }
            override fun onDataNotAvailable() {}
        }
        rules.getRules(callback)
        assertEquals(listOf("first", "second"), loaded.map { it.name })

        // Renumbering the reversed list gives "second" idx 0 and "first" idx 1. Once saved, the
        // reload order flips.
        rules.updateRules(loaded.reversed().onEachIndexed { i, r -> r.idx = i })
        rules.getRules(callback)
        assertEquals(listOf("second", "first"), loaded.map { it.name })
    }

    @Test
    fun aclImportMakesOneRulePerFieldAfterTheStoredRules() {
        rules.saveRule(Rule(idx = 0, name = "mine"))
        // The import adds two rules, both named after the given name, after the rule already
        // stored. The first holds the domain patterns as type 5 items. The second holds addresses:
        // type 0 for a single address and type 1 for a CIDR block.
        rules.saveAclRules("GFWList", app.assets.open("gfwlist.acl"))
        var loaded = listOf<Rule>()
        rules.getRules(object : RuleDataSource.LoadRulesCallback {
            override fun onRulesLoaded(rules: List<Rule>) { loaded = rules }
            override fun onDataNotAvailable() {}
        })
        assertEquals(listOf("mine", "GFWList", "GFWList"), loaded.map { it.name })
        val domains = loaded[1]
        assertEquals("proxy", domains.outboundTag)
        assertEquals(MatchItem(5, "(^|\\.)google\\.com$"), domains.list.first())
        assertEquals(listOf(MatchItem(0, "8.8.8.8"), MatchItem(1, "91.108.4.0/22")), loaded[2].list)
    }

    @Test
    fun formProfilesBecomeConfigsForEachProtocol() {
        // The VMess form's port string "443" becomes the integer 443 in vnext, and alterId 4 and
        // the ws path carry over. Bypass-LAN routing puts geoip:private in the first rule. Without
        // custom DNS, the primary list is just 8.8.8.8.
        val vmess = parse(vmess())!!
        val vnext = outbound(vmess).getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        assertEquals(443, vnext.getInt("port"))
        assertEquals(4, vnext.getJSONArray("users").getJSONObject(0).getInt("alterId"))
        assertEquals("/ws", outbound(vmess).getJSONObject("streamSettings").getJSONObject("wsSettings").getString("path"))
        assertEquals("geoip:private", routingRules(vmess).getJSONObject(0).getJSONArray("ip").getString(0))
        assertEquals(listOf("8.8.8.8"), vmess.primaryDnsList)

        val ss = parse(Profile(protocol = Profile.PROTOCOL_SHADOWSOCKS, host = "5.6.7.8", port = "8388",
                ssPassword = "pw", ssMethod = "aes-128-gcm", routeType = Profile.ROUTE_TYPE_ALL))!!
        val server = outbound(ss).getJSONObject("settings").getJSONArray("servers").getJSONObject(0)
        assertEquals("aes-128-gcm", server.getString("method"))
        // With no name given, sessionName comes out as host:port.
        assertEquals("5.6.7.8:8388", ss.sessionName)
        // ROUTE_TYPE_ALL produces an empty routing rule array.
        assertEquals(0, routingRules(ss).length())

        val socks = parse(Profile(protocol = Profile.PROTOCOL_SOCKS, host = "9.9.9.9", port = "1080",
                socksAuth = true, socksUser = "u", socksPassword = "p", customDnsEnable = true,
                routeType = Profile.ROUTE_TYPE_BYPASS_LAN_CHINA_CNSITE))!!
        val user = outbound(socks).getJSONObject("settings").getJSONArray("servers").getJSONObject(0)
                .getJSONArray("users").getJSONObject(0)
        assertEquals("u", user.getString("user"))
        assertEquals(listOf("114.114.114.114", "223.5.5.5"), socks.primaryDnsList)
        assertEquals(listOf("8.8.8.8"), socks.alternativeDnsList)
        assertEquals("geosite:cn", routingRules(socks).getJSONObject(2).getJSONArray("domain").getString(0))
    }

    @Test
    fun customRouteTypeTakesTheStoredRules() {
        rules.saveDomainStrategy("IPOnDemand")
        rules.saveDefaultTag("direct")
        // The stored rule's type 6 item with content "ads" comes out as a geosite:ads domain entry
        // in the generated routing.
        rules.saveRule(Rule(idx = 0, name = "r", outboundTag = "block", matchList = """[{"type":6,"content":"ads"}]"""))
        val config = parse(vmess().apply { routeType = Profile.ROUTE_TYPE_CUSTOM })!!
        val routing = JSONObject(config.configContent).getJSONObject("routing")
        // The domain strategy saved above is used in place of the default "IPIfNonMatch".
        assertEquals("IPOnDemand", routing.getString("domainStrategy"))
        val ruleList = routing.getJSONArray("rules")
        assertEquals("proxy", ruleList.getJSONObject(0).getString("outboundTag"))
        // With a block rule and ads shown, the ad rule goes ahead of the user's rules.
        assertEquals("__v_direct__", ruleList.getJSONObject(1).getString("outboundTag"))
        assertEquals("geosite:ads", ruleList.getJSONObject(2).getJSONArray("domain").getString(0))
        // The last rule carries the default tag saved above.
        assertEquals("direct", ruleList.getJSONObject(ruleList.length() - 1).getString("outboundTag"))
    }

    @Test
    fun rawProfilesKeepTheirConfig() {
        val raw = """{"outbounds":[{"protocol":"freedom","settings":{}}],"log":{"loglevel":"debug"}}"""
        val config = parse(Util.parseRawConfig(raw, app.filesDir.absolutePath)!!.apply { remoteDnsList = "1.1.1.1" })!!
        assertEquals("none", JSONObject(config.configContent).getJSONObject("log").getString("loglevel"))
        assertEquals(listOf("1.1.1.1"), config.primaryDnsList)
        // An outbound with a protocol this code does not accept, here "teleport", makes
        // parseRawConfig return null.
        assertNull(Util.parseRawConfig("""{"outbounds":[{"protocol":"teleport"}]}""", app.filesDir.absolutePath))
        // rawData "{" is not valid JSON. Parsing therefore ends in a failure callback, and parse
        // returns null.
        assertNull(parse(Profile(protocol = Profile.PROTOCOL_RAW, type = Profile.PROFILE_TYPE_RAW, rawData = "{")))
    }

    @Test
    fun hostsResolveOrFail() {
        val resolved = mutableListOf<Any>()
        val callback = object : ProfileDataSource.ResolveProfileHostsCallback {
            override fun onHostsResolved(hostMap: Map<String, String>) { resolved.add(hostMap) }
            override fun onResolveFailed() { resolved.add("failed") }
            override fun onSigError() {}
            override fun onSystemError() {}
        }
        // Both lookups run at once and may finish in either order, so the checks use contains.
        // Success maps the host name to its address; the .invalid name fails.
        profiles.resolveProfileHosts(vmess().apply { host = "localhost" }, callback)
        profiles.resolveProfileHosts(vmess().apply { host = "no-such-host.invalid" }, callback)
        TestSupport.waitFor { resolved.size == 2 }
        assertTrue(resolved.contains(mapOf("localhost" to "127.0.0.1")))
        assertTrue(resolved.contains("failed"))
    }

    @Test
    fun shareLinksRoundTrip() {
        val full = vmess().apply {
            transportWsHttpHeaders = """{"Host":"a.com"}"""
            mux = true; muxConcurrency = 16; customDnsEnable = true; policyBufferSize = 4
            customAppsEnable = true; customAppList = """["a.b"]"""
        }
        // A link made with no second argument round-trips to an equal Profile. This covers ws
        // headers, mux, custom DNS, buffer size and the app list.
        assertEquals(full, Util.parseUriText(Util.generateUri(full).toString()))

        val ss = Profile(name = "my ss", protocol = Profile.PROTOCOL_SHADOWSOCKS, host = "5.6.7.8", port = "8388",
                ssPassword = "p:w", ssMethod = "chacha20-ietf")
        // With 1 as the second argument, a name with a space and a password with a colon both
        // survive the round trip.
        assertEquals(ss, Util.parseUriText(Util.generateUri(ss, 1).toString()))
        // A link whose method is rc4 parses to null.
        assertNull(Util.parseUriText("ss://" + android.util.Base64.encodeToString("rc4:pw@1.2.3.4:1".toByteArray(), 0).trim()))

        // For the link made with 2, the test checks only host, port, ws path and security.
        val fromVmess = Util.parseUriText(Util.generateUri(vmess(), 2).toString())!!
        assertEquals(listOf("1.2.3.4", "443", "/ws", "tls"), fromVmess.run { listOf(host, port, transportWsPath, transportSecurity) })

        val text = "links: ${Util.generateUri(ss, 1)} and\n${Util.generateUri(full)} xyz://nothing"
        assertEquals(listOf(ss, full), Util.findAllProfile(text))
    }

    @Test
    fun qrCodeDecodesToTheLink() {
        var generated: Bitmap? = null
        // The callback runs during the call, since generated is read right after with no wait.
        profiles.getQRCode(vmess(), 0, 300, object : ProfileDataSource.QRCodeCallback {
            override fun onQRCodeGenerated(bitmap: Bitmap) { generated = bitmap }
            override fun onQRCodeGenerateFailed() {}
        })
        val bitmap = generated!!
        // The bitmap's 300 by 300 pixels are decoded with ZXing. The text must equal the link made
        // with no second argument.
        val pixels = IntArray(300 * 300).also { bitmap.getPixels(it, 0, 300, 0, 0, 300, 300) }
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(300, 300, pixels)))).text
        assertEquals(Util.generateUri(vmess()).toString(), text)
    }

    @Test
    fun exportWritesTheConfig() {
        var path: String? = null
        // Export calls back during the call. The file it names holds the config JSON, whose first
        // outbound is vmess.
        profiles.exportProfile(app, vmess(), object : ProfileDataSource.ExportConfigCallback {
            override fun onExportSuccess(filePath: String) { path = filePath }
            override fun onExportFailed() {}
        })
        val json = JSONObject(File(path!!).readText())
        assertEquals("vmess", json.getJSONArray("outbounds").getJSONObject(0).getString("protocol"))
    }
}
