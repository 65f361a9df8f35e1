/*
 * Implements RuleDao over a RoomDatabase, wrapping each operation in its own transaction: insert
 * or replace, batch update by id, delete by id, and reads of all rules or of one rule. Insert and
 * update share bindRule for the eight column values, so both write matchList as the JSON text that
 * Rule builds from its match entries. Both reads go through queryRules, which builds each Rule
 * from its columns and so parses matchList back into entries.
 */
package com.github.ixtavan.bifrostv.data.source.local;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.github.ixtavan.bifrostv.data.Rule;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class RuleDao_Impl implements RuleDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfRule;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfRule;

  private final SharedSQLiteStatement __preparedStmtOfDeleteRuleById;

  public RuleDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRule = new EntityInsertionAdapter<Rule>(__db) {
      @Override
      public String createQuery() {
        // `nullif(?, 0)` lets a rule with id 0 get a new id from the table.
        return "INSERT OR REPLACE INTO `rule`(`id`,`idx`,`name`,`type`,`outboundTag`,`network`,`port`,`matchList`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Rule value) {
        bindRule(stmt, value);
      }
    };
    this.__updateAdapterOfRule = new EntityDeletionOrUpdateAdapter<Rule>(__db) {
      @Override
      public String createQuery() {
        // The SET list takes positions 1 to 8 from bindRule and the WHERE id takes position 9, so
        // the row keeps its id. OR ABORT stops the statement on a constraint conflict.
        return "UPDATE OR ABORT `rule` SET `id` = ?,`idx` = ?,`name` = ?,`type` = ?,`outboundTag` = ?,`network` = ?,`port` = ?,`matchList` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Rule value) {
        bindRule(stmt, value);
        stmt.bindLong(9, value.getId());
      }
    };
    this.__preparedStmtOfDeleteRuleById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM rule WHERE id = ?";
      }
    };
  }

  /**
   * Binds the eight columns in table order; the Kotlin entity has no null fields.
   */
  private static void bindRule(SupportSQLiteStatement stmt, Rule value) {
    stmt.bindLong(1, value.getId());
    stmt.bindLong(2, value.getIdx());
    stmt.bindString(3, value.getName());
    stmt.bindString(4, value.getType());
    stmt.bindString(5, value.getOutboundTag());
    stmt.bindString(6, value.getNetwork());
    stmt.bindString(7, value.getPort());
    // getMatchList serializes the current entries on each call, e.g. one entry of type 3 with
    // content "ads" becomes a one-element JSON array holding an object with those two fields.
    stmt.bindString(8, value.getMatchList());
  }

  @Override
  public void insertRule(final Rule rule) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfRule.insert(rule);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateRules(final List<Rule> rules) {
    __db.beginTransaction();
    try {
      // handleMultiple runs the update once per rule; a rule whose id is not in the table changes
      // no row and raises no error.
      __updateAdapterOfRule.handleMultiple(rules);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int deleteRuleById(final int ruleId) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteRuleById.acquire();
    __db.beginTransaction();
    try {
      _stmt.bindLong(1, ruleId);
      // The result is the number of rows removed: 1 for a stored id, 0 for an unknown one, since
      // id is the primary key.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteRuleById.release(_stmt);
    }
  }

  @Override
  public List<Rule> getRules() {
    // No ORDER BY here, so callers sort by idx themselves.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM rule", 0);
    return queryRules(_statement);
  }

  @Override
  public Rule getRuleById(final int ruleId) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM rule WHERE id = ?", 1);
    _statement.bindLong(1, ruleId);
    final List<Rule> _rules = queryRules(_statement);
    // Since id is the primary key the query gives at most one row, and no match returns null.
    return _rules.isEmpty() ? null : _rules.get(0);
  }

  /**
   * Reads every row of the query inside a transaction, then releases the pooled statement.
   */
  private List<Rule> queryRules(final RoomSQLiteQuery _statement) {
    __db.beginTransaction();
    try {
      final Cursor _cursor = __db.query(_statement);
      try {
        final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
        final int _cursorIndexOfIdx = _cursor.getColumnIndexOrThrow("idx");
        final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
        final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
        final int _cursorIndexOfOutboundTag = _cursor.getColumnIndexOrThrow("outboundTag");
        final int _cursorIndexOfNetwork = _cursor.getColumnIndexOrThrow("network");
        final int _cursorIndexOfPort = _cursor.getColumnIndexOrThrow("port");
        final int _cursorIndexOfMatchList = _cursor.getColumnIndexOrThrow("matchList");
        final List<Rule> _result = new ArrayList<Rule>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          // The Rule constructor parses the matchList column. A blank column gives no entries,
          // while text that is not a JSON array of type/content objects throws; the finally blocks
          // then close the cursor and end the transaction without marking it successful.
          _result.add(new Rule(_cursor.getInt(_cursorIndexOfId), _cursor.getInt(_cursorIndexOfIdx),
              _cursor.getString(_cursorIndexOfName), _cursor.getString(_cursorIndexOfType),
              _cursor.getString(_cursorIndexOfOutboundTag), _cursor.getString(_cursorIndexOfNetwork),
              _cursor.getString(_cursorIndexOfPort), _cursor.getString(_cursorIndexOfMatchList)));
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }
}
