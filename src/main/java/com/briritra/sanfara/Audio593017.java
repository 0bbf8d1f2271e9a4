/*
 * Runs an audio playlist screen: it builds or loads the track list, shows it in a RecyclerView,
 * binds to AudioService for playback, and mirrors the service's state on the play and pause
 * buttons, a seek bar and the time labels. Commands go out as Intents through startService to
 * AudioService, to the playlist manager service and to the cache service. Results come back as
 * local broadcasts to three inner receivers, which are registered in onStart and unregistered in
 * onStop. The fields playlist and audioService are shared by most methods, and
 * isPlayingThisPlaylist compares them to decide whether the controls follow the service or show
 * the idle state. Shuffle and repeat modes persist in a private preferences file and are reapplied
 * whenever a new playlist arrives. Set-as-ringtone requests pass a write-settings check, then a
 * storage-permission check, before reaching SetRingtoneService.
 */
package com.briritra.sanfara;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as the adapter's item-click and
 * context-menu callback, so row taps reach playTrack and long-press menus are built by
 * onCreateItemContextMenu and handled by onContextItemSelected.
 */
public class Audio593017 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    /* Constants */
    private static final String PREF_SHUFFLE = "PLAYLIST_MODE";
    /**
     * Both mode keys live in the file returned by getPrefs and store enum names. They are read
     * back with valueOf, so renaming a ShuffleMode or RepeatMode constant makes an older stored
     * value throw IllegalArgumentException on the next read.
     */
    private static final String PREF_REPEAT = "REPEAT_MODE";
    /**
     * Written to getPreferences, the activity's own file and not the getPrefs file, by
     * savePlaylistState. refreshPlaylistAdapter reads it back to scroll the list to the first
     * fully visible row it held before.
     */
    private static final String KEY_SCROLL_INDEX = "listIndex";
    /**
     * Ids of the two managed dialogs built in onCreateDialog. Showing DIALOG_GETTING_TRACK_INFO
     * starts a lookup in onPrepareDialog, and the lookup's result ends in showTrackInfo, which
     * shows DIALOG_TRACK_INFO.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /* Static variables */
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one helper; here it is consulted only by
     * isParentReachable.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /* Member variables */
    int appNameResId = -1;
    /**
     * Set from the default color that onToolbarSwatchReady receives and painted behind the music
     * controls; it stays 0 until a non -1 default arrives.
     */
    private int toolbarColor;
    /**
     * Together with pendingTrackIndex, carries a context-menu request (code 1 ringtone, 2
     * notification, 3 alarm) across the confirm dialogs, the system settings screen and the
     * permission prompt. -1 in either field means nothing is pending, and each decline or cancel
     * path puts both back to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Last text handed to setTrackTitle. It is kept even when the title view is missing, is saved
     * across rotation, and is compared with R.string.no_track in several places to tell the idle
     * label from a real title or message.
     */
    private String statusText;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The list this screen shows. It can be swapped for the playlist manager's current list after
     * a load or expansion, or for the service's own instance when both describe the same list, so
     * that the screen and the service share one current index.
     */
    private Playlist playlist;
    /**
     * Filled in onServiceConnected from the binder and set to null in onDestroy.
     * onServiceDisconnected leaves it in place, so most uses check it for null, directly or
     * through isPlayingThisPlaylist.
     */
    private AudioService audioService;
    /**
     * Filled by cacheConnection. While it is null, the download and delete actions fall back to
     * sending Intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private Toast toast = null;
    // Placeholder until the colors are resolved from the toolbar theme
    private int activeColor = -536870913;
    /**
     * Starts equal to activeColor. applyToolbarTheme, which runs at the end of onCreate, derives
     * it from activeColor through the toolbar theme's secondary text color.
     */
    private int inactiveColor = -536870913;
    /**
     * serviceBinding becomes true when bindService is called, and serviceBound becomes true once
     * onServiceConnected runs. onStart binds only when both are false, and onStop unbinds when
     * either is true and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * These four flags gate both the context-menu entries and their handlers. With all of them
     * true as initialized, every set-as and share entry can appear, although the ringtone entry
     * also needs hasTelephony.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Each receiver field is non-null only while that receiver is registered. onStart creates and
     * registers a receiver only when its field is null, and onStop unregisters it and nulls the
     * field, so repeated starts never register the same receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Flipped on each Blinker tick so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * When true, the next point that has both a playlist and a service (onServiceConnected or
     * refreshPlaylistAdapter) plays track 0 and clears it. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * playlistExpandable comes from Playlist.isExpandable or from the saved state.
     * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
     * startProgressWhenReady remembers a spinner request made before that menu item existed.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    /**
     * The refresh menu item whose action view becomes the progress spinner. It is null before the
     * menu is built and whenever the refresh item has been removed.
     */
    private MenuItem refreshItem;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean configChanging;
    /**
     * Created when the activity object is constructed, which happens on the main thread, so the
     * runnables posted through it run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; it stays -1 when no default display is returned.
     */
    private int initialRotation = -1;
    /**
     * Cleared when the cache service disconnects.
     */
    private ServiceHolder cacheHandle;
    /**
     * Track index taken from the launching Intent's AutoPlayTrack extra; -1 means none. Whichever
     * of onServiceConnected and refreshPlaylistAdapter first sees both a playlist and a service
     * consumes it and sets it back to -1, so the auto-play happens at most once.
     */
    private int autoPlayTrack = -1;

    /* Views */
    private ImageButton pauseButton;
    /**
     * View references are filled lazily with findViewById and kept. onStop and playTrack null some
     * of them so the next use looks them up again.
     */
    private ImageButton playButton;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /* Track Info */
    boolean showingTrackInfo;
    /**
     * Contents of the track-info dialog, filled by showTrackInfo and saved in onSaveInstanceState,
     * so onPrepareDialog can refill the dialog after a rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's description. It is captured on save only while the
     * dialog is open, and restored with a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * The item whose details are being fetched. Non-null means a lookup is running or should
     * restart. It is saved as a parcelable, and its presence in onCreate counts as restoring track
     * info.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's URI by isNewBadHtml. A match skips the network lookup and
     * shows the item with empty stream details instead.
     */
    volatile String lastBadHtml;

    // AudioServiceReceiver receives broadcasts from the AudioService and updates the activity UI.
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped while the service plays a different list or no list, so
            // playback started from another screen never changes these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.briritra.sanfara.broadcast.STATE_CHANGED".equals(action)) {

                AudioService.PlaybackState playbackState;
                String stateName = intent.getStringExtra("com.briritra.sanfara.extra.STATE");
                intent.getIntExtra("com.briritra.sanfara.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException for a missing extra, so the service must send a
                // PlaybackState constant name.
                playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {

                    // Preparing shows the pause button and zeroes the position before the service
                    // can report a duration.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // onStop nulls progressBar, so a Stopped broadcast that arrives first
                        // after a restart looks the view up again before resetting it.
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        // If the label currently reads no_track it stays; any other title or
                        // message is blanked.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // refreshPlayerUi rereads duration and position and starts the one-second
                        // progress loop, because Playing gives no position of its own.
                        refreshPlayerUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        // Paused keeps the last position on screen and makes the current-time
                        // label blink instead of resetting it.
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.startBlinking();
                        }
                        break;

                    default:
                        break;
                }

                // Rows redraw after every state change so each track row can reflect the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.briritra.sanfara.broadcast.POSITION_CHANGED".equals(action)) {

                if (progressBar != null) {
                    // The seek bar's max is set from getDuration in refreshPlayerUi, so this
                    // position extra must use the same unit for the bar to line up.
                    int position = intent.getIntExtra("com.briritra.sanfara.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.briritra.sanfara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.briritra.sanfara.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to no_track. While the service is stopped, a
                // new text is blanked if the label shows something other than no_track; if it
                // shows no_track or nothing yet, the text replaces it.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);

            } else if (!"com.briritra.sanfara.broadcast.TRACK_CHANGED".equals(action)
                    && "com.briritra.sanfara.broadcast.ERROR".equals(action)) {

                String message = intent.getStringExtra("com.briritra.sanfara.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // PlaylistManagerReceiver receives broadcasts from the PlaylistManager and updates the player and list view.
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The manager has finished reading the saved playlist; its result is fetched from the
            // manager's static current playlist, not from the Intent.
            if ("com.briritra.sanfara.Audio593017.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Only hand the list to the audio service when it isn't playing another list
                boolean resetService = true;
                // resetService stays true only when a service exists and either holds no list or
                // holds the same list as the old playlist. The test runs before playlist is
                // replaced below, so it compares against what the screen showed until now.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    resetService = false;
                }

                // Modes come from preferences, so the user's current shuffle and repeat choice
                // overrides whatever the loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist checkPlaylist = Audio593017_PlaylistManager.getCurrentPlaylist();
                // A null current playlist leaves the screen, the service and the indicators
                // exactly as they were.
                if (checkPlaylist != null) {

                    playlist = checkPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Called before the adapter refresh, so when the service holds another
                    // instance of the same list, its playing index is copied into the new list
                    // before the rows are drawn.
                    syncServicePlaylist(playlist);

                    // Sync the UI
                    refreshPlaylistAdapter();

                    // Update the shuffle/repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the modified playlist
                    savePlaylist();

                    // Reset the audio service
                    if (resetService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Rebuilding the controls clears the blinking state, so the paused check below
                    // starts the blink again when the service is still paused on this list.
                    refreshPlayerUi();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.startBlinking();
                            }
                        }
                    }
                }

            } else if ("com.briritra.sanfara.Audio593017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // With no list available from the manager, the screen falls back to building the
                // list by expansion; expandPlaylist also turns on the refresh spinner.
                expandPlaylist();

            } else if ("com.briritra.sanfara.Audio593017.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Only hand the list to the audio service when it isn't playing another list
                boolean resetService = true;
                // Same rule as the loaded branch: the service gets the list only when it holds
                // nothing or the same list, tested before playlist is reassigned.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    resetService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist checkPlaylist = Audio593017_PlaylistManager.getCurrentPlaylist();
                if (checkPlaylist != null) {

                    playlist = checkPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Unlike the loaded branch, no savePlaylist follows, because expandPlaylist
                    // already asked the manager to save after expanding.
                    syncServicePlaylist(playlist);

                    // Sync the UI
                    refreshPlaylistAdapter();

                    // Update the shuffle/repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Reset the audio service
                    if (resetService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Runs even when the manager has no current playlist, so the spinner started by
                // expandPlaylist goes off once an expansion result arrives.
                stopRefreshProgress();

            } else if ("com.briritra.sanfara.Audio593017.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.briritra.sanfara.Audio593017.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusName = intent.getStringExtra("com.briritra.sanfara.PlaylistManager.extra.STATUS");
                if (statusName != null) {

                    // Like the playback state, the status must be a PlaylistStatus constant name
                    // or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {

                        // Only a failed expansion needs handling here, to stop the spinner; save
                        // and load failures leave the screen unchanged.
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for both ringtone results; both branches are empty, so these
     * broadcasts change nothing on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.briritra.sanfara.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.briritra.sanfara.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /********************************
     * Activity class methods
     ********************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must be fetched before onStart, which registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio593017_activity_title);

        // Configure the audio controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is inflated once per activity. With NO_ID the inflated root keeps the id its
        // own layout gives it, and an inflate that returns null hides the stub.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only when its field is still null and wired only when found, so
        // a layout without one of the controls just lacks that control.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // prev, next and the two indicators all go to onClick, which tells them apart by view id.
        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Configure the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter content changes never resize the list itself, so it can
        // skip a full relayout on notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app label's resource id has not been read yet.
        if (appNameResId == -1) {
            appNameResId = AppColors.getSourceId(this);
        }

        // True when the saved state had the info dialog open or a lookup in flight. It turns the
        // load's max age to 0 below instead of one day.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Keys here must match those written in onSaveInstanceState; a mismatched key silently
            // reads null, false or 0.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Applies the saved title at once so the label isn't blank until the service reports
            // its state.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // See if we need to auto-play
        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to -1, meaning no auto-play was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Either get the current playlist or start expanding it
        if (!Audio593017_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(Audio593017.this, R.array.Audio593017_track_types, R.array.Audio593017_track_files);
            if (playlistExpandable) {
                // Expandable playlists always show the refresh action
                needRefreshAction = true;
                boolean applyMaxAge;

                if (!showingTrackInfo && !restoringTrackInfo) {
                    applyMaxAge = true;
                } else {
                    applyMaxAge = false;
                }

                // 86,400,000 ms is 24 hours, so a normal start asks for a saved list no older than
                // a day, while a restore of the info dialog passes 0.
                long maxAgeMilli = (applyMaxAge ? 86400000L : 0L);
                loadPlaylist(maxAgeMilli);

            } else {

                // Create playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Non-expandable lists are built here synchronously from the four resource arrays,
                // so the adapter can be filled at once without waiting for a broadcast.
                builder.assetPath = "Audio593017/playlist_1032548_845013_593017";
                builder = builder.fromResources(this, R.array.Audio593017_track_files, R.array.Audio593017_track_titles, R.array.Audio593017_track_descriptions, R.array.Audio593017_track_types);
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // Records which activity class owns the list.
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // After a restore these flags already came from the saved state, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Audio593017.this, R.array.Audio593017_track_types, R.array.Audio593017_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion shows the spinner; a plain load in progress does not.
            if (Audio593017_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Allow user changes to their music volume while in this activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the advertisement
        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, bannerLayout);

        // Remember the rotation at creation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Captured once; initialRotation keeps -1 if getDefaultDisplay returns null.
            initialRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme for the toolbar theme's own text colors; onToolbarSwatchReady
        // may later repaint with a computed color.
        applyToolbarTheme(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int defaultColor, int colorToUse) {
        // A default color of -1 leaves the controls' background alone, but the control tint is
        // still reapplied below with colorToUse.
        if (defaultColor != -1) {
            toolbarColor = defaultColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(colorToUse);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent activity class names from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists resync on return. An EXPANDED manager status starts a fresh
        // expansion, SAVED reloads the file with the one-day max age, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio593017_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onPause() {
        // Saves the list scroll position, playback state and current track each time the screen
        // leaves the foreground, so refreshPlaylistAdapter can restore the scroll later.
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    @Override
    protected void onDestroy() {
        // Cancels a running lookup with interruption and drops its item, and stops the blink
        // cycle, before the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (blinkTimer != null) {
            blinkTimer.stopBlinking();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is written only when a lookup is pending, so onCreate reads null otherwise and
        // does not treat the restore as a track-info restore.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // key is absent and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change, then returns whatever the base class retains.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refreshed on every start so a preference change made elsewhere applies when the screen
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        Intent intent;
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if needed. The START action and the PLAYER_TYPE
            // extra travel with this Intent to the service's onBind.
            intent = new Intent("com.briritra.sanfara.audio.action.START", null, Audio593017.this, AudioService.class);
            intent.putExtra("com.briritra.sanfara.extra.PLAYER_TYPE", 0);
            Audio593017.this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive state change events from the service
        if (audioServiceReceiver == null) {
            // The actions in this filter must match the branches of
            // AudioServiceReceiver.onReceive; an action left out of the filter is never delivered.
            IntentFilter filter = new IntentFilter("com.briritra.sanfara.broadcast.STATE_CHANGED");
            filter.addAction("com.briritra.sanfara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.briritra.sanfara.broadcast.POSITION_CHANGED");
            filter.addAction("com.briritra.sanfara.broadcast.TRACK_CHANGED");
            filter.addAction("com.briritra.sanfara.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register to listen for ringtone events
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.briritra.sanfara.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.briritra.sanfara.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Register to listen for playlist events
        if (playlistReceiver == null) {
            // Same rule for the manager: these five actions are the ones PlaylistManagerReceiver
            // distinguishes.
            IntentFilter playlistFilter = new IntentFilter("com.briritra.sanfara.Audio593017.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.briritra.sanfara.Audio593017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.briritra.sanfara.Audio593017.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.briritra.sanfara.Audio593017.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.briritra.sanfara.Audio593017.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Brings the controls in line at once. Before the first connection audioService is still
        // null, so this shows the idle state until onServiceConnected refreshes again.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // Do we need to save the playlist?
            if (!Audio593017_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The cache sync task is cancelled so a result arriving after the stop does not touch the
        // list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the player service
        if (serviceBound || serviceBinding) {
            // A binding still connecting is unbound too. Both flags are cleared so that the next
            // onStart binds again.
            unbindService(playerConnection);
            // Both flags are reset here.
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister from receiving state change events from the service
        if (audioServiceReceiver != null) {
            // Receivers are removed while stopped, so broadcasts sent meanwhile are missed;
            // onStart's refreshPlayerUi rebuilds the state from the service instead.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clear view references
        titleView = null;
        // With progressBar null, progressUpdater stops reposting itself on its next run, because
        // its body checks that field first.
        progressBar = null;

        // Also clears startProgressWhenReady, so a spinner isn't restored for an expansion request
        // made before the stop.
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /********************************
     * Private methods
     ********************************/

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SEQUENTIAL tints the icon with inactiveColor and SHUFFLE with activeColor, keeping
        // whatever drawable the button already shows. Any other mode resets the icon and returns
        // after tinting inactive.
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies one mode to the local list, to the service's list, to the indicator and to
     * preferences, in that order, then shows an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {

        if (playlist != null) {
            // Update the modified playlist
            playlist.shuffleMode = mode;
            // Shuffling reorders the local list at once instead of waiting for the next track
            // change.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            // When the service holds the activity's list itself, the shuffle above already
            // reordered it. Otherwise, or with no local list, the service shuffles its own list.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioServicePlaylist.isSameAs(playlist) : true)) {
                audioServicePlaylist.shuffle();
            }
        }

        // Update the indicator
        updateShuffleIndicator(mode);

        // Persist the setting
        SharedPreferences prefs = getPrefs();
        // commit writes synchronously, so the getShuffleMode call in a following
        // onPrepareOptionsMenu already sees the new mode.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE, mode.name());
                editor.commit();
            }
        }

        // Menu choices pass null and change the mode silently; the indicator button passes a
        // message and gets a toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain icon tinted inactive, ONE_TRACK the repeat-one icon, and ALL_TRACKS the
     * plain icon. Both repeat modes end tinted activeColor, because the final setColorFilter
     * replaces the colorPrimary filter set just before it.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike setShuffleMode, the service is told through its own setRepeatMode rather than by
     * editing its list's field.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            // Update the modified playlist
            playlist.repeatMode = mode;
        }

        // Update the indicator
        updateRepeatIndicator(mode);

        // Persist the setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Separate from getPreferences, which holds the scroll position and playback state; this file
     * holds only the shuffle and repeat mode names.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.briritra.sanfara.AudioActivity", MODE_PRIVATE);
    }

    /**
     * valueOf either returns a constant or throws, so mode stays null only when prefs is null.
     * Only then do the local playlist, the service and finally SEQUENTIAL act as fallbacks.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(PREF_SHUFFLE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same lookup order as getShuffleMode, with OFF as the stored default and the final fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(PREF_REPEAT, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * False while no service is connected or no list exists. Identity is decided by
     * isSamePlaylist, so two separate Playlist instances can still count as the same list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Hands the new playlist to the audio service, keeping its current track and state
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. A service that holds no list simply
        // receives newPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.checkConsistency();
                // Runs when the service holds a different instance. The playing track is carried
                // over: first by the service list's index if it still points at the playing item,
                // then by item match in newPlaylist, then by URI. For example, index 3 whose item
                // no longer matches sends the playing item to indexOf; found at 5, newPlaylist's
                // current index becomes 5.
                if (!audioServicePlaylist.isSameAs(playlist)) {
                    // A list that isn't the same as the one the service plays is not handed over,
                    // so playback from another screen isn't replaced.
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Try to figure out which track is playing in the audio service
                    int trackIndex = audioServicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                // If the track still isn't found, check URI
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // If we found it, set the new index
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Adjust the status to match what the audio service is doing
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached with no service list, or with the same instance, or after the track sync;
            // the service then holds newPlaylist with its retry counter back at 0.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private boolean cachedFileExists(String path) {
        // False without a cache service and for a null or empty name; otherwise it checks the file
        // at the path the cache service derives from the name.
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    /**
     * Only the three RingtoneManager types offered in the context menu are valid; any other type
     * throws IllegalArgumentException, including during the error toasts of setAsRingtone.
     */
    private String getSetAsLabel(int type) {
        int labelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelId);
    }

    /**
     * Besides the ordered checks, an invalid index or a null item shows the could-not-get-item
     * toast, and a null playlist shows the no-playlist toast; every rejection is a long toast and
     * nothing is queued.
     */
    private void setAsRingtone(int index, int type) {

        // Checks run in this order: external storage mounted, valid index, not a live stream, and
        // telephony present for type 1. Only then is the work handed to SetRingtoneService.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(Audio593017.this, getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {

            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {

                // Live streams are refused because there is no file to copy as a sound.
                if (item.type.isLiveStream()) {

                    // Can't set streams
                    Toast.makeText(Audio593017.this, getString(R.string.unable_to_set_live_stream, getSetAsLabel(type)), Toast.LENGTH_LONG).show();

                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {

                    Toast.makeText(Audio593017.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                } else {

                    // The service receives the item, the list's asset folder and the sound type;
                    // its result comes back as a broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(Audio593017.this, SetRingtoneService.class);
                    intent.putExtra("com.briritra.sanfara.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.briritra.sanfara.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                    intent.putExtra("com.briritra.sanfara.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }

            } else {
                Toast.makeText(Audio593017.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio593017.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a plain-text ACTION_SEND for one list row, with text from getListeningText, and
     * starts it only after a valid item produced an Intent.
     */
    private void shareItem(int index) {
        Intent intent = null;
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                String listeningText = getListeningText(item);
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, AppColors.getAppName(Audio593017.this, appNameResId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
            } else {
                Toast.makeText(Audio593017.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio593017.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Builds the share text, for example title "Song", album "A", year "1999" and no artist
     * gives "Song (A, 1999)". URL items append " " plus the URI. An item with no title uses its
     * URI alone. The result is formatted into R.string.listening_to.
     */
    private String getListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String year = item.year;
                String artist = item.artist;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                if (hasAlbum || hasYear || hasArtist) {
                    String details = "";
                    if (hasAlbum) {
                        details += album;
                    }
                    if (hasYear) {
                        // Each later part gets ", " only when something came before it, so artist
                        // alone gives "Song (B)" and album plus artist gives "Song (A, B)".
                        if (details.length() > 0) {
                            details += ", ";
                        }
                        details += year;
                    }
                    if (hasArtist) {
                        if (details.length() > 0) {
                            details += ", ";
                        }
                        details += artist;
                    }
                    title = title + " (" + details + ")";
                }
                text = item.hasShareableUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The text always passes through R.string.listening_to, even when it is empty because the
        // item had neither a title nor a URI.
        return getString(R.string.listening_to, text);
    }

    private void updatePlayButtons(boolean visible) {
        // The argument means "playing": true shows pause and hides play. It is forced false unless
        // the service plays this list, so playback from elsewhere still shows the play button
        // here.
        visible = visible && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick successive messages replace the text on screen instead
            // of queueing separate toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /********************************
     * Service methods
     ********************************/

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The binder must be a ServiceBinder or the cast throws ClassCastException.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            // The connection is now established; serviceBinding keeps its value until onStop
            // resets both flags.
            serviceBound = true;

            refreshPlayerUi();

            // Blink the position while paused
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.startBlinking();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, takes this screen's list without
                // starting playback and with auto-resume turned off.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    // Reset the audio service
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((PlaylistAdapter) adapter).setPlaylist(audioServicePlaylist);
                    }
                }

                // An explicit autoPlayTrack wins over autoPlayPending; each is consumed here so a
                // later reconnect does not replay the track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn last, after any list swap above, using the stored modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.scheduleMerge("Audio593017_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The cache handle is dropped together with the bound flag.
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /********************************
     * UI methods
     ********************************/

    private void requestWriteSettingsPermission(final int permissionRequestCode, final int trackIndex) {
        // The request is stored before the dialog appears, because the answer comes back later
        // through onActivityResult with request code 50.
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system write-settings page for this package; returning from it
                        // delivers request code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.briritra.sanfara"));
                        startActivityForResult(intent, 50);
                        break;
                    // Negative and any other button both abandon the pending request.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio593017.this.permissionRequestCode = -1;
                        Audio593017.this.pendingTrackIndex = -1;
                        break;
                }
            }
        };
        // Dismissing the dialog with back or an outside tap also abandons it.
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                Audio593017.this.permissionRequestCode = -1;
                Audio593017.this.pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, onCancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // The result code doesn't say whether access was granted, so canWriteSettings is
            // checked again; on success the flow moves on to the storage permission step with the
            // stored code and index.
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        handleStoragePermission(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private boolean canWriteSettings() {
        boolean retVal = true;
        // Below API 23 there is no per-app write-settings grant, so access counts as given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
        }
        return retVal;
    }

    /**
     * Second gate of the set-as flow. The request code 1, 2 or 3 doubles as the permission request
     * code, so onRequestPermissionsResult can map it back to ringtone, notification or alarm.
     */
    private void handleStoragePermission(final int permissionRequestCode, int index) {
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The system asks for a rationale after an earlier refusal; the OK button then sends
            // the real permission request with the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio593017.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio593017.this.permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio593017.this.permissionRequestCode = -1;
                                Audio593017.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio593017.this.permissionRequestCode = -1;
                        Audio593017.this.pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, onCancelListener);
            } else {
                // First request, or a refusal marked not to ask again, goes straight to the system
                // prompt.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        } else {
            // Permission has already been granted
            switch (permissionRequestCode) {
                // Codes other than 1, 2 and 3 set nothing here and still clear the pending
                // request.
                default:
                    break;
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int permissionRequestCode, String[] permissions, int[] grantResults) {
        switch (permissionRequestCode) {
            default:
                super.onRequestPermissionsResult(permissionRequestCode, permissions, grantResults);
                break;
            case 1:
                // An empty grantResults, as when the prompt is interrupted, counts as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
        }

        // Reset the permission request
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    private boolean hasTelephony() {
        // Defaults to true when no TelephonyManager is returned, so the ringtone entry stays
        // available on that path; PHONE_TYPE_NONE means the device has no phone radio.
        boolean retVal = true;
        TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tmgr != null) {
            retVal = tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return retVal;
    }

    private void refreshPlayerUi() {
        // Looked up afresh on every call because onStop nulls the field.
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {

            if (audioService != null && isPlayingThisPlaylist()) {

                // Our list is current. Sync up the seek bar.
                progressBar.setEnabled(true);
                // Duration and position are trusted only once the service is prepared; before that
                // the bar just shows 0.
                if (audioService.isPrepared()) {
                    progressBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached yet,
                    // no status is held or the label reads no_track, so an error message already
                    // shown survives.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // A position of -1 shows as 0 and "0:00".
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the one-second progress loop only while playing; the loop ends by
                    // itself once playback stops.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                // Only drags by the user seek, and only when the service plays this list; the
                // current-time label follows the thumb whenever a service exists.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The buttons follow the service's isPlaying, filtered again by updatePlayButtons.
                updatePlayButtons(audioService.isPlaying());

            } else {

                // Our list isn't current. Reset the seek bar.
                progressBar.setEnabled(false);
                // Idle state: disabled bar at 0, play button, "0:00" times, the no_track title and
                // no blinking; rows redraw to drop any playing mark.
                progressBar.setProgress(0);

                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reposts itself every 1000 ms only while the service is playing. A -1 position still reaches
     * setProgress, and ProgressBar clamps it to 0.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && progressBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    progressBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, 1000);
                    return;
                }
            }
        }
    };

    /**
     * Each tick applies the current blinkVisible value and then flips it, so the label alternates;
     * without a current-time view the ticks change nothing.
     */
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The timer is stopped only when the current-time view exists, and the label is then forced
     * visible so blinking never ends on the hidden phase.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stopBlinking();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void applyToolbarTheme(int color) {
        // -1 asks for the toolbar theme's primary text color; without a toolbar_theme attribute
        // activeColor keeps its current value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }
        // inactiveColor becomes the theme's secondary text color derived from activeColor, or
        // stays equal to activeColor when the theme attribute is missing.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        // Play, pause, prev, next and both time labels take activeColor; the two indicators start
        // inactive until updateShuffleIndicator and updateRepeatIndicator retint them.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the title view can't be found, so the text survives into
        // saved state.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the radio item matching the stored mode each time the menu opens. SEQUENTIAL maps
        // to off and any other shuffle mode to on; repeat defaults to off for modes other than
        // ONE_TRACK and ALL_TRACKS.
        MenuItem shuffleModeParentItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeParentItem != null) {
            SubMenu shuffleModeMenu = shuffleModeParentItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem shuffleModeItem = shuffleModeMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeParentItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeParentItem != null) {
            SubMenu repeatModeMenu = repeatModeParentItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = repeatModeMenu.findItem(checkItemId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any case that leaves retVal false is passed on to super at the end.
        boolean retVal = false;

        switch (item.getItemId()) {

            case R.id.refresh:

                // Saves the scroll position and state before the list is rebuilt by expansion.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                retVal = true;
                break;

            case R.id.stop:

                if (audioService != null) {
                    // Stop goes through startService with the service's own action and class, not
                    // through a method call.
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio593017.this, audioService.getClass());
                    startService(intent);
                }
                retVal = true;
                break;

            case R.id.goto_current_track:

                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retVal = true;
                break;

            case R.id.share:

                String listeningText = "";
                // A prepared service supplies its now-playing text plus a shareable URI; otherwise
                // the list's current item is used, and finally the app name. For example,
                // now-playing "Song" with a shareable URI gives listening_to("Song"), one space,
                // then the URI.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }
                        listeningText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = getListeningText(playlist.getCurrentItem());
                }
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, AppColors.getAppName(Audio593017.this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);
                retVal = true;
                break;

            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:

                // Repeat choices apply only when a list exists; without one they fall through to
                // super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retVal = true;
                }
                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retVal = true;
                }
                break;

            case R.id.repeat_mode_off:

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retVal = true;
                }
                break;
        }
        if (!retVal) {
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retVal = false;

        // The menu item id is the track index and the group id the action. onCreateItemContextMenu
        // adds groups 1 to 4 and 6; groups 11 to 19 are also handled here.
        int index = item.getItemId();
        if (index != -1) {

            switch (item.getGroupId()) {

                case 1:

                    // Set ringtone
                    if (ringtoneEnabled) {
                        // Write-settings access is checked first; only once it is granted does the
                        // storage permission step run.
                        if (canWriteSettings()) {
                            handleStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    retVal = true;
                    break;

                case 2:

                    // Set notification
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    retVal = true;
                    break;

                case 3:

                    // Set alarm
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    retVal = true;
                    break;

                case 4:

                    // Share item
                    if (shareEnabled) {
                        shareItem(index);
                    }
                    retVal = true;
                    break;

                // The item is stored first because onPrepareDialog for the progress dialog reads
                // trackInfoItem to start the lookup.
                case 6:

                    // Show track info
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            trackInfoItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    retVal = true;
                    break;

                case 11:

                    // Download the track and play it once it is cached
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        // Only cacheable, non-live items take this path; others are silently
                        // ignored.
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String title = trackItem.title;
                            // The play Intent carries the track index, player type, playlist id,
                            // the manager's action prefix and the title when it is non-empty, so
                            // the service can play the track once it is cached.
                            Intent playIntent = new Intent("com.briritra.sanfara.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.briritra.sanfara.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.briritra.sanfara.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.briritra.sanfara.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.briritra.sanfara.extra.PLAYLIST_MANAGER_PREFIX", Audio593017_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.briritra.sanfara.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio593017_PlaylistManager.createLoadIntent(this, "Audio593017_playlist.json");
                            // Every PendingIntent here gets its own request code from
                            // IdGenerator.nextId(). With flags 0, getService hands back any existing
                            // PendingIntent whose intent and request code match, and it keeps that
                            // one's old extras. A reused code could therefore replay a stale track
                            // index or playlist id.
                            playIntent.putExtra("com.briritra.sanfara.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service receives the PendingIntent directly;
                                // otherwise the same PendingIntent travels in a DOWNLOAD Intent
                                // under AUTOPLAY_INTENT with AUTOPLAY true.
                                if (audioCacheService != null) {
                                    audioCacheService.download(trackItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent intent = new Intent("com.briritra.sanfara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.briritra.sanfara.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.briritra.sanfara.extra.AUTOPLAY", true);
                                    intent.putExtra("com.briritra.sanfara.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    retVal = true;
                    break;

                case 12:

                    // Download
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        // Same fallback as above without auto-play: a bound service queues the
                        // URI, otherwise a DOWNLOAD Intent with AUTOPLAY false is sent.
                        if (trackItem != null && trackItem.isCacheable()) {
                            if (!trackItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(trackItem.uri);
                                } else {
                                    Intent intent = new Intent("com.briritra.sanfara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.briritra.sanfara.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.briritra.sanfara.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    retVal = true;
                    break;

                case 13:

                    // Cancel the download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    retVal = true;
                    break;

                case 14:

                    // Group 14 and group 15 both just play the track.
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    retVal = true;
                    break;

                case 15:

                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    retVal = true;
                    break;

                case 16:

                    // Pause the track if it is the current one
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio593017.this, audioService.getClass());
                        startService(intent);
                    }
                    retVal = true;
                    break;

                case 17:

                    // Stop the track if it is the current one
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio593017.this, audioService.getClass());
                        startService(intent);
                    }
                    retVal = true;
                    break;

                case 18:

                    // Rewind the track to the start
                    boolean resetTrack = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                            }
                            resetTrack = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                            resetTrack = true;
                        }
                        if (resetTrack) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    retVal = true;
                    break;

                case 19:

                    // Delete the cached file
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            // A bound cache service deletes directly; otherwise a DELETE Intent is
                            // sent.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(trackItem.uri);
                            } else {
                                Intent intent = new Intent("com.briritra.sanfara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.briritra.sanfara.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    retVal = true;
                    break;

                default:
                    retVal = super.onContextItemSelected(item);
            }
        } else {
            // Items with id -1 carry no track index and go to super.
            retVal = super.onContextItemSelected(item);
        }

        return retVal;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Only valid indexes get entries, and each entry carries the position as its item id so
        // onContextItemSelected knows the track. The info entry appears only for an existing item,
        // and the ringtone entry also needs telephony.
        if (playlist != null) {

            if (playlist.isValidIndex(position)) {

                AudioItem trackItem = playlist.getItem(position);
                if (trackItem != null) {
                    menu.setHeaderTitle(trackItem.title);
                    menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Ringtone
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }

                // Notification
                if (notificationEnabled) {
                    menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }

                // Alarm
                if (alarmEnabled) {
                    menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }

                // Share
                if (shareEnabled) {
                    menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public final void onPlaylistItemClick(int position) {
        // A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is captured for the spinner, and a spinner requested before the menu
        // existed starts now; otherwise the item is removed and refreshItem nulled.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            // Hands the list to the service and plays its current index; a null playlist sends
            // index 0.
            if (view.getId() == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio593017.this, audioService.getClass());
                    intent.putExtra("com.briritra.sanfara.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.briritra.sanfara.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (view.getId() == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio593017.this, audioService.getClass());
                    startService(intent);
                }
            } else if (view.getId() == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio593017.this, audioService.getClass());
                    startService(intent);
                }
            } else if (view.getId() == R.id.prev) {
                // When the service plays this list it steps the service; otherwise only the local
                // index moves and the rows redraw, without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio593017.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio593017.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (view.getId() == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio593017.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio593017.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (view.getId() == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (view.getId() == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF,
                // with a toast each time.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                }
            }
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, which are told apart by the which argument; cancelling
        // the dialog runs the separate cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio593017_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, bannerLayout);
    }

    /**
     * Asks the manager to read the JSON file, passing the allowed age in milliseconds; the answer
     * is handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.briritra.sanfara.Audio593017.PlaylistManager.action.LOAD", null, this, Audio593017_PlaylistManager.class);
        intent.putExtra("com.briritra.sanfara.PlaylistManager.extra.FILENAME", "Audio593017_playlist.json");
        intent.putExtra("com.briritra.sanfara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Publishes playlist as the manager's current list first, then sends the SAVE request naming
     * the same JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.briritra.sanfara.Audio593017.PlaylistManager.action.SAVE", null, this, Audio593017_PlaylistManager.class);
        intent.putExtra("com.briritra.sanfara.PlaylistManager.extra.FILENAME", "Audio593017_playlist.json");
        Audio593017_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void savePlaylistState() {
        // Nothing is written without a layout manager. NO_POSITION, when no row is fully visible,
        // is stored as 0; with a list, its playback state name and current index are stored too.
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_SCROLL_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Unlike onCreate's non-expandable path, the builder gets no tracks. The manager receives the
     * four resource array ids, the file name and a request to save after expanding, and the
     * spinner starts.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.briritra.sanfara.Audio593017.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio593017_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.assetPath = "Audio593017/" + "playlist_1032548_845013_593017";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Playlist expandablePlaylist = builder.build();
        Audio593017_PlaylistManager.setCurrentPlaylist(expandablePlaylist);
        intent.putExtra("com.briritra.sanfara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio593017_track_files);
        intent.putExtra("com.briritra.sanfara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio593017_track_titles);
        intent.putExtra("com.briritra.sanfara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio593017_track_descriptions);
        intent.putExtra("com.briritra.sanfara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio593017_track_types);
        intent.putExtra("com.briritra.sanfara.PlaylistManager.extra.FILENAME", "Audio593017_playlist.json");
        intent.putExtra("com.briritra.sanfara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and swaps its list afterwards, then scrolls to the
     * saved index. Then it consumes a pending auto-play: it plays when the service is stopped, or
     * paused on another list, so a paused track of this list is not replaced.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio593017.this, Audio593017.this, this, playlist, R.layout.audio_list_row_audio593017));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int restoreIndex = preferences.getInt(KEY_SCROLL_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(restoreIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Nothing pending means an early return before autoPlayPending is touched.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void startRefreshProgress() {
        // Without the menu item, the request is remembered in startProgressWhenReady and honoured
        // by onCreateOptionsMenu.
        startProgressWhenReady = refreshItem == null;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
        }
    }

    private void stopRefreshProgress() {
        // Removing the action view brings back the item's normal icon, and the remembered request
        // is dropped.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    private void playTrack(int index) {

        if (playlist != null) {
            // The local index is set first, so the adapter row and the Intent agree on the track.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        // Nothing is sent when the adapter has no item at that index or no service is connected.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio593017.this, audioService.getClass());
            intent.putExtra("com.briritra.sanfara.extra.TRACK_INDEX", index);
            startService(intent);
            // The title view is dropped so the next setTrackTitle looks it up again.
            titleView = null;
            // When not bound, the play Intent is also used to bind, and the UI refresh is left to
            // onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /********************************
     * Track Info
     ********************************/

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // A new view is inflated for each dialog creation; its fields are filled in
                // onPrepareDialog, which runs on every showDialog.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both mark the dialog closed, so
                                // onSaveInstanceState stops saving it as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:

                // Cancelling stops the running task and removes the dialog, so the next request
                // builds a fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {

            // Fields are filled only while showingTrackInfo is set. Each optional field hides its
            // heading, divider and text when empty, and the title falls back to
            // track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {

                View headingView;
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll restore is posted so it runs after the dialog's layout; it is
                        // set up only when a description exists.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {

            // The lookup starts here rather than in the menu handler, so a restored progress
            // dialog restarts it after rotation.
            AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {

                    // A live stream whose URI matches lastBadHtml skips the network lookup and
                    // shows empty stream details.
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        LiveTrackInfoCallback callback = new LiveTrackInfoCallback(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    FileTrackInfoCallback callback = new FileTrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        String uri = item.uri;
                        // The list is still loading when a restored dialog restarts the lookup; the asset then
                        // can't be opened, and the item's own title and description show.
                        String playlistFolder = playlist == null ? null : playlist.assetFolder;
                        String assetFilename = uri;
                        // A null or empty folder opens the URI as the asset name; folder "f" and
                        // URI "a.mp3" open "f/a.mp3".
                        if (playlistFolder != null) {
                            if (!"".equals(playlistFolder)) {
                                assetFilename = playlistFolder + "/" + uri;
                            }
                        }
                        // openFd throws for a missing asset and for one stored compressed; then
                        // the item's own details are shown through a posted ShowTrackInfoRunnable.
                        try {
                            AssetFileDescriptor afd = getAssets().openFd(assetFilename);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no item to look up, an error runnable is posted instead.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    private boolean isNewBadHtml(String uri) {
        // True for any non-null URI other than the one recorded in lastBadHtml.
        return uri != null && !uri.equals(lastBadHtml);
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo streamStatus) {
        // Task and item are cleared first, so a rotation after this point no longer restarts the
        // lookup; the dialog work itself runs on the UI thread through the handler.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastText = "";
                    // ShoutcastInfo.empty() is compared by reference, so only that exact instance
                    // counts as no stream data.
                    if (streamStatus != null && streamStatus != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        // The stream's song title is appended after two line separators, so it
                        // appears as its own paragraph under the item title.
                        if (streamStatus.getSongTitle().length() > 0) {
                            trackInfoTitle += lineSeparator + lineSeparator + streamStatus.getSongTitle();
                        }
                        // A non-zero streamStatus reads as online; listener counts, peak, maximum
                        // and bitrate follow on separate lines.
                        shoutcastText = (streamStatus.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        shoutcastText += lineSeparator;
                        shoutcastText += getString(R.string.metadata_current_listeners, Integer.valueOf(streamStatus.currentListeners), Integer.valueOf(streamStatus.uniqueListeners));
                        shoutcastText += lineSeparator;
                        shoutcastText += getString(R.string.metadata_peak_listeners, Integer.valueOf(streamStatus.peakListeners));
                        shoutcastText += lineSeparator;
                        shoutcastText += getString(R.string.metadata_max_listeners, Integer.valueOf(streamStatus.maxListeners));
                        shoutcastText += lineSeparator;
                        shoutcastText += getString(R.string.metadata_bitrate, Integer.valueOf(streamStatus.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are always cleared; only the title, stream text and
                    // the item's description are shown.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Assigned by whoever creates the task, before execute; doInBackground dereferences it
         * without a null check.
         */
        Audio593017 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both cache preferences are read once per run, before the loop.
                boolean storageAvailable = CachePrefs.isCacheEnabled();
                boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // If another list is playing, an empty item stands in, so no row counts as
                    // current.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrent = trackItem.isSameItem(currentItem);
                            // Rows unknown to the cache skip the consistency checks but can still
                            // receive the player state below.
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached flag without its file, or with caching off, is cleared.
                                // A DOWNLOADED state becomes cached when the file exists,
                                // otherwise it resets to NONE.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items are re-queued only when automatic downloads are
                                // allowed and the item is cacheable and not live.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(trackItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes the player's state: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and no change when the player is
                            // neither.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState playerStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playerStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playerStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playerStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, playerStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the cache flags are checked against the files; play
                    // states are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list redraws only when something changed and the task wasn't cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
