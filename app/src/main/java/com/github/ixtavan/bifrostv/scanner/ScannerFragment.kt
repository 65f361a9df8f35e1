/*
 * Scans QR codes with the live camera or from a picked image, and hands each decoded text to the
 * presenter. onCreateView checks Play Services, records shortcut usage, checks that a camera
 * exists, and attaches the child BarcodeCapture with a QR-only detector. When any of these steps
 * fails, it falls back to startImport, which opens an image picker. The picked image comes back
 * through onActivityResult and runs through the same detector. Camera hits arrive through
 * onRetrieved, and the presenter answers through the show* methods.
 */
package com.github.ixtavan.bifrostv.scanner

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ShortcutManager
import android.graphics.BitmapFactory
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.Toast
import com.github.ixtavan.bifrostv.R
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.samples.vision.barcodereader.BarcodeCapture
import com.google.android.gms.samples.vision.barcodereader.BarcodeGraphic
import com.google.android.gms.vision.Frame
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import xyz.belvi.mobilevisionbarcodescanner.BarcodeRetriever

class ScannerFragment : Fragment(), ScannerContract.View, BarcodeRetriever {

    /**
     * Storage read permission is requested only after reading a picked image fails.
     */
    private val readStoragePermissionRequestCode = 2

    companion object {
        fun newInstance(): ScannerFragment {
            return ScannerFragment()
        }
    }

    override lateinit var presenter: ScannerContract.Presenter
    private var isActive: Boolean = false

    private val requestGoogleApi = 1
    /**
     * The picker request code; onActivityResult uses it to recognise the picker result.
     */
    private var requestPhotoCode = 0
    private lateinit var barcodeCapture: BarcodeCapture
    private lateinit var detector: BarcodeDetector

    override fun setActive(isActive: Boolean) {
        this.isActive = isActive
    }

