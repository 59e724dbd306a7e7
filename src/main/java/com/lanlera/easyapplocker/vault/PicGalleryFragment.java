/*
 * Shows every picture of a vault folder in a swipeable pager, opening at the picture passed to
 * newInstance, and handles rotate, delete, share, details and export for the current page.
 * onAttach builds a bitmap cache sized from the heap, onCreate loads the folder's items from
 * DBAdapter, and onViewCreated binds mPager and installs PhotoPagerAdapter. Each page view is
 * tagged with its VaultItem, which also serves as the pager's page key. LoadImageTask fills a page
 * from bitmapCache, then from the weak references in pageCache, then by decoding the file. items
 * is the one list that the adapter, the dialog handlers and the tasks all read and remove from.
 */
package com.lanlera.easyapplocker.vault;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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

import butterknife.BindView;
import butterknife.ButterKnife;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.ImageViewState;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.lanlera.easyapplocker.R;
import com.lanlera.easyapplocker.AdHost;
import com.lanlera.easyapplocker.SettingsManager;
import com.lanlera.easyapplocker.ads.AdCallbacks;
import com.lanlera.easyapplocker.db.DBAdapter;
import com.lanlera.easyapplocker.db.VaultItem;
import com.lanlera.easyapplocker.p.AppLog;
import com.lanlera.easyapplocker.p.BaseAsyncTask;
import com.lanlera.easyapplocker.p.BitmapUtils;
import com.lanlera.easyapplocker.p.FileUtils;

import f.c.a.a.c;

import java.io.File;
import java.io.FileDescriptor;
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

public class PicGalleryFragment extends VaultActionFragment {
    @BindView(R.id.viewPager)
    protected ViewPager mPager;
    private PhotoPagerAdapter pagerAdapter;
    /**
     * Items of the opened item's folder as returned by getAllVaultItems(0, folderName); the
     * adapter's count and positions come straight from this list, so each removal is followed by
     * notifyDataSetChanged.
     */
    private ArrayList<VaultItem> items;
    /**
     * Position of the opened item in items; stays 0 when its id is not found.
     */
    private int currentIndex;
    /**
     * Set in onCreate only when the activity implements AdHost; while it is null, showAd does
     * nothing.
     */
    private AdHost host;

    /**
     * Second level behind bitmapCache: entryRemoved moves bitmaps leaving the LRU here as weak
     * references, so a page can reuse one until the collector frees it.
     */
    protected HashMap<String, WeakReference<Bitmap>> pageCache = new HashMap<>();
    /**
     * Null until onAttach calls initBitmapCache; keyed by item.path and measured in kilobytes.
     */
    protected LruCache<String, Bitmap> bitmapCache = null;

    /**
     * Both callbacks are empty, so the result and close events are ignored.
     */
    private void showAd(String content, String title) {
        if (getActivity() != null && host != null) {
            host.showAd(content, title, new AdCallbacks.AdResultCallback() {
                @Override
                public void onResult(boolean success) {
                }
            }, new AdCallbacks.AdCloseCallback() {
                @Override
                public void onClose() {
                }
            });
        }

    }



    /**
     * angle is 90 from rotateRight and 270 from rotateLeft; for example orientation 90 + 270 =
     * 360, and % 360 gives 0. The pager keeps neighbour pages as children too, so the loop looks
     * for the child whose tag is the current item; if none matches, nothing changes.
     */
    private void rotateImage(int angle) {
        int index = mPager.getCurrentItem();
        for (int i = 0; i < mPager.getChildCount(); i++) {
            View v = mPager.getChildAt(i);
            if (v.getTag() == items.get(index)) {
                SubsamplingScaleImageView imageView = v.findViewById(R.id.wivPhoto);
                imageView.setOrientation((imageView.getOrientation() + angle) % 360);
                // The on-screen orientation changes at once, while the file's metadata is
                // rewritten off the main thread. The cached bitmap has the old orientation, so a
                // page made again loads the rewritten file.
                bitmapCache.remove(items.get(index).path);
                // Must come after the bitmapCache removal, because entryRemoved puts the removed
                // bitmap into pageCache.
                pageCache.remove(items.get(index).path);
                RotateTask task = new RotateTask(items.get(index));
                task.execute(angle);
                return;
            }
        }
    }

