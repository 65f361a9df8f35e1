package com.github.ixtavan.bifrostv.util

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Network and disk work run on one shared pool; mainThread posts to the main looper.
 */
class AppExecutors(
        val networkIO: Executor = NETWORK_IO,
        val mainThread: Executor = MainThreadExecutor()
) {

    private class MainThreadExecutor : Executor {
        private val handler = Handler(Looper.getMainLooper())

        override fun execute(command: Runnable) {
            handler.post(command)
        }
    }

    companion object {
        private val NETWORK_IO: Executor = Executors.newFixedThreadPool(3) { runnable ->
            Thread(runnable, "network-io").apply { isDaemon = true }
        }
    }
}
