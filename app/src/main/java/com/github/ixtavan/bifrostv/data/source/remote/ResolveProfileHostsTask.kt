package com.github.ixtavan.bifrostv.data.source.remote

import com.github.ixtavan.bifrostv.data.ConfigBuilder
import com.github.ixtavan.bifrostv.data.Profile
import com.github.ixtavan.bifrostv.data.source.ProfileDataSource

/**
 * Resolves the profile's hosts and reports the host map, or the failure, on the main thread.
 */
class ResolveProfileHostsTask(
    private val source: ProfileRemoteDataSource,
    private val profile: Profile,
    private val callback: ProfileDataSource.ResolveProfileHostsCallback) : Runnable {
    override fun run() {
        val hosts = ConfigBuilder.resolveHosts(profile)
        source.appExecutor.mainThread.execute {
            if (hosts == null) callback.onResolveFailed() else callback.onHostsResolved(hosts)
        }
    }
}
