/*
 * Runs as a long-lived service that decides, each time the foreground app changes, whether to
 * cover a protected app with a lock screen, and it also emails recorded break-in entries. Commands
 * arrive as an integer "command" extra in onStartCommand. commandIntent builds them and
 * sendCommand delivers them; on the newest platforms sendCommand skips the service and applies a
 * few commands directly. initialize fills shared static state (unlockedApps,
 * lastForegroundPackage, relockDelayMs, packageList), which handleForegroundApp, relockForeground
 * and showLockFor then read and update, so initialize must run first. Foreground events come from
 * AppWatcher while this service is its listener, or through command 2.
 */
package com.lanlera.easyapplocker;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.lanlera.easyapplocker.db.BreakInItem;
import com.lanlera.easyapplocker.db.DBAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.api.AppListFragment;
import app.api.AnalyticsTracker;
import app.api.AppPrefs;
import app.api.NamedTimestamp;

import app.breakin.MailSender;

import app.util.ActivityHelper;
import app.util.AppLog;
import app.util.PatternPrefs;
import app.util.StorageUtils;
import app.util.TimeFormat;

public class MainService extends Service implements AppWatcher.AppWatcherListener {
    /**
     * Filled by initialize and checkNewApp, and read with no null check. With zero relock delay,
     * switching into a package in this list wipes every unlock. checkNewApp uses it to skip the
     * new-app prompt for packages already listed.
     */
    public static List<String> packageList;

    /**
     * Package of the activity that resolves ACTION_DIAL. It stays null when nothing resolves, and
     * then the dialer exemption in handleForegroundApp never applies.
     */
    private static String dialerPackage;
    private PhoneStateListener phoneStateListener;

    /**
     * Last package handled. It tells navigation inside one app apart from a switch, marks which
     * app's unlock to refresh when the user leaves it, and is the target of relockForeground.
     */
    private static String lastForegroundPackage;
    /**
     * Overlay used to lock system UI and, below O, to cover the dialer during an incoming call.
     */
    private LockWindow lockController;
    /**
     * Created when the service is constructed; it posts overlay shows and the delayed email
     * follow-ups.
     */
    private Handler handler = new Handler();

    //package name -> timestamp;
    public static HashMap<String, NamedTimestamp> unlockedApps = new HashMap<>();


    /**
     * Stops two email uploads from overlapping; sendLogEmail sets it inside a synchronized block
     * and clears it after sending.
     */
    private volatile boolean isUploading;

    private AppPrefs appPrefs;
    private KeyguardManager keyguardManager;
    private Context appContext;
    /**
     * Short-exit seconds from prefs times 1000, so "30" gives 30000. Zero clears unlocks on entry
     * to a packageList app, a positive value lets unlocks expire, and a negative value makes
     * relockForeground clear them.
     */
    public static long relockDelayMs;
    /**
     * Home activity found by resolveLaunchComponent; it stays null until one resolves.
     */
    public static ComponentName launchComponent = null;

