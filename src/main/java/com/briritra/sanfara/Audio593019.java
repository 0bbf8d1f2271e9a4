/*
 * Runs a music-player screen that lists a playlist in a RecyclerView, with play, pause, previous,
 * next, shuffle and repeat controls. Playback goes through a bound AudioService, and downloads
 * through AudioCacheService. The playlist is built straight from resource arrays, or, when it is
 * expandable, comes from Audio593019_PlaylistManager, which answers load, expand and save requests
 * with local broadcasts caught by PlaylistManagerReceiver. onStart binds the audio service and
 * registers the receivers, and onStop saves, unbinds and unregisters them, so service updates
 * reach the UI only between those calls. Most controls act on the service only when
 * isServicePlayingPlaylist shows that mPlaylist and the service's playlist come from the same
 * source. Shuffle and repeat modes persist in shared preferences, the list position in activity
 * preferences, and track-info dialog state in the saved-instance bundle.
 */
package com.briritra.sanfara;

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
 * The activity is its own click listener for the control buttons and its own PlaylistAdapter
 * callback, so row taps and row context menus reach onPlaylistItemClick and
 * onCreateItemContextMenu as playlist indexes.
 */
public class Audio593019 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable is its only
     * user here.
     */
    private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();
    /**
     * Toolbar background colour from onToolbarSwatchReady, painted onto the music-controls bar;
     * left unset when the swatch reports -1.
     */
    private int musicControlsColor;
    /**
     * Mirrors the text last given to setTrackTitle, even when the title view is missing.
     * updatePlayerUi and the state receiver compare it against the no_track string to decide
     * whether to overwrite it, and it survives recreation through the bundle.
     */
    private String statusText;
    /**
     * Filled only by onServiceConnected and cleared only in onDestroy; every use checks it for
     * null, because clicks, broadcasts and menu actions can arrive before a bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop, so no cache reconciliation keeps running after the screen
     * stops.
     */
    private CacheStatusTask cacheStatusTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog. onSaveInstanceState reads it from the live view,
     * onPrepareDialog restores it after layout, and each fresh lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * This and the next five strings are what dialog 2 shows. They are filled by applyStreamInfo
     * or the metadata callback before showDialog(2), read in onPrepareDialog, and saved to the
     * bundle so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being looked up. It is non-null from the context-menu choice until a
     * result or cancel clears it, and onCreate treats a restored non-null value as an interrupted
     * lookup.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose status page was missing or bad; hasNewHtml returns false
     * for that uri, so the next info request skips the network lookup.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expanding through the playlist manager; it decides
     * between a manager load and a direct resource build, and whether onStop and onRestart talk to
     * the manager.
     */
    private boolean playlistIsExpandable;
    /**
     * Reset to false in onCreate, and each auto-play path clears it after one use, so the first
     * track is played at most once per flag.
     */
    private boolean autoPlayFirstTrack;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, set by onCreateOptionsMenu when needRefreshAction is true; it stays null
     * before the menu exists or when refresh is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a spinner was asked for before the menu existed; onCreateOptionsMenu replays
     * it and hideRefreshProgress clears it.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item; true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is up. The dialog's OK and cancel clear it, and onCreate reads the
     * restored value to pick a zero max age for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * The screen's playlist. It is built from resources in onCreate or swapped in from the manager
     * by PlaylistManagerReceiver, and it is passed to the service as its playlist, so both may
     * hold the same object.
     */
    private Playlist mPlaylist;
    private ServiceHolder serviceHolder;
    /**
     * The views below are cached after their first lookup. onStop clears seekBar and
     * trackTitleView so they are found again in the next layout, and playTrack clears
     * trackTitleView to force a title refresh.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet looked up; onCreate fills it once, and the share actions use it to name the
     * app when there is nothing else to share.
     */
    int mAppColorSourceId = -1;
    /**
     * These two hold the sound type (1 ringtone, 2 notification, 3 alarm) and track index across
     * permission prompts; -1 means nothing pending, and each outcome resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from preferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use and reused, so a new message replaces the text of the one still showing
     * instead of stacking toasts.
     */
    private Toast toast = null;
    /**
     * controlColor tints the playback buttons, labels and an active shuffle or repeat indicator;
     * indicatorColor tints inactive indicators. applyToolbarColors replaces both.
     */
    private int controlColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * audioServiceBound follows the connection callbacks; audioServiceBinding marks a bind that
     * was started and not yet undone, so onStop unbinds in either case.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * These flags gate the context-menu and share entries; all start true, and nothing shown here
     * changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareTrackEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Blink phase: when true the next blinker tick shows the time label, when false it hides it.
     */
    private boolean titleVisible = false;
    /**
     * Created with the activity on the main thread, so posted runnables touch views on that thread
     * even when a lookup callback arrives elsewhere.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; whichever of onServiceConnected
     * and refreshPlaylistView finds both service and playlist first plays it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object; the later null checks cover a
            // reference that yields nothing.
            Audio593019.this.audioService = (AudioService) ((ServiceBinder<?>) binder).serviceReference.get();
            Audio593019.this.audioServiceBound = true;
            // Refreshes the controls before the playlists are reconciled, so a service already
            // playing this source shows its progress at once.
            Audio593019.this.updatePlayerUi();
            // Reopening the screen on a paused track restarts the blinking time label that marks
            // the paused state.
            if (Audio593019.this.audioService != null && Audio593019.this.isServicePlayingPlaylist()
                    && Audio593019.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio593019.this.startTitleBlink();
            }
            // Reconciles playlists: a non-empty service list from the same source replaces
            // mPlaylist so the service's current index and state win; a non-empty list from
            // another source is left alone; an empty or missing one is replaced by mPlaylist.
            if (Audio593019.this.mPlaylist != null && Audio593019.this.audioService != null) {
                Playlist playlist = Audio593019.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Audio593019.this.mPlaylist.isSamePlaylist(playlist)) {
                        Audio593019.this.mPlaylist = playlist;
                        // Every hand-over of a playlist in this screen zeroes the service's retry
                        // counter and turns auto-resume off as well.
                        Audio593019.this.audioService.retryCount = 0;
                        Audio593019.this.audioService.setAutoResume(false);
                        // The adapter is given the service's list too, so rows show the same
                        // object the service advances.
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio593019.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    Audio593019.this.audioService.setPlaylist(Audio593019.this.mPlaylist);
                    Audio593019.this.audioService.retryCount = 0;
                    Audio593019.this.audioService.setAutoResume(false);
                }
                // An explicit track from the intent wins over first-track auto-play; both flags
                // are cleared so a later reconnect doesn't replay them.
                if (Audio593019.this.autoPlayTrack >= 0) {
                    Audio593019.this.playTrack(Audio593019.this.autoPlayTrack);
                    Audio593019.this.autoPlayTrack = -1;
                    Audio593019.this.autoPlayFirstTrack = false;
                } else if (Audio593019.this.autoPlayFirstTrack) {
                    Audio593019.this.playTrack(0);
                    Audio593019.this.autoPlayFirstTrack = false;
                }
            }
            // Runs even without a playlist, so the indicators always reflect the stored modes
            // after a bind.
            Audio593019.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Audio593019.this.audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio593019.this.audioCacheService = (AudioCacheService) ((ServiceBinder<?>) binder).serviceReference.get();
            Audio593019.this.cacheServiceBound = true;
            // Selects the cache data file first and schedules the merge of this screen's cache
            // file after it.
            Audio593019.this.audioCacheService.selectFile("audio_cache.dat");
            Audio593019.this.audioCacheService.scheduleMerge("Audio593019_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio593019.this.cacheServiceBound = false;
            // The holder is dropped together with the cache binding.
            Audio593019.this.serviceHolder = null;
        }
    };

    // Toggles the current-time label while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // The label may not have been looked up yet; the tick is then skipped and the phase is
            // left unchanged.
            if (Audio593019.this.timeCurrentView != null) {
                TextView view;
                int visibility;
                // Shows or hides according to the current phase and then flips it; starting from
                // false, the first tick hides the label and the second shows it again.
                if (Audio593019.this.titleVisible) {
                    view = Audio593019.this.timeCurrentView;
                    visibility = View.VISIBLE;
                } else {
                    view = Audio593019.this.timeCurrentView;
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
                Audio593019.this.titleVisible = !Audio593019.this.titleVisible;
            }
        }
    });

    // Updates the seek bar once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Posted on the seek bar, so it runs on the UI thread; it stops rescheduling itself
            // once the service stops playing, and updatePlayerUi posts it again when playback
            // resumes.
            if (Audio593019.this.audioService != null) {
                if (Audio593019.this.seekBar != null) {
                    int position = Audio593019.this.audioService.getCurrentPosition();
                    // -1 is the service's unknown-position value; SeekBar clamps it to 0 and the
                    // label shows 0:00.
                    if (position != -1) {
                        Audio593019.this.seekBar.setProgress(position);
                        Audio593019.this.setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        Audio593019.this.seekBar.setProgress(position);
                        Audio593019.this.setTimeCurrent("0:00");
                    }
                    if (Audio593019.this.audioService.isPlaying()) {
                        // A one-second period keeps the label in step with whole-second
                        // formatting.
                        Audio593019.this.seekBar.postDelayed(Audio593019.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line from item metadata. Example: title Song, artist A, no album, year 1999
     * gives "Song (A, 1999)"; album B with year only gives "Song (B, 1999)"; year alone gives
     * "Song (1999)". A shareable item appends a space and its uri, an item without title falls
     * back to the uri, and the result is always wrapped in the listening_to format.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of the three fields has text, so
                // a bare title stays without "()".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The uri is appended only for items that report a shareable URL, separated by one
                // space.
                text = item.hasShareableUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The sound type (1, 2 or 3) is both the context-menu group and the permission request code,
     * so onRequestPermissionsResult can map the answer back to the same RingtoneManager type.
     */
    private void setSoundWithStoragePermission(int type, int track) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = track;
        // Storing the pending values first lets the permission callback and the rationale dialog
        // finish the same request later.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the user is asked first; only OK goes on to
            // the system prompt, and cancel or any other choice drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Negative or any other button drops the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio593019.this.pendingPermissionType = -1;
                                Audio593019.this.pendingPermissionTrack = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio593019.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio593019.this.pendingPermissionType);
                                return;
                            default:
                                Audio593019.this.pendingPermissionType = -1;
                                Audio593019.this.pendingPermissionTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio593019.this.pendingPermissionType = -1;
                        Audio593019.this.pendingPermissionTrack = -1;
                    }
                });
                return;
            }
            // No rationale needed: the system prompt shows directly, and the pending values stay
            // set until the result arrives.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Permission already held: maps type 1, 2 or 3 to the RingtoneManager type; any other
        // value does nothing.
        int ringtoneType;
        switch (type) {
            case 1:
                setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                setRingtone(track, ringtoneType);
                break;
            case 3:
                ringtoneType = RingtoneManager.TYPE_ALARM;
                setRingtone(track, ringtoneType);
                break;
            default:
                break;
        }
        // The request is finished here, so the pending pair goes back to -1.
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file with the given maximum age.
     * Callers pass 86400000 ms, which is 24 × 60 × 60 × 1000, one day; onCreate passes 0 when
     * track info is shown or was being fetched.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.briritra.sanfara.Audio593019.PlaylistManager.action.LOAD", null, this,
                Audio593019_PlaylistManager.class);
        intent.putExtra("com.briritra.sanfara.PlaylistManager.extra.FILENAME", "Audio593019_playlist.json");
        intent.putExtra("com.briritra.sanfara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track-info fields for a live stream. With a non-empty status whose song title is
     * set, the title becomes the item title, a blank line and the song title;
     * ShoutcastInfo.empty() is compared by identity and counts as no info.
     */
    private void applyStreamInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // Builds five status lines: online when streamStatus is non-zero and offline
            // otherwise, current and unique listeners, peak, maximum and bitrate, each ended by
            // the platform line separator except the last.
            shoutcast = new StringBuilder()
                    .append(getString(info.streamStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared so values left from an earlier file lookup never show
        // under a stream.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Finishes a stream lookup. Task and item are cleared at once so onSaveInstanceState no longer
     * sees a running lookup; the dialog swap is posted to the main thread because this can be
     * called from a task callback.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removes the progress dialog before the info dialog opens, so both are never
                    // shown together.
                    Audio593019.this.removeDialog(3);
                    Audio593019.this.applyStreamInfo(item, info);
                    Audio593019.this.trackInfoScrollY = 0;
                    Audio593019.this.showingTrackInfo = true;
                    Audio593019.this.showDialog(2);
                    Audio593019.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the dim indicatorColor; SHUFFLE keeps the current
     * drawable and uses controlColor to mark the mode as active.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                case SHUFFLE:
                    color = controlColor;
                    break;
                default:
                    button.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to mPlaylist and to the service's playlist, shuffles where needed, updates
     * the indicator, stores the mode name under PLAYLIST_MODE for loadShuffleMode, and shows the
     * message if it is non-empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                mPlaylist.shuffle();
            }
        }
        Playlist playlist;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        } else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // The service list is shuffled only when it is not the same as mPlaylist, so one
            // shared list is never shuffled twice; with no local playlist it is always shuffled.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (mPlaylist != null ? !playlist.isSameAs(mPlaylist) : true)) {
                playlist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a following loadShuffleMode reads the new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon dimmed; ONE_TRACK switches to the repeat-one icon and ALL_TRACKS
     * to the plain repeat icon, both in controlColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = controlColor;
                    break;
                default:
                    view.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same pattern as setPlaylistMode for repeat: the service, the local playlist, the indicator
     * and the REPEAT_MODE preference are updated together so they stay in agreement.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (mPlaylist != null) {
            mPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener is used for OK and Cancel, and each caller tells them apart by the
     * which argument; the cancel listener covers back-press and touch-outside dismissal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only when playing and the service is on this playlist; otherwise play is
     * shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isServicePlayingPlaylist();
        // Buttons are looked up lazily, since this can run before onCreate has cached them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False for a missing cache service or a null or empty name; otherwise checks the file at the
     * path the cache service builds from the name.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheFilePath(path)).exists();
    }

    /**
     * True for any non-null uri except the last one whose status page failed; a null uri returns
     * false, so no lookup starts for it.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Keeps the pending sound type and track, then asks before opening the system write-settings
     * page; onActivityResult with request code 50 continues the same request.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        this.pendingPermissionType = type;
        this.pendingPermissionTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio593019.this.pendingPermissionType = -1;
                        Audio593019.this.pendingPermissionTrack = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The data uri names this app's package, so the settings page opens on
                            // this app's own toggle.
                            intent.setData(Uri.parse("package:com.briritra.sanfara"));
                            Audio593019.this.startActivityForResult(intent, 50);
                            return;
                        }
                    default:
                        Audio593019.this.pendingPermissionType = -1;
                        Audio593019.this.pendingPermissionTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio593019.this.pendingPermissionType = -1;
                Audio593019.this.pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded playlist to the service without losing its place. If the service
     * holds a different list from the same source, the current index is carried over, searching by
     * item and then by uri when the stored index no longer matches; a list from another source
     * makes the method return without touching the service.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkConsistency();
                if (!current.isSameAs(mPlaylist)) {
                    if (!current.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's stored index is trusted only when its item matches the
                    // service's current item; otherwise the current item is searched in the new
                    // list, first as an item, then by uri, and -1 means not found.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or past the end leaves the new playlist's own index
                    // unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the rows of the new list show the right
                // play or pause mark.
                playlist.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist, or after a same-source carry-over; each
            // case ends with the new list installed.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Null or empty messages are ignored, so callers can pass an optional message directly.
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
     * -1 means no colour was given. controlColor is then taken from the toolbar theme's primary
     * text colour, and with no toolbar theme it keeps its last value. indicatorColor is the
     * theme's secondary text colour derived from controlColor, or controlColor itself when there
     * is no theme.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
                this.controlColor = color;
            }
        } else {
            this.controlColor = color;
        }
        indicatorColor = this.controlColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    this.controlColor);
        }
        // Each control is tinted only if present, so layouts without some controls still work.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.controlColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.controlColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.controlColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index
     * holds an item, that it is not a live stream, and, for ringtones, that the device has
     * telephony; each failure shows its own toast and stops.
     */
    private void setRingtone(int index, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (mPlaylist != null) {
                AudioItem item;
                if (mPlaylist.isValidIndex(index)) {
                    item = mPlaylist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone is refused on devices without a phone radio; notification and
                    // alarm sounds still go through.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService gets the item, the playlist's asset folder for resolving
                    // asset paths and the RingtoneManager type; its outcome arrives later as a
                    // SetRingtoneReceiver broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.briritra.sanfara.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.briritra.sanfara.SetRingtoneService.AUDIO_FOLDER", mPlaylist.assetFolder);
                    intent.putExtra("com.briritra.sanfara.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(type)), Toast.LENGTH_LONG)
                .show();
    }

    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * The local index is moved even when nothing plays, so the list shows the chosen row. The
     * service starts only when the adapter has an item at that index.
     */
    private void playTrack(int index) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Hands the whole playlist to the service before the play intent, so the TRACK_INDEX extra
        // refers to this list.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(mPlaylist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.briritra.sanfara.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlayerUi's title check pass, so the new
            // track's now-playing text is written.
            trackTitleView = null;
            // If no binding exists yet, the intent that started the service binds to it too; the
            // UI update then comes from onServiceConnected instead of now.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getSetTypeLabel(int type) {
        int label;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    label = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    label = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            label = R.string.alarm_sound;
        }
        return getString(label);
    }

    /**
     * statusText is stored before the view lookup, so the text survives even while the title view
     * is missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts a playlist expansion. A playlist holding only the asset path, stored modes and this
     * class name is registered as the manager's current playlist, then the EXPAND request carries
     * the four track resource arrays, the save file name and a save-after-expanding flag; the
     * spinner stays on until PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.briritra.sanfara.Audio593019.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio593019_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.assetPath = "Audio593019/playlist_1032548_845013_593019";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio593019_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.briritra.sanfara.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio593019_track_files);
        intent.putExtra("com.briritra.sanfara.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio593019_track_titles);
        intent.putExtra("com.briritra.sanfara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio593019_track_descriptions);
        intent.putExtra("com.briritra.sanfara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio593019_track_types);
        intent.putExtra("com.briritra.sanfara.PlaylistManager.extra.FILENAME", "Audio593019_playlist.json");
        intent.putExtra("com.briritra.sanfara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, then scrolls to the
     * listIndex saved by savePlaylistState.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio593019));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(mPlaylist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play happens only when the service is stopped, or paused on a playlist from another
        // source; a track paused from this source is never replaced.
        if (mPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameSource = mPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameSource) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not the track started, so the intent's request is tried only
                // once.
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play request there is nothing more to do.
                if (!autoPlayFirstTrack) {
                    return;
                }
                boolean sameSource = mPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameSource) {
                    playTrack(0);
                }
            }
            autoPlayFirstTrack = false;
        }
    }

    /**
     * Uses a fixed named file for shuffle and repeat modes, not the activity-private preferences
     * that hold the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.briritra.sanfara.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. A stored name that matches no constant makes valueOf
     * throw IllegalArgumentException. The fallback chain of local playlist, then service, then OFF
     * runs only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (mPlaylist != null) {
                return mPlaylist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same scheme as loadRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (mPlaylist != null) {
                return mPlaylist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * playback state name and current index; it runs on pause and before a refresh.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (mPlaylist != null) {
                        editor.putString("playerState", mPlaylist.playbackState.name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Compares playlist sources only; it does not look at whether the service is actually playing.
     */
    private boolean isServicePlayingPlaylist() {
        return audioService != null && mPlaylist != null && mPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API level M the permission is granted at install, so the answer is always true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before the menu exists the request is only recorded, and onCreateOptionsMenu shows the
     * spinner once the refresh item is available.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenActionReady = pending;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeCurrent("0:00");
    }

    /**
     * Also clears the pending flag, so a menu created later doesn't start a spinner that is no
     * longer wanted.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * The seek bar is looked up again on each call, since onStop clears the cached one. The
     * controls are live only while the service plays this playlist's source; otherwise they reset
     * to a disabled, no-track state.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when the view cache was cleared, no text was set
                    // yet, or it still shows no_track, so a service error message is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String text;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setTimeCurrent(text);
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and shows as 0:00.
                    setTimeTotal(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // The updater reschedules itself only while playing, so posting it here
                    // restarts the one-second ticks after a pause.
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A fresh listener on each call; only user drags seek, and only while the service
                // is on this playlist, though the time label follows the thumb whenever a service
                // is bound.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio593019.this.audioService != null) {
                            if (Audio593019.this.isServicePlayingPlaylist()) {
                                Audio593019.this.audioService.seekTo(progress);
                            }
                            Audio593019.this.setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                // Pause shows when playing, play otherwise.
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setTimeCurrent("0:00");
            setTimeTotal("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            // Refreshes the rows so none keeps a playing mark once the service is off this
            // playlist.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registers mPlaylist as the manager's current playlist and then starts the SAVE request with
     * the playlist file name.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.briritra.sanfara.Audio593019.PlaylistManager.action.SAVE", null, this,
                Audio593019_PlaylistManager.class);
        intent.putExtra("com.briritra.sanfara.PlaylistManager.extra.FILENAME", "Audio593019_playlist.json");
        Audio593019_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(intent);
    }

    private void startTitleBlink() {
        if (blinker != null) {
            blinker.startBlinking();
        }
    }

    /**
     * Forces the label visible so stopping mid-blink never leaves it hidden.
     */
    private void stopTitleBlink() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stopBlinking();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators follow the stored modes, not the live playlist objects.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    @Override
    public final void onPlaylistItemClick(int index) {
        // Negative indexes are ignored, so no position maps to a track.
        if (index < 0) {
            return;
        }
        playTrack(index);
        // These two calls' results are discarded.
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id of each entry names the action and the item id carries the track index, which
     * onContextItemSelected reads back: 6 info, 1 ringtone (only on telephony devices), 2
     * notification, 3 alarm, 4 share.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (mPlaylist != null && mPlaylist.isValidIndex(index)) {
            AudioItem item = mPlaylist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareTrackEnabled) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio593019_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static helper with the "material" style.
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code used when opening the write-settings page. When the permission is
        // now granted and a request is still pending, it continues to the storage step; otherwise
        // the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    setSoundWithStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the service the whole playlist and the current index, or 0 without a playlist;
     * pause and stop need a bound service and are ignored otherwise.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(mPlaylist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.briritra.sanfara.extra.TRACK_INDEX",
                            mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.briritra.sanfara.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                // Previous and next go to the service only when it is on this playlist; otherwise
                // they move just the local cursor and redraw the rows, and nothing plays.
                if (id == R.id.prev) {
                    if (isServicePlayingPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (mPlaylist != null) {
                        mPlaylist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isServicePlayingPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (mPlaylist != null) {
                        mPlaylist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                // Shuffle toggles between its two modes based on the stored value, not on the
                // playlist object.
                if (id == R.id.indicator_shuffle) {
                    if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for
                    // each step.
                    Playlist.RepeatMode mode = loadRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Item id -1 goes straight to the superclass. Group 6 opens track info; groups 1 to 3 set a
     * sound after the write-settings check; 4 shares; 11 to 19 are download and playback actions
     * on the track whose index is the item id; other groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                int changed = 0;
                // The label lets the inner switch's "break groups" leave both switches and reach
                // the final return true, while a plain break inside the inner switch runs the
                // analytics calls first.
                groups: switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            // Without write-settings permission the settings page is opened first
                            // and the storage step continues from onActivityResult.
                            if (canWriteSettings()) {
                                setSoundWithStoragePermission(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithStoragePermission(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithStoragePermission(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareTrackEnabled) {
                            int message;
                            if (this.mPlaylist != null) {
                                AudioItem audioItem = this.mPlaylist.getItem(itemId);
                                if (audioItem != null) {
                                    String text = buildShareText(audioItem);
                                    // An empty share text falls back to a listening_to line naming
                                    // the app.
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to,
                                            AppColors.getAppName(this, mAppColorSourceId)) : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    message = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                message = R.string.error_no_playlist;
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        {
                            Intent cacheServiceIntent;
                            Intent serviceIntent;
                            switch (groupId) {
                                case 11:
                                    if (this.mPlaylist != null) {
                                        AudioItem audioItem = this.mPlaylist.getItem(itemId);
                                        // Download then play: only cacheable, non-live items
                                        // qualify. The play intent names the track, playlist id
                                        // and manager prefix, and carries a pending load intent so
                                        // the playlist can be reloaded before playing.
                                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                            // Fresh request codes from IdGenerator keep the two
                                            // PendingIntents from matching existing ones, since
                                            // PendingIntent matching ignores extras.
                                            int requestCode = IdGenerator.nextId();
                                            Playlist playlist = this.mPlaylist;
                                            String title = audioItem.title;
                                            Intent playIntent = new Intent("com.briritra.sanfara.audio.action.PLAY", null,
                                                    this, AudioService.class);
                                            playIntent.putExtra("com.briritra.sanfara.extra.TRACK_INDEX", itemId);
                                            playIntent.putExtra("com.briritra.sanfara.extra.PLAYER_TYPE", 0);
                                            if (playlist != null) {
                                                playIntent.putExtra("com.briritra.sanfara.extra.PLAYLIST_ID", playlist.id);
                                            }
                                            playIntent.putExtra("com.briritra.sanfara.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Audio593019_PlaylistManager.getActionPrefix());
                                            if (title != null && !title.isEmpty()) {
                                                playIntent.putExtra("com.briritra.sanfara.extra.TITLE", title);
                                            }
                                            Intent loadIntent = Audio593019_PlaylistManager.createLoadIntent(this,
                                                    "Audio593019_playlist.json");
                                            playIntent.putExtra("com.briritra.sanfara.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                            if (autoplayIntent != null) {
                                                // A bound cache service takes the download directly;
                                                // otherwise a DOWNLOAD intent starts the service
                                                // with the same uri and autoplay intent.
                                                if (audioCacheService != null) {
                                                    audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                                                    break;
                                                }
                                                Intent cacheIntent = new Intent("com.briritra.sanfara.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                cacheIntent.putExtra("com.briritra.sanfara.extra.FROM_URI", audioItem.uri);
                                                cacheIntent.putExtra("com.briritra.sanfara.extra.AUTOPLAY", true);
                                                cacheIntent.putExtra("com.briritra.sanfara.extra.AUTOPLAY_INTENT", autoplayIntent);
                                                startService(cacheIntent);
                                                break;
                                            }
                                            // getService returned no PendingIntent, so the service
                                            // cannot be started for autoplay.
                                            Toast.makeText(this,
                                                    R.string.error_unable_to_start_audio_service,
                                                    Toast.LENGTH_LONG).show();
                                            return true;
                                        }
                                    }
                                    break groups;
                                case 12:
                                    if (this.mPlaylist != null) {
                                        AudioItem audioItem = this.mPlaylist.getItem(itemId);
                                        // Queue only: same eligibility as download-and-play but
                                        // with autoplay off.
                                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                            if (audioCacheService != null) {
                                                audioCacheService.queueDownload(audioItem.uri);
                                                return true;
                                            }
                                            cacheServiceIntent = new Intent("com.briritra.sanfara.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            cacheServiceIntent.putExtra("com.briritra.sanfara.extra.FROM_URI", audioItem.uri);
                                            cacheServiceIntent.putExtra("com.briritra.sanfara.extra.AUTOPLAY", false);
                                            startService(cacheServiceIntent);
                                            return true;
                                        }
                                    }
                                    break groups;
                                case 13:
                                    // Cancelling needs the bound cache service; without it the
                                    // choice falls through with nothing done.
                                    if (this.mPlaylist != null && audioCacheService != null) {
                                        AudioItem audioItem = this.mPlaylist.getItem(itemId);
                                        if (audioItem != null) {
                                            audioCacheService.cancelDownload(audioItem.uri);
                                            return true;
                                        }
                                    }
                                    break groups;
                                // Groups 14 and 15 both simply play the track.
                                case 14:
                                case 15:
                                    playTrack(itemId);
                                    break;
                                case 16:
                                    // Pause and stop act only when the service is on this playlist
                                    // and the chosen row is its current track.
                                    if (audioService != null && this.mPlaylist != null
                                            && this.mPlaylist.isSamePlaylist(audioService.getPlaylist())
                                            && this.mPlaylist.isCurrentIndex(itemId)) {
                                        audioService.retryCount = 0;
                                        audioService.setAutoResume(false);
                                        serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                                                audioService.getClass());
                                        startService(serviceIntent);
                                        return true;
                                    }
                                    break groups;
                                case 17:
                                    if (audioService != null && this.mPlaylist != null
                                            && this.mPlaylist.isSamePlaylist(audioService.getPlaylist())
                                            && this.mPlaylist.isCurrentIndex(itemId)) {
                                        audioService.retryCount = 0;
                                        audioService.setAutoResume(false);
                                        serviceIntent = new Intent(audioService.getStopAction(), null, this,
                                                audioService.getClass());
                                        startService(serviceIntent);
                                        return true;
                                    }
                                    break groups;
                                case 18:
                                    // Restart: the current track is sought to 0 and its saved
                                    // progress zeroed; any other track has only its saved progress
                                    // zeroed, which needs the cache service. The rows redraw when
                                    // something changed.
                                    if (audioService != null && this.mPlaylist != null) {
                                        if (this.mPlaylist.isSamePlaylist(audioService.getPlaylist())
                                                && this.mPlaylist.isCurrentIndex(itemId)) {
                                            audioService.retryCount = 0;
                                            audioService.setAutoResume(false);
                                            audioService.seekTo(0);
                                            if (audioCacheService != null) {
                                                audioCacheService.setItemProgress(this.mPlaylist.getItemUri(itemId), 0);
                                            }
                                            changed = 1;
                                        } else if (audioCacheService != null) {
                                            audioCacheService.setItemProgress(this.mPlaylist.getItemUri(itemId), 0);
                                            changed = 1;
                                        }
                                        if (changed != 0) {
                                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                                return true;
                                            }
                                        }
                                    }
                                    break groups;
                                case 19:
                                    // Delete uses the bound cache service when there is one,
                                    // otherwise a DELETE intent.
                                    if (this.mPlaylist != null) {
                                        AudioItem audioItem = this.mPlaylist.getItem(itemId);
                                        if (audioItem != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.deleteCachedFile(audioItem.uri);
                                                return true;
                                            }
                                            cacheServiceIntent = new Intent("com.briritra.sanfara.AudioCache.action.DELETE", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            cacheServiceIntent.putExtra("com.briritra.sanfara.extra.FROM_URI", audioItem.uri);
                                            startService(cacheServiceIntent);
                                            return true;
                                        }
                                    }
                                    break groups;
                                default:
                                    return super.onContextItemSelected(item);
                            }
                            // Reached only after an inner plain break, that is from
                            // download-and-play and play.
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                }
            } else if (this.mPlaylist != null) {
                AudioItem audioItem = this.mPlaylist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            // Any handled group reports true, even when a missing playlist or item meant nothing
            // was done.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Needed before onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio593019_activity_title);
        // The controls bar is inflated into the stub; if inflation yields nothing the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Click listeners are attached only to controls the inflated layout actually has.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout must contain this RecyclerView; it is used without null checks here and in
        // many methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (mAppColorSourceId == -1) {
            mAppColorSourceId = AppColors.getSourceId(this);
        }
        // True when the track-info dialog was up or a lookup was running, in which case the
        // playlist load uses a zero max age.
        boolean restoringTrackInfo;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // A restored title is written at once, so the bar shows it before the service
            // reconnects.
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing, which means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirstTrack = false;
        // If the manager is idle, an expandable playlist is loaded through it and the list waits
        // for its broadcast, while a plain one is built from the resource arrays and shown at
        // once.
        if (!Audio593019_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio593019_track_types,
                    R.array.Audio593019_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day.
                startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.assetPath = "Audio593019/playlist_1032548_845013_593019";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio593019_track_files,
                        R.array.Audio593019_track_titles,
                        R.array.Audio593019_track_descriptions,
                        R.array.Audio593019_track_types);
                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                mPlaylist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // With a busy manager, only a fresh launch computes the expandable flags, since a
            // restored bundle already carried them; the spinner shows while an expansion runs.
            if (bundle == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio593019_track_types,
                        R.array.Audio593019_track_files);
            }
            if (Audio593019_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The volume keys adjust playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // Theme colours apply until onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: 2 shows track info and 3 shows a progress spinner during a lookup. The info
     * view is kept so onPrepareDialog and onSaveInstanceState can reach it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag on OK and on cancel keeps a rotation from reopening a
                        // dismissed dialog.
                        Audio593019.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio593019.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            // Cancelling the spinner cancels the lookup and removes the dialog so
                            // the next info request builds a fresh one; with no task running the
                            // cancel only dismisses.
                            if (Audio593019.this.trackInfoTask != null) {
                                Audio593019.this.trackInfoTask.cancel(true);
                                Audio593019.this.trackInfoTask = null;
                                Audio593019.this.trackInfoItem = null;
                                Audio593019.this.removeDialog(3);
                            }
                        }
                    });
                    return dialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is forced into the toolbar with its icon. The refresh item is kept only when
     * needRefreshAction is true, and a spinner requested before this point is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareEnabled) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the lookup and the blinker so neither touches views after destruction, and drops the
     * service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (blinker != null) {
            blinker.stopBlinking();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * handled is 1 when this screen consumed the item; 0 passes it to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        int handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = 1;
                break;
            // The list position is saved before expanding, so refreshPlaylistView can scroll back
            // to it.
            case R.id.refresh:
                {
                    savePlaylistState();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = 1;
                    break;
                }
            // Repeat items need a playlist; without one they go to the superclass.
            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            // Prefers the service's now-playing text plus the current item's shareable uri while a
            // track is prepared; otherwise uses the local current item; an empty result names the
            // app instead.
            case R.id.share:
                {
                    String text = "";
                    if (audioService != null && audioService.isPrepared()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null && current.hasShareableUrl()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + current.uri;
                        }
                    } else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                        text = buildShareText(mPlaylist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to, AppColors.getAppName(this, mAppColorSourceId))
                            : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = 1;
                    break;
                }
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                handled = 0;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                handled = 0;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = 1;
                break;
            default:
                handled = 0;
                break;
        }
        if (handled == 0) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saving here keeps the list position and player state even if the process is killed while in
     * the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Dialog 2 gets its sections filled, each heading, divider and text shown only when its string
     * is non-empty. Dialog 3 starts the lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling earlier would be clamped to the old height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio593019.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                // Live streams need a network status lookup, except for the uri whose status page
                // already failed, which shows the item's own fields at once.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(ShoutcastInfo info) {
                                Audio593019.this.showTrackInfo(item, info);
                            }

                            @Override
                            public void onError(String uri, int code) {
                                // A stream with no usable status page is not asked again; the
                                // result, null, follows.
                                if (code == StreamInfoTask.ERROR_NO_STATUS_PAGE || code == StreamInfoTask.ERROR_BAD_STATUS_PAGE) {
                                    Audio593019.this.lastBadHtml = uri;
                                }
                            }
                        });
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.trackInfoItem = item;
                // Shared callback for asset and file metadata; it clears the lookup state, then on
                // the main thread fills the fields, using empty strings when metadata is null, and
                // shows dialog 2.
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo metadata) {
                        Audio593019.this.trackInfoTask = null;
                        Audio593019.this.trackInfoItem = null;
                        Audio593019.this.handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Audio593019.this.removeDialog(3);
                                Audio593019.this.trackInfoTitle = item.title;
                                Audio593019.this.trackInfoArtist = metadata != null ? metadata.artist : "";
                                Audio593019.this.trackInfoAlbum = metadata != null ? metadata.album : "";
                                Audio593019.this.trackInfoYear = metadata != null ? metadata.year : "";
                                Audio593019.this.trackInfoShoutcast = "";
                                Audio593019.this.trackInfoDescription = item.description;
                                Audio593019.this.trackInfoScrollY = 0;
                                Audio593019.this.showingTrackInfo = true;
                                Audio593019.this.showDialog(2);
                            }
                        });
                    }
                };
                // Assets are read through a file descriptor from the asset manager, under the
                // playlist's asset folder when one is set.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        // The list is still loading when a restored dialog restarts the lookup; the asset then
                        // can't be opened, and the item's own title and description show.
                        String folder = mPlaylist == null ? null : mPlaylist.assetFolder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio593019.this.showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Any non-asset item is passed to FileInfoTask by uri.
                FileInfoTask fileTask = new FileInfoTask(listener);
                trackInfoTask = fileTask;
                fileTask.execute(item.uri);
                return;
            }
            // No item to look up, as after a restore whose lookup was already finished; the
            // spinner is removed on a later main-thread turn, after this prepare call returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio593019.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the radio items to match the stored modes each time the menu opens, so changes made
     * with the toolbar buttons show up here.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types from setSoundWithStoragePermission; a grant sets
     * that sound for the pending track, and in every case, denial included, the pending pair is
     * cleared.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int track;
        int type;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    track = this.pendingPermissionTrack;
                    type = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(track, type);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    track = this.pendingPermissionTrack;
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(track, type);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    track = this.pendingPermissionTrack;
                    type = RingtoneManager.TYPE_ALARM;
                    setRingtone(track, type);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }

    /**
     * Returning to an expandable playlist restarts manager work: an EXPANDED status expands again,
     * and SAVED reloads the file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio593019_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The lookup item is saved only while a lookup runs, so a restore restarts only unfinished
     * lookups; the scroll offset is read from the live view when the info dialog is up.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the service and registers the three receivers once each; the null checks avoid a
     * double registration, and onStop nulls them so the next start registers again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // audioServiceBinding stops a second bind while one started here or in playTrack is still
        // pending.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.briritra.sanfara.audio.action.START", null, this, AudioService.class);
            // The bind intent uses player type 0, the same value as the play intents.
            intent.putExtra("com.briritra.sanfara.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.briritra.sanfara.broadcast.STATE_CHANGED");
            filter.addAction("com.briritra.sanfara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.briritra.sanfara.broadcast.POSITION_CHANGED");
            filter.addAction("com.briritra.sanfara.broadcast.TRACK_CHANGED");
            filter.addAction("com.briritra.sanfara.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.briritra.sanfara.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.briritra.sanfara.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.briritra.sanfara.Audio593019.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.briritra.sanfara.Audio593019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.briritra.sanfara.Audio593019.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.briritra.sanfara.Audio593019.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.briritra.sanfara.Audio593019.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Draws the controls from whatever service state exists now; onServiceConnected draws them
        // again once the bind completes.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Writes the playlist file on stop unless the manager is already saving or expanding.
        if (playlistIsExpandable && !Audio593019_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // Unbinds for a completed bind and for one still pending, so no connection outlives the
        // stop.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // View caches are dropped so they are looked up again against the layout after the next
        // start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A real background colour paints the controls bar; the foreground colour, possibly -1, then
     * goes to applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            musicControlsColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(musicControlsColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.briritra.sanfara.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.briritra.sanfara.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies manager results. LOADED and EXPANDED both adopt the manager's playlist with the
     * stored modes and sync it to the service; LOADED also saves the file, redraws the controls
     * and restarts blinking for a paused track; NOT_LOADED falls back to expanding; an ERROR with
     * status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.briritra.sanfara.Audio593019.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            int serviceUsesPlaylist = 1;
            if (loaded) {
                // Decided against the old mPlaylist before it is replaced. It is 0 with no
                // service, so the later setPlaylist call never runs on a null service, and 0 when
                // the service plays another source, which is then left alone.
                if (Audio593019.this.audioService == null
                        || Audio593019.this.audioService.getPlaylist() != null
                        && !Audio593019.this.audioService.getPlaylist().isSamePlaylist(Audio593019.this.mPlaylist)) {
                    serviceUsesPlaylist = 0;
                }
                Playlist.RepeatMode repeatMode = Audio593019.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio593019.this.loadShuffleMode();
                Playlist playlist = Audio593019_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio593019.this.mPlaylist = playlist;
                    Audio593019.this.mPlaylist.repeatMode = repeatMode;
                    Audio593019.this.mPlaylist.shuffleMode = shuffleMode;
                    Audio593019.this.syncServicePlaylist(Audio593019.this.mPlaylist);
                    Audio593019.this.refreshPlaylistView();
                    Audio593019.this.updateModeIndicators();
                    // The loaded list is saved straight back through the manager.
                    Audio593019.this.savePlaylistFile();
                    if (serviceUsesPlaylist != 0) {
                        Audio593019.this.audioService.setPlaylist(Audio593019.this.mPlaylist);
                        Audio593019.this.audioService.retryCount = 0;
                    }
                    Audio593019.this.updatePlayerUi();
                    if (Audio593019.this.audioService != null && Audio593019.this.isServicePlayingPlaylist()
                            && Audio593019.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio593019.this.startTitleBlink();
                    }
                }
                return;
            }
            if ("com.briritra.sanfara.Audio593019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio593019.this.expandPlaylist();
                return;
            }
            if ("com.briritra.sanfara.Audio593019.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio593019.this.audioService == null
                        || Audio593019.this.audioService.getPlaylist() != null
                        && !Audio593019.this.audioService.getPlaylist().isSamePlaylist(Audio593019.this.mPlaylist)) {
                    serviceUsesPlaylist = 0;
                }
                Playlist.RepeatMode repeatMode = Audio593019.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio593019.this.loadShuffleMode();
                Playlist playlist = Audio593019_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio593019.this.mPlaylist = playlist;
                    Audio593019.this.mPlaylist.repeatMode = repeatMode;
                    Audio593019.this.mPlaylist.shuffleMode = shuffleMode;
                    Audio593019.this.syncServicePlaylist(Audio593019.this.mPlaylist);
                    Audio593019.this.refreshPlaylistView();
                    Audio593019.this.updateModeIndicators();
                    if (serviceUsesPlaylist != 0) {
                        Audio593019.this.audioService.setPlaylist(Audio593019.this.mPlaylist);
                        Audio593019.this.audioService.retryCount = 0;
                    }
                }
                // The spinner goes off even when the manager had no playlist to give.
                Audio593019.this.hideRefreshProgress();
                return;
            }
            if (!"com.briritra.sanfara.Audio593019.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.briritra.sanfara.Audio593019.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.briritra.sanfara.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that matches no
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio593019.this.hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored while the service is not on this playlist's source, so another
     * screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio593019.this.isServicePlayingPlaylist()) {
                return;
            }
            if ("com.briritra.sanfara.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.briritra.sanfara.extra.STATE");
                intent.getIntExtra("com.briritra.sanfara.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows pause at once and resets progress while the title switches
                    // to the new track.
                    case Preparing:
                        if (Audio593019.this.audioService != null) {
                            Audio593019.this.setTrackTitle(Audio593019.this.audioService.getNowPlayingText());
                        }
                        Audio593019.this.updatePlayPauseButtons(true);
                        Audio593019.this.stopTitleBlink();
                        if (Audio593019.this.seekBar != null) {
                            Audio593019.this.seekBar.setProgress(0);
                        }
                        Audio593019.this.setTimeCurrent("0:00");
                        break;
                    case Stopped:
                        // Stopped resets the progress, shows play and clears the title to ""
                        // unless it already reads no_track.
                        Audio593019.this.resetProgress();
                        Audio593019.this.updatePlayPauseButtons(false);
                        Audio593019.this.stopTitleBlink();
                        if (Audio593019.this.statusText != null
                                && !Audio593019.this.statusText.equals(Audio593019.this.getString(R.string.no_track))) {
                            Audio593019.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Audio593019.this.updatePlayerUi();
                        Audio593019.this.updatePlayPauseButtons(true);
                        Audio593019.this.stopTitleBlink();
                        break;
                    // Paused shows play and blinks the time label.
                    case Paused:
                        Audio593019.this.updatePlayPauseButtons(false);
                        Audio593019.this.startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Rows redraw after any state change so their play or pause marks follow the
                // service.
                RecyclerView.Adapter adapter = Audio593019.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // A position without the extra reads as 0.
            if ("com.briritra.sanfara.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio593019.this.seekBar != null) {
                    int position = intent.getIntExtra("com.briritra.sanfara.extra.SEEK_POSITION", 0);
                    Audio593019.this.seekBar.setProgress(position);
                    Audio593019.this.setTimeCurrent(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.briritra.sanfara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.briritra.sanfara.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track. A stopped service with a real title
                // blanks the incoming text, matching the Stopped case.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Audio593019.this.audioService != null
                            && Audio593019.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && Audio593019.this.statusText != null
                            && !Audio593019.this.statusText.equals(Audio593019.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Audio593019.this.getString(R.string.no_track);
                }
                Audio593019.this.setTrackTitle(nowPlayingText);
                return;
            }
            // Error messages replace the title; a null message leaves it unchanged.
            if (!"com.briritra.sanfara.broadcast.TRACK_CHANGED".equals(action)
                    && "com.briritra.sanfara.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.briritra.sanfara.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio593019.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Reconciles the cache service's item states with the playlist and the player.
    final class CacheStatusTask extends AsyncTask {
        /**
         * Read by every method of the task and dereferenced without checks, so it must be assigned
         * before execute.
         */
        Audio593019 activity;

        /**
         * Makes the cache service's records agree with the files on disk and with the player. A
         * cached flag is cleared when caching is off or the file is gone; a DOWNLOADED record gets
         * the flag if the file exists and is reset to NONE otherwise. With a service, queued items
         * are requeued when auto-download is on, and only this playlist's current track keeps a
         * playing, streaming or paused state. It returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.mPlaylist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.mPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another source playing, the current item is AudioItem.empty(); the
                    // current-track block further down is skipped anyway because
                    // playingThisPlaylist is false.
                    AudioItem current = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.mPlaylist.size();
                    changed = false;
                    // The loop checks for cancellation at each item, so a cancel from onStop stops
                    // it between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.mPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameItem(current);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state comes from the record fetched before the updates
                                // above, so a record just reset to NONE is still judged by its old
                                // state here.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playingThisPlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // Neither playing nor paused: the record is left as it is
                                        // and this item changes nothing.
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the cached-flag and downloaded-file
                    // checks run; player states are not touched.
                    int size = activity.mPlaylist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.mPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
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
            } else if (activity.mPlaylist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // The rows redraw only for a task that was not cancelled and that changed something.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
