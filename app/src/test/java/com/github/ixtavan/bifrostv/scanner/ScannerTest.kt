/*
 * Robolectric tests of importing profiles through the QR scanner, fed generated images instead of
 * the camera. image() renders text as a QR code with ZXing into a 400x400 PNG in the cache
 * directory. scan() follows the app's own path: the main screen's menu starts ScannerActivity, its
 * photo action asks for an image, and the test answers that request with the PNG. A good scan
 * stores a profile and finishes the scanner, while a bad one shows a toast and keeps it open;
 * @After wipes the database so counts start from zero.
 */
package com.github.ixtavan.bifrostv.scanner

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import com.github.ixtavan.bifrostv.Injection
import com.github.ixtavan.bifrostv.R
import com.github.ixtavan.bifrostv.TestSupport
import com.github.ixtavan.bifrostv.data.Profile
import com.github.ixtavan.bifrostv.data.source.ProfileDataSource
import com.github.ixtavan.bifrostv.main.MainActivity
import com.github.ixtavan.bifrostv.util.Util
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScannerTest {

    private val app = RuntimeEnvironment.getApplication()
    private val repository = Injection.provideProfileRepository(app)

    @After
    fun tearDown() = TestSupport.resetDatabase()

    private fun stored() = TestSupport.profiles(repository)

    /** A PNG image holding [text] as a QR code, or a blank one. */
    private fun image(text: String?): Uri {
        val size = 400
        // A null text gives no matrix, so every pixel is white and the image holds no code at all.
        val matrix = text?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, size, size) }
        // Pixel index it maps to column it % size and row it / size; for example, index 401 is x =
        // 1, y = 1.
        val bitmap = Bitmap.createBitmap(IntArray(size * size) {
            if (matrix?.get(it % size, it / size) == true) Color.BLACK else Color.WHITE
        }, size, size, Bitmap.Config.ARGB_8888)
        val file = File.createTempFile("scan", ".png", app.cacheDir)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    /** Opens the scanner as the profile list does, picks the image through "photo". */
    private fun scan(text: String?): Activity {
        // The camera permission is granted up front so the scanner starts without a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val list = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.idle()
        shadowOf(list).clickMenuItem(R.id.action_add_qr_code)
        val scannerIntent = shadowOf(list).nextStartedActivity
        assertEquals(ScannerActivity::class.java.name, scannerIntent.component!!.className)
        val scanner = Robolectric.buildActivity(ScannerActivity::class.java, scannerIntent).setup().get()
        TestSupport.idle()
        shadowOf(scanner).clickMenuItem(R.id.action_photo)
        val pick = shadowOf(scanner).nextStartedActivityForResult
        assertEquals("image/*", pick.intent.type)
        // The image comes back as the OK result of the picker request, as a file Uri.
        shadowOf(scanner).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(image(text)))
        TestSupport.idle()
        return scanner
    }

    @Test
    fun eachShareLinkTypeAddsItsProfile() {
        val profile = Profile(name = "qr", protocol = Profile.PROTOCOL_SHADOWSOCKS, host = "5.6.7.8", port = "8388", ssPassword = "pw")
        // Each link type 0 to 2 from Util.generateUri is scanned once, giving three stored copies
        // with the same name and host.
        for (type in 0..2) {
            val scanner = scan(Util.generateUri(profile, type).toString())
            assertTrue(scanner.isFinishing)
        }
        assertEquals(listOf("qr", "qr", "qr"), stored().map { it.name })
        assertEquals(listOf("5.6.7.8"), stored().map { it.host }.distinct())
    }

    @Test
    fun unreadableImagesAndLinksShowTheirErrors() {
        // A blank image fails to parse, an http link has an unknown scheme, and a link using
        // rc4-md5 has an unsupported method; each maps to its own toast.
        val cases = mapOf(
                null to R.string.message_import_parse_error,
                "http://example.com" to R.string.message_import_unknown_scheme,
                Util.generateUri(Profile(protocol = Profile.PROTOCOL_SHADOWSOCKS, host = "1.2.3.4", port = "1",
                        ssPassword = "pw", ssMethod = "rc4-md5"), 1).toString() to R.string.message_import_unsupported_method)
        for ((text, message) in cases) {
            val scanner = scan(text)
            assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast())
            assertFalse(scanner.isFinishing)
            shadowOf(scanner).clickMenuItem(R.id.action_flash)
        }
        // None of the failed scans stores a profile.
        assertEquals(0, stored().size)
    }
}
