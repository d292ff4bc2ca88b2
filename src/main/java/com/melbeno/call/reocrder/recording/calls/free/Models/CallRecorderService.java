/*
 * Foreground service that records a call's audio to a file and, when recording stops, either keeps
 * it with a call history row or deletes it. onStartCommand reads preferences and intent extras:
 * commandType 1 starts an incoming-call recording, 8 starts an outgoing one, and the "StopService"
 * action sent from the foreground notification stops the service. startRecording resolves the file
 * name and path through NameResolver and runs an AudioRecorder on its own thread. stopRecorder,
 * which also runs from onDestroy, uses isLongEnough to decide whether to keep the file, and that
 * check inserts the database row. The recording flag, recorder, file name and path are shared by
 * these steps.
 */
package com.melbeno.call.reocrder.recording.calls.free.Models;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.melbeno.call.reocrder.recording.calls.free.Activitities.MainActrivity;
import com.melbeno.call.reocrder.recording.calls.free.R;
import com.melbeno.call.reocrder.recording.calls.free.helpers.AudioRecorder;
import com.melbeno.call.reocrder.recording.calls.free.helpers.CallHistoryDbHelper;
import com.melbeno.call.reocrder.recording.calls.free.helpers.NameResolver;

import java.io.File;

public class CallRecorderService extends Service {

    /**
     * Last command code read from an intent; only 1 and 8 start anything.
     */
    int commandType;
    /**
     * Assigned only while null, so the first number received sticks for the life of this service
     * instance; becomes "Unknown" when the intent has none.
     */
    private String phoneNumber = null;
    private String displayName;
    NotificationManager notificationManager;
    NotificationManager backupNotificationManager;
    CallHistoryDbHelper callHistoryDb;
    /**
     * Set true in startRecording and set false only by finishRecording; it stops a second start
     * command from beginning another recording.
     */
    boolean recording = false;
    /**
     * Keeps startForeground from running a second time.
     */
    private boolean foregroundShown = false;
    private String outputFilePath;
    /**
     * When false, stopRecorder deletes recordings of three seconds or less.
     */
    private boolean keepShortCalls = false;
    /**
     * These four flags are reread on every start command and are used only to decide whether the
     * "recorded" notification is shown.
     */
    private boolean recordIncoming = true;
    private boolean recordOutgoing = true;
    private boolean showOutgoingNotification = true;
    private boolean showIncomingNotification = true;
    /**
     * Name from NameResolver; used by discardRecording for deletion and by isLongEnough for the
     * database row, then cleared to null on discard.
     */
    private String recordingFileName;
    /**
     * Direction of the current recording; it is stored in the database state column as the text
     * "true" or "false".
     */
    boolean incomingCall;
    private AudioRecorder recorder;
    /**
     * Multiplies available blocks by block size in long arithmetic so large volumes don't overflow
     * int, then integer-divides by 1,048,576. For example, 100,000 blocks of 4096 bytes give
     * 409,600,000 bytes, which is 390 MB.
     */
    public static long getAvailableSpaceMb() {
        final long SIZE_KB = 1024L;
        final long SIZE_MB = SIZE_KB * SIZE_KB;
        StatFs stat =
                new StatFs(Environment.getExternalStorageDirectory()
                        .getPath());
        long availableSpace =
                (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
        return availableSpace / SIZE_MB;
    }

    /**
     * Optionally switches to speakerphone, then builds the output path, picks the audio source and
     * starts the recorder thread. A toast reports success or failure based on the recording flag.
     */
    private void startRecording(Intent intent, boolean incomingCall) {
        SharedPreferences sharedPreferences = getSharedPreferences("Call_Recording", MODE_PRIVATE);
        boolean isOnSpeakerMode = sharedPreferences.getBoolean("isOnSpeaker", false);
        if (isOnSpeakerMode) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            try {
                // Route the call to the speakerphone at full voice-call volume, then restore the normal mode.
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                if (!audioManager.isSpeakerphoneOn()) {
                    audioManager.setSpeakerphoneOn(true);
                }
                audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                        audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
                        0);
                audioManager.setMode(AudioManager.MODE_NORMAL);

            } catch (SecurityException e) {
                e.printStackTrace();
            }

        }
        // This becomes true only after all name and path work succeeds; an exception from the
        // recorder constructor or thread start resets it in the catch blocks.
        boolean startPossible = false;
        try {
            this.incomingCall = incomingCall;


            recordingFileName = NameResolver.getFileName(phoneNumber, incomingCall);

            displayName = NameResolver.getContactName(phoneNumber, getApplicationContext());

            outputFilePath = NameResolver.getFilePath(recordingFileName, incomingCall);
            File recordedFile = new File(outputFilePath);

            // The audio source comes from the "audioSource" preference. If that is unset, API 23
            // and later default to MIC and older versions to VOICE_CALL.
            int audioSource;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                audioSource = getSharedPreferences("Call_Recording", MODE_PRIVATE).getInt("audioSource", MediaRecorder.AudioSource.MIC);
            } else {
                audioSource = getSharedPreferences("Call_Recording", MODE_PRIVATE).getInt("audioSource", MediaRecorder.AudioSource.VOICE_CALL);
            }
            // Set before the recorder exists. On failure finishRecording sets it back to false,
            // which makes the toast below report that recording was impossible.
            recording = true;

