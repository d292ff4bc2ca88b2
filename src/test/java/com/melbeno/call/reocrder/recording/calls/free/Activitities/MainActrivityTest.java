/*
 * Robolectric tests for MainActrivity's tab bar, navigation drawer, privacy dialog, old-recording
 * cleanup and vendor auto-start prompt. Each test builds the activity through start(), which also
 * runs 300 ms of queued main-looper work. settle() draws frames so drawer animations finish, and
 * waitUntil() polls in real time for work done off the main thread. setUp clears SplashScreen's
 * static list and grants the permissions before any activity is built.
 */
package com.melbeno.call.reocrder.recording.calls.free.Activitities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.melbeno.call.reocrder.recording.calls.free.Models.CallHistoryItem;
import com.melbeno.call.reocrder.recording.calls.free.R;
import com.melbeno.call.reocrder.recording.calls.free.helpers.AppPaths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActrivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // loadedItems is static and outlives a test's application, so it is cleared here. The
        // cleanup test fills it before calling start().
        SplashScreen.loadedItems = null;
        // Grants READ_EXTERNAL_STORAGE and READ_CONTACTS together with the four that
        // PermissionActivityTest treats as core.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS);
    }

    private MainActrivity start() {
        MainActrivity activity = Robolectric.buildActivity(MainActrivity.class).setup().get();
        // Runs 300 ms of posted main-looper work, so delayed tasks from startup have run before
        // the test looks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return activity;
    }

    /** Lets the drawer's slide run: it advances in computeScroll on each frame the window draws. */
    private static void settle(MainActrivity activity) {
        View decor = activity.getWindow().getDecorView();
        // The canvas only gives draw() a target. Twenty frames of 50 ms give the drawer one second
        // of looper time to slide shut.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            decor.draw(canvas);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 250 passes of 20 ms, about five seconds of real time. On timeout it returns
        // quietly and the next assertion reports the failure. Each pass idles the main looper so
        // results posted from background threads get delivered.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void tappingATabSwitchesThePage() {
        MainActrivity activity = start();
        int width = activity.tabBar.getWidth();
        assertTrue(width > 0);
        // The order 2, 3, 1, 0 makes every tap change the page, starting from page 0.
        for (int tab : new int[]{2, 3, 1, 0}) {
            // Centre of the tab in a four-tab bar: with width 400, tab 2 gives 400 * 2.5 / 4 =
            // 250.
            float x = width * (tab + 0.5f) / 4;
            long now = SystemClock.uptimeMillis();
            // A down and an up at one point with no delay are read as a tap.
            activity.tabBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
            activity.tabBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(tab, activity.viewPager.getCurrentItem());
        }
    }

    @Test
    public void drawerEntriesOpenTheirScreenAndCloseTheDrawer() {
        MainActrivity activity = start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Each entry pairs a menu item with either the started activity's class name or a prefix
        // of an ACTION_VIEW intent's data. The last prefix matches a store link to any package.
        Object[][] entries = {
                {R.id.mWhiteList, WhiteListActivity.class.getName()},
                {R.id.mSetting, ActivitySettings.class.getName()},
                {R.id.mTrash, RecyclerActivity.class.getName()},
                {R.id.mMoreApps, "https://play.google.com/"},
                {R.id.mRateApps, "market://details?id=" + app.getPackageName()},
                {R.id.mRecommendedApp, "market://details?id="}};
        for (Object[] entry : entries) {
            // Opened without animation so it is open at once; the close that follows the selection
            // animates, hence settle().
            drawer.openDrawer(Gravity.START, false);
            assertTrue(drawer.isDrawerOpen(Gravity.START));
            assertTrue(activity.onNavigationItemSelected(nav.getMenu().findItem((Integer) entry[0])));
            settle(activity);
            assertFalse(drawer.isDrawerOpen(Gravity.START));
            Intent started = shadowOf(activity).getNextStartedActivity();
            // Intents with no component are URL views, checked by action and data instead of by
            // class name.
            String target = started.getComponent() != null ? started.getComponent().getClassName() : started.getDataString();
            if (started.getComponent() == null) {
                assertEquals(Intent.ACTION_VIEW, started.getAction());
            }
            assertTrue(target, target.startsWith((String) entry[1]));
        }
    }

    @Test
    public void privacyMenuShowsThePolicy() throws Exception {
        MainActrivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.actionPrivacy);
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.privacyData);
        // The policy text arrives asynchronously, so the test polls until the view is no longer
        // empty.
        waitUntil(() -> text.getText().length() > 0);
        assertTrue(text.getText().toString().startsWith("Privacy Policy"));
        ShadowDialog.getLatestDialog().findViewById(R.id.privacyButton).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void deletePreviousRemovesRecordingsOlderThanThreeDays() throws Exception {
        // The files go in the same incomingCalls folder that NameResolver.getFilePath uses for
        // incoming recordings.
        File dir = new File(Environment.getExternalStorageDirectory(), AppPaths.appFolder + "/incomingCalls");
        assertTrue(dir.mkdirs());
        File old = new File(dir, "i20261210101500_5551234.mp3");
        File fresh = new File(dir, "i20261216101500_5551234.mp3");
        assertTrue(old.createNewFile() && fresh.createNewFile());
        long now = System.currentTimeMillis();
        // One file is three days and one minute old and the other two days old, so a three-day
        // cutoff falls between them.
        old.setLastModified(now - 3 * 24 * 3600_000L - 60_000);
        fresh.setLastModified(now - 2 * 24 * 3600_000L);
        SplashScreen.loadedItems = new ArrayList<>();
        // The list puts fresh first, so the result can't depend on the old item coming first.
        for (File f : new File[]{fresh, old}) {
            SplashScreen.loadedItems.add(new CallHistoryItem(f.getPath(), f.getName(), "true", "5551234", "1000"));
        }
        // delprevious turns the cleanup on for this start.
        app.getSharedPreferences("Call_Recording", 0).edit().putBoolean("delprevious", true).commit();
        start();
        waitUntil(() -> !old.exists());
        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }

    @Test
    public void protectedAppsPromptOnlyWhereAVendorScreenResolvesAndUntilAccepted() {
        start();
        // With no vendor screen registered, nothing resolves, so no prompt appears and the skip
        // flag is still saved.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(app.getSharedPreferences("ProtectedApps", 0).getBoolean("skipProtectedAppCheck", false));

        app.getSharedPreferences("ProtectedApps", 0).edit().clear().commit();
        // Index 2 is one of the Huawei system manager screens; registering it makes that intent
        // resolve.
        ComponentName vendor = AppPaths.protectedIntents[2].getComponent();
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(vendor);
        MainActrivity activity = start();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting opens the registered component and saves the skip flag, so the third start
        // shows no prompt.
        assertEquals(vendor, shadowOf(activity).getNextStartedActivity().getComponent());
        assertTrue(app.getSharedPreferences("ProtectedApps", 0).getBoolean("skipProtectedAppCheck", false));

        ShadowAlertDialog.reset();
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
