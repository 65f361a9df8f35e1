/*
 * Robolectric tests of the profile editor. Each test stores profiles through the repository, opens
 * ProfileActivity on one with open(), changes fields through the preference helpers or
 * ProfileDataStore.profile, and saves or leaves through menu items and dialog buttons. The stored
 * result is read back with stored() and saved(). Each open() builds a new activity, and fragment()
 * and pref() look it up again on every call, so a preference obtained before a reopen refers to
 * the old screen. TestSupport.idle() follows actions so that pending main-looper work, such as
 * snackbars and screen changes, runs before a check.
 */
package com.github.ixtavan.bifrostv.profile

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.support.v14.preference.MultiSelectListPreference
import android.support.v7.preference.ListPreference
import android.support.v7.preference.EditTextPreference
import android.support.v7.preference.Preference
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import com.github.ixtavan.bifrostv.Injection
import com.github.ixtavan.bifrostv.R
import com.github.ixtavan.bifrostv.TestSupport
import com.github.ixtavan.bifrostv.appmanager.AppManagerActivity
import com.github.ixtavan.bifrostv.data.Profile
import com.github.ixtavan.bifrostv.data.ProfileDataStore
import com.github.ixtavan.bifrostv.data.source.ProfileDataSource
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProfileEditorTest {

    private val app = RuntimeEnvironment.getApplication()
    private val repository = Injection.provideProfileRepository(app)
    /**
     * open() replaces this on every call, and the helpers read it, so they act on the latest
     * activity.
     */
    private lateinit var activity: ProfileActivity

    @After
    fun tearDown() = TestSupport.resetDatabase()

    private fun stored() = TestSupport.profiles(repository)

    /** Opens the editor as the profile list does: with the "profile" extra to edit one. */
    private fun open(profile: Profile? = null): ProfileFragment {
        val intent = Intent(app, ProfileActivity::class.java)
        // Without the extra the editor starts an empty profile, which the first test saves as a
        // new one.
        if (profile != null) intent.putExtra("profile", profile)
        activity = Robolectric.buildActivity(ProfileActivity::class.java, intent).setup().get()
        TestSupport.idle()
        return fragment()
    }

    /**
     * Looked up on each call because open() replaces the activity, and with it the fragment.
     */
    private fun fragment() = activity.supportFragmentManager.findFragmentById(R.id.frame_content) as ProfileFragment

    private fun <T : Preference> pref(key: Int): T = fragment().findPreference(app.getString(key)) as T

    private fun type(key: Int, value: String) {
        // Setting the text directly stores the value without calling the preference's change
        // listener, unlike choose().
        pref<EditTextPreference>(key).text = value
    }

    private fun choose(key: Int, value: String) {
        val p = pref<ListPreference>(key)
        // Mirrors a list dialog: the listener is asked first and the value is applied only if it
        // accepts, so any listener that rearranges the screen still runs.
        if (p.callChangeListener(value)) p.value = value
        TestSupport.idle()
    }

    private fun clickMenu(id: Int) {
        shadowOf(activity).clickMenuItem(id)
        TestSupport.idle()
    }

    private fun snackbarText(): String? {
        TestSupport.idle()
        // Returns null when no snackbar is shown; the idle() call first lets a pending one appear.
        return activity.findViewById<TextView>(android.support.design.R.id.snackbar_text)?.text?.toString()
    }

    private fun clickDialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        TestSupport.idle()
    }

    /**
     * single() fails unless exactly one profile is stored, which each test keeps true by editing
     * that profile rather than adding more.
     */
    private fun saved(): Profile = stored().single()

    @Test
    fun addsAProfileOfTheChosenProtocolOnceItIsComplete() {
        open()
        assertTrue(fragment().findPreference(app.getString(R.string.pref_key_vmess_user_id)) != null)
        // Position 1 of the protocol spinner gives shadowsocks, as the saved protocol below
        // confirms: the vmess fields leave the screen and the shadowsocks ones appear.
        activity.findViewById<Spinner>(R.id.spinner).setSelection(1)
        TestSupport.idle()
        assertTrue(fragment().findPreference(app.getString(R.string.pref_key_vmess_user_id)) == null)
        assertTrue(fragment().findPreference(app.getString(R.string.pref_key_ss_password)) != null)

        type(R.string.pref_key_profile_name, "new ss")
        type(R.string.pref_key_host, "5.6.7.8")
        type(R.string.pref_key_port, "8388")
        // Name, host and port alone are rejected: the recheck message shows, and nothing is stored
        // until a password is set.
        clickMenu(R.id.profile_save)
        assertEquals(app.getString(R.string.message_recheck_profile), snackbarText())
        assertEquals(0, stored().size)

        type(R.string.pref_key_ss_password, "pw")
        clickMenu(R.id.profile_save)
        assertEquals(listOf("new ss", Profile.PROTOCOL_SHADOWSOCKS, "pw"), saved().run { listOf(name, protocol, ssPassword) })
        // A successful save finishes the editor.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun editsAndDeletesAStoredProfile() {
        repository.saveProfile(Profile(name = "old", protocol = Profile.PROTOCOL_SOCKS, host = "1.1.1.1", port = "1080"))
        open(saved())
        assertEquals("1.1.1.1", pref<EditTextPreference>(R.string.pref_key_host).text)
        type(R.string.pref_key_host, "2.2.2.2")
        clickMenu(R.id.profile_save)
        assertEquals("2.2.2.2", saved().host)

        open(saved())
        // Removal waits for the positive button of the confirm dialog.
        clickMenu(R.id.profile_remove)
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(0, stored().size)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun leavingWithUnsavedChangesAsks() {
        repository.saveProfile(Profile(name = "old", protocol = Profile.PROTOCOL_SOCKS, host = "1.1.1.1", port = "1080"))
        open(saved())
        type(R.string.pref_key_profile_name, "changed")
        activity.onBackPressed()
        // Neutral keeps editing, negative leaves without saving, and positive saves and leaves.
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL)
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(activity.isFinishing)
        assertEquals("old", saved().name)

        open(saved())
        type(R.string.pref_key_profile_name, "changed")
        activity.onBackPressed()
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("changed", saved().name)

        open(saved())
        // Changing only the sniffing multi-select also counts as an unsaved change; selecting just
        // "tls" is saved as http off and tls on.
        pref<MultiSelectListPreference>(R.string.pref_key_inbound_sniffing_dest_override).values = setOf("tls")
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(false to true, saved().run { inboundSniffingHttp to inboundSniffingTls })
    }

    @Test
    fun rawProfilesShowAndSaveTheirConfigUnlessRefused() {
        // A raw profile keeps its whole config as JSON text, and the editor shows its name, DNS
        // list and config in plain views instead of preferences.
        repository.saveProfile(Profile(name = "raw", protocol = Profile.PROTOCOL_RAW, type = Profile.PROFILE_TYPE_RAW,
                rawData = """{"outbounds":[{"protocol":"freedom"}]}""", remoteDnsList = "1.1.1.1"))
        open(saved())
        assertEquals("raw", activity.findViewById<TextView>(R.id.profile_name).text.toString())
        assertEquals("1.1.1.1", activity.findViewById<TextView>(R.id.profile_raw_dns).text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.textView).text.contains("freedom"))

        // The edit button reveals the text editor whose content the save reads.
        activity.findViewById<FloatingActionButton>(R.id.edit).performClick()
        val editor = activity.findViewById<EditText>(R.id.edit_text)
        assertEquals(View.VISIBLE, editor.visibility)
        editor.setText("""{"outbounds":[{"protocol":"teleport"}]}""")
        clickMenu(R.id.profile_save)
        // An unknown outbound protocol is rejected with the raw-profile error; waitFor polls until
        // the snackbar shows it.
        TestSupport.waitFor { snackbarText() == app.getString(R.string.message_profile_raw_error) }

        editor.setText("""{"outbounds":[{"protocol":"blackhole"}]}""")
        // With an empty remote DNS list the save is refused; the sleep and the second idle give
        // any background work time to finish before the check that the stored config still holds
        // freedom.
        ProfileDataStore.profile.remoteDnsList = ""
        clickMenu(R.id.profile_save)
        TestSupport.idle()
        Thread.sleep(200)
        TestSupport.idle()
        assertTrue(saved().rawData.contains("freedom"))

        // The save reads ProfileDataStore.profile, so setting a DNS list here lets the blackhole
        // config be stored.
        ProfileDataStore.profile.remoteDnsList = "8.8.8.8"
        clickMenu(R.id.profile_save)
        TestSupport.waitFor { saved().rawData.contains("blackhole") }
    }

    @Test
    fun transportFieldsFollowTheNetwork() {
        open()
        // The default network shows the tcp header field and hides the ws path; choosing ws and
        // then h2 changes which transport fields are visible.
        assertTrue(pref<Preference>(R.string.pref_key_transport_tcp_header_type).isVisible)
        assertFalse(pref<Preference>(R.string.pref_key_transport_ws_path).isVisible)
        choose(R.string.pref_key_transport_network, "ws")
        assertTrue(pref<Preference>(R.string.pref_key_transport_ws_path).isVisible)
        assertFalse(pref<Preference>(R.string.pref_key_transport_tcp_header_type).isVisible)
        choose(R.string.pref_key_transport_network, "h2")
        assertTrue(pref<Preference>(R.string.pref_key_transport_http_path).isVisible)
        // Choosing h2 also shows a warning that it needs TLS.
        assertEquals(app.getString(R.string.message_profile_http_need_tls), snackbarText())
    }

    private fun editHeaders(key: Int, tag: String, add: Pair<String, String>, removeFirst: Boolean) {
        pref<Preference>(key).performClick()
        TestSupport.idle()
        // Each header editor is a DialogFragment, found by the tag passed in.
        val dialog = (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog
        if (removeFirst) {
            dialog.findViewById<View>(R.id.header_list)!!.let { it as android.support.v7.widget.RecyclerView }.apply {
                // The list is measured and laid out at 480 by 800 so that its first row exists as
                // child 0; without layout, getChildAt(0) would return null.
                measure(0, 0); layout(0, 0, 480, 800)
                getChildAt(0).findViewById<View>(R.id.header_del_btn).performClick()
            }
        }
        dialog.findViewById<EditText>(R.id.input_key)!!.setText(add.first)
        dialog.findViewById<EditText>(R.id.input_value)!!.setText(add.second)
        // The typed pair is added to the list before the dialog's positive button commits it.
        dialog.findViewById<View>(R.id.header_add_btn)!!.performClick()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestSupport.idle()
    }

    @Test
    fun headerDialogsAddAndRemoveHeaders() {
        repository.saveProfile(Profile(name = "vm", protocol = Profile.PROTOCOL_VMESS, host = "1.2.3.4", port = "443",
                vmessUserId = "id", transportWsHttpHeaders = """{"Host":"a.com"}"""))
        open(saved())
        choose(R.string.pref_key_transport_network, "ws")
        // Removes the stored Host header and adds User-Agent, so only User-Agent is left.
        editHeaders(R.string.pref_key_transport_ws_http_headers, "webSocketDialog", "User-Agent" to "ua", removeFirst = true)

        choose(R.string.pref_key_transport_network, "tcp")
        // The tcp request editor stays disabled until the header type is http.
        assertFalse(pref<Preference>(R.string.pref_key_transport_tcp_http_request).isEnabled)
        choose(R.string.pref_key_transport_tcp_header_type, "http")
        assertTrue(pref<Preference>(R.string.pref_key_transport_tcp_http_request).isEnabled)
        editHeaders(R.string.pref_key_transport_tcp_http_request, "httpRequestDialog", "Host" to "b.com", removeFirst = false)

        clickMenu(R.id.profile_save)
        assertEquals("""{"User-Agent":"ua"}""", saved().transportWsHttpHeaders)
        val request = JSONObject(saved().transportTcpHttpRequest)
        // Each request header is stored as an array of values, so Host becomes ["b.com"].
        assertEquals("b.com", request.getJSONObject("headers").getJSONArray("Host").getString(0))

        open(saved())
        // Malformed JSON written straight into the editor's profile makes the save fail with the
        // recheck message and leaves the stored request unchanged.
        ProfileDataStore.profile.transportTcpHttpRequest = "{"
        clickMenu(R.id.profile_save)
        assertEquals(app.getString(R.string.message_recheck_profile), snackbarText())
        assertEquals(request.toString(), JSONObject(saved().transportTcpHttpRequest).toString())
    }

    @Test
    fun perAppScreenSavesItsListAndMode() {
        val info = PackageInfo().apply {
            packageName = "com.example.app"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.app"; name = "Example" }
        }
        // Installs a package in the shadow package manager so the app manager lists it.
        shadowOf(app.packageManager).installPackage(info)
        repository.saveProfile(Profile(name = "vm", protocol = Profile.PROTOCOL_VMESS, host = "1.2.3.4", port = "443", vmessUserId = "id"))
        open(saved())
        pref<Preference>(R.string.pref_key_custom_apps_enable).performClick()
        assertEquals(AppManagerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // The started intent is not followed; instead, a separately built app manager changes the
        // selection, and the editor's save still picks up the chosen package, with bypass on and
        // per-app mode enabled.
        val manager = Robolectric.buildActivity(AppManagerActivity::class.java).setup().get()
        val list = manager.findViewById<ListView>(R.id.app_list)
        // Finds the row whose text names the installed package; first() fails if no row does.
        val index = (0 until list.count).first { list.getItemAtPosition(it).toString().contains("com.example.app") }
        list.performItemClick(null, index, 0)
        manager.findViewById<View>(R.id.bypass_switch).performClick()
        manager.finish()

        clickMenu(R.id.profile_save)
        assertEquals(listOf("""["com.example.app"]""", "true", "true"),
                saved().run { listOf(customAppList, customAppsBypass.toString(), customAppsEnable.toString()) })
    }
}
