/*
 * Robolectric tests that drive four screens from start to finish: choosing or adding a lock-screen
 * background, hiding the launcher icon and getting back in by link or dialer, the fake "has
 * stopped" cover, and the manage-space screen. Each test begins from SettingsTest's fresh state
 * plus an installed "Chat" package. It moves between activities by taking the intent the previous
 * screen started and starting it with the SettingsTest helpers. It then checks prefs,
 * PackageManager component state and views. The static helpers here (row, positive, tap, dial,
 * lockChat) are package-visible.
 */
package com.lanlera.easyapplocker;

import static com.lanlera.easyapplocker.SettingsTest.click;
import static com.lanlera.easyapplocker.SettingsTest.fragment;
import static com.lanlera.easyapplocker.SettingsTest.idle;
import static com.lanlera.easyapplocker.SettingsTest.nextStarted;
import static com.lanlera.easyapplocker.SettingsTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lanlera.easyapplocker.settings.BackgroundsActivity;
import com.lanlera.easyapplocker.settings.cover.CoverFcActivity;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import app.api.AppPrefs;
import app.forceclose.ForceCloseFragment;
import app.lock.fragment.PatternLockFragment;
import app.settings.MainPreferencesFragment;

/** Lock-screen background, hiding the icon, the fake "app stopped" cover, manage space. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    static final String CHAT = SettingsTest.CHAT;

    @Before
    public void freshApp() {
        // Runs SettingsTest's setup on a throwaway instance, then installs CHAT with the label
        // "Chat". That label is what the fake cover quotes in "Unfortunately, Chat has stopped.".
        new SettingsTest().freshApp();
        FirstRunTest.installApp(CHAT, "Chat");
    }

    static View row(RecyclerView grid, int position) {
        // A RecyclerView creates view holders only after it is measured and laid out, so the grid
        // gets a tall exact size first. A position that is not laid out gives a null holder, and
        // the .itemView call then fails with a NullPointerException.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 4000);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Clicks the positive button of the most recently shown dialog, which must be an appcompat
     * AlertDialog or the cast fails. It then idles so work posted by the button's handler has run
     * before the caller asserts.
     */
    static void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A finger tap on the view (down, up); a second tap soon after makes a double tap. */
    static void tap(View view, long at) {
        // Touches at (5,5), inside the view, and lifts 50 ms later. The tests treat two calls 150
        // ms apart as a double tap, and a single call followed by 500 ms of idling as a single
        // tap.
        view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** An outgoing call, as the phone announces it; returns the number the call goes on with. */
    static String dial(Context context, String number) {
        // One-element array used as a mutable holder, because the anonymous receiver can only
        // capture effectively final locals.
        String[] result = new String[1];
        // The ordered broadcast starts with the number as its result data. App receivers may
        // rewrite or clear that data, and the final receiver given here runs last and reads what
        // is left. A null result means the call was cancelled.
        context.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number), null,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, Intent intent) {
                        result[0] = getResultData();
                    }
                }, null, Activity.RESULT_OK, number, null);
        // Delivers the broadcast to all receivers before the result is read.
        idle();
        return result[0];
    }

    static LockActivity lockChat() {
        // Opens the lock screen as it would appear for CHAT.
        return start(LockActivity.class, new Intent(RuntimeEnvironment.getApplication(), LockActivity.class).putExtra("packageName", CHAT));
    }

    @Test
    public void backgroundPickedOrAddedShowsBehindTheLock() throws Exception {
        // A real 300x600 portrait JPEG, so the pick and crop flows have a file to read. Its
        // portrait shape is what makes the later height > width check meaningful.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        MainActivity main = SettingsTest.mainOnTab(1);
        click(fragment(main, MainPreferencesFragment.class), "set_background");
        BackgroundsActivity backgrounds = start(BackgroundsActivity.class, nextStarted(main, BackgroundsActivity.class));
        RecyclerView grid = backgrounds.findViewById(R.id.recyclerView);
        // Three tiles at first: position 1 is the wallpaper tile drawn in colorPrimaryLight, and
        // position 2 is the "add" tile.
        assertEquals(3, grid.getAdapter().getItemCount());
        ImageView wallpaper = row(grid, 1).findViewById(R.id.image);
        assertEquals(wallpaper.getResources().getColor(R.color.colorPrimaryLight), ((ColorDrawable) wallpaper.getDrawable()).getColor());
        row(grid, 1).performClick();
        // Choosing the wallpaper turns on both show-background and use-wallpaper, and the lock
        // window then paints the same colour.
        assertTrue(AppPrefs.getInstance(main).isShowBackground() && AppPrefs.getInstance(main).isUseWallpaper());
        assertEquals(wallpaper.getResources().getColor(R.color.colorPrimaryLight), ((ColorDrawable) lockChat().getWindow().getDecorView().getBackground()).getColor());

        // "add": the picked photo goes through the crop into the grid.
        row(grid, 2).performClick();
        // The add tile asks for an image with PICK_IMAGES. Feeding the photo URI back makes the
        // fragment start the uCrop intent next.
        Intent pick = shadowOf(backgrounds).getNextStartedActivityForResult().intent;
        assertEquals("android.provider.action.PICK_IMAGES", pick.getAction());
        shadowOf(backgrounds).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadowOf(backgrounds).getNextStartedActivityForResult().intent;
        // Runs UCropActivity on that intent and hands its result code and data back, so the
        // cropped file reaches the grid.
        UCropActivity cropper = start(UCropActivity.class, crop);
        shadowOf(backgrounds).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        idle();
        // The count goes from 3 to 4. The new image sits at position 2: selecting it clears
        // use-wallpaper and shows its check mark.
        assertEquals(4, grid.getAdapter().getItemCount());
        row(grid, 2).performClick();
        assertFalse(AppPrefs.getInstance(main).isUseWallpaper());
        assertTrue(row(grid, 2).findViewById(R.id.imgSelect).getVisibility() == View.VISIBLE);

        // The lock now draws a bitmap, which stays portrait after cropping.
        Bitmap shown = ((BitmapDrawable) lockChat().getWindow().getDecorView().getBackground()).getBitmap();
        assertTrue(shown.getWidth() > 0 && shown.getHeight() > shown.getWidth());

        // A long press deletes a saved image.
        row(grid, 2).performLongClick();
        // The long press opens a confirmation. Confirming removes the tile and the file in
        // files/bg, which leaves that directory empty.
        positive();
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals(0, new File(backgrounds.getFilesDir(), "bg").list().length);

        // Below Android 11 the system's crop writes into the file it is given and may return no URI.
        app.settings.BackgroundFragment bg = (app.settings.BackgroundFragment) backgrounds.getSupportFragmentManager().getFragments().get(0);
        // With SDK 29 reported, the result for request code 2 leads to the system crop intent
        // instead of uCrop.
        SettingsTest.onAndroid(29, () -> bg.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo))));
        Intent systemCrop = shadowOf(backgrounds).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", systemCrop.getAction());
        // Puts a cropped image at bg.jpg in external storage, the file this flow hands to the
        // system crop.
        java.nio.file.Files.copy(photo.toPath(), new File(android.os.Environment.getExternalStorageDirectory(), "bg.jpg").toPath());
        // The result intent carries no URI, so the image must come from that file.
        shadowOf(backgrounds).receiveResult(systemCrop, Activity.RESULT_OK, new Intent());
        // Saving finishes asynchronously, so this polls up to 300 times at 10 ms (about 3 s). It
        // idles each time so posted UI updates run, and stops once the count leaves 3.
        for (int i = 0; i < 300 && grid.getAdapter().getItemCount() == 3; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(4, grid.getAdapter().getItemCount());
        // Exactly one saved file, since the earlier delete emptied the directory.
        assertEquals(1, new File(backgrounds.getFilesDir(), "bg").list().length);
    }

    @Test
    public void hidingTheIconDisablesTheLauncherAndTheLinkOrDialerLeadsBackIn() {
        MainActivity main = SettingsTest.mainOnTab(1);
        click(fragment(main, MainPreferencesFragment.class), "pref_key_hide_app");
        HideAppIconActivity hide = start(HideAppIconActivity.class, nextStarted(main, HideAppIconActivity.class));
        SwitchCompat hideSwitch = hide.findViewById(R.id.checkBox);
        PackageManager pm = hide.getPackageManager();
        ComponentName splash = new ComponentName(hide, SplashActivity.class);

        hideSwitch.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(hideSwitch.isChecked());
        assertNotEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(splash));

        hideSwitch.performClick();
        positive();
        // Confirming disables the SplashActivity component and stores the pref as true.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(splash));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(hide).getBoolean("pref_key_hide_app", false));
        Intent link = shadowOf(hide).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // Hiding also opens a VIEW link. Its resolved activity has MyLockActivity as
        // targetActivity, so the link lands on an alias of the app's own lock.
        assertEquals(MyLockActivity.class.getName(), pm.resolveActivity(link, 0).activityInfo.targetActivity);

        // The way in from the dialer needs the outgoing-call permission, asked for on hiding and on Try.
        assertEquals(Manifest.permission.PROCESS_OUTGOING_CALLS, shadowOf(hide).getLastRequestedPermission().requestedPermissions[0]);
        // Without the permission granted, Try only asks for it again. The loop drains every
        // started intent and checks that none of them is a DIAL.
        hide.findViewById(R.id.btnTry).performClick();
        for (Intent asked; (asked = shadowOf(hide).getNextStartedActivity()) != null; ) {
            assertNotEquals(Intent.ACTION_DIAL, asked.getAction());
        }
        shadowOf(hide.getApplication()).grantPermissions(Manifest.permission.PROCESS_OUTGOING_CALLS);
        hide.findViewById(R.id.btnTry).performClick();
        // Once the permission is granted, Try opens the dialer.
        assertEquals(Intent.ACTION_DIAL, shadowOf(hide).getNextStartedActivity().getAction());
        // Dialling #000 cancels the call and opens the app's own lock; another number goes through.
        assertEquals("123", dial(hide, "123"));
        assertNull(shadowOf(hide.getApplication()).getNextStartedActivity());
        // "#000" has its result data cleared and MyLockActivity started from the application
        // context.
        assertNull(dial(hide, "#000"));
        assertEquals(MyLockActivity.class.getName(), shadowOf(hide.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // Turning the switch off needs no dialog. The default of true in the next check proves the
        // pref was actually written as false.
        hideSwitch.performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(splash));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(hide).getBoolean("pref_key_hide_app", true));
    }

    @Test
    public void fakeCoverShowsFirstAndTheTapsLeadOn() {
        // A controller is kept, unlike mainOnTab, so pause and resume can be driven later to
        // refresh the settings list.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ((ViewPager) controller.get().findViewById(R.id.viewPager)).setCurrentItem(1);
        MainPreferencesFragment settings = fragment(controller.get(), MainPreferencesFragment.class);
        click(settings, "pref_key_fake_cover");
        Intent coverIntent = nextStarted(controller.get(), CoverFcActivity.class);

        // Trying the cover: a single tap leaves it off, a double tap turns it on.
        CoverFcActivity cover = start(CoverFcActivity.class, coverIntent);
        tap(cover.findViewById(R.id.btnOk), SystemClock.uptimeMillis());
        // Idling 500 ms lets a pending single-tap decision fire. A single tap closes the trial
        // without enabling the cover.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(cover.isFinishing());
        assertFalse(AppPrefs.getInstance(cover).isFakeCover());
        // The same intent is reused for a fresh trial.
        cover = start(CoverFcActivity.class, coverIntent);
        long now = SystemClock.uptimeMillis();
        tap(cover.findViewById(R.id.btnOk), now);
        // Two taps 150 ms apart enable the cover and close the trial.
        tap(cover.findViewById(R.id.btnOk), now + 150);
        assertTrue(cover.isFinishing());
        assertTrue(AppPrefs.getInstance(cover).isFakeCover());
        // Pausing and resuming the main screen is what brings the switch in line with the stored
        // pref.
        controller.pause().resume();
        idle();
        assertTrue(((TwoStatePreference) settings.findPreference("pref_key_fake_cover")).isChecked());

        // A locked app shows the fake message: a tap leaves for home, a double tap opens the lock.
        LockActivity lock = lockChat();
        // With the cover on, the lock shows the fake force-close screen, which quotes the app's
        // label.
        assertTrue(lock.contentFragment instanceof ForceCloseFragment);
        assertEquals("Unfortunately, Chat has stopped.", ((TextView) lock.findViewById(R.id.tvMessage)).getText().toString());
        tap(lock.findViewById(R.id.btnOk), SystemClock.uptimeMillis());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // A single tap sends the user home and finishes the lock without adding CHAT to
        // unlockedApps.
        assertTrue(shadowOf(lock).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(lock.isFinishing());
        assertFalse(MainService.unlockedApps.containsKey(CHAT));
        lock = lockChat();
        now = SystemClock.uptimeMillis();
        tap(lock.findViewById(R.id.btnOk), now);
        tap(lock.findViewById(R.id.btnOk), now + 150);
        // A double tap swaps in the pattern lock in the same activity, which keeps running.
        assertTrue(lock.contentFragment instanceof PatternLockFragment);
        assertFalse(lock.isFinishing());

        click(settings, "pref_key_fake_cover");
        // Clicking the pref again turns the cover off, and a new lock goes straight to the
        // pattern.
        assertFalse(AppPrefs.getInstance(lock).isFakeCover());
        assertTrue(lockChat().contentFragment instanceof PatternLockFragment);
    }

    @Test
    public void manageSpaceShowsTheDataSizeAndClearsIt() throws Exception {
        // A bare, unstarted Activity serves only as a Context for reading the manifest's
        // manageSpaceActivityName.
        Activity app = Robolectric.buildActivity(Activity.class).get();
        String name = app.getPackageManager().getApplicationInfo(app.getPackageName(), 0).manageSpaceActivityName;
        // The intent is built from the manifest entry, so starting it as ManagerSpaceActivity
        // checks that the manifest names that class.
        Intent manage = new Intent().setClassName(app.getPackageName(), name);
        String before = ((TextView) start(ManagerSpaceActivity.class, manage).findViewById(R.id.tvData)).getText().toString();
        // Writes 50,000 zero bytes into the files directory, so the reported size differs from the
        // baseline read just before.
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "notes.bin"))) {
            out.write(new byte[50000]);
        }
        ManagerSpaceActivity manager = start(ManagerSpaceActivity.class, manage);
        String after = ((TextView) manager.findViewById(R.id.tvData)).getText().toString();
        assertNotEquals(before, after);
        assertTrue(after, after.startsWith("App data: ") && after.endsWith("KB"));

        // The clear row asks for confirmation. Confirming requests that the user data of this
        // package be cleared and then finishes the screen.
        manager.findViewById(R.id.llClear).performClick();
        positive();
        // The system does the clearing; the phone records the request.
        assertEquals(java.util.Collections.singletonList(manager.getPackageName()),
                ((ShadowApplicationPackageManager) Shadow.extract(manager.getPackageManager())).getClearedApplicationUserDataPackages());
        assertTrue(manager.isFinishing());
    }
}
