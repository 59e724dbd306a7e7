/*
 * Decodes images from file paths, content uris and vault files read through
 * StorageUtils.XorInputStream, shrinks them toward a target size, and adjusts them by Exif
 * rotation or by cropping and scaling to fit a view. Sampled decoders make two passes. A
 * bounds-only pass (inJustDecodeBounds) gives the image size, and an inSampleSize is chosen from
 * image-to-target ratios. The source is then reopened for the real decode, because the first pass
 * consumed it. Rotation goes through rotateBitmap, which recycles its input when it returns a new
 * bitmap, so callers must keep only the returned one.
 */
package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;

import com.lanlera.easyapplocker.db.VaultItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import androidx.documentfile.provider.DocumentFile;

public class BitmapLoader {
    /**
     * Public Pictures directory on external storage, resolved once when the class loads.
     */
    public static final File picturesDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

    /**
     * Ceiling ratios make inSampleSize the smallest whole factor that brings both sides within the
     * target; e.g. 4000x3000 into 1000x1000 gives ratios 4 and 3, so the sample size is 4.
     */
    public static Bitmap decodeSampledFromUri(Context ctx, Uri uri, int targetWidth, int targetHeight) throws IOException {
        Options options = new Options();
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Config.RGB_565;
        InputStream stream = ctx.getContentResolver().openInputStream(uri);
        BitmapFactory.decodeStream(stream, null, options);
        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;
        int widthRatio = (int) Math.ceil((float) imageWidth / (float) targetWidth);
        int heightRatio = (int) Math.ceil((float) imageHeight / (float) targetHeight);
        // An image already within the target keeps the default sample size and decodes at full
        // size.
        if (widthRatio > 1 || heightRatio > 1) {
            if (widthRatio > heightRatio) {
                options.inSampleSize = widthRatio;
            } else {
                options.inSampleSize = heightRatio;
            }
        }

        options.inJustDecodeBounds = false;
        // The bounds pass consumed the stream, so it is closed and reopened before the real
        // decode.
        stream.close();
        stream = ctx.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
        stream.close();
        return bitmap;
    }

    /**
     * Decodes at full resolution without sampling; a failed decode yields null, which rotateBitmap
     * passes through unchanged.
     */
    public static Bitmap decodeFileRotated(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        int rotation = readExifRotation(path);

        return rotateBitmap(rotation, bitmap);
    }

