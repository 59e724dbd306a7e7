/*
 * Receives images shared into the app by a single or multiple send intent and turns each stream
 * URI into a PhotoItem in the inherited photos list. A file URI is taken as it is. A content URI
 * is looked up for its MediaStore id and path, and isPathMatching checks that path against the
 * external images table. A URI without a usable entry gets a new target file under
 * DCIM/EasyAppLock. Once photos are ready, every grid row is checked and the import starts half a
 * second later, while an empty list or a cancelled import closes the activity.
 */
package com.lanlera.easyapplocker.vault;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;

import com.lanlera.easyapplocker.MyLockActivity;

import java.io.File;
import java.util.ArrayList;

public class ImageShareReceiverActivity extends SelectPicsActivity {

    /**
     * Runs the delayed start in onPhotosReady.
     */
    private Handler handler = new Handler();
    /**
     * Extension of every fallback file under DCIM, whatever the shared MIME type was.
     */
    private String extension = "jpg";

    /**
     * The id is the position of the URI in the share: 0 for a single image, or 0, -1, -2 and so on
     * for several. A scheme other than file or content adds nothing.
     */
    private void addUri(Uri uri, int id) {
        if (uri == null) return;
        String scheme = uri.getScheme();

        if (scheme.equals("file")) {
            PhotoItem item = new PhotoItem();
            item.id = id;
            item.path = uri.getPath();
            item.uri = uri;
            photos.add(item);
        } else if (scheme.equals("content")) {
            String[] proj = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
            Cursor cursor = null;
            PhotoItem item = null;
            try {
                cursor = this.getContentResolver().query(uri, proj, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        // Only a row with both projected columns builds an item; any other shape
                        // leaves item null so the DCIM fallback below applies.
                        if (cursor.getColumnCount() == 2) {
                            String path = cursor.getString(1);
                            item = new PhotoItem();
                            item.id = cursor.getLong(0);
                            item.path = path;
                            item.uri = uri;
                            // A null DATA path leaves item set but not added, so the fallback below
                            // receives that URI.
                            if (path != null) {
                                photos.add(item);
                            }
                            // This is computed even when the path is null, but such an item is
                            // later replaced by the fallback. It is true only when the external
                            // images row with this id stores the same path.
                            item.fromMediaStore = isPathMatching(item.id, path);
                        }
                    }
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A half-built item is dropped; the fallback below takes the URI.
                photos.remove(item);
                if (cursor != null) cursor.close();
            }
            // Also reached when the query threw, returned no cursor, no rows or no DATA path.
            if (item == null || !photos.contains(item)) {
                // No readable media entry: import into a new file under DCIM
                item = new PhotoItem();
                File baseDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "EasyAppLock");
                if (!baseDir.exists()) {
                    baseDir.mkdir();
                }
                // The name is the current millisecond time plus the position (ids count down from
                // 0), so items of one loop differ, and "jpg", whatever the shared MIME type was.
                File pictureFile = new File(baseDir, System.currentTimeMillis() - id + "." + extension);
                item.id = id;
                item.path = pictureFile.getPath();
                item.uri = uri;
                item.fromMediaStore = false;
                photos.add(item);

            }
        }
    }

    /**
     * Position i gets id -i, so three images get ids 0, -1 and -2. A missing list adds nothing,
     * and null entries are skipped by addUri.
     */
    private void addUris(Intent intent) {
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (imageUris != null) {
            for (int i = 0; i < imageUris.size(); i++) {
                Uri imageUri = imageUris.get(i);
                addUri(imageUri, -i);
            }
        }
    }

    /**
     * Queries the external images table for the given id. It returns false when there is no
     * cursor, no row, a null stored path or a different one. For example, id 42 stored as
     * /sdcard/DCIM/a.jpg matches only that exact path.
     */
    private boolean isPathMatching(long id, String path) {
        Cursor cursor = null;
        String[] proj = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
        cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, "_id=" + id, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int pathColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                String storedPath = cursor.getString(pathColumn);
                if (storedPath != null && storedPath.equals(path)) {
                    cursor.close();
                    return true;
                }
            }
            cursor.close();
        }
        return false;
    }

    @Override
    protected void loadPhotoList() {
        // Get intent, action and MIME type
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // Any other action, or a MIME type outside image/, leaves photos empty, and onPhotosReady
        // then finishes the activity.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                addUri(uri, 0);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)
                && type != null) {
            if (type.startsWith("image/")) {
                addUris(intent);
            }
        }

    }

    @Override
    protected void finishWithResult() {
        // Instead of returning a result, opens MyLockActivity with this package name in the
        // "packageName" extra, then closes this activity.
        Intent i = new Intent(this, MyLockActivity.class).putExtra("packageName", getPackageName());
        startActivity(i);
        finish();
    }

    @Override
    protected void onPhotosReady() {
        // After 500 ms, rows 0 through size-1 are checked, so grid positions are taken to follow
        // the order of photos.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (photos.size() == 0) {
                    finish();
                } else {
                    for (int i = 0; i < photos.size(); i++) {
                        gridView.setItemChecked(i, true);
                    }
                    startImport();
                }
            }
        }, 500);

    }

    @Override
    protected void onImportCancelled() {
        finish();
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
