package com.lanlera.easyapplocker;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.google.firebase.FirebaseApp;

import java.io.File;
import java.util.Locale;

import app.api.AppPrefs;
import app.util.BitmapLoader;

public class MainApplication extends Application {
    /** Package of the system screen that asks for runtime permissions. */
    public static String permissionPackage = "com.google.android.permissioncontroller";
    /** Package of the system installer, which also shows the uninstall dialog. */
    public static String packageInstallerPackage = "com.google.android.packageinstaller";

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        permissionPackage = resolvePackage(new Intent("android.content.pm.action.REQUEST_PERMISSIONS"), permissionPackage);
        packageInstallerPackage = resolvePackage(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + getPackageName())), packageInstallerPackage);
    }

    private String resolvePackage(Intent intent, String def) {
        ResolveInfo info = getPackageManager().resolveActivity(intent, 0);
        return info != null && info.activityInfo != null ? info.activityInfo.packageName : def;
    }

    /** The lock-screen background picked in the settings: the stored file, else bg.jpg in the files dir. */
    public static Bitmap loadBackgroundBitmap(Context context) {
        String file = AppPrefs.getInstance(context).getBgFile();
        if (TextUtils.isEmpty(file)) {
            file = new File(context.getFilesDir(), "bg.jpg").getPath();
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return BitmapLoader.decodeSampledFileRotated(file, metrics.widthPixels, metrics.heightPixels);
    }

    /** Applies the stored language to the application's resources (BaseActivity does it per activity from API 17). */
    public void applyLanguage() {
        String lang = AppPrefs.getInstance(this).getLanguage();
        Resources res = getResources();
        Configuration config = res.getConfiguration();
        if (TextUtils.isEmpty(lang)) {
            config.locale = Resources.getSystem().getConfiguration().locale;
        } else {
            String[] parts = lang.split("_");
            config.locale = parts.length == 1 ? new Locale(parts[0]) : new Locale(parts[0], parts[1]);
        }
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
