/*
 * Runs the profile list screen: a RecyclerView of profiles that can be dragged into a new order, a
 * floating button that starts or stops the VPN, and menu actions that import profiles from a QR
 * scan, a file, the clipboard, a URL or an opening link. The fragment is the view half of a
 * presenter pair. User actions go to the presenter, which answers through ProfileListView
 * callbacks such as showProfiles and onStateChanged. The rows and their menus share two pieces of
 * state: selectedProfileId, which marks the default row and is saved through the presenter, and
 * serviceState, the last state passed to setState. The presenter must be set before onResume,
 * which reads the default id, starts the presenter and then applies the current proxy state.
 */
package com.github.ixtavan.bifrostv.main.profile

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.support.customtabs.CustomTabsIntent
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatImageButton
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.github.ixtavan.bifrostv.App
import com.github.ixtavan.bifrostv.R
import com.github.ixtavan.bifrostv.data.Profile
import com.github.ixtavan.bifrostv.main.qrcode.QRCodeFragment
import com.github.ixtavan.bifrostv.profile.ProfileActivity
import com.github.ixtavan.bifrostv.scanner.ScannerActivity
import com.github.ixtavan.bifrostv.util.Util
import com.github.ixtavan.bifrostv.util.showSnackBar
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import java.io.IOException
import java.io.InputStream
import java.util.Collections

class ProfileListFragment : Fragment(), ProfileListContract.ProfileListView {

