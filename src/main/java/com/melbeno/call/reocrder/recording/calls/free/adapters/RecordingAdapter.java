/*
 * Binds a list of call recordings to list rows and carries out the actions offered on each
 * recording. getView reads the call time and phone number out of each recording's file name, asks
 * the contacts provider for a matching name, and formats the millisecond duration and a relative
 * age for display. It also wires the play, share and delete icons, plus a row click that opens a
 * bottom sheet offering favourite, dial and whitelist on top of the same play, share and delete
 * paths. Deleting can first copy the file into the trash directory, then removes both the file and
 * its list entry. Favouriting copies the file into an external folder and inserts a row through
 * FavouritesDbHelper, and whitelisting appends a name,number entry to the Call_Recording
 * preferences.
 */
package com.melbeno.call.reocrder.recording.calls.free.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract.PhoneLookup;
import android.support.design.widget.BottomSheetDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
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
 * Rows are looked up by position in records, the same list the sheet handlers read at click time
 * and confirmDelete shrinks before calling notifyDataSetChanged.
 */
public class RecordingAdapter extends ArrayAdapter<CallHistoryItem> {
    String contactInitial;
    String dateText;
    String lastNumber = null;
    private final Context context;
    private List<CallHistoryItem> records;
    private int callType;

    public RecordingAdapter(Context context, List<CallHistoryItem> records, int callType) {
        super(context, R.layout.item_share, records);
        this.records = records;
        this.context = context;
        this.callType = callType;
    }

    /**
     * Returns the display name of the first contact whose number matches pPhoneNumber. If the
     * provider gives no cursor, no row or a null name, it returns pPhoneNumber unchanged, so a
     * non-null number always yields a non-null result.
     */
    public static String lookupContactName(final Context pContext, String pPhoneNumber) {
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(pPhoneNumber));
        Cursor cursor = pContext.getContentResolver().query(uri, new String[]{PhoneLookup.DISPLAY_NAME}, null, null, null);

        if (cursor == null) {
            return pPhoneNumber;
        }

        String contactName = null;

        if (cursor.moveToFirst()) {
            contactName = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        if (contactName != null) {
            return contactName;
        }
        return pPhoneNumber;
    }

