/*
 * Checks three storage helpers under Robolectric: the XOR streams and copies round-trip every byte
 * value, serial async tasks run one after another, and the vault folder is placed inside a picked
 * document tree. setUp clears the AppPrefs singleton, so each test starts with no picked folder.
 * treeOf turns a directory into a tree URI of DocumentTreeProvider, which the vault test stores as
 * the backup folder before each StorageUtils call that needs it.
 */
package com.lanlera.easyapplocker.vault;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

import app.api.AppPrefs;
import app.util.SerialAsyncTask;
import app.util.StorageUtils;
import device.DeviceHost;
import device.DocumentTreeProvider;

/** The XOR streams, the serial tasks and the rules of the vault folder (API 30 and above) the vault rests on. */
@RunWith(RobolectricTestRunner.class)
public class VaultStorageTest {
    private Application app;

    /**
     * Runs before every test, so the preference reset below also applies to every test.
     */
    @Before
    public void setUp() throws Exception {
        DeviceHost.install();
        // A fresh process: no preferences or database left from another test.
        org.robolectric.util.ReflectionHelpers.setStaticField(AppPrefs.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Makes the folder first so the tree URI names a real directory; mkdirs does nothing if it
     * already exists.
     */
    private Uri treeOf(File folder) {
        folder.mkdirs();
        return DocumentsContract.buildTreeDocumentUri(DocumentTreeProvider.AUTHORITY, DocumentTreeProvider.docIdOf(folder));
    }

    @Test
    public void xorStreamsEncodeAndDecodeEveryByte() throws Exception {
        // 300 bytes with (byte) i wrap past 255, so every byte value appears at least once,
        // including 128 to 255, which are negative as Java bytes.
        byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        File src = new File(app.getCacheDir(), "plain.bin");
        Files.write(src.toPath(), data);
        File dst = new File(app.getCacheDir(), "coded.bin");
        assertTrue(StorageUtils.copyXorStream(app, Uri.fromFile(src), Uri.fromFile(dst)));
        byte[] coded = Files.readAllBytes(dst.toPath());
        // Each coded byte must be the plain byte XOR XOR_KEY, at the same position.
        for (int i = 0; i < data.length; i++) assertEquals((byte) (data[i] ^ StorageUtils.XOR_KEY), coded[i]);

        // Byte by byte the stream decodes and ends with -1, as readers such as ExifInterface need.
        InputStream in = new StorageUtils.XorInputStream(new ByteArrayInputStream(coded));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            // read() must mask to 0..255; a decoded 0xFF sign-extended to -1 would end the loop
            // early and fail the array check below.
            assertTrue(b >= 0 && b <= 255);
            out.write(b);
        }
        assertArrayEquals(data, out.toByteArray());
        byte[] buffer = new byte[400];
        InputStream bulk = new StorageUtils.XorInputStream(new ByteArrayInputStream(coded));
        // Asking for 400 bytes when 300 are left returns 300 in one call; the next call at end of
        // stream returns -1.
        assertEquals(300, bulk.read(buffer, 0, 400));
        assertEquals(-1, bulk.read(buffer, 0, 400));
        // Checks that the last byte of the bulk read is decoded too, not only the first ones.
        assertEquals(data[299], buffer[299]);

        // XorFileOutputStream encodes what it writes; copyXorContent decodes it back.
        File rewritten = new File(app.getCacheDir(), "rewritten.bin");
        try (FileOutputStream fos = new FileOutputStream(rewritten)) {
            // A copy is passed so data keeps its plain bytes even if the write encodes the array
            // in place.
            new StorageUtils.XorFileOutputStream(fos.getFD()).write(data.clone(), 0, data.length);
        }
        // Equal to the copyXorStream output, so both encoding paths give the same bytes.
        assertArrayEquals(coded, Files.readAllBytes(rewritten.toPath()));
        File back = new File(app.getCacheDir(), "back.bin");
        // Decoding the encoded file must give the plain bytes back, for the full round trip.
        assertTrue(StorageUtils.copyXorContent(app, Uri.fromFile(rewritten), Uri.fromFile(back)));
        assertArrayEquals(data, Files.readAllBytes(back.toPath()));
    }

    @Test
    public void serialTasksRunOneAtATime() throws Exception {
        // Synchronized because the tasks add steps from background threads.
        java.util.List<String> steps = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
        // Counts down once per task, so await returns only after both have finished.
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(2);
        for (String name : new String[]{"first", "second"}) {
            new SerialAsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    steps.add(name + " starts");
                    try {
                        // The sleep widens the window: if the tasks overlapped, "second starts"
                        // would land before "first ends".
                        Thread.sleep(200);
                    } catch (InterruptedException ignored) {
                    }
                    steps.add(name + " ends");
                    done.countDown();
                    return null;
                }
            }.executeSerially();
        }
        assertTrue(done.await(5, java.util.concurrent.TimeUnit.SECONDS));
        // This exact order proves the tasks did not overlap and ran in the order they were
        // submitted.
        assertEquals(java.util.Arrays.asList("first starts", "first ends", "second starts", "second ends"), steps);
    }

    @Test
    public void vaultFolderIsEalvInsideThePickedTree() throws Exception {
        // Every expected path below is built from this root, so it matches what getPathOf and
        // getRealPathFromUri return.
        File external = Environment.getExternalStorageDirectory();
        // No folder picked: no vault, and no vault file or thumbnail can be made.
        assertFalse(StorageUtils.ensureAppDirectory(app));
        assertNull(StorageUtils.getAppRootFile(app));
        assertNull(StorageUtils.createOutputUri(app, "cat.jpg"));
        assertNull(StorageUtils.getFileUri(app, "cat.jpg"));
        // A media document that is no image, video or audio has no path.
        assertNull(StorageUtils.getRealPathFromUri(app, DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "document:12")));

        // Documents is picked as the tree, so the vault folder must be made inside it.
        AppPrefs.getInstance(app).setBackupFolderUri(treeOf(new File(external, "Documents")).toString());
        assertTrue(StorageUtils.ensureAppDirectory(app));
        DocumentFile root = StorageUtils.getAppRootFile(app);
        assertEquals("ealv", root.getName());
        assertTrue(new File(external, "Documents/ealv").isDirectory());
        // getPathOf maps the vault document back to its file system path.
        assertEquals(new File(external, "Documents/ealv").getPath(), StorageUtils.getPathOf(root));

        // New vault files end in .ealv and a taken name gets (n); the stored path is the real path.
        Uri first = StorageUtils.createOutputUri(app, "cat.jpg");
        Uri second = StorageUtils.createOutputUri(app, "cat.jpg");
        assertEquals(new File(external, "Documents/ealv/cat.jpg.ealv").getPath(), StorageUtils.getRealPathFromUri(app, first));
        // A second file with the same name gets the counter before the extension: cat.jpg becomes
        // cat(1).jpg, then .ealv is added.
        assertEquals(new File(external, "Documents/ealv/cat(1).jpg.ealv").getPath(), StorageUtils.getRealPathFromUri(app, second));
        // Only the trailing .ealv is removed; the (1) counter stays.
        assertEquals("cat(1).jpg", StorageUtils.stripAppSuffix("cat(1).jpg.ealv"));
        // A stored path is found again by its name in the vault folder.
        DocumentFile found = StorageUtils.resolveDocumentFile(app, StorageUtils.getRealPathFromUri(app, second), false);
        // The path of the second file leads back to the same document URI.
        assertEquals(second, found.getUri());
        assertNotNull(StorageUtils.getThumbnailDir(app));
        // The thumbnail folder is made inside the vault folder on first request.
        assertTrue(new File(external, "Documents/ealv/thumbnail").isDirectory());

        // A picked tree that is itself named ealv is the vault folder.
        AppPrefs.getInstance(app).setBackupFolderUri(treeOf(new File(external, "ealv")).toString());
        assertEquals(new File(external, "ealv").getPath(), StorageUtils.getPathOf(StorageUtils.getAppRootFile(app)));
        // The picked ealv tree is used as is, with no second ealv folder nested inside it.
        assertFalse(new File(external, "ealv/ealv").exists());
    }
}
