package com.github.ixtavan.bifrostv

import android.os.Looper
import com.github.ixtavan.bifrostv.data.Profile
import com.github.ixtavan.bifrostv.data.source.ProfileDataSource
import com.github.ixtavan.bifrostv.data.source.ProfileRepository
import com.github.ixtavan.bifrostv.data.source.local.AppDatabase
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Helpers shared by the tests: the app's database singleton is dropped between tests (each test
 * has a new application and files dir), and asynchronous work is waited for by running the main
 * looper until a condition holds.
 */
object TestSupport {

    fun resetDatabase() {
        val field = AppDatabase::class.java.getDeclaredField("instance")
        field.isAccessible = true
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
    }

    /** The stored profiles, in list order. */
    fun profiles(repository: ProfileRepository): List<Profile> {
        var result = listOf<Profile>()
        repository.getProfiles(object : ProfileDataSource.LoadProfilesCallback {
            override fun onProfilesLoaded(profiles: List<Profile>) { result = profiles }
            override fun onDataNotAvailable() {}
        })
        return result
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Runs the main looper until [condition] holds, failing after [timeoutMs]; each round moves
     * the looper's clock on by [stepMs] for delayed posts.
     */
    fun waitFor(timeoutMs: Long = 10_000, stepMs: Long = 0, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in $timeoutMs ms")
            Thread.sleep(10)
        }
    }
}
