/*
 * Shared screen logic driven by two asynchronous paths. On the playlist path, onCreate starts a
 * LOAD and the screen listens for the manager's broadcasts while started. It asks for an EXPAND
 * when loading failed and installs a new PlaylistAdapter when a list arrives. On the track-info
 * path, a row's context menu shows the progress dialog, whose preparation starts a lookup task.
 * Subclass callbacks end the task in showTrackInfo, which fills the trackInfo fields and shows the
 * info dialog that reads them. trackInfoItem, trackInfoTask and showingTrackInfo link these steps
 * across the dialog callbacks.
 */
package com.briritra.sanfara;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * The part of a screen that the screens whose own code is not in the tree, Audio593012,
 * Audio593021 and Audio593025, are made of, as the sibling screens do it: the playlist loaded
 * through the screen's own manager and shown in its rows, and track info from a row's context
 * menu, looked up through the screen's own helper files. Each screen gives only its names and
 * the calls to its manager and helpers.
 */
public abstract class TrackInfoActivity extends AppCompatActivity implements PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuCreator {

    private final String fileName;
    private final String assetPath;
    private final int rowLayout;
    private final Class<?> managerClass;
    private final String actionPrefix;
    /**
     * Four resource ids in a fixed order; expandPlaylist reads indexes 0 to 3, so fewer than four
     * ids throws ArrayIndexOutOfBoundsException.
     */
    private final int[] trackArrays;
    /**
     * Created on the thread that constructs the activity, the main thread, so posted runnables run
     * there after the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Set only in the receiver, just before an adapter is installed. Rows, and with them context
     * menus, exist only after that, so the menu code reads it without a null check.
     */
    private Playlist playlist;
    private RecyclerView recyclerView;
    private BroadcastReceiver playlistReceiver;

    // Track info dialog
    //
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the deprecated managed-dialog calls: preparing the progress dialog starts a lookup,
     * and the info dialog shows its result.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    private View trackInfoView;
    /**
     * The track whose info was asked for; showTrackInfo or a cancel clears it.
     */
    private AudioItem trackInfoItem;
    /**
     * The lookup in progress, or null; cleared by showTrackInfo, by the progress dialog's cancel
     * and by onDestroy.
     */
    private TrackInfoTask<?, ?> trackInfoTask;
    /**
     * True from showTrackInfo until the info dialog is closed with OK or cancelled;
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * A stream URI whose status page is not asked for again; the helpers' onError records it.
     */
    volatile String lastBadHtml;

    /**
     * The screen's names: its playlist file, its asset folder and row layout, its manager with
     * that manager's action prefix, and its four arrays (files, titles, descriptions, types).
     */
    TrackInfoActivity(String fileName, String assetPath, int rowLayout, Class<?> managerClass, String actionPrefix,
            int... trackArrays) {
        this.fileName = fileName;
        this.assetPath = assetPath;
        this.rowLayout = rowLayout;
        this.managerClass = managerClass;
        this.actionPrefix = actionPrefix;
        this.trackArrays = trackArrays;
    }

    /**
     * The subclass holds the current playlist; the receiver reads it after each LOADED or EXPANDED
     * broadcast.
     */
    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /**
     * Factories for the screen's own helpers: a stream-status listener, a tag callback, and
     * runnables that show an item or report a failed lookup. lookUpTrackInfo asks for fresh ones
     * on every lookup.
     */
    abstract StreamInfoTask.ResultListener newResultListener(AudioItem item);

    abstract TrackInfoCallback newTrackInfoCallback(AudioItem item);

    abstract Runnable newShowTrackInfoRunnable(AudioItem item);

