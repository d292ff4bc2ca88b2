/*
 * Shows the recorded calls as a searchable list and lets the user play, share, delete, favourite,
 * dial or whitelist each recording. The list comes from SplashScreen.loadedItems when that list
 * already holds items; otherwise LoadCallsTask reads it from CallHistoryDbHelper off the main
 * thread and binds a CallLogAdapter when it finishes. The fragment and its inner adapter share the
 * "Call_Recording" preferences, which hold the service and silent flags and the whitelist. Each
 * row's time, number and contact initial are cut from the recording's file name, so every method
 * that slices the name expects the same layout: call time at chars 1 to 14, and the number from
 * char 16 up to the last four chars.
 */
package com.melbeno.call.reocrder.recording.calls.free.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melbeno.call.reocrder.recording.calls.free.Activitities.PlayMediaFile;
import com.melbeno.call.reocrder.recording.calls.free.Activitities.SplashScreen;
import com.melbeno.call.reocrder.recording.calls.free.Models.CallHistoryItem;
import com.melbeno.call.reocrder.recording.calls.free.R;
import com.melbeno.call.reocrder.recording.calls.free.helpers.AppPaths;
import com.melbeno.call.reocrder.recording.calls.free.helpers.CallHistoryDbHelper;
import com.melbeno.call.reocrder.recording.calls.free.helpers.FavouritesDbHelper;
import com.melbeno.call.reocrder.recording.calls.free.helpers.FileShareHelper;
import com.suke.widget.SwitchButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CallLogFragment extends Fragment {
    public ListView callListView;
    View rootView;
    /**
     * Created in LoadCallsTask.onPreExecute and read in its background step, so it is only set
     * once a load has started.
     */
    CallHistoryDbHelper loader;
    /**
     * Full unfiltered list of recordings. It is null until a load finishes or
     * SplashScreen.loadedItems supplies it. The search watcher reads it, and LoadCallsTask
     * replaces it from the worker thread.
     */
    ArrayList<CallHistoryItem> callRecords;
    TextView emptyView;
    /**
     * Replaced with a new instance on every load and on every change to the search text, so it
     * always wraps whichever list is shown.
     */
    CallLogAdapter adapter;
    /**
     * Only read in the permission callback, which checks it for null before toggling it.
     */
    SwitchButton silentSwitch;
    EditText searchEditText;
    /**
     * The fragment and confirmDelete both open the "Call_Recording" file. prefsEditor is one
     * shared editor, so any puts left pending on it go out with its next apply.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.all_call_frag, container, false);
        callListView = rootView.findViewById(R.id.mListCallLog);
        emptyView = rootView.findViewById(R.id.txtnorecord);
        searchEditText = rootView.findViewById(R.id.edText);
        // Typing filters the list on contact or file name, as the Incoming tab filters its own.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Nothing to filter while the first load is still running.
                if (callRecords == null) {
                    return;
                }
                // Lower-casing both sides makes the match case-insensitive. An empty query is
                // contained in every string, so clearing the box shows the full list again.
                // Example: "ann" matches the contact "Anna" or a file name holding "ANN".
                String query = s.toString().toLowerCase();
                ArrayList<CallHistoryItem> filtered = new ArrayList<>();
                for (CallHistoryItem item : callRecords) {
                    if (item.getContact().toLowerCase().contains(query) || item.getFileName().toLowerCase().contains(query)) {
                        filtered.add(item);
                    }
                }
                // The filtered list gets its own adapter, so the positions used by the delete and
                // action-sheet handlers index the filtered list, not callRecords.
                adapter = new CallLogAdapter(getContext(), filtered, 1);
                callListView.setAdapter(adapter);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        prefs = this.getContext().getSharedPreferences("Call_Recording", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // Reusing a list that is already loaded skips the database read. Null and empty both lead
        // to LoadCallsTask, and until it finishes, the list and empty views keep the visibility
        // set by the layout.
        callRecords = SplashScreen.loadedItems;
        if (callRecords == null) {
            LoadCallsTask calls = new LoadCallsTask();
            calls.execute();
        } else if (!callRecords.isEmpty()) {
            callListView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            adapter = new CallLogAdapter(this.getContext(), callRecords, 1);
            callListView.setAdapter(adapter);
        } else {
            LoadCallsTask calls = new LoadCallsTask();
            calls.execute();
        }
        // service_state defaults to true. When it is true, the flags are written here only if both
        // record permissions are already granted. Otherwise checkRecordPermissions has just sent a
        // request with code 4, and onRequestPermissionsResult may write them once the user
        // answers. When it is false, the service stays off and silentMode is forced on.
        boolean serviceState = prefs.getBoolean("service_state", true);
        if (serviceState) {
            if (checkRecordPermissions()) {
                prefs.edit().putBoolean("service_state", true).apply();
                prefs.edit().putBoolean("silentMode", false).apply();
            }
        } else {
            prefs.edit().putBoolean("service_state", false).apply();
            prefs.edit().putBoolean("silentMode", true).apply();
        }
        return rootView;
    }


    /**
     * Runs loadCalls on a worker thread through doInBackground, and showCalls on the main thread
     * through onPostExecute. AsyncTask orders these steps so that callRecords, written in the
     * background, is visible when showCalls reads it.
     */
    private class LoadCallsTask extends AsyncTask<Void, Void, Void> {

        protected Void loadCalls(Void... arg0) {
            callRecords = loader.getAllRecordings();
            return null;
        }

        protected void showCalls(Void result) {
            super.onPostExecute(result);
            // An empty result shows the empty view in place of the list. Otherwise a fresh adapter
            // is bound, using getActivity() as its context.
            if (callRecords.isEmpty()) {
                callListView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                callListView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                adapter = new CallLogAdapter(getActivity(), callRecords, 1);
                callListView.setAdapter(adapter);
            }

        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadCalls(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            showCalls(result);
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the main thread before doInBackground, so the helper exists
            // before the background read needs it. A new helper is made on each run.
            loader = new CallHistoryDbHelper(getContext());
            super.onPreExecute();
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 4 is the request code that checkRecordPermissions sends. Success here means write
        // storage, read storage and read contacts are all granted, as hasStoragePermissions
        // checks. The service is then turned on and silentMode off through the shared editor.
        if (requestCode == 4) {
            if (hasStoragePermissions()) {

                prefsEditor.putBoolean("service_state", true).apply();
                prefsEditor.putBoolean("silentMode", false).apply();

                // The switch is toggled half a second later on this thread's looper, and only if
                // silentSwitch has been set.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (silentSwitch != null) {
                            silentSwitch.setChecked(true);
                        }
                    }
                }, 500);
            }
        }

    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {


        // Each creation of the options menu starts a fresh database load, so the list is read
        // again whenever the menu is built.
        LoadCallsTask calls = new LoadCallsTask();
        calls.execute();

        super.onCreateOptionsMenu(menu, inflater);
    }


    public boolean checkRecordPermissions() {
        // Before API 23 permissions are granted at install time, so the method returns true
        // without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int selfPermissionCheck = ActivityCompat.checkSelfPermission(this.getContext(), "android.permission.RECORD_AUDIO");
            int readPhoneStatePermission = ActivityCompat.checkSelfPermission(this.getContext(), "android.permission.READ_PHONE_STATE");

            // Only RECORD_AUDIO and READ_PHONE_STATE decide the result. When either is missing,
            // all eight listed permissions are requested under code 4 and false is returned at
            // once, before the user answers.
            if (selfPermissionCheck == PackageManager.PERMISSION_GRANTED && readPhoneStatePermission == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                String[] permissions = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAPTURE_AUDIO_OUTPUT,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS, Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.MODIFY_AUDIO_SETTINGS};
                this.requestPermissions(permissions, 4);


                return false;
            }
        } else {

            return true;
        }
    }

    public boolean hasStoragePermissions() {
        boolean has = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // True only when write storage, read storage and read contacts are all granted. Below
            // API 23 it is always true.
            return ActivityCompat.checkSelfPermission(getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this.getContext(), "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this.getContext(), "android.permission.READ_CONTACTS") == PackageManager.PERMISSION_GRANTED;
        } else {
            has = true;
        }
        return has;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this the framework would not call onCreateOptionsMenu, which is where the list
        // is reloaded.
        setHasOptionsMenu(true);
    }


    @Override
    public void onResume() {


        super.onResume();
    }


    /**
     * Row adapter for call recordings. This fragment always passes listType 1.
     */
    public class CallLogAdapter extends ArrayAdapter {
        private final Context context;
        /**
         * The list the adapter was built with, either callRecords or a filtered copy. Every
         * position passed to the handlers indexes this list, and confirmDelete removes rows from
         * it.
         */
        List<CallHistoryItem> records;

        String lastFilter = null;
        String dateText;
        /**
         * Overwritten by each getView with the initial shown on that row, so it holds the initial
         * of whichever row was bound last.
         */
        String contactInitial;
        private int listType;

        public CallLogAdapter(Context context, List<CallHistoryItem> objects, int type) {
            // The layout given to super is not used for rows, since getView inflates item_contact
            // itself.
            super(context, R.layout.item_share, objects);
            this.records = objects;
            this.context = context;
            this.listType = type;

        }

        /**
         * Opens a bottom sheet whose six buttons each dismiss it first and then act on
         * records.get(position), which is read again at click time. number is the one getView cut
         * from the file name.
         */
        private void showActionSheet(View v, String fileName, final int position, final String contact, final String number) {
            final BottomSheetDialog sheetDialog;
            sheetDialog = new BottomSheetDialog(context);
            sheetDialog.setContentView(R.layout.bottom_sheet_layout);
            sheetDialog.show();

            sheetDialog.findViewById(R.id.mPlay).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sheetDialog.dismiss();
                    playRecording(records.get(position).getPath());
                }
            });
            sheetDialog.findViewById(R.id.mDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sheetDialog.dismiss();
                    confirmDelete(records.get(position).getPath(), position);
                }
            });
            sheetDialog.findViewById(R.id.favourite).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sheetDialog.dismiss();
                    // contactInitial is the adapter field written by the most recent getView call,
                    // so markAsFavourite stores the initial it works out for this recording instead.
                    markAsFavourite(records.get(position).getContact(), contactInitial, records.get(position).getDuration(), records.get(position).getFileName(), records.get(position).getPath());
                }
            });
            sheetDialog.findViewById(R.id.callNumber).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sheetDialog.dismiss();
                    // ACTION_DIAL only opens the dialer with the number filled in; the user still
                    // has to place the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
                    context.startActivity(intent);
                }
            });
            sheetDialog.findViewById(R.id.addWhiteList).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sheetDialog.dismiss();
                    addToWhitelist(records.get(position));
                }
            });
            sheetDialog.findViewById(R.id.mShare).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sheetDialog.dismiss();
                    shareRecording(records.get(position).getPath());
                }
            });
        }

        /**
         * The whitelist lives in preferences as a count under "size" plus entries "val1" to
         * "valN", each holding "name,number". A number is added only when none of the stored
         * numbers has the same last 8 characters, and the new entry goes in at val(size+1).
         */
        private void addToWhitelist(CallHistoryItem record) {
            ArrayList<String> contactList = new ArrayList<>();
            int size = prefs.getInt("size", 0);
            // The recording's number, which its file name holds from index 16 up to the extension.
            String contact = record.getFileName().substring(16, record.getFileName().length() - 4);
            String whiteList = "";
            // Rebuilds the stored numbers, cut to their last 8 characters, for the duplicate test.
            for (int i = 1; i <= size; i++) {
                whiteList = prefs.getString("val" + i, "");
                // Split at the last comma only, since a name may hold commas and a number holds none.
                String[] temp = whiteList.split(",(?=[^,]*$)", -1);
                // Example: "Office, Main,+441234567890" splits into "Office, Main" and
                // "+441234567890", and only the last 8 characters, "34567890", are kept. A number
                // shorter than 8 characters is kept whole.
                if (temp[1] != null && temp[1].length() >= 8) {
                    temp[1] = temp[1].substring(temp[1].length() - 8);
                }
                contactList.add(temp[1]);
            }
            // numbers are compared by their last 8 digits
            if (contactList.contains(contact != null && contact.length() >= 8 ? contact.substring(contact.length() - 8) : contact)) {
                // Example: "01234567890" and "+441234567890" both end in "34567890", so the second
                // one is reported as already present.
                Toast.makeText(getContext(), "Contact already exist in whitelist", Toast.LENGTH_SHORT).show();
            } else {
                size++;
                // The name comes from the contacts lookup and falls back to the number itself, so
                // an unknown caller is stored as "number,number".
                prefsEditor.putString("val" + size, lookupContactNameByNumber(contact, getContext()) + "," + contact);
                Log.d("val" + size, contact + "," + contact);
                Toast.makeText(getContext(), "Added to whitelist", Toast.LENGTH_SHORT).show();
            }
            // size is written back even when nothing was added, and one apply commits both puts.
            prefsEditor.putInt("size", size);
            prefsEditor.apply();
        }

        /**
         * Looks up the number through the contacts PhoneLookup filter URI and returns the display
         * name of the first match. A null cursor, no match or a null name all give back the number
         * unchanged.
         */
        public String lookupContactName(Context pContext, String phoneNumber) {
            ContentResolver cr = pContext.getContentResolver();
            Cursor cursor = cr.query(
                    Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber)),
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME},
                    null,
                    null,
                    null);
            if (cursor == null) {
                return phoneNumber;
            }
            String contactName = null;
            if (cursor.moveToFirst()) {
                contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            if (contactName != null) {
                return contactName;
            }

            return phoneNumber;
        }

        /**
         * Same lookup as lookupContactName. It reads the name by column index 0, which is
         * DISPLAY_NAME because that is the only column requested.
         */
        public String lookupContactNameByNumber(String phoneNumber, Context context) {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            String contactName = phoneNumber;
            Cursor cursor = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    contactName = cursor.getString(0);
                }
                cursor.close();
            }
            return contactName;
        }

        /**
         * Parent folders and the target file are created first. Opening the FileOutputStream
         * truncates an existing target, so a copy overwrites it. source.size() bytes are requested
         * starting at position 0, and both channels are closed in finally even when the transfer
         * throws.
         */
        public void copyFile(File sourceFile, File destFile) throws IOException {
            if (!destFile.getParentFile().exists())
                destFile.getParentFile().mkdirs();

            if (!destFile.exists()) {
                destFile.createNewFile();
            }

            FileChannel source = null;
            FileChannel destination = null;

            try {
                source = new FileInputStream(sourceFile).getChannel();
                destination = new FileOutputStream(destFile).getChannel();
                destination.transferFrom(source, 0, source.size());
            } finally {
                if (source != null) {
                    source.close();
                }
                if (destination != null) {
                    destination.close();
                }
            }
        }

        /**
         * filePath is the recording's full path, as the sheet passes it. The chooser gets the
         * file as audio/wav through the helper's URI.
         */
        void shareRecording(String filePath) {
            File shareFile = new File(filePath);
            Uri fileUri = null;
            Intent intent = new Intent(Intent.ACTION_SEND);

            fileUri = FileShareHelper.getShareUri(context, shareFile, intent);
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
            intent.setType("audio/wav");
            // The chooser lets the user pick the receiving app, and its title comes from
            // R.string.send_mail.
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.send_mail)));
        }

        /**
         * Asks before deleting. On yes, with trash on (the default), the file is first copied
         * under its own name into AppPaths.trashPath. The original is deleted and the row at
         * position removed from records only after that copy succeeds, or straight away when trash
         * is off. A path that no longer exists leaves both the file and the row untouched.
         */
        void confirmDelete(final String path, final int position) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.confirm_delete_title)
                    .setMessage(R.string.confirm_delete_text)
                    .setPositiveButton(R.string.confirm_delete_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            File file, dir;
                            file = new File(path);
                            Log.i("onClick", "onClick: " + path);
                            // The trash folder is created on each confirmation if it is missing,
                            // even when trash is off.
                            dir = new File(AppPaths.trashPath);
                            if (!dir.exists()) {
                                dir.mkdirs();
                            }
                            if (file.exists()) {
                                // Same preferences file as the fragment's prefs, opened through
                                // the adapter's context.
                                SharedPreferences pref = context.getSharedPreferences("Call_Recording", Context.MODE_PRIVATE);

                                // keep a copy in the trash folder before deleting
                                if (pref.getBoolean("trashEnabled", true)) {

                                    try {
                                        // A failed copy keeps the recording and its row.
                                        copyFile(file, new File(dir, file.getName()));
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        new File(dir, file.getName()).delete();
                                        return;
                                    }
                                }

                                file.getAbsoluteFile().delete();
                                // Removing by position keeps records and the ListView in step.
                                // notifyDataSetChanged redraws the rows so their listeners pick up
                                // the shifted positions.
                                records.remove(position);
                                notifyDataSetChanged();
                            }
                        }
                    })
                    .setNegativeButton(R.string.confirm_delete_no, new DialogInterface.OnClickListener() {
                        // Nothing to undo here; the dialog closes on its own when the button is
                        // pressed.
                        public void onClick(DialogInterface dialog, int which) {


                        }
                    })
                    .show();
        }

        /**
         * Copies the recording into a favourites folder on external storage as fileName + ".wav"
         * and inserts a Favouritem row that describes it. Two checks stop duplicates first, both
         * ignoring case: a file named exactly like the contact, then a file already at the
         * destination path.
         */
        public void markAsFavourite(final String contact, String contactInitial, String duration, String fileName, String path) {
            boolean favExist = false;
            String favContact;
            String favDir;
            favDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AutoCallRecorderFav/";
            File favFolder = new File(favDir);

            if (!favFolder.exists()) {
                favFolder.mkdirs();
            }

            // Listed once and reused by both checks, so files added after this line are not seen.
            File[] flist = favFolder.listFiles();
            // A favourite already exists if a file in the folder is named like the contact,
            // ignoring case. A folder that can't be read lists nothing, and the copy then fails.
            for (File favfile : flist == null ? new File[0] : flist) {
                if (favfile.getName().equalsIgnoreCase(contact)) {
                    favExist = true;
                    break;
                }
            }
            if (favExist) {
                Toast.makeText(context, "Already favourite.", Toast.LENGTH_SHORT).show();
            } else {

                File sourceFile = new File(path);
                File destFile = new File(favFolder.getAbsolutePath(), fileName + ".wav");

                for (File markfile : flist == null ? new File[0] : flist) {
                    if (markfile.getAbsolutePath().equalsIgnoreCase(destFile.getAbsolutePath())) {
                        favExist = true;
                        break;
                    }
                }
                if (favExist) {
                    Toast.makeText(context, "Already marked as important", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        copyFile(sourceFile, destFile);
                    } catch (IOException e) {
                        // A failed copy adds no row, and its partial file goes so a retry is not
                        // taken for a duplicate.
                        e.printStackTrace();
                        destFile.delete();
                        return;
                    }
                    FavouritesDbHelper helper = new FavouritesDbHelper(context);
                    // The file name holds the call time as yyyyMMddkkmmss at chars 1 to 14 and the
                    // number from char 16 up to the last four chars. A name shorter than 20 chars
                    // throws here or below.
                    String strDate = fileName.substring(1, 15);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddkkmmss");
                    Date date = new Date();
                    try {
                        date = sdf.parse(strDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    // The number is cut from fileName the same way getView cuts it, so the saved
                    // name matches the row label.
                    String contactName = lookupContactName(context, fileName.substring(16, fileName.length() - 4));

                    // duration must be a whole number of milliseconds written in decimal, or
                    // parseInt throws. Example: "3725000" gives 1 hour, 62 - 60 = 2 minutes and
                    // 3725 - 3720 = 5 seconds, so "01:02:05".
                    String durationText = String.format("%02d:%02d:%02d",
                            TimeUnit.MILLISECONDS.toHours(Integer.parseInt(duration)),
                            TimeUnit.MILLISECONDS.toMinutes(Integer.parseInt(duration)) -
                                    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(Integer.parseInt(duration))),
                            TimeUnit.MILLISECONDS.toSeconds(Integer.parseInt(duration)) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(Integer.parseInt(duration)))
                    );

                    // The first character of the name is used, with "0" and "+" mapped to "#". Any
                    // other first character, digits 1 to 9 included, is kept. Example: "+4412…"
                    // gives "#", and "Anna" gives "A".
                    if (contactName != null) {
                        favContact = contactName.substring(0, 1);
                    } else {
                        favContact = "0";
                    }

                    if (favContact.equals("0")) {
                        favContact = "#";
                    } else if (favContact.equals("+")) {
                        favContact = "#";
                    } else {
                        favContact = contactName.substring(0, 1);
                    }
                    // Relative age of the call: in seconds under a minute, in minutes under an
                    // hour, in hours under a day, "Yesterday" from 24 up to 48 hours, and whole
                    // days beyond that. Example: a call 90 minutes ago is 5400 s and 90 min, so it
                    // reads "1 hours ago". A parse failure leaves today null, and String.valueOf
                    // then stores the text "null".
                    String today = null;
                    try {
                        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddkkmmss");
                        Date past = format.parse(strDate);
                        Date now = new Date();

                        long seconds = TimeUnit.MILLISECONDS.toSeconds(now.getTime() - past.getTime());
                        long minutes = TimeUnit.MILLISECONDS.toMinutes(now.getTime() - past.getTime());
                        long hours = TimeUnit.MILLISECONDS.toHours(now.getTime() - past.getTime());
                        long days = TimeUnit.MILLISECONDS.toDays(now.getTime() - past.getTime());

                        if (seconds < 60) {
                            today = seconds + " seconds ago";
                        } else if (minutes < 60) {
                            today = minutes + " minutes ago";
                        } else if (hours < 24) {
                            today = hours + " hours ago";
                        } else if (hours < 48) {
                            today = "Yesterday";
                        } else {
                            today = days + " days ago";
                        }

                    } catch (Exception j) {
                        j.printStackTrace();
                    }

                    try {
                        // Values bind in order to the nine listed columns, so the date and aplha
                        // columns both receive favContact, this recording's initial. Keep both
                        // lists aligned when editing either one.
                        helper.getWritableDatabase().execSQL("INSERT INTO Favouritem(number,aplha,duration,date,path,favTime,FAVDATe,today,num) " +
                                "VALUES(?,?,?,?,?,?,?,?,?)",
                                new Object[]{contactName, favContact, durationText, favContact, destFile.getAbsolutePath(),
                                        DateFormat.getTimeInstance().format(date), DateFormat.getDateInstance().format(date), String.valueOf(today), String.valueOf(contact)});
                        // The helper is closed only after the insert succeeds.
                        helper.close();
                        Toast.makeText(context, "Marked as important", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Starts PlayMediaFile with the file's absolute path under the "path" extra, using the
         * fragment's startActivity. A missing file only shows a toast.
         */
        void playRecording(String path) {
            File file = new File(path);
            if (file.exists()) {
                final Intent intent = new Intent(getContext(), PlayMediaFile.class);
                intent.putExtra("path", file.getAbsolutePath());
                startActivity(intent);
            } else {
                Toast.makeText(context, "File not Found!!!", Toast.LENGTH_SHORT).show();
            }
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled. A view is inflated, and its child views cached in a ViewHolder
            // tag, only when convertView is null; a recycled view reuses its holder, and the
            // fields below are set again for this row.
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewHolder holder = null;
            CallHistoryItem rowItem = records.get(position);


            if (convertView == null) {


                holder = new ViewHolder();

                convertView = inflater.inflate(R.layout.item_contact, parent, false);
                holder.labelView = convertView.findViewById(R.id.label_list);
                holder.circleView = convertView.findViewById(R.id.circleView);
                holder.timeView = convertView.findViewById(R.id.txttime);

                holder.todayView = convertView.findViewById(R.id.lbToday);
                holder.dateView = convertView.findViewById(R.id.txtdate);
                holder.durationView = convertView.findViewById(R.id.txtduration);
                holder.callTypeIcon = convertView.findViewById(R.id.mCallType);
                holder.deleteIcon = convertView.findViewById(R.id.delete);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // the file name carries the call time at 1..15 and the number from index 16
            String fileName = records.get(position).getFileName();
            String duration = records.get(position).getDuration();
            // Example: for a name of length 30, chars 1 to 14 hold the call time and chars 16 to
            // 25 hold the number, with char 15 between them unused. A time that doesn't parse
            // leaves date as the current time.
            String strDate = fileName.substring(1, 15);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddkkmmss");
            Date date = new Date();
            try {
                date = sdf.parse(strDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            holder.timeView.setText(DateFormat.getTimeInstance().format(date));
            holder.dateView.setText(DateFormat.getDateInstance().format(date));
            dateText = holder.dateView.getText().toString();
            final String number = records.get(position).getFileName().substring(16, records.get(position).getFileName().length() - 4);
            // A contacts query runs on every bind, on the main thread.
            String contactName = lookupContactName(context, number);

            // The same initial rule as markAsFavourite, with the shown initial also stored in
            // contactInitial. The catch keeps a failing substring, such as one on an empty name,
            // from stopping the row.
            try {
                String favContact;
                if (contactName != null) {
                    favContact = contactName.substring(0, 1);
                } else {
                    favContact = "0";
                }
                if (favContact.equals("0")) {
                    favContact = "#";
                    holder.circleView.setText(favContact);
                    contactInitial = holder.circleView.getText().toString();
                } else if (favContact.equals("+")) {
                    favContact = "#";
                    holder.circleView.setText(favContact);
                    contactInitial = holder.circleView.getText().toString();
                } else {
                    holder.circleView.setText(contactName.substring(0, 1));
                    contactInitial = holder.circleView.getText().toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Same millisecond format as markAsFavourite, so "3725000" shows as "01:02:05".
            String durationText = String.format("%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(Integer.parseInt(duration)),
                    TimeUnit.MILLISECONDS.toMinutes(Integer.parseInt(duration)) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(Integer.parseInt(duration))),
                    TimeUnit.MILLISECONDS.toSeconds(Integer.parseInt(duration)) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(Integer.parseInt(duration)))
            );

            // The age label uses the same thresholds as markAsFavourite's today text. If parsing
            // fails, todayView is left unchanged.
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddkkmmss");
            Date past = null;
            try {
                past = format.parse(strDate);
                Date now = new Date();
                long seconds = TimeUnit.MILLISECONDS.toSeconds(now.getTime() - past.getTime());
                long minutes = TimeUnit.MILLISECONDS.toMinutes(now.getTime() - past.getTime());
                long hours = TimeUnit.MILLISECONDS.toHours(now.getTime() - past.getTime());
                long days = TimeUnit.MILLISECONDS.toDays(now.getTime() - past.getTime());

                if (seconds < 60) {
                    holder.todayView.setText(seconds + " seconds ago");

                } else if (minutes < 60) {
                    holder.todayView.setText(minutes + " minutes ago");
                } else if (hours < 24) {
                    holder.todayView.setText(hours + " hours ago");
                } else if (hours < 48) {
                    holder.todayView.setText("Yesterday");
                } else {
                    holder.todayView.setText(days + " days ago");
                }
            } catch (Exception j) {
                j.printStackTrace();
            }

            holder.labelView.setText(contactName);
            // The call direction is read from the path: "out" found anywhere after its first
            // character marks the call as outgoing. Example: "/rec/out/a.wav" gives index 5, so
            // outgoing; a path starting with "out" gives 0 and counts as incoming.
            if (rowItem.getPath().indexOf("out") > 0) {
                holder.callTypeIcon.setBackgroundResource(R.drawable.outgoing_indicator);
            } else {
                holder.callTypeIcon.setBackgroundResource(R.drawable.income_indicator);
            }
            holder.durationView.setText("( " + durationText + " )");
            // Listeners are bound again on every bind, because a recycled view would otherwise
            // keep the position of the row it showed before.
            holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDelete(records.get(position).getPath(), position);
                }
            });

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showActionSheet(v, records.get(position).getFileName(), position, records.get(position).getContact(), number);
                }
            });
            return convertView;
        }

        /**
         * Holds the row's child views so that recycled rows skip the findViewById lookups.
         */
        class ViewHolder {
            private TextView labelView;
            private TextView circleView;
            private TextView timeView;
            private TextView todayView;
            private TextView dateView;
            private TextView durationView;
            private ImageView callTypeIcon;
            private ImageView deleteIcon;

        }


    }

}
