/*
 * Runs each of the ten playlist manager services under Robolectric, one test run per code, and
 * reaches them by reflection. setUp resolves the manager class and its action prefix, then
 * registers a local receiver that appends every broadcast the manager sends to a shared list. run
 * starts the manager with one action intent, and await drains that list up to the named broadcast.
 * Tests set or clear the manager's static current playlist through its private static methods
 * before an action. Clearing it before a load makes the result come from the saved file, not from
 * memory.
 */
package com.briritra.sanfara;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ten playlist managers are one job in ten codes: each test runs over all of them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every extra key is this prefix plus a name, e.g. EXTRA + "FILENAME".
     */
    private static final String EXTRA = "com.briritra.sanfara.PlaylistManager.extra.";

    /**
     * The code "11" yields the test name "Audio593011", the same name the constructor builds.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio5930{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<Object[]>();
        // Each code is one parameter row, so every test method runs ten times.
        for (String screen : Arrays.asList("11", "12", "15", "17", "18", "19", "21", "22", "25", "27")) {
            screens.add(new Object[] {screen});
        }
        return screens;
    }


    private final String name;
    /**
     * The receiver appends here and await removes from the front, so it holds only broadcasts that
     * no await has consumed yet.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private Application context;
    private Class<? extends Service> manager;
    private String prefix;
    private String filename;

    public PlaylistManagerTest(String screen) {
        name = "Audio5930" + screen;
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        TestServer.start();
        context = RuntimeEnvironment.getApplication();
        // For "11" this loads Audio593011_PlaylistManager; forName returns Class<?>, hence the
        // unchecked cast.
        manager = (Class<? extends Service>) Class.forName("com.briritra.sanfara." + name + "_PlaylistManager");
        // getActionPrefix is static, so it is invoked with a null target; actions are prefix +
        // "action." + name and broadcasts prefix + "broadcast." + name.
        prefix = (String) manager.getMethod("getActionPrefix").invoke(null);
        filename = name + "_playlist.json";
        IntentFilter filter = new IntentFilter();
        // Only these five broadcasts reach the list; awaiting any other name always times out.
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + broadcast);
        }
        // An intent matches a filter only if the filter holds all of the intent's categories, so
        // this lets broadcasts carrying the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private int array(String suffix) {
        // getIdentifier returns 0 when the screen has no array of that name.
        return context.getResources().getIdentifier(name + suffix, "array", context.getPackageName());
    }

    /** The list a screen builds from its arrays before expanding it. */
    private Playlist template() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // substring(5) drops the first five characters, so "Audio593011" gives the folder
        // "Audio593011/playlist_1032548_845013_593011".
        builder.assetPath = name + "/playlist_1032548_845013_" + name.substring(5);
        return builder.fromResources(context, array("_track_files"), array("_track_titles"),
                array("_track_descriptions"), array("_track_types")).build();
    }

    /**
     * A null type picks the no-argument overload; the methods are private statics of the manager,
     * hence getDeclaredMethod, setAccessible and a null target.
     */
    private Object call(String method, Class<?> type, Object argument) throws Exception {
        Method member = type == null ? manager.getDeclaredMethod(method) : manager.getDeclaredMethod(method, type);
        member.setAccessible(true);
        return type == null ? member.invoke(null) : member.invoke(null, argument);
    }

    /** Runs the manager on the intent and waits for the broadcast it ends with. */
    private Intent run(String action, Intent extras, String broadcast) throws InterruptedException {
        // The explicit component lets Robolectric build this manager, and putExtras copies the
        // caller's extras onto the action intent.
        Intent intent = new Intent(prefix + "action." + action, null, context, manager).putExtras(extras);
        // A new service instance gets the intent with flags 0 and start id 1; the result arrives
        // as a broadcast, so it is awaited rather than returned.
        Robolectric.buildService(manager, intent).create().startCommand(0, 1);
        return await(broadcast);
    }

    private Intent await(String broadcast) throws InterruptedException {
        // The wait is bounded at ten seconds, after which await fails.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            // Idling runs the tasks queued on the main looper, which is where local broadcasts are
            // handed to the receiver.
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < broadcasts.size(); i++) {
                Intent sent = broadcasts.get(i);
                if (sent.getAction().equals(prefix + "broadcast." + broadcast)) {
                    // Drops the match and everything before it: with [LOADED, ERROR, SAVED],
                    // await("ERROR") returns ERROR and leaves [SAVED] for the next await.
                    broadcasts.subList(0, i + 1).clear();
                    return sent;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("No " + broadcast + " from " + name + " but " + broadcasts);
    }

    private Intent load(long maxAge, String broadcast) throws InterruptedException {
        // The manager compares the saved file's age with MAX_AGE_MILLISECS to choose between
        // loading it and reporting it.
        return run("LOAD", new Intent().putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge),
                broadcast);
    }

    @Test
    public void loadsAFreshFileAndReportsAStaleOrMissingOne() throws Exception {
        // Before anything is saved the file is absent; 86400000 ms is one day.
        assertEquals("NOT_FOUND", load(86400000L, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        Playlist saved = template();
        // Saving writes the static current playlist, so it is set first and cleared afterwards to
        // force the next load to read the file.
        call("setCurrentPlaylist", Playlist.class, saved);
        run("SAVE", new Intent().putExtra(EXTRA + "FILENAME", filename), "PLAYLIST_SAVED");
        call("setCurrentPlaylist", Playlist.class, null);

        Intent loaded = load(86400000L, "PLAYLIST_LOADED");
        assertEquals(saved.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = (Playlist) call("getCurrentPlaylist", null, null);
        assertTrue(saved.isSameAs(playlist));
        // readStatus is declared with a ContextWrapper parameter; the Application passed is one.
        assertEquals(PlaylistStatus.FRESH, call("readStatus", android.content.ContextWrapper.class, context));

        // The 10 ms pause makes the file older than the 1 ms limit, so the same file is now
        // reported STALE instead of loaded.
        Thread.sleep(10);
        assertEquals("STALE", load(1L, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void reportsAnExpandAfterACancelOnceAsCancelled() throws Exception {
        call("setCurrentPlaylist", Playlist.class, template());
        // One service instance takes CANCEL, then EXPAND and LOAD with start ids 2 and 3, all
        // without extras.
        Service service = Robolectric.buildService(manager, new Intent(prefix + "action.CANCEL", null, context, manager))
                .create().startCommand(0, 1).get();
        service.onStartCommand(new Intent(prefix + "action.EXPAND", null, context, manager), 0, 2);
        service.onStartCommand(new Intent(prefix + "action.LOAD", null, context, manager), 0, 3);
        // The second await sees only broadcasts sent after the cancellation one, so the two
        // statuses must come in this order.
        assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_LOADING", await("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandsTheM3uEntryFromTheServerThenSaves() throws Exception {
        call("setCurrentPlaylist", Playlist.class, template());
        // The same four arrays the template was built from, plus the file to write once expansion
        // succeeds.
        Intent expand = new Intent()
                .putExtra(EXTRA + "FILES_RES_ID", array("_track_files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array("_track_titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("_track_descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("_track_types"))
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        Intent expanded = run("EXPAND", expand, "PLAYLIST_EXPANDED");

        Playlist playlist = (Playlist) call("getCurrentPlaylist", null, null);
        assertEquals(playlist.id, expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The expanded list has six items; the two last come from the content server.
        assertEquals(6, playlist.size());
        assertEquals("Remote track four", playlist.getItem(4).title);
        assertEquals("http://localhost:8000/audio/track5.wav", playlist.getItem(5).uri);

        // Saving follows expanding, and await resumes after the EXPANDED broadcast it already
        // consumed.
        assertEquals(filename, await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        call("setCurrentPlaylist", Playlist.class, null);
        // Clearing and reloading checks that the saved file holds the expanded list.
        load(86400000L, "PLAYLIST_LOADED");
        assertTrue(playlist.isSameAs(call("getCurrentPlaylist", null, null)));
    }
}
