/*
 * Starts the bound proxy service with the repository's default profile. It first has the
 * repository parse that profile, then passes the profile id and the parsed proxy hosts to the
 * service. Signature and system errors appear as long toasts on the application context, because
 * no activity is present.
 */
package com.github.ixtavan.bifrostv.receiver

import android.widget.Toast

import com.github.ixtavan.bifrostv.App
import com.github.ixtavan.bifrostv.IProxyService
import com.github.ixtavan.bifrostv.R
import com.github.ixtavan.bifrostv.data.source.ProfileDataSource
import com.github.ixtavan.bifrostv.data.source.ProfileRepository
import com.github.ixtavan.bifrostv.service.VpnConfig

class ReceiverPresenter(private val repository: ProfileRepository) {

    fun startService(bgService: IProxyService) {
        val profileId = repository.getDefaultProfileId()

        // A default id of 0 means no default profile is set, so nothing is parsed or started.
        if (profileId == 0) return

        repository.getParsedProfile(profileId, null, object : ProfileDataSource.GetParsedProfileCallback {
            override fun onGetParsedProfileSucceed(config: VpnConfig) {
                // Runs only after parsing succeeds, so the service always receives the hosts that
                // belong to this profile.
                bgService.start(profileId, config.proxyHosts)
            }

            override fun onSigError() {
                Toast.makeText(App.app, R.string.dialog_message_apk_signature_error, Toast.LENGTH_LONG)
                        .show()
            }

            override fun onSystemError() {
                Toast.makeText(App.app, R.string.dialog_message_package_check_error, Toast.LENGTH_LONG)
                        .show()
            }

            override fun onGetParsedProfileFailed() {}
        })
    }
}
