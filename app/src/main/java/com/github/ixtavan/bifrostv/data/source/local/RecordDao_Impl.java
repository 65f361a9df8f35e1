/*
 * Implements RecordDao over a RoomDatabase. Inserts go through a prepared INSERT OR REPLACE
 * adapter, clearing reuses one shared DELETE statement, and reads map the newest-first query rows
 * back into TrafficRecord objects. Each method runs in its own transaction that is marked
 * successful only after the work finishes, so a thrown exception lets endTransaction roll back.
 * Pooled statements are released in finally blocks.
 */
package com.github.ixtavan.bifrostv.data.source.local;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.github.ixtavan.bifrostv.data.TrafficRecord;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class RecordDao_Impl implements RecordDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfTrafficRecord;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public RecordDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTrafficRecord = new EntityInsertionAdapter<TrafficRecord>(__db) {
      @Override
      public String createQuery() {
        // `nullif(?, 0)` lets a record with id 0 get a new id from the table.
        return "INSERT OR REPLACE INTO `record`(`id`,`time`,`uid`,`tag`,`network`,`protocol`,`address`,`addressFamily`,`packages`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TrafficRecord value) {
        // Positions 1 to 9 follow the column list in the INSERT text; changing one without the
        // other stores values in the wrong columns.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getTime());
        stmt.bindLong(3, value.getUid());
        stmt.bindString(4, value.getTag());
        stmt.bindString(5, value.getNetwork());
        stmt.bindString(6, value.getProtocol());
        stmt.bindString(7, value.getAddress());
        stmt.bindLong(8, value.getAddressFamily());
        stmt.bindString(9, value.getPackages());
      }
    };
    // The DELETE statement is compiled once and shared, so deleteAll must acquire it and release
    // it again whatever happens.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM record";
      }
    };
  }

  @Override
  public void insertRecord(final TrafficRecord record) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfTrafficRecord.insert(record);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<TrafficRecord> getRecords(final int limit) {
    // In SQLite a negative limit means no upper bound, and a limit of zero returns an empty list.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM record ORDER BY time DESC LIMIT ?", 1);
    _statement.bindLong(1, limit);
    __db.beginTransaction();
    try {
      final Cursor _cursor = __db.query(_statement);
      try {
        // Column positions are looked up by name once, so the row loop does not depend on the
        // table's column order; a missing column throws IllegalArgumentException.
        final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
        final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
        final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
        final int _cursorIndexOfTag = _cursor.getColumnIndexOrThrow("tag");
        final int _cursorIndexOfNetwork = _cursor.getColumnIndexOrThrow("network");
        final int _cursorIndexOfProtocol = _cursor.getColumnIndexOrThrow("protocol");
        final int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("address");
        final int _cursorIndexOfAddressFamily = _cursor.getColumnIndexOrThrow("addressFamily");
        final int _cursorIndexOfPackages = _cursor.getColumnIndexOrThrow("packages");
        final List<TrafficRecord> _result = new ArrayList<TrafficRecord>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          // Arguments follow the TrafficRecord constructor order, and the stored id is kept so a
          // later save replaces the same row.
          _result.add(new TrafficRecord(_cursor.getInt(_cursorIndexOfId), _cursor.getLong(_cursorIndexOfTime),
              _cursor.getInt(_cursorIndexOfUid), _cursor.getString(_cursorIndexOfTag),
              _cursor.getString(_cursorIndexOfNetwork), _cursor.getString(_cursorIndexOfProtocol),
              _cursor.getString(_cursorIndexOfAddress), _cursor.getInt(_cursorIndexOfAddressFamily),
              _cursor.getString(_cursorIndexOfPackages)));
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        // The cursor is closed and the pooled query released before the transaction ends, even
        // when reading a row fails.
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }
}
