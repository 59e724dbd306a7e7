package com.lanlera.easyapplocker.vault.cloud;

import com.google.api.services.drive.model.File;
import com.lanlera.easyapplocker.db.VaultItem;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the Drive sync list: a vault folder of one type and its Drive folder. localItems are
 * the vault items still to upload, remoteItems the Drive files still to download.
 */
public class SyncFolder {
    public String folderName;
    public List<VaultItem> localItems = new ArrayList<>();
    public List<File> remoteItems = new ArrayList<>();
    /** Names of the files known to be both in the vault and on Drive. */
    public List<String> syncedNames = new ArrayList<>();
    public String thumbnail;
    /** 0 photos, 1 videos. */
    public int type;
    public int count;
    public boolean syncing;
    public int done;
    public int total;
    public String remoteFolderId;
    public SyncFileProgress currentProgress;

    /** The files still to transfer, both ways. */
    public int getTotalCount() {
        return localItems.size() + remoteItems.size();
    }

    /** The file being transferred. */
    public static class SyncFileProgress {
        public String fileName;
        public long fileSize;
        public long bytesDone;
        /** 1 running, 0 done, -1 failed. */
        public int state;
        /** 0 upload, 1 download. */
        public int direction;
    }
}