    /**
     * One listener shared by every page; a tap on the picture toggles the controls.
     */
    View.OnClickListener imageClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            controller.toggleControls();

        }
    };

    /**
     * Runs updateExif off the main thread with the angle given to execute; it has no
     * onPostExecute, so nothing is reported back.
     */
    private class RotateTask extends AsyncTask<Integer, Void, Void> {

        private VaultItem item;

        RotateTask(VaultItem item) {
            this.item = item;
        }

        @Override
        protected Void doInBackground(Integer... integers) {
            updateExif(item, integers[0]);
            return null;
        }
    }

    /**
     * Runs on LoadImageTask's worker thread. The decode bound depends on the free heap room,
     * maxMemory minus totalMemory: with 256 MiB max and 100 MiB taken, 156 MiB is above the
     * threshold and the decode is bounded by 2048 x 2048, otherwise by 1024 x 1024. The file is
     * then opened a second time to fill item.exifInterface, which updateExif and showDetails read.
     */
    private Bitmap loadBitmap(VaultItem item) {

        Bitmap b = null;
        long totalMemSize = Runtime.getRuntime().totalMemory();
        long maxMemSize = Runtime.getRuntime().maxMemory();

        e.j.a.a src = FileUtils.getDocumentFile(context, item.path, false);
        long maxSize = maxMemSize - totalMemSize;

        // 1024 * 64 * 1024 = 67,108,864 bytes, i.e. 64 MiB.
        long maxSizeIn = 1024 * 64 * 1024;
        if (maxSize > maxSizeIn) {
            b = BitmapUtils.decodeBitmap(context, item, src, 2048, 2048);
        } else {
            b = BitmapUtils.decodeBitmap(context, item, src, 1024, 1024);

        }

        // A failed decode returns null without reading the file again; LoadImageTask then leaves
        // the page empty.
        if (b != null) {
            try {
                InputStream inputStream = new FileUtils.WrappedInputStream(context.getContentResolver().openInputStream(src.j()));
                c exifData = new c();
                try {
                    exifData.x(inputStream);
                } finally {
                    inputStream.close();
                }
                // Stored before the orientation check, so it is kept even when no rotation is
                // applied.
                item.exifInterface = exifData;

                Integer orientation = exifData.m(c.m);
                AppLog.d("PicGalleryFragment", "orientation=" + orientation);
                if (orientation != null) {
                    b = BitmapUtils.rotateBitmap(c.j(orientation.shortValue()), b);
                }
            } catch (Exception e) {
                // Any failure here, and an OutOfMemoryError caught below, leaves b as the decoded
                // but unrotated bitmap.
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
            }
        }
        return b;
    }

    /**
     * Does nothing when item.exifInterface is null, which holds until loadBitmap has decoded the
     * picture. The stored orientation value, or 0 when absent, is shifted by delta, and the file
     * is rewritten through saveExifCopy only when conversion.z returns true. Exceptions are
     * printed and dropped.
     */
    private void updateExif(VaultItem item, int delta) {
        try {
            if (item.exifInterface != null) {
                c conversion = item.exifInterface;
                Integer orientation = conversion.m(c.m);
                int current = (orientation != null) ? c.j(orientation.shortValue()) : 0;
                if (conversion.z(c.m, c.i(current + delta))) {
                    saveExifCopy(conversion, item.path);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the image with the new metadata into a temporary document named after the target plus
     * ".t", then puts it in place of the target. tmp is deleted only when the target is still in
     * place.
     */
    public void saveExifCopy(c exifData, String dstPath) throws IOException {
        e.j.a.a dst = FileUtils.getDocumentFile(context, dstPath, false);
        // Read before the swap so the finally block can compare it with tmp's name afterwards.
        String name = dst.i();
        // The temporary document is created under FileUtils.getRootDir, not next to dst.
        e.j.a.a tmp = FileUtils.getRootDir(context).c("application/octet-stream", dst.i() + ".t");
        try {
            FileDescriptor inputFileDescriptor = FileUtils.openFileDescriptor(context, dst);
            InputStream inInputStream = new FileUtils.WrappedInputStream(new FileInputStream(inputFileDescriptor));
            FileDescriptor outputFileDescriptor = FileUtils.openFileDescriptor(context, tmp);
            OutputStream outOutputStream = new FileUtils.WrappedOutputStream(outputFileDescriptor);
            // Both streams are closed before the swap is attempted, so tmp holds the full output
            // when it takes dst's place.
            exifData.A(inInputStream, outOutputStream);
            inInputStream.close();
            outOutputStream.close();

            // replace the original with the rewritten copy
            if (dst.d() && tmp.n(name)) {
                // Each rewritten path is recorded at most once in
                // VaultFolderFragment.pendingPaths.
                if (!VaultFolderFragment.pendingPaths.contains(dstPath)) {
                    VaultFolderFragment.pendingPaths.add(dstPath);
                }
            }
        } catch (IOException e) {
            // IOException is printed and dropped; the finally block still runs the tmp check.
            e.printStackTrace();
        } finally {
            if (!name.equals(tmp.i()) && dst.e()) tmp.d();
        }

    }

    /**
     * The item travels as a Serializable under "vaultItem"; onCreate uses only its id and
     * folderName.
     */
    public static PicGalleryFragment newInstance(VaultItem item) {
        PicGalleryFragment fragment = new PicGalleryFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("vaultItem", item);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Called from onViewCreated, so items and currentIndex are already set by onCreate; the bound
     * check skips the jump when items is empty.
     */
    private void setupPager() {
        pagerAdapter = new PhotoPagerAdapter();
        mPager.setAdapter(pagerAdapter);
        mPager.setPageTransformer(true, new f.a.a.a.b());
        if (currentIndex >= 0 && currentIndex < items.size()) {
            mPager.setCurrentItem(currentIndex);
        }
        controller.hideControlsDelayed(500);
    }


    /**
     * maxMemory in kilobytes divided by 8: a 256 MiB heap gives 262,144 / 8 = 32,768 KB of budget.
     */
    private void initBitmapCache() {
        int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Use 1/8th of the available memory for this memory cache.
        int cacheSize = memClass / 8;

        AppLog.d("LruCache", "cacheSize=" + cacheSize);
        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {

            @Override
            protected void entryRemoved(boolean evicted, String key,
                                        Bitmap oldValue, Bitmap newValue) {
                AppLog.d("LruCache", "entryRemoved key=" + key + " oldVaue=" + oldValue.getByteCount() / 1024);
                // entryRemoved runs for remove and evictAll as well as for LRU pressure, so the
                // removals in rotateImage and onDetach pass through here too.
                if (!isDetached()) {
                    //fragment still attached
                    pageCache.put(key, new WeakReference<>(oldValue));
                }
            }

            // A 2048 x 1536 bitmap at 4 bytes per pixel is 12,582,912 bytes, counted as 12,288 KB
            // against the 32,768 KB example budget.
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return value.getByteCount() / 1024;
            }

        };
    }

    /**
     * The cache is built here, before onCreate and the pager, because every page load reads it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        initBitmapCache();
    }

    /**
     * Reloads the whole folder from the database and finds the opened item by id rather than by
     * reference.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() instanceof AdHost) {
            host = ((AdHost) getActivity());
        }
        if (getArguments() != null) {
            VaultItem item = (VaultItem) getArguments().getSerializable("vaultItem");
            items = (ArrayList<VaultItem>) DBAdapter.instance(context).getAllVaultItems(0, item.folderName);
            for (int i = 0; i < items.size(); i++) {
                if (item.id == items.get(i).id) {
                    currentIndex = i;
                    break;
                }
            }
        }
        // Records one photo-view event each time the fragment is created.
        SettingsManager.getInstance(context).record(SettingsManager.EVENT_PHOTO_VIEW);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pic_gallery, container, false);
    }

    /**
     * Drops both caches when the fragment leaves its activity; evictAll sends each bitmap through
     * entryRemoved.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        pageCache.clear();
        bitmapCache.evictAll();
    }

    /**
     * ButterKnife has to fill mPager before setupPager uses it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ButterKnife.bind(this, view);
        setupPager();
    }

    @Override
    public void rotateLeft() {
        // A 270-degree clockwise step, the same as a quarter turn to the left.
        rotateImage(270);
    }

    @Override
    public void rotateRight() {
        rotateImage(90);
    }

    /**
     * After confirmation, removes the current item from items, deletes its file and database row,
     * and refreshes the pager, where getItemPosition now returns POSITION_NONE for it. An empty
     * list closes the activity; otherwise an ad reports one deleted picture.
     */
    @Override
    public void delete2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.u(R.string.delete);
        builder.i(R.string.delete_pic_message);
        builder.l(android.R.string.cancel, null);
        builder.q(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                VaultItem item = items.remove(mPager.getCurrentItem());
                new File(item.path).delete();
                DBAdapter.instance(context).deleteVaultItem(item.id);
                pagerAdapter.notifyDataSetChanged();
                if (items.size() == 0) {
                    getActivity().finish();
                } else {
                    showAd(getString(R.string.delete_result, 1), null);
                }
            }
        });
        builder.a().show();
    }

    /**
     * After confirmation, ShareTask copies the current picture and hands the copy to a chooser.
     */
    @Override
    public void share() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.u(R.string.share);
        builder.i(R.string.share_pic_message);
        builder.l(android.R.string.cancel, null);
        builder.q(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                VaultItem item = items.get(mPager.getCurrentItem());
                new ShareTask().start(item);
            }
        });
        builder.a().show();
    }

    /**
     * Name and size come from the file on disk, dimensions from the item. The date row is filled
     * only when item.exifInterface is set and p(c.Q) returns a non-empty string that parses with
     * the "yyyy:MM:dd kk:mm:ss" pattern (kk is the hour 1 to 24); it is then reformatted for the
     * device locale. Otherwise the row keeps its layout visibility.
     */
    @Override
    public void showDetails() {
        VaultItem item = items.get(mPager.getCurrentItem());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.u(R.string.details);
        View view = getActivity().getLayoutInflater().inflate(R.layout.pic_info, null);
        TextView tvName = view.findViewById(R.id.tvName);
        TextView tvSolution = view.findViewById(R.id.tvSolution);
        TextView tvSize = view.findViewById(R.id.tvSize);
        TextView tvDate = view.findViewById(R.id.tvDate);

        File f = new File(item.path);
        tvName.setText(f.getName());
        tvSize.setText(FileUtils.formatSize(f.length()));
        tvSolution.setText(item.width + " x " + item.height);
        if (item.exifInterface != null) {
            try {
                String originalDate = item.exifInterface.p(c.Q);
                if (!TextUtils.isEmpty(originalDate)) {
                    Date date = new SimpleDateFormat("yyyy:MM:dd kk:mm:ss").parse(originalDate);
                    tvDate.setText(DateFormat.getDateTimeInstance().format(date));
                    tvDate.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        builder.x(view);
        builder.q(android.R.string.ok, null);
        builder.a().show();

    }

    /**
     * After confirmation, moves the current picture out of the vault through MoveOutTask.
     */
    @Override
    public void export() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.u(R.string.export);
        builder.i(R.string.export_pic_message);
        builder.l(android.R.string.cancel, null);
        builder.q(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The item leaves the list and the pager now, and the pager is refreshed again when
                // MoveOutTask finishes.
                VaultItem item = items.remove(mPager.getCurrentItem());
                pagerAdapter.notifyDataSetChanged();
                MoveOutTask task = new MoveOutTask(PicGalleryFragment.this, item);
                task.start();
            }
        });
        builder.a().show();

    }

    @Override
    public void unlock() {

    }

    @Override
    public void more() {

    }


    /**
     * Looks the bitmap up in order: bitmapCache, then a live, unrecycled bitmap in pageCache, then
     * loadBitmap. Only a fresh decode sets needsCache, and that bitmap enters bitmapCache on the
     * main thread in onPostExecute; a bitmap found in pageCache stays only weakly held.
     */
    class LoadImageTask extends BaseAsyncTask<Void, Void, Bitmap> {
        SubsamplingScaleImageView imageView;
        VaultItem item;
        boolean needsCache = false;

        public LoadImageTask(SubsamplingScaleImageView imageView, VaultItem item) {
            super();
            this.imageView = imageView;
            this.item = item;

        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            Bitmap bitmap;
            if (bitmapCache.get(item.path) != null) {
                bitmap = bitmapCache.get(item.path);
            } else if (pageCache.containsKey(item.path) && pageCache.get(item.path).get() != null && !pageCache.get(item.path).get().isRecycled()) {
                bitmap = pageCache.get(item.path).get();

            } else {
                needsCache = true;
                bitmap = loadBitmap(item);

            }
            return bitmap;


        }

        /**
         * Fits the whole bitmap in the view: for a 1080 x 1920 view and a 2048 x 1536 bitmap,
         * minScale = min(0.527, 1.25) = 0.527, the max zoom is max(2.11, 1) = 2.11 and a double
         * tap zooms to 1.05. The view starts at minScale with its center set to (540, 960).
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A failed decode leaves the page blank and caches nothing.
            if (bitmap == null) {
                return;
            }
            int width = imageView.getWidth();
            int height = imageView.getHeight();

            float minScale = Math.min((float) width / (float) bitmap.getWidth(), (float) height / (float) bitmap.getHeight());

            imageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CUSTOM);
            imageView.setMinScale(minScale);
            imageView.setMaxScale(Math.max(minScale * 4, 1));
            imageView.setDoubleTapZoomScale(minScale * 2);
            PointF vCenterStart = new PointF((float) width / 2, (float) height / 2);
            ImageViewState imageViewState = new ImageViewState(minScale, vCenterStart, 0);
            imageView.setImage(ImageSource.b(bitmap), imageViewState);

            if (needsCache) {
                bitmapCache.put(item.path, bitmap);
            }
        }


    }


    /**
     * Pages are keyed by the VaultItem itself: instantiateItem tags the view with it and returns
     * it, and isViewFromObject and destroyItem match views to that tag by reference.
     */
    public class PhotoPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            for (int i = 0; i < container.getChildCount(); i++) {
                View v = container.getChildAt(i);
                if (v.getTag() == object) {
                    container.removeView(v);
                }
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * The load starts after the view is added; its bitmap arrives later in
         * LoadImageTask.onPostExecute.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            View v = inflater.inflate(R.layout.pic_layout, container, false);
            v.setTag(items.get(position));
            SubsamplingScaleImageView imageView = v.findViewById(R.id.wivPhoto);

            ((ViewPager) container).addView(v);
            new LoadImageTask(imageView, items.get(position)).start();
            imageView.setOnClickListener(imageClickListener);
            return items.get(position);
        }

        /**
         * After notifyDataSetChanged, a removed item gets POSITION_NONE so its page is destroyed;
         * a kept one reports its new index, e.g. index 3 becomes 2 once index 1 is removed.
         */
        @Override
        public int getItemPosition(Object object) {
            VaultItem item = (VaultItem) object;
            if (items.contains(item)) {
                return items.indexOf(item);
            } else {
                return POSITION_NONE;
            }
        }

        @Override
        public float getPageWidth(int position) {
            return (1f);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.getTag() == object;
        }
    }

    /**
     * Copies the vault file into cacheDir/images under the name from FileUtils.getShareFileName
     * and returns that file, or null when the copy fails or throws.
     */
    private class ShareTask extends BaseAsyncTask<VaultItem, Void, File> {
        private ProgressDialog progressDialog;


        @Override
        protected File doInBackground(VaultItem... items) {
            File dstFile = null;
            VaultItem item = items[0];
            try {
                File srcFile = new File(item.path);
                e.j.a.a src = FileUtils.getDocumentFile(context, item.path, false);
                dstFile = new File(context.getCacheDir().getPath() + "/images/" + FileUtils.getShareFileName(srcFile.getName()));
                if (!dstFile.getParentFile().exists()) {
                    dstFile.getParentFile().mkdirs();
                }
                boolean result = FileUtils.copyFile(context, src.j(), Uri.fromFile(dstFile));
                if (result) {
                    return dstFile;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Skipped entirely once the fragment is no longer added, including dismissing the dialog.
         * The copy is exposed under the package name plus ".fileprovider" authority, and the
         * receiver is granted read access.
         */
        @Override
        protected void onPostExecute(File file) {
            if (PicGalleryFragment.this.isAdded()) {
                progressDialog.dismiss();
                if (file == null) {
                    Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        Uri uri;
                        uri = FileProvider.f(getActivity(),
                                context.getPackageName() + ".fileprovider",
                                file);

                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        String type = context.getContentResolver().getType(uri);
                        sharingIntent.setType(type);
                        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }

                }
            }
        }

        /**
         * The dialog is not cancelable, so it stays up until onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(context.getString(R.string.loading));
                progressDialog.setCancelable(false);
            }
            progressDialog.show();
        }
    }

    /**
     * export() has already removed the item from items; this task exports its file in the
     * background and refreshes the pager when done.
     */
    private class MoveOutTask extends BaseExportTask {

        public MoveOutTask(Fragment fragment, VaultItem item) {
            super(fragment, 1);
            this.item = item;
        }

        private VaultItem item;

        @Override
        protected Void doInBackground(Void... voids) {
            exportItem(item);
            return null;
        }

        /**
         * Runs only while the fragment still has an activity; it finishes the activity when the
         * last picture is gone, otherwise it shows an ad with a count of one.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            if (getActivity() != null) {
                super.onPostExecute(aVoid);
                pagerAdapter.notifyDataSetChanged();
                if (items.size() == 0) {
                    getActivity().finish();
                } else {
                    showAd(PicGalleryFragment.this.getString(R.string.move_out_photos_msg, 1), null);
                }
            }
        }
    }

}
