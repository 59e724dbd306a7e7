package com.lanlera.easyapplocker.ads;

import android.content.Context;

/**
 * The app's one ad manager: interstitial ads around the vault, shown only when AppPrefs allows.
 */
public class AdManager {
    private static AdManager instance;

    private final Context context;

    private AdManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AdManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdManager(context);
        }
        return instance;
    }
}
