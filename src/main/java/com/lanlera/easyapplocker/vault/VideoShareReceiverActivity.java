/*
 * Receives videos shared from other apps and imports all of them without asking. loadVideos turns
 * the URI of one ACTION_SEND, or the several URIs of ACTION_SEND_MULTIPLE, into VideoItem entries
 * in the inherited videos list. onVideosLoaded then checks every row and calls importSelected, and
 * finishWithOk opens MyLockActivity for this package. Items without a matching media store row get
 * a new target path under DCIM/EasyAppLock.
 */
package com.lanlera.easyapplocker.vault;

import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;

import com.lanlera.easyapplocker.MyLockActivity;

import java.io.File;
import java.util.ArrayList;

public class VideoShareReceiverActivity extends SelectVideoActivity {

    private Handler handler = new Handler();
    private String extension = "mp4";

    /**
     * Returns the duration in milliseconds, or 0 when the source cannot be opened or the value is
     * missing or not a number.
     */
    private long extractDuration(String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);

            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Item ids are 0 for a single share and 0, -1, -2 and so on for several shares, taken from the
     * list position.
     */
    private void addSharedVideo(Uri shareUri, int itemId) {
        if (shareUri == null) {
            return;
        }
        String scheme = shareUri.getScheme();
        // A file URI already gives a usable path, so the duration is read from it directly.
        if (scheme.equals("file")) {
            VideoItem item = new VideoItem();
            item.id = itemId;
            item.path = shareUri.getPath();
            item.duration = extractDuration(item.path);
            item.uri = shareUri;
            videos.add(item);
        } else if (scheme.equals("content")) {
            String[] proj = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION};
            VideoItem item = null;
            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(shareUri, proj, null, null, null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (cursor != null) {
                // The row is used only when it comes back with all three projected columns.
                if (cursor.moveToFirst() && cursor.getColumnCount() == 3) {
                    int idColumn = cursor.getColumnIndex(MediaStore.Video.Media._ID);
                    long id = cursor.getLong(idColumn);
                    int pathColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                    String path = cursor.getString(pathColumn);
                    int durationColumn = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
                    long duration = cursor.getLong(durationColumn);
                    item = new VideoItem();
                    item.id = id;
                    item.path = path;
                    item.duration = duration;
                    item.uri = shareUri;
                    if (path != null) {
                        videos.add(item);
                    }
                    // deleteById is true only when the media store row with this id has the same
                    // data path.
                    item.deleteById = isInMediaStore(item.id, path);
                }
                cursor.close();
            }
            // Also reached for a row without a data path, which was not added above. The new file
            // name is the current time in milliseconds plus the position (ids count down from 0),
            // so items of one loop differ, and ".mp4".
            if (item == null || !videos.contains(item)) {
                // No media store entry: import into a new file under DCIM/EasyAppLock
                item = new VideoItem();
                File dcimFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                File ourFolder = new File(dcimFolder, "EasyAppLock");
                if (!ourFolder.exists()) {
                    ourFolder.mkdir();
                }
                File videoFile = new File(ourFolder, System.currentTimeMillis() - itemId + "." + extension);
                item.id = itemId;
                item.path = videoFile.getPath();
                item.duration = 0;
                item.uri = shareUri;
                item.deleteById = false;
                videos.add(item);
            }
        }
    }

    private void addSharedVideos(Intent intent) {
        ArrayList<Uri> videoUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (videoUris != null) {
            for (int i = 0; i < videoUris.size(); i++) {
                Uri uri = videoUris.get(i);
                addSharedVideo(uri, -i);
            }
        }
    }

    /**
     * Queries the external video table by id; a missing row, a different path or any exception
     * gives false.
     */
    private boolean isInMediaStore(long id, String path) {
        String[] proj = {"_id", "_data"};
        Cursor cursor;
        try {
            cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, "_id=" + id, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int pathColumn = cursor.getColumnIndex("_data");
                    String storedPath = cursor.getString(pathColumn);
                    if (storedPath != null && storedPath.equals(path)) {
                        cursor.close();
                        return true;
                    }
                }
                cursor.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    protected void loadVideos() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Only video MIME types are accepted; any other share leaves the list empty, and
        // onVideosLoaded then finishes the screen.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("video/")) {
                Uri shareUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                addSharedVideo(shareUri, 0);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("video/")) {
                addSharedVideos(intent);
            }
        }
    }

    @Override
    protected void finishWithOk() {
        // Opens MyLockActivity with this app's package name in the "packageName" extra, then
        // closes this screen.
        startActivity(new Intent(VideoShareReceiverActivity.this, MyLockActivity.class).putExtra("packageName", getPackageName()));
        finish();
    }

    @Override
    protected void onVideosLoaded() {
        // After 500 ms an empty list closes the screen; otherwise every row is checked so that
        // importSelected takes them all.
        handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (videos.size() == 0) {
                        finish();
                        return;
                    }
                    for (int i = 0; i < videos.size(); i++) {
                        gridView.setItemChecked(i, true);
                    }
                    importSelected();
                }
            }, 500);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
