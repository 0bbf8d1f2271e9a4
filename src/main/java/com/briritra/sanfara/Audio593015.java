/*
 * Drives an audio player screen: it shows a track list, plays it through a bound AudioService, and
 * offers per-track actions such as info, sound setting, sharing and caching. The list is built
 * from resource arrays in onCreate, or it is loaded or expanded by the Audio593015_PlaylistManager
 * service. That service reports back through local broadcasts, which PlaylistManagerReceiver
 * handles by adopting the list and handing it to the audio service. Playback changes come back the
 * same way through AudioServiceReceiver, which updates the control bar and the rows. onStart binds
 * the service and registers the receivers, and onStop unbinds and unregisters them, so each
 * visible period gets one binding and one set of receivers. Shuffle and repeat modes persist in a
 * named preferences file, while the list scroll position and playback state go to the activity's
 * own preferences.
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
 * Acts as its own click listener for the control bar, as the row click listener for
 * PlaylistAdapter, and as the builder of each row's context menu.
 */
public class Audio593015
	extends AndromoActivity
	implements	View.OnClickListener,
				PlaylistAdapter.ItemClickListener,
				PlaylistAdapter.ContextMenuCreator {
	private static boolean initialized = true;
	/**
	 * Shared helper behind isParentReachable.
	 */
	private static AndromoActivity.ActivityHelper compatHelper = new AndromoActivity.ActivityHelper();
	/**
	 * View inside the track info dialog (id 2), inflated in onCreateDialog; onPrepareDialog fills
	 * it and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog, saved and restored across recreation; showTrackInfo
	 * resets it to 0 so new info starts at the top.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the info dialog; showTrackInfo fills them and they travel through the saved
	 * instance state.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
		trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up; it is saved as a parcelable
	 * so a recreated activity restarts the lookup.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info lookup; cancelled when progress dialog 3 is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Uri of the last stream whose status page failed, so isNewHtml skips asking it again;
	 * volatile makes writes visible across threads.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track list comes from the playlist manager rather than straight from
	 * resources; it decides saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Last text put on the track title line, kept even when the view is missing, and compared with
	 * the no_track string to decide whether to replace it.
	 */
	private String statusText;
	/**
	 * Whether the options menu keeps its refresh item.
	 */
	private boolean refreshNeeded;
	/**
	 * When set, the first track starts once both a playlist and the service are present; cleared
	 * after it acts.
	 */
	private boolean pendingRefresh;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item, or null before the menu exists or when refresh is removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the refresh item existed, so onCreateOptionsMenu can
	 * apply it later.
	 */
	private boolean progressRequested;
	/**
	 * True while the info dialog is meant to be on screen; cleared by its OK button or cancel.
	 */
	boolean showingTrackInfo;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Activity's copy of the track list; it may be swapped for the service's instance when both
	 * describe the same playlist.
	 */
	private Playlist playlist;
	/**
	 * Taken from the binder's reference; null before the connection and after onDestroy, so most
	 * uses check it first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private ServiceHolder serviceHolder;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private boolean cacheBound;
	/**
	 * Sound type awaiting permission, 1 ringtone, 2 notification, 3 alarm, or -1 when nothing is
	 * pending; it doubles as the permission request code.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Playlist index that the pending sound request applies to, or -1.
	 */
	private int pendingTrackIndex = -1;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for controls and text, replaced by applyThemeColor.
	 */
	private int normalColor = 0xdfffffff;
	/**
	 * Tint for the shuffle and repeat indicators, derived from normalColor in applyThemeColor.
	 */
	private int selectedColor = 0xdfffffff;
	/**
	 * serviceBound is set on connection and serviceBinding when bindService is called; together
	 * they stop a second bind and tell onStop to unbind.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Feature switches consulted by the context menu and its handlers; share menu controls the
	 * toolbar share item.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Next visibility for the current time view; each blink tick applies it and flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so it posts to the thread that constructed it, the main thread.
	 */
	private final Handler handler = new Handler();
	private int screenRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; played once list and service
	 * are ready, then reset to -1 so it fires only once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * -1 until onCreate assigns the resource id of the app's label.
	 */
	int appNameResId = -1;
	private int toolbarColor;

	// This defines the interface between the client (i.e. Audio593015) and the service.
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Runs when bindService succeeds, from onStart or playTrack.
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The cast holds because the service hands back a ServiceBinder; its reference can
			// yield null, so later steps check audioService.
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceReference.get();
			serviceBound = true;
			// Controls are refreshed first; they show the idle state if the service plays another
			// list.
			updateControls();

			if(audioService != null) {
				// A paused track of this list makes the current time blink, as the Paused
				// broadcast does.
				if(isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if(blinkTimer != null)
						blinkTimer.startBlinking();
				}
			}

			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no list, or an empty one, gets ours with retries reset and
				// auto-resume off.
				if(servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}
				else if(playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					// recyclerView is set in onCreate, which runs before onStart binds, so it is
					// not null here.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if(adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// Auto-play wins over pendingRefresh, and both are cleared so neither repeats on a
				// later connection.
				if(autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingRefresh = false;
				}
				else if(pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}

			// Indicators follow the saved preferences, not the service's modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been unexpectedly
			// disconnected -- that is, its process crashed.
			serviceBound = false;
		}
	};

	// This defines the interface between the client (i.e. Audio593015) and the cache service.
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			// Selects the cache data file, then schedules a merge with the activity's own cache
			// file name.
			audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.scheduleMerge("Audio593015_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been unexpectedly
			// disconnected -- that is, its process crashed.
			cacheBound = false;
			// Losing the cache connection also drops the service holder.
			serviceHolder = null;
		}
	};

	/**
	 * Each tick toggles the current time view, making a paused position blink; the tick timing
	 * belongs to Blinker.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public void run() {
			if(timeCurrentView == null) {
				return;
			}

			// blinkVisible starts false, so the first tick hides the text and the next shows it.
			timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
			blinkVisible = !blinkVisible;
		}
	});

	/**
	 * Polls the playback position once a second; it reschedules itself only while playing, so a
	 * pause or stop ends the loop, and updateControls restarts it.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if(audioService == null) {
				return;
			}

			if(seekBar != null) {
				int position = audioService.getCurrentPosition();
				// -1 means the service has no position; the text falls back to 0:00 and the
				// progress bar clamps -1 to its minimum.
				if(position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if(audioService.isPlaying()) {
					seekBar.postDelayed(this, 1 * 1000);
				}
			}
		}
	};

	/**
	 * Builds the "listening to" share text for a track: the title, then any artist, album and year
	 * in brackets, then the uri when the item has a shareable URL.
	 */
	private String describeTrack(AudioItem current) {
		String trackDescription = "";
		// With no item, the text is formatted around an empty description.
		if(current == null)
			return getString(R.string.listening_to, trackDescription);
		String title = current.title;
		// Without a title, only the uri is used, or an empty text if there is none; artist, album
		// and year are ignored.
		if(title == null || title.length() <= 0) {
			String url = current.uri;
			if(url != null && url.length() > 0) {
				trackDescription = current.uri;
			}
			return getString(R.string.listening_to, trackDescription);
		}
		String artist = current.artist;
		String album = current.album;
		String year = current.year;
		// Counts present fields; only whether any is present matters below.
		int populated = 0;
		boolean artistPresent = false;
		boolean albumPresent = false;
		boolean yearPresent = false;
		if(artist != null && artist.length() > 0) {
			++populated;
			artistPresent = true;
		}
		if(album != null && album.length() > 0) {
			++populated;
			albumPresent = true;
		}
		if(year != null && year.length() > 0) {
			++populated;
			yearPresent = true;
		}
		if(populated > 0) {
			String detail = "";
			detail += title;
			detail += " (";
			// Fields join with ", " in artist, album, year order, skipping empty ones: title
			// "Song", artist "A", year "1999", no album gives "Song (A, 1999)".
			if(artistPresent) {
				detail += artist;
				if(albumPresent) {
					detail += ", " + album;
				}
				if(yearPresent) {
					detail += ", " + year;
				}
			}
			else if(albumPresent) {
				detail += album;
				if(yearPresent) {
					detail += ", " + year;
				}
			}
			else if(yearPresent) {
				detail += year;
			}
			detail += ")";
			title = detail;
		}
		if(current.hasShareableUrl()) {
			if(title.length() > 0) {
				title += " ";
			}
			title += current.uri;
		}
		trackDescription = title;
		return getString(R.string.listening_to, trackDescription);
	}

	/**
	 * Sets the track at index as ringtone (1), notification (2) or alarm (3) once storage write
	 * access is granted. The type and index are stored first, so the permission callbacks can
	 * finish the request later.
	 */
	private void setAsSoundWithPermission(final int type, final int index) {
		permissionRequestCode = type;
		pendingTrackIndex = index;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			// Types other than 1 to 3 do nothing here but still clear the pending request.
			switch(type) {
			case 1:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
		else if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						// The stored code equals type here, and onRequestPermissionsResult
						// switches on it.
						ActivityCompat.requestPermissions(Audio593015.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					default:
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
		}
		else {
			// Without a rationale, the system request starts at once; onRequestPermissionsResult
			// completes it with pendingTrackIndex.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON list; the answer arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void requestPlaylistLoad(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.briritra.sanfara.Audio593015.PlaylistManager.action.LOAD", null, this, Audio593015_PlaylistManager.class);
		String playlistFilename = "Audio593015_playlist.json";
		loadIntent.putExtra("com.briritra.sanfara.PlaylistManager.extra.FILENAME", playlistFilename);
		// Callers pass 0 or one day, 1000 * 60 * 60 * 24 = 86,400,000 ms; the manager interprets
		// the limit.
		loadIntent.putExtra("com.briritra.sanfara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Runs on the handler. It closes the progress dialog 3 and opens the info dialog 2. Artist,
	 * album and year come from the tags, and are blanked without them; stream statistics and the
	 * description are filled in.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info, final TrackInfo tags) {
		// Tag and stream fields fall back to this empty string.
		final String strEmpty = "";
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				removeDialog(3);
				// Stream info present: the current song follows the item title after a blank line,
				// so title "Radio" and song "Morning" give "Radio", blank line, "Morning".
				if(info != null && info != ShoutcastInfo.empty()) {
					String newLine = System.getProperty("line.separator");
					trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;
					// Online when streamStatus is non-zero; the listener counts and bitrate follow
					// on separate lines.
					trackInfoShoutcast =
						(info.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
						+ newLine
						+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
						+ newLine
						+ getString(R.string.metadata_peak_listeners, info.peakListeners)
						+ newLine
						+ getString(R.string.metadata_max_listeners, info.maxListeners)
						+ newLine
						+ getString(R.string.metadata_bitrate, info.bitrate);
				}
				else {
					trackInfoTitle = item.title;
					trackInfoShoutcast = strEmpty;
				}
				trackInfoArtist = tags != null ? tags.artist : strEmpty;
				trackInfoAlbum = tags != null ? tags.album : strEmpty;
				trackInfoYear = tags != null ? tags.year : strEmpty;
				trackInfoDescription = item.description;
				// A new result starts the description at the top.
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
				isNewHtml(item.uri);
			}
		};
		// Cleared at call time, before the runnable runs, so cancelling dialog 3 in between finds
		// no task to cancel.
		metadataTask = null;
		trackInfoItem = null;
		final Handler handler = this.handler;
		if(handler != null) {
			handler.post(runnable);
		}
	}

	/**
	 * Tints the shuffle indicator for the mode: SEQUENTIAL gets the shuffle icon in selectedColor,
	 * SHUFFLE keeps the current icon in normalColor; without the indicator view nothing happens.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		int alphaColor = normalColor;
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator == null) {
			return;
		}
		switch(shuffleMode) {
		case SEQUENTIAL:
			shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			alphaColor = selectedColor;
			break;
		case SHUFFLE:
			break;
		default:
			shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			alphaColor = selectedColor;
			shuffleIndicator.setColorFilter(alphaColor, PorterDuff.Mode.SRC_IN);
			return;
		}
		shuffleIndicator.setColorFilter(alphaColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Applies a shuffle mode to the activity's list and the service's list, updates the indicator,
	 * saves the mode under PLAYLIST_MODE, and shows the toast text if one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// Switching to SHUFFLE reorders the activity's list at once.
				playlist.shuffle();
			}
		}
		boolean currentIsDifferent = false;
		Playlist servicePlaylist = null;
		if(audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if(playlist != null) {
					// When isSameAs shows the service holds our list, it was shuffled above and is
					// not shuffled again; a different or missing local list makes the service's
					// copy shuffle.
					currentIsDifferent = !servicePlaylist.isSameAs(playlist);
				}
				else {
					currentIsDifferent = true;
				}
				if(currentIsDifferent) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getAppPreferences();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getShuffleMode sees the new value right away.
				editor.commit();
			}
		}

		if(toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Picks the repeat indicator's icon and tint for the mode: OFF shows the plain repeat icon in
	 * selectedColor, ONE_TRACK the repeat-one icon in normalColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		int alphaColor = normalColor;
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeatIndicator == null) {
			return;
		}
		switch(repeatMode) {
		case OFF:
			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			alphaColor = selectedColor;
			break;
		case ONE_TRACK:
			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			break;
		case ALL_TRACKS:
			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
			break;
		default:
			repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			alphaColor = selectedColor;
			repeatIndicator.setColorFilter(alphaColor, PorterDuff.Mode.SRC_IN);
			return;
		}
		repeatIndicator.setColorFilter(alphaColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Sets the repeat mode on the service and the list, updates the indicator, and saves the mode
	 * under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getAppPreferences();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if(toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the button constant it
	 * receives.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClick)
			.setNegativeButton(android.R.string.cancel, onClick)
			.setOnCancelListener(onCancel)
			.create()
			.show();

	}

	/**
	 * Shows pause and hides play only when checkService is true and the service plays this
	 * activity's list; otherwise play shows. Buttons are looked up once and cached.
	 */
	private void updatePlayPauseVisibility(boolean checkService) {
		boolean playing = checkService && isPlayingPlaylist();
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			if(playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null uri other than the last one whose status page failed; a failed stream is
	 * skipped until another failure replaces the stored uri.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Explains why system settings access is needed, then opens the settings screen for this
	 * package with request code 50; onActivityResult resumes the stored request.
	 */
	private void requestWriteSettingsPermission(final int type, final int index) {
		permissionRequestCode = type;
		pendingTrackIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent modifyIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					modifyIntent.setData(Uri.parse("package:com.briritra.sanfara"));
					startActivityForResult(modifyIntent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				default:
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// Carries the service's current track and state over to a newly loaded playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands a newly loaded list to the service, keeping the track that the service already
		// plays.
		if(audioService == null || newPlaylist == null) {
			return;
		}
		Playlist servicePlaylist = audioService.getPlaylist();
		if(servicePlaylist != null) {
			// From here, a service list that isSameAs the current one skips the index search and
			// only copies the playback state.
			Playlist.checkConsistency();
			// A service playing a different playlist keeps its own list: the method returns before
			// setPlaylist.
			if(!servicePlaylist.isSameAs(playlist)) {
				if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
					return;
				}
				// The service's index is kept when its item matches the service's current item;
				// otherwise the current item is searched in the new list by item, then by uri.
				int index = servicePlaylist.getCurrentIndex();
				if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem current = audioService.getCurrentItem();
					if(current != null) {
						index = newPlaylist.indexOf(current);
						if(index == -1) {
							index = newPlaylist.indexOfUri(current.uri);
						}
					}
					else {
						index = -1;
					}
				}
				// An index of -1, or one the new list rejects, leaves the new list's current index
				// unchanged.
				if(newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			newPlaylist.playbackState = audioService.getPlaybackState();
		}
		// Reached when the service has no list, or when its list matches the new one; retries
		// restart from 0.
		audioService.setPlaylist(newPlaylist);
		audioService.retryCount = 0;
	}

	/**
	 * One Toast is reused, so a quick second message replaces the first instead of queueing behind
	 * it.
	 */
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

	// A tint color of -1 takes the color from the toolbar theme.
	private void applyThemeColor(int tintColor) {
		// With -1 and a toolbar theme present, the theme's primary text color becomes normalColor;
		// without one, normalColor keeps its value.
		if(tintColor == -1) {
			int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if(themeId != 0) {
				tintColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
				normalColor = tintColor;
			}
		}
		else {
			normalColor = tintColor;
		}
		// selectedColor starts equal to normalColor and becomes the theme's secondary text color
		// when the theme exists.
		selectedColor = normalColor;
		int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if(themeId != 0) {
			selectedColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), normalColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if(playButton != null) {
			playButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if(pauseButton != null) {
			pauseButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if(trackTitleView != null) {
			trackTitleView.setTextColor(normalColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if(currentTimeView != null) {
			currentTimeView.setTextColor(normalColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
		}
		// Indicators start in selectedColor; updateShuffleIcon and updateRepeatIcon later choose
		// per mode.
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null) {
			repeatIndicator.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if(totalTimeView != null) {
			totalTimeView.setTextColor(normalColor);
		}
	}

	/**
	 * Sends a track to SetRingtoneService as ringtone, notification or alarm after checks. The
	 * checks are mounted external storage, a valid index, a non-live item, and telephony for
	 * ringtones; each failed check shows a long toast.
	 */
	private void setAsSound(int index, int type) {
		String storageState = Environment.getExternalStorageState();
		// The literal matches Environment.MEDIA_MOUNTED; any other storage state stops here.
		if(!"mounted".equals(storageState)) {
			// getSoundTypeLabel throws for types other than the three RingtoneManager ones, and
			// callers pass only those.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem selectedItem = null;
		if(playlist != null) {
			if(playlist.isValidIndex(index)) {
				selectedItem = playlist.getItem(index);
			}
			if(selectedItem != null) {
				if(selectedItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
					return;
				}
				if( !hasTelephony() && type == RingtoneManager.TYPE_RINGTONE ) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				// The service receives the item, the list's asset folder and the type; its outcome
				// arrives as a RINGTONE_SET or ERROR broadcast.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.briritra.sanfara.SetRingtoneService.AUDIO_ITEM", selectedItem);
				intent.putExtra("com.briritra.sanfara.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
				intent.putExtra("com.briritra.sanfara.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	/**
	 * Finds the view on first use, since onCreate does not cache it and a missing view is skipped.
	 */
	private void setCurrentTimeText(String text) {
		if(timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if(timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if(timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if(timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	/**
	 * Starts the track at trackIndex: the list's cursor moves first, and then the service, when
	 * bound and the adapter has the item, gets the list and a play command.
	 */
	private void playTrack(int trackIndex) {
		if(playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// recyclerView is assumed set, as onCreate assigns it.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if( item != null && audioService != null ) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);

			// startService precedes the bind, so playback continues after onStop unbinds.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.briritra.sanfara.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Dropping the cached title view makes updateControls take the title from the service
			// again.
			trackTitleView = null;
			// An unbound activity binds now, and onServiceConnected then refreshes the controls.
			if(!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateControls();
			}
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its label string; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int type) {
		int labelId;
		switch(type) {
		case RingtoneManager.TYPE_RINGTONE: labelId = R.string.ringtone; break;
		case RingtoneManager.TYPE_NOTIFICATION: labelId = R.string.notification_sound; break;
		case RingtoneManager.TYPE_ALARM: labelId = R.string.alarm_sound; break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(labelId);
	}

	/**
	 * statusText is stored even when the view is missing, so the text survives into the saved
	 * instance state.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if(trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Asks the playlist manager to rebuild the list from the resource arrays and save it
	 * afterwards. A builder-made list carrying the current modes and this class name goes into the
	 * manager's current playlist slot first. The spinner shows until PLAYLIST_EXPANDED or an
	 * expansion error.
	 */
	private void expandPlaylist() {
		Intent expansionIntent = new Intent("com.briritra.sanfara.Audio593015.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio593015_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.assetPath = "Audio593015/playlist_1032548_845013_593015";
		builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio593015_PlaylistManager.setCurrentPlaylist(builder.build());
		expansionIntent.putExtra("com.briritra.sanfara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio593015_track_files);
		expansionIntent.putExtra("com.briritra.sanfara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio593015_track_titles);
		expansionIntent.putExtra("com.briritra.sanfara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio593015_track_descriptions);
		expansionIntent.putExtra("com.briritra.sanfara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio593015_track_types);
		String playlistFilename = "Audio593015_playlist.json";
		expansionIntent.putExtra("com.briritra.sanfara.PlaylistManager.extra.FILENAME", playlistFilename);
		expansionIntent.putExtra("com.briritra.sanfara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expansionIntent);
		showRefreshAction();
	}

	/**
	 * Binds the current list to the recycler, restores the saved scroll position, and handles
	 * pending auto-play.
	 */
	private void refreshPlaylistView() {
		if(recyclerView == null) {
			return;
		}
		if(recyclerView.getAdapter() == null) {
			// The first call creates the adapter; later calls only swap its list.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio593015));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		int firstCompletelyVisible = 0;
		SharedPreferences savedPreferences = getPreferences(Context.MODE_PRIVATE);
		if(savedPreferences != null) {
			// listIndex is written by savePlaybackState; 0 when nothing was saved.
			firstCompletelyVisible = savedPreferences.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(firstCompletelyVisible);
			}
		}
		if( playlist != null && audioService != null ) {
			if(autoPlayTrack >= 0) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on another
				// playlist, so a track of this list that is playing or paused is not restarted.
				// The request is cleared either way.
				if(audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				pendingRefresh = false;
			}
			else if(pendingRefresh) {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * Shuffle and repeat modes live in this named file; the list position uses getPreferences, the
	 * activity's own file.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.briritra.sanfara.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the saved repeat mode, defaulting to OFF; valueOf throws IllegalArgumentException for
	 * a stored name that is not a constant. The fallbacks below run only when the preferences
	 * object is null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getAppPreferences();
		Playlist.RepeatMode repeatMode = null;
		if(prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if(repeatMode == null) {
			if(playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if(audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup for the shuffle mode, defaulting to SEQUENTIAL and with the same fallback order.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getAppPreferences();
		Playlist.ShuffleMode shuffleMode = null;
		if(prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if(shuffleMode == null) {
			if(playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if(audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Saves the list position, playback state name and current index to the activity's
	 * preferences; runs in onPause and before a refresh.
	 */
	private void savePlaybackState() {
		if(layoutManager == null) {
			return;
		}
		// NO_POSITION means no row is fully visible. It is stored as 0 so the scroll restore always
		// gets a valid position.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if(index == RecyclerView.NO_POSITION) {
			index = 0;
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putInt("listIndex", index);
				if(playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True only when the service's list is the same playlist as this activity's; most receivers
	 * and controls act only then.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 the write-settings check is skipped and counts as granted.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
			? Settings.System.canWrite(this)
			: true;
	}

	/**
	 * A missing telephony manager counts as telephony; otherwise only PHONE_TYPE_NONE means no
	 * phone radio.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return null == tm || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Shows the indeterminate spinner in place of the refresh item, or, before the menu exists,
	 * sets progressRequested so onCreateOptionsMenu shows it later.
	 */
	private void showRefreshAction() {
		boolean pending;
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			pending = false;
		}
		else {
			pending = true;
		}
		progressRequested = pending;
	}

	/**
	 * Restores the refresh item's normal look and drops any deferred spinner request.
	 */
	private void hideRefreshAction() {
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressRequested = false;
	}

	/**
	 * Brings the control bar in line with the service. When this list is playing it sets range,
	 * position, times and title, and starts the one-second progress loop. Otherwise it resets
	 * everything to the no-track state.
	 */
	private void updateControls() {
		int position;
		String durationText;
		String positionText;
		// Looked up on every call, since onStop clears the cached seek bar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar == null) {
			return;
		}
		if(audioService != null && isPlayingPlaylist()) {
			seekBar.setEnabled(true);
			boolean hasTrack = audioService.isPrepared();
			if(hasTrack) {
				seekBar.setMax(audioService.getDuration());
				// The service's title replaces the shown one only when the view is not cached, no
				// status text exists, or it reads no_track, so an error text set by a broadcast
				// stays.
				if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				position = audioService.getCurrentPosition();
				if(position != -1) {
					seekBar.setProgress(position);
					positionText = TimeFormatter.format(position);
				}
				else {
					seekBar.setProgress(0);
					positionText = "0:00";
				}
				setCurrentTimeText(positionText);
				int duration = audioService.getDuration();
				durationText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
				setTotalTimeText(durationText);
				if(audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1 * 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}

			// User drags seek only when this list is playing; the time text follows the thumb
			// either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar bar) {
				}
				@Override
				public void onStopTrackingTouch(SeekBar bar) {
				}
				@Override
				public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
					if(fromUser && audioService != null) {
						// Signal the Player to set a new playback position
						// when the user moves the progress indicator.
						if(isPlayingPlaylist()) {
							audioService.seekTo(value);
						}
						setCurrentTimeText(TimeFormatter.format(value));
					}
				}
			});

			// Passes the service's playing flag as checkService, so a paused track shows the play
			// button.
			updatePlayPauseVisibility(audioService.isPlaying());
		}
		else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseVisibility(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();
			// Rows are redrawn so they drop their playing markers.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Puts this list into the manager's current slot, then asks it to write the JSON file; the
	 * manager answers with PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		String playlistFilename = "Audio593015_playlist.json";
		Intent saveIntent = new Intent("com.briritra.sanfara.Audio593015.PlaylistManager.action.SAVE", null, this, Audio593015_PlaylistManager.class);
		saveIntent.putExtra("com.briritra.sanfara.PlaylistManager.extra.FILENAME", playlistFilename);
		Audio593015_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Stops blinking and forces the time visible, since a stop mid-cycle could leave it hidden;
	 * nothing happens when the view is not cached.
	 */
	private void stopTitleBlink() {
		if(blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stopBlinking();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onPlaylistItemClick(int position) {
		if(position < 0) {
			return;
		}
		playTrack(position);
		Audio593015.getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action and its item id carries the playlist index, which
	 * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if(playlist == null) {
			return;
		}
		if(!playlist.isValidIndex(index)) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if(item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry appears only on devices with telephony, matching the check in
		// setAsSound.
		if(ringtoneEnabled && hasTelephony()) {
			menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if(notificationEnabled) {
			menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if(alarmEnabled) {
			menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if(shareEnabled) {
			menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override protected	String				getActivityTitleForAnalytics() { return getString(R.string.Audio593015_activity_title); }
	@Override protected	String				getActivityTypeForAnalytics() { return "Audio"; }
	@Override protected	boolean				getHandleCustomWindowColor() { return false; }

	@Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	@Override protected	boolean				isDetailActivity() { return false; }
	@Override protected	boolean				isParentReachable() { return compatHelper.isParentReachable(this, "material"); }
	@Override protected	boolean				isToolbarEnabled() { return true; }

	/**
	 * Request 50 returns from the write-settings screen: with access now granted the stored sound
	 * request resumes through the storage check, otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case 50:
			if(canWriteSettings()) {
				if(permissionRequestCode != -1 && pendingTrackIndex != -1) {
					setAsSoundWithPermission(permissionRequestCode, pendingTrackIndex);
				}
			}
			else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		// The base class also sees every result, including 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes control bar taps: play, pause and stop go to the service as start commands. prev and
	 * next go to the service when it plays this list, and otherwise only move the list's cursor.
	 * The indicators toggle or cycle the modes.
	 */
	@Override
	public void onClick(View clicked) {
		if(clicked == null) {
			return;
		}
		int id = clicked.getId();
		if(id == R.id.play) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play uses the list's current index, or 0 without a list, with player type 0.
				intent.putExtra("com.briritra.sanfara.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.briritra.sanfara.extra.PLAYER_TYPE", 0);
				startService(intent);
				Audio593015.getEventName();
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
			if(isPlayingPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else if(playlist != null) {
				// Without playback of this list, only the cursor moves, and the rows redraw to
				// show it.
				playlist.moveToPrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.next) {
			if(isPlayingPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else if(playlist != null) {
				playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.indicator_shuffle) {
			if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if(id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
			switch(repeatMode) {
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist index set in onCreateItemContextMenu. -1 marks items that are
		// not ours.
		int index = item.getItemId();
		// Any other item id is treated as a playlist index, as set by onCreateItemContextMenu.
		if(index == -1) {
			return super.onContextItemSelected(item);
		}
		// Track info: the item is stored and progress dialog 3 shown; onPrepareDialog then starts
		// the lookup for trackInfoItem.
		if(item.getGroupId() == 6) {
			if(playlist != null) {
				AudioItem selectedItem = playlist.getItem(index);
				if(selectedItem != null) {
					selectedItem.type.isLiveStream();
					trackInfoItem = selectedItem;
					showDialog(3);
				}
			}
			return true;
		}
		// Groups 11 to 19 are cache and playback actions; when the cache service is not bound, the
		// same request goes to it as a start command.
		switch(item.getGroupId()) {
		case 12:
			if(playlist != null) {
				AudioItem selectedItem = playlist.getItem(index);
				// Only cacheable, non-live items can be downloaded.
				if(selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
					if(audioCacheService != null) {
						audioCacheService.queueDownload(selectedItem.uri);
					}
					else {
						Intent intent = new Intent("com.briritra.sanfara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.briritra.sanfara.extra.FROM_URI", selectedItem.uri);
						intent.putExtra("com.briritra.sanfara.extra.AUTOPLAY", false);
						startService(intent);
					}
					return true;
				}
			}
			break;
		case 19:
			if(playlist != null) {
				AudioItem selectedItem = playlist.getItem(index);
				if(selectedItem != null) {
					if(audioCacheService != null) {
						audioCacheService.deleteCachedFile(selectedItem.uri);
					}
					else {
						Intent intent = new Intent("com.briritra.sanfara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.briritra.sanfara.extra.FROM_URI", selectedItem.uri);
						startService(intent);
					}
					return true;
				}
			}
			break;
		case 11:
			if(playlist != null) {
				AudioItem selectedItem = playlist.getItem(index);
				if(selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
					// PendingIntent matching ignores extras, so the play and load intents each get
					// a fresh request code, keeping a later track's intent from matching an
					// earlier one.
					int requestCode = IdGenerator.nextId();
					Playlist currentPlaylist = playlist;
					String title = selectedItem.title;
					Intent play = new Intent("com.briritra.sanfara.audio.action.PLAY", null, this, AudioService.class);
					play.putExtra("com.briritra.sanfara.extra.TRACK_INDEX", index);
					play.putExtra("com.briritra.sanfara.extra.PLAYER_TYPE", 0);
					if(currentPlaylist != null) {
						play.putExtra("com.briritra.sanfara.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					play.putExtra("com.briritra.sanfara.extra.PLAYLIST_MANAGER_PREFIX", Audio593015_PlaylistManager.getActionPrefix());
					if(title != null && !title.isEmpty()) {
						play.putExtra("com.briritra.sanfara.extra.TITLE", title);
					}
					Intent load = Audio593015_PlaylistManager.createLoadIntent(this, "Audio593015_playlist.json");
					// The play intent carries a PendingIntent that reloads the saved list, built
					// from the same file name as requestPlaylistLoad.
					play.putExtra("com.briritra.sanfara.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), load, 0));
					PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, play, 0);
					if(pendingIntent != null) {
						if(audioCacheService != null) {
							// Downloads with autoplay: when done, the cache service can fire the
							// play intent for this track.
							audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
						}
						else {
							Intent intent = new Intent("com.briritra.sanfara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.briritra.sanfara.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.briritra.sanfara.extra.AUTOPLAY", true);
							intent.putExtra("com.briritra.sanfara.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					Audio593015.getEventName();
					getActivityTitleForAnalytics();
					return true;
				}
			}
			break;
		case 14:
		case 15:
			{
				playTrack(index);
				Audio593015.getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
		case 17:
			if(audioService != null && playlist != null) {
				if(playlist.isSamePlaylist(audioService.getPlaylist())) {
					// Stop (17) and pause (16) act only on the track that this list is currently
					// playing through the service.
					if(playlist.isCurrentIndex(index)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
			}
			break;
		case 16:
			if(audioService != null && playlist != null) {
				if(playlist.isSamePlaylist(audioService.getPlaylist())) {
					if(playlist.isCurrentIndex(index)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
			}
			break;
		case 13:
			if(playlist != null && audioCacheService != null) {
				AudioItem selectedItem = playlist.getItem(index);
				if(selectedItem != null) {
					audioCacheService.cancelDownload(selectedItem.uri);
					return true;
				}
			}
			break;
		case 18:
			if(audioService != null && playlist != null) {
				boolean uiUpdateRequired = false;
				// Restart (18) rewinds the playing track and zeroes its cached progress; for
				// another track, only the cached progress resets, which needs the cache service.
				if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if(audioCacheService != null) {
						String url = playlist.getItemUri(index);
						audioCacheService.setItemProgress(url, 0);
					}
					uiUpdateRequired = true;
				} else if(audioCacheService != null) {
					String url = playlist.getItemUri(index);
					audioCacheService.setItemProgress(url, 0);
					uiUpdateRequired = true;
				}
				if(uiUpdateRequired) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;
		// Sound types 1 to 3 first need system settings write access; without it, the settings
		// screen opens and onActivityResult resumes.
		case 1:
			if(ringtoneEnabled) {
				if(canWriteSettings()) {
					setAsSoundWithPermission(1, index);
				}
				else {
					requestWriteSettingsPermission(1, index);
				}
				return true;
			}
			break;
		case 2:
			if(notificationEnabled) {
				if(canWriteSettings()) {
					setAsSoundWithPermission(2, index);
				}
				else {
					requestWriteSettingsPermission(2, index);
				}
				return true;
			}
			break;
		case 3:
			if(alarmEnabled) {
				if(canWriteSettings()) {
					setAsSoundWithPermission(3, index);
				}
				else {
					requestWriteSettingsPermission(3, index);
				}
				return true;
			}
			break;
		case 4:
			if(shareEnabled) {
				AudioItem track = null;
				Intent intent = null;
				if(playlist != null) {
					track = playlist.getItem(index);
					if(track != null) {
						String shareText = describeTrack(track);
						// An empty description falls back to naming the app.
						if(shareText.length() == 0) {
							// Falls back to naming the app, looked up through appNameResId from
							// onCreate.
							shareText = getString(R.string.listening_to, AppColors.getAppName(this, appNameResId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if(intent != null) {
					this.startActivity(intent);
				}
				return true;
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Cases that break without acting land here and still report the item as handled.
		return true;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio593015_activity_title);

		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if(musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id, so the controls are found by their ids
			// below.
			musicControlsStub.setInflatedId(View.NO_ID);
			View inflated = musicControlsStub.inflate();
			if(inflated == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if(prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if(nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if(repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// recyclerView is used without a null check here and throughout the class.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(appNameResId == -1) {
			appNameResId = AppColors.getSourceId(this);
		}

		boolean wasShowingTrackInfo = false;
		if(bundle != null) {
			// Info dialog state comes back; a saved GettingTrackInfo item also counts as showing
			// info, so the list reload below uses a max age of 0.
			wasShowingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingTrackInfo;
			lastBadHtml = bundle.getString("LastBad7Html");
			trackInfoItem = bundle.getParcelable("GettingTrackInfo");
			if(trackInfoItem != null) {
				wasShowingTrackInfo = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if(statusText != null) {
				setTrackTitle(statusText);
			}

			progressRequested = bundle.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		if(intent != null) {
			// -1 when the launching intent has no AutoPlayTrack extra.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingRefresh = false;
		// A manager that is already loading or expanding gets no new request; its broadcast later
		// delivers the list.
		if(!Audio593015_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this
				, R.array.Audio593015_track_types
				, R.array.Audio593015_track_files);
			if(playlistExpandable) {
				refreshNeeded = true;
				// Max age is 0 after the info dialog, otherwise one day: 1000 * 60 * 60 * 24 =
				// 86,400,000 ms.
				long maxFileAge = showingTrackInfo || wasShowingTrackInfo ? 0 : 1000 * 60 * 60 * 24;
				requestPlaylistLoad(maxFileAge);
			}
			else {
				// A non-expandable list is built straight from the resource arrays and shown at
				// once, without the manager.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.assetPath = "Audio593015/playlist_1032548_845013_593015";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this
					, R.array.Audio593015_track_files
					, R.array.Audio593015_track_titles
					, R.array.Audio593015_track_descriptions
					, R.array.Audio593015_track_types);
				resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.activityClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}
		else {
			// On a fresh start during a running load, the refresh item still follows whether the
			// list is expandable.
			if(bundle == null) {
				playlistExpandable = Playlist.isExpandable(this
					, R.array.Audio593015_track_types
					, R.array.Audio593015_track_files);
				refreshNeeded = playlistExpandable;
			}

			if(Audio593015_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(com.briritra.sanfara.R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			screenRotation = display.getRotation();
		}
		// -1 takes the tint from the toolbar theme; onToolbarSwatchReady may replace it later.
		applyThemeColor(-1);
	}

	/**
	 * Dialog 2 shows track info in the inflated trackInfoView; dialog 3 is the indeterminate
	 * progress shown during a lookup. Other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
		case 2:
			{
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
				return alertDialogBuilder
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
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
		case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling progress cancels the lookup, and removeDialog makes the next
				// showDialog(3) build a fresh dialog; with no running task, nothing is cleared.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if(metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							trackInfoItem = null;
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
	 * Inflates the options menu; share is pinned to the toolbar or removed, and refresh is kept
	 * only when refreshNeeded, with any deferred spinner applied.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if(shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				int actionMode = MenuItem.SHOW_AS_ACTION_ALWAYS;
				shareItem.setShowAsAction(actionMode);
				shareItem.setShowAsAction(actionMode);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if(refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressRequested) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(com.briritra.sanfara.R.id.contentAdLayout));
	}

	/**
	 * Cancels a running info lookup, stops blinking and drops the service reference; unbinding
	 * happens in onStop.
	 */
	@Override
	protected void onDestroy() {
		if(metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		trackInfoItem = null;
		if(blinkTimer != null) {
			blinkTimer.stopBlinking();
		}
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the options menu. The shuffle cases leave handled false, so after acting they still
	 * pass the item to the base class, whose result is returned. The repeat cases count as handled
	 * only when a list exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.share:
			{
				// The share text prefers the service's current track, adding the URL for streams.
				// It then falls back to the selected list item, and finally to the app's
				// name.
				String shareText = "";
				if(audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0) {
						String noTrack = getString(R.string.no_track);
						if(!title.equals(noTrack)) {
							shareText = getString(R.string.listening_to, title);
						}
					}
					AudioItem current = audioService.getCurrentItem();
					if(current != null && current.hasShareableUrl()) {
						if(shareText.length() > 0) {
							shareText += " ";
						}
						shareText += current.uri;
					}
				} else if(playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = describeTrack(playlist.getCurrentItem());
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
		case R.id.refresh:
			// The scroll position is saved before expansion, so refreshPlaylistView can restore it
			// when PLAYLIST_EXPANDED arrives.
			savePlaybackState();
			expandPlaylist();
			Audio593015.getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.stop:
			if(audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		}
		if(!handled) {
			if(super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Saves the list position and state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Runs before a managed dialog shows. Dialog 2 fills its fields from the trackInfo texts, and
	 * dialog 3 starts the lookup for trackInfoItem, which ends in showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch(id) {
		case 2:
			if(showingTrackInfo && trackInfoView != null) {
				String text = "";
				String emptyText = "";

				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(titleView != null) {
					// An empty title shows the no-title string.
					text = getString(R.string.track_has_no_title);
					if(trackInfoTitle != null && trackInfoTitle.length() > 0)
						text = trackInfoTitle;
					titleView.setText(text);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				text = emptyText;
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
					text = trackInfoArtist;
				// Each optional section shows its heading, line and text only when its text is
				// non-empty, and hides all three otherwise; the album, year, stream and
				// description blocks below repeat this.
				if(text.length() > 0) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if(artistView != null) {
						artistView.setText(text);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if(artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				text = emptyText;
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					text = trackInfoAlbum;
				if(text.length() > 0) {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if(albumView != null) {
						albumView.setText(text);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if(albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				text = emptyText;
				if(trackInfoYear != null && trackInfoYear.length() > 0)
					text = trackInfoYear;
				if(text.length() > 0) {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if(yearView != null) {
						yearView.setText(text);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if(yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				text = emptyText;
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					text = trackInfoShoutcast;
				if(text.length() > 0) {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(shoutcastView != null) {
						shoutcastView.setText(text);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if(shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				text = emptyText;
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
					text = trackInfoDescription;
				if(text.length() > 0) {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(descriptionView != null) {
						descriptionView.setText(text);
						descriptionView.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							final ScrollView scroller = scrollView;
							// Posted so the scroll is applied after the dialog lays out its text.
							scroller.post(new Runnable() {
								@Override
								public void run() {
									scroller.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if(descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3:
			if(trackInfoItem != null) {
				final AudioItem currentItem = trackInfoItem;
				// Live streams query their status page unless the uri last failed, in which case
				// empty stream info shows at once.
				if(currentItem.type.isLiveStream()) {
					if( isNewHtml(currentItem.uri) ) {
						trackInfoItem = currentItem;

						StreamInfoTask.ResultListener resultListener
							= new StreamInfoTask.ResultListener() {
								AudioItem item = currentItem;

								@Override
								public void onResult(final ShoutcastInfo info) {
									// The result closes the progress dialog, clears the lookup
									// state and posts showTrackInfo with the stream info and no
									// tags.
									removeDialog(3);
									metadataTask = null;
									trackInfoItem = null;
									final Handler handler = Audio593015.this.handler;
									if(handler != null) {
										Runnable showInfo = new Runnable() {
											@Override public void run() {
												showTrackInfo(item, info, null);
											}
										};
										handler.post(showInfo);
									}
								}

								@Override
								public void onError(final String uri, final int code) {
									// A stream with no usable status page is not asked again; the
									// result, null, follows.
									if(code == StreamInfoTask.ERROR_NO_STATUS_PAGE || code == StreamInfoTask.ERROR_BAD_STATUS_PAGE) {
										lastBadHtml = uri;
									}
								}
							};
						// The task is stored before it runs, so cancelling dialog 3 can stop it.
						StreamInfoTask streamInfoTask = new StreamInfoTask(resultListener);
						metadataTask = streamInfoTask;
						streamInfoTask.execute(currentItem.uri);
					}
					else {
						showTrackInfo(currentItem, ShoutcastInfo.empty(), null);
					}
				} else {
					trackInfoItem = currentItem;
					TrackInfoCallback callback =
						new TrackInfoCallback() {
							AudioItem item = currentItem;

							@Override
							public void onTrackInfo(final TrackInfo info) {
								// Tag results take the same path as stream results, with empty
								// stream info.
								removeDialog(3);
								metadataTask = null;
								trackInfoItem = null;
								final Handler handler = Audio593015.this.handler;
								if(handler != null) {
									Runnable showInfo = new Runnable() {
										@Override public void run() {
											showTrackInfo(item, ShoutcastInfo.empty(), info);
										}
									};
									handler.post(showInfo);
								}
							}
						};
					// Assets are read through a file descriptor from the asset manager, other
					// items by their uri.
					if(currentItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						metadataTask = assetInfoTask;
						try {
							String url = currentItem.uri;
							// The list is still loading when a restored dialog restarts the lookup; the asset then
							// can't be opened, and the item's own title and description show.
							String folder = playlist == null ? null : playlist.assetFolder;
							AssetFileDescriptor fileDescriptor = null;
							// A null or empty folder opens the uri from the assets root; otherwise
							// the folder prefixes it, so folder "music" and uri "a.mp3" open
							// "music/a.mp3".
							if(folder == null || "".equals(folder)) {
								fileDescriptor = getAssets().openFd(url);
							}
							else {
								String fullUrl = folder + "/" + url;
								fileDescriptor = getAssets().openFd(fullUrl);
							}
							assetInfoTask.execute(fileDescriptor);
						}
						catch(IOException exc) {
							exc.printStackTrace();
							metadataTask = null;
							trackInfoItem = null;
							final Handler handler = this.handler;
							if(handler != null) {
								Runnable showInfo = new Runnable() {
									@Override public void run() {
										showTrackInfo(currentItem, ShoutcastInfo.empty(), null);
									}
								};
								handler.post(showInfo);
							}
						}
					} else {
						FileInfoTask fileInfoTask = new FileInfoTask(callback);
						metadataTask = fileInfoTask;
						fileInfoTask.execute(currentItem.uri);
					}
				}
			}
			else {
				// With no item to look up, removal is posted so it runs after this dialog appears.
				final Handler handler = this.handler;
				if(handler != null) {
					Runnable closeProgressDialog = new Runnable() {
						@Override public void run() {
							removeDialog(3);
						}
					};
					handler.post(closeProgressDialog);
				}
			}
			break;
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the saved modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Starts at shuffle on; SEQUENTIAL switches it to off.
		int itemId = R.id.shuffle_mode_on;

		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleModeItem != null) {
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if(subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					itemId = R.id.shuffle_mode_off;
				}
				MenuItem menuItem = subMenu.findItem(itemId);
				if(menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if(repeatModeItem != null) {
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if(subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				itemId = R.id.repeat_mode_off;
				switch(repeatMode) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				}
				MenuItem menuItem = subMenu.findItem(itemId);
				if(menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 match the sound types from setAsSoundWithPermission. A grant sets the
	 * pending track; a denial or an empty result does nothing. The pending request is cleared for
	 * every code, including ones passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
		case 1:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return to the screen, an expandable list is refreshed by the manager's last status:
	 * EXPANDED expands again, SAVED reloads with a one-day limit, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio593015_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(1000 * 60 * 60 * 24);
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
	 * Saves the keys that onCreate reads back, under the same names.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the info dialog shows; otherwise onCreate reads
		// the default 0.
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", progressRequested);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the audio service and registers the three local receivers once per visible period;
	 * the null checks match onStop, which clears them.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Bind to the audio service.
		if(!serviceBound && !serviceBinding) {
			// BIND_AUTO_CREATE creates the service if needed; onServiceConnected runs later.
			serviceBinding = true;
			Intent bindIntent = new Intent("com.briritra.sanfara.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.briritra.sanfara.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if(audioServiceReceiver == null) {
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
			IntentFilter filter = new IntentFilter("com.briritra.sanfara.Audio593015.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.briritra.sanfara.Audio593015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.briritra.sanfara.Audio593015.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.briritra.sanfara.Audio593015.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.briritra.sanfara.Audio593015.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Until the connection arrives, audioService may be null and this shows the idle state;
		// onServiceConnected refreshes again.
		updateControls();
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds, and unregisters the receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if(playlistExpandable && !Audio593015_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the service
		if(serviceBound || serviceBinding) {
			// Unbinding after startService leaves a started service running.
			unbindService(audioServiceConnection);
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
		// Cached views are dropped, so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * -1 means no background color, and the controls keep theirs; the text color goes to
	 * applyThemeColor, where -1 selects the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if(backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControlBar = (LinearLayout) findViewById(R.id.music_controls);
			if(musicControlBar != null) {
				musicControlBar.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(textColor);
		return;
	}

	@Override protected	void				onUserLeaveHint() { }
	@Override protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Mirrors AudioService broadcasts on the control bar and rows; broadcasts are ignored unless
	 * the service plays this activity's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(!isPlayingPlaylist()) {
				return;
			}
			if ("com.briritra.sanfara.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.briritra.sanfara.extra.STATE");
				intent.getIntExtra("com.briritra.sanfara.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch(state) {
				case Playing:
					updateControls();
					updatePlayPauseVisibility(true);
					stopTitleBlink();
					break;
				case Preparing:
					// Preparing shows the pause button and the new title at position 0:00 before
					// playback starts.
					if(audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseVisibility(true);
					stopTitleBlink();
					if(seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				// Paused shows play and starts blinking the position.
				case Paused:
					updatePlayPauseVisibility(false);
					if(blinkTimer != null) {
						blinkTimer.startBlinking();
					}
					break;
				case Stopped:
					if(seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if(seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseVisibility(false);
					stopTitleBlink();
					// Stopped blanks the title unless it already reads no_track.
					if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}
				// Rows redraw after every state change, so their indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.briritra.sanfara.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					int position = intent.getIntExtra("com.briritra.sanfara.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if("com.briritra.sanfara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.briritra.sanfara.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; while stopped, a new text clears the shown title
				// instead of replacing it.
				if(title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				}
				else if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
				&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					title = "";
				}
				setTrackTitle(title);
			}
			else if ("com.briritra.sanfara.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.briritra.sanfara.broadcast.ERROR".equals(action)) {
				String errorDetail = intent.getStringExtra("com.briritra.sanfara.extra.ERROR_MESSAGE");
				// A service error message replaces the title.
				if(errorDetail != null) {
					setTrackTitle(errorDetail);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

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
	 * Receives the playlist manager's results: a loaded or expanded list is adopted and synced to
	 * the service, a missing saved list triggers expansion, and an expansion error hides the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.briritra.sanfara.Audio593015.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field changes, since it compares the service's list
				// with the previous one; true also when the service has no list.
				boolean listIsSame = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedList = Audio593015_PlaylistManager.getCurrentPlaylist();
				if(loadedList != null) {
					// The manager's list replaces ours and takes the saved shuffle and repeat
					// modes.
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded list is saved back at once; expansion is not, since its request
					// asked the manager to save after expanding.
					savePlaylist();
					if(listIsSame) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateControls();
					if(audioService != null) {
						if(isPlayingPlaylist()) {
							if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if(blinkTimer != null) {
									blinkTimer.startBlinking();
								}
							}
						}
					}
				}
			}
			else if("com.briritra.sanfara.Audio593015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list: rebuild it from resources.
				expandPlaylist();
			}
			else if("com.briritra.sanfara.Audio593015.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean listIsSame = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedList = Audio593015_PlaylistManager.getCurrentPlaylist();
				if(loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if(listIsSame) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				hideRefreshAction();
			}
			else if("com.briritra.sanfara.Audio593015.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if("com.briritra.sanfara.Audio593015.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusName = intent.getStringExtra("com.briritra.sanfara.PlaylistManager.extra.STATUS");

				if(statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records with cache files on disk and with current playback,
	 * off the main thread. owner must be set before execute, since doInBackground reads its list
	 * and services.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio593015 owner;

		@Override
		protected Boolean doInBackground(Void... params) {
			if(owner.playlist != null && owner.audioCacheService != null) {
				Playlist localPlaylist = owner.playlist;
				AudioCacheService cacheService = owner.audioCacheService;
				boolean changeMade = false;
				boolean keepCacheFiles = CachePrefs.isCacheEnabled();
				boolean cacheQueuedItems = CachePrefs.isAutoDownloadEnabled();
				if(owner.audioService != null) {
					// When another list plays, playingThisList is false, so no item counts as
					// current and playing records become STOPPED.
					boolean playingThisList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem current = playingThisList ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int listCount = localPlaylist.size();
					for(int index = 0; index < listCount; ++index) {
						if(isCancelled()) {
							break;
						}
						AudioItem item = localPlaylist.getItem(index);
						if(item != null) {
							String url = item.uri;
							boolean matchesCurrent = item.isSameItem(current);
							if(cacheService.hasItem(url)) {
								CacheItem cacheItem = cacheService.getCacheItem(url);
								if(cacheItem.cached) {
									// A file counts as present only when caching is enabled, the
									// record names a file, and that file exists; with caching
									// disabled, every cached record is unmarked.
									boolean fileExists = keepCacheFiles
										&& (cacheService != null && cacheItem.fileName != null) && cacheItem.fileName.length() > 0
										&& new File(cacheService.getCacheFilePath(cacheItem.fileName)).exists();
									if(!fileExists) {
										cacheService.setCached(url, false);
										changeMade = true;
									}
								}
								else {
									// A DOWNLOADED record not marked cached becomes cached if its
									// file exists, or resets to NONE otherwise.
									if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = keepCacheFiles
											&& (cacheService != null && cacheItem.fileName != null) && cacheItem.fileName.length() > 0
											&& new File(cacheService.getCacheFilePath(cacheItem.fileName)).exists();
										if(fileExists) {
											cacheService.setCached(url, true);
										} else {
											cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
										}
										changeMade = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, queued cacheable non-live items are
								// queued again on the cache service.
								if(cacheQueuedItems && cacheState == CacheItem.CacheState.QUEUED) {
									if(item.isCacheable() && !item.type.isLiveStream()) {
										cacheService.queueDownload(item.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if(!playingThisList || !matchesCurrent) {
										cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										changeMade = true;
									}
								}
							}
							// The current track's record is set to STREAMING, PLAYING or PAUSED
							// from the service, so the rows can show it.
							if(playingThisList && matchesCurrent) {
								CacheItem.CacheState playState = null;
								if(owner.audioService.isPlaying()) {
									if(owner.audioService.isStreaming()) {
										playState = CacheItem.CacheState.STREAMING;
									} else {
										playState = CacheItem.CacheState.PLAYING;
									}
									cacheService.setItemStatus(url, playState);
									changeMade = true;
								}
								else if(owner.audioService.isPaused()) {
									playState = CacheItem.CacheState.PAUSED;
									cacheService.setItemStatus(url, playState);
									changeMade = true;
								}
							}
						}
					}
				} else {
					// Without the audio service, only the file checks run; continue skips records
					// that need no change, so changeMade counts real updates.
					int listCount = localPlaylist.size();
					for(int index = 0; index < listCount; ++index) {
						if(isCancelled()) {
							break;
						}
						AudioItem item = localPlaylist.getItem(index);
						if(item != null) {
							String url = item.uri;
							if(cacheService.hasItem(url)) {
								CacheItem cacheItem = cacheService.getCacheItem(url);
								if(cacheItem.cached) {
									boolean fileExists = keepCacheFiles
										&& (cacheService != null && cacheItem.fileName != null) && cacheItem.fileName.length() > 0
										&& new File(cacheService.getCacheFilePath(cacheItem.fileName)).exists();
									if(!fileExists) {
										cacheService.setCached(url, false);
									} else {
										continue;
									}
								}
								else {
									if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = keepCacheFiles
											&& (cacheService != null && cacheItem.fileName != null) && cacheItem.fileName.length() > 0
											&& new File(cacheService.getCacheFilePath(cacheItem.fileName)).exists();
										if(fileExists) {
											cacheService.setCached(url, true);
										} else {
											cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
										}
									} else {
										continue;
									}
								}
								changeMade = true;
							}
						}
					}
				}
				return new Boolean(changeMade);
			}
			else if(owner.playlist != null) {
				AudioCacheService cacheService = owner.audioCacheService;
			}
			return new Boolean(false);
		}
		@Override
		protected void onPostExecute(Boolean changeMade) {
			// The list redraws only after an uncancelled run that changed records.
			if(!isCancelled() && changeMade) {
				if(owner.recyclerView != null) {
					RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		@Override
		protected void onCancelled() {
		}
	}
}
