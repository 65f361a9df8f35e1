/*
 * Groups the callback interfaces that ProfileRepository answers through. Each has success methods
 * that carry the result and failure methods that carry no data.
 */
package com.github.ixtavan.bifrostv.data.source

import android.graphics.Bitmap
import com.github.ixtavan.bifrostv.data.Profile
import com.github.ixtavan.bifrostv.service.VpnConfig

/**
 * The callbacks through which [ProfileRepository] answers.
 */
interface ProfileDataSource {

    interface LoadProfilesCallback {
        fun onProfilesLoaded(profiles: List<Profile>)
        fun onDataNotAvailable()
    }

    /**
     * ProfileRepository calls onDataNotAvailable when no profile has the requested id.
     */
    interface GetProfileCallback {
        fun onProfileLoaded(profile: Profile)
        fun onDataNotAvailable()
    }

    interface GetParsedProfileCallback {
        fun onGetParsedProfileSucceed(config: VpnConfig)
        fun onGetParsedProfileFailed()
        fun onSigError()
        fun onSystemError()
    }

    interface ResolveProfileHostsCallback {
        fun onHostsResolved(hostMap: Map<String, String>)
        fun onResolveFailed()
        fun onSigError()
        fun onSystemError()
    }

    interface QRCodeCallback {
        fun onQRCodeGenerated(bitmap: Bitmap)
        fun onQRCodeGenerateFailed()
    }

    /**
     * filePath is the absolute path of the written JSON file; any error while building or writing
     * the content ends in onExportFailed instead.
     */
    interface ExportConfigCallback {
        fun onExportSuccess(filePath: String)
        fun onExportFailed()
    }
}
