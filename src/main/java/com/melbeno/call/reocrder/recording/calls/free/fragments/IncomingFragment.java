/*
 * Lists the recordings that CallHistoryDbHelper.getSelectedRecordings returns and lets the user
 * filter them by typing. Menu creation and each resume start a LoadIncomingTask that fetches the
 * items in the background and installs a RecordingAdapter, or shows the no-records text when there
 * are none. The search box's watcher filters allItems, the list the latest load stored, on every
 * edit.
 */
package com.melbeno.call.reocrder.recording.calls.free.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melbeno.call.reocrder.recording.calls.free.Models.CallHistoryItem;
import com.melbeno.call.reocrder.recording.calls.free.R;
import com.melbeno.call.reocrder.recording.calls.free.adapters.RecordingAdapter;
import com.melbeno.call.reocrder.recording.calls.free.helpers.CallHistoryDbHelper;

import java.util.ArrayList;

public class IncomingFragment extends Fragment {

    RecordingAdapter adapter;
    CallHistoryDbHelper repository;
    /**
     * Set to an empty list when a load starts and replaced by the repository's result in the
     * background; the search filter reads it.
     */
    private ArrayList<CallHistoryItem> allItems;
    ArrayList<CallHistoryItem> filteredItems;
    public ListView listView;
    TextView emptyView;
    EditText searchBox;
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.incoming_frag, container, false);
        listView = rootView.findViewById(R.id.mylistincoming);
        emptyView = rootView.findViewById(R.id.txtnorecord);
        searchBox = rootView.findViewById(R.id.btSearch);
        repository = new CallHistoryDbHelper(getContext());
        preferences = getContext().getSharedPreferences
                ("Call_Recording", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // A fresh list before each edit means onTextChanged rebuilds the matches from
                // scratch instead of adding to the last ones.
                filteredItems = new ArrayList<>();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Matching is a case-insensitive substring test on contact or file name; for
                // example typing "ann" keeps a contact "Anna", and an empty box keeps every item
                // because every string contains "".
                for (CallHistoryItem item : allItems) {
                    if (item.getContact().toLowerCase().contains(s.toString().toLowerCase()) || item.getFileName().toLowerCase().contains(s.toString().toLowerCase())) {
                        filteredItems.add(item);
                    }
                }
                // A new adapter is made for every edit, with the same flag 1 the load uses.
                adapter = new RecordingAdapter(getContext(), filteredItems, 1);
                listView.setAdapter(adapter);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        return rootView;
    }


    public class LoadIncomingTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread, so a search typed while the query runs filters an empty list
            // rather than the previous load's items.
            allItems = new ArrayList<>();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            allItems = repository.getSelectedRecordings();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A finished load shows the full list and does not reapply the text in the search box.
            if (allItems.isEmpty()) {
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                listView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                adapter = new RecordingAdapter(getContext(), allItems, 1);
                listView.setAdapter(adapter);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        LoadIncomingTask loadIncomingTask = new LoadIncomingTask();
        // Serial, like onResume()'s load: both share repository, and one load's close would end
        // the other's query.
        loadIncomingTask.execute();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Requesting an options menu makes onCreateOptionsMenu run, which starts a load.
        setHasOptionsMenu(true);

    }

    @Override
    public void onResume() {
        // A new task is made on every resume because an AsyncTask instance executes only once;
        // unlike the favourites screen, no check for a running load is made.
        LoadIncomingTask loadIncomingTask = new LoadIncomingTask();
        loadIncomingTask.execute();
        super.onResume();
    }
}
