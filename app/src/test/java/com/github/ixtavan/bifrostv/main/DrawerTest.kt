/*
 * Walks every navigation drawer item on a launched MainActivity and checks the action bar title
 * and the fragment class in frame_content. Each item is selected with openDrawerItem and the main
 * looper is idled before the checks. The profile list comes last, which also covers going back to
 * it from another screen, with the app name as its title.
 */
package com.github.ixtavan.bifrostv.main

import com.github.ixtavan.bifrostv.R
import com.github.ixtavan.bifrostv.main.about.AboutFragment
import com.github.ixtavan.bifrostv.main.profile.ProfileListFragment
import com.github.ixtavan.bifrostv.main.record.RecordFragment
import com.github.ixtavan.bifrostv.main.routing.RoutingFragment
import com.github.ixtavan.bifrostv.main.settings.SettingsFragment
import com.github.ixtavan.bifrostv.service.ShadowVpnBuilder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class DrawerTest : MainTestBase() {

    @Test
    fun eachDrawerItemShowsItsScreenWithItsTitle() {
        launch()
        // Each triple holds a menu item id, the expected title string and the fragment class
        // expected in frame_content.
        val screens = listOf(
                Triple(R.id.nav_rules, R.string.drawer_menu_routing, RoutingFragment::class.java),
                Triple(R.id.nav_record, R.string.drawer_menu_record, RecordFragment::class.java),
                Triple(R.id.nav_settings, R.string.drawer_menu_settings, SettingsFragment::class.java),
                Triple(R.id.nav_about, R.string.drawer_menu_about, AboutFragment::class.java),
                Triple(R.id.nav_profiles, R.string.app_name, ProfileListFragment::class.java))
        for ((item, title, fragment) in screens) {
            openDrawerItem(item)
            // The title is compared as a CharSequence against the resolved string, so a change of
            // title type or formatting would fail here.
            assertEquals(app.getString(title), activity.supportActionBar!!.title)
            assertEquals(fragment, activity.supportFragmentManager.findFragmentById(R.id.frame_content)!!.javaClass)
        }
    }
}
