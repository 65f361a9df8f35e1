/*
 * Hosts the donation screen: it builds the fragment, wires a presenter to it and shows a banner ad
 * unless ads were removed. The fragment must exist before the presenter, because the presenter's
 * constructor assigns itself to that view. Both the toolbar's up arrow and the system back key are
 * routed into the fragment, which decides when the activity finishes.
 */
package com.github.ixtavan.bifrostv.donate

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import com.github.ixtavan.bifrostv.App
import com.github.ixtavan.bifrostv.R
import com.github.ixtavan.bifrostv.util.replaceFragmentInActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import kotlinx.android.synthetic.main.activity_donate.*

class DonateActivity : AppCompatActivity() {

    private lateinit var presenter: DonatePresenter
    private lateinit var donateFragment: DonateFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_donate)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        donateFragment = DonateFragment.newInstance()

        presenter = DonatePresenter(donateFragment, this)

        replaceFragmentInActivity(donateFragment, R.id.frame_content)

        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                // Visibility is switched on only here, after an ad has actually loaded.
                adView.visibility = View.VISIBLE
            }
        }
        if (!App.app.isAdsRemoved) {
            adView.loadAd(AdRequest.Builder().build())
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                // The up arrow goes through onBackPressed so it gets the same donation prompt as
                // the system back key.
                onBackPressed()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onBackPressed() {
        // super is not called; the fragment finishes the activity itself, sometimes only after a
        // dialog.
        donateFragment.activityBackPressed()
    }
}
