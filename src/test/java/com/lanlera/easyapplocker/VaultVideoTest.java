/*
 * Drives the vault's video flow under Robolectric, from fake phone videos to import, folder and
 * grid views, the player, share, move out and import by share intent. makeVideo writes
 * deterministic bytes to external storage and registers duration, size and frames on the shadow
 * retriever, so the app reads them as video. Vault files are checked by XOR-coding the plain bytes
 * with StorageUtils.xorBytes and comparing them byte for byte. Each test starts from setUp, which
 * grants the media permissions, empties the shared vault table and points the vault folder
 * preference at Documents. waitFor moves the main looper's clock on while polling, and the last
 * test runs the HTTP stream server on a free port.
 */
package com.lanlera.easyapplocker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.lanlera.easyapplocker.db.DBAdapter;
import com.lanlera.easyapplocker.db.VaultItem;
import com.lanlera.easyapplocker.vault.PlayActivity;
import com.lanlera.easyapplocker.vault.SelectVideoActivity;
import com.lanlera.easyapplocker.vault.VaultActivity;
import com.lanlera.easyapplocker.vault.VaultFolderActivity;
import com.lanlera.easyapplocker.vault.VaultFolderFragment;
import com.lanlera.easyapplocker.vault.VaultThumbnailFragment;
import com.lanlera.easyapplocker.vault.VideoShareReceiverActivity;

import device.DeviceHost;
import device.DocumentTreeProvider;
import device.MediaRequestActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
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

/** Vault videos: import, grid, player, move out, import by share, the stream server. */
@RunWith(RobolectricTestRunner.class)
public class VaultVideoTest {
    private Application app;
    /**
     * Root of the emulated external storage; the fake videos and the vault folder Documents/ealv
     * all live under it.
     */
    private File external;

    @Before
    public void setUp() {
        DeviceHost.install();
        app = RuntimeEnvironment.getApplication();
        // Granted up front so the video picker and the vault's views can query the media store in
        // every test.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        DBAdapter.instance(app).deleteAllVaultItems(); // the database singleton outlives a test
        external = Environment.getExternalStorageDirectory();
        // The vault folder the user picked: Documents, holding ealv.
        File documents = new File(external, "Documents");
        documents.mkdirs();
        // The preference holds a tree URI of the document provider for Documents, so imports write
        // into Documents/ealv without going through the folder picker.
        AppPrefs.getInstance(app).setBackupFolderUri(DocumentsContract.buildTreeDocumentUri(
                DocumentTreeProvider.AUTHORITY, DocumentTreeProvider.docIdOf(documents)).toString());
    }

