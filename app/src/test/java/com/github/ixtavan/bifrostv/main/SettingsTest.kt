/*
 * Robolectric tests of the settings screen, the remove-ads and donate purchase flows, and the
 * about screen, built on MainTestBase. Switches are clicked through SettingsFragment and then
 * checked in App.settings and in the presenters or the running service that read them. The first
 * remove-ads test shows that billing in this environment reports itself unavailable. payWith uses
 * reflection to swap in PaidBillingClient and a chosen public key, so a purchase's signature check
 * can be driven with generated RSA keys. Dialog text is read from the latest AlertDialog.
 */
package com.github.ixtavan.bifrostv.main

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.support.v14.preference.SwitchPreference
import android.support.v7.app.AlertDialog
import android.util.Base64
import android.view.View
import android.widget.TextView
import com.android.billingclient.api.Purchase
import com.github.ixtavan.bifrostv.App
import com.github.ixtavan.bifrostv.Injection
import com.github.ixtavan.bifrostv.R
import com.github.ixtavan.bifrostv.TestSupport
import com.github.ixtavan.bifrostv.billing.BillingManager
import com.github.ixtavan.bifrostv.donate.DonateActivity
import com.github.ixtavan.bifrostv.main.settings.SettingsFragment
import com.github.ixtavan.bifrostv.service.ShadowVpnBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import v2ray.V2ray
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class SettingsTest : MainTestBase() {

    private fun openSettings(): SettingsFragment {
        launch()
        openDrawerItem(R.id.nav_settings)
        return screen()
    }

    /**
     * The cast has no check of its own, so a missing key or a non-switch preference makes the test
     * fail here.
     */
    private fun switch(fragment: SettingsFragment, key: Int) =
            fragment.findPreference(app.getString(key)) as SwitchPreference

    /**
     * Reads the message of the most recently shown AlertDialog; the !! fails the test when that
     * dialog has no message view.
     */
    private fun dialogMessage() =
            (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun switchesAreKeptWhereTheirReadersLook() {
        val fragment = openSettings()
        // All four switches start off, since one click on each leaves its value true.
        val keys = listOf(R.string.settings_key_auto_connect, R.string.settings_key_click_switch,
                R.string.settings_key_save_traffic_statistics, R.string.settings_key_record_enable)
        // Besides these, only the remove-ads switch: the screen offers no switch that nothing reads.
        assertEquals(keys.size + 1, fragment.preferenceScreen.preferenceCount)
        keys.forEach { switch(fragment, it).performClick() }
        keys.forEach { assertTrue(App.settings.getBoolean(app.getString(it), false)) }
        // The traffic-statistics switch is also copied into the profile repository's settings, as
        // the string "true".
        assertEquals("true", repository.getSettings(app.getString(R.string.settings_key_save_traffic_statistics), "false"))

        // Other screens then read the same values: the profile list's presenter for switch clicks
        // and traffic display, and the record screen's presenter for recording.
        openDrawerItem(R.id.nav_profiles)
        val list = screen<com.github.ixtavan.bifrostv.main.profile.ProfileListFragment>()
        assertTrue(list.presenter.canClickSwitch())
        assertTrue(list.presenter.isShowTrafficStatistics())
        openDrawerItem(R.id.nav_record)
        assertTrue(screen<com.github.ixtavan.bifrostv.main.record.RecordFragment>().presenter.getRecordEnable())
    }

    @Test
    fun trafficAndRecordSwitchesReachTheRunningProxy() {
        // Statistics start on, so the click below turns them off while the proxy runs; recording
        // starts off and the click turns it on.
        App.settings.edit().putBoolean(app.getString(R.string.settings_key_save_traffic_statistics), true).apply()
        val fragment = openSettings()
        service.start(profileId, emptyMap<String, String>())
        waitForState(2)
        switch(fragment, R.string.settings_key_save_traffic_statistics).performClick()
        switch(fragment, R.string.settings_key_record_enable).performClick()
        TestSupport.idle()

        V2ray.feedTraffic(100, 200)
        // Advances the main looper by one second so that work scheduled within that time runs
        // before tx and rx are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        V2ray.feedConnection(app.applicationInfo.uid, "proxy", "tls", "tcp", 4, "example.com:443")
        TestSupport.idle()
        // Both counters stay 0 although 100 and 200 were fed, since statistics were switched off
        // after the start; the connection is still stored because recording was switched on.
        assertEquals(0L to 0L, TestSupport.profiles(repository).single().run { tx to rx })
        assertEquals("example.com:443", Injection.provideRecordRepository(app).getRecords(10).single().address)
    }

    @Test
    fun removeAdsEndsUnpaidWithItsMessage() {
        val fragment = openSettings()
        switch(fragment, R.string.settings_key_remove_ad).performClick()
        TestSupport.idle()
        // The expected text joins the connection-error message and the billing-unavailable reason
        // with one space; the switch then falls back to unchecked.
        assertEquals(app.getString(R.string.dialog_message_billing_connection_error) + " " +
                app.getString(R.string.purchase_billing_unavailable), dialogMessage())
        assertFalse(switch(fragment, R.string.settings_key_remove_ad).isChecked)
        assertFalse(App.app.isAdsRemoved)
    }

    @Test
    fun donateMenuOpensDonate() {
        openSettings()
        clickMenu(R.id.action_donate)
        assertEquals(DonateActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /** Puts a store that owns [purchase] in front of the settings presenter, and [publicKey] in its check. */
    private fun payWith(purchase: Purchase, publicKey: String) {
        // Reaches private fields by name, MainActivity.settingsPresenter and then its
        // mBillingManager, so renaming any of these fields breaks this helper with
        // NoSuchFieldException.
        val presenter = MainActivity::class.java.getDeclaredField("settingsPresenter").apply { isAccessible = true }.get(activity)
        val manager = presenter.javaClass.getDeclaredField("mBillingManager").apply { isAccessible = true }.get(presenter) as BillingManager
        // The billing client, the connection flag and the public key are all replaced on the
        // manager that the screen already holds.
        BillingManager::class.java.getDeclaredField("mBillingClient").apply { isAccessible = true }
                .set(manager, PaidBillingClient(manager, purchase))
        BillingManager::class.java.getDeclaredField("mIsServiceConnected").apply { isAccessible = true }.set(manager, false)
        BillingManager::class.java.getDeclaredField("BASE_64_ENCODED_PUBLIC_KEY").apply { isAccessible = true }.set(manager, publicKey)
    }

    /**
     * Signs the JSON bytes with SHA1withRSA and Base64-encodes the signature without line breaks,
     * giving a Purchase whose signature matches only the key pair that signed it.
     */
    private fun signed(key: PrivateKey, json: String) = Purchase(json, Base64.encodeToString(
            Signature.getInstance("SHA1withRSA").run { initSign(key); update(json.toByteArray()); sign() }, Base64.NO_WRAP))

    @Test
    fun onlyAVerifiedPurchaseRemovesTheAds() {
        // Two 2048-bit key pairs: the manager gets storeKey's public half as X.509-encoded Base64
        // text, and purchases are signed with one private key or the other.
        val generator = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }
        val storeKey = generator.generateKeyPair()
        val otherKey = generator.generateKeyPair()
        val json = """{"productId":"remove_ads","purchaseToken":"t"}"""
        val publicKey = Base64.encodeToString(storeKey.public.encoded, Base64.NO_WRAP)

        val fragment = openSettings()
        // The JSON and the public key are the same both times and only the signing key differs, so
        // the outcome turns on signature verification alone.
        payWith(signed(otherKey.private, json), publicKey)
        switch(fragment, R.string.settings_key_remove_ad).performClick()
        TestSupport.idle()
        assertFalse(App.app.isAdsRemoved)

        payWith(signed(storeKey.private, json), publicKey)
        switch(fragment, R.string.settings_key_remove_ad).performClick()
        TestSupport.idle()
        assertTrue(App.app.isAdsRemoved)
        assertTrue(switch(fragment, R.string.settings_key_remove_ad).isChecked)
    }

    @Test
    fun donateCardsEndUnpaidPaypalOpensItsPageAndBackCloses() {
        val donate = Robolectric.buildActivity(DonateActivity::class.java).setup().get()
        TestSupport.idle()
        // Each of the three donation cards ends on the billing-unavailable dialog, which is
        // dismissed with its positive button before the next card is clicked.
        for (card in listOf(R.id.donation0, R.id.donation1, R.id.donation2)) {
            donate.findViewById<View>(card).performClick()
            TestSupport.idle()
            assertEquals(app.getString(R.string.purchase_billing_unavailable), dialogMessage())
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // The link card opens a VIEW intent on its page instead of starting billing.
        donate.findViewById<View>(R.id.donation_paypal).performClick()
        val page = shadowOf(donate).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("https://www.paypal.me/example", page.dataString)

        donate.onBackPressed()
        TestSupport.idle()
        // The code asks for a donation at random before closing; closing the prompt closes the screen.
        if (!donate.isFinishing) {
            assertEquals(app.getString(R.string.dialog_message_donate), dialogMessage())
            clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        }
        // Either branch must leave the activity finishing.
        assertTrue(donate.isFinishing)
    }

    @Test
    fun aboutShowsVersionsAndLinks() {
        launch()
        openDrawerItem(R.id.nav_about)
        assertEquals("Version 0.6.8", activity.findViewById<TextView>(R.id.app_version).text.toString())
        // The license text must contain the version string that V2ray.getCoreVersion() reports.
        assertTrue(activity.findViewById<TextView>(R.id.license_list).text.contains(V2ray.getCoreVersion()))
        // The channel menu item and the donate button each start an activity, and each is read
        // back in turn from the shadow's queue of started activities.
        clickMenu(R.id.tg_channel)
        assertEquals("https://t.me/bifrostv", shadowOf(activity).nextStartedActivity.dataString)
        activity.findViewById<View>(R.id.donate).performClick()
        assertEquals(DonateActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
