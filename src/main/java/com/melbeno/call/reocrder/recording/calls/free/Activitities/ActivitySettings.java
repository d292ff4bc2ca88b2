/*
 * Settings screen that reads call-recording options from the "Call_Recording" preferences file
 * into switches and labels, and writes each change straight back. onCreate sets up the banner and
 * interstitial ads, then calls initViews, which finds views and opens prefs, and then
 * loadSettings, which needs those fields. loadSettings sets every switch state before it attaches
 * any listener, so loading never writes preferences back. Dialogs for audio source, PIN lock and
 * recording delays also write the same preferences. Back navigation shows the interstitial when
 * one has loaded and finishes the activity after it is dismissed, or finishes at once otherwise.
 */
package com.melbeno.call.reocrder.recording.calls.free.Activitities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.melbeno.call.reocrder.recording.calls.free.R;
import com.melbeno.call.reocrder.recording.calls.free.helpers.DialogHelper;
import com.suke.widget.SwitchButton;

public class ActivitySettings extends AppCompatActivity{

    private final String TAG = ActivitySettings.class.getSimpleName();

    TextView audioSourceText;
    LinearLayout pinCodeLayout;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    SwitchButton recordInSwitch,recordOutSwitch,deleteSwitch,inNotificationSwitch,outNotificationSwitch,securitySwitch;
    SwitchButton speakerSwitch,trashSwitch,recordCallsSwitch;
    Toolbar toolbar;
    LinearLayout recordingLayout;

    public static boolean isActive;

    InterstitialAd interstitialAd;
    AdView bannerAd;

    /**
     * Labels are in the order of the MediaRecorder.AudioSource values 0 to 9, so a stored int
     * serves both as the source constant and as the label index (MIC = 1 shows "MIC").
     */
    String [] audioSources  = new String[]{"DEFAULT", "MIC", "VOICE_UPLINK", "VOICE_DOWNLINK","VOICE_CALL",
            "CAMCORDER",  "VOICE_RECOGNITION",
            "VOICE_COMMUNICATION", "REMOTE_SUBMIX", "UNPROCESSED"};

    Context context;

    private void initViews(){
        isActive = false;
        // The base context is used only to open prefs; dialogs and intents use the activity
        // itself.
        context = getBaseContext();
        audioSourceText = findViewById(R.id.audioSouceText);
        recordInSwitch = findViewById(R.id.swrecin);
        recordCallsSwitch = findViewById(R.id.swRecordCalls);
        recordOutSwitch = findViewById(R.id.swrecout);
        pinCodeLayout = findViewById(R.id.changePinCode);
        deleteSwitch = findViewById(R.id.swdelete);
        inNotificationSwitch = findViewById(R.id.swInNotification);
        outNotificationSwitch = findViewById(R.id.swOutNotification);
        securitySwitch = findViewById(R.id.swSecurity);
        speakerSwitch = findViewById(R.id.onSpeaker);
        toolbar = findViewById(R.id.toolbarSetting);
        trashSwitch = findViewById(R.id.swTrash);

        prefs = context.getSharedPreferences("Call_Recording", Context.MODE_PRIVATE);
        // This single editor is shared by the incoming, outgoing, delete and notification
        // listeners; each apply() commits whatever that listener just put.
        prefsEditor = prefs.edit();

        // On Android 8.0 and later the two notification rows are hidden, but their switches are
        // still loaded and wired below.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            findViewById(R.id.incomingNotification).setVisibility(View.GONE);
            findViewById(R.id.outgoungNotification).setVisibility(View.GONE);
        }

