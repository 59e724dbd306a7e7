package com.lanlera.easyapplocker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import com.lanlera.easyapplocker.db.DBAdapter;
import com.lanlera.easyapplocker.db.VaultItem;
import com.lanlera.easyapplocker.vault.SelectVideoActivity;
import com.lanlera.easyapplocker.vault.VaultThumbnailFragment;
import com.lanlera.easyapplocker.vault.VideoShareReceiverActivity;

import device.DeviceHost;
import device.DocumentTreeProvider;
import device.MediaRequestActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.api.AppPrefs;
import app.task.VideoStreamServer;
import app.util.StorageUtils;

/** Vault videos (issue 8): import, grid, player, move out, import by share, the stream server. */
@RunWith(RobolectricTestRunner.class)
public class VaultVideoTest {
    private Application app;
    private File external;

    @Before
    public void setUp() {
        DeviceHost.install();
        app = RuntimeEnvironment.getApplication();
        DBAdapter.instance(app).deleteAllVaultItems(); // the database singleton outlives a test
        external = Environment.getExternalStorageDirectory();
        // The vault folder the user picked (issue 7's picker): Documents, holding ealv.
        File documents = new File(external, "Documents");
        documents.mkdirs();
        AppPrefs.getInstance(app).setBackupFolderUri(DocumentsContract.buildTreeDocumentUri(
                DocumentTreeProvider.AUTHORITY, DocumentTreeProvider.docIdOf(documents)).toString());
    }

