/*
 * Runs end-to-end Drive sync tests under Robolectric: DriveHelper on its own, and the upload
 * screen reached from the vault. Each test starts a DriveServer over a temporary directory, points
 * DriveHelper at it through a system property, and picks Documents as the vault's folder; teardown
 * closes the database, stops the server and clears both properties. The UI helpers follow the
 * app's order: openVault, then importBoth, then openUpload, then signIn. Each started activity is
 * rebuilt from the intent the app recorded. Work runs off the main thread, so waitFor polls and
 * idles the main looper until a condition holds. Vault files are XOR-encoded on the device, while
 * the server holds plain bytes.
 */
package com.lanlera.easyapplocker.vault.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Environment;
import android.os.Message;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.SignInActivity;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.model.File;
import com.lanlera.easyapplocker.MainActivity;
import com.lanlera.easyapplocker.R;
import com.lanlera.easyapplocker.vault.PlayActivity;
import com.lanlera.easyapplocker.vault.SelectPicsActivity;
import com.lanlera.easyapplocker.vault.SelectPicsFolderActivity;
import com.lanlera.easyapplocker.vault.VaultActivity;
import com.lanlera.easyapplocker.vault.VaultFolderActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import app.api.AppPrefs;
import com.lanlera.easyapplocker.db.DBAdapter;
import com.lanlera.easyapplocker.db.VaultItem;
import device.DeviceHost;
import device.DocumentTreeProvider;
import app.util.StorageUtils;
import drive.DriveHelper;
import drive.server.DriveServer;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    /**
     * The account the sign-in returns once the account property is set to it.
     */
    private static final String ANN = "ann@example.com";
    private Application app;
    /**
     * A new server per test, so folders and files never carry over between tests.
     */
    private DriveServer server;

    @Before
    public void startDriveServer() throws Exception {
        DeviceHost.install();
        org.robolectric.util.ReflectionHelpers.setStaticField(AppPrefs.class, "instance", null); // a fresh process: no preferences left from another test
        app = RuntimeEnvironment.getApplication();
        // Without these media permissions the import screen would find no Camera photos to list.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        // The folder must exist before its tree URI is stored as the vault's folder.
        java.io.File documents = new java.io.File(Environment.getExternalStorageDirectory(), "Documents");
        documents.mkdirs();
        server = new DriveServer(Files.createTempDirectory("drive").toFile());
        server.start();
        // DriveHelper's requests reach this server through this property, as the later server
        // queries confirm.
        System.setProperty(DriveHelper.ROOT_URL_PROPERTY, server.getRootUrl());
        AppPrefs.getInstance(app).setBackupFolderUri(DocumentsContract.buildTreeDocumentUri(
                DocumentTreeProvider.AUTHORITY, DocumentTreeProvider.docIdOf(documents)).toString());
    }

    @After
    public void stopDriveServer() {
        // Closes the shared database instance so the next test opens a fresh one.
        DBAdapter.instance(app).close();
        server.stop();
        // Clearing both properties keeps one test's server URL and account from leaking into the
        // next test.
        System.clearProperty(DriveHelper.ROOT_URL_PROPERTY);
        System.clearProperty("stub.google.account");
    }

    /** Folders, listing, upload (decoded) and download (encoded again) with byte progress. */
    @Test
    public void driveHelperSyncsVaultFilesWithTheDriveServer() throws Exception {
        // With the property set, the sign-in screen built next completes for this account.
        System.setProperty("stub.google.account", ANN);
        Robolectric.buildActivity(SignInActivity.class).setup();
        DriveHelper helper = new DriveHelper(app, credential(ANN));
        // A second refresh must find the same photo folder rather than create another.
        helper.refreshFolderIds();
        String photos = helper.getPhotoFolderId();
        helper.refreshFolderIds();
        assertEquals(photos, helper.getPhotoFolderId());
        assertNotEquals(photos, helper.getVideoFolderId());
        String trip = helper.getOrCreateFolder(photos, "Bob's trip");
        // getOrCreateFolder returns the existing folder when the name is already taken under that
        // parent.
        assertEquals(trip, helper.getOrCreateFolder(photos, "Bob's trip"));
        // The new subfolder is the only child, so folders count in listFiles.
        assertEquals(1, helper.listFiles(photos).size());

        // 200,000 seeded random bytes give repeatable content that is large enough to send several
        // progress messages.
        byte[] plain = new byte[200_000];
        new Random(1).nextBytes(plain);
        java.io.File vaultFile = new java.io.File(app.getFilesDir(), "beach.jpg.ealv");
        // The vault file is stored encoded, as the vault keeps it on disk.
        Files.write(vaultFile.toPath(), xor(plain));
        final List<Long> progress = new ArrayList<>();
        // Each message carries a Long byte count in obj; upload and download report to this same
        // handler.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                progress.add((Long) msg.obj);
            }
        };
        File uploaded = helper.uploadFile(trip, DocumentFile.fromFile(vaultFile), handler);
        // The .ealv suffix is dropped from the name on Drive.
        assertEquals("beach.jpg", uploaded.getName());
        // The server holds the decoded bytes.
        assertArrayEquals(plain, server.getContent(uploaded.getId()));
        File listed = helper.listFiles(trip).get(0);
        assertFalse(DriveHelper.isFolder(listed));
        assertEquals(Long.valueOf(plain.length), listed.getSize());
        assertNotNull(listed.getCreatedTime());

        java.io.File restored = new java.io.File(app.getFilesDir(), "restored.ealv");
        // The download writes the file encoded again, ready for the vault.
        assertTrue(helper.downloadFile(uploaded.getId(), Uri.fromFile(restored), handler));
        assertArrayEquals(xor(plain), Files.readAllBytes(restored.toPath()));
        // Progress messages are posted to the main looper and arrive only once it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(progress.size() > 2);
        // The last message comes from the download and equals the full size, 200,000.
        assertEquals(Long.valueOf(plain.length), progress.get(progress.size() - 1));

        // An account that is not signed in gets no token: nothing reaches Drive.
        DriveHelper stranger = new DriveHelper(app, credential("eve@example.com"));
        // For an account that is not signed in, upload returns null and download returns false.
        assertNull(stranger.uploadFile(trip, DocumentFile.fromFile(vaultFile), handler));
        assertFalse(stranger.downloadFile(uploaded.getId(), Uri.fromFile(restored), handler));
        // The failed upload added nothing: the folder still holds one file.
        assertEquals(1, helper.listFiles(trip).size());
    }

    /** From the vault's upload item with no account the screen asks for access; a cancelled sign-in fails, then one signs in. */
    @Test
    public void withoutAccountTheUploadScreenAsksForDriveAccess() throws Exception {
        // The first dialog's text is the Drive access description.
        VaultActivity vault = openVault();
        Activity host = openUpload(vault);
        AlertDialog intro = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.google_drive_desc),
                ((TextView) intro.findViewById(android.R.id.message)).getText().toString());

        // The account property is unset here, so the sign-in that follows fails.
        intro.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        signIn(host);
        assertEquals(app.getString(R.string.connect_to_google_drive_failed), ShadowToast.getTextOfLatestToast());
        // The failed sign-in leaves the stored account name empty.
        assertEquals("", AppPrefs.getInstance(app).getAccountName());
        // Refresh with no account asks for one again, as the start does.
        shadowOf(host).clickMenuItem(R.id.menu_refresh);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // Refresh shows a new dialog, not the first one again.
        assertNotSame(intro, again);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        signIn(host);

        // Reopened with the property set, so this sign-in succeeds.
        System.setProperty("stub.google.account", ANN);
        host = openUpload(vault);
        // Cancelling the dialog still leads to sign-in, since signIn below asserts a sign-in
        // screen was started.
        ShadowDialog.getLatestDialog().cancel();
        signIn(host);
        assertEquals(ANN, AppPrefs.getInstance(app).getAccountName());
        View empty = host.findViewById(R.id.llContainer);
        // The vault has no items yet, so the empty view appears once loading ends.
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        // Several sign-in attempts still leave exactly one Photos folder on the server.
        assertEquals(1, server.query("name = 'Photos' and mimeType = '" + DriveServer.FOLDER_MIME + "'").size());
    }

    /** Two photos imported into the vault go up decoded from its upload item; one deleted in the vault's viewer comes back. */
    @Test
    public void uploadsAnImportedFolderAndDownloadsWhatTheVaultLacks() throws Exception {
        // Different seeds give two different JPEGs, so each upload can be matched to its source.
        byte[] a = writeJpeg("a.jpg", 1), b = writeJpeg("b.jpg", 2);
        VaultActivity vault = openVault();
        importBoth(vault);
        System.setProperty("stub.google.account", ANN);
        Activity host = openUpload(vault);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        signIn(host);
        RecyclerView list = host.findViewById(R.id.recyclerView);
        waitFor(() -> settled(host));
        assertEquals("Camera", row(list, R.id.tvTitle));
        // Both imported photos are on the device but not yet on Drive.
        assertEquals("2 to upload", row(list, R.id.tvSync));

        // The first row's sync button uploads the Camera folder.
        list.getChildAt(0).findViewById(R.id.imgSync).performClick();
        waitFor(() -> settled(host));
        assertEquals(app.getString(R.string.all_synchronize), row(list, R.id.tvSync));
        // Uploaded files keep their plain names and decoded bytes.
        assertArrayEquals(a, server.getContent(server.query("name = 'a.jpg'").get(0).get("id").getAsString()));
        assertArrayEquals(b, server.getContent(server.query("name = 'b.jpg'").get(0).get("id").getAsString()));

        // The folder's first photo deleted in the vault's viewer.
        List<VaultItem> before = DBAdapter.instance(app).getAllVaultItems(0, "Camera");
        // Opens the Camera folder with type 0, the same type the database queries here use.
        Activity folder = Robolectric.buildActivity(VaultFolderActivity.class, new Intent(app, VaultFolderActivity.class)
                .putExtra("folder", "Camera").putExtra("type", 0)).setup().get();
        RecyclerView grid = folder.findViewById(R.id.recyclerView);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 2);
        // Child views exist only after a layout pass, and getChildAt needs them.
        layout(grid);
        grid.getChildAt(0).performClick();
        // The click starts PlayActivity for a result; it is built from that recorded intent.
        Activity play = Robolectric.buildActivity(PlayActivity.class, shadowOf(folder).getNextStartedActivityForResult().intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        play.findViewById(R.id.imgDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion finishes off the main thread, so the test waits for the row count to drop to 1.
        waitFor(() -> DBAdapter.instance(app).getAllVaultItems(0, "Camera").size() == 1);
        // The grid order may differ from the database order, so the deleted item is the one whose
        // file is gone.
        VaultItem gone = new java.io.File(before.get(0).path).exists() ? before.get(1) : before.get(0);
        assertFalse(new java.io.File(gone.path).exists());
        shadowOf(host).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> settled(host));
        // After refresh, the photo still on Drive but gone from the vault counts as one to
        // download.
        assertEquals("1 to download", row(list, R.id.tvSync));
        list.getChildAt(0).findViewById(R.id.imgSync).performClick();
        waitFor(() -> settled(host));
        assertEquals(app.getString(R.string.all_synchronize), row(list, R.id.tvSync));
        List<VaultItem> camera = DBAdapter.instance(app).getAllVaultItems(0, "Camera");
        assertEquals(2, camera.size());
        // The downloaded file is a new row, so it has the higher id of the two.
        VaultItem back = camera.get(0).id > camera.get(1).id ? camera.get(0) : camera.get(1);
        assertEquals(new java.io.File(gone.path).getName(), new java.io.File(back.path).getName());
        // The restored file holds the deleted photo's original bytes, encoded again.
        assertArrayEquals(xor(gone.path.contains("a.jpg") ? a : b), Files.readAllBytes(new java.io.File(back.path).toPath()));
        // The row's count shows the two vault items again.
        assertEquals("2", row(list, R.id.tvCount));
    }

    /** A photo in the device's camera folder, over the import's 10 KB floor; returns its bytes. */
    private static byte[] writeJpeg(String name, int seed) throws Exception {
        java.io.File file = new java.io.File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
        file.getParentFile().mkdirs();
        // Random pixels compress poorly, so a 240 by 160 JPEG stays above the 10 KB floor.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(240, 160, java.awt.image.BufferedImage.TYPE_INT_RGB);
        Random random = new Random(seed);
        for (int x = 0; x < 240; x++) for (int y = 0; y < 160; y++) image.setRGB(x, y, random.nextInt());
        javax.imageio.ImageIO.write(image, "jpg", file);
        return Files.readAllBytes(file.toPath());
    }

    /** MainActivity's vault item, with Documents already chosen as the vault's folder. */
    private VaultActivity openVault() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // clickMenuItem returns true only if the menu has the vault item.
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_vault));
        // Robolectric only records started activities, so each one is built from the recorded
        // intent.
        VaultActivity vault = Robolectric.buildActivity(VaultActivity.class, next(VaultActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return vault;
    }

    /** The vault's import item: the Camera folder of the media store, both photos, lock; the originals are kept. */
    private void importBoth(VaultActivity vault) throws Exception {
        shadowOf(vault).clickMenuItem(R.id.menu_import);
        Activity folders = Robolectric.buildActivity(SelectPicsFolderActivity.class, next(SelectPicsFolderActivity.class)).setup().get();
        RecyclerView folderList = folders.findViewById(R.id.recyclerView);
        // Only the Camera folder holds photos, so the list has exactly one row.
        waitFor(() -> folderList.getAdapter() != null && folderList.getAdapter().getItemCount() == 1);
        layout(folderList);
        folderList.getChildAt(0).performClick();
        Activity select = Robolectric.buildActivity(SelectPicsActivity.class,
                shadowOf(folders).getNextStartedActivityForResult().intent).setup().get();
        GridView grid = select.findViewById(R.id.grid);
        // Both photos must be listed before items are clicked.
        waitFor(() -> grid.getAdapter() != null && grid.getCount() == 2);
        layout(grid);
        // Clicks both cells to select the two photos.
        for (int i = 0; i < 2; i++) grid.performItemClick(grid.getChildAt(i), i, grid.getItemIdAtPosition(i));
        shadowOf(select).clickMenuItem(R.id.action_lock);
        // Waits until both photos are stored and the follow-up dialog is up; its negative button
        // keeps the originals.
        waitFor(() -> DBAdapter.instance(app).getAllVaultItems(0, "Camera").size() == 2
                && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    /** The vault's upload item: the upload screen it starts, with its first dialog up. */
    private Activity openUpload(VaultActivity vault) {
        shadowOf(vault).clickMenuItem(R.id.menu_upload);
        Activity host = Robolectric.buildActivity(GoogleDriveUploadActivity.class, next(GoogleDriveUploadActivity.class)).setup().get();
        // Idling lets the screen show its first dialog before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    /** The next activity the app started of the given class (others started meanwhile are passed by). */
    private Intent next(Class<?> type) {
        Intent intent;
        do {
            // Other activities started meanwhile are skipped; the assertion fails if the queue
            // runs out before a match.
            intent = shadowOf(app).getNextStartedActivity();
            assertNotNull(intent);
        } while (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    private static void layout(View view) {
        // An exact 1000 by 2000 size gives the same layout on every run, so the same rows become
        // child views.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 2000);
    }

    /** True once the host's sync list is loaded and no folder is syncing. */
    private static boolean settled(Activity host) {
        // The fragment is placed in android.R.id.content, so it is looked up there.
        CloudUploadFragment list = (CloudUploadFragment) ((GoogleDriveUploadActivity) host)
                .getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Settled means the latest dialog is closed and no folder is still syncing.
        return !ShadowDialog.getLatestDialog().isShowing() && !list.hasSyncing();
    }

    /** A text of the first row of the sync list, laid out as on screen. */
    private static String row(RecyclerView list, int id) {
        layout(list);
        // Returns null when the list has no rows.
        return list.getChildCount() == 0 ? null : ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
    }

    /** Follows the sign-in screen the host started and hands its result back. */
    private static void signIn(Activity host) {
        // Idling first lets the host start the sign-in it has posted.
        shadowOf(Looper.getMainLooper()).idle();
        Intent signIn = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(SignInActivity.class, signIn).setup().get();
        // Hands the sign-in screen's result code and data back to the host, as the system would.
        shadowOf(host).receiveResult(signIn, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Lets the host handle the result before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private GoogleAccountCredential credential(String email) {
        // Uses the drive.file scope with the account type com.google.
        return GoogleAccountCredential.usingOAuth2(app, Collections.singleton("https://www.googleapis.com/auth/drive.file"))
                .setSelectedAccount(new Account(email, "com.google"));
    }

    private static byte[] xor(byte[] data) {
        // xorBytes encodes the array in place, so a copy keeps the caller's array plain.
        byte[] out = data.clone();
        StorageUtils.xorBytes(out, 0, out.length);
        return out;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times, 10 ms apart, for about 10 seconds, idling the main looper so
        // results posted from background work are handled.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition never held.
        assertTrue(done.getAsBoolean());
    }
}
