/*
 * Exercises the settings screen through its SwitchButtons, dialogs and buttons, and checks each
 * effect in the "Call_Recording" preferences or on screen. Switches are flipped with tap(), which
 * toggles and then settles the looper so the listener has fired; start() settles the same way
 * after setup. Dialogs are reached through ShadowDialog.getLatestDialog(), so each step must open
 * its own dialog just before reading from it.
 */
package com.melbeno.call.reocrder.recording.calls.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melbeno.call.reocrder.recording.calls.free.Activitities.ActivitySettings;
import com.melbeno.call.reocrder.recording.calls.free.Activitities.WhiteListActivity;
import com.suke.widget.SwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ActivitySettingsTest {

    /**
     * Tests read values back with explicit defaults, so a key that was never written shows up as
     * the default.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("Call_Recording", Context.MODE_PRIVATE);

    @Test
    public void eachSwitchStoresItsKey() {
        ActivitySettings activity = start();
        int[] ids = {R.id.swrecin, R.id.swrecout, R.id.swdelete, R.id.swInNotification, R.id.swOutNotification,
                R.id.onSpeaker, R.id.swTrash};
        String[] keys = {"recin", "recout", "delprevious", "showInNotifction", "showOutNotifction",
                "isOnSpeaker", "trashEnabled"};
        // ids, keys and defaults are parallel arrays: entry i is a switch, the preference it
        // writes and its starting value, so one tap must store the opposite value; for example,
        // swdelete starts false, so one tap must store delprevious = true.
        boolean[] defaults = {true, true, false, true, true, false, true};
        for (int i = 0; i < ids.length; i++) {
            tap(activity, ids[i]);
            // The key serves as the assertion message, naming the switch that failed.
            assertEquals(keys[i], !defaults[i], prefs.getBoolean(keys[i], defaults[i]));
        }
    }

    @Test
    public void recordCallsOffHidesOptionsAfterFade() {
        ActivitySettings activity = start();
        View options = activity.findViewById(R.id.recordingLayoutInner);
        tap(activity, R.id.swRecordCalls);
        // Turning recording off writes service_state false at once.
        assertFalse(prefs.getBoolean("service_state", true));
        // The options hide only after a fade, so 1500 ms of virtual time pass before GONE is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.GONE, options.getVisibility());
        tap(activity, R.id.swRecordCalls);
        assertTrue(prefs.getBoolean("service_state", false));
        // Turning recording back on shows the options again right after the tap's settle, with no
        // further wait.
        assertEquals(View.VISIBLE, options.getVisibility());
    }

    @Test
    public void audioSourceChoiceIsStoredAndShown() {
        ActivitySettings activity = start();
        TextView shown = activity.findViewById(R.id.audioSouceText);
        // With no stored choice, the label reads MIC.
        assertEquals("MIC", shown.getText().toString());
        activity.findViewById(R.id.audioSource).performClick();
        idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // This picks the list entry at position 4. The stored preference is that same index and
        // the label becomes VOICE_CALL, so the test pins index 4 to that label.
        items.performItemClick(items.getChildAt(4), 4, 4);
        idle();
        assertEquals(4, prefs.getInt("audioSource", -1));
        assertEquals("VOICE_CALL", shown.getText().toString());
    }

    @Test
    public void pinDialogCancelChecksAndConfirm() {
        ActivitySettings activity = start();
        SwitchButton security = activity.findViewById(R.id.swSecurity);
        activity.findViewById(R.id.changePinCode).performClick();
        // Change PIN before any PIN exists only shows a toast; the double space is part of the
        // expected text.
        assertEquals("Enable the  PIN first", ShadowToast.getTextOfLatestToast());

        tap(activity, R.id.swSecurity);
        // Cancelling the PIN dialog that switching security on opened must switch it back off and
        // leave isLocked false.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_action).performClick();
        settle();
        assertFalse(security.isChecked());
        assertFalse(prefs.getBoolean("isLocked", false));

        tap(activity, R.id.swSecurity);
        Dialog pin = ShadowDialog.getLatestDialog();
        EditText code = pin.findViewById(R.id.editNewPin);
        EditText hint = pin.findViewById(R.id.edittextHint);
        EditText answer = pin.findViewById(R.id.editSecurityAns);
        // Confirm validates in order: a PIN of at least 4 characters, then a hint, then an answer.
        // Each failure puts an error on its field, and nothing is stored until all three pass.
        code.setText("123");
        pin.findViewById(R.id.confirm).performClick();
        assertEquals("PIN can not be less then 4 digits.", code.getError().toString());
        code.setText("1234");
        pin.findViewById(R.id.confirm).performClick();
        assertEquals("hint can not be empty", hint.getError().toString());
        hint.setText("year");
        pin.findViewById(R.id.confirm).performClick();
        assertEquals("Answer can not be empty", answer.getError().toString());
        // After three rejected confirms, the lock is still off.
        assertFalse(prefs.getBoolean("isLocked", false));
        answer.setText("blue");
        pin.findViewById(R.id.confirm).performClick();
        // The settle lets the dialog dismissal and the switch update finish.
        settle();
        assertFalse(pin.isShowing());
        assertEquals("1234", prefs.getString("password", null));
        assertEquals("year", prefs.getString("hintPass", null));
        assertEquals("blue", prefs.getString("SecurityAnswer", null));
        // All three values and the lock flag are stored, and the switch stays on.
        assertTrue(prefs.getBoolean("isLocked", false) && security.isChecked());

        activity.findViewById(R.id.changePinCode).performClick();
        idle();
        // With a PIN set, Change PIN opens a dialog instead of the toast; comparing it with pin
        // proves it is a new dialog, not the earlier one.
        assertTrue(ShadowDialog.getLatestDialog() != pin && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void delayDialogShowsStoresAndResets() {
        ActivitySettings activity = start();
        activity.findViewById(R.id.delay).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView incoming = dialog.findViewById(R.id.incomingTime);
        TextView outgoing = dialog.findViewById(R.id.outgoingTime);
        // Delays are stored in tenths of a second: the defaults 5 and 10 show as 0.5 and 1.0 sec,
        // and progress 20 shows as 2.0 sec.
        assertEquals("0.5 sec", incoming.getText().toString());
        assertEquals("1.0 sec", outgoing.getText().toString());
        ((SeekBar) dialog.findViewById(R.id.seekBarIncoming)).setProgress(8);
        ((SeekBar) dialog.findViewById(R.id.seekBarOutGoing)).setProgress(20);
        // Moving a seek bar stores its value at once, with no confirm step.
        assertEquals(8, prefs.getInt("IncomingDelay", -1));
        assertEquals(20, prefs.getInt("OutgoingDelay", -1));
        assertEquals("2.0 sec", outgoing.getText().toString());
        // Reset writes 5 and 10 back and refreshes the labels.
        dialog.findViewById(R.id.reset).performClick();
        assertEquals(5, prefs.getInt("IncomingDelay", -1));
        assertEquals(10, prefs.getInt("OutgoingDelay", -1));
        assertEquals("0.5 sec", incoming.getText().toString());
    }

    @Test
    public void privacyDialogAndIgnoreList() throws Exception {
        ActivitySettings activity = start();
        activity.findViewById(R.id.privacyPolicy).performClick();
        Dialog privacy = ShadowDialog.getLatestDialog();
        TextView text = privacy.findViewById(R.id.privacyData);
        // The privacy text fills in later; the loop polls up to about 5 s of real time, idling
        // each round.
        for (int i = 0; i < 250 && text.getText().length() == 0; i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(privacy.isShowing() && text.getText().toString().contains("Permissions used"));

        // No activity has started before the ignore-list tap, so the next started activity comes
        // from that tap.
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.ignoreList).performClick();
        assertEquals(WhiteListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private ActivitySettings start() {
        ActivitySettings activity = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        settle();
        return activity;
    }

    /** A tap on a SwitchButton calls toggle(); its listener fires when the switch animation ends. */
    private static void tap(ActivitySettings activity, int id) {
        ((SwitchButton) activity.findViewById(id)).toggle();
        settle();
    }

    private static void settle() {
        // A fixed 500 ms of virtual time; a switch animation longer than that would fire its
        // listener after the caller's assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void idle() {
        // Unlike settle(), this runs only what is already due and does not advance the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