    /** A video file of the phone: its bytes, and the duration and frame the phone's decoder reads. */
    private File makeVideo(String relPath, int seed, long durationMs) throws Exception {
        File file = new File(external, relPath);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), videoBytes(seed, 40_000 + seed));
        file.setLastModified(1_700_000_000_000L + seed * 60_000L);
        String path = file.getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + (64 + seed));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        Bitmap frame = Bitmap.createBitmap(64 + seed, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(0xff000000 | seed * 0x10101);
        ShadowMediaMetadataRetriever.addFrame(path, -1, frame);
        ShadowMediaMetadataRetriever.addFrame(path, durationMs * 1000 / 2, frame);
        return file;
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static AlertDialog shownDialog() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog ? (AlertDialog) dialog : null;
    }

    private File vaultFile(String name) {
        return new File(external, "Documents/ealv/" + name);
    }

    private void assertInVault(File original, byte[] plain, VaultItem item, long duration) throws Exception {
        File stored = vaultFile(original.getName() + ".ealv");
        assertEquals(stored.getPath(), item.path);
        assertEquals(original.getPath(), item.originalPath);
        assertEquals(1, item.type);
        assertEquals(duration, item.duration);
        assertEquals(original.getParentFile().getName(), item.folderName);
        assertArrayEquals(xor(plain), Files.readAllBytes(stored.toPath()));
        File thumb = new File(item.thumbnail);
        assertEquals(vaultFile("thumbnail/" + original.getName()).getPath(), thumb.getPath());
        byte[] jpeg = xor(Files.readAllBytes(thumb.toPath()));
        assertNotNull(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
    }

    /** Job 1: the vault's video tab opens the picker; two videos are imported and the originals deleted. */
    @Test
    public void importVideosFromTheMediaStore() throws Exception {
        File first = makeVideo("DCIM/Camera/beach.mp4", 1, 65_000);
        File second = makeVideo("Movies/party.mp4", 2, 3_723_000);
        byte[] firstBytes = Files.readAllBytes(first.toPath());
        byte[] secondBytes = Files.readAllBytes(second.toPath());

        SelectVideoActivity picker = Robolectric.buildActivity(SelectVideoActivity.class,
                new Intent(app, SelectVideoActivity.class)).setup().get();
        GridView grid = picker.findViewById(R.id.grid);
        waitFor(() -> grid.getChildCount() == 2);
        // Newest first, each with its duration.
        assertEquals("1:02:03", ((TextView) grid.getChildAt(0).findViewById(R.id.tvDuration)).getText().toString());
        assertEquals("1:05", ((TextView) grid.getChildAt(1).findViewById(R.id.tvDuration)).getText().toString());

        grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
        grid.performItemClick(grid.getChildAt(1), 1, grid.getAdapter().getItemId(1));
        assertEquals(app.getString(R.string.import_video) + "(2)", picker.getTitle().toString());
        shadowOf(picker).clickMenuItem(R.id.action_lock);
        waitFor(() -> shownDialog() != null && shownDialog().isShowing());
        // API 30 and above: the originals go through the media store's delete request.
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(MediaRequestActivity.class.getName(), request.getComponent().getClassName());
        Activity ask = Robolectric.buildActivity(MediaRequestActivity.class, request).setup().get();
        ViewGroup buttons = (ViewGroup) ((ViewGroup) ask.findViewById(android.R.id.content)).getChildAt(0);
        buttons.getChildAt(1).performClick(); // Allow
        shadowOf(picker).receiveResult(request, shadowOf(ask).getResultCode(), null);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        assertFalse(first.exists());
        assertFalse(second.exists());
        List<VaultItem> items = DBAdapter.instance(app).getAllVaultItems(1);
        assertEquals(2, items.size());
        VaultItem beach = items.get(0).path.contains("beach") ? items.get(0) : items.get(1);
        VaultItem party = beach == items.get(0) ? items.get(1) : items.get(0);
        assertInVault(first, firstBytes, beach, 65_000);
        assertInVault(second, secondBytes, party, 3_723_000);

        // The players read a vault video through InputStreamDataSource, which decodes at any position.
        VaultThumbnailFragment.InputStreamDataSource source = new VaultThumbnailFragment.InputStreamDataSource(
                new java.io.FileInputStream(party.path));
        byte[] chunk = new byte[500];
        assertEquals(500, source.readAt(30_000, chunk, 0, 500));
        assertArrayEquals(Arrays.copyOfRange(secondBytes, 30_000, 30_500), chunk);
        assertEquals(500, source.readAt(0, chunk, 0, 500));
        assertArrayEquals(Arrays.copyOfRange(secondBytes, 0, 500), chunk);
        assertEquals(secondBytes.length, source.getSize());
        assertEquals(-1, source.readAt(secondBytes.length, chunk, 0, 500));
        source.close();
    }

    /** Job 4: a video shared to the app (through ShareReceiverActivity) lands in the vault, then the app's lock shows. */
    @Test
    public void sharedVideoLandsInTheVault() throws Exception {
        File clip = makeVideo("Download/clip.mp4", 3, 12_000);
        byte[] plain = Files.readAllBytes(clip.toPath());
        Uri uri;
        try (android.database.Cursor c = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, "_data=?", new String[]{clip.getPath()}, null)) {
            c.moveToFirst();
            uri = android.content.ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
        }
        assertTrue(StorageUtils.ensureAppDirectory(app));
        Intent share = new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, uri)
                .setClass(app, VideoShareReceiverActivity.class);
        VideoShareReceiverActivity receiver = Robolectric.buildActivity(VideoShareReceiverActivity.class, share).setup().get();
        waitFor(() -> shownDialog() != null && shownDialog().isShowing());
        // Keep the original: the import ends, and the app's own lock shows.
        shownDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent lock = shadowOf(receiver).getNextStartedActivity();
        assertEquals(MyLockActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals(app.getPackageName(), lock.getStringExtra("packageName"));
        assertTrue(receiver.isFinishing());

        assertTrue(clip.exists());
        List<VaultItem> items = DBAdapter.instance(app).getAllVaultItems(1);
        assertEquals(1, items.size());
        assertInVault(clip, plain, items.get(0), 12_000);
    }

    private static byte[] videoBytes(int seed, int length) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) (i * 31 + seed);
        }
        return data;
    }

    private static byte[] xor(byte[] data) {
        byte[] out = data.clone();
        StorageUtils.xorBytes(out, 0, out.length);
        return out;
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** Below API 23 the player reads http://localhost:61451/<name>: ranges come back decoded. */
    @Test
    public void streamServerAnswersRangesWithDecodedBytes() throws Exception {
        byte[] plain = videoBytes(7, 50_000);
        File dir = new File(Environment.getExternalStorageDirectory(), ".ealv");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "clip one.mp4"))) {
            out.write(xor(plain));
        }
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        VideoStreamServer server = new VideoStreamServer("localhost", port);
        server.start();
        try {
            HttpURLConnection range = (HttpURLConnection) new URL("http://localhost:" + port + "/clip%20one.mp4").openConnection();
            range.setRequestProperty("Accept", "video/mp4");
            range.setRequestProperty("Range", "bytes=1000-1999");
            assertEquals(206, range.getResponseCode());
            assertEquals("bytes 1000-1999/50000", range.getHeaderField("Content-Range"));
            assertArrayEquals(Arrays.copyOfRange(plain, 1000, 2000), readAll(range.getInputStream()));

            HttpURLConnection open = (HttpURLConnection) new URL("http://localhost:" + port + "/clip%20one.mp4").openConnection();
            open.setRequestProperty("Range", "bytes=49000-");
            assertEquals("bytes 49000-49999/50000", open.getHeaderField("Content-Range"));
            assertArrayEquals(Arrays.copyOfRange(plain, 49000, 50000), readAll(open.getInputStream()));

            HttpURLConnection whole = (HttpURLConnection) new URL("http://localhost:" + port + "/clip%20one.mp4").openConnection();
            assertEquals(200, whole.getResponseCode());
            assertArrayEquals(plain, readAll(whole.getInputStream()));

            HttpURLConnection outside = (HttpURLConnection) new URL("http://localhost:" + port + "/%2E%2E/secret.mp4").openConnection();
            assertEquals(500, outside.getResponseCode());
        } finally {
            server.stop();
        }
    }
}
