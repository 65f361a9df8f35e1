/*
 * Defines the view and presenter roles for the screen that lists profiles.
 */
package com.github.ixtavan.bifrostv.tasker

import com.github.ixtavan.bifrostv.BasePresenter
import com.github.ixtavan.bifrostv.BaseView
import com.github.ixtavan.bifrostv.IProxyService
import com.github.ixtavan.bifrostv.data.Profile

interface TaskerContract {
    interface View : BaseView<Presenter> {
        fun setLoadingIndicator(active: Boolean)

        fun showProfiles(profiles: List<Profile>)

        fun showNoProfiles()

        fun setActive(active: Boolean)

        fun isActive(): Boolean

    }

    interface Presenter : BasePresenter {
        /**
         * Starts the proxy on the given service; profileId defaults to null when the caller names
         * no profile.
         */
        fun startProxy(bgService: IProxyService, profileId: Int? = null)
    }
}
