/*
 * Robolectric tests for SelectContatcs, which lists phone numbers from a content source chosen by
 * the "key" extra: "contact", "callLog" or "messages". Each test registers fake providers through
 * provide(), seeds the "Call_Recording" preferences, grants or withholds permissions, and starts
 * the screen with start(). It then types, clicks and checks the list adapter, the checkboxes, the
 * add button's alpha and what was written to the stored white list. That list lives under "size"
 * plus keys val1 to valN, each holding "name,number".
 */
package com.melbeno.call.reocrder.recording.calls.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melbeno.call.reocrder.recording.calls.free.Activitities.SelectContatcs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SelectContatcsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("Call_Recording", Context.MODE_PRIVATE);

    @Test
    public void contactsListSearchSelectAllAndAddOnlyNewNumbers() throws Exception {
        // Bob appears twice with the same number, yet the list asserts two rows, so the screen
        // collapses the duplicate.
        provide("com.android.contacts", new String[]{"display_name", "data1"},
                new Object[]{"Bob", "+15551234567"}, new Object[]{"Alice", "5559876"}, new Object[]{"Bob", "+15551234567"});
        // A stored entry whose number differs from Bob's only in prefix: after both rows are
        // added, "size" goes from 1 to 2 and val2 holds Alice, so Bob counts as already stored and
        // is not appended again.
        prefs.edit().putString("val1", "Old,05551234567").putInt("size", 1).commit();
        shadowOf(app).grantPermissions("android.permission.READ_CONTACTS");
        SelectContatcs activity = start("contact");
        ListView list = activity.findViewById(R.id.phone_no_listt);
        assertEquals(2, list.getAdapter().getCount());

        EditText search = activity.findViewById(R.id.search);
        // "ALI" still matches "Alice", so the filter ignores case and leaves one row.
        search.setText("ALI");
        assertEquals(1, list.getAdapter().getCount());
        search.setText("");
        // Clearing the filter restores the adapter, but rows exist as child views only after the
        // main looper runs layout; checkBox() depends on that.
        idle();
        assertEquals(2, list.getChildCount());

        activity.findViewById(R.id.select_all).performClick();
        idle();
        // Alpha 1.0 marks the add button as active once anything is selected; 0.4 below marks it
        // dimmed with nothing selected, compared with a small float tolerance.
        assertEquals(1.0f, activity.findViewById(R.id.add_image).getAlpha(), 0);
        assertTrue(checkBox(list, 0).isChecked() && checkBox(list, 1).isChecked());
        activity.findViewById(R.id.unselect_all).performClick();
        idle();
        assertEquals(0.4f, activity.findViewById(R.id.add_image).getAlpha(), 0.001);
        assertTrue(!checkBox(list, 0).isChecked() && !checkBox(list, 1).isChecked());

        // Ticking rows one by one must also re-enable the add button, with no looper pass needed.
        checkBox(list, 0).performClick();
        checkBox(list, 1).performClick();
        assertEquals(1.0f, activity.findViewById(R.id.add_image).getAlpha(), 0);
        activity.findViewById(R.id.add_image).performClick();
        assertEquals(2, prefs.getInt("size", 0));
        assertEquals("Alice,5559876", prefs.getString("val2", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void callLogAndMessagesListTheirNumbers() throws Exception {
        // The call log holds 5550001 twice and once with no name; two rows are expected, and the
        // first row's name field shows the bare number in place of a name.
        provide("call_log", new String[]{"number", "name"},
                new Object[]{"5550001", null}, new Object[]{"5550002", "Dan"}, new Object[]{"5550001", null});
        // Both messages share one address, so the messages list must show a single row.
        provide("sms", new String[]{"address"}, new Object[]{"5550003"}, new Object[]{"5550003"});
        shadowOf(app).grantPermissions("android.permission.READ_CALL_LOG", "android.permission.READ_SMS");

        ListView calls = start("callLog").findViewById(R.id.phone_no_listt);
        assertEquals(2, calls.getAdapter().getCount());
        assertEquals("5550001", ((TextView) calls.getChildAt(0).findViewById(R.id.name)).getText().toString());

        ListView sms = start("messages").findViewById(R.id.phone_no_listt);
        // The messages list is polled because its adapter may arrive later from a background
        // thread, not in the same looper pass as setup.
        waitFor(() -> sms.getAdapter() != null && sms.getChildCount() == 1);
        assertEquals("5550003", ((TextView) sms.getChildAt(0).findViewById(R.id.phone_no)).getText().toString());
    }

    @Test
    public void refusedPermissionToastsAndLaterGrantReloads() {
        provide("call_log", new String[]{"number", "name"}, new Object[]{"5550001", "Eve"});
        SelectContatcs activity = start("callLog");
        // No permission was granted here, so starting the call-log list must request READ_CALL_LOG
        // at runtime.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals("android.permission.READ_CALL_LOG", request.requestedPermissions[0]);

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denied result shows this toast and leaves the list empty.
        assertEquals("Some Features may not work properly", ShadowToast.getTextOfLatestToast());
        // With nothing listed, search and select all have nothing to act on.
        ((EditText) activity.findViewById(R.id.search)).setText("Eve");
        activity.findViewById(R.id.select_all).performClick();
        activity.findViewById(R.id.unselect_all).performClick();

        // The shadow grant must come before the callback, because the reload queries the provider
        // again and the query needs the permission in place.
        shadowOf(app).grantPermissions("android.permission.READ_CALL_LOG");
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        ListView list = activity.findViewById(R.id.phone_no_listt);
        assertEquals(1, list.getAdapter().getCount());
    }

    /**
     * setup() drives create, start and resume; the extra idle() delivers any work those steps
     * posted to the main looper.
     */
    private SelectContatcs start(String key) {
        Intent intent = new Intent(app, SelectContatcs.class).putExtra("key", key);
        SelectContatcs activity = Robolectric.buildActivity(SelectContatcs.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * getChildAt only reaches rows that are laid out, so row must be visible and the looper idled
     * first.
     */
    private static CheckBox checkBox(ListView list, int row) {
        return list.getChildAt(row).findViewById(R.id.checkbox);
    }

    /**
     * Registers a provider for the authority whose query ignores the URI, projection, selection
     * and sort order. It always returns every given row in the given order, duplicates included,
     * and all writes do nothing.
     */
    private static void provide(String authority, final String[] columns, final Object[]... rows) {
        ShadowContentResolver.registerProviderInternal(authority, new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(columns);
                for (Object[] row : rows) {
                    // MatrixCursor.addRow throws IllegalArgumentException if a row's length
                    // differs from the number of columns.
                    cursor.addRow(row);
                }
                return cursor;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 250 times, 20 ms apart (about 5 s). Each pass idles the main looper so results
     * posted back from background threads get delivered; the final assert fails the test if the
     * condition never held.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
