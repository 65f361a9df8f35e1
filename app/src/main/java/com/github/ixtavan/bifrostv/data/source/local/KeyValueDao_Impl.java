/*
 * Writes and reads single rows of the store table. put upserts through an insertion adapter built
 * once in the constructor and runs inside a transaction. get runs a parameterized lookup by key
 * and maps the matching row back into a KeyValuePair.
 */
package com.github.ixtavan.bifrostv.data.source.local;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.github.ixtavan.bifrostv.data.KeyValuePair;

@SuppressWarnings("unchecked")
public class KeyValueDao_Impl implements KeyValueDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfKeyValuePair;

  public KeyValueDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The adapter compiles its INSERT once and binds each pair into it. Because key is the table's
    // primary key, OR REPLACE turns put into an upsert.
    this.__insertionAdapterOfKeyValuePair = new EntityInsertionAdapter<KeyValuePair>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `store`(`key`,`value`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, KeyValuePair value) {
        // Bind indexes are 1-based and follow the column list, so 1 is key and 2 is value. A null
        // getter result is bound as SQL NULL.
        if (value.getKey() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getKey());
        }
        if (value.getValue() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getValue());
        }
      }
    };
  }

  @Override
  public void put(KeyValuePair keyValuePair) {
    // If the insert throws, setTransactionSuccessful is never reached and endTransaction rolls the
    // write back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfKeyValuePair.insert(keyValuePair);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public KeyValuePair get(String key) {
    final String _sql = "SELECT * FROM store WHERE `key`=?";
    // Takes a pooled statement with one bind slot; the release in the finally block returns it to
    // the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
    __db.beginTransaction();
    try {
      final Cursor _cursor = __db.query(_statement);
      try {
        final int _cursorIndexOfKey = _cursor.getColumnIndexOrThrow("key");
        final int _cursorIndexOfValue = _cursor.getColumnIndexOrThrow("value");
        final KeyValuePair _result;
        // Because key is the primary key, at most one row can match. When none does, get returns
        // null instead of throwing, so callers must handle a missing key.
        if(_cursor.moveToFirst()) {
          final String _tmpKey;
          _tmpKey = _cursor.getString(_cursorIndexOfKey);
          final String _tmpValue;
          _tmpValue = _cursor.getString(_cursorIndexOfValue);
          _result = new KeyValuePair(_tmpKey,_tmpValue);
        } else {
          _result = null;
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
