/*
 * Base for vault fragments that turn stored items into thumbnails. loadDrawable decodes a bitmap
 * at the vault picture size for a path key and, in mode 0, rotates it by the EXIF orientation.
 * extractThumbnail takes a frame and metadata from a video, saves the frame as an encrypted JPEG,
 * updates the database row and returns a copy no larger than 512 px on its long side.
 * ThumbnailTask runs that extraction in the background and fills a view holder, and
 * InputStreamDataSource feeds a file to media APIs with its bytes passed through
 * StorageUtils.xorBytes.
 */
package com.lanlera.easyapplocker.vault;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaDataSource;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.BaseFragment;
import app.util.BitmapLoader;
import app.util.SerialAsyncTask;
import app.util.StorageUtils;

import com.lanlera.easyapplocker.R;
import com.lanlera.easyapplocker.db.DBAdapter;
import com.lanlera.easyapplocker.db.VaultItem;

import exif.ExifInfo;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

public abstract class VaultThumbnailFragment extends BaseFragment {
    /**
     * Mode 0 turns on the EXIF rotation step in loadDrawable, and mode == 1 is the boolean passed
     * to resolveDocumentFile.
     */
    protected int mode = 0;
    /**
     * The application context is stored in onAttach, so background work holds no reference to the
     * activity.
     */
    protected Context context;

    /**
     * This returns null if tasks should exit early, the fragment is detached, the file cannot be
     * resolved or decoding fails. exitTasksEarly and isAdded are checked again after decoding
     * because the work can outlast the fragment.
     */
    @Override
    public Drawable loadDrawable(String key) {
        VaultItem item = new VaultItem();
        item.path = key;
        if (!exitTasksEarly && getActivity() != null) {
            DocumentFile vaultFile = StorageUtils.resolveDocumentFile(context, key, mode == 1);
            if (vaultFile != null && vaultFile.exists()) {
                Bitmap thumbnail = BitmapLoader.decodeVaultItemBitmap(context, item, vaultFile, context.getResources().getDimensionPixelOffset(R.dimen.vault_pic_width), context.getResources().getDimensionPixelOffset(R.dimen.vault_pic_height));
                if (thumbnail != null) {
                    if (mode == 0) {
                        try {
                            // A second stream is opened just to read EXIF, wrapped in
                            // XorInputStream, and closed in the finally block even if parsing
                            // throws.
                            InputStream is = new StorageUtils.XorInputStream(context.getContentResolver().openInputStream(vaultFile.getUri()));
                            ExifInfo exifInfo = new ExifInfo();
                            try {
                                exifInfo.readExif(is);
                            } finally {
                                is.close();
                            }
                            item.exifInterface = exifInfo;
                            Integer rotation = exifInfo.getTagIntValue(ExifInfo.TAG_ORIENTATION);
                            if (rotation != null) {
                                thumbnail = BitmapLoader.rotateBitmap(ExifInfo.getRotationForOrientationValue(rotation.shortValue()), thumbnail);
                            }
                        } catch (OutOfMemoryError e) {

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (thumbnail != null && !exitTasksEarly && isAdded()) {
                    return new BitmapDrawable(context.getResources(), thumbnail);
                }
            }
        }
        return null;
    }

    /**
     * This marks the item busy with state 1, which ThumbnailTask resets, and then takes a frame
     * plus duration and size metadata. It saves the frame, writes the item back to the database,
     * and returns null when no frame was obtained.
     */
    @TargetApi(23)
    protected Bitmap extractThumbnail(VaultItem item) {
        item.state = 1;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                DocumentFile inFile = StorageUtils.resolveDocumentFile(context, item.path, false);
                ParcelFileDescriptor fileDescriptor = context.getContentResolver().openFileDescriptor(inFile.getUri(), "r");
                FileInputStream is = new FileInputStream(fileDescriptor.getFileDescriptor());
                InputStreamDataSource dataSource = new InputStreamDataSource(is);
                retriever.setDataSource(dataSource);
            } else {
                Map<String, String> headerMap = new HashMap<String, String>();
                headerMap.put("Accept", "video/mp4");
                retriever.setDataSource("http://localhost:61451/" + new File(item.path).getName(), headerMap);
            }
            // A negative time lets the retriever return any frame it considers representative.
            bitmap = retriever.getFrameAtTime(-1L);
            try {
                // Fields that parse before a NumberFormatException keep their values; the ones
                // after it are skipped.
                item.duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                item.width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                item.height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            } catch (NumberFormatException e) {
                // missing metadata: the thumbnail is still saved below
                e.printStackTrace();
            }
            if (bitmap != null) {
                File f = new File(item.path);

                // The thumbnail URI comes from the decoded file name, and item.thumbnail is set
                // only if the encrypted JPEG was saved.
                Uri uri = StorageUtils.getFileUri(context, StorageUtils.getDecodedName(f.getName()));
                if (StorageUtils.saveEncryptedJpeg(context, bitmap, uri)) {
                    item.thumbnail = StorageUtils.getRealPathFromUri(context, uri);
                }
            }
            // The row is updated even when no frame was found, so the parsed metadata is still
            // stored.
            DBAdapter.instance(context).updateVaultItem(item);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (Exception ex) {
            }
        }

        if (bitmap == null) {
            return null;
        } else {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            // The longest side is capped at 512 px with the aspect ratio kept. For example,
            // 1920x1080 gives a scale of 512/1920 ≈ 0.2667, so the result is 512x288; a bitmap
            // already within 512 px is returned as is.
            int max = Math.max(width, height);
            if (max > 512) {
                float scale = 512f / max;
                int w = Math.round(scale * width);
                int h = Math.round(scale * height);
                bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
            }
            return bitmap;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context.getApplicationContext();
    }

    /**
     * The task runs extractThumbnail off the UI thread. On completion it sets the image if there
     * is one, shows the duration whenever the holder has a duration view, and sets the item's
     * state back to 0.
     */
    class ThumbnailTask extends SerialAsyncTask<Void, Void, Bitmap> {
        VaultItem item;
        ThumbnailViewHolder holder;

        public ThumbnailTask(ThumbnailViewHolder holder, VaultItem item) {
            this.holder = holder;
            this.item = item;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                holder.thumbnailView.setImageBitmap(bitmap);
            }
            if (holder.durationView != null) {
                holder.durationView.setText(StorageUtils.formatDuration(item.duration));
            }
            item.state = 0;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return extractThumbnail(item);
        }
    }

    public class ThumbnailViewHolder extends RecyclerView.ViewHolder {

        /**
         * The constructor leaves both views null, so code outside it must assign them;
         * durationView may stay null, and ThumbnailTask checks for that.
         */
        public ImageView thumbnailView;
        public TextView durationView;

        public ThumbnailViewHolder(View itemView) {
            super(itemView);
        }
    }

    @TargetApi(23)
    public static class InputStreamDataSource extends MediaDataSource {
        private FileInputStream stream;
        private FileChannel channel;

        public InputStreamDataSource(FileInputStream stream) {
            this.stream = stream;
            channel = stream.getChannel();
        }

        @Override
        public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
            channel.position(position);
            int bytesRead = stream.read(buffer, offset, size);
            StorageUtils.xorBytes(buffer, offset, bytesRead);
            return bytesRead;
        }

        @Override
        public void close() throws IOException {
            stream.close();
        }

        @Override
        public long getSize() throws IOException {
            // The reported size is the whole file's length, taken from the channel.
            return channel.size();
        }
    }
}
