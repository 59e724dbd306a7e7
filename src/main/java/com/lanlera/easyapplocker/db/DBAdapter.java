/*
 * Process-wide access to the VaultItem and BreakInLogs tables through one lazily created instance
 * that holds a DBHelper and a writable connection. Each query or update method catches database
 * errors, prints them, and returns null, 0 or nothing rather than throwing, so callers must handle
 * null lists. close() releases the helper and clears the static instance; the next instance(ctx)
 * call then builds a fresh helper and connection. Break-in rows are selected by their read and
 * upload flags, vault rows by type and folderName.
 */
package com.lanlera.easyapplocker.db;

import android.content.Context;

import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.List;

public class DBAdapter {
    private static DBAdapter instance;
    private Context mContext;
    protected DBHelper mDbHelper;
    AndroidDatabaseConnection mConnection;
    /**
     * The helper comes from OpenHelperManager's reference count and is released in close(); the
     * connection wraps the writable database in read-write mode.
     */
    protected DBAdapter(Context context) {
        mContext = context;
        mDbHelper = OpenHelperManager.getHelper(context, DBHelper.class);
        mConnection = new AndroidDatabaseConnection(mDbHelper.getWritableDatabase(), true);
    }

    /**
     * Synchronized so concurrent first calls cannot build two instances; the context from the
     * first call is kept and later ones are ignored.
     */
    public static synchronized DBAdapter instance(Context ctx) {
        if (instance == null) {
            instance = new DBAdapter(ctx);
        }
        return instance;
    }

    /**
     * The mDbHelper guard makes a second close a no-op; methods called on this same object after
     * close fail because the helper is null.
     */
    public void close() {
        if (mDbHelper != null) {
            OpenHelperManager.releaseHelper();
            mConnection.closeQuietly();
            mConnection  =null;
            mDbHelper = null;

            // Clearing the static field lets instance() rebuild the adapter on the next call.
            instance = null;
        }
    }

    public void deleteAllBreakInItems() {
        try {
            mDbHelper.getBreakInLogsDao().deleteBuilder().delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    public void deleteAllVaultItems() {
        try {

            mDbHelper.getVaultItemDao().deleteBuilder().delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void deleteBreakInItem(long id) {
        try {
            mDbHelper.getBreakInLogsDao().deleteById(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void deleteVaultItem(long id) {
        try {

            mDbHelper.getVaultItemDao().deleteById(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public List<BreakInItem> getAllBreakInItems() {
        try {
            // orderBy("id", false) sorts descending, so the newest rows come first.
            return mDbHelper.getBreakInLogsDao().queryBuilder().orderBy("id", false).query();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public List<BreakInItem> getAllNeedUploadBreakInItems() {
        try {
            // Returns at most the five newest rows that are both unread (read = 0) and not
            // uploaded (upload = 0).
            return mDbHelper.getBreakInLogsDao().queryBuilder().orderBy("id", false).limit(5L).where().eq("read", 0).and().eq("upload", 0).query();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    public long getAllNeedUploadBreakInItemsCount(){
        try {
            // Same filter as above without the limit; the ordering does not affect the count.
            return mDbHelper.getBreakInLogsDao().queryBuilder().orderBy("id", false).where().eq("read", 0).and().eq("upload", 0).countOf();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
    public long getAllVaultItemCount(){
        try {
            return mDbHelper.getVaultItemDao().queryBuilder().countOf();
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public List<VaultItem> getAllVaultItems(int type) {
        try {
            return mDbHelper.getVaultItemDao().queryBuilder().orderBy("id", false).where().eq("type", type).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }
    public List<VaultItem> getFolderNames(int vaultType){
        try {
            // Groups by folderName so one VaultItem comes back per distinct folder of the given
            // type.
            return mDbHelper.getVaultItemDao().queryBuilder().groupBy("folderName").distinct().orderBy("id", false).where().eq("type", vaultType).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public long getNewBreakInItemCount() {
        try {
            // Counts unread rows whatever their upload flag.
            return mDbHelper.getBreakInLogsDao().queryBuilder().where().eq("read", 0).countOf();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public void insertBreakInItem(BreakInItem item) {
        try {
            // createOrUpdate inserts when the id is not yet stored and updates the existing row
            // otherwise.
            mDbHelper.getBreakInLogsDao().createOrUpdate(item);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void insertVaultItem(VaultItem item) {
        try {
            mDbHelper.getVaultItemDao().createOrUpdate(item);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void insertVaultItems(List<VaultItem> items) {
        if(items==null){
            return;
        }
        try {
            // Insert all items in a single transaction
            Dao<VaultItem, Long> vaultItemDao = mDbHelper.getVaultItemDao();
            vaultItemDao.setAutoCommit(mConnection, false);
            for (VaultItem item:items) {
                 // createIfNotExists leaves an item alone when a row with its id already exists.
                 vaultItemDao.createIfNotExists(item);
            }

            vaultItemDao.commit(mConnection);
            vaultItemDao.setAutoCommit(mConnection, true);
        } catch (Exception e) {
            e.printStackTrace();
            // A failed batch is rolled back, so the shared connection leaves the transaction.
            try {
                // Rolls back only if the connection is still out of auto-commit mode; a null
                // savepoint rolls back the whole transaction.
                if (!mConnection.isAutoCommit()) mConnection.rollback(null);
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
    }

    public VaultItem queryVaultItem(long id) {
        try {
            return mDbHelper.getVaultItemDao().queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * No where clause, so every break-in row gets this read value.
     */
    public void setAllBreakInItemsRead(int read) {
        try {
            UpdateBuilder<BreakInItem, Long> updateBuilder = mDbHelper.getBreakInLogsDao().updateBuilder();
            updateBuilder.updateColumnValue("read", read);
            updateBuilder.update();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Marks every break-in row as uploaded, with no filter.
     */
    public void setAllBreakInItemsUpload() {
        try {
            UpdateBuilder<BreakInItem, Long> updateBuilder = mDbHelper.getBreakInLogsDao().updateBuilder();
            updateBuilder.updateColumnValue("upload", 1);
            updateBuilder.update();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void setBreakInItemsUpload(long id){
        try {
            UpdateBuilder<BreakInItem, Long> updateBuilder = mDbHelper.getBreakInLogsDao().updateBuilder();
            // le matches every id up to and including the given one, so id 7 marks rows 1 through
            // 7, older rows included.
            updateBuilder.updateColumnValue("upload",1).where().le("id",id);
            updateBuilder.update();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateVaultItem(VaultItem item) {
        try {
            mDbHelper.getVaultItemDao().update(item);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Renames a folder within one type only; rows of other types with the same folder name keep
     * it.
     */
    public void updateVaultItem(int type, String oldFolderName, String newFolderName) {
        try {
            UpdateBuilder<VaultItem, Long> updateBuilder = mDbHelper.getVaultItemDao().updateBuilder();
            updateBuilder.updateColumnValue("folderName",newFolderName)
                    .where().eq("type",type).and().eq("folderName",oldFolderName);
            updateBuilder.update();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public List<VaultItem> getAllVaultItems() {
        try {
            return mDbHelper.getVaultItemDao().queryBuilder().orderBy("id", false).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }
    public List<VaultItem> getAllVaultItems(int type,String folderName) {
        try {
            return mDbHelper.getVaultItemDao().queryBuilder().orderBy("id", false).where().eq("type", type).and().eq("folderName",folderName).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }
}
