/*
 * Hosts a single fragment screen. It creates the fragment, passes it as the view to a presenter
 * built on the profile repository, places it in the content frame, and requests a banner ad unless
 * ads have been removed.
 */
package com.github.ixtavan.bifrostv.tasker

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import com.github.ixtavan.bifrostv.App
import com.github.ixtavan.bifrostv.Injection
import com.github.ixtavan.bifrostv.R
import com.github.ixtavan.bifrostv.util.replaceFragmentInActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

class TaskerActivity : AppCompatActivity() {
    private lateinit var taskerFragment: TaskerFragment
    private lateinit var presenter: TaskerPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tasker)
        setSupportActionBar(findViewById(R.id.toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        taskerFragment = TaskerFragment.newInstance()
        val profileRepository = Injection.provideProfileRepository(applicationContext)
        // The fragment is given to the presenter as its view, and the activity keeps both
        // references.
        presenter = TaskerPresenter(taskerFragment, profileRepository)

        replaceFragmentInActivity(
                taskerFragment,
                R.id.frame_content
        )

        // Load Ad
        findViewById<AdView>(R.id.adView).adListener = object : AdListener() {
            // The ad view is made visible only after an ad has loaded.
            override fun onAdLoaded() {
                super.onAdLoaded()
                findViewById<AdView>(R.id.adView).visibility = View.VISIBLE
            }
        }
        // When ads are removed no request is made, so onAdLoaded never runs and the view keeps the
        // visibility set in the layout.
        if (!App.app.isAdsRemoved){
            findViewById<AdView>(R.id.adView).loadAd(AdRequest.Builder().build())
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            // Up behaves like Back, and returning true marks the item as handled.
            android.R.id.home -> {
                // Respond to the action bar's Up/Home button
                onBackPressed()
                true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
}
