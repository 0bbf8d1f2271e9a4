/*
 * Sets up TrackInfoActivity for another audio list and supplies the Audio593025 helpers that
 * return each track info request to this screen.
 */
package com.briritra.sanfara;

/**
 * A screen whose own code is not in the tree: its list through its own manager, and track info
 * through its own helper files.
 */
public class Audio593025 extends TrackInfoActivity {

    public Audio593025() {
        // The base takes the playlist file name, an asset path, the row layout, the manager class
        // and its action prefix, and four array resources for the tracks' files, titles,
        // descriptions and types.
        super("Audio593025_playlist.json", "Audio593025/playlist_1032548_845013_593025",
                R.layout.audio_list_row_audio593025, Audio593025_PlaylistManager.class,
                Audio593025_PlaylistManager.getActionPrefix(), R.array.Audio593025_track_files,
                R.array.Audio593025_track_titles, R.array.Audio593025_track_descriptions,
                R.array.Audio593025_track_types);
    }

    @Override
    Playlist getCurrentPlaylist() {
        // Playlist reads and writes go through static Audio593025_PlaylistManager methods, so the
        // manager class holds the state, not this activity instance.
        return Audio593025_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio593025_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    StreamInfoTask.ResultListener newResultListener(AudioItem item) {
        return new Audio593025ResultListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio593025TrackInfoCallback(this, item);
    }

    @Override
    Runnable newShowTrackInfoRunnable(AudioItem item) {
        return new Audio593025ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio593025TrackInfoErrorRunnable(this);
    }
}
