/*
 * Shows call recordings as list rows, one per CallHistoryItem, working out each row's time, date,
 * relative age, caller and duration from the file name and the stored duration. getView binds a
 * row and wires its play, share and delete buttons. Tapping the row itself opens a bottom sheet
 * with play, delete, restore, dial and share. Restore copies the file into the incomingCalls
 * folder, replaces the database row that has the same file name, deletes the source and drops the
 * item. Delete removes the file and the item. Both change the list given to the constructor, which
 * backs the ArrayAdapter, and then call notifyDataSetChanged.
 */
package com.melbeno.call.reocrder.recording.calls.free.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.support.design.widget.BottomSheetDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbeno.call.reocrder.recording.calls.free.Activitities.PlayMediaFile;
import com.melbeno.call.reocrder.recording.calls.free.Models.CallHistoryItem;
import com.melbeno.call.reocrder.recording.calls.free.R;
import com.melbeno.call.reocrder.recording.calls.free.helpers.AppPaths;
import com.melbeno.call.reocrder.recording.calls.free.helpers.CallHistoryDbHelper;
import com.melbeno.call.reocrder.recording.calls.free.helpers.FileShareHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CallRecordingAdapter extends ArrayAdapter<CallHistoryItem> {

    private final Context context;
    private List<CallHistoryItem> recordings;
    String sectionHeader;
    String dateText;


    CallHistoryDbHelper database;

    /**
     * Keeps a reference to the caller's list, so removals made by delete and restore change the
     * adapter's data directly. The helper it creates is used only by restore.
     */
    public CallRecordingAdapter(Context ctx, List<CallHistoryItem> recordings) {
        super(ctx, R.layout.item_share, recordings);
        this.recordings = recordings;
        this.context = ctx;
        database = new CallHistoryDbHelper(ctx);
    }

    /**
     * Looks up the number through the PhoneLookup filter URI and returns the display name of the
     * first match. If the query returns no cursor or finds no match, it returns the number itself,
     * so "5551234" with no contact comes back as "5551234".
     */
    public static String getContactName (Context context, String phoneNumber){
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        Cursor cursor = cr.query(uri, new String[]{ ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
        if (cursor == null) {
            return phoneNumber;
        }

        String contactName = null;
        if(cursor.moveToFirst()) {
            contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
        }
        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        if (contactName != null){
            return contactName;
        }
        return phoneNumber;
    }


    /**
     * Each action dismisses the sheet first and then acts on the item at the position captured
     * when the row was bound.
     */
    private void showOptionsSheet(View view, String recordingPath, int position) {

        final BottomSheetDialog sheet = new BottomSheetDialog(context);
        sheet.setContentView(R.layout.bottom_sheet_layout_restore);

        sheet.show();

        sheet.findViewById(R.id.mPlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sheet.dismiss();
                playRecording(recordings.get(position).getPath());

            }
        });

        sheet.findViewById(R.id.mDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sheet.dismiss();
                deleteRecording(recordings.get(position).getPath(), position );

            }
        });

        sheet.findViewById(R.id.restore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sheet.dismiss();
                restoreRecording(recordings.get(position));

            }
        });

        sheet.findViewById(R.id.callNumber).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sheet.dismiss();
                // ACTION_DIAL only opens the dialer with the number filled in; the user still has
                // to place the call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + recordings.get(position).getContact()));
                context.startActivity(intent);
            }
        });

        sheet.findViewById(R.id.mShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sheet.dismiss();
                shareRecording(recordings.get(position).getPath());
            }
        });

    }

    /**
     * Moves a recording into the incomingCalls folder on external storage and records the new path
     * in the database. Nothing happens if the source file no longer exists or can't be copied.
     */
    private void restoreRecording(CallHistoryItem callHistoryItem) {
        File file = new File(callHistoryItem.getPath());
        // The target is <external storage>/<AppPaths.appFolder>/incomingCalls, created on demand.
        String incomingPath = Environment.getExternalStorageDirectory() +
                "/" + AppPaths.appFolder + "/incomingCalls";

        File incomingDir = new File(incomingPath);

        if (!incomingDir.exists()) {
            incomingDir.mkdirs();
        }

        // The destination keeps the source file name, so a file already there with that name is
        // overwritten by the copy.
        File dest = new File(incomingDir, file.getName());


        if (file.exists()) {
            try {
                copyFile(file, dest);

            } catch (IOException e) {
                // A failed copy leaves the recording in the trash, with no row for it.
                e.printStackTrace();
                dest.delete();
                return;
            }
            // The row left from before the recording was deleted has the same name, and the list
            // load deletes rows by name once their file is missing, so that row goes first.
            database.getWritableDatabase().delete("callhistory", "fname=?", new String[]{callHistoryItem.getFileName()});
            database.insertRecording(dest.getAbsolutePath(), callHistoryItem.getFileName(), String.valueOf(true), callHistoryItem.getContact(), callHistoryItem.getDuration());

            // The source is deleted only after the copy and the new row are in place, so a failure
            // before this point leaves the original file where it was.
            file.getAbsoluteFile().delete();
            // Removes by object rather than by index, because the index captured by the sheet is
            // not passed here.
            recordings.remove(callHistoryItem);
            notifyDataSetChanged();


        }
    }

    /**
     * Makes the parent folders and an empty destination file first, then copies the whole source
     * across in one channel transfer. Both channels are closed in the finally block even when the
     * transfer throws, and the IOException still reaches the caller.
     */
    public void copyFile(File src, File dst) throws IOException {
        if (!dst.getParentFile().exists())
            dst.getParentFile().mkdirs();

        if (!dst.exists()) {
            dst.createNewFile();
        }


        FileChannel inChannel = null, outChannel = null;
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }

    /**
     * Sends the file as audio/wav through a chooser. The read-permission flag lets the receiving
     * app open the URI that FileShareHelper builds for the file.
     */
    void shareRecording(String path) {
        File file = new File(path);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setType("audio/wav");
        Log.i("sendMail", "sendMail: " + file.getAbsolutePath() + "is exist" + file.exists());
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileShareHelper.getShareUri(context, file, shareIntent));
        this.context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.send_mail)));
    }

    /**
     * Only the file and the list entry are removed; the database row is left alone. If the file is
     * already gone, the list is not changed either.
     */
    void deleteRecording(String path,  int position) {
        File file = new File(path);
        if (file.exists()){
            file.getAbsoluteFile().delete();
            recordings.remove(position);
            notifyDataSetChanged();
        }
    }

    /**
     * A missing file is only logged, and no player opens.
     */
    void playRecording(String path) {
        File file = new File(path);
        if (file.exists()) {
            Intent iOpen = new Intent(context, PlayMediaFile.class);
            iOpen.putExtra("path", file.getAbsolutePath());
            context.startActivity(iOpen);
        }else{
            Log.i("startPlayExternal", "startPlayExternal: " + file.getAbsolutePath());
        }
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        // Inflated rows store their view lookups in a CallViewHolder tag, so a reused row skips
        // findViewById.
        CallViewHolder viewHolder;
        View rowView = convertView;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            viewHolder = new CallViewHolder();
            rowView = inflater.inflate(R.layout.item_contact, parent, false);

            viewHolder.labelView = rowView.findViewById(R.id.label_list);
            viewHolder.circleView = rowView.findViewById(R.id.circleView);
            viewHolder.timeView = rowView.findViewById(R.id.txttime);
            viewHolder.dateView = rowView.findViewById(R.id.txtdate);
            viewHolder.todayView = rowView.findViewById(R.id.lbToday);
            viewHolder.durationView = rowView.findViewById(R.id.txtduration);
            viewHolder.callTypeIcon = rowView.findViewById(R.id.mCallType);

            viewHolder.shareButton = rowView.findViewById(R.id.share);
            viewHolder.playButton = rowView.findViewById(R.id.play);
            viewHolder.deleteButton = rowView.findViewById(R.id.delete);

            rowView.setTag(viewHolder);

        }
        else {
            viewHolder = (CallViewHolder) rowView.getTag();
        }

        String durationMillis = recordings.get(position).getDuration();
        // The file name carries the recording timestamp at positions 1..14
        String timeStamp = recordings.get(position).getFileName().substring(1, 15);
        Date date = new Date();
        // "kk" reads hours as 1 to 24. If parsing fails, date stays as the current time, so the
        // row shows the moment of binding.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddkkmmss");
        try {
            date = sdf.parse(timeStamp);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        viewHolder.timeView.setText(DateFormat.getTimeInstance().format(date));
        viewHolder.dateView.setText(DateFormat.getDateInstance().format(date));
        dateText =viewHolder.dateView.getText().toString();

        // The phone number follows the timestamp, before the 4-character extension
        String number = recordings.get(position).getFileName().substring(16, recordings.get(position).getFileName().length() - 4 );
        String contactName = getContactName(context, number);




        // durationMillis must fit in an int. For example, 3725000 becomes 01:02:05. Hours are not
        // wrapped at 24.
        String duration = String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(Integer.parseInt(durationMillis)),

                TimeUnit.MILLISECONDS.toMinutes(Integer.parseInt(durationMillis)) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(Integer.parseInt(durationMillis))),
                TimeUnit.MILLISECONDS.toSeconds(Integer.parseInt(durationMillis)) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(Integer.parseInt(durationMillis)))
        );


        // Numbers that start with "0" or "+" get "#" in the circle; any other name gets its first
        // character.
        try {
            String firstLetter = contactName != null ? contactName.substring(0, 1) : "0";
            if (firstLetter.equals("0") || firstLetter.equals("+")) {
                viewHolder.circleView.setText("#");
                sectionHeader = viewHolder.circleView.getText().toString();

            } else {
                viewHolder.circleView.setText(contactName.substring(0, 1));
                sectionHeader = viewHolder.circleView.getText().toString();

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }


        try {
            DateFormat format = new SimpleDateFormat("yyyyMMddkkmmss");
            Date oldDate = format.parse(timeStamp);
            Date currentDate = new Date();
            // Age is measured from the timestamp to now. For example, 90 minutes gives 5400 s and
            // 90 min, which fall through to hours = 1, so the row shows "1 hours ago". 30 hours
            // shows "Yesterday", and 50 hours shows "2 days ago".
            long diff = currentDate.getTime() - oldDate.getTime();
            long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);
            long minutes = TimeUnit.MILLISECONDS.toMinutes(diff);
            long hours = TimeUnit.MILLISECONDS.toHours(diff);
            long days = TimeUnit.MILLISECONDS.toDays(diff);

            if (seconds < 60) {
                viewHolder.todayView.setText(seconds + " seconds ago");
            } else if (minutes < 60) {
                viewHolder.todayView.setText(minutes + " minutes ago");

            } else if (hours < 24) {
                viewHolder.todayView.setText(hours + " hours ago");

            } else if (hours < 24 * 2) {
                viewHolder.todayView.setText("Yesterday");

            } else {
                viewHolder.todayView.setText(days + " days ago");
            }
        } catch (Exception j) {
            j.printStackTrace();
        }


        viewHolder.labelView.setText(contactName);
        String firstLetter = contactName != null ? contactName.substring(0, 1) : "0";
        if (firstLetter.equals("0") || firstLetter.equals("+")) {
            viewHolder.circleView.setText("#");
        } else
            viewHolder.circleView.setText(contactName.substring(0, 1));
        sectionHeader = viewHolder.circleView.getText().toString();


        // Every row gets the same outgoing indicator; nothing in the item chooses it.
        viewHolder.callTypeIcon.setBackgroundResource(R.drawable.outgoing_indicator);


        viewHolder.durationView.setText("(" + duration + ")");


        // The listeners are replaced on every bind, so a reused row acts on the position it
        // currently shows.
        viewHolder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playRecording(recordings.get(position).getPath());
            }
        });

        viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareRecording(recordings.get(position).getPath());
            }
        });

        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteRecording(recordings.get(position).getPath(), position);

            }
        });

        // Tapping anywhere else on the row opens the options sheet for that position.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showOptionsSheet(view, recordings.get(position).getPath(), position);
            }
        });


        return rowView;
    }



    /**
     * Holds the row's views so that recycled rows can be rebound without looking them up again.
     */
    static class CallViewHolder {
        private TextView labelView;
        private TextView circleView;
        private TextView timeView;
        private TextView todayView;
        private TextView dateView;
        private TextView durationView;
        private ImageView callTypeIcon;
        private ImageView shareButton;
        private ImageView playButton;
        private ImageView deleteButton;

    }
}
