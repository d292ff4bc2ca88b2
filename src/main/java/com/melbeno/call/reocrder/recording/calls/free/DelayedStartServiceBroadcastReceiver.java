/*
 * Relays a delayed start request to CallRecorderService. It copies the command, the number and the
 * two direction flags from the broadcast into a fresh service intent.
 */
package com.melbeno.call.reocrder.recording.calls.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.melbeno.call.reocrder.recording.calls.free.Models.CallRecorderService;

/**
 * Fired by the alarm BroadcastReceiverCall sets. It starts CallRecorderService with the same
 * extras, as a foreground service from Oreo on.
 */
public class DelayedStartServiceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, CallRecorderService.class);
        // Missing extras fall back to command 0, a null number, and recording enabled for both
        // directions.
        serviceIntent.putExtra("commandType", intent.getIntExtra("commandType", 0));
        serviceIntent.putExtra("phoneNumber", intent.getStringExtra("phoneNumber"));
        serviceIntent.putExtra("recout", intent.getBooleanExtra("recout", true));
        serviceIntent.putExtra("recin", intent.getBooleanExtra("recin", true));
        // From Oreo on, a background app must use startForegroundService, and the started service
        // must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }
}
