/*
 * Drives a playlist screen that plays tracks through a bound AudioService, shows its playback
 * state in a control bar and a list, and lets a row be shared, downloaded, inspected, or set as a
 * ringtone, notification sound or alarm sound. onCreate builds the playlist directly from resource
 * arrays. For an expandable list it instead asks Audio593018_PlaylistManager to load or expand it,
 * and the result arrives later through PlaylistManagerReceiver. onStart binds the service and
 * registers three local broadcast receivers, and onStop undoes both. When the service connects it
 * either receives this playlist or lends its own matching one, and play, pause, stop, previous and
 * next go to it as startService intents. Shuffle and repeat modes live in a private preferences
 * file and are copied onto both playlists.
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

public class Audio593018 
	extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, 
			PlaylistAdapter.ContextMenuCreator {

    /**
     * Dialog ids for showDialog: 2 is the finished track-info sheet built from the trackInfo
     * fields, 3 is the indeterminate progress shown while the lookup for pendingItem runs.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    
    /**
     * Request codes 1 to 3 name the sound slot a row should fill. They are stored in
     * pendingRequestCode, passed to requestPermissions as its request code, and mapped back to a
     * RingtoneManager type in onRequestPermissionsResult and requestStoragePermission.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending 1 to 3 request once that screen returns.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	private static boolean enabledByDefault = true;

    /**
     * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
     * be reached under the "material" style.
     */
    private static AndromoActivity.ActivityHelper activityHelper
            = new AndromoActivity.ActivityHelper();

    /**
     * Obtained in onCreate. The three receivers are registered with it in onStart and unregistered
     * in onStop, so they hear in-process local broadcasts.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Last text written by setTrackTitle. It survives recreation through the saved state. It is
     * compared with the no_track string to decide whether a newer now-playing title may replace it
     * or whether a stop may blank it.
     */
    private String statusText;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio593018_activity_title);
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
	 * -1 until onCreate resolves it through AppColors; the share paths pass it to
	 * AppColors.getAppName for their fallback text.
	 */
	int appNameResId = -1;

	/**
	 * The ringtone request (1 to 3) and the row position waiting on a permission step. Both are
	 * set before any dialog or system screen opens and read when the answer comes back. Both are
	 * reset to -1 on grant, refusal or cancel.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created on first use and then reused, so a second mode toast replaces the text of the first
	 * instead of queueing another message.
	 */
	private Toast toast = null;

	/**
	 * Semi-transparent white until applyThemeColors runs. primaryColor tints the transport
	 * controls, time labels and active mode icons; iconTintColor tints the shuffle and repeat
	 * icons when inactive.
	 */
	private int primaryColor = 0xdfffffff;
	private int iconTintColor = 0xdfffffff;

	/**
	 * serviceBinding is raised just before bindService and serviceBound when the connection
	 * arrives. onStart checks both so that a bind still in flight is not repeated, and onStop
	 * unbinds if either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Null until onServiceConnected and again after onDestroy; callers test it before use.
	 */
	private AudioService audioService;

	/**
	 * Each receiver field is null while unregistered. onStart creates and registers a receiver
	 * only when its field is null, and onStop unregisters it and nulls the field, so each receiver
	 * is registered at most once.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;
	
	/**
	 * These flags decide which entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Filled by cacheServiceConnection. While it is null, download, download-then-play and delete
	 * requests go to AudioCacheService as intents, and cancel and progress reset skip the cache.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Background reconciliation of cache records; cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
    private boolean cacheServiceBound;
    private ServiceHolder cacheServiceHolder;

	private PlaylistManagerReceiver playlistManagerReceiver;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list shown on screen and handed to the service. onServiceConnected may replace it with
	 * the service's own object, and PlaylistManagerReceiver may replace it with the manager's.
	 */
	private Playlist playlist;
    /**
     * refreshNeeded keeps the refresh menu item. playlistExpandable marks a list that comes
     * through Audio593018_PlaylistManager. pendingPlay asks for row 0 once both the list and the
     * service are ready. The first two survive recreation through the saved state.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    private boolean pendingPlay;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * blinkOn is the current phase of the elapsed-time blink. handler posts dialog work back onto
	 * the thread that created the activity.
	 */
	private boolean blinkOn = false;
	private final Handler handler = new Handler();

	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Toolbar swatch colour painted behind the music controls.
	 */
	private int swatchColor;
	private boolean configChanging;

	/**
	 * Text and scroll offset of the track-info dialog. showTrackInfo fills them and
	 * onPrepareDialog reads them. The saved state carries them, so a dialog rebuilt after rotation
	 * shows the same content at the same scroll position.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * infoTask is the running lookup for pendingItem. Both are cleared when a result arrives, when
	 * the asset cannot be opened, when the progress dialog is cancelled, and in onDestroy.
	 */
	TrackInfoTask infoTask;
	AudioItem pendingItem;
	/**
	 * URI of the last stream whose status page was bad or absent. isNewBadHtml is false for that
	 * URI, so reopening its info skips the network lookup and shows empty stream info.
	 */
	volatile String lastBadHtml;
	/**
	 * Inflated when the info dialog is created and reused by onPrepareDialog and
	 * onSaveInstanceState to reach the dialog's fields; showingTrackInfo tells whether that dialog
	 * is meant to be open.
	 */
	View trackInfoView;
	boolean showingTrackInfo;

	/**
	 * Row to play from the launching intent, -1 for none. onServiceConnected or refreshList,
	 * whichever first has both a playlist and the service, consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	private int lastRotation = -1;
	/**
	 * Set when the refresh spinner is requested before refreshItem exists. onCreateOptionsMenu
	 * then shows the spinner, and showRefreshAction clears the flag.
	 */
	private boolean progressWhenReady;
	private MenuItem refreshItem;

	/**
	 * Handles the control-bar buttons by view id. Play, pause and stop are sent to the bound
	 * service as intents built from the service's own action names. Previous and next go to the
	 * service only while it plays this list; otherwise they just move the local cursor. The two
	 * indicator buttons cycle the shuffle and repeat modes, which are stored and pushed to both
	 * playlists.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		final int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				// Hands over this playlist first so the TRACK_INDEX in the intent refers to it.
				// The index is the playlist's current one, or 0 when there is no playlist.
				// PLAYER_TYPE 0 is the same value onStart binds with.
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent intent = new Intent(
						audioService.getPlayAction(), null, this, audioService.getClass());
		    	intent.putExtra("com.briritra.sanfara.extra.TRACK_INDEX", 
		    			playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.briritra.sanfara.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
	    }
	    else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(
						audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
	    }
	    else if (id == R.id.prev) {
        	// The step goes to the service only while it plays this playlist. Otherwise the local
        	// current index moves and the rows redraw so the highlight follows, with no playback
        	// change.
        	if (isPlayingThisPlaylist()) { 
				Intent intent = new Intent(
						audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
        	}
        	else if (playlist != null) {
	        	playlist.moveToPrevious();
	        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        	if (adapter != null) {
	        		adapter.notifyDataSetChanged();
	        	}
        	}
        	else {
        		Toast.makeText(
        				this, R.string.error_no_playlist, 
        				Toast.LENGTH_LONG).show();
        	}
	    }
	    else if (id == R.id.next) {
        	if (isPlayingThisPlaylist()) { 
				Intent intent = new Intent(
						audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
        	}
        	else if (playlist != null) {
	        	playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
	        	RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        	if (adapter != null) {
	        		adapter.notifyDataSetChanged();
	        	}
        	}
        	else {
        		Toast.makeText(
        				this, R.string.error_no_playlist, 
        				Toast.LENGTH_LONG).show();
        	}
	    }
	    else if (id == R.id.indicator_shuffle) {
            // Two-state toggle: SEQUENTIAL becomes SHUFFLE and any other stored mode becomes
            // SEQUENTIAL; the toast confirms the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
    	        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
    	        		getString(R.string.audio_shuffle_is_on));
            }
            else {
    	        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
    	        		getString(R.string.audio_shuffle_is_off));
            }
	    }
	    else if (id == R.id.indicator_repeat) {
        	Playlist.RepeatMode repeat;
        	
            repeat = getRepeatMode();
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example, a stored ONE_TRACK
            // becomes ALL_TRACKS with the repeating_all_songs toast.
            switch (repeat) {
	            case OFF:
	    	        setRepeatMode(
	    	        		Playlist.RepeatMode.ONE_TRACK, 
	    	        		getString(R.string.repeating_current_song));
	            	break;
	            case ONE_TRACK:
	    	        setRepeatMode(
	    	        		Playlist.RepeatMode.ALL_TRACKS, 
	    	        		getString(R.string.repeating_all_songs));
	            	break;
	            case ALL_TRACKS:
	    	        setRepeatMode(
	    	        		Playlist.RepeatMode.OFF, 
	    	        		getString(R.string.repeat_is_off));
	            	break;
                default:
                    break;
            }
	    }
	}

	@Override
	public void onPlaylistItemClick(int position) {
		// Negative positions are ignored; any other row is played exactly as the play entries of
		// the context menu do.
		if (position < 0) {
			return;
		}
		
		playTrack(position);
		
        getEventName();
        getActivityTitleForAnalytics();
	}

	/**
	 * Builds one row's long-press menu. Each entry's group id names the action (6 track info, 1
	 * ringtone, 2 notification sound, 3 alarm sound, 4 share), and its item id is the row
	 * position; onContextItemSelected recovers both from them. With no playlist or an invalid
	 * position nothing is added. The info entry and the item's title as header need an item that
	 * resolves.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		AudioItem item;
		
		if (playlist == null) {
			return;
		}
		
		if (!playlist.isValidIndex(position)) {
			return;
		}
				
		item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
            menu.add(6, position, 
            		Menu.NONE, 
            		R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// The ringtone entry also requires a phone-capable device, as judged by hasTelephony.
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, position, Menu.NONE, 
				R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			menu.add(2, position, Menu.NONE, 
				R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			menu.add(3, position, Menu.NONE, 
				R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(4, position, Menu.NONE, 
				R.string.audio_context_menu_share);
		}
	}

    /**
     * Reads the parent class names from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() 
    {
        return getResources().getStringArray(
        		R.array.activity_000_classes);
    }

	@Override
	public void onBackPressed() {
        super.onBackPressed();
	}
	
	/**
	 * Completes a storage permission request. If the first result is a grant, the remembered row
	 * is set as the sound for the type named by the request code. Codes other than 1 to 3 go to
	 * the superclass. The pending fields are reset afterwards in every case, so a refused request
	 * leaves nothing behind.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults
	) {
		switch (requestCode) {
		case REQUEST_SET_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == 
					PackageManager.PERMISSION_GRANTED) {
				setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_SET_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == 
					PackageManager.PERMISSION_GRANTED) {
				setTrackAs(pendingTrackIndex, 
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_SET_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == 
					PackageManager.PERMISSION_GRANTED) {
				setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
        default:
            super.onRequestPermissionsResult(
            		requestCode, permissions, grantResults);
            break;
		}
		
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Wires up the screen and picks the playlist source. Views and listeners come first, then
	 * saved state is restored. The playlist is then either built from resources at once or
	 * requested from the manager, whose answer arrives later through PlaylistManagerReceiver. The
	 * service is not bound here; that happens in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio593018_activity_title);

        // The control bar lives in a ViewStub, and inflating it here puts the buttons in place
        // before the findViewById calls below. With the inflated id set to NO_ID, the inflated
        // layout keeps its own root id.
        ViewStub stub = (ViewStub) findViewById(
                R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons may already be cached, so they are looked up only when null. One click
        // listener, this activity, serves every control and switches on the view id.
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
        ImageButton shuffle =
                (ImageButton) findViewById(R.id.indicator_shuffle);
	    if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
	    if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

	    // Initiate the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never alter the RecyclerView's own size, so it can skip a full relayout when
        // items change.
        recyclerView.setHasFixedSize(true);

        // Initiate the Layout Manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppColors.getSourceId(this);
        }

		boolean isGettingInfo = false;
		
		// Restores the dialog, status and refresh state written by onSaveInstanceState; the keys
		// must match the ones used there.
		if (savedInstanceState != null) {
            showingTrackInfo = 
            		savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
	        pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
	        // A saved pending item means a lookup was cut off by recreation. onPrepareDialog
	        // restarts it when the progress dialog is shown again, and it also makes the reload
	        // below use a max age of 0.
	        if (pendingItem != null) {
				isGettingInfo = true;
	        }

            trackInfoTitle = 
            		savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = 
            		savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = 
            		savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = 
            		savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = 
            		savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = 
            		savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);
            statusText = 
            		savedInstanceState.getString("StatusText");
            // The restored title is shown at once so the bar isn't blank while the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(
            		"StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean(
            		"NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
            		"PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// A launch may name a row to start; it plays once both the service and the list are
			// ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
		}
        pendingPlay = false;

		// If the manager isn't already loading or expanding, the source is chosen now; otherwise
		// the running job's broadcast will supply the list.
		if (!Audio593018_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, 
					R.array.Audio593018_track_types,
					R.array.Audio593018_track_files);
            // Expandable lists are loaded through the manager, with a max age of 0 when a
            // track-info dialog is showing or was being fetched and 86400000 ms otherwise. The
            // refresh item is kept for these lists.
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(
                        (showingTrackInfo || isGettingInfo) ? 0L : 86400000L);
            }
            else {
                // Plain lists are built straight from the four resource arrays with the stored
                // shuffle and repeat modes, then shown immediately.
                Playlist.PlaylistBuilder builder =
						new Playlist.PlaylistBuilder(this);
                builder.assetPath = "Audio593018/playlist_1032548_845013_593018";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
						this, 
						R.array.Audio593018_track_files,
						R.array.Audio593018_track_titles,
						R.array.Audio593018_track_descriptions,
						R.array.Audio593018_track_types);
                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
		}
        else {
            // After recreation the saved expandability and refresh flags are kept; on a first
            // start they are recomputed from the resource arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio593018_track_types,
                        R.array.Audio593018_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion already running shows its spinner now, or queues it through
            // progressWhenReady until the menu exists.
            if (Audio593018_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

		// The hardware volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = 
				((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// An argument of -1 selects the theme's own text colours; onToolbarSwatchReady repaints
		// later with the toolbar's action colour.
		applyThemeColors(-1);
	}

	/**
	 * Writes the state that onCreate reads back. The scroll offset is taken from the live dialog
	 * only while it is showing; otherwise no offset is saved and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Cancels a running lookup and forgets its item, stops the blink, and drops the service
	 * reference so later callbacks find it null.
	 */
	@Override
	protected void onDestroy() {		
	    if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        if (blinker != null) {
            blinker.stopBlinking();
        }

		audioService = null;
		
		super.onDestroy();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Back from the system write-settings screen. If the permission is now granted and a request
	 * is still pending, the flow moves on to the storage permission step; if it is not granted,
	 * the request is dropped. All results also reach the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

        super.onActivityResult(requestCode, resultCode, data);
	}

	// MENU METHODS

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu. Share is pinned to the toolbar with its icon, or removed.
        // Refresh is kept only when refreshNeeded is set, and refreshItem is cached so
        // showRefreshAction can put a spinner on it; a spinner requested before the menu existed
        // is shown now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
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
	 * Before each display, checks the submenu entries that match the stored shuffle and repeat
	 * modes, so the radio choices follow changes made from the control bar. Any repeat mode other
	 * than ONE_TRACK or ALL_TRACKS checks the off entry.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi;
        SubMenu sm;

        mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
		    sm = mi.getSubMenu();
            if (sm != null) {
                int id;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                	id = R.id.shuffle_mode_off;
                }
                else {
                	id = R.id.shuffle_mode_on;
                }
	            mi = sm.findItem(id);
                if (mi != null) {
	               	mi.setChecked(true);
	            }
            }
		}
		
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
		    sm = mi.getSubMenu();
            if (sm != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
	            switch (repeatMode) {
	            case ONE_TRACK:
	               id = R.id.repeat_mode_single;
	               break;
	            case ALL_TRACKS:
	               id = R.id.repeat_mode_all;
	               break;
                default:
                    break;
	            }

                mi = sm.findItem(id);
	            if (mi != null) {
	            	mi.setChecked(true);
	            }
            }
		}

        return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles the options menu; true means the item was consumed. The two shuffle entries leave
	 * handled false, so after setting the mode they are also passed to the superclass. The repeat
	 * entries count as handled only when a playlist exists.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

	    switch (item.getItemId()) {
	   		case R.id.share:
                // Share text, in order of preference: the service's now-playing title plus the
                // item URL, but only when prepared; then the local current item; then a fallback
                // naming the app.
                String text = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(
                                R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        // A space separates the URL only when a title already precedes it.
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                // With nothing to name, the text becomes listening_to filled with the app's name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppColors.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                        text);
                startActivity(shareIntent);

		   		handled = true;
	   			break;
	   		case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
		   		handled = true;
	   			break;
	   		// Saves the list position, then asks the manager to rebuild the list; the result comes
	   		// back through PlaylistManagerReceiver.
	   		case R.id.refresh:
				savePreferences();
				expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
		   		handled = true;
	   			break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
	   		case R.id.shuffle_mode_off:
		        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	   			break;
	   		case R.id.shuffle_mode_on:
		        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
	   			break;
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
	   	}

	   	if (!handled) {
	        if (super.onOptionsItemSelected(item)) {
	            return true;
	        }
	   		else {
	   			return false;
	   		}
	   	}
	   	else {
	   		return true;
    	}
    }
	
	/**
	 * Acts on a row's long-press choice. The item id is the row position and the group id is the
	 * action, following the convention of onCreateItemContextMenu; groups 11 to 19 use the same
	 * convention. Sound-slot requests pass through permission steps first. Cache actions call the
	 * cache service when it is bound and fall back to intents otherwise. Unknown groups go to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		PendingIntent autoplayIntent;
		Intent intent;

        final int position = item.getItemId();
    	if (position == -1) {
	        return super.onContextItemSelected(item);
    	}

    	final int groupId = item.getGroupId(); 
    	// Track info: remembers the item and opens the progress dialog; onPrepareDialog then
    	// starts the lookup whose result fills the info dialog.
    	if (groupId == 6) {
    		// track info
        	if (playlist != null) {
        		AudioItem audioItem = playlist.getItem(position);
            	if (audioItem != null) {
            		audioItem.type.isLiveStream();
					pendingItem = audioItem;
	                showDialog(DIALOG_GETTING_TRACK_INFO);
            	}
        	}
        	return true;
    	}

    	switch (groupId) {
	    	// When system settings are writable (always the case before API 23), the flow goes
	    	// straight to the storage permission step. Otherwise the user is sent to the
	    	// write-settings screen first, and the request resumes in onActivityResult. Groups 2
	    	// and 3 follow the same steps.
	    	case 1:
	    		if (ringtoneEnabled) {
	        		if (canWriteSettings()) {
	    				requestStoragePermission(REQUEST_SET_RINGTONE, 
	    						position);
	    			}
	    			else {
		        		requestWriteSettingsPermission(REQUEST_SET_RINGTONE, 
	    						position);
	    			}
	    			return true;
	    		}
	    		break;
	    	case 2:
	    		if (notificationEnabled) {
	        		if (canWriteSettings()) {
	    				requestStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, 
	    						position);
	    			}
	    			else {
		        		requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, 
	    						position);
	    			}
	    			return true;
	    		}
	    		break;
	    	case 3:
	    		if (alarmEnabled) {
	        		if (canWriteSettings()) {
	    				requestStoragePermission(REQUEST_SET_ALARM_SOUND, 
	    						position);
	    			}
	    			else {
		        		requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, 
	    						position);
	    			}
	    			return true;
	    		}
	    		break;
	    	case 4:
	    		// share
	    		if (shareEnabled) {
	        		// Shares a single row: its title, tags and shareable URL, or the app name when
	        		// those give nothing.
	        		intent = null;
	        		
	        		if (playlist != null) {
	    				AudioItem audioItem = playlist.getItem(position);
	    				if (audioItem != null) {
			                String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppColors.getAppName(this, appNameResId));
                            }

	    					intent = new Intent(Intent.ACTION_SEND);
	    					intent.setType("text/plain");
	    					intent.putExtra(Intent.EXTRA_TEXT, 
	    							text);
	    				}
	    				else {
	    					Toast.makeText(this, 
	    							R.string.error_could_not_get_selected_item, 
	    							Toast.LENGTH_LONG).show();
	    				}
	        		}
	    			else {
	    				Toast.makeText(this, 
	    						R.string.error_no_playlist, 
	    						Toast.LENGTH_LONG).show();
	    			}
	    			
	    			if (intent != null) {
	    				startActivity(intent);
			    		return true;
	    			}
	    		}
	    		break;
    		// Download, then play. The play intent names the row, the playlist id, the manager
    		// prefix and the title, and carries a PendingIntent that reloads
    		// Audio593018_playlist.json. Wrapped in its own PendingIntent, it is handed to the
    		// cache service as the autoplay intent. Live streams and uncacheable items are
    		// skipped.
    		case 11:
    			// download, then play
    			if (playlist != null) {
	    			AudioItem audioItem = playlist.getItem(position);
    				if (audioItem != null && audioItem.isCacheable() 
    						&& !audioItem.type.isLiveStream()) {
                    	// Fresh request codes from IdGenerator keep each PendingIntent distinct.
                    	// With flags 0, the system would otherwise hand back an existing one with
                    	// an equal intent and code, keeping that one's older extras.
                    	int id = IdGenerator.nextId();

                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                    	intent = new Intent(
                        		"com.briritra.sanfara.audio.action.PLAY", null, 
                        		this, AudioService.class);
						intent.putExtra("com.briritra.sanfara.extra.TRACK_INDEX", 
  	  	        				position);
						intent.putExtra("com.briritra.sanfara.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.briritra.sanfara.extra.PLAYLIST_ID", 
                                    currentPlaylist.id);
                        }
                        intent.putExtra("com.briritra.sanfara.extra.PLAYLIST_MANAGER_PREFIX", 
                                Audio593018_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.briritra.sanfara.extra.TITLE", 
                                    title);
                        }
    			    	Intent playlistIntent = Audio593018_PlaylistManager.createLoadIntent(
                                this, "Audio593018_playlist.json");
                        intent.putExtra(
                    	    	"com.briritra.sanfara.extra.PLAYLIST_LOAD_INTENT", 
                    	    	PendingIntent.getService(this,
                                        IdGenerator.nextId(), playlistIntent, 0));
                        
	    		        autoplayIntent = PendingIntent.getService(this, id, intent, 0);
	    		        if (autoplayIntent == null) {
    		        		Toast.makeText(
    		        				this, 
                					R.string.error_unable_to_start_audio_service, 
                					Toast.LENGTH_LONG).show();
    		        		return true;
	    		        }

            			// A bound cache service is called directly; otherwise AudioCacheService is
            			// started with the same data in a DOWNLOAD intent.
            			if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, 
									false, true, autoplayIntent);
            			}
            			else {
                        	Intent downloadIntent = new Intent(
                        		"com.briritra.sanfara.AudioCache.action.DOWNLOAD", 
                        		null, getApplicationContext(), AudioCacheService.class);
        					downloadIntent.putExtra("com.briritra.sanfara.extra.FROM_URI", 
      	  	        				audioItem.uri);
        					downloadIntent.putExtra("com.briritra.sanfara.extra.AUTOPLAY", 
        							true);
        					downloadIntent.putExtra("com.briritra.sanfara.extra.AUTOPLAY_INTENT", 
        					        autoplayIntent);
                        	startService(downloadIntent);
            			}
		                getEventName();
		                getActivityTitleForAnalytics();
    				}        				
    			}
    			break;
    		// Download only: queued directly when the cache service is bound, otherwise requested
    		// by intent with AUTOPLAY false.
    		case 12:
    			// download
    			if (playlist != null) {
	    			AudioItem audioItem = playlist.getItem(position);
    				if (audioItem != null && audioItem.isCacheable() 
    						&& !audioItem.type.isLiveStream()) {
    					if (audioCacheService != null) {
    						audioCacheService.queueDownload(audioItem.uri);
    						return true;
    					}
                    	intent = new Intent(
                    		"com.briritra.sanfara.AudioCache.action.DOWNLOAD", 
                    		null, getApplicationContext(), AudioCacheService.class);
    					intent.putExtra("com.briritra.sanfara.extra.FROM_URI", 
  	  	        				audioItem.uri);
    					intent.putExtra("com.briritra.sanfara.extra.AUTOPLAY", 
    							false);
                    	startService(intent);
                    	return true;
    				}
    			}
    			break;
    		case 13:
    			// cancel download
    			if (playlist != null && audioCacheService != null) {
	    			AudioItem audioItem = playlist.getItem(position);
    				if (audioItem != null) {
    					audioCacheService.cancelDownload(audioItem.uri);
    					return true;
    				}
    			}
    			break;
    		// Both groups play the row, exactly as a tap does.
    		case 14:
    		case 15:
    			playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
    		// Pause and stop act only when the row is the current track of the list the service is
    		// playing. Retries are reset and auto-resume is switched off before the intent is
    		// sent.
    		case 16:
    			// pause
    			if (audioService != null && playlist != null
    					&& playlist.isSamePlaylist(audioService.getPlaylist())
    					&& playlist.isCurrentIndex(position)) {
    				audioService.retryCount = 0;
    				audioService.setAutoResume(false);
    				intent = 
							new Intent(audioService.getPauseAction(), 
			   	    			null, this, audioService.getClass());
			   	    startService(intent);
    				return true;
    			}
    			break;
    		case 17:
    			// stop
    			if (audioService != null && playlist != null
    					&& playlist.isSamePlaylist(audioService.getPlaylist())
    					&& playlist.isCurrentIndex(position)) {
    				audioService.retryCount = 0;
    				audioService.setAutoResume(false);
    				intent = 
							new Intent(audioService.getStopAction(), 
			   	    			null, this, audioService.getClass());
			   	    startService(intent);
    				return true;
    			}
    			break;
    		// Reset progress. For the row now playing, the service seeks to 0 and the stored
    		// progress is zeroed. For any other row only the stored progress is zeroed, which
    		// needs the cache service. The rows redraw when something changed.
    		case 18:
    			// reset progress
    			if (audioService != null && playlist != null) {
    				boolean changed = false;
    		        if (playlist.isSamePlaylist(audioService.getPlaylist())
    		        		&& playlist.isCurrentIndex(position)) {
        				audioService.retryCount = 0;
        				audioService.setAutoResume(false);
	    				audioService.seekTo(0);
	    	    		if (audioCacheService != null) {
	    	    			audioCacheService.setItemProgress(
	    	    					playlist.getItemUri(position), 0);
	    	    		}
	    				changed = true;
	        		}
	                else if (audioCacheService != null) {
    					audioCacheService.setItemProgress(
    							playlist.getItemUri(position), 0);
	    				changed = true;
    				}
	        		
	        		if (changed) {
		    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    			if (adapter != null) {
		    				adapter.notifyDataSetChanged();
		    				return true;
		    			}
	        		}
    			}
    			break;
    		// Deletes the cached file, directly when the cache service is bound, otherwise through
    		// a DELETE intent.
    		case 19:
    			// delete download
    			if (playlist != null) {
	    			AudioItem audioItem = playlist.getItem(position);
    				if (audioItem != null) {
    	    			if (audioCacheService != null) {
    		                audioCacheService.deleteCachedFile(audioItem.uri);
    		                return true;
    	    			}
	                	intent = new Intent(
	                		"com.briritra.sanfara.AudioCache.action.DELETE", 
                    		null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.briritra.sanfara.extra.FROM_URI", 
							audioItem.uri);
	                	startService(intent);
	                	return true;
                    }
    			}
            	break;
    		default:
    			return super.onContextItemSelected(item);
    	}

        return true;
	}

	/**
	 * Builds the two dialogs for showDialog. The info dialog's view is kept in trackInfoView for
	 * onPrepareDialog and onSaveInstanceState, and both OK and cancel clear showingTrackInfo so
	 * later saves stop recording it as open. Cancelling the progress dialog during a lookup stops
	 * the task and removes the dialog, so the next lookup creates a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		dialog = null;

	    switch (id) {
        case DIALOG_TRACK_INFO:
        	trackInfoView = LayoutInflater.from(this)
    	    		.inflate(R.layout.audio_track_info, null);
    	    dialog = new android.support.v7.app.AlertDialog.Builder(
                            this)
                    .setTitle(R.string.audio_context_menu_track_info)
    	    		.setView(trackInfoView)
           		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
       				@Override
                    public void onClick(DialogInterface dialog, 
                    		int whichButton) {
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
	    case DIALOG_GETTING_TRACK_INFO:
	    	ProgressDialog pdialog;
	    	pdialog = new ProgressDialog(this);
	    	pdialog.setMessage(
	    			getString(R.string.getting_track_info));
	    	pdialog.setIndeterminate(true);
	    	pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
	    	});
    		dialog = pdialog;
	    	break;
	    default:
	    	dialog = super.onCreateDialog(id);
	    	break;
	    }
	    
	    return dialog;
	}
	
	/**
	 * Fills a dialog each time it is shown. The info dialog shows the title, or a placeholder. For
	 * artist, album, year, stream status and description it shows the heading, divider and text
	 * only when that field is non-empty. The progress dialog starts the lookup for pendingItem
	 * here, so a dialog restored after recreation restarts the lookup.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	    super.onPrepareDialog(id, dialog);

	    switch (id) {
        case DIALOG_TRACK_INFO:
        	// A restored info dialog whose showingTrackInfo is false is left unfilled.
        	if (!showingTrackInfo) {
        		break;
        	}
        	
        	if (trackInfoView == null) {
        		break;
        	}
	    	
	    	TextView view = (TextView) trackInfoView
    				.findViewById(R.id.title_text);
			if (view != null) {
				view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? 
						trackInfoTitle : getString(R.string.track_has_no_title));
			}

			View headingView;
			View lineView;

			headingView = trackInfoView
					.findViewById(R.id.artist_heading);
			lineView = trackInfoView
					.findViewById(R.id.artist_line);
			view = (TextView) trackInfoView
    				.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (view != null) {
	    			view.setText(trackInfoArtist);
					view.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (view != null) {
					view.setVisibility(View.GONE);
				}
	    	}

			headingView = trackInfoView
					.findViewById(R.id.album_heading);
			lineView = trackInfoView
					.findViewById(R.id.album_line);
			view = (TextView) trackInfoView
    				.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (view != null) {
					view.setText(trackInfoAlbum);
					view.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (view != null) {
					view.setVisibility(View.GONE);
				}
	    	}

			headingView = trackInfoView
					.findViewById(R.id.year_heading);
			lineView = trackInfoView
					.findViewById(R.id.year_line);
			view = (TextView) trackInfoView
    				.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (view != null) {
					view.setText(trackInfoYear);
					view.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (view != null) {
					view.setVisibility(View.GONE);
				}
	    	}

			headingView = trackInfoView
					.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView
					.findViewById(R.id.shoutcast_line);
			view = (TextView) trackInfoView
    				.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && 
					trackInfoShoutcast.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (view != null) {
					view.setText(trackInfoShoutcast);
					view.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (view != null) {
					view.setVisibility(View.GONE);
				}
	    	}

			headingView = trackInfoView
					.findViewById(R.id.description_heading);
			lineView = trackInfoView
					.findViewById(R.id.description_line);
			view = (TextView) trackInfoView
    				.findViewById(R.id.description_text);
			if (trackInfoDescription != null && 
					trackInfoDescription.length() > 0) {
				if (headingView != null) {
					headingView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (view != null) {
	    			view.setText(trackInfoDescription);
					view.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// Posted so the scroll runs after the dialog's views are laid out. It
						// restores the saved offset after rotation, or 0 for a new lookup.
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
						    }
						});
					}
				}
			}
			else {
				if (headingView != null) {
					headingView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (view != null) {
					view.setVisibility(View.GONE);
				}
	    	}
	    	break;
        case DIALOG_GETTING_TRACK_INFO:
        	// Live streams query their status page unless this URI already failed, in which case
        	// empty info is shown at once. Assets are read through a file descriptor and other
        	// items by URI. Each path ends in showTrackInfo.
        	if (pendingItem != null) {
        		if (pendingItem.type.isLiveStream()) {
        			if (isNewBadHtml(pendingItem.uri)) {
	        			final AudioItem item = pendingItem;
	        	    	pendingItem = item;
	        			StreamInfoTask.ResultListener callback = new StreamInfoTask.ResultListener() {
							@Override
							public void onResult(ShoutcastInfo info) {
		    	    			showTrackInfo(item, info, null);
		        	    	}

							@Override
							public void onError(String uri, int code) {
								// A stream with no usable status page is not asked again; the
								// result, null, follows.
								if (code == StreamInfoTask.ERROR_BAD_STATUS_PAGE || code == StreamInfoTask.ERROR_NO_STATUS_PAGE) {
									lastBadHtml = uri;
								}
							}
	        			};
					
	        			StreamInfoTask task = new StreamInfoTask(callback);
	        			infoTask = task;
	        			task.execute(pendingItem.uri);
        			}
        			else {
        				showTrackInfo(pendingItem, 
        						ShoutcastInfo.empty(), null);
        			}
        		}
        		else {
        			final AudioItem item = pendingItem;
        	    	pendingItem = item;
        			TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo info) {
	    	    			showTrackInfo(item, null, info);
	        	    	}
        			};
        			if (pendingItem.isAsset()) {
            			AssetInfoTask task = new AssetInfoTask(callback);
        			    infoTask = task;
        			    try {
        			    	String fullPath = pendingItem.uri;
        			    	// The list is still loading when a restored dialog restarts the lookup; the asset then
        			    	// can't be opened, and the item's own title and description show.
        			    	String assetFolder = playlist == null ? null : playlist.assetFolder;
        			    	// For example, folder "music" and uri "a.mp3" open "music/a.mp3"; a
        			    	// null or empty folder leaves the uri unchanged.
        			    	if (assetFolder != null && !"".equals(assetFolder)) {
        			    		fullPath = assetFolder + "/" + fullPath;
		            		}
        			    	// openFd throws for compressed assets as well as missing ones. Either
        			    	// way the lookup is dropped and the item's own title and description show.
        			    	AssetFileDescriptor afd = getAssets().openFd(fullPath);
            			    task.execute(afd);
        			    } 
        			    catch (IOException e) {
                	    	e.printStackTrace();
                    		infoTask = null;
                    		pendingItem = null;
        	    	    	// Posted so the dialog swap happens after onPrepareDialog returns.
        	    	    	if (handler != null) {
        	    				handler.post(new Runnable() {
        	    					@Override
        			        		public void run() {
        			        			showTrackInfo(item, null, null);
        	    					}
        	    				});
        	    	    	}
        			    }
        			}
        			else {
	        			FileInfoTask task = new FileInfoTask(callback);
	        			infoTask = task;
	        			task.execute(pendingItem.uri);
        			}
        		}
        	}
        	else {
    	    	// With no item to look up, the progress dialog is removed, posted so this happens
    	    	// after the current show call finishes.
    	    	if (handler != null) {
    				handler.post(new Runnable() {
    					@Override
		        		public void run() {
		        			removeDialog(DIALOG_GETTING_TRACK_INFO);
    					}
    				});
    	    	}
        	}
        	break;
	    }
	}

	/**
	 * Stores the list position and playback state each time the screen leaves the foreground;
	 * refreshList later scrolls back to that position.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePreferences();
		configChanging = false;
	}

	/**
	 * Back from stopped, an expandable list is refreshed. An EXPANDED status triggers a new
	 * expansion, and a SAVED status a load with a max age of 86400000 ms; any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio593018_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Undoes onStart. An expandable list is saved unless the manager is already saving or
	 * expanding. The cache task is then cancelled, the service unbound and all three receivers
	 * unregistered. The cached title and seek bar views are dropped so they are looked up afresh,
	 * and the spinner is hidden.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio593018_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

	    if (serviceBound || serviceBinding) {
	        unbindService(serviceConnection);
	        serviceBound = false;
	        serviceBinding = false;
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
	
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Reads the player type and binds the audio service with a START intent unless it is already
	 * bound or binding. It registers whichever of the three receivers is not yet registered.
	 * updatePlaybackUi runs now and runs again when the service connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		Intent intent;

		playerType = PodcastPreferences.getPlayerType(this);
		
    	if (!serviceBound && !serviceBinding) {
	    	serviceBinding = true;
	    	
	    	intent = new Intent(
	        		"com.briritra.sanfara.audio.action.START", null, this, AudioService.class);
	    	intent.putExtra("com.briritra.sanfara.extra.PLAYER_TYPE", 0);
		    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    	}

	    // Each filter lists the exact actions that its receiver's onReceive compares against.
	    if (audioServiceReceiver == null) {
		    IntentFilter filter = 
	    			new IntentFilter("com.briritra.sanfara.broadcast.STATE_CHANGED");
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

	    if (setRingtoneReceiver == null) {
		    IntentFilter filter = 
	    			new IntentFilter("com.briritra.sanfara.SetRingtoneService.RINGTONE_SET");
		    filter.addAction("com.briritra.sanfara.SetRingtoneService.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
    	    
    	    setRingtoneReceiver = new SetRingtoneReceiver();
    		if (setRingtoneReceiver != null) {
    			localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
    		}
	    }

	    if (playlistManagerReceiver == null) {
		    IntentFilter filter = 
	    			new IntentFilter(
	    					"com.briritra.sanfara.Audio593018.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	filter.addAction(
	    		"com.briritra.sanfara.Audio593018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	filter.addAction(
	    		"com.briritra.sanfara.Audio593018.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	filter.addAction(
	    		"com.briritra.sanfara.Audio593018.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    filter.addAction("com.briritra.sanfara.Audio593018.PlaylistManager.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
    	    
    	    playlistManagerReceiver = new PlaylistManagerReceiver();
    		if (playlistManagerReceiver != null) {
    			localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
    		}
	    }

        updatePlaybackUi();
	}

	/**
	 * Connection to AudioService. On connect it takes the service from the binder's
	 * serviceReference, refreshes the controls, and reconciles the playlists. A non-empty service
	 * list that is the same playlist replaces the local object, so both share one current index
	 * and state; an empty or absent service list is replaced by this screen's list. A pending
	 * auto-play or pendingPlay request is then served.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null
            		&& isPlayingThisPlaylist()
            		&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.startBlinking();
                }
			}

			if (playlist != null && audioService != null) {
	        	Playlist serviceList = audioService.getPlaylist();
	        	if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
			        	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			        	if (adapter != null) {
			        		adapter.setPlaylist(serviceList);
			        	}
					}
	        	}
	        	else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
	        	}

				// An explicit row from the launching intent takes precedence over pendingPlay;
				// both are cleared once served.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingPlay = false;
				}
				else if (pendingPlay) {
					playTrack(0);
					pendingPlay = false;
				}
			}

            updateModeIcons();
        }

        // Only the bound flag drops; audioService keeps its last value.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it selects audio_cache.dat and schedules a merge
     * with Audio593018_cache.dat.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.scheduleMerge("Audio593018_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheServiceHolder = null;
        }
    };

	/**
	 * Each tick flips the elapsed-time label between visible and invisible; restartBlink stops the
	 * ticks and makes the label visible again.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
		}
	});

	/**
	 * Moves the seek bar and elapsed-time label to the service's position, then re-posts itself
	 * after 1000 ms while playing, so updates end once playback stops. A position of -1 shows 0:00
	 * and sets progress -1, which the SeekBar clamps to 0.
	 */
	private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
    		if (audioService == null) {
    			return;
    		}

			if (seekBar != null) {
	        	int seekPosition = audioService.getCurrentPosition();
	    		if (seekPosition != -1) {
	            	seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
	    		}
	    		else {
	    			seekBar.setProgress(seekPosition);
					setCurrentTimeText("0:00");
	    		}
	    		if (audioService.isPlaying()) {
					seekBar.postDelayed(progressTicker, 1000);
	    		}
			}
		}
	};

	/**
	 * Brings the controls in line with the service. When the service plays this list, the seek bar
	 * is enabled; once the service is prepared, it gets the duration, the position, the time
	 * labels and a user-seek listener, and the ticker starts if playing. Otherwise everything
	 * resets to no_track, 0:00 and disabled, and the rows redraw. The seek bar is looked up again
	 * on each call because onStop drops it.
	 */
	private void updatePlaybackUi() {
    	seekBar = (SeekBar) findViewById(R.id.seekbar);
    	if (seekBar != null) {
	    	if (audioService != null && isPlayingThisPlaylist()) {
	    		seekBar.setEnabled(true);
	    	    if (audioService.isPrepared()) {
			    	seekBar.setMax(audioService.getDuration());
					// The now-playing text replaces the title only when no title is shown or it
					// reads no_track, so an error message stays visible.
					if (trackTitleView == null || statusText == null || 
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
				    	seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else {
				    	seekBar.setProgress(0);
		        		setCurrentTimeText("0:00");
					}

		    		int duration = audioService.getDuration();
		    		if (duration != -1) {
				    	setTotalTimeText(TimeFormatter.format(duration));
		    		}
		    		else {
				    	setTotalTimeText("0:00");
		    		}

	    		    if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTicker, 1000);
	    		    }
	    		}
	    	    else {
			    	seekBar.setProgress(0);
	    		}
		    	seekBar.setOnSeekBarChangeListener(
		    			new SeekBar.OnSeekBarChangeListener() {
	    			@Override
	    			public void onProgressChanged(SeekBar seekBar, int progress,
	    					boolean fromUser) {
	    				// Seeks only while the service plays this list; the elapsed label follows
	    				// the thumb either way.
	    				if (fromUser && audioService != null) {
	    		        	if (isPlayingThisPlaylist()) {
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
	    	}
	    	else {
	    		seekBar.setEnabled(false);
		    	seekBar.setProgress(0);
	    		updatePlayPauseButtons(false);
	        	setCurrentTimeText("0:00");
	        	setTotalTimeText("0:00");
	        	setTrackTitle(getString(R.string.no_track));
	        	restartBlink();
			    RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    if (adapter != null) {
			    	adapter.notifyDataSetChanged();
	    		}
	    	}
    	}
	}

	/**
	 * Pause shows only when the service is both playing and playing this list; play shows in every
	 * other case.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing;

        playing = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
	}

	/**
	 * An rgb of -1 means no swatch, so the bar keeps its background; the action colour still
	 * retints the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int rgb, int actionRgb) {
		if (rgb != -1) {
			swatchColor = rgb;
	        LinearLayout controls = 
	        		(LinearLayout) findViewById(R.id.music_controls);
	        if (controls != null) {
				controls.setBackgroundColor(swatchColor);
	        }
		}

		applyThemeColors(actionRgb);
	}

	/**
	 * Also records the text in statusText, which is saved across recreation.
	 */
	private void setTrackTitle(String titleText) {
		statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
    	if (trackTitleView != null) {
    		trackTitleView.setText(titleText);
    	}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Stops the blink and forces the label visible, since the blink may have stopped during its
	 * invisible phase.
	 */
	private void restartBlink() {
		if (blinker != null && currentTimeView != null) {
	        blinker.stopBlinking();
	        currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Moves the local cursor to the row, then plays it when the adapter has an item there and the
	 * service exists. trackTitleView is cleared so updatePlaybackUi takes the service's
	 * now-playing text. When not yet bound, it binds with the play intent and leaves the UI
	 * refresh to onServiceConnected.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(position) : null) != null 
				&& audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(
					audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.briritra.sanfara.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	// Brings the new playlist in line with the one the audio service is playing.
	private void syncPlaylist(Playlist newPlaylist) {
		// Needs both the service and a new list. If isSameAs rejects the service's list against
		// the local one but that list is the same playlist as the new one, the position carries
		// over. The service index is kept if it still points at the service's current item;
		// otherwise the current item is looked up in the new list, first as an item and then by
		// URI. For example, if service index 3 holds Y while X plays and X sits at 5 in the new
		// list, the new index becomes 5.
		if (audioService == null || newPlaylist == null) {
			return;
		}
		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.checkConsistency();
			if (!servicePlaylist.isSameAs(playlist)) {
				if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}
				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(
						servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						index = newPlaylist.indexOf(currentItem);
						if (index == -1) {
							index = newPlaylist.indexOfUri(currentItem.uri);
						}
					}
					else {
						index = -1;
					}
				}
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			newPlaylist.playbackState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.retryCount = 0;
	}

    /**
     * Asks the manager by intent to load Audio593018_playlist.json with the given max age; the
     * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
	    Intent intent = new Intent(
	    		"com.briritra.sanfara.Audio593018.PlaylistManager.action.LOAD", null, this, 
	    		Audio593018_PlaylistManager.class);
	    intent.putExtra(
	    		"com.briritra.sanfara.PlaylistManager.extra.FILENAME", 
	    		"Audio593018_playlist.json");
		intent.putExtra(
				"com.briritra.sanfara.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
	    startService(intent);
    }
	
	/**
	 * The list to save is handed over through the manager's static setter before the SAVE intent
	 * starts, so that setter call must come first.
	 */
	private void savePlaylist() {
    	Intent intent = new Intent(
	    		"com.briritra.sanfara.Audio593018.PlaylistManager.action.SAVE", null, this, 
	    		Audio593018_PlaylistManager.class);
    	intent.putExtra(
    			"com.briritra.sanfara.PlaylistManager.extra.FILENAME", 
    			"Audio593018_playlist.json");
        Audio593018_PlaylistManager.setCurrentPlaylist(
				playlist);
        startService(intent);
	}

	/**
	 * True only with a bound cache service and a non-empty name whose cache file exists on disk.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCacheFilePath(fileName)).exists();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Background pass that reconciles the cache service's record for each row with the files on
	 * disk and with the player's state, stopping early when cancelled. It returns whether any
	 * record changed, and onPostExecute redraws the rows when it did. All its data comes from the
	 * enclosing screen through activity.
	 */
	final class CacheSyncTask extends AsyncTask<Object, String, Object> {
		Audio593018 activity;

		@Override
		protected Object doInBackground(
				Object...params) {
			int count;
			int i;
			boolean result = false;
			
			if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
		        boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

	    		// With the service present, offline flags are corrected and queued rows are
	    		// re-queued when auto-download is on. Stale PLAYING or STREAMING marks become
	    		// STOPPED, and the row the service is on gets STREAMING, PLAYING or PAUSED. When
	    		// another list plays, rows are compared with AudioItem.empty() instead of the
	    		// service's item.
	    		if (activity.audioService != null) {
					boolean playingThisPlaylist = 
							activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

	    			AudioItem currentAudioItem = 
							(playingThisPlaylist ? activity.audioService.getCurrentItem() 
									: AudioItem.empty());

	        	    count = activity.playlist.size();
	        	    for (i = 0; i < count && !isCancelled(); i++) {
					    AudioItem audioItem = activity.playlist.getItem(i);
					    if (audioItem != null) {
						    String itemLocation = audioItem.uri;
    	        		    boolean isItemCurrent = audioItem.isSameItem(currentAudioItem);

						    // Update offline flag, if different
						    if (activity.audioCacheService.hasItem(itemLocation)) {
					    	    CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemLocation);
							    // A cached record is cleared when caching is off or its file is
							    // not on disk. A DOWNLOADED record becomes cached if its file
							    // exists, and otherwise falls back to NONE.
							    if (cacheItem.cached) {
	                                if (!(cacheEnabled 
	                                		&& activity.isCachedFileAvailable(cacheItem.fileName))) {
	                                    activity.audioCacheService.setCached(itemLocation, false);
	                                    result = true;
	                                }
							    }
							    else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
	                                if (cacheEnabled 
	                                		&& activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(itemLocation, true);
                                    }
	                                else {
                                        activity.audioCacheService.setItemStatus(itemLocation, 
		                                    CacheItem.CacheState.NONE);
                                    }
								    result = true;
							    }

							    CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
								    }
                                }
							    else if (state == CacheItem.CacheState.PLAYING
									    || state == CacheItem.CacheState.STREAMING) {
								    // Sync state with audio service
								    if (!playingThisPlaylist || !isItemCurrent) {
                                        activity.audioCacheService.setItemStatus(
			                                    itemLocation, CacheItem.CacheState.STOPPED);
                                        result = true;
								    }
							    }
						    }

						    // Check/sync to audio service, if needed
						    if (playingThisPlaylist && isItemCurrent) {
                    		    if (activity.audioService.isPlaying()) {
					                if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(
                                        		itemLocation, CacheItem.CacheState.STREAMING);
					                }
					                else {
                                        activity.audioCacheService.setItemStatus(
                                        		itemLocation, CacheItem.CacheState.PLAYING);
					                }
				                    result = true;
                        		}
                        		else if (activity.audioService.isPaused()) {
                        		    activity.audioCacheService.setItemStatus(
                        		    		itemLocation, CacheItem.CacheState.PAUSED);
				                    result = true;
						        }
					        }
	        	        }
	        	    }
            	}
	            else {
	        	    // Without the service only the offline flags are corrected; rows that are
	        	    // already right are skipped with continue.
	        	    count = activity.playlist.size();
	        	    for (i = 0; i < count && !isCancelled(); i++) {
	        	    	AudioItem audioItem = activity.playlist.getItem(i);
					    if (audioItem != null) {
						    String itemLocation = audioItem.uri;

						    // Update offline flag, if different
						    if (activity.audioCacheService.hasItem(itemLocation)) {
					    	    CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemLocation);
							    if (cacheItem.cached) {
	                                if (cacheEnabled 
	                                		&& activity.isCachedFileAvailable(cacheItem.fileName)) {
	                                	continue;
	                                }
                                    activity.audioCacheService.setCached(itemLocation, false);
							    }
							    else {
							    	if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
							    		continue;
							    	}
	                                if (cacheEnabled 
	                                		&& activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(itemLocation, true);
								    }
								    else {
                                        activity.audioCacheService.setItemStatus(itemLocation, 
		                                        CacheItem.CacheState.NONE);
                                    }
							    }
							    result = true;
						    }
					    }
	        	    }
	        	}
	    	}
		    else if (activity.playlist != null) {
		    	AudioCacheService cacheService = activity.audioCacheService;
		    }
			
			return new Boolean(result);
		}
		
        @Override
        protected void onCancelled() {
        }

		@Override
		protected void onPostExecute(Object anythingChanged) {
			boolean result;

			result = ((Boolean) anythingChanged).booleanValue();
			
			// A cancelled task leaves the rows as drawn, even if records were updated.
			if (!isCancelled() && result) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = 
							activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Builds "audio_event": "Audio" lowercased, followed by "_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	// PRIVATE METHODS
	
	private void savePreferences() {
		// Stores the first fully visible row under listIndex and, when a playlist exists, its
		// playback-state name and current index, all in this activity's private preferences.
		// commit writes synchronously. refreshList scrolls back to listIndex.
		if (layoutManager == null) {
			return;
		}
		
		// NO_POSITION means no row is fully visible; 0 is stored instead.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION) {
			listIndex = 0;
		}
		
		SharedPreferences prefs = 
				getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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

	/**
	 * True when the service exists and holds the same playlist as this screen; most playback
	 * commands and UI updates depend on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null
				&& playlist != null 
				&& playlist.isSamePlaylist(
						audioService.getPlaylist()));
	}

	/**
	 * Named file for the shuffle and repeat modes, kept apart from the activity-private
	 * preferences that hold the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.briritra.sanfara.AudioActivity", 
				Context.MODE_PRIVATE);
	}

	/**
	 * Before API 23 (M) writing system settings needs no runtime grant, so the result is true
	 * there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT
				>= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A device without a TelephonyManager counts as phone-capable; otherwise any phone type except
	 * NONE counts.
	 */
	private boolean hasTelephony() {
		// won't cover Wifi phones
		TelephonyManager tm = 
				(TelephonyManager) 
				getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Remembers the request, then asks for confirmation. OK opens the system write-settings screen
	 * for this package, and the answer returns through onActivityResult with code 50. Cancel or
	 * dismissal forgets the request.
	 */
	private void requestWriteSettingsPermission(
			final int requestCode, final int trackIndex
	) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request), 
        		new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent settingsIntent;

						switch (which) {
		        		case DialogInterface.BUTTON_POSITIVE:
		        			settingsIntent = new 
				        			Intent(
				        					Settings.ACTION_MANAGE_WRITE_SETTINGS);
							settingsIntent.setData(Uri.parse("package:com.briritra.sanfara"));
		        			startActivityForResult(settingsIntent, 
		        					REQUEST_WRITE_SETTINGS_PERMISSION);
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
        		}
        		);
	}

	/**
	 * Remembers the request first. If permission is already granted, the sound is set at once and
	 * the pending fields are cleared. If a rationale is due, a confirmation dialog comes before
	 * the system prompt; otherwise the prompt is shown directly. The prompt's request code is the
	 * pending code, so onRequestPermissionsResult can map the answer back to a sound type.
	 */
	private void requestStoragePermission(
			final int requestCode, final int trackIndex
	) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

	    int permissionCheck = ContextCompat.checkSelfPermission(this, 
	    		Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, 
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request), 
	            		new DialogInterface.OnClickListener() {
							@Override
                            public void onClick(DialogInterface dialog, int which) {
	                            switch (which) {
	                            case DialogInterface.BUTTON_POSITIVE:
	                        		ActivityCompat.requestPermissions(Audio593018.this, 
	                                        new String[] { 
	                                        		Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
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
            } 
            else {
                ActivityCompat.requestPermissions(this, 
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
                        requestCode);
            }
        }
        else {
			switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_SET_ALARM_SOUND:
				setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
        	
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
        }
	}

	/**
	 * Checks, in order, that external storage is mounted, that the row is valid, that it isn't a
	 * live stream and, for ringtones, that the device has telephony; each failure shows a toast.
	 * SetRingtoneService then receives the item, the playlist's asset folder and the
	 * RingtoneManager type, and its answer is broadcast to SetRingtoneReceiver.
	 */
	private void setTrackAs(final int position, int type) {
		if (!Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState())) {
			Toast.makeText(this, 
					getString(R.string.unable_to_set_no_external_storage, 
							getTypeLabel(type)), 
						Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			}
			if (item != null) {
			    if (item.type.isLiveStream()) {
					Toast.makeText(this, 
							getString(R.string.unable_to_set_live_stream, 
									getTypeLabel(type)), 
			    				Toast.LENGTH_LONG).show();
			    	return;
			    }

			    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			    	Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
			    			Toast.LENGTH_LONG).show();
			    	return;
			    }

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.briritra.sanfara.SetRingtoneService.AUDIO_ITEM", item);
		        intent.putExtra("com.briritra.sanfara.SetRingtoneService.AUDIO_FOLDER", 
		        		playlist.assetFolder);
		        intent.putExtra("com.briritra.sanfara.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, 
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Throws IllegalArgumentException for any type other than the three RingtoneManager types that
	 * setTrackAs receives.
	 */
	private String getTypeLabel(int type) {
		int resID;
		
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resID = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resID = R.string.notification_sound;
			break;
	    case RingtoneManager.TYPE_ALARM:
	    	resID = R.string.alarm_sound;
	    	break;
	    default:
	    	throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resID);
	}
	
	/**
	 * Sets a freshly built playlist (asset path, automatic load mode, current modes, this class
	 * name) as the manager's current one. It then sends EXPAND with the four resource-array ids,
	 * the file name and the save-after-expanding flag, and shows the spinner. The result arrives
	 * as a PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				  	"com.briritra.sanfara.Audio593018.PlaylistManager.action.EXPAND", null, 
				  	getApplicationContext(), 
				  	Audio593018_PlaylistManager.class);

        Playlist.PlaylistBuilder builder =
				new Playlist.PlaylistBuilder(this);
        builder.assetPath = "Audio593018/playlist_1032548_845013_593018";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Audio593018_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra(
				"com.briritra.sanfara.PlaylistManager.extra.FILES_RES_ID", 
				R.array.Audio593018_track_files);
		intent.putExtra(
				"com.briritra.sanfara.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Audio593018_track_titles);
		intent.putExtra(
				"com.briritra.sanfara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Audio593018_track_descriptions);
		intent.putExtra(
				"com.briritra.sanfara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Audio593018_track_types);

		intent.putExtra(
				"com.briritra.sanfara.PlaylistManager.extra.FILENAME", 
				"Audio593018_playlist.json");
		intent.putExtra(
				"com.briritra.sanfara.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Shows the current playlist, creating the adapter on the first call, and scrolls back to the
	 * stored listIndex before serving any pending start. An auto-play row plays when the service
	 * is stopped, or paused on another list. For example, with row 2 requested and the service
	 * paused on this list, nothing plays and autoPlayTrack is cleared. pendingPlay plays row 0
	 * under the same rule.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, 
					this, this, playlist,
                    R.layout.audio_list_row_audio593018));
        }
        else {
            PlaylistAdapter adapter = 
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

	   	SharedPreferences prefs = 
	   			getPreferences(Context.MODE_PRIVATE);
   		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

        if (playlist == null || audioService == null) {
            return;
        }

        boolean playlistsMatch;
        
        if (autoPlayTrack >= 0) {
            playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !playlistsMatch)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else {
            if (!pendingPlay) {
                return;
            }

            playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !playlistsMatch)) {
                playTrack(0);
            }
        }
        pendingPlay = false;
	}
	
	/**
	 * The stored REPEAT_MODE wins, with OFF as default. valueOf throws on an unknown name and
	 * never returns null, so the fallbacks below apply only when no preferences object is
	 * returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeat = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", 
							Playlist.RepeatMode.OFF.name()));
		}
		if (repeat == null) {
			if (playlist != null) {
				repeat = playlist.repeatMode;
			}
			else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            }
            else {
				repeat = Playlist.RepeatMode.OFF;
			}
		}
		return repeat;
	}
	
	/**
	 * The stored PLAYLIST_MODE wins, with SEQUENTIAL as default. As with repeat, valueOf throws on
	 * an unknown name, so the fallbacks apply only without a preferences object.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffle = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", 
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			}
			else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            }
            else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle;
	}

    /**
     * Puts an indeterminate spinner in place of the refresh icon; when the menu item doesn't exist
     * yet, progressWhenReady holds the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
		    android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
		    progressWhenReady = false;
	    }
		else {
		    progressWhenReady = true;
		}
	}

	/**
	 * Restores the refresh icon and drops any queued spinner request.
	 */
	private void hideRefreshAction() {
        if (refreshItem != null) {
		    android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
	    }
	    progressWhenReady = false;
	}

	/**
	 * Mirrors service broadcasts on the controls and ignores them all while the service plays
	 * another list. State changes set the buttons, blink and progress and redraw the rows.
	 * POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR
	 * shows its message in place of the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

            if (!isPlayingThisPlaylist()) { 
	        	return;
	        }
            
            if ("com.briritra.sanfara.broadcast.STATE_CHANGED".equals(action)) {
		        String stateString =
					    intent.getStringExtra("com.briritra.sanfara.extra.STATE");
				intent.getIntExtra("com.briritra.sanfara.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlaybackState. Paused starts the blink; Preparing,
				// Playing and Stopped end it.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
		            case Preparing:
                		if (audioService != null) {
                			setTrackTitle(audioService.getNowPlayingText());
                		}
						updatePlayPauseButtons(true);
						restartBlink();
            			if (seekBar != null) {
			            	seekBar.setProgress(0);
			            }
	        			setCurrentTimeText("0:00");
	        			break;
		            case Stopped:
		            	resetProgress();
		        		updatePlayPauseButtons(false);
			        	restartBlink();
			        	
						if (statusText != null && 
								!statusText.equals(getString(R.string.no_track))) {
				        	setTrackTitle("");
						}
						break;
		            case Playing:
	        			updatePlaybackUi();
						updatePlayPauseButtons(true);
						restartBlink();
		                break;
		            case Paused:
		            	updatePlayPauseButtons(false);
			            if (blinker != null) {
	                        blinker.startBlinking();
	                    }
		                break;
                    default:
                        break;
            	}

    		    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    		    if (adapter != null) {
    		    	adapter.notifyDataSetChanged();
        		}
            }
            else if ("com.briritra.sanfara.broadcast.POSITION_CHANGED".equals(action)) {
            	if (seekBar != null) {
	                int seekPosition = 
		    	    		intent.getIntExtra("com.briritra.sanfara.extra.SEEK_POSITION", 0);
	                seekBar.setProgress(seekPosition);
		    		setCurrentTimeText(TimeFormatter.format(seekPosition));
            	}
            }
            else if ("com.briritra.sanfara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText =
                        intent.getStringExtra("com.briritra.sanfara.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while the service is stopped and a title is showing,
                // the title is blanked instead.
                if (titleText == null || titleText.length() == 0) {
                	titleText = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(
						    getString(R.string.no_track))) {
                    titleText = "";
                }
                setTrackTitle(titleText);
            }
            else if ("com.briritra.sanfara.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.briritra.sanfara.broadcast.ERROR".equals(action)) {
            	String errorMessage =
					    intent.getStringExtra("com.briritra.sanfara.extra.ERROR_MESSAGE");
            	if (errorMessage != null) {
					setTrackTitle(errorMessage);
            	}
            }
		}
	}

	/**
	 * Registered in onStart for the ringtone service's success and error broadcasts.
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

	/**
	 * Adopts lists produced by the manager. matchForSync is computed before the local list is
	 * replaced, so it reflects whether the service held no list or this screen's old one; only
	 * then is the new list handed to the service. LOADED and EXPANDED both apply the stored modes,
	 * sync and show the list, and LOADED also saves it and refreshes the controls. NOT_LOADED
	 * starts an expansion, and an expanding error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action;
			
			action = intent.getAction();
			
		    if ("com.briritra.sanfara.Audio593018.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean matchForSync = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    matchForSync = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist =
                        Audio593018_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);

                    refreshList();
                    updateModeIcons();

                    savePlaylist();

                    if (matchForSync) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.startBlinking();
                        }
                    }
                }
			}
			else if ("com.briritra.sanfara.Audio593018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.briritra.sanfara.Audio593018.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean matchForSync = false;
				if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    matchForSync = true;
                }

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist =
						Audio593018_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

					syncPlaylist(playlist);

					refreshList();
					updateModeIcons();

					if (matchForSync) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideRefreshAction();
			}
			else if ("com.briritra.sanfara.Audio593018.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.briritra.sanfara.Audio593018.PlaylistManager.broadcast.ERROR".equals(action)) {
        	    String statusString = 
						intent.getStringExtra("com.briritra.sanfara.PlaylistManager.extra.STATUS");
        	    if (statusString != null) {
                    // STATUS must be a PlaylistStatus name; valueOf throws otherwise.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
				}
			}
		}
	}
	
	/**
	 * An actionRgb of -1 takes primaryColor from the toolbar theme's primary text colour, keeping
	 * the previous value when no toolbar theme is set. Any other value is used as given.
	 * iconTintColor becomes the theme's secondary text colour derived from primaryColor. Both
	 * colours are then applied to the controls, the time labels and the mode icons.
	 */
	private void applyThemeColors(int actionRgb) {
		if (actionRgb == -1) {
			int resourceID = ThemeUtils.getAttributeResourceId(this, 
					R.attr.toolbar_theme);
			if (resourceID != 0) {
				primaryColor = ThemeUtils.getPrimaryTextColor(
						ThemeUtils.getThemedContext(this, resourceID));
			}
		}
		else {
			primaryColor = actionRgb;
		}

		iconTintColor = primaryColor;
		int resourceID = ThemeUtils.getAttributeResourceId(this, 
				R.attr.toolbar_theme);
		if (resourceID != 0) {
			iconTintColor = 
					ThemeUtils.getSecondaryTextColor(
							ThemeUtils.getThemedContext(this, resourceID), primaryColor);
		}
		
		int rgb = primaryColor;
	    ImageView playView = (ImageView) findViewById(R.id.play);
	    if (playView != null) {
	    	playView.setColorFilter(
	    			rgb, PorterDuff.Mode.SRC_IN);
	    }
	    ImageView pauseView = (ImageView) findViewById(R.id.pause);
	    if (pauseView != null) {
	    	pauseView.setColorFilter(
	    			rgb, PorterDuff.Mode.SRC_IN);
	    }
	    TextView titleView = (TextView) findViewById(R.id.track_title);
	    if (titleView != null) {
	    	titleView.setTextColor(rgb);
	    }
	    TextView timeView = (TextView) findViewById(R.id.time_current);
	    if (timeView != null) {
	    	timeView.setTextColor(rgb);
	    }
	    ImageView prevView = (ImageView) findViewById(R.id.prev);
	    if (prevView != null) {
	    	prevView.setColorFilter(
	    			rgb, PorterDuff.Mode.SRC_IN);
	    }
	    ImageView nextView = (ImageView) findViewById(R.id.next);
	    if (nextView != null) {
	    	nextView.setColorFilter(
	    			rgb, PorterDuff.Mode.SRC_IN);
	    }
	    ImageView shuffleView = (ImageView) 
	    		findViewById(R.id.indicator_shuffle);
	    if (shuffleView != null) {
	    	shuffleView.setColorFilter(
	    			iconTintColor, PorterDuff.Mode.SRC_IN);
	    }
	    ImageView repeatView = 
				(ImageView) findViewById(R.id.indicator_repeat);
	    if (repeatView != null) {
	    	repeatView.setColorFilter(
	    			iconTintColor, PorterDuff.Mode.SRC_IN);
	    }
	    TextView totalView = (TextView) findViewById(R.id.time_total);
	    if (totalView != null) {
	    	totalView.setTextColor(rgb);
	    }
	}

	/**
	 * Applies a shuffle mode to the local list and to the service's list, shuffling each on
	 * SHUFFLE. The service list is shuffled only when isSameAs says it isn't the local list, so
	 * one list isn't shuffled twice. The mode is saved under PLAYLIST_MODE, with a toast when text
	 * is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		Playlist audioPlaylist = null;

		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !audioPlaylist.isSameAs(playlist)) {
					audioPlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIcon(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putString("PLAYLIST_MODE", mode.name());
					editor.commit();
			}
		}

        if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	/**
	 * SHUFFLE keeps the current drawable and takes primaryColor; any other mode sets the plain
	 * shuffle drawable with iconTintColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		int color;
		
	    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
	    if (shuffleButton == null) {
	    	return;
	    }
	    
		switch (mode) {
        case SEQUENTIAL:
			shuffleButton.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			color = iconTintColor;
			break;
		case SHUFFLE:
			color = primaryColor;
			break;
		default:
			shuffleButton.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			color = iconTintColor;
			break;
		}

		shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Sets the mode on the service and on the local list, repaints the icon, saves REPEAT_MODE,
	 * and shows a toast when text is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		updateRepeatIcon(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
        if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	/**
	 * ONE_TRACK uses the repeat-one drawable. ONE_TRACK and ALL_TRACKS take primaryColor, OFF and
	 * any other mode take iconTintColor, and the chosen colour filter is applied last.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		int color;
		
	    ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
	    if (repeatButton == null) {
	    	return;
	    }
	    
		switch (mode) {
        case OFF:
			repeatButton.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			color = iconTintColor;
			break;
		case ONE_TRACK:
			repeatButton.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			color = primaryColor;
			break;
		case ALL_TRACKS:
			repeatButton.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
			color = primaryColor;
			break;
		default:
			repeatButton.setImageDrawable(
					getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			color = iconTintColor;
			break;
		}

		repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * False for a null URL or for the URL that last failed, so such streams skip the network
	 * lookup.
	 */
	private boolean isNewBadHtml(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Marks a configuration change in progress; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
    	configChanging = true;
    	return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Ends a lookup. It clears the pending task and item at once, then, on the handler's thread,
	 * removes the progress dialog, fills the trackInfo fields and opens the info dialog. With
	 * stream info, the song goes after a blank line below the title, and five stat lines build
	 * trackInfoShoutcast; without it, the stream section stays empty.
	 */
	void showTrackInfo(final AudioItem item, 
			final ShoutcastInfo info, final TrackInfo tags) {
		
		infoTask = null;
    	pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
    			@Override
				public void run() {
	    			removeDialog(DIALOG_GETTING_TRACK_INFO);
	    			if (info == null || info == ShoutcastInfo.empty()) {
						trackInfoTitle = item.title;
	    				trackInfoShoutcast = "";
	    			}
	    			else {
						String lineSeparator = 
								System.getProperty("line.separator");
	    				// For example, title "Night Mix" with song "Track B" gives "Night Mix", a
	    				// blank line, then "Track B"; an empty song leaves the title alone.
	    				trackInfoTitle = 
	    						info.getSongTitle().length() > 0 ?
	    								item.title + lineSeparator + lineSeparator + info.getSongTitle() : 
	    									item.title;
	    				trackInfoShoutcast =  
	        			        getString(info.streamStatus != 0 ? R.string.metadata_status_online : 
        						        R.string.metadata_status_offline) +
        						lineSeparator +
        						getString(R.string.metadata_current_listeners, 
        								info.currentListeners,
        								info.uniqueListeners) +
        						lineSeparator +
        						getString(R.string.metadata_peak_listeners, 
        								info.peakListeners) +
        						lineSeparator +
        						getString(R.string.metadata_max_listeners, 
        								info.maxListeners) + 
        						lineSeparator +
        						getString(R.string.metadata_bitrate, 
        								info.bitrate);
	    			}
	    			// Without tags, artist, album and year are blanked so onPrepareDialog hides those
	    			// rows; the scroll restarts at the top.
	    			trackInfoArtist = tags != null ? tags.artist : "";
	    			trackInfoAlbum = tags != null ? tags.album : "";
	    			trackInfoYear = tags != null ? tags.year : "";
    				trackInfoDescription = item.description;
	    			trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

    				isNewBadHtml(item.uri);
				}
			});
		}
	}

    /**
     * Builds the listening_to share text. The title comes first, then whichever of artist, album
     * and year are present, comma-separated in parentheses, then a shareable URL after a space.
     * For example, title "Intro" with only album "Live" gives "Intro (Live)". Without a title the
     * URI alone is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackName = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                trackName = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    trackName += " (";
                    if (hasArtist) {
                        trackName += artist;
                        if (hasAlbum) {
                            trackName = trackName + ", " + album;
                        }
                        if (hasYear) {
                            trackName = trackName + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        trackName += album;
                        if (hasYear) {
                            trackName = trackName + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackName += year;
                    }
                    trackName += ")";
                }

                if (item.hasShareableUrl()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackName = item.uri;
                }
            }
        }

        // Empty when there is nothing to name, so the callers fall back to the app name.
        return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers dismissal by back or an outside tap.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(
                this).setMessage(message).setPositiveButton(android.R.string.ok, 
                        onClickListener).setNegativeButton(android.R.string.cancel, 
                        onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Ignores empty text and reuses one Toast, so each call replaces the message already showing.
     */
    private void showToast(String toastText) {
        if (toastText == null || toastText.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(toastText);
            toast.show();
        }
    }
}
