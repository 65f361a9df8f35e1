/*
 * Defines the Room database that holds profiles, rules, the key-value store and traffic records,
 * and hands out one shared instance of it. getInstance builds the database on its first call while
 * holding a lock. It registers a chain of migrations, so a file at any schema version from 1 to 7
 * is upgraded step by step to version 8. Each migration changes the SQLite schema by hand, so its
 * SQL must produce the columns the entity classes declare, or Room's schema check fails when the
 * database opens.
 */
package com.github.ixtavan.bifrostv.data.source.local

import android.arch.persistence.db.SupportSQLiteDatabase
import android.arch.persistence.room.Database
import android.arch.persistence.room.Room
import android.arch.persistence.room.RoomDatabase
import android.arch.persistence.room.migration.Migration
import android.content.Context

import com.github.ixtavan.bifrostv.App
import com.github.ixtavan.bifrostv.data.KeyValuePair
import com.github.ixtavan.bifrostv.data.Profile
import com.github.ixtavan.bifrostv.data.Rule
import com.github.ixtavan.bifrostv.data.TrafficRecord

/**
 * Raising version needs a matching Migration added to the builder in getInstance, or Room cannot
 * open a file written at the older version.
 */
@Database(entities = [Profile::class, Rule::class, KeyValuePair::class, TrafficRecord::class], version = 8)
abstract class AppDatabase : RoomDatabase() {

    /**
     * Room generates these DAO implementations, and callers reach them through the instance
     * returned by getInstance.
     */
    abstract fun profileDao(): ProfileDao

    abstract fun ruleDao(): RuleDao

    abstract fun kvDao(): KeyValueDao

    abstract fun recordDao(): RecordDao

    companion object {
        /**
         * Holds the single database; getInstance creates it lazily and reads and writes it only
         * while holding lock.
         */
        private var instance: AppDatabase? = null
        private val lock: Any = Any()

        /**
         * A NOT NULL column added to existing rows needs a DEFAULT, so every old profile row gets
         * idx 2147483647.
         */
        private val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE profile ADD COLUMN idx INTEGER NOT NULL DEFAULT 2147483647")
            }
        }

        /**
         * Creates the rule table empty; its columns must match the Rule entity exactly.
         */
        private val MIGRATION_2_3: Migration = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `rule` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `idx` INTEGER NOT NULL, `name` TEXT NOT NULL, `type` TEXT NOT NULL, `outboundTag` TEXT NOT NULL, `network` TEXT NOT NULL, `port` TEXT NOT NULL, `matchList` TEXT NOT NULL)")
            }
        }

        /**
         * Adds HTTP/2 transport columns with empty defaults, then creates the store table and
         * seeds one row. getInt falls back to 0 when the preference is missing, so that row then
         * holds the text '0'. The value is an Int, so concatenating it into the SQL yields a plain
         * number.
         */
        private val MIGRATION_3_4: Migration = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE `profile` ADD COLUMN `transportHttp2Path` TEXT NOT NULL DEFAULT ''")
                database.execSQL("ALTER TABLE `profile` ADD COLUMN `transportHttp2Host` TEXT NOT NULL DEFAULT ''")
                database.execSQL("CREATE TABLE IF NOT EXISTS `store` (`key` TEXT PRIMARY KEY NOT NULL, `value` TEXT NOT NULL)")
                // Move the default profile id from the shared preferences into the new store table
                database.execSQL("INSERT INTO `store` (`key`, `value`) VALUES('default_profile_id', '" + App.settings.getInt("default_profile_id", 0) + "') ")
            }
        }

        /**
         * Existing profiles get the defaults written here, for example policyBufferSize 10240.
         */
        private val MIGRATION_4_5: Migration = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE `profile` ADD COLUMN `policyHandshake` INTEGER NOT NULL DEFAULT 4")
                database.execSQL("ALTER TABLE `profile` ADD COLUMN `policyConnIdle` INTEGER NOT NULL DEFAULT 300")
                database.execSQL("ALTER TABLE `profile` ADD COLUMN `policyUplinkOnly` INTEGER NOT NULL DEFAULT 2")
                database.execSQL("ALTER TABLE `profile` ADD COLUMN `policyDownlinkOnly` INTEGER NOT NULL DEFAULT 5")
                database.execSQL("ALTER TABLE `profile` ADD COLUMN `policyBufferSize` INTEGER NOT NULL DEFAULT 10240")
            }
        }

        /**
         * The sniffing flags are INTEGER columns with default 1, so every existing profile starts
         * with all three flags set.
         */
        private val MIGRATION_5_6: Migration = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE `profile` ADD COLUMN `inboundSniffingEnabled` INTEGER NOT NULL DEFAULT 1")
                database.execSQL("ALTER TABLE `profile` ADD COLUMN `inboundSniffingHttp` INTEGER NOT NULL DEFAULT 1")
                database.execSQL("ALTER TABLE `profile` ADD COLUMN `inboundSniffingTls` INTEGER NOT NULL DEFAULT 1")
            }
        }

        /**
         * Creates the record table that RecordDao reads and writes.
         */
        private val MIGRATION_6_7: Migration = object : Migration(6, 7) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `record` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `time` INTEGER NOT NULL, `uid` INTEGER NOT NULL, `tag` TEXT NOT NULL, `network` TEXT NOT NULL, `protocol` TEXT NOT NULL, `address` TEXT NOT NULL, `addressFamily` INTEGER NOT NULL, `packages` TEXT NOT NULL)")
                // A profile that came through the 4 to 5 step with 10240 is above 16, so it is set
                // to 2; values of 16 or less are kept.
                database.execSQL("UPDATE `profile` SET policyBufferSize=2 WHERE policyBufferSize>16;")
            }
        }

        /**
         * Security and header type default to 'none' and the key defaults to an empty string for
         * existing profiles.
         */
        private val MIGRATION_7_8: Migration = object : Migration(7, 8) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE `profile` ADD COLUMN `transportQuicSecurity` TEXT NOT NULL DEFAULT 'none'")
                database.execSQL("ALTER TABLE `profile` ADD COLUMN `transportQuicKey` TEXT NOT NULL DEFAULT ''")
                database.execSQL("ALTER TABLE `profile` ADD COLUMN `transportQuicHeaderType` TEXT NOT NULL DEFAULT 'none'")
            }
        }

        /**
         * Builds the database on the first call only, so later calls ignore their context. It uses
         * the application context, so the singleton does not keep a reference to the caller's
         * Activity or Service. allowMainThreadQueries lets DAO calls run on the UI thread without
         * Room throwing.
         */
        fun getInstance(context: Context) : AppDatabase {
            synchronized (lock) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.applicationContext,
                            AppDatabase::class.java, "data.db")
                            .allowMainThreadQueries()
                            .addMigrations(MIGRATION_1_2)
                            .addMigrations(MIGRATION_2_3)
                            .addMigrations(MIGRATION_3_4)
                            .addMigrations(MIGRATION_4_5)
                            .addMigrations(MIGRATION_5_6)
                            .addMigrations(MIGRATION_6_7)
                            .addMigrations(MIGRATION_7_8)
                            .build()
                }
                // instance is non-null here because it was assigned above while holding the same
                // lock.
                return instance!!
            }
        }
    }
}