        recordingLayout = findViewById(R.id.recordingLayoutInner);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so getSupportActionBar() returns it
        // here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routing the arrow through onBackPressed means the interstitial check applies to
                // it too.
                onBackPressed();
            }
        });

    }

    /**
     * Must run after initViews, because it reads prefs and the view fields assigned there.
     */
    private void loadSettings(){
        recordCallsSwitch.setChecked(prefs.getBoolean("service_state",true));
        // When recording is off the inner options start hidden, so turning the switch on later
        // animates them in.
        if (!prefs.getBoolean("service_state",true)){
            recordingLayout.setVisibility(View.GONE);
        }
        trashSwitch.setChecked(prefs.getBoolean("trashEnabled",true));
        // The default source depends on the API level: on 6.0 and later MIC (index 1), otherwise
        // VOICE_CALL (index 4). The stored value must lie within 0 to 9 because it indexes
        // audioSources directly.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            audioSourceText.setText(audioSources[prefs.getInt("audioSource",MediaRecorder.AudioSource.MIC)]);
        }
        else {
            audioSourceText.setText(audioSources[prefs.getInt("audioSource",MediaRecorder.AudioSource.VOICE_CALL)]);
        }
        // The switch is only set when the preference is true; otherwise it keeps the state it
        // starts with from the layout.
        if (prefs.getBoolean("recin",true)){
            recordInSwitch.setChecked(true);
        }
        // The change-PIN row is drawn dimmed at 0.4 alpha while the lock is off and at full alpha
        // while it is on.
        if (prefs.getBoolean("isLocked",false)){
            securitySwitch.setChecked(true);
            pinCodeLayout.setAlpha(1f);
        }
        else {
            pinCodeLayout.setAlpha(0.4f);
        }
        if (prefs.getBoolean("recout",true)){
            recordOutSwitch.setChecked(true);
        }
        if (prefs.getBoolean("delprevious",false)){
            deleteSwitch.setChecked(true);
        }

        if (prefs.getBoolean("showInNotifction",true)){
            inNotificationSwitch.setChecked(true);
        }

        if (prefs.getBoolean("showOutNotifction",true)){
            outNotificationSwitch.setChecked(true);
        }
        speakerSwitch.setChecked(prefs.getBoolean("isOnSpeaker",false));

        trashSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {

                // Uses a fresh editor rather than prefsEditor; either way, apply() saves the
                // single key.
                prefs.edit().putBoolean("trashEnabled",isChecked).apply();
            }
        });

        recordCallsSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked){
                    final TranslateAnimation inAnimation =(TranslateAnimation) AnimationUtils
                            .loadAnimation(getApplicationContext(), R.anim.first);
                    // A fade still running from hiding is stopped, and alpha is reset because
                    // hiding fades the layout to 0.
                    recordingLayout.animate().cancel();
                    recordingLayout.setAlpha(1);
                    recordingLayout.setAnimation(inAnimation);
                    recordingLayout.setVisibility(View.VISIBLE);
                    prefs.edit().putBoolean("service_state",true).apply();
                }
                else {
                    // Hiding fades the layout to 0 over 1000 ms; translationY(0) keeps it in place
                    // while it fades.
                    recordingLayout.animate()
                    .translationY(0)
                    .alpha(0.0f)
                    .setDuration(1000)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // The view collapses to GONE only after the fade ends, so the rows
                            // below move up once the layout is invisible.
                            recordingLayout.setVisibility(View.GONE);
                        }
                    });
                    // The preference is saved at once, before the fade has finished.
                    prefs.edit().putBoolean("service_state",false).apply();
                }
            }
        });
        speakerSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                prefs.edit().putBoolean("isOnSpeaker",isChecked).apply();
            }
        });

        recordInSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // This stores isChecked itself under "recin".
                if (isChecked) prefsEditor.putBoolean("recin",true);
                else prefsEditor.putBoolean("recin",false);
                prefsEditor.apply();
            }
        });

        recordOutSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked) prefsEditor.putBoolean("recout",true);
                else prefsEditor.putBoolean("recout",false);
                prefsEditor.apply();
            }
        });

        findViewById(R.id.audioSource).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAudioSourceDialog();
            }
        });

        securitySwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Turning the switch on does not save the lock; "isLocked" becomes true only when
                // the PIN dialog is confirmed. Turning it off clears only "isLocked" and leaves
                // the saved PIN, hint and answer in place.
                if (isChecked){
                    showPinDialog();
                }
                else {
                    prefs.edit().putBoolean("isLocked",false).apply();
                    pinCodeLayout.setAlpha(0.4f);
                }
            }
        });

        deleteSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked) prefsEditor.putBoolean("delprevious",true);
                else prefsEditor.putBoolean("delprevious",false);
                prefsEditor.apply();
            }
        });
        inNotificationSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked) prefsEditor.putBoolean("showInNotifction",true);
                else prefsEditor.putBoolean("showInNotifction",false);
                prefsEditor.apply();
            }
        });
        outNotificationSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked) prefsEditor.putBoolean("showOutNotifction",true);
                else prefsEditor.putBoolean("showOutNotifction",false);
                prefsEditor.apply();
            }
        });

        pinCodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the lock on, tapping the row reopens the PIN dialog to replace the PIN;
                // with it off, only a toast is shown.
                if (securitySwitch.isChecked())
                showPinDialog();
                else Toast.makeText(getApplicationContext(), "Enable the  PIN first", Toast.LENGTH_SHORT).show();
            }
        });

        findViewById(R.id.delay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDelayDialog();
            }
        });


        findViewById(R.id.privacyPolicy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showPrivacyPolicy(ActivitySettings.this);
            }
        });

        findViewById(R.id.ignoreList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActivitySettings.this, WhiteListActivity.class));
            }
        });
    }



    /**
     * The tapped position is stored as the "audioSource" int; given the array order, it equals the
     * matching MediaRecorder.AudioSource constant.
     */
    private void showAudioSourceDialog (){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Audio Source");
        builder.setItems(audioSources, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int pos) {
                prefs.edit().putInt("audioSource",pos).apply();
                audioSourceText.setText(audioSources[pos]);
            }
        });
        builder.show();
    }

    private void showPinDialog (){
        final Dialog dialog =  new Dialog(this, R.style.CustomDialog);
        // Back and outside taps cannot close the dialog, so it ends only through cancel or a valid
        // confirm.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_pin);

        final EditText pinText = dialog.findViewById(R.id.editNewPin);
        final EditText hintText = dialog.findViewById(R.id.edittextHint);
        final EditText answerText = dialog.findViewById(R.id.editSecurityAns);
        dialog.findViewById(R.id.cancel_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                // Puts the switch back to the saved lock state. When the dialog was opened by
                // turning the switch on, "isLocked" is still false, so the switch turns off again.
                securitySwitch.setChecked(prefs.getBoolean("isLocked",false));
            }
        });

        dialog.findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only length is checked here: "123" is rejected and "1234" accepted. The length
                // test alone would also reject an empty field.
                if (pinText.getText().toString().isEmpty() || pinText.getText().toString().length()<4){
                    pinText.setError("PIN can not be less then 4 digits.");}
                else if (hintText.getText().toString().isEmpty()){
                    hintText.setError("hint can not be empty");
                }
                else if (answerText.getText().toString().isEmpty()){
                    answerText.setError("Answer can not be empty");
                }
                else {
                    // Answer, hint and PIN are written first, and "isLocked" is set true last.
                    prefs.edit().putString("SecurityAnswer", answerText.getText().toString()).apply();
                    prefs.edit().putString("hintPass", hintText.getText().toString()).apply();
                    prefs.edit().putString("password", pinText.getText().toString()).apply();
                    prefs.edit().putBoolean("isLocked",true).apply();
                    securitySwitch.setChecked(true);
                    pinCodeLayout.setAlpha(1f);
                    dialog.cancel();
                }
            }
        });

        dialog.show();
    }

    /**
     * Delays are stored as seekbar progress in tenths of a second: the incoming default of 5 shows
     * "0.5 sec" and the outgoing default of 10 shows "1.0 sec".
     */
    private void showDelayDialog(){
        final Dialog dialog = new Dialog(this, R.style.CustomDialog);
        dialog.setContentView(R.layout.delay_dialog);

        final TextView incomingTime = dialog.findViewById(R.id.incomingTime);
        final TextView outgoingTime = dialog.findViewById(R.id.outgoingTime);

        final SeekBar incomingSeekBar = dialog.findViewById(R.id.seekBarIncoming);
        // Progress is set before the listener is attached, so nothing is saved on open; the label
        // is filled in by hand on the next line for that reason.
        incomingSeekBar.setProgress(prefs.getInt("IncomingDelay",5));
        incomingTime.setText(incomingSeekBar.getProgress() / 10.0 + " sec");
        incomingSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                incomingTime.setText(progress / 10.0 + " sec");
                // Saves on every progress change, during a drag as well as from setProgress calls,
                // because fromUser is not checked.
                prefs.edit().putInt("IncomingDelay",progress).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        final SeekBar outGoingBar = dialog.findViewById(R.id.seekBarOutGoing);
        outGoingBar.setProgress(prefs.getInt("OutgoingDelay",10));
        outgoingTime.setText(outGoingBar.getProgress() / 10.0 + " sec");
        outGoingBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                outgoingTime.setText(progress / 10.0 + " sec");
                prefs.edit().putInt("OutgoingDelay",progress).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        dialog.findViewById(R.id.okText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.findViewById(R.id.reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes both defaults, then moves the bars. setProgress fires onProgressChanged
                // when the value differs, which updates the labels and saves the same values
                // again.
                prefs.edit().putInt("OutgoingDelay",10).apply();
                prefs.edit().putInt("IncomingDelay",5).apply();
                outGoingBar.setProgress(10);
                incomingSeekBar.setProgress(5);
            }
        });

        dialog.show();

    }



    /**
     * When an interstitial has loaded, it is shown and finish() is left to
     * onInterstitialDismissed; otherwise the activity closes at once.
     */
    @Override
    public void onBackPressed() {
        if (interstitialAd.isAdLoaded()){
            interstitialAd.show();
        }
        else finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        interstitialAd = new InterstitialAd(this,"YOUR_SETTINGS_INTERSTITIAL_PLACEMENT_ID");
        interstitialAd.loadAd();
        interstitialAd.setAdListener(new AbstractAdListener() {
            @Override
            public void onInterstitialDismissed(Ad ad) {
                super.onInterstitialDismissed(ad);
                // Closing on dismissal completes the back navigation that showed the ad.
                finish();
            }
        });


        bannerAd = new AdView(this,"YOUR_SETTINGS_BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_90);
        LinearLayout adContainer = findViewById(R.id.adView);
        // The banner is placed inside the layout's container before it loads.
        adContainer.addView(bannerAd);
        bannerAd.loadAd();
        // initViews must come before loadSettings, which relies on the fields it assigns.
        initViews();
        loadSettings();

    }

    @Override
    protected void onDestroy() {
        // Both ads are released here; the null checks cover the case where onCreate did not get as
        // far as creating them.
        if (interstitialAd!=null) interstitialAd.destroy();
        if (bannerAd!=null) bannerAd.destroy();
        super.onDestroy();
    }
}
