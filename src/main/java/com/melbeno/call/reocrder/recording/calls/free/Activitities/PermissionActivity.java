/*
 * Gates the app behind runtime permissions before SplashScreen. On Android M and later, audio
 * recording, phone state, external storage writes and contacts must all be granted. Otherwise the
 * activity shows a button that requests them, and the result callback checks again. On success it
 * opens SplashScreen and finishes; on failure it shows a toast. Below M, both checks return true,
 * because permissions are granted at install time.
 */
package com.melbeno.call.reocrder.recording.calls.free.Activitities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.melbeno.call.reocrder.recording.calls.free.R;

public class PermissionActivity extends AppCompatActivity {

    /**
     * Returns true only when nothing needs asking for. Otherwise it starts the system request and
     * returns false, leaving the outcome to onRequestPermissionsResult.
     */
    public boolean requestPermissionsIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The request lists more permissions than this check, but only these four decide
            // whether to go on.
            if (ActivityCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            // Request code 4 is not checked in the result callback, which recomputes the state
            // from scratch.
            requestPermissions(new String[]{
                            "android.permission.RECORD_AUDIO",
                            "android.permission.READ_PHONE_STATE",
                            "android.permission.CAPTURE_AUDIO_OUTPUT",
                            "android.permission.WRITE_EXTERNAL_STORAGE",
                            "android.permission.READ_EXTERNAL_STORAGE",
                            "android.permission.READ_CONTACTS",
                            "android.permission.MODIFY_AUDIO_SETTINGS"},
                    4);
            return false;
        }
        return true;
    }

    /**
     * Performs the same four-permission test as above without prompting, so it can be called on
     * start and after every permission result.
     */
    public boolean hasAllPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish() does not end onCreate, so the layout and button listener below are still set up
        // before the activity closes.
        if (hasAllPermissions()) {
            startActivity(new Intent(PermissionActivity.this, SplashScreen.class));
            finish();
        }
        setContentView(R.layout.activity_permission);
        findViewById(R.id.btn_allow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A true result means everything was already granted, so the app goes on at once
                // without waiting for a callback.
                if (PermissionActivity.this.requestPermissionsIfNeeded()) {
                    startActivity(new Intent(PermissionActivity.this, SplashScreen.class));
                    finish();
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The callback ignores grantResults and checks again directly, so a partial grant that
        // leaves any of the four missing shows the toast, and the button can be tapped again.
        if (hasAllPermissions()) {
            startActivity(new Intent(this, SplashScreen.class));
            finish();
            return;
        }
        Toast.makeText(getApplicationContext(), "Please allow all permissions", Toast.LENGTH_SHORT).show();
    }
}
