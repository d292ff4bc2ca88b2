/*
 * Drives SplashScreen under Robolectric's paused main looper and advances virtual time to check
 * when it starts MainActrivity, and that a back press stops that from happening. The static
 * SplashScreen.loadedItems is cleared before each test so a list left by an earlier test cannot
 * satisfy an assertion. The list is filled off the main thread, so the first test checks the
 * navigation first and then polls the list in real time.
 */
package com.melbeno.call.reocrder.recording.calls.free.Activitities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.melbeno.call.reocrder.recording.calls.free.helpers.CallHistoryDbHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Before
    public void reset() {
        SplashScreen.loadedItems = null;
    }

    @Test
    public void opensMainAfterFourSecondsWithRecordingsLoaded() throws Exception {
        // The name follows the i<timestamp>_<number>.mp3 pattern of the recordings, and the same
        // name must come back as the first loaded item.
        File file = new File(Environment.getExternalStorageDirectory(), "i20261216101500_5551234.mp3");
        assertTrue(file.createNewFile());
        // The file and its callhistory row exist before the activity is built, so the load it
        // starts can see them.
        new CallHistoryDbHelper(RuntimeEnvironment.getApplication())
                .insertRecording(file.getPath(), "i20261216101500_5551234.mp3", "true", "5551234", "1000");
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // 3900 ms of virtual time is just under the four-second mark, so nothing may have started
        // yet; another 200 ms, reaching 4100 ms, must cross it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(MainActrivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // The load runs on its own thread; a late load from an earlier test may leave an empty list.
        for (int i = 0; i < 250 && (SplashScreen.loadedItems == null || SplashScreen.loadedItems.isEmpty()); i++) {
            Thread.sleep(20);
        }
        // If the poll gives up after about 5 s with the list still empty, this get(0) fails, and
        // so does the test.
        assertEquals("i20261216101500_5551234.mp3", SplashScreen.loadedItems.get(0).getFileName());
    }

    @Test
    public void backBeforeFourSecondsOpensNothing() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The back press comes at 1000 ms, and 10 s more of virtual time pass, well beyond the
        // delay, so any timer still pending would have started an activity.
        splash.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
