/*
 * Gives Room access to profile rows by id, and writes the tx and rx traffic counters in place
 * without loading the row.
 */
package com.github.ixtavan.bifrostv.data.source.local

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import android.arch.persistence.room.Transaction
import android.arch.persistence.room.Update

import com.github.ixtavan.bifrostv.data.Profile

@Dao
interface ProfileDao {

    /**
     * The query has no ORDER BY, so rows come back in SQLite's order, not by idx.
     */
    @Query("SELECT * FROM profile")
    @Transaction
    fun getProfiles(): MutableList<Profile>

    /**
     * Returns null when no profile has this id.
     */
    @Query("SELECT * FROM profile WHERE id = :profileId")
    @Transaction
    fun getProfileById(profileId: Int): Profile?

    @Query("UPDATE profile SET tx = :tx, rx = :rx where id = :profileId")
    @Transaction
    fun updateProfileTraffic(profileId: Int, tx: Long, rx: Long)

    /**
     * Returns the number of rows removed, which is 0 for an unknown id.
     */
    @Query("DELETE FROM profile WHERE id = :profileId")
    @Transaction
    fun deleteProfileById(profileId: Int): Int

    /**
     * REPLACE overwrites any row that has the same primary key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertProfile(profile: Profile)

    /**
     * Each profile is matched by primary key, and profiles with no stored row are skipped.
     */
    @Update
    fun updateProfiles(profiles: MutableList<Profile>)
}
