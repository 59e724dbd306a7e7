/*
 * Lists installed launchable apps as switch rows so the user can pick which ones to lock, with a
 * second section of special entries: settings, a few system packages, and pseudo-entries for
 * incoming calls and recent tasks. A background task walks the installed packages, filters them
 * and streams each result to the UI thread. There each result goes into either the regular list or
 * the special list, and two section adapters draw those lists through one combined adapter.
 * Toggling a switch writes the package into MainActivity.lockedApps, or into the incoming-call
 * preference, and that set is saved on pause. Turning a lock on may first need the accessibility
 * service or the overlay permission; the chosen package waits in pendingPackage until the user
 * comes back from settings.
 */
package com.lanlera.easyapplocker;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanlera.easyapplocker.util.AppListUtils;
import com.lanlera.easyapplocker.util.AppListUtils.AppItem;
import com.lanlera.easyapplocker.util.AppLogger;
import com.lanlera.easyapplocker.util.BackgroundTask;
import com.lanlera.easyapplocker.util.IconLoaderFragment;
import com.lanlera.easyapplocker.util.StorageUtils;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class LockedAppListFragment extends IconLoaderFragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    /**
     * Only sortApps reads this set. Unlocked packages in it sort ahead of other unlocked apps.
     */
    public static final HashSet<String> defaultAllowedPackages = new HashSet<String>(Arrays.asList(
        "com.lanlera.backup.smscontacts",
        "com.lanlera.backup.smscontactspro",
        "com.android.mms",
        "com.android.dialer",
        "com.google.android.apps.messaging",   //google mms
        "com.google.android.gm",    //gmail
        "com.google.android.talk",   //Hangouts
        "com.facebook.katana",
        "com.android.contacts",
        "com.samsung.android.contacts",
        "com.google.android.contacts",
        "com.google.android.dialer",
        "com.twitter.android",
        "com.google.android.apps.photos",  //Google Photos
        "com.instagram.android", //Instagram
        "com.tencent.mm",  //WeChat
        "jp.naver.line.android", //LINE
        "com.sina.weibo",      //Sina Weibo
        "com.android.gallery3d", //Gallery
        "com.skype.raider",     //skype
        "com.snapchat.android",  //Snapchat
        "com.taobao.taobao",   //Taobao
        "com.tencent.mobileqq", //QQ
        "com.whatsapp",
        "com.bbm"
        ));

    /**
     * Request code for the overlay-permission screen; onActivityResult matches on it.
     */
    public static int overlayRequestCode = 1234;
    private SwipeRefreshLayout refreshLayout;
    private SearchView searchView;
    private PackageManager mPackageManager;
    private Context mContext;
    private MyRemoveReceiver removeReceiver;
    /**
     * Regular rows filled by the loader. The search filter and AppListAdapter both read this list.
     */
    protected List<AppItem> apps = new ArrayList<AppItem>();
    /**
     * Special rows: the pseudo-entries added before loading, plus the system packages that
     * onProgressUpdate routes here.
     */
    protected List<AppItem> specialApps = new ArrayList<AppItem>();
    /**
     * What AppListAdapter actually draws: either apps itself when there is no query, or a filtered
     * copy. Row positions refer to this list, not to apps.
     */
    private List<AppItem> shownApps;
    private List<AppItem> shownSpecialApps;
    /**
     * The combined adapter given to the RecyclerView; calling notifyDataSetChanged on it refreshes
     * both sections.
     */
    private g.a.a.a.b_2 adapter;
    /**
     * Set from the "add" argument. When true, toggling a switch does not update the locked count
     * in MainActivity.
     */
    private boolean addMode = false;
    /**
     * True while a load task runs; loadApps and pull-to-refresh do nothing while it is set.
     */
    private boolean loading;
    /**
     * Set when the user leaves for the accessibility settings from the dialog; onStart uses it to
     * know it is coming back from there.
     */
    private boolean awaitingAccessibility = false;
    /**
     * Package whose lock is waiting on a permission; empty means none. Here the dialer package
     * name stands for the incoming-call entry.
     */
    private String pendingPackage = "";
    /**
     * Stays false until a load finishes. Until then AppListAdapter shows the default icon instead
     * of starting icon loads.
     */
    private boolean listLoaded = false;
    /**
     * Static, so labels survive across fragment instances; the loader reads from it before asking
     * the package manager.
     */
    private static HashMap<String, String> labelCache = new HashMap<String, String> ();

    /**
     * Fills labelCache using the same package filter as the loader, except that hidden apps and
     * this app are not left out. Clearing first drops labels of removed packages, and each passing
     * package has its label loaded, so this is a full scan.
     */
    public static void buildLabelCache(Context c) {
        labelCache.clear();
        PackageManager pm = c.getPackageManager();
        List<PackageInfo> list = pm.getInstalledPackages(0);
        for (PackageInfo i : list) {
            // Settings and the package installer skip the uid and launch-intent checks, so they
            // get labels even as system packages.
            if (i.packageName.equals(MainApplication.packageInstaller) || i.packageName.equals("com.android.settings")) {
                AppLogger.d("packageName", i.packageName);
            }
          else {
                // uids below 10000 belong to core system processes rather than installed apps, so
                // those packages are never listed.
                if(i.applicationInfo.uid < 10000 || "com.android.systemui".equals(i.packageName) ) {
                  continue;
              }
              // Without a launcher intent the user cannot open the app directly, so it is left
              // out.
              Intent intent = pm.getLaunchIntentForPackage(i.packageName);
              if (intent == null) {
                  continue;
              }
            }
            String label = i.applicationInfo.loadLabel(pm).toString();
            labelCache.put(i.packageName, label);
        }
    }

    /**
     * Loads the app list off the UI thread. Each accepted package is published on its own, so rows
     * appear while the scan runs; the notify flag decides whether each published row also
     * refreshes the list.
     */
    private class LoadAppsTask extends BackgroundTask<Void, AppItem, Void> {

        private ProgressDialog progressDialog;
        private boolean notifyOnProgress;

        public LoadAppsTask(boolean notify) {
            notifyOnProgress = notify;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Packages the user hid from this list, kept in two separate stored lists; both
                // are excluded below.
                List<String> hiddenAppList = AppListUtils.getHiddenApps(mContext);
                List<String> hiddenWhiteAppList = AppListUtils.getHiddenWhiteApps(mContext);
                
                List<PackageInfo> packageList = mPackageManager.getInstalledPackages(0);

                for (PackageInfo packageInfo : packageList) {

                    // Settings and the package installer skip every filter below, including the
                    // hidden lists. So they always reach onProgressUpdate.
                    if (packageInfo.packageName.equals(MainApplication.packageInstaller) || packageInfo.packageName.equals("com.android.settings")) {
                        AppLogger.d("packageName", packageInfo.packageName);
                    }
                    else {

                        if (packageInfo.applicationInfo.uid < 10000 || "com.android.systemui".equals(packageInfo.packageName) ) {
                          continue;
                      }

                      Intent intent = mPackageManager.getLaunchIntentForPackage(packageInfo.packageName);
                      if (intent == null) {
                        continue;
                    }
                      // Also drops this app's own package, so it cannot be locked from here.
                      if (hiddenAppList.contains(packageInfo.packageName) || hiddenWhiteAppList.contains(packageInfo.packageName)   || getLifecycleActivity().getPackageName().equals(packageInfo.packageName)) {
                        continue;
                    }
                }


                AppItem app = new AppItem();
                    //找app 名稱，必須先找在 map
                if (labelCache.containsKey(packageInfo.packageName)) {
                    app.label = labelCache.get(packageInfo.packageName);
                }
                else {
                    app.label = packageInfo.applicationInfo.loadLabel(mPackageManager).toString();
                }
                app.packageName = packageInfo.packageName;
                String version = packageInfo.versionName;
                int versionCode = packageInfo.versionCode;
                AppLogger.d("App", "uid=" + packageInfo.applicationInfo.uid + " " + app.label);
                String sourceDir = packageInfo.applicationInfo.publicSourceDir;

                // isSystem is checked later, so the package installer becomes a special row only
                // when it is a system app.
                if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    app.isSystem = true;
                }

                // Lock state comes from the shared in-memory set, so a reload keeps toggles made
                // since the last save.
                app.locked = MainActivity.lockedApps.contains(app.packageName);

                publishProgress(app);
            }
        } catch (Exception e) {
            // Any failure ends the scan quietly. Rows already published stay, and onPostExecute
            // still runs its cleanup.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Runs after the scan. Sorting happens only here, so during loading rows appear in scan order.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // UI work is skipped if the activity is gone, but the loading flag and spinner are reset
        // either way, so a later loadApps can run.
        if (getLifecycleActivity() != null && !getLifecycleActivity().isFinishing()) {
            try {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            sortApps();
            // From now on AppListAdapter starts real icon loads.
            listLoaded = true;
            adapter.notifyDataSetChanged();
            ((MainActivity) (getLifecycleActivity())).setLockedCount(countChecked());
        }

        loading = false;
        refreshLayout.setRefreshing(false);
    }

    /**
     * Routes each published app. Example: com.android.settings gets type 0 and the settings
     * description and goes to specialApps, while an ordinary app goes to apps.
     */
    @Override
    protected void onProgressUpdate(AppItem... values) {
        if (getLifecycleActivity() != null && !getLifecycleActivity().isFinishing()) {
            AppItem app = values[0];
            if (app.packageName.equals("com.android.vending")) {
                app.type = 3;
                app.description = getString(R.string.google_play_desc);
                specialApps.add(app);
            }
              else if (app.packageName.equals("com.android.settings")) {
                app.type = 0;
                app.description = getString(R.string.settings_desc);
                specialApps.add(app);
            }
              else if (app.packageName.equals(MainApplication.packageInstaller) && app.isSystem) {
                app.type = 2;
                app.label = getString(R.string.uninstall_name);
                app.description = getString(R.string.uninstall_desc);
                specialApps.add(app);
            }
              else {
                apps.add(app);
            }

            // Resets the shown lists to the full lists, so a search query typed during loading is
            // dropped.
            filterApps("");
            if (notifyOnProgress) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onCancelled() {
        // Clears the flag so a cancelled load does not block later loads.
        loading = false;
        super.onCancelled();
    }

    /**
     * Resets the lists before the scan. It then adds pseudo-entries that are not installed
     * packages, so they come first in specialApps, ahead of the routed system packages.
     */
    @Override
    protected void onPreExecute() {
        loading = true;
        super.onPreExecute();
        listLoaded = false;

        apps.clear();
        specialApps.clear();
        // Tells the adapter the lists are now empty before rows are added again.
        adapter.notifyDataSetChanged();

        // The dialog is created once per task and reused; onPostExecute dismisses it if it is
        // showing.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getLifecycleActivity());
            progressDialog.setMessage(mContext.getString(R.string.loading));
            progressDialog.setCancelable(false);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Incoming-call pseudo-entry. It reuses the dialer package name as its key, but its
            // lock state lives in AppPreferences, not lockedApps.
            AppItem app = new AppItem();
            app.packageName = "com.google.android.dialer";
            app.label = getString(R.string.incoming_name);
            app.description = getString(R.string.incoming_desc);
            app.locked = AppPreferences.getInstance(mContext).isLockIncomingCall();
            specialApps.add(app);
        }

        // Recent-tasks pseudo-entry, keyed by the system UI package, which the loader filters out,
        // so the row is not added twice. Its lock state lives in lockedApps.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            AppItem app = new AppItem();
            app.packageName = "com.android.systemui";
            app.label = getString(R.string.recent_task);
            app.description = getString(R.string.recent_task_desc);
            app.locked = MainActivity.lockedApps.contains("com.android.systemui");
            specialApps.add(app);
        }

  }
}

