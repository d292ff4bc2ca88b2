/*
 * Plays one audio file chosen by the caller and lets a single button pause and resume it. onCreate
 * prepares a MediaPlayer synchronously and starts it. If the source can't be set or prepared, it
 * shows a toast and leaves. The completion and click listeners then keep the button label in step
 * with the player's state, and onDestroy releases the player.
 */
package com.melbeno.call.reocrder.recording.calls.free.Activitities;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.melbeno.call.reocrder.recording.calls.free.R;

import java.io.File;

/**
 * Plays the file whose absolute path is in the "path" extra. One button pauses and resumes.
 */
public class PlayMediaFile extends AppCompatActivity {

    private MediaPlayer player;
    private Button playPause;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_media);

        String path = getIntent().getStringExtra("path");
        TextView fileName = findViewById(R.id.fileName);
        playPause = findViewById(R.id.playPause);
        fileName.setText(new File(path).getName());

        player = new MediaPlayer();
        try {
            // prepare() blocks until the source is ready, so start() can run right after it.
            player.setDataSource(path);
            player.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Cannot play this file", Toast.LENGTH_SHORT).show();
            // The return keeps start() and the listeners from running on a player that failed to
            // prepare; onDestroy still releases it.
            finish();
            return;
        }
        player.start();
        playPause.setText("Pause");

        // At the end of the file the button offers Play again.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                playPause.setText("Play");
            }
        });

        playPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After completion isPlaying() is false, so a click calls start(), which plays the
                // file again from the beginning.
                if (player.isPlaying()) {
                    player.pause();
                    playPause.setText("Play");
                } else {
                    player.start();
                    playPause.setText("Pause");
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (player != null) {
            player.release();
            // Once the field is null after release, the null check above skips it on any later
            // call.
            player = null;
        }
        super.onDestroy();
    }
}
