/*
 * Each provider call builds a fresh repository wired to DAOs from the database that
 * AppDatabase.getInstance returns. Nothing here keeps the repositories, so two calls give two
 * separate objects over the same database.
 */
package com.github.ixtavan.bifrostv

import android.content.Context
import com.github.ixtavan.bifrostv.data.source.ProfileRepository
import com.github.ixtavan.bifrostv.data.source.RecordRepository
import com.github.ixtavan.bifrostv.data.source.RuleRepository
import com.github.ixtavan.bifrostv.data.source.local.AppDatabase
import com.github.ixtavan.bifrostv.data.source.remote.ProfileRemoteDataSource
import com.github.ixtavan.bifrostv.util.AppExecutors

/**
 * Builds the repositories over the one database instance.
 */
object Injection {

    fun provideProfileRepository(context: Context): ProfileRepository {
        val db = AppDatabase.getInstance(context)
        // The remote data source gets its own new AppExecutors, along with the rule DAO and a
        // store DAO of the same database.
        return ProfileRepository(db.profileDao(), db.kvDao(),
                ProfileRemoteDataSource(AppExecutors(), db.ruleDao(), db.kvDao()))
    }

    fun provideRuleRepository(context: Context): RuleRepository {
        val db = AppDatabase.getInstance(context)
        return RuleRepository(db.ruleDao(), db.kvDao())
    }

    fun provideRecordRepository(context: Context): RecordRepository {
        return RecordRepository(AppDatabase.getInstance(context).recordDao())
    }
}
