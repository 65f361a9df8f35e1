/*
 * Runs the profile list screen end to end. It shows rows with the default marked and their
 * traffic, selects the default, starts, switches and stops the VPN with the toggle, and copies,
 * removes and reorders profiles. It also opens the edit, add and scanner screens, imports from the
 * clipboard, a URL, a file and an incoming link, shares in three ways, checks latency, and reports
 * errors. The base class provides one stored profile named "local" with id profileId. The helpers
 * open a row's option popup, click the toggle, and read the stored profiles from the repository.
 */
package com.github.ixtavan.bifrostv.main

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.support.design.widget.FloatingActionButton
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import com.github.ixtavan.bifrostv.App
import com.github.ixtavan.bifrostv.R
import com.github.ixtavan.bifrostv.TestSupport
import com.github.ixtavan.bifrostv.data.Profile
import com.github.ixtavan.bifrostv.data.source.ProfileDataSource
import com.github.ixtavan.bifrostv.main.profile.ProfileListFragment
import com.github.ixtavan.bifrostv.main.qrcode.QRCodeFragment
import com.github.ixtavan.bifrostv.profile.ProfileActivity
import com.github.ixtavan.bifrostv.scanner.ScannerActivity
import com.github.ixtavan.bifrostv.service.ShadowVpnBuilder
import com.github.ixtavan.bifrostv.util.Util
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowVpnService
import v2ray.V2ray
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class ProfileListTest : MainTestBase() {

    /**
     * This re-reads the fragment on each access because the activity can be recreated.
     */
    private val list get() = screen<ProfileListFragment>()
    private val clipboard get() = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

    private fun stored() = TestSupport.profiles(repository)

    private fun itemOption(row: Int, option: Int) {
        // rows lays the list out first so the row exists. The popup is never really shown, so its
        // click listener is called directly through the shadow.
        rows(R.id.profile_list)[row].findViewById<View>(R.id.options).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(option))
        TestSupport.idle()
    }

    /**
     * The default profile's flag is colorNormal600; other rows use colorNormal100.
     */
    private fun flagColor(row: View) = (row.findViewById<View>(R.id.enable_flag).background as ColorDrawable).color

    private fun toggle() {
        activity.findViewById<FloatingActionButton>(R.id.vpn_toggle).performClick()
        TestSupport.idle()
    }

    @Test
    fun listsProfilesWithTheDefaultMarkedAndTheirTraffic() {
        // Traffic statistics are turned on before launch so the row shows the stored counts.
        App.settings.edit().putBoolean(app.getString(R.string.settings_key_save_traffic_statistics), true).apply()
        repository.updateTraffic(profileId, 2048, 1024)
        saveProfile(Profile(name = "second", protocol = Profile.PROTOCOL_SOCKS, host = "127.0.0.3", port = "1080"))
        launch()
        val rows = rows(R.id.profile_list)
        assertEquals(listOf("local", "second"), rows.map { it.text(R.id.profile_name) })
        assertEquals(ContextCompat.getColor(app, R.color.colorNormal600), flagColor(rows[0]))
        assertEquals(ContextCompat.getColor(app, R.color.colorNormal100), flagColor(rows[1]))
        // 2048 bytes shows as 2.00 KB and 1024 as 1.00 KB, up then down.
        assertEquals("↑ 2.00 KB ↓ 1.00 KB", rows[0].text(R.id.profile_traffic))
    }

    @Test
    fun selectingAProfileMakesItTheDefault() {
        val second = saveProfile(Profile(name = "second", protocol = Profile.PROTOCOL_SOCKS, host = "127.0.0.3", port = "1080"))
        launch()
        rows(R.id.profile_list)[1].performClick()
        // Clicking a row changes the default at once, with no wait, and the flag color moves to
        // that row.
        assertEquals(second, repository.getDefaultProfileId())
        assertEquals(ContextCompat.getColor(app, R.color.colorNormal600), flagColor(rows(R.id.profile_list)[1]))
    }

    @Test
    fun startReloadAndStopFollowTheService() {
        App.settings.edit().putBoolean(app.getString(R.string.settings_key_save_traffic_statistics), true)
                .putBoolean(app.getString(R.string.settings_key_click_switch), true).apply()
        saveProfile(Profile(name = "second", protocol = Profile.PROTOCOL_SOCKS, host = "127.0.0.3", port = "1080"))
        // Because prepare returns an intent, the toggle first asks for VPN permission. Clearing it
        // and returning RESULT_OK lets the start go ahead.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        launch()
        toggle()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals("android.net.vpn.PREPARE", request.intent.action)
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        // The test waits for service state 2, the state in which it expects the colorAccent700
        // tint.
        waitForState(2)
        TestSupport.idle()
        assertEquals(ContextCompat.getColor(app, R.color.colorAccent700),
                activity.findViewById<FloatingActionButton>(R.id.vpn_toggle).backgroundTintList!!.defaultColor)

        V2ray.feedTraffic(2048, 4096)
        // Moving the main looper clock on by one second lets the delayed work run that shows the
        // fed counts: 2048 up and 4096 down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("↑ 2.00 KB ↓ 4.00 KB", rows(R.id.profile_list)[0].text(R.id.profile_traffic))

        rows(R.id.profile_list)[1].performClick()
        // Selecting another row while the service runs switches it to "second". stepMs moves the
        // looper clock so delayed posts in that switch can run.
        TestSupport.waitFor(stepMs = 50) { service.state == 2 && service.profileName == "second" }

        toggle()
        // A second toggle takes the service to state 4, and the button tint goes back to
        // colorAccent.
        waitForState(4)
        TestSupport.idle()
        assertEquals(ContextCompat.getColor(app, R.color.colorAccent),
                activity.findViewById<FloatingActionButton>(R.id.vpn_toggle).backgroundTintList!!.defaultColor)
    }

    @Test
    fun copyRemoveAndReorder() {
        repository.updateTraffic(profileId, 5, 5)
        launch()
        itemOption(0, R.id.option_copy)
        assertEquals(listOf("local", "local"), rows(R.id.profile_list).map { it.text(R.id.profile_name) })
        val copy = stored().first { it.id != profileId }
        // The original had traffic 5 and 5, but the copy starts at 0 and 0, so traffic is not
        // copied.
        assertEquals(0L to 0L, copy.tx to copy.rx)

        saveProfile(Profile(name = "third", protocol = Profile.PROTOCOL_SOCKS, host = "127.0.0.3", port = "1080"))
        // The profile was saved outside the screen, so the presenter is asked to reload the list.
        list.presenter.loadProfiles()
        val recycler = activity.findViewById<RecyclerView>(R.id.profile_list)
        rows(R.id.profile_list)
        // The private drag callback is reached by reflection and onMove is called as a drag would.
        // The stored order follows each move: [local, local, third] moving 1 to 2 gives [local,
        // third, local], then moving 0 to 2 gives [third, local, local].
        val field = ProfileListFragment::class.java.getDeclaredField("profileItemTouchCallback").apply { isAccessible = true }
        (field.get(list) as ItemTouchHelper.Callback).onMove(recycler,
                recycler.findViewHolderForAdapterPosition(1)!!, recycler.findViewHolderForAdapterPosition(2)!!)
        assertEquals(listOf("local", "third", "local"), stored().map { it.name })
        // The list is laid out again so the view holders for the new positions can be found.
        rows(R.id.profile_list)
        (field.get(list) as ItemTouchHelper.Callback).onMove(recycler,
                recycler.findViewHolderForAdapterPosition(0)!!, recycler.findViewHolderForAdapterPosition(2)!!)
        assertEquals(listOf("third", "local", "local"), stored().map { it.name })

        itemOption(0, R.id.option_remove)
        // Removing asks for confirmation, and the positive button deletes the first row, "third".
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("local", "local"), rows(R.id.profile_list).map { it.text(R.id.profile_name) })
    }

    @Test
    fun editAddAndScannerOpenTheirScreens() {
        launch()
        itemOption(0, R.id.option_edit)
        val edit = shadowOf(activity).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, edit.component!!.className)
        // Edit passes the row's Profile as the "profile" extra; add passes no profile.
        assertEquals(profileId, (edit.getSerializableExtra("profile") as Profile).id)

        clickMenu(R.id.action_add_manual)
        val add = shadowOf(activity).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, add.component!!.className)
        assertEquals(null, add.getSerializableExtra("profile"))

        clickMenu(R.id.action_add_qr_code)
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // The QR add first asks for the camera permission. Feeding a grant with request code 2 to
        // the fragment starts the scanner.
        list.onRequestPermissionsResult(2, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(ScannerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun importsFromTheClipboard() {
        launch()
        val ss = Profile(name = "ss", protocol = Profile.PROTOCOL_SHADOWSOCKS, host = "5.6.7.8", port = "8388", ssPassword = "pw")
        val vmess = Profile(name = "vm", protocol = Profile.PROTOCOL_VMESS, host = "1.2.3.4", port = "443", vmessUserId = "id")
        // The first import holds two links separated by a space. The second is a Base64 list of
        // links separated by newlines. The third is raw JSON, which becomes a profile with the
        // custom profile name. So the rows end as local, ss, vm, ss, vm, then the custom one.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "${Util.generateUri(ss, 1)} ${Util.generateUri(vmess, 2)}"))
        clickMenu(R.id.action_import_clipboard)
        assertEquals(app.getString(R.string.message_import_successful), snackbarText())

        val list64 = Base64.encodeToString("${Util.generateUri(ss)}\n${Util.generateUri(vmess)}".toByteArray(), Base64.DEFAULT)
        clipboard.setPrimaryClip(ClipData.newPlainText(null, list64))
        clickMenu(R.id.action_import_clipboard)

        clipboard.setPrimaryClip(ClipData.newPlainText(null, """{"outbounds":[{"protocol":"freedom"}]}"""))
        clickMenu(R.id.action_import_clipboard)
        assertEquals(listOf("local", "ss", "vm", "ss", "vm", app.getString(R.string.custom_profile_name)),
                rows(R.id.profile_list).map { it.text(R.id.profile_name) })

        clipboard.setPrimaryClip(ClipData.newPlainText(null, "nothing to import"))
        // Text with no link gives the import-failed snackbar.
        clickMenu(R.id.action_import_clipboard)
        assertEquals(app.getString(R.string.message_import_failed), snackbarText())
    }

    @Test
    fun importsASubscriptionFromAUrl() {
        val ss = Profile(name = "sub", protocol = Profile.PROTOCOL_SHADOWSOCKS, host = "5.6.7.8", port = "8388", ssPassword = "pw")
        // Port 0 lets the system pick a free port, read back through server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/none") { exchange ->
            exchange.sendResponseHeaders(200, 7)
            exchange.responseBody.use { it.write("nothing".toByteArray()) }
        }
        server.createContext("/sub") { exchange ->
            val body = Base64.encodeToString(Util.generateUri(ss, 1).toString().toByteArray(), Base64.DEFAULT).toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            launch()
            clickMenu(R.id.action_import_url)
            val input = findEditText(latestDialog().window!!.decorView)
            input.setText("http://127.0.0.1:${server.address.port}/sub")
            clickDialogButton(DialogInterface.BUTTON_POSITIVE)
            // The download runs off the main thread, so the test polls storage until the profile
            // appears.
            TestSupport.waitFor { stored().any { it.name == "sub" } }

            clickMenu(R.id.action_import_url)
            findEditText(latestDialog().window!!.decorView).setText("http://127.0.0.1:${server.address.port}/none")
            clickDialogButton(DialogInterface.BUTTON_POSITIVE)
            TestSupport.waitFor { snackbarText() == app.getString(R.string.message_import_failed) }
            // After the failed import, the progress bar is hidden again.
            assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.progress_bar).visibility)
        } finally {
            server.stop(0)
        }
    }

    /**
     * This searches the dialog's view tree depth first for the first EditText. Branches without
     * one throw and are skipped through runCatching, and first() throws if the whole tree has
     * none.
     */
    private fun findEditText(view: View): EditText = when (view) {
        is EditText -> view
        is android.view.ViewGroup -> (0 until view.childCount).asSequence()
                .mapNotNull { runCatching { findEditText(view.getChildAt(it)) }.getOrNull() }.first()
        else -> throw NoSuchElementException()
    }

    @Test
    fun importsARawConfigFile() {
        val file = File(app.cacheDir, "my.json").apply { writeText("""{"outbounds":[{"protocol":"freedom"}]}""") }
        launch()
        clickMenu(R.id.action_import_file)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // The picker's result is a file Uri; the imported profile is named after the file and has
        // the raw type.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertEquals(Profile.PROFILE_TYPE_RAW, stored().single { it.name == "my.json" }.type)
    }

    @Test
    fun importsALinkOpenedFromAnotherApp() {
        val link = Util.generateUri(Profile(name = "shared", protocol = Profile.PROTOCOL_VMESS, host = "1.2.3.4", port = "443", vmessUserId = "id"))
        // Opening the activity with a link shows a confirmation dialog, and the positive button
        // stores the profile.
        launch(Intent(Intent.ACTION_VIEW, link))
        assertTrue(latestDialog().isShowing)
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertTrue(stored().any { it.name == "shared" })
    }

    @Test
    fun sharesAsQrCodeClipboardAndFile() {
        launch()
        itemOption(0, R.id.bfv_qr_code)
        val qr = activity.supportFragmentManager.fragments.filterIsInstance<QRCodeFragment>().single()
        assertNotNull(qr.bm)
        // After recreate, the restored QR fragment must still show an image, so the test looks it
        // up again on the new activity.
        activityController.recreate()
        activity = activityController.get()
        TestSupport.idle()
        val shown = activity.supportFragmentManager.fragments.filterIsInstance<QRCodeFragment>().single()
        assertNotNull((shown.view as ImageView).drawable)

        itemOption(0, R.id.clipboard)
        val profile = stored().first()
        // The clipboard option copies the link made with no second argument for the first stored
        // profile.
        assertEquals(Util.generateUri(profile).toString(), clipboard.primaryClip!!.getItemAt(0).text)

        // Export to a file needs storage permission. The snackbar shows the success text and then
        // the path, which the test takes as everything after the first space.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        itemOption(0, R.id.external_file)
        val message = snackbarText()!!
        assertTrue(message.startsWith(app.getString(R.string.message_export_successful)))
        assertTrue(File(message.substringAfter(" ")).exists())
    }

    @Test
    fun checksTheLatencyOfEveryProfile() {
        // The open ServerSocket gives the "listening" profile (row 1) a port that accepts
        // connections, while the "broken" profile cannot be parsed. Row 1 must show a time ending
        // in " ms", and row 0, the base profile, ends with its latency hidden.
        ServerSocket(0).use { server ->
            saveProfile(Profile(name = "listening", protocol = Profile.PROTOCOL_SOCKS, host = "127.0.0.1", port = server.localPort.toString()))
            saveProfile(Profile(name = "broken", protocol = Profile.PROTOCOL_RAW, type = Profile.PROFILE_TYPE_RAW, rawData = "{"))
            launch()
            clickMenu(R.id.action_check_profiles_latency)
            TestSupport.waitFor { rows(R.id.profile_list)[1].findViewById<View>(R.id.latency).visibility == View.VISIBLE }
            assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.progress_bar).visibility)
            assertTrue(rows(R.id.profile_list)[1].text(R.id.latency).endsWith(" ms"))
            assertEquals(View.GONE, rows(R.id.profile_list)[0].findViewById<View>(R.id.latency).visibility)
        }
    }

    @Test
    fun reportsNoSelectedProfileAndUnknownHost() {
        // With default id 0 nothing is selected, so the toggle only shows the select-a-profile
        // message.
        repository.setDefaultProfile(0)
        launch()
        toggle()
        assertEquals(app.getString(R.string.message_select_a_profile), snackbarText())

        val unknown = saveProfile(Profile(name = "unknown", protocol = Profile.PROTOCOL_SOCKS, host = "no-such-host.invalid", port = "1080"))
        list.presenter.loadProfiles()
        rows(R.id.profile_list).last().performClick()
        assertEquals(unknown, repository.getDefaultProfileId())
        toggle()
        // A .invalid host never resolves, so starting gives the unknown-host message and the
        // service stays in state 0.
        TestSupport.waitFor { snackbarText() == app.getString(R.string.message_unknown_host) }
        assertEquals(0, service.state)
    }
}