/**
 * Keeps the list in step with package changes. An install or external-storage availability
 * triggers a full reload without per-row refresh; a removal deletes the matching row directly.
 */
public class MyRemoveReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())
            || Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(intent.getAction())) {
            loadApps(false);
        }
        else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            // The data URI has the form "package:<name>", so the scheme-specific part is the
            // package name.
            String packageName = intent.getData().getSchemeSpecificPart();
            if (TextUtils.isEmpty(packageName)) {
                return;
            }

            // Only the first matching row in apps is removed; special rows are not checked.
            if (apps != null) {
                for (int i = 0; i < apps.size(); i++) {
                    if (packageName.equals(apps.get(i).packageName)) {
                        apps.remove(i);
                        break;
                    }
                }
            }

        }

        // Runs for every action received, including the reload triggers, so the count is taken
        // from the current lists.
        adapter.notifyDataSetChanged();
        ((MainActivity) (getLifecycleActivity())).setLockedCount(countChecked());
    }
}

/**
 * Sets the shown lists. An empty or null query shows the full lists by reference, so later
 * additions appear without filtering again. Any other query keeps rows whose labels contain it,
 * ignoring case. Example: query "ma" keeps a row labelled "Maps" because "MAPS" contains "MA".
 */
private void filterApps(String query) {
    if (TextUtils.isEmpty(query)) {
        shownApps = apps;
        shownSpecialApps = specialApps;
        return;
    }

    List<AppItem> list = new ArrayList<AppItem>();
    for (AppItem app : apps) {
        if (app.label.toString().toUpperCase().contains(query.toUpperCase())) {
            list.add(app);
        }
    }
    shownApps = list;
    list = new ArrayList<AppItem>();
    for (AppItem app : specialApps) {
        if (app.label.toString().toUpperCase().contains(query.toUpperCase())) {
            list.add(app);
        }
    }
    shownSpecialApps = list;
}

