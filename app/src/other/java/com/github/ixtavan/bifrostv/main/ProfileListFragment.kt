/*
 * Shows the stored proxy profiles in a swipeable list and serves as the view side of a presenter
 * contract. The presenter pushes profiles, service state, traffic and import or export results
 * into the show and on methods, and user actions are passed back to it: taps, swipes, menu items
 * and the floating toggle button. The fragment keeps the selected profile id and the last service
 * state. The inner adapter reads both through the ProfileItemListener object to mark the default
 * card and to redraw on state changes. Imports from files, QR codes, the clipboard or URLs, and
 * exports to storage, go through permission and activity-result callbacks matched by the request
 * codes declared in the class.
 */
package com.github.ixtavan.bifrostv.main

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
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
import android.support.v7.widget.PopupMenu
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
import com.github.ixtavan.bifrostv.profile.ProfileActivity
import com.github.ixtavan.bifrostv.scanner.ScannerActivity
import com.github.ixtavan.bifrostv.util.Util
import com.github.ixtavan.bifrostv.util.showSnackBar
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import java.io.IOException
import java.io.InputStream

class ProfileListFragment : Fragment(), MainContract.ProfileListView {
    /**
     * Created in onCreate and reloaded each time an ad is closed, so a later showInterstitialAd
     * call can find a loaded ad.
     */
    private lateinit var mInterstitialAd: InterstitialAd
    /**
     * Must be assigned before onResume runs, since onResume and the item listeners call it
     * straight away; reading it earlier throws UninitializedPropertyAccessException.
     */
    override lateinit var presenter: MainContract.ProfileListPresenter
    /**
     * Lazy because requireContext throws before the fragment is attached; it is built on first
     * use, which is the neutral button of showSigError.
     */
    private val customTabsIntent by lazy {
        CustomTabsIntent.Builder()
                .setToolbarColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
                .build()
    }
    /**
     * The Profile object handed to proxyStart. onProfileClick and showProfiles keep it in step
     * with selectedProfileId, and it is null when no listed profile matches that id.
     */
    private var selectedProfile: Profile? = null
    /**
     * Last state passed to setState. The toggle button's click handler and the adapter's listener
     * read it.
     */
    private var serviceState: Int = 0

