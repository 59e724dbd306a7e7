/*
 * Shows the photos of one vault folder in a swipeable pager, opened at the item passed to
 * newInstance. Each page starts a serial LoadImageTask. The task takes its bitmap from an LRU
 * cache sized in kilobytes, then from weak references to bitmaps the cache has dropped, and only
 * then decodes the file through XOR-wrapped streams and applies its EXIF orientation. Rotation
 * turns the view at once and rewrites the file's EXIF in the background. Delete, share, export and
 * details act on the pager's current item in photos; the adapter reads that list directly, so each
 * removal is followed by notifyDataSetChanged.
 */
package com.lanlera.easyapplocker.vault;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.LruCache;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.api.AnalyticsTracker;
import app.api.MediaVaultActivity;
import app.task.ExportVaultItemTask;
import app.util.AppLog;
import app.util.BitmapLoader;
import app.util.SerialAsyncTask;
import app.util.StorageUtils;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.lanlera.easyapplocker.R;
import com.lanlera.easyapplocker.db.DBAdapter;
import com.lanlera.easyapplocker.db.VaultItem;

import exif.ExifInfo;
import com.lanlera.easyapplocker.ads.AdManager;
import androidx.documentfile.provider.DocumentFile;
import com.davemorrissey.labs.subscaleview.ImageViewState;
import transformer.PhotoPageTransformer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class PhotoViewerFragment extends MediaFragment {
    /**
     * Index of the opened item within photos. It stays 0 when no id matches, and setupPager only
     * applies it when it is in range.
     */
    private int position;
    private PhotoPagerAdapter pagerAdapter;
    /**
     * All vault items of the opened item's folder. Indices here are pager positions, because the
     * adapter reads this list live.
     */
    private ArrayList<VaultItem> photos;
    protected ViewPager viewPager;
    /**
     * Weak references, keyed by item path, to bitmaps that left bitmapCache. LoadImageTask reuses
     * one while it is still reachable and not recycled, before it decodes the file again.
     */
    protected HashMap<String, WeakReference<Bitmap>> bitmapRefs = new HashMap<>();
    /**
     * Strong cache keyed by item path and measured in kilobytes. It is created in onAttach, before
     * any page can start a load.
     */
    protected LruCache<String, Bitmap> bitmapCache = null;
    private MediaVaultActivity vaultActivity;
    /**
     * Taps on any photo page show or hide the host's controls.
     */
    View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            host.toggleControls();
        }
    };

    /**
     * Shows a message dialog through the host with empty ad callbacks. It does nothing when there
     * is no activity or the host is not a MediaVaultActivity.
     */
    private void showMessage(String title, String message) {
        if(getActivity() != null && vaultActivity != null){
            vaultActivity.showMessageDialog(title, message, new AdManager.AdLoadedCallback() {
                @Override
                public void onAdLoaded(boolean loaded) {

                }
            }, new AdManager.AdClosedCallback() {
                @Override
                public void onAdClosed() {

                }
            });
        }
    }

    /**
     * Turns the current page by 90 or 270 degrees, the values the two rotate actions pass. The
     * page is found by identity between its tag and the VaultItem, since instantiateItem tags each
     * page with its item object. Example: an orientation of 270 plus 90 gives 360, which % 360
     * brings back to 0.
     */
    private void rotatePhoto(int degrees) {
        int photoIndex = viewPager.getCurrentItem();
        int childCount = viewPager.getChildCount();
        SubsamplingScaleImageView wivPhoto;
        for (int i = 0; i < childCount; i++) {
            View page = viewPager.getChildAt(i);
            if (page.getTag() == photos.get(photoIndex)) {
                wivPhoto = page.findViewById(R.id.wivPhoto);
                wivPhoto.setOrientation((wivPhoto.getOrientation() + degrees) % 360);
                // The view turns at once, and the EXIF rewrite runs off the main thread. The cached
                // bitmap has the old orientation, so a page made again loads the rewritten file.
                bitmapCache.remove(photos.get(photoIndex).path);
                // This must come after the cache removal. Removing from bitmapCache calls
                // entryRemoved, which puts a weak reference to the old bitmap into bitmapRefs, and
                // that entry would otherwise serve the unrotated bitmap again.
                bitmapRefs.remove(photos.get(photoIndex).path);
                // The view and the file get the same relative delta, so both stay in step.
                new RotateTask(photos.get(photoIndex)).execute(degrees);
                break;
            }
        }
    }

    /**
     * Runs on a background thread from LoadImageTask. The decode bound depends on heap headroom:
     * with more than 64 MiB between the maximum and the current heap it is 2048 x 2048, otherwise
     * 1024 x 1024. The EXIF that is read is stored on the item, where rotation and the details
     * dialog later use it.
     */
    private Bitmap loadBitmap(VaultItem item) {
        long totalMemory = Runtime.getRuntime().totalMemory();
        long maxMemory = Runtime.getRuntime().maxMemory();
        Bitmap bitmap = null;
        DocumentFile vaultFile = StorageUtils.resolveDocumentFile(context, item.path, false);
        if (maxMemory - totalMemory > 64 * 1024 * 1024) {
            bitmap = BitmapLoader.decodeVaultItemBitmap(context, item, vaultFile, 2048, 2048);
        } else {
            bitmap = BitmapLoader.decodeVaultItemBitmap(context, item, vaultFile, 1024, 1024);
        }

        if (bitmap != null) {
            try {
                // The file is opened a second time, through the same XOR wrapper, only to read its
                // EXIF block.
                InputStream inputStream = new StorageUtils.XorInputStream(context.getContentResolver().openInputStream(vaultFile.getUri()));
                ExifInfo exifInfo = new ExifInfo();
                try {
                    exifInfo.readExif(inputStream);
                } finally {
                    inputStream.close();
                }
                item.exifInterface = exifInfo;

                Integer orientation = exifInfo.getTagIntValue(ExifInfo.TAG_ORIENTATION);
                AppLog.logDebug("PicGalleryFragment", "orientation=" + orientation);
                if (orientation != null) {
                    bitmap = BitmapLoader.rotateBitmap(ExifInfo.getRotationForOrientationValue(orientation.shortValue()), bitmap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
            }
        }
        return bitmap;
    }

    /**
     * Loads one page's bitmap on the serial executor and fits it to the view. loadedFromDisk marks
     * a freshly decoded result, the only kind that is put into bitmapCache.
     */
    class LoadImageTask extends SerialAsyncTask<Void, Void, Bitmap> {
        SubsamplingScaleImageView imageView;
        VaultItem item;
        boolean loadedFromDisk = false;

        public LoadImageTask(SubsamplingScaleImageView imageView, VaultItem item) {
            this.imageView = imageView;
            this.item = item;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = null;
            // Lookup order is the strong cache, then a live, unrecycled weak reference, then the
            // file. A bitmap revived from bitmapRefs is not put back into bitmapCache.
            if (bitmapCache.get(item.path) != null) {
                bitmap = bitmapCache.get(item.path);
            } else if (bitmapRefs.containsKey(item.path) && bitmapRefs.get(item.path).get() != null
                    && !bitmapRefs.get(item.path).get().isRecycled()) {
                bitmap = bitmapRefs.get(item.path).get();
            } else {
                loadedFromDisk = true;
                bitmap = loadBitmap(item);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null result leaves the page empty and caches nothing.
            if (bitmap == null) {
                return;
            }
            int w = imageView.getWidth();
            int h = imageView.getHeight();
            float wRatio = (float) w / bitmap.getWidth();
            // The minimum scale fits the whole bitmap inside the view. Example: a 1080 x 1920 view
            // and a 2048 x 1536 bitmap give ratios 0.527 and 1.25, so ratio is 0.527, the maximum
            // scale is max(1, 2.11) = 2.11 and the double-tap scale is 1.05.
            float ratio = Math.min(wRatio, (float) h / bitmap.getHeight());
            imageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CUSTOM);
            imageView.setMinScale(ratio);
            imageView.setMaxScale(Math.max(1.0f, 4 * ratio));
            imageView.setDoubleTapZoomScale(ratio * 2.0f);
            PointF sCenter = new PointF((float) w / 2.0f, (float) h / 2.0f);
            // The image opens at the fit scale, so its first frame already matches minScale.
            ImageViewState state = new ImageViewState(ratio, sCenter, 0);
            imageView.setImage(ImageSource.bitmap(bitmap), state);

            if (loadedFromDisk) {
                bitmapCache.put(item.path, bitmap);
            }
        }
    }

    /**
     * Needs viewPager, so it runs from onViewCreated. Controls hide half a second after the pager
     * is shown.
     */
    private void setupPager() {
        pagerAdapter = new PhotoPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageTransformer(true, new PhotoPageTransformer());
        if (position >= 0 && position < photos.size()) {
            viewPager.setCurrentItem(position);
        }
        host.scheduleHideControls(500);
    }

    private void initBitmapCache() {
        // Example: a 256 MiB heap is 262144 KB, which gives a cache of 32768 KB, one eighth of the
        // heap.
        int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = maxMemoryKb / 8;
        AppLog.logDebug("LruCache", "cacheSize=" + cacheSize);
        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                AppLog.logDebug("LruCache", "entryRemoved key=" + key + " oldVaue=" + oldValue.getByteCount() / 1024);
                if (!isDetached()) {
                    bitmapRefs.put(key, new WeakReference<>(oldValue));
                }
            }

            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    /**
     * The item travels as a Serializable argument under "vaultItem", which onCreate reads back.
     */
    public static PhotoViewerFragment newInstance(VaultItem item) {
        PhotoViewerFragment fragment = new PhotoViewerFragment();
        Bundle args = new Bundle();
        args.putSerializable("vaultItem", item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cache is built here so it exists before onCreate and before any page load.
        initBitmapCache();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getActivity() instanceof MediaVaultActivity){
            vaultActivity = (MediaVaultActivity)getActivity();
        }
        if (getArguments() != null) {
            VaultItem item = (VaultItem) getArguments().getSerializable("vaultItem");
            // The opened item is matched by id among the folder's items loaded from the database.
            // If none matches, position keeps its default of 0.
            photos = (ArrayList<VaultItem>) DBAdapter.instance(context).getAllVaultItems(0, item.folderName);
            for (int i = 0; i < photos.size(); i++) {
                if (item.id == photos.get(i).id) {
                    position = i;
                    break;
                }
            }
        }
        AnalyticsTracker.getInstance(context).logEvent(AnalyticsTracker.EVENT_PLAY_PHOTOS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_pic_gallery, container, false);
    }

    /**
     * The new orientation is the old rotation plus the delta. Example: an old value mapping to 90
     * degrees plus 90 gives the value for 180. Without EXIF read earlier by loadBitmap nothing is
     * written, and the file is rewritten only when setTagValue accepts the value.
     */
    private void applyRotationToExif(VaultItem item, int orientation) {
        try {
            ExifInfo exifInfo = item.exifInterface;
            if (exifInfo != null) {
                Integer oldOrientation = exifInfo.getTagIntValue(ExifInfo.TAG_ORIENTATION);
                if (exifInfo.setTagValue(ExifInfo.TAG_ORIENTATION, ExifInfo.getOrientationValueForRotation((oldOrientation != null ? ExifInfo.getRotationForOrientationValue(oldOrientation.shortValue()) : 0) + orientation))) {
                    saveExifToFile(exifInfo, item.path);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both sides of the copy go through XOR streams, so the rewritten file keeps the same encoded
     * form as the original.
     */
    public void saveExifToFile(ExifInfo exifInfo, String path) throws IOException {
        DocumentFile vaultFile = StorageUtils.resolveDocumentFile(context, path, false);
        // EXIF is written into a temporary "<name>.t" in the app root, which then replaces the
        // original under its name. tempFile is deleted only when the original is still in place.
        String name = vaultFile.getName();
        DocumentFile tempFile = StorageUtils.getAppRootFile(context).createFile("application/octet-stream", vaultFile.getName() + ".t");
        // The descriptors stay open while the streams use them, and are closed when the rewrite ends.
        try (ParcelFileDescriptor inputFd = StorageUtils.openRwFileDescriptor(context, vaultFile);
             ParcelFileDescriptor outputFd = StorageUtils.openRwFileDescriptor(context, tempFile)) {
            InputStream inputStream = new StorageUtils.XorInputStream(new FileInputStream(inputFd.getFileDescriptor()));
            OutputStream outputStream = new StorageUtils.XorFileOutputStream(outputFd.getFileDescriptor());
            exifInfo.writeExif(inputStream, outputStream);
            inputStream.close();
            outputStream.close();
            // The path is added to VaultFragment.skipPaths once, and only after the rename succeeds.
            if (vaultFile.delete() && tempFile.renameTo(name) && !VaultFragment.skipPaths.contains(path)) {
                VaultFragment.skipPaths.add(path);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // If the delete succeeded but the rename failed, vaultFile no longer exists, so the
            // temporary file is kept as the only copy of the image.
            if (!name.equals(tempFile.getName()) && vaultFile.exists()) tempFile.delete();
        }
    }

    @Override
    public void rotateCounterClockwise() {
        // A 270-degree clockwise step is a quarter turn counterclockwise.
        rotatePhoto(270);
    }

    @Override
    public void rotateClockwise() {
        rotatePhoto(90);
    }

    @Override
    public void deletePhoto() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.delete);
        builder.setMessage(R.string.delete_pic_message);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removing before notifyDataSetChanged makes getItemPosition return POSITION_NONE
                // for this item, so its page is dropped. The file and the database row go too, and
                // the activity closes once the folder is empty.
                VaultItem item = photos.remove(viewPager.getCurrentItem());
                StorageUtils.resolveDocumentFile(context, item.path, false).delete();
                DBAdapter.instance(context).deleteVaultItem(item.id);
                pagerAdapter.notifyDataSetChanged();
                if (photos.size() == 0) {
                    getActivity().finish();
                } else {
                    showMessage(getString(R.string.delete_result, 1), null);
                }
            }
        });
        Dialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onHidePhoto() {

    }

    @Override
    public void onEditPhoto() {

    }

    @Override
    public void showDetails() {
        VaultItem item = photos.get(viewPager.getCurrentItem());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.details);

        View view = getActivity().getLayoutInflater().inflate(R.layout.pic_info, null);
        TextView tvName = view.findViewById(R.id.tvName);
        TextView tvSolution = view.findViewById(R.id.tvSolution);
        TextView tvSize = view.findViewById(R.id.tvSize);
        TextView tvDate = view.findViewById(R.id.tvDate);
        // Name and size come from the item path read as a plain file. The resolution comes from
        // the stored item fields, not from the decoded bitmap.
        File file = new File(item.path);
        tvName.setText(file.getName());
        tvSize.setText(StorageUtils.formatFileSize(file.length()));
        tvSolution.setText(item.width + " x " + item.height);

        if (item.exifInterface != null) {
            try {
                String dateTime = item.exifInterface.getTagStringValue(ExifInfo.TAG_DATE_TIME);
                if (!TextUtils.isEmpty(dateTime)) {
                    // EXIF stores date and time as colon-separated fields, and kk is the 1 to 24
                    // hour field. When the tag is missing or fails to parse, tvDate keeps the
                    // visibility it has in the layout.
                    Date date = new SimpleDateFormat("yyyy:MM:dd kk:mm:ss").parse(dateTime);
                    tvDate.setText(DateFormat.getDateTimeInstance().format(date));
                    tvDate.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, null);
        Dialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void sharePhoto() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.share);
        builder.setMessage(R.string.share_pic_message);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                VaultItem item = photos.get(viewPager.getCurrentItem());
                // Runs only after confirmation, on the same serial executor as the page loads.
                new ShareTask().executeSerially(item);
            }

        });
        Dialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void exportPhoto() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.export);
        builder.setMessage(R.string.export_pic_message);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The item leaves the list and the pager before export starts. MoveOutTask
                // refreshes the pager again when it finishes.
                VaultItem item = photos.remove(viewPager.getCurrentItem());
                pagerAdapter.notifyDataSetChanged();
                // The task keeps its own reference to the item, which is already gone from photos.
                new MoveOutTask(PhotoViewerFragment.this, item).executeSerially();
            }

        });
        Dialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        viewPager = view.findViewById(R.id.viewPager);
        setupPager();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Both stores are emptied when the fragment leaves its activity. evictAll calls
        // entryRemoved for each entry, which adds back to bitmapRefs unless isDetached() is true.
        bitmapRefs.clear();
        bitmapCache.evictAll();
    }

    /**
     * Runs on the plain AsyncTask executor, not the serial one used for page loads.
     */
    private class RotateTask extends AsyncTask<Integer, Void, Void> {
        private VaultItem item;

        RotateTask(VaultItem item) {
            this.item = item;
        }

        @Override
        protected Void doInBackground(Integer... params) {
            applyRotationToExif(item, params[0]);
            return null;
        }
    }

    /**
     * Writes a decoded copy of the photo into cache/images, under its name with the app suffix
     * stripped, and offers it through a share chooser.
     */
    private class ShareTask extends SerialAsyncTask<VaultItem, Void, File> {
        private ProgressDialog progressDialog;

        @Override
        protected File doInBackground(VaultItem... params) {
            VaultItem item = params[0];
            try {
                File photoFile = new File(item.path);
                DocumentFile vaultFile = StorageUtils.resolveDocumentFile(context, item.path, false);
                File shareFile = new File(context.getCacheDir().getPath() + "/images/" + StorageUtils.stripAppSuffix(photoFile.getName()));
                if (!shareFile.getParentFile().exists()) {
                    shareFile.getParentFile().mkdirs();
                }
                // A false result or an IOException leads to null, which onPostExecute shows as an
                // error toast.
                if (StorageUtils.copyXorContent(context, vaultFile.getUri(), Uri.fromFile(shareFile))) {
                    return shareFile;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(File file) {
            // Nothing touches the UI once the fragment is no longer added.
            if (!PhotoViewerFragment.this.isAdded()) return;
            progressDialog.dismiss();
            if (file == null) {
                Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
            } else {
                try {
                    // FileProvider throws IllegalArgumentException for a file outside its
                    // configured paths. That case is only logged, and no chooser appears.
                    Uri uri = FileProvider.getUriForFile(getActivity(), context.getPackageName() + ".fileprovider", file);
                    String mimeType = context.getContentResolver().getType(uri);
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType(mimeType);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    // The receiving app gets read access to this content URI only.
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is built once per task instance and cannot be cancelled, so it blocks the
            // screen until onPostExecute dismisses it.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(context.getString(R.string.loading));
                progressDialog.setCancelable(false);
            }
            progressDialog.show();
        }
    }

    public class PhotoPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Read live from photos, so removals take effect after notifyDataSetChanged.
            return photos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // Pages are matched to their items by object identity, not by equals.
            return view.getTag() == obj;
        }

        @Override
        public float getPageWidth(int position) {
            return 1;
        }

        @Override
        public int getItemPosition(Object object) {
            // An item still in the list keeps its page at its current index, while POSITION_NONE
            // makes the pager destroy the page of a removed item.
            VaultItem o = (VaultItem) object;
            if (photos.contains(o)) {
                return photos.indexOf(o);
            }
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View page = inflater.inflate(R.layout.pic_layout, container, false);
            // The VaultItem is both the page's tag and the adapter's key, which rotatePhoto and
            // destroyItem rely on.
            page.setTag(photos.get(position));
            SubsamplingScaleImageView imageView = page.findViewById(R.id.wivPhoto);

            container.addView(page);

            // Each new page queues its own load, and the page is returned before its image
            // arrives.
            new LoadImageTask(imageView, photos.get(position)).executeSerially();
            imageView.setOnClickListener(imageClickListener);
            return photos.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Every child tagged with this item is removed from the container.
            for (int i = 0; i < container.getChildCount(); i++) {
                View view = container.getChildAt(i);
                if (view.getTag() == object) {
                    container.removeView(view);
                }
            }
        }
    }

    /**
     * Exports one item in the background, then refreshes the pager from photos, which exportPhoto
     * has already shortened.
     */
    private class MoveOutTask extends ExportVaultItemTask {
        private VaultItem item;

        public MoveOutTask(Fragment fragment, VaultItem item) {
            super(fragment, 1);
            this.item = item;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Without an activity, both the base result handling and the refresh are skipped.
            if (getActivity() == null) return;
            super.onPostExecute(aVoid);
            pagerAdapter.notifyDataSetChanged();
            if (photos.size() == 0) {
                getActivity().finish();
            } else {
                showMessage(getString(R.string.move_out_photos_msg, 1), null);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            exportItem(item);
            return null;
        }
    }
}
