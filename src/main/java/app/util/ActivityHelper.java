package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for the app list and the activities: which packages the list leaves out, and the up
 * navigation of the screens.
 */
public class ActivityHelper {

    /** A row of the app list. type: 0 Settings, 1 incoming call, 2 uninstall, 3 Play Store, 4 recent tasks. */
    public static class AppItem {
        public String label;
        public String packageName;
        public String description;
        public String versionName;
        public int versionCode;
        public String sourceDir;
        public boolean systemApp;
        public boolean checked;
        public int type;
    }

    /** The home screens: going home relocks, and a launcher is never offered for locking. */
    public static List<String> loadPackageList(Context context) {
        List<String> packages = new ArrayList<>();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(home, PackageManager.MATCH_DEFAULT_ONLY)) {
            packages.add(info.activityInfo.packageName);
        }
        return packages;
    }

    /** Packages the list never shows: the home screens, which would lock the user out. */
    public static List<String> getExcludedPackages(Context context) {
        return loadPackageList(context);
    }

    /** Packages the list skips: the keyboards, whose windows the lock ignores. */
    public static List<String> getSkippedPackages(Context context) {
        List<String> packages = new ArrayList<>();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            for (InputMethodInfo info : imm.getEnabledInputMethodList()) {
                packages.add(info.getPackageName());
            }
        }
        return packages;
    }

    /** Shows the up arrow in the action bar. */
    public static void setupActivity(Activity activity) {
        if (activity instanceof androidx.appcompat.app.AppCompatActivity) {
            androidx.appcompat.app.ActionBar bar = ((androidx.appcompat.app.AppCompatActivity) activity).getSupportActionBar();
            if (bar != null) {
                bar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /** Up returns to the screen that opened this one. */
    public static void navigateUp(Activity activity) {
        activity.finish();
    }

    /** Copies the bytes behind one Uri to another; false when either side fails. */
    public static boolean copyUri(Context context, Uri from, Uri to) {
        try (InputStream in = context.getContentResolver().openInputStream(from);
             OutputStream out = context.getContentResolver().openOutputStream(to)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
