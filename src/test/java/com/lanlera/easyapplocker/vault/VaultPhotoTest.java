/*
 * Runs the photo vault through the app's screens under Robolectric: setUp writes two random 240 x
 * 160 JPEGs into DCIM/Camera, openVault picks Documents as the vault folder through the folder
 * picker, and importBoth imports both photos and grants deletion of the originals. Most tests
 * start from openCameraFolder, which does both and opens the Camera folder's grid, then drive
 * selection actions, the viewer, move out at a lower SDK level, a late permission grant and share
 * intents. Vault files are checked by decoding them with StorageUtils.XorInputStream and comparing
 * them with the original bytes. Background work runs on SerialAsyncTask's serial executor, which
 * tearDown drains, and waitFor moves the main looper's clock on while polling.
 */
package com.lanlera.easyapplocker.vault;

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
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlera.easyapplocker.MainActivity;
import com.lanlera.easyapplocker.MyLockActivity;
import com.lanlera.easyapplocker.R;
import com.lanlera.easyapplocker.db.DBAdapter;
import com.lanlera.easyapplocker.db.VaultItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import app.api.AppPrefs;
import app.util.PatternPrefs;
import app.util.SerialAsyncTask;
import app.util.StorageUtils;
import device.DeviceHost;
import device.FolderPickerActivity;
import device.MediaRequestActivity;

/**
 * The photo vault as a user runs it: from MainActivity's vault item, pick the vault folder, import
 * photos from the media store, browse, view, rotate, share, move, move out, delete, import by share.
 */
@RunWith(RobolectricTestRunner.class)
public class VaultPhotoTest {
    private Application app;
    private File external;
    /**
     * Kept by openVault so tests can pause and resume the vault, which makes its tabs reload.
     */
    private org.robolectric.android.controller.ActivityController<VaultActivity> vaultController;
    /**
     * Original JPEG bytes of a.jpg and b.jpg, compared with decoded vault files and moved-out
     * copies.
     */
    private byte[] photoA, photoB;

