/*
 * Lists the recordings that CallHistoryDbHelper.getUnselectedRecordings returns, with a search box
 * that filters them by file name or contact. Loads run as LoadOutgoingTask, started on menu
 * creation and on every resume, and each one swaps in a new RecordingListAdapter or the no-records
 * text. allItems starts as an empty list in onCreateView, so typing before the first load finishes
 * matches nothing.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melbeno.call.reocrder.recording.calls.free.Models.CallHistoryItem;
import com.melbeno.call.reocrder.recording.calls.free.R;
import com.melbeno.call.reocrder.recording.calls.free.adapters.RecordingListAdapter;
import com.melbeno.call.reocrder.recording.calls.free.helpers.CallHistoryDbHelper;

import java.util.ArrayList;

public class OutgoingFragment extends Fragment {


    public ListView listView;
    TextView emptyView;
    RecordingListAdapter adapter;
    CallHistoryDbHelper repository;
    EditText searchBox;
    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    ProgressBar progressBar;
    /**
     * Holds the latest load's result; the search filter reads it and never changes it.
     */
    private ArrayList<CallHistoryItem> allItems;
    ArrayList<CallHistoryItem> filteredItems;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.outgoing_frag, container, false);
        repository = new CallHistoryDbHelper(getContext());

        listView = rootView.findViewById(R.id.mylist);
        emptyView = rootView.findViewById(R.id.txtnorecord);
        progressBar = rootView.findViewById(R.id.progressBar2);
        searchBox = rootView.findViewById(R.id.edSearchOutgo);

        allItems = new ArrayList<>();
        preferences = getContext().getSharedPreferences
                ("Call_Recording", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Reset before each edit so the matches are rebuilt for the full text after the
                // change.
                filteredItems = new ArrayList<>();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Case-insensitive substring test; for example "rec" keeps a file name "Rec_01",
                // and an empty box keeps every item.
                for (CallHistoryItem item : allItems) {
                    if (item.getFileName().toLowerCase().contains(s.toString().toLowerCase()) ||item.getContact().toLowerCase().contains(s.toString().toLowerCase())) {
                        filteredItems.add(item);
                    }
                }
                // Filtered results use flag 1 while a finished load uses 0, so the two lists reach
                // the adapter with different flag values.
                adapter = new RecordingListAdapter(getContext(), filteredItems, 1);
                listView.setAdapter(adapter);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        return rootView;
    }

    public class LoadOutgoingTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // Cleared on the UI thread before the background query, so the filter sees no items
            // until the new result arrives.
            allItems = new ArrayList<>();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs off the UI thread; the returned list replaces the field and is read in
            // onPostExecute.
            allItems = repository.getUnselectedRecordings();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // An empty result hides the list and shows the no-records text; otherwise the full
            // result is shown even if the search box holds text.
            if (allItems.isEmpty()) {
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                listView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                adapter = new RecordingListAdapter(getContext(), allItems, 0);
                listView.setAdapter(adapter);
            }
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        LoadOutgoingTask getOutgoingRecordingsTask = new LoadOutgoingTask();
        // Serial, like onResume()'s load below: both share repository, and one load's close would
        // end the other's query.
        getOutgoingRecordingsTask.execute();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Without this request onCreateOptionsMenu would not be called, and that call starts a
        // load.
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // Each resume builds a new task, since an AsyncTask instance executes only once, and no
        // check for a running load is made.
        LoadOutgoingTask getOutgoingRecordingsTask = new LoadOutgoingTask();
        getOutgoingRecordingsTask.execute();
        super.onResume();
    }
}
