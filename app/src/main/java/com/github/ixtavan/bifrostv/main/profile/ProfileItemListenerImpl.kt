/*
 * Turns actions on rows of the profile list into changes on the owning fragment: it changes the
 * selection, exports a profile to the clipboard, a file or a QR code, and hands edit, check, copy
 * and remove requests on. The class keeps no state of its own. It reads and writes the fragment's
 * selectedProfile, selectedProfileId, serviceState and exportProfile through owner.fragment. Work
 * beyond the selection is passed to the fragment's presenter or its dialogs.
 */
package com.github.ixtavan.bifrostv.main.profile

import android.content.ClipData
import android.content.pm.PackageManager
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import com.github.ixtavan.bifrostv.App
import com.github.ixtavan.bifrostv.R
import com.github.ixtavan.bifrostv.data.Profile
import com.github.ixtavan.bifrostv.util.Util

internal class ProfileItemListenerImpl(private val owner: ProfileItemListenerProvider)
    : ProfileListFragment.ProfileItemListener {

    /**
     * The two checks are independent. In the listed states a click always moves the selection. In
     * state 2 it moves the selection only when the click-switch setting is on (it defaults to
     * false) and the row is not already selected; a click on the current row then does nothing.
     */
    override fun onProfileClick(profile: Profile) {
        // In these service states only the selection changes
        if (owner.fragment.serviceState == 0 || owner.fragment.serviceState == 4 || owner.fragment.serviceState == 12) {
            // The object and its id are set together, so both stay in step, before the adapter is
            // told to rebind every row.
            owner.fragment.selectedProfile = profile
            owner.fragment.selectedProfileId = profile.id
            // refresh list
            owner.fragment.listAdapter.notifyDataSetChanged()
        }
        // if click to switch is enabled, reload the proxy with the clicked profile
        if (owner.fragment.serviceState == 2 &&
                owner.fragment.selectedProfileId != profile.id &&
                App.settings.getBoolean(owner.fragment.getString(R.string.settings_key_click_switch), false)) {
            // Example: in state 2, with id 5 selected and the setting on, a click on id 7 selects
            // 7 and then reloads the proxy with it.
            owner.fragment.selectedProfile = profile
            owner.fragment.selectedProfileId = profile.id
            // refresh list
            owner.fragment.listAdapter.notifyDataSetChanged()
            // switch profile
            owner.fragment.presenter.proxyReload(profile)
        }
    }

    override fun onShareProfileClick(profile: Profile, type: Int) {
        // Only 3 and 4 are handled here; any other value, with the type passed on unchanged, goes
        // to QR code generation.
        when (type) {
            // Export to clipboard
            3 -> {
                // Profiles whose type is not exactly "profile" are copied as their rawData text,
                // not encoded.
                if (profile.type == "profile") {
                    // generate bfv:// format
                    val biUri = Util.generateUri(profile)
                    // copy to clipboard
                    val clip = ClipData.newPlainText(null, biUri.toString())
                    owner.fragment.clipboard.setPrimaryClip(clip)
                } else {
                    // export raw config
                    val clip = ClipData.newPlainText(null, profile.rawData)
                    owner.fragment.clipboard.setPrimaryClip(clip)
                }
                // This success message appears after either clipboard branch.
                owner.fragment.showMessage(owner.fragment.getString(R.string.message_export_successful), Snackbar.LENGTH_SHORT)
            }
            // exporting file
            4 -> {
                // Required permission WRITE_EXTERNAL_STORAGE
                if (ContextCompat.checkSelfPermission(owner.fragment.context!!, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // The profile is kept on the fragment because the permission result arrives
                    // later, matched only by writeStoragePermissionRequestCode.
                    owner.fragment.exportProfile = profile
                    owner.fragment.requestPermissions(arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), owner.fragment.writeStoragePermissionRequestCode)
                } else {
                    if (owner.fragment.context != null) {
                        // export config to external file
                        owner.fragment.presenter.exportRawConfig(owner.fragment.context!!, profile)
                    }
                }
            }
            // QR code
            else -> {
                // The size is read as a dimension resource, already converted to pixels for the
                // screen density.
                val qrCodeSize = owner.fragment.resources.getDimensionPixelSize(R.dimen.qr_code_size)
                owner.fragment.presenter.generateQRCode(profile, type, qrCodeSize)
            }
        }
    }

    override fun onEditProfileClick(profile: Profile) {
        owner.fragment.presenter.editProfile(profile)
    }

    override fun onCheckProfileClick(profile: Profile) {
        owner.fragment.presenter.checkProfile(profile)
    }

    override fun onCopyProfileClick(profile: Profile) {
        owner.fragment.presenter.copyProfile(profile)
    }

    override fun onRemoveProfileClick(profile: Profile) {
        // Removal goes through a confirmation dialog instead of straight to the presenter.
        owner.fragment.showRemoveDialog(profile)
    }

    /**
     * These getters let users of the listener interface read the fragment's current selection and
     * service state.
     */
    override fun getSelectedProfileId(): Int {
        return owner.fragment.selectedProfileId
    }

    override fun getServiceState(): Int {
        return owner.fragment.serviceState
    }
}
