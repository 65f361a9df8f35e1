/*
 * Edits one Profile in one of two modes: for type "raw" a JSON viewer and editor with syntax
 * colouring, and otherwise a preference screen loaded from the shadowsocks, socks or vmess XML.
 * Both modes read and write ProfileDataStore.profile, so the data store is the state shared
 * between the screen, its dialogs and the save action. Saving and deleting go to the presenter,
 * which answers through the ProfileContract.View methods such as showProfileList and
 * showProfileRawError. An interstitial ad is loaded in onCreate and shown after a delete or after
 * leaving without saving, unless App.app.isAdsRemoved is set.
 */
package com.github.ixtavan.bifrostv.profile

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.Snackbar
import android.support.v14.preference.SwitchPreference
import android.support.v4.widget.ContentLoadingProgressBar
import android.support.v7.app.AlertDialog
import android.support.v7.preference.Preference
import android.support.v7.widget.CardView
import android.support.v7.widget.SwitchCompat
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.CharacterStyle
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import com.github.ixtavan.bifrostv.App
import com.github.ixtavan.bifrostv.R
import com.github.ixtavan.bifrostv.appmanager.AppManagerActivity
import com.github.ixtavan.bifrostv.data.Profile
import com.github.ixtavan.bifrostv.data.ProfileDataStore
import com.github.ixtavan.bifrostv.profile.dialog.HttpRequestDialogFragment
import com.github.ixtavan.bifrostv.profile.dialog.HttpRequestDialogPreference
import com.github.ixtavan.bifrostv.profile.dialog.WebSocketDialogFragment
import com.github.ixtavan.bifrostv.profile.dialog.WebSocketDialogPreference
import com.github.ixtavan.bifrostv.util.showSnackBar
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.takisoft.fix.support.v7.preference.PreferenceFragmentCompat

import java.util.regex.Pattern

import org.json.JSONObject

