// Stand-in for the phone's media store (authority "media"): it indexes the image and video files
// under the external storage directory (hidden folders left out) into an in-memory table with the
// MediaStore columns, refreshed from the disk before each call, and serves the usual Uris
// (content://media/external/images/media[/id], .../video/media[/id], .../file, the thumbnail tables,
// which stay empty): query with selection and order, insert (a new file under RELATIVE_PATH/
// DISPLAY_NAME), delete (row and file), open the files, video durations (read with
// MediaMetadataRetriever), and MediaStore.createDeleteRequest, whose PendingIntent opens
// MediaRequestActivity. Registered by Device.install.
package device;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT,"
                + " title TEXT, mime_type TEXT, media_type INTEGER, _size INTEGER, date_added INTEGER,"
                + " date_modified INTEGER, datetaken INTEGER, width INTEGER, height INTEGER, orientation INTEGER,"
                + " duration INTEGER, relative_path TEXT, bucket_display_name TEXT, is_pending INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, image_id INTEGER, video_id INTEGER,"
                + " _data TEXT, kind INTEGER, width INTEGER, height INTEGER)");
        return true;
    }

    private static File root() {
        return Environment.getExternalStorageDirectory();
    }

    private static String mimeOf(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }

    /** Adds rows for new media files and drops the rows whose file is gone. */
    private synchronized void scan() {
        List<String> gone = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT _data FROM files", null)) {
            while (c.moveToNext()) if (!new File(c.getString(0)).exists()) gone.add(c.getString(0));
        }
        for (String path : gone) db.delete("files", "_data=?", new String[]{path});
        scanDir(root());
    }

    private void scanDir(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.getName().startsWith(".")) continue;
            if (f.isDirectory()) {
                scanDir(f);
                continue;
            }
            String mime = mimeOf(f.getName());
            if (mime == null || !(mime.startsWith("image/") || mime.startsWith("video/"))) continue;
            ContentValues v = new ContentValues();
            v.put("_data", f.getPath());
            v.put("mime_type", mime);
            db.insertWithOnConflict("files", null, describe(f, v), SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    /**
     * Width, height and orientation are never filled in this stub, unlike the phone's media store,
     * which reads them from the image or video.
     */
    private static ContentValues describe(File f, ContentValues v) {
        String mime = v.getAsString("mime_type");
        v.put("_display_name", f.getName());
        v.put("title", f.getName().contains(".") ? f.getName().substring(0, f.getName().lastIndexOf('.')) : f.getName());
        v.put("media_type", mime != null && mime.startsWith("video/") ? 3 : 1);
        v.put("_size", f.length());
        // Both date_added and datetaken take the file's modification time here, where the phone's
        // media store records when the row was added and reads the capture time from the file's
        // metadata.
        v.put("date_added", f.lastModified() / 1000);
        v.put("date_modified", f.lastModified() / 1000);
        v.put("datetaken", f.lastModified());
        String rel = root().toURI().relativize(f.getParentFile().toURI()).getPath();
        v.put("relative_path", rel);
        v.put("bucket_display_name", f.getParentFile().getName());
        if (mime != null && mime.startsWith("video/")) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(f.getPath());
                v.put("duration", Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
            } catch (RuntimeException e) {
                // not readable as a video: no duration
            } finally {
                try { retriever.release(); } catch (Exception e) { }
            }
        }
        return v;
    }

    /** Table and where clause for a media Uri: [volume, images|video|file, media|thumbnails, id]. */
    private String[] target(Uri uri, String selection) {
        List<String> seg = uri.getPathSegments();
        String kind = seg.size() > 1 ? seg.get(1) : "file";
        boolean thumbs = seg.size() > 2 && "thumbnails".equals(seg.get(2));
        String where = thumbs ? null : "images".equals(kind) ? "media_type=1" : "video".equals(kind) ? "media_type=3" : null;
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("\\d+")) where = and(where, "_id=" + last);
        return new String[]{thumbs ? "thumbnails" : "files", and(where, selection)};
    }

    private static String and(String a, String b) {
        if (a == null || a.isEmpty()) return b;
        if (b == null || b.isEmpty()) return a;
        return "(" + a + ") AND (" + b + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        scan();
        String[] t = target(uri, selection);
        return db.query(t[0], projection, t[1], selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // For a collection Uri this gives the first row's MIME type or null, unlike the phone's
        // media store, which answers with the collection's directory type.
        try (Cursor c = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        scan();
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        String rel = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        // Any relative path is accepted, and a missing one always defaults to Pictures, whereas
        // the phone's media store rejects folders outside the allowed top-level ones and defaults
        // videos to Movies.
        File dir = new File(root(), rel == null ? Environment.DIRECTORY_PICTURES : rel);
        dir.mkdirs();
        File file = new File(dir, name);
        int dot = name.lastIndexOf('.');
        for (int n = 1; file.exists(); n++) {
            file = new File(dir, dot > 0 ? name.substring(0, dot) + " (" + n + ")" + name.substring(dot) : name + " (" + n + ")");
        }
        try {
            if (!file.createNewFile()) return null;
        } catch (IOException e) {
            return null;
        }
        ContentValues v = new ContentValues();
        v.put("_data", file.getPath());
        String mime = values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        v.put("mime_type", mime != null ? mime : mimeOf(file.getName()));
        long id = db.insert("files", null, describe(file, v));
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        scan();
        String[] t = target(uri, selection);
        // Only the row changes here: unlike the phone's media store, setting DISPLAY_NAME or
        // RELATIVE_PATH does not move the file.
        return db.update(t[0], values, t[1], selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Any row may be deleted in this stub, while the phone's media store refuses other apps'
        // media without the user's consent, which createDeleteRequest asks for.
        scan();
        String[] t = target(uri, selection);
        if ("files".equals(t[0])) {
            try (Cursor c = db.query("files", new String[]{"_data"}, t[1], selectionArgs, null, null, null)) {
                while (c.moveToNext()) new File(c.getString(0)).delete();
            }
        }
        return db.delete(t[0], t[1], selectionArgs);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
            if (c == null || !c.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    /** MediaStore.createDeleteRequest: a PendingIntent for the screen that asks the user. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!MediaStore.CREATE_DELETE_REQUEST_CALL.equals(method)) return super.call(method, arg, extras);
        ClipData clip = extras.getParcelable("clip_data");
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        Intent intent = new Intent(getContext(), MediaRequestActivity.class)
                .putParcelableArrayListExtra(MediaRequestActivity.EXTRA_URIS, uris);
        Bundle out = new Bundle();
        out.putParcelable(MediaStore.EXTRA_RESULT, PendingIntent.getActivity(getContext(), uris.hashCode(), intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return out;
    }
}
