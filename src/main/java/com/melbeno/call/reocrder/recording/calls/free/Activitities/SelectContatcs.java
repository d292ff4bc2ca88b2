/*
 * Lets the user pick phone numbers from one of three sources, chosen by the intent's "key" extra,
 * and appends the picked ones to a numbered list kept in shared preferences. onCreate inflates the
 * layout, initViews binds views and reads the key, and setupActions fills the shared contacts list
 * from phone contacts, the call log or the SMS inbox, each deduplicated by exact number, then
 * binds it to a ContactSelectAdapter. When a read permission is missing, a request is made and
 * onRequestPermissionsResult repeats the load once it is granted. The add button stores every
 * selected number whose last 8 digits are not stored yet, then closes the activity.
 */
package com.melbeno.call.reocrder.recording.calls.free.Activitities;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.melbeno.call.reocrder.recording.calls.free.Models.RecordedFile;
import com.melbeno.call.reocrder.recording.calls.free.R;
import com.melbeno.call.reocrder.recording.calls.free.helpers.NameResolver;
import com.melbeno.call.reocrder.recording.calls.free.adapters.ContactSelectAdapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

public class SelectContatcs extends AppCompatActivity {
    LinearLayout selectAllLayout,unselectAllLayout;
    ListView listView;
    Toolbar toolbar;
    ContactSelectAdapter adapter;
    /**
     * One list shared by every loader, the adapter and the click handlers. Loaders only append to
     * it, so each source switch clears it first.
     */
    ArrayList<RecordedFile> contacts =new ArrayList<>();
    /**
     * Source selector from the intent; setupActions acts only on "contact", "callLog" and
     * "messages".
     */
    String key;
    /**
     * Opened on "Call_Recording", the same preferences file UserConsent uses; here it holds "size"
     * and the entries "val1" to "valN".
     */
    SharedPreferences prefs;
    EditText search;
    SharedPreferences.Editor editor;
    LinearLayout add;
    /**
     * Reads the call log newest first and keeps one row per number. When the log has no cached
     * name, the number is shown instead. Nothing is bound unless READ_CALL_LOG is granted.
     */
    public void loadCallLog() {
        String prevContact = "";
        if (ActivityCompat.checkSelfPermission(this, "android.permission.READ_CALL_LOG") == PackageManager.PERMISSION_GRANTED) {
            // Because only the first row per number is kept and rows come newest first, the name
            // kept for a number is the one on its most recent call.
            Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, "date DESC");
            while (cursor.moveToNext()) {
                String phoneNumber = cursor.getString(cursor.getColumnIndex("number"));
                String callerName = cursor.getString(cursor.getColumnIndex("name"));
                if (callerName == null) {
                    callerName = phoneNumber;
                }
                // Numbers seen so far are kept in one comma-joined string. A row is added only
                // when its number is not one of the entries in that string.
                if (!(prevContact + ",").contains("," + cursor.getString(cursor.getColumnIndex("number")) + ",")) {
                    prevContact = prevContact + "," + cursor.getString(cursor.getColumnIndex("number"));
                    contacts.add(new RecordedFile(callerName, phoneNumber));
                }
            }
            cursor.close();
            // No sort is applied here, unlike loadContacts, so the list stays in newest-first
            // order.
            adapter = new ContactSelectAdapter(this, contacts);
            listView.setAdapter(adapter);
        }
    }
    /**
     * Runs on SmsLoadTask's worker thread. Reads the SMS inbox newest first and appends one
     * RecordedFile per distinct address to contacts, then returns that same list object rather
     * than a new one.
     */
    private ArrayList<RecordedFile> loadSmsContacts() {
        String rName;
        String rNumber;
        String prevContact = "";
        Uri smsInbox = Uri.parse("content://sms/inbox");
        Cursor cursor = getContentResolver().query(smsInbox, null, null, null, "date DESC");
        while (cursor.moveToNext()) {
            // NameResolver is called for every row, including rows that the check below then drops
            // as duplicates.
            rName = NameResolver.getContactName(cursor.getString(cursor.getColumnIndexOrThrow("address")),  this);
            rNumber = cursor.getString(cursor.getColumnIndexOrThrow("address")).toString();
            // Same check as the call log: after addresses "111" and "222", prevContact is
            // ",111,222"; testing "222" looks for ",222," in ",111,222," and finds it, so that row
            // is skipped.
            if (!(prevContact + ",").contains("," + cursor.getString(cursor.getColumnIndexOrThrow("address")).toString() + ",")) {
                prevContact = prevContact + "," + cursor.getString(cursor.getColumnIndexOrThrow("address")).toString();
                contacts.add(new RecordedFile(rName, rNumber));
            }
        }
        cursor.close();
        return contacts;
    }
    /**
     * Moves the inbox query off the main thread: onPreExecute shows a dialog, doInBackground fills
     * contacts, and onPostExecute, back on the main thread, dismisses the dialog and binds a new
     * adapter.
     */
    private class SmsLoadTask extends AsyncTask<Void,Void,Void>{
        /**
         * Built when the task is constructed, which happens on the main thread in both
         * setupActions and onRequestPermissionsResult.
         */
        ProgressDialog progressDialog =new ProgressDialog(SelectContatcs.this);
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.setMessage("\tLoading...");
        // Not cancelable, so the user cannot dismiss it before the load ends and onPostExecute
        // closes it.
        progressDialog.setCancelable(false);
        progressDialog.show();

    }

    @Override
    protected Void doInBackground(Void... voids) {
        contacts = loadSmsContacts();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        progressDialog.dismiss();
        adapter = new ContactSelectAdapter(SelectContatcs.this, contacts);
        listView.setAdapter(adapter);

    }
}
    /**
     * Reads every phone row from the contacts provider, sorted by display name, with data1 holding
     * the number. Only the first row for each exact number is kept, so a contact with two numbers
     * appears twice. It then builds a new adapter and calls its sort with the comparator below.
     */
    public void loadContacts(ContentResolver cr) {
        String prevContact = "";
        Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, "display_name ASC");
        while (phones.moveToNext()) {
            String rName = phones.getString(phones.getColumnIndex("display_name"));
            String rNumber = phones.getString(phones.getColumnIndex("data1"));
            if (!(prevContact + ",").contains("," + phones.getString(phones.getColumnIndex("data1")) + ",")) {
                prevContact = prevContact + "," + phones.getString(phones.getColumnIndex("data1"));
                contacts.add(new RecordedFile(rName, rNumber));
            }
        }
        phones.close();
        adapter = new ContactSelectAdapter(this, contacts);
        adapter.sort(new Comparator<RecordedFile>() {
            public int compareRecordedFiles(RecordedFile o1, RecordedFile o2) {
                 long  i1=  Long.valueOf(o1.getFileName().substring(1, 15));
                 long  i2=  Long.valueOf(o2.getFileName().substring(1, 15));
               if(i1 > i2)
               {
                  return -1;
               }
                else if(i1 == i2)
                {
                    return 0;
                }
                return  1;
            }
            @Override
            public int compare(RecordedFile lhs, RecordedFile rhs) {
                return  compareRecordedFiles(lhs,rhs);
            }
        } );
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
    /**
     * Returns true when reading is allowed now. Below Android 6.0 (M) permissions are granted at
     * install, so no runtime check is made. Otherwise a missing grant starts a request with code 0
     * and returns false, leaving the load to onRequestPermissionsResult.
     */
    public boolean checkContactsPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(getBaseContext(), "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED) {
                return  true;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_CONTACTS"}, 0);
            return  false;
        }
        return  true;
    }
    /**
     * Same pattern as checkContactsPermission for READ_SMS, using request code 2.
     */
    public boolean checkSmsPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(getBaseContext(), "android.permission.READ_SMS") == PackageManager.PERMISSION_GRANTED) {
                return  true;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_SMS"}, 2);
            return  false;
        }
        return  true;
    }
    /**
     * Same pattern for READ_CALL_LOG, using request code 1; loadCallLog checks this permission
     * again itself before it queries.
     */
    public boolean checkCallLogPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getBaseContext(), "android.permission.READ_CALL_LOG") == PackageManager.PERMISSION_GRANTED) {
                return  true;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_CALL_LOG"}, 1);
            return  false;
        }
        return  true;
    }
    /**
     * Request codes map to sources as set by the check methods: 0 contacts, 1 call log, 2 SMS. An
     * empty grantResults counts as a denial, which only shows a toast; a grant reloads that source
     * and sets its title.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), "Some Features may not work properly", Toast.LENGTH_LONG).show();
                    break;
                } else {
                    contacts.clear();
                    loadContacts(getContentResolver());
                    toolbar.setTitle("Select from  Contact");
                    return;
                }
            case 1:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), "Some Features may not work properly", Toast.LENGTH_LONG).show();
                    break;
                } else {
                    contacts.clear();
                    loadCallLog();
                    toolbar.setTitle("Select from Call Log");
                    return;
                }
            case 2:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getApplicationContext(), "Some Features may not work properly", Toast.LENGTH_LONG).show();
                    break;
                } else {
                    // No clear here, because setupActions already emptied contacts before it asked
                    // for SMS access.
                    new SmsLoadTask().execute();
                    return;
                }
            default:
                return;
        }
    }
    /**
     * Must run after setContentView so the findViewById calls find the layout's views. It also
     * reads key, which setupActions needs at once.
     */
    private  void initViews()
    {
       prefs=getSharedPreferences("Call_Recording", Context.MODE_PRIVATE);
        editor=prefs.edit();
       toolbar=this.findViewById(R.id.toolbarr);
        this.setSupportActionBar(toolbar);
        listView=this.findViewById(R.id.phone_no_listt);
        selectAllLayout=this.findViewById(R.id.select_all);
        unselectAllLayout=this.findViewById(R.id.unselect_all);
        add=this.findViewById(R.id.add_image);
        search=this.findViewById(R.id.search);
        key=getIntent().getStringExtra("key");
    }
    /**
     * Each known key clears contacts, sets the title and loads at once if the permission is
     * already held; otherwise loading waits for onRequestPermissionsResult. Any other key loads
     * nothing, leaves the list unbound and keeps the default title.
     */
    private  void setupActions()
    {
        if(key.equals("contact")) {
            contacts.clear();
            if(checkContactsPermission())
            {
                loadContacts(getContentResolver());

            }
           toolbar.setTitle("Select from Contact");
        }else {
            if (key.equals("callLog")) {
                contacts.clear();
                if(checkCallLogPermission())
                {
                   loadCallLog();
                }

                toolbar.setTitle("Select from Call Log");
            } else {
                if(key.equals("messages")) {
                    toolbar.setTitle("Select from Messaging");
                    contacts.clear();
                    if(checkSmsPermission())
                    {
                       new SmsLoadTask().execute();
                    }

                }
            }

        }
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Lowercased with the device locale before filtering, so typing "Ann" passes "ann"
                // to the adapter.
                String text = search.getText().toString().toLowerCase(Locale.getDefault());
                // No adapter yet while the list is refused or still loading.
                if (adapter != null)
                    adapter.filter(text);
            }
        });
        // Select all and unselect all swap which of the two layouts is visible, so only one shows
        // at a time, and set the add button's alpha to match.
        selectAllLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(int i=0;i<contacts.size();i++) {
                    contacts.get(i).setSelected(true);
                }
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                selectAllLayout.setVisibility(View.GONE);
                unselectAllLayout.setVisibility(View.VISIBLE);

                // Alpha only dims the button; its click handler runs whatever the alpha is.
                add.setAlpha(1.0f);
            }
        });
        unselectAllLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for(int i=0;i<contacts.size();i++) {
                    contacts.get(i).setSelected(false);
                }
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                selectAllLayout.setVisibility(View.VISIBLE);
                unselectAllLayout.setVisibility(View.GONE);

                add.setAlpha(0.4f);
            }
        });

        // Copies the selected rows, reads the stored count, builds the list of stored numbers cut
        // to their last 8 characters, then appends each selected number not in that list as
        // "name,number" under the next free key.
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int size=0;
                ArrayList<RecordedFile> selectedContacts=new ArrayList<>();
                ArrayList<String> previousContacts=new ArrayList<>();
                for(int i=0;i<contacts.size();i++)
                {
                    if(contacts.get(i).isSelected())
                    {
                        selectedContacts.add(new RecordedFile(contacts.get(i).getFileName(), contacts.get(i).getContact()));
                    }

                }
                 // Falls back to 0 when nothing has been stored yet, so the loop below is skipped
                 // and new entries start at "val1".
                 size= prefs.getInt("size",size);
                // Stored numbers are compared by their last 8 digits
                for (int j=1;j<=size;j++)
                {
                    // Each entry is "name,number", so index 1 is the number. Numbers of 8 or more
                    // characters are cut to their last 8: "+15551234567" becomes "51234567".
                    // Split at the last comma only, since a name may hold commas and a number holds none.
                    String[] splitValues=prefs.getString("val"+j,"").split(",(?=[^,]*$)", -1);
                    String  contact;
                    if(splitValues[1] != null && splitValues[1].length() >= 8)
                    {
                        splitValues[1] = splitValues[1].substring(splitValues[1].length() - 8);
                        contact = splitValues[1];
                    }
                    else
                        contact=splitValues[1];
                    // Shorter numbers are kept whole, so a stored "12345" only matches a selected
                    // number of exactly "12345".
                    previousContacts.add(contact);
                }
                for (int i=0;i<selectedContacts.size();i++)
                {
                    // A selection gets the same last-8 cut before the lookup. previousContacts is
                    // not extended inside this loop, so two selections that share their last 8
                    // digits are both stored.
                    if(!previousContacts.contains(selectedContacts.get(i).getContact() != null && selectedContacts.get(i).getContact().length() >= 8 ? selectedContacts.get(i).getContact().substring(selectedContacts.get(i).getContact().length() - 8) : selectedContacts.get(i).getContact())) {
                        size+=1;
                        // With size 2, the first new number goes to "val3" and size becomes 3;
                        // later ones keep counting from there.
                        editor.putString("val"+size,selectedContacts.get(i).getFileName()+","+selectedContacts.get(i).getContact());
                        Log.d("val"+size,selectedContacts.get(i).getFileName()+","+selectedContacts.get(i).getContact());
                    }
                }
                // The count is written once after all entries, and apply saves in the background
                // before finish closes the screen.
                editor.putInt("size",size);
                editor.apply();
                finish();
            }
        });
    }
    /**
     * Stops at the first selected row; returns false for an empty list.
     */
    private boolean hasSelection()
    {
        for(int i=0;i<contacts.size();i++) {
            if (contacts.get(i).isSelected())
            {
                return true;
            }

        }
        return false;
    }
    /**
     * Sets the add button to full opacity when at least one row is selected and to 0.4 otherwise,
     * the same values the select-all handlers use.
     */
    public void updateAddButton()
    {
        if(hasSelection())
            add.setAlpha(1.0f);
        else
            add.setAlpha(0.4f);

    }
    /**
     * Order matters: the layout must exist before initViews looks up views, and initViews must set
     * key and the views before setupActions uses them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_contact_activity);
        initViews();
        setupActions();
    }

}