/**
 * Row holder used by both sections. memory shows the description in the special section; the
 * regular section never sets it.
 */
class AppItemHolder extends RecyclerView.ViewHolder {

    public final View itemView;
    public final ImageView icon;
    public final TextView title;
    public final SwitchCompat checkBox;
    public final TextView memory;

    public AppItemHolder(View v) {
        super(v);
        this.itemView = v;
        icon = (ImageView) v.findViewById(R.id.app_icon);
        title = (TextView) v.findViewById(R.id.app_title);
        checkBox = (SwitchCompat) v.findViewById(R.id.checkBox);
        memory = (TextView) v.findViewById(R.id.app_memory);
    }

}

/**
 * Section header holder; each adapter's t method sets its title.
 */
class TitleHolder extends RecyclerView.ViewHolder {
    private final TextView title;

    public TitleHolder(View itemView) {
        super(itemView);
        title = (TextView) itemView.findViewById(R.id.tvTitle);
  }
}

/**
 * Counts locked rows across both full lists, ignoring the search filter. The incoming-call entry
 * counts by its locked field, which mirrors the preference.
 */
private int countChecked() {
    int count = 0;

    for (int i = 0; i < apps.size(); i++) {
        if (apps.get(i).locked) {
            count++;
        }
    }

    for (int i = 0; i < specialApps.size(); i++) {
        if (specialApps.get(i).locked) {
            count++;
        }
    }

  return count;
}

