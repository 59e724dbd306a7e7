// Stand-in for AppLovin MAX's MaxAdFormat (com.applovin.mediation): the banner format and its
// adaptive height, 50 dp, or 90 dp on screens at least 728 dp wide (tablets).
package com.applovin.mediation;

import android.app.Activity;

import com.applovin.sdk.AppLovinSdkUtils;

public class MaxAdFormat {

    public static final MaxAdFormat BANNER = new MaxAdFormat();

    private MaxAdFormat() {
    }

    public AppLovinSdkUtils.Size getAdaptiveSize(Activity activity) {
        int widthDp = activity.getResources().getConfiguration().screenWidthDp;
        int smallest = activity.getResources().getConfiguration().smallestScreenWidthDp;
        return new AppLovinSdkUtils.Size(widthDp, smallest >= 728 ? 90 : 50);
    }
}
