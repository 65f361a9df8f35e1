package com.github.ixtavan.bifrostv.tasker

import com.github.ixtavan.bifrostv.IProxyService
import com.github.ixtavan.bifrostv.data.Profile
import com.github.ixtavan.bifrostv.data.source.ProfileDataSource
import com.github.ixtavan.bifrostv.data.source.ProfileRepository
import com.github.ixtavan.bifrostv.service.VpnConfig

/**
 * Loads the profiles for the plugin's edit screen, and starts a profile for the plugin's actions;
 * the receiver builds it without a view.
 */
class TaskerPresenter(
        private val view: TaskerContract.View?,
        private val repository: ProfileRepository
) : TaskerContract.Presenter {

    init {
        view?.presenter = this
    }

    override fun start() {
        view?.setLoadingIndicator(true)
        repository.getProfiles(object : ProfileDataSource.LoadProfilesCallback {
            override fun onProfilesLoaded(profiles: List<Profile>) {
                if (view?.isActive() != true) return
                view.setLoadingIndicator(false)
                if (profiles.isEmpty()) view.showNoProfiles() else view.showProfiles(profiles)
            }

            override fun onDataNotAvailable() {
                if (view?.isActive() != true) return
                view.setLoadingIndicator(false)
                view.showNoProfiles()
            }
        })
    }

    /** Starts the given profile, or the default one when none (or id 0) is given. */
    override fun startProxy(bgService: IProxyService, profileId: Int?) {
        val id = profileId?.takeIf { it != 0 } ?: repository.getDefaultProfileId()
        if (id == 0) return
        repository.getParsedProfile(id, null, object : ProfileDataSource.GetParsedProfileCallback {
            override fun onGetParsedProfileSucceed(config: VpnConfig) {
                bgService.start(id, config.proxyHosts)
            }

            override fun onGetParsedProfileFailed() {}

            override fun onSigError() {}

            override fun onSystemError() {}
        })
    }
}