/**
 * Listens for package add, remove and external-apps-available broadcasts with the package data
 * scheme. It then registers the same receiver again for the availability action without a scheme;
 * unregisterReceiver in onDestroy removes both registrations.
 */
private void registerPackageReceivers() {
    removeReceiver = new MyRemoveReceiver();
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
    filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
    filter.addAction(Intent.ACTION_PACKAGE_ADDED);
    filter.addDataScheme("package");
    getLifecycleActivity().registerReceiver(removeReceiver, filter);

    filter = new IntentFilter();
    filter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
    getLifecycleActivity().registerReceiver(removeReceiver, filter);
}

/**
 * Writes the whole locked set to storage under the name "whitelist"; onPause calls this.
 */
private void saveWhitelist() {
  StorageUtils.saveList(mContext, MainActivity.lockedApps, "whitelist");
}

/**
 * Regular-apps section. It reads shownApps, so positions always refer to the current filter
 * result.
 */
class AppListAdapter extends g.a.a.a.c_2 {

    /**
     * One listener serves every row; it finds the row from the position stored in the switch's
     * tag.
     */
    CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
        boolean isChecked) {
            int position = (Integer) buttonView.getTag();
            String data = shownApps.get(position).packageName;
            shownApps.get(position).locked = isChecked;

            // The contains checks mean a toggle to the state the set already has changes nothing.
            if (isChecked && !MainActivity.lockedApps.contains(data)) {
                MainActivity.lockedApps.add(data);
            }
            else if (!isChecked && MainActivity.lockedApps.contains(data)) {
                MainActivity.lockedApps.remove(data);
            }
            if (!addMode) {
                ((MainActivity) (getLifecycleActivity())).setLockedCount(countChecked());
            }
        }
    };

    /**
     * Shows the full list at first, before any query.
     */
    public AppListAdapter() {
        super(R.layout.list_header, R.layout.run_app_list_item);
        shownApps = apps;
    }

    @Override
    public int a() {
        // The row count follows the filtered list.
        return shownApps.size();
    }

    @Override
    public RecyclerView.ViewHolder g(View v) {
        return new TitleHolder(v);
    }

    @Override
    public RecyclerView.ViewHolder i(View v) {
        return new AppItemHolder(v);
    }

  //綁定標題
  @Override
  public void t(RecyclerView.ViewHolder holder) {
    ((TitleHolder) holder).title.setText(getString(R.string.apps));
  }

  /**
   * Binds one row. The icon comes from the strong cache first, then from the weak cache if that
   * bitmap is still alive and not recycled, and only then from a fresh load.
   */
  @Override
  public void u(RecyclerView.ViewHolder holder, final int position) {
      final AppItemHolder item = (AppItemHolder) holder;
            final String data = shownApps.get(position).packageName;
            if (bitmapCache.get(data) != null) {
                Bitmap bitmap = (Bitmap) bitmapCache.get(data);
                item.icon.setImageBitmap(bitmap);
            }
            else if (weakBitmapCache.containsKey(data)
                && ((WeakReference) weakBitmapCache.get(data)).get() != null
                && !((Bitmap) ((WeakReference) weakBitmapCache.get(data)).get()).isRecycled()) {
                Bitmap bitmap = (Bitmap) ((WeakReference) weakBitmapCache.get(data)).get();
                item.icon.setImageBitmap(bitmap);
            }
        else {
            // Before the first load finishes the default icon is shown, so the scan does not set
            // off many icon loads.
            if (listLoaded) {
                loadIcon(data, item.icon);
            }
            else {
                item.icon.setImageBitmap(defaultIcon);
            }
        }
            item.title.setText(shownApps.get(position).label);
            // The tag is set before setChecked on purpose. On a reused holder the previous
            // listener is still attached and fires on setChecked; with the new tag already set, it
            // writes this row's own state back to this row.
            item.checkBox.setTag(position);
            item.checkBox.setChecked(shownApps.get(position).locked);
            item.itemView.setTag(position);
            item.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The position comes from the tag. A stale index past the list end is ignored,
                    // since the list may shrink after binding.
                    int index = (Integer) v.getTag();
                    if (index >= shownApps.size()) {
                        return;
                    }

                    AppItem app = shownApps.get(index);
                    // On Android 5.0 and above, locking needs the accessibility service. Without
                    // it the package is remembered and the dialog is shown instead of checking the
                    // switch. Unlocking is always allowed.
                    boolean checked = !app.locked;

                  //Android 5.0 以上
                    if (checked && !MyAccessibilityService.isAccessibilityRunning(getContext()) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        pendingPackage = app.packageName;
                        showAccessibilityDialog();
                    }
                    else {
                        // setChecked triggers checkListener, which updates lockedApps and the
                        // count.
                        item.checkBox.setChecked(checked);
                        app.locked = checked;

                    }
                }
            });

            item.checkBox.setOnCheckedChangeListener(checkListener);
}
}





