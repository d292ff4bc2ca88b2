/*
 * Reacts to phone-state broadcasts by scheduling or cancelling the delayed start of
 * CallRecorderService through an alarm. Each broadcast first checks the "service_state" switch and
 * the white list stored by WhiteListActivity, and returns early for a listed number. Otherwise a
 * RINGING state stores a flag in preferences. The later OFFHOOK broadcast reads that flag to
 * choose the incoming or outgoing path; each path writes a "command" value and, if that direction
 * is enabled, sets an alarm that fires DelayedStartServiceBroadcastReceiver. IDLE clears the flag,
 * cancels that alarm and stops the service if it is running.
 */
package com.melbeno.call.reocrder.recording.calls.free.Models;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.melbeno.call.reocrder.recording.calls.free.DelayedStartServiceBroadcastReceiver;

import java.util.ArrayList;

public class BroadcastReceiverCall extends BroadcastReceiver {

    private String phoneNumber;
    private boolean isIncomingCall;
    ArrayList<String> whiteListNumbers = new ArrayList<>();
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;


    // status: 0 = incoming, 1 = outgoing, 2 = call answered (no delay)
    private void scheduleDelayedStart(Intent intent, Context context, int status) {
        // Delays are stored in units of 100 ms: the default incoming 5 gives 500 ms and the
        // default outgoing 10 gives 1000 ms. Status 2 and any other status keep 0 and fire at
        // once. This reads prefs, so onReceive must assign it first.
        int delay = 0;
        switch (status) {
            case 0:
                delay = prefs.getInt("IncomingDelay", 5);
                Log.i("delay started incoming", "delay " + (delay * 100));
                break;
            case 1:
                delay = prefs.getInt("OutgoingDelay", 10);
                Log.i("delay started outgoing", "delay " + (delay * 100));
                break;
            case 2:
                Log.i("delay started call", "delay " + 0);
                break;

        }

        try {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // The incoming service intent only carries extras; they are copied onto a broadcast
            // for DelayedStartServiceBroadcastReceiver, which is what the alarm fires.
            Intent broadcastIntent = new Intent(context, DelayedStartServiceBroadcastReceiver.class);
            broadcastIntent.putExtra("commandType", intent.getIntExtra("commandType", 0));
            broadcastIntent.putExtra("phoneNumber", intent.getStringExtra("phoneNumber"));
            broadcastIntent.putExtra("recout", intent.getBooleanExtra("recout", true));
            broadcastIntent.putExtra("recin", intent.getBooleanExtra("recin", true));
            // The fixed request code with FLAG_UPDATE_CURRENT makes every call reuse one
            // PendingIntent and update its extras. Setting an alarm with it replaces any alarm
            // still pending, and the IDLE branch rebuilds the same PendingIntent to cancel it.
            PendingIntent pi = PendingIntent.getBroadcast(context, 7, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (delay * 100), pi);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("deprecation")
    private boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Matches by class name against the running services the system reports.
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    @Override
    public void onReceive(Context context, Intent intent) {

        // Assigned on every broadcast, before scheduleDelayedStart reads it.
        prefs = context.getSharedPreferences("Call_Recording", Context.MODE_PRIVATE);

        // Handling is on by default; only an explicit false stops all of it, including the IDLE
        // cleanup.
        boolean state = prefs.getBoolean("service_state", true);
        if (!state)
            return;
        // handle a new call
        phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);

        String stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

        // Falls back to the incoming-number extra when Intent.EXTRA_PHONE_NUMBER is absent; the
        // number can still stay null.
        if (phoneNumber == null) {
            phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        }

        Log.i("MyCustumtag", "onReceive: " + phoneNumber + "\n" + stateStr);
        // Set by an earlier RINGING broadcast in a separate onReceive call, which is why it lives
        // in preferences.
        isIncomingCall = prefs.getBoolean("stateincomming", false);
        //Check for white listed Numbers

        boolean exist = false;
        // Read afresh on every broadcast: one receiver instance may serve several calls.
        whiteListNumbers.clear();
        if (whiteListNumbers.isEmpty()) {

            int size = prefs.getInt("size", 0);


            for (int i = 1; i <= size; i++) {
                String detail = prefs.getString("val" + i, "");
                // Split at the last comma only, since a name may hold commas and a number holds none.
                String[] parts = detail.split(",(?=[^,]*$)", -1);
                // Numbers of at least 8 characters are cut to their last 8 before comparing, so
                // "+15551234567" is compared as "51234567" and a stored country prefix plays no
                // part. Shorter numbers are compared as stored.
                if (parts[1] != null && parts[1].length() >= 8) {
                    String num = parts[1];
                    num = num.substring(num.length() - 8);
                    whiteListNumbers.add(num);
                    if (PhoneNumberUtils.compare(num, phoneNumber)) {
                        Log.i("MyCustumtag", "onReceive:Exist ");
                        exist = true;
                    }
                } else {
                    if (PhoneNumberUtils.compare(parts[1], phoneNumber)) {
                        Log.i("MyCustumtag", "onReceive:Exist ");

                        exist = true;
                    }
                }

            }
        }


        // A white-listed number returns before any state is handled, so nothing is scheduled,
        // cancelled or written for it.
        if (exist)
            return;

        try {

            prefsEditor = prefs.edit();
            boolean silenceMode = prefs.getBoolean("SILENCE", false);
            boolean incomingMode = prefs.getBoolean("recin", true);
            boolean outgoingMode = prefs.getBoolean("recout", true);
            if (!silenceMode) {
                // With SILENCE off, a broadcast without a state extra is ignored. With SILENCE on,
                // no state is handled at all.
                if (stateStr == null)
                    return;
                if (stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    // True only if RINGING came before this OFFHOOK; the flag is cleared at once
                    // so the next call starts fresh.
                    if (isIncomingCall) {

                        prefsEditor.putBoolean("stateincomming", false);

                        // The command value is written even when incoming recording is off; only
                        // the alarm depends on recin.
                        prefsEditor.putInt("command", 1);
                        prefsEditor.apply();
                        if (incomingMode) {
                            Intent serviceIntent = new Intent(context, CallRecorderService.class);
                            serviceIntent.putExtra("commandType", 1);
                            serviceIntent.putExtra("phoneNumber", phoneNumber);
                            serviceIntent.putExtra("recin", incomingMode);
                            serviceIntent.putExtra("recout", outgoingMode);
                            scheduleDelayedStart(serviceIntent, context, 0);

                        }
                    } else {
                        Log.i("MyCustumtag rec out", "onReceive: " + phoneNumber + "\n" + stateStr);

                        // As on the incoming path, the command is written whether or not outgoing
                        // recording is on.
                        prefsEditor.putInt("command", 8);
                        prefsEditor.apply();
                        if (outgoingMode) {
                            Intent serviceIntent = new Intent(context, CallRecorderService.class);
                            serviceIntent.putExtra("commandType", 8);
                            serviceIntent.putExtra("phoneNumber", phoneNumber);
                            serviceIntent.putExtra("recout", outgoingMode);
                            serviceIntent.putExtra("recin", incomingMode);
                            scheduleDelayedStart(serviceIntent, context, 1);
                        }
                    }
                } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    // A ring that ends unanswered must not make the next OFFHOOK count as incoming.
                    prefsEditor.putBoolean("stateincomming", false);
                    prefsEditor.apply();
                    //Alarm manager cancel

                    try {
                        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        Intent broadcastIntent = new Intent(context, DelayedStartServiceBroadcastReceiver.class);
                        PendingIntent pi = PendingIntent.getBroadcast(context, 7, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        // The cancel matches the alarm set in scheduleDelayedStart because
                        // PendingIntent matching ignores extras, so an alarm that has not yet
                        // fired is dropped when the call ends.
                        am.cancel(pi);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    // Stops a recording the alarm has already started.
                    if (isServiceRunning(CallRecorderService.class, context)) {
                        context.stopService(new Intent(context, CallRecorderService.class));
                    }

                } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)) {

                    // Marks the next OFFHOOK as an incoming call.
                    prefsEditor.putBoolean("stateincomming", true);
                    prefsEditor.apply();


                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
