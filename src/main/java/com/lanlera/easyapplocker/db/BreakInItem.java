/*
 * One row of the BreakInLogs table mapped by ORMLite, and Serializable so it can be passed as an
 * Intent extra; picFile holds ';'-separated file names, while read and upload are 0/1 flags
 * filtered by DBAdapter.
 */
package com.lanlera.easyapplocker.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "BreakInLogs")
public class BreakInItem implements Serializable {
    @DatabaseField(generatedId = true)
    public long id;
    @DatabaseField
    public String appName;
    @DatabaseField
    public long startTime,endTime;
    @DatabaseField
    public int read;
    @DatabaseField
    public int unlock;
    @DatabaseField
    public String picFile;
    @DatabaseField
    public int upload;
    @DatabaseField
    public int failedCount=0;

    /**
     * Not a database column, so this selection mark is held in memory only and never stored.
     */
    public boolean selected;
}
