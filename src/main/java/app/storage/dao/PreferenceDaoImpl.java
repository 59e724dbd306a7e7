/*
 * Stores and reads Preference rows in a Room database. insert writes a key and an optional long
 * value through a prepared adapter inside a write transaction, and getLongValue reads that value
 * back by key with a pooled query.
 */
package app.storage.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import room.EntityInsertionAdapter;
import room.RoomSqlQuery;
import roomutil.DbUtil;
import sqlite.SqliteStatementWriter;

public final class PreferenceDaoImpl implements PreferenceDao {
    private final RoomDatabase db;

    private final EntityInsertionAdapter<Preference> insertAdapter;

    public PreferenceDaoImpl(RoomDatabase __db) {
        this.db = __db;
        this.insertAdapter = new EntityInsertionAdapter<Preference>(__db) {
            @Override
            public String createQuery() {
                // INSERT OR REPLACE means a row that conflicts on a unique column is replaced, so
                // writing the same key again overwrites its long_value instead of failing.
                return "INSERT OR REPLACE INTO `Preference` (`key`,`long_value`) VALUES (?,?)";
            }

            @Override
            public void bind(SqliteStatementWriter statement, Preference value) {
                // Null fields are bound as SQL NULL; binding order must match the column list in
                // createQuery.
                if (value.key == null)
                    statement.bindNull(1);
                else
                    statement.bindString(1, value.key);
                if (value.longValue == null)
                    statement.bindNull(2);
                else
                    statement.bindLong(2, value.longValue);
            }
        };
    }

    @Override
    public void insert(Preference preference) {
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            this.insertAdapter.insert(preference);
            // endTransaction in finally commits only when this line was reached, so an exception
            // from insert rolls the write back.
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public Long getLongValue(String key) {
        RoomSqlQuery _statement = RoomSqlQuery.acquire("SELECT long_value FROM Preference where `key`=?", 1);
        int _argIndex = 1;
        if (key == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, key);
        }
        this.db.assertNotSuspendingTransaction();
        Cursor _cursor = DbUtil.query(this.db, _statement, false, null);
        try {
            Long _result;
            // An absent key and a stored NULL long_value both return null, so callers cannot tell
            // them apart.
            if (_cursor.moveToFirst()) {
                if (_cursor.isNull(0)) {
                    _result = null;
                } else {
                    _result = Long.valueOf(_cursor.getLong(0));
                }
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // Cursor close and query release run on every path, including exceptions, so the
            // pooled query is always returned.
            _cursor.close();
            _statement.release();
        }
    }
}
