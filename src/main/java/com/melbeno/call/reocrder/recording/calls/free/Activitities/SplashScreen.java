/*
 * Shows a full-screen splash for 4 seconds, then opens MainActrivity and closes itself. Each
 * resume also starts a thread that loads all recordings from CallHistoryDbHelper into the static
 * loadedItems.
 */
package com.melbeno.call.reocrder.recording.calls.free.Activitities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.melbeno.call.reocrder.recording.calls.free.Models.CallHistoryItem;
import com.melbeno.call.reocrder.recording.calls.free.R;
import com.melbeno.call.reocrder.recording.calls.free.helpers.CallHistoryDbHelper;

import java.util.ArrayList;

public class SplashScreen extends AppCompatActivity {

    /**
     * Kept so that onBackPressed and onDestroy can drop the pending navigation.
     */
    Handler handler;
  /**
   * Static, so the list outlives this activity. A background thread writes it, and it stays null
   * until the first load finishes.
   */
  public  static ArrayList<CallHistoryItem> loadedItems;

   public void onBackPressed() {
        if (this.handler != null) {
            // Drops the delayed runnable, so going back early does not start MainActrivity
            // afterwards.
            this.handler.removeCallbacksAndMessages(null);
        }
        super.onBackPressed();
    }
    private void scheduleNavigation() {
         try
         {
           handler =new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                   Intent intent=new Intent(SplashScreen.this,MainActrivity.class);
                    startActivity(intent);
                   finish();

                }
            },4000);

    } catch (Exception e) {
             e.printStackTrace();
    }
}
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both have to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splash_screen);
        scheduleNavigation();
    }



    protected void onDestroy() {
        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * Runs on every resume, so each return to this screen starts another load thread.
     */
    protected void onResume() {
        new Thread(new Runnable() {
            public void run() {
                loadedItems = new CallHistoryDbHelper(SplashScreen.this).getAllRecordings();
            }
        }).start();
        super.onResume();
    }
}
