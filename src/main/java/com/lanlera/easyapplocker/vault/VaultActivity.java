/*
 * Hosts the vault screen: two tabs of VaultFolderFragment pages (photos at position 0, videos at
 * 1), a line showing the storage folder, and import and upload actions. Import and upload first
 * call needsStoragePermission. When that check fails, pendingAction records what to resume, and
 * onPermissionGranted runs it once the check passes. Import may first show an interstitial ad, and
 * adListener opens the picker when the ad is dismissed. LoadVaultTask fills the database in the
 * background: on API 30 and above it moves old files once, it rescans the folder when the table is
 * empty, and then it refreshes every page.
 */
package com.lanlera.easyapplocker.vault;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.lanlera.easyapplocker.BaseBannerAdsActivity;
import com.lanlera.easyapplocker.R;
import com.lanlera.easyapplocker.db.DBAdapter;
import com.lanlera.easyapplocker.db.VaultItem;
import com.lanlera.easyapplocker.vault.cloud.GoogleDriveUploadActivity;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.lanlera.easyapplocker.ads.AdDismissListener;
import app.api.AnalyticsTracker;
import app.api.AppPrefs;
import androidx.documentfile.provider.DocumentFile;
import app.task.VideoStreamServer;
import app.util.ActivityHelper;
import app.util.AppLog;
import app.util.SerialAsyncTask;
import app.util.StorageUtils;

public class VaultActivity extends BaseBannerAdsActivity {

    private TextView pathView;
    private TabLayout tabLayout;
    private ExtendedFloatingActionButton fab;
    Toolbar toolbar;
    ViewPager viewPager;
    VaultPagerAdapter pagerAdapter;
	private Handler handler =  new Handler();
    /**
     * Code for the deferred action: 0 means none, 1 opens the import picker and 3 opens the upload
     * screen, while adListener finishes the activity on 2. It is set before a permission request
     * or an ad, and read in onPermissionGranted and onAdDismissed.
     */
    private int pendingAction = 0;
    /**
     * Prevents a second ad from showing; while it is true, showAdThenOpenPicker opens the picker
     * directly.
     */
    public boolean adShowing = false;
    /**
     * Holds the result of the last requestStoragePermission call; false stops that call before the
     * folder check.
     */
    private boolean storageGranted;
    /**
     * Created and started only below API 23, where fillMetadata reads videos from it over HTTP;
     * onDestroy stops it.
     */
    private VideoStreamServer fileServer;

