/*
 * Two static dialog helpers. showPrivacyPolicy shows a dialog at once and fills its text from the
 * privacy.txt asset, which a background thread reads and then posts to the main thread. Because of
 * that order, the dialog can appear before its text does. checkProtectedApps shows a dialog for
 * the first protected-apps screen that resolves on the device. It writes a skip flag to the
 * "ProtectedApps" preferences so that later calls return early.
 */
package com.melbeno.call.reocrder.recording.calls.free.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.melbeno.call.reocrder.recording.calls.free.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class DialogHelper {
    public static void showPrivacyPolicy(final Activity activity) {
        android.support.v7.app.AlertDialog.Builder builderInfo = new android.support.v7.app.AlertDialog.Builder(activity);
        final View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_privacy, null);
        builderInfo.setView(dialogView);
        final TextView privacyText = dialogView.findViewById(R.id.privacyData);
        final StringBuilder text = new StringBuilder();
        android.support.v7.app.AlertDialog dialogInfo = null;
        // The asset is read off the main thread. Meanwhile the code below creates and shows the
        // dialog without waiting.
        new Thread(new Runnable() {

            @Override
            public void run() {

                 BufferedReader reader = null;
                    try {
                        reader = new BufferedReader(new InputStreamReader(activity.getAssets().open("privacy.txt")));
                        String mLine;
                        while ((mLine = reader.readLine()) != null) {

                            // Lines are joined without separators, so "a" followed by "b" becomes
                            // "ab". Any line breaks in the shown text must come from HTML tags in
                            // the asset.
                            text.append(mLine);
                        }
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                // The TextView may only be changed on the main thread, so the parsed HTML is
                // posted to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        privacyText.setText(Html.fromHtml(text.toString().trim()));

                    }
                });
            }
        }).start();
        try {


            dialogInfo = builderInfo.create();

            // A transparent background lets only the inflated layout's own background show.
            dialogInfo.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        final TextView privacyButton = dialogView.findViewById(R.id.privacyButton);

        // The dialog was just created, so isShowing is false and the else branch shows it.
        if (dialogInfo != null && dialogInfo.isShowing()) {
            dialogInfo.dismiss();
        } else {
            dialogInfo.show();
        }

        // The listener below needs a final reference, and dialogInfo cannot be one because it is
        // reassigned after it is declared.
        final android.support.v7.app.AlertDialog finalDialogInfo = dialogInfo;

        privacyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finalDialogInfo.dismiss();
            }
        });
    }

    /**
     * Once the skip flag is set, this returns before any intent is checked.
     */
    public static void checkProtectedApps(final Context context) {
        boolean foundActivity = false;
        SharedPreferences sharedPreferences = context.getSharedPreferences("ProtectedApps", Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean("skipProtectedAppCheck", false)) {
            return;
        }
        SharedPreferences.Editor e = sharedPreferences.edit();
        for (final Intent intent : AppPaths.protectedIntents) {
            if (isIntentResolvable(context, intent)) {

                // Huawei devices on Android O or later get the auto-launch text. Every other
                // device gets the formatted app-name message, which ends with a newline from %n.
                String message = "huawei".equalsIgnoreCase(Build.MANUFACTURER) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? "Please disable Caller name announcer from Auto manage Launch in settings to function properly"
                        : String.format("%s requires to be enabled in 'Protected Apps' to function properly.%n", context.getString(R.string.app_name));
                new AlertDialog.Builder(context)
                        .setTitle(Build.MANUFACTURER + " Protected Apps")
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton("Go to settings",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // The flag is saved only when the user opens settings.
                                        // Cancel leaves it unset, so the dialog appears again on
                                        // the next call.
                                        context.startActivity(intent);
                                        e.putBoolean("skipProtectedAppCheck", true);
                                        e.apply();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                foundActivity = true;
                // Stopping at the first resolvable intent means at most one dialog per call.
                break;
            }
        }
        // When no protected-apps screen exists on the device, the flag is set so that later calls
        // skip the scan.
        if (!foundActivity) {
            e.putBoolean("skipProtectedAppCheck", true);
            e.apply();
        }
    }

    /**
     * MATCH_DEFAULT_ONLY counts only activities that accept the default category, which
     * startActivity needs for an implicit intent. One match is enough to return true.
     */
    private static boolean isIntentResolvable(Context context, Intent intent) {
        return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }
}
