/*
 * Holds one recorded call as read from the call history table: file path, file name, direction
 * text, contact name and duration text. Items order themselves by a number parsed from the file
 * name, so Collections.sort puts a list in ascending order of that number.
 */
package com.melbeno.call.reocrder.recording.calls.free.Models;

public class CallHistoryItem implements Comparable
{


    private String path;

    private String fileName;
    String state;
    String contact;
    String duration;

    public CallHistoryItem(String path,
                           String fileName,
                           String state,
                           String contact,
                           String duration) {
        this.path = path;
        this.fileName = fileName;
        this.state = state;
        this.contact = contact;
        this.duration = duration;
    }

    /**
     * Parses characters 1 through 14 of both file names as longs and returns -1, 0 or 1. For
     * example, if this item yields 5 and the other yields 9, the result is -1. A name shorter than
     * 15 characters throws StringIndexOutOfBoundsException, and non-digits in that range throw
     * NumberFormatException.
     */
    public int compareByDate(CallHistoryItem another) {
        int result = 1;
        Long first = Long.valueOf(getFileName().substring(1, 15));
        Long second = Long.valueOf(another.getFileName().substring(1, 15));
        if (second > first)
            result = -1;
        else if (second.equals(first))
            result = 0;
        return result;
    }


    public String getDuration() {
        return duration;
    }

    public String getPath() {
        return path;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Casts without checking, so passing anything other than a CallHistoryItem throws
     * ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return compareByDate((CallHistoryItem) o);
    }

    public String getContact() {
        return contact;
    }

}
