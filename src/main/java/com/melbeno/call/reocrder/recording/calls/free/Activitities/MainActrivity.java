/*
 * Hosts the main screen: a banner ad, a four-tab bar bound to a ViewPager fed by TabPagerAdapter,
 * and a toolbar with a navigation drawer. onCreate can start a background task that deletes
 * recording files older than three days, depending on the "delprevious" setting in the
 * "Call_Recording" preferences. Short delays then run DialogHelper.checkProtectedApps and show the
 * interstitial ad. Drawer items open other screens or store pages, the options menu opens the
 * privacy dialog, and onDestroy releases the interstitial.
 */
package com.melbeno.call.reocrder.recording.calls.free.Activitities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.melbeno.call.reocrder.recording.calls.free.InterstitialAds;
import com.melbeno.call.reocrder.recording.calls.free.R;
import com.melbeno.call.reocrder.recording.calls.free.Models.CallHistoryItem;
import com.melbeno.call.reocrder.recording.calls.free.adapters.TabPagerAdapter;
import com.melbeno.call.reocrder.recording.calls.free.helpers.DialogHelper;

import devlight.io.library.ntb.NavigationTabBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class MainActrivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Color strings parsed with Color.parseColor, in #AARRGGBB form; each tab model takes the
     * entry at its own index.
     */
    private String[] tabColors = {
            "#83FFFFFF",
            "#83FFFFFF",
            "#83FFFFFF",
            "#83FFFFFF",
            "#83FFFFFF"
    };

    public ViewPager viewPager;
    public NavigationTabBar tabBar;
    public Toolbar toolbar;

    AdView adView;

    /**
     * Compares the file time with the current time. Three days is 3 × 24 × 60 × 60 × 1000 =
     * 259,200,000 ms, which fits in an int. A file modified 80 hours ago (288,000,000 ms) counts
     * as older, while one exactly 72 hours old does not, because the test is strictly greater.
     */
    private boolean isOlderThanThreeDays(Date fileDate) {
        Date currentDate = new Date();
        long diffInMillis = currentDate.getTime() - fileDate.getTime();
        long threeDaysInMillis = 3 * 24 * 60 * 60 * 1000;
        return diffInMillis > threeDaysInMillis;
    }

    // Deletes recordings whose files are older than three days
    private class DeleteOldRecordingsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // Works on the static SplashScreen.loadedItems list from a background thread. A null
            // or empty list makes the task a no-op.
            if (SplashScreen.loadedItems != null && !SplashScreen.loadedItems.isEmpty()) {

                // Only the files on disk are deleted; the items stay in the list, and a path with
                // no file behind it is skipped.
                for (CallHistoryItem item : SplashScreen.loadedItems) {
                    File file = new File(item.getPath());
                    if (file.exists()) {
                        // Age comes from the file's last-modified time, not from any date stored
                        // in the item.
                        Date fileDate = new Date(file.lastModified());
                        if (isOlderThanThreeDays(fileDate)) {
                            file.getAbsoluteFile().delete();
                        }
                    }
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The banner is created in code and added to the adView container, then loaded right away.
        adView = new AdView(this, "YOUR_PLACEMENT_ID", AdSize.BANNER_HEIGHT_90);
        LinearLayout adContainer = findViewById(R.id.adView);
        adContainer.addView(adView);
        adView.loadAd();
        tabBar = findViewById(R.id.tabs);
        viewPager = findViewById(R.id.viewpager);
        final ArrayList<NavigationTabBar.Model> models = new ArrayList<>();

        // The four models appear in this order, and each tab index must match the adapter page at
        // the same position in the pager.
        models.add(new NavigationTabBar.Model.Builder(this.getResources().getDrawable(R.drawable.alll_calls),
                Color.parseColor(tabColors[0]))
                .title("ALL REC")
                .badgeTitle("NTB")
                .build());
        models.add(new NavigationTabBar.Model.Builder(this.getResources().getDrawable(R.drawable.income_calls),
                Color.parseColor(tabColors[1]))
                .title("INCOMING")
                .badgeTitle("with")
                .build());
        models.add(new NavigationTabBar.Model.Builder(this.getResources().getDrawable(R.drawable.outgoing_calls),
                Color.parseColor(tabColors[2]))
                .title("OUTGOING")
                .badgeTitle("state")
                .build());

        models.add(new NavigationTabBar.Model.Builder(this.getResources().getDrawable(R.drawable.favourite_calls),
                Color.parseColor(tabColors[3]))
                .title("IMPORTANT")
                .badgeTitle("777")
                .build());


        viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
        // A limit of 4 keeps up to four pages alive on each side of the current one, so all four
        // tab pages stay in memory and are not rebuilt when switching.
        viewPager.setOffscreenPageLimit(4);

        tabBar.setModels(models);
        tabBar.setViewPager(viewPager);
        // Both callbacks switch the page without animation, so a tap moves the pager at the start
        // and again at the end of the tab's selection animation.
        tabBar.setOnTabBarSelectedIndexListener(new NavigationTabBar.OnTabBarSelectedIndexListener() {
            @Override
            public void onStartTabSelected(NavigationTabBar.Model model, int index) {
                viewPager.setCurrentItem(index, false);

            }

            @Override
            public void onEndTabSelected(NavigationTabBar.Model model, int index) {
                viewPager.setCurrentItem(index, false);
            }
        });


        // Must run before the drawer toggle is created, because the toggle below takes the toolbar
        // field set here.
        setupToolbar();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        SharedPreferences prefs = getSharedPreferences("Call_Recording", Context.MODE_PRIVATE);
        // Deletion runs only when this flag is true. It defaults to false, so nothing is removed
        // until the setting is saved.
        boolean deletePrevious = prefs.getBoolean("delprevious", false);
        if (deletePrevious) {
            new DeleteOldRecordingsTask().execute();
        }

        try {
            // The check runs 200 ms after creation, and the isFinishing test skips it if the
            // activity is already closing by then.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        DialogHelper.checkProtectedApps(MainActrivity.this);
                    }
                }
            }, 200);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        // The interstitial is shown one second after creation; onDestroy releases it through
        // InterstitialAds.destroyInterstitial.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                InterstitialAds.showInterstitial();
            }
        }, 1000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.main_activity_nav, menu);
        // The code expects the first menu item to have an icon. mutate gives this drawable its own
        // state, so the black tint does not spread to other users of the same resource.
        Drawable drawable = menu.getItem(0).getIcon();
        drawable.mutate();
        drawable.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_IN);
        return true;
    }

    @Override
    protected void onDestroy() {
        InterstitialAds.destroyInterstitial();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.actionPrivacy) {
            DialogHelper.showPrivacyPolicy(this);
            return true;
        }
        // Items other than privacy fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles drawer items and always closes the drawer and returns true, whatever item was
     * picked.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();
        Intent i = null;

        if (id == R.id.mWhiteList) {
            Intent intent = new Intent(this, WhiteListActivity.class);
            startActivity(intent);
        } else if (id == R.id.mSetting) {
            Intent intent = new Intent(this, ActivitySettings.class);
            startActivity(intent);
        } else if (id == R.id.mMoreApps) {
            try {
                String url = "https://play.google.com/store/apps/developer?id=Example+Developer";
                Uri uri = Uri.parse(url);
                i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        } else if (id == R.id.mRateApps) {
            try {
                // The market: URI opens the store app; if no activity can handle it, the catch
                // retries with the web address for the same package.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (android.content.ActivityNotFoundException exception) {
                Uri uri = Uri.parse("https://play.google.com/store/details?id=" + getPackageName());
                i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            }
        }
         else if (id == R.id.mTrash) {
            Intent intent = new Intent(this, RecyclerActivity.class);
            startActivity(intent);
        } else if (id == R.id.mRecommendedApp) {
            Random rand = new Random();

            // nextInt(5) returns 0 to 4. Cases 0, 1 and 4 open the same package, so it comes up
            // with a 3-in-5 chance and the other two each with 1 in 5.
            int randomInt = rand.nextInt(5); // 0 to 4


            switch (randomInt) {
                case 0:
                    try {
                        Uri uri = Uri.parse("market://details?id=com.example.status.saver");
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (android.content.ActivityNotFoundException exception) {
                        Uri uri = Uri.parse("https://play.google.com/store/details?id=com.example.status.saver");
                        i = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(i);
                    }
                    break;
                case 1:
                    try {
                        Uri uri = Uri.parse("market://details?id=com.example.status.saver");
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (android.content.ActivityNotFoundException exception) {
                        Uri uri = Uri.parse("https://play.google.com/store/details?id=com.example.status.saver");
                        i = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(i);
                    }
                    break;
                case 2:
                    try {
                        Uri uri = Uri.parse("market://details?id=com.example.video.downloader");
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (android.content.ActivityNotFoundException exception) {
                        Uri uri = Uri.parse("https://play.google.com/store/details?id=com.example.video.downloader");
                        i = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(i);
                    }
                    break;
                case 3:
                    try {
                        Uri uri = Uri.parse("market://details?id=com.example.ringtone.maker");
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (android.content.ActivityNotFoundException exception) {
                        Uri uri = Uri.parse("https://play.google.com/store/details?id=com.example.ringtone.maker");
                        i = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(i);
                    }
                    break;
                case 4:
                    try {
                        Uri uri = Uri.parse("market://details?id=com.example.status.saver");
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (android.content.ActivityNotFoundException exception) {
                        Uri uri = Uri.parse("https://play.google.com/store/details?id=com.example.status.saver");
                        i = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(i);
                    }
                    break;
                case 5:
                    try {
                        Uri uri = Uri.parse("market://details?id=com.example.gps.navigation");
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (android.content.ActivityNotFoundException exception) {
                        Uri uri = Uri.parse("https://play.google.com/store/details?id=com.example.gps.navigation");
                        i = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(i);
                    }
                    break;
                default:
                    try {
                        Uri uri = Uri.parse("market://details?id=com.example.status.saver");
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (android.content.ActivityNotFoundException exception) {
                        Uri uri = Uri.parse("https://play.google.com/store/details?id=com.example.status.saver");
                        i = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(i);
                    }
                    break;
            }
        }

        // The drawer is looked up again here, since onCreate keeps it only in a local variable.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    protected void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    public void onBackPressed() {

        // Back finishes the activity directly instead of running the default back handling.
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
