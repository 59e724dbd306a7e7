/*
 * Drives the app end to end under Robolectric, starting each screen the way Android would reach
 * it. startFromLauncher resolves and builds the launcher activity, and follow builds whatever
 * activity the previous one started next, so the tests walk from the first-run guide to the main
 * list or to the app's own lock. draw turns cell numbers into touch events on the pattern view,
 * and runFirstRunGuide uses it to enter and confirm PATTERN. installApp adds a fake launchable app
 * for the list to show. State saved through PatternPrefs and AppPrefs carries over within a test,
 * so a second launcher start sees what the guide saved.
 */
package com.lanlera.easyapplocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.api.AppPrefs;
import app.util.PatternPrefs;
import me.zhanghai.android.patternlock.PatternView;

/** First run (pattern and security e-mail, then the app list) and the app's own lock on later starts. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    /**
     * Cells in draw's numbering: the top row left to right, then down to the middle-right cell.
     * runFirstRunGuide saves it, and laterStartShowsOwnLock relies on it being the saved pattern.
     */
    private static final int[] PATTERN = {0, 1, 2, 5};

    /** Starts the launcher activity as Android does and follows the activities it hands on to. */
    static Activity startFromLauncher() {
        // The same MAIN/LAUNCHER intent the home screen sends, limited to this package.
        // resolveActivity finds the launcher component in the manifest, and the splash activity is
        // built with that intent set on it, as on a device.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ComponentName launcher = launch.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch.setComponent(launcher)).setup().get();
        return follow(splash);
    }

    /**
     * Takes the next intent the activity started and builds and sets up an activity of the class
     * its component names. getNextStartedActivity removes the intent from the queue, so a second
     * call looks at the start after it. If nothing was started, next is null and the test fails on
     * getComponent.
     */
    static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            // A class name that is not on the test classpath becomes a test failure rather than a
            // checked exception every caller would have to declare.
            throw new AssertionError(e);
        }
    }

    /** Draws the cells (0..8, row by row) on the pattern view with touch events, as a finger does. */
    static void draw(PatternView view, int... cells) {
        // The view's content area inside its padding is split into a 3x3 grid; for example, a
        // 300px wide view with no padding gives a cellWidth of 100.
        float cellWidth = (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 3f;
        float cellHeight = (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) / 3f;
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            // Cell n maps to column n % 3 and row n / 3, and the touch lands at that cell's
            // centre. Cell 5 gives column 2 and row 1, so x = paddingLeft + 2.5 * cellWidth and y
            // = paddingTop + 1.5 * cellHeight.
            float x = view.getPaddingLeft() + (cells[i] % 3 + 0.5f) * cellWidth;
            float y = view.getPaddingTop() + (cells[i] / 3 + 0.5f) * cellHeight;
            // The first cell starts the stroke with ACTION_DOWN. Later cells are moves 20 ms apart
            // on the same down time, so the view sees one continuous stroke. The last cell also
            // gets ACTION_UP 10 ms later, which ends the pattern.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, action, x, y, 0));
            if (i == cells.length - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20 + 10, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        // Runs whatever the touches posted to the main looper, so the caller asserts on the
        // settled state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static PatternView patternView(Activity activity) {
        return activity.findViewById(R.id.pl_pattern);
    }

    /** An installed launchable app, as the phone has. */
    static void installApp(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = 10100;
        // Setting nonLocalizedLabel makes loadLabel return this text without needing any
        // resources.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // A MAIN/LAUNCHER filter on a .Main activity makes the package appear in queries for
        // launchable activities.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** Waits for the app list's background scan and returns the list's rows. */
    static RecyclerView appList(Activity main) throws InterruptedException {
        RecyclerView list = main.findViewById(R.id.recyclerview);
        // Polls up to 100 times, with 50 ms of real sleep each (about 5 s in all), idling the main
        // looper so results posted by the scan are delivered. It stops early once the adapter
        // holds at least 3 items. If that never happens the loop just ends, and the caller's
        // assertions decide.
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() < 3; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // RecyclerView creates child rows only after measure and layout. A fixed 480x2000 area is
        // laid out so that listShows can read rows through getChildAt.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    static boolean listShows(RecyclerView list, String text) {
        // Only rows bound within the area laid out by appList are children, so a row beyond it
        // reports false.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.app_title);
            if (title != null && text.contentEquals(title.getText())) {
                return true;
            }
        }
        return false;
    }

    static Activity runFirstRunGuide(Activity guide) {
        // Draw, tap next, draw the same cells again, then tap to confirm. The second tap saves the
        // pattern and moves on to the e-mail step.
        draw(patternView(guide), PATTERN);
        guide.findViewById(R.id.pl_right_button).performClick();
        draw(patternView(guide), PATTERN);
        guide.findViewById(R.id.pl_right_button).performClick();
        // The e-mail step offers the Google accounts of the phone to pick from.
        assertEquals("android.accounts.ChooseTypeAndAccountActivity",
                shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        // Returns the same activity, now on its e-mail step, so callers can chain the call on
        // startFromLauncher.
        return guide;
    }

    @Test
    public void firstRunSetsPatternAndEmailThenListsApps() throws Exception {
        // Installed before anything starts, so the list's scan finds it.
        installApp("com.example.chat", "Chat");
        Activity guide = startFromLauncher();
        assertTrue(guide instanceof GuideActivity);
        runFirstRunGuide(guide);
        assertTrue(PatternPrefs.hasPattern(guide));
        assertEquals(View.VISIBLE, guide.findViewById(R.id.llEmail).getVisibility());

        EditText email = guide.findViewById(R.id.etEmail);
        // An invalid address shows the invalid_email toast and starts no activity, so the guide
        // stays on this step.
        email.setText("not an address");
        guide.findViewById(R.id.btnFinish).performClick();
        assertEquals(guide.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(guide).getNextStartedActivity());

        // A valid address is saved as the security e-mail, and the guide starts MainActivity,
        // which follow builds.
        email.setText("me@example.com");
        guide.findViewById(R.id.btnFinish).performClick();
        assertEquals("me@example.com", AppPrefs.getInstance(guide).getSecurityEmail());
        Activity main = follow(guide);
        assertTrue(main instanceof MainActivity);
        assertTrue(listShows(appList(main), "Chat"));
    }

    @Test
    public void emptyEmailAsksThenGoesOn() {
        Activity guide = runFirstRunGuide(startFromLauncher());
        // Finishing with the address left empty opens a dialog. Its positive button carries on and
        // saves an empty address.
        guide.findViewById(R.id.btnFinish).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs anything the dialog click posted before follow reads the started activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(follow(guide) instanceof MainActivity);
        assertEquals("", AppPrefs.getInstance(guide).getSecurityEmail());
    }

    @Test
    public void confirmMustRepeatTheSamePattern() {
        Activity guide = startFromLauncher();
        // Two cells leave the next button disabled. The full pattern then enables it, and the tap
        // moves to the confirm step. There a different pattern (4 in place of 5) leaves the button
        // disabled and nothing is saved.
        draw(patternView(guide), 1, 2);
        assertFalse(guide.findViewById(R.id.pl_right_button).isEnabled());
        draw(patternView(guide), PATTERN);
        guide.findViewById(R.id.pl_right_button).performClick();
        draw(patternView(guide), 0, 1, 2, 4);
        assertFalse(guide.findViewById(R.id.pl_right_button).isEnabled());
        assertFalse(PatternPrefs.hasPattern(guide));
    }

    @Test
    public void laterStartShowsOwnLock() {
        // Completing the guide saves the pattern, so the next start from the launcher lands on
        // MyLockActivity instead of GuideActivity.
        runFirstRunGuide(startFromLauncher());
        Activity lock = startFromLauncher();
        assertTrue(lock instanceof MyLockActivity);
        // The left column down and then one cell right is not the saved pattern: nothing starts
        // and the lock stays open. The right pattern starts MainActivity and finishes the lock.
        draw(patternView(lock), 0, 3, 6, 7);
        assertNull(shadowOf(lock).getNextStartedActivity());
        assertFalse(lock.isFinishing());
        draw(patternView(lock), PATTERN);
        assertTrue(follow(lock) instanceof MainActivity);
        assertTrue(lock.isFinishing());
    }
}
