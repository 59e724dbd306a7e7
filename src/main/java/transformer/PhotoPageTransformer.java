package transformer;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Page transition of the photo viewer: the page moving away fades out and shrinks a little.
 */
public class PhotoPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.85f;

    @Override
    public void transformPage(View page, float position) {
        if (position <= -1 || position >= 1) {
            page.setAlpha(0f);
            return;
        }
        float scale = Math.max(MIN_SCALE, 1 - Math.abs(position) * (1 - MIN_SCALE));
        page.setAlpha(1 - Math.abs(position));
        page.setScaleX(scale);
        page.setScaleY(scale);
    }
}