class ProfileFragment : PreferenceFragmentCompat(), ProfileContract.View,
                        Preference.OnPreferenceChangeListener {

    /**
     * Starts as a new vmess Profile and is replaced by the Profile passed to newInstance, if one
     * was given.
     */
    private lateinit var mProfile: Profile

    override lateinit var presenter: ProfileContract.Presenter

    /**
     * Size limit in characters (32 * 1024 = 32768) above which JSON is shown and edited without
     * colouring.
     */
    private val maxContentSize = 32 * 1024

    /**
     * Spans last applied to the editor's text, kept so the next highlighting pass can remove them
     * before adding new ones.
     */
    private val mSpans: MutableList<CharacterStyle> = mutableListOf()

    /**
     * Set once the raw editor is opened; it tells the save action to take rawData from the
     * EditText.
     */
    private var mIsEdit = false

    private lateinit var mInterstitialAd: InterstitialAd

    override fun onCreate(savedInstanceState: Bundle?) {
        // Fallback used when there are no arguments or the "profile" entry is null.
        mProfile = Profile(protocol = "vmess")

        arguments?.let {
            mProfile = it.getSerializable(ARG_PARAM) as Profile? ?: mProfile
        }

        // mProfile must be set before super.onCreate, because PreferenceFragmentCompat builds its
        // preferences during onCreate and onCreatePreferencesFix reads mProfile.
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        /* setup interstitial ad */
        mInterstitialAd = InterstitialAd(context)
        mInterstitialAd.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        loadInterstitialAd()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Raw profiles replace the preference list with a custom layout; ProfileDataStore.profile
        // is set here as well so the raw dialogs and save action work on this profile.
        return if (mProfile.type == "raw") {
            ProfileDataStore.profile = mProfile
            val view = inflater.inflate(R.layout.fragment_raw_config, container, false)
            setupRawProfileView(view)
            view
        } else {
            super.onCreateView(inflater, container, savedInstanceState)
        }
    }

    override fun onCreatePreferencesFix(savedInstanceState: Bundle?, rootKey: String?) {
        ProfileDataStore.profile = mProfile
        // Routing storage through ProfileDataStore makes each preference change write into the
        // shared profile instead of SharedPreferences.
        preferenceManager.preferenceDataStore = ProfileDataStore
        changePreferencesSource(mProfile.protocol)
        updateAppModePreferenceVisibility()
    }

    override fun onResume() {
        super.onResume()

        // force refresh the custom apps state here.
        val pref = findPreference(getString(R.string.pref_key_custom_apps_enable)) as SwitchPreference?
        if (pref?.isEnabled == true) {
            // Re-reads the flag after returning from AppManagerActivity, which may have changed it
            // while this screen was paused.
            pref.isChecked = ProfileDataStore.getBoolean(pref.key, mProfile.customAppsEnable)
        }
        // Only the raw layout has this switch; on the preference screen the lookup is null and
        // nothing happens.
        val switch = view?.findViewById<SwitchCompat>(R.id.app_mode_switch)
        switch?.isChecked = ProfileDataStore.getBoolean(getString(R.string.pref_key_custom_apps_enable), mProfile.customAppsEnable)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        if (inflater != null) {
            inflater.inflate(R.menu.profile, menu)
        }
        // An id of 0 marks a profile that was never saved, so the first item of R.menu.profile is
        // hidden.
        if (mProfile.id == 0 && menu != null) {
            val item = menu.getItem(0)
            if (item != null) {
                item.isVisible = false
            }
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when {
            item?.itemId == R.id.profile_save -> {
                // Outside edit mode the raw text was never changed, so the profile is saved as it
                // stands.
                if (mIsEdit) {
                    val newProfile = ProfileDataStore.profile
                    val textView = view.findViewById<EditText>(R.id.edit_text)
                    newProfile.rawData = textView.text.toString()
                }
                presenter.saveProfile(ProfileDataStore.profile)
                true
            }
            item?.itemId == R.id.profile_remove -> {
                showDeleteDialog()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Returning true accepts and stores the new value; only the two preferences given this
     * listener in changePreferencesSource reach here.
     */
    override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
        return when {
            preference?.key == getString(R.string.pref_key_transport_network) -> {
                val network = newValue.toString()
                changeTransportPreferenceVisibility(network)
                // The warning does not block the change: h2 is still stored when transport
                // security is "none".
                if (network == "h2") {
                    val tls = ProfileDataStore.getString(getString(
                            R.string.pref_key_transport_security),
                            "none")
                    if (tls == "none") {
                        showMessage(getString(R.string.message_profile_http_need_tls))
                    }
                }
                true
            }
            preference?.key == getString(R.string.pref_key_transport_tcp_header_type) -> {
                findPreference(getString(R.string.pref_key_transport_tcp_http_request))?.let {
                    // The HTTP request preference is only editable while the TCP header type is
                    // "http".
                    it.isEnabled = newValue.toString() == "http"
                }
                true
            }
            else -> false
        }
    }

    override fun onDisplayPreferenceDialog(preference: Preference?) {
        when (preference) {
            is HttpRequestDialogPreference -> {
                val key = getString(R.string.pref_key_transport_tcp_http_request)
                val f = HttpRequestDialogFragment.newInstance(key)
                // The target fragment lets the dialog send its result back to this fragment under
                // the given preference key.
                f.setTargetFragment(this, 0)
                f.show(fragmentManager, "httpRequestDialog")
            }
            is WebSocketDialogPreference -> {
                val key = getString(R.string.pref_key_transport_ws_http_headers)
                val f = WebSocketDialogFragment.newInstance(key)
                f.setTargetFragment(this, 0)
                f.show(fragmentManager, "webSocketDialog")
            }
            else -> super.onDisplayPreferenceDialog(preference)
        }
    }

    override fun setLoadingIndicator(active: Boolean) {
        if (active) {
            // Visibility is set before show() and reset after hide() so the bar takes up no space
            // while idle.
            view.findViewById<ContentLoadingProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
            view.findViewById<ContentLoadingProgressBar>(R.id.progress_bar).show()
        } else {
            view.findViewById<ContentLoadingProgressBar>(R.id.progress_bar).hide()
            view.findViewById<ContentLoadingProgressBar>(R.id.progress_bar).visibility = View.GONE
        }
    }

    override fun showProfileList() {
        // RESULT_OK tells the calling activity that the profile list should reflect the change.
        activity?.setResult(Activity.RESULT_OK)
        activity?.finish()
    }

    override fun showProfileEmptyError() {
        showMessage(getString(R.string.message_recheck_profile))
    }

    override fun showProfileRawError() {
        showMessage(getString(R.string.message_profile_raw_error))
    }

    /**
     * Unknown protocols return early, leaving both the loaded preferences and mProfile.protocol as
     * they were.
     */
    fun changePreferencesSource(protocol: String) {
        when (protocol) {
            "shadowsocks" -> setPreferencesFromResource(R.xml.pref_shadowsocks, null)
            "socks" -> setPreferencesFromResource(R.xml.pref_socks, null)
            "vmess" -> setPreferencesFromResource(R.xml.pref_vmess, null)
            else -> return
        }
        mProfile.protocol = protocol
        // Visibility and listeners are set again on every call because setPreferencesFromResource
        // replaces the whole preference tree, so old settings are lost.
        changeTransportPreferenceVisibility(mProfile.transportNetwork)
        updateAppModePreferenceVisibility()
        findPreference(getString(R.string.pref_key_transport_tcp_http_request))?.let {
            it.isEnabled = mProfile.transportTcpHeaderType == "http"
        }
        findPreference(getString(R.string.pref_key_transport_network))?.onPreferenceChangeListener = this
        findPreference(getString(R.string.pref_key_transport_tcp_header_type))?.onPreferenceChangeListener = this
    }

    fun onActivityBackPressed() {
        // ProfileDataStore.modified decides between asking and closing at once.
        if (ProfileDataStore.modified && context != null) {
            // Save only hands the profile to the presenter and does not finish the activity here;
            // No discards, shows the ad and closes; Cancel stays on the screen.
            AlertDialog.Builder(context!!)
                    .setMessage(R.string.dialog_message_modified_profile_close)
                    .setPositiveButton(R.string.dialog_btn_save) { _, _ ->
                        presenter.saveProfile(ProfileDataStore.profile)
                    }
                    .setNegativeButton(R.string.dialog_btn_no) { dialog, _ ->
                        dialog.dismiss()
                        showInterstitialAd()
                        activity?.finish()
                    }
                    .setNeutralButton(R.string.dialog_btn_cancel) { dialog, _ ->
                        dialog.cancel()
                    }
                    .show()
        } else {
            activity?.finish()
        }
    }

    private fun showDeleteDialog() {
        if (context != null) {
            // Deleting sends mProfile.id, so a profile with id 0 is passed as is.
            AlertDialog.Builder(context!!)
                    .setMessage(getString(R.string.dialog_delete_profile))
                    .setPositiveButton(getString(R.string.dialog_btn_delete)) { dialog, _ ->
                        presenter.deleteProfile(mProfile.id)
                        showInterstitialAd()
                        dialog.dismiss()
                    }
                    .setNegativeButton(getString(R.string.dialog_btn_cancel)) { dialog, _ ->
                        dialog.cancel()
                    }.show()
        }
    }

    /**
     * Reports whether the fragment is attached to its activity; the stored value is never read.
     */
    override var isActive: Boolean = false
        get() = isAdded

    private fun setupRawProfileView(view: View) {
        val rawDataStr = mProfile.rawData
        // rawData must be JSON object text; JSONObject throws on anything else, and this is not
        // caught here. toString(2) re-indents it by two spaces.
        val json = JSONObject(rawDataStr)
        val formattedJson = json.toString(2)
        var jsonString: CharSequence = formattedJson
        // make it highlighting
        try {
            // Text over 32768 characters, and any highlighting error, leave the plain formatted
            // string in place.
            if (formattedJson.length <= maxContentSize) {
                jsonString = jsonSyntaxHighlighting(formattedJson)
            }
        } catch (e: Exception) {}

        view.findViewById<TextView>(R.id.textView).text = jsonString
        // The TextView and EditText get the same text; only one of them is visible at a time, and
        // the edit button switches between them.
        view.findViewById<EditText>(R.id.edit_text).setText(jsonString)

        view.findViewById<TextView>(R.id.profile_name).text = mProfile.name
        // The dialog is pre-filled from mProfile.name, and OK writes the new name both to the
        // shared profile and to the card label.
        view.findViewById<CardView>(R.id.name_card_view).setOnClickListener {
            val builder = AlertDialog.Builder(view.context)
            val margin = resources.getDimension(R.dimen.dp_24).toInt()
            val padding = resources.getDimension(R.dimen.dp_16).toInt()
            val container = FrameLayout(view.context)
            container.setPadding(margin, padding, margin, padding)
            val textView = EditText(view.context)
            container.addView(textView)
            textView.setText(mProfile.name)
            builder.setView(container)
                    .setTitle(R.string.pref_title_profile_name)
                    .setPositiveButton(R.string.dialog_btn_ok) { _, _ ->
                        ProfileDataStore.profile.name = textView.text.toString()
                        view.findViewById<TextView>(R.id.profile_name).text = textView.text
                    }
                    .setNegativeButton(R.string.dialog_btn_cancel) { _, _ ->

                    }.show()
        }

        view.findViewById<TextView>(R.id.profile_raw_dns).text = mProfile.remoteDnsList
        // Same dialog pattern as the name card, for the remote DNS list.
        view.findViewById<CardView>(R.id.dns_card_view).setOnClickListener {
            val builder = AlertDialog.Builder(view.context)
            val margin = resources.getDimension(R.dimen.dp_24).toInt()
            val padding = resources.getDimension(R.dimen.dp_16).toInt()
            val container = FrameLayout(view.context)
            container.setPadding(margin, padding, margin, padding)
            val textView = EditText(view.context)
            container.addView(textView)
            textView.setText(mProfile.remoteDnsList)
            builder.setView(container)
                    .setTitle(R.string.pref_title_raw_profile_dns)
                    .setPositiveButton(R.string.dialog_btn_ok) { _, _ ->
                        ProfileDataStore.profile.remoteDnsList = textView.text.toString()
                        view.findViewById<TextView>(R.id.profile_raw_dns).text = textView.text
                    }
                    .setNegativeButton(R.string.dialog_btn_cancel) { _, _ ->

                    }.show()
        }

        view.findViewById<CardView>(R.id.app_mode_card).setOnClickListener {
            // Turns custom app mode on before opening the app manager; onResume re-reads the
            // stored flag afterwards.
            view.findViewById<SwitchCompat>(R.id.app_mode_switch).isChecked = true
            ProfileDataStore.putBoolean(getString(R.string.pref_key_custom_apps_enable), true)
            startActivity(Intent(context, AppManagerActivity::class.java))
        }

        view.findViewById<FloatingActionButton>(R.id.edit).setOnClickListener {
            // Hides the read-only parts and shows the editor; the DNS card stays visible in edit
            // mode.
            view.findViewById<FloatingActionButton>(R.id.edit).hide()
            view.findViewById<CardView>(R.id.name_card_view).visibility = View.GONE
            view.findViewById<CardView>(R.id.app_mode_card).visibility = View.GONE
            view.findViewById<TextView>(R.id.textView).visibility = View.GONE
            view.findViewById<EditText>(R.id.edit_text).visibility = View.VISIBLE
            mIsEdit = true
        }

        view.findViewById<EditText>(R.id.edit_text).addTextChangedListener(
                object: TextWatcher {
                    override fun afterTextChanged(editable: Editable?) {
                        if (editable != null) {
                            // Past the size limit the method returns before marking the profile
                            // modified.
                            if (editable.toString().length > maxContentSize) {
                                return
                            }
                            // re-highlight at most once every 2 seconds
                            if (System.currentTimeMillis() - lastChange > 2000) {
                                try {
                                    jsonSyntaxHighlighting(editable.toString(), editable)
                                    lastChange = System.currentTimeMillis()
                                } catch (e: Exception) {}
                            }
                            // Set on every change within the limit, including throttled ones, so
                            // leaving the screen asks whether to save.
                            ProfileDataStore.modified = true
                        }
                    }

                    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    }

                    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    }

                    private var lastChange = 0L
                })
    }

    /**
     * Without input, it builds and returns a new SpannableString with colour spans. With input,
     * spans go straight onto input and are recorded in mSpans, and the editor's caller does not
     * use the return value.
     */
    private fun jsonSyntaxHighlighting(json: String, input: Spannable? = null): Spannable {
        if (json.length > maxContentSize) {
            // Over the limit the text is returned without colour: the given input itself, or a new
            // plain SpannableString.
            return input ?: SpannableString(json)
        }

        val spannable = SpannableString(json)

        if (input != null) {
            // remove all spans before
            for (span in mSpans) {
                // Only spans from the previous pass are removed, so other spans on the editable
                // are kept.
                input.removeSpan(span)
            }
            mSpans.clear()
        }

        // highlighting boolean && null
        var pattern = Pattern.compile("(?i)(true|false|null)")
        var matcher = pattern.matcher(json)
        while (matcher.find()) {
            val start = matcher.start()
            val end = matcher.end()
            if (input != null) {
                val span = ForegroundColorSpan(Color.parseColor("#0086B3"))
                input.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                mSpans.add(span)
            } else {
                spannable.setSpan(ForegroundColorSpan(Color.parseColor("#0086B3")), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        // highlighting number
        pattern = Pattern.compile(":\\s[0-9]*")
        matcher = pattern.matcher(json)
        while (matcher.find()) {
            val start = matcher.start()
            val end = matcher.end()
            if (input != null) {
                val span = ForegroundColorSpan(Color.parseColor("#333333"))
                input.setSpan(span, start + 1, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                mSpans.add(span)
            } else {
                spannable.setSpan(ForegroundColorSpan(Color.parseColor("#333333")), start + 1, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        // highlighting string
        pattern = Pattern.compile("\"(.*?)\"")
        matcher = pattern.matcher(json)
        while (matcher.find()) {
            val start = matcher.start()
            val end = matcher.end()
            if (input != null) {
                val span = ForegroundColorSpan(Color.parseColor("#DF5000"))
                input.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                mSpans.add(span)
            } else {
                spannable.setSpan(ForegroundColorSpan(Color.parseColor("#DF5000")), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        // highlighting keys
        pattern = Pattern.compile("\"(.*?)\":")
        matcher = pattern.matcher(json)
        while (matcher.find()) {
            val start = matcher.start()
            val end = matcher.end()
            if (input != null) {
                val span = ForegroundColorSpan(Color.parseColor("#795DA3"))
                input.setSpan(span, start, end - 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                mSpans.add(span)
            } else {
                spannable.setSpan(ForegroundColorSpan(Color.parseColor("#795DA3")),
                        start, end - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return spannable
    }

    private fun updateAppModePreferenceVisibility() {
        val pref = findPreference(getString(R.string.pref_key_custom_apps_enable))
        // On API levels below Lollipop the custom apps preference is disabled and hidden; from
        // Lollipop on, a click opens the app manager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            pref?.setOnPreferenceClickListener {
                if (it is SwitchPreference) {
                    // Forces the switch on before opening the app manager, whatever state the
                    // click left it in.
                    it.isChecked = true
                    startActivity(Intent(context, AppManagerActivity::class.java))
                }
                false
            }
        } else {
            pref?.isEnabled = false
            pref?.isVisible = false
        }
    }

    private fun changeTransportPreferenceVisibility(network: String) {
        // tcp
        val isTcp = network == "tcp"
        // kcp
        val isKcp = network == "kcp"
        // ws
        val isWs = network == "ws"
        // http2
        val isH2 = network == "h2"
        // quic
        val isQuic = network == "quic"
        findPreference(getString(R.string.pref_key_transport_tcp_header_type))?.isVisible = isTcp
        findPreference(getString(R.string.pref_key_transport_tcp_http_request))?.isVisible = isTcp
        findPreference(getString(R.string.pref_key_transport_kcp_mtu))?.isVisible = isKcp
        findPreference(getString(R.string.pref_key_transport_kcp_tti))?.isVisible = isKcp
        findPreference(getString(R.string.pref_key_transport_kcp_uplink_capacity))?.isVisible = isKcp
        findPreference(getString(R.string.pref_key_transport_kcp_downlink_capacity))?.isVisible = isKcp
        findPreference(getString(R.string.pref_key_transport_kcp_congestion))?.isVisible = isKcp
        findPreference(getString(R.string.pref_key_transport_kcp_read_buf_size))?.isVisible = isKcp
        findPreference(getString(R.string.pref_key_transport_kcp_write_buf_size))?.isVisible = isKcp
        findPreference(getString(R.string.pref_key_transport_kcp_header_type))?.isVisible = isKcp
        findPreference(getString(R.string.pref_key_transport_ws_path))?.isVisible = isWs
        findPreference(getString(R.string.pref_key_transport_ws_http_headers))?.isVisible = isWs
        findPreference(getString(R.string.pref_key_transport_http_host))?.isVisible = isH2
        findPreference(getString(R.string.pref_key_transport_http_path))?.isVisible = isH2
        findPreference(getString(R.string.pref_key_transport_quic_security))?.isVisible = isQuic
        findPreference(getString(R.string.pref_key_transport_quic_security_key))?.isVisible = isQuic
        findPreference(getString(R.string.pref_key_transport_quic_header_type))?.isVisible = isQuic
    }

    private fun showMessage(msg: String, duration: Int = Snackbar.LENGTH_LONG) {
        // Without a view, for example after it was destroyed, the message is dropped.
        view?.let {
            showSnackBar(it, msg, duration)
        }
    }

    private fun loadInterstitialAd() {
        // Ad loading is skipped when ads are removed, and load errors are ignored.
        if (App.app.isAdsRemoved) return
        try {
            mInterstitialAd.loadAd(AdRequest.Builder().build())
        } catch (e: Exception) { }
    }

    private fun showInterstitialAd() {
        if (App.app.isAdsRemoved) return
        try {
            // Shown only if loading has finished; otherwise nothing is shown and nothing is
            // retried.
            if (mInterstitialAd.isLoaded) {
                mInterstitialAd.show()
            }
        } catch (e: Exception) { }
    }

    companion object {
        private const val ARG_PARAM = "profile"

        /**
         * A null profile is allowed; onCreate then falls back to a new vmess Profile.
         */
        fun newInstance(profile: Profile?) : ProfileFragment {
            val fragment = ProfileFragment()
            val args = Bundle()
            args.putSerializable(ARG_PARAM, profile)
            fragment.arguments = args
            return fragment
        }
    }

}
