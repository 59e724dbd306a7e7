package com.lanlera.easyapplocker.vault.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.SignInActivity;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.model.File;
import com.lanlera.easyapplocker.R;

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

    private static final String ANN = "ann@example.com";
    private Application app;
    private DriveServer server;

    @Before
    public void startDriveServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new DriveServer(Files.createTempDirectory("drive").toFile());
        server.start();
        System.setProperty(DriveHelper.ROOT_URL_PROPERTY, server.getRootUrl());
        AppPrefs.getInstance(app).setGoogleDriveAccount("");
        AppPrefs.getInstance(app).setBackupFolderUri("");
    }

    @After
    public void stopDriveServer() {
        DBAdapter.instance(app).close();
        server.stop();
        System.clearProperty(DriveHelper.ROOT_URL_PROPERTY);
        System.clearProperty("stub.google.account");
    }

    /** Job 3: folders, listing, upload (decoded) and download (encoded again) with byte progress. */
    @Test
    public void driveHelperSyncsVaultFilesWithTheDriveServer() throws Exception {
        System.setProperty("stub.google.account", ANN);
        Robolectric.buildActivity(SignInActivity.class).setup();
        DriveHelper helper = new DriveHelper(app, credential(ANN));
        helper.refreshFolderIds();
        String photos = helper.getPhotoFolderId();
        helper.refreshFolderIds();
        assertEquals(photos, helper.getPhotoFolderId());
        assertNotEquals(photos, helper.getVideoFolderId());
        String trip = helper.getOrCreateFolder(photos, "Bob's trip");
        assertEquals(trip, helper.getOrCreateFolder(photos, "Bob's trip"));
        assertEquals(1, helper.listFiles(photos).size());

        byte[] plain = new byte[200_000];
        new Random(1).nextBytes(plain);
        java.io.File vaultFile = new java.io.File(app.getFilesDir(), "beach.jpg.ealv");
        Files.write(vaultFile.toPath(), xor(plain));
        final List<Long> progress = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                progress.add((Long) msg.obj);
            }
        };
        File uploaded = helper.uploadFile(trip, DocumentFile.fromFile(vaultFile), handler);
        assertEquals("beach.jpg", uploaded.getName());
        assertArrayEquals(plain, server.getContent(uploaded.getId()));
        File listed = helper.listFiles(trip).get(0);
        assertFalse(DriveHelper.isFolder(listed));
        assertEquals(Long.valueOf(plain.length), listed.getSize());
        assertNotNull(listed.getCreatedTime());

        java.io.File restored = new java.io.File(app.getFilesDir(), "restored.ealv");
        assertTrue(helper.downloadFile(uploaded.getId(), Uri.fromFile(restored), handler));
        assertArrayEquals(xor(plain), Files.readAllBytes(restored.toPath()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(progress.size() > 2);
        assertEquals(Long.valueOf(plain.length), progress.get(progress.size() - 1));

        // An account that is not signed in gets no token: nothing reaches Drive.
        DriveHelper stranger = new DriveHelper(app, credential("eve@example.com"));
        assertNull(stranger.uploadFile(trip, DocumentFile.fromFile(vaultFile), handler));
        assertFalse(stranger.downloadFile(uploaded.getId(), Uri.fromFile(restored), handler));
        assertEquals(1, helper.listFiles(trip).size());
    }

    /** Job 1: with no account the screen asks for access; a cancelled sign-in fails, then one signs in. */
    @Test
    public void withoutAccountTheUploadScreenAsksForDriveAccess() throws Exception {
        Activity host = Robolectric.buildActivity(GoogleDriveUploadActivity.class,
                new Intent(app, GoogleDriveUploadActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog intro = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.google_drive_desc),
                ((TextView) intro.findViewById(android.R.id.message)).getText().toString());

        intro.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        signIn(host);
        assertEquals(app.getString(R.string.connect_to_google_drive_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("", AppPrefs.getInstance(app).getAccountName());

        System.setProperty("stub.google.account", ANN);
        host = Robolectric.buildActivity(GoogleDriveUploadActivity.class,
                new Intent(app, GoogleDriveUploadActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().cancel();
        signIn(host);
        assertEquals(ANN, AppPrefs.getInstance(app).getAccountName());
        View empty = host.findViewById(R.id.llContainer);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(1, server.query("name = 'Photos' and mimeType = '" + DriveServer.FOLDER_MIME + "'").size());
    }

    /** Job 2: a vault folder of two photos goes up decoded; one deleted in the vault comes back. */
    @Test
    public void uploadsAVaultFolderAndDownloadsWhatTheVaultLacks() throws Exception {
        DeviceHost.install();
        java.io.File documents = new java.io.File(Environment.getExternalStorageDirectory(), "Documents");
        documents.mkdirs();
        AppPrefs.getInstance(app).setBackupFolderUri(DocumentsContract.buildTreeDocumentUri(
                DocumentTreeProvider.AUTHORITY, DocumentTreeProvider.docIdOf(documents)).toString());
        byte[] beach = importPhoto("beach.jpg", Color.BLUE);
        byte[] dune = importPhoto("dune.jpg", Color.YELLOW);
        System.setProperty("stub.google.account", ANN);
        Activity host = Robolectric.buildActivity(GoogleDriveUploadActivity.class,
                new Intent(app, GoogleDriveUploadActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        signIn(host);
        RecyclerView list = host.findViewById(R.id.recyclerView);
        waitFor(() -> settled(host));
        assertEquals("Trip", row(list, R.id.tvTitle));
        assertEquals("2 to upload", row(list, R.id.tvSync));

        list.getChildAt(0).findViewById(R.id.imgSync).performClick();
        waitFor(() -> settled(host));
        assertEquals(app.getString(R.string.all_synchronize), row(list, R.id.tvSync));
        assertArrayEquals(beach, server.getContent(server.query("name = 'beach.jpg'").get(0).get("id").getAsString()));
        assertArrayEquals(dune, server.getContent(server.query("name = 'dune.jpg'").get(0).get("id").getAsString()));

        VaultItem gone = DBAdapter.instance(app).getAllVaultItems(0, "Trip").get(0);
        new java.io.File(gone.path).delete();
        DBAdapter.instance(app).deleteVaultItem(gone.id);
        shadowOf(host).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> settled(host));
        assertEquals("1 to download", row(list, R.id.tvSync));
        list.getChildAt(0).findViewById(R.id.imgSync).performClick();
        waitFor(() -> settled(host));
        assertEquals(app.getString(R.string.all_synchronize), row(list, R.id.tvSync));
        List<VaultItem> trip = DBAdapter.instance(app).getAllVaultItems(0, "Trip");
        assertEquals(2, trip.size());
        VaultItem back = trip.get(0).id > trip.get(1).id ? trip.get(0) : trip.get(1);
        assertEquals(new java.io.File(gone.path).getName(), new java.io.File(back.path).getName());
        assertArrayEquals(xor(gone.path.contains("beach") ? beach : dune), Files.readAllBytes(new java.io.File(back.path).toPath()));
        assertEquals("2", row(list, R.id.tvCount));
    }

    /** Puts a photo into the vault folder "Trip" as the import does; returns its plain bytes. */
    private byte[] importPhoto(String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        java.io.File plain = new java.io.File(app.getCacheDir(), name);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(plain)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Uri uri = StorageUtils.createOutputUri(app, name);
        assertTrue(StorageUtils.copyXorStream(app, Uri.fromFile(plain), uri));
        VaultItem item = new VaultItem();
        item.path = StorageUtils.getRealPathFromUri(app, uri);
        item.folderName = "Trip";
        DBAdapter.instance(app).insertVaultItem(item);
        return Files.readAllBytes(plain.toPath());
    }

    /** True once the host's sync list is loaded and no folder is syncing. */
    private static boolean settled(Activity host) {
        CloudUploadFragment list = (CloudUploadFragment) ((GoogleDriveUploadActivity) host)
                .getSupportFragmentManager().findFragmentById(android.R.id.content);
        return !ShadowDialog.getLatestDialog().isShowing() && !list.hasSyncing();
    }

    /** A text of the first row of the sync list, laid out as on screen. */
    private static String row(RecyclerView list, int id) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list.getChildCount() == 0 ? null : ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
    }

    /** Follows the sign-in screen the host started and hands its result back. */
    private static void signIn(Activity host) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent signIn = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(SignInActivity.class, signIn).setup().get();
        shadowOf(host).receiveResult(signIn, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private GoogleAccountCredential credential(String email) {
        return GoogleAccountCredential.usingOAuth2(app, Collections.singleton("https://www.googleapis.com/auth/drive.file"))
                .setSelectedAccount(new Account(email, "com.google"));
    }

    private static byte[] xor(byte[] data) {
        byte[] out = data.clone();
        StorageUtils.xorBytes(out, 0, out.length);
        return out;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
