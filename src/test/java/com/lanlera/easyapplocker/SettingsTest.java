/*
 * Robolectric tests open MainActivity on its settings tabs and the lock settings screens, click
 * preference rows as a user would, and check the activities, services, dialogs and AppPrefs values
 * that follow. Static helpers find the shown fragment, click or pick a preference through its
 * RecyclerView row, type a PIN on the keypad, draw a Z gesture, and run code with SDK_INT changed;
 * pattern drawing reuses FirstRunTest's helpers. freshApp clears the AppPrefs singleton,
 * MainService.unlockedApps and MainActivity.whitelist before each test, because these statics live
 * longer than each test's application. Steps end with a main-looper idle so posted work has run
 * before asserts.
 */
package com.lanlera.easyapplocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.gesture.GestureOverlayView;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

import app.api.AppPrefs;
import app.api.NamedTimestamp;
import app.lock.fragment.GestureLockFragment;
import app.lock.fragment.PinLockFragment;
import app.settings.LockPreferenceFragment;
import app.settings.MainPreferencesFragment;
import app.settings.MiscPreferenceFragment;
import app.util.PatternPrefs;
import com.google.android.material.tabs.TabLayout;
import com.lanlera.easyapplocker.db.BreakInItem;
import com.lanlera.easyapplocker.db.DBAdapter;
import com.lanlera.easyapplocker.pattern.SetPatternActivity;
import com.lanlera.easyapplocker.settings.LockSettingsActivity;
import com.lanlera.easyapplocker.vault.ShareReceiverActivity;
import com.lanlera.easyapplocker.breakin.BreakInAlertActivity;
import com.lanlera.easyapplocker.settings.BackgroundsActivity;
import com.lanlera.easyapplocker.settings.cover.CoverFcActivity;
import me.zhanghai.android.patternlock.PatternView;

