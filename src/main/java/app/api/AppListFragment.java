/*
 * Lists installed launchable apps in two RecyclerView sections and lets the user mark each one for
 * locking. Extra header rows, such as settings, the store, the installer and rows made up for
 * incoming calls and recent tasks, go in the top section, and ordinary apps go in the bottom one.
 * LoadAppsTask fills headerApps and allApps one package at a time and then sorts them. filterApps
 * narrows the lists to shownApps and filteredApps, which the two sections read. Toggles write to
 * the shared MainActivity.whitelist, which onPause saves to a file. Locking a row may first need
 * overlay or accessibility permission, so the package waits in pendingPackage until
 * applyPendingLock or onActivityResult applies it.
 */
package app.api;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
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

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanlera.easyapplocker.MainActivity;
import com.lanlera.easyapplocker.MainApplication;
import com.lanlera.easyapplocker.MainService;
import com.lanlera.easyapplocker.MyAccessibilityService;
import com.lanlera.easyapplocker.R;

import app.util.ActivityHelper;
import app.util.ActivityHelper.AppItem;
import app.util.AppLog;
import app.util.BaseFragment;
import app.util.SerialAsyncTask;
import app.util.StorageUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

public class AppListFragment extends BaseFragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    /**
     * sortApps places these package names above every other unchecked app. Checked apps and the
     * settings package still come before them.
     */
    public static final HashSet<String> protectedPackages = new HashSet<>(Arrays.asList("com.lanlera.backup.smscontacts",
            "com.lanlera.backup.smscontactspro", "com.android.mms", "com.android.dialer", "com.google.android.apps.messaging",
            "com.google.android.gm", "com.google.android.talk", "com.facebook.katana", "com.android.contacts",
            "com.samsung.android.contacts", "com.google.android.contacts", "com.google.android.dialer",
            "com.twitter.android", "com.google.android.apps.photos", "com.instagram.android", "com.tencent.mm",
            "jp.naver.line.android", "com.sina.weibo", "com.android.gallery3d", "com.skype.raider", "com.snapchat.android",
            "com.taobao.taobao", "com.tencent.mobileqq", "com.whatsapp", "com.bbm"));
    /**
     * Request code for the overlay-permission screen. onActivityResult handles only results that
     * carry this value.
     */
    public static int overlayRequestCode = 1234;
    /**
     * Static label cache filled by cacheLabels and shared by all instances. LoadAppsTask uses a
     * cached label before it calls loadLabel for a package.
     */
    private static HashMap<String, String> appLabels = new HashMap<>();
    private SectionedRecyclerViewAdapter adapter;
    private PackageChangeReceiver packageReceiver;
    private Context context;
    private SwipeRefreshLayout swipeRefresh;
    private SearchView searchView;
    private PackageManager packageManager;
    private boolean loading;
    /**
     * The header rows the top section shows. This is headerApps itself when there is no search
     * query, and a new filtered list when there is one.
     */
    private List<AppItem> shownApps;
    /**
     * The app rows the bottom section shows. This is allApps itself when there is no query, and a
     * filtered copy when there is one.
     */
    private List<AppItem> filteredApps;
    protected List<AppItem> allApps = new ArrayList<>();
    protected List<AppItem> headerApps = new ArrayList<>();
    /**
     * Set from the "add" argument. When true, toggles leave the activity's locked-apps title
     * alone.
     */
    private boolean addMode = false;
    private boolean skipNextUpdate = false;
    /**
     * Package whose lock waits for a permission grant. An empty string means nothing is pending.
     */
    private String pendingPackage = "";
    /**
     * False while LoadAppsTask runs. Until it turns true the bottom section shows defaultBitmap
     * and starts no icon loads.
     */
    private boolean iconsLoaded = false;
    /** Keeps icons at their own size instead of scaling large ones down. */
    private boolean skipIconScaling = false;

    /**
     * 应用程序标签
     */
    public static void cacheLabels(Context context) {
        // Clearing first drops labels of packages that are no longer installed.
        appLabels.clear();
        PackageManager packageManager = context.getPackageManager();
        for (PackageInfo packageInfo : packageManager
                .getInstalledPackages(0)) {
            // The installer and settings packages skip the filter below and are always cached.
            // Every other package must pass it.
            if ((!packageInfo.packageName.equals(MainApplication.packageInstallerPackage))
                    && (!packageInfo.packageName
                    .equals("com.android.settings"))) {
                // Uids below 10000 belong to system processes rather than installed apps. Packages
                // with no launch intent cannot be opened from a launcher, so they are skipped too.
                if ((packageInfo.applicationInfo.uid < 10000) || ("com.android.systemui"
                        .equals(packageInfo.packageName)) || (packageManager
                        .getLaunchIntentForPackage(packageInfo.packageName) == null)) {
                    continue;
                }
            } else {
                // Only logs the package name. The label is still cached below.
                AppLog.logError("packageName", packageInfo.packageName);
            }
            String label = packageInfo.applicationInfo.loadLabel(
                    packageManager).toString();
            appLabels.put(packageInfo.packageName, label);
        }
    }

    /**
     * Matches case-insensitively on a label substring in both lists. For example, the query "cam"
     * becomes "CAM" and matches the label "Camera" through "CAMERA".
     */
    private void filterApps(String query) {
        AppItem app;
        // An empty or null query aliases the live lists instead of copying them. Rows that
        // LoadAppsTask adds later therefore appear without another filter pass.
        if (TextUtils.isEmpty(query)) {
            filteredApps = allApps;
            shownApps = headerApps;
            return;
        }
        ArrayList<AppItem> matchingApps = new ArrayList<>();
        Iterator<AppItem> appIterator = allApps.iterator();
        // The loop has no braces, so its whole body is the if statement below.
        while (appIterator.hasNext())
            if ((app = appIterator.next()).label
                    .toString().toUpperCase()
                    .contains(query.toUpperCase()))
                matchingApps.add(app);
        filteredApps = matchingApps;
        ArrayList<AppItem> matchingHeaders = new ArrayList<>();
        Iterator<AppItem> headerIterator = headerApps.iterator();
        while (headerIterator.hasNext()) {
            app = headerIterator.next();
            if (app.label.toString().toUpperCase()
                    .contains(query.toUpperCase()))
                matchingHeaders.add(app);
        }
        shownApps = matchingHeaders;
    }

    /**
     * Counts checked rows in both full lists, whatever the filter is, so the title counts header
     * rows such as the incoming-call row as well.
     */
    private int countChecked() {
        int count = 0;
        for (int i = 0; i < allApps.size(); i++) {
            AppItem app = allApps.get(i);
            if (app.checked)
                count++;
        }
        for (int i = 0; i < headerApps.size(); i++) {
            AppItem app = headerApps.get(i);
            if (app.checked)
                count++;
        }
        return count;
    }

    /**
     * One receiver gets two registrations. Both end with the single unregisterReceiver call in
     * onDestroy.
     */
    private void registerPackageReceiver() {
        packageReceiver = new PackageChangeReceiver();
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction("android.intent.action.PACKAGE_REMOVED");
        packageFilter.addAction("android.intent.action.EXTERNAL_APPLICATIONS_AVAILABLE");
        packageFilter.addAction("android.intent.action.PACKAGE_ADDED");
        // With a data scheme set, this filter matches only intents that carry a package: URI,
        // which is what added and removed broadcasts have.
        packageFilter.addDataScheme("package");
        getActivity().registerReceiver(packageReceiver, packageFilter);
        // The external-applications broadcast carries no data URI, so the scheme filter above
        // would not match it. A second filter without a scheme catches it.
        IntentFilter schemelessFilter = new IntentFilter();
        schemelessFilter.addAction("android.intent.action.EXTERNAL_APPLICATIONS_AVAILABLE");
        getActivity().registerReceiver(packageReceiver, schemelessFilter);
    }

    private void setupRecycler(RecyclerView recyclerView) {
        recyclerView
                .setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new SectionedRecyclerViewAdapter();
        // Section order is display order: header rows first, then ordinary apps. Each section
        // constructor also points its list field at the matching full list.
        adapter.addSection(new AdvancedAppsAdapter());
        adapter.addSection(new RunAppsAdapter());
        recyclerView.setAdapter(adapter);
    }

    /**
     * Sorts allApps in place. headerApps keeps the order in which rows were added.
     */
    private void sortApps() {
        Comparator<AppItem> comparator = new Comparator<AppItem>() {
            @Override
            public int compare(AppItem app1, AppItem app2) {
                // Settings wins against any other package, so it always sorts first.
                if (app1.packageName.equals("com.android.settings")) {
                    return -1;
                }
                if (app2.packageName.equals("com.android.settings")) {
                    return 1;
                }
                // Checked apps rank above unchecked ones. For example, a checked "Zoo" comes
                // before an unchecked "Alpha".
                if (app1.checked && !app2.checked)
                    return -1;
                if (!app1.checked && app2.checked)
                    return 1;
                // Among rows with the same checked state, packages in protectedPackages come
                // before the rest.
                if ((protectedPackages.contains(app1.packageName))
                        && !protectedPackages.contains(app2.packageName))
                    return -1;
                if (!protectedPackages.contains(app1.packageName)
                        && protectedPackages.contains(app2.packageName))
                    return 1;
                // Last tie-break is a locale-aware label comparison, so accented labels sort next
                // to their base letters instead of by code point.
                return Collator.getInstance().compare(app1.label, app2.label);
            }
        };

        // filteredApps may be a separate filtered copy, so a sort during a search reorders allApps
        // but not the rows on screen.
        Collections.sort(allApps, comparator);
    }

    /**
     * 初始化应用列表
     */
    public void loadApps(boolean showProgress) {
        // The loading flag, set in onPreExecute and cleared in onPostExecute or onCancelled, keeps
        // a second load from starting while one is running.
        if (!loading)
            new LoadAppsTask(showProgress)
                    .executeSerially(new Void[0]);
    }

    /**
     * Applies the lock the user asked for once the accessibility service is enabled.
     */
    public void applyPendingLock() {
        Context hostContext = getContext();
        // Nothing is applied unless the fragment is attached and the accessibility service is
        // already enabled.
        if ((hostContext != null)
                && (MyAccessibilityService
                .isAccessibilityServiceEnabled(hostContext))) {
            // Undoes the settings entry that requestOverlayPermission put into unlockedApps.
            MainService.unlockedApps.remove("com.android.settings");
            // The dialer key stands for the incoming-call row, which is stored as a preference and
            // not in the whitelist. The reload then shows the new checked state.
            if (!TextUtils.isEmpty(pendingPackage)) {
                if (pendingPackage.equals("com.google.android.dialer"))
                    AppPrefs.getInstance(context).setLockIncomingCall(true);
                else
                    MainActivity.whitelist.add(pendingPackage);
                loadApps(false);
            }
        }
        // Cleared even when nothing was applied, so a request made while the service was off is
        // dropped.
        pendingPackage = "";
    }

    /**
     * Returns true only when it opened the overlay-permission screen. Callers then stop and wait
     * for onActivityResult. Before API 23, or when permission is already granted, it returns false
     * and does nothing.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean requestOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !Settings.canDrawOverlays(context)) {
            Intent intent = new Intent(
                    "android.settings.action.MANAGE_OVERLAY_PERMISSION",
                    Uri.parse("package:" + context.getPackageName()));

            startActivityForResult(intent, overlayRequestCode);
            // Records settings in unlockedApps with the current time as the user is sent to a
            // settings screen. applyPendingLock removes the entry.
            MainService.unlockedApps.put("com.android.settings",
                    new NamedTimestamp("com.android.settings", System.currentTimeMillis()));
            return true;
        }
        return false;
    }

    /**
     * Refilters on every keystroke and redraws both sections. Returning false leaves the
     * SearchView's default handling in place.
     */
    @Override
    public boolean onQueryTextChange(String paramString) {
        filterApps(paramString);
        adapter.notifyDataSetChanged();
        return false;
    }

    /**
     * Returns the package icon, scaled down when it is too large. It returns null when the package
     * is gone or the bitmap runs out of memory.
     */
    @Override
    public Drawable loadDrawable(String data) {
        try {
            Drawable localDrawable = packageManager
                    .getApplicationIcon(data);
            // skipIconScaling is never set to true here, so large bitmap icons are scaled. Icons
            // that are not bitmaps are always returned unchanged.
            if ((localDrawable instanceof BitmapDrawable) && (!skipIconScaling)) {
                Bitmap localBitmap = ((BitmapDrawable) localDrawable)
                        .getBitmap();
                // 147456 equals 192 × 192 × 4, the byte count of a 192-pixel square at four bytes
                // per pixel. For example, a 512×512 icon holds 1048576 bytes and is scaled.
                if (localBitmap.getByteCount() > 147456) {
                    // Scales to exactly 192×192, whatever the aspect ratio. With filter set to
                    // false it uses nearest-neighbour sampling.
                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(localBitmap,
                            192, 192, false);
                    AppLog.logError(
                            "loadBitmap",
                            "need scale " + localBitmap.getWidth() + "x"
                                    + localBitmap.getHeight() + " c="
                                    + localBitmap.getByteCount() + " data="
                                    + data);
                    return new BitmapDrawable(getResources(),
                            scaledBitmap);
                }
            }
            return localDrawable;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        }
        // Both failures end here, so callers must handle a null drawable.
        return null;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == overlayRequestCode) {
            // The user can come back without granting the permission. An error toast is then shown
            // and nothing is locked.
            if (!Settings.canDrawOverlays(context)) {
                Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT)
                        .show();
            } else {
                // The lock goes to the row that asked for the permission, as in applyPendingLock.
                if (pendingPackage.equals("com.google.android.dialer"))
                    AppPrefs.getInstance(context).setLockIncomingCall(true);
                else
                    MainActivity.whitelist.add(pendingPackage);
                // The incoming-call and recent-tasks rows are the only ones that ask for overlay
                // permission, and both live in headerApps, so only that list is searched.
                for (AppItem app : this.headerApps) {
                    if (app.packageName.equals(pendingPackage)) {
                        app.checked = true;
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        // The application context outlives the activity, and later calls such as AppPrefs and the
        // receiver callbacks use it.
        context = getActivity().getApplicationContext();
        setHasOptionsMenu(true);
        packageManager = context.getPackageManager();
        Bundle args = getArguments();
        if (args != null)
            addMode = args.getBoolean("add");
        registerPackageReceiver();
        // Incoming-call locking needs the overlay permission, so the stored setting is turned off
        // whenever that permission is missing on API 23 and later.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                && (!Settings.canDrawOverlays(context)))
            AppPrefs.getInstance(context).setLockIncomingCall(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
        // When checkIm() returns true, the remove-ads entry is taken out of the menu.
        if (AppPrefs.getInstance(context).checkIm()) {
            menu.removeItem(R.id.menu_remove_ads);
        }
        searchView = (SearchView) MenuItemCompat
                .getActionView(menu.findItem(R.id.menu_search));
        if (searchView != null) {
            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        }
        MenuItemCompat
                .setOnActionExpandListener(menu.findItem(R.id.menu_search),
                        new MenuItemCompat.OnActionExpandListener() {

                            @Override
                            public boolean onMenuItemActionCollapse(MenuItem item) {
                                // Closing the search view re-sorts and redraws, so rows toggled
                                // during the search move into their checked position.
                                sortApps();
                                adapter.notifyDataSetChanged();
                                return true;
                            }

                            @Override
                            public boolean onMenuItemActionExpand(MenuItem item) {
                                return true;
                            }
                        });
    }

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater,
                             ViewGroup paramViewGroup, Bundle paramBundle) {
        View view = getActivity().getLayoutInflater().inflate(
                R.layout.locked_app_list_fragment, paramViewGroup, false);
        // The inflated root is itself the SwipeRefreshLayout that holds the RecyclerView.
        swipeRefresh = ((SwipeRefreshLayout) view);
        RecyclerView recyclerView = view
                .findViewById(R.id.recyclerview);
        setupRecycler(recyclerView);
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary,
                R.color.colorAccent);
        swipeRefresh
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A pull-to-refresh only re-sorts the current rows and does not rescan
                        // packages. During a load the spinner keeps running until onPostExecute
                        // stops it.
                        if (!loading) {
                            sortApps();
                            adapter.notifyDataSetChanged();
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                });
        return view;
    }

    @Override
    public boolean onQueryTextSubmit(String paramString) {
        return false;
    }

    @Override
    public boolean onClose() {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver was registered in onCreate with the activity, so it is unregistered here
        // with the same activity.
        getActivity().unregisterReceiver(packageReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the shared whitelist each time the fragment leaves the foreground, so toggles made
        // here survive a restart.
        saveWhitelist();
    }

    @Override
    public void onResume() {
        super.onResume();
        skipNextUpdate = false;
        // Shows what was saved meanwhile, for example by the new-app prompt.
        for (AppItem item : allApps) {
            item.checked = MainActivity.whitelist.contains(item.packageName);
        }
        adapter.notifyDataSetChanged();
        ((MainActivity) getActivity()).updateLockedAppsTitle(countChecked());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View paramView, Bundle paramBundle) {
        super.onViewCreated(paramView, paramBundle);
        // The spinner stays on until LoadAppsTask finishes. Passing true makes each loaded row
        // redraw the list as it arrives.
        swipeRefresh.setRefreshing(true);
        loadApps(true);
    }

    private void saveWhitelist() {
        StorageUtils.writeObjectToFile(context, MainActivity.whitelist, "whitelist");
    }

    /**
     * Keeps the list in step with installs and removals while the fragment exists, and reloads or
     * edits allApps on the main thread.
     */
    public class PackageChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context paramContext, Intent intent) {

            // Installs and newly available external apps need a full rescan, since a new package
            // must be labelled and routed to the right section.
            if (("android.intent.action.PACKAGE_ADDED".equals(intent
                    .getAction()))
                    || ("android.intent.action.EXTERNAL_APPLICATIONS_AVAILABLE"
                    .equals(intent.getAction()))) {
                loadApps(false);
                // A newly installed app (not an update) may be offered for locking (command 3).
                if ("android.intent.action.PACKAGE_ADDED".equals(intent.getAction())
                        && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    context.startService(MainService.commandIntent(context, 3)
                            .putExtra("packageName", intent.getData().getSchemeSpecificPart()));
                }
            } else if ("android.intent.action.PACKAGE_REMOVED"
                    .equals(intent.getAction())) {
                // The removed package's name is the scheme-specific part of its package: URI.
                String packageName = intent.getData().getSchemeSpecificPart();
                if (TextUtils.isEmpty(packageName)) {
                    return;
                }
                // Only the first matching row in allApps is removed. Header rows are left alone.
                if (allApps != null) {
                    for (int i = 0; i < allApps.size(); i++) {
                        AppItem app = allApps.get(i);
                        if (packageName.equals(app.packageName)) {
                            allApps.remove(i);
                            break;
                        }
                    }
                }
            }
            // Runs for every received action, including ones that changed nothing.
            adapter.notifyDataSetChanged();
            ((MainActivity)getActivity()).updateLockedAppsTitle(countChecked());
        }
    }

    /**
     * Top section. It shows shownApps, whose rows can carry a description and have special
     * handling for the incoming-call and recent-tasks keys.
     */
    class AdvancedAppsAdapter extends Section {
        /**
         * One listener shared by all rows in this section. It finds its row from the position
         * stored in the switch's tag.
         */
        CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton,
                                         boolean isChecked) {
                int position = (Integer) compoundButton.getTag();
                String packageName = shownApps.get(position).packageName;
                shownApps.get(position).checked = isChecked;
                // The incoming-call row is stored as a preference and never in the whitelist. For
                // other rows, the contains checks keep the whitelist free of duplicates.
                if (packageName.equals("com.google.android.dialer"))
                    AppPrefs.getInstance(context)
                            .setLockIncomingCall(isChecked);
                else if ((isChecked) && (!MainActivity.whitelist.contains(packageName)))
                    MainActivity.whitelist.add(packageName);
                else if ((!isChecked) && (MainActivity.whitelist.contains(packageName)))
                    MainActivity.whitelist.remove(packageName);
                // In add mode the activity title is not updated.
                if (!addMode)
                    ((MainActivity) getActivity())
                            .updateLockedAppsTitle(countChecked());
            }
        };

        public AdvancedAppsAdapter() {
            super(SectionParameters.builder().itemResourceId(R.layout.advanced_list_item)
                    .headerResourceId(R.layout.list_header).build());
            // Aliases the full header list so the section has rows before any filter runs.
            shownApps = headerApps;
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder paramViewHolder) {
            ((HeaderViewHolder) paramViewHolder).titleView
                    .setText(getString(R.string.advance));
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            final AppViewHolder holder = (AppViewHolder) viewHolder;
            final String packageName = shownApps.get(position).packageName;
            // Icon lookup order: the strong cache, then a weak reference that has not been cleared
            // or recycled, then built-in images for the two made-up rows, and only then an
            // asynchronous load.
            if (bitmapCache.get(packageName) != null) {
                holder.appIcon.setImageBitmap(bitmapCache.get(packageName));
            } else if ((bitmapRefs.containsKey(packageName))
                    && (bitmapRefs.get(packageName).get() != null)
                    && (!bitmapRefs.get(packageName).get()
                    .isRecycled())) {
                holder.appIcon.setImageBitmap(bitmapRefs.get(packageName).get());
            } else if (packageName.equals("com.google.android.dialer"))
                holder.appIcon.setImageResource(R.drawable.incoming_call);
            else if (packageName.equals("com.android.systemui"))
                holder.appIcon.setImageResource(R.drawable.recent_task);
            else
                loadImage(packageName, holder.appIcon);
            holder.titleView.setText(shownApps.get(position).label);
            holder.memoryView.setText(shownApps.get(position).description);
            // The tags are set before setChecked below. If the shared listener fires on a reused
            // holder, it then writes to this row's position.
            holder.toggle.setTag(position);
            holder.itemView.setTag(position);
            holder.toggle.setChecked(shownApps.get(position).checked);
            // A tap locks or unlocks the row through the switch, so checkListener does the
            // whitelist update.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = (Integer) view.getTag();
                    // The tag may point past the end of the list if the list shrank after binding,
                    // for example when a search narrowed it.
                    if (pos >= shownApps.size()) {
                        return;
                    }
                    AppItem app = shownApps.get(pos);
                    // Only locking needs permissions. Unlocking always goes straight through.
                    boolean lock = !app.checked;
                    if (lock) {
                        pendingPackage = app.packageName;
                        MainActivity mainActivity = (MainActivity) getActivity();
                        // The incoming-call and recent-tasks rows need overlay permission first
                        // and then accessibility. Other rows need only accessibility. When a
                        // prompt opens, the tap stops here and pendingPackage carries the lock
                        // forward.
                        if ((app.packageName.equals("com.google.android.dialer")) || (app.packageName.equals("com.android.systemui"))) {
                            if (requestOverlayPermission()) {
                                return;
                            }
                            if (mainActivity.promptAccessibilityIfDisabled()) {
                                return;
                            }
                        } else if (mainActivity.promptAccessibilityIfDisabled()) {
                            return;
                        }
                    }
                    // Changing the switch fires checkListener, which updates the whitelist or
                    // preference and the title.
                    holder.toggle.setChecked(lock);
                    app.checked = lock;
                }
            });
            holder.toggle.setOnCheckedChangeListener(checkListener);
        }

        @Override
        public int getContentItemsTotal() {
            return shownApps.size();
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View paramView) {
            return new HeaderViewHolder(paramView);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View paramView) {
            return new AppViewHolder(paramView);
        }
    }

    /**
     * Bottom section showing filteredApps. Every row here goes through the whitelist and none has
     * a permission prompt except accessibility.
     */
    class RunAppsAdapter extends Section {

        CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton,
                                         boolean isChecked) {
                int position = (Integer) compoundButton.getTag();
                // Uses the tag stored at bind time, so the index refers to filteredApps as it was
                // then.
                String packageName = filteredApps.get(position).packageName;
                filteredApps.get(position).checked = isChecked;
                if ((isChecked) && (!MainActivity.whitelist.contains(packageName)))
                    MainActivity.whitelist.add(packageName);
                else if ((!isChecked) && (MainActivity.whitelist.contains(packageName)))
                    MainActivity.whitelist.remove(packageName);
                if (!addMode)
                    ((MainActivity) getActivity())
                            .updateLockedAppsTitle(countChecked());
            }
        };

        public RunAppsAdapter() {
            super(SectionParameters.builder().itemResourceId(R.layout.run_app_list_item)
                    .headerResourceId(R.layout.list_header).build());
            // Aliases allApps so rows published by LoadAppsTask show up before any filter runs.
            filteredApps = allApps;
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder paramViewHolder) {
            ((HeaderViewHolder) paramViewHolder).titleView
                    .setText(getString(R.string.apps));
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            final AppViewHolder holder = (AppViewHolder) viewHolder;
            final String packageName = filteredApps.get(position).packageName;
            // Cached icons are used at once. Otherwise a placeholder is shown while loading, and
            // onPostExecute sets iconsLoaded and redraws so that loadImage runs.
            if (bitmapCache.get(packageName) != null) {
                holder.appIcon.setImageBitmap(bitmapCache.get(packageName));
            } else if ((bitmapRefs.containsKey(packageName))
                    && (bitmapRefs.get(packageName).get() != null)
                    && (!bitmapRefs.get(packageName).get()
                    .isRecycled())) {
                holder.appIcon.setImageBitmap(bitmapRefs.get(packageName).get());
            } else if (iconsLoaded)
                loadImage(packageName, holder.appIcon);
            else
                holder.appIcon.setImageBitmap(defaultBitmap);
            holder.titleView.setText(filteredApps.get(position).label);
            holder.toggle.setTag(position);
            holder.toggle.setChecked(filteredApps.get(position).checked);
            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = (Integer) view.getTag();
                    // Skips taps whose stored position now lies beyond a shorter filtered list.
                    if (pos >= filteredApps.size()) {
                        return;
                    }
                    AppItem app = filteredApps.get(pos);
                    boolean lock = !app.checked;
                    MainActivity mainActivity = (MainActivity) getActivity();
                    // When locking, the package is remembered first. If the accessibility prompt
                    // opens, applyPendingLock finishes the lock later.
                    if (lock) {
                        pendingPackage = app.packageName;
                        if (mainActivity.promptAccessibilityIfDisabled()) {
                            return;
                        }
                    }
                    // Setting the switch triggers checkListener, which adds the package to the
                    // whitelist or removes it.
                    holder.toggle.setChecked(lock);
                    app.checked = lock;
                }
            });
            holder.toggle.setOnCheckedChangeListener(checkListener);
        }

        @Override
        public int getContentItemsTotal() {
            return filteredApps.size();
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View paramView) {
            return new HeaderViewHolder(paramView);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View paramView) {
            return new AppViewHolder(paramView);
        }
    }

    /**
     * Rebuilds both lists: onPreExecute clears them and adds the made-up rows, doInBackground
     * scans packages, onProgressUpdate routes each one, and onPostExecute sorts and redraws.
     */
    private class LoadAppsTask extends
            SerialAsyncTask<Void, AppItem, Void> {
        private ProgressDialog progressDialog;
        private boolean showProgress;

        public LoadAppsTask(boolean showProgress) {
            this.showProgress = showProgress;
        }

        @Override
        protected Void doInBackground(Void[] params) {
            try {
                // Packages from these two helper lists are left out of the list.
                List<String> excludedPackages = ActivityHelper.getExcludedPackages(context);
                List<String> skippedPackages = ActivityHelper.getSkippedPackages(context);
                for (PackageInfo packageInfo : packageManager
                        .getInstalledPackages(0)) {
                    // As in cacheLabels, the installer and settings packages bypass the filter.
                    // Every other package must be an app uid with a launch intent, not excluded or
                    // skipped, and not this app itself.
                    if ((!packageInfo.packageName.equals(MainApplication.packageInstallerPackage))
                            && (!packageInfo.packageName
                            .equals("com.android.settings"))) {
                        if ((packageInfo.applicationInfo.uid < 10000)
                                || ("com.android.systemui"
                                .equals(packageInfo.packageName)) || (packageManager
                                .getLaunchIntentForPackage(packageInfo.packageName) == null)
                                || (excludedPackages.contains(packageInfo.packageName))
                                || (skippedPackages
                                .contains(packageInfo.packageName))
                                || (getActivity().getPackageName()
                                .equals(packageInfo.packageName))) {
                            continue;
                        }
                    } else {
                        AppLog.logError("packageName", packageInfo.packageName);
                    }
                    AppItem app = new AppItem();
                    // Labels cached by cacheLabels save a loadLabel call per package.
                    if (appLabels.containsKey(packageInfo.packageName))
                        app.label = appLabels
                                .get(packageInfo.packageName);
                    else {
                        app.label = packageInfo.applicationInfo
                                .loadLabel(packageManager).toString();
                    }
                    app.packageName = packageInfo.packageName;
                    app.versionName = packageInfo.versionName;
                    app.versionCode = packageInfo.versionCode;
                    AppLog.logError("App", "uid="
                            + packageInfo.applicationInfo.uid + " "
                            + app.label);

                    app.sourceDir = packageInfo.applicationInfo.publicSourceDir;
                    // onProgressUpdate needs FLAG_SYSTEM to tell the system installer apart from
                    // other packages.
                    if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                        app.systemApp = true;
                    // The checked state starts from the shared whitelist.
                    app.checked = MainActivity.whitelist
                            .contains(app.packageName);
                    // Sends the row to onProgressUpdate on the main thread. The lists are only
                    // touched there, not on this background thread.
                    publishProgress(app);
                }
            } catch (Exception e) {
                // Any exception ends the scan. Rows already published stay in the lists.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void none) {
            super.onPostExecute(none);
            // Sorting, redrawing and updating the title happen only while the activity is alive.
            // The flag and spinner below are reset in every case.
            if ((getActivity() != null) && (!getActivity().isFinishing())) {
                try {
                    if ((progressDialog != null)
                            && (progressDialog.isShowing()))
                        progressDialog.dismiss();
                } catch (Exception localException) {
                    localException.printStackTrace();
                }
                sortApps();
                iconsLoaded = true;
                adapter.notifyDataSetChanged();
                ((MainActivity) getActivity())
                        .updateLockedAppsTitle(countChecked());
            }
            // Clearing the flag lets loadApps start a new task.
            loading = false;
            swipeRefresh.setRefreshing(false);
        }

        /**
         * Gets one row per call and puts it in headerApps or allApps by its package name.
         */
        @Override
        protected void onProgressUpdate(AppItem[] apps) {
            if ((getActivity() != null) && (!getActivity().isFinishing())) {
                AppItem app = apps[0];
                // The store, settings and installer packages become header rows with descriptions
                // and a type code: 3, 0 and 2.
                if (app.packageName.equals("com.android.vending")) {
                    app.type = 3;
                    app.description = AppListFragment.this
                            .getString(R.string.google_play_desc);
                    headerApps.add(app);
                } else if (app.packageName
                        .equals("com.android.settings")) {
                    app.type = 0;
                    app.description = AppListFragment.this
                            .getString(R.string.settings_desc);
                    headerApps.add(app);
                } else if ((app.packageName
                        .equals(MainApplication.packageInstallerPackage))
                        && (app.systemApp)) {
                    // The installer counts as a header row only when it has FLAG_SYSTEM. A
                    // non-system package with the same name falls through to allApps.
                    app.type = 2;
                    app.label = AppListFragment.this
                            .getString(R.string.uninstall_name);
                    app.description = AppListFragment.this
                            .getString(R.string.uninstall_desc);
                    headerApps.add(app);
                } else {
                    allApps.add(app);
                }
                // Resets any search so that both sections show the full lists while rows arrive.
                filterApps("");
                // Without a progress display, the screen is only redrawn once, in onPostExecute.
                if (showProgress)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
            loading = false;
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            // Set first, so a loadApps call made from this point on starts no second task.
            loading = true;
            super.onPreExecute();
            iconsLoaded = false;
            // Clearing the lists also empties shownApps and filteredApps whenever they alias these
            // lists.
            allApps.clear();
            headerApps.clear();
            adapter.notifyDataSetChanged();
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(context.getString(R.string.loading));
                progressDialog.setCancelable(false);
            }

            // The made-up rows are added before any scanned package, so they lead headerApps. For
            // example, on API 27 only the recent-tasks row is added, and on API 28 and later
            // neither is.
            int apiLevel = Build.VERSION.SDK_INT;
            if (apiLevel < Build.VERSION_CODES.O) {
                AppItem row = new AppItem();
                row.packageName = "com.google.android.dialer";
                row.label = getString(R.string.incoming_name);
                row.description = getString(R.string.incoming_desc);
                row.type = 1;
                // The incoming-call row takes its state from the preference and not from the
                // whitelist.
                row.checked = AppPrefs.getInstance(context)
                        .isLockIncomingCall();
                headerApps.add(row);
            }
            if (apiLevel < Build.VERSION_CODES.P) {
                AppItem row = new AppItem();
                row.packageName = "com.android.systemui";
                row.label = getString(R.string.recent_task);
                row.description = getString(R.string.recent_task_desc);
                row.type = 4;
                row.checked = MainActivity.whitelist
                        .contains("com.android.systemui");
                headerApps.add(row);
            }
        }
    }

    /**
     * Holder for a section header. Each section sets its own title text when binding.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tvTitle);
        }
    }

    /**
     * Holder for an app row. Both sections use it, with different item layouts.
     */
    class AppViewHolder extends RecyclerView.ViewHolder {
        public final ImageView appIcon;
        public final TextView titleView;
        public final SwitchCompat toggle;
        public final View itemView;
        /**
         * Only the top section writes its description here.
         */
        public final TextView memoryView;

        public AppViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            appIcon = itemView.findViewById(R.id.app_icon);
            titleView = itemView.findViewById(R.id.app_title);
            toggle = itemView.findViewById(R.id.checkBox);
            memoryView = itemView.findViewById(R.id.app_memory);
        }
    }
}
