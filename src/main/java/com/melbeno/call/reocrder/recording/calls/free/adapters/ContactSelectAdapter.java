/*
 * Shows RecordedFile entries as checkable rows for picking contacts, with a search filter. The
 * constructor copies the given list into allContacts. filter clears the caller's list and refills
 * it from that copy, so the copy must be taken before any filtering. Checking a row writes the
 * selection back to its item and calls updateAddButton on the context, which must be a
 * SelectContatcs.
 */
package com.melbeno.call.reocrder.recording.calls.free.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melbeno.call.reocrder.recording.calls.free.Activitities.SelectContatcs;
import com.melbeno.call.reocrder.recording.calls.free.Models.RecordedFile;
import com.melbeno.call.reocrder.recording.calls.free.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContactSelectAdapter extends ArrayAdapter<RecordedFile> {
    Context context;
    private List<RecordedFile> filteredContacts = null;
    private ArrayList<RecordedFile> allContacts;

    public ContactSelectAdapter(Context ctx, ArrayList<RecordedFile> filteredContacts) {
        // The base adapter gets no list, so getCount and getView work from filteredContacts
        // instead.
        super(ctx, R.layout.phone_items);
        this.context = ctx;
        this.filteredContacts = filteredContacts;
        allContacts = new ArrayList<>();
        this.allContacts.addAll(this.filteredContacts);


    }

    public void filter(String charText) {
        // An empty query restores every entry. Otherwise the file name is matched ignoring case,
        // while the contact is matched against the lowercased query exactly as stored. For
        // example, "ann" matches a file name of "Joanne".
        charText = charText.toLowerCase(Locale.getDefault());
        filteredContacts.clear();
        if (charText.length() == 0) {
            filteredContacts.addAll(allContacts);
        } else {
            for (RecordedFile wp : allContacts) {
                if (wp.getFileName().toLowerCase(Locale.getDefault()).contains(charText) ||
                        wp.getContact().contains(charText)) {
                    filteredContacts.add(wp);
                }
            }
        }
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return filteredContacts.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the row's position in the filtered list, so it changes when the filter
        // changes.
        return position;
    }

    static class ContactViewHolder {
        private TextView nameView;
        private TextView phoneView;
        private CheckBox checkBox;
        private TextView circleView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView;
        ContactViewHolder viewHolder;

        // Get the contact for this row
        RecordedFile contact = filteredContacts.get(position);

        // First check if there is a view to reuse
        if (convertView == null) {
            viewHolder = new ContactViewHolder();
            rowView = inflater.inflate(R.layout.phone_items, parent, false);

            viewHolder.nameView = rowView.findViewById(R.id.name);
            viewHolder.phoneView = rowView.findViewById(R.id.phone_no);
            viewHolder.checkBox = rowView.findViewById(R.id.checkbox);

            viewHolder.circleView = rowView.findViewById(R.id.circleView);

            // The listener is attached once per inflated row and reads the row position from the
            // checkbox tag, so a reused row updates the item it currently shows.
            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    int rowPosition = (Integer) compoundButton.getTag();
                    filteredContacts.get(rowPosition).setSelected(compoundButton.isChecked());
                    ((SelectContatcs) context).updateAddButton();
                }
            });
            rowView.setTag(viewHolder);

            rowView.setTag(R.id.checkbox, viewHolder.checkBox);
        } else {
            rowView = convertView;
            viewHolder = (ContactViewHolder) rowView.getTag();
        }

        viewHolder.nameView.setText(contact.getFileName());
        viewHolder.phoneView.setText(contact.getContact());
        viewHolder.checkBox.setTag(position); // Lets the checkbox listener find its row

        // setChecked can fire the listener, so the tag has to be set first; the listener then
        // writes the same value back to the right item and refreshes the add button.
        viewHolder.checkBox.setChecked(filteredContacts.get(position).isSelected());

        try {
            // An empty file name makes substring throw; the catch leaves the circle text
            // unchanged.
            String firstLetter = contact.getFileName().substring(0, 1);
            if (firstLetter.equals("0") || firstLetter.equals("+")) {
                viewHolder.circleView.setText("#");

            } else
                viewHolder.circleView.setText(contact.getFileName().substring(0, 1));

        } catch (Exception ex) {
            ex.printStackTrace();
        }



        return rowView;
    }
}