/** The main, lock and misc settings, and the screens that set a pattern, PIN and gesture. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * A package name the tests treat as a locked app; they add it to MainActivity.whitelist and
     * MainService.unlockedApps directly rather than installing anything.
     */
    static final String CHAT = "com.example.chat";

    /** The app's singletons outlive a test's application: each test starts from a fresh phone. */
    @Before
    public void freshApp() {
        // With the instance cleared, the next AppPrefs.getInstance binds a new AppPrefs to this
        // test's application.
        ReflectionHelpers.setStaticField(AppPrefs.class, "instance", null);
        // A leftover unlock or whitelisted package from another test would let an app through the
        // lock, or keep it locked, in this one.
        MainService.unlockedApps.clear();
        MainActivity.whitelist.clear();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        // Idling first lets pending fragment transactions commit, so a fragment added by a tab
        // switch or by onCreate is found.
        idle();
        // Only the manager's top-level fragments are searched; the first instance of the type
        // wins, and if none matches the test fails with an AssertionError naming the type.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type + " not shown");
    }

    /** The main screen on the given settings tab (1 main, 2 misc). */
    static MainActivity mainOnTab(int tab) {
        // setup() brings the activity to resumed; the ViewPager position then picks the tab, and
        // the idle lets the pager attach that tab's fragment.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(tab);
        idle();
        return main;
    }

    /** Clicks a preference's row in the settings list, as a finger does. */
    static void click(PreferenceFragmentCompat fragment, String key) {
        RecyclerView list = fragment.getListView();
        // The adapter maps a preference key to its row position in the list.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        // Rows off-screen or in a list that was never laid out have no view holder, and
        // findViewHolderForAdapterPosition would return null; scrolling, then an exact 480x800
        // measure and layout, makes the list bind the target row.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Clicking the row's itemView runs the preference's own click handling, as a touch on the
        // row would.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** Picks an entry of a list preference in the dialog its click opens. */
    static void pick(PreferenceFragmentCompat fragment, String key, int index) {
        click(fragment, key);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        idle();
    }

    static Intent nextStarted(Activity activity, Class<?> expected) {
        // Each call takes one intent off the shadow's queue of started activities, so repeated
        // calls read starts in order; if nothing started, next is null and the test fails at
        // getComponent.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void typePin(Activity activity, String pin) {
        // The keypad is a group of rows whose children are all cast to Button, so the layout must
        // hold only buttons in each row.
        ViewGroup pad = activity.findViewById(R.id.pin_lock_view);
        for (char digit : pin.toCharArray()) {
            for (int r = 0; r < pad.getChildCount(); r++) {
                ViewGroup row = (ViewGroup) pad.getChildAt(r);
                for (int k = 0; k < row.getChildCount(); k++) {
                    Button key = (Button) row.getChildAt(k);
                    // For each digit every button whose text equals it is clicked, so "1357"
                    // presses 1, 3, 5 and 7 in order.
                    if (key.getText().toString().equals(String.valueOf(digit))) {
                        key.performClick();
                    }
                }
            }
        }
        // One idle after the whole PIN lets work posted on the last digit, such as a finish or a
        // mismatch message, run before the caller asserts.
        idle();
    }

    /** Draws a Z on a gesture overlay with a finger and waits for it to be taken. */
    static void drawZ(GestureOverlayView overlay) {
        // Ten points trace a Z in a 240-pixel square from 40 to 280: the top edge left to right,
        // the diagonal to the bottom-left, then the bottom edge.
        float[][] points = {{40, 40}, {120, 40}, {200, 40}, {280, 40}, {200, 120}, {120, 200}, {40, 280}, {120, 280}, {200, 280}, {280, 280}};
        // All events share down time t; point i is stamped i times 20 ms later, so the moves run
        // from 0 to 180 ms.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, points[i][0], points[i][1], 0));
        }
        // The finger lifts at 220 ms on the last point, ending the stroke.
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 280, 280, 0));
        // Advancing the looper clock by a second also runs callbacks posted with a delay after the
        // stroke, not only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Builds a settings fragment as it comes up on a phone running the given Android version. */
    static void onAndroid(int sdk, Runnable run) {
        // SDK_INT is a static final field, so it is overwritten by reflection; code in run sees
        // the given version.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        try {
            run.run();
        } finally {
            // The finally sets 35 back even when run throws, so later steps of the test see that
            // value again.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void mainSettingsOpenTheirScreensAndExitTimeChangesRelocking() {
        BreakInItem breakIn = new BreakInItem();
        breakIn.appName = "Chat";
        // One stored break-in record gives the break_in_alerts title an image span, asserted below
        // as exactly one span.
        DBAdapter.instance(RuntimeEnvironment.getApplication()).insertBreakInItem(breakIn);
        MainActivity main = mainOnTab(1);
        MainPreferencesFragment settings = fragment(main, MainPreferencesFragment.class);
        CharSequence title = settings.findPreference("break_in_alerts").getTitle();
        assertEquals(1, ((Spanned) title).getSpans(0, title.length(), ImageSpan.class).length);
        // On a fresh app the unlock_mode summary names pattern lock.
        assertEquals(main.getString(R.string.pattern_lock), settings.findPreference("unlock_mode").getSummary());

        // Each row pairs a key with the activity its click must start; nextStarted takes one
        // started intent per row, so a click that starts nothing or two screens breaks the order.
        Object[][] routes = {{"unlock_mode", LockSettingsActivity.class},
                {"break_in_alerts", BreakInAlertActivity.class},
                {"pref_key_hide_app", HideAppIconActivity.class},
                {"pref_key_fake_cover", CoverFcActivity.class},
                {"set_background", BackgroundsActivity.class}};
        for (Object[] route : routes) {
            click(settings, (String) route[0]);
            nextStarted(main, (Class<?>) route[1]);
        }
        for (String key : new String[]{"break_in_alerts", "pref_key_hide_app", "pref_key_fake_cover"}) {
            // These three rows only open their screens, so the clicks leave them unchecked; the
            // key is the assertion message, so a failure names the row.
            assertFalse(key, ((TwoStatePreference) settings.findPreference(key)).isChecked());
        }

        // Entry 2 sets MainService's static relock delay to 30000 ms, and the title shows it as 30
        // seconds.
        pick(settings, "short_exit_time", 2);
        assertEquals(30000, MainService.relockDelayMs);
        assertEquals("Allow short exit (relock after 30 seconds)", settings.findPreference("short_exit_time").getTitle().toString());
        // An app left for less than the exit time opens without the lock; after it, locked again.
        PatternPrefs.savePattern(Arrays.asList(PatternView.Cell.of(0, 0), PatternView.Cell.of(0, 1), PatternView.Cell.of(0, 2)), main);
        MainActivity.whitelist.add(CHAT);
        // CHAT is whitelisted and marked unlocked now; going to the launcher and back after the
        // stamp is pushed 20 s into the past stays under the 30 s delay, so nothing starts.
        MainService.unlockedApps.put(CHAT, new NamedTimestamp(CHAT, System.currentTimeMillis()));
        MainService.handleForegroundApp(main, CHAT, null, null);
        MainService.handleForegroundApp(main, "com.example.launcher", null, null);
        MainService.unlockedApps.get(CHAT).updatedAt -= 20000;
        MainService.handleForegroundApp(main, CHAT, null, null);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        MainService.handleForegroundApp(main, "com.example.launcher", null, null);
        // After a further 40 s, well past the 30 s delay, bringing CHAT forward starts
        // LockActivity.
        MainService.unlockedApps.get(CHAT).updatedAt -= 40000;
        MainService.handleForegroundApp(main, CHAT, null, null);
        Intent lock = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), lock.getComponent().getClassName());
    }

    @Test
    public void securityEmailAndQuestionSaveOnlyValidInput() {
        MainActivity main = mainOnTab(1);
        MainPreferencesFragment settings = fragment(main, MainPreferencesFragment.class);
        AppPrefs prefs = AppPrefs.getInstance(main);
        // A reset code is stored first so the test can see that saving an email clears it to an
        // empty string.
        prefs.setResetCode("1234");

        click(settings, "security_email");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText email = dialog.findViewById(R.id.editText);
        email.setText("not an address");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A failed check leaves the dialog open with a toast and stores nothing, so the user can
        // correct the text in place.
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getSecurityEmail());
        email.setText("me@example.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("me@example.com", prefs.getSecurityEmail());
        assertEquals("", prefs.getResetCode());
        assertEquals("me@example.com", settings.findPreference("security_email").getSummary());

        click(settings, "security_question");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("First pet?");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(main.getString(R.string.security_question_empty), ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getSecurityQuestion());
        ((EditText) dialog.findViewById(R.id.editText1)).setText("Rex");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("First pet?", prefs.getSecurityQuestion());
        assertEquals("Rex", prefs.getSecurityQuestionAnswer());
        assertEquals("First pet?", settings.findPreference("security_question").getSummary());
    }

    @Test
    public void quickLockAsksForUsageAccessThenStartsAndStops() {
        // Android 12 and later have no quick lock; on Android 11 it is offered.
        assertNull(fragment(mainOnTab(1), MainPreferencesFragment.class).findPreference("pref_quick_lock"));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // MainActivity is set up while SDK_INT reads 30, so what it builds at creation sees
        // Android 11 and offers quick lock.
        onAndroid(30, controller::setup);
        MainActivity main = controller.get();
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(1);
        MainPreferencesFragment settings = fragment(main, MainPreferencesFragment.class);
        TwoStatePreference quickLock = settings.findPreference("pref_quick_lock");
        // MODE_DEFAULT leaves usage access not granted, so the click sends the user to usage
        // access settings and the switch stays off.
        shadowOf(main.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), main.getPackageName(), AppOpsManager.MODE_DEFAULT);
        click(settings, "pref_quick_lock");
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertFalse(quickLock.isChecked());

        shadowOf(main.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), main.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Pausing and resuming makes the screen re-check access on resume: now allowed, the switch
        // turns on and the service starts with command extra 10.
        controller.pause().resume();
        idle();
        assertTrue(quickLock.isChecked());
        // Reading the extra with default 0 makes a start without a command fail the assert.
        assertEquals(10, shadowOf(main).getNextStartedService().getIntExtra("command", 0));
        click(settings, "pref_quick_lock");
        assertFalse(quickLock.isChecked());
        // Turning the switch off starts the service again, this time with command 11.
        assertEquals(11, shadowOf(main).getNextStartedService().getIntExtra("command", 0));
    }

    @Test
    public void lockSettingsSetPatternPinAndGestureThatTheLocksAccept() {
        MainActivity main = mainOnTab(1);
        click(fragment(main, MainPreferencesFragment.class), "unlock_mode");
        LockSettingsActivity settingsActivity = start(LockSettingsActivity.class, nextStarted(main, LockSettingsActivity.class));
        LockPreferenceFragment lockSettings = fragment(settingsActivity, LockPreferenceFragment.class);

        click(lockSettings, "set_pattern");
        Activity setPattern = start(SetPatternActivity.class, nextStarted(settingsActivity, SetPatternActivity.class));
        // The pattern is drawn and confirmed with the right button twice, once to enter it and
        // once to repeat it, before it is stored.
        for (int i = 0; i < 2; i++) {
            FirstRunTest.draw(FirstRunTest.patternView(setPattern), 0, 1, 2, 5);
            setPattern.findViewById(R.id.pl_right_button).performClick();
        }
        assertTrue(PatternPrefs.hasPattern(setPattern));

        // PIN mode without a PIN sends the user to set one first; the PIN set there unlocks.
        pick(lockSettings, "unlock_mode", 2);
        assertEquals("0", AppPrefs.getInstance(main).getUnlockMode());
        Intent setPinIntent = nextStarted(settingsActivity, SetPinActivity.class);
        assertTrue(setPinIntent.getBooleanExtra("change_unlock_mode", false));
        SetPinActivity setPin = start(SetPinActivity.class, setPinIntent);
        typePin(setPin, "1357");
        // The same PIN typed twice confirms it; the activity finishes, the mode becomes "2" and
        // the summary names PIN lock.
        typePin(setPin, "1357");
        assertTrue(setPin.isFinishing());
        assertEquals("2", AppPrefs.getInstance(main).getUnlockMode());
        assertEquals(main.getString(R.string.pin_code_lock), lockSettings.findPreference("unlock_mode").getSummary());
        MyLockActivity ownLock = start(MyLockActivity.class, new Intent(main, MyLockActivity.class));
        // The app's own lock now shows the PIN fragment, and the right PIN leads on to
        // MainActivity.
        assertTrue(ownLock.contentFragment instanceof PinLockFragment);
        typePin(ownLock, "1357");
        nextStarted(ownLock, MainActivity.class);

        pick(lockSettings, "unlock_mode", 1);
        // Entry 1 is gesture mode and opens SetGestureActivity, where a single Z stroke is enough
        // to finish it and store mode "1".
        SetGestureActivity setGesture = start(SetGestureActivity.class, nextStarted(settingsActivity, SetGestureActivity.class));
        drawZ(setGesture.findViewById(R.id.gesture));
        assertTrue(setGesture.isFinishing());
        assertEquals("1", AppPrefs.getInstance(main).getUnlockMode());
        LockActivity lock = start(LockActivity.class, new Intent(main, LockActivity.class).putExtra("packageName", CHAT));
        assertTrue(lock.contentFragment instanceof GestureLockFragment);
        // A lock for CHAT shows the gesture fragment; the same Z unlocks it, finishes the lock and
        // records CHAT in unlockedApps.
        drawZ(lock.findViewById(R.id.gesture));
        assertTrue(lock.isFinishing());
        assertTrue(MainService.unlockedApps.containsKey(CHAT));
    }

    @Test
    public void lockSettingsRefuseMismatchedPinUnreadyFingerprintAndProtectionWithoutService() {
        SetPinActivity setPin = start(SetPinActivity.class, new Intent(RuntimeEnvironment.getApplication(), SetPinActivity.class));
        typePin(setPin, "1111");
        typePin(setPin, "2222");
        // Different first and second PINs leave the activity open with pin_mismatch shown and no
        // PIN stored.
        assertFalse(setPin.isFinishing());
        assertEquals(setPin.getString(R.string.pin_mismatch), ((TextView) setPin.findViewById(R.id.pl_message_text)).getText().toString());
        assertEquals("", AppPrefs.getInstance(setPin).getPinCode());

        LockSettingsActivity activity = start(LockSettingsActivity.class, new Intent(setPin, LockSettingsActivity.class));
        LockPreferenceFragment lockSettings = fragment(activity, LockPreferenceFragment.class);
        // With no fingerprint hardware detected, the fingerprint row is not added at all.
        assertNull(lockSettings.findPreference("pref_key_fingerprint"));

        ((ShadowFingerprintManager) Shadow.extract(activity.getSystemService(FingerprintManager.class))).setIsHardwareDetected(true);
        // The screen is built again after hardware is marked present, since the row is decided
        // when the fragment builds.
        activity = start(LockSettingsActivity.class, new Intent(setPin, LockSettingsActivity.class));
        lockSettings = fragment(activity, LockPreferenceFragment.class);
        click(lockSettings, "pref_key_fingerprint");
        // With hardware but no enrolled fingerprint the row stays off, and the dialog's positive
        // button opens security settings.
        assertFalse(((TwoStatePreference) lockSettings.findPreference("pref_key_fingerprint")).isChecked());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        ((ShadowFingerprintManager) Shadow.extract(activity.getSystemService(FingerprintManager.class))).setHasEnrolledFingerprints(true);
        click(lockSettings, "pref_key_fingerprint");
        // Once a fingerprint is enrolled, the same click on the same screen turns fingerprint
        // unlock on in AppPrefs.
        assertTrue(AppPrefs.getInstance(activity).isFingerprintEnabled());

        click(lockSettings, "uninstall_protect");
        // Uninstall protection stays off, and the dialog's positive button leads to accessibility
        // settings instead.
        assertFalse(((TwoStatePreference) lockSettings.findPreference("uninstall_protect")).isChecked());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void miscSettingsThemeNotificationAndVaultByShare() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The misc tab is selected while SDK_INT reads 33, so its fragment builds as on Android
        // 13.
        onAndroid(33, () -> {
            ((ViewPager) controller.get().findViewById(R.id.viewPager)).setCurrentItem(2);
            idle();
        });
        MainActivity main = controller.get();
        MiscPreferenceFragment misc = fragment(main, MiscPreferenceFragment.class);

        AppPrefs.getInstance(main).setLockEnabled(false);
        click(misc, "show_notification");
        // With the lock disabled, clicking show_notification enables it and starts the service
        // with command extra 5; a second click sends 4.
        assertTrue(AppPrefs.getInstance(main).isLockEnabled());
        assertEquals(5, shadowOf(main).getNextStartedService().getIntExtra("command", 0));
        click(misc, "show_notification");
        assertEquals(4, shadowOf(main).getNextStartedService().getIntExtra("command", 0));

        ComponentName share = new ComponentName(main, ShareReceiverActivity.class);
        click(misc, "show_hide_by_share");
        // Each click flips ShareReceiverActivity's component state in the package manager: first
        // disabled, then enabled again.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, main.getPackageManager().getComponentEnabledSetting(share));
        click(misc, "show_hide_by_share");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, main.getPackageManager().getComponentEnabledSetting(share));

        click(misc, "set_background");
        nextStarted(main, BackgroundsActivity.class);

        // Dark theme and language: the open screen builds itself again with them.
        click(misc, "darkTheme");
        // Switching the dark theme recreates the activity: the old instance is destroyed and
        // controller.get() now returns the new one.
        assertTrue(main.isDestroyed());
        MainActivity recreated = controller.get();
        TypedValue dark = new TypedValue();
        recreated.getTheme().resolveAttribute(R.attr.isLightTheme, dark, true);
        // isLightTheme resolves to 0, false, under the dark theme.
        assertEquals(0, dark.data);
        // The window under the white texts is dark too.
        assertTrue(Color.luminance(((ColorDrawable) recreated.getWindow().getDecorView().getBackground()).getColor()) < 0.2f);
        ((ViewPager) recreated.findViewById(R.id.viewPager)).setCurrentItem(2);
        idle();
        // A new activity starts on its first tab, so the misc tab is selected again before entry
        // 2, German, is picked.
        pick(fragment(recreated, MiscPreferenceFragment.class), "language", 2);
        assertTrue(recreated.isDestroyed());
        // Picking a language recreates the activity once more, and the new one's first configured
        // locale is "de".
        assertEquals("de", controller.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
        TabLayout tabs = controller.get().findViewById(R.id.tabs);
        // Tab 1, the main settings, now shows its title in German.
        assertEquals("Einstellungen", tabs.getTabAt(1).getText().toString());
    }
}
