/*
 * Captures audio into an MP3 file on a worker thread, using a handshake between the caller and
 * run(). The owner creates the recorder, runs it on a thread, then calls setRecording(true) to
 * begin and setRecording(false) to end. All flags are guarded by the object's monitor, and
 * wait/notifyAll carry each change across threads. record() owns the AudioRecord, the output
 * stream and the static Encoder state for one capture, and the listener can end a recording from
 * inside the loop.
 */
package com.melbeno.call.reocrder.recording.calls.free.helpers;

import android.media.AudioFormat;
import android.media.AudioRecord;

import com.jalravex.library.Encoder;

import net.pelrelin.library.fix.CallRecorderFixManager;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records 16-bit mono PCM from an AudioRecord source and writes it to filePath as MP3 through the
 * native Encoder. The thread may start before setRecording(true): run() waits for it, captures
 * until setRecording(false), then completes the file.
 */
public class AudioRecorder implements Runnable {

    /**
     * One rate drives the AudioRecord, the encoder and the duration sum: 16000 samples equal 1000
     * ms.
     */
    private static final int SAMPLE_RATE = 16000;
    private static final int BITRATE = 32;
    private static final int QUALITY = 7;

    public interface DurationListener {
        /**
         * Called after each chunk with the length recorded so far. Returning false stops the
         * recording.
         */
        boolean onDuration(double durationInMs);
    }

    private final String filePath;
    private final DurationListener listener;
    private final int audioSource;
    private boolean recording = false;
    // stopped: setRecording(false) was called. started/finished bracket the capture in run().
    private boolean stopped = false;
    private boolean started = false;
    private boolean finished = false;

    public AudioRecorder(String filePath, DurationListener listener, int audioSource) {
        this.filePath = filePath;
        this.listener = listener;
        this.audioSource = audioSource;
    }

    /**
     * Stopping returns only once run() has written and closed the file, so the caller can read it
     * straight away. A stop before capture began returns at once and run() records nothing.
     */
    public synchronized void setRecording(boolean recording) {
        this.recording = recording;
        notifyAll();
        if (!recording) {
            stopped = true;
            // If started is false, run() never began capturing and there is nothing to wait for.
            // Otherwise the caller blocks until run()'s finally sets finished.
            while (started && !finished) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // An interrupt restores the flag and returns before the file is complete.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    public synchronized boolean isRecording() {
        return recording;
    }

    @Override
    public void run() {
        synchronized (this) {
            // stopped lets a stop that comes before any start end this wait too, so the thread
            // exits instead of waiting forever.
            while (!recording && !stopped) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
            // Reached on a stop without a start: started stays false, so setRecording(false) never
            // blocks.
            if (!recording) {
                return;
            }
            // started is set under the same lock setRecording checks, so any stop arriving after
            // this point waits for finished.
            started = true;
        }
        try {
            record();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            synchronized (this) {
                // This runs even when record() throws, so a waiting setRecording(false) is always
                // woken and isRecording() turns false.
                recording = false;
                finished = true;
                notifyAll();
            }
        }
    }

    private void record() throws IOException {
        // With a minBuffer of 1280 bytes, buffer holds 640 shorts and mp3buf gets 7200 + 800 =
        // 8000 bytes.
        int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // Chunks of minBuffer bytes, read from a recorder buffer twice that size.
        short[] buffer = new short[minBuffer / 2];
        // LAME's worst case: 1.25 bytes per sample plus 7200.
        byte[] mp3buf = new byte[(int) (7200 + buffer.length * 1.25)];
        long samples = 0;

        FileOutputStream out = new FileOutputStream(filePath);
        try {
            // The built object is not kept; encode, flush and close below are static calls on
            // Encoder.
            new Encoder.Builder(SAMPLE_RATE, 1, BITRATE, QUALITY).build();
            // Paired with stopFixDelayed in the inner finally, so it is undone whether the loop
            // ends normally or by an exception.
            CallRecorderFixManager.getInstance().startFixDelayed(audioSource);
            AudioRecord audioRecord = new AudioRecord(audioSource, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuffer * 2);
            try {
                audioRecord.startRecording();
                while (isRecording()) {
                    // read counts shorts, not bytes. A negative value is an AudioRecord error code
                    // and ends the loop.
                    int read = audioRecord.read(buffer, 0, buffer.length);
                    if (read < 0) {
                        break;
                    }
                    // Mono: the right channel is ignored, so the same buffer is passed twice.
                    int bytes = Encoder.encode(buffer, buffer, read, mp3buf);
                    if (bytes > 0) {
                        out.write(mp3buf, 0, bytes);
                    }
                    samples += read;
                    // Returning false only clears the flag. The loop ends at the next
                    // isRecording() check, after this chunk has already been written.
                    if (!listener.onDuration(samples * 1000.0 / SAMPLE_RATE)) {
                        synchronized (this) {
                            recording = false;
                        }
                    }
                }
            } finally {
                // stop() is skipped when startRecording never put the recorder into the recording
                // state.
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                }
                audioRecord.release();
                CallRecorderFixManager.getInstance().stopFixDelayed();
            }
            // flush writes the encoder's remaining frames. It is reached only when capture ended
            // without an exception, while close below runs either way.
            int bytes = Encoder.flush(mp3buf);
            if (bytes > 0) {
                out.write(mp3buf, 0, bytes);
            }
        } finally {
            out.close();
            Encoder.close();
        }
    }
}
