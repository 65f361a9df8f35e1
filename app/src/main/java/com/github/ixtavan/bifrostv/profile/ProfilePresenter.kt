/*
 * Saves and deletes profiles for the profile view after validating them. A raw profile is checked
 * on the network executor with V2ray.checkConfig and a non-empty remote DNS list, then saved and
 * reported back on the main thread. A form profile is checked synchronously with check().
 */
package com.github.ixtavan.bifrostv.profile

import com.github.ixtavan.bifrostv.App
import com.github.ixtavan.bifrostv.data.Profile
import com.github.ixtavan.bifrostv.data.source.ProfileRepository
import com.github.ixtavan.bifrostv.util.AppExecutors

import v2ray.V2ray

class ProfilePresenter(
        val view: ProfileContract.View,
        private val repository: ProfileRepository,
        private val appExecutors: AppExecutors) : ProfileContract.Presenter {

    init {
        view.presenter = this
    }

    override fun start() {
    }

    override fun saveProfile(profile: Profile) {
        // Any type other than "raw" or "profile" is neither saved nor reported to the view.
        when (profile.type) {
            "raw" -> {
                view.setLoadingIndicator(true)
                appExecutors.networkIO.execute({
                    val isRawValid = V2ray.checkConfig(profile.rawData, App.app.filesDir.absolutePath)
                    val isRemoteDnsValid = profile.remoteDnsArray.isNotEmpty()
                    // The result comes back on the main thread. The save still happens if the view
                    // has gone inactive, but the view updates are skipped.
                    appExecutors.mainThread.execute({
                        if (view.isActive) {
                            view.setLoadingIndicator(false)
                        }
                        if (isRawValid && isRemoteDnsValid) {
                            repository.saveProfile(profile)
                            if (view.isActive)
                                view.showProfileList()
                        } else {
                            if (view.isActive)
                                view.showProfileRawError()
                        }
                    })
                })
            }
            "profile" -> {
                if (!profile.check()){
                    view.showProfileEmptyError()

                } else {
                    repository.saveProfile(profile)
                    view.showProfileList()
                }
            }
        }
    }

    override fun deleteProfile(profileId: Int) {
        repository.deleteProfile(profileId)
        // The view returns to the list right after deletion, without checking the outcome.
        view.showProfileList()
    }
}