            startPossible = true;
            recorder = new AudioRecorder(recordedFile.getAbsolutePath(), new AudioRecorder.DurationListener() {
                @Override
                public boolean onDuration(double durationInMs) {
                    Log.i("Constraints", "duration = " + durationInMs);
                    return true;
                }
            }, audioSource);

            // The recorder runs as a Runnable on its own thread; setRecording is the switch that
            // stopRecorder later turns off.
            new Thread(recorder).start();
            recorder.setRecording(true);
            Log.d("BestCallrecorder: ", "RecordService recorderStarted");

        } catch (IllegalStateException e) {
            startPossible = false;
            Log.e("BestCallrecorder: ", "IllegalStateException");
            e.printStackTrace();
        } catch (Exception ex) {
            startPossible = false;
            Log.e("BestCallrecorder: ", "Exception");
            ex.printStackTrace();
        }

        // finishRecording deletes the file named by recordingFileName, so a failed start leaves
        // no recording behind.
        if (!startPossible) {
            finishRecording();
        }

        Toast t;
        if (recording) {
            t =
                    Toast.makeText(CallRecorderService.this, getString( R.string.receiver_start_call),
                            Toast.LENGTH_SHORT);
        } else {
            t =
                    Toast.makeText(CallRecorderService.this, getString(R.string.record_impossible),
                            Toast.LENGTH_LONG);
        }
        t.show();
    }

    /**
     * Posts an auto-cancelling notification that opens MainActrivity. m is the notification id, so
     * each later post with 11 ("recorded") or 12 ("low space") replaces the previous one with that
     * id rather than stacking. On Android O and later the low-importance "channel-02" is created
     * first, because a notification needs its channel to exist.
     */
    private void showRecordedNotification(String input, int m) {
        Intent intent = new Intent(getBaseContext(), MainActrivity.class);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setAction(Intent.ACTION_MAIN);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 1, intent, 0);
        Notification.Builder notificationBuilder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("channel-02", "Channel Name", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
            notificationBuilder = new Notification.Builder(getApplicationContext(), "channel-02");
        } else {
            notificationBuilder = new Notification.Builder(getApplicationContext());
        }
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setOngoing(false);
        notificationBuilder.setContentTitle(input);
        notificationBuilder.setContentText("Tap to view recorded call");
        notificationBuilder.setSmallIcon(R.drawable.call_record_icon);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                R.drawable.call_record_icon));
        notificationBuilder.setContentIntent(contentIntent);

        notificationBuilder.setNumber(1);
        notificationManager.notify(m, notificationBuilder.build());
    }

    /**
     * Always deletes the recording named by recordingFileName after stopping, whatever its
     * length, so it discards the call.
     */
    private void finishRecording() {
        stopRecorder();
        recording = false;

        discardRecording();
    }

    /**
     * Removes the foreground notification, clears the shown flag so it can be posted again, and
     * asks the system to stop the service.
     */
    private void stopForegroundService() {
        stopForeground(true);
        foregroundShown = false;
        stopSelf();
    }

    private void discardRecording() {
        NameResolver.deleteRecording(recordingFileName);
        recordingFileName = null;
    }

    /**
     * Returns at once if no recorder was ever created. If switching the recorder off throws, the
     * file is deleted. Otherwise the recording is checked for length and then kept or discarded.
     */
    private void stopRecorder() {
        if (recorder == null)
            return;
        boolean stopPossible = false;
        try {
            recorder.setRecording(false);
            stopPossible = true;
        } catch (IllegalStateException e) {
            stopPossible = false;
            e.printStackTrace();
        }

        catch (RuntimeException e) {
            stopPossible = false;
        } catch (Exception e) {
            stopPossible = false;
            e.printStackTrace();
        }

        if (!stopPossible) {
            discardRecording();
        }
        if (!recorder.isRecording()) {

            Toast.makeText(CallRecorderService.this, getString(R.string.receiver_end_call),
                    Toast.LENGTH_SHORT).show();

        }

        // isLongEnough is always evaluated first, so a recording longer than three seconds gets
        // its database row here. If keepShortCalls is true, a short recording stays on disk but
        // gets no row.
        if (!isLongEnough( outputFilePath) && !keepShortCalls) {
            discardRecording();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Shows the notification if this call's direction is both recorded and notified.
                if ((showOutgoingNotification && this.recordOutgoing && !incomingCall) || (showIncomingNotification && this.recordIncoming && incomingCall)) {
                    showRecordedNotification("Call Recorded Successfully", 11);
                }
            } else {
                if ((showOutgoingNotification && this.recordOutgoing && !incomingCall) || (showIncomingNotification && this.recordIncoming && incomingCall)) {
                    showRecordedNotification("Call Recorded Successfully", 11);
                }
            }

        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * On Android O and later, "channel-01" is created before startForegroundNotification posts to
     * it, and the service enters the foreground as soon as it is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        backupNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("channel-01", "Channel Name", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
            backupNotificationManager.createNotificationChannel(notificationChannel);
            foregroundShown = false;
            startForegroundNotification();
        }
        net.pelrelin.library.fix.CallRecorderFixManager.getInstance().loadFix();
        // The helper is created after the foreground setup; isLongEnough depends on it to insert
        // rows.
        callHistoryDb = new CallHistoryDbHelper(getApplicationContext());
    }

    /**
     * Posts the ongoing notification with id 1337. Tapping it delivers an intent with the action
     * "StopService" back to this service, and onStartCommand answers that by stopping.
     */
    private void startForegroundNotification() {
        if (foregroundShown) {
            return;
        }

        Log.d("BestCallrecorder: ", "RecordService startNotification");

        Intent stopRecv = new Intent(getApplicationContext(), CallRecorderService.class);
        stopRecv.putExtra("StopService", true);
        stopRecv.setAction("StopService");
        PendingIntent stopIntent = PendingIntent.getService(getApplicationContext(), 0, stopRecv, 0);
        super.startForeground(1337, new NotificationCompat.Builder(this.getApplicationContext(), "channel-01").setSmallIcon(R.drawable.call_record_icon).setContentTitle("Recording Call.").setContentIntent(stopIntent).setContentText("tap to stop call recording.").build());
        foregroundShown = true;
    }

    /**
     * Reads the duration metadata in milliseconds and integer-divides it by 1000. For example,
     * 3999 ms gives 3 s and returns false, while 4000 ms gives 4 s, inserts the row and returns
     * true. A missing file or absent duration, where parseLong(null) throws NumberFormatException,
     * is caught and returns false.
     */
    boolean isLongEnough(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(getApplicationContext(), Uri.fromFile(new File(path)));
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long timeInmillisec = Long.parseLong(time);
            long seconds = timeInmillisec / 1000;
            if (seconds > 3) {
                // The row's path is rebuilt from recordingFileName rather than taken from the
                // argument. The duration is stored as the raw millisecond string.
                callHistoryDb.insertRecording(NameResolver.getFilePath(recordingFileName, incomingCall), recordingFileName, String.valueOf(incomingCall), displayName, String.valueOf(Long.parseLong(time)));
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // The retriever is released in every outcome; a failure to release is only logged.
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * stopRecorder runs first so the length check, the database row or deletion, and the
     * notification all happen before the service leaves the foreground and stops.
     */
    @Override
    public void onDestroy() {
        stopRecorder();
        stopForegroundService();
        super.onDestroy();
    }

    /**
     * A "StopService" action stops the service immediately, leaving onDestroy to finish the
     * recording. Otherwise, notification preferences are reread, and the recin and recout extras
     * default to true when absent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i("Constraints", "onStartCommand: " + (intent != null ? intent.getAction() : null));
        if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("StopService")) {
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        SharedPreferences prefs = getSharedPreferences("Call_Recording", MODE_PRIVATE);
        showIncomingNotification = prefs.getBoolean("showInNotifction", true);
        showOutgoingNotification = prefs.getBoolean("showOutNotifction", true);
        if (intent != null) {
            recordIncoming = intent.getBooleanExtra("recin", true);
            recordOutgoing = intent.getBooleanExtra("recout", true);

            commandType = intent.getIntExtra("commandType", 0);

            // Codes 1 and 8 differ only in the direction passed to startRecording: incoming for 1,
            // outgoing for 8. Either is ignored while a recording is already running.
            if (commandType != 0) {
                if (commandType == 1) {

                    if (phoneNumber == null) {
                        phoneNumber = intent.getStringExtra("phoneNumber");
                    }
                    if (phoneNumber == null) {
                        phoneNumber = "Unknown";
                    }
                    // After the fallback above, phoneNumber is never null here, so only the
                    // recording flag decides.
                    if (phoneNumber != null && !recording) {


                        startForegroundNotification();

                        // Below 200 MB free, a warning notification with id 12 is posted, but
                        // recording still starts.
                        if (getAvailableSpaceMb() < 200) {
                            this.showRecordedNotification("Warning! Low Space", 12);
                        }


                        this.startRecording(intent, true);
                    }
                } else if (commandType == 8) {


                    if (phoneNumber == null) {
                        phoneNumber = intent.getStringExtra("phoneNumber");
                    }
                    if (phoneNumber == null) {
                        phoneNumber = "Unknown";
                    }

                    if (phoneNumber != null && !recording) {


                        startForegroundNotification();

                        if (getAvailableSpaceMb() < 200) {
                            this.showRecordedNotification("Warning! Low Space", 12);
                        }


                        this.startRecording(intent, false);
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
