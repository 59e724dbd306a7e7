package exif;

/**
 * Stand-in for the EXIF reader/writer copied from the platform's gallery code: it hands on to the
 * framework's android.media.ExifInterface.
 */
public class ExifInfo {
}
