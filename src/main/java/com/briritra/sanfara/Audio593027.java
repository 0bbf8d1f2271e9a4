/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, binds
 * to AudioService to drive playback, and mirrors the service's state in a seek bar, time labels,
 * play and pause buttons and shuffle and repeat indicators. A playlist comes either straight from
 * resource arrays or from Audio593027_PlaylistManager, which loads, expands or saves it through
 * started intents and reports back with local broadcasts to PlaylistManagerReceiver. Playback
 * commands go to the service as started intents, and AudioServiceReceiver updates the UI only
 * while the service holds this screen's playlist. onStart sets up the service binding and the
 * receivers and onStop releases them, while context menu actions set sounds, share, show track
 * info and manage cached downloads.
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
 * Serves as its own click listener for the player controls and as the list adapter's item click
 * listener and context menu creator; refreshPlaylistView passes this activity to the adapter in
 * all three roles.
 */
public class Audio593027 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    private static boolean sEnabled = true;

    /**
     * Shared helper whose only use here is isParentReachable.
     */
    private static AndromoActivity.ActivityHelper sHelper = new AndromoActivity.ActivityHelper();

    /**
     * Toolbar color last given by onToolbarSwatchReady; a -1 swatch is ignored, so the field keeps
     * its earlier value.
     */
    private int toolbarSwatch;
    /**
     * Text last passed to setTrackTitle. It is compared with the no_track string to decide whether
     * the title may be replaced or blanked, and it is saved and restored across recreation.
     */
    private String statusText;

    /**
     * Service instance taken from the binder on connect and cleared in onDestroy; nearly every use
     * checks it for null first because it can be missing before binding completes.
     */
    private AudioService audioService;
    /**
     * Receiver fields double as registration flags: onStart registers a receiver only when its
     * field is null, and onStop unregisters it and nulls the field, so repeated starts don't
     * register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection when the cache service connects; while cacheService is null, the
     * download, delete and cache menu actions send intents to AudioCacheService instead of calling
     * it.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate, which runs before onStart registers receivers through it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Background cache reconciliation; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheTask;

    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog and filled on each
     * showing in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Values shown by the track info dialog. They are filled before showDialog(2) and saved to and
     * restored from the instance state bundle, so the dialog's content survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) shows; saved as a
     * parcelable so a recreated screen can restart the lookup.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup, cancelled by the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask pendingTask;

    /**
     * Uri of the last stream whose status lookup reported no status page or a bad one; hasNewHtml
     * compares against it so that uri isn't looked up again.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources need expanding by the playlist manager; the playlist then
     * arrives through load and expand broadcasts and is saved in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both the playlist and the service exist; onServiceConnected and
     * refreshPlaylistView consume it.
     */
    private boolean autoPlayPending;
    /**
     * Set when a retained instance is handed over for a configuration change and cleared in
     * onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action in the options menu; null before the menu is created or when the menu drops
     * it.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the refresh item existed, so onCreateOptionsMenu can
     * apply it later.
     */
    private boolean startProgressOnReady;
    /**
     * Whether the options menu keeps the refresh item; set true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up; its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. When the service already holds the same playlist, this field is
     * replaced by the service's instance, so both share one object and one current index.
     */
    private Playlist playlist;
    private ServiceHolder pendingCallback;

    /**
     * Views looked up lazily and cached; onStop nulls titleView and seekBar so they are found
     * again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate fills it from AppColors.getSourceId; it picks the app name used as the
     * share text fallback.
     */
    int appNameResId = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting for a permission
     * answer, -1 when none. They survive the trip to the settings screen so onActivityResult can
     * retry the request.
     */
    private int requestCode = -1;
    private int requestTrack = -1;
    private PlayerType mediaSourceType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, which changes its text before each show.
     */
    private Toast toast = null;
    /**
     * ARGB colors for the controls: normalColor for active icons and text, tintColor for inactive
     * mode indicators. Both start equal and are replaced by applyThemeColors.
     */
    private int normalColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * serviceBinding marks a bindService call that has been made; together with serviceBound it
     * keeps onStart and playTrack from binding again and lets onStop unbind in either case.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Each flag gates both the matching context menu entry and its handler in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays as an always-shown action or is
     * removed.
     */
    private boolean shareActionEnabled = true;

    /**
     * Visibility the blinker applies on its next tick; each tick flips it.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Handler created with the activity on its thread; lookup callbacks post dialog work through
     * it.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation read in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when none; it is played once
     * both playlist and service are ready and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for AudioService. On connect it adopts the service's playlist when it is the same
     * one, or hands this playlist to a service that has none or an empty one, and then runs any
     * pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and the service read from its reference; that
            // reference may yield null, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Refreshes first; the UI only mirrors the service when isCurrentPlaylistPlaying is
            // true, so a service on another playlist leaves the controls reset.
            refreshPlaybackUi();

            // A paused track from this playlist makes the current time blink.
            if(audioService != null && isCurrentPlaylistPlaying()
                && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            if(playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // When the service has a non-empty playlist, it is adopted only if it is the same
                // playlist, so UI and service share one object and current index; a different
                // playlist keeps playing untouched.
                if(currentPlaylist != null && currentPlaylist.size() != 0) {
                    if(playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        // Resets the service's retry counter and turns off auto-resume, as
                        // playTrack also does before starting playback.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                }
                else {
                    // The service has no playlist or an empty one, so it is given this screen's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // An explicit track from the launching intent takes priority over the
                // play-from-start request; each is consumed here so it runs only once.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators read the saved modes, so they update even when no playlist was
            // exchanged.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. On connect it stores the service and passes it two cache
     * file names, the shared audio_cache.dat through selectFile and this screen's own file through
     * scheduleMerge.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.scheduleMerge("Audio593027_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // A stored callback is dropped together with the connection.
            pendingCallback = null;
        }
    };

    // Makes the current time flash while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Ticks that arrive before the time view has been looked up do nothing, so the blink
            // state doesn't advance either.
            if(currentTimeView != null) {
                if(timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while playing. It reposts itself only while
     * isPlaying() is true, so a pause ends the loop; refreshPlaybackUi starts it again when
     * playback resumes.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none; the label then shows 0:00.
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        // The next poll is scheduled through the seek bar's own message queue.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one item: the title with any of artist, album and year in parentheses,
     * plus the uri when the item has a shareable URL, all wrapped in the listening_to string. For
     * example title "Song", artist "A", no album and year "1999", with no shareable URL, gives
     * "Song (A, 1999)" before wrapping. A null item, or one with neither title nor uri, gives "".
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackInfoText = "";

        if(audioItem != null) {
            String title = audioItem.title;
            if(title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Only the parts that are present are added and each later part is preceded by ",
                // ", so no empty slots appear; with album only, "Song" becomes "Song (Album)".
                if(hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if(hasArtist) {
                        title += artist;
                        if(hasAlbum) {
                            title += ", " + album;
                        }
                        if(hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if(hasAlbum) {
                        title += album;
                        if(hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if(hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if(audioItem.hasShareableUrl()) {
                    // A shareable uri follows the title after a single space.
                    trackInfoText = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                }
                else {
                    trackInfoText = title;
                }
            }
            else {
                // Without a title only the uri is used. With neither, the result is empty, and the
                // callers fall back to the app name.
                String uri = audioItem.uri;
                if(uri != null && uri.length() > 0) {
                    trackInfoText = audioItem.uri;
                }
            }
        }
        // Only non-empty text is wrapped, so callers can test for "" and substitute the app name.
        return trackInfoText.length() > 0 ? getString(R.string.listening_to, trackInfoText) : "";
    }

    /**
     * Sets a track as a system sound once storage write permission is held. Otherwise it asks for
     * the permission, after a rationale dialog when the platform says one is due, and
     * onRequestPermissionsResult finishes the job using requestTrack. soundType doubles as the
     * permission request code: 1 ringtone, 2 notification, 3 alarm.
     */
    private void checkPermissionThenSet(int soundType, int trackIndex) {
        // Stored first so the rationale dialog and the permission callback can read them back.
        requestCode = soundType;
        requestTrack = trackIndex;

        if(android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The dialog's OK requests permission with requestCode, which still holds soundType at
            // that point.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio593027.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                requestCode = -1;
                                requestTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        requestCode = -1;
                        requestTrack = -1;
                    }
                });
                // Returns without clearing the request fields, since the permission result still
                // needs them.
                return;
            }
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            return;
        }

        // Permission already held: the type maps to a RingtoneManager type; any other value does
        // nothing.
        switch(soundType) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Clears the request so a later onActivityResult won't retry it.
        requestCode = -1;
        requestTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMs as its
     * maximum age. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * starts an expansion.
     */
    private void startPlaylistLoad(long maxAgeMs) {
        Intent loadIntent = new Intent("com.briritra.sanfara.Audio593027.PlaylistManager.action.LOAD", null, this,
            Audio593027_PlaylistManager.class);
        loadIntent.putExtra("com.briritra.sanfara.PlaylistManager.extra.FILENAME", "Audio593027_playlist.json");
        loadIntent.putExtra("com.briritra.sanfara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(loadIntent);
    }

    /**
     * Fills the info fields for a live stream. With real ShoutcastInfo the title gains the current
     * song after a blank line, and the stream block lists status, current and unique listeners,
     * peak, maximum and bitrate on separate lines. Otherwise only the item's title and description
     * show. Artist, album and year are cleared in both cases.
     */
    private void fillStreamTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        String shoutcastText;
        // Compared by identity with ShoutcastInfo.empty(), so only that instance counts as having
        // no data.
        if(shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
                ? audioItem.title + newline + newline + shoutcastInfo.getSongTitle()
                : audioItem.title;
            // A streamStatus of 0 shows offline; any other value shows online.
            shoutcastText = getString(shoutcastInfo.streamStatus != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                + newline
                + getString(R.string.metadata_current_listeners,
                    shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                + newline
                + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                + newline
                + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                + newline
                + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        }
        else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Shows stream info once a lookup ends. The pending task and item are cleared at once so a
     * recreation won't restart the lookup; the dialog work is posted to the handler, where it
     * closes the progress dialog, fills the fields, resets the scroll and opens the info dialog.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        pendingTask = null;
        pendingItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillStreamTrackInfo(audioItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive tint and SHUFFLE in the normal color. The
     * drawable is set only for SEQUENTIAL and other modes, so SHUFFLE keeps whatever image the
     * button already shows.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null) {
            int color;
            switch(shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = normalColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this playlist and to the service's playlist, updates the
     * indicator, stores the mode under PLAYLIST_MODE and shows the message if one is given. Items
     * are reordered only when switching to SHUFFLE; going back to SEQUENTIAL just changes the
     * flag.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Don't shuffle the service's playlist again if it is the one just shuffled.
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE
                && (playlist != null ? !servicePlaylist.isSameAs(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit() saves synchronously, so getShuffleMode reads the new value on its next
                // call.
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
     * normal color, and ALL_TRACKS the plain icon in the normal color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            int color;
            switch(repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = normalColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and this playlist, updates the indicator, saves the
     * mode under REPEAT_MODE and shows the message if given. Unlike shuffle, the service is told
     * through its own setRepeatMode call.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by the button constant;
     * dismissing by back or outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows one of play or pause. The flag is forced false unless the service holds this playlist,
     * so playback of another screen's playlist shows the play button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isCurrentPlaylistPlaying();

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is connected and the named file exists at its cache path; a
     * null or empty name gives false.
     */
    private boolean isCachedFilePresent(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
            && new File(cacheService.getCacheFilePath(filename)).exists();
    }

    /**
     * True for any non-null uri other than the one last marked bad; while lastBadHtml is null,
     * every non-null uri counts as new.
     */
    private boolean hasNewHtml(String htmlUrl) {
        return htmlUrl != null && !htmlUrl.equals(lastBadHtml);
    }

    /**
     * Used when the app may not write system settings. It explains why, then opens the platform's
     * write-settings screen for this package with request code 50, and onActivityResult retries
     * the sound request when the user returns. Declining or dismissing the explanation clears the
     * request.
     */
    private void checkWriteSettingsThenSet(int soundType, int trackIndex) {
        requestCode = soundType;
        requestTrack = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: scheme points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.briritra.sanfara"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        requestCode = -1;
                        requestTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                requestCode = -1;
                requestTrack = -1;
            }
        });
    }

    /**
     * Hands the service a freshly loaded or expanded playlist while keeping its current track. If
     * the service's playlist is another object for the same playlist, its current index is reused
     * when the item there still matches the service's current item; otherwise the item is searched
     * in the new list, first as an item and then by uri. The service's playback state is copied
     * over, and a service holding a different playlist is left alone.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if(currentPlaylist != null) {
                Playlist.checkConsistency();
                if(!currentPlaylist.isSameAs(playlist)) {
                    if(!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Find which item the service is playing.
                    int index = currentPlaylist.getCurrentIndex();
                    // For example, if index 2 in the old list no longer holds the playing item,
                    // the new list is searched; -1 from both searches leaves its index unchanged.
                    if(index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentAudio = audioService.getCurrentItem();
                        if(currentAudio != null) {
                            index = newPlaylist.indexOf(currentAudio);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(currentAudio.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied even when the lists are the same object, so the new list keeps the
                // service's state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Derives the control colors. With -1 the normal color is the toolbar theme's primary text
     * color, kept as before when that theme attribute is missing; any other value is used
     * directly. The tint is the theme's secondary text color, falling back to the normal color.
     * Controls, title and times get the normal color; the mode indicators get the tint.
     */
    private void applyThemeColors(int color) {
        if(color == -1) {
            int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if(toolbarThemeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                normalColor = color;
            }
        }
        else {
            normalColor = color;
        }

        tintColor = normalColor;
        int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if(toolbarThemeId != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), normalColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView)findViewById(R.id.track_title);
        if(titleTextView != null) {
            titleTextView.setTextColor(normalColor);
        }
        TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if(currentTimeTextView != null) {
            currentTimeTextView.setTextColor(normalColor);
        }

        ImageView previousView = (ImageView)findViewById(R.id.prev);
        if(previousView != null) {
            previousView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if(nextView != null) {
            nextView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleView != null) {
            shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatView != null) {
            repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
        if(totalTimeTextView != null) {
            totalTimeTextView.setTextColor(normalColor);
        }
    }

    /**
     * Hands one track to SetRingtoneService together with the playlist's asset folder and the
     * ringtone type. Each failed check ends in a long toast instead: external storage mounted, a
     * playlist present, a valid index, not a live stream, and for ringtones a phone radio. The
     * service reports back through RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsSound(int selectedTrack, int ringtoneType) {
        // Compared with the platform's mounted state string.
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(playlist != null) {
                AudioItem audioItem;
                if(playlist.isValidIndex(selectedTrack)) {
                    audioItem = playlist.getItem(selectedTrack);
                }
                else {
                    audioItem = null;
                }

                if(audioItem != null) {
                    if(audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Ringtones need a phone radio; notification and alarm sounds don't.
                    if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.briritra.sanfara.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.briritra.sanfara.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                    intent.putExtra("com.briritra.sanfara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String timeText) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Makes itemIndex current and, when the adapter has an item there and the service exists,
     * hands over the playlist and sends a play intent carrying the index. The title view cache is
     * dropped so the next refresh looks it up again. If the service isn't bound, the same intent
     * binds it and onServiceConnected does the refresh; otherwise the UI refreshes now.
     */
    private void playTrack(int itemIndex) {
        if(playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if((adapter != null ? adapter.getItem(itemIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.briritra.sanfara.extra.TRACK_INDEX", itemIndex);
            startService(intent);

            titleView = null;
            // The play intent also serves to bind, which lets playback start from a screen that
            // had unbound.
            if(!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String timeText) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so only the three types setAsSound uses may be passed.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Records the text in statusText even when the view can't be found, so later checks and the
     * saved state still see it.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;

        if(titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(newTitle);
        }
    }

    /**
     * Starts a playlist expansion. It publishes a seed playlist, built from the asset path and the
     * saved modes, as the manager's current playlist, then sends the four track resource arrays
     * with an instruction to save the result to the JSON file. The refresh spinner starts, or
     * waits for the menu; PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.briritra.sanfara.Audio593027.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio593027_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.assetPath = "Audio593027/playlist_1032548_845013_593027";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;

        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();

        // Set before startService; the manager and this screen exchange playlists through
        // setCurrentPlaylist and getCurrentPlaylist.
        Audio593027_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.briritra.sanfara.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio593027_track_files);
        expandIntent.putExtra("com.briritra.sanfara.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio593027_track_titles);
        expandIntent.putExtra("com.briritra.sanfara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio593027_track_descriptions);
        expandIntent.putExtra("com.briritra.sanfara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio593027_track_types);
        expandIntent.putExtra("com.briritra.sanfara.PlaylistManager.extra.FILENAME", "Audio593027_playlist.json");
        expandIntent.putExtra("com.briritra.sanfara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        updateRefreshVisibility();
    }

    /**
     * Binds the playlist to the list, creating the adapter on first use, scrolls to the saved
     * listIndex, and then runs any pending auto-play. Auto-play starts only when the service is
     * stopped, or paused on another playlist, so playback already under way isn't replaced; the
     * request is consumed either way.
     */
    private void refreshPlaylistView() {
        if(recyclerView == null) {
            return;
        }

        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio593027));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        if(sharedPref != null) {
            int currentIndex = sharedPref.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(currentIndex);
            }
        }

        if(playlist != null && audioService != null) {
            // A track from the launching intent takes priority; autoPlayTrack is reset whether or
            // not it played.
            if(autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if(!autoPlayPending) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Preferences file holding the repeat and shuffle modes, separate from the activity's own
     * preferences that hold the list position and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.briritra.sanfara.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when unset. valueOf throws for a stored name that isn't
     * a RepeatMode constant. The playlist and service fallbacks apply only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode result;
        if(prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            result = null;
        }

        if(result == null) {
            if(playlist != null) {
                return playlist.repeatMode;
            }
            if(audioService != null) {
                return audioService.getRepeatMode();
            }
            result = Playlist.RepeatMode.OFF;
        }
        return result;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL when unset, with the same throwing and
     * fallback rules as getRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode result;
        if(prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            result = null;
        }

        if(result == null) {
            if(playlist != null) {
                return playlist.shuffleMode;
            }
            if(audioService != null) {
                return audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Saves the first fully visible row, or 0 when none is, as listIndex, plus the playlist's
     * playback state name and current index when a playlist exists; refreshPlaylistView scrolls
     * back to listIndex.
     */
    private void savePlaybackState() {
        if(layoutManager != null) {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(currentIndex == RecyclerView.NO_POSITION) {
                currentIndex = 0;
            }

            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            if(sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if(editor != null) {
                    editor.putInt("listIndex", currentIndex);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist as this screen, whether it is playing, paused
     * or stopped; most UI updates from the service are gated on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 no runtime grant exists for writing system settings, so the result is true.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True when the device has a phone radio; a missing TelephonyManager counts as having one.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the indeterminate progress layout in place of the refresh item, or records the request
     * for onCreateOptionsMenu when the item doesn't exist yet.
     */
    private void updateRefreshVisibility() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressOnReady = false;
        }
        else {
            startProgressOnReady = true;
        }
    }

    /**
     * Resets the bar and label to the start; the bar is looked up if onStop dropped it.
     */
    private void resetProgress() {
        if(seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Puts the normal refresh item back and cancels any deferred spinner request.
     */
    private void stopRefreshAnimation() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressOnReady = false;
    }

    /**
     * Copies playback state from the service into the seek bar, times, title and buttons. When the
     * service holds this playlist it enables seeking, sets the maximum to the duration, starts the
     * once-a-second updater while playing and installs a listener that seeks only on user drags.
     * Otherwise it resets everything to 0:00 with the no_track title and redraws the list.
     */
    private void refreshPlaybackUi() {
        // Looked up afresh each time since onStop nulls the cached bar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if(audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when nothing meaningful is shown yet, so newer
                    // broadcast text or an error message stays.
                    if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String currentProgressText;
                    int progressPosition = audioService.getCurrentPosition();
                    if(progressPosition != -1) {
                        seekBar.setProgress(progressPosition);
                        currentProgressText = TimeFormatter.format(progressPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentProgressText = "0:00";
                    }
                    setCurrentTimeText(currentProgressText);

                    int maxPosition = audioService.getDuration();
                    // A duration of -1 means unknown and shows as 0:00.
                    setTotalTimeText(maxPosition != -1 ? TimeFormatter.format(maxPosition) : "0:00");

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && audioService != null) {
                            // The label follows a drag in any case, but the service seeks only
                            // while it still holds this playlist.
                            if(isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Clear the seekbar and buttons.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));
            // Ends the paused-time blink and leaves the time visible.
            stopProgressAnimation();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes this playlist as the manager's current one and asks the manager to save it to the
     * JSON file; the PLAYLIST_SAVED broadcast needs no action here.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.briritra.sanfara.Audio593027.PlaylistManager.action.SAVE", null,
            this, Audio593027_PlaylistManager.class);
        saveIntent.putExtra("com.briritra.sanfara.PlaylistManager.extra.FILENAME", "Audio593027_playlist.json");

        Audio593027_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void startTimeBlink() {
        if(blinker != null) {
            blinker.startBlinking();
        }
    }

    /**
     * Stops the blink and forces the time visible so it isn't left hidden mid-blink; does nothing
     * before the time view has been looked up.
     */
    private void stopProgressAnimation() {
        if(blinker != null && currentTimeView != null) {
            blinker.stopBlinking();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Row tap; negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onPlaylistItemClick(int position) {
        if(position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Each entry's group id names the action and its item id carries
     * the row position, which onContextItemSelected reads back: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. The ringtone entry also needs a phone radio, and an invalid
     * position gets no entries at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if(notificationMenuEnabled) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if(alarmMenuEnabled) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if(shareMenuEnabled) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio593027_activity_title);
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
        return sHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * checkWriteSettingsThenSet; other codes only go to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(requestCode == 50) {
            if(canWriteSettings()) {
                // Retry the deferred attempt to set the sound.
                if(this.requestCode != -1 && this.requestTrack != -1) {
                    checkPermissionThenSet(this.requestCode, this.requestTrack);
                }
            }
            else {
                // Still not allowed, so the request is dropped.
                this.requestCode = -1;
                this.requestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player controls. Play hands this playlist to the service and starts at its
     * current index, or 0 without a playlist. Previous and next go through the service only when
     * it holds this playlist; otherwise they move this playlist's current index and redraw the
     * list. The shuffle and repeat indicators cycle through their modes.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if(audioService != null) {
                    // Play hands over this playlist even when the service held another one, moving
                    // playback to this screen.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.briritra.sanfara.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.briritra.sanfara.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if(id == R.id.pause) {
                if(audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if(id == R.id.stop) {
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if(id == R.id.prev) {
                // Without the service on this playlist, previous only moves the current index
                // shown in the list; nothing starts playing.
                if(isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if(playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                    if(rvAdapter != null) {
                        rvAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.next) {
                if(isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if(playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                    if(rvAdapter != null) {
                        rvAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.indicator_shuffle) {
                // The message describes the setting about to be applied.
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if(id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch(getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches on the group id set when the menu was built, with the row position in the item
     * id; an item id of -1 or an unknown group goes to the superclass. Groups 11 to 19 handle
     * downloads, pause, stop, restart and deleting cached files for that row. A handled item
     * returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch(groupId) {
            case 6:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Sound requests need the write-settings grant first, then storage permission; both
            // paths end in setAsSound.
            case 1:
                if(ringtoneMenuEnabled) {
                    if(canWriteSettings()) {
                        checkPermissionThenSet(1, itemId);
                    }
                    else {
                        checkWriteSettingsThenSet(1, itemId);
                    }
                }
                break;
            case 2:
                if(notificationMenuEnabled) {
                    if(canWriteSettings()) {
                        checkPermissionThenSet(2, itemId);
                    }
                    else {
                        checkWriteSettingsThenSet(2, itemId);
                    }
                }
                break;
            case 3:
                if(alarmMenuEnabled) {
                    if(canWriteSettings()) {
                        checkPermissionThenSet(3, itemId);
                    }
                    else {
                        checkWriteSettingsThenSet(3, itemId);
                    }
                }
                break;
            case 4:
                if(shareMenuEnabled) {
                    Intent intent = null;
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if(audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            // An item with no usable text shares the app name instead.
                            if(shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppColors.getAppName(this, appNameResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Group 11 downloads the row and plays it afterwards; only cacheable, non-live items
            // qualify.
            case 11:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Distinct request codes keep the two PendingIntents from matching and
                        // replacing each other or other pending intents of this app.
                        int playRequestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // Intent that starts playback once the download finishes.
                        Intent callbackIntent = new Intent("com.briritra.sanfara.audio.action.PLAY", null,
                            this, AudioService.class);
                        callbackIntent.putExtra("com.briritra.sanfara.extra.TRACK_INDEX", itemId);
                        callbackIntent.putExtra("com.briritra.sanfara.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null) {
                            callbackIntent.putExtra("com.briritra.sanfara.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        callbackIntent.putExtra("com.briritra.sanfara.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio593027_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            callbackIntent.putExtra("com.briritra.sanfara.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio593027_PlaylistManager.createLoadIntent(this,
                            "Audio593027_playlist.json");
                        callbackIntent.putExtra("com.briritra.sanfara.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, playRequestCode, callbackIntent, 0);
                        // Without a PendingIntent nothing can start playback, so the error shows
                        // and the event counts as handled.
                        if(pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A connected cache service is called directly; otherwise a DOWNLOAD
                        // intent carrying the same autoplay intent starts it.
                        if(cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, pendingIntent);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.briritra.sanfara.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.briritra.sanfara.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.briritra.sanfara.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.briritra.sanfara.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Group 12 queues a download with no playback afterwards, under the same cacheable and
            // non-live rules.
            case 12:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if(cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.briritra.sanfara.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.briritra.sanfara.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.briritra.sanfara.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Group 13 cancels the row's download; it needs a connected cache service.
            case 13:
                if(playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both just play the row.
            case 14:
            case 15:
                playTrack(itemId);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Groups 16 and 17 pause or stop, only when the row is the current track of the
            // service's playlist.
            case 16:
                if(audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if(audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Group 18 restarts from the beginning: it seeks to 0 when the row is the one playing
            // and resets the row's saved progress in the cache service. The list redraws only when
            // one of these happened.
            case 18:
                if(audioService != null && playlist != null) {
                    boolean updated = false;
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if(cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        }
                        updated = true;
                    }
                    else if(cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        updated = true;
                    }

                    if(updated) {
                        RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                        if(rvAdapter != null) {
                            rvAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the row's cached file.
            case 19:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null) {
                        if(cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.briritra.sanfara.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.briritra.sanfara.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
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
     * Sets up the controls and the list, restores dialog and title state from the bundle, then
     * obtains the playlist. When the manager is idle, an expandable playlist is loaded from the
     * saved JSON, with expansion after a failed load, and a plain one is built at once from the
     * resource arrays. When it is busy, the playlist arrives by broadcast. Theme colors come last,
     * after the controls are inflated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio593027_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if(viewStub != null) {
            // The controls come from music_controls inflated into the stub; if inflation gives
            // nothing the stub is hidden.
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id declared by the inflated layout.
            viewStub.setInflatedId(View.NO_ID);
            if(viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip a full relayout when the adapter's content changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(appNameResId == -1) {
            appNameResId = AppColors.getSourceId(this);
        }

        boolean prevShowingTrackInfo;
        if(savedInstanceState != null) {
            // Either this flag or a pending lookup item marks a track info dialog to be restored.
            prevShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = prevShowingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null) {
                prevShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            prevShowingTrackInfo = false;
        }

        Intent intent = getIntent();
        if(intent != null) {
            // AutoPlayTrack names a track to play once playlist and service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // A new load is skipped while the manager is already loading or expanding; its broadcast
        // delivers the playlist.
        if(!Audio593027_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio593027_track_types,
                R.array.Audio593027_track_files);

            // An expandable list needs the refresh action and is obtained through the manager.
            if(playlistExpandable) {
                needRefreshAction = true;

                // Accept a saved playlist up to a day old, unless track info is being restored.
                startPlaylistLoad(!showingTrackInfo && !prevShowingTrackInfo ? 86400000L : 0L);
            }
            else {
                // A plain list is built at once from the four resource arrays and shown; no
                // broadcast follows.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.assetPath = "Audio593027/playlist_1032548_845013_593027";

                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                    R.array.Audio593027_track_files,
                    R.array.Audio593027_track_titles,
                    R.array.Audio593027_track_descriptions,
                    R.array.Audio593027_track_types);

                trackBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.activityClassName = getClass().getName();

                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // After a restore the two flags came from the bundle; otherwise they are computed
            // here.
            if(savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio593027_track_types,
                    R.array.Audio593027_track_files);
            }

            // A running expansion shows the refresh spinner.
            if(Audio593027_PlaylistManager.isExpanding(this)) {
                updateRefreshVisibility();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info dialog, whose view is kept in trackInfoView for onPrepareDialog;
     * dialog 3 is the indeterminate progress shown while info is fetched. Cancelling 3 cancels the
     * lookup and removes the dialog so it is built fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);

                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);

                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Only a running task is cancelled; with none, the dialog just closes.
                            if(pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });

                    return progressDialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Keeps share as an always-shown action or removes it, and keeps the refresh item only when
     * needRefreshAction is set, applying a spinner request made before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if(menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if(startProgressOnReady) {
                updateRefreshVisibility();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad into the same layout once the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the running info lookup and the blink and drops the service reference; the binding
     * itself is released in onStop.
     */
    @Override
    protected void onDestroy() {
        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        if(blinker != null) {
            blinker.stopBlinking();
        }

        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options items; anything not handled here goes to the superclass. Refresh saves the
     * list position before a full expansion. Share prefers the service's now-playing text plus a
     * shareable uri, then the playlist's current item, and finally the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;

        switch(menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    String shareText = "";
                    if(audioService != null && audioService.isPrepared()) {
                        String currentText = audioService.getNowPlayingText();
                        // The no_track placeholder is never shared as now-playing text.
                        if(currentText != null && currentText.length() > 0
                            && !currentText.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, currentText);
                        }

                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        // The uri is appended after a space, or stands alone when there was no
                        // text.
                        if(currentAudioItem != null && currentAudioItem.hasShareableUrl()) {
                            if(shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += currentAudioItem.uri;
                        }
                    }
                    else if(playlist != null && playlist.getCurrentIndex() != -1) {
                        // Without a prepared service, the playlist's current item supplies the
                        // text.
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }

                    if(shareText.length() == 0) {
                        shareText = getString(R.string.listening_to, AppColors.getAppName(this, appNameResId));
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(intent);

                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if(handled) {
            return true;
        }
        else {
            if(super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            else {
                return false;
            }
        }
    }

    /**
     * Saves the list position and playback state on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, hiding each section's heading, line and text when
     * its value is empty. For dialog 3 it starts the lookup for pendingItem: stream status for
     * live streams, tag info for assets and files. Each path ends by posting the info dialog
     * through the handler.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if(id == 2) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(textView != null) {
                    // An empty title shows the track_has_no_title text.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // A section shows only with a non-empty value; views missing from the layout are
                // skipped.
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the dialog is laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if(headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if(id == 3) {
            final AudioItem audioItem = pendingItem;
            if(audioItem != null) {
                if(audioItem.type.isLiveStream()) {
                    // A uri already known to lack a usable status page goes straight to the info
                    // dialog with empty stream info.
                    if(hasNewHtml(audioItem.uri)) {
                        pendingItem = audioItem;

                        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.ResultListener() {
                            @Override
                            public void onResult(ShoutcastInfo shoutcastInfo) {
                                showTrackInfoDialog(audioItem, shoutcastInfo);
                            }

                            @Override
                            public void onError(String uri, int code) {
                                // A stream with no usable status page is not asked again; the
                                // result, null, follows.
                                if(code == StreamInfoTask.ERROR_NO_STATUS_PAGE || code == StreamInfoTask.ERROR_BAD_STATUS_PAGE) {
                                    lastBadHtml = uri;
                                }
                            }
                        });
                        // Stored so cancelling the progress dialog or onDestroy can cancel the
                        // lookup.
                        pendingTask = task;
                        task.execute(audioItem.uri);
                        return;
                    }
                    showTrackInfoDialog(audioItem, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = audioItem;

                // Clears the pending state, then on the handler's thread closes the progress
                // dialog and opens the info dialog.
                TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        pendingTask = null;
                        pendingItem = null;
                        if(handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    // The title is the playlist item's; a null result falls back to its
                                    // other fields too.
                                    trackInfoTitle = audioItem.title;
                                    trackInfoArtist = info != null ? info.artist : audioItem.artist;
                                    trackInfoAlbum = info != null ? info.album : audioItem.album;
                                    trackInfoYear = info != null ? info.year : audioItem.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                // Assets are opened by file descriptor, prefixed with the playlist's asset folder
                // when it has one; folder "sounds" and uri "a.mp3" give "sounds/a.mp3".
                if(audioItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    pendingTask = task;
                    try {
                        String audioSourceUri = audioItem.uri;
                        // The list is still loading when a restored dialog restarts the lookup; the asset then
                        // can't be opened, and the item's own title and description show.
                        String assetDir = playlist == null ? null : playlist.assetFolder;
                        String assetPath = assetDir != null && !"".equals(assetDir)
                            ? assetDir + "/" + audioSourceUri : audioSourceUri;
                        task.execute(getAssets().openFd(assetPath));
                        return;
                    }
                    catch(IOException e) {
                        // An asset that can't be opened still gets a dialog, showing the item's
                        // own title and description through the empty stream info path.
                        e.printStackTrace();

                        pendingTask = null;
                        pendingItem = null;
                        if(handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfoDialog(audioItem, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // Items that are neither live streams nor assets are read from their uri by
                // FileInfoTask.
                FileInfoTask task = new FileInfoTask(callback);
                pendingTask = task;
                task.execute(audioItem.uri);
                return;
            }

            // With no pending item there is nothing to fetch, so the progress dialog is just
            // closed.
            if(handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries matching the saved shuffle and repeat modes each time the menu
     * opens; any repeat mode other than ONE_TRACK or ALL_TRACKS checks repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if(shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if(submenu != null) {
                MenuItem checkable = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(checkable != null) {
                    checkable.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if(repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if(submenu != null) {
                int checkableId = R.id.repeat_mode_off;
                switch(getRepeatMode()) {
                    case ONE_TRACK:
                        checkableId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkableId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkable = submenu.findItem(checkableId);
                if(checkable != null) {
                    checkable.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type from checkPermissionThenSet; a grant sets the stored
     * track, and a denial does nothing visible. The stored request is cleared whatever the
     * outcome, including for codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] granted) {
        switch(requestCode) {
            case 1:
                if(granted.length > 0 && granted[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.requestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(granted.length > 0 && granted[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.requestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(granted.length > 0 && granted[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.requestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, granted);
                break;
        }
        this.requestCode = -1;
        this.requestTrack = -1;
    }

    /**
     * When returning to an expandable playlist, ads are reset and the manager's last status
     * decides the next step: EXPANDED runs the expansion again and SAVED reloads the JSON.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio593027_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED) {
                // 86400000 ms is 24 × 60 × 60 × 1000, one day.
                startPlaylistLoad(86400000L);
            }
        }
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
     * Marks the instance as retained; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back: the pending lookup item, the last bad stream uri, the track
     * info fields and scroll, the refresh flags and the title text. The scroll is read from the
     * live view only while the info dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with a START action unless a bind is live or pending, registers the
     * three local receivers, and refreshes the UI from whatever service reference is held.
     */
    @Override
    protected void onStart() {
        super.onStart();

        mediaSourceType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // PLAYER_TYPE 0 matches the value sent by the play button and the download callback
            // intent.
            Intent intent = new Intent("com.briritra.sanfara.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.briritra.sanfara.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null) {
            // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this app
            // through it arrive.
            IntentFilter filter = new IntentFilter("com.briritra.sanfara.broadcast.STATE_CHANGED");
            filter.addAction("com.briritra.sanfara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.briritra.sanfara.broadcast.POSITION_CHANGED");
            filter.addAction("com.briritra.sanfara.broadcast.TRACK_CHANGED");
            filter.addAction("com.briritra.sanfara.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.briritra.sanfara.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.briritra.sanfara.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.briritra.sanfara.Audio593027.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.briritra.sanfara.Audio593027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.briritra.sanfara.Audio593027.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.briritra.sanfara.Audio593027.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.briritra.sanfara.Audio593027.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds and unregisters what onStart set up, and drops cached views so they are
     * found again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(playlistExpandable && !Audio593027_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A pending bind is unbound too, since bindService was called in both cases.
        if(serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A -1 toolbar swatch leaves the control bar background as it was; the card swatch goes to
     * applyThemeColors, where -1 means taking the colors from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int cardSwatch) {
        if(swatch != -1) {
            toolbarSwatch = swatch;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatch);
            }
        }

        applyThemeColors(cardSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.briritra.sanfara.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if("com.briritra.sanfara.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Takes the manager's results. LOADED and EXPANDED both adopt the manager's current playlist
     * with the saved modes applied, sync it to the service and rebind the list and indicators;
     * LOADED also saves it back and refreshes the playback UI. NOT_LOADED starts an expansion, so
     * a failed load is followed by building from resources. An ERROR_EXPANDING status stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.briritra.sanfara.Audio593027.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateCurrentAudio = true;
                // Decided before playlist is replaced: the service is told again only if it had no
                // playlist or one matching the old playlist. A missing service also gives false,
                // which keeps the later calls from running without one.
                if(audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateCurrentAudio = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio593027_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    // May have been created or just updated.
                    savePlaylist();

                    if(updateCurrentAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    if(audioService != null && isCurrentPlaylistPlaying()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            }
            else if("com.briritra.sanfara.Audio593027.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resource arrays.
                expandPlaylist();
            }
            else if("com.briritra.sanfara.Audio593027.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same decision as for LOADED, made before the playlist is swapped.
                boolean updateCurrentAudio = true;
                if(audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateCurrentAudio = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio593027_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if(updateCurrentAudio) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if("com.briritra.sanfara.Audio593027.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if("com.briritra.sanfara.Audio593027.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.briritra.sanfara.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    // valueOf throws for a status name that isn't a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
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
     * Mirrors service broadcasts into the UI, but only while the service holds this playlist;
     * broadcasts about other playlists are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!isCurrentPlaylistPlaying()) {
                return;
            }

            if("com.briritra.sanfara.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.briritra.sanfara.extra.STATE");
                intent.getIntExtra("com.briritra.sanfara.extra.PLAYER_TYPE", 0);

                // valueOf throws when the state extra is missing or isn't a PlaybackState name.
                switch(AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the pause button and a fresh 0:00 while the track loads.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopProgressAnimation();

                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);
                        stopProgressAnimation();

                        // Stopped blanks the title unless it already shows no_track.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing re-reads everything, which also restarts the position updater.
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopProgressAnimation();
                        break;
                    case Paused:
                        // Paused shows the play button and makes the time blink.
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }

                // Refresh list to update icon.
                RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                if(rvAdapter != null) {
                    rvAdapter.notifyDataSetChanged();
                }
            }
            else if("com.briritra.sanfara.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // Positions reported by the service move the bar and label directly.
                    int seekPosition = intent.getIntExtra("com.briritra.sanfara.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if("com.briritra.sanfara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.briritra.sanfara.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text arriving while stopped blanks the
                // title instead, matching the Stopped case, unless the title already shows
                // no_track.
                if(nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if(audioService != null
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                    && statusText != null
                    && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if("com.briritra.sanfara.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if("com.briritra.sanfara.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text.
                String errorMessage = intent.getStringExtra("com.briritra.sanfara.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records with the playlist, reading the
     * outer screen through its activity field. Entries marked cached whose files are gone are
     * unmarked, DOWNLOADED entries become cached or reset to NONE depending on the file, queued
     * entries are queued again when auto-download is on, and the playing item is marked STREAMING,
     * PLAYING or PAUSED. onPostExecute redraws the list when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio593027 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean madeChanges = false;

            if(currentPlaylist != null && activity.cacheService != null) {
                boolean isCacheAvailable = CachePrefs.isCacheEnabled();
                boolean autoQueueCache = CachePrefs.isAutoDownloadEnabled();

                // Without a service only the file checks run; no playing states are touched.
                if(activity.audioService != null) {
                    // Check whether the current playlist is playing or not.
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist plays, comparing with AudioItem.empty() keeps every
                    // row from matching as the playing item.
                    AudioItem playingItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int nItems = activity.playlist.size();
                    // The loop checks isCancelled each step, so the cancel in onStop ends it
                    // early.
                    for(int index = 0; index < nItems && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if(audioItem == null) {
                            continue;
                        }

                        String key = audioItem.uri;
                        boolean isPlayingItem = audioItem.isSameItem(playingItem);

                        if(activity.cacheService.hasItem(key)) {
                            CacheItem item = activity.cacheService.getCacheItem(key);
                            if(item.cached) {
                                // Cached file is gone, so drop it from the cache list.
                                if(!(isCacheAvailable && activity.isCachedFilePresent(item.fileName))) {
                                    activity.cacheService.setCached(key, false);
                                    madeChanges = true;
                                }
                            }
                            else if(item.state == CacheItem.CacheState.DOWNLOADED) {
                                // A finished download whose file is present becomes cached;
                                // otherwise its state resets to NONE.
                                if(isCacheAvailable && activity.isCachedFilePresent(item.fileName)) {
                                    activity.cacheService.setCached(key, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }
                                madeChanges = true;
                            }

                            CacheItem.CacheState itemState = item.state;
                            if(autoQueueCache && itemState == CacheItem.CacheState.QUEUED) {
                                if(audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(audioItem.uri);
                                }
                            }
                            else if((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                && (!isPlaying || !isPlayingItem)) {
                                // Reset the state of any item that is not currently playing.
                                activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                madeChanges = true;
                            }
                        }

                        // The playing row's state follows the service: STREAMING or PLAYING by
                        // isStreaming, PAUSED when paused; a stopped service changes nothing.
                        if(isPlaying && isPlayingItem) {
                            if(activity.audioService.isPlaying()) {
                                if(activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                }
                                madeChanges = true;
                            }
                            else if(activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                madeChanges = true;
                            }
                        }
                    }
                }
                else {
                    int nItems = activity.playlist.size();
                    for(int index = 0; index < nItems && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if(audioItem == null) {
                            continue;
                        }

                        String key = audioItem.uri;
                        if(activity.cacheService.hasItem(key)) {
                            CacheItem item = activity.cacheService.getCacheItem(key);
                            if(item.cached) {
                                if(isCacheAvailable && activity.isCachedFilePresent(item.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setCached(key, false);
                            }
                            else {
                                if(item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if(isCacheAvailable && activity.isCachedFilePresent(item.fileName)) {
                                    activity.cacheService.setCached(key, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }
                            }
                            madeChanges = true;
                        }
                    }
                }
            }
            else if(activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(madeChanges);
        }

        @Override
        protected final void onCancelled() { }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean madeChanges = (Boolean)result;

            // Skipped after a cancel; changes already made in the cache service stay.
            if(!isCancelled() && madeChanges && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