/**
 * OK marks the fragment as awaiting the accessibility result and opens settings. Cancel leaves
 * pendingPackage set, and nothing else happens.
 */
private void showAccessibilityDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getLifecycleActivity());
    builder.setTitle(R.string.notice);
    builder.setMessage(R.string.remind_activate);
    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            awaitingAccessibility = true;
            new AccessibilityHelper(getLifecycleActivity()).openSettings();
        }
    });
    builder.setNegativeButton(android.R.string.cancel, null);
    AlertDialog dialog = builder.create();
    dialog.show();
}

/**
 * Returns false when the OS is below 6.0 or the overlay permission is already held, meaning the
 * caller may go on. Otherwise it opens the permission screen and returns true so the caller stops.
 */
@TargetApi(Build.VERSION_CODES.M)
public boolean requestOverlayPermission() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(mContext)) {
        return false;
    }

    Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + mContext.getPackageName()));
    startActivityForResult(i, overlayRequestCode);
    //跳過settings
    MainService.skipApps.put("com.android.settings", new SkipEntry("com.android.settings", System.currentTimeMillis()));
    return true;
}

@TargetApi(Build.VERSION_CODES.M)
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only the overlay request is handled. On success the pending package is locked the same way
    // as in onStart, but the accessibility service is not checked.
    if (requestCode == overlayRequestCode) {
        if (!Settings.canDrawOverlays(mContext)) {
            Toast.makeText(mContext, R.string.error, Toast.LENGTH_SHORT).show();
        }
        else {
            // The lock goes to the row that asked for the permission, as in onStart.
            if (pendingPackage.equals("com.google.android.dialer"))
                AppPreferences.getInstance(mContext).setLockIncomingCall(true);
            else
                MainActivity.lockedApps.add(pendingPackage);
            // Only special rows are marked, since the overlay flow starts from the special
            // section's click handler.
            for (AppItem app : specialApps) {
                if (app.packageName.equals(pendingPackage)) {
                    app.locked = true;
                }
            }
            adapter.notifyDataSetChanged();
        }
    }
}

