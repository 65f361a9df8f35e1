/*
 * Before each test this base resets ShadowVpnBuilder, grants VPN permission, creates the real
 * ProxyService and routes the app's bindService calls for that component to its binder, so app
 * code that binds the service reaches this instance. It then stores a "local" profile with custom
 * DNS and a bypass app list and makes it the default. After each test it destroys the service and
 * wipes the database.
 */
package com.github.ixtavan.bifrostv.service

import android.content.ComponentName
import android.content.Intent
import com.github.ixtavan.bifrostv.IProxyService
import com.github.ixtavan.bifrostv.Injection
import com.github.ixtavan.bifrostv.TestSupport
import com.github.ixtavan.bifrostv.data.Profile
import com.github.ixtavan.bifrostv.data.source.ProfileDataSource
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import v2ray.V2ray

/**
 * Creates the real ProxyService and hands its binder to every bindService of the app, with the
 * VPN permission granted; a default profile is stored.
 */
abstract class ServiceTestBase {

    protected val app = RuntimeEnvironment.getApplication()
    protected val repository = Injection.provideProfileRepository(app)
    protected lateinit var controller: ServiceController<ProxyService>
    protected lateinit var service: IProxyService
    protected var profileId = 0

    @Before
    fun bindProxyService() {
        ShadowVpnBuilder.reset()
        // A null prepare result makes VpnService.prepare report that permission is already
        // granted.
        ShadowVpnService.setPrepareResult(null)
        controller = Robolectric.buildService(ProxyService::class.java).create()
        // The service's own binder is reused for every bind, and the same binder becomes the
        // IProxyService the tests call.
        val binder = controller.get().onBind(Intent(app, ProxyService::class.java))!!
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ProxyService::class.java), binder)
        service = IProxyService.Stub.asInterface(binder)
        // The DNS and app settings here are what the VPN request test expects the builder to
        // receive.
        profileId = saveProfile(Profile(name = "local", protocol = Profile.PROTOCOL_SHADOWSOCKS, host = "127.0.0.1",
                port = "8388", ssPassword = "pw", customDnsEnable = true, customDnsList = "1.1.1.1,9.9.9.9",
                customAppsEnable = true, customAppsBypass = true, customAppList = """["com.example.bypass"]"""))
        repository.setDefaultProfile(profileId)
    }

    @After
    fun tearDown() {
        controller.destroy()
        TestSupport.resetDatabase()
    }

    /**
     * Returns the new profile's id as the largest stored id, which holds only while each insert
     * gets a larger id.
     */
    protected fun saveProfile(profile: Profile): Int {
        repository.saveProfile(profile)
        return TestSupport.profiles(repository).maxOf { it.id }
    }

    /**
     * Polls until the service reports the given state.
     */
    protected fun waitForState(state: Int) = TestSupport.waitFor { service.state == state }

    /** The config the core was last started with. */
    protected fun runningConfig() = V2ray::class.java.getDeclaredField("runningConfig").apply { isAccessible = true }.get(null) as String
}
