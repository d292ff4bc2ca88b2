/*
 * Binds CallHistoryItem recordings to list rows and carries out the actions on one recording:
 * play, share, delete with an optional copy to a trash folder, copy into a favourites folder and
 * database table, open the dialer, or add its number to a whitelist in shared preferences. getView
 * derives each row's time, date, age, contact name and duration from the item's file name and
 * duration. It then wires the row buttons and a bottom sheet to the same action methods. Those
 * actions read the item by its position in the items list at tap time. Delete removes the item
 * from that list before refreshing.
 */
package com.melbeno.call.reocrder.recording.calls.free.adapters;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.design.widget.BottomSheetDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melbeno.call.reocrder.recording.calls.free.Activitities.PlayMediaFile;
import com.melbeno.call.reocrder.recording.calls.free.Models.CallHistoryItem;
import com.melbeno.call.reocrder.recording.calls.free.R;
import com.melbeno.call.reocrder.recording.calls.free.helpers.AppPaths;
import com.melbeno.call.reocrder.recording.calls.free.helpers.FavouritesDbHelper;
import com.melbeno.call.reocrder.recording.calls.free.helpers.FileShareHelper;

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

/**
 * items is the list that rows, the bottom sheet actions and delete all index into by row position.
 */
public class RecordingListAdapter extends ArrayAdapter<CallHistoryItem> {
    private final Context context;
    /**
     * Section letter of the most recently bound row. getView overwrites it on every bind, and the
     * bottom sheet's favourite action reads it at tap time.
     */
    String sectionLetter;
    /**
     * Formatted date text of the most recently bound row, rewritten in each getView call.
     */
    String dateText;
    private int sortMode;
    private List<CallHistoryItem> items;

    /**
     * getView inflates its own row layout, so the layout id passed to the superclass does not
     * shape the rows shown.
     */
    public RecordingListAdapter(Context context, List<CallHistoryItem> recordings, int sortMode) {
        super(context, R.layout.item_share, recordings);
        this.items=recordings;
        this.context = context;
        this.sortMode = sortMode;
    }

    /**
     * Looks up the contact matching phoneNumber through the contacts PhoneLookup filter and
     * returns the first match's display name. With no cursor or no matching row it returns
     * phoneNumber unchanged, so callers always get text to show. For example, an unknown
     * "0551234567" comes back as itself and later gets the "#" section letter.
     */
    public static String getContactName(Context context, String phoneNumber) {
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor cursor = cr.query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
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

        return contactName == null ? phoneNumber : contactName;
    }

