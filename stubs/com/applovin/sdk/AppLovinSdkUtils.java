// Stand-in for AppLovin's AppLovinSdkUtils (com.applovin.sdk): dp to pixel conversion and the
// Size that MaxAdFormat.getAdaptiveSize returns.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdkUtils {

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static class Size {
        private final int width;
        private final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        /** In dp. */
        public int getHeight() {
            return height;
        }

        @Override
        public String toString() {
            return width + "x" + height + "dp";
        }
    }
}
