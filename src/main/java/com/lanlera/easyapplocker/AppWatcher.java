/*
 * Polls UsageStatsManager every 500 ms on the main thread for foreground events since the previous
 * poll. It tells the one listener whenever the latest foreground package differs from the one it
 * last reported. setListener starts polling the first time it is called; clearListener only drops
 * the listener while polling goes on. destroy stops polling and forgets the last package, so the
 * next foreground event is reported again. Usage access must be granted, which
 * hasUsageStatsPermission checks.
 */
package com.lanlera.easyapplocker;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

/**
 * Quick lock: watches the foreground app through usage access (UsageStatsManager) and reports each
 * change to its listener.
 */
public class AppWatcher {
    private static final long POLL_MS = 500;
    private static AppWatcher instance;

    public interface AppWatcherListener {
        void onForegroundChanged(String packageName);
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AppWatcherListener listener;
    private String foregroundPackage;
    private long lastQuery;
    private boolean watching = false;

    /**
     * Runs one check and then reposts itself, so polling continues until destroy removes it from
     * the handler.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            checkForeground();
            handler.postDelayed(this, POLL_MS);
        }
    };

    private AppWatcher(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AppWatcher getInstance(Context context) {
        if (instance == null) {
            instance = new AppWatcher(context);
        }
        return instance;
    }

    /** True when the user has given this app usage access. */
    public static boolean hasUsageStatsPermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    public void setListener(AppWatcherListener listener) {
        this.listener = listener;
        if (!watching) {
            watching = true;
            // The first query looks back 10 seconds, so an app that was already in front when
            // watching starts is still found.
            lastQuery = System.currentTimeMillis() - 10000;
            handler.post(poll);
        }
    }

    public void clearListener() {
        listener = null;
    }

    public void destroy() {
        watching = false;
        handler.removeCallbacks(poll);
        foregroundPackage = null;
    }

    private void checkForeground() {
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        UsageEvents events = usm.queryEvents(lastQuery, now);
        // Each poll queries only the window since the previous one, so no event is read twice. A
        // window with no foreground event leaves the current package unchanged.
        lastQuery = now;
        String latest = null;
        UsageEvents.Event event = new UsageEvents.Event();
        while (events != null && events.hasNextEvent()) {
            events.getNextEvent(event);
            // Only the last MOVE_TO_FOREGROUND in the window counts; for example, A then B within
            // one poll reports just B.
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                latest = event.getPackageName();
            }
        }
        // A repeat of the package already reported is not passed on.
        if (latest != null && !latest.equals(foregroundPackage)) {
            foregroundPackage = latest;
            if (listener != null) {
                listener.onForegroundChanged(latest);
            }
        }
    }
}
