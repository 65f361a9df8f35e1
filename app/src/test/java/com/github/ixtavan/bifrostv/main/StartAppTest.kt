/*
 * Launches MainActivity on an empty database, checks the title and the empty-list view, and writes
 * the rendered window to a PNG file.
 */
package com.github.ixtavan.bifrostv.main

import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.v7.widget.RecyclerView
import android.view.View
import com.github.ixtavan.bifrostv.R
import com.github.ixtavan.bifrostv.TestSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as its launcher does, under Robolectric (the app's host here), and saves what the
 * screen shows as a PNG: target/screen.png, or the path in -Dscreen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {

    /**
     * Resets the database after the test so that later tests start without its data.
     */
    @After
    fun tearDown() = TestSupport.resetDatabase()

    @Test
    fun startsWithTheProfileList() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.idle()
        assertEquals(activity.getString(R.string.app_name), activity.supportActionBar?.title)
        // With no profiles stored, the no-profile view is visible.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.no_profile).visibility)

        val root = activity.window.decorView
        // The bitmap is sized from the decor view after setup() has laid it out, and native
        // graphics mode makes draw() produce real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File(System.getProperty("screen.png") ?: "target/screen.png")
        // absoluteFile gives a parent folder even for a bare relative file name, and mkdirs
        // creates any folders that are missing.
        file.absoluteFile.parentFile.mkdirs()
        // PNG is lossless, so the quality argument of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(file.length() > 0)
    }
}