/**
 * Sorts only the regular list, in place. Order: settings first, then locked before unlocked, then
 * packages in defaultAllowedPackages, then labels by locale collation. Example: a locked "Zed"
 * comes before an unlocked app from the set, which comes before an unlocked "Alpha" not in the
 * set.
 */
private void sortApps() {
    Comparator<AppItem> comparator = new Comparator<AppItem>() {
        @Override
        public int compare(AppItem lhs, AppItem rhs) {
            if (lhs.packageName.equals("com.android.settings")) {
                return -1;
            }
            else if (rhs.packageName.equals("com.android.settings")) {
                return 1;
            }
            else if (lhs.locked && !rhs.locked) {
                return -1;

            }
            else if (!lhs.locked && rhs.locked) {
                return 1;
            }
            else if (defaultAllowedPackages.contains(lhs.packageName) && !defaultAllowedPackages.contains(rhs.packageName)) {
                return -1;
            }
            else if (!defaultAllowedPackages.contains(lhs.packageName) && defaultAllowedPackages.contains(rhs.packageName)) {
                return 1;
            }
            else {
                // Collator compares by the current locale's rules rather than raw character codes.
                return Collator.getInstance().compare(lhs.label, rhs.label);
            }
      }
    };
    Collections.sort(apps, comparator);
}

  //Load app
public void loadApps(boolean notify) {
    // Starts a load unless one is already running. The task's onPreExecute sets the flag, and
    // onPostExecute or onCancelled clears it.
    if (!loading) {
        new LoadAppsTask(notify).execute();
    }
}

/**
 * Takes the application context, which outlives the activity. It also reads the add-mode flag and
 * registers the package receivers before any view exists.
 */
@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    mContext = getLifecycleActivity().getApplicationContext();
    setHasOptionsMenu(true);
    mPackageManager = mContext.getPackageManager();
    Bundle data = getArguments();
    if (data != null) {
        addMode = data.getBoolean("add");
    }

    registerPackageReceivers();

    // Without the overlay permission on 6.0 and above, the incoming-call lock is switched off.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(mContext)) {
        AppPreferences.getInstance(mContext).setLockIncomingCall(false);
    }

}

/**
 * Inflates the menu, hides the remove-ads item for premium users and wires the search view to this
 * fragment's query callbacks.
 */
@Override
public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_main, menu);
  //如果已經付費
    if (AppPreferences.getInstance(mContext).isPremium()) {

        menu.removeItem(R.id.menu_remove_ads);
    }

    searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search));
    if (searchView != null) {
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
  }

    // Expanding is always allowed. Collapsing sorts again and refreshes, so the list is reordered
    // after a search.
    MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.menu_search), new MenuItemCompat.OnActionExpandListener() {
        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
            return true;
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            sortApps();
            adapter.notifyDataSetChanged();
            return true;
        }
  });
}

/**
 * Each keystroke filters both sections again and refreshes them. Returning false leaves default
 * handling to the search view.
 */
@Override
public boolean onQueryTextChange(String newText) {
    filterApps(newText);
    adapter.notifyDataSetChanged();

    return false;
}

// Large bitmap icons are scaled down to 192x192 unless full-size icons are kept
@Override
public Drawable loadIconDrawable(String packageName) {
    // Returns null if the package is gone or memory runs out, so the caller has to handle a
    // missing icon.
    try {
        Drawable applicationIcon = mPackageManager.getApplicationIcon(packageName);
        if (applicationIcon instanceof BitmapDrawable && !keepFullSizeIcons) {
            Bitmap bitmap = ((BitmapDrawable) applicationIcon).getBitmap();
            // 192 x 192 pixels at 4 bytes each
            if (bitmap.getByteCount() > 147456) {
                // Example: a 256x256 bitmap at 4 bytes per pixel is 262144 bytes, above the limit,
                // so it is scaled to 192x192. The aspect ratio is not kept, and false turns off
                // filtering.
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 192, 192, false);
                AppLogger.d("loadBitmap", "need scale " + bitmap.getWidth() + "x" + bitmap.getHeight() + " c=" + bitmap.getByteCount() + " data=" + packageName);
                return new BitmapDrawable(getResources(), scaled);
            }
        }
        return applicationIcon;
    } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
    } catch (OutOfMemoryError e) {
        e.printStackTrace();
    }
    return null;
}

