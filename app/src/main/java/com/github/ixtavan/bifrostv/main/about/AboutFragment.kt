/*
 * Shows the about screen: the app version, a license list rendered from HTML with clickable links,
 * and a donate button. The donate button logs an analytics event and then opens DonateActivity.
 * onCreate sets up Firebase Analytics and requests an options menu, and onViewCreated fills in the
 * inflated layout. Menu items open external pages in a Custom Tab that is themed with the primary
 * color and built on first use.
 */
package com.github.ixtavan.bifrostv.main.about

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
     * The core version is read from the library when the fragment is constructed. trimIndent
     * removes the literal's shared leading whitespace.
     */
    private val licenseHtml = """
        &bull; v2ray-core (${V2ray.getCoreVersion()}): <a href="https://github.com/v2ray/v2ray-core/blob/master/LICENSE">MIT</a><br/>
        &bull; overture: <a href="https://github.com/shawn1m/overture/blob/master/LICENSE">MIT</a><br/>
    """.trimIndent()

    /**
     * Lazy because requireContext throws until the fragment is attached; its first use comes from
     * a menu click, when the fragment is attached.
     */
    private val customTabsIntent: CustomTabsIntent by lazy {
        CustomTabsIntent.Builder().setToolbarColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.colorPrimary
            )
        ).build()
    }

    companion object {
        fun newInstance(): AboutFragment {
            return AboutFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be set before any donate click, which logs through this lateinit field.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_about, container, false)
    }

    @Suppress("DEPRECATION")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The version number is formatted into the app_version string resource as a fixed literal.
        this.view!!.findViewById<TextView>(R.id.app_version).text =
            String.format(getString(R.string.app_version), "0.6.8")
        // From API 24, fromHtml takes a mode flag. Older releases use the one-argument form, which
        // is why the method suppresses deprecation warnings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.view!!.findViewById<TextView>(R.id.license_list).text =
                Html.fromHtml(licenseHtml, Html.FROM_HTML_MODE_COMPACT)
        } else {
            this.view!!.findViewById<TextView>(R.id.license_list).text =
                Html.fromHtml(licenseHtml)
        }

        // Without LinkMovementMethod the anchors show as links, but taps on them do nothing.
        this.view!!.findViewById<TextView>(R.id.license_list).movementMethod =
            LinkMovementMethod.getInstance()

        this.view!!.findViewById<Button>(R.id.donate).setOnClickListener {
            val bundle = Bundle()
            // The "from" parameter records which screen opened the donate page.
            bundle.putString("from", AboutFragment::class.java.simpleName)
            mFirebaseAnalytics.logEvent("open_donate_activity", bundle)
            val intent = Intent(context, DonateActivity::class.java)
            startActivity(intent)
        }

    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // Both parameters are nullable in this signature, so a null inflater skips inflation.
        inflater?.inflate(R.menu.about_actions, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Returning true marks the item as handled. Other ids, including a null item, go to the
        // base class.
        return when (item?.itemId) {
            R.id.tg_channel -> {
                customTabsIntent.launchUrl(context, Uri.parse("https://t.me/bifrostv"))
                true
            }
            R.id.google_play -> {
                customTabsIntent.launchUrl(
                    context,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.github.ixtavan.bifrostv")
                )
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

}
