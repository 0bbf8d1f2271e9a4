/*
 * Base class for the screen tests: each subclass passes a screen name, and setUp gives it a Host
 * holding that screen's media plus mounted external storage. launch finds the launcher activity
 * whose class name ends with the screen name and builds it through Robolectric. settle runs the
 * services the host has started, then idles the main looper. The remaining helpers read views,
 * open a row's context menu or its track-info dialog, and poll for results finished on other
 * threads. Every test has to call launch, because tearDown ends the controller that launch sets.
 */
package com.briritra.sanfara;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.concurrent.Callable;

/** Starts a screen from its launcher entry with the host's part, and acts on it as a person does. */
abstract class ScreenDriver {
    /**
     * The screens list six rows once the M3U entry is expanded; ASSET, REMOTE and LIVE are the row
     * indexes of an asset, a remote file and a live stream.
     */
    static final int ROWS = 6;
    static final int ASSET = 0, REMOTE = 2, LIVE = 3;
    /**
     * The remote row's URI; shadow metadata and exceptions for that row are registered under this
     * exact string.
     */
    static final String REMOTE_URL = "http://localhost:8000/audio/track3.wav";

    final String screen;
    final Application app = RuntimeEnvironment.getApplication();
    Host host;
    ActivityController<? extends Activity> controller;
    Activity activity;

    ScreenDriver(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
        host.addMedia(screen);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Ends the screen, so that it hears no broadcast of the next test's screen. */
    @After
    public void tearDown() throws Exception {
        // Uses the controller set by launch, so it needs launch to have run.
        controller.pause().stop().destroy();
        settle();
    }

    /** Starts the screen as its launcher entry does, and lets the host run what it starts. */
    void launch(Intent extras) throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String name = null;
        // Matching on "." + screen keeps a class whose name merely ends in the same characters
        // from matching; with no match, name stays null and the launch fails.
        for (android.content.pm.ResolveInfo info : app.getPackageManager().queryIntentActivities(intent, 0)) {
            if (info.activityInfo.name.endsWith("." + screen)) {
                name = info.activityInfo.name;
            }
        }
        intent.setClassName(app, name);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // setup takes the activity through create, start, postCreate, resume and visible.
        controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
        activity = controller.get();
        settle();
    }

    void launch() throws Exception {
        launch(null);
    }

    void settle() throws Exception {
        // The second pass also runs services that the first pass started in turn.
        host.runStartedServices();
        host.runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    RecyclerView list() {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // A fixed measure and layout make the RecyclerView bind its view holders; 4000 is tall
        // enough for all six rows, so row() finds each of them.
        recycler.measure(1000, 4000);
        recycler.layout(0, 0, 1000, 4000);
        return recycler;
    }

    View row(int index) {
        return list().findViewHolderForAdapterPosition(index).itemView;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A long press on a row opens its context menu; the item of the group is chosen. */
    void contextItem(int index, int group) throws Exception {
        // The menu is built the way a long press builds it, from the row's own context-menu
        // listener.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // The first item in the group is chosen; groups 1 to 6 are the row actions used by the
            // tests.
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                settle();
                return;
            }
        }
        fail("no context item " + group);
    }

    void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            // Fails once ten seconds pass; idling after each sleep delivers results posted back to
            // the main thread.
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    Dialog trackInfo(int index) throws Exception {
        // Android prepares a managed dialog at every show; Robolectric only when it creates it.
        activity.removeDialog(2);
        // Group 6 opens the track-info dialog.
        contextItem(index, 6);
        // The dialog shows before its content is inflated, so the wait lasts until title_text
        // exists.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** The screen shows its title and its six rows, the M3U playlist's tracks among them. */
    void assertListsItsTracks() {
        // The expected title is the string resource named screen + "_activity_title".
        assertEquals(app.getString(app.getResources().getIdentifier(screen + "_activity_title", "string",
                app.getPackageName())), activity.getTitle().toString());
        assertEquals(ROWS, list().getAdapter().getItemCount());
        // Row 4 is the first track fetched through the M3U entry.
        assertEquals("Remote track four", ((TextView) row(4).findViewById(R.id.row_title)).getText().toString());
    }

    /** Ends the screen and starts it again from its launcher entry. */
    void restart() throws Exception {
        controller.pause().stop().destroy();
        settle();
        launch();
    }

    /**
     * Track info for the live stream, for an asset with an artist tag and for the remote file with
     * an album tag; gives the remote file's dialog.
     */
    Dialog assertTrackInfoForAStreamAnAssetAndAFile() throws Exception {
        // The live stream reports this song title, which the dialog appends after two newlines.
        TestServer.start().setSongTitle("Morning show");
        Dialog dialog = trackInfo(LIVE);
        assertTrue(dialogText(dialog, R.id.title_text).endsWith("\n\nMorning show"));
        assertTrue(dialogText(dialog, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));
        dialog.dismiss();

        // The asset folder is built as in the playlist template; the metadata is keyed by this
        // descriptor's offset and length within the asset file.
        AssetFileDescriptor asset = app.getAssets().openFd(
                screen + "/playlist_1032548_845013_" + screen.substring(5) + "/track1.wav");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(),
                asset.getStartOffset(), asset.getLength()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
        // Closing the descriptor after registration leaves the registered key in place.
        asset.close();
        dialog = trackInfo(ASSET);
        assertEquals("Tone Band", dialogText(dialog, R.id.artist_text));
        dialog.dismiss();

        // Remote metadata is keyed by the URL together with an empty header map.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE_URL, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        dialog = trackInfo(REMOTE);
        assertEquals("Tones", dialogText(dialog, R.id.album_text));
        return dialog;
    }

    String dialogText(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view reads as "", the same as an empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }
}
