/*
 * Sets up TrackInfoActivity for one more audio list and connects the Audio593021 helpers that
 * bring each track info request back here.
 */
package com.briritra.sanfara;

/**
 * A screen whose own code is not in the tree: its list through its own manager, and track info
 * through its own helper files.
 */
public class Audio593021 extends TrackInfoActivity {

    public Audio593021() {
        // The arguments are the playlist file name, an asset path, the row layout, the manager
        // class with its action prefix, and the tracks' file, title, description and type array
        // resources.
        super("Audio593021_playlist.json", "Audio593021/playlist_1032548_845013_593021",
                R.layout.audio_list_row_audio593021, Audio593021_PlaylistManager.class,
                Audio593021_PlaylistManager.getActionPrefix(), R.array.Audio593021_track_files,
                R.array.Audio593021_track_titles, R.array.Audio593021_track_descriptions,
                R.array.Audio593021_track_types);
    }

    @Override
    Playlist getCurrentPlaylist() {
        // The current playlist goes through static Audio593021_PlaylistManager methods, so the
        // manager class keeps it, not this activity instance.
        return Audio593021_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio593021_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    StreamInfoTask.ResultListener newResultListener(AudioItem item) {
        return new Audio593021ResultListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audio593021TrackInfoCallback(this, item);
    }

    @Override
    Runnable newShowTrackInfoRunnable(AudioItem item) {
        return new Audio593021ShowTrackInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audio593021TrackInfoErrorRunnable(this);
    }
}
