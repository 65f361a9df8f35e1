package com.github.ixtavan.bifrostv.data.source.remote

import com.github.ixtavan.bifrostv.data.source.ProfileDataSource

/**
 * This task never resolves anything; it always reports a system error.
 */
class ResolveProfileHostsTask(private val callback: ProfileDataSource.ResolveProfileHostsCallback) : Runnable {
    override fun run() {
        callback.onSystemError()
    }
}
