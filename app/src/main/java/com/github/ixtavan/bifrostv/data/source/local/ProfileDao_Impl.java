/*
 * Stores, updates, deletes and loads Profile rows in the profile table through Room, with one
 * column per Profile property, 66 in all. The constructor builds four reusable statement holders
 * on the same RoomDatabase: an insert-or-replace adapter, a full-row update adapter matched by id,
 * and two shared one-purpose statements for the traffic counters and for deletion. Each public
 * method opens a transaction and marks it successful only after its work finishes. It ends the
 * transaction in a finally block, so an exception rolls the change back. The two readers find each
 * column index by name once per query, turn the stored 1/0 flags back into booleans, and rebuild
 * each Profile by passing all 66 values to its constructor in column order.
 */
package com.github.ixtavan.bifrostv.data.source.local;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.github.ixtavan.bifrostv.data.Profile;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements ProfileDao on top of one RoomDatabase; all five fields are final and built in the
 * constructor, and the adapter fields are declared with raw types, which is why unchecked warnings
 * are suppressed for the class.
 */
@SuppressWarnings("unchecked")
public class ProfileDao_Impl implements ProfileDao {
  /**
   * Owns the connection; every transaction, query and compiled statement in this class goes
   * through this one instance.
   */
  private final RoomDatabase __db;

  /**
   * Writes a whole Profile with the 66-placeholder INSERT OR REPLACE statement; insertProfile
   * reuses it on every call instead of building new SQL each time.
   */
  private final EntityInsertionAdapter __insertionAdapterOfProfile;

