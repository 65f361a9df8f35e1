/*
 * Defines the contract for profile editing. The view reports whether it is active and shows the
 * list, errors and a loading state, and the presenter saves or deletes profiles.
 */
package com.github.ixtavan.bifrostv.profile

import com.github.ixtavan.bifrostv.BasePresenter
import com.github.ixtavan.bifrostv.BaseView
import com.github.ixtavan.bifrostv.data.Profile

interface ProfileContract{
    interface View : BaseView<Presenter> {
        var isActive: Boolean
        fun showProfileList()
        fun showProfileEmptyError()
        fun showProfileRawError()
        fun setLoadingIndicator(active:Boolean)
    }

    interface Presenter : BasePresenter {
        fun saveProfile(profile: Profile)
        fun deleteProfile(profileId: Int)
    }
}
