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
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

import com.briritra.sanfara.AudioService.PlaybackState;
import com.briritra.sanfara.CacheItem.CacheState;
import com.briritra.sanfara.Playlist.RepeatMode;
import com.briritra.sanfara.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control bar, and PlaylistAdapter calls back into
 * it: row taps arrive in onPlaylistItemClick and row menus are built by onCreateItemContextMenu.
 */
public class Audio593011 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * Context-menu group ids. Each menu entry's item id carries the row index, and
     * onContextItemSelected switches on the group to choose the action. The ringtone, notification
     * and alarm groups double as permission request codes, which ensureStoragePermission issues
     * and onRequestPermissionsResult switches on.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Sound kinds passed to setTrackAsSound, sent on to SetRingtoneService as its RINGTONE_TYPE
     * extra and turned into a label by getSoundTypeName, which throws for any value outside these
     * three.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;

    /**
     * Request code for the system write-settings screen. onActivityResult resumes a pending sound
     * request only for this code.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private ServiceHolder cacheServiceHolder;
    /**
     * Raised in onRetainCustomNonConfigurationInstance and lowered again in onPause.
     */
    private boolean retainingInstance;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Whether the options menu keeps its refresh item. It is set only for expandable playlists and
     * is saved across recreation so the menu looks the same afterwards.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh-spinner request made before the refresh menu item existed, so
     * onCreateOptionsMenu can start the spinner once it finds the item. stopRefreshAnimation
     * clears it.
     */
    private boolean progressWhenReady;
    /**
     * True when the playlist has to go through the playlist manager (load, expand, save) rather
     * than being built from resources in onCreate. It decides whether onStop saves and whether
     * onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Set to false on every creation; refreshPlaylistView and the service connection start row 0
     * when it is set.
     */
    private boolean autoPlayPending;
    /**
     * A sound request waiting on a permission prompt: the menu group and the row index, both -1
     * when nothing is pending. They are written before any prompt and reset once the request runs
     * or is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Row index taken from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * refreshPlaylistView or onServiceConnected gets to it first consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Last text written to the track title. It is kept even while no view exists, saved across
     * recreation, and compared with the no_track string to tell a placeholder apart from a real
     * title.
     */
    private String statusText;
    private int toolbarColor;

    private static boolean initialized = true;
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

    /**
     * Filled from the binder in audioConnection. The two flags let onStart skip binding while a
     * bind is already in flight, and let onStop unbind in either state.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Feature switches for the share action and the sound entries of the row menu; every guard in
     * this class reads them as true.
     */
    private boolean shareMenuShown = true;
    private boolean shareEnabled = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    /**
     * Resource id for the app-wide color source, -1 until onCreate resolves it through AppColors.
     * The share fallbacks pass it to AppColors.getAppName.
     */
    int appNameResId = -1;
    /**
     * Tints for the controls, replaced by applyToolbarTheme. The active tint marks controls and
     * modes that are on, and the inactive tint marks indicators whose mode is off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Refresh menu item captured in onCreateOptionsMenu, or null when the menu has no refresh
     * entry. The spinner methods act on it only when it is set.
     */
    private MenuItem refreshItem;
    /**
     * The blinker flips blinkView, the current-time label, between shown and hidden; blinkVisible
     * holds which way the next run goes.
     */
    private boolean blinkVisible = false;
    private TextView blinkView;
    /**
     * Display rotation recorded once in onCreate, -1 if no display was returned.
     */
    private int displayRotation = -1;
    /**
     * View references looked up on first use and nulled in onStop, so the next use after a restart
     * finds them again.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView trackTitleView;

    // Track info dialog
    //
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids of the two managed dialogs: the track-info sheet and the indeterminate progress dialog
     * shown while its data is looked up.
     */
    static final int DIALOG_LOAD_INFO = 3;
    /**
     * Content view of the info dialog, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, restored by a posted scrollTo and reset to 0 whenever
     * new info arrives.
     */
    int trackInfoScrollY;
    /**
     * True while the info sheet is meant to be visible. Both ways of closing it clear the flag,
     * and onPrepareDialog fills nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown in the info dialog. showTrackInfo fills them, and they are saved and restored so
     * a recreated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up. A non-null value means a lookup is pending, and it is
     * saved so onCreate can restart it and reload the playlist at once.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task, if any; cancelled from the progress dialog's cancel listener and from
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose status page was missing or unusable. hasNewHtml skips the
     * status lookup for exactly this uri, and only one uri is remembered at a time.
     */
    volatile String lastBadHtml;

    // Cache service
    //
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Background pass that reconciles cache records with the playlist; onStop cancels it and drops
     * the reference.
     */
    private CacheSyncTask cacheTask;

    /**
     * Gives "audio_event", the lower-cased type name followed by a fixed suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio593011_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Replaces the refresh item's view with an indeterminate progress layout. progressWhenReady is
     * raised first and cleared only when the item exists, so a request made before
     * onCreateOptionsMenu is remembered and replayed there.
     */
    private void startRefreshAnimation() {
        progressWhenReady = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressWhenReady = false;
        }
    }

    /**
     * Restores the normal refresh icon and drops any remembered request, so a menu created later
     * doesn't start the spinner again.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * Asks the playlist manager service to read Audio593011_playlist.json. The outcome returns as
     * a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     * maxAgeInMillis is passed through as given; the callers here send 0 or one day (86,400,000
     * ms).
     */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent intent = new Intent("com.briritra.sanfara.Audio593011.PlaylistManager.action.LOAD", null, this,
                Audio593011_PlaylistManager.class);
        intent.putExtra("com.briritra.sanfara.PlaylistManager.extra.FILENAME", "Audio593011_playlist.json");
        intent.putExtra("com.briritra.sanfara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    /**
     * The playlist travels through the manager's static setter, not through the intent, so
     * setCurrentPlaylist has to run before startService for the SAVE request to see it.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.briritra.sanfara.Audio593011.PlaylistManager.action.SAVE", null, this,
                Audio593011_PlaylistManager.class);
        intent.putExtra("com.briritra.sanfara.PlaylistManager.extra.FILENAME", "Audio593011_playlist.json");
        Audio593011_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A defaultColor of -1 means the active tint is derived from the toolbar theme's primary text
     * color; any other value is used as given. With -1 and no toolbar theme, activeColor keeps its
     * previous value. The inactive tint is the theme's secondary text color computed from the
     * active one.
     */
    private void applyToolbarTheme(int defaultColor) {
        if (defaultColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                defaultColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                activeColor = defaultColor;
            }
        } else {
            activeColor = defaultColor;
        }

        // Without a toolbar theme, the inactive tint is the same as the active one.
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId),
                    activeColor);
        }

        // Buttons and labels get the active tint. Each view may be missing from the inflated
        // control layout, so each lookup is null-checked on its own.
        ImageView img = (ImageView)findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView)findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        img = (ImageView)findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView)findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators start inactive; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active tint when their mode is on.
        img = (ImageView)findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Service status, ringtone results and playlist-manager results all arrive as local
        // broadcasts through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio593011_activity_title);

        // The control bar is inflated from a ViewStub into this layout; if inflation returns
        // nothing, the stub is hidden instead.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps whatever id its own layout gives it.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached for updatePlayPauseButtons, which also looks them up itself if
        // they are still null. All six controls send their clicks to onClick.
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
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

        // The layout must contain the recycler view, since it is used without a null check.
        // setHasFixedSize lets row changes skip re-measuring the list.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Resolve the app-wide color
        //
        if (appNameResId == -1) {
            appNameResId = AppColors.getSourceId(this);
        }

        // Becomes true when the saved bundle carried a pending info lookup. That, like an open
        // info dialog, makes the playlist load with a zero max age below.
        boolean restoredState = false;
        if (savedInstanceState != null) {
            // Every key read here is written under the same name in onSaveInstanceState; a key
            // missing on one side comes back as null, false or 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoredState = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored title is shown at once, before the service has connected and reported
            // anything.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The AutoPlayTrack extra picks a row to start once both the playlist and the service are
        // ready.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromMediaNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is sent, because its
        // broadcast will deliver the playlist anyway.
        boolean loadingOrExpanding = Audio593011_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadingOrExpanding) {
            // isExpandable inspects the track type and file arrays to decide whether the list
            // needs the manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio593011_track_types,
                    R.array.Audio593011_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Zero when the info dialog was open or its lookup pending, otherwise one day:
                // 86,400,000 ms.
                long maxAge = ((showingTrackInfo || restoredState) ? 0 : 86400000L);
                loadPlaylist(maxAge);
            } else {
                // A static list is built synchronously from the four resource arrays, with the
                // saved shuffle and repeat modes, and shown immediately. Auto-play then waits for
                // the service connection.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.assetPath = "Audio593011/playlist_1032548_845013_593011";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio593011_track_files,
                        R.array.Audio593011_track_titles, R.array.Audio593011_track_descriptions,
                        R.array.Audio593011_track_types);
                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                // The playlist records this class's name.
                resourceBuilder.activityClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flag is computed here; after recreation the restored
            // value is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio593011_track_types,
                        R.array.Audio593011_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion still running gets its spinner back. The PLAYLIST_EXPANDED broadcast,
            // or an ERROR broadcast for expanding, stops it.
            if (Audio593011_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Bind the volume keys to the music stream
        //
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ads
        //
        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, ad);

        // Remember the current screen rotation
        //
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Recorded once per creation; rotating the device recreates the activity and records it
        // again.
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Set up the color theme
        //
        applyToolbarTheme(-1);
    }

    /**
     * Loads the content ad into the same container after the base class's delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Refreshes the player type, binds to AudioService, registers the three local receivers, and
     * then syncs the controls with whatever service state is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        //
        if (serviceBound == false && serviceBinding == false) {
            // The flag is raised before bindService, so a second onStart that comes before
            // onServiceConnected does not bind twice.
            serviceBinding = true;

            // BIND_AUTO_CREATE creates the service if it isn't running. The bind intent carries
            // the START action and player type 0.
            Intent serviceIntent = new Intent("com.briritra.sanfara.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.briritra.sanfara.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the broadcast receivers
        //
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only when its field is null. onStop
            // unregisters and nulls all three, so every start has exactly one registration of
            // each.
            IntentFilter intentFilter = new IntentFilter("com.briritra.sanfara.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.briritra.sanfara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.briritra.sanfara.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.briritra.sanfara.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.briritra.sanfara.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Results reported by SetRingtoneService after setTrackAsSound dispatches work to it.
            IntentFilter intentFilter = new IntentFilter("com.briritra.sanfara.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.briritra.sanfara.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // Outcomes of the LOAD, SAVE and EXPAND requests sent to the playlist manager,
            // including its ERROR report.
            IntentFilter intentFilter = new IntentFilter(
                    "com.briritra.sanfara.Audio593011.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.briritra.sanfara.Audio593011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.briritra.sanfara.Audio593011.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.briritra.sanfara.Audio593011.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.briritra.sanfara.Audio593011.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Update the UI
        //
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only an expandable playlist is saved, and not while the manager is already saving or
        // expanding it.
        if (playlistExpandable) {
            if (!Audio593011_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // cancel(true) may interrupt the background pass, and its loops also stop at the next
        // isCancelled check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding is needed when a bind is still pending too, since bindService has already been
        // issued.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Receivers are nulled after unregistering so that onStart registers fresh ones.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached title view and seek bar are dropped. While seekBar is null, position
        // broadcasts and the progress updater leave the bar alone.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressWhenReady, so an options menu built later comes up without the
        // spinner.
        stopRefreshAnimation();
    }

    /**
     * bgColor -1 leaves the control bar's background unchanged. lightColor goes to
     * applyToolbarTheme, where -1 again means "take the theme's text color".
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int lightColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(lightColor);
    }

    /**
     * statusText is set even when the view is missing, so the title survives until a view exists
     * and is saved in onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * False without a service or a playlist; otherwise Playlist.isSamePlaylist decides whether the
     * service holds this screen's list. The seek bar, the buttons and every service broadcast
     * depend on this check.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService == null || playlist == null) {
            return false;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        return playlist.isSamePlaylist(servicePlaylist);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The same label is what the blinker flashes while playback is paused.
     */
    private void setCurrentTimeText(String text) {
        if (blinkView == null) {
            blinkView = (TextView)findViewById(R.id.time_current);
        }
        if (blinkView != null) {
            blinkView.setText(text);
        }
    }

    /**
     * The label is forced visible after stopping, because the blinker may have left it hidden.
     * Nothing happens before blinkView has been looked up once.
     */
    private void stopBlinking() {
        if (blinkTimer != null && blinkView != null) {
            blinkTimer.stopBlinking();
            blinkView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar again and syncs every control from the service. If the service is on
     * this playlist, the bar spans the track's duration, the labels show position and length, and
     * a one-second updater runs while playing. Otherwise the bar is disabled, both labels read
     * 0:00, the title shows no_track and the rows are redrawn. Without a seek bar in the layout it
     * returns at once.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when no title view is cached, no text has been set,
                // or the no_track placeholder is showing, so a title already on screen stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                String time;
                int seekPosition = audioService.getCurrentPosition();
                // -1 means the position is unknown, so the label reads 0:00 and the thumb sits at
                // the start.
                if (seekPosition == -1) {
                    time = "0:00";
                    seekBar.setProgress(0);
                } else {
                    seekBar.setProgress(seekPosition);
                    time = TimeFormatter.format(seekPosition);
                }
                setCurrentTimeText(time);

                // A duration of -1 likewise leaves the total at 0:00.
                time = "0:00";
                int duration = audioService.getDuration();
                if (duration != -1) {
                    time = TimeFormatter.format(duration);
                }
                setTotalTimeText(time);

                // The updater is posted only while playing; it then reposts itself each second for
                // as long as the service keeps playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Before the service has prepared its track, the bar just sits at the start.
                seekBar.setProgress(0);
            }
            // A new listener is attached on every call and replaces the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user count. The setProgress calls from the updater and the
                    // receiver also arrive here, with fromUser false, and are ignored. The label
                    // follows the thumb even when the service is on another playlist, but no seek
                    // is sent then.
                    if (fromUser == true && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        String time = TimeFormatter.format(progress);
                        setCurrentTimeText(time);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Nothing
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Nothing
                }
            });
            // Passes the service's playing flag; updatePlayPauseButtons checks the playlist again
            // on its own.
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Rows are rebound so that they show the reset state.
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Runs before onStart when the activity comes back from the background. For expandable lists
     * it resets the ads and acts on the status the manager recorded: EXPANDED starts a new
     * expansion, SAVED reloads the file with a one-day max age, and any other status does nothing
     * here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus playlistStatus = Audio593011_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Every key written here is read back in onCreate. Renaming one on only one side quietly loses
     * that value on recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a lookup is pending; onCreate takes its presence to mean a lookup
        // must be restarted.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the sheet is showing. Otherwise
        // no offset is written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Keeps a pending spinner request, the refresh item's presence and the expandable flag
        // across recreation.
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Lets onCreate show the same title before the service reconnects.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration-change retention; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the list position and playback state every time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Cancels a running info lookup and stops the blinker before the base teardown. The service
     * reference is dropped here; the binding itself was released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        if (blinkTimer != null) {
            blinkTimer.stopBlinking();
        }
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sends an EXPAND request. A playlist shell with the asset path, load mode, saved modes and
     * class name goes to the manager through its static setter, and the intent carries the ids of
     * the four resource arrays to expand plus the JSON file to save to afterwards. The spinner
     * runs until PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.briritra.sanfara.Audio593011.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio593011_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.assetPath = "Audio593011/playlist_1032548_845013_593011";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio593011_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.briritra.sanfara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio593011_track_files);
        intent.putExtra("com.briritra.sanfara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio593011_track_titles);
        intent.putExtra("com.briritra.sanfara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio593011_track_descriptions);
        intent.putExtra("com.briritra.sanfara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio593011_track_types);
        intent.putExtra("com.briritra.sanfara.PlaylistManager.extra.FILENAME", "Audio593011_playlist.json");
        intent.putExtra("com.briritra.sanfara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list, restores the saved scroll position, and then serves
     * at most one pending auto-play. The adapter is created on the first call and later only given
     * the new playlist, so existing view holders are reused.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio593011);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is the first fully visible row that savePlaybackState stored in the activity's
        // own preferences; it defaults to 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int currentIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentIndex);
            }
        }

        // Auto-play needs both a playlist and a service. Without them the request stays for
        // onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }

        // A requested row starts only when the service is stopped or is paused on another
        // playlist, so a track of this list that is playing or paused is left alone. Example:
        // AutoPlayTrack 2 while the service is paused on this list leaves it paused; autoPlayTrack
        // still becomes -1, so the request is used once.
        if (autoPlayTrack >= 0) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(0);
            }
        } else {
            // With no request pending, autoPlayPending is left as it is.
            return;
        }
        autoPlayPending = false;
    }

    /**
     * Named preferences file for the shuffle and repeat settings. It is separate from
     * getPreferences, which holds this activity's list position and playback state.
     */
    private SharedPreferences getPreferencesStore() {
        return getSharedPreferences("com.briritra.sanfara.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, and, when there is a
     * playlist, its playback state name and current index. commit writes synchronously, so the
     * values are on disk before onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Reads the persisted shuffle mode, SEQUENTIAL when none was ever stored. setShuffleMode is
     * the only writer here and stores mode.name(), which ShuffleMode.valueOf maps back; valueOf
     * throws for any text that isn't a constant's name.
     */
    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null) {
            mode = ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name())
            );
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same scheme for repeat: REPEAT_MODE holds a RepeatMode name written by setRepeatMode, and
     * OFF is used when the key is absent.
     */
    private RepeatMode getSavedRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null) {
            mode = RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            RepeatMode.OFF.name())
            );
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * SHUFFLE keeps the current icon and tints it active. SEQUENTIAL and every other value restore
     * the plain shuffle icon with the inactive tint. A null mode would throw in the switch, so
     * callers pass a resolved mode.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton buttonShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (buttonShuffle == null) {
            return;
        }
        switch (mode) {
            case SHUFFLE:
                buttonShuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
            default:
                Drawable icon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                buttonShuffle.setImageDrawable(icon);
                buttonShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * ONE_TRACK gets the repeat-one icon. OFF and ALL_TRACKS share the plain repeat icon and
     * differ only in tint: inactive for OFF, active for ALL_TRACKS. Unknown values are drawn like
     * OFF.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView buttonRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonRepeat == null) {
            return;
        }
        switch (mode) {
            case OFF:
                Drawable icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                buttonRepeat.setImageDrawable(icon);
                buttonRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                icon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                buttonRepeat.setImageDrawable(icon);
                buttonRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                buttonRepeat.setImageDrawable(icon);
                int colorPrimary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                buttonRepeat.setColorFilter(colorPrimary);
                buttonRepeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                buttonRepeat.setImageDrawable(icon);
                buttonRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's, reshuffling on SHUFFLE,
     * then updates the indicator, persists the name and shows the optional toast. Switching to
     * SEQUENTIAL only sets the field; no playlist method is called.
     */
    private void setShuffleMode(ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // When isSameAs reports the service playlist as the activity's own, the shuffle above is
        // taken to cover it; otherwise the service playlist is shuffled on its own.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                if (playlist == null || servicePlaylist.isSameAs(playlist) != true){
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Persisted synchronously, so getSavedShuffleMode returns the new mode right away, for
        // instance when the menu is prepared next.
        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // A null or empty text shows nothing; selections from the options menu pass null.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The service gets the mode through its own setter even while it holds another playlist,
     * whereas the activity's playlist gets the field directly. The indicator, preference and toast
     * follow as in setShuffleMode.
     */
    private void setRepeatMode(RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Checks the submenu entries that match the persisted modes each time the menu is about to
     * show. Any shuffle mode other than SEQUENTIAL checks the "on" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu modeMenu = mi.getSubMenu();
            if (modeMenu != null) {
                ShuffleMode mode = getSavedShuffleMode();
                int itemId = (mode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                mi = modeMenu.findItem(itemId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu modeMenu = mi.getSubMenu();
            if (modeMenu != null) {
                RepeatMode mode = getSavedRepeatMode();
                int itemId;
                // A repeat mode without an entry of its own falls back to the "off" entry.
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                mi = modeMenu.findItem(itemId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Pins share as an always-visible action when enabled and removes it otherwise. The refresh
     * item is kept only when needRefreshAction is set, and its reference is stored for the spinner
     * methods; a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // With no refresh item, startRefreshAnimation can only record a request.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Cases that leave handled true return true here. The others, including both shuffle entries
     * and the repeat entries when there is no playlist, go to the base class, and its result is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent = null;

        switch (item.getItemId()) {
            // The shuffle entries change the mode without a toast and then still pass the item to
            // the base class.
            case R.id.shuffle_mode_on: {
                ShuffleMode mode = ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                ShuffleMode mode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                handled = false;
                break;
            }
            // The repeat entries need a playlist; without one the item goes to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.OFF;
                    setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    RepeatMode mode = RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                } else {
                    handled = false;
                }
                break;
            // Stores the scroll position and state first, then asks the manager to rebuild the
            // list from its sources, with the spinner running meanwhile.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                String eventName = getAnalyticsEventName();
                String activityName = getActivityTitleForAnalytics();
                break;
            // The share text prefers the service's prepared track: the listening_to text for its
            // title, then the track's uri if it is shareable. Otherwise it uses the playlist's
            // current item through buildNowPlayingText, and failing both the app name. Example:
            // title "Intro" with a shareable uri gives the listening_to text for "Intro", a space
            // and the uri.
            case R.id.share:
                String text = "", title, fallback;
                if (audioService != null && audioService.isPrepared()) {
                    title = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(audioItem);
                }
                // Empty text falls back to the listening_to text for the app name, so the share
                // sheet doesn't get an empty message.
                if (text.length() == 0) {
                    fallback = AppColors.getAppName(this, appNameResId);
                    text = getString(R.string.listening_to, fallback);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            case R.id.goto_current_track:
                intent = null;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Stop is sent as the service's own intent action, like the other playback commands.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    intent = null;
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
            if (handled) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * A menu is built only for a valid row. Each entry's item id is the row index, which
     * onContextItemSelected reads back, and its group picks the action. The ringtone entry also
     * needs a phone radio, as hasTelephony reports.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
        if (playlist != null && playlist.isValidIndex(listIndex)) {
            AudioItem item = playlist.getItem(listIndex);
            if (item != null) {
                String title = item.title;
                menu.setHeaderTitle(title);
                menu.add(MENU_GROUP_TRACK_INFO, listIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                // A null item still gets the sound and share entries under a generic header, but
                // no track-info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(MENU_GROUP_RINGTONE, listIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION, listIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM, listIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, listIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative indexes are ignored; any other row goes to playTrack.
     */
    @Override
    public void onPlaylistItemClick(int listIndex) {
        if (listIndex < 0) {
            return;
        }

        playTrack(listIndex);

        String eventName = getAnalyticsEventName();
        String activityName = getActivityTitleForAnalytics();
    }

    /**
     * An item id of -1 carries no row and goes to the base class. Otherwise the group selects the
     * action on that row. Every known group returns true, even when a guard skipped the action;
     * unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int ndx = item.getItemId();
        if (ndx == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        switch (item.getGroupId()) {
            // Track info starts by showing the progress dialog; onPrepareDialog then starts the
            // lookup for trackInfoItem.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(ndx);
                    if (audioItem != null) {
                        boolean isStream = audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_LOAD_INFO);
                    }
                }
                break;

            // The sound entries need WRITE_SETTINGS first (Android 6.0 and later) and then storage
            // permission. Each step may stop at a prompt and resume from its result callback with
            // the pending request saved in the fields.
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(MENU_GROUP_RINGTONE, ndx);
                    } else {
                        requestWriteSettings(MENU_GROUP_RINGTONE, ndx);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(MENU_GROUP_NOTIFICATION, ndx);
                    } else {
                        requestWriteSettings(MENU_GROUP_NOTIFICATION, ndx);
                    }
                }
                break;

            case MENU_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(MENU_GROUP_ALARM, ndx);
                    } else {
                        requestWriteSettings(MENU_GROUP_ALARM, ndx);
                    }
                }
                break;

            // Shares the row's description, falling back to the listening_to text for the app
            // name. A missing item or playlist shows an error toast and sends nothing.
            case MENU_GROUP_SHARE:
            	String text;
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(ndx);
                        if (audioItem != null) {
                            text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = AppColors.getAppName(this, appNameResId);
                                text = getString(R.string.listening_to, text);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Builds the play request the cache service fires once the download completes: a PLAY
            // intent for this row with the playlist id, manager prefix, title and a nested
            // PendingIntent that reloads the playlist file. Live streams and items that can't be
            // cached are skipped.
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(ndx);
                    if (audioItem != null
                            && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator. With
                        // flags 0, getService would otherwise return an existing matching
                        // PendingIntent with its old extras, which would carry the wrong track.
                        int playRequestId = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent serviceIntent = new Intent("com.briritra.sanfara.audio.action.PLAY", null, this,
                                AudioService.class);
                        serviceIntent.putExtra("com.briritra.sanfara.extra.TRACK_INDEX", ndx);
                        serviceIntent.putExtra("com.briritra.sanfara.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            serviceIntent.putExtra("com.briritra.sanfara.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        serviceIntent.putExtra("com.briritra.sanfara.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio593011_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("com.briritra.sanfara.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio593011_PlaylistManager.createLoadIntent(this,
                                "Audio593011_playlist.json");
                        serviceIntent.putExtra("com.briritra.sanfara.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, playRequestId, serviceIntent, 0);
                        if (playIntent != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes out as a DOWNLOAD intent with AUTOPLAY set and the play
                            // PendingIntent attached.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.briritra.sanfara.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.briritra.sanfara.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.briritra.sanfara.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.briritra.sanfara.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download without playback: it is queued on the bound service or sent as a DOWNLOAD
            // intent with AUTOPLAY false.
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(ndx);
                    if (audioItem != null
                            && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        } else {
                            intent = new Intent("com.briritra.sanfara.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.briritra.sanfara.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.briritra.sanfara.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case MENU_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(ndx);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case MENU_GROUP_PLAY:
            case MENU_GROUP_RESUME:
                playTrack(ndx);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the service's current track of this
            // playlist. Retries are reset and auto-resume is turned off before the action is sent.
            case MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null) {
                    if ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(ndx)) == true) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        intent = null;
                    }
                }
                break;

            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    if ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(ndx)) == true) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        intent = null;
                    }
                }
                break;

            // On the current track, reset rewinds playback and clears its stored progress; on
            // another row it only clears stored progress, which needs the bound cache service.
            // Rows are redrawn only when something changed.
            case MENU_GROUP_RESET:
                boolean refresh = false;
                if (audioService != null && playlist != null) {
                    if ((playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(ndx)) == true) {
                        refresh = true;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(ndx), 0);
                        }
                    } else if (cacheService != null) {
                        refresh = true;
                        cacheService.setItemProgress(playlist.getItemUri(ndx), 0);
                    }
                }
                if (refresh == true) {
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the row's cached file, directly through the bound service or through a
            // DELETE intent.
            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(ndx);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.briritra.sanfara.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.briritra.sanfara.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Reuses one Toast, so a new message replaces the one on screen instead of waiting behind it.
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Creates a managed dialog once per id, until removeDialog drops it; its content is filled in
     * onPrepareDialog, which runs before every showing. Other ids go to the base class.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        ProgressDialog pd;
        switch(id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated without a parent and kept in trackInfoView, which is the only handle
                // onPrepareDialog and onSaveInstanceState have on its fields.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing clear the flag, so a recreation doesn't
                                // reopen the sheet.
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
                break;

            case DIALOG_LOAD_INFO:
                pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling drops the running lookup and removes the dialog, so the next request
                // builds a fresh one. When no task is running, cancelling does nothing more.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_LOAD_INFO);
                        }
                    }
                });
                dialog = pd;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info sheet, copies the stored texts into its views. For the progress dialog, starts
     * a lookup for trackInfoItem, and that happens on every showing, including the one the
     * framework replays after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled until showTrackInfo has set the texts and raised the flag.
            if (showingTrackInfo == false || trackInfoView == null) {
                return;
            }
            TextView tv;
            View hdr;
            View line;

            tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                // An empty title shows the track_has_no_title text. The other sections instead
                // hide their heading, divider and text together.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    tv.setText(trackInfoTitle);
                } else {
                    tv.setText(getString(R.string.track_has_no_title));
                }
            }

            // Each optional section shows its heading, divider and text only when its value is
            // non-empty.
            hdr = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (hdr != null) {
                    hdr.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (hdr != null) {
                    hdr.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            hdr = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (hdr != null) {
                    hdr.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (hdr != null) {
                    hdr.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            hdr = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (hdr != null) {
                    hdr.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (hdr != null) {
                    hdr.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            hdr = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (hdr != null) {
                    hdr.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (hdr != null) {
                    hdr.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            hdr = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (hdr != null) {
                    hdr.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied from a posted runnable, after layout has
                    // measured the description; an immediate scrollTo would have no height to
                    // scroll.
                    final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (hdr != null) {
                    hdr.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_LOAD_INFO) {
            final AudioItem item = trackInfoItem;
            // With no item, the dialog is removed from a posted runnable, after the current
            // showDialog call finishes.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_LOAD_INFO);
                        }
                    });
                }
                return;
            }

            // Live streams query their status page unless the uri is the one last marked bad; a
            // marked uri shows the sheet at once with empty stream data.
            if (item.type.isLiveStream()) {
                if (hasNewHtml(item.uri)) {
                    trackInfoItem = item;
                    StreamInfoTask.ResultListener resultListener =
                            new StreamInfoTask.ResultListener() {
                                @Override
                                public void onResult(final ShoutcastInfo info) {
                                    // Results are posted to the activity's handler before
                                    // showTrackInfo runs.
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                showTrackInfo(item, info, null);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onError(String uri, int code) {
                                    // A stream with no usable status page is not asked again; the
                                    // result, null, follows.
                                    if (code == StreamInfoTask.ERROR_NO_STATUS_PAGE || code == StreamInfoTask.ERROR_BAD_STATUS_PAGE) {
                                        lastBadHtml = uri;
                                    }
                                }
                            };
                    StreamInfoTask streamTask = new StreamInfoTask(resultListener);
                    infoTask = streamTask;
                    streamTask.execute(item.uri);
                } else {
                    // The empty info makes showTrackInfo leave out the stream section.
                    showTrackInfo(item, ShoutcastInfo.empty(), null);
                }
            } else {
                trackInfoItem = item;
                // File and asset lookups both report their tags through this callback.
                TrackInfoCallback callback =
                        new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null, info);
                                        }
                                    });
                                }
                            }
                        };
                // Assets are opened as file descriptors under the playlist's asset folder when it
                // has one. A failed open ends the lookup and shows the sheet without tags.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    infoTask = assetTask;
                    try {
                        String path = item.uri;
                        // The list is still loading when a restored dialog restarts the lookup; the asset then
                        // can't be opened, and the item's own title and description show.
                        String assetFolder = playlist == null ? null : playlist.assetFolder;
                        if (assetFolder != null && !"".equals(assetFolder)) {
                            path = assetFolder + "/" + path;
                        }
                        assetTask.execute(getAssets().openFd(path));
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null, null);
                                }
                            });
                        }
                    }
                } else {
                    // Other items hand their uri to FileInfoTask.
                    FileInfoTask fileTask = new FileInfoTask(callback);
                    infoTask = fileTask;
                    fileTask.execute(item.uri);
                }
            }
        }
    }

    /**
     * Ends a lookup: clears the task and the pending item, then, on the handler, removes the
     * progress dialog, fills the dialog texts and shows the info sheet. info carries stream status
     * and tags carries file metadata; either may be null.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info, final TrackInfo tags) {
        infoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_LOAD_INFO);
                    // Stream data is used only when info is present and is not the object that
                    // empty() returns. With a song title, the heading reads the item title, a
                    // blank line, then the song title.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        String stream = "";
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Example: a nonzero status with 12 current listeners gives an online
                        // line, then lines for current and unique, peak and maximum listeners and
                        // the bitrate, joined by the system line separator.
                        if (info.streamStatus != 0) {
                            stream += getString(R.string.metadata_status_online);
                        } else {
                            stream += getString(R.string.metadata_status_offline);
                        }
                        stream += newline;
                        stream += getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners);
                        stream += newline;
                        stream += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        stream += newline;
                        stream += getString(R.string.metadata_max_listeners, info.maxListeners);
                        stream += newline;
                        stream += getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = stream;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blank without tags, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    // The description always comes from the playlist item, not from tags, and the
                    // scroll resets to the top for new info.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null uri other than the one stored in lastBadHtml.
     */
    private boolean hasNewHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Builds the share text for one item. With a title, whichever of artist, album and year are
     * present follow in parentheses, then a shareable uri; without a title, only the uri is used.
     * Example: title "Rain", artist "Ana", no album, year "2001" and no shareable uri gives "Rain
     * (Ana, 2001)" inside the listening_to text. A null item or nothing to name gives "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String description;

            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    description = title + " (";
                    if (haveArtist) {
                        description += artist;
                        if (haveAlbum) {
                            description += ", " + album;
                        }
                        if (haveYear) {
                            description += ", " + year;
                        }
                    } else if (haveAlbum) {
                        description += album;
                        if (haveYear) {
                            description += ", " + year;
                        }
                    } else if (haveYear) {
                        description += year;
                    }
                    description += ")";
                    title = description;
                }
                // title is non-empty on this branch, so the uri is always set off by a space.
                if (item.hasShareableUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                description = title;
            } else {
                // Items without a title share their uri alone, without the shareable check.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    description = item.uri;
                } else {
                    description = "";
                }
            }

            nowPlaying = description;
        }

        // Empty when there is nothing to name, so the callers fall back to the app name.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Reconciles cache records with the playlist off the UI thread and reports whether any record
     * changed; onPostExecute turns that into a list refresh. It reaches the playlist and both
     * services through activity.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio593011 activity;

        @Override
        protected Boolean doInBackground(Object... args) {
            boolean changed = false;

            // Without a playlist or a cache service there is nothing to reconcile, and the result
            // is false.
            if (activity.playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                return new Boolean(changed);
            }

            // The cache and auto-download preferences are read once per run.
            boolean enabled = CachePrefs.isCacheEnabled();
            boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();
            // When the audio service exists, the playing item also drives row states; without it,
            // only the cached files are checked.
            if (activity.audioService != null) {
                boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem playingItem;
                // When the service is on another playlist, the placeholder from AudioItem.empty()
                // stands in for the playing item.
                if (playingThisPlaylist) {
                    playingItem = activity.audioService.getCurrentItem();
                } else {
                    playingItem = AudioItem.empty();
                }
                int playlistSize = activity.playlist.size();
                for (int ndx = 0; ndx < playlistSize; ndx++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(ndx);
                    if (item != null) {
                        String url = item.uri;
                        boolean isCurrentItem = item.isSameItem(playingItem);
                        if (activity.cacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            // A record marked cached is unmarked when caching is off, or when its
                            // file is unnamed or missing on disk.
                            if (cacheItem.cached) {
                                boolean removeFromCache = false;
                                if (!enabled) {
                                    removeFromCache = true;
                                } else if (activity.cacheService == null
                                        || cacheItem.fileName == null || cacheItem.fileName.length() <= 0
                                        || !new File(activity.cacheService.getCacheFilePath(cacheItem.fileName)).exists()) {
                                    removeFromCache = true;
                                }
                                if (removeFromCache) {
                                    activity.cacheService.setCached(url, false);
                                    changed = true;
                                }
                            } else {
                                // A downloaded record not yet marked cached is marked cached if
                                // caching is on and its file exists, and reset to NONE otherwise;
                                // either way the list counts as changed.
                                if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean resetState = false;
                                    if (!enabled) {
                                        resetState = true;
                                    } else if (activity.cacheService == null
                                            || cacheItem.fileName == null || cacheItem.fileName.length() <= 0
                                            || !new File(activity.cacheService.getCacheFilePath(cacheItem.fileName)).exists()) {
                                        resetState = true;
                                    }
                                    if (resetState) {
                                        activity.cacheService.setItemStatus(url, CacheState.NONE);
                                    } else {
                                        activity.cacheService.setCached(url, true);
                                    }
                                    changed = true;
                                }
                            }
                            // The state comes from the record fetched before the updates above, so
                            // a reset made in this pass is not seen here.
                            CacheState state = cacheItem.state;
                            // With auto-download on, queued items are queued again, skipping live
                            // streams and items that can't be cached.
                            if (autoDownloadEnabled && state == CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                // A row left in PLAYING or STREAMING that is not the service's
                                // current track becomes STOPPED.
                                if (!playingThisPlaylist || !isCurrentItem) {
                                    activity.cacheService.setItemStatus(url, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current row gets STREAMING, PLAYING or PAUSED from the service. Any
                        // other service state leaves it untouched and moves on to the next row.
                        if (playingThisPlaylist && isCurrentItem) {
                            CacheState state;
                            if (activity.audioService.isPlaying() == true) {
                                if (activity.audioService.isStreaming() == true) {
                                    state = CacheState.STREAMING;
                                } else {
                                    state = CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused() == true) {
                                state = CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.cacheService.setItemStatus(url, state);
                            changed = true;
                        }
                    }
                }
            } else {
                // The same file checks as above, without any play-state handling.
                int playlistSize = activity.playlist.size();
                for (int ndx = 0; ndx < playlistSize; ndx++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(ndx);
                    if (item != null) {
                        String url = item.uri;
                        if (activity.cacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.cached) {
                                boolean removeFromCache = false;
                                if (!enabled) {
                                    removeFromCache = true;
                                } else if (activity.cacheService == null
                                        || cacheItem.fileName == null || cacheItem.fileName.length() <= 0
                                        || !new File(activity.cacheService.getCacheFilePath(cacheItem.fileName)).exists()) {
                                    removeFromCache = true;
                                }
                                if (removeFromCache) {
                                    activity.cacheService.setCached(url, false);
                                    changed = true;
                                }
                            } else {
                                if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean resetState = false;
                                    if (!enabled) {
                                        resetState = true;
                                    } else if (activity.cacheService == null
                                            || cacheItem.fileName == null || cacheItem.fileName.length() <= 0
                                            || !new File(activity.cacheService.getCacheFilePath(cacheItem.fileName)).exists()) {
                                        resetState = true;
                                    }
                                    if (resetState) {
                                        activity.cacheService.setItemStatus(url, CacheState.NONE);
                                    } else {
                                        activity.cacheService.setCached(url, true);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Refreshes the rows only when the run finished without being cancelled and changed
         * something.
         */
        @Override
        protected void onPostExecute(Boolean changed) {
            if (isCancelled() || !changed || activity.playlistView == null) {
                return;
            }

            RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Stores the request, then runs it at once if storage write permission is granted. Otherwise
     * it prompts, through a rationale dialog when the system asks for one or directly, and the
     * answer arrives in onRequestPermissionsResult with the group as request code. The pending
     * pair is cleared after a direct run or when the rationale is declined.
     */
    private void ensureStoragePermission(int requestCode, int ndx) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = ndx;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored pendingRequestCode is used because the dialog
                                        // outlives this call.
                                        ActivityCompat.requestPermissions(Audio593011.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                return;
            }
        }

        // Groups map to sound kinds; any other code runs nothing and only clears the pending
        // request.
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                setTrackAsSound(ndx, RINGTONE_TYPE_RINGTONE);
                break;
            case MENU_GROUP_NOTIFICATION:
                setTrackAsSound(ndx, RINGTONE_TYPE_NOTIFICATION);
                break;
            case MENU_GROUP_ALARM:
                setTrackAsSound(ndx, RINGTONE_TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Before Android 6.0 (API 23) the permission is granted at install, so the result is true;
     * from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean granted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }

        return granted;
    }

    /**
     * Explains the need and, on OK, opens the system screen where the user can grant
     * WRITE_SETTINGS to this package; onActivityResult resumes the request. Cancel and back clear
     * it.
     */
    private void requestWriteSettings(int requestCode, int ndx) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = ndx;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                Uri uri = Uri.parse("package:com.briritra.sanfara");
                                intent.setData(uri);
                                startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * OK and Cancel share confirmListener, which tells them apart by which (BUTTON_POSITIVE or
     * BUTTON_NEGATIVE); back or an outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener confirmListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The write-settings result is judged by canWriteSettings, not by resultCode. If granted with
     * a request pending, the request moves on to the storage step; if denied, it is dropped. Every
     * result still reaches the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes are the sound groups used by ensureStoragePermission, and a grant runs the
     * sound request for pendingTrackIndex. The pending pair is cleared in every case, including
     * codes passed on to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only a TelephonyManager reporting PHONE_TYPE_NONE means no phone; a missing manager counts
     * as having one.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid row, not a live stream, and a
     * phone for ringtones. Each failure shows a toast and stops. The work then goes to
     * SetRingtoneService with the item, the asset folder and the sound kind.
     */
    private void setTrackAsSound(int ndx, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(ndx) == true) {
            item = playlist.getItem(ndx);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && type == RINGTONE_TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Dispatch the work to a service
        //
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.briritra.sanfara.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.briritra.sanfara.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
        intent.putExtra("com.briritra.sanfara.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Maps the three sound kinds to labels; any other value throws IllegalArgumentException. Every
     * caller in this class passes one of the three constants.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Created when the activity is constructed. Lookup results, dialog removal and the info sheet
     * are all posted through it.
     */
    private final Handler handler = new Handler();

    /**
     * Moves the seek bar and time label to the service's position once a second. It stops
     * rescheduling when the service stops playing, when there is no service, or when onStop has
     * cleared the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    String time;
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        time = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(pos);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }

    };

    /**
     * Routes the control bar. Play, pause and stop send service actions. Prev and next follow the
     * service when it plays this list and otherwise only move the list's cursor. The indicators
     * toggle shuffle and cycle repeat, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            // Play hands this playlist to the service and starts its current row, or row 0 when
            // there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int ndx = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.briritra.sanfara.extra.TRACK_INDEX", ndx);
                intent.putExtra("com.briritra.sanfara.extra.PLAYER_TYPE", 0);
                startService(intent);
                intent = null;

                String eventName = getAnalyticsEventName();
                String activityName = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Off this playlist, prev and next only move the selection and redraw the rows;
            // nothing starts playing.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            ShuffleMode mode = getSavedShuffleMode();
            if (mode == ShuffleMode.SEQUENTIAL) {
                mode = ShuffleMode.SHUFFLE;
                String toast = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(mode, toast);
            } else {
                mode = ShuffleMode.SEQUENTIAL;
                String toast = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(mode, toast);
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; any other value
            // is left unchanged.
            RepeatMode mode = getSavedRepeatMode();
            switch (mode) {
                case OFF:
                    mode = RepeatMode.ONE_TRACK;
                    String toast = getString(R.string.repeating_current_song);
                    setRepeatMode(mode, toast);
                    break;
                case ONE_TRACK:
                    mode = RepeatMode.ALL_TRACKS;
                    toast = getString(R.string.repeating_all_songs);
                    setRepeatMode(mode, toast);
                    break;
                case ALL_TRACKS:
                    mode = RepeatMode.OFF;
                    toast = getString(R.string.repeat_is_off);
                    setRepeatMode(mode, toast);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The single toast reused by showToast.
     */
    private Toast toast = null;
    /**
     * Shows pause only when isPlaying is true and the service is on this playlist, and shows play
     * otherwise, so exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = (isPlaying == true && isPlayingCurrentPlaylist() == true);
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing == true) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing == true) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Receives the bound AudioService and reconciles its playlist with the activity's.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @SuppressWarnings("unchecked")
		@Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service; the steps below check audioService for
            // null before using it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();
            // A paused track of this playlist sets the time label blinking.
            if (audioService != null && isPlayingCurrentPlaylist() == true
                    && audioService.getPlaybackState() == PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.startBlinking();
                }
            }

            // Update the track list from the service
            //
            if (playlist != null && audioService != null) {
                // An empty service gets this playlist. A service already holding the same list
                // lends its instance to the activity and the adapter, so both read one current
                // index and one state. A different non-empty list is left as it is.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist) == true) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                    }
                }

                // A pending auto-play runs here when the service connects after the playlist is
                // ready. The flags are cleared so refreshPlaylistView doesn't repeat it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Update the shuffle and repeat indicators
            //
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        // Only the flag is reset; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Selects the row on the local playlist first, then plays it through the service. The item is
     * read through the adapter, so without an adapter, an item or a service only the selection
     * changes.
     */
    private void playTrack(int ndx) {
        if (playlist != null) {
            playlist.setCurrentIndex(ndx);
        }

        RecyclerView.Adapter adapter = playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = ((PlaylistAdapter) adapter).getItem(ndx);
        }
        if (item == null || audioService == null) {
            return;
        }

        // Set the service state
        //
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoResume(false);

        // When not yet bound, the same intent is used to bind, so the service is started and
        // connected in one step and onServiceConnected then updates the UI.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.briritra.sanfara.extra.TRACK_INDEX", ndx);
        startService(intent);

        // Dropping the cached title view makes updatePlaybackUi look it up again and show the new
        // track's title.
        trackTitleView = null;
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        // With a service playlist that isn't the activity's own instance, the new list takes over
        // the service's current track only if it is the same playlist; a different playlist stops
        // here, and the service keeps it.
        if (servicePlaylist != null) {
            Playlist.checkConsistency();
            if (!servicePlaylist.isSameAs(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // The service's index is kept only if it still names the service's current item;
                // otherwise that item is searched in the new list, first as an item and then by
                // uri. Example: service index -1 with its current item at position 5 of the new
                // list gives index 5.
                int servicePosition = servicePlaylist.getCurrentIndex();
                if (servicePosition == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(servicePosition), audioService.getCurrentItem())) {
                    AudioItem serviceAudioItem = audioService.getCurrentItem();
                    if (serviceAudioItem != null) {
                        servicePosition = newPlaylist.indexOf(serviceAudioItem);
                        if (servicePosition == -1) {
                            servicePosition = newPlaylist.indexOfUri(serviceAudioItem.uri);
                        }
                    } else {
                        servicePosition = -1;
                    }
                }
                // An index that isn't valid in the new list leaves that list's current index
                // unchanged.
                if (newPlaylist.isValidIndex(servicePosition)) {
                    newPlaylist.setCurrentIndex(servicePosition);
                }
            }
            // Playback state is copied so the new list reports the state the service is actually
            // in.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.retryCount = 0;
    }

    /**
     * Points the bound cache service at audio_cache.dat and schedules a merge from this screen's
     * own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @SuppressWarnings("unchecked")
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.scheduleMerge("Audio593011_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The holder is dropped along with the bound flag.
            cacheBound = false;
            cacheServiceHolder = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Flips the time label between visible and invisible on each run; Blinker decides when it
     * runs.
     */
    private Runnable blinker = new Runnable() {
        @Override
        public void run() {
            if (blinkView != null) {
                if (blinkVisible == true) {
                    blinkView.setVisibility(View.VISIBLE);
                } else {
                    blinkView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    };

    /**
     * Initialized after blinker in declaration order, so the Runnable is already set; declaring
     * this field above blinker would pass null.
     */
    private Blinker blinkTimer = new Blinker(blinker);

    /**
     * Applies the service's broadcasts to the controls, ignoring every one of them while the
     * service plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String text;

            if (Audio593011.this.isPlayingCurrentPlaylist() == false) {
                return;
            }

            if ("com.briritra.sanfara.broadcast.STATE_CHANGED".equals(action)) {
                text = intent.getStringExtra("com.briritra.sanfara.extra.STATE");
                int playerType = intent.getIntExtra("com.briritra.sanfara.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; valueOf maps it to the constant.
                PlaybackState state = PlaybackState.valueOf(text);
                switch (state) {
                    // Playing resyncs all controls and stops the blink. Paused sets the time
                    // blinking. Stopped rewinds the bar and blanks a real title. Preparing shows
                    // the new title with the pause button.
                    case Playing:
                    	updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        Audio593011.this.stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) { blinkTimer.startBlinking(); }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Audio593011.this.setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The no_track placeholder stays; any other title is cleared.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }
                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.briritra.sanfara.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates need the cached seek bar, so they are skipped before
                // updatePlaybackUi has run and after onStop.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.briritra.sanfara.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    Audio593011.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.briritra.sanfara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. A real text arriving while the service is stopped
                // blanks the title instead, unless no_track is what's showing.
                text = intent.getStringExtra("com.briritra.sanfara.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    PlaybackState state = audioService.getPlaybackState();
                    if (state == PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.briritra.sanfara.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.briritra.sanfara.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one leaves the title
                // unchanged.
                text = intent.getStringExtra("com.briritra.sanfara.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.briritra.sanfara.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.briritra.sanfara.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Adopts the playlists the manager produces, starts an expansion when nothing saved could
     * load, and stops the spinner when an expansion ends.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String statusCode;
            PlaylistStatus status;

            if ("com.briritra.sanfara.Audio593011.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before it is replaced: true when the service's
                // playlist is null or the same list, meaning the service should move to the new
                // instance.
                boolean haveServicePlaylist = false;
                if (audioService != null) {
                    haveServicePlaylist = true;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.isSamePlaylist(playlist) == false) {
                        haveServicePlaylist = false;
                    }
                }

                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getSavedShuffleMode();
                // The local variable shadows the field, hence the explicit
                // Audio593011.this.playlist below.
                Playlist playlist = Audio593011_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio593011.this.playlist = playlist;
                    // The saved modes override whatever the loaded file held.
                    Audio593011.this.playlist.repeatMode = repeatMode;
                    Audio593011.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio593011.this.playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(shuffleMode);
                    updateRepeatIndicator(repeatMode);
                    // The adopted list is written back through the manager.
                    savePlaylist();
                    if (haveServicePlaylist != false) {
                        audioService.setPlaylist(Audio593011.this.playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist() == true) {
                            PlaybackState state = audioService.getPlaybackState();
                            if (state == PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.startBlinking();
                                }
                            }
                        }
                    }
                }
            } else if ("com.briritra.sanfara.Audio593011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved could be loaded, so the list is built from its sources instead.
                expandPlaylist();
            } else if ("com.briritra.sanfara.Audio593011.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean haveServicePlaylist = false;
                if (audioService != null) {
                    haveServicePlaylist = true;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.isSamePlaylist(playlist) == false) {
                        haveServicePlaylist = false;
                    }
                }

                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist playlist = Audio593011_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio593011.this.playlist = playlist;
                    Audio593011.this.playlist.repeatMode = repeatMode;
                    Audio593011.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio593011.this.playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(shuffleMode);
                    updateRepeatIndicator(repeatMode);
                    if (haveServicePlaylist != false) {
                        audioService.setPlaylist(Audio593011.this.playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.briritra.sanfara.Audio593011.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.briritra.sanfara.Audio593011.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Errors carry a PlaylistStatus name; only an expanding error needs the spinner
                // stopped.
                statusCode = intent.getStringExtra("com.briritra.sanfara.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    status = PlaylistStatus.valueOf(statusCode);
                    switch(status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }
}
