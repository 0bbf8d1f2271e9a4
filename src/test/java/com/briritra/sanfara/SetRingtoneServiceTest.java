/*
 * Robolectric tests for SetRingtoneService. Each case starts the service with an audio item, a
 * folder and a ringtone type as extras, then waits for the local broadcast the service sends back.
 * After a success, assertSet checks through RingtoneManager and the media store that the type's
 * default sound is a row for the copied file. Items that cannot be set must yield ACTION_ERROR and
 * leave the defaults unset. setUp registers one receiver that stores the last action in received,
 * which setSound clears and then polls.
 */
package com.briritra.sanfara;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Asset folder that holds track1.wav; the same value is passed to the service as the folder
     * extra for ASSET items.
     */
    private static final String FOLDER = "Audio593011/playlist_1032548_845013_593011";

    private Application context;
    /**
     * Action of the last broadcast seen, or null while none has arrived. The receiver writes it on
     * the main looper and setSound reads it between idles.
     */
    private String received;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The host's part: storage and system-settings write access.
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_SETTINGS);
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // An intent with no categories matches any filter, and one with categories matches only if
        // all of them are listed here. Adding DEFAULT therefore lets the broadcasts through
        // whether or not they carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received = intent.getAction();
            }
        }, filter);
    }

    /** Starts the service as a screen does and returns the action it broadcasts. */
    private String setSound(AudioItem item, String folder, int type) throws InterruptedException {
        // Cleared first so that a broadcast left from an earlier call cannot satisfy this one.
        received = null;
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra("com.briritra.sanfara.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.briritra.sanfara.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.briritra.sanfara.SetRingtoneService.RINGTONE_TYPE", type);
        // Runs onCreate and then onStartCommand on the test thread, with flags 0 and start id 1.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Idles the main looper, where the local receiver is called, with a 10 ms sleep between
        // rounds, for up to 5 seconds. If nothing arrives the method returns null and the caller's
        // assertEquals fails.
        long deadline = System.currentTimeMillis() + 5000;
        while (received == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return received;
    }

    /** The default sound of the type is a media-store row in the folder, flagged, whose file is the copy. */
    private void assertSet(int type, String directory, String title, long length, String flag) {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        assertNotNull(sound);
        // The third column is the type's flag, such as IS_RINGTONE, and it must read as the int 1.
        Cursor row = context.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.TITLE, flag}, null, null, null);
        assertTrue(row.moveToFirst());
        File copy = new File(row.getString(0));
        assertEquals(length, copy.length());
        // The copy must sit directly in the type's standard directory, for example Ringtones for
        // TYPE_RINGTONE.
        assertEquals(directory, copy.getParentFile().getName());
        assertEquals(title, row.getString(1));
        assertEquals(1, row.getInt(2));
        row.close();
    }

    @Test
    public void setsTrackAsRingtoneNotificationSoundAndAlarm() throws Exception {
        AudioItem asset = new AudioItem("track1.wav", "Asset track one", "", AudioItem.TrackType.ASSET);
        AssetFileDescriptor assetFile = context.getAssets().openFd(FOLDER + "/track1.wav");
        long assetLength = assetFile.getLength();
        assetFile.close();

        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, setSound(asset, FOLDER, RingtoneManager.TYPE_RINGTONE));
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "Asset track one", assetLength,
                MediaStore.Audio.AudioColumns.IS_RINGTONE);

        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET,
                setSound(asset, FOLDER, RingtoneManager.TYPE_NOTIFICATION));
        assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "Asset track one",
                assetLength, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);

        File local = new File(context.getFilesDir(), "bell.wav");
        FileOutputStream out = new FileOutputStream(local);
        // The file is seven bytes long, so the alarm copy and the later remote copy are both
        // checked against length 7.
        out.write(new byte[]{'R', 'I', 'F', 'F', 1, 2, 3});
        out.close();
        AudioItem file = new AudioItem(local.getPath(), "Bell", "", AudioItem.TrackType.FILE);
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, setSound(file, null, RingtoneManager.TYPE_ALARM));
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "Bell", 7,
                MediaStore.Audio.AudioColumns.IS_ALARM);

        AudioItem remote = new AudioItem("http://localhost:8000/audio/track3.wav", "Remote", "", AudioItem.TrackType.REMOTE);
        // With nothing yet at the cache path for this URI, the request ends in ACTION_ERROR.
        assertEquals(SetRingtoneService.ACTION_ERROR, setSound(remote, null, RingtoneManager.TYPE_RINGTONE));
        File cached = new File(AudioCacheMap.EMPTY.newLocalPath(remote.uri));
        cached.getParentFile().mkdirs();
        // bell.wav is moved into the cache only after the alarm has been set from it. The second
        // request then succeeds, and its 7-byte copy shows that the copy came from the cached
        // file.
        assertTrue(local.renameTo(cached));
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, setSound(remote, null, RingtoneManager.TYPE_RINGTONE));
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "Remote", 7,
                MediaStore.Audio.AudioColumns.IS_RINGTONE);
    }

    @Test
    public void reportsErrorForTrackItCannotSet() throws Exception {
        AudioItem stream = new AudioItem("http://localhost:8000/live", "Live stream", "", AudioItem.TrackType.STREAM);
        // A STREAM item reports ACTION_ERROR even when a folder is given.
        assertEquals(SetRingtoneService.ACTION_ERROR, setSound(stream, FOLDER, RingtoneManager.TYPE_RINGTONE));

        AudioItem missing = new AudioItem(new File(context.getFilesDir(), "gone.wav").getPath(), "Gone", "",
                AudioItem.TrackType.FILE);
        // A FILE item whose path was never written also reports ACTION_ERROR.
        assertEquals(SetRingtoneService.ACTION_ERROR, setSound(missing, null, RingtoneManager.TYPE_ALARM));

        // Robolectric starts each test with fresh settings, so null here shows that the failed
        // requests set no default.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
