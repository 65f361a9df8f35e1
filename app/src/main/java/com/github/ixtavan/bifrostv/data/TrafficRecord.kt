package com.github.ixtavan.bifrostv.data

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable

/**
 * One connection reported by the core, stored as the "record" table. packages holds the package
 * names of the connection's uid, joined by [packageArrayToString].
 */
@Entity(tableName = "record")
data class TrafficRecord(
    @PrimaryKey(autoGenerate = true) var id: Int = 0,
    var time: Long,
    var uid: Int,
    var tag: String,
    var network: String,
    var protocol: String,
    var address: String,
    var addressFamily: Int,
    var packages: String
) {

    private val packageList: List<String>
        get() = packages.split(SEPARATOR).filter { it.isNotBlank() }

    /** The icon of the first package that is installed, or the system's default app icon. */
    fun getIcon(context: Context): Drawable {
        val pm = context.packageManager
        for (pkg in packageList) {
            try {
                return pm.getApplicationIcon(pkg)
            } catch (e: PackageManager.NameNotFoundException) {
            }
        }
        return pm.defaultActivityIcon
    }

    /** The labels of the packages, the package name standing in for one that is not installed. */
    fun getNames(context: Context): String {
        val pm = context.packageManager
        return packageList.joinToString(", ") { pkg ->
            try {
                pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
            } catch (e: PackageManager.NameNotFoundException) {
                pkg
            }
        }
    }

    companion object {
        private const val SEPARATOR = ","

        fun packageArrayToString(packages: Array<String>): String = packages.joinToString(SEPARATOR)
    }
}