    /** A video file of the phone: its bytes, and the duration and frame the phone's decoder reads. */
    private File makeVideo(String relPath, int seed, long durationMs) throws Exception {
        File file = new File(external, relPath);
        file.getParentFile().mkdirs();
        // The content is a deterministic pattern of 40 000 + seed bytes, so videos differ in both
        // bytes and length; seed 1 gives 40 001 bytes.
        Files.write(file.toPath(), videoBytes(seed, 40_000 + seed));
        // Each higher seed is one minute newer, so the seed-2 video is newer than the seed-1 one,
        // which matches the newest-first order the picker test expects.
        file.setLastModified(1_700_000_000_000L + seed * 60_000L);
        String path = file.getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
        // A width of 64 + seed tells the videos apart; seed 2 gives 66, the width the grids'
        // covers are later waited for.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + (64 + seed));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        Bitmap frame = Bitmap.createBitmap(64 + seed, 48, Bitmap.Config.ARGB_8888);
        // The grey level comes from the seed: seed 1 gives 0xff010101.
        frame.eraseColor(0xff000000 | seed * 0x10101);
        // The frame is registered both at time -1 and at the midpoint in microseconds (65 000 ms
        // gives 32 500 000 us), so a frame request at either time finds this bitmap.
        ShadowMediaMetadataRetriever.addFrame(path, -1, frame);
        ShadowMediaMetadataRetriever.addFrame(path, durationMs * 1000 / 2, frame);
        return file;
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // Each of up to 400 rounds advances the main looper by 50 ms of fake time and sleeps 10 ms
        // of real time so background threads can progress; the final assertTrue fails the test if
        // the condition still does not hold.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Returns the latest dialog only when it is an AlertDialog, else null, so callers can poll for
     * it without a cast failing.
     */
    private static AlertDialog shownDialog() {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog ? (AlertDialog) dialog : null;
    }

    private File vaultFile(String name) {
        return new File(external, "Documents/ealv/" + name);
    }

    /**
     * Checks one imported video: the vault file is Documents/ealv/<name>.ealv, the row keeps the
     * original path, type 1 (the type getAllVaultItems(1) lists), the duration and the parent
     * folder's name, the stored bytes equal the XOR of the plain bytes, and the thumbnail under
     * ealv/thumbnail/<name> decodes as an image once XOR-ed back.
     */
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

    private static void layout(View view) {
        // Measures and lays out at exactly 1080 x 1920, so a RecyclerView creates its cells and
        // getChildAt finds them.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Checks that the intent targets the expected class before building the activity through
        // its lifecycle, so a wrong navigation fails here.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static int shownWidth(ImageView view) {
        // -1 means no bitmap is shown yet, for example a placeholder that is not a BitmapDrawable;
        // callers wait for 66, the width of the frame registered for the decoded stream.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : -1;
    }

    /** From MainActivity's vault item: the video tab's import, folders, grid, player, move out. */
    @Test
    public void importBrowsePlayAndMoveOutVideos() throws Exception {
        File first = makeVideo("DCIM/Camera/beach.mp4", 1, 65_000);
        // 3 723 000 ms is 1 h 2 min 3 s, shown as 1:02:03; the first video's 65 000 ms shows as
        // 1:05.
        File second = makeVideo("Movies/party.mp4", 2, 3_723_000);
        byte[] firstBytes = Files.readAllBytes(first.toPath());
        byte[] secondBytes = Files.readAllBytes(second.toPath());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_vault));
        // The controller is kept so the test can pause and resume the vault later, which makes its
        // tabs reload.
        ActivityController<VaultActivity> vaultController =
                Robolectric.buildActivity(VaultActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        VaultActivity vault = vaultController.get();
        shadowOf(Looper.getMainLooper()).idle();
        ((TabLayout) vault.findViewById(R.id.tabs)).getTabAt(1).select();
        // With tab 1, the video tab, selected, the import menu opens the video picker.
        shadowOf(vault).clickMenuItem(R.id.menu_import);
        SelectVideoActivity picker = start(SelectVideoActivity.class, shadowOf(vault).getNextStartedActivity());
        GridView grid = picker.findViewById(R.id.grid);
        waitFor(() -> grid.getChildCount() == 2);
        // Newest first, each with its duration.
        assertEquals("1:02:03", ((TextView) grid.getChildAt(0).findViewById(R.id.tvDuration)).getText().toString());
        assertEquals("1:05", ((TextView) grid.getChildAt(1).findViewById(R.id.tvDuration)).getText().toString());

        // Each click toggles a selection; with both selected, the title is import_video followed
        // by (2).
        grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
        grid.performItemClick(grid.getChildAt(1), 1, grid.getAdapter().getItemId(1));
        assertEquals(app.getString(R.string.import_video) + "(2)", picker.getTitle().toString());
        shadowOf(picker).clickMenuItem(R.id.action_lock);
        // Locking runs in the background; the dialog that follows offers to delete the originals.
        waitFor(() -> shownDialog() != null && shownDialog().isShowing());
        // API 30 and above: the originals go through the media store's delete request.
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(MediaRequestActivity.class.getName(), request.getComponent().getClassName());
        // MediaRequestActivity shows the delete request; its second button is Allow, and its
        // result code is then handed back to the picker as the request's result.
        Activity ask = Robolectric.buildActivity(MediaRequestActivity.class, request).setup().get();
        ViewGroup buttons = (ViewGroup) ((ViewGroup) ask.findViewById(android.R.id.content)).getChildAt(0);
        buttons.getChildAt(1).performClick(); // Allow
        shadowOf(picker).receiveResult(request, shadowOf(ask).getResultCode(), null);
        // Once the deletion is granted, the picker finishes with RESULT_OK and both originals are
        // gone from storage.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        assertFalse(first.exists());
        assertFalse(second.exists());
        List<VaultItem> items = DBAdapter.instance(app).getAllVaultItems(1);
        assertEquals(2, items.size());
        // The rows' order is not relied on: the two are told apart by their paths.
        VaultItem beach = items.get(0).path.contains("beach") ? items.get(0) : items.get(1);
        VaultItem party = beach == items.get(0) ? items.get(1) : items.get(0);
        assertInVault(first, firstBytes, beach, 65_000);
        assertInVault(second, secondBytes, party, 3_723_000);

        // A vault video whose thumbnail is lost: the grids make it again from the decoded stream.
        assertTrue(new File(party.thumbnail).delete());
        // The grids and the player read vault files through a MediaDataSource, which the shadows
        // match by this data source; the 66-wide frame and the duration registered here are what
        // the covers and the player get.
        DataSource decoded = DataSource.toDataSource("MediaDataSource");
        ShadowMediaMetadataRetriever.addFrame(decoded, -1, Bitmap.createBitmap(66, 48, Bitmap.Config.ARGB_8888));
        ShadowMediaMetadataRetriever.addMetadata(decoded, MediaMetadataRetriever.METADATA_KEY_DURATION, "3723000");
        ShadowMediaMetadataRetriever.addMetadata(decoded, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "66");
        ShadowMediaMetadataRetriever.addMetadata(decoded, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");

        // Back in the vault: the video tab lists both folders; "Movies" opens a grid with the duration.
        vaultController.pause().resume();
        // Picks the folder fragment whose type argument is 1, the video tab, out of the vault's
        // fragments.
        RecyclerView tab = null;
        for (Fragment f : vault.getSupportFragmentManager().getFragments()) {
            if (f instanceof VaultFolderFragment && f.getArguments().getInt("type") == 1) tab = f.getView().findViewById(R.id.recyclerView);
        }
        // Copied into a final local so the waitFor lambda can use it.
        RecyclerView folders = tab;
        waitFor(() -> folders.getAdapter().getItemCount() == 2);
        layout(folders);
        View movies = null;
        for (int i = 0; i < 2; i++) {
            View cell = folders.getChildAt(i);
            if ("Movies".contentEquals(((TextView) cell.findViewById(R.id.tvName)).getText())) movies = cell;
        }
        // Movies holds one video, party.mp4.
        assertEquals("1", ((TextView) movies.findViewById(R.id.tvCount)).getText().toString());
        ImageView cover = movies.findViewById(R.id.image);
        // The cover comes from the decoded stream's frame, and the lost thumbnail file is written
        // again.
        waitFor(() -> shownWidth(cover) == 66);
        waitFor(() -> new File(party.thumbnail).isFile());
        movies.performClick();
        VaultFolderActivity folder = start(VaultFolderActivity.class, shadowOf(vault).getNextStartedActivity());
        RecyclerView videos = folder.findViewById(R.id.recyclerView);
        waitFor(() -> videos.getAdapter() != null && videos.getAdapter().getItemCount() == 1);
        layout(videos);
        View cell = videos.getChildAt(0);
        assertEquals("1:02:03", ((TextView) cell.findViewById(R.id.tvDuration)).getText().toString());
        ImageView thumb = cell.findViewById(R.id.image);
        waitFor(() -> shownWidth(thumb) == 66);

        // The player: Robolectric's MediaPlayer takes the MediaDataSource decoding the vault file.
        ShadowMediaPlayer.addMediaInfo(decoded, new ShadowMediaPlayer.MediaInfo(3_723_000, 0));
        cell.performClick();
        // The grid starts the player for a result; start checks that it is PlayActivity.
        PlayActivity play = start(PlayActivity.class, shadowOf(folder).getNextStartedActivityForResult().intent);
        assertEquals("1:02:03", ((TextView) play.findViewById(R.id.tvDuration)).getText().toString());
        TextureView video = play.findViewById(R.id.videoview);
        // The surface callback is called by hand because no real surface is created; playback
        // starts after it, and the control button then reads pause.
        video.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
        Button control = play.findViewById(R.id.control);
        waitFor(() -> control.getText().toString().equals(play.getString(R.string.vault_pause)));
        // Playing moves the seek bar and the elapsed time; pause stops them, a drag of the bar seeks.
        SeekBar seek = play.findViewById(R.id.seekBar);
        TextView elapsed = play.findViewById(R.id.tvCurrentDuration);
        // The bar's maximum is the duration in milliseconds.
        assertEquals(3_723_000, seek.getMax());
        // A little over 3 s, so the bar's 50 ms updates have passed the 3 s mark whatever their phase.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3050));
        // The pause freezes progress somewhere in [3000, 4000) ms, the elapsed label matches
        // StorageUtils.formatDuration of it, and two more seconds leave it unchanged.
        control.performClick();
        assertEquals(play.getString(R.string.vault_play), control.getText().toString());
        int at = seek.getProgress();
        assertTrue(at >= 3000 && at < 4000);
        assertEquals(StorageUtils.formatDuration(at), elapsed.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(at, seek.getProgress());
        // A user drag to 600 000 ms, then play: after 500 ms the bar is at or past that point and
        // the label reads 10:00.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 600_000, true);
        control.performClick();
        assertEquals(play.getString(R.string.vault_pause), control.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(seek.getProgress() >= 600_000);
        assertEquals("10:00", elapsed.getText().toString());

        // Details: the vault file's name and the duration.
        play.findViewById(R.id.llDetails).performClick();
        View details = shownDialog().getWindow().getDecorView();
        // The details view shows the duration in its tvDate field.
        assertEquals("party.mp4.ealv", ((TextView) details.findViewById(R.id.tvName)).getText().toString());
        assertEquals("1:02:03", ((TextView) details.findViewById(R.id.tvDate)).getText().toString());
        shownDialog().dismiss();

        // Share hands out a decoded copy.
        play.findViewById(R.id.imgShare).performClick();
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The decoded copy goes to the cache's videos folder under the original name; waitFor
        // watches its length until it reaches the plain size.
        File copy = new File(app.getCacheDir(), "videos/party.mp4");
        waitFor(() -> copy.length() == secondBytes.length);
        assertArrayEquals(secondBytes, Files.readAllBytes(copy.toPath()));

        // Move out from the player: the decoded video goes back to the phone, equal to the original.
        play.findViewById(R.id.imgUnlock).performClick();
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> play.isFinishing());
        // The decoded video is written to the export folder under DCIM, and only the beach row
        // remains among the videos.
        assertArrayEquals(secondBytes, Files.readAllBytes(new File(external, "DCIM/EasyAppLock/party.mp4").toPath()));
        assertEquals(1, DBAdapter.instance(app).getAllVaultItems(1).size());

        // The players' InputStreamDataSource decodes the vault file at any position.
        VaultThumbnailFragment.InputStreamDataSource source = new VaultThumbnailFragment.InputStreamDataSource(new FileInputStream(beach.path));
        byte[] chunk = new byte[500];
        assertEquals(500, source.readAt(30_000, chunk, 0, 500));
        assertArrayEquals(Arrays.copyOfRange(firstBytes, 30_000, 30_500), chunk);
        assertEquals(-1, source.readAt(source.getSize(), chunk, 0, 500));
        source.close();
    }

    /** A video shared to the app (through ShareReceiverActivity) lands in the vault, then the app's lock shows. */
    @Test
    public void sharedVideoLandsInTheVault() throws Exception {
        File clip = makeVideo("Download/clip.mp4", 3, 12_000);
        byte[] plain = Files.readAllBytes(clip.toPath());
        Uri uri;
        // Builds the video's content URI from its media store id, found by the _data path column.
        try (android.database.Cursor c = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, "_data=?", new String[]{clip.getPath()}, null)) {
            c.moveToFirst();
            uri = android.content.ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
        }
        // The app's directory must exist before the receiver runs; the test stops here if it
        // cannot be made.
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
        // The lock screen is asked for this app's own package name.
        assertEquals(app.getPackageName(), lock.getStringExtra("packageName"));
        assertTrue(receiver.isFinishing());

        // Negative kept the original, so the file is still there while its coded copy is in the
        // vault.
        assertTrue(clip.exists());
        List<VaultItem> items = DBAdapter.instance(app).getAllVaultItems(1);
        assertEquals(1, items.size());
        assertInVault(clip, plain, items.get(0), 12_000);
    }

    /** A video shared from a documents provider, whose row has no file path, lands in the vault too. */
    @Test
    public void sharedDocumentVideoLandsInTheVault() throws Exception {
        File clip = makeVideo("Download/doc.mp4", 4, 5_000);
        // The URI names the file by document id through the tree provider, not by a media store
        // row.
        Uri uri = DocumentsContract.buildDocumentUri(DocumentTreeProvider.AUTHORITY, DocumentTreeProvider.docIdOf(clip));
        assertTrue(StorageUtils.ensureAppDirectory(app));
        Robolectric.buildActivity(VideoShareReceiverActivity.class, new Intent(Intent.ACTION_SEND).setType("video/mp4")
                .putExtra(Intent.EXTRA_STREAM, uri).setClass(app, VideoShareReceiverActivity.class)).setup();
        // Only the dialog is awaited; the vault row exists by then, and its file holds the XOR of
        // the original bytes.
        waitFor(() -> shownDialog() != null && shownDialog().isShowing());
        List<VaultItem> items = DBAdapter.instance(app).getAllVaultItems(1);
        assertEquals(1, items.size());
        assertArrayEquals(xor(Files.readAllBytes(clip.toPath())), Files.readAllBytes(new File(items.get(0).path).toPath()));
    }

    private static byte[] videoBytes(int seed, int length) {
        // Byte i is (i * 31 + seed) cut to a byte, a pattern that differs per seed and per offset,
        // so range and offset checks compare distinct content.
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            data[i] = (byte) (i * 31 + seed);
        }
        return data;
    }

