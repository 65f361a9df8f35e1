/*
 * Creates a new ProfileItemTouchCallbackImpl on each invoke, passing itself so the callback can
 * reach the fragment.
 */
package com.github.ixtavan.bifrostv.main

internal class ProfileItemTouchCallbackProvider(val fragment: ProfileListFragment)
    : Function0<ProfileItemTouchCallbackImpl> {

    override operator fun invoke(): ProfileItemTouchCallbackImpl {
        return ProfileItemTouchCallbackImpl(this)
    }
}
