/*
 * Builds the SQLite schema for the profile, rule, store and record tables, checks the schema after
 * an upgrade against the expected one, and hands out one cached DAO per table group.
 * createOpenHelper plugs a RoomOpenHelper delegate into the configured open-helper factory.
 * RoomOpenHelper then calls createAllTables on a new file, validateMigration after migrations, and
 * onOpen each time the file opens. onOpen stores the database and starts the invalidation tracker,
 * whose table list must match the tables created here. The DAO getters share the instance monitor
 * and keep each DAO in a volatile field.
 */
package com.github.ixtavan.bifrostv.data.source.local;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public class AppDatabase_Impl extends AppDatabase {
  /**
   * Each DAO field is volatile so that the unlocked null check in its getter sees a fully built
   * instance published by another thread.
   */
  private volatile ProfileDao _profileDao;

  private volatile RuleDao _ruleDao;

  private volatile KeyValueDao _keyValueDao;

  private volatile RecordDao _recordDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 8 passed to the delegate is the schema version, which RoomOpenHelper compares with the
    // version stored in the file to choose between create, upgrade and downgrade. The first
    // trailing string must equal the hash that createAllTables writes into room_master_table, or
    // the identity check fails when an existing file is opened.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(8) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Every column is NOT NULL, and id is the only key. AUTOINCREMENT stops SQLite from
        // reusing the ids of deleted rows. The names, types and NOT NULL flags here must match the
        // TableInfo that validateMigration builds, because that check compares the live table
        // against it.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `profile` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `idx` INTEGER NOT NULL, `type` TEXT NOT NULL, `tx` INTEGER NOT NULL, `rx` INTEGER NOT NULL, `protocol` TEXT NOT NULL, `host` TEXT NOT NULL, `port` TEXT NOT NULL, `vmessUserId` TEXT NOT NULL, `vmessAlertId` INTEGER NOT NULL, `vmessSecurity` TEXT NOT NULL, `vmessLevel` INTEGER NOT NULL, `ssPassword` TEXT NOT NULL, `ssMethod` TEXT NOT NULL, `ssOta` INTEGER NOT NULL, `ssLevel` INTEGER NOT NULL, `socksUdp` INTEGER NOT NULL, `socksAuth` INTEGER NOT NULL, `socksUser` TEXT NOT NULL, `socksPassword` TEXT NOT NULL, `socksLevel` INTEGER NOT NULL, `inboundSniffingEnabled` INTEGER NOT NULL, `inboundSniffingHttp` INTEGER NOT NULL, `inboundSniffingTls` INTEGER NOT NULL, `inboundDomainOverrideHttp` INTEGER NOT NULL, `inboundDomainOverrideTls` INTEGER NOT NULL, `transportNetwork` TEXT NOT NULL, `transportSecurity` TEXT NOT NULL, `transportTlsServerName` TEXT NOT NULL, `transportTlsAllowInsecure` INTEGER NOT NULL, `transportTcpHeaderType` TEXT NOT NULL, `transportTcpHttpRequest` TEXT NOT NULL, `transportKcpMtu` INTEGER NOT NULL, `transportKcpTti` INTEGER NOT NULL, `transportKcpUpLinkCapacity` INTEGER NOT NULL, `transportKcpDownLinkCapacity` INTEGER NOT NULL, `transportKcpCongestion` INTEGER NOT NULL, `transportKcpReadBufferSize` INTEGER NOT NULL, `transportKcpWriteBufferSize` INTEGER NOT NULL, `transportKcpHeaderType` TEXT NOT NULL, `transportWsPath` TEXT NOT NULL, `transportWsHttpHeaders` TEXT NOT NULL, `transportHttp2Path` TEXT NOT NULL, `transportHttp2Host` TEXT NOT NULL, `transportQuicSecurity` TEXT NOT NULL, `transportQuicKey` TEXT NOT NULL, `transportQuicHeaderType` TEXT NOT NULL, `policyHandshake` INTEGER NOT NULL, `policyConnIdle` INTEGER NOT NULL, `policyUplinkOnly` INTEGER NOT NULL, `policyDownlinkOnly` INTEGER NOT NULL, `policyBufferSize` INTEGER NOT NULL, `mux` INTEGER NOT NULL, `muxConcurrency` INTEGER NOT NULL, `routeType` TEXT NOT NULL, `remoteDnsList` TEXT NOT NULL, `customDnsEnable` INTEGER NOT NULL, `customDnsList` TEXT NOT NULL, `customRouteEnable` INTEGER NOT NULL, `customRouteType` TEXT NOT NULL, `customUdpEnable` INTEGER NOT NULL, `customAppsEnable` INTEGER NOT NULL, `customAppsBypass` INTEGER NOT NULL, `customAppList` TEXT NOT NULL, `rawData` TEXT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `rule` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `idx` INTEGER NOT NULL, `name` TEXT NOT NULL, `type` TEXT NOT NULL, `outboundTag` TEXT NOT NULL, `network` TEXT NOT NULL, `port` TEXT NOT NULL, `matchList` TEXT NOT NULL)");
        // store has a TEXT primary key instead of an id, so each key appears at most once; the
        // INSERT OR REPLACE in KeyValueDao_Impl relies on this to overwrite an existing key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `store` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`key`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `record` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `time` INTEGER NOT NULL, `uid` INTEGER NOT NULL, `tag` TEXT NOT NULL, `network` TEXT NOT NULL, `protocol` TEXT NOT NULL, `address` TEXT NOT NULL, `addressFamily` INTEGER NOT NULL, `packages` TEXT NOT NULL)");
        // room_master_table holds the identity hash that RoomOpenHelper reads on later opens.
        // INSERT OR REPLACE keeps a single row when the tables are created again.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"00b7a4180f47234b5ae80f5dea2939b8\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the four entity tables and leaves room_master_table in place. On a
        // destructive migration RoomOpenHelper follows this with createAllTables, which rewrites
        // the hash row.
        _db.execSQL("DROP TABLE IF EXISTS `profile`");
        _db.execSQL("DROP TABLE IF EXISTS `rule`");
        _db.execSQL("DROP TABLE IF EXISTS `store`");
        _db.execSQL("DROP TABLE IF EXISTS `record`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks holds callbacks registered on the database builder and is null when none were
        // added. This runs only when the file is first created, after createAllTables.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database must be stored and the invalidation tracker set up before the user onOpen
        // callbacks run, so that any query they issue uses a ready database and notifies table
        // observers.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Each expected table is described as a column map plus empty foreign-key and index sets,
        // then compared with TableInfo.read of the live table. In TableInfo.Column the boolean is
        // the NOT NULL flag and the last argument is the column's position in the primary key: 1
        // for id and 0 for every other column. The map capacity of 66 is the profile column count.
        final HashMap<String, TableInfo.Column> _columnsProfile = new HashMap<String, TableInfo.Column>(66);
        _columnsProfile.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsProfile.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        _columnsProfile.put("idx", new TableInfo.Column("idx", "INTEGER", true, 0));
        _columnsProfile.put("type", new TableInfo.Column("type", "TEXT", true, 0));
        _columnsProfile.put("tx", new TableInfo.Column("tx", "INTEGER", true, 0));
        _columnsProfile.put("rx", new TableInfo.Column("rx", "INTEGER", true, 0));
        _columnsProfile.put("protocol", new TableInfo.Column("protocol", "TEXT", true, 0));
        _columnsProfile.put("host", new TableInfo.Column("host", "TEXT", true, 0));
        _columnsProfile.put("port", new TableInfo.Column("port", "TEXT", true, 0));
        _columnsProfile.put("vmessUserId", new TableInfo.Column("vmessUserId", "TEXT", true, 0));
        _columnsProfile.put("vmessAlertId", new TableInfo.Column("vmessAlertId", "INTEGER", true, 0));
        _columnsProfile.put("vmessSecurity", new TableInfo.Column("vmessSecurity", "TEXT", true, 0));
        _columnsProfile.put("vmessLevel", new TableInfo.Column("vmessLevel", "INTEGER", true, 0));
        _columnsProfile.put("ssPassword", new TableInfo.Column("ssPassword", "TEXT", true, 0));
        _columnsProfile.put("ssMethod", new TableInfo.Column("ssMethod", "TEXT", true, 0));
        _columnsProfile.put("ssOta", new TableInfo.Column("ssOta", "INTEGER", true, 0));
        _columnsProfile.put("ssLevel", new TableInfo.Column("ssLevel", "INTEGER", true, 0));
        _columnsProfile.put("socksUdp", new TableInfo.Column("socksUdp", "INTEGER", true, 0));
        _columnsProfile.put("socksAuth", new TableInfo.Column("socksAuth", "INTEGER", true, 0));
        _columnsProfile.put("socksUser", new TableInfo.Column("socksUser", "TEXT", true, 0));
        _columnsProfile.put("socksPassword", new TableInfo.Column("socksPassword", "TEXT", true, 0));
        _columnsProfile.put("socksLevel", new TableInfo.Column("socksLevel", "INTEGER", true, 0));
        _columnsProfile.put("inboundSniffingEnabled", new TableInfo.Column("inboundSniffingEnabled", "INTEGER", true, 0));
        _columnsProfile.put("inboundSniffingHttp", new TableInfo.Column("inboundSniffingHttp", "INTEGER", true, 0));
        _columnsProfile.put("inboundSniffingTls", new TableInfo.Column("inboundSniffingTls", "INTEGER", true, 0));
        _columnsProfile.put("inboundDomainOverrideHttp", new TableInfo.Column("inboundDomainOverrideHttp", "INTEGER", true, 0));
        _columnsProfile.put("inboundDomainOverrideTls", new TableInfo.Column("inboundDomainOverrideTls", "INTEGER", true, 0));
        _columnsProfile.put("transportNetwork", new TableInfo.Column("transportNetwork", "TEXT", true, 0));
        _columnsProfile.put("transportSecurity", new TableInfo.Column("transportSecurity", "TEXT", true, 0));
        _columnsProfile.put("transportTlsServerName", new TableInfo.Column("transportTlsServerName", "TEXT", true, 0));
        _columnsProfile.put("transportTlsAllowInsecure", new TableInfo.Column("transportTlsAllowInsecure", "INTEGER", true, 0));
        _columnsProfile.put("transportTcpHeaderType", new TableInfo.Column("transportTcpHeaderType", "TEXT", true, 0));
        _columnsProfile.put("transportTcpHttpRequest", new TableInfo.Column("transportTcpHttpRequest", "TEXT", true, 0));
        _columnsProfile.put("transportKcpMtu", new TableInfo.Column("transportKcpMtu", "INTEGER", true, 0));
        _columnsProfile.put("transportKcpTti", new TableInfo.Column("transportKcpTti", "INTEGER", true, 0));
        _columnsProfile.put("transportKcpUpLinkCapacity", new TableInfo.Column("transportKcpUpLinkCapacity", "INTEGER", true, 0));
        _columnsProfile.put("transportKcpDownLinkCapacity", new TableInfo.Column("transportKcpDownLinkCapacity", "INTEGER", true, 0));
        _columnsProfile.put("transportKcpCongestion", new TableInfo.Column("transportKcpCongestion", "INTEGER", true, 0));
        _columnsProfile.put("transportKcpReadBufferSize", new TableInfo.Column("transportKcpReadBufferSize", "INTEGER", true, 0));
        _columnsProfile.put("transportKcpWriteBufferSize", new TableInfo.Column("transportKcpWriteBufferSize", "INTEGER", true, 0));
        _columnsProfile.put("transportKcpHeaderType", new TableInfo.Column("transportKcpHeaderType", "TEXT", true, 0));
        _columnsProfile.put("transportWsPath", new TableInfo.Column("transportWsPath", "TEXT", true, 0));
        _columnsProfile.put("transportWsHttpHeaders", new TableInfo.Column("transportWsHttpHeaders", "TEXT", true, 0));
        _columnsProfile.put("transportHttp2Path", new TableInfo.Column("transportHttp2Path", "TEXT", true, 0));
        _columnsProfile.put("transportHttp2Host", new TableInfo.Column("transportHttp2Host", "TEXT", true, 0));
        _columnsProfile.put("transportQuicSecurity", new TableInfo.Column("transportQuicSecurity", "TEXT", true, 0));
        _columnsProfile.put("transportQuicKey", new TableInfo.Column("transportQuicKey", "TEXT", true, 0));
        _columnsProfile.put("transportQuicHeaderType", new TableInfo.Column("transportQuicHeaderType", "TEXT", true, 0));
        _columnsProfile.put("policyHandshake", new TableInfo.Column("policyHandshake", "INTEGER", true, 0));
        _columnsProfile.put("policyConnIdle", new TableInfo.Column("policyConnIdle", "INTEGER", true, 0));
        _columnsProfile.put("policyUplinkOnly", new TableInfo.Column("policyUplinkOnly", "INTEGER", true, 0));
        _columnsProfile.put("policyDownlinkOnly", new TableInfo.Column("policyDownlinkOnly", "INTEGER", true, 0));
        _columnsProfile.put("policyBufferSize", new TableInfo.Column("policyBufferSize", "INTEGER", true, 0));
        _columnsProfile.put("mux", new TableInfo.Column("mux", "INTEGER", true, 0));
        _columnsProfile.put("muxConcurrency", new TableInfo.Column("muxConcurrency", "INTEGER", true, 0));
        _columnsProfile.put("routeType", new TableInfo.Column("routeType", "TEXT", true, 0));
        _columnsProfile.put("remoteDnsList", new TableInfo.Column("remoteDnsList", "TEXT", true, 0));
        _columnsProfile.put("customDnsEnable", new TableInfo.Column("customDnsEnable", "INTEGER", true, 0));
        _columnsProfile.put("customDnsList", new TableInfo.Column("customDnsList", "TEXT", true, 0));
        _columnsProfile.put("customRouteEnable", new TableInfo.Column("customRouteEnable", "INTEGER", true, 0));
        _columnsProfile.put("customRouteType", new TableInfo.Column("customRouteType", "TEXT", true, 0));
        _columnsProfile.put("customUdpEnable", new TableInfo.Column("customUdpEnable", "INTEGER", true, 0));
        _columnsProfile.put("customAppsEnable", new TableInfo.Column("customAppsEnable", "INTEGER", true, 0));
        _columnsProfile.put("customAppsBypass", new TableInfo.Column("customAppsBypass", "INTEGER", true, 0));
        _columnsProfile.put("customAppList", new TableInfo.Column("customAppList", "TEXT", true, 0));
        _columnsProfile.put("rawData", new TableInfo.Column("rawData", "TEXT", true, 0));
        // No foreign keys or indices are expected, so an index added to the live table would make
        // the comparison fail.
        final HashSet<TableInfo.ForeignKey> _foreignKeysProfile = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesProfile = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoProfile = new TableInfo("profile", _columnsProfile, _foreignKeysProfile, _indicesProfile);
        final TableInfo _existingProfile = TableInfo.read(_db, "profile");
        // A difference in any column's name, type, NOT NULL flag or key position, or an extra or
        // missing column, makes the two objects unequal. The message prints both descriptions so
        // the mismatch can be read off directly.
        if (! _infoProfile.equals(_existingProfile)) {
          throw new IllegalStateException("Migration didn't properly handle profile(com.github.ixtavan.bifrostv.data.Profile).\n"
                  + " Expected:\n" + _infoProfile + "\n"
                  + " Found:\n" + _existingProfile);
        }
        // rule gets the same check: 8 columns, with id as the only key column.
        final HashMap<String, TableInfo.Column> _columnsRule = new HashMap<String, TableInfo.Column>(8);
        _columnsRule.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsRule.put("idx", new TableInfo.Column("idx", "INTEGER", true, 0));
        _columnsRule.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        _columnsRule.put("type", new TableInfo.Column("type", "TEXT", true, 0));
        _columnsRule.put("outboundTag", new TableInfo.Column("outboundTag", "TEXT", true, 0));
        _columnsRule.put("network", new TableInfo.Column("network", "TEXT", true, 0));
        _columnsRule.put("port", new TableInfo.Column("port", "TEXT", true, 0));
        _columnsRule.put("matchList", new TableInfo.Column("matchList", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRule = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRule = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRule = new TableInfo("rule", _columnsRule, _foreignKeysRule, _indicesRule);
        final TableInfo _existingRule = TableInfo.read(_db, "rule");
        if (! _infoRule.equals(_existingRule)) {
          throw new IllegalStateException("Migration didn't properly handle rule(com.github.ixtavan.bifrostv.data.Rule).\n"
                  + " Expected:\n" + _infoRule + "\n"
                  + " Found:\n" + _existingRule);
        }
        final HashMap<String, TableInfo.Column> _columnsStore = new HashMap<String, TableInfo.Column>(2);
        // key has primary-key position 1, matching PRIMARY KEY(`key`) in createAllTables, and
        // value has 0.
        _columnsStore.put("key", new TableInfo.Column("key", "TEXT", true, 1));
        _columnsStore.put("value", new TableInfo.Column("value", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStore = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStore = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStore = new TableInfo("store", _columnsStore, _foreignKeysStore, _indicesStore);
        final TableInfo _existingStore = TableInfo.read(_db, "store");
        if (! _infoStore.equals(_existingStore)) {
          throw new IllegalStateException("Migration didn't properly handle store(com.github.ixtavan.bifrostv.data.KeyValuePair).\n"
                  + " Expected:\n" + _infoStore + "\n"
                  + " Found:\n" + _existingStore);
        }
        // record is the last table checked; if all four match, validation returns without touching
        // the database.
        final HashMap<String, TableInfo.Column> _columnsRecord = new HashMap<String, TableInfo.Column>(9);
        _columnsRecord.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsRecord.put("time", new TableInfo.Column("time", "INTEGER", true, 0));
        _columnsRecord.put("uid", new TableInfo.Column("uid", "INTEGER", true, 0));
        _columnsRecord.put("tag", new TableInfo.Column("tag", "TEXT", true, 0));
        _columnsRecord.put("network", new TableInfo.Column("network", "TEXT", true, 0));
        _columnsRecord.put("protocol", new TableInfo.Column("protocol", "TEXT", true, 0));
        _columnsRecord.put("address", new TableInfo.Column("address", "TEXT", true, 0));
        _columnsRecord.put("addressFamily", new TableInfo.Column("addressFamily", "INTEGER", true, 0));
        _columnsRecord.put("packages", new TableInfo.Column("packages", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRecord = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRecord = new TableInfo("record", _columnsRecord, _foreignKeysRecord, _indicesRecord);
        final TableInfo _existingRecord = TableInfo.read(_db, "record");
        if (! _infoRecord.equals(_existingRecord)) {
          throw new IllegalStateException("Migration didn't properly handle record(com.github.ixtavan.bifrostv.data.TrafficRecord).\n"
                  + " Expected:\n" + _infoRecord + "\n"
                  + " Found:\n" + _existingRecord);
        }
      }
    }, "00b7a4180f47234b5ae80f5dea2939b8", "4b83dc9eb9370298639d6ba237743160");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory from the configuration builds the actual helper. The file is opened on the first
    // getWritableDatabase or getReadableDatabase call, which drives the callback above.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Observers can only watch the tables listed here, so a table added to createAllTables but
    // left out of this list would not report its changes.
    return new InvalidationTracker(this, "profile","rule","store","record");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, because the deletes and the VACUUM below can block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All four deletes share one transaction, so either every table is emptied or, on an
      // exception, none of them are.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `profile`");
      _db.execSQL("DELETE FROM `rule`");
      _db.execSQL("DELETE FROM `store`");
      _db.execSQL("DELETE FROM `record`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // endTransaction must run before this because SQLite cannot VACUUM inside a transaction. The
      // FULL checkpoint copies write-ahead log pages into the main file, so the emptied tables are
      // reflected there before VACUUM rebuilds it. The inTransaction check skips VACUUM while an
      // outer transaction is still open on this connection.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * The fast path reads the volatile field without locking, so only the first callers enter the
   * synchronized block. There, the second null check keeps two threads that both saw null from
   * building two DAOs. The other three getters follow the same pattern on the same monitor.
   */
  @Override
  public ProfileDao profileDao() {
    if (_profileDao != null) {
      return _profileDao;
    } else {
      synchronized(this) {
        if(_profileDao == null) {
          _profileDao = new ProfileDao_Impl(this);
        }
        return _profileDao;
      }
    }
  }

  @Override
  public RuleDao ruleDao() {
    if (_ruleDao != null) {
      return _ruleDao;
    } else {
      synchronized(this) {
        if(_ruleDao == null) {
          _ruleDao = new RuleDao_Impl(this);
        }
        return _ruleDao;
      }
    }
  }

  /**
   * kvDao serves the store table and is built once, in the same way as the other DAOs.
   */
  @Override
  public KeyValueDao kvDao() {
    if (_keyValueDao != null) {
      return _keyValueDao;
    } else {
      synchronized(this) {
        if(_keyValueDao == null) {
          _keyValueDao = new KeyValueDao_Impl(this);
        }
        return _keyValueDao;
      }
    }
  }

  /**
   * recordDao serves the record table and is cached the same way.
   */
  @Override
  public RecordDao recordDao() {
    if (_recordDao != null) {
      return _recordDao;
    } else {
      synchronized(this) {
        if(_recordDao == null) {
          _recordDao = new RecordDao_Impl(this);
        }
        return _recordDao;
      }
    }
  }
}
