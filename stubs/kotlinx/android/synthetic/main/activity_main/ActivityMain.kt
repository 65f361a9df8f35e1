/*
 * Hand-written stand-in for the Kotlin Android Extensions accessors of layout activity_main (the
 * compiler plugin does not run under Maven): each view looked up by its id.
 */
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.support.design.widget.NavigationView
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.Toolbar
import com.github.ixtavan.bifrostv.R
import com.google.android.gms.ads.AdView

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.drawer_layout: DrawerLayout get() = findViewById(R.id.drawer_layout)
val Activity.nav_view: NavigationView get() = findViewById(R.id.nav_view)
val Activity.adView: AdView get() = findViewById(R.id.adView)
