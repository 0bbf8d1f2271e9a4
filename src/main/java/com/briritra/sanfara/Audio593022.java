/*
 * Shows one audio playlist as a list with transport controls, a seek bar and shuffle and repeat
 * toggles, and drives AudioService by sending it action intents while staying bound to it to read
 * its state. The playlist is built from resource arrays or, when expandable, loaded or expanded by
 * Audio593022_PlaylistManager, whose broadcasts hand a new playlist to the adapter and the
 * service. onStart binds the service and registers three local receivers, and onStop undoes both,
 * while audioService itself is cleared only in onDestroy. Long-press actions cover track info
 * lookups, setting sounds after permission checks, sharing and cache downloads.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the transport buttons, and its own row-click and
 * context-menu callback for the PlaylistAdapter that refreshAdapter creates with "this" in all
 * three roles.
 */
public class Audio593022 extends AndromoActivity
        implements android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuCreator {

    /**
     * Static helper shared by all instances; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * Seeds the four enable flags below. Nothing in this class reassigns them, so the ringtone,
     * notification, alarm and share entries all start enabled.
     */
    private final static boolean defaultEnabled = true;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Ids for managed dialogs: onCreateDialog builds each one, onPrepareDialog refreshes it on
     * every showDialog, and removeDialog discards it so the next showDialog builds it again.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private AudioService audioService;
    /**
     * serviceBound is set only by the connection callback, while serviceStarting marks a
     * bindService call that has not connected yet. onStart checks both so it does not bind again
     * while a connection is pending, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private boolean shareMenuShown = true;
    /**
     * needRefreshAction keeps the refresh item in the options menu. progressWhenReady records that
     * the refresh spinner was asked for before that menu item existed, so onCreateOptionsMenu can
     * show it later. Both survive recreation through the saved-state bundle.
     */
    private boolean needRefreshAction;
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * When true, the first moment both the playlist and the service are known starts track 0,
     * provided the service is stopped or paused on another playlist. refreshAdapter and
     * onServiceConnected clear it once they act.
     */
    private boolean refreshPending;
    private boolean playlistExpandable;

    /**
     * Decide which long-press entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = defaultEnabled;
    private boolean notificationEnabled = defaultEnabled;
    private boolean alarmEnabled = defaultEnabled;
    private boolean shareEnabled = defaultEnabled;

    /**
     * Codes 1 to 3 are passed to the runtime permission prompt and read back by the switches in
     * checkStoragePermission and onRequestPermissionsResult, each mapping to one RingtoneManager
     * type. 50 marks the return from the system write-settings screen in onActivityResult.
     */
    private final int RINGTONE_REQUEST = 1;
    private final int NOTIFICATION_REQUEST = 2;
    private final int ALARM_REQUEST = 3;
    private final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * The sound type and track chosen in the context menu, held across the rationale dialog, the
     * system permission prompt and the settings screen. -1 in either means nothing is pending, and
     * each path that finishes or abandons the request sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrack = -1;

    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the bundle and compared with the no_track string to decide whether the service's now-playing
     * text may replace it.
     */
    private String statusText;
    private Toast toast = null;
    int appNameResId = -1;
    /**
     * Tints for the controls until applyThemeColors derives them from the toolbar theme or the
     * accent colour. Primary goes to buttons, title and times; secondary goes to the shuffle and
     * repeat indicators when their mode is off.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * Cleared in onPause and set in onRetainCustomNonConfigurationInstance.
     */
    private boolean retainedInstance;

    /**
     * Content of the track-info dialog, filled by showTrackInfo and read by onPrepareDialog. All
     * of it goes into the saved-state bundle, so a dialog open during recreation reappears with
     * the same text and scroll offset.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * pendingTrackItem is the track whose info is being looked up while the progress dialog shows,
     * and pendingTask is that lookup. Cancelling the dialog, a failed asset open, showTrackInfo
     * and onDestroy clear them. pendingTrackItem is saved so the lookup starts again after
     * recreation.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose status page was missing or unreadable. isNewHtml compares
     * against it so that stream skips the network lookup, and it is saved under "LastBad7Html".
     * Being volatile, a write made on any thread is visible to the next read.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * onStop cancels this task and drops the reference when one is set.
     */
    private Audio593022.CacheSyncTask cacheSyncTask;
    /**
     * audioCacheService and cacheBound are set through cacheConnection, and serviceHolder is
     * cleared when the cache service disconnects.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private ServiceHolder serviceHolder;

    /**
     * Builds the share sentence for one track: the title, then a parenthesised list of whichever
     * of album, artist and year are non-empty, then the uri when the item has a shareable URL. The
     * whole text is passed into the listening_to format string. A track without a title
     * contributes only its uri, and a null item, or one with neither, passes an empty string to
     * the format.
     */
    private String listeningToText(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example: title "Song", album empty, artist "Band", year "1999" takes the artist
                // branch and gives "Song (Band, 1999)". With album "Live" added it gives "Song
                // (Live, Band, 1999)". With none of the three the parentheses are left out.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) title += ", " + artist;
                        if (hasYear) title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The uri follows the title after one space.
                if (audioItem.hasShareableUrl()) {
                    if (title.length() > 0) title += " ";
                    title += audioItem.uri;
                }
                shareText = title;
            } else {
                String trackUri = audioItem.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }
        // listening_to is formatted with shareText as its argument, so the result is that string's
        // own text even when shareText is empty.
        return getString(R.string.listening_to, shareText);
    }

        /**
         * Records the sound type and track first so the rationale dialog and
         * onRequestPermissionsResult can pick the request back up. Without storage write access it
         * either shows the rationale dialog, whose OK starts the system prompt, or starts the
         * prompt directly. With access already granted it calls setAsSound at once and clears the
         * pending pair.
         */
        private void checkStoragePermission(int requestCode, final int track) {
            pendingRequestCode = requestCode;
            pendingTrack = track;

            if (ContextCompat.checkSelfPermission(this,
                                                  Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // True when the user has denied this permission before without choosing not to be
                // asked again, so an explanation comes before the prompt.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    String message = getString(R.string.file_save_permission_request);
                    showPermissionDialog(message, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored pendingRequestCode, which equals requestCode
                                    // here, so onRequestPermissionsResult gets the same code back
                                    // and picks the matching sound type.
                                    ActivityCompat.requestPermissions(Audio593022.this,
                                                                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                      pendingRequestCode);
                                    break;
                                // The negative button shares this listener, so any button other
                                // than OK drops the pending request.
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrack = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Dismissing with back or an outside tap runs no button callback, so
                            // the pending request is cleared here as well.
                            pendingRequestCode = -1;
                            pendingTrack = -1;
                        }
                    });

                } else {
                    ActivityCompat.requestPermissions(this,
                                                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                      requestCode);
                }
            } else {
                // Codes map to sound types: RINGTONE_REQUEST to TYPE_RINGTONE,
                // NOTIFICATION_REQUEST to TYPE_NOTIFICATION and ALARM_REQUEST to TYPE_ALARM. Any
                // other code does nothing here but still clears the pending pair below.
                switch (requestCode) {
                    case RINGTONE_REQUEST:
                        setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                        break;
                    case NOTIFICATION_REQUEST:
                        setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                        break;
                    case ALARM_REQUEST:
                        setAsSound(track, RingtoneManager.TYPE_ALARM);
                        break;
                }

                pendingRequestCode = -1;
                pendingTrack = -1;
            }
        }

    /**
     * Asks the playlist manager service to load "Audio593022_playlist.json" and passes
     * maxAgeMillis along. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver, and the latter makes this activity expand the playlist
     * instead. onCreate passes 0 rather than a day when a track-info dialog or lookup is being
     * restored.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent playlistManagerIntent = new Intent(
                "com.briritra.sanfara.Audio593022.PlaylistManager.action.LOAD", null, this, Audio593022_PlaylistManager.class);
        playlistManagerIntent.putExtra(
                "com.briritra.sanfara.PlaylistManager.extra.FILENAME",
                "Audio593022_playlist.json");
        playlistManagerIntent.putExtra(
                "com.briritra.sanfara.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(playlistManagerIntent);
    }

    /**
     * Final step of each track-info lookup. It clears the pending lookup state, then on the UI
     * thread closes the progress dialog, builds the dialog fields from the item, the optional
     * stream status and the optional tags, and shows DIALOG_TRACK_INFO. The work is posted through
     * uiHandler because the callers include lookup callbacks; uiHandler is created with the
     * activity, so the null check does not skip it in practice.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo, final TrackInfo tags) {
        pendingTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastTxt = "";
                    // The stream section is built only for a status that is neither null nor the
                    // very object returned by empty(); both checks compare references.
                    if (shoutcastInfo != null &&
                        shoutcastInfo != ShoutcastInfo.empty()) {
                        String endl = System.getProperty("line.separator");
                        // When the stream reports a song title, the dialog title becomes the track
                        // title, a blank line, and then the song title.
                        trackInfoTitle = (shoutcastInfo.getSongTitle().length() > 0 ?
                                item.title + endl + endl + shoutcastInfo.getSongTitle() : item.title);

                        // A non-zero streamStatus shows as online and zero as offline. The
                        // following lines add current and unique listeners, peak listeners, the
                        // maximum and the bitrate, each line but the last ending in the platform
                        // line separator.
                        shoutcastTxt = getString(shoutcastInfo.streamStatus != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + endl;

                        shoutcastTxt += getString(
                                R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
                                shoutcastInfo.uniqueListeners) + endl;

                        shoutcastTxt += getString(
                                R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + endl;

                        shoutcastTxt += getString(
                                R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + endl;

                        shoutcastTxt += getString(
                                R.string.metadata_bitrate, shoutcastInfo.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastTxt;
                    // Artist, album and year are blank without tags, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item.description;
                    // Resets the stored scroll so a newly opened dialog starts at the top;
                    // onPrepareDialog scrolls to this value.
                    trackInfoScrollY = 0;

                    // Set before showDialog, because onPrepareDialog runs inside showDialog and
                    // fills the views only while this flag is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE tints the indicator with primaryColor and keeps its current drawable. SEQUENTIAL
     * resets the shuffle drawable and uses secondaryColor. The default branch gives the sequential
     * look and returns early because it has no colour for the shared tint call at the end.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SHUFFLE:
                    color = primaryColor;
                    break;

                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, shuffling each
     * when SHUFFLE is chosen. It then updates the icon, stores the mode name under "PLAYLIST_MODE"
     * for getSavedShuffleMode, and shows the toast when one is given; menu selections pass null
     * and stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When isSameAs reports that the service holds the playlist the activity just
                // shuffled, it is not shuffled a second time, so the order set above stays in
                // place.
                boolean regenerateShuffledIndices = true;
                if (playlist != null &&
                    servicePlaylist.isSameAs(playlist)) {
                    regenerateShuffledIndices = false;
                }
                if (regenerateShuffledIndices) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        // commit writes synchronously, so the next getSavedShuffleMode, for example in
        // onPrepareOptionsMenu, already sees the new mode.
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Each repeat mode gets its own icon and tint: ALL_TRACKS and ONE_TRACK use primaryColor, and
     * OFF uses secondaryColor. The repeat-one drawable marks ONE_TRACK. For ALL_TRACKS the theme
     * colour filter set first is replaced by the SRC_IN tint applied at the end.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(Audio593022.this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and to the activity's playlist, updates the icon, and stores
     * the name under "REPEAT_MODE", which getSavedRepeatMode reads back. A null or empty
     * toastMessage skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

        /**
         * Both buttons share one click listener, so each listener has to branch on which button
         * was pressed. Dismissing without a button goes to cancelListener instead.
         */
        private void showPermissionDialog(String rationale, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(rationale).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

        /**
         * Exactly one of play and pause is visible. Pause shows only when playing is true and the
         * service works on this activity's playlist; play shows in every other case. Both buttons
         * are looked up once and then cached in their fields.
         */
        private void updatePlayPauseButtons(boolean playing) {
        boolean currentPlaylistPlaying = playing ? isPlayingPlaylist() : false;

        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            if (currentPlaylistPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            if (currentPlaylistPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null string that differs from the one last recorded in lastBadHtml.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

        /**
         * Stores the pending request, then explains why the system write-settings page is needed.
         * OK opens that page for this package, and its return lands in onActivityResult under
         * WRITE_SETTINGS_REQUEST, which continues with checkStoragePermission. Cancel or dismissal
         * clears the pending pair.
         */
        private void checkWriteSettingsPermission(int requestCode, final int track) {
            pendingRequestCode = requestCode;
            pendingTrack = track;

            String message = getString(R.string.write_settings_permission_request);
            showPermissionDialog(message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + "com.briritra.sanfara"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrack = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingRequestCode = -1;
                    pendingTrack = -1;
                }
            });
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // When the service has no playlist yet, newPlaylist is handed over as is. When the service
        // holds a different object, the handover goes ahead only if isSamePlaylist says both
        // describe the same playlist; otherwise the service keeps its own list and this returns
        // early.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the item the service is
                    // playing. Otherwise the new playlist is searched for that item, first by item
                    // and then by uri. For example, an item at index 3 of the old list that sits
                    // at index 5 of the new one leaves index 5 selected.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            // With no current item the index stays -1, which isValidIndex rejects,
                            // so the new playlist keeps its own index.
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes over the service's playback state, so a playing or paused
                // track still shows as such after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            // retryCount is set to 0 on every handover, so the new playlist starts with a fresh
            // count.
            audioService.retryCount = 0;
        }
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the one on
     * screen instead of queuing behind it. Null or empty messages show nothing.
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
     * Derives the two control colours and tints the player controls with them. An accentColor of
     * -1 means none was supplied, so primary comes from the toolbar theme's primary text colour;
     * any other value is used directly. Secondary starts equal to primary and is replaced by the
     * toolbar theme's secondary text colour when that theme attribute resolves to a non-zero
     * resource.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = accentColor;
        }

        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        // Play, pause, previous, next, the title and both times take primaryColor. The shuffle and
        // repeat indicators start in secondaryColor until updateShuffleIcon and updateRepeatIcon
        // tint them by mode.
        ImageView imageView;

        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor,
                                     PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor,
                                     PorterDuff.Mode.SRC_IN);
        }


        TextView textView;

        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor,
                                     PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor,
                                     PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor,
                                     PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor,
                                     PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that track is a
     * valid index holding an item, that the item is not a live stream and, for ringtones only,
     * that the device has telephony. Each failed check shows its own long toast. When all pass,
     * SetRingtoneService receives the item, the playlist's asset folder and the RingtoneManager
     * type.
     */
    private void setAsSound(final int track, final int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(track)) {
                    audioItem = playlist.getItem(track);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String errorMsg = getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType));
                        Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();

                    } else if (!hasTelephony() &&
                               ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                    } else {
                        // SetRingtoneService answers with the RINGTONE_SET and ERROR actions that
                        // SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.briritra.sanfara.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.briritra.sanfara.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        intent.putExtra("com.briritra.sanfara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            String errorMsg = getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Selects trackIndex in the playlist, hands the playlist to the service with auto-resume off,
     * and sends the play action with TRACK_INDEX. The item is taken from the adapter, so nothing
     * is sent when the adapter has no item at that index or the service is not known yet.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null?
                adapter.getItem(trackIndex) : null;
        if (audioItem != null &&
            audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.briritra.sanfara.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Forces setTrackTitle to look the title view up again on its next call.
            trackTitleView = null;

            // serviceBound can be false while audioService is still set, for example after onStop
            // or a disconnect, so this binds again. The connection callback then refreshes the
            // view; when already bound the view is refreshed right away.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerView();
            }
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

        /**
         * Maps a RingtoneManager type to the name used in error toasts. Any other type throws
         * IllegalArgumentException, so callers pass only the three handled types.
         */
        private String getSoundTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the no_track
     * comparisons see the latest text.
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
     * Starts a full expansion of the playlist from the resource arrays. A playlist built without
     * fromResources, holding only the asset path, modes and activity class, is first registered as
     * the manager's current playlist. The intent then carries the resource ids for files, titles,
     * descriptions and types, the file name and a save-after-expanding flag.
     */
    private void expandPlaylist() {
        Intent playlistManagerIntent = new Intent(
                "com.briritra.sanfara.Audio593022.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio593022_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.assetPath = "Audio593022/playlist_1032548_845013_593022";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio593022_PlaylistManager.setCurrentPlaylist(builder.build());

        playlistManagerIntent.putExtra(
                "com.briritra.sanfara.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio593022_track_files);
        playlistManagerIntent.putExtra(
                "com.briritra.sanfara.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio593022_track_titles);
        playlistManagerIntent.putExtra(
                "com.briritra.sanfara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio593022_track_descriptions);
        playlistManagerIntent.putExtra(
                "com.briritra.sanfara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio593022_track_types);
        playlistManagerIntent.putExtra(
                "com.briritra.sanfara.PlaylistManager.extra.FILENAME",
                "Audio593022_playlist.json");
        playlistManagerIntent.putExtra(
                "com.briritra.sanfara.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(playlistManagerIntent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR broadcast with ERROR_EXPANDING
        // reaches PlaylistManagerReceiver, or until onStop hides it.
        showRefreshSpinner();
    }

        /**
         * Gives the list adapter the current playlist, creating the adapter on first use, and
         * scrolls to the row saved under "listIndex" by savePlaybackState, or 0 when none was
         * saved. Once both the playlist and the service are known, it starts a requested track:
         * autoPlayTrack from the launching intent wins, otherwise track 0 when refreshPending is
         * set.
         */
        private void refreshAdapter() {
            if (recyclerView == null) return;

            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_audio593022));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences listPrefs = getPreferences(Context.MODE_PRIVATE);
            if (listPrefs != null) {
                int listPosition = listPrefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listPosition);
                }
            }

        // Without the playlist or the service, autoPlayTrack stays set, and onServiceConnected
        // plays it once the binding completes.
        if (playlist != null &&
            audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean sameAsService =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    // Example: a stopped service plays the track; a service paused on this same
                    // playlist stays paused; one paused on another playlist switches to this
                    // track; a service that is playing is left alone.
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameAsService)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;

                } else {
                    if (!refreshPending) return;

                    boolean sameAsService =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameAsService)) {
                        playTrackAt(0);
                    }
                }
                refreshPending = false;
            }
        }

    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE. The list position and player
     * state go to getPreferences instead, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.briritra.sanfara.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name and defaults to OFF when none is stored. Enum valueOf either
     * returns a constant or throws for an unknown name, so the fallback chain below runs only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences settings = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same pattern as getSavedRepeatMode for "PLAYLIST_MODE", defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences settings = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, falling back to 0 when no row is fully visible, for
     * example in an empty list. The playlist's playback state and current index are saved too when
     * a playlist exists. Nothing is saved without a layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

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
     * True when the service's playlist is the same playlist as the activity's, whether or not it
     * is playing. Most controls use it to choose between commanding the service and changing only
     * the local selection.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * refreshAdapter and onServiceConnected first finds both the playlist and the service consumes
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Runs when a bind from onStart or playTrackAt completes. The service comes from the binder's
     * reference, the view is refreshed, and the time starts blinking if the service is paused on
     * this playlist. A service with an empty playlist receives this one. When it already holds the
     * same playlist, the activity adopts the service's copy so both share one object. Pending
     * autoplay or refresh then starts playback.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updatePlayerView();
            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.startBlinking();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A null or zero-size service playlist is replaced. A different non-empty one is
                // left alone, so the service keeps playing the other list.
                if (serviceList == null ||
                    serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                } else {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // From here on, index and state changes made by either side land on the
                        // same Playlist object.
                        playlist = serviceList;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else {
                    if (refreshPending) {
                        playTrackAt(0);
                        refreshPending = false;
                    }
                }
            }

            // The icons follow the saved preferences, which are also what every newly arriving
            // playlist receives.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * On connect it keeps the cache service, points it at "audio_cache.dat" and schedules a merge
     * of "Audio593022_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.scheduleMerge("Audio593022_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            serviceHolder = null;
        }
    };

        /**
         * Each tick flips the current-time view between visible and invisible while playback is
         * paused, and blinkVisible records which state comes next. Paused broadcasts, the
         * connection callback and PLAYLIST_LOADED start it; stopBlinker and onDestroy end it.
         */
        private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    /**
     * Also forces the time back to VISIBLE, since stopping between ticks could leave it hidden.
     * Nothing happens before the time view has been looked up.
     */
    private void stopBlinker() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stopBlinking();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

        /**
         * A tapped row plays that track. Negative indexes such as RecyclerView.NO_POSITION are
         * ignored.
         */
        @Override
        public void onPlaylistItemClick(final int trackIndex) {
            if (trackIndex < 0) return;

            playTrackAt(trackIndex);
            final String eventName = getEventName();
            final String activityName = getActivityTitleForAnalytics();
        }

        /**
         * Builds the long-press menu for one row. Each item's id is the track index and its group
         * id names the action, and onContextItemSelected reads both back. Nothing is added for an
         * invalid index or without a playlist. A row whose item is null gets a generic header and
         * no track-info entry, but still gets the sound and share entries.
         */
        @Override
        public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        menu.setHeaderTitle(audioItem.title);
                        menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);

                    } else {
                        menu.setHeaderTitle(R.string.audio_context_menu_title);
                    }

            // The ringtone entry appears only on devices with telephony, the same condition
            // setAsSound checks again.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
                    if (shareEnabled) {
                        menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
                    }
                }
            }
        }

    private int lastRotation = -1;

    /**
     * Sets up the activity in order: toolbar title, the inflated controls stub, click listeners,
     * the list, restored dialog and refresh state, the autoplay request, the playlist, then volume
     * keys, the content ad, the display rotation and theme colours. The playlist is either
     * requested from the manager service, built here from resources, or left for a manager that is
     * already working to deliver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio593022_activity_title);

        // With NO_ID the inflated controls keep the id from their own layout instead of taking a
        // new one.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btnPrev;
        ImageButton btnNext;
        ImageButton indicatorShuffle;
        ImageButton indicatorRepeat;

        btnPrev = (ImageButton)findViewById(R.id.prev);
        if (btnPrev != null) {
            btnPrev.setOnClickListener(this);
        }

        btnNext = (ImageButton)findViewById(R.id.next);
        if (btnNext != null) {
            btnNext.setOnClickListener(this);
        }

        indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // The layout has to contain R.id.recycler, because the result is used without a null
        // check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppColors.getSourceId(this);
        }

        boolean startProgressWhenReady = false;

        // Keys match onSaveInstanceState. A saved pendingTrackItem means a lookup was in progress,
        // so startProgressWhenReady makes the playlist load below pass a max age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) startProgressWhenReady = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title through setTrackTitle fills the view and statusText together.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent carries no autoplay request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // If the manager is already loading or expanding, nothing new starts and the playlist
        // later arrives through PlaylistManagerReceiver. Otherwise an expandable playlist is
        // loaded from its file, and a plain one is built here from the four resource arrays and
        // shown at once.
        refreshPending = false;
        if (!Audio593022_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio593022_track_types,
                    R.array.Audio593022_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age 0 when a track-info dialog or lookup is being restored, one day
                // otherwise.
                loadPlaylistFile(showingTrackInfo || startProgressWhenReady ?
                        0L : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.assetPath = "Audio593022/playlist_1032548_845013_593022";
                builder = builder.fromResources(
                        this,
                        R.array.Audio593022_track_files,
                        R.array.Audio593022_track_titles,
                        R.array.Audio593022_track_descriptions,
                        R.array.Audio593022_track_types);
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start the expandable flag is computed here; after recreation it came from
            // the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio593022_track_types,
                        R.array.Audio593022_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner while an expansion is still running, so it reappears after
            // recreation.
            if (Audio593022_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no accent yet, so colours come from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * Reads the player type, starts binding to AudioService with the START action unless a binding
     * exists or is pending, registers the three local receivers and refreshes the player view.
     * Each receiver is registered only while its field is null, and onStop unregisters it and sets
     * the field back to null, so each start and stop pair registers every receiver once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent(
                    "com.briritra.sanfara.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.briritra.sanfara.extra.PLAYER_TYPE", 0);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

            // Covers state, now-playing text, position, track change and error broadcasts, all
            // handled by AudioServiceReceiver.
            if (audioServiceReceiver == null) {
                IntentFilter intentFilter = new IntentFilter("com.briritra.sanfara.broadcast.STATE_CHANGED");
                intentFilter.addAction("com.briritra.sanfara.broadcast.NOW_PLAYING_TEXT_CHANGED");
                intentFilter.addAction("com.briritra.sanfara.broadcast.POSITION_CHANGED");
                intentFilter.addAction("com.briritra.sanfara.broadcast.TRACK_CHANGED");
                intentFilter.addAction("com.briritra.sanfara.broadcast.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

                audioServiceReceiver = new AudioServiceReceiver();
                if (audioServiceReceiver != null) {
                    localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
                }
            }

            if (setRingtoneReceiver == null) {
                IntentFilter intentFilter = new IntentFilter(
                        "com.briritra.sanfara.SetRingtoneService.RINGTONE_SET");
                intentFilter.addAction("com.briritra.sanfara.SetRingtoneService.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

                setRingtoneReceiver = new SetRingtoneReceiver();
                if (setRingtoneReceiver != null) {
                    localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
                }
            }

            // Covers the loaded, not-loaded, saved, expanded and error results of
            // Audio593022_PlaylistManager.
            if (playlistManagerReceiver == null) {
                IntentFilter intentFilter = new IntentFilter(
                        "com.briritra.sanfara.Audio593022.PlaylistManager.broadcast.PLAYLIST_LOADED");
                intentFilter.addAction("com.briritra.sanfara.Audio593022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intentFilter.addAction("com.briritra.sanfara.Audio593022.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intentFilter.addAction("com.briritra.sanfara.Audio593022.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                intentFilter.addAction("com.briritra.sanfara.Audio593022.PlaylistManager.broadcast.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

                playlistManagerReceiver = new PlaylistManagerReceiver();
                if (playlistManagerReceiver != null) {
                    localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
                }
            }

        // While audioService is still null, as on the first start, this shows the no-track state
        // until onServiceConnected refreshes the view.
        updatePlayerView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * When coming back from the background, an expandable playlist is refreshed according to the
     * manager's stored status: EXPANDED expands again from resources, SAVED reloads the file with
     * a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio593022_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Fills a managed dialog right before it shows. For DIALOG_TRACK_INFO it writes the title,
     * falling back to track_has_no_title, and shows artist, album, year, stream status and
     * description, each with its heading and divider, only when non-empty. For
     * DIALOG_GETTING_TRACK_INFO it starts the lookup for pendingTrackItem, whose callbacks end in
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_TRACK_INFO) {
            // While showingTrackInfo is false the dialog keeps whatever text it already had.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView;

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                        trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View headerView;
                    View lineView;

                    headerView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null &&
                        trackInfoArtist.length() > 0) {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0) {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null &&
                        trackInfoYear.length() > 0) {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0) {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                        if (headerView != null) headerView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted because the description has just been set and
                            // the scroll view is not laid out yet; scrollTo clamps to the current
                            // content size, so calling it now could lose the offset.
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
                        if (headerView != null) headerView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (dialogId == DIALOG_GETTING_TRACK_INFO) {
            // This runs on every showDialog, including the one the framework repeats after
            // recreation, so the lookup restarts from pendingTrackItem each time.
            if (pendingTrackItem != null) {
                final AudioItem item = pendingTrackItem;
                // Live streams query the stream's status page unless its uri is the one recorded
                // as bad. In that case the dialog opens at once with only the item's own title and
                // description.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        final StreamInfoTask.ResultListener onLoadComplete = new StreamInfoTask.ResultListener() {
                            @Override
                            public void onError(String uri, int code) {
                                // A stream with no usable status page is not asked again; the
                                // result, null, follows.
                                if (code == StreamInfoTask.ERROR_NO_STATUS_PAGE || code == StreamInfoTask.ERROR_BAD_STATUS_PAGE) {
                                    lastBadHtml = uri;
                                }
                            }

                            @Override
                            public void onResult(ShoutcastInfo shoutcastInfo) {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                showTrackInfo(item, shoutcastInfo, null);
                            }
                        };
                        // Kept in pendingTask so cancelling the progress dialog or destroying the
                        // activity can cancel it.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(onLoadComplete);
                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty(), null);
                    }
                } else {
                    // Files and packaged assets are read for tags instead. The callback closes the
                    // progress dialog and shows whatever tags came back, null included.
                    pendingTrackItem = item;
                    final TrackInfoCallback onLoadComplete = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            showTrackInfo(item, null, trackInfo);
                        }
                    };
                    // Assets are opened through the AssetManager as a file descriptor; other items
                    // are read by uri with FileInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(onLoadComplete);
                        pendingTask = assetInfoTask;
                        try {
                            String uriString = item.uri;

                            // Asset paths are relative to the playlist folder when one is set. For
                            // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                            // The list is still loading when a restored dialog restarts the lookup; the asset then
                            // can't be opened, and the item's own title and description show.
                            String folderName = playlist == null ? null : playlist.assetFolder;
                            if (folderName != null &&
                                !"".equals(folderName)) {
                                    uriString = folderName + "/" + uriString;
                            }

                            // openFd throws for a missing asset and for one stored compressed in
                            // the package. Both cases clear the pending lookup and show the
                            // item's own title and description.
                            assetInfoTask.execute(getAssets().openFd(uriString));
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Cleared before the dialog is shown, so a later cancel of the
                            // progress dialog finds no task and changes nothing.
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, ShoutcastInfo.empty(), null);
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(onLoadComplete);
                        pendingTask = fileInfoTask;
                        fileInfoTask.execute(item.uri);
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed on a later pass of the
                // UI thread so it does not stay on screen.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Saves the list position and playback state on every pause, so the scroll position survives
     * even if the process is killed afterwards.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * For expandable playlists the current playlist is written to its file unless the manager is
     * already saving or expanding. Then the cache sync task is cancelled, the service is unbound
     * and the receivers are removed, so no broadcast reaches this activity while it is stopped.
     * Cached views are dropped and the spinner hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio593022_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that is still pending, which is why serviceStarting counts
        // too. audioService stays set until onDestroy.
        if (serviceBound || serviceStarting) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping these views makes setTrackTitle and updatePlayerView look them up again after
        // the next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * The playlist is placed in the manager's static current-playlist slot before the save intent
     * is sent, since the intent itself carries only the file name. The result comes back as
     * PLAYLIST_SAVED or an ERROR broadcast.
     */
    private void savePlaylistFile() {
        Intent savePlaylistIntent = new Intent(
                "com.briritra.sanfara.Audio593022.PlaylistManager.action.SAVE", null, this,
                Audio593022_PlaylistManager.class);

        savePlaylistIntent.putExtra("com.briritra.sanfara.PlaylistManager.extra.FILENAME",
                "Audio593022_playlist.json");
        Audio593022_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    /**
     * Cancels an unfinished info lookup and clears its item, stops the blinker and drops the
     * service reference before the superclass tears the activity down.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;

        if (blinker != null) {
            blinker.stopBlinking();
        }

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Writes every value onCreate reads back. The dialog's scroll offset is read from the live
     * view only while track info is showing; otherwise no offset is written and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that the instance is being carried across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Share is pinned to the toolbar with its icon when shareMenuShown is true and removed
     * otherwise. Refresh stays only when needRefreshAction is set. Keeping it in refreshMenuItem
     * lets showRefreshSpinner attach the spinner, and a spinner requested before the menu existed
     * is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes, so the menu
     * follows the preferences rather than the service. Any repeat mode other than ONE_TRACK and
     * ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subShuffleMode = menu.findItem(R.id.shuffle_mode);
        if (subShuffleMode != null) {
            SubMenu subMenu = subShuffleMode.getSubMenu();
            if (subMenu != null) {
                int subShuffleModeId =
                        getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(subShuffleModeId);
                if (item != null) item.setChecked(true);
            }
        }

        MenuItem subRepeatMode = menu.findItem(R.id.repeat_mode);
        if (subRepeatMode != null) {
            SubMenu subMenu = subRepeatMode.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode currentMode = getSavedRepeatMode();

                int subRepeatModeId;

                switch (currentMode) {
                    case ONE_TRACK:
                        subRepeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subRepeatModeId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        subRepeatModeId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = subMenu.findItem(subRepeatModeId);
                if (item != null) item.setChecked(true);

            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

        /**
         * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE, as on
         * devices without a phone radio, gives false.
         */
        private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 the WRITE_SETTINGS permission is granted at install, so writing is allowed;
     * from API 23 on, the user has to allow it in system settings.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * On return from the write-settings screen, a pending sound request continues with the storage
     * permission check when the user allowed writing; otherwise the pending request is dropped.
     * canWrite decides, not resultCode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
                case WRITE_SETTINGS_REQUEST:
                    if (canWriteSettings()) {
                        if (pendingRequestCode != -1 &&
                            pendingTrack != -1) {
                            checkStoragePermission(pendingRequestCode, pendingTrack);
                        }
                    } else {
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                    }
                    break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Completes a storage permission prompt started by checkStoragePermission. An empty
     * grantResults, as when the prompt is interrupted, counts as denied. A grant sets the pending
     * track as the matching sound, and in every case the pending pair is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrack = -1;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio593022_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

        /**
         * A status bar colour of -1 leaves the controls background unchanged. The accent colour,
         * -1 included, goes on to applyThemeColors.
         */
        @Override
        protected void onToolbarSwatchReady(int statusBarColor, int accentColor) {
            if (statusBarColor != -1) {
                toolbarColor = statusBarColor;

                LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
                if (musicControls != null) {
                    musicControls.setBackgroundColor(toolbarColor);
                }
            }
            applyThemeColors(accentColor);
        }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Handles the transport buttons. Play hands the playlist to the service and plays its current
     * index, or 0 without a playlist. Previous and next command the service only when it works on
     * this playlist; otherwise they just move the local selection and redraw the list. Shuffle
     * toggles between its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
     * each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent playIntent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.briritra.sanfara.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.briritra.sanfara.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    final String eventName = getEventName();
                    final String activityName = getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass()));
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass()));
                }

            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(
                            audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(
                            audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {
                // The saved mode decides the toggle, so a tap after a menu change flips from
                // whatever the menu set.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = getSavedRepeatMode();
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Repeat entries act only when a playlist exists. Refresh saves the list position first and
     * then expands. goto_current_track only shows a toast. Share prefers the service's now-playing
     * text, when the service is prepared and has real text, plus a shareable uri, and otherwise
     * describes the playlist's current item. Items not handled here go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as the track text.
                    if (nowPlayingText != null &&
                        nowPlayingText.length() > 0 &&
                        !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null &&
                        audioItem.hasShareableUrl()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareText = listeningToText(audioItem);
                    }
                }
                // When no text was found, the app name is shared in the listening_to sentence
                // instead.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppColors.getAppName(Audio593022.this, appNameResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item) ? true : false;
        } else {
            return true;
        }
    }


    /**
     * When the refresh item is not known yet, progressWhenReady keeps the request for
     * onCreateOptionsMenu; otherwise the item's icon is replaced by an indeterminate progress
     * view.
     */
    private void showRefreshSpinner() {
        progressWhenReady = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
        }
    }

    /**
     * Removing the action view brings the item's icon back. Clearing progressWhenReady stops a
     * later menu rebuild from showing the spinner again.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

        /**
         * Brings the controls in line with the service. When the service works on this playlist
         * the seek bar is enabled and, once prepared, receives the duration as its maximum plus
         * the current position, both time texts are set, and progressUpdater starts while playing.
         * Otherwise everything resets to zero times, the no_track title and the play button,
         * blinking stops and the list redraws.
         */
        private void updatePlayerView() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null &&
                isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when the title view
                    // is not cached, no text was set, or the placeholder is showing, so a restored
                    // title or an error message stays otherwise.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(
                                    getString(R.string.no_track))) {
                        setTrackTitle(
                                audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    String progressText;
                    // -1 from the service means no position yet, so the bar goes to 0 and the text
                    // shows "0:00"; the duration follows the same rule.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        progressText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        progressText = "0:00";
                    }
                    setCurrentTimeText(progressText);

                    int totalTime = audioService.getDuration();
                    String totalText;
                    if (totalTime != -1) {
                        totalText = TimeFormatter.format(totalTime);
                    } else {
                        totalText = "0:00";
                    }
                    setTotalTimeText(totalText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the service; progress set by code arrives with
                        // fromUser false and does not loop back into a seek.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinker();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the bar and the time from the service's position and posts itself again after 1000
     * ms while the service is playing, so it stops by itself after a pause or stop. A -1 position
     * shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    String progressText;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        progressText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(currentPosition);
                        progressText = "0:00";
                    }
                    setCurrentTimeText(progressText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The item id is the track index set in onCreateItemContextMenu, so -1 means no track and goes
        // straight to the superclass. Group ids are the contract with onCreateItemContextMenu: 6 is
        // track info, 1 to 3 are sound types, 4 is share, and 11 to 19 are download and playback
        // actions.
        if (itemId != -1) {
            // Track info only records the item and shows the progress dialog; onPrepareDialog for
            // that dialog runs the lookup.
            int groupId = item.getGroupId();
            if (groupId == 6) {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        boolean isLiveStream = audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
            switch (groupId) {
                // For each sound type, when the app may already write system settings the storage
                // permission check comes next. Otherwise the write-settings screen is offered
                // first, and the chain resumes in onActivityResult.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(RINGTONE_REQUEST, itemId);
                        } else {
                            checkWriteSettingsPermission(RINGTONE_REQUEST, itemId);
                        }
                        return true;
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(NOTIFICATION_REQUEST, itemId);
                        } else {
                            checkWriteSettingsPermission(NOTIFICATION_REQUEST, itemId);
                        }
                        return true;
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(ALARM_REQUEST, itemId);
                        } else {
                            checkWriteSettingsPermission(ALARM_REQUEST, itemId);
                        }
                        return true;
                    }
                    break;

                // Shares this row's track as plain text; a missing playlist or item shows a toast
                // and sends nothing.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String shareText = listeningToText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(
                                            R.string.listening_to,
                                            AppColors.getAppName(Audio593022.this, appNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;

                default:
                    switch (groupId) {
                        case 11:
                        case 12: {
                            AudioItem audioItem = null;
                            if (playlist != null) {
                                audioItem = playlist.getItem(itemId);
                            }
                            // Download actions need a cacheable item that is not a live stream;
                            // any other row breaks out and the method still returns true at the
                            // end.
                            if (audioItem != null &&
                                audioItem.isCacheable() &&
                                !audioItem.type.isLiveStream()) {
                                // Group 11 downloads and then plays. It wraps a PLAY intent for
                                // AudioService, carrying the track index, playlist id, manager
                                // action prefix, title and a PendingIntent that reloads the
                                // playlist file, into a PendingIntent that goes to the download as
                                // its autoplay action.
                                if (groupId == 11) {
                                    // Each PendingIntent gets a new request code from IdGenerator,
                                    // because PendingIntents with the same code and an equal
                                    // intent, extras aside, count as the same one and share one
                                    // set of extras.
                                    int playRequestCode = IdGenerator.nextId();
                                    Playlist playingPlaylist = playlist;
                                        String title = audioItem.title;
                                    Intent playIntent = new Intent(
                                            "com.briritra.sanfara.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.briritra.sanfara.extra.TRACK_INDEX", itemId);
                                    playIntent.putExtra("com.briritra.sanfara.extra.PLAYER_TYPE", 0);
                                    if (playingPlaylist != null) {
                                        playIntent.putExtra(
                                                "com.briritra.sanfara.extra.PLAYLIST_ID", playingPlaylist.id);
                                    }
                                    playIntent.putExtra("com.briritra.sanfara.extra.PLAYLIST_MANAGER_PREFIX",
                                                        Audio593022_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.briritra.sanfara.extra.TITLE", title);
                                    }
                                    Intent loadIntent =
                                            Audio593022_PlaylistManager.createLoadIntent(this, "Audio593022_playlist.json");
                                    playIntent.putExtra(
                                            "com.briritra.sanfara.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(
                                                    this, IdGenerator.nextId(), loadIntent, 0));
                                    PendingIntent pendingIntent =
                                            PendingIntent.getService(this, playRequestCode, playIntent, 0);
                                    if (pendingIntent != null) {
                                        // The bound cache service is called directly when
                                        // available; otherwise it is started with a DOWNLOAD
                                        // intent carrying the same uri and autoplay PendingIntent.
                                        if (audioCacheService != null) {
                                            audioCacheService.download(audioItem.uri, false, true,
                                                                       pendingIntent);
                                        } else {
                                            Intent downloadIntent = new Intent(
                                                    "com.briritra.sanfara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.briritra.sanfara.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.briritra.sanfara.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.briritra.sanfara.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(downloadIntent);
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                } else {
                                    // Group 12 only queues the download, without autoplay.
                                    if (audioCacheService != null) {
                                        audioCacheService.queueDownload(audioItem.uri);
                                        return true;
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.briritra.sanfara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra(
                                                "com.briritra.sanfara.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra(
                                                "com.briritra.sanfara.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                final String eventName = getEventName();
                                final String activityName = getActivityTitleForAnalytics();
                                return true;
                            }
                            break;
                        }

                        // Group 13 cancels a running download, and only when the cache service is
                        // bound.
                        case 13:
                            if (playlist != null &&
                                audioCacheService != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null) {
                                    audioCacheService.cancelDownload(audioItem.uri);
                                    return true;
                                }
                            }
                            break;

                        // Groups 14 and 15 both start playback of the row.
                        case 14:
                        case 15:
                            playTrackAt(itemId);
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;

                        // Pause (16) and stop (17) apply only when the row is the current track of
                        // the playlist the service works on, so long-pressing another row does not
                        // interrupt playback.
                        case 16:
                            if (audioService != null &&
                                playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId)) {
                                audioService.retryCount = 0;
                                audioService.setAutoResume(false);
                                startService(new Intent(
                                        audioService.getPauseAction(), null, this, audioService.getClass()));
                                return true;
                            }
                            break;

                        case 17:
                            if (audioService != null &&
                                playlist != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId)) {
                                audioService.retryCount = 0;
                                audioService.setAutoResume(false);
                                startService(new Intent(
                                        audioService.getStopAction(), null, this, audioService.getClass()));
                                return true;
                            }
                            break;

                        // Group 18 rewinds. The row that the service is playing seeks to 0, and in
                        // either case the cache service's stored progress for the row's uri goes
                        // back to 0 when that service is bound. The list redraws when anything was
                        // reset.
                        case 18:
                            if (audioService != null &&
                                playlist != null) {
                                boolean goodPlaylist =
                                        playlist.isSamePlaylist(audioService.getPlaylist()) ?
                                        playlist.isCurrentIndex(itemId) : false;
                                boolean resetService = false;
                                if (goodPlaylist) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoResume(false);
                                    audioService.seekTo(0);
                                    if (audioCacheService != null) {
                                        audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                                    }
                                    resetService = true;
                                } else if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                                    resetService = true;
                                }
                                if (resetService) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                            break;

                        // Group 19 deletes the cached file, directly through the bound cache
                        // service or with a DELETE intent when it is not bound.
                        case 19:
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null) {
                                    if (audioCacheService != null) {
                                            audioCacheService.deleteCachedFile(audioItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent(
                                                "com.briritra.sanfara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.briritra.sanfara.extra.FROM_URI", audioItem.uri);
                                        startService(deleteIntent);
                                        return true;
                                }
                            }
                            break;

                        // Unknown group ids go to the superclass.
                        default:
                            return super.onContextItemSelected(item);
                    }
            }
            // Groups 1 to 4 and 11 to 19 reach this line when their action did not run, for
            // example a disabled option or a missing item, and still report the item as handled.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * The track-info view is inflated each time that dialog is created and kept in trackInfoView,
     * which onPrepareDialog and onSaveInstanceState read. OK and cancel clear showingTrackInfo so
     * the dialog is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public
                    void onCancel(DialogInterface dialogInterface) {
                        // Only a running task triggers the cleanup; without one the cancel just
                        // dismisses the dialog.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Created with the looper of the thread constructing the activity, the UI thread, so runnables
     * posted by showTrackInfo and onPrepareDialog run there.
     */
    private final Handler uiHandler = new Handler();

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service works on this activity's playlist, so
            // playback of another playlist leaves these controls alone.
            if (!isPlayingPlaylist()) return;

            if ("com.briritra.sanfara.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.briritra.sanfara.extra.STATE");
                intent.getIntExtra("com.briritra.sanfara.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw. Preparing shows pause and
                // resets the time; Playing refreshes the whole view; Paused shows play and starts
                // blinking; Stopped resets bar, time and buttons and blanks the title unless the
                // placeholder is showing.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlayerView();
                        updatePlayPauseButtons(true);
                        stopBlinker();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.startBlinking();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinker();
                        if (statusText != null &&
                                !statusText.equals(
                                        getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                }
                // Every state change redraws the list rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.briritra.sanfara.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.briritra.sanfara.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(
                            TimeFormatter.format(seekPosition));
                }

            } else if ("com.briritra.sanfara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track placeholder. A non-empty text arriving while
                // the service is stopped blanks the title instead, unless the placeholder is
                // already showing.
                String nowPlayingText = intent.getStringExtra("com.briritra.sanfara.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);

                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(
                                getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                    setTrackTitle(nowPlayingText);

            } else if ("com.briritra.sanfara.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.briritra.sanfara.broadcast.ERROR".equals(action)) {
                // A null message leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.briritra.sanfara.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Brings the cache entries of the playlist's tracks in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Has to be set before execute; doInBackground reads the playlist and both services
         * through it off the UI thread.
         */
        Audio593022 activity;

        @Override
        protected
        void onCancelled() {
        }

        /**
         * Walks every playlist track and fixes its cache entry. Cached flags are cleared when
         * caching is disabled or the file is gone, and DOWNLOADED entries become cached when
         * caching is on and the file exists, otherwise NONE. With the service known, queued
         * entries are re-queued when auto-download is on, playing or streaming entries that are
         * not the current track become STOPPED, and the current track is marked STREAMING, PLAYING
         * or PAUSED.
         */
        @Override
        protected
        Object doInBackground(Object[] objects) {
            boolean modified = false;
            if (activity.playlist != null &&
                activity.audioCacheService != null) {
                boolean preserveCacheOnPrune = CachePrefs.isCacheEnabled();
                boolean resumeQueuedDownloads = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean goodPlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service works on another playlist, AudioItem.empty() is compared
                    // instead of its current item, and every playing or streaming entry becomes
                    // STOPPED.
                    AudioItem currentAudioItem = goodPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        // A cancel from onStop ends the walk at the next track.
                        if (isCancelled()) break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean sameAudioItem =
                                    audioItem.isSameItem(currentAudioItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!preserveCacheOnPrune ||
                                            !cacheFileExists(activity.audioCacheService, cacheItem)) {
                                        activity.audioCacheService.setCached(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (preserveCacheOnPrune &&
                                            cacheFileExists(activity.audioCacheService, cacheItem)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Re-queueing does not set modified, so on its own it does not
                                // redraw the list.
                                if (resumeQueuedDownloads &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() &&
                                        !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else {
                                    if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!goodPlaylist || !sameAudioItem) {
                                            activity.audioCacheService.setItemStatus(
                                                    uri, CacheItem.CacheState.STOPPED);
                                            modified = true;
                                        }
                                    }
                                }
                            }
                            if (goodPlaylist && sameAudioItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(
                                                uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                uri, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(
                                            uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the cached and DOWNLOADED rules apply, and playing
                    // states are left as they are.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (isCancelled()) break;
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!preserveCacheOnPrune ||
                                            !cacheFileExists(activity.audioCacheService, cacheItem)) {
                                        activity.audioCacheService.setCached(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (preserveCacheOnPrune &&
                                            cacheFileExists(activity.audioCacheService, cacheItem)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }
            return new Boolean(modified);
        }

        /**
         * The list redraws only when something changed and the task was not cancelled.
         */
        @Override
        protected
        void onPostExecute(Object out) {
            boolean modified = (Boolean)out;
            if (!isCancelled()) {
                if (modified) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        /**
         * True only for a non-null service, a non-empty file name, and an existing file at the
         * service's cache path for that name.
         */
        boolean cacheFileExists(AudioCacheService cacheService, CacheItem cacheItem) {
            if (cacheService != null &&
                    cacheItem.fileName != null &&
                    cacheItem.fileName.length() > 0) {
                File file = new File(cacheService.getCacheFilePath(cacheItem.fileName));
                if (file.exists()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED both take the manager's current
     * playlist, impose the saved shuffle and repeat modes, sync it with the service, show it and
     * update the icons. LOADED also writes the file back and refreshes the player view, while
     * EXPANDED hides the spinner. NOT_LOADED starts an expansion, and an ERROR with
     * ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.briritra.sanfara.Audio593022.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the service needs the new list when it has
                // none or still holds the list this activity was showing.
                boolean playlistNeedsSync = audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist diskPlaylist =
                        Audio593022_PlaylistManager.getCurrentPlaylist();
                if (diskPlaylist != null) {
                    playlist = diskPlaylist;
                    // The saved modes override whatever modes the loaded playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    savePlaylistFile();

                    if (playlistNeedsSync) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerView();
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.startBlinking();
                                }
                            }
                        }
                    }
                }

            } else if ("com.briritra.sanfara.Audio593022.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();

            } else if ("com.briritra.sanfara.Audio593022.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same decision as for PLAYLIST_LOADED, taken before the expanded playlist
                // replaces the current one.
                boolean playlistNeedsSync = audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist diskPlaylist =
                        Audio593022_PlaylistManager.getCurrentPlaylist();
                if (diskPlaylist != null) {
                    playlist = diskPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (playlistNeedsSync) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshSpinner();

            } else if ("com.briritra.sanfara.Audio593022.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.briritra.sanfara.Audio593022.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.briritra.sanfara.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // A status name outside PlaylistStatus makes valueOf throw; statuses other
                    // than the three listed do nothing.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                            case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart and removed in onStop for the ringtone service's RINGTONE_SET and
     * ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.briritra.sanfara.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.briritra.sanfara.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
