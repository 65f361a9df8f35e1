package com.github.ixtavan.bifrostv.main

/**
 * Declares the operations through which presenters query and control the background proxy service.
 */
interface MainContract {
    interface BgService {

        fun stop()

        fun getState(): Int

        val isServiceBound: Boolean

        fun startProxy(profileId: Int, hosts: Map<String, String>)

        fun reloadProxy(runnable: Runnable)

        fun putSettings(key: String, value: String)

    }
}
