/*
 * Robolectric tests for WhiteListActivity, which shows the white list stored in the
 * "Call_Recording" preferences as "size" plus val1 to valN, each "name,number". The list fills
 * asynchronously, so tests poll with waitFor(), which idles the main looper between checks, before
 * reading rows. Dialogs opened by clicks are reached through ShadowDialog or ShadowAlertDialog
 * after an idle() pass, and their buttons are clicked directly to drive adding and removing
 * entries.
 */
package com.melbeno.call.reocrder.recording.calls.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melbeno.call.reocrder.recording.calls.free.Activitities.SelectContatcs;
import com.melbeno.call.reocrder.recording.calls.free.Activitities.WhiteListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WhiteListActivityTest {

    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("Call_Recording", Context.MODE_PRIVATE);

    @Test
    public void emptyListThenManualAddStoresAndListsEntry() throws Exception {
        WhiteListActivity activity = start();
        ListView list = activity.findViewById(R.id.phone_no_list1);
        // With no stored entries the "no record" text becomes visible while the list stays GONE.
        waitFor(() -> activity.findViewById(R.id.txtnorecord).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());

        // The add button opens a chooser dialog; its manual option then opens a second dialog
        // holding the name and number fields.
        activity.findViewById(R.id.add_contacts).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.manually_add).performClick();
        idle();
        Dialog add = ShadowDialog.getLatestDialog();
        // Saving with both fields empty shows a toast and writes nothing, so "size" stays 0.
        add.findViewById(R.id.btnsave).performClick();
        assertEquals("Please fill the box", ShadowToast.getTextOfLatestToast());
        assertEquals(0, prefs.getInt("size", 0));

        ((EditText) add.findViewById(R.id.edtname)).setText("Lee, Ann");
        ((EditText) add.findViewById(R.id.edtnumber)).setText("5551111");
        // The name itself contains a comma and is stored verbatim before the separator, yet the
        // row below must still show "Lee, Ann" and "5551111" separately.
        add.findViewById(R.id.btnsave).performClick();
        assertEquals("Lee, Ann,5551111", prefs.getString("val1", null));
        assertEquals(1, prefs.getInt("size", 0));
        // The list becomes visible and shows the new row only after the asynchronous reload.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null
                && list.getChildCount() == 1);
        assertEquals("Lee, Ann", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("5551111", ((TextView) list.getChildAt(0).findViewById(R.id.phone_no)).getText().toString());
    }

    @Test
    public void addFromContactsOpensContactPicker() {
        WhiteListActivity activity = start();
        activity.findViewById(R.id.add_contacts).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.add_from_contacts).performClick();
        // Choosing "from contacts" starts SelectContatcs with key "contact", the source the picker
        // uses for the phone's contacts.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectContatcs.class.getName(), next.getComponent().getClassName());
        assertEquals("contact", next.getStringExtra("key"));
    }

    @Test
    public void removingConfirmedRowRenumbersTheRest() throws Exception {
        prefs.edit().putString("val1", "Ann,111").putString("val2", "Bob,222").putString("val3", "Cy,333")
                .putInt("size", 3).commit();
        WhiteListActivity activity = start();
        ListView list = activity.findViewById(R.id.phone_no_list1);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 3);

        // Clicking the middle row asks for confirmation; confirming removes Bob, moves Cy from
        // val3 down to val2 and lowers "size" from 3 to 2, leaving no gap in the numbering.
        list.getChildAt(1).findViewById(R.id.rlWhite).performClick();
        idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to remove this from White list ?", shadowOf(confirm).getMessage());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, prefs.getInt("size", 0));
        assertEquals("Ann,111", prefs.getString("val1", null));
        assertEquals("Cy,333", prefs.getString("val2", null));
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void backClosesTheScreen() {
        WhiteListActivity activity = start();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Started with no extras; setup() runs create, start and resume.
     */
    private WhiteListActivity start() {
        return Robolectric.buildActivity(WhiteListActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 250 times at 20 ms (about 5 s), idling the main looper each pass; fails the test
     * if the condition is still false at the end.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
