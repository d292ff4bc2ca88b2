/*
 * Builds the trash list from the files in the trash folder and hands it to CallRecordingAdapter.
 * Each regular file with a long enough name becomes a CallHistoryItem holding its path, its name,
 * the number cut from the name, and its duration read from the file's metadata. The adapter then
 * owns the list and the actions on it.
 */
package com.melbeno.call.reocrder.recording.calls.free.Activitities;

import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.melbeno.call.reocrder.recording.calls.free.Models.CallHistoryItem;
import com.melbeno.call.reocrder.recording.calls.free.R;
import com.melbeno.call.reocrder.recording.calls.free.adapters.CallRecordingAdapter;
import com.melbeno.call.reocrder.recording.calls.free.helpers.AppPaths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Trash screen. Lists the recordings in the trash folder; the adapter's sheet plays, deletes,
 * restores, calls and shares them.
 */
public class RecyclerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recycler_activity);

        ListView trashList = findViewById(R.id.trashList);
        TextView trashEmpty = findViewById(R.id.trashEmpty);

        List<CallHistoryItem> recordings = new ArrayList<>();
        // listFiles returns null when the folder is missing or can't be read; the list then stays
        // empty and the empty view shows.
        File[] files = new File(AppPaths.trashPath).listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                // The adapter reads the time at 1..14 and the number from 16 to the extension.
                if (!file.isFile() || name.length() < 20) {
                    continue;
                }
                // For a 27-character name such as getFileName builds for 5551234, substring(16,
                // 23) yields 5551234. The last 4 characters are dropped as the ".mp3" extension,
                // so any four-character extension is cut the same way.
                recordings.add(new CallHistoryItem(file.getAbsolutePath(), name, "true",
                        name.substring(16, name.length() - 4), readDuration(file)));
            }
        }

        // The empty view also shows once the last recording is deleted or restored.
        trashList.setEmptyView(trashEmpty);
        trashList.setAdapter(new CallRecordingAdapter(this, recordings));
    }

    /**
     * Duration in milliseconds as text, or "0" when the file can't be read.
     */
    private String readDuration(File file) {
        // Every listed file is opened here, so building the list costs one metadata read per
        // recording inside onCreate.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // extractMetadata gives null when the file has no duration entry.
            return duration != null ? duration : "0";
        } catch (Exception e) {
            return "0";
        } finally {
            // release has its own try, so a failure there can't replace the value already
            // returned.
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
