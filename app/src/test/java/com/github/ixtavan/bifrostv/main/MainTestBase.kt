/*
 * Helpers for screen tests on MainActivity. launch is the entry point: it builds the activity,
 * runs it through setup, keeps the activity and its controller for the other helpers and for
 * recreate, then idles the main looper. Each helper that triggers UI work idles the looper
 * afterwards, so assertions see its effects. The dialog helpers read the most recent dialog that
 * Robolectric recorded.
 */
package com.github.ixtavan.bifrostv.main

import android.app.Dialog
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.github.ixtavan.bifrostv.R
import com.github.ixtavan.bifrostv.TestSupport
import com.github.ixtavan.bifrostv.service.ServiceTestBase
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Starts MainActivity as the launcher does, bound to the real ProxyService, and reads what its
 * screens show.
 */
abstract class MainTestBase : ServiceTestBase() {

    /**
     * This is set only by launch, or by a test after recreate. Using a helper before launch throws
     * because the lateinit is unset.
     */
    protected lateinit var activity: MainActivity

    protected lateinit var activityController: ActivityController<MainActivity>

    protected fun launch(intent: android.content.Intent? = null): MainActivity {
        // setup() runs the activity through create, start, post-create, resume and visible.
        activityController = (if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
                    else Robolectric.buildActivity(MainActivity::class.java, intent)).setup()
        activity = activityController.get()
        TestSupport.idle()
        return activity
    }

    /**
     * This throws if frame_content holds another fragment type or no fragment.
     */
    protected inline fun <reified T : Fragment> screen(): T =
            activity.supportFragmentManager.findFragmentById(R.id.frame_content) as T

    protected fun openDrawerItem(id: Int) {
        // This calls the activity's listener directly with the menu item instead of tapping the
        // drawer.
        activity.onNavigationItemSelected(activity.findViewById<android.support.design.widget.NavigationView>(R.id.nav_view).menu.findItem(id))
        TestSupport.idle()
    }

    /** Clicks an item of the toolbar's menu, as it is inflated (checkable items keep their state). */
    protected fun clickMenu(id: Int) {
        activity.findViewById<android.support.v7.widget.Toolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0)
        TestSupport.idle()
    }

    /** The rows the list shows, laid out. */
    protected fun rows(listId: Int): List<View> {
        TestSupport.idle()
        val list = activity.findViewById<RecyclerView>(listId)
        // Robolectric does not lay the list out on its own, so it is measured and laid out at 480
        // by 4000. Only rows that fit in that height exist as children, which means a very long
        // list would be cut short.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    protected fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

    protected fun snackbarText(): String? {
        TestSupport.idle()
        // Returns null when no snackbar is showing.
        return activity.findViewById<TextView>(android.support.design.R.id.snackbar_text)?.text?.toString()
    }

    /**
     * This throws if no dialog was shown or the latest is not an AlertDialog; latestDialogOrNull
     * covers those cases.
     */
    protected fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    protected fun clickDialogButton(which: Int) {
        latestDialog().getButton(which).performClick()
        TestSupport.idle()
    }

    protected fun latestDialogOrNull(): Dialog? = ShadowDialog.getLatestDialog()
}