    /**
     * Sampling only divides by whole factors, so the sampled bitmap is then scaled exactly to the
     * aspect-preserving fit. E.g. 4000x3000 with width 1000 and height 0: maxHeight is 3000, scale
     * min(1.0, 0.25) gives 1000x750, ratios 4 and 1 give inSampleSize 4, and the decoded 1000x750
     * needs no rescale.
     */
    private static Bitmap decodeSampledFile(String path, int targetWidth, int targetHeight) {
        Options options = new Options();
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Config.RGB_565;
        BitmapFactory.decodeFile(path, options);
        // A target height of 0 keeps the image height
        int maxHeight = targetHeight == 0 ? options.outHeight : targetHeight;
        Bitmap bitmap;
        if (maxHeight < options.outHeight || targetWidth < options.outWidth) {
            // The smaller factor wins so that both sides end up within the target.
            float scale = (float) maxHeight / (float) options.outHeight;
            float scale2 = (float) targetWidth / (float) options.outWidth;
            if (scale > scale2) {
                scale = scale2;
            }

            int scaledW = (int) ((float) options.outWidth * scale);
            int scaledH = (int) ((float) options.outHeight * scale);
            // Floored ratios keep the sampled bitmap at least as large as the scaled size, so the
            // step below only ever shrinks it; targetWidth must be positive since it is a divisor.
            int ratioW = options.outWidth / targetWidth;
            int ratioH = options.outHeight / maxHeight;
            int ratio = ratioW > ratioH ? ratioW : ratioH;
            options.inSampleSize = ratio;
            options.inJustDecodeBounds = false;

            bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap != null && (bitmap.getWidth() > scaledW || bitmap.getHeight() > scaledH)) {
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledW, scaledH, true);
                bitmap.recycle();
                bitmap = scaledBitmap;
            }
        } else {
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(path, options);
        }

        return bitmap;
    }

    /**
     * Crops the centre to the target's aspect ratio without scaling, but only when exactly one
     * side already fits; if both sides fit or both are larger, the bitmap comes back as is. E.g.
     * 800x1200 into 1000x600: the ratio is 1.667 and the width fits, so the height becomes 800 /
     * 1.667 = 480, and rows 360 to 840 are kept.
     */
    private static Bitmap cropCenter(Bitmap bitmap, int targetWidth, int targetHeight) {
        float ratio = (float) targetWidth / (float) targetHeight;
        int x = bitmap.getWidth();
        int y = bitmap.getHeight();
        if (targetWidth < x || targetHeight < y) {
            if (targetWidth >= x) {
                int newHeight = (int) ((float) x / ratio);
                return Bitmap.createBitmap(bitmap, 0, Math.max(0, (y - newHeight) / 2), x, newHeight);
            }
            if (targetHeight >= y) {
                int newWidth = (int) ((float) y * ratio);
                return Bitmap.createBitmap(bitmap, Math.max(0, (x - newWidth) / 2), 0, newWidth, y);
            }
        }
        return bitmap;
    }

    /*
    * Decode a sampled bitmap from a uri, rotating file uris by their Exif orientation
    * */
    public static Bitmap decodeSampledUri(ContentResolver resolver, Uri uri, int targetWidth, int targetHeight) throws IOException {
        InputStream stream = resolver.openInputStream(uri);
        Options options = new Options();
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Config.RGB_565;
        BitmapFactory.decodeStream(stream, null, options);
        stream.close();
        Bitmap bitmap = null;
        // A target height of 0 keeps the image height
        int maxHeight = targetHeight == 0 ? options.outHeight : targetHeight;
        // There is no exact rescale after sampling, so floored ratios can leave the result above
        // the target: 1900 wide into 1000 gives ratio 1 and decodes at full width. targetWidth
        // must be positive, as it is a divisor.
        if (maxHeight < options.outHeight || targetWidth < options.outWidth) {
            int ratioW = options.outWidth / targetWidth;
            int ratioH = options.outHeight / maxHeight;
            int ratio = ratioW > ratioH ? ratioW : ratioH;
            options.inSampleSize = ratio;
            options.inJustDecodeBounds = false;
            stream = resolver.openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(stream, null, options);
            stream.close();
        } else {
            options.inJustDecodeBounds = false;
            stream = resolver.openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(stream, null, options);
            stream.close();
        }

        // Exif is read from a filesystem path, so only file uris are rotated; content uris come
        // back as decoded.
        if (bitmap != null && ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            int rotation = readExifRotation(uri.getPath());
            bitmap = rotateBitmap(rotation, bitmap);
        }

        return bitmap;
    }

    /*
    * Scale a bitmap to fit target size
     * */
    public static Bitmap fitBitmap(Bitmap bitmap, int targetWidth, int targetHeight) {
        int bitmapHeight = bitmap.getHeight();
        int bitmapWidth = bitmap.getWidth();
        float vWidth;
        float vHeight;
        // Both sides are within the target, so the image is not enlarged but centre-cropped to the
        // target's aspect ratio. E.g. 400x300 into 800x800 gives ratios 2.0 and 2.667; dividing by
        // 2.667 keeps a 300x300 crop starting at x 50. The input bitmap is not recycled here.
        if (targetHeight >= bitmapHeight && targetWidth >= bitmapWidth) {
            vWidth = targetWidth;
            float widthRatio = vWidth / bitmapWidth;
            vHeight = targetHeight;
            float heightRatio = vHeight / bitmapHeight;
            if (heightRatio != widthRatio) {
                float ratio = Math.max(widthRatio, heightRatio);
                int newWidth = (int) (vWidth / ratio);
                int newHeight = (int) (vHeight / ratio);
                bitmap = Bitmap.createBitmap(bitmap, Math.max(0, (bitmap.getWidth() - newWidth) / 2), Math.max(0, (bitmap.getHeight() - newHeight) / 2), newWidth, newHeight);
            }
        } else if (targetWidth < bitmapWidth && targetHeight < bitmapHeight) {
            // Both sides are larger, so scaling by the larger ratio makes the image cover the
            // target, and the overflow on the other axis is cropped evenly. E.g. 2000x1000 into
            // 500x500 uses 0.5, keeps the central 1000x1000 and scales it to 500x500.
            Matrix matrix = new Matrix();
            vWidth = targetWidth;
            vHeight = targetHeight;
            float ratio = Math.max(vWidth / bitmapWidth, vHeight / bitmapHeight);
            int newWidth = Math.min((int) (vWidth / ratio), bitmapWidth);
            int newHeight = Math.min((int) (vHeight / ratio), bitmapHeight);
            matrix.setScale(ratio, ratio);
            bitmap = Bitmap.createBitmap(bitmap, Math.max((bitmapWidth - newWidth) / 2, 0), Math.max((bitmapHeight - newHeight) / 2, 0), newWidth, newHeight, matrix, true);
        } else {
            // Exactly one side fits, so only the aspect-ratio crop is applied, with no scaling.
            bitmap = cropCenter(bitmap, targetWidth, targetHeight);
        }

        return bitmap;
    }

    /**
     * decode file and rotate if need
     **/
    public static Bitmap decodeSampledFileRotated(String path, int targetWidth, int targetHeight) {
        Bitmap bitmap = decodeSampledFile(path, targetWidth, targetHeight);
        //Now check the orientation and rotate as needed
        if (bitmap != null) {
            bitmap = rotateBitmap(readExifRotation(path), bitmap);
        }

        return bitmap;
    }

    /**
     * Rotate &amp; decode file
     **/
    public static Bitmap decodeFileWithRotation(String path, int targetWidth, int targetHeight, int rotation) {
        // The caller's angle replaces the Exif orientation; only positive angles take effect.
        Bitmap bitmap = decodeSampledFile(path, targetWidth, targetHeight);
        //Now rotate by the given angle
        if (bitmap != null) {
            bitmap = rotateBitmap(rotation, bitmap);
        }

        return bitmap;
    }

    /**
     * Opens the vault file twice through StorageUtils.XorInputStream, once for bounds and once to
     * decode, and returns null straight away if the first open fails.
     */
    public static Bitmap decodeVaultItemBitmap(Context ctx, VaultItem item, DocumentFile docFile, int targetWidth, int targetHeight) {
        InputStream stream;
        try {
            stream = new StorageUtils.XorInputStream(ctx.getContentResolver().openInputStream(docFile.getUri()));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        Options options = new Options();
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Config.RGB_565;
        BitmapFactory.decodeStream(stream, null, options);
        // The item records the full, unsampled size, not the size of the returned bitmap.
        item.width = options.outWidth;
        item.height = options.outHeight;
        Bitmap bitmap;
        try {
            stream.close();
            stream = new StorageUtils.XorInputStream(ctx.getContentResolver().openInputStream(docFile.getUri()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A target height of 0 keeps the image height
        int maxHeight = targetHeight == 0 ? options.outHeight : targetHeight;
        // Same floored sampling as decodeSampledUri, with no exact rescale; targetWidth must be
        // positive.
        if (maxHeight < options.outHeight || targetWidth < options.outWidth) {
            int ratioW = options.outWidth / targetWidth;
            int ratioH = options.outHeight / maxHeight;
            int ratio = ratioW > ratioH ? ratioW : ratioH;
            options.inSampleSize = ratio;
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeStream(stream, null, options);
        } else {
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeStream(stream, null, options);
        }

        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    /*
    * Read Exif rotation degree
     */
    public static int readExifRotation(String filePath) {
        // The three plain rotations map to degrees; normal, mirrored or missing orientation tags
        // and an unreadable file all give 0.
        int rotation = 0;

        try {
            ExifInterface exif = new ExifInterface(filePath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return rotation;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return rotation;
    }

    /*
    * Perform rotate bitmap & recycle old bitmap if need
     */
    public static Bitmap rotateBitmap(int rotation, Bitmap bitmap) {
        // A null bitmap or a zero or negative angle comes back unchanged; otherwise the input is
        // recycled once the rotated copy exists.
        if (rotation > 0 && bitmap != null) {
            Matrix matrix = new Matrix();
            matrix.setRotate(rotation);
            Bitmap rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (rotateBitmap != null) {
                bitmap.recycle();
                bitmap = rotateBitmap;
            }
        }
        return bitmap;
    }

    /**
     * Compresses at quality 100 into memory before writing the file. The bitmap is recycled only
     * after a successful write; on any exception it stays usable and false is returned.
     */
    public static boolean saveBitmapAsJpeg(Bitmap bitmap, File file) {
        boolean result = false;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] bitmapData = bos.toByteArray();
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(bitmapData);
                fos.flush();
            }
            bitmap.recycle();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
