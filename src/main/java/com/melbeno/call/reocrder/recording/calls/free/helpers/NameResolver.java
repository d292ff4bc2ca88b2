package com.melbeno.call.reocrder.recording.calls.free.helpers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;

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
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (cursor == null) {
            return number;
        }
        String name = null;
        if (cursor.moveToFirst()) {
            name = cursor.getString(0);
        }
        cursor.close();
        return name != null ? name : number;
    }

    /**
     * 'i' or 'o', the call time as yyyyMMddkkmmss (indexes 1 to 14), '_' at 15, then the number
     * and ".mp3". For example, o20240131154502_5551234.mp3.
     */
    public static String getFileName(String number, boolean incoming) {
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
        new File(getFilePath(fileName, fileName.startsWith("i"))).delete();
    }
}
