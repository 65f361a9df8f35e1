/*
 * Screen for creating or editing a profile. It hosts ProfileFragment, connects a ProfilePresenter
 * to it, and shows a banner ad unless ads were removed. A profile passed in the intent means
 * editing: the protocol spinner is hidden and the protocol becomes the title. Otherwise the
 * spinner choice switches the fragment's preference source, starting from "vmess". On recreation,
 * the restored fragment is found by its container id and given a new presenter.
 */
package com.github.ixtavan.bifrostv.profile

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView

import com.github.ixtavan.bifrostv.App
import com.github.ixtavan.bifrostv.Injection
import com.github.ixtavan.bifrostv.R
import com.github.ixtavan.bifrostv.data.Profile
import com.github.ixtavan.bifrostv.util.AppExecutors
import com.github.ixtavan.bifrostv.util.replaceFragmentInActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import kotlinx.android.synthetic.main.activity_profile.*

class ProfileActivity : AppCompatActivity(), AdapterView.OnItemSelectedListener {
    private lateinit var profileFragment: ProfileFragment
    private lateinit var typeList: Array<String>
    private lateinit var currentProtocol:String
    // the presenter
    private var presenter: ProfilePresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // These are the spinner labels. Their lowercase form is compared with currentProtocol.
        typeList = resources.getStringArray(R.array.profile_type_list)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        spinner.onItemSelectedListener = this
        val profile = intent.extras?.getSerializable("profile") as Profile?
        profile?.let {
            spinner.visibility = View.GONE
            supportActionBar?.title = it.protocol
            supportActionBar?.setDisplayShowTitleEnabled(true)
        }
        // A new profile starts as "vmess", which is the source the spinner is compared against.
        currentProtocol = profile?.protocol ?: "vmess"

        if (savedInstanceState == null) {
            profileFragment = ProfileFragment.newInstance(profile)
            presenter = ProfilePresenter(
                    profileFragment,
                    Injection.provideProfileRepository(applicationContext),
                    AppExecutors())
            replaceFragmentInActivity(profileFragment, R.id.frame_content)
        } else {
            // After recreation, the fragment manager has already restored the fragment, so the
            // existing one is reused instead of adding a second one.
            val fragment = supportFragmentManager.findFragmentById(R.id.frame_content)
            if (fragment is ProfileFragment) {
                profileFragment = fragment
                presenter = ProfilePresenter(
                        profileFragment,
                        Injection.provideProfileRepository(applicationContext),
                        AppExecutors())
            }
        }

        // The banner stays hidden until an ad has actually loaded.
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                adView.visibility = View.VISIBLE
            }
        }
        // No ad is requested once isAdsRemoved is set, so the banner never becomes visible.
        if (!App.app.isAdsRemoved) {
            val adRequest = AdRequest.Builder()
                    .build()
            adView.loadAd(adRequest)
        }
    }


    public override fun onResume() {
        super.onResume()
        adView.resume()
    }

    public override fun onPause() {
        adView.pause()
        super.onPause()
    }

    public override fun onSaveInstanceState(outState: Bundle?) {
        try {
            // An IllegalStateException from saving state is printed and swallowed instead of
            // crashing the activity.
            super.onSaveInstanceState(outState)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }

    }

    /**
     * Called before the activity is destroyed
     */
    public override fun onDestroy() {
        adView.destroy()
        super.onDestroy()
    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        try {
            // The fragment handles back first. If it throws any exception, including an
            // uninitialized profileFragment, the default back behaviour runs.
            profileFragment.onActivityBackPressed()
        } catch (e: Exception) {
            super.onBackPressed()
        }
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
        val newProtocol = typeList[pos].toLowerCase()
        // A selection equal to the current protocol does nothing. This includes the callback the
        // spinner fires when it is first laid out, so the fragment's source only changes on a real
        // switch.
        if (newProtocol != currentProtocol){
            profileFragment.changePreferencesSource(newProtocol)
            currentProtocol = newProtocol
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }
}