    override fun isActive(): Boolean {
        // Reports whether the fragment is attached; the flag stored by setActive is not consulted
        // here.
        return isAdded
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): android.view.View? {
        val root = inflater.inflate(R.layout.fragment_scanner, container, false)
        val context = requireContext()

        // Restricting the detector to QR_CODE means other barcode types in a frame or image are
        // ignored.
        detector = BarcodeDetector.Builder(context)
            .setBarcodeFormats(Barcode.QR_CODE)
            .build()


        // A non-operational detector means camera scanning cannot work, so Play Services is asked
        // for a resolution dialog, and the activity closes when that dialog is dismissed.
        if (!detector.isOperational) {

            val googleApiInstance = GoogleApiAvailability.getInstance()
            val errorCode = googleApiInstance.isGooglePlayServicesAvailable(context)
            val errorDialog =
                googleApiInstance.getErrorDialog(
                    requireActivity(),
                    errorCode,
                    requestGoogleApi
                )
            if (null != errorDialog) {
                errorDialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
                    override fun onDismiss(di: DialogInterface) {
                        requireActivity().finish()
                    }
                })
                errorDialog.show()
            } else {
                Toast.makeText(
                    context,
                    R.string.common_google_play_services_notification_ticker,
                    Toast.LENGTH_SHORT
                ).show()
                requireActivity().finish()

            }
            return root
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            // Records use of the "scan" launcher shortcut; if this throws, the fragment skips
            // camera setup and goes straight to image import.
            try {
                requireContext().getSystemService(ShortcutManager::class.java)
                    .reportShortcutUsed("scan")
            } catch (e: Exception) {
                startImport()
                return root
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            var hasCamera = false
            try {
                val cameraManager = context.getSystemService(CameraManager::class.java)
                // Any exception while listing cameras leaves hasCamera false, so the device is
                // treated as camera-less and image import is used instead.
                hasCamera = cameraManager?.cameraIdList?.isNotEmpty() ?: false
            } catch (e: CameraAccessException) {

            } catch (e: Exception) {

            }
            if (!hasCamera) {
                startImport()
                return root
            }

        }
        try {
            // The live scanner is the child fragment with id barcode; if it is absent, the cast
            // throws and image import is used instead.
            this.barcodeCapture =
                childFragmentManager.findFragmentById(R.id.barcode) as BarcodeCapture
            this.barcodeCapture.setCustomDetector(this.detector)
            this.barcodeCapture.setRetrieval(this)
        } catch (e: Exception) {
            startImport()
        }
        return root
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.scanner, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.action_flash -> {
                try {
                    // Toggling flash can throw when the camera cannot be refreshed, or when image
                    // import took the place of the live scanner; the icon below then reflects
                    // whatever isShowFlash ended up as, and shows off without a scanner.
                    this.barcodeCapture.setShowFlash(!this.barcodeCapture.isShowFlash)
                    this.barcodeCapture.refresh()
                } catch (e: RuntimeException) {
                }
                if (this::barcodeCapture.isInitialized && this.barcodeCapture.isShowFlash) {
                    item?.icon =
                        ContextCompat.getDrawable(context!!, R.drawable.ic_flash_on)
                } else {
                    item?.icon =
                        ContextCompat.getDrawable(context!!, R.drawable.ic_flash_off)
                }

                true
            }
            R.id.action_photo -> {
                startImport()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            requestPhotoCode -> {
                // A cancelled picker or a null result intent does nothing, and a missing uri
                // returns silently.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    try {
                        val uri = data.data ?: return
                        val context = requireContext()
                        val resolver = context.contentResolver
                        val bitmap = resolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) }
                        val frame = Frame.Builder().setBitmap(bitmap).build()
                        // Every QR code found in the image is parsed in turn; an image holding two
                        // codes calls parseScannerResult twice, and one with none shows the parse
                        // error.
                        val barcodes = detector.detect(frame)
                        if (barcodes.size() == 0) showScannerResultParseError()
                        for (i in 0 until barcodes.size()) {
                            presenter.parseScannerResult(barcodes.valueAt(i).rawValue)
                        }
                    } catch (e: Exception) {
                        // Any failure while opening, decoding or detecting shows an error toast,
                        // and storage permission is also requested if it is not yet granted.
                        showMessage(getString(R.string.message_import_file_error))

                        if (ContextCompat.checkSelfPermission(
                                context!!,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            requestPermissions(
                                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                                readStoragePermissionRequestCode
                            )
                        }
                    }

                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }


    /**
     * Bitmap scans from the capture fragment are not used; picked images go through
     * onActivityResult instead.
     */
    override fun onBitmapScanned(sparseArray: SparseArray<Barcode>?) {

    }

    override fun onRetrievedMultiple(closestToClick: Barcode?, barcode: MutableList<BarcodeGraphic>?) {

    }

    override fun onRetrieved(barcode: Barcode?) {
        // A null barcode or raw value returns without reaching the presenter.
        presenter.parseScannerResult(barcode?.rawValue ?: return)
    }

    override fun onRetrievedFailed(reason: String?) {
        // Failures are only printed to standard output; nothing is shown to the user.
        println("qr code retrieved failed: $reason")
    }

    override fun onPermissionRequestDenied() {
        println("onPermissionRequestDenied")
    }

    override fun showMainActivity() {
        // On success the hosting activity is closed, which returns to the previous screen.
        activity?.finish()
    }

    override fun showScannerResultParseError() {
        showMessage(getString(R.string.message_import_parse_error))
    }

    override fun showUnsupportedSchemeError() {
        showMessage(getString(R.string.message_import_unknown_scheme))
    }

    override fun showUnsupportedShadowsocksMethodError() {
        showMessage(getString(R.string.message_import_unsupported_method))
    }

    private fun showMessage(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }

    private fun startImport() {
        // Opens any openable image; the chosen image comes back to onActivityResult under
        // requestPhotoCode.
        startActivityForResult(
            Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .addCategory(
                    Intent.CATEGORY_OPENABLE
                ), requestPhotoCode
        )
    }

}
