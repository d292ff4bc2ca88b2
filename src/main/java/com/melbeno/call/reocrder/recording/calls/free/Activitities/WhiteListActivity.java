/*
 * Manages a white list of name and number pairs kept in the "Call_Recording" preferences as
 * entries "val1" to "valN", with the count under "size" and each entry stored as "name,number".
 * Entries are added through a choice dialog that either opens SelectContatcs or shows a manual
 * form. They are removed by tapping a row and confirming. Every onResume and every manual save
 * runs LoadContactsTask, which rebuilds the contacts list from preferences and hands a copy to
 * ContactAdapter. When the adapter deletes an entry, it rewrites the entries so they stay numbered
 * from 1 without gaps. Back navigation shows a loaded interstitial ad first and finishes when it
 * is dismissed.
 */
package com.melbeno.call.reocrder.recording.calls.free.Activitities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.melbeno.call.reocrder.recording.calls.free.Models.RecordedFile;
import com.melbeno.call.reocrder.recording.calls.free.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WhiteListActivity extends Activity {
    ListView contactList;
    /**
     * Holds whichever dialog was shown last. The click listeners read this field when clicked, so
     * they dismiss the current dialog rather than the one they were created with.
     */
    Dialog dialog;
    FloatingActionButton addContactButton;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    ContactAdapter adapter;
    Button addFromContactsButton, manualAddButton;
    /**
     * Replaced with a new list in LoadContactsTask.onPreExecute and filled in doInBackground. The
     * adapter gets a copy via getContactsList, so deletions in the adapter do not change this
     * list.
     */
    private ArrayList<RecordedFile> contacts;
    TextView noRecordText;
    AdView adView;
    InterstitialAd interstitialAd;


    /**
     * Must run before any LoadContactsTask, since the task and the dialogs use prefs, prefsEditor,
     * contactList and noRecordText. onCreate calls it before onResume starts the first load.
     */
    private void initViews() {
        prefs = getSharedPreferences("Call_Recording", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        contactList = findViewById(R.id.phone_no_list1);
        addContactButton = findViewById(R.id.add_contacts);
        noRecordText=findViewById(R.id.txtnorecord);
    }

    private void setAddButtonListener() {
        addContactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddDialog();
            }
        });
    }

    /**
     * Copies contacts into a new list typed as Object to fit ContactAdapter, which then keeps and
     * mutates that copy.
     */
    private List<Object> getContactsList() {
        List<Object> items = new ArrayList<Object>();
        items.addAll(contacts);
        return items;
    }

    private void showAddDialog() {
        dialog = new Dialog(this, R.style.CustomDialog);
        dialog.setContentView(R.layout.whitelist_dialog);

        addFromContactsButton = dialog.findViewById(R.id.add_from_contacts);
        manualAddButton = dialog.findViewById(R.id.manually_add);
        ImageView closeButton = dialog.findViewById(R.id.bt_close_btn);

        addFromContactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The dialog is closed before leaving, and onResume reloads the list on return, so
                // contacts added there appear.
                Intent intent = new Intent(WhiteListActivity.this, SelectContatcs.class);
                intent.putExtra("key", "contact");
                startActivity(intent);
            }
        });

        manualAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                showManualAddDialog();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    void showManualAddDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(WhiteListActivity.this, R.style.CustomDialog);
        View view = getLayoutInflater().inflate(R.layout.mannualy_dialog_add_contact, null);

        builder.setView(view);
        final EditText edtNumber = view.findViewById(R.id.edtnumber);
        final EditText edtName = view.findViewById(R.id.edtname);
        Button cancelButton = view.findViewById(R.id.btncancel);
        Button saveButton = view.findViewById(R.id.btnsave);
        // builder.show() creates, displays and returns the dialog, so the field now points at this
        // form for the cancel and save buttons below.
        dialog = builder.show();


        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();


            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // Both fields must be non-empty; otherwise only a toast is shown and the form
                // stays open.
                if ((edtName.getText().toString().length() > 0) && (edtNumber.getText().toString().length() > 0)) {
                    // Appends at index size+1: with size 2, the entry goes to "val3" and size
                    // becomes 3. Name and number are joined with one comma, which LoadContactsTask
                    // splits again at the last comma.
                    int size = prefs.getInt("size", 0);
                    size = size + 1;
                    prefsEditor.putString("val" + size, edtName.getText().toString() + "," + edtNumber.getText().toString());
                    Toast.makeText(getApplicationContext(), edtName.getText().toString() + "," + edtNumber.getText().toString() + "   " + size, Toast.LENGTH_SHORT).show();
                    prefsEditor.putInt("size", size);
                    // apply writes to disk later, but the in-memory preferences change at once, so
                    // the reload started below already sees the new entry.
                    prefsEditor.apply();
                    dialog.dismiss();
                    contacts.clear();
                    new LoadContactsTask().execute();

                } else {
                    Toast.makeText(getApplicationContext(), "Please fill the box", Toast.LENGTH_SHORT).show();

                }

            }
        });


    }

    @Override
    public void onBackPressed() {
        // If the interstitial has loaded it is shown, and its dismissal listener set in onCreate
        // finishes the activity; if not, the activity finishes at once.
        if(interstitialAd.isAdLoaded()){
            interstitialAd.show();
        }else{
            finish();

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.whitelist_activity);

        // The banner is added to the adView container and loaded right away; onDestroy releases
        // it.
        adView = new AdView(this, "BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_90);
        LinearLayout adContainer = findViewById(R.id.adView);
        adContainer.addView(adView);
        adView.loadAd();

        Toolbar toolbar;
        toolbar = findViewById(R.id.toolbarSetting);
        // The toolbar's navigation icon goes through onBackPressed, so it follows the same
        // ad-then-finish path.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });


        interstitialAd = new InterstitialAd(this, "INTERSTITIAL_PLACEMENT_ID");
        interstitialAd.loadAd();

        // Finishing on dismissal completes the back path started in onBackPressed.
        interstitialAd.setAdListener(new AbstractAdListener() {
            @Override
            public void onInterstitialDismissed(Ad ad) {
                super.onInterstitialDismissed(ad);
                finish();
            }
        });

        // The list is not loaded here; onResume, which follows onCreate, starts the first
        // LoadContactsTask.
        initViews();
        setAddButtonListener();

    }

    @Override
    protected void onDestroy() {
        // Releases both ad objects before the activity goes away.
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Reads the white list from preferences on a background thread, then updates the views on the
     * main thread.
     */
    private class LoadContactsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            contacts = new ArrayList<RecordedFile>();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try {

                // A missing "size" gives 0, so the loop does not run and onPostExecute shows the
                // empty-state text.
                int size = prefs.getInt("size", 0);

                contacts.clear();

                for (int i = 1; i <= size; i++) {

                    String detail= prefs.getString("val" + i, "");
                    // Split at the last comma only, since a name may hold commas and a number holds none.
                    String[]parts=detail.split(",(?=[^,]*$)", -1);
                    Log.d("detail", detail);
                    // parts[0] is the name and parts[1] the number: "Ann, Lee,5551234" becomes
                    // "Ann, Lee" and "5551234".
                    contacts.add(new RecordedFile(parts[0],parts[1]));

                }

            } catch (Exception e) {
                // Any exception ends the loop, and entries added before it stay in contacts.
                e.printStackTrace();
            }
            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            // Adapter class extends with ArrayAdapter
            super.onPostExecute(result);
            // An empty list hides the ListView and shows the empty-state text; otherwise a fresh
            // adapter is built over a copy of contacts.
            if(contacts.isEmpty()){

                contactList.setVisibility(View.GONE);
                noRecordText.setVisibility(View.VISIBLE);

            }else {

                contactList.setVisibility(View.VISIBLE);
                noRecordText.setVisibility(View.GONE);

                adapter = new ContactAdapter(WhiteListActivity.this, R.layout.whitelist_contatcs, getContactsList());
                contactList.setAdapter(adapter);
            }


        }
    }

    @Override
    public void onResume() {
        // Runs on every return to the screen, including after SelectContatcs, so the list reflects
        // the latest preferences.
        new LoadContactsTask().execute();
        super.onResume();
    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip the findViewById lookups.
     */
    public class ViewHolder {
        public TextView nameView;
        public TextView phoneView;
        public CardView cardView;
        public TextView circleView;

    }

    /**
     * Passes objects to ArrayAdapter and keeps the same list reference in items, so removing from
     * items also changes what ArrayAdapter shows once notifyDataSetChanged runs.
     */
    public class ContactAdapter extends ArrayAdapter<Object> {
        List<Object> items;
        Activity activity;
        ArrayList<RecordedFile>remainingContacts;

         public ContactAdapter(Activity activity, int textViewResourceId, List<Object> objects) {
            super(activity, textViewResourceId,objects);

            // Gives each distinct item class an index in first-seen order, which getItemViewType
            // returns. The list is built only from RecordedFile items, so every row gets type 0.
            final Map<Class<?>, Integer> typeIndexMap = new HashMap<Class<?>, Integer>();
            int typeIndex = 0;
            for (final Object o : objects) {
                final Class<?> c = o.getClass();
                if (!typeIndexMap.containsKey(c)) {
                    typeIndexMap.put(c, typeIndex);
                    ++typeIndex;
                }
            }

            items = objects;
            this.typeIndexMap = Collections.unmodifiableMap(typeIndexMap);
            this.activity = activity;

        }

        private final Map<Class<?>, Integer> typeIndexMap;

         @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(final int position) {
            // Every row reports id 0; rows are told apart only by position.
            return 0;
        }

        @Override
        public int getItemViewType(final int position) {
            return typeIndexMap.get(getItem(position).getClass());
        }


        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            ViewHolder holder = null;

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final Object item = getItem(position);
            Log.d("getView", "getView: "+position);

            // The cast holds because the adapter is only built from RecordedFile items.
            final RecordedFile contact = (RecordedFile) item;

            // A null view means there is no row to recycle, so one is inflated and its holder
            // stored in the tag. Otherwise the holder stored earlier is reused.
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.whitelist_contatcs, parent, false);
                holder.nameView = view.findViewById(R.id.name);
                holder.phoneView = view.findViewById(R.id.phone_no);
                holder.circleView=view.findViewById(R.id.circleView);
                holder.cardView=view.findViewById(R.id.rlWhite);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            try {
                holder.nameView.setText(contact.getFileName());
                holder.phoneView.setText(contact.getContact());
                String firstChar=contact.getFileName().substring(0,1);

                // Names starting with "0" or "+" show "#" in the circle, so "+4412345" gives "#"
                // and "Bob" gives "B". An empty name makes substring throw, and the catch still
                // lets the row be returned.
                if(firstChar.equals("0")||firstChar.equals("+")){

                    holder.circleView.setText("#");
                }else {

                    holder.circleView.setText(firstChar);
                }

            }catch (Exception ex){
                ex.printStackTrace();
            }

            // Set on every getView call, replacing the listener from the row's previous use, so
            // item always refers to the contact at this position.
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    new AlertDialog.Builder(WhiteListActivity.this)
                            .setTitle(R.string.confirm_wlist_title)
                            .setMessage("Are you sure you want to remove this from White list ?")
                            .setPositiveButton(R.string.confirm_delete_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    // Removes the entry from the list shared with ArrayAdapter,
                                    // then rewrites preferences from the items that remain.
                                    items.remove(item);
                                    remainingContacts = new ArrayList<>();

                                    //again rearranging the items


                                    for(Object ob: items) {
                                        if (ob instanceof RecordedFile ) {
                                           RecordedFile recordedFile=(RecordedFile)ob;

                                            remainingContacts.add(recordedFile);  //Storing items again in arraylist
                                        }

                                    }

                                    // Renumbers from 1 without gaps: with three entries and the
                                    // second removed, "val1" keeps the first, "val2" gets the
                                    // third and size becomes 2. The old "val3" stays stored but is
                                    // never read, because readers stop at size.
                                    for (int i = 0; i <= remainingContacts.size() - 1;i++) {



                                        prefsEditor.putString("val" + (i + 1),remainingContacts.get(i).getFileName()
                                                + "," + remainingContacts.get(i).getContact());  //updating the stored items using shared preferences

                                    }

                                    prefsEditor.putInt("size",remainingContacts.size());    //puting the size to shared preferences
                                    prefsEditor.apply();

                                    // Redraws the rows from the shared list, which already lacks
                                    // the removed entry.
                                    notifyDataSetChanged();

                                }

                            })
                            .setNegativeButton(R.string.confirm_delete_no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .show();
                }
            });


            return view;
        }
    }
}
