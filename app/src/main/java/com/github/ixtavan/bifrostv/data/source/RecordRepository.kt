/*
 * Passes record reads and writes straight to RecordDao. Saving a record with id 0 adds a new row,
 * while a stored id replaces that row.
 */
package com.github.ixtavan.bifrostv.data.source

import com.github.ixtavan.bifrostv.data.TrafficRecord
import com.github.ixtavan.bifrostv.data.source.local.RecordDao

/**
 * The connection records.
 */
class RecordRepository(private val recordDao: RecordDao) {

    fun saveRecord(record: TrafficRecord) = recordDao.insertRecord(record)

    /** The newest [limit] records, newest first. */
    fun getRecords(limit: Int): List<TrafficRecord> = recordDao.getRecords(limit)

    fun deleteAll() = recordDao.deleteAll()
}
