/*
 * Handles each request on the IntentService worker thread, one at a time. onHandleIntent reads the
 * track, folder and sound type from the intent. setSound then opens the track's bytes, inserts a
 * media-store row, copies the bytes in and makes that row the default sound. The outcome becomes a
 * single local broadcast. A false return, an IOException or a SecurityException all end in ERROR.
 */
package com.briritra.sanfara;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Copies a track (an asset, a local file or a remote file's cached copy) into the public
 * Ringtones, Notifications or Alarms folder, registered with the media store, and makes it the
 * default sound of that type, then broadcasts RINGTONE_SET, or ERROR when it can't.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The AudioItem parcelable and, for an asset, the asset folder it lives under; an empty or
     * missing folder means the asset root.
     */
    public static final String EXTRA_AUDIO_ITEM = "com.briritra.sanfara.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.briritra.sanfara.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String EXTRA_RINGTONE_TYPE = "com.briritra.sanfara.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Result actions, sent through LocalBroadcastManager, so only receivers registered there in
     * this app get them.
     */
    public static final String ACTION_RINGTONE_SET = "com.briritra.sanfara.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.briritra.sanfara.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // An intent without a type is treated as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean set;
        try {
            set = setSound(item, folder, type);
        } catch (IOException e) {
            e.printStackTrace();
            set = false;
        } catch (SecurityException e) {
            // No storage or settings write access.
            e.printStackTrace();
            set = false;
        }
        Intent result = new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR);
        // A receiver's filter must hold every category of an intent, so listeners must add
        // CATEGORY_DEFAULT to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        InputStream in;
        // The source is chosen by track kind. An asset is opened under the folder: folder tracks
        // with uri bell.mp3 opens tracks/bell.mp3. A local file is opened by its path, and a
        // remote file by its cache path. A missing file throws FileNotFoundException, an
        // IOException that ends in ERROR.
        if (item.isAsset()) {
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        } else if (item.type == AudioItem.TrackType.FILE) {
            in = new FileInputStream(item.uri);
        } else if (item.isCacheable()) {
            // A remote file is set from its copy in the cache; one not downloaded can't be set.
            in = new FileInputStream(AudioCacheMap.EMPTY.newLocalPath(item.uri));
        } else {
            // A live stream can't be copied.
            return false;
        }
        Uri sound;
        try {
            // The last path segment of the uri names the copied file and gives the extension for
            // the MIME type.
            String name = new File(item.uri).getName();
            String directory = directoryFor(type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Takes the text after the last dot, lower-cased, so Bell.MP3 gives mp3. A name
            // without a dot gives lastIndexOf -1, so the whole name is looked up; an unknown
            // extension gives a null MIME type.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US)));
            // Exactly one flag is true for the three known types; any other type value leaves all
            // three false while the file still goes to the Ringtones folder.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            File file = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the media store refuses a DATA path and writes the file itself,
                // into the same public folder named by RELATIVE_PATH.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                // mkdirs creates the public folder when it is absent; if it cannot, opening the
                // FileOutputStream below throws and the request ends in ERROR.
                File publicDirectory = Environment.getExternalStoragePublicDirectory(directory);
                publicDirectory.mkdirs();
                file = new File(publicDirectory, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }
            ContentResolver resolver = getContentResolver();
            // The row is inserted before the bytes exist. Below Q it points at the file path
            // written next; from Q on, the provider returns a uri to write into.
            sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (sound == null) {
                return false;
            }
            copy(in, file != null ? new FileOutputStream(file) : resolver.openOutputStream(sound));
        } finally {
            // Closed on every path, including the early false return and a failed copy; copy
            // closes only the output.
            in.close();
        }
        // The row becomes the default sound only after a complete copy; this write needs
        // system-settings write access, or it throws SecurityException.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        return true;
    }

    /**
     * Any value other than notification or alarm maps to Ringtones.
     */
    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Reads in 8 KB chunks until read returns -1; the output is closed even when a read or
            // write throws.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