    /**
     * Shows the saved folder path, with the external storage prefix replaced by the internal
     * storage label. On API 30 and above an empty path shows the folder reminder instead, and only
     * on those levels is a Change folder button offered.
     */
    private void showFolderDialog() {
        DocumentFile folder = StorageUtils.getAppRootFile(appContext);
        String internalStoragePath = StorageUtils.getPathOf(folder);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && TextUtils.isEmpty(internalStoragePath)) {
            showFolderRemindDialog();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(VaultActivity.this);
        builder.setTitle(getString(R.string.saved_path));

        String displayPath = internalStoragePath;
        if (displayPath.startsWith(externalStoragePath)) {
            displayPath = displayPath.replace(externalStoragePath, getString(R.string.internal_storage));
        }

        builder.setMessage(displayPath + "\n\n" + getString(R.string.change_folder_remind));
        builder.setPositiveButton(android.R.string.ok, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            builder.setNegativeButton(R.string.change_folder, (dialog, which) -> onChangeFolderClick(dialog, which));
        }
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * If an ad is loaded and none is showing, the ad is shown and the picker is deferred by
     * setting pendingAction to 1, so adListener opens it on dismissal; otherwise the picker opens
     * at once.
     */
    private void showAdThenOpenPicker() {
        if (adManager.isAdLoaded() && !adShowing) {
            adManager.setDismissListener(adListener);
            adManager.showAd(VaultActivity.this);
            adShowing = true;
            pendingAction = 1;
            return;
        }
        openPicker();
    }

    private void openPicker() {
        AppPrefs.getInstance(appContext).setClickVaultImport(true);
        // Tab 0 is the photo page, so it opens the photo folder chooser; any other tab opens the
        // video chooser.
        if (tabLayout.getSelectedTabPosition() == 0) {
            AnalyticsTracker.getInstance(appContext).logEvent(AnalyticsTracker.EVENT_CLICK_ADD_PHOTO);
            Intent intent = new Intent(VaultActivity.this, SelectPicsFolderActivity.class);
            startActivity(intent);
        } else {
            AnalyticsTracker.getInstance(appContext).logEvent(AnalyticsTracker.EVENT_CLICK_ADD_VIDEO);
            startActivity(new Intent(VaultActivity.this, SelectVideoActivity.class));
        }
    }

    /**
     * The type argument, 0 for photos and 1 for videos, tells the fragment which items to list.
     */
    private VaultFolderFragment createTabFragment(int type) {
        VaultFolderFragment fragment = new VaultFolderFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Loads when the database file is missing, when it holds no vault items, or on API 30 and
     * above when the old-data copy has not been done. For example, an existing database with 12
     * items on API 29 returns here, while the same database on API 31 with the copy flag false
     * starts the task.
     */
    private void loadVaultIfNeeded() {
        File dbFile = getDatabasePath("data.db");
        if (dbFile.exists() && DBAdapter.instance(appContext).getAllVaultItemCount() != 0 &&
                !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !prefs.isOldDataCopy())) {
            return;
        }
        new LoadVaultTask().executeSerially();
    }

    /**
     * Returns true when the storage permission for this API level is missing, or on API 30 and
     * above when the app directory cannot be ensured. API 33 and above need both media
     * permissions, APIs 30 to 32 need read access and lower levels need write access.
     */
    private boolean needsStoragePermission() {
        int sdkInt = Build.VERSION.SDK_INT;
        String storagePerm;
        // On API 33 and above storagePerm is set to the write permission, but only the two media
        // permissions below decide the result.
        if (sdkInt >= Build.VERSION_CODES.R && sdkInt < Build.VERSION_CODES.TIRAMISU) {
            storagePerm = Manifest.permission.READ_EXTERNAL_STORAGE;
        } else {
            storagePerm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }
        boolean permGranted;
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            permGranted = hasPermission(Manifest.permission.READ_MEDIA_IMAGES) &&
                          hasPermission(Manifest.permission.READ_MEDIA_VIDEO);
        } else {
            permGranted = hasPermission(storagePerm);
        }
        if (!permGranted) {
            return true;
        }
        // Once the permission is held, lower levels need nothing more, while from API 30
        // ensureAppDirectory must also succeed.
        return sdkInt >= Build.VERSION_CODES.R && !StorageUtils.ensureAppDirectory(appContext);
    }

    private void openUpload() {
        AppPrefs.getInstance(appContext).setClickUpload(true);
        AnalyticsTracker.getInstance(appContext).logEvent(AnalyticsTracker.EVENT_CLICK_UPLOAD);
        startActivity(new Intent(VaultActivity.this, GoogleDriveUploadActivity.class));
    }

    private void onChangeFolderClick(DialogInterface dialog, int which) {
        openFolderPicker();
    }

