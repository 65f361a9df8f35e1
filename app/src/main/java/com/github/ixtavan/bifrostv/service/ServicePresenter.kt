/*
 * Connects the proxy service to the profile and record repositories. Profiles are parsed into a
 * VpnConfig through callback-style repository calls, traffic counts are added onto a profile's
 * stored totals, and each observed connection becomes a timestamped TrafficRecord. startProxy
 * chains the default-profile lookup, the parsing and the remote start call, and shows a toast for
 * signature or package-check errors.
 */
package com.github.ixtavan.bifrostv.service

import android.content.pm.PackageManager
import android.widget.Toast
import com.github.ixtavan.bifrostv.App
import com.github.ixtavan.bifrostv.IProxyService
import com.github.ixtavan.bifrostv.R
import com.github.ixtavan.bifrostv.data.Profile
import com.github.ixtavan.bifrostv.data.TrafficRecord
import com.github.ixtavan.bifrostv.data.source.ProfileDataSource
import com.github.ixtavan.bifrostv.data.source.ProfileRepository
import com.github.ixtavan.bifrostv.data.source.RecordRepository

/**
 * Presenter used by the proxy service to load profiles, update traffic and record connections.
 */
class ServicePresenter(
        private val profileRepo: ProfileRepository,
        private val recordRepo: RecordRepository
) : ServiceContract.Presenter {

    override fun parseProfile(profileId: Int, hosts: Map<String, String>, callback: ServiceContract.ParseProfileCallback) {
        // Each of the three failure paths is reported as a parse failure.
        profileRepo.getParsedProfile(profileId, hosts, object : ProfileDataSource.GetParsedProfileCallback {
            override fun onGetParsedProfileSucceed(config: VpnConfig) {
                callback.onProfileParsed(config)
            }

            override fun onGetParsedProfileFailed() {
                callback.onProfileParseFailed()
            }

            override fun onSigError() {
                callback.onProfileParseFailed()
            }

            override fun onSystemError() {
                callback.onProfileParseFailed()
            }
        })
    }

    override fun updateTraffic(profileId: Int, tx: Long, rx: Long) {
        // A profile id of 0 counts as no profile, so nothing is stored.
        if (profileId == 0) return
        try {
            profileRepo.getProfile(profileId, object : ProfileDataSource.GetProfileCallback {
                override fun onProfileLoaded(profile: Profile) {
                    // tx and rx are deltas added onto the saved totals. For example, a stored tx
                    // of 1000 plus a tx of 200 saves 1200.
                    profile.tx = profile.tx + tx // update traffic
                    profile.rx = profile.rx + rx // update traffic
                    profileRepo.updateTraffic(profile.id, profile.tx, profile.rx) // save changes
                }

                override fun onDataNotAvailable() {}
            })
        } catch (e: Exception) {
        }
    }

    /**
     * Starts the proxy with the default profile, if one is set.
     *
     * @param bgService Remote service
     */
    fun startProxy(bgService: IProxyService) {
        val defaultProfileId = profileRepo.getDefaultProfileId()
        // An id of 0 means no default profile is set, so nothing starts.
        if (defaultProfileId == 0) return
        // No host map is passed here. The start call instead uses the proxyHosts taken from the
        // parsed config.
        profileRepo.getParsedProfile(defaultProfileId, null, object : ProfileDataSource.GetParsedProfileCallback {
            override fun onGetParsedProfileSucceed(config: VpnConfig) {
                try {
                    bgService.start(defaultProfileId, config.proxyHosts)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }

            override fun onGetParsedProfileFailed() {}

            override fun onSigError() {
                Toast.makeText(App.app, R.string.dialog_message_apk_signature_error, Toast.LENGTH_LONG).show()
            }

            override fun onSystemError() {
                Toast.makeText(App.app, R.string.dialog_message_package_check_error, Toast.LENGTH_LONG).show()
            }
        })
    }

    override fun recordConnection(pm: PackageManager, uid: Int, tag: String, protocol: String, network: String,
                             addressFamily: Int, address: String) {
        // A uid with no packages gives an empty array, so the record is still saved.
        val pkgs: Array<String> = pm.getPackagesForUid(uid) ?: arrayOf()
        // Id 0 and the current time in milliseconds are passed. The constructor takes network
        // before protocol, the reverse of this method's parameter order.
        val record = TrafficRecord(
                0, System.currentTimeMillis(), uid, tag, network, protocol,
                address, addressFamily, TrafficRecord.packageArrayToString(pkgs))
        recordRepo.saveRecord(record)
    }

    /**
     * @see [ProfileRepository.getSettings]
     */
    override fun getSettings(key: String, defValue: String): String {
        return profileRepo.getSettings(key, defValue)
    }

}