    /**
     * Lazy so the object can refer to fragment members. Its two properties are getters, so the
     * adapter sees the fragment's current values on every bind, not a copy taken at creation.
     */
    private val profileItemListener by lazy {
        object : ProfileItemListener {
            override val serviceState: Int
                get() = this@ProfileListFragment.serviceState
            override val selectedProfileId: Int
                get() = this@ProfileListFragment.selectedProfileId

            override fun onProfileClick(profile: Profile) {
                // Tapping the card that is already selected does nothing. Any other tap stores the
                // new id, persists it through setSelectedProfileId, and redraws every row so both
                // the old and the new default cards change look.
                if (profile.id == this@ProfileListFragment.selectedProfileId) return
                setSelectedProfileId(profile.id)
                selectedProfile = profile
                listAdapter.notifyDataSetChanged()
            }

            override fun onEditProfileClick(profile: Profile) {
                showEditProfile(profile)
            }

            override fun onCopyProfileClick(profile: Profile) {
                clipboard.primaryClip = ClipData.newPlainText("profile", "${profile.host}:${profile.port}")
            }

            override fun onRemoveProfileClick(profile: Profile) {
                showRemoveDialog(profile)
            }

            override fun onShareProfileClick(profile: Profile, type: Int) {
                val ctx = context ?: return
                // Stored before the permission request so that onRequestPermissionsResult can
                // finish the export once the user grants access. The type argument is not used
                // here.
                exportProfile = profile
                if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            writeStoragePermissionRequestCode)
                } else {
                    presenter.exportRawConfig(ctx, profile)
                }
            }
        }
    }
    private val profileItemTouchCallback by lazy {
        // No drag directions, and swipes to both left and right are accepted.
        object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            /**
             * Reordering is never accepted, so only swipes have an effect.
             */
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                                target: RecyclerView.ViewHolder): Boolean = false

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // adapterPosition is NO_POSITION once the list was refreshed during the swipe;
                // the refresh has already put the row back, so there is nothing to remove.
                val position = viewHolder.adapterPosition
                if (position == RecyclerView.NO_POSITION) return
                // Put the swiped row back; removal only happens after the dialog is confirmed
                listAdapter.notifyItemChanged(position)
                // The profile is read from the adapter's current list at the position checked
                // above. The row stays until the dialog's delete button is pressed.
                showRemoveDialog(listAdapter.profileList[position])
            }
        }
    }

    /**
     * The request codes are how onActivityResult and onRequestPermissionsResult tell their callers
     * apart, so every code must differ from the others.
     */
    private val vpnPermissionRequestCode = 1
    private val cameraPermissionRequestCode = 2
    private val localFileImportRequestCode = 3
    private val readStoragePermissionRequestCode = 4
    internal val writeStoragePermissionRequestCode = 5
    /**
     * Zero means no profile is selected.
     */
    private var selectedProfileId: Int = 0
    /**
     * Only non-zero ids are persisted. Clearing the selection with 0, as showProfiles does, leaves
     * the presenter's stored default as it was.
     */
    internal fun setSelectedProfileId(value: Int) {
        this.selectedProfileId = value
        if (value != 0) {
            presenter.setDefaultProfileId(value)
        }
    }

    /**
     * Reads as isAdded, so it is true only while the fragment is attached to an activity; setState
     * checks it before touching views.
     */
    override var isActive: Boolean = false
        set(value) {
            field = value
        }
        get() = isAdded

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The ad object is bound to the fragment's context, and its listener starts a fresh load
        // as soon as a shown ad is closed.
        mInterstitialAd = InterstitialAd(context)
        mInterstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"
        mInterstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                super.onAdClosed()
                loadInterstitialAd()
            }
        }
        // First load; loadInterstitialAd skips it when ads are removed.
        loadInterstitialAd()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Required for onCreateOptionsMenu and onOptionsItemSelected to be called for this
        // fragment.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_profile_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view!!.findViewById<RecyclerView>(R.id.profile_list).let {
            val animator = it.itemAnimator
            // Setting a change duration of 0 makes the frequent notifyItemChanged and
            // notifyDataSetChanged calls from traffic updates and setState redraw rows without a
            // change animation.
            animator.changeDuration = 0
            it.layoutManager = LinearLayoutManager(view.context)
            it.adapter = listAdapter
        }
        // Attaches the swipe-to-remove callback to the same list that holds the adapter.
        ItemTouchHelper(profileItemTouchCallback)
                .attachToRecyclerView(this.view!!.findViewById(R.id.profile_list))
        this.view!!.findViewById<FloatingActionButton>(R.id.vpn_toggle)
                .setOnClickListener {
                    // In states 0, 4 or 12 a tap starts the proxy, in state 2 it stops the proxy,
                    // and in any other state the tap does nothing.
                    when (serviceState) {
                        0, 4, 12 -> {
                            var intent: Intent? = null
                            try {
                                // An IllegalStateException leaves intent null, so the code carries
                                // on as if permission were already granted. Any other exception
                                // shows an error and ends the click.
                                intent = VpnService.prepare(context)
                            } catch (e: IllegalStateException) {}
                            catch (e: Exception) {
                                showMessage(getString(R.string.message_vpn_prepare_error))
                                return@setOnClickListener
                            }
                            // A null intent means the VPN permission is already granted
                            if (intent != null) {
                                try {
                                    startActivityForResult(intent, vpnPermissionRequestCode)
                                } catch (e: ActivityNotFoundException) {
                                    showMessage(getString(R.string.message_vpn_dialog_not_found))
                                }
                            } else {
                                // Calls the result handler directly so the granted-permission case
                                // takes the same start path as a confirmed system dialog.
                                onActivityResult(vpnPermissionRequestCode, Activity.RESULT_OK, null)
                            }
                        }
                        2 -> presenter.proxyStop()
                    }
                }
        // Handles a deep link only for ACTION_VIEW intents whose scheme is bfv, ss or vmess.
        activity?.intent?.let {
            if (it.action == Intent.ACTION_VIEW) {
                it.data?.let {
                    println("App Link: $it")
                    if (it.scheme in arrayOf("bfv", "ss", "vmess")) {
                        // The data is cleared before it is handled, so the same link is not
                        // imported again when the view is recreated while the activity keeps the
                        // same intent.
                        activity?.intent?.data = null
                        presenter.handleIntentUri(it)
                    }
                }
            }
        }
    }

    override fun onResume() {
        // Hides the spinner before presenter.start, which may show it again through
        // setLoadingIndicator.
        view!!.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.INVISIBLE
        super.onResume()
        // The stored default id is restored before presenter.start, so any showProfiles call that
        // start makes can match profiles against it. setState and the button visibility then
        // reflect the service as it is now.
        setSelectedProfileId(presenter.getDefaultProfileId())
        presenter.start()
        setState(presenter.proxyState())
        setFabVisibility(presenter.isProxyServiceBound())
    }


    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.profile_list, menu)
        // Adds the profile_list menu items before the superclass handles the menu.
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == vpnPermissionRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // selectedProfile may be null when nothing is chosen; it is passed on unchanged.
                presenter.proxyStart(selectedProfile)
            } else {
                showMessage(getString(R.string.message_vpn_permission_denied))
            }
        } else if (requestCode == localFileImportRequestCode) {
            // A cancelled picker or a result without a Uri ends the import silently.
            if (data == null || context == null || data.data == null) return
            val ctx = context!!
            val uri = data.data!!
            Log.d(tag, "Uri: $uri")
            val fileName = getNameFromUri(uri)
            var inputStream: InputStream? = null
            try {
                // Reads the whole file as text and hands it to the presenter with the derived name
                // and the app's private files directory.
                inputStream = ctx.contentResolver.openInputStream(uri)
                inputStream.bufferedReader().use {
                    presenter.saveRawConfig(fileName, it.readText(), ctx.filesDir.absolutePath)
                }
            } catch (e: IOException) {
                e.printStackTrace()
                if (context != null) {
                    if (ContextCompat.checkSelfPermission(
                                    context!!, Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        importFileUri = uri
                        requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                                readStoragePermissionRequestCode)
                    } else {
                        showImportError()
                    }
                } else {
                    showImportError()
                }
            } catch (e: SecurityException) {
                e.printStackTrace()
                if (context != null) {
                    if (ContextCompat.checkSelfPermission(
                                    context!!, Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        importFileUri = uri
                        requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                                readStoragePermissionRequestCode)
                    } else {
                        showImportError()
                    }
                } else {
                    showImportError()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                showImportError()
            }  finally {
                // Runs on every path, including after an exception, so the stream opened above
                // does not stay open.
                inputStream?.close()
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == cameraPermissionRequestCode) {
            // A granted camera permission opens the scanner; a denial does nothing.
            if (grantResults.isNotEmpty()
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startActivity(Intent(context, ScannerActivity::class.java))
            }
        } else if (requestCode == readStoragePermissionRequestCode) {
            // Retries the import for the Uri saved by onActivityResult. Any failure now only shows
            // an error and does not ask again, so denial cannot loop.
            if (grantResults.isNotEmpty()
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && importFileUri != null && context != null) {
                val ctx = context!!
                val uri = importFileUri!!
                val fileName = getNameFromUri(uri)
                var inputStream: InputStream? = null
                try {
                    inputStream = ctx.contentResolver.openInputStream(uri)
                    inputStream.bufferedReader().use {
                        presenter.saveRawConfig(fileName, it.readText(), ctx.filesDir.absolutePath)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    showImportError()
                } finally {
                    inputStream?.close()
                }
            }
        } else if (requestCode == writeStoragePermissionRequestCode) {
            // Finishes the export that onShareProfileClick put on hold while waiting for write
            // permission.
            if (grantResults.isNotEmpty()
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && exportProfile != null && context != null) {
                presenter.exportRawConfig(context!!, exportProfile!!)
            }
        } else {
            // Codes not declared in this class go to the superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // item can be null; a null id matches no branch and goes to the superclass.
        return when (item?.itemId) {
            R.id.action_add_manual -> {
                presenter.newProfile()
                true
            }
            R.id.action_add_qr_code -> {
                // When detached, the item still counts as handled but nothing happens.
                context ?: return true
                activity ?: return true
                if (ContextCompat.checkSelfPermission(
                                context!!, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(arrayOf(Manifest.permission.CAMERA),
                            cameraPermissionRequestCode)
                } else {
                    startActivity(Intent(context, ScannerActivity::class.java))
                }
                true
            }
            R.id.action_import_file -> {
                // Asks any app that can open content for a file of any MIME type. The picked Uri
                // comes back to onActivityResult under localFileImportRequestCode, and if no such
                // app exists the action is dropped.
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                        .setType("*/*")
                        .addCategory(Intent.CATEGORY_OPENABLE)
                try {
                    startActivityForResult(intent, localFileImportRequestCode)
                } catch (e: ActivityNotFoundException) { }
                true
            }
            R.id.action_import_clipboard -> {
                if (clipboard.hasPrimaryClip()) {
                    // Takes the text of the first clip item; any exception while reading becomes
                    // null. Missing or blank text is ignored, and anything else goes to
                    // parseString.
                    val content = try {
                        clipboard.primaryClip?.getItemAt(0)?.text?.toString()
                    } catch (e: Exception) {
                        null
                    }
                    if (content != null && !content.isBlank())
                        presenter.parseString(content)
                }
                true
            }
            R.id.action_import_url -> {
                showImportFromUrlDialog()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Called once the service is bound: the current state is applied and the toggle button is
     * shown.
     */
    override fun onServiceConnected() {
        setState(presenter.proxyState())
        setFabVisibility(true)
    }

    override fun onTrafficUpdated(txRate: Long, rxRate: Long, txTotal: Long, rxTotal: Long) {
        // Only when the traffic setting is on are the rates added to the selected profile's
        // counters in the list.
        if (App.settings.getBoolean(getString(R.string.settings_key_show_traffic_statistics), false))
            listAdapter.updateTraffic(selectedProfileId, txRate, rxRate)
    }

    override fun onStateChanged(state: Int) {
        setState(state)
    }

    override fun setLoadingIndicator(active: Boolean) {
        view!!.findViewById<ProgressBar>(R.id.progress_bar)
                .visibility = if (active) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Shows or hides the toggle button with its animated show and hide calls.
     */
    override fun setFabVisibility(visible: Boolean) {
        if (visible) {
            view!!.findViewById<FloatingActionButton>(R.id.vpn_toggle).show()
        } else {
            view!!.findViewById<FloatingActionButton>(R.id.vpn_toggle).hide()
        }
    }

    override fun showProfiles(list: List<Profile>) {
        view!!.findViewById<RecyclerView>(R.id.profile_list)
                .visibility = View.VISIBLE
        view!!.findViewById<LinearLayout>(R.id.no_profile)
                .visibility = View.GONE
        var hasDefaultProfile = false
        // Finds the profile whose id matches the selection. return@forEach only ends the current
        // lambda call, so the loop checks every item and with duplicate ids the last match is
        // kept.
        list.forEach {
            if (it.id == selectedProfileId) {
                selectedProfile = it
                hasDefaultProfile = true
                return@forEach
            }
        }
        // If the selected profile is no longer in the list, the selection is cleared; the stored
        // default is left as is because setSelectedProfileId skips 0.
        if (!hasDefaultProfile) {
            setSelectedProfileId(0)
            selectedProfile = null
        }
        // The adapter's setter calls notifyDataSetChanged, so this assignment redraws the list.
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

    override fun showNewProfile() {
        startActivity(Intent(context, ProfileActivity::class.java))
    }

    override fun showEditProfile(profile: Profile) {
        val intent = Intent(context, ProfileActivity::class.java).apply {
            // The profile travels as an extra under the key "profile"; with no extra,
            // ProfileActivity is opened as for showNewProfile.
            putExtra("profile", profile)
        }
        startActivity(intent)
    }

    /**
     * Host resolution states go through the same setState, so the toggle button and list reflect
     * them just like service states.
     */
    override fun showHostResolveState(state: Int) {
        setState(state)
    }

    override fun showQRCode(bitmap: Bitmap) {
        // Adds QRCodeFragment with an empty tag; commitAllowingStateLoss lets the commit go
        // through after the activity has saved its state, where a plain commit would throw.
        fragmentManager?.beginTransaction()?.add(QRCodeFragment(bitmap), "")
                ?.commitAllowingStateLoss()
    }

    override fun showNoProfile() {
        view!!.findViewById<LinearLayout>(R.id.no_profile)
                .visibility = View.VISIBLE
        view!!.findViewById<RecyclerView>(R.id.profile_list)
                .visibility = View.GONE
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
        showMessage("${getString(R.string.message_export_successful)} $filePath",
                Snackbar.LENGTH_SHORT)
    }

    /**
     * Nothing is saved unless the import button is pressed; the dialog is skipped when the
     * fragment has no context.
     */
    override fun showImportDialog(profile: Profile) {
        if (context != null) {
            AlertDialog.Builder(context!!)
                    .setMessage(R.string.dialog_import_profile)
                    .setPositiveButton(R.string.dialog_btn_import) { _, _ ->
                        presenter.saveProfile(profile)
                    }
                    .setNegativeButton(R.string.dialog_btn_cancel) { dialog, _ ->
                        dialog.dismiss()
                    }
                    .show()
        }
    }

    override fun showSigError() {
        if (context != null) {
            // Not cancellable, so it only closes through its buttons. OK closes it and may show an
            // interstitial; the neutral button opens the app's store page in a Custom Tab.
            AlertDialog.Builder(context!!)
                    .setCancelable(false)
                    .setTitle(R.string.dialog_title_error)
                    .setMessage(R.string.dialog_message_apk_signature_error)
                    .setPositiveButton(R.string.dialog_btn_ok) { dialog, _ ->
                        dialog.dismiss()
                        showInterstitialAd()
                    }
                    .setNeutralButton(R.string.dialog_btn_google_play) { dialog, _ ->
                        customTabsIntent.launchUrl(activity, Uri.parse("https://play.google.com/store/apps/details?id=com.github.ixtavan.bifrostv"))
                        dialog.dismiss()
                    }
                    .show()
        }
    }

    override fun showSystemError() {
        showMessage(getString(R.string.dialog_message_package_check_error))
    }

    /**
     *
     * Adapter
     *
     */

    inner class ProfileListAdapter(
            profileList: List<Profile>,
            internal val itemListener: ProfileItemListener
    ) : RecyclerView.Adapter<ViewHolder>() {

        /**
         * Assigning a new list redraws every row, which showProfiles relies on.
         */
        var profileList: List<Profile> = profileList
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.fragment_profile_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Click and popup listeners are set again on every bind, capturing the item at this
            // position so a recycled holder never acts on an earlier profile.
            val item = profileList[position]
            holder.setProfile(item)
            if (App.settings.getBoolean(App.app.getString(
                            R.string.settings_key_show_traffic_statistics), false)) {
                holder.traffic.visibility = View.VISIBLE
                holder.setTraffic(item.tx, item.rx)
            } else {
                holder.traffic.visibility = View.GONE
            }

            holder.view.setOnClickListener {
                itemListener.onProfileClick(item)
            }

            holder.moreBtn.setOnClickListener {
                PopupMenu(holder.view.context, holder.moreBtn).apply {
                    inflate(R.menu.profile_item)
                    setOnMenuItemClickListener { menuItem ->
                        when (menuItem.itemId) {
                            R.id.action_edit -> itemListener.onEditProfileClick(item)
                            R.id.action_copy -> itemListener.onCopyProfileClick(item)
                            R.id.action_remove -> itemListener.onRemoveProfileClick(item)
                            // The share action always passes type 0.
                            R.id.action_share -> itemListener.onShareProfileClick(item, 0)
                        }
                        true
                    }
                    show()
                }
            }

            // Reads the selected id through the listener at bind time, so notifyDataSetChanged
            // after a selection change moves the highlight.
            holder.setDefault(item.id == itemListener.selectedProfileId)
        }

        override fun getItemCount(): Int {
            return profileList.size
        }

        fun updateTraffic(profileId: Int, txRate: Long, rxRate: Long) {
            // indexOfFirst gives -1 when no row has the id, so the range 0..Int.MAX_VALUE matches
            // only found rows.
            when (val position = profileList.indexOfFirst { it.id == profileId }) {
                in 0..Int.MAX_VALUE -> {
                    profileList[position].let {
                        // The counters are added to the Profile object held in the list, for
                        // example tx 1000 plus a rate of 200 gives 1200; then only that row is
                        // rebound.
                        it.tx += txRate
                        it.rx += rxRate
                    }
                    notifyItemChanged(position)
                }
                else -> {  }
            }
        }
    }

    /**
     * The four fields are looked up once per holder. The name, address and label views are looked
     * up again on each setProfile call.
     */
    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val moreBtn: AppCompatImageButton = view.findViewById(R.id.options)
        val enableFlag: View = view.findViewById(R.id.enable_flag)
        val cardView: CardView = view.findViewById(R.id.name_card_view)
        val traffic: TextView = view.findViewById(R.id.profile_traffic)

        fun setProfile(profile: Profile) {
            val name = profile.formattedName
            // The address is empty if any of name, host or port is blank, for example host ""
            // gives ""; otherwise it is "host:port".
            val address = when {
                profile.name.isBlank()
                        or profile.host.isBlank()
                        or profile.port.isBlank() -> ""
                else -> "${profile.host}:${profile.port}"
            }
            view.findViewById<TextView>(R.id.profile_name).text = name
            view.findViewById<TextView>(R.id.server_address).text = address
            view.findViewById<TextView>(R.id.label).text = profile.protocol
            // Picks the label colour from the protocol string; any protocol not named falls back
            // to grey.
            val colorId = when (profile.protocol) {
                "vmess" -> R.color.md_pink300
                "socks" -> R.color.md_blue300
                "shadowsocks" -> R.color.md_green300
                else -> R.color.md_grey600
            }
            view.findViewById<TextView>(R.id.label).setTextColor(ContextCompat.getColor(view.context, colorId))
        }

        fun setTraffic(tx: Long, rx: Long) {
            val text = when {
                // Both counters at 0 give empty text. Otherwise both byte counts are formatted
                // into the traffic_label pattern.
                tx == 0L && rx == 0L -> ""
                else -> {
                    val label = App.app.getString(R.string.traffic_label)
                    String.format(label, Util.bytesToText(tx), Util.bytesToText(rx))
                }
            }
            // The text is set only when it differs, so unchanged traffic does not trigger another
            // layout.
            if (view.findViewById<TextView>(R.id.profile_traffic).text != text) {
                view.findViewById<TextView>(R.id.profile_traffic).text = text
            }
        }

        /**
         * The default card gets the darker flag colour and 4dp elevation, others the lighter
         * colour and 2dp. The dp values become pixels through the display density, for example 4dp
         * at density 2.0 is 8px.
         */
        fun setDefault(isDefault: Boolean) {
            if (isDefault) {
                enableFlag.setBackgroundColor(
                        ContextCompat.getColor(view.context, R.color.colorNormal600)
                )
                cardView.cardElevation = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        4f,
                        view.resources.displayMetrics)
            } else {
                enableFlag.setBackgroundColor(
                        ContextCompat.getColor(view.context, R.color.colorNormal100)
                )
                cardView.cardElevation = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        2f,
                        view.resources.displayMetrics)
            }
        }
    }

    /**
     * The adapter's only link to the fragment. Its two properties are read on every bind, and its
     * callbacks carry the profile of the clicked row.
     */
    interface ProfileItemListener {
        val serviceState: Int
        val selectedProfileId: Int
        fun onProfileClick(profile: Profile)
        fun onEditProfileClick(profile: Profile)
        fun onCopyProfileClick(profile: Profile)
        fun onRemoveProfileClick(profile: Profile)
        fun onShareProfileClick(profile: Profile, type: Int)
    }

    /*
    *
    * Utils
    *
    * */

    internal fun showMessage(message: String, duration: Int = Snackbar.LENGTH_LONG) {
        // With no view, for example after detach, the message is dropped.
        view?.let {
            it.showSnackBar(message, duration)
        }
    }

    /**
     * Nothing is deleted until the delete button is pressed; swipes and the popup's remove item
     * both lead here. Without a context no dialog is shown.
     */
    internal fun showRemoveDialog(profile: Profile) {
        if (context != null) {
            AlertDialog.Builder(context!!)
                    .setMessage(getString(R.string.dialog_delete_profile))
                    .setPositiveButton(getString(R.string.dialog_btn_delete)) { dialog, _ ->
                        presenter.removeProfile(profile)
                        dialog.dismiss()
                        showInterstitialAd()
                    }
                    .setNegativeButton(getString(R.string.dialog_btn_cancel)) { dialog, _ ->
                        dialog.dismiss()
                    }
                    .show()
        }
    }

    private fun setState(state: Int) {
        Log.d("LIST", "set state $state")
        // The state is stored even when the fragment is detached, so the button's next click reads
        // the latest value. The visual update below is skipped while detached.
        if (serviceState != state) {
            serviceState = state
        }
        if (!isActive || context == null) return
        when (state) {
            // States 0, 4 and 12 use the accent tint and the off icon, matching the states in
            // which a tap starts the proxy.
            0, 4, 12 -> {
                view!!.findViewById<FloatingActionButton>(R.id.vpn_toggle)
                        .backgroundTintList = ColorStateList.valueOf(
                        ContextCompat.getColor(context!!, R.color.colorAccent)
                )
                view!!.findViewById<FloatingActionButton>(R.id.vpn_toggle)
                        .setImageResource(R.drawable.ic_bifrost_icon_off)
                listAdapter.notifyDataSetChanged()
            }
            // States 1, 3, 10 and 11 only lighten the tint and keep whatever icon is showing.
            1, 3, 10, 11 -> {
                view!!.findViewById<FloatingActionButton>(R.id.vpn_toggle)
                        .backgroundTintList = ColorStateList.valueOf(
                        ContextCompat.getColor(context!!, R.color.colorAccent100)
                )
                listAdapter.notifyDataSetChanged()
            }
            // State 2 uses the dark tint and the on icon, matching the state in which a tap stops
            // the proxy.
            2 -> {
                view!!.findViewById<FloatingActionButton>(R.id.vpn_toggle)
                        .backgroundTintList = ColorStateList.valueOf(
                        ContextCompat.getColor(context!!, R.color.colorAccent700)
                )
                view!!.findViewById<FloatingActionButton>(R.id.vpn_toggle)
                        .setImageResource(R.drawable.ic_bifrost_icon)
                listAdapter.notifyDataSetChanged()
            }
            else -> listAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Starts with an empty list and gets filled through showProfiles; it is created on first use
     * in onViewCreated.
     */
    private val listAdapter: ProfileListAdapter by lazy {
        ProfileListAdapter(ArrayList<Profile>(0), profileItemListener)
    }
    /**
     * Uses activity!!, so first use while detached throws NullPointerException.
     */
    private val clipboard: ClipboardManager by lazy {
        activity!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    }


    /**
     * Skipped when ads are removed; any exception from loading is swallowed.
     */
    private fun loadInterstitialAd() {
        if (App.app.isAdsRemoved) return
        try {
            mInterstitialAd.loadAd(AdRequest.Builder().build())
        } catch (e: Exception) { }
    }

    private fun showInterstitialAd() {
        if (App.app.isAdsRemoved) return
        try {
            // Shows the ad only when one has finished loading; otherwise the call does nothing.
            if (mInterstitialAd.isLoaded) {
                mInterstitialAd.show()
            }
        } catch (e: Exception) { }
    }

    private fun getNameFromUri(uri: Uri): String {
        // Falls back to the custom_profile_name string when the Uri has no path segment.
        var name: String = uri.lastPathSegment
                ?: getString(R.string.custom_profile_name)
        // A segment such as "primary:Download/a.json" is split on ':' and the second part,
        // "Download/a.json", is kept. Parsing that as a Uri then keeps its last segment, "a.json".
        if (name.contains(":")) {
            val names = name.split(":")
            if (names.size > 1) {
                name = names[1]
            }
        }
        try {
            Uri.parse(name)?.let {
                name = it.lastPathSegment
            }
        } catch (e: Exception) { }

        return name
    }

    private fun showImportFromUrlDialog() {
        context?.let {
            // Dimension resources are in pixels and truncated to Int for the padding around the
            // EditText.
            val padding = resources.getDimension(R.dimen.dp_24).toInt()
            val bottom = resources.getDimension(R.dimen.dp_8).toInt()
            val linearLayout = FrameLayout(it)
            linearLayout.setPadding(padding, 0, padding, bottom)
            val textEdit = EditText(it)
            linearLayout.addView(textEdit)
            AlertDialog.Builder(it)
                    .setView(linearLayout)
                    .setCancelable(false)
                    .setTitle(getString(R.string.dialog_title_import))
                    .setMessage(getString(R.string.dialog_message_import_from_url))
                    .setPositiveButton(getString(R.string.dialog_btn_ok)) { dialog, _ ->
                        val uri = Uri.parse(textEdit.text.toString())
                        when (uri?.scheme) {
                            "ss", "bfv", "vmess" -> {
                                presenter.parseString(textEdit.text.toString())
                            }
                            "http", "https" -> {
                                presenter.importFromUrl(uri)
                            }
                            else -> {
                                showMessage(getString(R.string.message_import_url_not_support))
                            }
                        }
                        dialog.dismiss()
                    }
                    .setNegativeButton(getString(R.string.dialog_btn_cancel)) { dialog, _ ->
                        dialog.cancel()
                        // Cancelling the dialog may show an interstitial ad.
                        showInterstitialAd()
                    }
                    .show()
        }
    }

    companion object {
        /**
         * Creates the fragment with no arguments.
         */
        fun newInstance() = ProfileListFragment()
    }

    /**
     * Set by onShareProfileClick and read once write permission is granted.
     */
    private var exportProfile: Profile? = null
    /**
     * Set when reading a picked file fails without read permission, and read when that permission
     * is granted.
     */
    private var importFileUri: Uri? = null

}
