/*
 * Runs one short test per user job against seven screens through ScreenDriver. Each test launches
 * the screen, clicks buttons, rows or menu items and settles. It then checks the AudioService
 * state held by the host, together with the views, toasts, shared preferences and started intents.
 * playAndSettle also moves the main looper clock 100 ms ahead, so that playback started on it
 * takes effect before the checks.
 */
package com.briritra.sanfara;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

/** One short test a job, run over every screen as the app joins it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest extends ScreenDriver {
    public ScreenJobsTest(String screen) {
        super(screen);
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each entry is a whole screen name, matched against the end of a launcher activity's
        // class name.
        return Arrays.asList(new Object[][] {{"Audio593011"}, {"Audio593015"}, {"Audio593017"}, {"Audio593018"}, {"Audio593019"}, {"Audio593022"}, {"Audio593027"}});
    }

    private AudioService service() {
        // The AudioService instance the host ran for this screen.
        return host.service(AudioService.class);
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        settle();
    }

    private void menu(int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        settle();
    }

    private void playAndSettle() throws Exception {
        click(R.id.play);
        // idleFor moves the looper clock forward and runs the tasks delayed up to that point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void opensAndListsItsTracksThroughItsManager() throws Exception {
        launch();
        assertListsItsTracks();
        // Before play nothing is selected, so the title shows no_track and the time 0:00.
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        playAndSettle();
        assertTheNotificationOpensThisScreen();
        // A second start reads the saved list back instead of expanding it again.
        menu(R.id.stop);
        restart();
        assertEquals(ROWS, list().getAdapter().getItemCount());
        playAndSettle();
        assertTheNotificationOpensThisScreen();
    }

    private void assertTheNotificationOpensThisScreen() {
        // The content PendingIntent of the last foreground notification has to target this
        // activity class, so tapping the notification reopens this screen.
        Intent reopen = shadowOf(shadowOf(service()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(activity.getClass().getName(), reopen.getComponent().getClassName());
    }

    @Test
    public void playsByButtonAndByRow() throws Exception {
        launch();
        playAndSettle();
        // Play starts at row 0, "Low tone", and the pause button replaces play.
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertEquals("Low tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        // Clicking row 1 plays "High tone", and the playing row's title turns bold.
        row(1).performClick();
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        assertEquals("High tone", text(R.id.track_title));
        assertEquals(Typeface.BOLD, ((TextView) row(1).findViewById(R.id.row_title)).getTypeface().getStyle());
    }

    @Test
    public void pauseBlinksTheTimeAndStopEndsPlayback() throws Exception {
        launch();
        playAndSettle();
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getPlaybackState());
        View time = activity.findViewById(R.id.time_current);
        // Visibility is sampled, then checked again 500 ms later; a difference shows that the
        // paused time blinks.
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals(before, time.getVisibility());
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        // After stop the track title is empty.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void previousAndNextMoveThePlayingTrack() throws Exception {
        launch();
        // With no current track (-1), the first next selects 0 and the second 1; play keeps 1,
        // next gives 2, and two prevs give 0.
        click(R.id.next);
        click(R.id.next);
        playAndSettle();
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        click(R.id.next);
        assertEquals(2, service().getPlaylist().getCurrentIndex());
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(0, service().getPlaylist().getCurrentIndex());
    }

    @Test
    public void seekMovesThePlayer() throws Exception {
        launch();
        playAndSettle();
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // A user drag to 600 moves the player to between 600 and 699; under one second, the time
        // still reads 0:00.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        settle();
        assertTrue(service().getCurrentPosition() >= 600 && service().getCurrentPosition() < 700);
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatByButtonAndByMenu() throws Exception {
        launch();
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The mode is stored under PLAYLIST_MODE in the preferences named
        // com.briritra.sanfara.AudioActivity, SHUFFLE for the button and SEQUENTIAL for the off
        // menu item.
        assertEquals("SHUFFLE", app.getSharedPreferences("com.briritra.sanfara.AudioActivity", 0).getString("PLAYLIST_MODE", null));
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", app.getSharedPreferences("com.briritra.sanfara.AudioActivity", 0).getString("PLAYLIST_MODE", null));

        playAndSettle();
        // From the starting mode, the first press gives ONE_TRACK and the second ALL_TRACKS, while
        // the menu item sets OFF directly.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
    }

    @Test
    public void refreshExpandsTheListAgainAndKeepsThePlayingTrack() throws Exception {
        launch();
        row(1).performClick();
        settle();
        long saved = app.getFileStreamPath(screen + "_playlist.json").lastModified();
        // The pause of more than a second lets lastModified, which may have one-second resolution,
        // move past the saved value.
        Thread.sleep(1100);
        menu(R.id.refresh);
        assertTrue(app.getFileStreamPath(screen + "_playlist.json").lastModified() > saved);
        assertEquals(ROWS, list().getAdapter().getItemCount());
        // Pause then play resumes the track, and index 1 is kept across the refresh.
        click(R.id.pause);
        playAndSettle();
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        assertEquals("High tone", text(R.id.track_title));
        click(R.id.next);
        assertEquals(2, service().getPlaylist().getCurrentIndex());
    }

    @Test
    public void trackInfoForAStreamAnAssetAFileAndAFailure() throws Exception {
        launch();
        Dialog dialog = assertTrackInfoForAStreamAnAssetAndAFile();
        dialog.dismiss();

        // Registering an exception for the remote URL makes the lookup fail, so the dialog falls
        // back to the playlist's title and description and leaves the album empty.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(REMOTE_URL, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        dialog = trackInfo(REMOTE);
        assertEquals("Remote tone", dialogText(dialog, R.id.title_text));
        assertEquals("", dialogText(dialog, R.id.album_text));
        assertEquals("A tone from the content server", dialogText(dialog, R.id.description_text));
    }

    private void confirm() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughBothGrants() throws Exception {
        launch();
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED withholds the write-settings grant, so the first ringtone attempt opens the
        // MANAGE_WRITE_SETTINGS screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Group 1 sets the row as ringtone, and it asks for confirmation first.
        contextItem(ASSET, 1);
        confirm();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The grant is allowed before the result returns; the screen then asks for
        // WRITE_EXTERNAL_STORAGE, which the test grants before the ringtone is set.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // With both grants held, group 2 sets the notification sound and group 3 the alarm, with
        // no confirmation.
        contextItem(ASSET, 2);
        contextItem(ASSET + 1, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        // A live stream cannot become the alarm and only a toast is shown.
        contextItem(LIVE, 3);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // With external storage removed, setting the notification sound only shows a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextItem(ASSET, 2);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesFromTheMenuAndFromARow() throws Exception {
        launch();
        playAndSettle();
        // The menu share sends listening_to with the current title; sharing a row (group 4)
        // includes that row's URL.
        menu(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.listening_to, "Low tone"), share.getStringExtra(Intent.EXTRA_TEXT));
        contextItem(REMOTE, 4);
        share = shadowOf(activity).getNextStartedActivity();
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://localhost:8000/audio/track3.wav"));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() throws Exception {
        launch();
        // Before anything plays there is no current track, so only a toast is shown.
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoPlaysTheTrackOfTheLaunchExtra() throws Exception {
        // The AutoPlayTrack extra makes the launch play row 1 without a click; the 100 ms advance
        // lets playback start.
        Intent extras = new Intent().putExtra("AutoPlayTrack", 1);
        launch(extras);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertEquals(1, service().getPlaylist().getCurrentIndex());
    }

    @Test
    public void keepsItsStateAcrossRotation() throws Exception {
        launch();
        row(1).performClick();
        settle();
        // Row 1 plays while the dialog shows row 0's info, so the two can be told apart after
        // recreation.
        Dialog dialog = trackInfo(ASSET);
        controller.recreate();
        activity = controller.get();
        settle();
        // Android shows again the managed dialogs it saved; Robolectric keeps none, so the host does.
        activity.showDialog(2);
        // The dialog shown again holds row 0's info, while the playing title stays row 1's.
        assertEquals("Low tone", dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
        assertEquals(ROWS, list().getAdapter().getItemCount());
        assertEquals("High tone", text(R.id.track_title));

        // An asset lookup cut off by rotation starts again from its restored dialog, before the
        // list is loaded again.
        ShadowDialog.getLatestDialog().dismiss();
        activity.removeDialog(2);
        // An executor that drops every task keeps the lookup from ever running; resetting it to
        // null afterwards restores the normal executor.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        contextItem(ASSET, 6);
        ShadowPausedAsyncTask.overrideExecutor(null);
        controller.recreate();
        activity = controller.get();
        activity.showDialog(3);
        settle();
        // The lookup starts again after settle, so the wait lasts until its content is inflated.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        assertEquals("Low tone", dialogText(ShadowDialog.getLatestDialog(), R.id.title_text));
    }
}
