// Stand-in for the native device-level call-audio fix: no device to patch here, so it only
// tracks whether the fix is "running" and logs each call.
package net.pelrelin.library.fix;

import android.util.Log;

public class CallRecorderFix {

    private static final String TAG = "CallRecorderFix";

    private static boolean loaded;
    private static boolean running;
    private static int activeSource = -1;

    public static void load() {
        loaded = true;
        Log.i(TAG, "load: no native fix in this build");
    }

    public static void startFix(int source) {
        running = true;
        activeSource = source;
        Log.i(TAG, "startFix(source=" + source + "), loaded=" + loaded);
    }

    public static void stopFix() {
        Log.i(TAG, "stopFix(source=" + activeSource + "), wasRunning=" + running);
        running = false;
        activeSource = -1;
    }
}
