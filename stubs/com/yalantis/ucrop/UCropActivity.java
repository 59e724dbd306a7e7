// Stand-in for uCrop's UCropActivity (com.yalantis.ucrop): crops without asking. It reads the
// source image (turned upright by its EXIF orientation), cuts the largest centred rectangle of
// the requested aspect ratio, scales it down to fit the maximum size, writes it as JPEG to the
// output Uri and finishes with RESULT_OK and the output Uri (UCrop.getOutput), or with
// UCrop.RESULT_ERROR when the image cannot be read or written.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops at once with no screen in this stub, unlike uCrop's UCropActivity, which shows an editor
 * where the user moves, zooms and rotates the image before saving.
 */
public class UCropActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Uri source = request.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        Uri output = request.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        try {
            crop(source, output,
                    request.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0),
                    request.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0),
                    request.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0),
                    request.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0));
            // Only the output Uri is returned here, while uCrop's activity also returns the crop's
            // aspect ratio, its width and height, and its offsets.
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        } catch (Exception e) {
            setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, e));
        }
        finish();
    }

    private void crop(Uri source, Uri output, float ratioX, float ratioY, int maxW, int maxH)
            throws IOException {
        int rotation = 0;
        try (InputStream in = open(source)) {
            int orientation = new ExifInterface(in).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotation = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotation = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotation = 270;
            }
        } catch (Exception e) {
            // No readable EXIF data: the image is taken as it is stored.
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = open(source)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Not an image: " + source);
        }
        boolean turned = rotation % 180 != 0;
        int srcW = turned ? options.outHeight : options.outWidth;
        int srcH = turned ? options.outWidth : options.outHeight;

        // The crop rectangle, in upright source pixels.
        int cropW = srcW;
        int cropH = srcH;
        // With no ratio given, the stub keeps the whole upright image, whereas uCrop lets the user
        // choose the frame freely.
        if (ratioX > 0 && ratioY > 0) {
            if ((float) srcW / srcH > ratioX / ratioY) {
                cropW = Math.max(1, Math.round(srcH * ratioX / ratioY));
            } else {
                cropH = Math.max(1, Math.round(srcW * ratioY / ratioX));
            }
        }
        float scale = 1f;
        if (maxW > 0) {
            scale = Math.min(scale, (float) maxW / cropW);
        }
        if (maxH > 0) {
            scale = Math.min(scale, (float) maxH / cropH);
        }
        int outW = Math.max(1, Math.round(cropW * scale));
        int outH = Math.max(1, Math.round(cropH * scale));

        // Decode at the smallest power-of-two reduction that still leaves enough pixels.
        int sample = 1;
        while (cropW / (sample * 2) >= outW && cropH / (sample * 2) >= outH) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap decoded;
        try (InputStream in = open(source)) {
            decoded = BitmapFactory.decodeStream(in, null, options);
        }
        if (decoded == null) {
            throw new IOException("Cannot decode " + source);
        }
        Bitmap upright = decoded;
        if (rotation != 0) {
            Matrix rotate = new Matrix();
            rotate.postRotate(rotation);
            upright = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(),
                    rotate, true);
        }
        // Source pixels map to decoded pixels by the sample factor actually applied.
        float f = (float) upright.getWidth() / srcW;
        int w = Math.max(1, Math.min(upright.getWidth(), Math.round(cropW * f)));
        int h = Math.max(1, Math.min(upright.getHeight(), Math.round(cropH * f)));
        int x = (upright.getWidth() - w) / 2;
        int y = (upright.getHeight() - h) / 2;
        Matrix fit = new Matrix();
        fit.setScale((float) outW / w, (float) outH / h);
        Bitmap result = Bitmap.createBitmap(upright, x, y, w, h, fit, true);
        try (OutputStream out = openOutput(output)) {
            if (!result.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("Cannot write " + output);
            }
        }
    }

    private InputStream open(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return new FileInputStream(new File(uri.getPath()));
        }
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        return in;
    }

    private OutputStream openOutput(Uri uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return new FileOutputStream(new File(uri.getPath()));
        }
        OutputStream out = getContentResolver().openOutputStream(uri);
        if (out == null) {
            throw new IOException("Cannot open " + uri);
        }
        return out;
    }
}
