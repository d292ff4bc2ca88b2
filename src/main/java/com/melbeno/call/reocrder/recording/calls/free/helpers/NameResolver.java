/*
 * Keeps the naming scheme for recordings in one place. File names encode direction, time and
 * number, and paths map direction to a subfolder of the app folder. Delete uses the name's first
 * letter to find that folder again. Contact lookup is handed on to RecordingAdapter.
 */
package com.melbeno.call.reocrder.recording.calls.free.helpers;

import android.content.Context;
import android.os.Environment;

import com.melbeno.call.reocrder.recording.calls.free.adapters.RecordingAdapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Builds recording names and paths, and looks up contact names for numbers.
 */
public class NameResolver {

    public static String getStorageRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Returns the display name of the first matching contact, or the number itself when none
     * matches.
     */
    public static String getContactName(String number, Context context) {
        return RecordingAdapter.lookupContactName(context, number);
    }

    /**
     * 'i' or 'o', the call time as yyyyMMddkkmmss (indexes 1 to 14), '_' at 15, then the number
     * and ".mp3". For example, o20240131154502_5551234.mp3.
     */
    public static String getFileName(String number, boolean incoming) {
        // k is the hour of day from 1 to 24, so a call just after midnight gets 24 in the hour
        // digits. Locale.US keeps the digits ASCII. Names resolve to the second, so two calls with
        // the same direction and number in the same second share a name.
        String time = new SimpleDateFormat("yyyyMMddkkmmss", Locale.US).format(new Date());
        return (incoming ? "i" : "o") + time + "_" + number + ".mp3";
    }

    /**
     * Absolute path of fileName in the incomingCalls or outgoingCalls folder, which is created if
     * missing.
     */
    public static String getFilePath(String fileName, boolean incoming) {
        File dir = new File(getStorageRoot() + "/" + AppPaths.appFolder + "/"
                + (incoming ? "incomingCalls" : "outgoingCalls"));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, fileName).getAbsolutePath();
    }

    /**
     * Deletes the recording named fileName; the leading 'i' picks the incoming folder. A null
     * name does nothing.
     */
    public static void deleteRecording(String fileName) {
        if (fileName == null) {
            return;
        }
        // Any name not starting with 'i' is looked up in outgoingCalls. getFilePath also creates
        // that folder if it is missing, even though only a delete follows.
        new File(getFilePath(fileName, fileName.startsWith("i"))).delete();
    }
}