  /**
   * Runs the full-row UPDATE for each Profile passed to updateProfiles, finding the row by the
   * profile's id.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfProfile;

  /**
   * Holds the three-argument traffic UPDATE; each use must acquire it, bind its arguments and
   * release it, so the compiled statement can be handed to the next caller.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateProfileTraffic;

  /**
   * Holds the one-argument DELETE; it follows the same acquire, bind, execute and release cycle as
   * the traffic statement.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteProfileById;

  /**
   * Only creates the statement holders and runs no SQL; each holder takes its SQL from createQuery
   * when it compiles its statement.
   */
  public ProfileDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Maps a Profile onto the insert statement: createQuery gives the SQL text and bind fills its
    // placeholders from the getters in column order.
    this.__insertionAdapterOfProfile = new EntityInsertionAdapter<Profile>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE means a row whose id already exists is deleted and written again from
        // this Profile, instead of the insert failing with a conflict. The first value goes
        // through nullif(?, 0), so id 0 is stored as NULL. If id is an integer primary key, SQLite
        // then picks the next free key. For example, a new profile with id 0 gets a fresh row,
        // while a profile with id 7 overwrites row 7. The column list, the 66 placeholders and the
        // bind positions must stay in step.
        return "INSERT OR REPLACE INTO `profile`(`id`,`name`,`idx`,`type`,`tx`,`rx`,`protocol`,`host`,`port`,`vmessUserId`,`vmessAlertId`,`vmessSecurity`,`vmessLevel`,`ssPassword`,`ssMethod`,`ssOta`,`ssLevel`,`socksUdp`,`socksAuth`,`socksUser`,`socksPassword`,`socksLevel`,`inboundSniffingEnabled`,`inboundSniffingHttp`,`inboundSniffingTls`,`inboundDomainOverrideHttp`,`inboundDomainOverrideTls`,`transportNetwork`,`transportSecurity`,`transportTlsServerName`,`transportTlsAllowInsecure`,`transportTcpHeaderType`,`transportTcpHttpRequest`,`transportKcpMtu`,`transportKcpTti`,`transportKcpUpLinkCapacity`,`transportKcpDownLinkCapacity`,`transportKcpCongestion`,`transportKcpReadBufferSize`,`transportKcpWriteBufferSize`,`transportKcpHeaderType`,`transportWsPath`,`transportWsHttpHeaders`,`transportHttp2Path`,`transportHttp2Host`,`transportQuicSecurity`,`transportQuicKey`,`transportQuicHeaderType`,`policyHandshake`,`policyConnIdle`,`policyUplinkOnly`,`policyDownlinkOnly`,`policyBufferSize`,`mux`,`muxConcurrency`,`routeType`,`remoteDnsList`,`customDnsEnable`,`customDnsList`,`customRouteEnable`,`customRouteType`,`customUdpEnable`,`customAppsEnable`,`customAppsBypass`,`customAppList`,`rawData`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Profile value) {
        // Position 1 is id, bound as a plain number; the nullif in the SQL, not this line, turns 0
        // into NULL.
        stmt.bindLong(1, value.getId());
        // bindString rejects a null value, so each nullable text column is checked first and
        // stored as SQL NULL when its getter returns null.
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        // idx is bound as a number with no null branch, so it always gets a value, 0 included.
        stmt.bindLong(3, value.getIdx());
        if (value.getType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getType());
        }
        // tx and rx go through bindLong with their full long values, so traffic totals above the
        // int range are stored without loss.
        stmt.bindLong(5, value.getTx());
        stmt.bindLong(6, value.getRx());
        if (value.getProtocol() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getProtocol());
        }
        if (value.getHost() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getHost());
        }
        // port is text on Profile, so it is stored as a string (for example "443") and may be
        // NULL, unlike the numeric columns.
        if (value.getPort() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getPort());
        }
        if (value.getVmessUserId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getVmessUserId());
        }
        // vmessAlertId at position 11 and vmessLevel at position 13 come from numeric getters and
        // are bound with no null branch.
        stmt.bindLong(11, value.getVmessAlertId());
        if (value.getVmessSecurity() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getVmessSecurity());
        }
        stmt.bindLong(13, value.getVmessLevel());
        if (value.getSsPassword() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getSsPassword());
        }
        if (value.getSsMethod() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getSsMethod());
        }
        // SQLite has no boolean type, so each flag is written as 1 for true and 0 for false; both
        // readers below treat any nonzero value as true, so the values survive a round trip.
        final int _tmp;
        _tmp = value.getSsOta() ? 1 : 0;
        stmt.bindLong(16, _tmp);
        // ssLevel sits between two flags; it is a plain number, not a 1/0 value.
        stmt.bindLong(17, value.getSsLevel());
        final int _tmp_1;
        // socksUdp and socksAuth at positions 18 and 19 use the same 1/0 rule as ssOta.
        _tmp_1 = value.getSocksUdp() ? 1 : 0;
        stmt.bindLong(18, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.getSocksAuth() ? 1 : 0;
        stmt.bindLong(19, _tmp_2);
        // The socks user and password at positions 20 and 21 are nullable text and are stored as
        // NULL when absent.
        if (value.getSocksUser() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getSocksUser());
        }
        if (value.getSocksPassword() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.getSocksPassword());
        }
        // socksLevel, like the other level values, is bound as a number with no null check.
        stmt.bindLong(22, value.getSocksLevel());
        final int _tmp_3;
        // Positions 23 to 27 are five flags in a row, each stored as 1 or 0.
        _tmp_3 = value.getInboundSniffingEnabled() ? 1 : 0;
        stmt.bindLong(23, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.getInboundSniffingHttp() ? 1 : 0;
        stmt.bindLong(24, _tmp_4);
        final int _tmp_5;
        _tmp_5 = value.getInboundSniffingTls() ? 1 : 0;
        stmt.bindLong(25, _tmp_5);
        final int _tmp_6;
        _tmp_6 = value.getInboundDomainOverrideHttp() ? 1 : 0;
        stmt.bindLong(26, _tmp_6);
        final int _tmp_7;
        _tmp_7 = value.getInboundDomainOverrideTls() ? 1 : 0;
        stmt.bindLong(27, _tmp_7);
        // The transport text settings start here; each one is stored as NULL when its getter
        // returns null.
        if (value.getTransportNetwork() == null) {
          stmt.bindNull(28);
        } else {
          stmt.bindString(28, value.getTransportNetwork());
        }
        if (value.getTransportSecurity() == null) {
          stmt.bindNull(29);
        } else {
          stmt.bindString(29, value.getTransportSecurity());
        }
        if (value.getTransportTlsServerName() == null) {
          stmt.bindNull(30);
        } else {
          stmt.bindString(30, value.getTransportTlsServerName());
        }
        // transportTlsAllowInsecure is stored as 1 or 0 like the other flags.
        final int _tmp_8;
        _tmp_8 = value.getTransportTlsAllowInsecure() ? 1 : 0;
        stmt.bindLong(31, _tmp_8);
        if (value.getTransportTcpHeaderType() == null) {
          stmt.bindNull(32);
        } else {
          stmt.bindString(32, value.getTransportTcpHeaderType());
        }
        if (value.getTransportTcpHttpRequest() == null) {
          stmt.bindNull(33);
        } else {
          stmt.bindString(33, value.getTransportTcpHttpRequest());
        }
        // The KCP sizes and capacities at positions 34 to 37 and 39 to 40 are plain numbers;
        // position 38, between them, is the congestion flag.
        stmt.bindLong(34, value.getTransportKcpMtu());
        stmt.bindLong(35, value.getTransportKcpTti());
        stmt.bindLong(36, value.getTransportKcpUpLinkCapacity());
        stmt.bindLong(37, value.getTransportKcpDownLinkCapacity());
        final int _tmp_9;
        _tmp_9 = value.getTransportKcpCongestion() ? 1 : 0;
        stmt.bindLong(38, _tmp_9);
        stmt.bindLong(39, value.getTransportKcpReadBufferSize());
        stmt.bindLong(40, value.getTransportKcpWriteBufferSize());
        // Positions 41 to 48 are all nullable text: the KCP header type, the websocket, HTTP/2 and
        // QUIC settings.
        if (value.getTransportKcpHeaderType() == null) {
          stmt.bindNull(41);
        } else {
          stmt.bindString(41, value.getTransportKcpHeaderType());
        }
        if (value.getTransportWsPath() == null) {
          stmt.bindNull(42);
        } else {
          stmt.bindString(42, value.getTransportWsPath());
        }
        if (value.getTransportWsHttpHeaders() == null) {
          stmt.bindNull(43);
        } else {
          stmt.bindString(43, value.getTransportWsHttpHeaders());
        }
        if (value.getTransportHttp2Path() == null) {
          stmt.bindNull(44);
        } else {
          stmt.bindString(44, value.getTransportHttp2Path());
        }
        if (value.getTransportHttp2Host() == null) {
          stmt.bindNull(45);
        } else {
          stmt.bindString(45, value.getTransportHttp2Host());
        }
        if (value.getTransportQuicSecurity() == null) {
          stmt.bindNull(46);
        } else {
          stmt.bindString(46, value.getTransportQuicSecurity());
        }
        if (value.getTransportQuicKey() == null) {
          stmt.bindNull(47);
        } else {
          stmt.bindString(47, value.getTransportQuicKey());
        }
        if (value.getTransportQuicHeaderType() == null) {
          stmt.bindNull(48);
        } else {
          stmt.bindString(48, value.getTransportQuicHeaderType());
        }
        // The five policy values at positions 49 to 53 are plain numbers with no null branch.
        stmt.bindLong(49, value.getPolicyHandshake());
        stmt.bindLong(50, value.getPolicyConnIdle());
        stmt.bindLong(51, value.getPolicyUplinkOnly());
        stmt.bindLong(52, value.getPolicyDownlinkOnly());
        stmt.bindLong(53, value.getPolicyBufferSize());
        final int _tmp_10;
        // mux is a flag at position 54, and muxConcurrency right after it is a number.
        _tmp_10 = value.getMux() ? 1 : 0;
        stmt.bindLong(54, _tmp_10);
        stmt.bindLong(55, value.getMuxConcurrency());
        // routeType and remoteDnsList are nullable text at positions 56 and 57.
        if (value.getRouteType() == null) {
          stmt.bindNull(56);
        } else {
          stmt.bindString(56, value.getRouteType());
        }
        if (value.getRemoteDnsList() == null) {
          stmt.bindNull(57);
        } else {
          stmt.bindString(57, value.getRemoteDnsList());
        }
        final int _tmp_11;
        // From here to position 64, flags and nullable text alternate: customDnsEnable,
        // customDnsList, customRouteEnable, customRouteType, then three flags in a row.
        _tmp_11 = value.getCustomDnsEnable() ? 1 : 0;
        stmt.bindLong(58, _tmp_11);
        if (value.getCustomDnsList() == null) {
          stmt.bindNull(59);
        } else {
          stmt.bindString(59, value.getCustomDnsList());
        }
        final int _tmp_12;
        _tmp_12 = value.getCustomRouteEnable() ? 1 : 0;
        stmt.bindLong(60, _tmp_12);
        if (value.getCustomRouteType() == null) {
          stmt.bindNull(61);
        } else {
          stmt.bindString(61, value.getCustomRouteType());
        }
        final int _tmp_13;
        _tmp_13 = value.getCustomUdpEnable() ? 1 : 0;
        stmt.bindLong(62, _tmp_13);
        final int _tmp_14;
        _tmp_14 = value.getCustomAppsEnable() ? 1 : 0;
        stmt.bindLong(63, _tmp_14);
        final int _tmp_15;
        _tmp_15 = value.getCustomAppsBypass() ? 1 : 0;
        stmt.bindLong(64, _tmp_15);
        if (value.getCustomAppList() == null) {
          stmt.bindNull(65);
        } else {
          stmt.bindString(65, value.getCustomAppList());
        }
        // rawData is the last column, position 66. A new Profile column must be added here, to the
        // column list and to the placeholder count in createQuery, and to both readers, all in the
        // same order.
        if (value.getRawData() == null) {
          stmt.bindNull(66);
        } else {
          stmt.bindString(66, value.getRawData());
        }
      }
    };
    // Maps a Profile onto a full-row UPDATE; handleMultiple calls bind and executes the statement
    // once per entity.
    this.__updateAdapterOfProfile = new EntityDeletionOrUpdateAdapter<Profile>(__db) {
      @Override
      public String createQuery() {
        // UPDATE OR ABORT makes a constraint violation stop this statement and throw. That reaches
        // updateProfiles and rolls back its whole transaction. The SET list rewrites every column,
        // id included, and the WHERE clause uses a 67th placeholder. Both placeholders take the
        // same getId value, so id stays the same and the row is found only by its current id.
        return "UPDATE OR ABORT `profile` SET `id` = ?,`name` = ?,`idx` = ?,`type` = ?,`tx` = ?,`rx` = ?,`protocol` = ?,`host` = ?,`port` = ?,`vmessUserId` = ?,`vmessAlertId` = ?,`vmessSecurity` = ?,`vmessLevel` = ?,`ssPassword` = ?,`ssMethod` = ?,`ssOta` = ?,`ssLevel` = ?,`socksUdp` = ?,`socksAuth` = ?,`socksUser` = ?,`socksPassword` = ?,`socksLevel` = ?,`inboundSniffingEnabled` = ?,`inboundSniffingHttp` = ?,`inboundSniffingTls` = ?,`inboundDomainOverrideHttp` = ?,`inboundDomainOverrideTls` = ?,`transportNetwork` = ?,`transportSecurity` = ?,`transportTlsServerName` = ?,`transportTlsAllowInsecure` = ?,`transportTcpHeaderType` = ?,`transportTcpHttpRequest` = ?,`transportKcpMtu` = ?,`transportKcpTti` = ?,`transportKcpUpLinkCapacity` = ?,`transportKcpDownLinkCapacity` = ?,`transportKcpCongestion` = ?,`transportKcpReadBufferSize` = ?,`transportKcpWriteBufferSize` = ?,`transportKcpHeaderType` = ?,`transportWsPath` = ?,`transportWsHttpHeaders` = ?,`transportHttp2Path` = ?,`transportHttp2Host` = ?,`transportQuicSecurity` = ?,`transportQuicKey` = ?,`transportQuicHeaderType` = ?,`policyHandshake` = ?,`policyConnIdle` = ?,`policyUplinkOnly` = ?,`policyDownlinkOnly` = ?,`policyBufferSize` = ?,`mux` = ?,`muxConcurrency` = ?,`routeType` = ?,`remoteDnsList` = ?,`customDnsEnable` = ?,`customDnsList` = ?,`customRouteEnable` = ?,`customRouteType` = ?,`customUdpEnable` = ?,`customAppsEnable` = ?,`customAppsBypass` = ?,`customAppList` = ?,`rawData` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Profile value) {
        // Positions 1 to 66 are bound exactly as in the insertion adapter. Here id 0 is bound as
        // 0, because the SET clause has no nullif.
        stmt.bindLong(1, value.getId());
        // Null text again becomes SQL NULL, so updating with a null name clears the stored name;
        // it does not keep the old one.
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        stmt.bindLong(3, value.getIdx());
        if (value.getType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getType());
        }
        // The traffic counters are part of the full-row update, so updating a Profile also writes
        // back whatever tx and rx it holds, which can overwrite newer totals stored by
        // updateProfileTraffic.
        stmt.bindLong(5, value.getTx());
        stmt.bindLong(6, value.getRx());
        if (value.getProtocol() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getProtocol());
        }
        if (value.getHost() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getHost());
        }
        if (value.getPort() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getPort());
        }
        if (value.getVmessUserId() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getVmessUserId());
        }
        stmt.bindLong(11, value.getVmessAlertId());
        if (value.getVmessSecurity() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getVmessSecurity());
        }
        stmt.bindLong(13, value.getVmessLevel());
        if (value.getSsPassword() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getSsPassword());
        }
        if (value.getSsMethod() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getSsMethod());
        }
        // The flags use the same 1/0 rule as the insert, so a row written by either adapter reads
        // back the same.
        final int _tmp;
        _tmp = value.getSsOta() ? 1 : 0;
        stmt.bindLong(16, _tmp);
        stmt.bindLong(17, value.getSsLevel());
        final int _tmp_1;
        _tmp_1 = value.getSocksUdp() ? 1 : 0;
        stmt.bindLong(18, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.getSocksAuth() ? 1 : 0;
        stmt.bindLong(19, _tmp_2);
        if (value.getSocksUser() == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, value.getSocksUser());
        }
        if (value.getSocksPassword() == null) {
          stmt.bindNull(21);
        } else {
          stmt.bindString(21, value.getSocksPassword());
        }
        stmt.bindLong(22, value.getSocksLevel());
        final int _tmp_3;
        _tmp_3 = value.getInboundSniffingEnabled() ? 1 : 0;
        stmt.bindLong(23, _tmp_3);
        final int _tmp_4;
        _tmp_4 = value.getInboundSniffingHttp() ? 1 : 0;
        stmt.bindLong(24, _tmp_4);
        final int _tmp_5;
        _tmp_5 = value.getInboundSniffingTls() ? 1 : 0;
        stmt.bindLong(25, _tmp_5);
        final int _tmp_6;
        _tmp_6 = value.getInboundDomainOverrideHttp() ? 1 : 0;
        stmt.bindLong(26, _tmp_6);
        final int _tmp_7;
        _tmp_7 = value.getInboundDomainOverrideTls() ? 1 : 0;
        stmt.bindLong(27, _tmp_7);
        if (value.getTransportNetwork() == null) {
          stmt.bindNull(28);
        } else {
          stmt.bindString(28, value.getTransportNetwork());
        }
        if (value.getTransportSecurity() == null) {
          stmt.bindNull(29);
        } else {
          stmt.bindString(29, value.getTransportSecurity());
        }
        if (value.getTransportTlsServerName() == null) {
          stmt.bindNull(30);
        } else {
          stmt.bindString(30, value.getTransportTlsServerName());
        }
        final int _tmp_8;
        _tmp_8 = value.getTransportTlsAllowInsecure() ? 1 : 0;
        stmt.bindLong(31, _tmp_8);
        if (value.getTransportTcpHeaderType() == null) {
          stmt.bindNull(32);
        } else {
          stmt.bindString(32, value.getTransportTcpHeaderType());
        }
        if (value.getTransportTcpHttpRequest() == null) {
          stmt.bindNull(33);
        } else {
          stmt.bindString(33, value.getTransportTcpHttpRequest());
        }
        // The numeric KCP, policy and mux values are bound exactly as in the insertion adapter, so
        // an update never changes how a number is stored.
        stmt.bindLong(34, value.getTransportKcpMtu());
        stmt.bindLong(35, value.getTransportKcpTti());
        stmt.bindLong(36, value.getTransportKcpUpLinkCapacity());
        stmt.bindLong(37, value.getTransportKcpDownLinkCapacity());
        final int _tmp_9;
        _tmp_9 = value.getTransportKcpCongestion() ? 1 : 0;
        stmt.bindLong(38, _tmp_9);
        stmt.bindLong(39, value.getTransportKcpReadBufferSize());
        stmt.bindLong(40, value.getTransportKcpWriteBufferSize());
        if (value.getTransportKcpHeaderType() == null) {
          stmt.bindNull(41);
        } else {
          stmt.bindString(41, value.getTransportKcpHeaderType());
        }
        if (value.getTransportWsPath() == null) {
          stmt.bindNull(42);
        } else {
          stmt.bindString(42, value.getTransportWsPath());
        }
        if (value.getTransportWsHttpHeaders() == null) {
          stmt.bindNull(43);
        } else {
          stmt.bindString(43, value.getTransportWsHttpHeaders());
        }
        if (value.getTransportHttp2Path() == null) {
          stmt.bindNull(44);
        } else {
          stmt.bindString(44, value.getTransportHttp2Path());
        }
        if (value.getTransportHttp2Host() == null) {
          stmt.bindNull(45);
        } else {
          stmt.bindString(45, value.getTransportHttp2Host());
        }
        if (value.getTransportQuicSecurity() == null) {
          stmt.bindNull(46);
        } else {
          stmt.bindString(46, value.getTransportQuicSecurity());
        }
        if (value.getTransportQuicKey() == null) {
          stmt.bindNull(47);
        } else {
          stmt.bindString(47, value.getTransportQuicKey());
        }
        if (value.getTransportQuicHeaderType() == null) {
          stmt.bindNull(48);
        } else {
          stmt.bindString(48, value.getTransportQuicHeaderType());
        }
        stmt.bindLong(49, value.getPolicyHandshake());
        stmt.bindLong(50, value.getPolicyConnIdle());
        stmt.bindLong(51, value.getPolicyUplinkOnly());
        stmt.bindLong(52, value.getPolicyDownlinkOnly());
        stmt.bindLong(53, value.getPolicyBufferSize());
        final int _tmp_10;
        _tmp_10 = value.getMux() ? 1 : 0;
        stmt.bindLong(54, _tmp_10);
        stmt.bindLong(55, value.getMuxConcurrency());
        if (value.getRouteType() == null) {
          stmt.bindNull(56);
        } else {
          stmt.bindString(56, value.getRouteType());
        }
        if (value.getRemoteDnsList() == null) {
          stmt.bindNull(57);
        } else {
          stmt.bindString(57, value.getRemoteDnsList());
        }
        final int _tmp_11;
        _tmp_11 = value.getCustomDnsEnable() ? 1 : 0;
        stmt.bindLong(58, _tmp_11);
        if (value.getCustomDnsList() == null) {
          stmt.bindNull(59);
        } else {
          stmt.bindString(59, value.getCustomDnsList());
        }
        final int _tmp_12;
        _tmp_12 = value.getCustomRouteEnable() ? 1 : 0;
        stmt.bindLong(60, _tmp_12);
        if (value.getCustomRouteType() == null) {
          stmt.bindNull(61);
        } else {
          stmt.bindString(61, value.getCustomRouteType());
        }
        final int _tmp_13;
        _tmp_13 = value.getCustomUdpEnable() ? 1 : 0;
        stmt.bindLong(62, _tmp_13);
        final int _tmp_14;
        _tmp_14 = value.getCustomAppsEnable() ? 1 : 0;
        stmt.bindLong(63, _tmp_14);
        final int _tmp_15;
        _tmp_15 = value.getCustomAppsBypass() ? 1 : 0;
        stmt.bindLong(64, _tmp_15);
        if (value.getCustomAppList() == null) {
          stmt.bindNull(65);
        } else {
          stmt.bindString(65, value.getCustomAppList());
        }
        if (value.getRawData() == null) {
          stmt.bindNull(66);
        } else {
          stmt.bindString(66, value.getRawData());
        }
        // Position 67 fills the WHERE clause. A Profile whose id matches no row changes nothing
        // and raises no error.
        stmt.bindLong(67, value.getId());
      }
    };
    // The traffic statement changes only two columns, so frequent counter updates avoid binding
    // all 66 values of the full-row adapter.
    this.__preparedStmtOfUpdateProfileTraffic = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Overwrites tx and rx with the given totals; it does not add to them. The placeholder
        // order is tx, rx, then id.
        final String _query = "UPDATE profile SET tx = ?, rx = ? where id = ?";
        return _query;
      }
    };
    // The delete statement has one placeholder, the id of the row to remove.
    this.__preparedStmtOfDeleteProfileById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Matches on id alone, so at most the rows with that id are removed.
        final String _query = "DELETE FROM profile WHERE id = ?";
        return _query;
      }
    };
  }

  /**
   * Inserts a profile or replaces the one with the same id. setTransactionSuccessful runs only if
   * insert returns normally; on an exception, endTransaction in finally rolls the write back. The
   * new row id is not returned, so the caller's Profile keeps whatever id it had, 0 for a new one.
   */
  @Override
  public void insertProfile(final Profile profile) {
    __db.beginTransaction();
    try {
      // insert acquires the adapter's compiled statement, binds this profile, executes it and
      // releases the statement again.
      __insertionAdapterOfProfile.insert(profile);
      __db.setTransactionSuccessful();
    } finally {
      // Commits only if success was marked above; if not, it rolls back and the exception keeps
      // propagating.
      __db.endTransaction();
    }
  }

  /**
   * Applies the full-row update to each profile in the list inside one transaction, so either
   * every update commits or, if one throws, none do. An empty list runs no statement and commits
   * an empty transaction.
   */
  @Override
  public void updateProfiles(final List<Profile> profiles) {
    __db.beginTransaction();
    try {
      // Runs the UPDATE once per profile in list order; the count of changed rows it returns is
      // not used, so profiles with no matching row go unreported.
      __updateAdapterOfProfile.handleMultiple(profiles);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Sets the stored tx and rx totals of one profile without touching its other columns.
   */
  @Override
  public void updateProfileTraffic(final int profileId, final long tx, final long rx) {
    // Acquired before the transaction begins and released only in finally after endTransaction, so
    // the statement goes back for reuse even when executing throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateProfileTraffic.acquire();
    __db.beginTransaction();
    try {
      // Indexes 1, 2 and 3 must line up with the placeholders tx, rx and id. For example,
      // profileId 3 with tx 1024 and rx 2048 sets row 3 to tx 1024 and rx 2048, whatever totals it
      // held before.
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, tx);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, rx);
      _argIndex = 3;
      // profileId is an int but is bound with bindLong, which widens it with no change of value.
      _stmt.bindLong(_argIndex, profileId);
      // The affected-row count is ignored, so an unknown profileId changes nothing and the caller
      // is not told.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release comes after endTransaction, so the statement is not reused while this call still
      // holds it.
      __preparedStmtOfUpdateProfileTraffic.release(_stmt);
    }
  }

  /**
   * Deletes the row with the given id and returns how many rows were removed, 0 when no row has
   * that id.
   */
  @Override
  public int deleteProfileById(final int profileId) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteProfileById.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // The id is bound inside the try, after acquire, so a failure here still reaches the finally
      // that releases the statement.
      _stmt.bindLong(_argIndex, profileId);
      // The count is taken before the commit and returned from inside the try; the finally block
      // still ends the transaction and releases the statement before the caller gets the value.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteProfileById.release(_stmt);
    }
  }

  /**
   * Loads every profile into a new list. With no ORDER BY, rows come in whatever order SQLite
   * returns, not sorted by idx, so a caller that needs an order must sort. An empty table gives an
   * empty list, never null.
   */
  @Override
  public List<Profile> getProfiles() {
    final String _sql = "SELECT * FROM profile";
    // Takes a pooled query object sized for zero arguments; the inner finally releases it back to
    // the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The read runs inside a transaction so all rows come from one state of the table, even if
    // another write is waiting.
    __db.beginTransaction();
    try {
      // The cursor is closed in the inner finally, whether the mapping below completes or throws.
      final Cursor _cursor = __db.query(_statement);
      try {
        // Each column index is found by name once, before the loop. A missing column makes
        // getColumnIndexOrThrow throw IllegalArgumentException before any row is read, and the
        // column order produced by SELECT * does not matter.
        final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
        final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
        final int _cursorIndexOfIdx = _cursor.getColumnIndexOrThrow("idx");
        final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
        final int _cursorIndexOfTx = _cursor.getColumnIndexOrThrow("tx");
        final int _cursorIndexOfRx = _cursor.getColumnIndexOrThrow("rx");
        final int _cursorIndexOfProtocol = _cursor.getColumnIndexOrThrow("protocol");
        final int _cursorIndexOfHost = _cursor.getColumnIndexOrThrow("host");
        final int _cursorIndexOfPort = _cursor.getColumnIndexOrThrow("port");
        final int _cursorIndexOfVmessUserId = _cursor.getColumnIndexOrThrow("vmessUserId");
        final int _cursorIndexOfVmessAlertId = _cursor.getColumnIndexOrThrow("vmessAlertId");
        final int _cursorIndexOfVmessSecurity = _cursor.getColumnIndexOrThrow("vmessSecurity");
        final int _cursorIndexOfVmessLevel = _cursor.getColumnIndexOrThrow("vmessLevel");
        final int _cursorIndexOfSsPassword = _cursor.getColumnIndexOrThrow("ssPassword");
        final int _cursorIndexOfSsMethod = _cursor.getColumnIndexOrThrow("ssMethod");
        final int _cursorIndexOfSsOta = _cursor.getColumnIndexOrThrow("ssOta");
        final int _cursorIndexOfSsLevel = _cursor.getColumnIndexOrThrow("ssLevel");
        final int _cursorIndexOfSocksUdp = _cursor.getColumnIndexOrThrow("socksUdp");
        final int _cursorIndexOfSocksAuth = _cursor.getColumnIndexOrThrow("socksAuth");
        final int _cursorIndexOfSocksUser = _cursor.getColumnIndexOrThrow("socksUser");
        final int _cursorIndexOfSocksPassword = _cursor.getColumnIndexOrThrow("socksPassword");
        final int _cursorIndexOfSocksLevel = _cursor.getColumnIndexOrThrow("socksLevel");
        final int _cursorIndexOfInboundSniffingEnabled = _cursor.getColumnIndexOrThrow("inboundSniffingEnabled");
        final int _cursorIndexOfInboundSniffingHttp = _cursor.getColumnIndexOrThrow("inboundSniffingHttp");
        final int _cursorIndexOfInboundSniffingTls = _cursor.getColumnIndexOrThrow("inboundSniffingTls");
        final int _cursorIndexOfInboundDomainOverrideHttp = _cursor.getColumnIndexOrThrow("inboundDomainOverrideHttp");
        final int _cursorIndexOfInboundDomainOverrideTls = _cursor.getColumnIndexOrThrow("inboundDomainOverrideTls");
        final int _cursorIndexOfTransportNetwork = _cursor.getColumnIndexOrThrow("transportNetwork");
        final int _cursorIndexOfTransportSecurity = _cursor.getColumnIndexOrThrow("transportSecurity");
        final int _cursorIndexOfTransportTlsServerName = _cursor.getColumnIndexOrThrow("transportTlsServerName");
        final int _cursorIndexOfTransportTlsAllowInsecure = _cursor.getColumnIndexOrThrow("transportTlsAllowInsecure");
        final int _cursorIndexOfTransportTcpHeaderType = _cursor.getColumnIndexOrThrow("transportTcpHeaderType");
        final int _cursorIndexOfTransportTcpHttpRequest = _cursor.getColumnIndexOrThrow("transportTcpHttpRequest");
        final int _cursorIndexOfTransportKcpMtu = _cursor.getColumnIndexOrThrow("transportKcpMtu");
        final int _cursorIndexOfTransportKcpTti = _cursor.getColumnIndexOrThrow("transportKcpTti");
        final int _cursorIndexOfTransportKcpUpLinkCapacity = _cursor.getColumnIndexOrThrow("transportKcpUpLinkCapacity");
        final int _cursorIndexOfTransportKcpDownLinkCapacity = _cursor.getColumnIndexOrThrow("transportKcpDownLinkCapacity");
        final int _cursorIndexOfTransportKcpCongestion = _cursor.getColumnIndexOrThrow("transportKcpCongestion");
        final int _cursorIndexOfTransportKcpReadBufferSize = _cursor.getColumnIndexOrThrow("transportKcpReadBufferSize");
        final int _cursorIndexOfTransportKcpWriteBufferSize = _cursor.getColumnIndexOrThrow("transportKcpWriteBufferSize");
        final int _cursorIndexOfTransportKcpHeaderType = _cursor.getColumnIndexOrThrow("transportKcpHeaderType");
        final int _cursorIndexOfTransportWsPath = _cursor.getColumnIndexOrThrow("transportWsPath");
        final int _cursorIndexOfTransportWsHttpHeaders = _cursor.getColumnIndexOrThrow("transportWsHttpHeaders");
        final int _cursorIndexOfTransportHttp2Path = _cursor.getColumnIndexOrThrow("transportHttp2Path");
        final int _cursorIndexOfTransportHttp2Host = _cursor.getColumnIndexOrThrow("transportHttp2Host");
        final int _cursorIndexOfTransportQuicSecurity = _cursor.getColumnIndexOrThrow("transportQuicSecurity");
        final int _cursorIndexOfTransportQuicKey = _cursor.getColumnIndexOrThrow("transportQuicKey");
        final int _cursorIndexOfTransportQuicHeaderType = _cursor.getColumnIndexOrThrow("transportQuicHeaderType");
        final int _cursorIndexOfPolicyHandshake = _cursor.getColumnIndexOrThrow("policyHandshake");
        final int _cursorIndexOfPolicyConnIdle = _cursor.getColumnIndexOrThrow("policyConnIdle");
        final int _cursorIndexOfPolicyUplinkOnly = _cursor.getColumnIndexOrThrow("policyUplinkOnly");
        final int _cursorIndexOfPolicyDownlinkOnly = _cursor.getColumnIndexOrThrow("policyDownlinkOnly");
        final int _cursorIndexOfPolicyBufferSize = _cursor.getColumnIndexOrThrow("policyBufferSize");
        final int _cursorIndexOfMux = _cursor.getColumnIndexOrThrow("mux");
        final int _cursorIndexOfMuxConcurrency = _cursor.getColumnIndexOrThrow("muxConcurrency");
        final int _cursorIndexOfRouteType = _cursor.getColumnIndexOrThrow("routeType");
        final int _cursorIndexOfRemoteDnsList = _cursor.getColumnIndexOrThrow("remoteDnsList");
        final int _cursorIndexOfCustomDnsEnable = _cursor.getColumnIndexOrThrow("customDnsEnable");
        final int _cursorIndexOfCustomDnsList = _cursor.getColumnIndexOrThrow("customDnsList");
        final int _cursorIndexOfCustomRouteEnable = _cursor.getColumnIndexOrThrow("customRouteEnable");
        final int _cursorIndexOfCustomRouteType = _cursor.getColumnIndexOrThrow("customRouteType");
        final int _cursorIndexOfCustomUdpEnable = _cursor.getColumnIndexOrThrow("customUdpEnable");
        final int _cursorIndexOfCustomAppsEnable = _cursor.getColumnIndexOrThrow("customAppsEnable");
        final int _cursorIndexOfCustomAppsBypass = _cursor.getColumnIndexOrThrow("customAppsBypass");
        final int _cursorIndexOfCustomAppList = _cursor.getColumnIndexOrThrow("customAppList");
        final int _cursorIndexOfRawData = _cursor.getColumnIndexOrThrow("rawData");
        // Sized with the cursor's row count so the list does not grow while rows are added.
        final List<Profile> _result = new ArrayList<Profile>(_cursor.getCount());
        // Each pass maps one row; moveToNext returns false after the last row, and at once for an
        // empty result, which ends the loop.
        while(_cursor.moveToNext()) {
          final Profile _item;
          final int _tmpId;
          // id and idx are read with getInt, matching the int values Profile's constructor takes.
          _tmpId = _cursor.getInt(_cursorIndexOfId);
          final String _tmpName;
          // Text columns are read with getString; a column stored as NULL comes back as null, as
          // written by the null branches of the adapters.
          _tmpName = _cursor.getString(_cursorIndexOfName);
          final int _tmpIdx;
          _tmpIdx = _cursor.getInt(_cursorIndexOfIdx);
          final String _tmpType;
          _tmpType = _cursor.getString(_cursorIndexOfType);
          final long _tmpTx;
          // tx and rx are read with getLong, unlike the other numbers, so large traffic totals
          // keep their full value.
          _tmpTx = _cursor.getLong(_cursorIndexOfTx);
          final long _tmpRx;
          _tmpRx = _cursor.getLong(_cursorIndexOfRx);
          final String _tmpProtocol;
          _tmpProtocol = _cursor.getString(_cursorIndexOfProtocol);
          final String _tmpHost;
          _tmpHost = _cursor.getString(_cursorIndexOfHost);
          final String _tmpPort;
          _tmpPort = _cursor.getString(_cursorIndexOfPort);
          final String _tmpVmessUserId;
          _tmpVmessUserId = _cursor.getString(_cursorIndexOfVmessUserId);
          final int _tmpVmessAlertId;
          _tmpVmessAlertId = _cursor.getInt(_cursorIndexOfVmessAlertId);
          final String _tmpVmessSecurity;
          _tmpVmessSecurity = _cursor.getString(_cursorIndexOfVmessSecurity);
          final int _tmpVmessLevel;
          _tmpVmessLevel = _cursor.getInt(_cursorIndexOfVmessLevel);
          final String _tmpSsPassword;
          _tmpSsPassword = _cursor.getString(_cursorIndexOfSsPassword);
          final String _tmpSsMethod;
          _tmpSsMethod = _cursor.getString(_cursorIndexOfSsMethod);
          final boolean _tmpSsOta;
          final int _tmp;
          // Each flag is read as an integer and turned into true when nonzero, so a stored 1
          // becomes true and 0 becomes false.
          _tmp = _cursor.getInt(_cursorIndexOfSsOta);
          _tmpSsOta = _tmp != 0;
          final int _tmpSsLevel;
          _tmpSsLevel = _cursor.getInt(_cursorIndexOfSsLevel);
          final boolean _tmpSocksUdp;
          final int _tmp_1;
          _tmp_1 = _cursor.getInt(_cursorIndexOfSocksUdp);
          _tmpSocksUdp = _tmp_1 != 0;
          final boolean _tmpSocksAuth;
          final int _tmp_2;
          _tmp_2 = _cursor.getInt(_cursorIndexOfSocksAuth);
          _tmpSocksAuth = _tmp_2 != 0;
          final String _tmpSocksUser;
          _tmpSocksUser = _cursor.getString(_cursorIndexOfSocksUser);
          final String _tmpSocksPassword;
          _tmpSocksPassword = _cursor.getString(_cursorIndexOfSocksPassword);
          final int _tmpSocksLevel;
          _tmpSocksLevel = _cursor.getInt(_cursorIndexOfSocksLevel);
          final boolean _tmpInboundSniffingEnabled;
          final int _tmp_3;
          _tmp_3 = _cursor.getInt(_cursorIndexOfInboundSniffingEnabled);
          _tmpInboundSniffingEnabled = _tmp_3 != 0;
          final boolean _tmpInboundSniffingHttp;
          final int _tmp_4;
          _tmp_4 = _cursor.getInt(_cursorIndexOfInboundSniffingHttp);
          _tmpInboundSniffingHttp = _tmp_4 != 0;
          final boolean _tmpInboundSniffingTls;
          final int _tmp_5;
          _tmp_5 = _cursor.getInt(_cursorIndexOfInboundSniffingTls);
          _tmpInboundSniffingTls = _tmp_5 != 0;
          final boolean _tmpInboundDomainOverrideHttp;
          final int _tmp_6;
          _tmp_6 = _cursor.getInt(_cursorIndexOfInboundDomainOverrideHttp);
          _tmpInboundDomainOverrideHttp = _tmp_6 != 0;
          final boolean _tmpInboundDomainOverrideTls;
          final int _tmp_7;
          _tmp_7 = _cursor.getInt(_cursorIndexOfInboundDomainOverrideTls);
          _tmpInboundDomainOverrideTls = _tmp_7 != 0;
          // The transport settings are read back in the same order they are bound, flags again
          // taken as nonzero-is-true.
          final String _tmpTransportNetwork;
          _tmpTransportNetwork = _cursor.getString(_cursorIndexOfTransportNetwork);
          final String _tmpTransportSecurity;
          _tmpTransportSecurity = _cursor.getString(_cursorIndexOfTransportSecurity);
          final String _tmpTransportTlsServerName;
          _tmpTransportTlsServerName = _cursor.getString(_cursorIndexOfTransportTlsServerName);
          final boolean _tmpTransportTlsAllowInsecure;
          final int _tmp_8;
          _tmp_8 = _cursor.getInt(_cursorIndexOfTransportTlsAllowInsecure);
          _tmpTransportTlsAllowInsecure = _tmp_8 != 0;
          final String _tmpTransportTcpHeaderType;
          _tmpTransportTcpHeaderType = _cursor.getString(_cursorIndexOfTransportTcpHeaderType);
          final String _tmpTransportTcpHttpRequest;
          _tmpTransportTcpHttpRequest = _cursor.getString(_cursorIndexOfTransportTcpHttpRequest);
          // The KCP numbers are read with getInt, matching the int values Profile's constructor
          // takes.
          final int _tmpTransportKcpMtu;
          _tmpTransportKcpMtu = _cursor.getInt(_cursorIndexOfTransportKcpMtu);
          final int _tmpTransportKcpTti;
          _tmpTransportKcpTti = _cursor.getInt(_cursorIndexOfTransportKcpTti);
          final int _tmpTransportKcpUpLinkCapacity;
          _tmpTransportKcpUpLinkCapacity = _cursor.getInt(_cursorIndexOfTransportKcpUpLinkCapacity);
          final int _tmpTransportKcpDownLinkCapacity;
          _tmpTransportKcpDownLinkCapacity = _cursor.getInt(_cursorIndexOfTransportKcpDownLinkCapacity);
          final boolean _tmpTransportKcpCongestion;
          final int _tmp_9;
          _tmp_9 = _cursor.getInt(_cursorIndexOfTransportKcpCongestion);
          _tmpTransportKcpCongestion = _tmp_9 != 0;
          final int _tmpTransportKcpReadBufferSize;
          _tmpTransportKcpReadBufferSize = _cursor.getInt(_cursorIndexOfTransportKcpReadBufferSize);
          final int _tmpTransportKcpWriteBufferSize;
          _tmpTransportKcpWriteBufferSize = _cursor.getInt(_cursorIndexOfTransportKcpWriteBufferSize);
          final String _tmpTransportKcpHeaderType;
          _tmpTransportKcpHeaderType = _cursor.getString(_cursorIndexOfTransportKcpHeaderType);
          final String _tmpTransportWsPath;
          _tmpTransportWsPath = _cursor.getString(_cursorIndexOfTransportWsPath);
          final String _tmpTransportWsHttpHeaders;
          _tmpTransportWsHttpHeaders = _cursor.getString(_cursorIndexOfTransportWsHttpHeaders);
          final String _tmpTransportHttp2Path;
          _tmpTransportHttp2Path = _cursor.getString(_cursorIndexOfTransportHttp2Path);
          final String _tmpTransportHttp2Host;
          _tmpTransportHttp2Host = _cursor.getString(_cursorIndexOfTransportHttp2Host);
          final String _tmpTransportQuicSecurity;
          _tmpTransportQuicSecurity = _cursor.getString(_cursorIndexOfTransportQuicSecurity);
          final String _tmpTransportQuicKey;
          _tmpTransportQuicKey = _cursor.getString(_cursorIndexOfTransportQuicKey);
          final String _tmpTransportQuicHeaderType;
          _tmpTransportQuicHeaderType = _cursor.getString(_cursorIndexOfTransportQuicHeaderType);
          // The policy and mux numbers follow, read as ints, with the mux flag between them.
          final int _tmpPolicyHandshake;
          _tmpPolicyHandshake = _cursor.getInt(_cursorIndexOfPolicyHandshake);
          final int _tmpPolicyConnIdle;
          _tmpPolicyConnIdle = _cursor.getInt(_cursorIndexOfPolicyConnIdle);
          final int _tmpPolicyUplinkOnly;
          _tmpPolicyUplinkOnly = _cursor.getInt(_cursorIndexOfPolicyUplinkOnly);
          final int _tmpPolicyDownlinkOnly;
          _tmpPolicyDownlinkOnly = _cursor.getInt(_cursorIndexOfPolicyDownlinkOnly);
          final int _tmpPolicyBufferSize;
          _tmpPolicyBufferSize = _cursor.getInt(_cursorIndexOfPolicyBufferSize);
          final boolean _tmpMux;
          final int _tmp_10;
          _tmp_10 = _cursor.getInt(_cursorIndexOfMux);
          _tmpMux = _tmp_10 != 0;
          final int _tmpMuxConcurrency;
          _tmpMuxConcurrency = _cursor.getInt(_cursorIndexOfMuxConcurrency);
          final String _tmpRouteType;
          _tmpRouteType = _cursor.getString(_cursorIndexOfRouteType);
          final String _tmpRemoteDnsList;
          _tmpRemoteDnsList = _cursor.getString(_cursorIndexOfRemoteDnsList);
          // The custom DNS, route, UDP and app settings alternate between flags and nullable text,
          // as they do in the column list.
          final boolean _tmpCustomDnsEnable;
          final int _tmp_11;
          _tmp_11 = _cursor.getInt(_cursorIndexOfCustomDnsEnable);
          _tmpCustomDnsEnable = _tmp_11 != 0;
          final String _tmpCustomDnsList;
          _tmpCustomDnsList = _cursor.getString(_cursorIndexOfCustomDnsList);
          final boolean _tmpCustomRouteEnable;
          final int _tmp_12;
          _tmp_12 = _cursor.getInt(_cursorIndexOfCustomRouteEnable);
          _tmpCustomRouteEnable = _tmp_12 != 0;
          final String _tmpCustomRouteType;
          _tmpCustomRouteType = _cursor.getString(_cursorIndexOfCustomRouteType);
          final boolean _tmpCustomUdpEnable;
          final int _tmp_13;
          _tmp_13 = _cursor.getInt(_cursorIndexOfCustomUdpEnable);
          _tmpCustomUdpEnable = _tmp_13 != 0;
          final boolean _tmpCustomAppsEnable;
          final int _tmp_14;
          _tmp_14 = _cursor.getInt(_cursorIndexOfCustomAppsEnable);
          _tmpCustomAppsEnable = _tmp_14 != 0;
          final boolean _tmpCustomAppsBypass;
          final int _tmp_15;
          _tmp_15 = _cursor.getInt(_cursorIndexOfCustomAppsBypass);
          _tmpCustomAppsBypass = _tmp_15 != 0;
          final String _tmpCustomAppList;
          _tmpCustomAppList = _cursor.getString(_cursorIndexOfCustomAppList);
          final String _tmpRawData;
          _tmpRawData = _cursor.getString(_cursorIndexOfRawData);
          // Values are passed by position, so the argument order must match Profile's constructor
          // parameter order exactly; two arguments of the same type in swapped places would
          // compile and quietly fill the wrong fields.
          _item = new Profile(_tmpId,_tmpName,_tmpIdx,_tmpType,_tmpTx,_tmpRx,_tmpProtocol,_tmpHost,_tmpPort,_tmpVmessUserId,_tmpVmessAlertId,_tmpVmessSecurity,_tmpVmessLevel,_tmpSsPassword,_tmpSsMethod,_tmpSsOta,_tmpSsLevel,_tmpSocksUdp,_tmpSocksAuth,_tmpSocksUser,_tmpSocksPassword,_tmpSocksLevel,_tmpInboundSniffingEnabled,_tmpInboundSniffingHttp,_tmpInboundSniffingTls,_tmpInboundDomainOverrideHttp,_tmpInboundDomainOverrideTls,_tmpTransportNetwork,_tmpTransportSecurity,_tmpTransportTlsServerName,_tmpTransportTlsAllowInsecure,_tmpTransportTcpHeaderType,_tmpTransportTcpHttpRequest,_tmpTransportKcpMtu,_tmpTransportKcpTti,_tmpTransportKcpUpLinkCapacity,_tmpTransportKcpDownLinkCapacity,_tmpTransportKcpCongestion,_tmpTransportKcpReadBufferSize,_tmpTransportKcpWriteBufferSize,_tmpTransportKcpHeaderType,_tmpTransportWsPath,_tmpTransportWsHttpHeaders,_tmpTransportHttp2Path,_tmpTransportHttp2Host,_tmpTransportQuicSecurity,_tmpTransportQuicKey,_tmpTransportQuicHeaderType,_tmpPolicyHandshake,_tmpPolicyConnIdle,_tmpPolicyUplinkOnly,_tmpPolicyDownlinkOnly,_tmpPolicyBufferSize,_tmpMux,_tmpMuxConcurrency,_tmpRouteType,_tmpRemoteDnsList,_tmpCustomDnsEnable,_tmpCustomDnsList,_tmpCustomRouteEnable,_tmpCustomRouteType,_tmpCustomUdpEnable,_tmpCustomAppsEnable,_tmpCustomAppsBypass,_tmpCustomAppList,_tmpRawData);
          _result.add(_item);
        }
        // Marked successful only after every row is mapped. The inner finally then closes the
        // cursor and releases the query, and the outer finally ends the transaction.
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        // Closing first frees the cursor's resources before the query object is returned to the
        // pool.
        _cursor.close();
        _statement.release();
      }
    } finally {
      // Ends the read transaction last, after the cursor and query are released; if mapping threw,
      // success was never marked and the transaction rolls back.
      __db.endTransaction();
    }
  }

  /**
   * Returns the profile with the given id, or null when no row matches.
   */
  @Override
  public Profile getProfileById(final int id) {
    final String _sql = "SELECT * FROM profile WHERE id = ?";
    // Sized for one argument; the id is bound to placeholder 1 before the transaction opens.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The int id is widened to a long for binding; its value does not change.
    _statement.bindLong(_argIndex, id);
    // As in getProfiles, the lookup runs in a transaction and is marked successful after the row
    // is mapped.
    __db.beginTransaction();
    try {
      final Cursor _cursor = __db.query(_statement);
      try {
        // The column indexes are found the same way as in getProfiles, so a change to the columns
        // must be made in both readers.
        final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
        final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
        final int _cursorIndexOfIdx = _cursor.getColumnIndexOrThrow("idx");
        final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
        final int _cursorIndexOfTx = _cursor.getColumnIndexOrThrow("tx");
        final int _cursorIndexOfRx = _cursor.getColumnIndexOrThrow("rx");
        final int _cursorIndexOfProtocol = _cursor.getColumnIndexOrThrow("protocol");
        final int _cursorIndexOfHost = _cursor.getColumnIndexOrThrow("host");
        final int _cursorIndexOfPort = _cursor.getColumnIndexOrThrow("port");
        final int _cursorIndexOfVmessUserId = _cursor.getColumnIndexOrThrow("vmessUserId");
        final int _cursorIndexOfVmessAlertId = _cursor.getColumnIndexOrThrow("vmessAlertId");
        final int _cursorIndexOfVmessSecurity = _cursor.getColumnIndexOrThrow("vmessSecurity");
        final int _cursorIndexOfVmessLevel = _cursor.getColumnIndexOrThrow("vmessLevel");
        final int _cursorIndexOfSsPassword = _cursor.getColumnIndexOrThrow("ssPassword");
        final int _cursorIndexOfSsMethod = _cursor.getColumnIndexOrThrow("ssMethod");
        final int _cursorIndexOfSsOta = _cursor.getColumnIndexOrThrow("ssOta");
        final int _cursorIndexOfSsLevel = _cursor.getColumnIndexOrThrow("ssLevel");
        final int _cursorIndexOfSocksUdp = _cursor.getColumnIndexOrThrow("socksUdp");
        final int _cursorIndexOfSocksAuth = _cursor.getColumnIndexOrThrow("socksAuth");
        final int _cursorIndexOfSocksUser = _cursor.getColumnIndexOrThrow("socksUser");
        final int _cursorIndexOfSocksPassword = _cursor.getColumnIndexOrThrow("socksPassword");
        final int _cursorIndexOfSocksLevel = _cursor.getColumnIndexOrThrow("socksLevel");
        final int _cursorIndexOfInboundSniffingEnabled = _cursor.getColumnIndexOrThrow("inboundSniffingEnabled");
        final int _cursorIndexOfInboundSniffingHttp = _cursor.getColumnIndexOrThrow("inboundSniffingHttp");
        final int _cursorIndexOfInboundSniffingTls = _cursor.getColumnIndexOrThrow("inboundSniffingTls");
        final int _cursorIndexOfInboundDomainOverrideHttp = _cursor.getColumnIndexOrThrow("inboundDomainOverrideHttp");
        final int _cursorIndexOfInboundDomainOverrideTls = _cursor.getColumnIndexOrThrow("inboundDomainOverrideTls");
        final int _cursorIndexOfTransportNetwork = _cursor.getColumnIndexOrThrow("transportNetwork");
        final int _cursorIndexOfTransportSecurity = _cursor.getColumnIndexOrThrow("transportSecurity");
        final int _cursorIndexOfTransportTlsServerName = _cursor.getColumnIndexOrThrow("transportTlsServerName");
        final int _cursorIndexOfTransportTlsAllowInsecure = _cursor.getColumnIndexOrThrow("transportTlsAllowInsecure");
        final int _cursorIndexOfTransportTcpHeaderType = _cursor.getColumnIndexOrThrow("transportTcpHeaderType");
        final int _cursorIndexOfTransportTcpHttpRequest = _cursor.getColumnIndexOrThrow("transportTcpHttpRequest");
        final int _cursorIndexOfTransportKcpMtu = _cursor.getColumnIndexOrThrow("transportKcpMtu");
        final int _cursorIndexOfTransportKcpTti = _cursor.getColumnIndexOrThrow("transportKcpTti");
        final int _cursorIndexOfTransportKcpUpLinkCapacity = _cursor.getColumnIndexOrThrow("transportKcpUpLinkCapacity");
        final int _cursorIndexOfTransportKcpDownLinkCapacity = _cursor.getColumnIndexOrThrow("transportKcpDownLinkCapacity");
        final int _cursorIndexOfTransportKcpCongestion = _cursor.getColumnIndexOrThrow("transportKcpCongestion");
        final int _cursorIndexOfTransportKcpReadBufferSize = _cursor.getColumnIndexOrThrow("transportKcpReadBufferSize");
        final int _cursorIndexOfTransportKcpWriteBufferSize = _cursor.getColumnIndexOrThrow("transportKcpWriteBufferSize");
        final int _cursorIndexOfTransportKcpHeaderType = _cursor.getColumnIndexOrThrow("transportKcpHeaderType");
        final int _cursorIndexOfTransportWsPath = _cursor.getColumnIndexOrThrow("transportWsPath");
        final int _cursorIndexOfTransportWsHttpHeaders = _cursor.getColumnIndexOrThrow("transportWsHttpHeaders");
        final int _cursorIndexOfTransportHttp2Path = _cursor.getColumnIndexOrThrow("transportHttp2Path");
        final int _cursorIndexOfTransportHttp2Host = _cursor.getColumnIndexOrThrow("transportHttp2Host");
        final int _cursorIndexOfTransportQuicSecurity = _cursor.getColumnIndexOrThrow("transportQuicSecurity");
        final int _cursorIndexOfTransportQuicKey = _cursor.getColumnIndexOrThrow("transportQuicKey");
        final int _cursorIndexOfTransportQuicHeaderType = _cursor.getColumnIndexOrThrow("transportQuicHeaderType");
        final int _cursorIndexOfPolicyHandshake = _cursor.getColumnIndexOrThrow("policyHandshake");
        final int _cursorIndexOfPolicyConnIdle = _cursor.getColumnIndexOrThrow("policyConnIdle");
        final int _cursorIndexOfPolicyUplinkOnly = _cursor.getColumnIndexOrThrow("policyUplinkOnly");
        final int _cursorIndexOfPolicyDownlinkOnly = _cursor.getColumnIndexOrThrow("policyDownlinkOnly");
        final int _cursorIndexOfPolicyBufferSize = _cursor.getColumnIndexOrThrow("policyBufferSize");
        final int _cursorIndexOfMux = _cursor.getColumnIndexOrThrow("mux");
        final int _cursorIndexOfMuxConcurrency = _cursor.getColumnIndexOrThrow("muxConcurrency");
        final int _cursorIndexOfRouteType = _cursor.getColumnIndexOrThrow("routeType");
        final int _cursorIndexOfRemoteDnsList = _cursor.getColumnIndexOrThrow("remoteDnsList");
        final int _cursorIndexOfCustomDnsEnable = _cursor.getColumnIndexOrThrow("customDnsEnable");
        final int _cursorIndexOfCustomDnsList = _cursor.getColumnIndexOrThrow("customDnsList");
        final int _cursorIndexOfCustomRouteEnable = _cursor.getColumnIndexOrThrow("customRouteEnable");
        final int _cursorIndexOfCustomRouteType = _cursor.getColumnIndexOrThrow("customRouteType");
        final int _cursorIndexOfCustomUdpEnable = _cursor.getColumnIndexOrThrow("customUdpEnable");
        final int _cursorIndexOfCustomAppsEnable = _cursor.getColumnIndexOrThrow("customAppsEnable");
        final int _cursorIndexOfCustomAppsBypass = _cursor.getColumnIndexOrThrow("customAppsBypass");
        final int _cursorIndexOfCustomAppList = _cursor.getColumnIndexOrThrow("customAppList");
        final int _cursorIndexOfRawData = _cursor.getColumnIndexOrThrow("rawData");
        final Profile _result;
        // Only the first row is read; moveToFirst is false for an empty result, which leads to the
        // null branch.
        if(_cursor.moveToFirst()) {
          final int _tmpId;
          // The mapping below matches getProfiles field for field, with the same getLong for tx
          // and rx and the same nonzero rule for flags.
          _tmpId = _cursor.getInt(_cursorIndexOfId);
          final String _tmpName;
          _tmpName = _cursor.getString(_cursorIndexOfName);
          final int _tmpIdx;
          _tmpIdx = _cursor.getInt(_cursorIndexOfIdx);
          final String _tmpType;
          _tmpType = _cursor.getString(_cursorIndexOfType);
          final long _tmpTx;
          _tmpTx = _cursor.getLong(_cursorIndexOfTx);
          final long _tmpRx;
          _tmpRx = _cursor.getLong(_cursorIndexOfRx);
          final String _tmpProtocol;
          _tmpProtocol = _cursor.getString(_cursorIndexOfProtocol);
          final String _tmpHost;
          _tmpHost = _cursor.getString(_cursorIndexOfHost);
          final String _tmpPort;
          _tmpPort = _cursor.getString(_cursorIndexOfPort);
          final String _tmpVmessUserId;
          _tmpVmessUserId = _cursor.getString(_cursorIndexOfVmessUserId);
          final int _tmpVmessAlertId;
          _tmpVmessAlertId = _cursor.getInt(_cursorIndexOfVmessAlertId);
          final String _tmpVmessSecurity;
          _tmpVmessSecurity = _cursor.getString(_cursorIndexOfVmessSecurity);
          final int _tmpVmessLevel;
          _tmpVmessLevel = _cursor.getInt(_cursorIndexOfVmessLevel);
          final String _tmpSsPassword;
          _tmpSsPassword = _cursor.getString(_cursorIndexOfSsPassword);
          final String _tmpSsMethod;
          _tmpSsMethod = _cursor.getString(_cursorIndexOfSsMethod);
          final boolean _tmpSsOta;
          final int _tmp;
          // ssOta is true for any nonzero stored value, as in getProfiles.
          _tmp = _cursor.getInt(_cursorIndexOfSsOta);
          _tmpSsOta = _tmp != 0;
          final int _tmpSsLevel;
          _tmpSsLevel = _cursor.getInt(_cursorIndexOfSsLevel);
          final boolean _tmpSocksUdp;
          final int _tmp_1;
          _tmp_1 = _cursor.getInt(_cursorIndexOfSocksUdp);
          _tmpSocksUdp = _tmp_1 != 0;
          final boolean _tmpSocksAuth;
          final int _tmp_2;
          _tmp_2 = _cursor.getInt(_cursorIndexOfSocksAuth);
          _tmpSocksAuth = _tmp_2 != 0;
          final String _tmpSocksUser;
          _tmpSocksUser = _cursor.getString(_cursorIndexOfSocksUser);
          final String _tmpSocksPassword;
          _tmpSocksPassword = _cursor.getString(_cursorIndexOfSocksPassword);
          final int _tmpSocksLevel;
          _tmpSocksLevel = _cursor.getInt(_cursorIndexOfSocksLevel);
          final boolean _tmpInboundSniffingEnabled;
          final int _tmp_3;
          _tmp_3 = _cursor.getInt(_cursorIndexOfInboundSniffingEnabled);
          _tmpInboundSniffingEnabled = _tmp_3 != 0;
          final boolean _tmpInboundSniffingHttp;
          final int _tmp_4;
          _tmp_4 = _cursor.getInt(_cursorIndexOfInboundSniffingHttp);
          _tmpInboundSniffingHttp = _tmp_4 != 0;
          final boolean _tmpInboundSniffingTls;
          final int _tmp_5;
          _tmp_5 = _cursor.getInt(_cursorIndexOfInboundSniffingTls);
          _tmpInboundSniffingTls = _tmp_5 != 0;
          final boolean _tmpInboundDomainOverrideHttp;
          final int _tmp_6;
          _tmp_6 = _cursor.getInt(_cursorIndexOfInboundDomainOverrideHttp);
          _tmpInboundDomainOverrideHttp = _tmp_6 != 0;
          final boolean _tmpInboundDomainOverrideTls;
          final int _tmp_7;
          _tmp_7 = _cursor.getInt(_cursorIndexOfInboundDomainOverrideTls);
          _tmpInboundDomainOverrideTls = _tmp_7 != 0;
          final String _tmpTransportNetwork;
          _tmpTransportNetwork = _cursor.getString(_cursorIndexOfTransportNetwork);
          final String _tmpTransportSecurity;
          _tmpTransportSecurity = _cursor.getString(_cursorIndexOfTransportSecurity);
          final String _tmpTransportTlsServerName;
          _tmpTransportTlsServerName = _cursor.getString(_cursorIndexOfTransportTlsServerName);
          final boolean _tmpTransportTlsAllowInsecure;
          final int _tmp_8;
          _tmp_8 = _cursor.getInt(_cursorIndexOfTransportTlsAllowInsecure);
          _tmpTransportTlsAllowInsecure = _tmp_8 != 0;
          final String _tmpTransportTcpHeaderType;
          _tmpTransportTcpHeaderType = _cursor.getString(_cursorIndexOfTransportTcpHeaderType);
          final String _tmpTransportTcpHttpRequest;
          _tmpTransportTcpHttpRequest = _cursor.getString(_cursorIndexOfTransportTcpHttpRequest);
          final int _tmpTransportKcpMtu;
          _tmpTransportKcpMtu = _cursor.getInt(_cursorIndexOfTransportKcpMtu);
          final int _tmpTransportKcpTti;
          _tmpTransportKcpTti = _cursor.getInt(_cursorIndexOfTransportKcpTti);
          final int _tmpTransportKcpUpLinkCapacity;
          _tmpTransportKcpUpLinkCapacity = _cursor.getInt(_cursorIndexOfTransportKcpUpLinkCapacity);
          final int _tmpTransportKcpDownLinkCapacity;
          _tmpTransportKcpDownLinkCapacity = _cursor.getInt(_cursorIndexOfTransportKcpDownLinkCapacity);
          final boolean _tmpTransportKcpCongestion;
          final int _tmp_9;
          _tmp_9 = _cursor.getInt(_cursorIndexOfTransportKcpCongestion);
          _tmpTransportKcpCongestion = _tmp_9 != 0;
          final int _tmpTransportKcpReadBufferSize;
          _tmpTransportKcpReadBufferSize = _cursor.getInt(_cursorIndexOfTransportKcpReadBufferSize);
          final int _tmpTransportKcpWriteBufferSize;
          _tmpTransportKcpWriteBufferSize = _cursor.getInt(_cursorIndexOfTransportKcpWriteBufferSize);
          final String _tmpTransportKcpHeaderType;
          _tmpTransportKcpHeaderType = _cursor.getString(_cursorIndexOfTransportKcpHeaderType);
          final String _tmpTransportWsPath;
          _tmpTransportWsPath = _cursor.getString(_cursorIndexOfTransportWsPath);
          final String _tmpTransportWsHttpHeaders;
          _tmpTransportWsHttpHeaders = _cursor.getString(_cursorIndexOfTransportWsHttpHeaders);
          final String _tmpTransportHttp2Path;
          _tmpTransportHttp2Path = _cursor.getString(_cursorIndexOfTransportHttp2Path);
          final String _tmpTransportHttp2Host;
          _tmpTransportHttp2Host = _cursor.getString(_cursorIndexOfTransportHttp2Host);
          final String _tmpTransportQuicSecurity;
          _tmpTransportQuicSecurity = _cursor.getString(_cursorIndexOfTransportQuicSecurity);
          final String _tmpTransportQuicKey;
          _tmpTransportQuicKey = _cursor.getString(_cursorIndexOfTransportQuicKey);
          final String _tmpTransportQuicHeaderType;
          _tmpTransportQuicHeaderType = _cursor.getString(_cursorIndexOfTransportQuicHeaderType);
          final int _tmpPolicyHandshake;
          _tmpPolicyHandshake = _cursor.getInt(_cursorIndexOfPolicyHandshake);
          final int _tmpPolicyConnIdle;
          _tmpPolicyConnIdle = _cursor.getInt(_cursorIndexOfPolicyConnIdle);
          final int _tmpPolicyUplinkOnly;
          _tmpPolicyUplinkOnly = _cursor.getInt(_cursorIndexOfPolicyUplinkOnly);
          final int _tmpPolicyDownlinkOnly;
          _tmpPolicyDownlinkOnly = _cursor.getInt(_cursorIndexOfPolicyDownlinkOnly);
          final int _tmpPolicyBufferSize;
          _tmpPolicyBufferSize = _cursor.getInt(_cursorIndexOfPolicyBufferSize);
          final boolean _tmpMux;
          final int _tmp_10;
          _tmp_10 = _cursor.getInt(_cursorIndexOfMux);
          _tmpMux = _tmp_10 != 0;
          final int _tmpMuxConcurrency;
          _tmpMuxConcurrency = _cursor.getInt(_cursorIndexOfMuxConcurrency);
          final String _tmpRouteType;
          _tmpRouteType = _cursor.getString(_cursorIndexOfRouteType);
          final String _tmpRemoteDnsList;
          _tmpRemoteDnsList = _cursor.getString(_cursorIndexOfRemoteDnsList);
          final boolean _tmpCustomDnsEnable;
          final int _tmp_11;
          _tmp_11 = _cursor.getInt(_cursorIndexOfCustomDnsEnable);
          _tmpCustomDnsEnable = _tmp_11 != 0;
          final String _tmpCustomDnsList;
          _tmpCustomDnsList = _cursor.getString(_cursorIndexOfCustomDnsList);
          final boolean _tmpCustomRouteEnable;
          final int _tmp_12;
          _tmp_12 = _cursor.getInt(_cursorIndexOfCustomRouteEnable);
          _tmpCustomRouteEnable = _tmp_12 != 0;
          final String _tmpCustomRouteType;
          _tmpCustomRouteType = _cursor.getString(_cursorIndexOfCustomRouteType);
          final boolean _tmpCustomUdpEnable;
          final int _tmp_13;
          _tmp_13 = _cursor.getInt(_cursorIndexOfCustomUdpEnable);
          _tmpCustomUdpEnable = _tmp_13 != 0;
          final boolean _tmpCustomAppsEnable;
          final int _tmp_14;
          _tmp_14 = _cursor.getInt(_cursorIndexOfCustomAppsEnable);
          _tmpCustomAppsEnable = _tmp_14 != 0;
          final boolean _tmpCustomAppsBypass;
          final int _tmp_15;
          _tmp_15 = _cursor.getInt(_cursorIndexOfCustomAppsBypass);
          _tmpCustomAppsBypass = _tmp_15 != 0;
          final String _tmpCustomAppList;
          _tmpCustomAppList = _cursor.getString(_cursorIndexOfCustomAppList);
          final String _tmpRawData;
          _tmpRawData = _cursor.getString(_cursorIndexOfRawData);
          // Built with the same positional constructor call as in getProfiles, so both must change
          // together when Profile's parameters change.
          _result = new Profile(_tmpId,_tmpName,_tmpIdx,_tmpType,_tmpTx,_tmpRx,_tmpProtocol,_tmpHost,_tmpPort,_tmpVmessUserId,_tmpVmessAlertId,_tmpVmessSecurity,_tmpVmessLevel,_tmpSsPassword,_tmpSsMethod,_tmpSsOta,_tmpSsLevel,_tmpSocksUdp,_tmpSocksAuth,_tmpSocksUser,_tmpSocksPassword,_tmpSocksLevel,_tmpInboundSniffingEnabled,_tmpInboundSniffingHttp,_tmpInboundSniffingTls,_tmpInboundDomainOverrideHttp,_tmpInboundDomainOverrideTls,_tmpTransportNetwork,_tmpTransportSecurity,_tmpTransportTlsServerName,_tmpTransportTlsAllowInsecure,_tmpTransportTcpHeaderType,_tmpTransportTcpHttpRequest,_tmpTransportKcpMtu,_tmpTransportKcpTti,_tmpTransportKcpUpLinkCapacity,_tmpTransportKcpDownLinkCapacity,_tmpTransportKcpCongestion,_tmpTransportKcpReadBufferSize,_tmpTransportKcpWriteBufferSize,_tmpTransportKcpHeaderType,_tmpTransportWsPath,_tmpTransportWsHttpHeaders,_tmpTransportHttp2Path,_tmpTransportHttp2Host,_tmpTransportQuicSecurity,_tmpTransportQuicKey,_tmpTransportQuicHeaderType,_tmpPolicyHandshake,_tmpPolicyConnIdle,_tmpPolicyUplinkOnly,_tmpPolicyDownlinkOnly,_tmpPolicyBufferSize,_tmpMux,_tmpMuxConcurrency,_tmpRouteType,_tmpRemoteDnsList,_tmpCustomDnsEnable,_tmpCustomDnsList,_tmpCustomRouteEnable,_tmpCustomRouteType,_tmpCustomUdpEnable,_tmpCustomAppsEnable,_tmpCustomAppsBypass,_tmpCustomAppList,_tmpRawData);
        } else {
          // A missing id is not an error: null is returned and the empty read still commits.
          _result = null;
        }
        // Success is marked for both the found and the not-found case, so the read transaction
        // always ends normally unless mapping threw.
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        // The cursor is closed and the query released before the outer finally ends the
        // transaction, the same order as in getProfiles.
        _cursor.close();
        _statement.release();
      }
    } finally {
      // Ends the lookup's transaction whether or not a row was found.
      __db.endTransaction();
    }
  }
}
