/*
 * Hand-written stand-in for the Kotlin Android Extensions accessors of layout activity_donate (the
 * compiler plugin does not run under Maven): each view looked up by its id.
 */
package kotlinx.android.synthetic.main.activity_donate

import android.app.Activity
import android.support.v7.widget.Toolbar
import com.github.ixtavan.bifrostv.R
import com.google.android.gms.ads.AdView

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.adView: AdView get() = findViewById(R.id.adView)
