/*
 * Reads and writes string pairs in the store table, keyed by its primary-key column.
 */
package com.github.ixtavan.bifrostv.data.source.local

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import android.arch.persistence.room.Transaction

import com.github.ixtavan.bifrostv.data.KeyValuePair

@Dao
interface KeyValueDao {

    /**
     * Returns null when no row has this key; put overwrites any row that has the same key.
     */
    @Query("SELECT * FROM store WHERE `key`=:key")
    @Transaction
    fun get(key: String): KeyValuePair?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun put(pair: KeyValuePair)
}