    @Before
    public void setUp() throws Exception {
        DeviceHost.install();
        // A fresh process: no preferences or database left from another test.
        org.robolectric.util.ReflectionHelpers.setStaticField(AppPrefs.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        external = Environment.getExternalStorageDirectory();
        new File(external, "Documents").mkdirs();
        // Different seeds give different random pixels, so the two photos' bytes differ and can be
        // told apart.
        photoA = writeJpeg(new File(external, "DCIM/Camera/a.jpg"), 1);
        photoB = writeJpeg(new File(external, "DCIM/Camera/b.jpg"), 2);
    }

    @org.junit.After
    public void tearDown() throws Exception {
        // Serial tasks run one at a time for the whole process: this test's end before the next test.
        java.util.concurrent.CountDownLatch drained = new java.util.concurrent.CountDownLatch(1);
        // The latch's countDown is queued behind every task already on the serial executor, so its
        // release means they have all run; the wait is capped at 20 s.
        SerialAsyncTask.serialExecutor.execute(drained::countDown);
        drained.await(20, java.util.concurrent.TimeUnit.SECONDS);
        // The database is closed only after the queued tasks, which may still use it, have run.
        DBAdapter.instance(app).close();
    }

    private static byte[] writeJpeg(File file, int seed) throws Exception {
        // Writes through ImageIO, so the file is a real JPEG the app can decode, and returns its
        // exact bytes for later comparison.
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(240, 160, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(seed);
        for (int x = 0; x < 240; x++) for (int y = 0; y < 160; y++) image.setRGB(x, y, random.nextInt());
        ImageIO.write(image, "jpg", file);
        return Files.readAllBytes(file.toPath());
    }

    /** The clock moves on with the time waited, so delayed steps run as on a phone. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 20 ms fake time plus a 20 ms real sleep, about 10 s of real time,
        // before timing out.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    private static AlertDialog latestDialog() {
        // Casts without a check, so a call while the latest dialog is not an AlertDialog throws
        // ClassCastException.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(int button) {
        // Clicks a button of the latest dialog, then runs what the click posted to the main
        // looper.
        latestDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // The idle runs work posted during creation before the activity is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private List<VaultItem> photos() {
        // Type 0 rows, the photos in the vault table.
        return DBAdapter.instance(app).getAllVaultItems(0);
    }

    /** MainActivity's vault item, then the folder picker: the vault folder becomes Documents/ealv. */
    private VaultActivity openVault() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_vault));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(VaultActivity.class.getName(), open.getComponent().getClassName());
        vaultController = Robolectric.buildActivity(VaultActivity.class, open).setup();
        VaultActivity vault = vaultController.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Only a run with no folder preference goes through the picker; the dialog's positive
        // button asks for a folder.
        if (AppPrefs.getInstance(app).getBackupFolderUri("").isEmpty()) {
            click(DialogInterface.BUTTON_POSITIVE); // "choose a folder for the vault"
            ShadowActivity.IntentForResult request = shadowOf(vault).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
            // The open-document-tree request is sent on to FolderPickerActivity with its extras.
            Intent pick = new Intent(request.intent).setClass(app, FolderPickerActivity.class);
            FolderPickerActivity picker = Robolectric.buildActivity(FolderPickerActivity.class, pick).setup().get();
            // findList walks the window's view tree to the picker's list.
            ListView list = findList(picker.getWindow().getDecorView());
            layout(list);
            int documents = -1;
            // The position of the Documents entry; it stays -1 if that entry is absent.
            for (int i = 0; i < list.getCount(); i++) if ("Documents".equals(list.getItemAtPosition(i))) documents = i;
            list.performItemClick(list.getChildAt(documents), documents, documents);
            shadowOf(vault).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
            // Waits until the ealv folder exists and the isOldDataCopy flag is set, both written
            // once the picked folder has been handled.
            waitFor(() -> new File(external, "Documents/ealv").isDirectory() && AppPrefs.getInstance(app).isOldDataCopy());
        }
        return vault;
    }

    private static ListView findList(View view) {
        // Depth-first search returning the first ListView, or null.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The vault's import item: folder list of the media store, the Camera folder, both photos, lock. */
    private void importBoth(VaultActivity vault) throws Exception {
        // The add button does what the Import action does (CloudTest imports through the action).
        vault.findViewById(R.id.fab).performClick();
        SelectPicsFolderActivity folders = start(SelectPicsFolderActivity.class, shadowOf(vault).getNextStartedActivity());
        RecyclerView folderList = folders.findViewById(R.id.recyclerView);
        // The media store holds one folder, Camera, with both photos.
        waitFor(() -> folderList.getAdapter() != null && folderList.getAdapter().getItemCount() == 1);
        layout(folderList);
        folderList.getChildAt(0).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(folders).getNextStartedActivityForResult();
        // The folder's name travels to the photo grid as the folderName extra.
        assertEquals("Camera", pick.intent.getStringExtra("folderName"));
        SelectPicsActivity select = start(SelectPicsActivity.class, pick.intent);
        GridView grid = select.findViewById(R.id.grid);
        waitFor(() -> grid.getAdapter() != null && grid.getCount() == 2);
        layout(grid);
        // Each click toggles a selection; with both selected, the title is import_photo followed
        // by (2).
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        grid.performItemClick(grid.getChildAt(1), 1, grid.getItemIdAtPosition(1));
        assertEquals(select.getString(R.string.import_photo) + "(2)", select.getTitle().toString());
        shadowOf(select).clickMenuItem(R.id.action_lock);
        // The lock task imports both rows before the dialog offering to delete the originals
        // shows.
        waitFor(() -> photos().size() == 2 && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The originals are offered for deletion through the media store's delete request.
        click(DialogInterface.BUTTON_POSITIVE);
        // Deletion goes through an IntentSender with request code 300; the test opens
        // MediaRequestActivity, presses Allow and hands its result to onActivityResult under that
        // code.
        ShadowActivity.IntentSenderRequest deletion = shadowOf(select).getLastIntentSenderRequest();
        assertEquals(300, deletion.requestCode);
        MediaRequestActivity ask = start(MediaRequestActivity.class, shadowOf(app).getNextStartedActivity());
        findButton(ask.getWindow().getDecorView(), "Allow").performClick();
        shadowOf(select).callOnActivityResult(300, shadowOf(ask).getResultCode(), null);
        // The grid finishes after the result, and the folder list finishes once it gets RESULT_OK
        // back for its request.
        assertTrue(select.isFinishing());
        shadowOf(folders).receiveResult(pick.intent, Activity.RESULT_OK, null);
        assertTrue(folders.isFinishing());
    }

    private static View findButton(View view, String text) {
        // Depth-first search for a Button whose text equals the given text, or null.
        if (view instanceof android.widget.Button && text.contentEquals(((android.widget.Button) view).getText())) return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findButton(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private byte[] decoded(VaultItem item) throws Exception {
        // Reads the whole vault file through XorInputStream, which gives back the plain bytes.
        try (InputStream in = new StorageUtils.XorInputStream(new FileInputStream(item.path))) {
            return in.readAllBytes();
        }
    }

    @Test
    public void pickFolderAndImportPhotosFromTheMediaStore() throws Exception {
        VaultActivity vault = openVault();
        assertTrue(AppPrefs.getInstance(app).getBackupFolderUri("").contains("Documents"));
        importBoth(vault);
        List<VaultItem> items = photos();
        for (VaultItem item : items) {
            // Every row's file sits in Documents/ealv and ends in .ealv; on failure the message
            // shows the path.
            assertTrue(item.path, item.path.startsWith(new File(external, "Documents/ealv").getPath()) && item.path.endsWith(".ealv"));
            assertEquals("Camera", item.folderName);
            byte[] original = item.originalPath.endsWith("a.jpg") ? photoA : photoB;
            byte[] stored = Files.readAllBytes(new File(item.path).toPath());
            // Same length as the original, the first byte XOR-ed with XOR_KEY, and the full decode
            // equals the original.
            assertEquals(original.length, stored.length);
            assertEquals((byte) (original[0] ^ StorageUtils.XOR_KEY), stored[0]);
            assertArrayEquals(original, decoded(item));
        }
        assertFalse(new File(external, "DCIM/Camera/a.jpg").exists());
        assertFalse(new File(external, "DCIM/Camera/b.jpg").exists());
        // No image rows are left in the media store after the granted delete.
        try (android.database.Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        // Ads off (the day's ad clicks used up): the banner goes, the add button with its word stays at the bottom.
        for (int i = 0; i < AppPrefs.maxAdClicksDaily; i++) {
            AppPrefs.getInstance(app).addAdClick();
        }
        vaultController.pause().resume();
        View root = vault.findViewById(android.R.id.content);
        // Laid out at 480 x 800, so a top above 400 puts the add button in the lower half.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        android.widget.TextView fab = vault.findViewById(R.id.fab);
        assertEquals(View.GONE, vault.findViewById(R.id.adContainer).getVisibility());
        assertTrue(fab.getTop() > 400);
        assertEquals(app.getString(R.string.vault_add), fab.getText().toString());
    }
    /** Back in the vault after the import: the photo tab shows the folder with its cover and count; a tap opens it. */
    private VaultFolderActivity openCameraFolder() throws Exception {
        VaultActivity vault = openVault();
        importBoth(vault);
        vaultController.pause().resume();
        // Item 0 of the pager adapter is the photo tab.
        VaultFolderFragment tab = vault.pagerAdapter.getItem(0);
        waitFor(() -> tab.recyclerView.getAdapter().getItemCount() == 1);
        layout(tab.recyclerView);
        View cell = tab.recyclerView.getChildAt(0);
        assertEquals("Camera", ((android.widget.TextView) cell.findViewById(R.id.tvName)).getText().toString());
        assertEquals("2", ((android.widget.TextView) cell.findViewById(R.id.tvCount)).getText().toString());
        // The cover is the first photo, decoded from the vault (3:2 like the photo, unlike the placeholder).
        android.widget.ImageView cover = cell.findViewById(R.id.image);
        // Polls until the cover is 3:2, as 240 x 160 is (240 * 2 == 160 * 3), which tells the
        // decoded photo apart from the placeholder.
        waitFor(() -> {
            android.graphics.Bitmap bm = ((android.graphics.drawable.BitmapDrawable) cover.getDrawable()).getBitmap();
            return bm.getWidth() * 2 == bm.getHeight() * 3;
        });
        cell.performClick();
        VaultFolderActivity folder = start(VaultFolderActivity.class, shadowOf(vault).getNextStartedActivity());
        assertEquals("Camera", folder.getTitle().toString());
        return folder;
    }

    private static VaultFragment fragmentOf(VaultFolderActivity folder) {
        // The folder activity's VaultFragment, found in the R.id.fragment container.
        return (VaultFragment) folder.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    private RecyclerView grid(VaultFolderActivity folder) {
        // Idles so pending adapter updates apply, then lays out so the cells exist.
        RecyclerView grid = fragmentOf(folder).recyclerView;
        shadowOf(Looper.getMainLooper()).idle();
        layout(grid);
        return grid;
    }

    /** A tap on a contextual action, as the action bar hands it to the fragment's callback. */
    private static void action(VaultFragment fragment, int id) throws Exception {
        // Both fields are private, so they are read by reflection; selection must already be on,
        // through a long press or the edit menu, or mode is null and getMenu fails.
        java.lang.reflect.Field modeField = VaultFragment.class.getDeclaredField("actionMode");
        java.lang.reflect.Field callbackField = VaultFragment.class.getDeclaredField("actionModeCallback");
        modeField.setAccessible(true);
        callbackField.setAccessible(true);
        android.view.ActionMode mode = (android.view.ActionMode) modeField.get(fragment);
        ((android.view.ActionMode.Callback) callbackField.get(fragment)).onActionItemClicked(mode, mode.getMenu().findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void photoTabShowsTheFolderAndOpensIt() throws Exception {
        VaultFolderActivity folder = openCameraFolder();
        RecyclerView grid = grid(folder);
        assertEquals(2, grid.getAdapter().getItemCount());
    }

    @Test
    public void selectMoveToAnotherFolderMoveOutAndDelete() throws Exception {
        VaultFolderActivity folder = openCameraFolder();
        VaultFragment fragment = fragmentOf(folder);
        RecyclerView grid = grid(folder);
        // Long press selects the first photo; "move to" with no other folder asks for a new one.
        VaultItem first = photos().get(0);
        // A long press selects only the first photo; with no other folder, move to shows a dialog
        // whose text field gets the new name Trip.
        grid.getChildAt(0).performLongClick();
        action(fragment, R.id.action_move_to);
        findEdit(latestDialog().getWindow().getDecorView()).setText("Trip");
        okThenCloseBar(fragment, () -> DBAdapter.instance(app).getAllVaultItems(0, "Trip").size() == 1);
        // The moved row is the one selected, compared by id.
        assertEquals(first.id, DBAdapter.instance(app).getAllVaultItems(0, "Trip").get(0).id);
        waitFor(() -> grid.getAdapter().getItemCount() == 1);

        // Select all, then move out: the decoded photo goes back through the media store to DCIM.
        VaultItem second = DBAdapter.instance(app).getAllVaultItems(0, "Camera").get(0);
        // The edit menu item turns selection on, which select all and move out then act on.
        fragment.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_edit));
        action(fragment, R.id.action_select_all);
        action(fragment, R.id.action_unlock);
        click(DialogInterface.BUTTON_POSITIVE);
        // Move out is done once Camera has no rows and the vault file is deleted.
        waitFor(() -> DBAdapter.instance(app).getAllVaultItems(0, "Camera").isEmpty() && !new File(second.path).exists());
        // The decoded photo lands in the export folder under DCIM with the original's file name.
        File out = new File(external, "DCIM/EasyAppLock/" + new File(second.originalPath).getName());
        assertArrayEquals(second.originalPath.endsWith("a.jpg") ? photoA : photoB, Files.readAllBytes(out.toPath()));

        // Delete the moved photo from its new folder.
        VaultFolderActivity trip = start(VaultFolderActivity.class, new Intent(app, VaultFolderActivity.class)
                .putExtra("folder", "Trip").putExtra("type", 0));
        RecyclerView tripGrid = grid(trip);
        tripGrid.getChildAt(0).performLongClick();
        action(fragmentOf(trip), R.id.action_delete);
        // Delete removes the last photo row; its vault file goes after it.
        okThenCloseBar(fragmentOf(trip), () -> photos().isEmpty());
        waitFor(() -> !new File(first.path).exists());
    }

    /** OK on the dialog, and only its click runs: the task it starts has not reported back yet. */
    private static void okOnly() {
        // The idle lets the dialog finish showing; after the click, runOneTask runs only the next
        // queued main-thread task, so the task's later report stays queued.
        shadowOf(Looper.getMainLooper()).idle();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask();
    }

    /** The selection bar is closed once the task has done its work and before it reports back. */
    private static void okThenCloseBar(VaultFragment fragment, BooleanSupplier worked) throws Exception {
        okOnly();
        // Polls in real time without idling the looper, so the background work finishes while its
        // report to the main thread waits; up to 500 rounds of 20 ms.
        for (int i = 0; i < 500 && !worked.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue(worked.getAsBoolean());
        ((android.view.ActionMode) org.robolectric.util.ReflectionHelpers.getField(fragment, "actionMode")).finish();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void moveOutOnAnOlderPhoneKeepsFilesOfTheSameName() throws Exception {
        VaultFolderActivity folder = openCameraFolder();
        VaultItem item = photos().get(0);
        grid(folder).getChildAt(0).performLongClick();
        // The original's place and the export folder both hold a file of that name already.
        File taken = new File(item.originalPath), exported = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "EasyAppLock/" + new File(item.path).getName());
        exported.getParentFile().mkdirs();
        Files.write(taken.toPath(), new byte[]{1});
        Files.write(exported.toPath(), new byte[]{2});
        // SDK_INT is lowered to 29 for the move out only and set back to 35 in finally, the level
        // the other tests run at.
        org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 29);
        try {
            action(fragmentOf(folder), R.id.action_unlock);
            click(DialogInterface.BUTTON_POSITIVE);
            // One photo is left once the move out is done.
            waitFor(() -> photos().size() == 1);
        } finally {
            org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", 35);
        }
        assertArrayEquals(new byte[]{1}, Files.readAllBytes(taken.toPath()));
        assertArrayEquals(new byte[]{2}, Files.readAllBytes(exported.toPath()));
        String name = exported.getName();
        // The name is split at its last dot, so x.y gives x(1).y, the name the moved-out copy is
        // expected under.
        File renamed = new File(exported.getParentFile(), name.substring(0, name.lastIndexOf('.')) + "(1)" + name.substring(name.lastIndexOf('.')));
        assertArrayEquals(item.originalPath.endsWith("a.jpg") ? photoA : photoB, Files.readAllBytes(renamed.toPath()));
    }

    private static android.widget.EditText findEdit(View view) {
        // Depth-first search for the first EditText, or null.
        if (view instanceof android.widget.EditText) return (android.widget.EditText) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.EditText found = findEdit(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void viewerRotatesSharesAndDeletes() throws Exception {
        VaultFolderActivity folder = openCameraFolder();
        RecyclerView grid = grid(folder);
        grid.getChildAt(0).performClick();
        ShadowActivity.IntentForResult view = shadowOf(folder).getNextStartedActivityForResult();
        PlayActivity play = start(PlayActivity.class, view.intent);
        // mediaFragment is the photo viewer; the wait needs its pager adapter to hold both photos
        // and at least one page to be created.
        PhotoViewerFragment viewer = (PhotoViewerFragment) play.mediaFragment;
        waitFor(() -> viewer.viewPager.getAdapter().getCount() == 2 && viewer.viewPager.getChildCount() > 0);
        // Each page's tag is the VaultItem it shows.
        VaultItem shown = (VaultItem) viewer.viewPager.getChildAt(0).getTag();

        // Rotate right from the "more" menu: the photo's EXIF in the vault says 90 degrees.
        play.findViewById(R.id.imgMore).performClick();
        play.popupWindow.getContentView().findViewById(R.id.llRotateRight).performClick();
        // Waits until the vault file's EXIF reads a 90 degree turn; no file named path + .t is
        // left beside it afterwards.
        waitFor(() -> turnedRight(shown.path));
        assertFalse(new File(shown.path + ".t").exists());

        // Share: a decoded copy handed out through the FileProvider.
        play.findViewById(R.id.imgShare).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        // Decoded shares are copied into the cache's images folder; one copy is made here.
        File copies = new File(app.getCacheDir(), "images");
        Intent[] started = new Intent[1];
        waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            // Skips any started intent that is not a chooser.
            if (next != null && Intent.ACTION_CHOOSER.equals(next.getAction())) started[0] = next;
            return started[0] != null;
        });
        assertEquals(1, copies.list().length);
        Intent chooser = started[0];
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.lanlera.easyapplocker.fileprovider", shared.getAuthority());
        try (InputStream in = app.getContentResolver().openInputStream(shared)) {
            // The streamed copy has the vault file's length, as XOR coding keeps lengths.
            assertEquals(new File(shown.path).length(), in.readAllBytes().length);
        }

        // Delete the shown photo: its vault file and row are gone.
        play.findViewById(R.id.imgDelete).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        // Delete acts at once: right after the click's idle the file and row are gone and the
        // pager has one page.
        assertFalse(new File(shown.path).exists());
        assertEquals(1, photos().size());
        assertEquals(1, viewer.viewPager.getAdapter().getCount());
    }

    /** A rotated photo keeps its turn when its page leaves the pager and comes back; move out drops the page at once. */
    @Test
    public void viewerKeepsARotationOffScreenAndMovesOut() throws Exception {
        VaultFolderActivity folder = openCameraFolder();
        // A third photo in the folder, so that a page can leave the pager.
        VaultItem third = new VaultItem();
        third.path = new File(external, "Documents/ealv/c.jpg.ealv").getPath();
        third.folderName = "Camera";
        Files.copy(new File(photos().get(0).path).toPath(), new File(third.path).toPath());
        DBAdapter.instance(app).insertVaultItem(third);
        grid(folder).getChildAt(0).performClick();
        PlayActivity play = start(PlayActivity.class, shadowOf(folder).getNextStartedActivityForResult().intent);
        androidx.viewpager.widget.ViewPager pager = ((PhotoViewerFragment) play.mediaFragment).viewPager;
        waitFor(() -> pager.getAdapter().getCount() == 3 && pageOf(pager, third.path) != null
                && pageOf(pager, third.path).getSWidth() > 0);
        // Page 0 is shown and rotated, then the turn is checked in the vault file's EXIF.
        pager.setCurrentItem(0, false);
        play.findViewById(R.id.imgMore).performClick();
        play.popupWindow.getContentView().findViewById(R.id.llRotateRight).performClick();
        waitFor(() -> turnedRight(third.path));
        // Showing page 2 drops the third photo's page from the pager's children, as asserted.
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, pageOf(pager, third.path));
        pager.setCurrentItem(0, false);
        // The new page shows the 240 x 160 photo turned: 160 wide.
        waitFor(() -> pageOf(pager, third.path) != null && pageOf(pager, third.path).getSWidth() == 160);

        // Move out: a layout of the pager before the task ends finds the page already gone.
        play.findViewById(R.id.imgUnlock).performClick();
        // Only the click runs, then the pager is laid out while the task is still working.
        okOnly();
        layout(pager);
        waitFor(() -> photos().size() == 2 && !new File(third.path).exists());
        // Two pages remain once the task ends.
        assertEquals(2, pager.getAdapter().getCount());
    }

    /** The vault file's EXIF says 90 degrees. */
    private static boolean turnedRight(String path) {
        // Decodes the vault file through XorInputStream and reads its orientation tag; any read or
        // parse error counts as not turned, so waitFor keeps polling.
        try (InputStream in = new StorageUtils.XorInputStream(new FileInputStream(path))) {
            return new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0) == ExifInterface.ORIENTATION_ROTATE_90;
        } catch (Exception e) {
            return false;
        }
    }

    private static com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView pageOf(androidx.viewpager.widget.ViewPager pager, String path) {
        // Returns the image view of the pager child tagged with the item of this path, or null
        // when that page is not among the current children.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (((VaultItem) pager.getChildAt(i).getTag()).path.equals(path)) return pager.getChildAt(i).findViewById(R.id.wivPhoto);
        }
        return null;
    }

    /** The folder was picked before and the media permissions come once the vault is open: the vault then reads the folder. */
    @Test
    public void vaultReadsItsFolderOnceThePermissionsAreGranted() throws Exception {
        // Permissions start denied, and the folder preference and a coded a.jpg.ealv are in place
        // before the vault opens.
        shadowOf(app).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        AppPrefs.getInstance(app).setBackupFolderUri(android.provider.DocumentsContract.buildTreeDocumentUri(
                device.DocumentTreeProvider.AUTHORITY, "primary:Documents").toString());
        byte[] coded = photoA.clone();
        // Codes the photo byte by byte with XOR_KEY, the form the vault stores.
        for (int i = 0; i < coded.length; i++) coded[i] ^= StorageUtils.XOR_KEY;
        new File(external, "Documents/ealv").mkdirs();
        Files.write(new File(external, "Documents/ealv/a.jpg.ealv").toPath(), coded);
        VaultActivity vault = Robolectric.buildActivity(VaultActivity.class).setup().get();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        // The result callback is called by hand after the grant; from it the vault reads the
        // folder, and the photo's row is then made from the file.
        vault.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED, android.content.pm.PackageManager.PERMISSION_GRANTED});
        VaultFolderFragment tab = vault.pagerAdapter.getItem(0);
        waitFor(() -> photos().size() == 1 && tab.recyclerView.getAdapter().getItemCount() == 1);
        assertArrayEquals(photoA, decoded(photos().get(0)));
    }

    @Test
    public void photoSharedToTheAppLandsInTheVault() throws Exception {
        List<me.zhanghai.android.patternlock.PatternView.Cell> pattern = new ArrayList<>();
        // Saves a lock pattern of four cells in row 0, columns 0, 1, 2, 0, before the share.
        for (int i = 0; i < 4; i++) pattern.add(me.zhanghai.android.patternlock.PatternView.Cell.of(0, i % 3));
        PatternPrefs.savePattern(pattern, app);
        AppPrefs.getInstance(app).setBackupFolderUri(android.provider.DocumentsContract.buildTreeDocumentUri(
                device.DocumentTreeProvider.AUTHORITY, "primary:Documents").toString());
        Uri image;
        try (android.database.Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DISPLAY_NAME + "=?", new String[]{"a.jpg"}, null)) {
            assertTrue(c.moveToFirst());
            image = android.content.ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(0));
        }
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, image)
                .setPackage(app.getPackageName());
        // The share is resolved within the app's own package, and the class found is then started,
        // which start checks to be ShareReceiverActivity.
        android.content.pm.ResolveInfo target = app.getPackageManager().resolveActivity(share, 0);
        assertNotNull(target);
        share.setClassName(app, target.activityInfo.name);
        ShareReceiverActivity receiver = start(ShareReceiverActivity.class, share);
        // ShareReceiverActivity passes the image on to ImageShareReceiverActivity.
        ImageShareReceiverActivity importer = start(ImageShareReceiverActivity.class, shadowOf(receiver).getNextStartedActivity());
        // 600 ms of clock runs delayed steps before polling.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        waitFor(() -> photos().size() == 1 && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertArrayEquals(photoA, decoded(photos().get(0)));
        click(DialogInterface.BUTTON_NEGATIVE); // keep the original
        Intent lock = shadowOf(importer).getNextStartedActivity();
        assertEquals(MyLockActivity.class.getName(), lock.getComponent().getClassName());
        assertTrue(importer.isFinishing());
    }

    /** A shared photo that cannot be read: the import says none was moved and ends. */
    @Test
    public void unreadableSharedPhotoIsReportedAndTheImportEnds() throws Exception {
        AppPrefs.getInstance(app).setBackupFolderUri(android.provider.DocumentsContract.buildTreeDocumentUri(
                device.DocumentTreeProvider.AUTHORITY, "primary:Documents").toString());
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").setClass(app, ImageShareReceiverActivity.class)
                .putExtra(Intent.EXTRA_STREAM, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "999"));
        ImageShareReceiverActivity importer = start(ImageShareReceiverActivity.class, share);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // No photo row is made; OK on the report dialog finishes the importer.
        assertTrue(photos().isEmpty());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(importer.isFinishing());
    }
}
