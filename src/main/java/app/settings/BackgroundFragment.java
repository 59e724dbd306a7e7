/*
 * Shows a grid for choosing a background: a "none" tile, the device wallpaper, every image saved
 * in the app's files, and a trailing add tile. A click records the choice in three AppPrefs values
 * (show background, use wallpaper, file path), then redraws the whole grid so the selection mark
 * follows. Adding an image runs pick, then crop. On API 30 and up UCrop writes straight into the
 * private bg directory. Below that a system crop activity writes to tempFile, and its result is
 * copied or re-decoded by CropTask. Each successful save ends in refresh(), which rereads the
 * files and redraws the grid.
 */
package app.settings;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlera.easyapplocker.BaseActivity;
import com.lanlera.easyapplocker.R;
import com.yalantis.ucrop.UCrop;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import app.api.AppPrefs;

import app.util.AppLog;
import app.util.BaseFragment;
import app.util.BitmapLoader;
import app.util.SerialAsyncTask;

public class BackgroundFragment extends BaseFragment {

    /**
     * Request codes matched in onActivityResult; UCrop reports its own result under
     * UCrop.REQUEST_CROP instead of these.
     */
    private static final int REQUEST_CODE_CAPTURE = 1;
    private static final int REQUEST_CODE_PICK = 2;
    private static final int REQUEST_CODE_CROP = 3;

    /**
     * The list is created here so it is non-null before onViewCreated fills it and the adapter
     * reads its size.
     */
    public BackgroundFragment() {
        imagePaths = new ArrayList<>();
    }

