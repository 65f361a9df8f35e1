/*
 * Stores traffic records and reads them back newest first, ordered by time.
 */
package com.github.ixtavan.bifrostv.data.source.local

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query
import android.arch.persistence.room.Transaction

import com.github.ixtavan.bifrostv.data.TrafficRecord

@Dao
interface RecordDao {
    /**
     * limit caps the number of rows returned; in SQLite a negative limit means no cap.
     */
    @Query("SELECT * FROM record ORDER BY time DESC LIMIT :limit")
    @Transaction
    fun getRecords(limit: Int): MutableList<TrafficRecord>

    /**
     * Removes every record, but ids keep counting up because the table uses AUTOINCREMENT.
     */
    @Query ("DELETE FROM record")
    @Transaction
    fun deleteAll()

    /**
     * REPLACE overwrites any record that has the same id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertRecord(record: TrafficRecord)
}