    /**
     * Ignores events while the screen is off, empty or "android" names, and this app's own
     * package. Otherwise it refreshes the unlock of the app being left, ages the unlocks, and
     * starts LockActivity (or the overlay for system UI) for a protected app with no unlock entry.
     * handler and lockController may be null; only the system UI and dialer checks use them.
     */
    public static void handleForegroundApp(Context context, String packageName, Handler handler, LockWindow lockController) {
        boolean isScreenOn = ((PowerManager) context.getSystemService(POWER_SERVICE)).isScreenOn();
        if (!isScreenOn) {
            AppLog.logError("MainService", "isScreenOn = false ");
            return;
        }
        if (TextUtils.isEmpty(packageName) || packageName.equals("android")) {
            return;
        }
        // This app is recorded as last foreground but never locked here; relockForeground covers
        // it.
        if (packageName.equals(context.getPackageName())) {
            lastForegroundPackage = packageName;
            return;
        }
        // While the overlay is showing, switching to the dialer only records it and returns,
        // leaving that overlay in place.
        if (dialerPackage != null && packageName.equals(dialerPackage) && lockController != null && lockController.isShowing()) {
            lastForegroundPackage = packageName;
            return;
        }

        // Stamping the app being left makes expiry count from the moment the user exits it, not
        // from when it was unlocked.
        if (lastForegroundPackage != null && unlockedApps.containsKey(lastForegroundPackage)) {
            NamedTimestamp timestamp = unlockedApps.get(lastForegroundPackage);
            if (timestamp != null) {
                timestamp.updatedAt = System.currentTimeMillis();
            }
        }

        // Example with zero delay: unlock protected app A, open B from packageList, and every
        // unlock clears, so returning to A locks it again.
        if (relockDelayMs == 0) {
            if (isInPackageList(packageName)) {
                AppLog.logError("MainService", "unlockedApps.clear " + packageName);
                unlockedApps.clear();
            }
        } else if (relockDelayMs > 0) {
            //retain the previous one if we are navigating inside one application
            if (lastForegroundPackage == null || !packageName.equals(lastForegroundPackage))
                removeExpiredUnlocks(context, packageName);
        }

        AppLog.logError("MainService", "unlockedApps =  " + unlockedApps);
        // A lock needs all four: the package is in MainActivity.whitelist, it has no unlock entry,
        // a pattern is saved, and locking is enabled.
        if (isProtectedApp(packageName) && !unlockedApps.containsKey(packageName)) {
            if (PatternPrefs.hasPattern(context) && AppPrefs.getInstance(context).isLockEnabled()) {
                // System UI goes to lockSystemUi rather than straight to LockActivity.
                if (packageName.equals("com.android.systemui")) {
                    lockSystemUi(context, handler, lockController);
                } else {
                    KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                    // Whether the keyguard currently restricts input is passed to LockActivity as
                    // needShowWhenLock.
                    boolean keyguardRestrictedInputMode = keyguardManager.inKeyguardRestrictedInputMode();
                    context.startActivity(new Intent(context, LockActivity.class).putExtra
                            ("needShowWhenLock",
                                    keyguardRestrictedInputMode).
                            putExtra("packageName", packageName)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
                }
            }
        }
        // Set last, so the next event compares against this package.
        lastForegroundPackage = packageName;
    }

    @Override
    public void onForegroundChanged(String packageName) {
        // AppWatcher callback; it hands the service's own handler and overlay to the static
        // handler.
        handleForegroundApp(appContext, packageName, handler, lockController);
    }

    @Override
    public void onCreate() {
        // Enters the foreground early when the notification is enabled and a pattern exists.
        // initialize then fills shared state before the overlay exists, and the watcher listener
        // is attached only when quick lock is on.
        super.onCreate();
        appContext = getApplicationContext();
        keyguardManager = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);
        appPrefs = AppPrefs.getInstance(appContext);
        if (appPrefs.isShowNotification() && PatternPrefs.hasPattern(appContext)) {
            startForegroundSafely();
        }
        initialize(appContext);
        lockController = new LockWindow(appContext);
        if (appPrefs.isQuickLock()) {
            AppWatcher.getInstance(appContext).setListener(this);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // From O to 33 sendCommand starts the service as a foreground service, which must enter
        // the foreground; without the status notification it leaves the foreground at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && !(appPrefs.isShowNotification() && PatternPrefs.hasPattern(appContext))) {
            startForegroundSafely();
            stopForeground(true);
        }
        // Below O the service watches call state itself, registering once per instance: ringing
        // rebuilds the overlay for the dialer, and any other state removes it.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            if (phoneStateListener == null) {
                phoneStateListener = new PhoneStateListener() {
                    @Override
                    public void onCallStateChanged(int state, String incomingNumber) {
                        // Without overlay permission on M and later, call events do nothing.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M &&
                                !Settings.canDrawOverlays(appContext)) {
                            return;
                        }
                        boolean lockIncomingCall = AppPrefs.getInstance(appContext).isLockIncomingCall();
                        if (lockIncomingCall) {
                            if (state == TelephonyManager.CALL_STATE_RINGING) {
                                lockController.removeWindow();
                                lockController.show(dialerPackage);
                            } else {
                                lockController.removeWindow();
                            }
                        }
                    }
                };
                TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        }

        // The system restarts a sticky service with a null intent, so in that case only the steps
        // above run.
        if (intent != null) {
            // A missing extra defaults to 0, the plain start command.
            int command = intent.getIntExtra("command", 0);
            switch (command) {
                case 0:
                    //start foreground service
                    if (appPrefs.isShowNotification() && PatternPrefs.hasPattern(appContext)) {
                        startForegroundNotification();
                    }
                    break;
                case 1:
                    String packageName = intent.getStringExtra("packageName");
                    showLockFor(appContext, packageName);
                    break;
                case 2:
                    String fgPackageName = intent.getStringExtra("packageName");
                    onForegroundChanged(fgPackageName);
                    break;
                case 3:
                    String newPackageName = intent.getStringExtra("packageName");
                    checkNewApp(newPackageName, appContext);
                    break;
                case 4:
                    startForegroundNotification();
                    break;
                case 5:
                    // Passing true removes the status notification as well as leaving the
                    // foreground.
                    stopForeground(true);
                    break;
                case 6:
                    appPrefs.setLockEnabled(true);
                    startForegroundNotification();
                    QuickSwitchWidget.update(appContext);
                    Toast.makeText(appContext, R.string.lock_on, Toast.LENGTH_SHORT).show();
                    break;
                case 7:
                case 8:
                    if (appPrefs.isShowNotification()) {
                        startForegroundNotification();
                    }
                    QuickSwitchWidget.update(appContext);
                    break;
                case 9:
                    // Only sends when auto-send is on and a network is up; the send runs on a
                    // worker thread.
                    if (appPrefs.isAutoSendToMail() && StorageUtils.isNetworkConnected(appContext)) {
                        sendLogEmailAsync(0);
                    }
                    break;
                case 10:
                    AppWatcher.getInstance(appContext).setListener(this);
                    if (appPrefs.isShowNotification()) {
                        // After the watcher listener changes, command 4 is sent through
                        // startService so the notification is rebuilt.
                        startService(commandIntent(appContext, 4));
                    }
                    break;
                case 11:
                    AppWatcher.getInstance(appContext).destroy();
                    AppWatcher.getInstance(appContext).clearListener();
                    if (appPrefs.isShowNotification()) {
                        startService(commandIntent(appContext, 4));
                    }
                    break;
                case 12:
                    relockForeground(appContext);
                    break;
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onDestroy() {
        // The call-state listener, the watcher's listener and the overlay go with the service.
        if (phoneStateListener != null) {
            ((TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        AppWatcher.getInstance(appContext).clearListener();
        lockController.removeWindow();
        super.onDestroy();
    }

    private static boolean isInPackageList(String packageName) {
        return packageList.contains(packageName);
    }

    /**
     * A package is locked only when MainActivity.whitelist contains it.
     */
    private static boolean isProtectedApp(String packageName) {
        return MainActivity.whitelist.contains(packageName);
    }

    /**
     * Runs on a worker thread from sendLogEmailAsync. It returns early when the sender or
     * recipient is empty or no item needs upload. Otherwise it builds one HTML body from every
     * pending break-in item, attaches their picture files, sends only if the connection test
     * passes, and on success marks the items uploaded.
     */
    private void sendLogEmail(int retry) {
        AppLog.logError("MainService", "doSendLogEmail retry=" + retry);
        if (TextUtils.isEmpty(appPrefs.getSenderEmail()) ||
                TextUtils.isEmpty(appPrefs.getRecipientEmail())) {
            return;
        }
        List<BreakInItem> breakInItems = DBAdapter.instance(appContext).getAllNeedUploadBreakInItems();
        if (breakInItems == null || breakInItems.size() == 0) {
            return;
        }
        // Checked and set at once, so two worker threads do not both send.
        synchronized (this) {
            if (isUploading) {
                AppLog.logError("MainService", "doSendLogEmail retry=" + retry + " mIsUploading" + isUploading + " return");
                return;
            }
            isUploading = true;
        }
        PowerManager pm = (PowerManager) appContext.getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running through the upload and is released after the
        // send.
        PowerManager.WakeLock mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.lanlera.easyapplock:upload");
        mWakeLock.acquire();
        List<String> attachments = new ArrayList<>();
        StringBuffer sb = new StringBuffer();
        for (BreakInItem item : breakInItems) {
            sb.append(getString(R.string.start_time) + " : " + TimeFormat.formatTime(item.startTime) + "<br/>");
            sb.append(getString(R.string.end_time) + " : " + TimeFormat.formatTime(item.endTime) + "<br/>");
            sb.append(getString(R.string.app) + ":" + item.appName + "<br/>");
            if (item.unlock == 1) {
                sb.append(getString(R.string.unlock) + ":" + getString(R.string.success) + "<br/>");
            } else {
                sb.append(getString(R.string.unlock) + ":" + getString(R.string.failure) + "<br/>");
            }
            sb.append(getString(R.string.failure_count) + ":" + item.failedCount + "<br/>");
            sb.append(item.picFile + "<br/>");
            sb.append("<br/>");
            // picFile may hold several paths joined by ';'; each becomes an attachment, and the
            // raw string also appears in the body.
            Collections.addAll(attachments, item.picFile.split(";"));
        }
        String content = sb.toString();
        String subject = getString(R.string.app_name) + " " + getString(R.string.break_in);
        String[] attachFiles = attachments.toArray(new String[]{});
        boolean sendResult = false;
        AnalyticsTracker.getInstance(appContext).logEvent(AnalyticsTracker.EVENT_SEND_BREAKIN_EMAIL);
        MailSender sender = new MailSender(appContext, appPrefs.getSenderEmail(), appPrefs.getRecipientEmail());
        // If the connection test fails, sendResult stays false and the retry path below applies.
        if (sender.testConnection()) {
            sendResult = sender.sendMail(subject, content, attachFiles);
            if (sendResult) {
                AnalyticsTracker.getInstance(appContext).logEvent(AnalyticsTracker.EVENT_SEND_BREAKIN_EMAIL_SUCCESS);
                DBAdapter.instance(appContext).setBreakInItemsUpload(breakInItems.get(0).id);
            }
            sender.disconnect();
        }
        mWakeLock.release();
        // Cleared outside the lock; volatile makes the write visible to the next sending thread.
        isUploading = false;
        AppLog.logError("MainService", "send email " + sendResult);

        // Follow-ups happen only with a network. After a success, pending items trigger a new send
        // after 1 s with retry reset to 0. After a failure, retries run after 10 s while retry <
        // 2, so attempts 0, 1 and 2 make at most three.
        if (StorageUtils.isNetworkConnected(appContext)) {
            if (sendResult) {
                if (DBAdapter.instance(appContext).getAllNeedUploadBreakInItemsCount() > 0) {
                    AppLog.logError("MainService", "send email " + sendResult + " has new");
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendLogEmailAsync(0);
                        }
                    }, 1000);
                }
            } else if (retry < 2) {
                AppLog.logError("MainService", "send email " + sendResult + " post retry");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendLogEmailAsync(retry + 1);
                    }
                }, 10000);
            }
        }
    }

    /**
     * Each call starts a new thread; the isUploading check in sendLogEmail keeps them from sending
     * twice at once.
     */
    private void sendLogEmailAsync(int retry) {
        new Thread() {
            @Override
            public void run() {
                sendLogEmail(retry);
            }
        }.start();
    }

    /**
     * Reloads packageList first. When the prompt pref is on, it offers to lock a package that is
     * neither protected nor listed and that has a launch intent; other packages are skipped
     * silently.
     */
    public static void checkNewApp(String packageName, Context context) {
        packageList = ActivityHelper.loadPackageList(context);
        if (AppPrefs.getInstance(context).isShowLockNewAppDialog()) {
            if (!isProtectedApp(packageName) && !packageList.contains(packageName)) {
                if (context.getPackageManager().getLaunchIntentForPackage(packageName) != null) {
                    showNewAppLock(context, packageName);
                }
            }
        }
    }

    /**
     * For this app itself, it opens MyLockActivity unless currentActivityName is null or already
     * names LockActivity. For another package, LockActivity starts only when relock applies, the
     * package is protected, no unlock remains, a pattern exists and locking is on. System UI is
     * never relocked here.
     */
    public static void relockForeground(Context context) {
        // A negative delay or the relock setting clears every unlock, so the protected
        // foreground app locks again.
        if (relockDelayMs < 0 || AppPrefs.getInstance(context).isRelockScreenOn()) {
            unlockedApps.clear();
        }
        // Nothing to relock before the first foreground event.
        if (TextUtils.isEmpty(lastForegroundPackage)) {
            return;
        }
        if (lastForegroundPackage.equals(context.getPackageName())) {
            //lock the application itself with a full screen lock
            if (BaseActivity.currentActivityName != null &&
                    !BaseActivity.currentActivityName.equals(context.getPackageName() + ".LockActivity")) {
                Intent intent = new Intent(context, MyLockActivity.class);
                intent.putExtra("packageName", context.getPackageName());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } else {
            if ((AppPrefs.getInstance(context).isRelockScreenOn() || relockDelayMs < 0) &&
                    isProtectedApp(lastForegroundPackage)) {
                if (!unlockedApps.containsKey(lastForegroundPackage)) {
                    if (PatternPrefs.hasPattern(context) && AppPrefs.getInstance(context).isLockEnabled()) {
                        //The application is locked---show lock screen
                        if (!lastForegroundPackage.equals("com.android.systemui")) {
                            context.startActivity(new Intent(context, LockActivity.class).putExtra
                                    ("packageName", lastForegroundPackage)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
                        }
                    }
                }
            }
        }
    }

    /**
     * Records the package as last foreground before the unlock check, so later relock and
     * navigation checks treat it as current. No protection check is made here.
     */
    public static void showLockFor(Context context, String packageName) {
        if (PatternPrefs.hasPattern(context) && AppPrefs.getInstance(context).isLockEnabled()) {
            lastForegroundPackage = packageName;
            if (!unlockedApps.containsKey(packageName)) {
                context.startActivity(new Intent(context, LockActivity.class).putExtra("packageName", packageName)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }

    /**
     * Keeps the previous value when nothing resolves.
     */
    private static void resolveDialerPackage(Context context) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
        if (resolveInfo != null) {
            dialerPackage = resolveInfo.activityInfo.packageName;
        }
    }

    /**
     * The phone's home activity, whose uninstall dialogs MyAccessibilityService checks; unchanged
     * when none resolves.
     */
    private static void resolveLaunchComponent(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
        if (resolveInfo != null) {
            launchComponent = new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
        }
    }

    /**
     * Converts short-exit seconds to ms ("5" becomes 5000); parseLong throws on a non-numeric
     * pref. It also refreshes the widget, initializes MainActivity, clears every unlock so
     * protected apps lock again, reloads packageList, resolves the dialer and home activity, and
     * caches app labels on a background thread.
     */
    public static void initialize(final Context context) {
        long delay = Long.parseLong(AppPrefs.getInstance(context).getShortExitTime());
        relockDelayMs = delay * 1000;
        QuickSwitchWidget.update(context);
        MainActivity.initialize(context);
        unlockedApps.clear();
        packageList = ActivityHelper.loadPackageList(context);
        resolveDialerPackage(context);
        resolveLaunchComponent(context);
        new Thread() {
            @Override
            public void run() {
                try {
                    // Label caching failures are only printed.
                    AppListFragment.cacheLabels(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Explicit intent to this service carrying the number that onStartCommand switches on.
     */
    public static Intent commandIntent(Context context, int command) {
        Intent intent = new Intent(context, MainService.class);
        intent.putExtra("command", command);
        return intent;
    }

    /**
     * Below O it calls plain startService; from O up to before UPSIDE_DOWN_CAKE it calls
     * startForegroundService, printing any exception. From UPSIDE_DOWN_CAKE the service is not
     * started at all: 0 runs initialize, 6 enables locking with widget and toast, 7 and 8 refresh
     * the widget, and every other command is dropped.
     */
    public static void sendCommand(Context context, int command) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(commandIntent(context, command));
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                ContextCompat.startForegroundService(context, commandIntent(context, command));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (command == 0) {
                initialize(context);
            } else if (command == 6) {
                AppPrefs.getInstance(context).setLockEnabled(true);
                QuickSwitchWidget.update(context);
                Toast.makeText(context, R.string.lock_on, Toast.LENGTH_SHORT).show();
            } else if (command == 7 || command == 8) {
                QuickSwitchWidget.update(context);
            }
        }
    }

    /**
     * A failure to start the prompt activity is caught and printed.
     */
    private static void showNewAppLock(Context context, String packageName) {
        try {
            Intent intent = new Intent(context, LockNewAppActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("packageName", packageName);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Rereads the delay from prefs instead of relockDelayMs. Expired keys are collected first and
     * removed afterwards, because removing during keySet iteration throws
     * ConcurrentModificationException. Example: with a 30 s delay and an app left at t=100000 ms,
     * its unlock goes on the first switch after t=130000.
     */
    private static void removeExpiredUnlocks(Context context, String packageName) {
        List<String> keys = new ArrayList<>();
        long delay = Long.parseLong(AppPrefs.getInstance(context).getShortExitTime());
        long delayMs = delay * 1000;
        for (String key : unlockedApps.keySet()) {
            NamedTimestamp unlock = unlockedApps.get(key);
            if (System.currentTimeMillis() > unlock.updatedAt + delayMs) {
                keys.add(key);
                AppLog.logError("MainService", "unlockedApps remove " + key);
            }
        }
        for (String key : keys) {
            unlockedApps.remove(key);
        }
    }

    /**
     * Without overlay permission on M and later, it falls back to LockActivity. Otherwise the
     * overlay show is posted on the handler unless it is already showing; a null controller or
     * handler means nothing happens.
     */
    private static void lockSystemUi(Context context, Handler handler, LockWindow lockController) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
            Intent intent = new Intent(context, LockActivity.class);
            intent.putExtra("packageName", "com.android.systemui");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(intent);
        } else {
            if (lockController != null && !lockController.isShowing() && handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        lockController.show("com.android.systemui");
                    }
                });
            }
        }
    }

    /**
     * Does nothing on UPSIDE_DOWN_CAKE and later; elsewhere it shows the notification as id 1
     * unless buildStatusNotification returns null.
     */
    private void startForegroundNotification() {
        Notification notification = StorageUtils.buildStatusNotification(appContext);
        if (notification != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1, notification);
        }
    }

    /**
     * Uses id 1 on every version; any exception from building or starting is caught and printed.
     */
    private void startForegroundSafely() {
        try {
            Notification notification = StorageUtils.buildStatusNotification(appContext);
            if (notification != null) {
                startForeground(1, notification);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
