package com.github.ixtavan.bifrostv.data

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

/**
 * One row of the "store" table, e.g. the default profile id or a routing setting.
 */
@Entity(tableName = "store")
data class KeyValuePair(
    @PrimaryKey var key: String,
    var value: String
)
