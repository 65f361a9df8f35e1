/*
 * Hosts a RuleFragment for editing the Rule passed in the "rule" extra. The rule is null when the
 * extra is absent. The activity wires a RulePresenter to that fragment using the rule repository
 * and fresh executors. It also loads a banner ad unless ads are removed. Both the toolbar up arrow
 * and system back are routed to the fragment, so the fragment controls leaving the screen.
 */
package com.github.ixtavan.bifrostv.rule

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View

import com.github.ixtavan.bifrostv.App
import com.github.ixtavan.bifrostv.Injection
import com.github.ixtavan.bifrostv.R
import com.github.ixtavan.bifrostv.data.Rule
import com.github.ixtavan.bifrostv.util.AppExecutors
import com.github.ixtavan.bifrostv.util.replaceFragmentInActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

class RuleActivity : AppCompatActivity() {

    private lateinit var rulePresenter: RulePresenter
    private lateinit var ruleFragment: RuleFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rule)

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Missing extras or a missing key both give null, which is passed unchanged to
        // newInstance.
        val rule = intent.extras?.getSerializable("rule") as Rule?
        ruleFragment = RuleFragment.newInstance(rule)
        // The presenter's init calls view.setPresenter, so building it here is what links the
        // fragment to its presenter. The fragment must already exist at this point.
        rulePresenter = RulePresenter(ruleFragment,
                Injection.provideRuleRepository(applicationContext),
                AppExecutors())
        replaceFragmentInActivity(ruleFragment, R.id.frame_content)

        // The listener is attached before loading, so the ad view is made visible only after an ad
        // actually loads.
        findViewById<AdView>(R.id.adView).adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()

                findViewById<AdView>(R.id.adView).visibility = View.VISIBLE
            }
        }

        // When ads are removed, no request is sent at all.
        if (!App.app.isAdsRemoved) {
            (findViewById<AdView>(R.id.adView)).loadAd(AdRequest.Builder().build())
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            // The up arrow takes the same path as system back.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * super is not called, so the activity closes only if the fragment arranges it.
     */
    override fun onBackPressed() {
        ruleFragment.onActivityBackPressed()
    }
}
