/*
 * Robolectric tests that drive LockActivity through its keypad buttons, dot images and forgot-PIN
 * dialogs. They check which PIN unlocks, what each dialog rejects, and what is saved to the
 * "Call_Recording" preferences the activity reads. The helpers type digits by clicking key views,
 * read a dot's state from its drawable, and read the class name of the next started activity.
 */
package com.melbeno.call.reocrder.recording.calls.free.Activitities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbeno.call.reocrder.recording.calls.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LockActivityTest {

    /**
     * Indexed by digit, so KEYS[c - '0'] turns '7' into a click on numSeven; any non-digit
     * character would fall outside the array.
     */
    private static final int[] KEYS = {R.id.numZero, R.id.numOne, R.id.numTwo, R.id.numThree, R.id.numFour,
            R.id.numFive, R.id.numSix, R.id.numSeven, R.id.numEight, R.id.numNine};
    /**
     * Uses the same preferences file and mode as the activity, so values written here are what it
     * reads. Robolectric gives each test a fresh application, so values don't carry over between
     * tests.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Call_Recording", 0);

    private void type(LockActivity activity, String digits) {
        for (char c : digits.toCharArray()) {
            activity.findViewById(KEYS[c - '0']).performClick();
        }
    }

    private boolean filled(LockActivity activity, int dotId) {
        // Each getDrawable call returns its own object, so the comparison uses their shared
        // ConstantState instead.
        return ((ImageView) activity.findViewById(dotId)).getDrawable().getConstantState()
                == ContextCompat.getDrawable(activity, R.drawable.filled_circle).getConstantState();
    }

    private String opened(LockActivity activity) {
        // Fails with a NullPointerException when no activity was started.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void defaultPinOpensSplashAndWrongPinClearsDots() {
        // With no stored password, 1234 unlocks.
        LockActivity activity = Robolectric.buildActivity(LockActivity.class).setup().get();
        type(activity, "123");
        assertTrue(filled(activity, R.id.dot3));
        // The fourth digit completes 1235, which is rejected: the dots clear and nothing starts.
        type(activity, "5");
        assertFalse(filled(activity, R.id.dot1));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The dots are empty again, so these four digits form a fresh attempt.
        type(activity, "1234");
        assertEquals(SplashScreen.class.getName(), opened(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedPinReplacesTheDefault() {
        // Committed before the activity is built, so onCreate already sees the stored PIN.
        prefs.edit().putString("password", "9070").commit();
        LockActivity activity = Robolectric.buildActivity(LockActivity.class).setup().get();
        type(activity, "1234");
        assertNull(shadowOf(activity).getNextStartedActivity());
        type(activity, "9070");
        assertEquals(SplashScreen.class.getName(), opened(activity));
    }

    @Test
    public void forgotPinAnswerThenSetNewPin() {
        // The stored answer is Rex, yet "rEX" is accepted below, so the comparison ignores case.
        prefs.edit().putString("SecurityAnswer", "Rex").putString("hintPass", "dog").commit();
        LockActivity activity = Robolectric.buildActivity(LockActivity.class).setup().get();
        // At the host's default screen the link gets the height its text and padding need.
        TextView link = activity.findViewById(R.id.forgotPincode);
        assertTrue(link.getHeight() >= link.getPaddingTop() + link.getLineHeight() + link.getPaddingBottom());
        link.performClick();
        Dialog forgot = ShadowDialog.getLatestDialog();
        assertEquals("You answer hint is : dog", ((TextView) forgot.findViewById(R.id.hintOfAns)).getText().toString());
        EditText answer = forgot.findViewById(R.id.edittext);
        // An empty answer sets an error on the field and keeps the dialog open.
        forgot.findViewById(R.id.confirm).performClick();
        assertEquals("please enter something.", answer.getError().toString());
        answer.setText("cat");
        forgot.findViewById(R.id.confirm).performClick();
        assertTrue(forgot.isShowing());
        answer.setText("rEX");
        forgot.findViewById(R.id.confirm).performClick();
        assertFalse(forgot.isShowing());
        // The test advances main-looper time by 300 ms before looking for the set-PIN dialog that
        // follows the accepted answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        Dialog setPin = ShadowDialog.getLatestDialog();
        assertNotSame(forgot, setPin);
        assertTrue(setPin.isShowing());
        EditText pin = setPin.findViewById(R.id.editNewPin);
        EditText hint = setPin.findViewById(R.id.edittextHint);
        EditText newAnswer = setPin.findViewById(R.id.editSecurityAns);
        pin.setText("123");
        // Each confirm stops at the first invalid field, in the order PIN, hint, answer, so fixing
        // one field exposes the next error.
        setPin.findViewById(R.id.confirm).performClick();
        assertEquals("Can not be empty or less then 4 digits.", pin.getError().toString());
        pin.setText("4321");
        setPin.findViewById(R.id.confirm).performClick();
        assertEquals("Can not be empty", hint.getError().toString());
        hint.setText("cat");
        setPin.findViewById(R.id.confirm).performClick();
        assertEquals("Can not be empty", newAnswer.getError().toString());
        // Nothing is opened while any field is invalid.
        assertNull(shadowOf(activity).getNextStartedActivity());
        newAnswer.setText("Tom");
        setPin.findViewById(R.id.confirm).performClick();

        // A valid confirm overwrites all three preferences and unlocks straight to SplashScreen.
        assertEquals("4321", prefs.getString("password", null));
        assertEquals("cat", prefs.getString("hintPass", null));
        assertEquals("Tom", prefs.getString("SecurityAnswer", null));
        assertEquals(SplashScreen.class.getName(), opened(activity));
    }
}
