/*
 * Robolectric test of the Tasker/Locale edit screen. With one profile stored, pressing Done with
 * none chosen must show the no_profile hint. Choosing it must return RESULT_OK with the Locale
 * bundle (type and profile_id) and a blurb. Spinner position 3 must yield the "stop" action;
 * @After wipes the database.
 */
package com.github.ixtavan.bifrostv.tasker

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ListView
import android.widget.Spinner
import com.github.ixtavan.bifrostv.Injection
import com.github.ixtavan.bifrostv.R
import com.github.ixtavan.bifrostv.TestSupport
import com.github.ixtavan.bifrostv.data.Profile
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TaskerActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = TestSupport.resetDatabase()

    @Test
    fun editScreenReturnsTheLocaleBundleAndBlurb() {
        // Relies on the first profile after a wiped database getting id 1, the value the bundle
        // must carry.
        Injection.provideProfileRepository(app).saveProfile(Profile(name = "p", protocol = Profile.PROTOCOL_SOCKS, host = "1.1.1.1", port = "1"))
        val activity = Robolectric.buildActivity(TaskerActivity::class.java).setup().get()
        TestSupport.idle()
        val profiles = activity.findViewById<ListView>(R.id.profile_list)
        assertEquals(1, profiles.count)

        // Done with no checked profile is refused and the hint becomes visible.
        activity.findViewById<View>(R.id.done).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.no_profile).visibility)

        profiles.setItemChecked(0, true)
        activity.findViewById<View>(R.id.done).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent
        val bundle = result.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE") as Bundle
        assertEquals("start_selected", bundle.getString("type"))
        assertEquals(profiles.adapter.getItem(0), "p")
        assertEquals(1, bundle.getInt("profile_id"))
        // The blurb is the first action label, then ": ", then the profile name.
        assertEquals(app.resources.getStringArray(R.array.tasker_action_list)[0] + ": p",
                result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"))

        // Position 3 of the action spinner returns "stop".
        activity.findViewById<Spinner>(R.id.action).setSelection(3)
        activity.findViewById<View>(R.id.done).performClick()
        assertEquals("stop", shadowOf(activity).resultIntent
                .getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE")!!.getString("type"))
    }
}
