/*
 * Serves as the initializer for a lazy delegate, building a ProfileItemListenerImpl that can reach
 * the fragment through this provider.
 */
package com.github.ixtavan.bifrostv.main.profile

internal class ProfileItemListenerProvider(val fragment: ProfileListFragment)
    : Function0<ProfileItemListenerImpl> {

    override operator fun invoke(): ProfileItemListenerImpl {
        return ProfileItemListenerImpl(this)
    }
}
