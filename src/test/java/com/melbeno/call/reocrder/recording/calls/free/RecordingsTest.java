/*
 * Tests the recording tabs of MainActrivity (all, incoming, outgoing and important) and the trash
 * screen by tapping rows and the actions on the sheet each row opens. It checks the files on disk,
 * the callhistory and Favouritem tables, the whitelist preferences and the intents that are
 * started. setUp makes AsyncTasks run inline, grants the runtime permissions, empties the trash
 * folder and writes one incoming and one outgoing recording, each as a file plus a callhistory
 * row. The helpers find a tab's ListView through the fragment manager of the controller held in
 * main and build a fresh row view for a file; because startMain replaces main, lists are looked up
 * again rather than kept.
 */
package com.melbeno.call.reocrder.recording.calls.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melbeno.call.reocrder.recording.calls.free.Activitities.MainActrivity;
import com.melbeno.call.reocrder.recording.calls.free.Activitities.PlayMediaFile;
import com.melbeno.call.reocrder.recording.calls.free.Activitities.RecyclerActivity;
import com.melbeno.call.reocrder.recording.calls.free.Activitities.SplashScreen;
import com.melbeno.call.reocrder.recording.calls.free.Models.CallHistoryItem;
import com.melbeno.call.reocrder.recording.calls.free.fragments.CallLogFragment;
import com.melbeno.call.reocrder.recording.calls.free.fragments.FavouriteFragment;
import com.melbeno.call.reocrder.recording.calls.free.fragments.IncomingFragment;
import com.melbeno.call.reocrder.recording.calls.free.fragments.OutgoingFragment;
import com.melbeno.call.reocrder.recording.calls.free.helpers.AppPaths;
import com.melbeno.call.reocrder.recording.calls.free.helpers.CallHistoryDbHelper;
import com.melbeno.call.reocrder.recording.calls.free.helpers.FavouritesDbHelper;
import com.melbeno.call.reocrder.recording.calls.free.helpers.NameResolver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.DateFormat;
import java.time.Duration;
import java.util.GregorianCalendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Recordings in the four tabs of MainActrivity and the trash screen: list, play, share, delete,
 * restore, mark important and whitelist, each tapped on a row and its bottom sheet.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {
    private Application app;
    private File in;
    private File out;
    private ActivityController<MainActrivity> main;

    @Before
    public void setUp() throws IOException {
        // This static list outlives a test, so it is cleared to leave nothing loaded by an earlier
        // test.
        SplashScreen.loadedItems = null;
        // The list loads run their AsyncTasks at once, so results are in after an idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        // The permissions are granted before any screen is built.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS);
        // listFiles returns null when the folder is missing, hence the empty fallback. Emptying
        // the trash keeps the trash counts down to this test's own files.
        File[] trash = new File(AppPaths.trashPath).listFiles();
        for (File f : trash == null ? new File[0] : trash) {
            f.delete();
        }
        in = record("i20240101101500_5551234.mp3", "65000");
        // These durations are shown later as 00:01:05 (65000 ms) and 01:02:03 (3723000 ms).
        out = record("o20240102111500_5559876.mp3", "3723000");
    }

    private File record(String name, String duration) throws IOException {
        // The first letter sets the direction: "i" is incoming, anything else is outgoing, and it
        // is stored as the string "true" or "false".
        boolean incoming = name.startsWith("i");
        File file = new File(NameResolver.getFilePath(name, incoming));
        // The content differs for each name, so copies can be compared byte for byte with their
        // source.
        Files.write(file.toPath(), ("audio of " + name).getBytes());
        new CallHistoryDbHelper(app).insertRecording(file.getAbsolutePath(), name, String.valueOf(incoming),
                name.substring(16, name.length() - 4), duration);
        return file;
    }

    /** Rows of saved contacts hold the display name as contact, as CallRecorderService stores it. */
    private void saveAsContacts() {
        SQLiteDatabase db = new CallHistoryDbHelper(app).getWritableDatabase();
        // After this the contact column holds names instead of numbers, which the search,
        // call-back and whitelist tests rely on.
        db.execSQL("UPDATE callhistory SET contact = ? WHERE fname = ?", new Object[]{"Alice Baker", in.getName()});
        db.execSQL("UPDATE callhistory SET contact = ? WHERE fname = ?", new Object[]{"Bob Stone", out.getName()});
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActrivity startMain() {
        // The controller is kept in main so that list() and pause/resume act on the latest
        // activity.
        main = Robolectric.buildActivity(MainActrivity.class).setup();
        // With the inline executor, this idle is enough for the tab loads to deliver their
        // results.
        idle();
        return main.get();
    }

    private ListView list(Class<? extends Fragment> tab, int listId) {
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) {
                // This returns the first fragment of the requested class; getView() is null before
                // its view exists, and the call then fails.
                return f.getView().findViewById(listId);
            }
        }
        throw new AssertionError(tab.getSimpleName() + " not created");
    }

    private ListView all() {
        return list(CallLogFragment.class, R.id.mListCallLog);
    }

    private ListView incoming() {
        return list(IncomingFragment.class, R.id.mylistincoming);
    }

    private ListView outgoing() {
        return list(OutgoingFragment.class, R.id.mylist);
    }

    private static View row(ListView list, File file) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((CallHistoryItem) list.getAdapter().getItem(i)).getPath().equals(file.getAbsolutePath())) {
                // A fresh view is built for the matched item, with no view to recycle, so its
                // listeners are bound at the moment of the call.
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError("no row for " + file);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the row, then the action on the bottom sheet it opens. */
    private static void tapSheet(View row, int action) {
        row.performClick();
        idle();
        // The action is looked up on the latest dialog, which is the sheet the tap just opened.
        ShadowDialog.getLatestDialog().findViewById(action).performClick();
        idle();
    }

    private static void confirm() {
        // This confirms the latest AlertDialog, such as the delete prompt, with its positive
        // button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void recordingShowsInAllAndInItsOwnTab() {
        startMain();
        // Both recordings appear in the all tab, whose durations have spaces inside the
        // parentheses, unlike the incoming and outgoing tabs.
        assertEquals(2, all().getAdapter().getCount());
        assertEquals("5551234", text(row(all(), in), R.id.label_list));
        assertEquals("( 00:01:05 )", text(row(all(), in), R.id.txtduration));
        assertEquals("5559876", text(row(all(), out), R.id.label_list));
        assertEquals(1, incoming().getAdapter().getCount());
        assertEquals("5551234", text(row(incoming(), in), R.id.label_list));
        assertEquals("(00:01:05)", text(row(incoming(), in), R.id.txtduration));
        assertEquals(1, outgoing().getAdapter().getCount());
        assertEquals("5559876", text(row(outgoing(), out), R.id.label_list));
        assertEquals("(01:02:03)", text(row(outgoing(), out), R.id.txtduration));
    }

    @Test
    public void playOpensThePlayerWhichPlaysAndPauses() {
        MainActrivity activity = startMain();
        Intent play = null;
        for (ListView list : new ListView[]{all(), incoming(), outgoing()}) {
            // The outgoing tab lists only out, so the other two tabs are tested with in; play
            // keeps the last intent, from the outgoing tab, for the player below.
            File file = list == outgoing() ? out : in;
            tapSheet(row(list, file), R.id.mPlay);
            play = shadowOf(activity).getNextStartedActivity();
            assertEquals(PlayMediaFile.class.getName(), play.getComponent().getClassName());
            assertEquals(file.getAbsolutePath(), play.getStringExtra("path"));
        }
        // The row's own play button starts the player directly, without the sheet.
        row(incoming(), in).findViewById(R.id.play).performClick();
        assertEquals(in.getAbsolutePath(), shadowOf(activity).getNextStartedActivity().getStringExtra("path"));
        // A 60-second media entry is registered for out's path so the shadow MediaPlayer can
        // prepare it with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(out.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        PlayMediaFile player = Robolectric.buildActivity(PlayMediaFile.class, play).setup().get();
        TextView button = player.findViewById(R.id.playPause);
        assertFalse(player.isFinishing());
        assertEquals(out.getName(), ((TextView) player.findViewById(R.id.fileName)).getText().toString());
        // Playback starts when the player opens, so the button first offers Pause, and each tap
        // flips the label.
        assertEquals("Pause", button.getText().toString());
        button.performClick();
        assertEquals("Play", button.getText().toString());
        button.performClick();
        assertEquals("Pause", button.getText().toString());
    }

    @Test
    public void shareSendsAReadableContentUriOfTheFile() throws IOException {
        MainActrivity activity = startMain();
        for (ListView list : new ListView[]{all(), incoming(), outgoing()}) {
            File file = list == outgoing() ? out : in;
            // Each share opens a chooser wrapping a send intent whose stream is a content URI with
            // read permission granted.
            tapSheet(row(list, file), R.id.mShare);
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("content", uri.getScheme());
            assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            InputStream stream = app.getContentResolver().openInputStream(uri);
            // Reading the URI through the content resolver must give the file's exact bytes.
            assertArrayEquals(Files.readAllBytes(file.toPath()), stream.readAllBytes());
            try {
                stream.close();
            } catch (RuntimeException e) {
                // Robolectric's ParcelFileDescriptor.close() reflects into java.io, which Java 17
                // refuses after the file itself is closed.
            }
        }
        row(incoming(), in).findViewById(R.id.share).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void deleteMovesToTrashOrDeletesOutrightWhenTrashIsOff() throws IOException {
        // Added before startMain, so it is listed as a second incoming recording.
        File third = record("i20240103101500_5550003.mp3", "1000");
        startMain();
        byte[] bytes = Files.readAllBytes(in.toPath());
        // With trash on by default, delete moves the file: it is gone from its folder, the same
        // bytes sit in trashPath, and the all tab drops from 3 rows to 2.
        tapSheet(row(all(), in), R.id.mDelete);
        confirm();
        assertFalse(in.exists());
        assertArrayEquals(bytes, Files.readAllBytes(new File(AppPaths.trashPath, in.getName()).toPath()));
        assertEquals(2, all().getAdapter().getCount());
        // The row's own delete button also confirms and trashes, and the incoming tab drops from 2
        // rows to 1.
        row(incoming(), third).findViewById(R.id.delete).performClick();
        confirm();
        assertFalse(third.exists());
        assertTrue(new File(AppPaths.trashPath, third.getName()).exists());
        assertEquals(1, incoming().getAdapter().getCount());

        // commit() makes trashEnabled false visible before the next tap; the file is then deleted
        // outright, with no trash copy.
        app.getSharedPreferences("Call_Recording", Context.MODE_PRIVATE).edit().putBoolean("trashEnabled", false).commit();
        tapSheet(row(outgoing(), out), R.id.mDelete);
        confirm();
        assertFalse(out.exists());
        assertFalse(new File(AppPaths.trashPath, out.getName()).exists());
        assertEquals(0, outgoing().getAdapter().getCount());
    }

    @Test
    public void restoreFromTrashBringsTheRecordingBack() throws IOException {
        MainActrivity activity = startMain();
        // Trashing out first gives the trash screen one item.
        tapSheet(row(all(), out), R.id.mDelete);
        confirm();
        File trashed = new File(AppPaths.trashPath, out.getName());
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        // The trash menu item is passed straight to the selection handler rather than tapped in
        // the drawer.
        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.mTrash));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(RecyclerActivity.class.getName(), open.getComponent().getClassName());

        // The trash screen is built from the intent MainActrivity started.
        ListView list = Robolectric.buildActivity(RecyclerActivity.class, open).setup().get().findViewById(R.id.trashList);
        assertEquals(1, list.getAdapter().getCount());
        // A copy that fails (a folder stands at the target) leaves the recording in the trash.
        File restored = new File(in.getParentFile(), out.getName());
        assertTrue(restored.mkdir());
        tapSheet(row(list, trashed), R.id.restore);
        // After the failed restore, the file stays in the trash and the list keeps its row.
        assertTrue(trashed.exists());
        assertEquals(1, list.getAdapter().getCount());
        tapSheet(row(list, trashed), R.id.restore);
        assertFalse(trashed.exists());
        // The second restore succeeds: out's bytes now sit under its name in in's folder, and the
        // trash row is gone.
        assertEquals("audio of " + out.getName(), new String(Files.readAllBytes(restored.toPath())));
        assertEquals(0, list.getAdapter().getCount());
        // The lists load again (a load drops rows of missing files) and show it as incoming.
        startMain();
        // The number still comes out as 5559876, although the file now lives in the incoming
        // folder.
        assertEquals("5559876", text(row(all(), restored), R.id.label_list));
        assertEquals("5559876", text(row(incoming(), restored), R.id.label_list));
    }

    @Test
    public void markImportantAddsItToTheImportantTabAndDeleteRemovesIt() throws IOException {
        // bare's number starts with 0, which the important tab shows with the initial "#"; again
        // repeats in's number, 5551234.
        File bare = record("i20240103101500_0550003.mp3", "1000");
        File again = record("i20240104101500_5551234.mp3", "2000");
        startMain();
        tapSheet(row(all(), in), R.id.favourite);
        // Marking a recording important copies it into AutoCallRecorderFav with ".wav" appended to
        // its name, and adds a Favouritem row holding the number and the copy's path.
        File copy = new File(Environment.getExternalStorageDirectory(), "AutoCallRecorderFav/" + in.getName() + ".wav");
        assertArrayEquals(Files.readAllBytes(in.toPath()), Files.readAllBytes(copy.toPath()));
        try (Cursor c = new FavouritesDbHelper(app).getReadableDatabase().rawQuery("SELECT number, path FROM Favouritem", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("5551234", c.getString(0));
            assertEquals(copy.getAbsolutePath(), c.getString(1));
        }
        tapSheet(row(all(), bare), R.id.favourite);
        tapSheet(row(all(), again), R.id.favourite);
        // Pausing and resuming makes the important tab reload, now with three marked recordings.
        main.pause().resume();
        idle();
        ListView important = list(FavouriteFragment.class, R.id.listviewFragment);
        assertEquals(3, important.getAdapter().getCount());
        View row = important.getAdapter().getView(0, null, important);
        assertEquals("5551234", text(row, R.id.nameFavoutite));
        // The initial shown for 5551234 is its first character, 5.
        assertEquals("5", text(row, R.id.alpha));

        // Deleting the last row, whose name the first row shares, leaves the first two as they were.
        tapSheet(important.getAdapter().getView(2, null, important), R.id.mDelete);
        confirm();
        assertEquals("5551234", text(important.getAdapter().getView(0, null, important), R.id.nameFavoutite));
        assertEquals("0550003", text(important.getAdapter().getView(1, null, important), R.id.nameFavoutite));
        // Deleting row 0 next leaves only 0550003, whose initial shows as "#".
        row = important.getAdapter().getView(0, null, important);
        tapSheet(row, R.id.mDelete);
        confirm();
        assertEquals(1, important.getAdapter().getCount());
        row = important.getAdapter().getView(0, null, important);
        assertEquals("0550003", text(row, R.id.nameFavoutite));
        assertEquals("#", text(row, R.id.alpha));
    }

    @Test
    public void noonCallShowsItsTimeAlikeOnEveryTab() throws IOException {
        File noon = record("i20240103120500_5550005.mp3", "1000");
        startMain();
        // The expected text is the default locale's time format applied to the 12:05 timestamp in
        // the file name; GregorianCalendar counts months from 0.
        String time = DateFormat.getTimeInstance().format(new GregorianCalendar(2024, 0, 3, 12, 5).getTime());
        assertEquals(time, text(row(incoming(), noon), R.id.txttime));
        assertEquals(time, text(row(all(), noon), R.id.txttime));
        tapSheet(row(all(), noon), R.id.favourite);
        main.pause().resume();
        idle();
        ListView important = list(FavouriteFragment.class, R.id.listviewFragment);
        // The important tab must show the same time as the incoming and all tabs.
        assertEquals(time, text(important.getAdapter().getView(0, null, important), R.id.timefav));
    }

    @Test
    public void searchMatchesWhateverTheCase() {
        // Each tab filters from its own EditText as the text is set: edText for all, btSearch for
        // incoming and edSearchOutgo for outgoing.
        saveAsContacts();
        startMain();
        ((EditText) main.get().findViewById(R.id.edText)).setText("Alice");
        assertEquals(1, all().getAdapter().getCount());
        assertEquals(in.getAbsolutePath(), ((CallHistoryItem) all().getAdapter().getItem(0)).getPath());
        ((EditText) main.get().findViewById(R.id.btSearch)).setText("Alice");
        assertEquals(1, incoming().getAdapter().getCount());
        ((EditText) main.get().findViewById(R.id.edSearchOutgo)).setText("BOB");
        // "BOB" matches "Bob Stone", so matching ignores case.
        assertEquals(1, outgoing().getAdapter().getCount());
        ((EditText) main.get().findViewById(R.id.edSearchOutgo)).setText("Alice");
        // The outgoing tab searches only its own recordings, so Alice finds nothing there.
        assertEquals(0, outgoing().getAdapter().getCount());
    }

    @Test
    public void callBackDialsTheRecordingsNumberOnce() {
        saveAsContacts();
        MainActrivity activity = startMain();
        tapSheet(row(incoming(), in), R.id.callNumber);
        // The number is dialled even though contact now holds a name.
        assertEquals(Uri.parse("tel:5551234"), shadowOf(activity).getNextStartedActivity().getData());
        // A second call returns null, proving the tap started exactly one intent.
        assertNull(shadowOf(activity).getNextStartedActivity());
        tapSheet(row(outgoing(), out), R.id.callNumber);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        // The outgoing tab opens the dialer with ACTION_DIAL.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:5559876"), dial.getData());
    }

    @Test
    public void addToWhitelistStoresTheNumberOnce() {
        saveAsContacts();
        startMain();
        tapSheet(row(all(), in), R.id.addWhiteList);
        tapSheet(row(all(), in), R.id.addWhiteList);
        tapSheet(row(incoming(), in), R.id.addWhiteList);
        SharedPreferences prefs = app.getSharedPreferences("Call_Recording", Context.MODE_PRIVATE);
        // Three adds of the same number from two tabs store it once: size stays 1, and val1 holds
        // the number twice, separated by a comma.
        assertEquals(1, prefs.getInt("size", 0));
        assertEquals("5551234,5551234", prefs.getString("val1", null));
        assertFalse(prefs.contains("val2"));
        tapSheet(row(outgoing(), out), R.id.addWhiteList);
        // A different number takes the next slot, val2, and size becomes 2.
        assertEquals(2, prefs.getInt("size", 0));
        assertEquals("5559876,5559876", prefs.getString("val2", null));
    }
    @Test
    public void markImportantFromIncomingAndOutgoingStoresThatRecordingsInitialAndAge() throws IOException {
        File bareIn = record("i20240103101500_0550003.mp3", "1000");
        File bareOut = record("o20240103111500_0559999.mp3", "1000");
        startMain();
        // A favourites folder that can't be made (a file stands in its place) adds nothing.
        File folder = new File(Environment.getExternalStorageDirectory(), "AutoCallRecorderFav");
        Files.write(folder.toPath(), new byte[0]);
        tapSheet(row(incoming(), in), R.id.favourite);
        tapSheet(row(outgoing(), out), R.id.favourite);
        // delete() succeeding shows the blocking file was still there; once it is gone, the folder
        // can be created by the next taps.
        assertTrue(folder.delete());
        // Each sheet is opened on a row after another row with another initial was bound.
        View inRow = row(incoming(), in);
        // bareIn's view is built after inRow's, so a sheet that used the most recently bound row
        // would store bareIn's initial; the assertions require in's.
        row(incoming(), bareIn);
        tapSheet(inRow, R.id.favourite);
        View outRow = row(outgoing(), out);
        row(outgoing(), bareOut);
        tapSheet(outRow, R.id.favourite);
        try (Cursor c = new FavouritesDbHelper(app).getReadableDatabase().rawQuery("SELECT aplha, today, num FROM Favouritem", null)) {
            // Only the two taps made after the block was removed added rows; the blocked taps
            // added nothing.
            assertEquals(2, c.getCount());
            while (c.moveToNext()) {
                // Both rows store the initial 5 (from 5551234 and from 5559876) and an age ending
                // in " days ago"; the num column serves as the assertion message.
                assertEquals(c.getString(2), "5", c.getString(0));
                assertTrue(c.getString(1), c.getString(1).endsWith(" days ago"));
            }
        }
    }

    @Test
    public void deleteKeepsTheRecordingWhenItsTrashCopyFails() {
        startMain();
        // A folder standing where the trash copy goes makes the copy fail.
        assertTrue(new File(AppPaths.trashPath, in.getName()).mkdirs());
        tapSheet(row(all(), in), R.id.mDelete);
        confirm();
        // The failed copy leaves both the recording and its row in place, and the all tab keeps 2
        // rows.
        assertTrue(in.exists());
        assertEquals(2, all().getAdapter().getCount());
        // mkdirs returns false for a folder that already exists, so true here means the earlier
        // blocker is gone and is made again.
        assertTrue(new File(AppPaths.trashPath, in.getName()).mkdirs());
        tapSheet(row(incoming(), in), R.id.mDelete);
        confirm();
        assertTrue(in.exists());
        assertEquals(1, incoming().getAdapter().getCount());
        assertTrue(new File(AppPaths.trashPath, out.getName()).mkdirs());
        tapSheet(row(outgoing(), out), R.id.mDelete);
        confirm();
        assertTrue(out.exists());
        assertEquals(1, outgoing().getAdapter().getCount());
    }

    /**
     * The tabs' loads run one after another, as Android's serial AsyncTask queue runs them, and
     * each tab lists each recording once.
     */
    @Test
    public void tabLoadsWaitTheirTurnAndListEachRecordingOnce() throws Exception {
        startMain();
        // Marking one recording gives the important tab a row to count at the end.
        tapSheet(row(all(), in), R.id.favourite);
        // Passing null drops the inline executor set in setUp, so loads go to the real executor
        // again.
        ShadowPausedAsyncTask.overrideExecutor(null);
        CountDownLatch gate = new CountDownLatch(1);
        // This task holds the serial queue until gate opens, so every load queued behind it must
        // wait.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        try {
            startMain();
            // Each tab, once shown, adds its options menu, whose creation starts a load too.
            for (int tab = 1; tab <= 3; tab++) {
                // Tabs 1 to 3 are selected in turn, with a second of virtual time each, so each
                // one's menu is created and its load queued.
                main.get().viewPager.setCurrentItem(tab);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            // Half a second of real time would let a load running elsewhere finish; none may have.
            Thread.sleep(500);
            idle();
            // No adapter is set yet, because the incoming and outgoing loads are still queued.
            assertNull(incoming().getAdapter());
            assertNull(outgoing().getAdapter());
        } finally {
            // The gate opens in finally, even if an assertion fails, so later work on the serial
            // queue is never stuck.
            gate.countDown();
        }
        CountDownLatch drained = new CountDownLatch(1);
        // A task queued last runs only after every earlier one, so its countdown means all the
        // loads are done; the wait is capped at 10 s.
        AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
        assertTrue(drained.await(10, TimeUnit.SECONDS));
        idle();
        // Each tab lists its recording once, although several loads ran for it.
        assertEquals(1, incoming().getAdapter().getCount());
        assertEquals(1, outgoing().getAdapter().getCount());
        assertEquals(1, list(FavouriteFragment.class, R.id.listviewFragment).getAdapter().getCount());
    }
}
