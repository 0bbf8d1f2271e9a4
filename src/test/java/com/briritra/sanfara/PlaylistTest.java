/*
 * Tests Playlist by itself: building it from the Audio593011 resource arrays, writing and reading
 * a PlaylistFile, expanding M3U entries from the content server, and moving through tracks under
 * each repeat and shuffle mode. fromArrays gives a fresh five-item list with no current track, so
 * every test starts from the same state.
 */
package com.briritra.sanfara;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

import com.briritra.sanfara.Playlist.AdvanceReason;
import com.briritra.sanfara.Playlist.RepeatMode;
import com.briritra.sanfara.Playlist.ShuffleMode;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    private Playlist fromArrays() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // The builder copies assetPath into the list's assetFolder, as buildsFromScreenArrays
        // checks.
        builder.assetPath = "Audio593011/playlist_1032548_845013_593011";
        return builder.fromResources(context, R.array.Audio593011_track_files, R.array.Audio593011_track_titles,
                R.array.Audio593011_track_descriptions, R.array.Audio593011_track_types).build();
    }

    private String[] array(int res) {
        return context.getResources().getStringArray(res);
    }

    @Test
    public void buildsFromScreenArrays() {
        Playlist playlist = fromArrays();
        // Five items, before any M3U entry is expanded: index 0 is an asset, 2 is cacheable and 3
        // is a live stream.
        assertEquals(5, playlist.size());
        assertEquals("Audio593011/playlist_1032548_845013_593011", playlist.assetFolder);
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(2).isCacheable());
        assertTrue(playlist.getItem(3).type.isLiveStream());
        // -1 means no current track until one is set.
        assertEquals(-1, playlist.getCurrentIndex());
        // These are the same arrays that expand from five to six items in
        // expandsM3uEntriesFromTheContentServer.
        assertTrue(Playlist.isExpandable(context, R.array.Audio593011_track_types, R.array.Audio593011_track_files));
    }

    @Test
    public void savesAndLoadsBackWithItsAge() throws Exception {
        Playlist playlist = fromArrays();
        playlist.shuffleMode = ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(2);
        // Shuffling after setting index 2 puts a shuffled order into the file; the loaded list
        // must keep that order, the index and the mode.
        playlist.shuffle();
        // Taken before saving, so the header timestamp has to fall between this value and the time
        // of the check.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistFile(playlist).save(context, "test_playlist.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        // readHeader comes first and fills timestamp; readPlaylist then reads the list from the
        // same file object.
        file.readHeader(context, "test_playlist.json");
        assertTrue(file.timestamp >= before && file.timestamp <= System.currentTimeMillis());
        Playlist loaded = file.readPlaylist(context);
        assertTrue(loaded.isSameAs(playlist));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(ShuffleMode.SHUFFLE, loaded.shuffleMode);
    }

    @Test
    public void missingOrBrokenFileIsReported() throws Exception {
        try {
            new Playlist.PlaylistFile().readHeader(context, "absent.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // Mode 0 is private mode; the file now holds text that is not JSON, so readHeader throws
        // and the file object records the failure.
        context.openFileOutput("broken.json", 0).write("not json".getBytes());
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        try {
            file.readHeader(context, "broken.json");
            fail();
        } catch (java.io.IOException expected) {
            assertTrue(file.hasFailed());
        }
    }

    @Test
    public void expandsM3uEntriesFromTheContentServer() throws Exception {
        TestServer.start();
        // This constructor takes an id and a title, and addTracks takes plain string arrays
        // instead of resource ids; build fetches the M3U entry, turning five items into six.
        Playlist playlist = new Playlist.PlaylistBuilder("Audio593011/playlist_1032548_845013_593011", "Title")
                .addTracks(array(R.array.Audio593011_track_files), array(R.array.Audio593011_track_titles),
                        array(R.array.Audio593011_track_descriptions), array(R.array.Audio593011_track_types))
                .build();
        assertEquals(6, playlist.size());
        assertEquals("Remote track four", playlist.getItem(4).title);
        assertEquals("http://localhost:8000/audio/track5.wav", playlist.getItem(5).uri);
        assertTrue(playlist.getItem(5).isCacheable());

        // A single playlist-type entry whose URL the server lacks makes build return null rather
        // than throw.
        Playlist.PlaylistBuilder failing = new Playlist.PlaylistBuilder("id", "Title").addTracks(
                new String[] {"http://localhost:8000/missing.m3u"}, new String[] {"t"}, new String[] {"d"},
                new String[] {"playlist"});
        assertNull(failing.build());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = fromArrays();
        // Index 4 is the last of the five items.
        playlist.setCurrentIndex(4);
        playlist.repeatMode = RepeatMode.OFF;
        // With OFF, reaching the end of the last track stops, while a manual next wraps to 0 and
        // previous from 0 wraps back to 4.
        assertFalse(playlist.moveToNext(AdvanceReason.END_OF_TRACK));
        assertTrue(playlist.moveToNext(AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.moveToPrevious();
        assertEquals(4, playlist.getCurrentIndex());

        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        assertTrue(playlist.moveToNext(AdvanceReason.END_OF_TRACK));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the current item when a track ends, but a manual next still advances,
        // here from 0 to 1.
        assertTrue(playlist.moveToNext(AdvanceReason.END_OF_TRACK));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.moveToNext(AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleVisitsEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = fromArrays();
        playlist.setCurrentIndex(3);
        playlist.shuffleMode = ShuffleMode.SHUFFLE;
        // With index 3 current, the shuffled order starts at 3; OFF makes the loop stop after the
        // last track of that order.
        playlist.shuffle();
        playlist.repeatMode = RepeatMode.OFF;
        Set<Integer> seen = new HashSet<Integer>();
        seen.add(playlist.getCurrentIndex());
        while (playlist.moveToNext(AdvanceReason.END_OF_TRACK)) {
            // add returns false for an index already visited, so a repeat fails the test.
            assertTrue(seen.add(playlist.getCurrentIndex()));
        }
        assertEquals(5, seen.size());
        // A manual next from the end wraps to the start of the shuffled order, which is track 3.
        playlist.moveToNext(AdvanceReason.MANUAL);
        assertEquals(3, playlist.getCurrentIndex());
    }
}
