package com.github.ixtavan.bifrostv.service

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Test-only Robolectric shadow of VpnService.Builder standing in for the device: Robolectric gives
 * no tunnel (and addAddress needs an Android-only libcore call), so this records what the service
 * configures and establishes a real file descriptor, one end of a pipe.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {

    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun setSession(session: String): VpnService.Builder = builder.also { Companion.session = session }

    @Implementation
    fun setMtu(mtu: Int): VpnService.Builder = builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.also { dnsServers.add(address) }

    @Implementation
    fun addAllowedApplication(packageName: String): VpnService.Builder = builder.also { allowedApps.add(packageName) }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = builder.also { disallowedApps.add(packageName) }

    @Implementation
    fun establish(): ParcelFileDescriptor? =
            if (refuse) null else ParcelFileDescriptor.createPipe().let { it[1].close(); it[0] }

    companion object {
        var session: String? = null
        val dnsServers = mutableListOf<String>()
        val allowedApps = mutableListOf<String>()
        val disallowedApps = mutableListOf<String>()
        /** Plays a device that gives no tunnel. */
        var refuse = false

        fun reset() {
            session = null
            dnsServers.clear()
            allowedApps.clear()
            disallowedApps.clear()
            refuse = false
        }
    }
}
