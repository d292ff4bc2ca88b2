/*
 * Robolectric tests for PermissionActivity. With the core permissions missing, it waits for Allow,
 * requests them with code 4, and opens SplashScreen once they are granted. A refusal leaves it on
 * screen with a toast. allowAndAnswer plays the whole request round with the results the system
 * would deliver.
 */
package com.melbeno.call.reocrder.recording.calls.free.Activitities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;

import com.melbeno.call.reocrder.recording.calls.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

    /**
     * The activity may request more than these four. The checks only need these among them, and
     * holding just these is enough to skip the screen.
     */
    private static final String[] CORE = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS};
    private final Application app = RuntimeEnvironment.getApplication();

    /** Clicks Allow, answers the request with the given grants and returns the activity. */
    private PermissionActivity allowAndAnswer(boolean grant) {
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        // Nothing starts at setup while permissions are missing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.btn_allow).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(4, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(CORE)));
        // Discarded so the following checks see only what the activity itself starts.
        shadowOf(activity).getNextStartedActivity(); // the system's permission dialog
        // A new int array is all zeros, which equals PERMISSION_GRANTED, so the granted case needs
        // no fill. The shadow grant makes later self-checks agree with these results.
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            // Denied results are delivered while the app still lacks the permissions.
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return activity;
    }

    @Test
    public void allowThenGrantOpensSplash() {
        PermissionActivity activity = allowAndAnswer(true);
        assertEquals(SplashScreen.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refusalShowsToastAndGrantedLaterSkipsTheScreen() {
        PermissionActivity activity = allowAndAnswer(false);
        assertEquals("Please allow all permissions", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(app).grantPermissions(CORE);
        // A new instance finds the four already held and goes to SplashScreen at setup, with no
        // click.
        PermissionActivity again = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        assertEquals(SplashScreen.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}