    abstract Runnable newTrackInfoErrorRunnable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Sent to the screen's own manager, addressed by class; it names the saved playlist file
        // and a maximum age of 86,400,000 ms, which is 24 hours.
        Intent intent = new Intent(actionPrefix + "action.LOAD", null, this, managerClass);
        intent.putExtra("com.briritra.sanfara.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.briritra.sanfara.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        startService(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A filter matches an intent only if it holds all of the intent's categories, so adding
        // CATEGORY_DEFAULT lets this filter accept broadcasts that carry it.
        IntentFilter playlistFilter = new IntentFilter(actionPrefix + "broadcast.PLAYLIST_LOADED");
        playlistFilter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        playlistFilter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ((actionPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                    // When no saved file could be loaded, the list is rebuilt from the resource arrays.
                    expandPlaylist();
                } else if (getCurrentPlaylist() != null) {
                    // LOADED and EXPANDED both end here, and a fresh adapter replaces any earlier
                    // one. If the subclass has no playlist yet, the broadcast is ignored and the
                    // old rows stay.
                    playlist = getCurrentPlaylist();
                    recyclerView.setAdapter(new PlaylistAdapter(TrackInfoActivity.this, TrackInfoActivity.this,
                            TrackInfoActivity.this, playlist, rowLayout));
                }
            }
        };
        // Registered in onStart and removed in onStop, so broadcasts sent while the screen is
        // stopped are not received.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, playlistFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
    }

    @Override
    protected void onDestroy() {
        // cancel(true) keeps the lookup's result from reaching this destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        super.onDestroy();
    }

    private void expandPlaylist() {
        Intent intent = new Intent(actionPrefix + "action.EXPAND", null, getApplicationContext(), managerClass);
        // A new playlist tagged with the asset folder and this screen's class becomes the current
        // one before the manager is asked to fill it from the four arrays.
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.assetPath = assetPath;
        expander.activityClassName = getClass().getName();
        setCurrentPlaylist(expander.build());
        intent.putExtra("com.briritra.sanfara.PlaylistManager.extra.FILES_RES_ID", trackArrays[0]);
        intent.putExtra("com.briritra.sanfara.PlaylistManager.extra.TITLES_RES_ID", trackArrays[1]);
        intent.putExtra("com.briritra.sanfara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", trackArrays[2]);
        intent.putExtra("com.briritra.sanfara.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackArrays[3]);
        // The same fileName that onCreate's LOAD names.
        intent.putExtra("com.briritra.sanfara.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.briritra.sanfara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /** A tap on a row does nothing: these screens have no playback. */
    @Override
    public void onPlaylistItemClick(int position) {
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem trackItem = playlist.getItem(position);
        if (trackItem != null) {
            menu.setHeaderTitle(trackItem.title);
            // Group 6 marks this screen's entry, and the item id carries the row position so
            // onContextItemSelected can find the track again; a null track adds no entry.
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Entries of any other group are left to the superclass.
        if (menuItem.getGroupId() != 6) {
            return super.onContextItemSelected(menuItem);
        }
        AudioItem trackItem = playlist.getItem(menuItem.getItemId());
        if (trackItem != null) {
            trackInfoItem = trackItem;
            // Only stores the item and shows the progress dialog; the lookup starts when that
            // dialog is prepared. True is returned even for a missing track, so the selection is
            // consumed.
            showDialog(DIALOG_GETTING_TRACK_INFO);
        }
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_GETTING_TRACK_INFO) {
            // Indeterminate. Cancelling it also cancels the running lookup.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Only a running lookup is cancelled; once showTrackInfo has run,
                    // trackInfoTask is null and a late cancel does nothing.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            return progressDialog;
        }
        if (id != DIALOG_TRACK_INFO) {
            return super.onCreateDialog(id);
        }
        // Inflated once, when the dialog is first created; onPrepareDialog fills this same view
        // each time the dialog is shown.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the flag, so the dialog is not refilled until
                        // showTrackInfo sets it again.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
    }

    /**
     * Fills the dialog from the track-info fields; a section whose value is empty is hidden with
     * its heading and line.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, so each showing of the progress dialog starts a new lookup.
        // That branch then returns at the next check, because its id is not the info dialog's.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_GETTING_TRACK_INFO) {
            lookUpTrackInfo();
        }
        if (id != DIALOG_TRACK_INFO || !showingTrackInfo || trackInfoView == null) {
            return;
        }
        TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
        // An empty or missing title shows the track_has_no_title string instead of a blank
        // heading.
        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            tv.setText(trackInfoTitle);
        } else {
            tv.setText(getString(R.string.track_has_no_title));
        }
        showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
        showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
        showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
        showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
        showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
    }

    /**
     * Starts the lookup for trackInfoItem, as Audio593017 does it, with the screen's own helpers:
     * a live stream's status, unless its URI is lastBadHtml; an asset's or a file's tags.
     */
    private void lookUpTrackInfo() {
        // Copied into a final local so the posted runnable keeps this item after the field is
        // cleared.
        final AudioItem item = trackInfoItem;
        if (item == null) {
            // A missing item reports the error through the subclass's runnable, which runs after
            // this callback returns.
            handler.post(newTrackInfoErrorRunnable());
        } else if (item.type.isLiveStream()) {
            // A null URI, or the one recorded in lastBadHtml, skips the network and shows the item
            // with the empty status.
            if (item.uri != null && !item.uri.equals(lastBadHtml)) {
                StreamInfoTask task = new StreamInfoTask(newResultListener(item));
                // Stored before execute so the progress dialog's cancel and onDestroy can reach
                // it.
                trackInfoTask = task;
                task.execute(item.uri);
            } else {
                // Posted, as showTrackInfo closes this dialog, which is still being shown.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                });
            }
        } else if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(newTrackInfoCallback(item));
            trackInfoTask = task;
            String assetFilename = item.uri;
            // With assetFolder tracks and uri bell.mp3, the asset opened is tracks/bell.mp3; a
            // null or empty folder opens the uri at the asset root.
            if (playlist.assetFolder != null && !"".equals(playlist.assetFolder)) {
                assetFilename = playlist.assetFolder + "/" + item.uri;
            }
            try {
                // openFd throws IOException for a missing asset and for one stored compressed in
                // the package; the item is then shown without tags.
                AssetFileDescriptor afd = getAssets().openFd(assetFilename);
                task.execute(afd);
            } catch (IOException e) {
                e.printStackTrace();
                // Cleared before the post so the cancel listener and onDestroy find no running
                // lookup.
                trackInfoTask = null;
                trackInfoItem = null;
                handler.post(newShowTrackInfoRunnable(item));
            }
        } else {
            FileInfoTask task = new FileInfoTask(newTrackInfoCallback(item));
            trackInfoTask = task;
            // Any other kind of track is read as a file at its uri.
            task.execute(item.uri);
        }
    }

    private void showSection(int headingId, int lineId, int textId, String value) {
        // setText runs even when the section is hidden, so the reused dialog never keeps the
        // previous track's value.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView tv = (TextView) trackInfoView.findViewById(textId);
        tv.setText(value);
        tv.setVisibility(visibility);
    }

    /**
     * Shows the item with its stream's status; null or ShoutcastInfo.empty() shows the item alone.
     * The fields are filled before showDialog because onPrepareDialog reads them.
     */
    @SuppressWarnings("deprecation")
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // These are cleared first, and the progress dialog removed, so its cancel listener cannot
        // cancel a finished lookup.
        trackInfoTask = null;
        trackInfoItem = null;
        removeDialog(DIALOG_GETTING_TRACK_INFO);
        // An identity comparison with the shared empty instance; a real page whose fields are all
        // zero still shows its status.
        if (info != null && info != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                // Example: the item title Morning Show with the song Band - Song gives Morning
                // Show, a blank line, then Band - Song.
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Any non-zero streamStatus counts as online.
            String stream = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            // Each status fact goes on its own line: current listeners with unique listeners, then
            // peak, maximum and bitrate.
            stream += newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            stream += newline + getString(R.string.metadata_peak_listeners, info.peakListeners);
            stream += newline + getString(R.string.metadata_max_listeners, info.maxListeners);
            stream += newline + getString(R.string.metadata_bitrate, info.bitrate);
            trackInfoShoutcast = stream;
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // The tag sections are emptied here, so onPrepareDialog hides artist, album and year for
        // every info shown through this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        // Without this flag, onPrepareDialog leaves the view untouched.
        showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO);
    }
}
