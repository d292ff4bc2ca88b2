/*
 * Checks the consent screen that the manifest declares as the launcher. It must show the privacy
 * text, tick its checkbox once the text is scrolled to the end, and refuse Start until the box is
 * ticked. Consent is then stored as "firstTimeInside" in the "Call_Recording" preferences, and
 * later launches go to LockActivity or PermissionActivity depending on "isLocked". launch()
 * resolves the launcher through the package manager instead of naming the class, so the first test
 * also proves that the manifest points at UserConsent.
 */
package com.melbeno.call.reocrder.recording.calls.free.Activitities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melbeno.call.reocrder.recording.calls.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UserConsentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is MODE_PRIVATE. This is the same file the activity writes consent to, which is what
     * the assertions read back.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("Call_Recording", 0);

    /** Launches the activity the manifest names for MAIN/LAUNCHER and waits for the privacy text. */
    private Activity launch() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // get(0) takes the first match; if the manifest declares no launcher, this throws
        // IndexOutOfBoundsException.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        // The class is loaded by the name the manifest gives, so the activity under test is
        // whatever the manifest actually launches.
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        TextView text = activity.findViewById(R.id.tv_info);
        // The privacy text arrives after setup. The loop polls up to 250 × 20 ms, about 5 s of
        // real time, and idles the looper each round so posted results are applied; if the text
        // never arrives, the loop just ends and the caller's assertions fail.
        for (int i = 0; i < 250 && text.getText().length() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private void scrollTo(ScrollView scroll, int y) {
        scroll.scrollTo(0, y);
        // ViewRootImpl reports scrolls on its next draw, which Robolectric does not run; dispatch as it would.
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        // Idling runs anything the scroll listener posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherFromManifestShowsPrivacyText() throws Exception {
        Activity activity = launch();
        assertTrue(activity instanceof UserConsent);
        String text = ((TextView) activity.findViewById(R.id.tv_info)).getText().toString();
        assertTrue(text, text.startsWith("Privacy Policy") && text.contains("By ticking the box below"));
    }

    @Test
    public void scrollingToTheEndTicksTheBoxWhichSwitchesStartLook() throws Exception {
        Activity activity = launch();
        ScrollView scroll = activity.findViewById(R.id.scrollEnd);
        CheckBox box = activity.findViewById(R.id.checkbox);
        TextView start = activity.findViewById(R.id.btn_start);
        // end is the largest scroll offset, content height minus viewport height; for example,
        // 3000 px of text in a 1000 px view gives 2000, so the halfway scroll goes to 1000.
        int end = scroll.getChildAt(0).getHeight() - scroll.getHeight();
        assertTrue("text must overflow the scroll view", end > 0);

        scrollTo(scroll, end / 2);
        // Halfway must leave the box unticked; only reaching the very end may tick it.
        assertFalse(box.isChecked());
        scrollTo(scroll, end);
        assertTrue(box.isChecked());
        // The ticked look is white text on custum_button. Drawables are compared by ConstantState
        // because each getDrawable call returns a new object.
        assertEquals(app.getResources().getColor(R.color.white), start.getCurrentTextColor());
        assertEquals(ContextCompat.getDrawable(app, R.drawable.custum_button).getConstantState(),
                start.getBackground().getConstantState());

        // Unticking by hand puts Start back to colorPrimary text on custum_background_my, so the
        // look follows the box, not only the scroll.
        box.performClick();
        assertEquals(app.getResources().getColor(R.color.colorPrimary), start.getCurrentTextColor());
        assertEquals(ContextCompat.getDrawable(app, R.drawable.custum_background_my).getConstantState(),
                start.getBackground().getConstantState());
    }

    @Test
    public void startNeedsTheTickThenStoresConsentAndOpensPermissions() throws Exception {
        Activity activity = launch();
        View start = activity.findViewById(R.id.btn_start);
        start.performClick();
        // Without the tick, Start only shows a toast: no activity starts, and "firstTimeInside"
        // stays unwritten, which the default of true reveals.
        assertEquals("Please accept the terms and conditions.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(prefs.getBoolean("firstTimeInside", true));

        activity.findViewById(R.id.checkbox).performClick();
        start.performClick();
        assertFalse(prefs.getBoolean("firstTimeInside", true));
        assertEquals(PermissionActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // After starting PermissionActivity, the consent screen also finishes itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void laterLaunchGoesToLockWhenLockedElsePermissions() {
        // commit() writes synchronously, so the activity built next reads these values.
        prefs.edit().putBoolean("firstTimeInside", false).putBoolean("isLocked", true).commit();
        // With consent already stored, setup() alone redirects; no click is needed.
        Activity locked = Robolectric.buildActivity(UserConsent.class).setup().get();
        assertEquals(LockActivity.class.getName(), shadowOf(locked).getNextStartedActivity().getComponent().getClassName());
        assertTrue(locked.isFinishing());

        prefs.edit().putBoolean("isLocked", false).commit();
        // With isLocked false, the same launch goes to PermissionActivity instead.
        Activity open = Robolectric.buildActivity(UserConsent.class).setup().get();
        assertEquals(PermissionActivity.class.getName(), shadowOf(open).getNextStartedActivity().getComponent().getClassName());
    }
}
