/*
 * Shows favourite recordings in a list from parallel string lists that the caller supplies. Each
 * row shows a name, a duration in brackets, a date, a time and an initial. Tapping a row opens a
 * bottom sheet with play, delete and share actions. Delete first asks for confirmation, then
 * removes the database row, the entry at the same index in every list, and the file, and then
 * refreshes the list. The lists must stay the same length and aligned by index, because getCount
 * uses the size of names and getView reads every list at the same position.
 */
package com.melbeno.call.reocrder.recording.calls.free.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.design.widget.BottomSheetDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.melbeno.call.reocrder.recording.calls.free.Activitities.PlayMediaFile;
import com.melbeno.call.reocrder.recording.calls.free.R;
import com.melbeno.call.reocrder.recording.calls.free.helpers.FavouritesDbHelper;
import com.melbeno.call.reocrder.recording.calls.free.helpers.FileShareHelper;

import java.io.File;
import java.util.ArrayList;

public class FavouriteAdapter extends BaseAdapter {

    /**
     * Parallel lists are indexed by row position. The constructor replaces these empty lists with
     * the caller's list objects, so removals made here also change the caller's lists.
     */
    ArrayList<String> filePaths = new ArrayList<>();
    private ArrayList<String> durations = new ArrayList<>();
    ArrayList<String> labels = new ArrayList<>();

    private ArrayList<String> names = new ArrayList<>();
    private ArrayList<String> alphas = new ArrayList<>();
    private ArrayList<String> times = new ArrayList<>();
    private ArrayList<String> dates = new ArrayList<>();
    private Context context;

    public FavouriteAdapter(Context context, ArrayList<String> names, ArrayList<String> durations, ArrayList<String> alphas, int n, ArrayList<String> filePaths, ArrayList<String> times, ArrayList<String> dates, ArrayList<String> todays, ArrayList<String> labels) {
        this.context = context;
        this.names = names;
        this.durations = durations;
        this.alphas = alphas;
        this.filePaths = filePaths;
        this.times = times;
        this.dates = dates;
        this.labels = labels;

    }

    /**
     * The sheet is shown before its buttons are looked up in its content. Each button dismisses
     * the sheet and then acts on the values captured for the tapped row.
     */
    private void showOptionsSheet(View view, String file, String name, String date,String duration,String time) {

        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(context);
        mBottomSheetDialog.setContentView(R.layout.bottom_sheet_layout_fav);
        mBottomSheetDialog.show();
        mBottomSheetDialog.findViewById(R.id.mPlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBottomSheetDialog.dismiss();
                playFile(file);

            }


        });
        mBottomSheetDialog.findViewById(R.id.mDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBottomSheetDialog.dismiss();
                confirmDelete(name, file, date,duration,time);

            }
        });
        mBottomSheetDialog.findViewById(R.id.mShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBottomSheetDialog.dismiss();
                shareFile(file);
            }


        });
    }
    /**
     * If the path no longer exists on disk, only a toast is shown. Otherwise the absolute path
     * goes to the player under the "path" extra.
     */
    private void playFile(String file) {
        File mfile = new File(file);
        if (mfile.exists()) {
            Intent intent = new Intent(context, PlayMediaFile.class);
            intent.putExtra("path", mfile.getAbsolutePath());
            context.startActivity(intent);
        } else {
            Toast.makeText(context, "File not Found!!!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The read-grant flag lets the app chosen in the chooser open the stream URI. The intent
     * itself is passed to FileShareHelper.getShareUri along with the file.
     */
    void shareFile(String filePath) {
        File file = new File(filePath);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        shareIntent.setType("audio/wav");

        shareIntent.putExtra(Intent.EXTRA_STREAM, FileShareHelper.getShareUri(context, file, shareIntent));
        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.send_mail)));
    }

    /**
     * Nothing changes until the positive button is tapped. The delete query matches rows whose
     * number column equals contactPerson and whose path column equals recPath.
     */
    public void confirmDelete(final String contactPerson, final String recPath, String date_call, final String duration, final String time) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.confirm_delete_title)
                .setMessage("Are you sure you want to delete this recording")
                .setPositiveButton(R.string.confirm_delete_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        FavouritesDbHelper mDbHelper = new FavouritesDbHelper(context);

                        try {
                            // The helper is closed straight after the single delete statement. Any
                            // exception thrown from here to notifyDataSetChanged is caught and
                            // only printed.
                            SQLiteDatabase db = mDbHelper.getWritableDatabase();
                            db.execSQL("DELETE from Favouritem where number=? and path=?", new Object[]{contactPerson, recPath});
                            mDbHelper.close();
                            // Every list drops the entry at the path's position, since names,
                            // dates, times and initials can repeat across rows. If the database
                            // call throws, none of the lists change.
                            names.remove(filePaths.indexOf(recPath));
                            durations.remove(filePaths.indexOf(recPath));
                            times.remove(filePaths.indexOf(recPath));
                            dates.remove(filePaths.indexOf(recPath));
                            alphas.remove(filePaths.indexOf(recPath));
                            labels.remove(filePaths.indexOf(recPath));
                            // The path list is trimmed last because each removal above finds its
                            // index with filePaths.indexOf(recPath). Removing the path first would
                            // make indexOf return -1 for the later lookups.
                            filePaths.remove(recPath);
                            File f = new File(recPath);

                            if (f.exists()) {
                                f.getAbsoluteFile().delete();
                            }
                            // The file is deleted before the refresh, so getView then rebinds
                            // every row from the shortened lists.
                            notifyDataSetChanged();
                        } catch (Exception mErr) {
                            mErr.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(R.string.confirm_delete_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .show();
    }

    @Override
    public int getCount() {
        // Only the size of names sets the row count, so every other list needs at least this many
        // entries.
        return names.size();
    }

    @Override
    public Object getItem(int position) {

        // This returns the position, boxed as an Integer, not the row's data.
        return position;
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        ViewHolder holder;
        // A new row is inflated only when there is no view to recycle. Its TextViews are found
        // once and kept in a ViewHolder stored as the view's tag, and a recycled row reads them
        // back from that tag.
        if (convertView == null) {
            vi = ((LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.favourite_list, null);

            holder = new ViewHolder();

            holder.nameView = vi.findViewById(R.id.nameFavoutite);
            holder.alphaView = vi.findViewById(R.id.alpha);
            holder.dateView = vi.findViewById(R.id.dateFav);
            holder.timeView = vi.findViewById(R.id.timefav);
            holder.todayView = vi.findViewById(R.id.lbToday);
            holder.durationView = vi.findViewById(R.id.durationfav);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

            // Texts are set outside the branch so that a recycled view shows this position's data
            // rather than the data of the row it last held.
            holder.nameView.setText(names.get(position));

            holder.durationView.setText("(" + durations.get(position) + ")");


            holder.dateView.setText(dates.get(position));

            holder.timeView.setText(times.get(position));

        // A new listener is attached on each bind, so it captures the current position and not the
        // one from the view's previous use.
        vi.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showOptionsSheet(view, filePaths.get(position),names.get(position),dates.get(position),durations.get(position),times.get(position));
            }
        });
        // An error while reading the initial is caught, so the row view is still returned.
        try {
            holder.alphaView.setText(alphas.get(position));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return vi;
    }

    /**
     * Holds one row's TextView references so that getView can skip findViewById on recycled views.
     */
    public class ViewHolder {
        TextView todayView;
        TextView nameView;
        TextView alphaView;
        TextView dateView;
        TextView timeView;
        TextView durationView;
    }


}
