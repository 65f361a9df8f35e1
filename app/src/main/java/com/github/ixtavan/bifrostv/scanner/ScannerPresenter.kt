/*
 * Receives scanned text and tries to parse it into a profile. On the main thread it then either
 * saves the profile and returns to the main screen, or picks one error for the view. start does
 * nothing.
 */
package com.github.ixtavan.bifrostv.scanner

import com.github.ixtavan.bifrostv.data.Profile
import com.github.ixtavan.bifrostv.data.source.ProfileRepository
import com.github.ixtavan.bifrostv.util.AppExecutors
import com.github.ixtavan.bifrostv.util.Util

/**
 * Turns a scanned share link into a saved profile, or tells the view why it cannot.
 */
class ScannerPresenter(
        private val repository: ProfileRepository,
        private val appExecutors: AppExecutors,
        private val view: ScannerContract.View
) : ScannerContract.Presenter {

    init {
        view.presenter = this
    }

    override fun start() {
    }

    override fun parseScannerResult(text: String) {
        // Text without "://" gives an empty scheme, and an empty scheme is never in SCHEMES.
        val scheme = text.substringBefore("://", "")
        val profile = Util.parseUriText(text)
        // Parsing runs on the caller's thread. Only the view and repository calls are moved to the
        // main thread, and they are skipped once the view is inactive.
        appExecutors.mainThread.execute {
            if (!view.isActive()) return@execute
            // The branches are checked in order, so an unknown scheme wins even if parsing
            // succeeded. For example, an "ss" link that fails to parse but names a method outside
            // SHADOWSOCKS_METHOD_LIST gets the method error. Any other failure gets the generic
            // parse error.
            when {
                scheme !in SCHEMES -> view.showUnsupportedSchemeError()
                profile != null -> {
                    repository.saveProfile(profile)
                    view.showMainActivity()
                }
                scheme == "ss" && Util.parseShadowsocksUri(text)
                        ?.let { !Profile.SHADOWSOCKS_METHOD_LIST.contains(it.ssMethod) } == true ->
                    view.showUnsupportedShadowsocksMethodError()
                else -> view.showScannerResultParseError()
            }
        }
    }

    companion object {
        private val SCHEMES = arrayOf("bfv", "ss", "vmess")
    }
}
