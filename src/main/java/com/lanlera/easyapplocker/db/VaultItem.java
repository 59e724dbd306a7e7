/*
 * One row of the VaultItem table: a stored media file with its thumbnail, source path, size,
 * duration, creation time, type and folder. Fields without @DatabaseField, and the transient EXIF
 * holder, live only in memory and are neither stored nor written to the table.
 */
package com.lanlera.easyapplocker.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import exif.ExifInfo;

import java.io.Serializable;

@DatabaseTable(tableName = "VaultItem")
public class VaultItem implements Serializable {
    /**
     * These values go in the type column, which DBAdapter filters on; new items default to the
     * image type.
     */
    public static final int VAULT_TYPE_IMG = 0;
    public static final int VAULT_TYPE_VIDEO = 1;
    public static final int VAULT_TYPE_OTHER = 2;
    @DatabaseField(generatedId = true)
    public long id;
    @DatabaseField
    public String path;
    @DatabaseField
    public String thumbnail;
    @DatabaseField
    public String originalPath;
    @DatabaseField
    public long duration;
    @DatabaseField
    public int width, height;
    @DatabaseField
    public int type = VAULT_TYPE_IMG;
    public String fileNameWithoutEALV;
    @DatabaseField
    public long createTime;
    /**
     * The empty default matches the column that the version-3 migration adds.
     */
    @DatabaseField(defaultValue = "")
    public String folderName="";
    public int folderCount;

    public int state=0;
    public boolean selected;
    /**
     * transient also keeps this out of Java serialization, so it is lost when the item is passed
     * as a Serializable extra.
     */
    public transient ExifInfo exifInterface;
}
