/*
 * Represents a recorded file in a selectable list: file name, contact and a selection flag set
 * through setSelected. Ordering uses the same rule as CallHistoryItem, the number in characters 1
 * to 14 of the file name.
 */
package com.melbeno.call.reocrder.recording.calls.free.Models;

public class RecordedFile implements Comparable
{
    private boolean selected;

    String fileName;
    String contact;

    public RecordedFile() {
    }

    public RecordedFile(String fileName, String contact) {
        this.fileName = fileName;
        this.contact = contact;

    }

    /**
     * Reads the fileName field directly. An instance built with the no-argument constructor has a
     * null name, so comparing it throws NullPointerException.
     */
    public int compareByDate(RecordedFile another) {
        int result = 1;
        Long first = Long.valueOf(fileName.substring(1, 15));
        Long second = Long.valueOf(another.fileName.substring(1, 15));
        if (second > first)
            result = -1;
        else if (second.equals(first))
            result = 0;
        return result;
    }

    public String getFileName() {
        return fileName;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getContact() {
        return contact;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public int compareTo(Object o) {
        return compareByDate((RecordedFile) o);
    }


}