    /**
     * On API 33 and above both media permissions are requested with the missing one first. For
     * example, with images granted and video denied, the array starts with READ_MEDIA_VIDEO. Lower
     * levels request a single permission and keep its result in storageGranted. Once access is
     * granted on API 30 and above, a failing ensureAppDirectory shows the folder reminder.
     */
    private void requestStoragePermission() {
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            storageGranted = hasStoragePermission();
            if (!storageGranted) {
                boolean hasImages = hasPermission(Manifest.permission.READ_MEDIA_IMAGES);
                if (!hasImages) {
                    requestPendingPermission(new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO});
                } else {
                    boolean hasVideo = hasPermission(Manifest.permission.READ_MEDIA_VIDEO);
                    if (!hasVideo) {
                        requestPendingPermission(new String[]{Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES});
                    }
                }
            }
        } else if (sdkInt >= Build.VERSION_CODES.R) {
            storageGranted = requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            storageGranted = requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!storageGranted) {
            return;
        }
        if (sdkInt >= Build.VERSION_CODES.R && !StorageUtils.ensureAppDirectory(appContext)) {
            showFolderRemindDialog();
        }
    }

    private void onPathClick(View v) {
        showFolderDialog();
    }

    /**
     * The order of the pages fixes the tab positions: photos (type 0) at 0 and videos (type 1) at
     * 1, which openPicker relies on.
     */
    private void setupPager(ViewPager viewPager) {
        pagerAdapter = new VaultPagerAdapter(getSupportFragmentManager());
        VaultFolderFragment photoFragment = createTabFragment(0);
		pagerAdapter.addPage(photoFragment, getString(R.string.photo));

        VaultFolderFragment videoFragment = createTabFragment(1);
        pagerAdapter.addPage(videoFragment, getString(R.string.video));

        viewPager.setAdapter(pagerAdapter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so that the inflated views use the dark style.
        if (AppPrefs.getInstance(appContext).isDarkTheme()) {
            setTheme(R.style.AppBaseThemeDark_NoActionBar);
        }
        setContentView(R.layout.activity_vault);
        bannerContainer = findViewById(R.id.adContainer);
        // The "index" extra chooses the first tab shown, with 0 (photos) as the default.
        int selectedPosition = getIntent().getIntExtra("index", 0);
        setTitle(R.string.vault);
        AppPrefs.getInstance(appContext).setEnterVault(true);
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                importItems();
            }
        });
        pathView = findViewById(R.id.tvPath);
        pathView.setOnClickListener(v -> onPathClick(v));
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        viewPager = findViewById(R.id.viewPager);
        if (viewPager != null) {
            setupPager(viewPager);
        }
        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(selectedPosition);

        // Before API 23 videos are read through a local HTTP server
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // This port must match the URL that fillMetadata builds; a failed start is only
            // logged.
            fileServer = new VideoStreamServer("localhost", 61451);
            try {
                fileServer.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        boolean showAd = AppPrefs.getInstance(appContext).shouldShowAds();
        if (showAd) {
            attachBanner(bannerContainer);
            // Ad loading is posted instead of run inline, so it runs after onCreate returns;
            // showAdRunnable checks isDestroyed in case the activity has already ended.
            handler.post(showAdRunnable);
        }

        // Starts with no deferred action. If the check fails, the permission flow runs, and
        // onPermissionGranted loads the vault once the check passes.
        pendingAction = 0;
        if (needsStoragePermission()) {
            requestStoragePermission();
        } else {
            loadVaultIfNeeded();
        }
    }

    /**
     * Loads the interstitial only while the activity is alive and ad consent allows requests;
     * adListener receives its dismissal.
     */
    Runnable showAdRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isDestroyed() && consentInfo.canRequestAds()) {
                adManager.loadAd(VaultActivity.this, adListener);
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_upload, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Stops the local server if one was started and removes an ad post that is still queued.
        super.onDestroy();
        if (fileServer != null) {
            fileServer.stop();
        }
        handler.removeCallbacks(showAdRunnable);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_upload) {
            // Without the permission, pendingAction 3 lets onPermissionGranted open the upload
            // screen once the check passes.
            if (!needsStoragePermission()) {
                openUpload();
            } else {
                pendingAction = 3;
                requestStoragePermission();
            }
        } else if (itemId == R.id.menu_import) {
            importItems();
        }
        return super.onOptionsItemSelected(item);
    }

    /** The Import action and the add button. */
    private void importItems() {
        // Follows the same pattern as upload: pendingAction 1 resumes through openPicker, and the
        // ad is skipped on that path.
        if (!needsStoragePermission()) {
            showAdThenOpenPicker();
        } else {
            pendingAction = 1;
            requestStoragePermission();
        }
    }

    @Override
    protected void onResume() {
        // The path line is rebuilt on every resume. A path under external storage becomes the
        // saved-path label, a slash, and the path with the internal storage label in place of the
        // prefix. An empty path shows the select-folder reminder instead.
        super.onResume();
        pathView.setVisibility(View.VISIBLE);
        DocumentFile rootDir = StorageUtils.getAppRootFile(appContext);
        String folderPath = StorageUtils.getPathOf(rootDir);
        if (folderPath.startsWith(externalStoragePath)) {
            String displayPath = folderPath.replace(externalStoragePath, getString(R.string.internal_storage));
            folderPath = getString(R.string.saved_path) + "/" + displayPath;
        }
        if (TextUtils.isEmpty(folderPath)) {
            folderPath = getString(R.string.select_folder_remind);
        }
        pathView.setText(folderPath);
    }

    @Override
    public String getAdMobUnitId() {
        return "YOUR_AD_UNIT_ID";
    }

    @Override
    public String getMaxUnitId() {
        return getAdMobUnitId();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onBackupFolderChanged() {
        super.onBackupFolderChanged();
        // When the old data has already been copied, the vault table is cleared so that its count
        // is zero, which makes loadVaultIfNeeded start LoadVaultTask and rescan the new folder.
        if (prefs.isOldDataCopy()) {
            DBAdapter.instance(appContext).deleteAllVaultItems();
        }
        loadVaultIfNeeded();
    }

    @Override
    protected void onPermissionGranted(String permission) {
        // Pages are refreshed on every grant. The check runs again because API 33 and above needs
        // two permissions, and API 30 and above also needs the folder, before the vault loads and
        // the pending action runs.
        for (VaultFolderFragment fragment : pagerAdapter.getPages()) {
            fragment.refreshData();
        }
        if (needsStoragePermission()) {
            requestStoragePermission();
        } else {
            loadVaultIfNeeded();
            if (pendingAction == 1) {
                openPicker();
            } else if (pendingAction == 3) {
                openUpload();
            }
        }
    }

    /**
     * Shows a progress dialog that cannot be cancelled, updates the database in doInBackground,
     * then dismisses the dialog and refreshes every page.
     */
    class LoadVaultTask extends SerialAsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // isCreated comes from the base class; when it is false, the dialog and the pages are
            // left untouched.
            if (!isCreated) {
                return;
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                pagerAdapter.getItem(i).refreshData();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(VaultActivity.this);
                progressDialog.setMessage(VaultActivity.this.appContext.getString(R.string.loading));
                progressDialog.setCancelable(false);
            }
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs once on API 30 and above. The flag is set at the end whether or not every file
            // copied, so items that failed keep their old paths.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !prefs.isOldDataCopy()) {
                // Move vault files from the old app folder into the selected folder
                File oldFolder = StorageUtils.getAppDirectory();
                String newPath = StorageUtils.getPathOf(StorageUtils.getAppRootFile(appContext));
                // The move is skipped when no new folder path resolves or when it equals the old
                // folder.
                if (newPath != null && !newPath.equals(oldFolder.getPath())) {
                    List<VaultItem> vaultItems;
                    vaultItems = DBAdapter.instance(appContext).getAllVaultItems();
                    for (VaultItem item : vaultItems) {
                        // Only items stored under the old folder move. Each readable file is
                        // copied to a new URI in the chosen folder. The path is updated, the
                        // thumbnail cleared and the original deleted only after a successful copy,
                        // so a failed copy leaves both the item and the file as they were.
                        if (item.path.startsWith(oldFolder.getAbsolutePath())) {
                            File file = new File(item.path);
                            if (file.canRead()) {
                                Uri fromUri = DocumentFile.fromFile(file).getUri();
                                Uri toUri = StorageUtils.createOutputUri(appContext, file.getName());
                                if (toUri != null && ActivityHelper.copyUri(appContext, fromUri, toUri)) {
                                    item.path = StorageUtils.getRealPathFromUri(appContext, toUri);
                                    item.thumbnail = null;
                                    DBAdapter.instance(appContext).updateVaultItem(item);
                                    file.delete();
                                }
                            }
                        }
                    }
                } else {
                    AppLog.logError("LoadOldData", "no need copy .ealv files");
                }
                prefs.setOldDataCopy(true);
            }
            VaultItem vaultItem;
            // The folder scan runs only when the table is empty, so it never adds rows next to
            // existing ones.
            if (DBAdapter.instance(appContext).getAllVaultItemCount() == 0) {
                ArrayList<VaultItem> foundItems = new ArrayList<VaultItem>();
                DocumentFile appThumbnailDir = StorageUtils.getThumbnailDir(appContext);
                DocumentFile appRootFile;
                appRootFile = StorageUtils.getAppRootFile(appContext);

                DocumentFile[] listFiles = appRootFile.listFiles();
                // A null listing ends the task with nothing inserted.
                if (listFiles == null) {
                    return null;
                }

                File dcimFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                // Each file found gets an originalPath under DCIM/EasyAppLock, built from its name
                // with the app suffix stripped.
                File ourFolder = new File(dcimFolder.getPath() + "/EasyAppLock");

                for (DocumentFile file : listFiles) {
                    if (!file.isDirectory()) {
                        try {
                            vaultItem = new VaultItem();
                            String name = StorageUtils.stripAppSuffix(file.getName());
                            vaultItem.path = StorageUtils.getPathOf(file);
                            vaultItem.originalPath = new File(ourFolder, name).getPath();
                            AppLog.logError("LoadOldData", "name=" + file.getName());
                            // The extension is the text after the last dot, lowercased; with no
                            // dot, lastIndexOf gives -1, so the whole name is used. For example,
                            // "clip.MP4" gives "mp4", which maps to "video/mp4" and type 1.
                            String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
                            final MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                            String type = mimeTypeMap.getMimeTypeFromExtension(extension);
                            // An extension with no known MIME type gives null here, and the catch
                            // below swallows the exception and skips that file; types other than
                            // image or video are skipped as well.
                            if (type.startsWith("video")) {
                                vaultItem.type = 1;
                                // A thumbnail already saved under the decoded name is reused, and
                                // only the metadata is read; otherwise fillMetadata also renders a
                                // frame.
                                DocumentFile thumbnail = appThumbnailDir.findFile(StorageUtils.getDecodedName(name));
                                if (thumbnail != null && thumbnail.exists()) {
                                    vaultItem.thumbnail = StorageUtils.getPathOf(thumbnail);
                                    fillMetadata(vaultItem, false);
                                } else {
                                    fillMetadata(vaultItem, true);
                                }
                                foundItems.add(vaultItem);
                            } else if (type.startsWith("image")) {
                                vaultItem.type = 0;
                                foundItems.add(vaultItem);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // All found items are inserted in one batch after the loop.
                DBAdapter.instance(appContext).insertVaultItems(foundItems);
            }
            return null;
        }

        /**
         * Sets state to 1, then reads the duration, width and height from the video. When asked,
         * it also saves an encrypted JPEG frame under the decoded file name as the thumbnail. Any
         * failure, including missing or non-numeric metadata, is logged and keeps the fields
         * filled so far.
         */
        private void fillMetadata(VaultItem item, boolean createThumbnail) {
            item.state = 1;
            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
            ParcelFileDescriptor parcelFd = null;
            try {
                // From API 23 the file is read through a content resolver descriptor wrapped as a
                // media data source; below that, it is read through the local server started in
                // onCreate.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    DocumentFile vaultFile = StorageUtils.resolveDocumentFile(VaultActivity.this.appContext, item.path, false);
                    FileInputStream is;
                    parcelFd = VaultActivity.this.appContext.getContentResolver().openFileDescriptor(vaultFile.getUri(), "r");
                    FileDescriptor fd = parcelFd.getFileDescriptor();
                    is = new FileInputStream(fd);
                    metadataRetriever.setDataSource(new VaultThumbnailFragment.InputStreamDataSource(is));
                } else {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Accept", "video/mp4");
                    String uri = "http://localhost:61451/" + new File(item.path).getName();
                    metadataRetriever.setDataSource(uri, headers);
                }
                item.duration = Long.parseLong(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                item.width = Integer.parseInt(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                item.height = Integer.parseInt(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                if (createThumbnail) {
                    // A negative time lets the retriever return any frame it considers
                    // representative.
                    Bitmap bmp = metadataRetriever.getFrameAtTime(-1);
                    if (bmp != null) {
                        String fileName = new File(item.path).getName();
                        Uri outUri = StorageUtils.getFileUri(VaultActivity.this.appContext, StorageUtils.getDecodedName(fileName));
                        boolean saved = StorageUtils.saveEncryptedJpeg(VaultActivity.this.appContext, bmp, outUri);
                        // item.thumbnail changes only when the JPEG was written.
                        if (saved) {
                            String path = StorageUtils.getRealPathFromUri(VaultActivity.this.appContext, outUri);
                            item.thumbnail = path;
                        }
                    }
                }
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The retriever and the descriptor are released on every path, and errors while
                // closing are ignored.
                try {
                    metadataRetriever.release();
                    if (parcelFd != null) parcelFd.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Resumes the deferred action when an ad closes: code 1 resets itself and opens the picker,
     * and code 2 finishes the activity.
     */
    private AdDismissListener adListener = new AdDismissListener() {
        @Override
        public void onAdDismissed() {
            if (pendingAction == 1) {
                pendingAction = 0;
                openPicker();
            } else if (pendingAction == 2) {
                finish();
            }
        }

        @Override
        public void onAdFailed() {}
    };

    /**
     * Keeps pages and titles in two parallel lists, so index i in one matches index i in the
     * other; addPage appends to both.
     */
    static class VaultPagerAdapter extends FragmentPagerAdapter {
        private final List<VaultFolderFragment> pages = new ArrayList<>();
        private final List<String> pageTitles = new ArrayList<>();

        public void addPage(VaultFolderFragment frag, String title) {
            pages.add(frag);
            pageTitles.add(title);
        }

        /**
         * Returns the internal list itself, which onPermissionGranted walks to refresh every page.
         */
        public List<VaultFolderFragment> getPages() {
            return pages;
        }
        @Override
        public VaultFolderFragment getItem(int position) {
            return pages.get(position);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitles.get(position);
        }

        public VaultPagerAdapter(FragmentManager fm) {
            super(fm);
        }
    }
}
