/*
 * Maps work spec ids to names in the WorkName table. insert adds one name/id pair inside a write
 * transaction, and getNamesByWorkSpecId lists every name stored for an id through a pooled query
 * that is released after the cursor is read.
 */
package app.storage.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import java.util.ArrayList;
import java.util.List;

import room.EntityInsertionAdapter;
import room.RoomSqlQuery;
import roomutil.DbUtil;
import sqlite.SqliteStatementWriter;

public final class WorkNameDaoImpl implements WorkNameDao {
    private final RoomDatabase db;

    private final EntityInsertionAdapter<WorkName> insertAdapter;

    public WorkNameDaoImpl(RoomDatabase __db) {
        this.db = __db;
        this.insertAdapter = new EntityInsertionAdapter<WorkName>(__db) {
            @Override
            public String createQuery() {
                // INSERT OR IGNORE drops a row that conflicts on a unique column without error, so
                // a repeated pair leaves the existing row untouched.
                return "INSERT OR IGNORE INTO `WorkName` (`name`,`work_spec_id`) VALUES (?,?)";
            }

            @Override
            public void bind(SqliteStatementWriter statement, WorkName value) {
                if (value.name == null)
                    statement.bindNull(1);
                else
                    statement.bindString(1, value.name);
                if (value.workSpecId == null)
                    statement.bindNull(2);
                else
                    statement.bindString(2, value.workSpecId);
            }
        };
    }

    @Override
    public List<String> getNamesByWorkSpecId(String workSpecId) {
        List<String> _result;
        RoomSqlQuery _statement = RoomSqlQuery.acquire("SELECT name FROM workname WHERE work_spec_id=?", 1);
        int _argIndex = 1;
        // A null id binds NULL, and in SQL work_spec_id=NULL matches no row, so the result is an
        // empty list.
        if (workSpecId == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, workSpecId);
        }
        this.db.assertNotSuspendingTransaction();
        Cursor _cursor = DbUtil.query(this.db, _statement, false, null);
        try {
            // The list is presized from the row count; with no matching rows it stays empty rather
            // than null.
            _result = new ArrayList<>(_cursor.getCount());
            while (_cursor.moveToNext())
                _result.add(_cursor.getString(0));
        } finally {
            _cursor.close();
            _statement.release();
        }
        return _result;
    }

    @Override
    public void insert(WorkName workName) {
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            this.insertAdapter.insert(workName);
            // Committing only after insert returns lets finally roll back a failed insert.
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }
}
