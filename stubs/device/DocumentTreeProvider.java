// Stand-in for the phone's external storage documents provider (authority
// com.android.externalstorage.documents): it serves the folders and files under the external storage
// directory as document trees, with document ids "primary:<path below that directory>", so the real
// DocumentsContract and androidx DocumentFile code runs on local files. Registered by Device.install.
package device;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class DocumentTreeProvider extends DocumentsProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String[] ROOT_COLUMNS = {Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID,
            Root.COLUMN_TITLE, Root.COLUMN_FLAGS};
    private static final String[] DOC_COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE};

    @Override
    public boolean onCreate() {
        return true;
    }

    static File root() {
        return Environment.getExternalStorageDirectory();
    }

    public static String docIdOf(File file) {
        String rel = root().toURI().relativize(file.toURI()).getPath();
        if (rel.endsWith("/")) rel = rel.substring(0, rel.length() - 1);
        return "primary:" + rel;
    }

    private static File fileOf(String docId) throws FileNotFoundException {
        int colon = docId.indexOf(':');
        if (colon < 0 || !docId.startsWith("primary")) throw new FileNotFoundException(docId);
        String rel = docId.substring(colon + 1);
        return rel.isEmpty() ? root() : new File(root(), rel);
    }

    private static String mimeOf(File file) {
        if (file.isDirectory()) return Document.MIME_TYPE_DIR;
        String name = file.getName();
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return mime == null ? "application/octet-stream" : mime;
    }

    private void addRow(MatrixCursor cursor, File file) {
        // Flags are granted without checking write access in this stub, unlike the phone's
        // provider, which offers write, create, delete and rename only where the file or its
        // folder is writable.
        int flags = file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE;
        flags |= Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME;
        String name = file.equals(root()) ? "primary" : file.getName();
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, docIdOf(file)).add(Document.COLUMN_DISPLAY_NAME, name)
                .add(Document.COLUMN_MIME_TYPE, mimeOf(file)).add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
                .add(Document.COLUMN_FLAGS, flags).add(Document.COLUMN_SIZE, file.length());
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : ROOT_COLUMNS);
        // The root reports only FLAG_SUPPORTS_CREATE here, while the phone's root also carries
        // flags such as local-only and is-child support.
        cursor.newRow().add(Root.COLUMN_ROOT_ID, "primary").add(Root.COLUMN_DOCUMENT_ID, docIdOf(root()))
                .add(Root.COLUMN_TITLE, "Internal storage").add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE);
        return cursor;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        File file = fileOf(documentId);
        if (!file.exists()) throw new FileNotFoundException(documentId);
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOC_COLUMNS);
        addRow(cursor, file);
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        // No notification Uri is set on this cursor, so unlike the phone's provider it does not
        // report later changes to the folder.
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOC_COLUMNS);
        File[] children = fileOf(parentDocumentId).listFiles();
        if (children != null) {
            for (File child : children) addRow(cursor, child);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        String parent = parentDocumentId.endsWith(":") ? parentDocumentId : parentDocumentId + "/";
        return documentId.equals(parentDocumentId) || documentId.startsWith(parent);
    }

    /** Like the phone's provider, a taken name gets " (n)" before its extension. */
    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        File parent = fileOf(parentDocumentId);
        File file = new File(parent, displayName);
        int dot = displayName.lastIndexOf('.');
        for (int n = 1; file.exists(); n++) {
            file = new File(parent, dot > 0 ? displayName.substring(0, dot) + " (" + n + ")" + displayName.substring(dot)
                    : displayName + " (" + n + ")");
        }
        try {
            boolean made = Document.MIME_TYPE_DIR.equals(mimeType) ? file.mkdirs() : file.createNewFile();
            if (!made) throw new FileNotFoundException("cannot create " + file);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return docIdOf(file);
    }

    @Override
    public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
        File file = fileOf(documentId);
        File target = new File(file.getParentFile(), displayName);
        if (target.exists() || !file.renameTo(target)) throw new FileNotFoundException("cannot rename " + file);
        return docIdOf(target);
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        File file = fileOf(documentId);
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteDocument(docIdOf(child));
        }
        if (!file.delete()) throw new FileNotFoundException("cannot delete " + file);
    }
}
