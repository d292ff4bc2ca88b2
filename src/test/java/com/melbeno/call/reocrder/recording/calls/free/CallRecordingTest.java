/*
 * Follows a call from phone-state broadcasts, through the receivers the manifest registers and the
 * AlarmManager alarm that delays the start, to CallRecorderService, the MP3 it writes, its
 * callhistory row and its notification. setUp replaces the microphone with a generated 440 Hz tone
 * that is read in real time and counted in captured. record() polls that count to know the service
 * has been recording for half a second, and assertMp3Of compares it with the frame count of the
 * file. broadcast() idles the main looper so the receivers have run before the next assertion. The
 * encoder test calls Encoder directly, outside the service.
 */
package com.melbeno.call.reocrder.recording.calls.free;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.jalravex.library.Encoder;
import com.melbeno.call.reocrder.recording.calls.free.Models.CallRecorderService;
import com.melbeno.call.reocrder.recording.calls.free.helpers.CallHistoryDbHelper;
import com.melbeno.call.reocrder.recording.calls.free.helpers.NameResolver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicLong;

/** Issue 4: from the phone-state broadcast to a kept (or discarded) MP3 recording. */
@RunWith(RobolectricTestRunner.class)
public class CallRecordingTest {

    private Application app;
    private AlarmManager alarms;
    /**
     * The running total of samples the fake source has handed out. Reads come from another thread
     * while the test polls it, hence the atomic type.
     */
    private final AtomicLong captured = new AtomicLong();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // A 440 Hz sine, delivered in real time (16 samples per ms) like a microphone.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // Sleeping size/16 ms paces delivery at 16 samples per ms, which is 16000 Hz;
                    // a read of 1600 samples takes 100 ms.
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    // An interrupted read returns 0 samples and leaves captured unchanged.
                    return 0;
                }
                long t = captured.get();
                for (int i = 0; i < size; i++) {
                    // t continues from the earlier reads, so the tone stays continuous across
                    // calls; the amplitude 8000 stays well inside the short range.
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (t + i) / 16000));
                }
                captured.addAndGet(size);
                return size;
            }
        });
    }

    @Test
    public void phoneStatesScheduleDelayedStartAndIdleCancelsIt() throws Exception {
        long before = System.currentTimeMillis();
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234"));
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "5551234"));
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // The start alarm for an incoming call is 500 ms after the off-hook. The exact moment is
        // unknown, so it is bounded by before and the current time, each plus 500.
        assertTrue(alarm.getTriggerAtMs() >= before + 500 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 500);

        // The alarm fires its PendingIntent; the delayed receiver starts the recorder with the extras.
        alarm.operation.send();
        // Idling lets the receiver that got the PendingIntent run and start the service.
        shadowOf(getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CallRecorderService.class.getName(), started.getComponent().getClassName());
        // commandType 1 marks this incoming call; recin and recout arrive true under the default
        // settings.
        assertEquals(1, started.getIntExtra("commandType", 0));
        assertEquals("5551234", started.getStringExtra("phoneNumber"));
        assertTrue(started.getBooleanExtra("recin", false) && started.getBooleanExtra("recout", false));

        // Hang-up: the alarm is cancelled and the running recorder stopped.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        // The recorder is listed as running, so the IDLE broadcast finds a running service to
        // stop.
        running.service = started.getComponent();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, "5551234"));
        // Going idle also cancels the pending start alarm, so nothing is left scheduled.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertEquals(CallRecorderService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // After a missed call (ringing, idle) an off-hook alone is an outgoing call: 1000 ms, type 8.
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5550000"));
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, "5550000"));
        // NEW_OUTGOING_CALL supplies the dialled number before the off-hook.
        broadcast(new Intent("android.intent.action.NEW_OUTGOING_CALL").putExtra(Intent.EXTRA_PHONE_NUMBER, "5559876"));
        before = System.currentTimeMillis();
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "5559876"));
        alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // An outgoing call uses a 1000 ms delay, bounded the same way as above.
        assertTrue(alarm.getTriggerAtMs() >= before + 1000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 1000);
        // The alarm's saved intent already carries the outgoing commandType 8 and the dialled
        // number.
        assertEquals(8, shadowOf(alarm.operation).getSavedIntent().getIntExtra("commandType", 0));
        assertEquals("5559876", shadowOf(alarm.operation).getSavedIntent().getStringExtra("phoneNumber"));
    }

    @Test
    public void whitelistServiceOffAndSilenceScheduleNothing() throws Exception {
        // The whitelist is a count under "size" with entries "val1" to "valN". The broadcast
        // number 5551234567 must still match this entry despite the name, the +1, the spaces and
        // the dashes.
        prefs().putInt("size", 1).putString("val1", "Stone, Bob,+1 555-123-4567").commit();
        // A call from another number first, then a whole call of the whitelisted one.
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5550000"));
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "5550000"));
        // A number that is not whitelisted does schedule an alarm, which shows that the whitelist
        // is what suppresses the next one.
        assertFalse(shadowOf(alarms).getScheduledAlarms().isEmpty());
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, "5550000"));
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234567"));
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "5551234567"));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_IDLE, "5551234567"));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        // clear() also drops the whitelist, so only service_state false applies, and no alarm may
        // be set.
        prefs().clear().putBoolean("service_state", false).commit();
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "5550000"));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        // SILENCE set to true suppresses scheduling in the same way.
        prefs().clear().putBoolean("SILENCE", true).commit();
        broadcast(phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "5550000"));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test
    public void recordingOverThreeSecondsIsKeptAsMp3ListedAndNotifiedShorterIsDeleted() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A reported duration of 3999 ms is discarded: the file is gone and no notification with
        // id 11 exists. The next call, reported at 4000 ms, is kept.
        File shortCall = record(8, "5550000", "3999");
        assertFalse(shortCall.exists());
        assertNull(shadowOf(notifications).getNotification(11));

        File call = record(1, "5551234", "4000");
        // captured is read after the service was destroyed, so it counts every sample the recorder
        // could have encoded.
        assertMp3Of(call, captured.get());
        Cursor row = new CallHistoryDbHelper(app).getReadableDatabase().rawQuery(
                "SELECT fpath, fname, state, contact, duration FROM callhistory", null);
        // Exactly one row, from the kept call; the discarded call left none.
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals(call.getAbsolutePath(), row.getString(0));
        assertEquals(call.getName(), row.getString(1));
        assertEquals("true", row.getString(2));
        assertEquals("5551234", row.getString(3));
        assertEquals("4000", row.getString(4));
        row.close();
        assertNotNull(shadowOf(notifications).getNotification(11));
    }

    @Test
    public void encoderTakesTheBuildersQuality() {
        // The same tone encoded at quality 2 and at quality 7 must give different bytes, which
        // shows the Builder's quality reaches the encoder.
        assertFalse(Arrays.equals(encodeTone(2), encodeTone(7)));
    }

    /** One second of a 440 Hz tone, encoded mono at 16 kHz and 32 kbit/s. */
    private static byte[] encodeTone(int quality) {
        // Encoder is used through static calls, so build() must come first and close() last; the
        // built object itself is not kept.
        new Encoder.Builder(16000, 1, 32, quality).build();
        short[] pcm = new short[16000];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000));
        }
        // 30000 bytes is ample: one second at 32 kbit/s is about 4000 bytes of frames.
        byte[] mp3 = new byte[30000];
        // The same pcm array is passed for both channel arguments; the return value is the number
        // of bytes written.
        int size = Encoder.encode(pcm, pcm, pcm.length, mp3);
        Encoder.close();
        // The copy trims the unused tail of the buffer.
        return Arrays.copyOf(mp3, size);
    }

    /**
     * The file is complete as soon as the service is stopped: MPEG-2 Layer III frames (16 kHz)
     * from start to end, 576 samples each, enough for the captured samples plus the tag frame and
     * the encoder's delay and padding.
     */
    private static void assertMp3Of(File file, long samples) throws Exception {
        byte[] mp3 = Files.readAllBytes(file.toPath());
        int[] kbps = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        int[] rates = {22050, 24000, 16000};
        int pos = 0, frames = 0;
        while (pos < mp3.length) {
            // Every frame must start with a header: 0xFF, then 0xF2 or 0xF3, since the low bit,
            // the CRC flag, is masked off. In the standard MPEG header this reads as MPEG-2 Layer
            // III.
            assertTrue("frame sync at " + pos, (mp3[pos] & 0xFF) == 0xFF && (mp3[pos + 1] & 0xFE) == 0xF2);
            int b = mp3[pos + 2] & 0xFF;
            // The frame length comes from header byte 2: the bitrate index is in the high nibble,
            // the sample-rate index in bits 3–2 and the padding flag in bit 1. At 32 kbit/s and
            // 16000 Hz that is 72000 * 32 / 16000 = 144 bytes, plus 1 when padded.
            pos += 72000 * kbps[b >> 4] / rates[(b >> 2) & 3] + ((b >> 1) & 1);
            frames++;
        }
        // Landing exactly on the end of the file proves there is no partial frame and no stray
        // trailing bytes.
        assertEquals(mp3.length, pos);
        // At least half a second, 8000 samples at 16 kHz, was captured before stopping.
        assertTrue(samples >= 8000);
        // Each frame holds 576 samples, so the frames must cover every sample and exceed them by
        // no more than six frames; for 8000 samples that allows 14 to 19 frames.
        assertTrue(frames + " frames for " + samples + " samples",
                frames * 576L >= samples && frames * 576L <= samples + 6 * 576);
    }

    /**
     * Starts CallRecorderService as DelayedStartServiceBroadcastReceiver does, lets it capture half
     * a second, gives the file the duration MediaMetadataRetriever reports, and stops the service.
     */
    private File record(int commandType, String number, String durationMs) throws Exception {
        // Resetting the count makes the polling and the MP3 check see this call only.
        captured.set(0);
        Intent intent = new Intent(app, CallRecorderService.class).putExtra("commandType", commandType)
                .putExtra("phoneNumber", number).putExtra("recin", true).putExtra("recout", true);
        // startCommand(0, 1) passes no flags and start id 1, as a first start would.
        ServiceController<CallRecorderService> service = Robolectric.buildService(CallRecorderService.class, intent).create().startCommand(0, 1);
        // Only the folder of the returned path is used; commandType 1 selects the incoming folder,
        // and any other value the outgoing one.
        File dir = new File(NameResolver.getFilePath("x", commandType == 1)).getParentFile();
        // Waits up to about 5 s of real time for half a second of samples to be captured.
        for (int i = 0; i < 250 && captured.get() < 8000; i++) {
            Thread.sleep(20);
        }
        File[] files = dir.listFiles((d, name) -> name.endsWith("_" + number + ".mp3"));
        // Exactly one file ending in _<number>.mp3 must exist, so the folder must not already hold
        // an earlier recording of that number.
        assertEquals(1, files.length);
        // The duration is registered for this file before destroy, because the keep-or-delete
        // outcome is already settled when record() returns.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(files[0])),
                MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
        service.destroy();
        // Idling runs the work posted during destroy before the caller checks the file, the row
        // and the notification.
        shadowOf(getMainLooper()).idle();
        return files[0];
    }

    private static Intent phoneState(String state, String number) {
        // Only the state and the incoming number are set as extras.
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
    }

    /** Sends the broadcast as Android does; the receivers that the manifest registers get it. */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // On the paused looper, sendBroadcast only queues the broadcast; idling delivers it to the
        // receivers.
        shadowOf(getMainLooper()).idle();
    }

    private SharedPreferences.Editor prefs() {
        return app.getSharedPreferences("Call_Recording", Context.MODE_PRIVATE).edit();
    }
}