/**
 * Submitting adds nothing, since filtering already happens on each change.
 */
@Override
public boolean onQueryTextSubmit(String query) {
  return false;
}

/**
 * Returning false lets the search view clear and close itself as usual.
 */
@Override
public boolean onClose() {
    return false;
}

/**
 * The layout's root is the SwipeRefreshLayout itself. Pull-to-refresh only sorts the current rows
 * again; it does not scan packages again.
 */
@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container,
Bundle savedInstanceState) {
    View v = getLifecycleActivity().getLayoutInflater().inflate(
        R.layout.locked_app_list_fragment, container, false);

    refreshLayout = (SwipeRefreshLayout) v;
    setupRecycler((RecyclerView) v.findViewById(R.id.recyclerview));
    refreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent);
    refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // While a load runs, the spinner is left going and onPostExecute stops it.
            if (!loading) {
                sortApps();
                adapter.notifyDataSetChanged();
                refreshLayout.setRefreshing(false);
            }
        }
    });

  return v;
}

/**
 * Unregisters the receiver registered in onCreate.
 */
@Override
public void onDestroy() {
    super.onDestroy();
    getLifecycleActivity().unregisterReceiver(removeReceiver);
}

/**
 * Saving on every pause keeps the stored locks in step with toggles.
 */
@Override
public void onPause() {
    super.onPause();
    saveWhitelist();
}

/**
 * onStart runs before this. Clearing the flag here means it lasts only until the first start after
 * leaving.
 */
@Override
public void onResume() {
    super.onResume();
    awaitingAccessibility = false;
}

// Back from the accessibility settings: lock the app that was picked before
@Override
public void onStart() {
    // Reached after the settings screen closes. It removes the skip entry and locks the pending
    // package if the service is now running. It then reloads so the row shows its new state, and
    // clears the pending state either way.
    super.onStart();
    if (awaitingAccessibility) {
        MainService.skipApps.remove("com.android.settings");
        if (MyAccessibilityService.isAccessibilityRunning(getContext()) && !TextUtils.isEmpty(pendingPackage)) {
            if (pendingPackage.equals("com.google.android.dialer")) {
                AppPreferences.getInstance(mContext).setLockIncomingCall(true);
            }
            else {
                MainActivity.lockedApps.add(pendingPackage);
            }
            loadApps(false);
        }
        awaitingAccessibility = false;
        pendingPackage = "";
    }
}

/**
 * Starts the spinner and the first load with per-row refresh, so rows appear as they are found.
 */
@Override
public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    refreshLayout.setRefreshing(true);
    loadApps(true);
}

/**
 * Builds the combined adapter, passing the special section before the regular one; both sections
 * read the fragment's lists directly.
 */
private void setupRecycler(RecyclerView recyclerView) {
    recyclerView.setLayoutManager(new LinearLayoutManager(getLifecycleActivity()));
    adapter = new g.a.a.a.b_2();
    adapter.c(new AdvancedListAdapter());
    adapter.c(new AppListAdapter());
    recyclerView.setAdapter(adapter);
}

/**
 * Special-entries section. Unlike the regular section, it stores the incoming-call entry in
 * preferences, draws fixed icons for the pseudo-entries and shows each entry's description.
 */
class AdvancedListAdapter extends g.a.a.a.c_2 {

    CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
        boolean isChecked) {
            int position = (Integer) buttonView.getTag();
            String data = shownSpecialApps.get(position).packageName;
            shownSpecialApps.get(position).locked = isChecked;
            // The incoming-call entry shares the dialer package name, so it goes to the preference
            // instead of lockedApps, keeping it apart from a real dialer lock.
            if (data.equals("com.google.android.dialer")) {
                AppPreferences.getInstance(mContext).setLockIncomingCall(isChecked);
            }
            else {
                if (isChecked && !MainActivity.lockedApps.contains(data)) {
                    MainActivity.lockedApps.add(data);
                }
                else if (!isChecked && MainActivity.lockedApps.contains(data)) {
                    MainActivity.lockedApps.remove(data);
                }
            }

            if (!addMode) {
                ((MainActivity) (getLifecycleActivity())).setLockedCount(countChecked());
            }
        }
    };

    /**
     * Shows the full special list at first.
     */
    public AdvancedListAdapter() {
        super(R.layout.list_header, R.layout.advanced_list_item);
    shownSpecialApps = specialApps;
    }

    @Override
    public int a() {
        return shownSpecialApps.size();
    }

    @Override
    public RecyclerView.ViewHolder g(View v) {
        return new TitleHolder(v);
    }

    @Override
    public RecyclerView.ViewHolder i(View v) {
        return new AppItemHolder(v);
    }

  //綁定標題
  @Override
  public void t(RecyclerView.ViewHolder holder) {
    ((TitleHolder) holder).title.setText(getString(R.string.advance));
    }



  /**
   * Binds a special row. Pseudo-entries have no installed icon, so they use fixed drawables when
   * nothing is cached. Other entries always load their icon, whether or not the list has finished
   * loading.
   */
  @Override
  public void u(RecyclerView.ViewHolder holder, int position) {

      final AppItemHolder item = (AppItemHolder) holder;
            String data = shownSpecialApps.get(position).packageName;
            if (bitmapCache.get(data) != null) {
                Bitmap bitmap = (Bitmap) bitmapCache.get(data);
                item.icon.setImageBitmap(bitmap);
            }
            else if (weakBitmapCache.containsKey(data)
                && ((WeakReference) weakBitmapCache.get(data)).get() != null
                && !((Bitmap) ((WeakReference) weakBitmapCache.get(data)).get()).isRecycled()) {
                Bitmap bitmap = (Bitmap) ((WeakReference) weakBitmapCache.get(data)).get();
                item.icon.setImageBitmap(bitmap);
            }
        else if (data.equals("com.google.android.dialer")) {
            item.icon.setImageResource(R.drawable.incoming_call);
        }
      else if (data.equals("com.android.systemui")) {
            item.icon.setImageResource(R.drawable.recent_task);
        }
      else {
            loadIcon(data, item.icon);
        }

            item.title.setText(shownSpecialApps.get(position).label);
            item.memory.setText(shownSpecialApps.get(position).description);
    // The tag is set before setChecked for the same reason as in the regular section.
    item.checkBox.setTag(position);
    item.itemView.setTag(position);
            item.checkBox.setChecked(shownSpecialApps.get(position).locked);
            item.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
            // Locking a special entry checks permissions in order. If one is missing, the package
            // is stored, its flow starts, and the method returns before the switch changes.
            // Example: enabling the incoming-call entry on Android 7 without the overlay
            // permission opens the overlay screen; with the overlay permission but no service
            // running, it shows the accessibility dialog.
            final int currentapiVersion = Build.VERSION.SDK_INT;
            int index = (Integer) v.getTag();
            if (index >= shownSpecialApps.size()) {
                return;
            }
            AppItem app = shownSpecialApps.get(index);
            boolean checked = !app.locked;
            if (checked) {
                pendingPackage = app.packageName;

                // Both pseudo-entries need the overlay permission first and then the accessibility
                // service.
                if (app.packageName.equals("com.google.android.dialer") || "com.android.systemui".equals(app.packageName)) {
                    if (requestOverlayPermission()) {
                        return;
                    }

                    if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP && !MyAccessibilityService.isAccessibilityRunning(getContext())) {
                        showAccessibilityDialog();
                        return;
                    }
                }
                else if (app.packageName.equals(MainApplication.packageInstaller)) {
                    // The package installer entry needs the service on every version, without the
                    // 5.0 check used elsewhere.
                    if (!MyAccessibilityService.isAccessibilityRunning(getContext())) {
                        showAccessibilityDialog();
                        return;
                    }

                }
        else {

                    if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP && !MyAccessibilityService.isAccessibilityRunning(getContext())) {
                        showAccessibilityDialog();
                        return;
            }
          }

        }
        // Reached when turning a lock off or when every needed permission is present; setChecked
        // fires checkListener, which stores the change.
        item.checkBox.setChecked(checked);
        app.locked = checked;
          }
      });

            item.checkBox.setOnCheckedChangeListener(checkListener);
  }
}
}
