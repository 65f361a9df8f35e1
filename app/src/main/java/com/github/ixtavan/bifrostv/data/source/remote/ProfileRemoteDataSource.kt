/*
 * Sends profile parsing and host resolution to task objects on the shared network executor,
 * handing each task this data source and the caller's callback.
 */
package com.github.ixtavan.bifrostv.data.source.remote

import com.github.ixtavan.bifrostv.data.Profile
import com.github.ixtavan.bifrostv.data.source.ProfileDataSource
import com.github.ixtavan.bifrostv.data.source.local.KeyValueDao
import com.github.ixtavan.bifrostv.data.source.local.RuleDao
import com.github.ixtavan.bifrostv.util.AppExecutors

/**
 * Runs the tasks that may touch the network (host lookups) on the network executor; each task
 * answers on the main thread.
 */
class ProfileRemoteDataSource(
        val appExecutor: AppExecutors,
        val ruleDao: RuleDao,
        val keyValueDao: KeyValueDao
) {

    fun getParsedProfile(profile: Profile, hosts: Map<String, String>?,
                         callback: ProfileDataSource.GetParsedProfileCallback) {
        // The profile type picks the task: raw profiles go to RawProfileTask, and every other
        // type, including an unknown one, goes to FormattedProfileTask; the two constructors take
        // hosts and profile in different orders.
        appExecutor.networkIO.execute(
                if (profile.type == Profile.PROFILE_TYPE_RAW) RawProfileTask(this, profile, hosts, callback)
                else FormattedProfileTask(this, hosts, profile, callback))
    }

    fun resolveProfileHosts(profile: Profile, callback: ProfileDataSource.ResolveProfileHostsCallback) {
        appExecutor.networkIO.execute(ResolveProfileHostsTask(this, profile, callback))
    }
}