    /**
     * Opens a bottom sheet for one row and wires its six actions, each of which dismisses the
     * sheet before acting. Call uses the number that getView parsed from the file name when the
     * row was bound.
     */
    private void showBottomSheet(View v, String path, final int position, final String number) {
        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(context);
        mBottomSheetDialog.setContentView(R.layout.bottom_sheet_layout);
        mBottomSheetDialog.show();
        mBottomSheetDialog.findViewById(R.id.mPlay).setOnClickListener(new OnClickListener() {

            public void onClick(View view) {
                mBottomSheetDialog.dismiss();
                // Every sheet action but Call looks up items by position when tapped, rather than
                // using the path passed in.
                playRecording(items.get(position).getPath());
            }
        });
        mBottomSheetDialog.findViewById(R.id.mDelete).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetDialog.dismiss();
                confirmDelete(items.get(position).getPath(), position);
            }
        });
        mBottomSheetDialog.findViewById(R.id.favourite).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mBottomSheetDialog.dismiss();
                // Passes the item's contact as number, which addToFavourites stores only in the
                // num column. Also passes the sectionLetter field, which holds the letter of
                // whichever row was bound last.
                addToFavourites(items.get(position).getContact(), sectionLetter, items.get(position).getDuration(), items.get(position).getFileName(), items.get(position).getPath());
            }
        });
        mBottomSheetDialog.findViewById(R.id.callNumber).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mBottomSheetDialog.dismiss();
                // ACTION_DIAL only opens the dialer with the number filled in. The user still
                // places the call, so no call permission is needed here.
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
                context.startActivity(callIntent);
            }
        });
        mBottomSheetDialog.findViewById(R.id.addWhiteList).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mBottomSheetDialog.dismiss();
                addToWhitelist(items.get(position));
            }
        });
        mBottomSheetDialog.findViewById(R.id.mShare).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetDialog.dismiss();
                shareRecording(items.get(position).getPath());
            }
        });
    }

    /**
     * Whitelist entries live in the Call_Recording preferences as a count under "size" plus
     * strings "val1" to "valN", each of the form "name,number". A new entry goes into slot size+1,
     * holding the contact name looked up now and the full number.
     */
    private void addToWhitelist(CallHistoryItem callHistoryItem) {
        ArrayList<String> numbers = new ArrayList<>();
        SharedPreferences prefs = context.getSharedPreferences("Call_Recording", Context.MODE_PRIVATE);
        int size = prefs.getInt("size", 0);
        // The recording's number, which its file name holds from index 16 up to the extension.
        String contact = callHistoryItem.getFileName().substring(16, callHistoryItem.getFileName().length() - 4);
        for (int i = 1; i <= size; i++) {
            String entry = prefs.getString("val" + i, "");
            // Split at the last comma only, since a name may hold commas and a number holds none.
            String[] numberArray = entry.split(",(?=[^,]*$)", -1);

            // Each stored number is cut to its last eight characters, and shorter numbers are kept
            // whole. This lets differently prefixed forms of one number match.
            if (numberArray[1] != null && numberArray[1].length() >= 8) {
                numberArray[1] = numberArray[1].substring(numberArray[1].length() - 8);
            }
            numbers.add(numberArray[1]);
        }
        // The recording's number gets the same cut before the lookup. For example, "+15551234567"
        // and "05551234567" both reduce to "51234567" and count as the same contact.
        if (numbers.contains(contact != null && contact.length() >= 8 ? contact.substring(contact.length() - 8) : contact)) {
            Toast.makeText(context, "Contact already exist in whitelist", Toast.LENGTH_SHORT).show();
        } else {
            // The new entry takes the slot after the highest index.
            size += 1;
            prefs.edit().putString("val" + size, findContactName(contact, context) + "," + contact).apply();
            Log.d("val" + size, contact + "," + contact);
            Toast.makeText(context, "Added to whitelist", Toast.LENGTH_SHORT).show();
        }
        // Written on both branches. On the duplicate branch it stores the same count it read.
        prefs.edit().putInt("size", size).apply();
    }

    /**
     * Same lookup as getContactName, but reads column 0 of a one-column projection and defaults to
     * the number itself. A number with no contact is therefore saved as its own name, e.g.
     * "0551234567,0551234567".
     */
    public String findContactName(String phoneNum, Context ctx) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNum));
        String contactName = phoneNum;
        String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};

        Cursor cursor = ctx.getContentResolver().query(uri, projection, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                contactName = cursor.getString(0);
            }
            cursor.close();
        }

        return contactName;
    }

    /**
     * Copies sourceFile's bytes over destFile, creating missing parent folders first. Opening the
     * output stream truncates any existing destination, so an earlier file at that path is
     * replaced. Both channels are closed in the finally block even when the transfer throws.
     * IOException goes to the caller, and both callers here then delete the partial destination.
     */
    public void copyFile(File sourceFile, File destFile) throws IOException {
        if (!destFile.getParentFile().exists()) {
            destFile.getParentFile().mkdirs();
        }
        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile)
                    .getChannel();
            destination = new FileOutputStream(destFile)
                    .getChannel();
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
     * Sends the recording through a chooser as an audio/wav stream. The read-URI grant flag lets
     * the receiving app open the content URI without storage access of its own. FileShareHelper
     * supplies that URI and is also handed the intent.
     */
    void shareRecording(String path) {
        File recordingFile = new File(path);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.setType("audio/wav");
        Log.i("sendMail", "sendMail: " + recordingFile.getAbsolutePath() + "is exist" + recordingFile.exists());
        Uri uriForFile = FileShareHelper.getShareUri(context, recordingFile, share);
        share.putExtra(Intent.EXTRA_STREAM, uriForFile);
        context.startActivity(Intent.createChooser(share, context.getString(R.string.send_mail)));
    }

    /**
     * Asks before deleting the file at path and dropping the row at position. On Yes with trash
     * on, the file is first copied into the trash folder under the same name, replacing any
     * earlier trash copy of that name. Then the original is deleted and the item removed. If the
     * file no longer exists, the row stays in place. No does nothing.
     */
    void confirmDelete(final String path, final int position) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.confirm_delete_title)
                .setMessage(R.string.confirm_delete_text)
                .setPositiveButton(R.string.confirm_delete_yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                File target = new File(path);
                                // The trash folder is created even when trash is off or the target
                                // file is missing.
                                File trashFolder = new File(AppPaths.trashPath);
                                if (!trashFolder.exists()) {
                                    trashFolder.mkdirs();
                                }
                                if (target.exists()) {
                                    SharedPreferences ourPreferences = context.getSharedPreferences(
                                            "Call_Recording",
                                            Context.MODE_PRIVATE
                                    );
                                    // Trash is on unless the preference says otherwise. A failed
                                    // copy keeps the recording and its row.
                                    if (ourPreferences.getBoolean("trashEnabled", true)) {
                                        File file = new File(trashFolder, target.getName());
                                        try {
                                            copyFile(target, file);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            // Removes any partial trash copy so the trash never
                                            // keeps a truncated file from this attempt.
                                            file.delete();
                                            return;
                                        }
                                    }
                                    target.getAbsoluteFile().delete();
                                    // position was captured when the row or sheet was bound.
                                    // Removing shifts later items up by one, and
                                    // notifyDataSetChanged rebinds the rows so their listeners
                                    // capture the new positions.
                                    items.remove(position);
                                    notifyDataSetChanged();

                                }
                            }

                        }

                ).setNegativeButton(R.string.confirm_delete_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Ignore the user's request to delete
            }

        })
                .show();
    }

    /**
     * The copy is stored on external storage as the recording's file name + ".wav". A file
     * already at that path, compared case-insensitively, stops the whole
     * action before any copy or insert.
     */
    public void addToFavourites(String number, String alpha, String duration, String fileName, String path) {
        // Favourites live in a fixed AutoCallRecorderFav folder at the root of external storage,
        // created on first use.
        File destFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "AutoCallRecorderFav" + "/");
        if (!destFolder.exists()) {
            destFolder.mkdirs();
        }
        File sourceFile = new File(path);
        File destFile = new File(destFolder.getAbsolutePath(), fileName + ".wav");
        // A folder that can't be read lists nothing here, and the copy below then fails.
        File[] favFiles = destFolder.listFiles();
        for (File favFile : favFiles == null ? new File[0] : favFiles) {
            if (favFile.getAbsolutePath().equalsIgnoreCase(destFile.getAbsolutePath())) {
                Toast.makeText(context, "Already marked as important", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // A failed copy adds no row, and its partial file goes so a retry is not taken for a
        // duplicate.
        try {
            copyFile(sourceFile, destFile);
        } catch (IOException e) {
            e.printStackTrace();
            destFile.delete();
            Toast.makeText(context, "" + e, Toast.LENGTH_LONG).show();
            return;
        }
        FavouritesDbHelper db = new FavouritesDbHelper(context);
        // Characters 1 to 14 of the file name are the recording time as yyyyMMddkkmmss, where kk
        // counts hours 1 to 24. If parsing fails, dateObj keeps the current time.
        String timeSt = fileName.substring(1, 15);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddkkmmss");
        Date dateObj = new Date();
        try {
            dateObj = formatter.parse(timeSt);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The part from index 16 up to the last four characters is the phone number. It is
        // resolved to a contact name, or kept as the number when no contact matches.
        String recordedNumber = fileName.substring(16, fileName.length() - 4);
        String contactName = getContactName(context, recordedNumber);
        // duration is in milliseconds. For example, "3725000" gives 1 hour, 62 − 60 = 2 minutes
        // and 3725 − 3720 = 5 seconds, so "01:02:05". A non-numeric duration throws
        // NumberFormatException out of this method.
        String finalDuration = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(Integer.parseInt(duration)),
                TimeUnit.MILLISECONDS.toMinutes(Integer.parseInt(duration)) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(Integer.parseInt(duration))),
                TimeUnit.MILLISECONDS.toSeconds(Integer.parseInt(duration)) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(Integer.parseInt(duration)))
        );

        // This local shadows the field, and the letter stored is derived here from the name. It is
        // "#" when the name starts with "0" or "+", which covers numbers with no contact written
        // in those forms, and otherwise the name's first character.
        String sectionLetter=null;
        String letter = contactName != null ? contactName.substring(0, 1) : "0";
        if (letter.equals("0") || letter.equals("+")) {
            sectionLetter="#";
        } else {
            sectionLetter=contactName.substring(0,1);

        }

        // Age text uses the first bucket that fits: seconds under 60 s, minutes under 60 min,
        // hours under 24 h, "Yesterday" under 48 h, else whole days. For example, 30 hours gives
        // "Yesterday" and 50 hours gives "2 days ago", so "Yesterday" means elapsed time, not the
        // calendar day. If the timestamp fails to parse, timeAgo stays null and is stored as the
        // text "null".
        String timeAgo = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddkkmmss");
        try {
            Date firstDate = sdf.parse(timeSt);
            Date todayDate = new Date();
            long secfromDate = TimeUnit.MILLISECONDS.toSeconds(todayDate.getTime() - firstDate.getTime());     // will be in seconds
            long minfromDate = TimeUnit.MILLISECONDS.toMinutes(todayDate.getTime() - firstDate.getTime());    //will be in minutes
            long hrsfromDate = TimeUnit.MILLISECONDS.toHours(todayDate.getTime() - firstDate.getTime());    //will be in hours
            long daysfromDate = TimeUnit.MILLISECONDS.toDays(todayDate.getTime() - firstDate.getTime());  //will be in days

            if (secfromDate < 60)
                timeAgo = secfromDate + " seconds ago";
            else if (minfromDate < 60)
                timeAgo = minfromDate + " minutes ago";
            else if (hrsfromDate < 24)
                timeAgo = hrsfromDate + " hours ago";
            else if (hrsfromDate < 48)
                timeAgo = "Yesterday";
            else
                timeAgo = daysfromDate + " days ago";

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Values bind by position: contact name goes to number, the section letter to aplha and
        // to date, duration to duration, and the copy's path to path. Time of day goes to
        // favTime, date to FAVDATe, time-ago text to today, and the raw number to num.
        try {
            db.getWritableDatabase().execSQL(
                    "INSERT INTO Favouritem(number,aplha,duration,date,path,favTime,FAVDATe,today,num) " +
                            "VALUES(?,?,?,?,?,?,?,?,?)",
                    new Object[]{String.valueOf(contactName), sectionLetter, finalDuration, sectionLetter, destFile.getAbsolutePath(),
                            DateFormat.getTimeInstance().format(dateObj), DateFormat.getDateInstance().format(dateObj), String.valueOf(timeAgo), String.valueOf(number)}
            );
            db.close();
            Toast.makeText(context, "Added to important", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(context, "" + e, Toast.LENGTH_LONG).show();
        }


    }

    /**
     * Opens PlayMediaFile with the absolute path in the "path" extra. When the file is gone,
     * nothing opens and only a log line records the path.
     */
    void playRecording(String path) {
        File target = new File(path);
        if (target.exists()) {
            // use the play activity
            Intent i = new Intent(context,
                    PlayMediaFile.class);
            i.putExtra("path", target.getAbsolutePath());
            context.startActivity(i);
        } else {
            Log.i("startPlayExternal", "startPlayExternal: " + target.getAbsolutePath());
        }
    }


    /**
     * Reuses convertView when one is given, pulling its cached ViewHolder from the tag; otherwise
     * inflates item_contact and caches its child views there. Each bind then sets the row's texts
     * and replaces its four click listeners, so a recycled row acts on this item's position. Each
     * call also runs a contacts query for the row's number.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // assign the view we are converting to a local variable
        final View rowView;
        final ViewHolder holder;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null)
        {
            holder = new ViewHolder();

            rowView = inflater.inflate(R.layout.item_contact, parent, false);
            holder.contactName = rowView.findViewById(R.id.label_list);
            holder.avatarLetter = rowView.findViewById(R.id.circleView);
            holder.timeText = rowView.findViewById(R.id.txttime);
            holder.dateLabel = rowView.findViewById(R.id.txtdate);
            holder.todayLabel = rowView.findViewById(R.id.lbToday);
            holder.durationText = rowView.findViewById(R.id.txtduration);
            holder.callTypeIcon = rowView.findViewById(R.id.mCallType);
            holder.shareButton = rowView.findViewById(R.id.share);
            holder.playButton = rowView.findViewById(R.id.play);
            holder.deleteButton = rowView.findViewById(R.id.delete);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            rowView = convertView;
        }

        final String fileName = items.get(position).getFileName();
        final String duration = items.get(position).getDuration();
        // Same timestamp slice as in addToFavourites. If it fails to parse, date stays as now, so
        // the row shows the current time and date.
        final String timeSt = fileName.substring(1, 15);
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddkkmmss");
        Date date = new Date();
        try {
            date = sdf.parse(timeSt);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        holder.timeText.setText(DateFormat.getTimeInstance().format(date));
        holder.dateLabel.setText((DateFormat.getDateInstance()).format(date));
        dateText = holder.dateLabel.getText().toString();
        // Kept final so the bottom sheet's Call action can capture it. It is the file name from
        // index 16 up to the last four characters.
        final String number = items.get(position).getFileName().substring(16, items.get(position).getFileName().length() - 4);
        String contactName = getContactName(context, number);
        // Hours, leftover minutes and leftover seconds of the millisecond duration, e.g. "65000"
        // gives "00:01:05".
        String finalDuration = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(Integer.parseInt(duration)),
                TimeUnit.MILLISECONDS.toMinutes(Integer.parseInt(duration)) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(Integer.parseInt(duration))),
                TimeUnit.MILLISECONDS.toSeconds(Integer.parseInt(duration)) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(Integer.parseInt(duration)))
        );

        try {
            String letter = contactName != null ? contactName.substring(0, 1) : "0";
            if (letter.equals("0") || letter.equals("+")) {
                holder.avatarLetter.setText("#");
             sectionLetter = holder.avatarLetter.getText().toString();
            } else {
                holder.avatarLetter.setText(contactName.substring(0, 1));
                sectionLetter= holder.avatarLetter.getText().toString();

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddkkmmss");
        try {
            Date dateCreated = dateFormat.parse(timeSt);

            Date todayDate = new Date();
            long secfromDate = TimeUnit.MILLISECONDS.toSeconds(todayDate.getTime() - dateCreated.getTime());     // will be in seconds
            long minfromDate = TimeUnit.MILLISECONDS.toMinutes(todayDate.getTime() - dateCreated.getTime());    //will be in minutes
            long hrsfromDate = TimeUnit.MILLISECONDS.toHours(todayDate.getTime() - dateCreated.getTime());    //will be in hours
            long daysfromDate= TimeUnit.MILLISECONDS.toDays(todayDate.getTime() - dateCreated.getTime());  //will be in days

            // Same age buckets as the favourites text. If the timestamp fails to parse, the label
            // keeps whatever text the recycled row already held.
            if(secfromDate<60)
                holder.todayLabel.setText(secfromDate+" seconds ago");
            else if(minfromDate<60)
                holder. todayLabel.setText(minfromDate+" minutes ago");
            else if(hrsfromDate<24)
                holder. todayLabel.setText(hrsfromDate+" hours ago");
            else if(hrsfromDate<48)
                holder. todayLabel.setText("Yesterday");
            else
                holder.  todayLabel.setText(daysfromDate+" days ago");

        } catch (Exception e) {
            e.printStackTrace();
        }
        holder.contactName.setText(contactName);
        String letter = contactName != null ? contactName.substring(0, 1) : "0";
        if (letter.equals("0") || letter.equals("+")) {
            holder.avatarLetter.setText("#");
        } else {
            holder.avatarLetter.setText(contactName.substring(0, 1));

        }
        // Refreshes the shared field to this row's letter. After several rows are bound, it holds
        // the letter of the last one.
        sectionLetter = holder.avatarLetter.getText().toString();
        // The icon is the outgoing indicator for every row.
        holder.callTypeIcon.setBackgroundResource(R.drawable.outgoing_indicator);
        holder.durationText.setText("(" + finalDuration + ")");
        holder.playButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                playRecording(items.get(position).getPath());
            }
        });
        holder.shareButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                shareRecording(items.get(position).getPath());
            }
        });
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                confirmDelete(items.get(position).getPath(), position);
            }
        });

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping elsewhere on the row opens the action sheet with the number captured at
                // this bind.
                showBottomSheet(v, items.get(position).getPath(), position, number);
            }
        });
        return rowView;
    }

    /**
     * Child views of one inflated row, stored as the row's tag so that recycled rows skip
     * findViewById.
     */
    static class ViewHolder {
        private TextView contactName;
        private TextView avatarLetter;
        private TextView timeText;
        private TextView dateLabel;
        private TextView todayLabel;
        private TextView durationText;
        private ImageView callTypeIcon;
        private ImageView shareButton;
        private ImageView playButton;
        private ImageView deleteButton;
    }


}
