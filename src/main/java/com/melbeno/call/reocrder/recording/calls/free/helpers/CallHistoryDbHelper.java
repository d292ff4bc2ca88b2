/*
 * Manages the SQLite database "CallRecorderPrime", version 1, whose table callhistory holds one
 * row per kept recording, keyed by file path. Rows come from insertRecording. The readers return
 * either all rows or only rows whose state text is "true" or "false", each time as CallHistoryItem
 * lists in descending order of the file-name number. Readers skip rows whose file no longer
 * exists, and getAllRecordings also deletes those rows.
 */
package com.melbeno.call.reocrder.recording.calls.free.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.melbeno.call.reocrder.recording.calls.free.Models.CallHistoryItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class CallHistoryDbHelper extends SQLiteOpenHelper {

    public CallHistoryDbHelper(Context context) {
        super(context, "CallRecorderPrime",
                null, 1);
    }

    /**
     * Walks every row. A row whose fpath is not a regular file is deleted by fname, which removes
     * every row that shares that name, and is left out of the result. The database is closed
     * before returning.
     */
    public ArrayList<CallHistoryItem> getAllRecordings() {
        ArrayList<CallHistoryItem> recordings = new ArrayList<CallHistoryItem>();
        File recordedFile;
        String[]fields={"fpath","fname","state","contact","duration"};
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cr=db.query("callhistory",fields,null,null,null,null,null);
        int fpathIndex=cr.getColumnIndex("fpath");
        int fnameIndex= cr.getColumnIndex("fname");
        int stateIndex=cr.getColumnIndex("state");
        int contactIndex=cr.getColumnIndex("contact");
        int durationIndex=cr.getColumnIndex("duration");
       cr.moveToFirst();
        while (!cr.isAfterLast()) {
            recordedFile = new File(cr.getString(fpathIndex));

            Log.i("CallRecorder","GetData: "+recordedFile.getAbsolutePath());
            if (recordedFile.isFile()) {

                recordings.add(new CallHistoryItem(cr.getString(fpathIndex), cr.getString(fnameIndex), cr.getString(stateIndex),cr.getString(contactIndex),cr.getString(durationIndex)));
            }
            else {
                db.delete("callhistory","fname=?",new String[]{ String.valueOf(cr.getString(fnameIndex)) });
            }
            cr.moveToNext();
        }
        cr.close();
        db.close();
        // The second sort alone sets the final order, the reverse of natural order: items whose
        // numbers are 5, 9 and 7 come out as 9, 7, 5.
        Collections.sort(recordings);
        Collections.sort(recordings, Collections.reverseOrder());
        return recordings;
    }

    /**
     * fpath is the primary key, so inserting an existing path fails. SQLiteDatabase.insert then
     * returns -1, which is only logged, instead of throwing. Each call opens and closes the
     * database.
     */
    public void insertRecording(String path, String fileName, String fileState, String contact,String duration) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values=new ContentValues();
        values.put("fpath",path);
        values.put("fname",fileName);
        values.put("state",fileState);
        values.put("contact",contact);
        values.put("duration",duration);
       long info= db.insert("callhistory",null,values);
        db.close();
        Log.d("CallRecorder", "New user inserted into sqlite: " + info);
    }

    /**
     * Selects rows whose state is "true", which the service writes for incoming calls. This uses
     * exists() rather than isFile(), and rows for missing files are skipped but not deleted.
     */
    public ArrayList<CallHistoryItem> getSelectedRecordings() {
        ArrayList<CallHistoryItem> recordings = new ArrayList<CallHistoryItem>();
        File recordedFile;
        String[]fields={"fpath","fname","state","contact","duration"};
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cr=db.query("callhistory",fields,"state=?",new String[]{"true"},null,null,null);
        int fpathIndex=cr.getColumnIndex("fpath");
        int fnameIndex= cr.getColumnIndex("fname");
        int stateIndex=cr.getColumnIndex("state");
        int contactIndex=cr.getColumnIndex("contact");
        int durationIndex=cr.getColumnIndex("duration");
        cr.moveToFirst();
        while (!cr.isAfterLast()) {
            recordedFile = new File(cr.getString(fpathIndex));
            if (recordedFile.exists()) {

                recordings.add(new CallHistoryItem(cr.getString(fpathIndex), cr.getString(fnameIndex), cr.getString(stateIndex),cr.getString(contactIndex),cr.getString(durationIndex)));
            }
            cr.moveToNext();
        }
        cr.close();
        db.close();
        Collections.sort(recordings);
        Collections.sort(recordings, Collections.reverseOrder());
        return recordings;
    }

    /**
     * Same as getSelectedRecordings but for state "false", which the service writes for outgoing
     * calls.
     */
    public ArrayList<CallHistoryItem> getUnselectedRecordings() {
        ArrayList<CallHistoryItem> recordings = new ArrayList<CallHistoryItem>();
        File recordedFile;
        String[]fields={"fpath","fname","state","contact","duration"};
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cr=db.query("callhistory",fields,"state=?",new String[]{"false"},null,null,null);
        int fpathIndex=cr.getColumnIndex("fpath");
        int fnameIndex= cr.getColumnIndex("fname");
        int stateIndex=cr.getColumnIndex("state");
        int contactIndex=cr.getColumnIndex("contact");
        int durationIndex=cr.getColumnIndex("duration");
        cr.moveToFirst();
        while (!cr.isAfterLast()) {
            recordedFile = new File(cr.getString(fpathIndex));
            if (recordedFile.exists()) {

                recordings.add(new CallHistoryItem(cr.getString(fpathIndex), cr.getString(fnameIndex), cr.getString(stateIndex),cr.getString(contactIndex),cr.getString(durationIndex)));
            }
            cr.moveToNext();
        }
        cr.close();
        db.close();
        Collections.sort(recordings);
        Collections.sort(recordings, Collections.reverseOrder());
        return recordings;
    }




    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column is TEXT: duration holds milliseconds as a string, and state holds "true" or
        // "false".
        db.execSQL("CREATE TABLE callhistory(fpath TEXT PRIMARY KEY,fname TEXT,state TEXT ,contact TEXT ,duration TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS callhistory");
        onCreate(db);
    }
}
