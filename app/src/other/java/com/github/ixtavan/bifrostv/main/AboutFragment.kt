/*
 * Shows the about screen. It sets the version text and a license list built from inline HTML with
 * clickable links. It adds a donate button that logs an analytics event before opening
 * DonateActivity, and an options menu whose items open web pages in a Custom Tab. The analytics
 * instance is created in onCreate, which runs before onViewCreated sets up the click handler that
 * uses it.
 */
package com.github.ixtavan.bifrostv.main

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.customtabs.CustomTabsIntent
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.github.ixtavan.bifrostv.R
import com.github.ixtavan.bifrostv.donate.DonateActivity
import com.google.firebase.analytics.FirebaseAnalytics
import v2ray.V2ray

class AboutFragment : Fragment() {

    private lateinit var mFirebaseAnalytics: FirebaseAnalytics

    /**
     * This is built when the instance is constructed, so V2ray.getCoreVersion() runs once per
     * fragment; trimIndent removes the shared leading indentation.
     */
    private val licenseHtml = """
        &bull; v2ray-core (${V2ray.getCoreVersion()}): <a href="https://github.com/v2ray/v2ray-core/blob/master/LICENSE">MIT</a><br/>
        &bull; overture: <a href="https://github.com/shawn1m/overture/blob/master/LICENSE">MIT</a><br/>
    """.trimIndent()

    /**
     * Lazy because requireContext throws when the fragment is not attached; it is first used from
     * a menu click, when a context exists.
     */
    private val customTabsIntent: CustomTabsIntent by lazy {
        CustomTabsIntent.Builder()
                .setToolbarColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
                .build()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected would not
        // be invoked.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_about, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The resource string is a format pattern; format fills its placeholder.
        getView()!!.findViewById<TextView>(R.id.app_version).text = getString(R.string.app_version).format("0.5.16")
        // The two-argument fromHtml exists only from API 24 (N); older devices fall back to the
        // deprecated one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getView()!!.findViewById<TextView>(R.id.license_list).text = Html.fromHtml(
                    licenseHtml, Html.FROM_HTML_MODE_COMPACT
            )
        } else {
            @Suppress("deprecation")
            getView()!!.findViewById<TextView>(R.id.license_list).text = Html.fromHtml(licenseHtml)
        }
        // This is needed for the anchor spans produced by fromHtml to respond to taps.
        getView()!!.findViewById<TextView>(R.id.license_list).movementMethod = LinkMovementMethod.getInstance()

        getView()!!.findViewById<Button>(R.id.donate)
                .setOnClickListener {
                    val bundle = Bundle().apply {
                        // "from" records which screen opened the donate page.
                        putString("from", AboutFragment::class.java.simpleName)
                    }
                    mFirebaseAnalytics.apply { logEvent("open_donate_activity", bundle) }
                    val intent = Intent(context, DonateActivity::class.java)
                    startActivity(intent)
                }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.about_actions, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // A null item gives a null id and falls through to super. Handled items return true so no
        // other handler acts on them.
        return when (item?.itemId) {
            R.id.tg_channel -> {
                customTabsIntent
                        .launchUrl(context, Uri.parse("https://chat.example/channel"))
                true
            }
            R.id.google_play -> {
                customTabsIntent
                        .launchUrl(context, Uri.parse("https://store.example/app"))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    companion object {
        fun newInstance(): AboutFragment {
            return AboutFragment()
        }
    }
}
