package drive;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.lanlera.easyapplocker.R;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.util.AppLog;
import app.util.StorageUtils;

/**
 * The vault's Google Drive access (Drive v3 through the Drive client): a folder named after the
 * app in My Drive holds "Photos" and "Videos", one sub-folder per vault folder. Files go up
 * decoded (the vault keeps them XOR-encoded) and come down encoded again. Byte progress is posted
 * to the given Handler as Message.obj = Long bytes done.
 */
public class DriveHelper {

    private static final String TAG = "DriveHelper";
    public static final String FOLDER_MIME = "application/vnd.google-apps.folder";
    /** System property holding the Drive server's root URL; unset means Google's own. */
    public static final String ROOT_URL_PROPERTY = "drive.root.url";
    private static final String FILE_FIELDS = "id, name, mimeType, size, createdTime";
    private static final long PROGRESS_STEP = 64 * 1024;

    private final Context context;
    private final Drive drive;
    private String photoFolderId;
    private String videoFolderId;

    public DriveHelper(Context context, GoogleAccountCredential credential) {
        this.context = context.getApplicationContext();
        Drive.Builder builder = new Drive.Builder(new NetHttpTransport(), new GsonFactory(), credential)
                .setApplicationName(context.getString(R.string.app_name));
        String rootUrl = System.getProperty(ROOT_URL_PROPERTY);
        if (!TextUtils.isEmpty(rootUrl)) {
            builder.setRootUrl(rootUrl);
        }
        drive = builder.build();
    }

    public static boolean isFolder(File file) {
        return FOLDER_MIME.equals(file.getMimeType());
    }

    /** Finds or makes the app folder with its photo and video folders. */
    public void refreshFolderIds() throws IOException {
        String appFolderId = getOrCreateFolder("root", context.getString(R.string.app_name));
        photoFolderId = getOrCreateFolder(appFolderId, "Photos");
        videoFolderId = getOrCreateFolder(appFolderId, "Videos");
    }

    public String getPhotoFolderId() {
        return photoFolderId;
    }

    public String getVideoFolderId() {
        return videoFolderId;
    }

    /** Files and folders directly in a folder, with id, name, mimeType, size and createdTime. */
    public List<File> listFiles(String folderId) throws IOException {
        List<File> files = new ArrayList<>();
        String pageToken = null;
        do {
            FileList list = drive.files().list()
                    .setQ("'" + quote(folderId) + "' in parents and trashed = false")
                    .setSpaces("drive")
                    .setFields("nextPageToken, files(" + FILE_FIELDS + ")")
                    .setPageToken(pageToken)
                    .execute();
            files.addAll(list.getFiles());
            pageToken = list.getNextPageToken();
        } while (pageToken != null);
        return files;
    }

    /** The id of the folder of that name in the parent, made when there is none. */
    public String getOrCreateFolder(String parentId, String name) throws IOException {
        FileList list = drive.files().list()
                .setQ("'" + quote(parentId) + "' in parents and name = '" + quote(name)
                        + "' and mimeType = '" + FOLDER_MIME + "' and trashed = false")
                .setSpaces("drive")
                .setFields("files(id)")
                .execute();
        if (!list.getFiles().isEmpty()) {
            return list.getFiles().get(0).getId();
        }
        File folder = new File().setName(name).setMimeType(FOLDER_MIME)
                .setParents(Collections.singletonList(parentId));
        return drive.files().create(folder).setFields("id").execute().getId();
    }

    /** Uploads the decoded content of a vault file into the folder; null when it failed. */
    public File uploadFile(String folderId, DocumentFile file, Handler handler) {
        String name = StorageUtils.stripAppSuffix(file.getName());
        try (InputStream in = new ProgressInputStream(new StorageUtils.XorInputStream(
                context.getContentResolver().openInputStream(file.getUri())), handler)) {
            String type = URLConnection.guessContentTypeFromName(name);
            InputStreamContent content = new InputStreamContent(type != null ? type : "application/octet-stream", in);
            content.setLength(file.length());
            File metadata = new File().setName(name).setParents(Collections.singletonList(folderId));
            Drive.Files.Create create = drive.files().create(metadata, content).setFields(FILE_FIELDS);
            create.getMediaHttpUploader().setDirectUploadEnabled(true);
            return create.execute();
        } catch (IOException e) {
            AppLog.logError(TAG, "upload " + name + ": " + e);
            return null;
        }
    }

    /** Downloads a Drive file into the vault file dst, encoding it as the vault keeps files. */
    public boolean downloadFile(String fileId, Uri dst, Handler handler) {
        try (InputStream in = drive.files().get(fileId).executeMediaAsInputStream();
             OutputStream out = context.getContentResolver().openOutputStream(dst)) {
            byte[] buffer = new byte[8192];
            long done = 0;
            long posted = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                StorageUtils.xorBytes(buffer, 0, n);
                out.write(buffer, 0, n);
                done += n;
                if (done - posted >= PROGRESS_STEP) {
                    posted = done;
                    post(handler, done);
                }
            }
            post(handler, done);
            return true;
        } catch (IOException e) {
            AppLog.logError(TAG, "download " + fileId + ": " + e);
            return false;
        }
    }

    private static String quote(String value) {
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    private static void post(Handler handler, long bytes) {
        if (handler != null) {
            Message.obtain(handler, 0, bytes).sendToTarget();
        }
    }

    /** Counts the bytes read and posts the count as they pass. */
    private static class ProgressInputStream extends FilterInputStream {
        private final Handler handler;
        private long done;
        private long posted;

        ProgressInputStream(InputStream in, Handler handler) {
            super(in);
            this.handler = handler;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] buffer, int off, int len) throws IOException {
            int n = super.read(buffer, off, len);
            if (n > 0) {
                done += n;
                if (done - posted >= PROGRESS_STEP) {
                    posted = done;
                    post(handler, done);
                }
            } else if (n == -1 && posted < done) {
                posted = done;
                post(handler, done);
            }
            return n;
        }
    }
}