    private static byte[] xor(byte[] data) {
        // xorBytes codes the clone in place, so the input is left untouched; coding twice gives
        // the input back.
        byte[] out = data.clone();
        StorageUtils.xorBytes(out, 0, out.length);
        return out;
    }

    /** Below API 23 the player reads http://localhost:61451/<name>: ranges come back decoded. */
    @Test
    public void streamServerAnswersRangesWithDecodedBytes() throws Exception {
        byte[] plain = videoBytes(7, 50_000);
        // The server reads from .ealv under external storage; the name has a space so the request
        // tests URL decoding.
        File dir = new File(Environment.getExternalStorageDirectory(), ".ealv");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "clip one.mp4"))) {
            out.write(xor(plain));
        }
        int port;
        // A socket on port 0 is opened and closed only to get a free port number for the server.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        VideoStreamServer server = new VideoStreamServer("localhost", port);
        server.start();
        try {
            HttpURLConnection range = (HttpURLConnection) new URL("http://localhost:" + port + "/clip%20one.mp4").openConnection();
            range.setRequestProperty("Accept", "video/mp4");
            // An inclusive range of 1000-1999 gets 206, a Content-Range over the total of 50 000,
            // and the 1000 matching plain bytes.
            range.setRequestProperty("Range", "bytes=1000-1999");
            assertEquals(206, range.getResponseCode());
            assertEquals("bytes 1000-1999/50000", range.getHeaderField("Content-Range"));
            assertArrayEquals(Arrays.copyOfRange(plain, 1000, 2000), range.getInputStream().readAllBytes());

            HttpURLConnection open = (HttpURLConnection) new URL("http://localhost:" + port + "/clip%20one.mp4").openConnection();
            // An open-ended range runs to the last byte, 49999.
            open.setRequestProperty("Range", "bytes=49000-");
            assertEquals("bytes 49000-49999/50000", open.getHeaderField("Content-Range"));
            assertArrayEquals(Arrays.copyOfRange(plain, 49000, 50000), open.getInputStream().readAllBytes());

            HttpURLConnection whole = (HttpURLConnection) new URL("http://localhost:" + port + "/clip%20one.mp4").openConnection();
            // Without a Range header the answer is 200 with the whole decoded file.
            assertEquals(200, whole.getResponseCode());
            assertArrayEquals(plain, whole.getInputStream().readAllBytes());

            // A request with an encoded .. segment, which would leave the folder, gets status 500.
            HttpURLConnection outside = (HttpURLConnection) new URL("http://localhost:" + port + "/%2E%2E/secret.mp4").openConnection();
            assertEquals(500, outside.getResponseCode());
        } finally {
            // Stopped in finally so a failed assertion does not leave the port bound.
            server.stop();
        }
    }
}
