/*
 * Forwards a tap on a profile row to the adapter's item listener, passing that row's profile.
 */
package com.github.ixtavan.bifrostv.main.profile

import android.view.View
import com.github.ixtavan.bifrostv.data.Profile

internal class ProfileItemClickListener(
        private val adapter: ProfileListFragment.ProfileListAdapter,
        private val profile: Profile
) : View.OnClickListener {

    override fun onClick(view: View?) {
        adapter.itemListener.onProfileClick(profile)
    }
}
