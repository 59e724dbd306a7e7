/*
 * Creates and migrates the SQLite file data.db for the VaultItem and BreakInItem classes and hands
 * out ORMLite DAOs for them. A fresh install creates both tables at the current schema. An upgrade
 * runs, in order, each step whose version the old database is below, so a version-1 database gets
 * all three steps and a version-3 database only the last. Errors are printed and not rethrown, so
 * a failed step leaves the schema partly migrated without signalling the caller.
 */
package com.lanlera.easyapplocker.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DBHelper extends OrmLiteSqliteOpenHelper {
    public static final String DATABASE_NAME = "data.db";
    /**
     * Raising this calls onUpgrade on existing installs, so each increase needs a matching step
     * there.
     */
    private static final int DATABASE_VERSION =4;

	private static final String LOG_TAG = DBHelper.class.getSimpleName();
    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void clearTable(Class<?> dc){
        try {
            TableUtils.clearTable(connectionSource,dc);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, VaultItem.class);
            TableUtils.createTable(connectionSource, BreakInItem.class);

        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            if (oldVersion < 2) {
                TableUtils.createTable(connectionSource, BreakInItem.class);
            }
            if(oldVersion<3){
                // Existing vault rows get an empty folder name, matching the field's default in
                // VaultItem.
                getVaultItemDao().executeRaw("ALTER TABLE `VaultItem` ADD COLUMN folderName STRING DEFAULT '';");
            }
            if(oldVersion<4){
                // Existing break-in rows default to upload = 1, so they count as already uploaded
                // and fall outside DBAdapter's upload = 0 queries.
                getBreakInLogsDao().executeRaw("ALTER TABLE `BreakInLogs` ADD COLUMN upload INTEGER DEFAULT 1;");
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	public Dao<BreakInItem, Long> getBreakInLogsDao() throws SQLException {
		// DaoManager caches DAOs per connection source and class, so repeated calls reuse one DAO.
		return DaoManager.createDao(connectionSource, BreakInItem.class);
	}

	public Dao<VaultItem, Long> getVaultItemDao() throws SQLException {
		return DaoManager.createDao(connectionSource, VaultItem.class);
	}
}