    @Override
    @SuppressLint("SetTextI18n")
    public View getView(int position, View view, ViewGroup parent) {
        View rowView;
        final int pos = position;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder viewHolder;
        final CallHistoryItem selectedItem = records.get(position);

        // A recycled row arrives as view with its ViewHolder in the tag, so findViewById runs only
        // once for each inflated row.
        if (view == null) {
            // Initialize viewHolder if not already initialized
            viewHolder = new ViewHolder();
            rowView = inflater.inflate(R.layout.item_contact, parent, false);
            viewHolder.labelView = rowView.findViewById(R.id.label_list);
            viewHolder.circleView = rowView.findViewById(R.id.circleView);
            viewHolder.timeView = rowView.findViewById(R.id.txttime);
            viewHolder.dateView = rowView.findViewById(R.id.txtdate);
            viewHolder.todayView = rowView.findViewById(R.id.lbToday);
            viewHolder.durationView = rowView.findViewById(R.id.txtduration);
            viewHolder.callTypeView = rowView.findViewById(R.id.mCallType);
            viewHolder.shareView = rowView.findViewById(R.id.share);
            viewHolder.playView = rowView.findViewById(R.id.play);
            viewHolder.deleteView = rowView.findViewById(R.id.delete);
            rowView.setTag(viewHolder);
        } else {
            // Get the viewHolder if already initialized
            viewHolder = (ViewHolder) view.getTag();
            rowView = view;
        }

        // Fill view
        String fName = records.get(position).getFileName();
        String duration = records.get(position).getDuration();
        // The file name carries the call time at indexes 1 to 14 as a 14-digit stamp. Index 15 is
        // skipped, and the phone number runs from index 16 up to the 4-character extension, so the
        // name must be at least 20 characters long.
        String filehour = fName.substring(1, 15);
        // kk is the 1-24 hour field, so a stamp reads as year, month, day, hour, minute and second
        // with no separators.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddkkmmss");

        // If the stamp does not parse, the row shows the current time and date instead.
        Date finalDate = new Date();

        try {
            finalDate = formatter.parse(filehour);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Time and date use the default locale's medium formats, so the same file shows
        // differently on differently configured devices.
        String timeFormatted = DateFormat.getTimeInstance().format(finalDate);
        viewHolder.timeView.setText(timeFormatted);
        String todayformat = DateFormat.getDateInstance().format(finalDate);
        viewHolder.dateView.setText(todayformat);
        dateText = viewHolder.dateView.getText().toString();
        // For a 30-character name the number is the 10 characters at indexes 16 to 25. It is final
        // so the row-click listener can pass it to the sheet for dialling.
        final String contactNumber = selectedItem.getFileName().substring(16, selectedItem.getFileName().length() - 4);
        String contactName = lookupContactName(context, contactNumber);

        try {
            String capital = null;
            if (contactName != null) {
                capital = contactName.substring(0, 1);
            } else {
                capital = "0";
            }

            // A name starting with 0 or + is a bare number rather than a contact name, so the
            // circle shows # instead of a digit or sign. An empty name makes substring throw, and
            // the catch leaves the circle as it was.
            if (capital.equals("0") || capital.equals("+")) {
                viewHolder.circleView.setText("#");
                contactInitial = viewHolder.circleView.getText().toString();
            } else {
                viewHolder.circleView.setText(contactName.substring(0, 1));
                contactInitial = viewHolder.circleView.getText().toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The duration string must parse as an int number of milliseconds; a non-numeric value
        // throws out of getView. For example, 3725000 ms is 1 hour, 62 - 60 = 2 minutes and 3725 -
        // 3720 = 5 seconds, which gives 01:02:05.
        String timer = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(Integer.parseInt(duration)), TimeUnit.MILLISECONDS.toMinutes(Integer.parseInt(duration)) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(Integer.parseInt(duration))), TimeUnit.MILLISECONDS.toSeconds(Integer.parseInt(duration)) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(Integer.parseInt(duration))));
        try {
            String capital = null;
            if (contactName != null) {

                capital = contactName.substring(0, 1);
            } else {
                capital = "0";
            }
            if (capital.equals("0") || capital.equals("+")) {
                viewHolder.circleView.setText("#");
                contactInitial = viewHolder.circleView.getText().toString();
            } else {
                viewHolder.circleView.setText(contactName.substring(0, 1));
                contactInitial = viewHolder.circleView.getText().toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            SimpleDateFormat iTformatter = new SimpleDateFormat("yyyyMMddkkmmss");
            Date datetime = iTformatter.parse(filehour);
            Date currentDate = new Date();
            long CurrentdateTime = currentDate.getTime();
            long iTcallTime = datetime.getTime();
            String iTtimeString = null;
            // All four differences truncate the same millisecond gap, so each counts only whole
            // units.
            long iTdiffSeconds = TimeUnit.MILLISECONDS.toSeconds(CurrentdateTime - iTcallTime);
            long iTdiffMinutes = TimeUnit.MILLISECONDS.toMinutes(CurrentdateTime - iTcallTime);
            long iTdiffHours = TimeUnit.MILLISECONDS.toHours(CurrentdateTime - iTcallTime);
            long iTdiffDays = TimeUnit.MILLISECONDS.toDays(CurrentdateTime - iTcallTime);

            // Branches are tried from the smallest unit up. A gap of 30 hours fails the first
            // three tests and is below 48, so it shows Yesterday, while 50 hours shows 2 days ago.
            // A call time later than now gives a negative gap, which the first branch takes.
            if (iTdiffSeconds < 60) {
                iTtimeString = iTdiffSeconds + " seconds ago";
                viewHolder.todayView.setText(iTtimeString);
            } else if (iTdiffMinutes < 60) {
                iTtimeString = iTdiffMinutes + " minutes ago";
                viewHolder.todayView.setText(iTtimeString);
            } else if (iTdiffHours < 24) {
                iTtimeString = iTdiffHours + " hours ago";
                viewHolder.todayView.setText(iTtimeString);
            } else if (iTdiffHours >= 48) {
                iTtimeString = iTdiffDays + " days ago";
                viewHolder.todayView.setText(iTtimeString);
            } else {
                iTtimeString = "Yesterday";
                viewHolder.todayView.setText(iTtimeString);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        viewHolder.labelView.setText(contactName);
        viewHolder.durationView.setText("(" + timer + ")");
        viewHolder.callTypeView.setBackgroundResource(R.drawable.income_indicator);
        // Listeners are set anew on every bind, so a recycled row's icons act on the item and
        // position captured in this call, not on the row's earlier item.
        viewHolder.playView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playRecording(selectedItem.getPath());
            }
        });
        viewHolder.shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareRecording(selectedItem.getPath());
            }
        });
        viewHolder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDelete(selectedItem.getPath(), pos);
            }
        });

        // The row click passes the number already cut from the file name, so the sheet's dial
        // action needs no second lookup.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOptionsSheet(view, selectedItem.getPath(), pos, contactNumber);
            }
        });
        return rowView;
    }


    /**
     * Each action dismisses the sheet before acting. Apart from dial, each one reads
     * records.get(position) at click time, so position must still be valid when the user taps.
     */
    private void showOptionsSheet(View view, String path, final int position, final String contactNumber) {
        final BottomSheetDialog sheet = new BottomSheetDialog(context);
        sheet.setContentView(R.layout.bottom_sheet_layout);
        sheet.show();
        sheet.findViewById(R.id.mPlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheet.dismiss();
                playRecording(records.get(position).getPath());
            }
        });
        sheet.findViewById(R.id.mDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheet.dismiss();
                confirmDelete(records.get(position).getPath(), position);
            }
        });

        sheet.findViewById(R.id.favourite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheet.dismiss();
                // contactInitial here is the adapter field, holding whatever getView last wrote,
                // so markFavourite stores the initial it works out for this recording instead.
                markFavourite(records.get(position).getContact(), contactInitial, records.get(position).getDuration(), records.get(position).getFileName(), records.get(position).getPath());

            }
        });
        sheet.findViewById(R.id.callNumber).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheet.dismiss();
                // ACTION_DIAL opens the dialer with the number filled in but places no call, so no
                // call permission is needed here.
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contactNumber));
                context.startActivity(callIntent);
            }
        });

        sheet.findViewById(R.id.addWhiteList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheet.dismiss();
                addToWhitelist(records.get(position));
            }
        });
        sheet.findViewById(R.id.mShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheet.dismiss();
                shareRecording(records.get(position).getPath());
            }
        });
    }

    /**
     * Adds the recording's number to the whitelist unless one of the stored entries already
     * matches it. Entries are kept in the Call_Recording preferences as val1 to valN, with N
     * stored under size.
     */
    private void addToWhitelist(CallHistoryItem file) {
        ArrayList<String> stringArrayList = new ArrayList<>();
        SharedPreferences sharedPreferences = context.getSharedPreferences("Call_Recording",Context.MODE_PRIVATE);
        int size = sharedPreferences.getInt("size",0);
        for (int i = 1;i<=size;i++){
            // Every stored entry must contain a comma. Without one, split gives a single element
            // and strings[1] throws.
            // Split at the last comma only, since a name may hold commas and a number holds none.
            String[] strings = sharedPreferences.getString("val"+i,"").split(",(?=[^,]*$)", -1);
            if (strings[1] != null) {
                if(strings[1].length() >= 8 ) {
                    // Only the last 8 characters are compared, so the same line written with or
                    // without a country prefix still matches. For example, +15551234567 and
                    // 5551234567 both reduce to 51234567.
                    strings[1] = strings[1].substring(strings[1].length() - 8);
                    stringArrayList.add(strings[1]);
                } else {
                    stringArrayList.add(strings[1]);
                }
            }else {
                stringArrayList.add(strings[1]);
            }
        }

        // The recording's number, which its file name holds from index 16 up to the extension.
        String contact = file.getFileName().substring(16, file.getFileName().length() - 4);
        String number = contact;
        // A number shorter than 8 characters is compared whole.
        if (contact != null) {
            if (contact.length() >= 8) {
                number = contact.substring(contact.length() - 8);
            }

        }
        // contains uses String.equals, so the match is exact and case-sensitive on the reduced
        // numbers.
        if (stringArrayList.contains(number)){
            Toast.makeText(context,"Contact exist in whitelist",Toast.LENGTH_SHORT).show();
        } else {
            // The new entry goes into the next free slot, val(N+1). It stores the contact name, or
            // the number itself when no contact matches, followed by the full number rather than
            // the reduced one.
            size++;
            sharedPreferences.edit().putString("val"+size,resolveContactName(contact,context)+","+contact).apply();
            Log.d("val"+size,""+contact+","+contact);
            Toast.makeText(context,"Added to whitelist",Toast.LENGTH_SHORT).show();
        }
        // size is written on both branches; on the duplicate path it is written back unchanged.
        sharedPreferences.edit().putInt("size",size).apply();
    }

    /**
     * Sends the file through a chooser as audio/wav, with mail subject and body strings. The
     * stream URI comes from FileShareHelper, which is also given the intent.
     */
    private void shareRecording(String path) {
        File file = new File(path);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.sendMail_subject));
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.sendMail_body));
        intent.putExtra(Intent.EXTRA_STREAM, FileShareHelper.getShareUri(context, file, intent));
        intent.setType("audio/wav");

        context.startActivity(Intent.createChooser(intent, context.getString(R.string.send_mail)));
    }

    /**
     * Deletion runs only after the user confirms. If the file is already gone, the dialog closes
     * and neither the list nor the file system changes.
     */
    private void confirmDelete(final String path, final int position) {
        new AlertDialog.Builder(context).setTitle(R.string.confirm_delete_title).setMessage(R.string.confirm_delete_text).setPositiveButton(R.string.confirm_delete_yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                File file = new File(path);
                // The trash directory is created even when trash is turned off, so it exists for
                // later deletes.
                File trashDir = new File(AppPaths.trashPath);
                if (!trashDir.exists()) {
                    trashDir.mkdirs();
                }
                if (file.exists()) {
                    // trashEnabled defaults to true, so the copy to trash happens unless the
                    // setting was stored as false.
                    boolean moveToTrash = context.getSharedPreferences("Call_Recording", Context.MODE_PRIVATE).getBoolean("trashEnabled", true);
                    if (moveToTrash) {
                        try {
                            // The copy goes first so the trash holds the recording before the
                            // original is removed. A failed copy keeps the recording and its row.
                            copyFile(file, new File(trashDir, file.getName()));
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The partial copy is removed, so the trash never keeps a truncated
                            // recording under the original's name.
                            new File(trashDir, file.getName()).delete();
                            return;
                        }
                    }

                    // The row is removed by the position captured at bind time, and
                    // notifyDataSetChanged rebinds the rows so the later positions shift down by
                    // one.
                    file.getAbsoluteFile().delete();
                    records.remove(position);
                    notifyDataSetChanged();
                }
            }

        }).setNegativeButton(R.string.confirm_delete_no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).show();
    }

    /**
     * Starts PlayMediaFile with the absolute path in the path extra, but only when the file still
     * exists; otherwise it shows a short toast.
     */
    private void playRecording(String path) {
        File file = new File(path);
        if (file.exists()) {
            final Intent intent = new Intent(context, PlayMediaFile.class);
            intent.putExtra("path", file.getAbsolutePath());
            context.startActivity(intent);
        } else {
            Toast.makeText(context, "Fiole not found", Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Same lookup as lookupContactName, but it reads column 0 of a one-column projection and
     * starts from the number. Any path that finds no match therefore returns pPhoneNumber.
     */
    public String resolveContactName(final String pPhoneNumber, final Context pContext) {
        Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(pPhoneNumber));
        String[] projection = new String[]{"display_name"};

        String contactName = pPhoneNumber;
        Cursor cursor = pContext.getContentResolver().query(uri, projection,
                null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                contactName = cursor.getString(0);
            }
            cursor.close();
        }
        return contactName;
    }

    /**
     * Creates any missing parent directories and the destination file before copying. A
     * destination that already exists is overwritten, not appended to.
     */
    public void copyFile(File src, File dst) throws IOException {
        if (dst.getParentFile().exists() == false) {
            dst.getParentFile().mkdirs();
        }

        if (dst.exists() == false) {
            dst.createNewFile();
        }
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(src).getChannel();
            // FileOutputStream opened in this mode truncates dst, so a leftover longer file does
            // not keep stale bytes past the new length.
            outChannel = new FileOutputStream(dst).getChannel();
            // One transferFrom call copies from offset 0 for the source's length at the time of
            // the call.
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            // Each channel is closed even if the transfer throws, and closing a channel also
            // closes the stream it came from.
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }

    /**
     * Copies the recording into the favourites folder and records it in the Favouritem table. The
     * contactInitial argument is recomputed from the file name before it is used, so the value the
     * caller passes in has no effect.
     */
    public void markFavourite(String lastPhoneNumber, String contactInitial, String callDuration, String fileName, String altFile) {
        // The folder sits directly under the external storage root and is created on first use.
        String favPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AutoCallRecorderFav/";
        File favDir = new File(favPath);
        if (!favDir.exists()){

            favDir.mkdirs();
        }
        File file = new File(altFile);
        // The copy is named after fileName with .wav appended. That name is both what the
        // duplicate check compares and the path stored in the table.
        File favFile = new File(favDir.getAbsolutePath(), fileName + ".wav");

        // listFiles returns null when the directory could not be created or read; the copy below
        // then fails.
        File[] favFiles = favDir.listFiles();
        int i2;
        // Paths are compared ignoring case, so a file in the folder that differs only in letter
        // case also counts as already marked.
        for ( i2 = 0; favFiles != null && i2 < favFiles.length; i2++) {
            if( favFiles[i2].getAbsolutePath().equalsIgnoreCase(favFile.getAbsolutePath())) {
                Toast.makeText(context, "Already marked as important", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        try {
            copyFile(file, favFile);
        } catch (IOException e) {
            // A failed copy adds no row, and its partial file goes so a retry is not taken
            // for a duplicate.
            e.printStackTrace();
            favFile.delete();
            Toast.makeText(context, "" + e, Toast.LENGTH_LONG).show();
            return;
        }
        FavouritesDbHelper mydb = new FavouritesDbHelper(context);
        String duration;
        // Same file-name layout as in getView: stamp at indexes 1 to 14, number from 16 to the
        // extension. If the stamp fails to parse, date1 keeps the current time.
        String filehour = fileName.substring(1, 15);
        SimpleDateFormat iFormatter = new SimpleDateFormat("yyyyMMddkkmmss");
        Date date1 = new Date();
        try {
            date1 = iFormatter.parse(filehour);

        } catch (ParseException e) {
            e.printStackTrace();
        }


        String contactName = lookupContactName(context, fileName.substring(16, fileName.length() - 4));
        // Same hh:mm:ss conversion as the row display; callDuration must parse as an int number of
        // milliseconds or this throws out of markFavourite.
        duration = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(Integer.parseInt(callDuration)), TimeUnit.MILLISECONDS.toMinutes(Integer.parseInt(callDuration)) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(Integer.parseInt(callDuration))), TimeUnit.MILLISECONDS.toSeconds(Integer.parseInt(callDuration)) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(Integer.parseInt(callDuration))));

        String capital = null;
        if (contactName != null) {
            capital = contactName.substring(0, 1);
        } else {
            capital = "0";
        }
        // Same rule as the row circle: # for a name starting with 0 or +, otherwise the first
        // character of the contact name.
        if (capital.equals("0") || capital.equals("+")) {
            contactInitial = "#";

        } else {
            contactInitial = contactName.substring(0, 1);

        }

        // Stays null if the stamp cannot be parsed, and String.valueOf then stores the text null
        // in the today column.
        String todayTime = null;
        try {
            SimpleDateFormat iTformatter = new SimpleDateFormat("yyyyMMddkkmmss");
            Date datetime = iTformatter.parse(filehour);
            Date currentDate = new Date();
            long CurrentdateTime = currentDate.getTime();
            long iTcallTime = datetime.getTime();
            String iTtimeString = null;
            long iTdiffSeconds = TimeUnit.MILLISECONDS.toSeconds(CurrentdateTime - iTcallTime);
            long iTdiffMinutes = TimeUnit.MILLISECONDS.toMinutes(CurrentdateTime - iTcallTime);
            long iTdiffHours = TimeUnit.MILLISECONDS.toHours(CurrentdateTime - iTcallTime);
            long iTdiffDays = TimeUnit.MILLISECONDS.toDays(CurrentdateTime - iTcallTime);

            if (iTdiffSeconds < 60) {
                iTtimeString = iTdiffSeconds + " seconds ago";
                todayTime = iTtimeString;
            } else if (iTdiffMinutes < 60) {
                iTtimeString = iTdiffMinutes + " minutes ago";
                todayTime = iTtimeString;
            } else if (iTdiffHours < 24) {
                iTtimeString = iTdiffHours + " hours ago";
                todayTime = iTtimeString;
            } else if (iTdiffHours >= 48) {
                iTtimeString = iTdiffDays + " days ago";
                todayTime = iTtimeString;
            } else {
                iTtimeString = "Yesterday";
                todayTime = iTtimeString;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Values bind to the nine columns in order: the name, the initial, hh:mm:ss, the
            // initial again, the copy's path, time and date of the call, the relative age, and the
            // number taken from the item's contact field.
            mydb.getWritableDatabase().execSQL("INSERT INTO Favouritem" +
                    "(number,aplha,duration,date,path,favTime,FAVDATe,today,num) VALUES" +
                    "(?,?,?,?,?,?,?,?,?)", new Object[]{
                    String.valueOf(contactName), contactInitial, duration, contactInitial, favFile.getAbsolutePath(),
                    DateFormat.getTimeInstance().format(date1), DateFormat.getDateInstance().format(date1),
                    String.valueOf(todayTime), String.valueOf(lastPhoneNumber)});
            // The helper is closed only after a successful insert; if execSQL throws, the catch
            // just shows the exception text.
            mydb.close();

            Toast.makeText(context, "Add to favourite", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(context, "" + e, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Holds the views found once per inflated item_contact row, so rebinding a recycled row skips
     * the findViewById lookups.
     */
    static class ViewHolder {


        private TextView labelView;
        private TextView circleView;
        private TextView timeView;
        private TextView todayView;
        private TextView dateView;
        private TextView durationView;
        private ImageView callTypeView;
        private ImageView shareView, playView, deleteView;
    }
}
