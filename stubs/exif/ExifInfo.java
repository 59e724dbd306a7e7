/*
 * Wraps the framework ExifInterface and keeps set tags in a map until writeExif saves them into a
 * temporary copy of the JPEG. Unlike the gallery code, only the orientation and date-time tag ids
 * are known; other ids give null or false.
 */
package exif;

import android.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the EXIF reader/writer copied from the platform's gallery code: it hands on to the
 * framework's android.media.ExifInterface. Tags are int ids, as in the gallery code; readExif keeps
 * the tags read, setTagValue records a change and writeExif copies a JPEG stream to another with
 * the recorded changes applied.
 */
public class ExifInfo {
    public static final int TAG_ORIENTATION = 0x0112;
    public static final int TAG_DATE_TIME = 0x0132;

    private static String nameOf(int tag) {
        switch (tag) {
            case TAG_ORIENTATION: return ExifInterface.TAG_ORIENTATION;
            case TAG_DATE_TIME: return ExifInterface.TAG_DATETIME;
            default: return null;
        }
    }

    private ExifInterface exif;
    private final Map<String, String> changes = new LinkedHashMap<>();

    public void readExif(InputStream inputStream) throws IOException {
        exif = new ExifInterface(inputStream);
        changes.clear();
    }

    public String getTagStringValue(int tag) {
        String name = nameOf(tag);
        if (name == null) return null;
        if (changes.containsKey(name)) return changes.get(name);
        return exif == null ? null : exif.getAttribute(name);
    }

    public Integer getTagIntValue(int tag) {
        String value = getTagStringValue(tag);
        try {
            return value == null ? null : Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public boolean setTagValue(int tag, Object value) {
        String name = nameOf(tag);
        if (name == null || value == null) return false;
        changes.put(name, value.toString());
        return true;
    }

    /** Copies the JPEG from in to out with the tags set by setTagValue written into it. */
    public void writeExif(InputStream in, OutputStream out) throws IOException {
        File temp = File.createTempFile("exif", ".jpg");
        try {
            try (FileOutputStream tempOut = new FileOutputStream(temp)) {
                copy(in, tempOut);
            }
            ExifInterface target = new ExifInterface(temp.getPath());
            for (Map.Entry<String, String> change : changes.entrySet()) {
                target.setAttribute(change.getKey(), change.getValue());
            }
            target.saveAttributes();
            try (FileInputStream tempIn = new FileInputStream(temp)) {
                copy(tempIn, out);
            }
            out.flush();
        } finally {
            temp.delete();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer, 0, buffer.length)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    public static int getRotationForOrientationValue(short orientation) {
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: return 90;
            case ExifInterface.ORIENTATION_ROTATE_180: return 180;
            case ExifInterface.ORIENTATION_ROTATE_270: return 270;
            default: return 0;
        }
    }

    public static short getOrientationValueForRotation(int degrees) {
        switch (((degrees % 360) + 360) % 360) {
            case 90: return ExifInterface.ORIENTATION_ROTATE_90;
            case 180: return ExifInterface.ORIENTATION_ROTATE_180;
            case 270: return ExifInterface.ORIENTATION_ROTATE_270;
            default: return ExifInterface.ORIENTATION_NORMAL;
        }
    }
}
