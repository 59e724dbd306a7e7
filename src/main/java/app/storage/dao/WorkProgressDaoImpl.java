/*
 * Stores and clears serialized work progress in the WorkProgress table. insert writes one
 * id/progress pair, converting the progress Data to bytes, while deleteAll and delete remove rows
 * with two shared prepared statements. Each write runs inside its own transaction, and each shared
 * statement is acquired before the transaction and released after it ends, so the compiled
 * statement returns to reuse on success or failure.
 */
package app.storage.dao;

import androidx.room.RoomDatabase;
import androidx.work.Data;

import room.EntityInsertionAdapter;
import room.SharedSqliteStatement;
import sqlite.SqliteStatementWriter;

public final class WorkProgressDaoImpl implements WorkProgressDao {
    private final RoomDatabase db;

    private final EntityInsertionAdapter<WorkProgress> insertAdapter;

    private final SharedSqliteStatement deleteAllStatement;

    private final SharedSqliteStatement deleteByIdStatement;

    public WorkProgressDaoImpl(RoomDatabase __db) {
        this.db = __db;
        this.insertAdapter = new EntityInsertionAdapter<WorkProgress>(__db) {
            @Override
            public String createQuery() {
                // Replacing on conflict keeps only the newest progress for a row that collides on
                // a unique column.
                return "INSERT OR REPLACE INTO `WorkProgress` (`work_spec_id`,`progress`) VALUES (?,?)";
            }

            @Override
            public void bind(SqliteStatementWriter statement, WorkProgress value) {
                if (value.workSpecId == null)
                    statement.bindNull(1);
                else
                    statement.bindString(1, value.workSpecId);
                // Progress is serialized with Data.toByteArray; a null result is stored as NULL
                // rather than an empty blob.
                byte[] _tmp = Data.toByteArray(value.progress);
                if (_tmp == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindBlob(2, _tmp);
                }
            }
        };
        // Shared statements compile their SQL once and hand out one reusable statement through
        // acquire and release.
        this.deleteAllStatement = new SharedSqliteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM WorkProgress";
            }
        };
        this.deleteByIdStatement = new SharedSqliteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE from WorkProgress where work_spec_id=?";
            }
        };
    }

    @Override
    public void insert(WorkProgress progress) {
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            this.insertAdapter.insert(progress);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        this.db.assertNotSuspendingTransaction();
        // The statement is acquired before the transaction opens and released in finally only
        // after endTransaction, keeping acquire and release paired even if the delete throws.
        SqliteStatementWriter _stmt = this.deleteAllStatement.acquire();
        this.db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
            this.deleteAllStatement.release(_stmt);
        }
    }

    @Override
    public void delete(String workSpecId) {
        this.db.assertNotSuspendingTransaction();
        SqliteStatementWriter _stmt = this.deleteByIdStatement.acquire();
        int _argIndex = 1;
        // A null id binds NULL, which matches no row, so nothing is deleted.
        if (workSpecId == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, workSpecId);
        }
        this.db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.db.setTransactionSuccessful();
        } finally {
            // Ending the transaction before releasing means the statement is not returned for
            // reuse until this write is committed or rolled back.
            this.db.endTransaction();
            this.deleteByIdStatement.release(_stmt);
        }
    }
}
