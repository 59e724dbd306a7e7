/*
 * Robolectric tests of break-in alerts from start to end. Wrong patterns on the lock screen of an
 * installed "Notes" package write a record with a front-camera photo. The list screen shows, opens
 * and deletes records, and the details and settings screens show and store their values. The mail
 * report runs through job 101 and MainService command 9. setUp resets the AppPrefs singleton,
 * stores the unlock pattern and installs the package, and each test makes its own records and
 * screens.
 */
package com.lanlera.easyapplocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.viewpager.widget.ViewPager;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.lanlera.easyapplocker.breakin.BreakInAlertActivity;
import com.lanlera.easyapplocker.breakin.BreakInDetailsActivity;
import com.lanlera.easyapplocker.breakin.BreakInSettingsActivity;
import com.lanlera.easyapplocker.db.BreakInItem;
import com.lanlera.easyapplocker.db.DBAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.api.AppPrefs;
import app.util.PatternPrefs;
import app.util.PrefsUtils;
import app.util.TimeFormat;
import me.zhanghai.android.patternlock.PatternView;

/** Break-in photo on failed unlocks, the list, the details, the settings and the e-mail report. */
@RunWith(RobolectricTestRunner.class)
public class BreakInTest {
    /**
     * Package the lock screen is shown for. setUp installs it with the label "Notes", which is the
     * app name the records carry.
     */
    private static final String NOTES = "com.example.notes";
    /**
     * The correct pattern as cell digits. cells() turns "0125" into the cells (0,0), (0,1), (0,2)
     * and (1,2).
     */
    private static final String PATTERN = "0125";
    private Application app;
    private AppPrefs prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clears the static AppPrefs instance, so getInstance builds a fresh one for this test
        // instead of reusing one from an earlier test in the same JVM.
        org.robolectric.util.ReflectionHelpers.setStaticField(AppPrefs.class, "instance", null);
        prefs = AppPrefs.getInstance(app);
        // MainService.unlockedApps is static and so outlives a test. It is emptied so every test
        // starts with it empty.
        MainService.unlockedApps.clear();
        PatternPrefs.savePattern(cells(PATTERN), app);
        PackageInfo info = new PackageInfo();
        info.packageName = NOTES;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = NOTES;
        info.applicationInfo.nonLocalizedLabel = "Notes";
        // Registers the package with its label, so the label can be resolved from the package name
        // the lock screen is shown for.
        shadowOf(app.getPackageManager()).installPackage(info);
        // The AsyncTasks of the app run at once on the calling thread; their results come on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Closes the DBAdapter instance the test used, after each test.
        DBAdapter.instance(app).close();
    }

    private static ArrayList<PatternView.Cell> cells(String digits) {
        ArrayList<PatternView.Cell> cells = new ArrayList<>();
        for (char c : digits.toCharArray()) {
            // Digit d maps to row d/3 and column d%3 of the 3×3 grid, so 4 is (1,1) and 8 is
            // (2,2).
            cells.add(PatternView.Cell.of((c - '0') / 3, (c - '0') % 3));
        }
        return cells;
    }

    private static void idle() {
        // Advances the paused main looper by 50 ms, running the messages due by then, such as the
        // AsyncTask results setUp sends there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private static void drawPattern(Activity activity, String cells) {
        // The digit string becomes an int array and is drawn on the activity's pattern view
        // through FirstRunTest's helpers.
        FirstRunTest.draw(FirstRunTest.patternView(activity), cells.chars().map(c -> c - '0').toArray());
    }

    private static void addFrontCamera() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers camera 0 as front-facing. The no-front-camera test replaces it with a back
        // camera to show that records need a front one.
        ShadowCamera.addCameraInfo(0, front);
    }

    /** The lock screen MainService starts for a locked app coming to the front. */
    private ActivityController<LockActivity> lockScreen() {
        // showLockFor starts the lock activity on the application. The started intent is taken
        // from there and used to build the activity, so the screen gets the same extras a real
        // start would.
        MainService.showLockFor(app, NOTES);
        Intent lock = shadowOf(app).getNextStartedActivity();
        // setup runs create, start and resume, so the pattern view is ready for drawing.
        ActivityController<LockActivity> screen = Robolectric.buildActivity(LockActivity.class, lock).setup();
        idle();
        return screen;
    }

    private List<BreakInItem> records() {
        return DBAdapter.instance(app).getAllBreakInItems();
    }

    /**
     * Inserts a record with a one-minute span and three failures. pics is the ';'-separated list
     * of photo names that deletion and the details pager read.
     */
    private BreakInItem record(String app, long start, String pics) {
        BreakInItem item = new BreakInItem();
        item.appName = app;
        item.startTime = start;
        item.endTime = start + 60000;
        item.failedCount = 3;
        item.picFile = pics;
        DBAdapter.instance(this.app).insertBreakInItem(item);
        return item;
    }

    private File jpeg(String name) throws Exception {
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a real 40×30 JPEG, so the details pager has an image it can decode and
            // deletion has a real file to remove.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** With alerts on, the wrong patterns of a locked app from the count set take a front-camera photo and write a record. */
    @Test
    public void wrongPatternsFromTheSetCountTakeAPhotoAndWriteARecord() {
        addFrontCamera();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        prefs.setBreakInAlerts(true);
        // A breakin_time of "2" makes the second wrong pattern take the photo. auto_send_to_mail
        // lets the new record start the report.
        PrefsUtils.getDefaultPrefs(app).edit()
                .putString("breakin_time", "2").putBoolean("auto_send_to_mail", true).commit();
        ActivityController<LockActivity> screen = lockScreen();

        drawPattern(screen.get(), "0124");
        // One wrong pattern is below the count of 2, so no record is written yet.
        assertTrue(records().isEmpty());
        drawPattern(screen.get(), "0124");
        List<BreakInItem> items = records();
        assertEquals(1, items.size());
        BreakInItem item = items.get(0);
        assertEquals("Notes", item.appName);
        // failedCount is 2, the attempt at which the record was written, and unlock is 0 while the
        // app is still locked.
        assertEquals(2, item.failedCount);
        assertEquals(0, item.unlock);
        assertTrue(item.picFile.matches("breakin\\d+\\.jpg"));
        assertTrue(new File(app.getFilesDir(), item.picFile).isFile());
        assertTrue(item.endTime >= item.startTime);
        // The new record counts as unread until the list screen marks it read.
        assertEquals(1, DBAdapter.instance(app).getNewBreakInItemCount());
        // The new record starts the report: command 9 of MainService and job 101.
        Intent command = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), command.getComponent().getClassName());
        assertEquals(9, command.getIntExtra("command", 0));
        JobScheduler jobs = (JobScheduler) app.getSystemService(Activity.JOB_SCHEDULER_SERVICE);
        // The report job is scheduled with id 101 and runs in MyJobService.
        assertEquals(MyJobService.class.getName(), jobs.getPendingJob(101).getService().getClassName());

        // The right pattern lets the app through; the closed screen stores the result.
        drawPattern(screen.get(), PATTERN);
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        idle();
        item = records().get(0);
        // After the right pattern unlock becomes 1, and failedCount stays 2, so the correct
        // pattern is not counted as a failure.
        assertEquals(1, item.unlock);
        assertEquals(2, item.failedCount);
    }

    /** No record with alerts off, nor when the phone has no front camera. */
    @Test
    public void noRecordWithAlertsOffOrWithoutFrontCamera() {
        // A front camera and the camera permission are present, but alerts were never switched on,
        // so a wrong pattern writes nothing.
        addFrontCamera();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<LockActivity> screen = lockScreen();
        drawPattern(screen.get(), "0124");
        screen.pause().stop().destroy();
        assertTrue(records().isEmpty());

        // Second half: alerts are on, but camera 0 is now back-facing, so two wrong patterns still
        // write no record.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        prefs.setBreakInAlerts(true);
        screen = lockScreen();
        drawPattern(screen.get(), "0124");
        drawPattern(screen.get(), "0124");
        screen.pause().stop().destroy();
        idle();
        assertTrue(records().isEmpty());
        // Without a record, no report command is started either.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** The list screen: the switch asks for the camera, records newest first, reading clears the new mark, a tap opens the details. */
    @Test
    public void alertScreenSwitchesAlertsOnAndListsTheRecordsNewestFirst() {
        // Two unread records, with Maps starting later than Notes.
        BreakInItem older = record("Notes", 1000000L, "a.jpg");
        BreakInItem newer = record("Maps", 2000000L, "b.jpg");
        assertEquals(2, DBAdapter.instance(app).getNewBreakInItemCount());

        ActivityController<BreakInAlertActivity> controller = Robolectric.buildActivity(BreakInAlertActivity.class,
                new Intent(app, BreakInAlertActivity.class)).setup();
        BreakInAlertActivity screen = controller.get();
        idle();
        // Opening the list marks both records read.
        assertEquals(0, DBAdapter.instance(app).getNewBreakInItemCount());
        ListView list = screen.findViewById(R.id.listView);
        assertEquals(2, list.getChildCount());
        // Maps, the later record, is the first row.
        assertEquals("Maps", ((TextView) list.getChildAt(0).findViewById(R.id.tvApp)).getText().toString());
        assertEquals(TimeFormat.formatTime(app, older.startTime),
                ((TextView) list.getChildAt(1).findViewById(R.id.tvStartTime)).getText().toString());

        // Alerts on needs the camera: asked first, stored once granted.
        SwitchCompat toggle = screen.findViewById(R.id.checkBox);
        assertFalse(toggle.isChecked());
        // Tapping the switch without the camera permission leaves alerts off and requests CAMERA
        // first.
        toggle.performClick();
        assertFalse(prefs.isBreakInAlerts());
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The grant is delivered by hand through onRequestPermissionsResult, and only then are
        // alerts stored as on.
        screen.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(prefs.isBreakInAlerts());
        // Without the camera any more, the screen turns alerts off again.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        // Pausing and resuming makes the screen check the permission again. With the permission
        // now denied, it turns alerts and the switch off.
        controller.pause().resume();
        assertFalse(prefs.isBreakInAlerts());
        assertFalse(toggle.isChecked());

        // Row 0 is the Maps record, so the details intent must carry its id.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals(BreakInDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(newer.id, ((BreakInItem) details.getSerializableExtra("BreakInItem")).id);
        // The llSettings row opens the break-in settings screen.
        screen.findViewById(R.id.llSettings).performClick();
        assertEquals(BreakInSettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** A long press on a record asks, then deletes it with its photos, or deletes all; the list shows the rest. */
    @Test
    public void longPressDeletesARecordWithItsPhotosOrAll() throws Exception {
        File kept = jpeg("kept.jpg");
        File[] deleted = {jpeg("gone1.jpg"), jpeg("gone2.jpg")};
        record("Notes", 1000000L, "kept.jpg");
        // The Maps record starts later and has two photos, so it is row 0 in the list.
        record("Maps", 2000000L, "gone1.jpg;gone2.jpg");
        BreakInAlertActivity screen = Robolectric.buildActivity(BreakInAlertActivity.class, new Intent(app, BreakInAlertActivity.class)).setup().get();
        ListView list = screen.findViewById(R.id.listView);
        // Cancel in the long-press dialog leaves both records in place.
        list.getChildAt(0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, DBAdapter.instance(app).getAllBreakInItems().size());

        list.getChildAt(0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Notes", DBAdapter.instance(app).getAllBreakInItems().get(0).appName);
        assertEquals(1, DBAdapter.instance(app).getAllBreakInItems().size());
        assertFalse(deleted[0].exists() || deleted[1].exists());
        assertTrue(kept.exists());
        assertEquals(1, list.getChildCount());
        assertEquals("Notes", ((TextView) list.getChildAt(0).findViewById(R.id.tvApp)).getText().toString());

        list.getChildAt(0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(DBAdapter.instance(app).getAllBreakInItems().isEmpty());
        assertFalse(kept.exists());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvEmpty).getVisibility());
    }

    /** The details of a record, opened from the list: its photos in a pager, times, app, result and count. */
    @Test
    public void detailsShowThePhotosAndTimesOfTheRecord() throws Exception {
        jpeg("breakin1.jpg");
        jpeg("breakin2.jpg");
        // Two photo names give a pager of two pages, so the counter reads "1/2".
        BreakInItem item = record("Notes", 1500000000000L, "breakin1.jpg;breakin2.jpg");
        BreakInAlertActivity list = Robolectric.buildActivity(BreakInAlertActivity.class, new Intent(app, BreakInAlertActivity.class)).setup().get();
        ListView rows = list.findViewById(R.id.listView);
        rows.performItemClick(rows.getChildAt(0), 0, 0);

        BreakInDetailsActivity details = Robolectric.buildActivity(BreakInDetailsActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        idle();
        assertEquals(TimeFormat.formatTime(app, item.startTime), ((TextView) details.findViewById(R.id.tvStartTime)).getText().toString());
        assertEquals(TimeFormat.formatTime(app, item.endTime), ((TextView) details.findViewById(R.id.tvEndTime)).getText().toString());
        assertEquals("Notes", ((TextView) details.findViewById(R.id.tvApp)).getText().toString());
        // failedCount 3 comes from record(), and unlock 0 shows the failure text.
        assertEquals("3", ((TextView) details.findViewById(R.id.tvFailureCount)).getText().toString());
        assertEquals(app.getString(R.string.failure), ((TextView) details.findViewById(R.id.tvUnlock)).getText().toString());
        TextView count = details.findViewById(R.id.tvCount);
        assertEquals("1/2", count.getText().toString());
        ViewPager pager = details.findViewById(R.id.viewPager);
        SubsamplingScaleImageView photo = pager.getChildAt(0).findViewById(R.id.wivPhoto);
        assertTrue(photo.hasImage());
        // Moving the pager to the second page updates the counter to "2/2".
        pager.setCurrentItem(1, false);
        assertEquals("2/2", count.getText().toString());
    }

    /** The settings: the delay summary, the sender account with its token, the recipient (refused when invalid). */
    @Test
    public void settingsSaveTheSenderAccountAndAValidRecipient() {
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        BreakInSettingsActivity screen = Robolectric.buildActivity(BreakInSettingsActivity.class,
                new Intent(app, BreakInSettingsActivity.class)).setup().get();
        // The phone's Google account (Robolectric keeps accounts per context).
        Account ann = new Account("ann@example.com", "com.google");
        AccountManager accounts = AccountManager.get(screen);
        shadowOf(accounts).addAuthenticator("com.google");
        shadowOf(accounts).addAccount(ann);
        // The token is stored under the mail scope. The settings read it once this account is
        // chosen.
        accounts.setAuthToken(ann, "oauth2:https://mail.google.com", "token-1");
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.fragment);
        Preference time = fragment.findPreference("breakin_time");
        // The default summary shows a count of 1. Sending "3" through the change listener updates
        // the summary to 3.
        assertEquals(app.getString(R.string.breakin_time_summary, 1), time.getSummary().toString());
        time.callChangeListener("3");
        assertEquals(app.getString(R.string.breakin_time_summary, 3), time.getSummary().toString());

        // The sender: the account chooser, then its mail token.
        Preference sender = fragment.findPreference("sender_email");
        sender.performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Simulates the account chooser returning ann's name as its result.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ann.name));
        idle();
        assertEquals(ann.name, prefs.getSenderEmail());
        // The settings fetched and stored the token that AccountManager holds for the chosen
        // account.
        assertEquals("token-1", prefs.getAccountAuthToken());
        assertEquals(ann.name, sender.getSummary().toString());

        Preference recipient = fragment.findPreference("recipient_email");
        recipient.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText edit = dialog.findViewById(R.id.editText);
        // An invalid address shows a toast, keeps the dialog open and stores nothing.
        edit.setText("not an address");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals("", prefs.getRecipientEmail());
        // A valid address is stored, shown as the summary, and the dialog closes.
        edit.setText("bob@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("bob@example.com", prefs.getRecipientEmail());
        assertEquals("bob@example.com", recipient.getSummary().toString());
    }

    /**
     * Mail prerequisites. AccountManager holds the token "fresh" while the prefs hold "stale", so
     * a change to "fresh" shows that the sender renewed the token. A recipient is also set and
     * auto-send is on.
     */
    private void mailSetUp() {
        Account ann = new Account("ann@example.com", "com.google");
        AccountManager accounts = AccountManager.get(app);
        shadowOf(accounts).addAccount(ann);
        accounts.setAuthToken(ann, "oauth2:https://mail.google.com", "fresh");
        prefs.setSenderEmail(ann.name);
        prefs.setAccountAuthToken("stale");
        prefs.setRecipientEmail("bob@example.com");
        PrefsUtils.getDefaultPrefs(app).edit()
                .putBoolean("auto_send_to_mail", true).commit();
    }

    /**
     * Polls up to 500 times, 10 ms apart (about 5 s), because the checked work runs on another
     * thread. The test fails if the condition never becomes true.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Job 101 picks up the unsent records and reaches MailSender, which stops at the blank SMTP host; the records stay unsent and the job asks for a retry. */
    @Test
    public void reportJobPicksUpUnsentRecordsAndReachesMailSender() throws Exception {
        mailSetUp();
        record("Notes", 1000000L, "breakin1.jpg");
        MyJobService service = Robolectric.buildService(MyJobService.class).create().get();
        // Only the job id, 101, matters here; the other fields are null or false.
        JobParameters params = new JobParameters(null, null, 101, null, null, null, 0, false, false, false, null, null, null);
        // onStartJob returning true means the job goes on working after the call returns.
        assertTrue(service.onStartJob(params));
        ShadowJobService job = Shadow.extract(service);
        waitFor(job::getIsJobFinished);
        // MailSender renewed the account token before its SMTP connect.
        assertEquals("fresh", prefs.getAccountAuthToken());
        // The send stops at the SMTP host, so the job asks to be rescheduled and the record still
        // counts as needing upload.
        assertTrue(job.getIsRescheduleNeeded());
        assertEquals(1, DBAdapter.instance(app).getAllNeedUploadBreakInItemsCount());
    }

    /** Command 9 of MainService sends only with auto-send on, and only records not yet sent nor read. */
    @Test
    public void command9SendsOnlyWithAutoSendOnAndUnreadUnsentRecords() throws Exception {
        mailSetUp();
        record("Notes", 1000000L, "breakin1.jpg");
        // First run: the only record is read, so command 9 sends nothing and the token is still
        // "stale" after 200 ms.
        DBAdapter.instance(app).setAllBreakInItemsRead(1);
        Robolectric.buildService(MainService.class, MainService.commandIntent(app, 9)).create().startCommand(0, 1);
        Thread.sleep(200);
        assertEquals("stale", prefs.getAccountAuthToken());

        // Second run: a new unread, unsent record exists, but auto-send is off, so the token stays
        // "stale".
        record("Notes", 2000000L, "breakin2.jpg");
        PrefsUtils.getDefaultPrefs(app).edit()
                .putBoolean("auto_send_to_mail", false).commit();
        Robolectric.buildService(MainService.class, MainService.commandIntent(app, 9)).create().startCommand(0, 2);
        Thread.sleep(200);
        assertEquals("stale", prefs.getAccountAuthToken());

        // Third run: auto-send is on and an unread record exists, so the sender renews the token
        // to "fresh". The record still counts as unsent.
        PrefsUtils.getDefaultPrefs(app).edit()
                .putBoolean("auto_send_to_mail", true).commit();
        Robolectric.buildService(MainService.class, MainService.commandIntent(app, 9)).create().startCommand(0, 3);
        waitFor(() -> "fresh".equals(prefs.getAccountAuthToken()));
        assertEquals(1, DBAdapter.instance(app).getAllNeedUploadBreakInItemsCount());
        Thread.sleep(300);
    }
}