    /**
     * Built on first use, because requireContext throws while the fragment is detached. It opens
     * pages in a Custom Tab tinted with the primary color.
     */
    private val customTabsIntent by lazy { CustomTabsIntent.Builder()
            .setToolbarColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
            .build()}
    /**
     * Created on first access through ProfileItemListenerProvider, which gives the new
     * ProfileItemListenerImpl a way back to this fragment. Building listAdapter triggers that
     * first access.
     */
    private val profileItemListener: ProfileItemListener by lazy(ProfileItemListenerProvider(this))
    /**
     * Lets rows be dragged up and down. No swipe direction is given, so swiping is off and
     * onSwiped stays empty.
     */
    private val profileItemTouchCallback = object : ItemTouchHelper.Callback() {

        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            return makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)
        }

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                            target: RecyclerView.ViewHolder): Boolean {
            // Both positions are read before the adapter is told of the move, which changes them.
            // The backing list then moves the row as the adapter shows it, the rows between
            // shifting by one, and the whole new order is handed to the presenter on every step.
            val from = viewHolder.adapterPosition
            val to = target.adapterPosition
            listAdapter.notifyItemMoved(from, to)
            // For example, dragging from 1 to 3 rotates the slice [a, b, c] at indices 1..3 by -1
            // into [b, c, a], so a lands at 3 and b and c each move up one.
            Collections.rotate(listAdapter.profileList.subList(minOf(from, to), maxOf(from, to) + 1),
                    if (from < to) -1 else 1)
            presenter.reorderList(listAdapter.profileList)
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        }

    }
    /**
     * The file whose read failed for lack of storage permission, kept until
     * onRequestPermissionsResult retries it.
     */
    private var importFileUri: Uri?= null
    /**
     * These request codes tell apart the results that arrive in onActivityResult and
     * onRequestPermissionsResult. The write-storage code is internal, so other classes of the
     * package can request with it and have the grant handled here.
     */
    private val vpnPermissionRequestCode = 1
    private val cameraPermissionRequestCode = 2
    private val localFileImportRequestCode = 3
    private val readStoragePermissionRequestCode = 4
    internal val writeStoragePermissionRequestCode = 5

    override lateinit var presenter: ProfileListContract.ProfileListPresenter

    /**
     * The Profile object for selectedProfileId in the last shown list, or null. The VPN button
     * starts this profile.
     */
    internal var selectedProfile: Profile? = null
    /**
     * Id of the default profile, with 0 meaning none. A non-zero value is saved through the
     * presenter, while 0 is kept only here, so clearing the selection leaves the stored default
     * untouched.
     */
    internal var selectedProfileId: Int = 0
        set(value) {
            field = value
            if (value != 0) {
                presenter.setDefaultProfileId(value)
            }
        }
    /**
     * Read from the presenter in onResume. When false, rows hide their traffic line and
     * onTrafficUpdated does nothing.
     */
    private var showTrafficStatistics = false
    /**
     * Latency in ms for each profile id from the last list check. It is cleared in onResume, and a
     * profile id with no entry shows no latency.
     */
    private val latencyMap = HashMap<Int, Long>()
    /**
     * Starts empty and is filled by showProfiles. Building it also builds profileItemListener.
     */
    internal val listAdapter: ProfileListAdapter by lazy { ProfileListAdapter(ArrayList(0), profileItemListener )}
    /**
     * Fetched on first use; activity!! throws if that first use happens while the fragment is
     * detached.
     */
    internal val clipboard: ClipboardManager by lazy {
        activity!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    }

    /**
     * The profile waiting for the write-storage permission. It is exported only if it is still set
     * when the grant arrives.
     */
    internal var exportProfile: Profile?= null
    /**
     * Loaded in onCreate and again after each close, and shown after some dialog actions unless
     * ads are removed.
     */
    private lateinit var mInterstitialAd: InterstitialAd

    /**
     * This reports isAdded; an assigned value is ignored. setState uses it so that views are never
     * touched while the fragment is detached.
     */
    override var isActive: Boolean = false
        get() = isAdded

    /**
     * Sets up the interstitial ad. The close listener reloads it, so a later showInterstitialAd
     * finds a loaded ad once that load finishes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mInterstitialAd = InterstitialAd(context)
        mInterstitialAd.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        mInterstitialAd.adListener = object : AdListener(){
            override fun onAdClosed() {
                super.onAdClosed()
                loadInterstitialAd()
            }
        }
        loadInterstitialAd()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Lets onCreateOptionsMenu add the profile_list menu.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_profile_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view!!.findViewById<RecyclerView>(R.id.profile_list).let {
            (it.itemAnimator)?.changeDuration = 0
            it.layoutManager = LinearLayoutManager(view.context)
            it.adapter = listAdapter
        }
        // Attaches the drag callback, so that onMove reorders the rows.
        ItemTouchHelper(profileItemTouchCallback).attachToRecyclerView(this.view!!.findViewById(R.id.profile_list))
        this.view!!.findViewById<FloatingActionButton>(R.id.vpn_toggle).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                // States 0, 4 and 12 start the VPN and state 2 stops it. In any other state the
                // tap does nothing.
                when(serviceState) {
                    0, 4, 12 -> {
                        var intent: Intent? = null
                        try {
                            // prepare returns an intent only while VPN permission has not yet been
                            // granted, and null means it is already granted. An
                            // IllegalStateException leaves intent null, so the start goes ahead as
                            // if permission were granted, while any other exception shows an error
                            // and stops.
                            intent = VpnService.prepare(context)
                        } catch (e: IllegalStateException) {
                            //ignore
                        } catch (e: Exception) {
                            showMessage(getString(R.string.message_vpn_prepare_error))
                            return
                        }

                        if (intent != null) {
                            try {
                                startActivityForResult(intent, vpnPermissionRequestCode)
                            } catch (e: ActivityNotFoundException) {
                                showMessage(getString(R.string.message_vpn_dialog_not_found))
                            }
                        } else {
                            // When no permission dialog is needed, the result path is called
                            // directly with RESULT_OK, so every start runs through
                            // onActivityResult.
                            onActivityResult(vpnPermissionRequestCode, Activity.RESULT_OK, null)
                        }
                    }
                    2 -> {
                        presenter.proxyStop()
                    }
                }
            }
        })
        // When the app is opened by a bfv, ss or vmess link, the link goes to the presenter; links
        // with other schemes are left alone.
        activity?.intent?.action.let {
            if (Intent.ACTION_VIEW == it) {
                activity?.intent?.data?.also { uri ->
                    println("App Link: ${uri.scheme}")
                    if (arrayOf("bfv","ss","vmess").contains(uri.scheme)) {
                        // The data is cleared before the presenter gets the link, so a view
                        // recreated from the same activity intent does not import it a second
                        // time.
                        activity?.intent?.data = null
                        presenter.handleIntentUri(uri)
                    }
                }
            }
        }
    }

    override fun onResume() {
        // Hides the progress bar before the state is reloaded below.
        view!!.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.INVISIBLE
        super.onResume()
        // Assigning runs the setter, so a non-zero stored id is written back through the
        // presenter. showProfiles later checks this id against the loaded list.
        selectedProfileId = presenter.getDefaultProfileId()
        showTrafficStatistics = presenter.isShowTrafficStatistics()
        // Old latency results are dropped, so rows show no latency until a new check finishes.
        latencyMap.clear()
        presenter.start()
        // Applies the current proxy state to the button and rows, and shows the button only while
        // the proxy service is bound.
        setState(presenter.proxyState())
        setFabVisibility(presenter.isProxyServiceBound())
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.profile_list, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            vpnPermissionRequestCode -> {
                if(resultCode == Activity.RESULT_OK) {
                    // selectedProfile may be null here; the presenter receives it as it is.
                    presenter.proxyStart(selectedProfile)
                } else {
                    showMessage(getString(R.string.message_vpn_permission_denied))
                }
            }
            localFileImportRequestCode -> {
                // A picked file is read whole as text and passed to saveRawConfig, together with a
                // name taken from its uri and the path of the app's files directory.
                val uri = data?.data
                if (data != null && context != null && uri != null) {
                    val context = this.context!!
                    Log.d(tag, "Uri: $uri")
                    val filename = getNameFromUri(uri)
                    var inputStream: InputStream?= null
                    try {
                        inputStream = context.contentResolver.openInputStream(uri)
                        val string = inputStream!!.bufferedReader().use {
                            it.readText()
                        }
                        presenter.saveRawConfig(filename, string, context.filesDir.absolutePath)
                    } catch ( e: IOException) {
                        e.printStackTrace()
                        if (context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            importFileUri = uri
                            requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), readStoragePermissionRequestCode)
                        } else {
                            showImportError()
                        }
                    } catch (e: SecurityException) {
                        e.printStackTrace()
                        // A SecurityException takes the same path as an IOException.
                        if (context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            importFileUri = uri
                            requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), readStoragePermissionRequestCode)
                        } else {
                            showImportError()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        showImportError()
                    } finally {
                        // Closes the stream even when reading failed. The stream is still null if
                        // openInputStream threw.
                        inputStream?.close()
                    }
                }
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            cameraPermissionRequestCode -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // When the camera permission is granted the scanner opens; a denial does
                    // nothing.
                    startActivity(Intent(context, ScannerActivity::class.java))
                }
            }
            readStoragePermissionRequestCode -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Retries the file kept by onActivityResult. This time any failure is shown as
                    // an import error, with no new permission request.
                    val uri = importFileUri
                    if (uri != null && context != null) {
                        val context = this.context!!
                        val filename = getNameFromUri(uri)
                        var inputStream: InputStream?= null
                        try {
                            inputStream = context.contentResolver.openInputStream(uri)
                            val string = inputStream!!.bufferedReader().use {
                                it.readText()
                            }
                            presenter.saveRawConfig(filename, string, context.filesDir.absolutePath)
                        } catch ( e: Exception) {
                            e.printStackTrace()
                            showImportError()
                        } finally {
                            inputStream?.close()
                        }
                    }
                }
            }
            writeStoragePermissionRequestCode -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && exportProfile != null && context != null) {
                    val context = this.context!!
                    // Exports the profile kept in exportProfile. A denial, or no profile waiting,
                    // does nothing.
                    presenter.exportRawConfig(context, exportProfile!!)
                }
            }
            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_add_manual -> presenter.newProfile()
            R.id.action_add_qr_code -> {
                if (context != null && activity != null) {
                    context!!.let {
                        // Without camera permission, the permission is requested first, and
                        // onRequestPermissionsResult opens the scanner if it is granted.
                        if (ContextCompat.checkSelfPermission(it, Manifest.permission.CAMERA)
                                != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(arrayOf(Manifest.permission.CAMERA), cameraPermissionRequestCode)
                        } else {
                            startActivity(Intent(it, ScannerActivity::class.java))
                        }
                    }
                }
            }
            R.id.action_import_file -> {
                // Asks for any openable file of any type. If no app can pick one, nothing happens.
                Intent(Intent.ACTION_GET_CONTENT)
                        .setType("*/*")
                        .addCategory(Intent.CATEGORY_OPENABLE).apply {
                            try {
                                startActivityForResult(this, localFileImportRequestCode)
                            } catch (e: ActivityNotFoundException) {
                                //ignore
                            }
                        }
            }
            R.id.action_import_clipboard -> {
                // Only the text of the first clip item is used. A clip that cannot be read, or
                // that is blank, is ignored.
                if (clipboard.hasPrimaryClip()) {
                    val clipStr = try {
                        clipboard.primaryClip?.getItemAt(0)?.text?.toString()
                    } catch (e: Exception) {
                        null
                    }
                    if (!clipStr.isNullOrBlank()) {
                        presenter.parseString(clipStr)
                    }
                }
            }
            R.id.action_import_url -> {
                showImportFromUrlDialog()
            }
            R.id.action_check_profiles_latency -> {
                // Latency checks run only in states 0 and 4. In any other state the user is told
                // to disconnect first.
                if (serviceState == 0 ||
                        serviceState == 4) {
                    presenter.checkProfileList(listAdapter.profileList)
                } else {
                    showMessage(getString(R.string.message_vpn_disconnect_to_check))
                }
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
        // Every handled item returns true; unknown items go to the superclass.
        return true
    }

    override fun onServiceConnected() {
        // Once the service is connected, the current state is applied again and the button is
        // shown.
        setState(presenter.proxyState())
        setFabVisibility(true)
    }

    override fun onTrafficUpdated(txRate: Long, rxRate: Long, txTotal: Long, rxTotal: Long) {
        // Only the rates are used, and only for the default profile's row; the totals are ignored.
        if (showTrafficStatistics) {
            listAdapter.updateTraffic(selectedProfileId, txRate, rxRate)
        }
    }

    override fun onStateChanged(state: Int) {
        setState(state)
    }

    override fun setLoadingIndicator(active: Boolean) {
        view!!.findViewById<ProgressBar>(R.id.progress_bar)
                .visibility = if (active) View.VISIBLE else View.INVISIBLE
    }

    override fun setFabVisibility(visible: Boolean) {
        if (visible) {
            view!!.findViewById<FloatingActionButton>(R.id.vpn_toggle).show()
        } else {
            view!!.findViewById<FloatingActionButton>(R.id.vpn_toggle).hide()
        }
    }

    override fun onCheckProfileListFinished(m: Map<Int, Long>) {
        // The new results replace all earlier ones, and rebinding shows them in every row.
        latencyMap.clear()
        latencyMap.putAll(m)
        listAdapter.notifyDataSetChanged()
    }

    override fun showProfiles(list: List<Profile>) {
        view!!.findViewById<RecyclerView>(R.id.profile_list).visibility = View.VISIBLE
        view!!.findViewById<LinearLayout>(R.id.no_profile).visibility = View.GONE
        var found = false
        // Finds the profile for selectedProfileId in the new list. If it is gone, the selection is
        // cleared here only, because setting 0 does not reach the presenter.
        for (p in list) {
            if (p.id == selectedProfileId) {
                selectedProfile = p
                found = true
            }
        }
        if (!found) {
            selectedProfileId = 0
            selectedProfile = null
        }
        // Setting the list rebinds every row.
        listAdapter.profileList = list
    }

    override fun showLoadingProfilesError() {
        showMessage(getString(R.string.message_load_profile_error))
    }

    override fun showNoSelectedProfileError() {
        showMessage(getString(R.string.message_select_a_profile))
    }

    override fun showUnknownHostError() {
        showMessage(getString(R.string.message_unknown_host))
    }

    /**
     * Opens the editor with no profile; showEditProfile passes the profile under the key "profile"
     * instead.
     */
    override fun showNewProfile() {
        startActivity(Intent(context, ProfileActivity::class.java))
    }

    override fun showEditProfile(profile: Profile) {
        startActivity(Intent(context, ProfileActivity::class.java).apply {
            putExtra("profile", profile)
        })
    }

    override fun showHostResolveState(state: Int) {
        setState(state)
    }

    override fun showQRCode(bitmap: Bitmap) {
        // Adds the QR code fragment with an empty tag. commitAllowingStateLoss lets this run after
        // the state was saved, though the transaction can then be lost.
        fragmentManager?.beginTransaction()?.add(QRCodeFragment(bitmap), "")?.commitAllowingStateLoss()
    }

    override fun showNoProfile() {
        view!!.findViewById<LinearLayout>(R.id.no_profile).visibility = View.VISIBLE
        view!!.findViewById<RecyclerView>(R.id.profile_list).visibility = View.GONE
    }

    override fun showImportError() {
        showMessage(getString(R.string.message_import_failed), Snackbar.LENGTH_SHORT)
    }

    override fun showImportSuccess() {
        showMessage(getString(R.string.message_import_successful), Snackbar.LENGTH_SHORT)
    }

    override fun showExportError() {
        showMessage(getString(R.string.message_export_failed))
    }

    override fun showExportSuccess(filePath: String) {
        showMessage(getString(R.string.message_export_successful) + " $filePath", Snackbar.LENGTH_SHORT)
    }

    override fun showImportDialog(profile: Profile) {
        if (context != null) {
            // Confirming saves the parsed profile through the presenter; cancelling only closes
            // the dialog.
            AlertDialog.Builder(context!!)
                    .setMessage(R.string.dialog_import_profile)
                    .setPositiveButton(R.string.dialog_btn_import) { _, _ -> presenter.saveProfile(profile) }
                    .setNegativeButton(R.string.dialog_btn_cancel, ImportDialogCancelListener)
                    .show()
        }
    }

    override fun showSigError() {
        if (context != null) {
            // Back presses and outside taps cannot dismiss this dialog. OK closes it and shows an
            // ad, and the neutral button opens the app's store page in a Custom Tab.
            AlertDialog.Builder(context!!).setCancelable(false)
                    .setTitle(R.string.dialog_title_error)
                    .setMessage(R.string.dialog_message_apk_signature_error)
                    .setPositiveButton(R.string.dialog_btn_ok) {
                        dialog, _ ->
                        dialog.dismiss()
                        showInterstitialAd()
                    }
                    .setNeutralButton(R.string.dialog_btn_google_play) {
                        dialog, _ ->
                        customTabsIntent.launchUrl(activity, Uri.parse("https://play.google.com/store/apps/details?id=com.github.ixtavan.bifrostv"))
                        dialog.dismiss()
                    }
                    .show()
        }
    }

    override fun showSystemError() {
        showMessage(getString(R.string.dialog_message_package_check_error))
    }

    internal fun showMessage(message: String, duration: Int = Snackbar.LENGTH_LONG) {
        // Does nothing while the fragment has no view.
        view?.let {
            showSnackBar(it, message, duration)
        }
    }

    internal fun showRemoveDialog(profile: Profile) {
        if (context != null) {
            // The profile is deleted only after the user confirms, and an interstitial ad is shown
            // afterwards.
            AlertDialog.Builder(context!!)
                    .setMessage(getString(R.string.dialog_delete_profile))
                    .setPositiveButton(getString(R.string.dialog_btn_delete)) {
                        dialog, _ ->
                        presenter.removeProfile(profile)
                        dialog.dismiss()
                        showInterstitialAd()
                    }
                    .setNegativeButton(getString(R.string.dialog_btn_cancel), RemoveDialogCancelListener)
                    .show()
        }
    }

    /**
     * The last state passed to setState. It is read by the VPN button, by the latency check and,
     * through the item listener, by the row menus.
     */
    internal var serviceState = 0
    /**
     * Records the state, then restyles the button to match it. Views are touched only while the
     * fragment is added and has a context, but serviceState is updated in every case. Every branch
     * ends by rebinding all rows.
     */
    private fun setState(state: Int) {
        Log.d("LIST", "set state $state")
        if (serviceState != state) {
            serviceState = state
        }
        when (state) {
            0 ->{
                // States 0, 4 and 12 share one look: the accent tint and the off icon.
                if (isActive && context != null) {
                    view!!.findViewById<FloatingActionButton>(R.id.vpn_toggle)
                            .backgroundTintList = ColorStateList.valueOf(
                            ContextCompat.getColor(context!!, R.color.colorAccent))
                    // The icon is swapped between hide and show, so it changes while the button is
                    // hidden.
                    view!!.findViewById<FloatingActionButton>(R.id.vpn_toggle).hide()
                    view!!.findViewById<FloatingActionButton>(R.id.vpn_toggle).setImageResource(R.drawable.ic_bifrost_icon_off)
                    view!!.findViewById<FloatingActionButton>(R.id.vpn_toggle).show()
                    listAdapter.notifyDataSetChanged()
                }
            }
            2 ->{
                // State 2 uses a darker tint and the on icon.
                if (isActive && context != null) {
                    view!!.findViewById<FloatingActionButton>(R.id.vpn_toggle)
                            .backgroundTintList = ColorStateList.valueOf(
                            ContextCompat.getColor(context!!, R.color.colorAccent700))
                    view!!.findViewById<FloatingActionButton>(R.id.vpn_toggle).hide()
                    view!!.findViewById<FloatingActionButton>(R.id.vpn_toggle).setImageResource(R.drawable.ic_bifrost_icon)
                    view!!.findViewById<FloatingActionButton>(R.id.vpn_toggle).show()
                    listAdapter.notifyDataSetChanged()
                }
            }
            1,
            3,
            10,
            11 -> {
                // States 1, 3, 10 and 11 only lighten the tint and leave the icon as it was.
                if (isActive && context != null) {
                    view!!.findViewById<FloatingActionButton>(R.id.vpn_toggle)
                            .backgroundTintList = ColorStateList.valueOf(
                            ContextCompat.getColor(context!!, R.color.colorAccent100))
                    listAdapter.notifyDataSetChanged()
                }
            }
            4,
            12 ->{
                if (isActive && context != null) {
                    view!!.findViewById<FloatingActionButton>(R.id.vpn_toggle)
                            .backgroundTintList = ColorStateList.valueOf(
                            ContextCompat.getColor(context!!, R.color.colorAccent))
                    view!!.findViewById<FloatingActionButton>(R.id.vpn_toggle).hide()
                    view!!.findViewById<FloatingActionButton>(R.id.vpn_toggle).setImageResource(R.drawable.ic_bifrost_icon_off)
                    view!!.findViewById<FloatingActionButton>(R.id.vpn_toggle).show()
                    listAdapter.notifyDataSetChanged()
                }
            }
            else -> {
                // Any other state only rebinds the rows.
                if (isActive && context != null) {
                    listAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Derives a name from the uri's last path segment, falling back to the custom_profile_name
     * text when there is none. For example, "primary:Download/a.json" contains a colon, so the
     * part after the first colon, "Download/a.json", is kept, and parsing that gives "a.json".
     * Only parts[1] is kept, so "x:y:z" gives "y". If the parse finds no last segment, the name is
     * empty.
     */
    private fun getNameFromUri(uri: Uri) : String {
        var filename = uri.lastPathSegment ?: getString(R.string.custom_profile_name)
        if (filename.contains(":")) {
            val parts = filename.split(":")
            if (parts.size > 1) {
                filename = parts[1]
            }
        }
        try {
            val parsedUri = Uri.parse(filename)
            if (parsedUri != null) {
                filename = parsedUri.lastPathSegment ?: ""
            }
        } catch (e: Exception) {}
        return filename
    }

    private fun loadInterstitialAd() {
        // Skipped once ads are removed; load errors are swallowed.
        if (App.app.isAdsRemoved) {
            return
        }
        try {
            mInterstitialAd.loadAd(AdRequest.Builder().build())
        } catch (e: Exception) {}
    }

    private fun showInterstitialAd() {
        if (App.app.isAdsRemoved) {
            return
        }
        try {
            // Shown only when an ad has finished loading; otherwise nothing happens.
            if (mInterstitialAd.isLoaded) {
                mInterstitialAd.show()
            }
        } catch (e: Exception) {}
    }

    private fun showImportFromUrlDialog() {
        if (context != null) {
            // The EditText sits inside a padded FrameLayout, which gives the field horizontal and
            // bottom padding inside the dialog.
            val paddingH = resources.getDimension(R.dimen.dp_24).toInt()
            val paddingV = resources.getDimension(R.dimen.dp_8).toInt()
            val container = FrameLayout(context!!)
            container.setPadding(paddingH, 0, paddingH, paddingV)
            val input = EditText(context!!)
            container.addView(input)
            AlertDialog.Builder(context!!)
                    .setView(container)
                    .setCancelable(false)
                    .setTitle(getString(R.string.dialog_title_import))
                    .setMessage(getString(R.string.dialog_message_import_from_url))
                    .setPositiveButton(getString(R.string.dialog_btn_ok)){
                        dialog, _ ->
                        val url = Uri.parse(input.text.toString())
                        // http and https urls go to the presenter for import, and vmess, ss and
                        // bfv links are parsed as text. Any other scheme, or no scheme at all,
                        // shows a message. Schemes are compared exactly as typed.
                        when(url?.scheme) {
                            "https", "http" -> {
                                presenter.importFromUrl(url)
                            }
                            "vmess", "ss", "bfv" -> {
                                presenter.parseString(input.text.toString())
                            }
                            else -> {
                                showMessage(getString(R.string.message_import_url_not_support))
                            }
                        }
                        dialog.dismiss()
                    }
                    .setNegativeButton(getString(R.string.dialog_btn_cancel)) { dialog, _ ->
                        dialog.cancel()
                        // Cancelling also shows an ad.
                        showInterstitialAd()
                    }
                    .show()
        }
    }

    /**
     * Binds each profile to a ViewHolder and attaches its tap and menu listeners. It reads
     * latencyMap and showTrafficStatistics from the fragment, which needs an inner class.
     */
    inner class ProfileListAdapter(profileList: List<Profile>,
                                   val itemListener: ProfileItemListener) : RecyclerView.Adapter<ViewHolder>() {

        /**
         * Setting a new list always triggers a full rebind. Drag reordering instead moves rows
         * inside this list directly.
         */
        var profileList: List<Profile> = profileList
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.fragment_profile_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val profile = profileList[position]
            // -1 marks a profile with no latency result, which hides the latency text.
            val latency = latencyMap[profile.id] ?: -1L
            holder.setProfile(profile, latency)
            if (showTrafficStatistics) {
                holder.traffic.visibility = View.VISIBLE
                holder.setTraffic(profile.tx, profile.rx)
            } else {
                holder.traffic.visibility = View.GONE
            }
            // New listeners are made on each bind, so they always carry the profile now at this
            // position.
            holder.view.setOnClickListener(ProfileItemClickListener(this, profile))
            holder.moreBtn.setOnClickListener(MoreButtonClickListener(this, holder, profile))
            holder.setDefault(profile.id == itemListener.getSelectedProfileId())
        }

        override fun getItemCount(): Int = profileList.size

        /**
         * Adds the rates to the profile's tx and rx in place and rebinds that row, so the shown
         * totals grow with each report. For example, tx 1000 plus a txRate of 200 shows 1200. An
         * id that is not in the list is ignored.
         */
        fun updateTraffic(profileId: Int, txRate: Long, rxRate: Long) {
            val index = profileList.indexOfFirst { it.id == profileId }
            if (index >= 0) {
                val profile = profileList[index]
                profile.tx += txRate
                profile.rx += rxRate
                notifyItemChanged(index)
            }
        }

    }

    /**
     * Holds the views of one profile row; setProfile, setTraffic and setDefault fill them.
     */
    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val moreBtn: AppCompatImageButton = view.findViewById(R.id.options)
        val enableFlag = view.findViewById<View>(R.id.enable_flag)
        val cardView: CardView = view.findViewById(R.id.name_card_view)
        val traffic: TextView = view.findViewById(R.id.profile_traffic)

        @SuppressLint("SetTextI18n")
        fun setProfile(profile: Profile, latency: Long) {
            val name = profile.formattedName
            // The address shows only when name, host and port are all non-blank; for example, host
            // h and port 443 give "h:443".
            val address = if (profile.name.isBlank() ||
                    profile.host.isBlank() || profile.port.isBlank()) {
                ""
            } else {
                "${profile.host}:${profile.port}"
            }
            view.findViewById<TextView>(R.id.profile_name).text = name
            view.findViewById<TextView>(R.id.server_address).text = address
            view.findViewById<TextView>(R.id.label).text = profile.protocol
            val colorId = when (profile.protocol) {
                "vmess" -> R.color.md_pink300
                "shadowsocks" -> R.color.md_green300
                "socks" -> R.color.md_blue300
                else -> R.color.md_grey600
            }
            view.findViewById<TextView>(R.id.label).setTextColor(ContextCompat.getColor(view.context, colorId))
            // A negative latency means there is no result, so the text is cleared and hidden.
            if (latency >= 0) {
                view.findViewById<TextView>(R.id.latency).text = "$latency ms"
                view.findViewById<TextView>(R.id.latency).setTextColor(ContextCompat.getColor(view.context, R.color.md_green500))
                view.findViewById<TextView>(R.id.latency).visibility = View.VISIBLE
            } else {
                view.findViewById<TextView>(R.id.latency).text = ""
                view.findViewById<TextView>(R.id.latency).visibility = View.GONE
            }
        }

        fun setTraffic(tx: Long, rx: Long) {
            // No text is shown while both totals are zero.
            val trafficText = if (tx == 0L && rx == 0L) {
                ""
            } else {
                App.app.getString(R.string.traffic_label).format(Util.bytesToText(tx),
                        Util.bytesToText(rx))
            }
            // The text is set only when it differs from what is shown.
            if (view.findViewById<TextView>(R.id.profile_traffic).text != trafficText) {
                view.findViewById<TextView>(R.id.profile_traffic).text = trafficText
            }
        }

        fun setDefault(isDefault: Boolean) {
            // The default row gets the darker flag and a 4dp elevation, other rows the lighter
            // flag and 2dp, converted to pixels with the display metrics.
            if (isDefault) {
                enableFlag.setBackgroundColor(ContextCompat.getColor(view.context, R.color.colorNormal600))
                cardView.cardElevation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, view.resources.displayMetrics)
            } else {
                enableFlag.setBackgroundColor(ContextCompat.getColor(view.context, R.color.colorNormal100))
                cardView.cardElevation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, view.resources.displayMetrics)
            }
        }
    }

    /**
     * Rows and their menus call into this interface. The two getters supply the selection and the
     * service state, which decide the default mark and which menu items are enabled.
     */
    interface ProfileItemListener {
        fun onProfileClick(profile: Profile)
        fun onEditProfileClick(profile: Profile)
        fun onRemoveProfileClick(profile: Profile)
        fun getSelectedProfileId(): Int
        fun onCheckProfileClick(profile: Profile)
        fun onShareProfileClick(profile: Profile, type: Int)
        fun onCopyProfileClick(profile: Profile)
        fun getServiceState(): Int
    }

    companion object {
        fun newInstance(): ProfileListFragment {
            return ProfileListFragment()
        }
    }

}
