/*
 * Defines the contract between the profile list screen and its presenter: the view only shows
 * results and reacts to service events, while the presenter loads, edits, imports, exports and
 * drives the proxy, calling back into the view.
 */
package com.github.ixtavan.bifrostv.main.profile

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import com.github.ixtavan.bifrostv.BasePresenter
import com.github.ixtavan.bifrostv.BaseView
import com.github.ixtavan.bifrostv.data.Profile

/**
 * The profile list screen and its presenter.
 */
interface ProfileListContract {

    interface ProfileListView : BaseView<ProfileListPresenter> {
        /** Whether the fragment is still added to its activity. */
        var isActive: Boolean

        fun onServiceConnected()
        /**
         * The fragment treats states 0, 4 and 12 as idle, 2 as running, and 1, 3, 10 and 11 as
         * transitional; it handles proxyState and showHostResolveState values the same way.
         */
        fun onStateChanged(state: Int)
        fun onTrafficUpdated(txRate: Long, rxRate: Long, txTotal: Long, rxTotal: Long)
        /**
         * The fragment reads m as profile id to latency in milliseconds and replaces all earlier
         * results with it.
         */
        fun onCheckProfileListFinished(m: Map<Int, Long>)
        fun setLoadingIndicator(active: Boolean)
        fun setFabVisibility(visible: Boolean)
        fun showProfiles(list: List<Profile>)
        fun showNoProfile()
        fun showLoadingProfilesError()
        fun showNoSelectedProfileError()
        fun showUnknownHostError()
        fun showNewProfile()
        fun showEditProfile(profile: Profile)
        fun showHostResolveState(state: Int)
        fun showQRCode(bitmap: Bitmap)
        fun showImportError()
        fun showImportSuccess()
        fun showImportDialog(profile: Profile)
        fun showExportError()
        fun showExportSuccess(filePath: String)
        fun showSigError()
        fun showSystemError()
    }

    interface ProfileListPresenter : BasePresenter {
        fun loadProfiles()
        fun newProfile()
        fun editProfile(profile: Profile)
        fun copyProfile(profile: Profile)
        fun saveProfile(profile: Profile)
        fun removeProfile(profile: Profile)
        fun checkProfile(profile: Profile)
        fun checkProfileList(list: List<Profile>)
        /**
         * The fragment passes its selected profile here, which is null when nothing is selected.
         */
        fun proxyStart(profile: Profile?)
        fun proxyStop()
        fun proxyState(): Int
        fun proxyReload(profile: Profile?)
        fun isProxyServiceBound(): Boolean
        fun generateQRCode(profile: Profile, type: Int, size: Int)
        fun saveRawConfig(name: String, content: String, filePath: String)
        fun parseString(text: String)
        fun reorderList(list: List<Profile>)
        fun exportRawConfig(context: Context, profile: Profile)
        fun handleIntentUri(uri: Uri)
        /**
         * The fragment only calls this with a non-zero id, since 0 means no selection.
         */
        fun setDefaultProfileId(profileId: Int)
        fun getDefaultProfileId(): Int
        fun importFromUrl(uri: Uri)
        fun isShowTrafficStatistics(): Boolean
        fun canClickSwitch(): Boolean
    }
}
