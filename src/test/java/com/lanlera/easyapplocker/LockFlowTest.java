/*
 * Exercises the locking flow under Robolectric across MainActivity, MyAccessibilityService,
 * LockActivity, MainService, the widget and the notification, using three fake apps: two
 * launchable ones and a home app. setUp resets the static state the app keeps between tests (the
 * AppPrefs and AppWatcher singletons, MainActivity.whitelist, MainService.unlockedApps and the
 * relock delay). It also saves the pattern the guide would leave. Most tests lock an app through
 * lockInList, create the accessibility service and feed it window events with bringToFront. They
 * then open the lock intent the service starts and unlock it with drawPattern, typePin or
 * drawGesture. The application's queues of started activities and services carry each step to the
 * next, so the tests read them in the order the app fills them.
 */
package com.lanlera.easyapplocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;

import app.api.AppPrefs;
import app.lock.fragment.GestureLockFragment;
import app.lock.fragment.PatternLockFragment;
import app.lock.fragment.PinLockFragment;
import app.util.PatternPrefs;
import app.util.PrefsUtils;
import app.util.StorageUtils;
import me.zhanghai.android.patternlock.PatternView;

/** Choosing apps to lock, locking them when they come to the front, unlocking, relocking. */
@RunWith(RobolectricTestRunner.class)
public class LockFlowTest {
    private static final String NOTES = "com.example.notes";
    private static final String MAPS = "com.example.maps";
    /**
     * HOME is installed with a CATEGORY_HOME filter, so it is the home screen's package; bringing
     * it to the front is how the tests go home.
     */
    private static final String HOME = "com.example.home";
    /**
     * Cell digits numbered row by row. cells converts them for PatternPrefs, and drawPattern
     * converts them for FirstRunTest.draw; they are the same cells as FirstRunTest.PATTERN.
     */
    private static final String PATTERN = "0125";
    private Application app;
    /**
     * Set by startAccessibility, which must run before any bringToFront call because bringToFront
     * sends its events to this service.
     */
    private MyAccessibilityService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Nulls the static instance field of both singletons, so an instance built on an earlier
        // test's application is not reused in this one.
        for (Class<?> c : new Class<?>[]{AppPrefs.class, AppWatcher.class}) {
            org.robolectric.util.ReflectionHelpers.setStaticField(c, "instance", null);
        }
        MainActivity.whitelist = new HashSet<>();
        MainService.unlockedApps.clear();
        // Starts each test at 0; unlockLastsTheExitTimeAndEndsWithTheScreen checks that the
        // service sets it to 1000 from a saved exit time of "1".
        MainService.relockDelayMs = 0;
        install(NOTES, "Notes", Intent.CATEGORY_LAUNCHER);
        install(MAPS, "Maps", Intent.CATEGORY_LAUNCHER);
        install(HOME, "Home", Intent.CATEGORY_HOME);
        // Set up as GuideActivity leaves it; a device always has a keyboard.
        PatternPrefs.savePattern(cells(PATTERN), app);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, "com.example.keyboard/.Ime");
    }

    private static ArrayList<PatternView.Cell> cells(String digits) {
        ArrayList<PatternView.Cell> cells = new ArrayList<>();
        for (char c : digits.toCharArray()) {
            // Digit d becomes row d / 3 and column d % 3, matching draw's numbering; for example,
            // '5' gives Cell.of(1, 2).
            cells.add(PatternView.Cell.of((c - '0') / 3, (c - '0') % 3));
        }
        return cells;
    }

    /**
     * Each app gets a MAIN activity with the given category plus CATEGORY_DEFAULT, which
     * implicit-intent resolution (such as looking up the home activity) requires.
     */
    private void install(String pkg, String label, String category) {
        ShadowPackageManager spm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // uid is 10100 plus the label's length, so Notes gets 10105 while Maps and Home both get
        // 10104.
        info.applicationInfo.uid = 10100 + label.length();
        info.applicationInfo.nonLocalizedLabel = label;
        spm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        spm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        spm.addIntentFilterForActivity(main, filter);
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs whatever falls due, so delayed posts
        // fire without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void enableAccessibility() {
        // Writes the secure settings that hold once this app's accessibility service is turned on,
        // with the service named in package/.class form.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.lanlera.easyapplocker/.MyAccessibilityService");
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
    }

    /** The row of an app in the list, once the list has loaded it. */
    private static View row(MainActivity main, String label, Boolean checked) throws InterruptedException {
        // Up to 300 rounds. Each round idles 20 ms of looper time, scans the bound rows for the
        // label (and, when checked is not null, for that checkbox state), then sleeps 10 ms of
        // real time so background loading can progress. A null checked matches either state. If no
        // match is found the method throws.
        for (int i = 0; i < 300; i++) {
            idle(20);
            RecyclerView list = main.findViewById(R.id.recyclerview);
            for (int c = 0; list != null && c < list.getChildCount(); c++) {
                TextView title = list.getChildAt(c).findViewById(R.id.app_title);
                android.widget.Checkable toggle = list.getChildAt(c).findViewById(R.id.checkBox);
                if (title != null && label.contentEquals(title.getText()) && (checked == null || checked == toggle.isChecked())) {
                    return list.getChildAt(c);
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no row " + label);
    }

    /** Taps an app's row in the main screen; the first lock asks for the accessibility service. */
    private ActivityController<MainActivity> lockInList(String label) throws InterruptedException {
        // The controller is returned rather than the activity, so tests can pause and resume the
        // list around the service's checks.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Only an unchecked row is tapped, which makes the tap a request to lock.
        row(main.get(), label, false).performClick();
        // While the service is off, the tap shows a dialog. Its positive button opens
        // accessibility settings and locks nothing yet, as the empty whitelist shows.
        if (!MyAccessibilityService.isAccessibilityServiceEnabled(app)) {
            AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
            prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(10);
            assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(main.get()).getNextStartedActivity().getAction());
            assertTrue(MainActivity.whitelist.isEmpty());
            // These settings are what the system holds after the user turns the service on in the
            // settings just opened.
            enableAccessibility();
            // Back from the settings the list reloads while it shows; a scroll meanwhile binds only rows that are there.
            RecyclerView list = main.get().findViewById(R.id.recyclerview);
            // A 60px high layout leaves most rows unbound. applyPendingLock and the 400px scroll
            // therefore run while the locked row may not be bound, and the pause and resume then
            // go through the screen's return from settings.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 60);
            ((app.api.AppListFragment) org.robolectric.util.ReflectionHelpers.getField(main.get(), "appListFragment")).applyPendingLock();
            list.scrollBy(0, 400);
            main.pause().resume();
        }
        // Whichever path was taken, the row must end up checked.
        row(main.get(), label, true);
        return main;
    }

    private MyAccessibilityService startAccessibility() {
        service = Robolectric.buildService(MyAccessibilityService.class).create().get();
        return service;
    }

    /** A window of the package comes to the front, as the system reports it; returns the lock screen started, if any. */
    private Intent bringToFront(String pkg, String cls, CharSequence... texts) {
        // A window-state-changed event as the system sends it, stamped now. Its source is a root
        // node with one child per given text, which lets the service tell what the window shows.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(cls);
        event.setEventTime(SystemClock.uptimeMillis());
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        for (CharSequence text : texts) {
            AccessibilityNodeInfo child = AccessibilityNodeInfo.obtain();
            child.setText(text);
            shadowOf(root).addChild(child);
        }
        ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(root);
        service.onAccessibilityEvent(event);
        // Returns and removes the application's next started activity, or null if the event
        // started none. A start left over from an earlier step would be returned here, so tests
        // keep the queue drained.
        return shadowOf(app).getNextStartedActivity();
    }

    private Intent bringToFront(String pkg) {
        // The default class is the .Main activity that install registers for each package.
        return bringToFront(pkg, pkg + ".Main");
    }

    private static <T extends android.app.Activity> T open(Class<T> cls, Intent intent) {
        // Fails unless an intent was started and it targets cls. The activity is then built with
        // that intent, and 50 ms of looper time lets posted setup run.
        assertNotNull(intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle(50);
        return activity;
    }

    private static void drawPattern(android.app.Activity activity, String cells) {
        // Converts each digit character to its cell number and draws through FirstRunTest's touch
        // helper.
        FirstRunTest.draw(FirstRunTest.patternView(activity), cells.chars().map(c -> c - '0').toArray());
    }

    private static void typePin(android.app.Activity activity, String pin) {
        ViewGroup pad = activity.findViewById(R.id.pin_lock_view);
        // For each digit, every Button under the PIN view is collected afresh and each one whose
        // text is that digit is clicked. Afterwards, 10 ms of looper time lets the result settle.
        for (char digit : pin.toCharArray()) {
            for (Button key : buttons(pad, new ArrayList<Button>())) {
                if (key.getText().toString().equals(String.valueOf(digit))) {
                    key.performClick();
                }
            }
        }
        idle(10);
    }

    private static ArrayList<Button> buttons(ViewGroup group, ArrayList<Button> out) {
        // Depth-first walk that adds every Button in the group and its nested groups to out, in
        // child order.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button) {
                out.add((Button) child);
            } else if (child instanceof ViewGroup) {
                buttons((ViewGroup) child, out);
            }
        }
        return out;
    }

    private static ArrayList<GesturePoint> stroke(int... xy) {
        ArrayList<GesturePoint> points = new ArrayList<>();
        // Reads x, y pairs. The timestamp is i * 10 with i stepping by 2, so points fall at 0, 20,
        // 40 ms and so on.
        for (int i = 0; i < xy.length; i += 2) {
            points.add(new GesturePoint(xy[i], xy[i + 1], i * 10L));
        }
        return points;
    }

    private static void drawGesture(android.app.Activity activity, ArrayList<GesturePoint> points) {
        View overlay = activity.findViewById(R.id.gesture);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < points.size(); i++) {
            GesturePoint p = points.get(i);
            // The first point is DOWN, the last is UP and the rest are MOVE, each at its own time
            // offset. A one-point list gets only DOWN.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.size() - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + p.timestamp, action, p.x, p.y, 0));
        }
        // Half a second of looper time lets delayed recognition run before the caller checks the
        // result.
        idle(500);
    }

    @Test
    public void lockedFromTheListThenLockedWhenOpenedUnlockedByPattern() throws Exception {
        // setUp leaves the service disabled, so this call goes through the accessibility prompt.
        ActivityController<MainActivity> main = lockInList("Notes");
        // The title counts the locked apps: 1 here.
        assertEquals(app.getString(R.string.locked_apps_title, 1), main.get().getTitle().toString());
        main.pause();
        // The service reads the set the list saved, as after a restart of the process.
        MainActivity.whitelist = new HashSet<>();
        // Creating the service loads whitelist back from storage, holding only Notes.
        startAccessibility();
        assertEquals(new HashSet<>(java.util.Collections.singleton(NOTES)), MainActivity.whitelist);

        // Maps is not locked, so no lock screen starts.
        assertNull(bringToFront(MAPS));
        Intent lock = bringToFront(NOTES);
        // The default of true makes this assertion fail if the extra is missing, so the lock
        // intent must carry needShowWhenLock as false.
        assertFalse(lock.getBooleanExtra("needShowWhenLock", true));
        LockActivity screen = open(LockActivity.class, lock);
        assertTrue(screen.contentFragment instanceof PatternLockFragment);
        // 0124 differs from the saved 0125 only in its last cell; the screen stays open and Notes
        // stays locked.
        drawPattern(screen, "0124");
        assertFalse(screen.isFinishing());
        assertFalse(MainService.unlockedApps.containsKey(NOTES));
        // The right pattern finishes the lock screen and records Notes in unlockedApps.
        drawPattern(screen, PATTERN);
        assertTrue(screen.isFinishing());
        assertTrue(MainService.unlockedApps.containsKey(NOTES));

        // Unlocked it stays so while used and across other apps; going home locks it again.
        assertNull(bringToFront(NOTES));
        assertNull(bringToFront(MAPS));
        assertNull(bringToFront(NOTES));
        // A phone with no default keyboard set locks the same.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, null);
        // Home coming to the front ends the unlock, so the next Notes window starts the lock
        // again.
        assertNull(bringToFront(HOME));
        assertNotNull(bringToFront(NOTES));

        // Unlocking in the list takes it out of the locked set.
        main.resume();
        // Tapping the checked row unlocks Notes.
        row(main.get(), "Notes", true).performClick();
        assertTrue(MainActivity.whitelist.isEmpty());
        main.pause();
        // initialize reloads the saved set, which must also be empty, so the unlock was written to
        // storage.
        MainActivity.initialize(app);
        assertTrue(MainActivity.whitelist.isEmpty());
    }

    @Test
    public void recentTasksRowLocksRecentTasksOnceTheOverlayIsAllowed() throws Exception {
        enableAccessibility();
        // The recent-tasks row is listed below Android 9.
        MainActivity[] main = new MainActivity[1];
        // The activity is built inside SettingsTest.onAndroid with 27, below Android 9, which the
        // row needs.
        SettingsTest.onAndroid(27, () -> main[0] = Robolectric.buildActivity(MainActivity.class).setup().get());
        row(main[0], app.getString(R.string.recent_task), false).performClick();
        // The tap asks for the overlay permission through startActivityForResult. Granting it and
        // returning RESULT_OK locks the system UI package and leaves incoming-call locking off.
        org.robolectric.shadows.ShadowActivity.IntentForResult ask = shadowOf(main[0]).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.intent.getAction());
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        shadowOf(main[0]).receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertTrue(MainActivity.whitelist.contains("com.android.systemui"));
        assertFalse(AppPrefs.getInstance(app).isLockIncomingCall());
    }

    @Test
    public void aSecondLockedAppTakesOverTheShownLockInItsOneBar() throws Exception {
        // Notes is locked and saved; Maps is added only to the in-memory set.
        lockInList("Notes").pause();
        startAccessibility();
        MainActivity.whitelist.add(MAPS);
        // The controller is kept so that a second lock intent can be delivered to this same
        // screen.
        ActivityController<LockActivity> lock = Robolectric.buildActivity(LockActivity.class, bringToFront(NOTES)).setup();
        LockActivity screen = lock.get();
        // The layout's row is the action bar; the theme adds none above it.
        assertNull(screen.findViewById(R.id.action_bar));
        // toolbarImage sits directly in the layout's toolbar, which serves as the support action
        // bar.
        assertEquals(screen.findViewById(R.id.toolbar), ((View) screen.toolbarImage.getParent()));
        assertNotNull(screen.getSupportActionBar());

        // newIntent hands Maps' lock to the screen already shown. Unlocking then frees only Maps,
        // the app it now shows.
        lock.newIntent(bringToFront(MAPS));
        idle(50);
        drawPattern(screen, PATTERN);
        assertTrue(screen.isFinishing());
        assertTrue(MainService.unlockedApps.containsKey(MAPS));
        assertFalse(MainService.unlockedApps.containsKey(NOTES));
    }

    @Test
    public void pinAndGestureModesShowTheirLockAndUnlock() throws Exception {
        lockInList("Notes").pause();
        startAccessibility();
        AppPrefs prefs = AppPrefs.getInstance(app);

        // PIN mode without a saved PIN falls back to the pattern.
        prefs.setUnlockMode("2");
        // Unlock mode "2" with no PIN saved still shows the pattern fragment.
        assertTrue(open(LockActivity.class, bringToFront(NOTES)).contentFragment instanceof PatternLockFragment);
        prefs.setPinCode("4711");
        LockActivity screen = open(LockActivity.class, bringToFront(NOTES));
        assertTrue(screen.contentFragment instanceof PinLockFragment);
        // A wrong PIN keeps the screen open. A second of looper time passes before the right PIN,
        // which finishes the screen and unlocks Notes.
        typePin(screen, "1234");
        assertFalse(screen.isFinishing());
        idle(1000);
        typePin(screen, "4711");
        assertTrue(screen.isFinishing());
        assertTrue(MainService.unlockedApps.containsKey(NOTES));

        // Gesture mode, with the gesture saved under "unlock".
        assertNull(bringToFront(HOME));
        prefs.setUnlockMode("1");
        // Mode "1" with no gesture saved yet also falls back to the pattern.
        assertTrue(open(LockActivity.class, bringToFront(NOTES)).contentFragment instanceof PatternLockFragment);
        // An L shape: down the left edge, then right along the bottom.
        ArrayList<GesturePoint> unlock = stroke(20, 20, 20, 80, 20, 140, 20, 200, 80, 200, 140, 200, 200, 200);
        // The gesture is saved under the name unlock in the private file gestureStore, which the
        // next lock screen reads.
        GestureLibrary library = GestureLibraries.fromPrivateFile(app, "gestureStore");
        Gesture gesture = new Gesture();
        gesture.addStroke(new GestureStroke(unlock));
        library.addGesture("unlock", gesture);
        library.save();
        screen = open(LockActivity.class, bringToFront(NOTES));
        assertTrue(screen.contentFragment instanceof GestureLockFragment);
        // A stroke up the diagonal and then down the right edge does not match the L, so the
        // screen stays open; the L itself unlocks.
        drawGesture(screen, stroke(20, 200, 80, 140, 140, 80, 200, 20, 200, 80, 200, 140, 200, 200));
        assertFalse(screen.isFinishing());
        drawGesture(screen, unlock);
        assertTrue(screen.isFinishing());
        assertTrue(MainService.unlockedApps.containsKey(NOTES));
    }

    @Test
    public void unlockLastsTheExitTimeAndEndsWithTheScreen() throws Exception {
        // Saved before the service starts; the service turns an exit time of "1" into
        // relockDelayMs of 1000.
        PrefsUtils.putString("short_exit_time", "1", app);
        lockInList("Notes").pause();
        startAccessibility();
        assertEquals(1000, MainService.relockDelayMs);
        drawPattern(open(LockActivity.class, bringToFront(NOTES)), PATTERN);
        // Within the delay, switching between Maps and Notes starts no lock. After 1.1 s of real
        // sleep, Notes locks again.
        assertNull(bringToFront(MAPS));
        assertNull(bringToFront(NOTES));
        assertNull(bringToFront(MAPS));
        Thread.sleep(1100);
        assertNotNull(bringToFront(NOTES));

        drawPattern(open(LockActivity.class, bringToFront(NOTES)), PATTERN);
        assertNull(bringToFront(NOTES));
        // Screen off ends every unlock and restarts the lock for Notes, the app that was last in
        // front.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(10);
        Intent relock = shadowOf(app).getNextStartedActivity();
        assertEquals(NOTES, relock.getStringExtra("packageName"));
        assertTrue(MainService.unlockedApps.isEmpty());
    }

    @Test
    public void quickLockWatchesTheForegroundThroughUsageAccess() throws Exception {
        // The watcher is a process-wide singleton: an earlier test may have left it watching.
        AppWatcher.getInstance(app).destroy();
        lockInList("Notes").pause();
        // Grants usage access through AppOpsManager, which is what hasUsageStatsPermission reads.
        shadowOf((AppOpsManager) app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertTrue(AppWatcher.hasUsageStatsPermission(app));
        // The quick lock switch sends command 10, and 11 when turned off.
        ServiceController<MainService> mainService = Robolectric.buildService(MainService.class,
                MainService.commandIntent(app, 10)).create().startCommand(0, 1);
        UsageStatsManager usage = app.getSystemService(UsageStatsManager.class);
        // Events are reported for times before the watcher's query.
        shadowOf(usage).addEvent(NOTES, System.currentTimeMillis() - 5, UsageEvents.Event.MOVE_TO_FOREGROUND);
        // 600 ms of looper time lets the watcher query the events and start the lock for Notes.
        idle(600);
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals(NOTES, lock.getStringExtra("packageName"));

        // Command 11 stops the watching, so new foreground events start nothing within 1200 ms.
        mainService.withIntent(MainService.commandIntent(app, 11)).startCommand(0, 2);
        shadowOf(usage).addEvent(MAPS, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(usage).addEvent(NOTES, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
        idle(1200);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void notificationAndWidgetSwitchTheLockOffAndOn() throws Exception {
        lockInList("Notes").pause();
        startAccessibility();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // A widget from the app's provider and layout; while locking is enabled, its text shows
        // lock_on.
        int widgetId = shadowOf(widgets).createWidget(QuickSwitchWidget.class, R.layout.quick_switch_widget);
        View widget = shadowOf(widgets).getViewFor(widgetId);
        assertEquals(app.getString(R.string.lock_on), ((TextView) widget.findViewById(R.id.widgetText)).getText().toString());
        // The notification's tap opens the app's own lock, which turns locking off once passed.
        Robolectric.buildService(MainService.class, MainService.commandIntent(app, 4)).create().startCommand(0, 1);
        Notification status = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getNotification(1);
        Intent tap = shadowOf(status.contentIntent).getSavedIntent();
        assertTrue(tap.getBooleanExtra("fromNotify", false));
        // Passing the pattern on the lock opened from the notification turns locking off, so Notes
        // no longer locks.
        drawPattern(open(MyLockActivity.class, tap), PATTERN);
        assertFalse(AppPrefs.getInstance(app).isLockEnabled());
        assertNull(bringToFront(NOTES));

        // Fetched again so that the updated widget text is read.
        widget = shadowOf(widgets).getViewFor(widgetId);
        assertEquals(app.getString(R.string.lock_off), ((TextView) widget.findViewById(R.id.widgetText)).getText().toString());
        // Tapping the icon starts the service with command 6. That turns locking back on, shows
        // the lock_on toast, and makes Notes lock again.
        widget.findViewById(R.id.widgetIcon).performClick();
        Intent enable = shadowOf(app).getNextStartedService();
        assertEquals(6, enable.getIntExtra("command", 0));
        Robolectric.buildService(MainService.class, enable).create().startCommand(0, 1);
        assertTrue(AppPrefs.getInstance(app).isLockEnabled());
        assertEquals(app.getString(R.string.lock_on), ShadowToast.getTextOfLatestToast());
        assertNotNull(bringToFront(NOTES));
    }

    @Test
    public void commandOnAndroid8To13EntersTheForegroundAlsoWithoutTheStatusNotification() {
        // Turns the status notification off in the default shared preferences file.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putBoolean("show_notification", false).commit();
        // Under SDK 33, command 12 still puts the service in the foreground with notification id
        // 1, and the service leaves the foreground afterwards.
        SettingsTest.onAndroid(33, () -> {
            MainService.sendCommand(app, 12);
            MainService service = Robolectric.buildService(MainService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
            assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
            assertTrue(shadowOf(service).isForegroundStopped());
        });
    }

    @Test
    public void newlyInstalledAppIsOfferedForLocking() throws Exception {
        ActivityController<MainActivity> main = lockInList("Notes");
        // A new launchable app is installed and announced. The receiver starts the service with
        // command 3, and the service then opens LockNewAppActivity.
        install("com.example.chat", "Chat", Intent.CATEGORY_LAUNCHER);
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.chat"));
        app.sendBroadcast(added);
        idle(10);
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals(3, check.getIntExtra("command", 0));
        Robolectric.buildService(MainService.class, check).create().startCommand(0, 1);
        main.pause();
        LockNewAppActivity prompt = open(LockNewAppActivity.class, shadowOf(app).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("Chat"));
        // Accepting the prompt finishes it and locks the app both in memory and in the whitelist
        // file.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertTrue(prompt.isFinishing());
        assertTrue(MainActivity.whitelist.contains("com.example.chat"));
        assertTrue(((HashSet<?>) StorageUtils.readObjectFromFile(app, "whitelist")).contains("com.example.chat"));
        // Back in the list, the app shows locked.
        main.resume();
        row(main.get(), "Chat", true);
        // An update of an installed app asks nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + MAPS)).putExtra(Intent.EXTRA_REPLACING, true));
        idle(10);
        // The replacing broadcast starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void forgotPasswordLetsInByTheSecurityAnswerAndSetsANewPattern() throws Exception {
        AppPrefs prefs = AppPrefs.getInstance(app);
        prefs.setSecurityQuestion("First pet?");
        prefs.setSecurityQuestionAnswer("Rex");
        prefs.setSecurityEmail("me@example.com");
        // The own lock's toolbar offers the settings item, and clicking it opens
        // ForgotPasswordActivity.
        MyLockActivity own = open(MyLockActivity.class, new Intent(app, MyLockActivity.class));
        assertNotNull(((androidx.appcompat.widget.Toolbar) own.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_settings));
        shadowOf(own).clickMenuItem(R.id.action_settings);
        ForgotPasswordActivity forgot = open(ForgotPasswordActivity.class, shadowOf(own).getNextStartedActivity());
        ((EditText) forgot.findViewById(R.id.etAnswer)).setText("Max");
        // A wrong answer shows the wrong_answer toast and starts nothing.
        forgot.findViewById(R.id.btnAnswer).performClick();
        assertEquals(app.getString(R.string.wrong_answer), ShadowToast.getTextOfLatestToast());
        // The code mailed to the security address: with no sender account nothing is sent, and the screen says so.
        forgot.findViewById(R.id.btnSendCode).performClick();
        // Polls up to 200 rounds of 10 ms real sleep plus 10 ms of looper time, until the latest
        // toast differs from the wrong-answer text, because the sending result arrives later.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast().equals(app.getString(R.string.wrong_answer)); i++) {
            Thread.sleep(10);
            idle(10);
        }
        assertEquals(app.getString(R.string.reset_code_not_sent), ShadowToast.getTextOfLatestToast());
        // A 6-character code is stored even though it was not sent. Entering it starts the reset
        // with fromReset and clears the stored code to empty.
        String code = prefs.getResetCode();
        assertEquals(6, code.length());
        ((EditText) forgot.findViewById(R.id.etCode)).setText(code);
        forgot.findViewById(R.id.btnCode).performClick();
        Intent reset = shadowOf(forgot).getNextStartedActivity();
        assertTrue(reset.getBooleanExtra("fromReset", false));
        assertEquals("", prefs.getResetCode());

        shadowOf(own).clickMenuItem(R.id.action_settings);
        forgot = open(ForgotPasswordActivity.class, shadowOf(own).getNextStartedActivity());
        ((EditText) forgot.findViewById(R.id.etAnswer)).setText(" rex ");
        forgot.findViewById(R.id.btnAnswer).performClick();
        reset = shadowOf(forgot).getNextStartedActivity();
        assertEquals(com.lanlera.easyapplocker.pattern.SetPatternActivity.class.getName(), reset.getComponent().getClassName());
        assertTrue(reset.getBooleanExtra("fromReset", false));
        // The new pattern saved, SetPatternActivity returns to the app's own lock, which lets the user in.
        Activity setPattern = Robolectric.buildActivity(com.lanlera.easyapplocker.pattern.SetPatternActivity.class, reset).setup().get();
        // Draws 6, 7, 8, 5 (the bottom row, then up to the middle right) and taps next, twice:
        // once to set the pattern and once to confirm it.
        for (int i = 0; i < 2; i++) {
            FirstRunTest.draw(FirstRunTest.patternView(setPattern), 6, 7, 8, 5);
            setPattern.findViewById(R.id.pl_right_button).performClick();
        }
        Intent back = shadowOf(setPattern).getNextStartedActivity();
        assertTrue(back.getBooleanExtra("fromReset", false));
        // The own lock opened with fromReset goes straight to MainActivity without asking for a
        // pattern.
        MyLockActivity own2 = open(MyLockActivity.class, back);
        assertEquals(MainActivity.class.getName(), shadowOf(own2).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void uninstallingThisAppAsksForTheLock() throws Exception {
        lockInList("Notes").pause();
        startAccessibility();
        // The installer's package name comes from MainApplication. Its uninstaller window locks
        // only when one of its texts is this app's name.
        String installer = MainApplication.packageInstallerPackage;
        assertNull(bringToFront(installer, installer + ".UninstallerActivity", "Other app"));
        Intent lock = bringToFront(installer, installer + ".UninstallerActivity", app.getString(R.string.app_name));
        assertEquals(installer, lock.getStringExtra("packageName"));
        // The home screen's own uninstall dialog, over its home activity, asks too.
        assertNull(bringToFront(HOME, HOME + ".Main"));
        assertNull(bringToFront(HOME, "android.app.AlertDialog", "Other app"));
        assertNull(bringToFront(HOME, HOME + ".Main"));
        assertEquals(HOME, bringToFront(HOME, "android.app.AlertDialog", "Uninstall " + app.getString(R.string.app_name) + "?").getStringExtra("packageName"));
        // With the installer itself locked, any of its windows asks.
        MainActivity.whitelist.add(installer);
        assertNotNull(bringToFront(installer, installer + ".InstallStart"));
    }
}
