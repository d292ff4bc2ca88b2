/*
 * Gates the first launch behind a consent screen. On later launches it forwards at once to
 * LockActivity or PermissionActivity, depending on the "isLocked" preference. On the first launch
 * it shows the privacy text from assets, ticks the consent box once the user scrolls to its end,
 * and styles the start button by the box's state. Only proceed, with the box checked, records
 * consent by setting "firstTimeInside" to false.
 */
package com.melbeno.call.reocrder.recording.calls.free.Activitities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.AdSettings;
import com.melbeno.call.reocrder.recording.calls.free.R;
import com.melbeno.call.reocrder.recording.calls.free.InterstitialAds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class UserConsent extends AppCompatActivity {

    CheckBox consentCheckBox;
    ScrollView scrollView;
    TextView infoText, startButton;
    /**
     * Mirrors the checkbox state; proceed reads it.
     */
    boolean accepted = false;
    /**
     * Filled by the loader thread and read on the main thread once that thread posts back.
     */
    StringBuilder policyText = new StringBuilder();
    BufferedReader policyReader = null;
    private SharedPreferences prefs;


    /**
     * Writing false makes every later onCreate skip the consent layout. Without acceptance it only
     * shows a toast and stays on this screen.
     */
    public void proceed() {
        if (accepted) {
            prefs.edit().putBoolean("firstTimeInside", false).apply();
            startActivity(new Intent(UserConsent.this, PermissionActivity.class));
            finish();
        } else
            Toast.makeText(UserConsent.this, "Please accept the terms and conditions.", Toast.LENGTH_SHORT).show();

    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("Call_Recording", Context.MODE_PRIVATE);
        // Ad setup runs before the first-launch check, so it happens on every start, including
        // starts that forward at once.
        AdSettings.addTestDevice("TEST_DEVICE_HASH");
        InterstitialAds.loadInterstitial(UserConsent.this);

        // The preference defaults to true, so a fresh install shows the consent screen.
        if (!prefs.getBoolean("firstTimeInside", true)) {
            if (prefs.getBoolean("isLocked", false)) {
                startActivity(new Intent(UserConsent.this, LockActivity.class));
            } else {
                startActivity(new Intent(UserConsent.this, PermissionActivity.class));
            }
            // Finishes without calling setContentView, so the forwarding path never shows this
            // screen.
            finish();
        } else {
            setContentView(R.layout.user_consent);

            scrollView = findViewById(R.id.scrollEnd);
            startButton = findViewById(R.id.btn_start);
            infoText = findViewById(R.id.tv_info);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Read on a new thread so the file I/O stays off the main thread.
                        policyReader = new BufferedReader(new InputStreamReader(getAssets().open("privacy.txt")));
                        String mLine;
                        while ((mLine = policyReader.readLine()) != null) {

                            // readLine drops line breaks and the lines are joined with no
                            // separator, so any layout comes only from HTML tags once
                            // Html.fromHtml parses the text.
                            policyText.append(mLine);
                        }
                        policyReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Views may only be changed on the main thread, so setting the text is posted
                    // to the main looper. The post runs even if reading failed and shows whatever
                    // was read.
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            infoText.setText(Html.fromHtml(policyText.toString().trim()));
                        }
                    });
                }
            }).start();

            // Scrolling to the end of the terms ticks the consent box
            scrollView.getViewTreeObserver()
                    .addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                        @Override
                        public void onScrollChanged() {
                            View view = scrollView.getChildAt(0);
                            // diff is the child's bottom minus the visible bottom edge: with a
                            // child bottom of 2000, a height of 800 and a scroll of 1200, diff is
                            // 0 and the box is checked.
                            int diff = (view.getBottom() - (scrollView
                                    .getHeight() + scrollView
                                    .getScrollY()));
                            if (diff <= 0) {
                                // consentCheckBox is assigned further down, but scroll events
                                // arrive only after onCreate returns, so it is set by then.
                                // Scrolling only ever checks the box; the user can still untick it
                                // by hand.
                                consentCheckBox.setChecked(true);
                            }
                        }
                    });

            consentCheckBox = findViewById(R.id.checkbox);
            consentCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Keeps accepted in step with the box, so unticking it makes proceed refuse
                    // again.
                    accepted = isChecked;
                    if (accepted) {
                        startButton.setBackgroundResource(R.drawable.custum_button);
                        startButton.setTextColor(getResources().getColor(R.color.white));
                    } else {
                        startButton.setBackgroundResource(R.drawable.custum_background_my);
                        startButton.setTextColor(getResources().getColor(R.color.colorPrimary));
                    }
                }
            });

            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    proceed();
                }
            });

        }
    }



}
