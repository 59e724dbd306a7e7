package app.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fragment with an asynchronous image loader: loadImage decodes through loadDrawable off the main
 * thread and keeps the result in bitmapCache, with a soft reference in bitmapRefs.
 */
public class BaseFragment extends Fragment {
    protected final LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(
            (int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
        }
    };
    protected final Map<String, WeakReference<Bitmap>> bitmapRefs = new ConcurrentHashMap<>();
    protected Bitmap defaultBitmap;
    /** Set when the fragment is destroyed; pending loads then stop early. */
    protected volatile boolean exitTasksEarly = false;

    /** Decodes the image for a key; runs off the main thread. */
    public Drawable loadDrawable(String key) {
        return null;
    }

    public void setDefaultBitmap(Bitmap bitmap) {
        defaultBitmap = bitmap;
    }

    /** Shows the placeholder, then the image for the key once decoded. */
    public void loadImage(final String key, final ImageView imageView) {
        imageView.setTag(key);
        imageView.setImageBitmap(defaultBitmap);
        new SerialAsyncTask<Void, Void, Drawable>() {
            @Override
            protected Drawable doInBackground(Void... nothing) {
                if (exitTasksEarly) {
                    return null;
                }
                Drawable drawable = loadDrawable(key);
                if (drawable instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    if (bitmap != null) {
                        bitmapCache.put(key, bitmap);
                        bitmapRefs.put(key, new WeakReference<>(bitmap));
                    }
                }
                return drawable;
            }

            @Override
            protected void onPostExecute(Drawable drawable) {
                if (drawable != null && !exitTasksEarly && key.equals(imageView.getTag())) {
                    imageView.setImageDrawable(drawable);
                }
            }
        }.executeSerially();
    }

    @Override
    public void onDestroy() {
        exitTasksEarly = true;
        super.onDestroy();
    }
}
