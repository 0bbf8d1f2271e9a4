/*
 * Sets up TrackInfoActivity for one audio list and plugs in the Audio593012 helpers, which carry
 * each track info request back to this screen.
 */
package com.briritra.sanfara;

/**
 * A screen whose own code is not in the tree: its list through its own manager, and track info
 * through its own helper files.
 */
public class Audio593012 extends TrackInfoActivity {

    public Audio593012() {
        // The base gets the playlist file name, an asset path, the row layout, the manager class
        // and its action prefix, and four array resources for the tracks' files, titles,
        // descriptions and types.
        super("Audio593012_playlist.json", "Audio593012/playlist_1032548_845013_593012",
                R.layout.audio_list_row_audio593012, Audio593012_PlaylistManager.class,
                Audio593012_PlaylistManager.getActionPrefix(), R.array.Audio593012_track_files,
                R.array.Audio593012_track_titles, R.array.Audio593012_track_descriptions,
                R.array.Audio593012_track_types);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio593012_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio593012_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    StreamInfoTask.ResultListener newResultListener(AudioItem item) {
        return new Audio593012ResultListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio593012TrackInfoCallback(this, item);
    }

    @Override
    Runnable newShowTrackInfoRunnable(AudioItem item) {
        return new Audio593012ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio593012TrackInfoErrorRunnable(this);
    }
}
