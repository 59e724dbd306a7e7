/*
 * Robolectric tests drive the app's activities, its messaging service and the AppPrefs singleton
 * to check when ads show, how remote defaults and a push update message reach preferences and the
 * splash screen, and how the remove-ads purchase is restored or cleared. setUp resets the AppPrefs
 * singleton, the purchase hook in IabHelper and the static daily click limit before each test, and
 * tearDown clears the hook again, so state set in one test does not leak into the next. Helpers
 * idle the main looper after starting screens so that posted work has run before anything is
 * asserted.
 */
package com.lanlera.easyapplocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;
import com.google.v3.util.IabHelper;
import com.lanlera.easyapplocker.ads.AdManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import app.api.AppPrefs;

/** Ads, remote config, the push update message and the remove-ads purchase. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * Robolectric hands each test its own application; prefs is bound to it in setUp.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AppPrefs prefs;

    /** AppPrefs is a process-wide singleton: each test binds it to its own fresh application. */
    @Before
    public void setUp() throws Exception {
        // Clearing the static instance makes getInstance on the next line build a new AppPrefs for
        // this test's application instead of returning one bound to an earlier test's application.
        org.robolectric.util.ReflectionHelpers.setStaticField(AppPrefs.class, "instance", null);
        prefs = AppPrefs.getInstance(app);
        // Null means the hook reports no owned SKU, so inventory queries find nothing unless a
        // test sets one.
        IabHelper.setPurchasedForTest(null);
        // A static outlives the test, so the limit is put back to 5: remoteDefaultsReachAppPrefs
        // lowers it, and the vault test's click loop runs this many times.
        AppPrefs.maxAdClicksDaily = 5;
    }

    @After
    public void tearDown() {
        // The hook is static too, so a purchase set by a test is cleared even when that test
        // fails.
        IabHelper.setPurchasedForTest(null);
    }

    private static void idle() {
        // Runs the tasks already due on the main looper, so callbacks posted during setup finish
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity startMain() {
        // setup() runs create, start, resume and makes the window visible; the idle afterwards
        // lets work those callbacks posted run before the activity is returned.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        idle();
        return main;
    }

    private static Menu optionsMenu(MainActivity main) {
        // The shadow keeps the menu the activity last built, so tests call this again after a
        // click instead of holding an old Menu.
        return shadowOf(main).getOptionsMenu();
    }

    /** The vault screen; named by class name while the vault's files are still on their way into the build. */
    private static Class<? extends Activity> vaultActivity() throws ClassNotFoundException {
        // asSubclass checks that the loaded class extends Activity before it is passed to
        // buildActivity.
        return Class.forName("com.lanlera.easyapplocker.vault.VaultActivity").asSubclass(Activity.class);
    }

    @Test
    public void vaultOpensWithAdsAllowedAndWithAdsOff() throws Exception {
        // The app starts from its launcher, which starts the ad SDK.
        Robolectric.buildActivity(SplashActivity.class, new Intent(app, SplashActivity.class)).setup();
        idle();
        ActivityController<? extends Activity> allowed = Robolectric.buildActivity(vaultActivity(), new Intent(app, vaultActivity())).setup();
        idle();
        ViewGroup container = allowed.get().findViewById(R.id.adContainer);
        // The banner is attached and asked for an ad; the stand-ins deliver none, and no interstitial loads.
        assertEquals(1, container.getChildCount());
        assertEquals(View.VISIBLE, container.getVisibility());
        assertFalse(AdManager.getInstance(app).isAdLoaded());
        // The first screen is torn down before clicks are added, so the second build shows the
        // container exactly as onCreate sets it up with ads off.
        allowed.pause().stop().destroy();

        // Ads stop for the day once the daily click limit is reached, and the container hides.
        for (int i = 0; i < AppPrefs.maxAdClicksDaily; i++) {
            // After setUp the limit is 5, so five clicks reach it and shouldShowAds turns false at
            // that count.
            prefs.addAdClick();
        }
        assertFalse(prefs.shouldShowAds());
        Activity off = Robolectric.buildActivity(vaultActivity(), new Intent(app, vaultActivity())).setup().get();
        idle();
        container = off.findViewById(R.id.adContainer);
        // With ads off no banner view is added at all, so the container holds zero children rather
        // than an empty banner.
        assertEquals(0, container.getChildCount());
        assertEquals(View.GONE, container.getVisibility());
    }

    @Test
    public void adsFollowPremiumAndTheRemoteBlacklist() {
        assertTrue(prefs.shouldShowAds());
        prefs.setGaidBlacklisted(true);
        // Each reason is checked alone: the blacklist flag is cleared before premium is set, so
        // the last false comes from premium only.
        assertFalse(prefs.shouldShowAds());
        prefs.setGaidBlacklisted(false);
        prefs.setPremium(true);
        assertFalse(prefs.shouldShowAds());
    }

    @Test
    public void remoteDefaultsReachAppPrefs() {
        // Both statics are set to values the remote defaults differ from, so the asserts after
        // startMain prove that starting MainActivity wrote the defaults back: limit 5 and
        // canUseApp true.
        AppPrefs.maxAdClicksDaily = 1;
        AppPrefs.canUseApp = false;
        startMain();
        assertEquals(5, AppPrefs.maxAdClicksDaily);
        assertTrue(AppPrefs.canUseApp);
        // The default preference file is named packageName_preferences; -1 as the fallback tells a
        // missing key apart from a stored 0.
        assertEquals(0, app.getSharedPreferences(app.getPackageName() + "_preferences", 0).getInt("remote_version_code", -1));
    }

    @Test
    public void pushWithNewerVersionOffersTheUpdate() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Map<String, String> data = new HashMap<>();
        data.put("needUpdate", "1");
        data.put("versionCode", "7");
        // The notification carries only a body; the title checked below comes from
        // R.string.update, and versionCode 7 is parsed from the data map into prefs.
        service.onMessageReceived(new RemoteMessage("sender", data, new RemoteMessage.Notification(null, "Version 7 is out")));
        assertEquals(7, prefs.getLatestVersionCode());

        NotificationManager manager = (NotificationManager) app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // On Android 8 and later a notification posted to a channel that does not exist is not
        // shown, so the channel must have been created.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        assertEquals(app.getString(R.string.update), shadowOf(notification).getContentTitle().toString());
        // getSavedIntent returns the intent wrapped in the PendingIntent: it opens SplashActivity
        // and carries needUpdate as the string "true".
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("true", open.getStringExtra("needUpdate"));

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, open).setup().get();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // While the offer is open nothing starts; the splash waits for the user's choice.
        assertNull(shadowOf(splash).getNextStartedActivity());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent market = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
        assertTrue(splash.isFinishing());

        // Declining goes on into the app with the message's extras.
        splash = Robolectric.buildActivity(SplashActivity.class, open).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // A second splash built from the same intent shows the offer again; its negative button
        // continues to GuideActivity and passes versionCode "7" along.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("7", next.getStringExtra("versionCode"));
    }

    @Test
    public void pushWithCurrentVersionStartsTheAppWithoutOffer() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        Map<String, String> data = new HashMap<>();
        data.put("versionCode", "1");
        // Only versionCode 1 and no needUpdate key are sent, and the splash below is expected to
        // show no offer.
        service.onMessageReceived(new RemoteMessage("sender", data, new RemoteMessage.Notification("News", "")));
        // The splash starts from a plain launcher intent, not the notification's, and goes
        // straight on to GuideActivity.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(app, SplashActivity.class)).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(GuideActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void removeAdsStaysUnpaidUntilBought() {
        MainActivity main = startMain();
        assertFalse(prefs.checkIm());
        Menu menu = optionsMenu(main);
        assertNotNull(menu.findItem(R.id.menu_remove_ads));

        // With no owned SKU the buy flow fails: an R.string.error toast shows, and both the flag
        // and the menu item stay as they were.
        shadowOf(main).clickMenuItem(R.id.menu_remove_ads);
        idle();
        assertFalse(prefs.checkIm());
        assertEquals(app.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertNotNull(optionsMenu(main).findItem(R.id.menu_remove_ads));

        // Bought elsewhere (the store says "already owned"): the inventory is queried again and the item goes.
        IabHelper.setPurchasedForTest("remove_ads");
        shadowOf(main).clickMenuItem(R.id.menu_remove_ads);
        idle();
        // The second click sets checkIm, the rebuilt menu no longer has the item, and the premium
        // state also turns ads off.
        assertTrue(prefs.checkIm());
        assertNull(optionsMenu(main).findItem(R.id.menu_remove_ads));
        assertFalse(prefs.shouldShowAds());
    }

    @Test
    public void startRestoresOrClearsThePurchase() {
        IabHelper.setPurchasedForTest("remove_ads");
        // Starting MainActivity queries the inventory, so the owned SKU sets checkIm and removes
        // the menu item.
        MainActivity main = startMain();
        assertTrue(prefs.checkIm());
        assertNull(optionsMenu(main).findItem(R.id.menu_remove_ads));

        IabHelper.setPurchasedForTest(null);
        // Starting again with no owned SKU shows the startup check also clears the flag, not only
        // sets it.
        main = startMain();
        assertFalse(prefs.checkIm());
        assertNotNull(optionsMenu(main).findItem(R.id.menu_remove_ads));
    }
}
