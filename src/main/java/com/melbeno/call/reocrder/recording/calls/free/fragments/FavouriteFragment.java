/*
 * Shows the rows of the Favouritem table as a list, or a no-records text when the table has none.
 * Creating the fragment asks for an options menu, and both menu creation and each resume start a
 * LoadFavouritesTask unless one is still running. The task makes fresh helpers and lists on the UI
 * thread, fills one list per column from every row on a background thread, and then hands them to
 * a new FavouriteAdapter back on the UI thread. Index i in every list describes the same row, so
 * the lists must stay parallel.
 */
package com.melbeno.call.reocrder.recording.calls.free.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melbeno.call.reocrder.recording.calls.free.R;
import com.melbeno.call.reocrder.recording.calls.free.adapters.FavouriteAdapter;
import com.melbeno.call.reocrder.recording.calls.free.helpers.CallHistoryDbHelper;
import com.melbeno.call.reocrder.recording.calls.free.helpers.FavouritesDbHelper;

import java.util.ArrayList;

public class FavouriteFragment extends Fragment {
    /**
     * Parallel lists filled by LoadFavouritesTask; each load replaces them with new instances, so
     * an adapter built by an earlier load keeps the old ones.
     */
    private ArrayList<String> callNumbers;
    private ArrayList<String> callDates;
    private ArrayList<String> durations;
    ArrayList<String> unusedList;
    ListView listView;
    TextView emptyView;
    FavouriteAdapter adapter;
    CallHistoryDbHelper repository;
    FavouritesDbHelper databaseHelper;
    SQLiteDatabase database;
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    ArrayList<String> paths;
    ArrayList<String> recordDates;
    ArrayList<String> favTimes;
    ArrayList<String> favDates;
    ArrayList<String> todayDates;
    ArrayList<String> numbers;
    /**
     * Kept between lifecycle calls so onCreateOptionsMenu and onResume can check its status before
     * starting another load.
     */
    LoadFavouritesTask loadFavouritesTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.favourite_frag, container, false);
        listView = rootView.findViewById(R.id.listviewFragment);
        emptyView = rootView.findViewById(R.id.txtnorecordf);
        // MODE_PRIVATE limits the "Call_Recording" preferences file to this app.
        preferences = getContext().getSharedPreferences
                ("Call_Recording", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // A new task is built for each load because an AsyncTask instance can be executed only
        // once. A load that has not finished serves this request too, since two loads would fill
        // the same lists.
        if (loadFavouritesTask == null || loadFavouritesTask.getStatus() == AsyncTask.Status.FINISHED) {
            loadFavouritesTask = new LoadFavouritesTask();
            loadFavouritesTask.execute();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Requesting an options menu is what makes onCreateOptionsMenu run, and that call starts
        // the first load.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Same guard as in onCreateOptionsMenu: returning to the fragment rereads the table so the
        // list reflects its current rows.
        if (loadFavouritesTask == null || loadFavouritesTask.getStatus() == AsyncTask.Status.FINISHED) {
            loadFavouritesTask = new LoadFavouritesTask();
            loadFavouritesTask.execute();
        }
        super.onResume();
    }
    private class LoadFavouritesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the background work always starts
            // from new helpers and empty lists rather than appending to the previous load's rows.
            repository = new CallHistoryDbHelper(getContext());
            databaseHelper = new FavouritesDbHelper(getContext());
            callNumbers = new ArrayList<>();
            callDates = new ArrayList<>();
            durations = new ArrayList<>();
            paths = new ArrayList<>();
            unusedList = new ArrayList<>();
            recordDates =new ArrayList<>();
            favTimes = new ArrayList<>();
            favDates = new ArrayList<>();
            todayDates = new ArrayList<>();
            numbers = new ArrayList<>();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {

                // If opening or querying fails, the exception is only printed and the lists keep
                // whatever rows were read before it, so onPostExecute still runs and shows those
                // or the empty view.
                database = databaseHelper.getReadableDatabase();
                Cursor myCur = database.rawQuery("SELECT * from Favouritem",
                        null);
                // An empty table skips the loop, leaving every list empty.
                if (myCur.getCount() > 0) {
                    if (myCur.moveToFirst()) {

                        do {
                            // Each column is read by name and appended in the same order for every
                            // row, so all lists grow by one per row. The date column is read
                            // twice, once into callDates and once into recordDates.
                            String callNumber = myCur.getString(myCur.getColumnIndex("number"));
                            callNumbers.add(callNumber);
                            String time = myCur.getString(myCur.getColumnIndex("duration"));
                            durations.add(time);
                            String callDate = myCur.getString(myCur.getColumnIndex("date"));
                            callDates.add(callDate);
                            String path = myCur.getString(myCur.getColumnIndex("path"));
                            paths.add(path);
                            String date = myCur.getString(myCur.getColumnIndex("date"));
                            recordDates.add(date);
                            String favtime = myCur.getString(myCur.getColumnIndex("favTime"));
                            favTimes.add(favtime);
                            String favdate = myCur.getString(myCur.getColumnIndex("FAVDATe"));
                            favDates.add(favdate);
                            String today = myCur.getString(myCur.getColumnIndex("today"));
                            todayDates.add(today);
                            String number = myCur.getString(myCur.getColumnIndex("num"));
                            numbers.add(number);
                        } while (myCur.moveToNext());
                    }
                }
                myCur.close();
                database.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // callNumbers gets one entry per row, so its emptiness stands for the whole result.
            if (callNumbers.isEmpty()) {

                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {

                listView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                // Arguments are positional and must match the adapter constructor's order;
                // recordDates supplies the date column here, and callDates is not passed.
                adapter = new FavouriteAdapter(getContext(),  callNumbers, durations, recordDates, 1, paths, favTimes,favDates,todayDates,numbers);
                listView.setAdapter(adapter);
            }
        }
    }

}
