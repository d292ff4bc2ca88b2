/*
 * Guards entry to the app with a four-digit PIN pad and a PIN-recovery flow. onCreate wires the
 * digit keys to onClick and loads the stored PIN from the "Call_Recording" preferences. onClick
 * builds the entry one digit at a time and updates the dots. Once four digits are typed, a match
 * opens SplashScreen and a mismatch clears the entry. The forgot key opens showForgotPinDialog,
 * and a correct security answer leads to showSetPinDialog, which stores a new PIN, hint and
 * answer, then continues to SplashScreen.
 */
package com.melbeno.call.reocrder.recording.calls.free.Activitities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbeno.call.reocrder.recording.calls.free.R;

public class LockActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Opened in onCreate on the "Call_Recording" file, the same preferences file MainActrivity
     * reads its settings from.
     */
    SharedPreferences prefs;
    /**
     * enteredPin holds the digits typed so far as text, and password is the stored PIN it is
     * compared with.
     */
    String enteredPin = "", password;
    ImageView dot1, dot2, dot3, dot4;


    @Override
    public void onClick(View view) {

        // Each digit case appends an int to the String, which Java turns into its decimal digit,
        // so "12" + 3 becomes "123".
        switch (view.getId())
        {
            case R.id.forgotPincode:
                // Clearing the partial entry and the dots before the dialog opens means a later
                // return to the pad starts from zero digits.
                enteredPin="";
                updateDots();
                showForgotPinDialog();
                break;
            case R.id.numOne:
                enteredPin = enteredPin + 1;
                break;
            case R.id.numTwo:
                enteredPin = enteredPin +2;
                break;
            case R.id.numThree:
                enteredPin = enteredPin +3;
                break;
            case R.id.numFour:
                enteredPin = enteredPin +4;
                break;
            case R.id.numFive:
                enteredPin = enteredPin +5;
                break;
            case R.id.numSix:
                enteredPin = enteredPin +6;
                break;
            case R.id.numSeven:
                enteredPin = enteredPin+7;
                break;
            case R.id.numEight:
                enteredPin = enteredPin+8;
                break;
            case R.id.numNine:
                enteredPin = enteredPin+9;
                break;
            case R.id.numZero:
                enteredPin = enteredPin+0;
                break;
            // Clicks from any other view return here, so they skip both the PIN check and the dot
            // refresh below.
            default:
                return;
        }

        // The forgot case has already reset the entry and redrawn the dots, so only digit keys
        // reach the check.
        if (view.getId() !=R.id.forgotPincode)
        {
            // The entry is checked as soon as it holds four digits: with the default "1234",
            // pressing 1, 2, 3, 4 matches and opens SplashScreen, while 1, 2, 3, 5 clears the
            // entry back to "".
            if (enteredPin.length() >=4)
            {
                if (enteredPin.equals(password))
                {
                    startActivity(new Intent(this, SplashScreen.class));
                    finish();
                }
                else {
                    enteredPin="";
                }
            }
            // This runs after the check, so a rejected fourth digit shows as all four dots empty
            // again.
            updateDots();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lock);
        findViewById(R.id.forgotPincode).setOnClickListener(this);
        findViewById(R.id.numOne).setOnClickListener(this);
        findViewById(R.id.numTwo).setOnClickListener(this);
        findViewById(R.id.numThree).setOnClickListener(this);
        findViewById(R.id.numFour).setOnClickListener(this);
        findViewById(R.id.numFive).setOnClickListener(this);
        findViewById(R.id.numSix).setOnClickListener(this);
        findViewById(R.id.numSeven).setOnClickListener(this);
        findViewById(R.id.numEight).setOnClickListener(this);
        findViewById(R.id.numNine).setOnClickListener(this);
        findViewById(R.id.numZero).setOnClickListener(this);

        dot1=findViewById(R.id.dot1);
        dot2=findViewById(R.id.dot2);
        dot3=findViewById(R.id.dot3);
        dot4=findViewById(R.id.dot4);

        // MODE_PRIVATE keeps the file readable only by this app.
        prefs = LockActivity.this.getSharedPreferences("Call_Recording", Context.MODE_PRIVATE);

        // When no PIN has been saved yet, "1234" is the PIN that unlocks.
        password = prefs.getString( "password", "1234" );

    }

    /**
     * Sets the four dots from the entry length (0 to 3 filled). A length of 4 matches no branch,
     * which is fine because onClick has already either left the screen or reset the entry to "".
     */
    private void updateDots() {

        if (enteredPin.length() == 1)
        {
            dot1.setImageDrawable(getResources().getDrawable(R.drawable.filled_circle));
            dot2.setImageDrawable(getResources().getDrawable(R.drawable.unfilled_circle));
            dot3.setImageDrawable(getResources().getDrawable(R.drawable.unfilled_circle));
            dot4.setImageDrawable(getResources().getDrawable(R.drawable.unfilled_circle));
        }
        else if (enteredPin.length() == 2)
        {
            dot1.setImageDrawable(getResources().getDrawable(R.drawable.filled_circle));
            dot2.setImageDrawable(getResources().getDrawable(R.drawable.filled_circle));
            dot3.setImageDrawable(getResources().getDrawable(R.drawable.unfilled_circle));
            dot4.setImageDrawable(getResources().getDrawable(R.drawable.unfilled_circle));
        }
        else if (enteredPin.length() == 3)
        {
            dot1.setImageDrawable(getResources().getDrawable(R.drawable.filled_circle));
            dot2.setImageDrawable(getResources().getDrawable(R.drawable.filled_circle));
            dot3.setImageDrawable(getResources().getDrawable(R.drawable.filled_circle));
            dot4.setImageDrawable(getResources().getDrawable(R.drawable.unfilled_circle));
        }
        else if (enteredPin.length() == 0)
        {
            dot1.setImageDrawable(getResources().getDrawable(R.drawable.unfilled_circle));
            dot2.setImageDrawable(getResources().getDrawable(R.drawable.unfilled_circle));
            dot3.setImageDrawable(getResources().getDrawable(R.drawable.unfilled_circle));
            dot4.setImageDrawable(getResources().getDrawable(R.drawable.unfilled_circle));
        }
    }

    /**
     * Lets the user choose a new PIN, hint and security answer. A confirmed dialog saves all three
     * and moves on to SplashScreen, while cancel only closes the dialog and leaves the lock pad
     * showing.
     */
    private void showSetPinDialog()
    {
        final Dialog dialog = new Dialog(this,R.style.CustomDialog);
        // With cancel disabled, back presses and outside touches cannot dismiss the dialog, so
        // only the two buttons can close it.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_pin);
        final EditText pinField = dialog.findViewById(R.id.editNewPin);
        final EditText hintField = dialog.findViewById(R.id.edittextHint);
        final EditText answerField = dialog.findViewById(R.id.editSecurityAns);
        dialog.findViewById(R.id.cancel_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();

            }
        });
        dialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Fields are checked in order: the PIN must have at least four characters, then
                // the hint must be non-empty, then the answer; only the first failing field gets
                // an error.
                if (!pinField.getText().toString().isEmpty()  &&  pinField.getText().toString().length()>=4)
                {
                    if (hintField.getText().toString().isEmpty())
                    {
                        hintField.setError("Can not be empty");
                    }
                    else if (answerField.getText().toString().isEmpty())
                    {
                        answerField.setError("Can not be empty");
                    }
                    else
                    {
                        // Each value is written with its own editor and apply, so the three writes
                        // are queued separately and run in this order.
                        prefs.edit().putString("SecurityAnswer",answerField.getText().toString()).apply();
                        prefs.edit().putString("hintPass",hintField.getText().toString()).apply();
                        prefs.edit().putString("password",pinField.getText().toString()).apply();
                        dialog.cancel();
                        startActivity(new Intent(LockActivity.this, SplashScreen.class));
                        finish();
                    }
                }
                else {
                    pinField.setError("Can not be empty or less then 4 digits.");
                }

            }
        });
        dialog.show();
    }

    /**
     * Shows the saved hint and asks for the security answer. The answer and hint are read once,
     * when the dialog opens.
     */
    private void showForgotPinDialog()
    {


        final Dialog dialog = new Dialog(this,R.style.CustomDialog);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_forgot_password);
        final EditText answerInput = dialog.findViewById(R.id.edittext);
        TextView hintView = dialog.findViewById(R.id.hintOfAns);
        // With no hint saved, the text ends in a single space.
        String hint =prefs.getString("hintPass"," ");
        final String securityAnswer = prefs.getString("SecurityAnswer","null");
        hintView.setText("You answer hint is : "+hint);
        dialog.findViewById(R.id.cancel_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();

            }
        });
        dialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only an empty field gets an error message. A non-empty answer that does not
                // match leaves the dialog open with nothing shown.
                if (!answerInput.getText().toString().isEmpty()) {
                    // The comparison ignores letter case, so "Blue" matches a stored "blue".
                    if ((answerInput.getText().toString()).equalsIgnoreCase(securityAnswer)) {


                        dialog.cancel();
                        // The 300 ms delay lets this dialog close before the set-PIN dialog is
                        // opened on the same handler thread.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showSetPinDialog();
                            }
                        },300);
                    }
                }
                else {
                    answerInput.setError("please enter something.");
                }
            }
        });
        dialog.show();
    }
}
