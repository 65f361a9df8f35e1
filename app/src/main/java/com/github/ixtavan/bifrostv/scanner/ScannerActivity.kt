/*
 * Chooses a QR scanning screen and shows it once camera permission is held, and runs a banner ad
 * underneath. When permission is already granted, initFragment runs at once; otherwise the
 * fragment waits for onRequestPermissionsResult. initFragment builds a QR-only detector to test
 * whether on-device detection works, then picks ScannerFragment if it does and
 * ScannerFallbackFragment if it does not or if the check throws. It pairs the chosen view with a
 * new ScannerPresenter, so `fragment` and `presenter` must be set before replaceFragmentInActivity
 * is called.
 */
package com.github.ixtavan.bifrostv.scanner

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.github.ixtavan.bifrostv.App
import com.github.ixtavan.bifrostv.Injection
import com.github.ixtavan.bifrostv.R
import com.github.ixtavan.bifrostv.util.AppExecutors
import com.github.ixtavan.bifrostv.util.replaceFragmentInActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import kotlinx.android.synthetic.main.activity_scanner.*

class ScannerActivity : AppCompatActivity() {

    private lateinit var fragment: Fragment
    // Matched in onRequestPermissionsResult to tell the camera request apart from other permission
    // results.
    private val cameraPermissionRequestCode = 2
    private lateinit var scannerFragment: ScannerFragment
    private lateinit var fallbackFragment: ScannerFallbackFragment
    private lateinit var detector: BarcodeDetector
    private lateinit var presenter: ScannerPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scanner)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if (ContextCompat.checkSelfPermission(
                applicationContext,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            initFragment()
            replaceFragmentInActivity(fragment, R.id.frame_content)
        } else {
            // Runtime permission requests exist only from API 23, so below that no request is made
            // and no scanner fragment is shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(
                    arrayOf(Manifest.permission.CAMERA),
                    cameraPermissionRequestCode
                )
            }
        }

        // The ad view only becomes visible once an ad has actually loaded.
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                super.onAdLoaded()
                adView.visibility = View.VISIBLE
            }
        }

        if (!App.app.isAdsRemoved) {
            adView.loadAd(AdRequest.Builder().build())
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            cameraPermissionRequestCode ->
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initFragment()
                    replaceFragmentInActivity(fragment, R.id.frame_content)
                }
            else ->
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun initFragment() {

        try {
            val context = applicationContext
            // This detector is used only to probe availability; the chosen fragment builds its own
            // detector.
            detector = BarcodeDetector.Builder(context)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build()

            if (!detector.isOperational) {
                fallbackFragment = ScannerFallbackFragment.newInstance()
                fragment = fallbackFragment
                presenter = ScannerPresenter(
                    Injection.provideProfileRepository(applicationContext),
                    AppExecutors(),
                    fallbackFragment
                )
            } else {
                scannerFragment = ScannerFragment.newInstance()
                fragment = scannerFragment
                presenter = ScannerPresenter(
                    Injection.provideProfileRepository(applicationContext),
                    AppExecutors(),
                    scannerFragment
                )
            }
            detector.release()


        } catch (e: Exception) {
            fallbackFragment = ScannerFallbackFragment.newInstance()
            fragment = fallbackFragment
            presenter = ScannerPresenter(
                Injection.provideProfileRepository(applicationContext),
                AppExecutors(),
                fallbackFragment
            )
        }
    }

}
