/*
 * Lists the device's MediaStore images grouped into folders, showing one grid cell per folder with
 * a cover picture and an image count. onStart starts LoadFoldersTask unless a scan is already
 * running. Its onPreExecute clears the three shared collections, doInBackground fills allPics
 * through loadImages, and onPostExecute groups allPics into folders and folderByName, then
 * refreshes the adapter. Cover pictures come from the base fragment's caches or its loadImage, and
 * loadDrawable decodes a drawable for a given image path. Tapping a cell opens SelectPicsActivity
 * for that folder name, and a RESULT_OK reply finishes the host activity.
 */
package com.lanlera.easyapplocker.vault;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlera.easyapplocker.R;
import app.api.MediaVaultActivity;
import app.util.BaseFragment;
import app.util.BitmapLoader;
import app.util.SerialAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SelectPicsFolderFragment extends BaseFragment {
    protected TextView emptyView;
    /**
     * Set in onPreExecute and cleared at the end of onPostExecute, so onStart does not queue a
     * second scan while one is still running.
     */
    private boolean loading = false;
    private MediaVaultActivity host;
    private Context context;
    /**
     * One entry per image that passed the filters, in the order the query returned them (newest
     * modification first).
     */
    private List<PicFolder> allPics = new ArrayList<PicFolder>();
    /**
     * The first image seen for each folder name; it is the cell's cover and holds the folder's
     * count.
     */
    private List<PicFolder> folders = new ArrayList<PicFolder>();
    /**
     * Keyed by the parent directory's name only, so two directories with the same name in
     * different places merge into one cell.
     */
    private LinkedHashMap<String, PicFolder> folderByName = new LinkedHashMap<String, PicFolder>();
    private FolderAdapter adapter;
    protected RecyclerView recyclerView;




    /**
     * Returns null when there is no thumbnail row, the row has no file or the recorded file no
     * longer exists. Only the first matching row is used.
     */
    private String queryThumbnailPath(long id) {
        final String[] IMAGE_PROJECTION = {
                MediaStore.Images.Thumbnails._ID,
                MediaStore.Images.Thumbnails.IMAGE_ID,
                MediaStore.Images.Thumbnails.DATA};
        String thumbnailPath = null;
        // The selection is built from the numeric id, so it needs no selection arguments.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION,
                MediaStore.Images.Thumbnails.IMAGE_ID + "=" + id, null, null);
        if (cursor == null) return null;
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
            String path = cursor.getString(columnIndex);
            // A thumbnail row can point to a file that is gone; the caller then decodes the
            // original image instead.
            if (path != null && new File(path).exists()) {
                thumbnailPath = path;
            }
        }
        cursor.close();
        return thumbnailPath;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() instanceof MediaVaultActivity) {
            host = (MediaVaultActivity) getActivity();
        }

        // The cast only works if default_pic decodes to a BitmapDrawable.
        Bitmap bitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.default_pic)).getBitmap();
        setDefaultBitmap(bitmap);

    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the one the cell click listener passes to startActivityForResult.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                getActivity().finish();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    private void setupRecycler() {

        // Two columns of folder cells.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);

        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setHasFixedSize(true);

        adapter = new FolderAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.vault_fragment, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!loading) {
            new LoadFoldersTask().executeSerially();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> {

        @Override
        public void onBindViewHolder(FolderViewHolder holder, int pos) {
            PicFolder folder = folders.get(pos);
            String key = folder.path;
            // Checks in order: the strong cache, then a live and unrecycled bitmap in the
            // reference map, and only then starts an asynchronous load.
            if (bitmapCache.get(key) != null) {
                Bitmap bitmap = bitmapCache.get(key);
                holder.imageView.setImageBitmap(bitmap);
            } else if (bitmapRefs.containsKey(key) && bitmapRefs.get(key).get() != null && !bitmapRefs.get(key).get().isRecycled()) {
                Bitmap bitmap = bitmapRefs.get(key).get();
                holder.imageView.setImageBitmap(bitmap);
            } else {
                loadImage(key, holder.imageView);
            }

            holder.nameView.setText(folder.folderName);
            holder.countView.setText("" + folder.count);
            // The click listener reads this tag to learn which folder was tapped.
            holder.itemView.setTag(folder.folderName);
        }

        @Override
        public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


            View view = getActivity().getLayoutInflater().inflate(R.layout.pic_folder_grid_item, parent, false);
            ImageView imageView = view.findViewById(R.id.imageType);
            // Placeholder icon in the imageType view; the thumbnail itself goes into the image
            // view.
            imageView.setImageResource(R.drawable.ic_vault);


            return new FolderViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return folders.size();
        }

        public class FolderViewHolder extends RecyclerView.ViewHolder {
            public ImageView imageView;
            public TextView nameView;
            public TextView countView;


            public FolderViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.image);
                nameView = itemView.findViewById(R.id.tvName);
                countView = itemView.findViewById(R.id.tvCount);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), SelectPicsActivity.class);
                        intent.putExtra("folderName", (String) v.getTag());
                        startActivityForResult(intent, 0);
                    }
                });
            }
        }
    }

    protected void loadImages() {
        final String[] IMAGE_PROJECTION = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
        // Sorting newest first makes the first image per folder, and so the cover chosen in
        // onPostExecute, the most recently modified one.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION,
                null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    // Skips images whose path contains this app's package name.
                    if (path != null && !path.contains(context.getPackageName())) {
                        // The text after the last dot, lowercased. For example,
                        // "/DCIM/Cam/IMG_1.JPG" gives "jpg". A path with no dot yields the whole
                        // path, which fails the check below.
                        String ext = path.substring(path.lastIndexOf(".") + 1, path.length()).toLowerCase();
                        if (ext.equals("jpg") || ext.equals("png") || ext.equals("jpeg") || ext.equals("bmp")) {
                            File file = new File(path);
                            // In a do-while, continue jumps to the moveToNext condition, so the
                            // cursor still advances.
                            if (!file.exists())
                                continue;
                            // skip images of 10 KB or less
                            if (file.length() > 10 * 1024) {
                                // Each kept image becomes its own PicFolder with count 1; grouping
                                // happens later on the UI thread.
                                PicFolder folder = new PicFolder();
                                folder.id = id;
                                folder.path = path;
                                folder.folderName = file.getParentFile().getName();
                                allPics.add(folder);
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Linear search returning the first entry whose path matches, or null.
     */
    private PicFolder findFolder(String path) {
        for (PicFolder folder : allPics) {
            if (folder.path.equals(path))
                return folder;
        }
        return null;

    }

    @Override
    public Drawable loadDrawable(String path) {
        // Checked before the work and again after decoding, so a load that finishes late yields
        // nothing.
        if (exitTasksEarly) return null;
        PicFolder folder = findFolder(path);
        String thumbnailPath = queryThumbnailPath(folder.id);
        Bitmap bitmap;
        // Prefers the smaller thumbnail file. The EXIF rotation is read from the original path and
        // applied to the thumbnail, which is decoded to fit 256 by 256.
        if (thumbnailPath != null) {
            int rotate = BitmapLoader.readExifRotation(path);
            bitmap = BitmapLoader.decodeFileWithRotation(thumbnailPath, 256, 256, rotate);
        } else {
            // Without a thumbnail, the original is decoded with sampling to the same 256 by 256
            // bound.
            bitmap = BitmapLoader.decodeSampledFileRotated(path, 256, 256);
        }
        if (bitmap != null && !exitTasksEarly)
            return new BitmapDrawable(getResources(), bitmap);
        return null;
    }

    private class LoadFoldersTask extends SerialAsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Only fills allPics; grouping and view updates wait for onPostExecute.
            loadImages();
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading = true;
            // Clearing here lets a repeated onStart rebuild the list from scratch. Notifying the
            // adapter keeps it from binding positions of the old, now empty, list.
            allPics.clear();
            folderByName.clear();
            folders.clear();

            if (adapter != null)
                adapter.notifyDataSetChanged();

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (allPics != null && allPics.size() > 0) {
                // group the images by folder name
                for (PicFolder pic : allPics) {
                    // For example, images in Cam, Shots, Cam give folders [Cam with count 2, Shots
                    // with count 1]. The first Cam image is the cover and gets its count raised in
                    // place.
                    if (!folderByName.containsKey(pic.folderName)) {
                        folderByName.put(pic.folderName, pic);
                        folders.add(pic);
                    } else {
                        PicFolder folder = folderByName.get(pic.folderName);
                        folder.count++;
                    }
                }
                // emptyView is null if the scan finishes before onViewCreated has run.
                if (emptyView != null) {
                    emptyView.setVisibility(View.GONE);
                }
            } else {
                if (emptyView != null) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

            if (adapter != null)
                adapter.notifyDataSetChanged();

            // Cleared only after the collections are complete, so the next onStart may scan again.
            loading = false;

        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // recyclerView must be assigned before setupRecycler, which uses it.
        recyclerView = view.findViewById(R.id.recyclerView);

        emptyView = view.findViewById(R.id.empty);
        setupRecycler();
        emptyView.setText(R.string.no_photos);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Serves both as a single-image record in allPics and as a folder aggregate in folders. count
     * starts at 1 to count the image itself.
     */
    public class PicFolder {
        public long id;
        public String path;
        public String folderName;
        public int count = 1;
    }
}