    protected RecyclerView recyclerView;
    private BackgroundAdapter adapter;
    /**
     * Written by every ThumbHolder constructor and read by loadDrawable as the decode width, so it
     * is 0 until the first holder is built.
     */
    private int thumbWidth;
    private final int spanCount = 3;
    /**
     * Target of the current UCrop run, kept so a cancelled or failed crop can delete the file;
     * cleared after each UCrop result.
     */
    private File cropFile;
    /**
     * Shared scratch file used as crop output below API 30 and as the source CropTask decodes when
     * copying the crop result fails.
     */
    private File tempFile;
    private WallpaperManager wallpaperManager;
    /**
     * Order here fixes the adapter order: entry i is shown at adapter position i + 2.
     */
    private List<String> imagePaths;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tempFile = new File(Environment.getExternalStorageDirectory(), "bg.jpg");
        // Only read below API 33: from there a colour stands in for the wallpaper.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            wallpaperManager = WallpaperManager.getInstance(getContext());
        }
        setDefaultBitmap(((BitmapDrawable) getResources().getDrawable(R.drawable.default_pic)).getBitmap());
    }

    private void setupRecyclerView() {
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), spanCount);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        adapter = new BackgroundAdapter();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.background_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        recyclerView = view.findViewById(R.id.recyclerView);
        // Paths must be loaded before the adapter exists, because getItemCount and
        // getSelectedIndex read this list.
        loadImagePaths();
        setupRecyclerView();
    }

    // Adapter position of the selected entry: 0 is "none", 1 is the wallpaper, images start at 2.
    private int getSelectedIndex() {
        // Example: background shown, wallpaper off, stored path ".../bg/a.jpg", list
        // [".../bg.jpg", ".../bg/a.jpg"]; the loop matches i = 1 and returns 3.
        if (AppPrefs.getInstance(getContext()).isShowBackground()) {
            if (AppPrefs.getInstance(getContext()).isUseWallpaper()) {
                return 1;
            } else {
                String file = AppPrefs.getInstance(getContext()).getBgFile();
                // An empty stored path falls back to the single bg.jpg in the files dir, which
                // loadImagePaths lists first when it exists.
                if (TextUtils.isEmpty(file)) {
                    file = new File(getContext().getFilesDir(), "bg.jpg").getPath();
                }
                for (int i = 0; i < imagePaths.size(); i++) {
                    if (imagePaths.get(i).equals(file)) {
                        return 2 + i;
                    }
                }
                // A stored path that is no longer listed, for example after its file was deleted,
                // switches the background off as a side effect of this read, so the "none" tile
                // becomes selected.
                AppPrefs.getInstance(getContext()).setShowBackground(false);
            }
        }
        return 0;
    }

    private void loadImagePaths() {
        // bg.jpg, when present, always comes first; the bg directory's files follow in whatever
        // order listFiles returns them.
        imagePaths.clear();
        File bgFile = new File(getContext().getFilesDir(), "bg.jpg");
        if (bgFile.exists()) {
            imagePaths.add(bgFile.getPath());
        }
        File bgDir = new File(getContext().getFilesDir(), "bg");
        if (bgDir.exists()) {
            File[] files = bgDir.listFiles();
            if (files != null) {
                for (File f: files) {
                    imagePaths.add(f.getPath());
                }
            }
        }
    }

    /**
     * position is an index into imagePaths, not an adapter position; the long-click handler
     * subtracts the two fixed leading tiles.
     */
    private void confirmDelete(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.delete);
        builder.setMessage(R.string.delete_pic_message);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String path = imagePaths.get(position);
                // The entry leaves the list only after the file is really deleted, so the list
                // never drops a file that is still on disk.
                if (new File(path).delete()) {
                    imagePaths.remove(position);
                    // A full redraw is needed because every later image shifts down by one
                    // position, which also moves the selection mark.
                    adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
                }
            }
        });

        builder.create().show();
    }


    /**
     * Returns true only when the whole source was read and flushed to the destination. An
     * exception inside the copy loop is printed and gives false, but a failure to open the source,
     * or to close any stream, is thrown as IOException.
     */
    public static boolean copyStream(Context context, Uri srcUri, Uri destUri) throws IOException {
        InputStream inputStream = context.getContentResolver().openInputStream(srcUri);
        OutputStream outputStream = null;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        boolean ok = false;
        try {
            bis = new BufferedInputStream(inputStream);
            outputStream = context.getContentResolver().openOutputStream(destUri);
            bos = new BufferedOutputStream(outputStream);
            int count;
            // Copies in 100 KB chunks; read returns -1 at end of stream, and each write passes
            // only the count actually read.
            byte[] bytes = new byte[1024*100];
            while ((count = bis.read(bytes)) != -1) {
                bos.write(bytes, 0, count);
            }
            bos.flush();
            ok = true;

        } catch (Exception ex) {
            ex.printStackTrace();

        } finally {
            // The buffered wrappers close first, then the streams the content resolver opened.
            if (bis != null) {
                bis.close();
            }

            if (bos != null) {
                bos.close();
            }

            if (outputStream != null) {
                outputStream.close();
            }

            if (inputStream != null) {
                inputStream.close();
            }
        }

        return ok;
    }

    /**
     * The permission argument is not looked at; this only resumes a pick that the add tile
     * deferred while storage permission was not yet granted.
     */
    public void onPermissionResult(String permission) {
        if (pendingPick) {
            pendingPick = false;
            pickImage(REQUEST_CODE_PICK);
        }
    }

    /**
     * Set by the add tile when the permission request does not grant at once; consumed and cleared
     * by onPermissionResult.
     */
    private boolean pendingPick = false;

    public void pickImage(int requestCode) {

        // From API 33 the system photo picker is used and no storage permission is involved.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Intent pickVisualMedia = new Intent("android.provider.action.PICK_IMAGES");
            pickVisualMedia.setType("image/*");
            startActivityForResult(pickVisualMedia, requestCode);
        } else {
            try {
                Intent intent = new Intent(
                        Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // If no activity handles ACTION_PICK on the MediaStore images URI,
                // startActivityForResult throws and the GET_CONTENT chooser below is tried
                // instead.
                startActivityForResult(intent, requestCode);
            } catch (Exception ex) {

                try {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(intent, requestCode);
                } catch (Exception ex2) {
                    // If neither intent resolves, the failure is only printed and nothing else
                    // happens.
                    ex2.printStackTrace();
                }
            }
        }
    }

    /**
     * Needs the adapter created in onViewCreated, so it must not run before the view exists.
     */
    public void refresh() {
        loadImagePaths();
        adapter.notifyDataSetChanged();
    }

    /**
     * Asks a crop activity for an image with the window's aspect ratio and size. For example, a
     * 1080 x 2340 decor view gives aspectX 1080, aspectY 2340 and an output of 1080 x 2340 pixels.
     */
    public void cropImage(Uri srcUri, Uri destUri) {

        int width = getActivity().getWindow().getDecorView().getWidth();
        int height = getActivity().getWindow().getDecorView().getHeight();

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(srcUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", width);
        intent.putExtra("aspectY", height);
        intent.putExtra("scale", true);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("circleCrop", false);
        intent.putExtra("return-data", false);

        // The capture path passes null, leaving the output location to the crop activity.
        if (destUri != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, destUri);
        }


        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        try {
            // The first activity that resolves the crop action is pinned as an explicit component,
            // so no chooser is shown.
            List<ResolveInfo> resInfoList =
                    getContext().getPackageManager().queryIntentActivities(intent, 0);
            if (resInfoList.size() > 0) {
                ResolveInfo res = resInfoList.get(0);
                intent.setComponent(
                        new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            }
            // With no matching activity this throws; the catch then makes CropTask save the
            // uncropped source, scaled down to the window size.
            startActivityForResult(intent, REQUEST_CODE_CROP);

        } catch (Exception e) {
            e.printStackTrace();
            new CropTask().executeSerially(new Uri[]{srcUri});
        }
    }

    @Override
    public Drawable loadDrawable(String path) {
        if (exitTasksEarly) {
            return null;
        }
        Bitmap bitmap = BitmapLoader.decodeSampledFileRotated(path, thumbWidth, 0);

        if (bitmap != null) {
            return new BitmapDrawable(getResources(), bitmap);
        }

        return null;
    }

    /**
     * Positions: 0 is "none", 1 is the wallpaper, 2 up to size + 1 are images, and the last
     * position is the add tile.
     */
    class BackgroundAdapter extends RecyclerView.Adapter<BackgroundAdapter.ThumbHolder> {

        public class ThumbHolder extends RecyclerView.ViewHolder {

            public ImageView imageView;
            public ImageView selectView;
            public TextView nameView;

            public ThumbHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.image);
                if (itemView.findViewById(R.id.tvName) != null) {
                    nameView = itemView.findViewById(R.id.tvName);
                }
                if (itemView.findViewById(R.id.imgSelect) != null) {
                    selectView = itemView.findViewById(R.id.imgSelect);
                }

                ViewGroup.LayoutParams lp = itemView.getLayoutParams();
                float phoneWidth = getActivity().getWindow().getDecorView().getWidth();
                float phoneHeight = getActivity().getWindow().getDecorView().getHeight();

                int margin = getResources().getDimensionPixelOffset(R.dimen.bg_item_margin);

                // Three tiles per row after eight margins. For example, a width of 1080 with a
                // margin of 12 gives (1080 - 96) / 3 = 328, and a height of 2340 gives 328 * 2340
                // / 1080 = 710, keeping the screen's aspect.
                lp.width = (int) ((phoneWidth - margin * 8) / 3.0f);
                thumbWidth = lp.width;
                lp.height = (int) (thumbWidth * (phoneHeight / phoneWidth));
                itemView.setLayoutParams(lp);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        int position = getAdapterPosition();
                        int viewType = getItemViewType();

                        // The add tile needs READ_EXTERNAL_STORAGE only below API 33. If the
                        // request does not grant at once, the pick is deferred to
                        // onPermissionResult.
                        if (VIEW_TYPE_ADD == viewType) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                                boolean granted = ((BaseActivity)getActivity()).requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
                                if (!granted) {
                                    pendingPick = true;
                                    return;
                                }
                            }
                            pickImage(REQUEST_CODE_PICK);
                        } else if (VIEW_TYPE_NONE == viewType) {
                            AppPrefs.getInstance(getContext()).setShowBackground(false);
                        } else if (VIEW_TYPE_WALLPAPER == viewType) {
                            AppPrefs.getInstance(getContext()).setShowBackground(true);
                            AppPrefs.getInstance(getContext()).setUseWallpaper(true);
                        } else {
                            AppPrefs.getInstance(getContext()).setShowBackground(true);
                            AppPrefs.getInstance(getContext()).setUseWallpaper(false);
                            // Adapter position minus the two leading fixed tiles gives the index
                            // in imagePaths.
                            AppPrefs.getInstance(getContext()).setBgFile(imagePaths.get(position - 2));
                        }
                        // Redraws every tile, so both the old and the new selection marks update.
                        adapter.notifyDataSetChanged();
                    }
                });
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Only saved images can be deleted. For other tiles it returns false, so
                        // the long click is not consumed.
                        if (getItemViewType() == VIEW_TYPE_IMAGE) {
                            confirmDelete(getAdapterPosition() - 2);
                            return true;
                        }
                        return false;
                    }
                });
            }

        }

        final int VIEW_TYPE_IMAGE = 0;
        final int VIEW_TYPE_NONE = 1;
        final int VIEW_TYPE_WALLPAPER = 2;
        final int VIEW_TYPE_ADD = 3;


        @Override
        public int getItemViewType(int position) {
            // The add check comes first so that with no images the count is 3 and position 2 is
            // the add tile, not an image.
            if (position == getItemCount() - 1) {
                return VIEW_TYPE_ADD;
            } else if (position == 0) {
                return VIEW_TYPE_NONE;
            } else if (position == 1) {
                return VIEW_TYPE_WALLPAPER;
            }

            return VIEW_TYPE_IMAGE;
        }

        @Override
        public int getItemCount() {
            // Three fixed tiles are added to the image count: none, wallpaper and add.
            return imagePaths.size() + 3;
        }

        @Override
        public void onBindViewHolder(ThumbHolder holder, int position) {

            // The add tile never shows a selection mark. selectView is only assigned when the
            // layout has imgSelect.
            if (holder.getItemViewType() != VIEW_TYPE_ADD) {
                // getSelectedIndex reads the prefs on every bind and may switch the background off
                // there.
                if (getSelectedIndex() == position) {
                    holder.selectView.setVisibility(View.VISIBLE);
                } else {
                    holder.selectView.setVisibility(View.GONE);
                }
            }

            if (position == 0) {
                holder.imageView.setImageResource(R.color.gray_white);
                holder.nameView.setVisibility(View.VISIBLE);
                holder.nameView.setText(R.string.none);
            } else if (position == 1) {
                // The wallpaper is read only below API 33, the only case in which onCreate gets a
                // WallpaperManager; from 33 a flat colour is shown.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    BitmapDrawable wallpaper = null;
                    try {
                        wallpaper = (BitmapDrawable) wallpaperManager.getDrawable();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if (wallpaper == null) {
                        return;
                    }

                    Bitmap bitmap = wallpaper.getBitmap();
                    if (bitmap != null) {
                        holder.imageView.setImageBitmap(bitmap);
                    }
                } else {
                    holder.imageView.setImageResource(R.color.colorPrimaryLight);
                }
                holder.nameView.setVisibility(View.VISIBLE);
                holder.nameView.setText(R.string.wallpaper);
            } else if (position == getItemCount() - 1) {
                holder.imageView.setImageResource(R.drawable.add_circle);
            } else {
                holder.nameView.setVisibility(View.GONE);

                String filePath = imagePaths.get(position - 2);
                // Lookup order: bitmapCache, then a still-live and unrecycled bitmap in
                // bitmapRefs, and only otherwise loadImage.
                if (bitmapCache.get(filePath) != null) {
                    Bitmap bitmap = bitmapCache.get(filePath);
                    holder.imageView.setImageBitmap(bitmap);
                } else if (bitmapRefs.containsKey(filePath)
                        && bitmapRefs.get(filePath).get() != null && !bitmapRefs.get(filePath).get().isRecycled()) {
                    Bitmap bitmap = bitmapRefs.get(filePath).get();
                    holder.imageView.setImageBitmap(bitmap);
                } else {
                    loadImage(filePath, holder.imageView);
                }
            }

        }

        @Override
        public ThumbHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The add tile uses its own layout; every other tile shares background_grid_item.
            if (VIEW_TYPE_ADD == viewType) {
                View view = getActivity().getLayoutInflater().inflate(R.layout.background_grid_add_item, parent, false);
                return new ThumbHolder(view);
            }
            View view = getActivity().getLayoutInflater().inflate(R.layout.background_grid_item, parent, false);
            return new ThumbHolder(view);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_PICK) {
            Uri srcUri = data.getData();
            // From API 30 UCrop writes its result directly into the bg directory under a timestamp
            // name. Older versions go through the system crop activity into tempFile.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                cropFile = new File(getBackgroundDir(), System.currentTimeMillis() + ".jpg");
                int w = getActivity().getWindow().getDecorView().getWidth();
                int h = getActivity().getWindow().getDecorView().getHeight();

                UCrop uCrop = UCrop.of(srcUri, Uri.fromFile(cropFile))
                        .withAspectRatio(w, h)
                        .withMaxResultSize(w, h);
                uCrop.start(getContext(), this);
            } else {
                cropImage(srcUri, Uri.fromFile(tempFile));
            }

        } else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_CAPTURE) {
            // A capture has already written tempFile, so it is cropped with no explicit output.
            cropImage(Uri.fromFile(tempFile), null);

        } else if (requestCode == REQUEST_CODE_CROP) {
            AppLog.logError("onActivityResult", "CUT_PHOTO result Code = " + resultCode);
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The cropped result is copied into the bg dir under a timestamp name. The list is
                // refreshed only if the copy succeeded. A result without a URI, or a failed copy,
                // drops the partial copy and saves tempFile, which the crop writes, as CropTask does.
                File copy = new File(getBackgroundDir(), System.currentTimeMillis() + ".jpg");
                boolean isOk = false;
                try {
                    Uri uri = data.getData();
                    isOk = copyStream(getContext(), uri, Uri.fromFile(copy));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (isOk) {
                    refresh();
                } else {
                    copy.delete();
                    new CropTask().executeSerially(new Uri[]{Uri.fromFile(tempFile)});
                }

            } else if (resultCode != Activity.RESULT_CANCELED) {
                new CropTask().executeSerially(new Uri[]{Uri.fromFile(tempFile)});
            }
        } else if (requestCode == UCrop.REQUEST_CROP) {
            if (resultCode == Activity.RESULT_OK) {
                final Uri resultUri = UCrop.getOutput(data);
                // The result already sits in cropFile inside the bg directory, so rereading the
                // list is enough to show it.
                AppLog.logError("onActivityResult", "resultUri  = " + resultUri.toString());
                refresh();
            } else {
                // A cancelled or failed crop removes any file UCrop may have left at the target.
                if (cropFile != null && cropFile.exists()) {
                    cropFile.delete();
                }
            }

            // Cleared after every UCrop result, whether it succeeded or not.
            cropFile = null;
        }
    }

    private File getBackgroundDir() {
        // Created on first use; it is the same directory loadImagePaths lists.
        File dir = new File(getContext().getFilesDir(), "bg");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;

    }


    /**
     * Decodes the source sampled down to the window size and saves it as a new timestamp-named
     * JPEG in the bg directory, showing a modal progress dialog meanwhile. The grid refreshes only
     * when the save reports success.
     */
    private class CropTask extends SerialAsyncTask<Uri, Void, Boolean> {
        private ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(Uri... params) {
            Uri srcUri = params[0];
            Boolean saved = false;
            Bitmap bitmap = null;
            int maxW = BackgroundFragment.this.getActivity().getWindow().getDecorView().getWidth();
            int maxH = BackgroundFragment.this.getActivity().getWindow().getDecorView().getHeight();
            try {
                // A failed decode is printed and leaves bitmap null, so nothing is saved and the
                // result stays false.
                bitmap = BitmapLoader.decodeSampledFromUri(BackgroundFragment.this.getContext(), srcUri, maxW, maxH);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (bitmap != null) {
                saved = BitmapLoader.saveBitmapAsJpeg(bitmap, new File(getBackgroundDir(), System.currentTimeMillis() + ".jpg"));
                Log.e("handleCrop", "handleCrop end");
            }

            return saved;
        }

        @Override
        protected void onPostExecute(Boolean saved) {
            super.onPostExecute(saved);
            // The dialog is dismissed whatever the result; only a successful save refreshes the
            // grid.
            progressDialog.dismiss();
            if (saved) {
                refresh();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(BackgroundFragment.this.getActivity());
                progressDialog.setMessage(BackgroundFragment.this.getContext().getString(R.string.loading));
                // Not cancellable, so the user cannot leave while the background work runs.
                progressDialog.setCancelable(false);
            }
            progressDialog.show();
        }
    }

}
