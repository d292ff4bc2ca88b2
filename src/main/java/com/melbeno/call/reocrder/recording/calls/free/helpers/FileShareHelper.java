/*
 * Wraps FileProvider so other apps receive a recording through a content URI instead of a file
 * path.
 */
package com.melbeno.call.reocrder.recording.calls.free.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

public class FileShareHelper {

    /**
     * Returns a content URI for file from the app's FileProvider and lets the app that receives
     * intent read it.
     */
    public static Uri getShareUri(Context context, File file, Intent intent) {
        // The authority must match the provider declared for the app, and the file must lie under
        // one of its configured paths, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(context,
                "com.melbeno.call.reocrder.recording.calls.free.fileprovider", file);
        // The flag goes on the caller's intent, so the URI must be sent with that same intent.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return uri;
    }
}
