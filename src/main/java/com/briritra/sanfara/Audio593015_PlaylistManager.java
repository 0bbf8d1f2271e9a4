/*
 * Runs load, expand and save requests for a playlist one at a time on the IntentService worker
 * thread, and reports each outcome by local broadcast. Progress is kept as a PlaylistStatus, both
 * in a field and in shared preferences, so readStatus can report it from anywhere. Loading reads
 * the file header first, rejects a file whose timestamp is too old, then reads the playlist and
 * hands it to AudioService. Expanding builds a new playlist from the static loadedPlaylist plus
 * four string-array resources, and can then save it. The static field is the handoff between these
 * actions and outside callers. A cancel request is handled in onStartCommand, so it can mark the
 * running loader or expander cancelled while the worker is still busy.
 */
package com.briritra.sanfara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

//==========================================================================================
// CLASS:  Audio593015_PlaylistManager
//==========================================================================================
public class Audio593015_PlaylistManager
extends IntentService
{
    //----[ PUBLIC METHODS ]-------------------------------------------------------------------
    //----( INTENT BUILDERS )----------------------------------------------------------------
    static Intent createLoadIntent( Context context, String filename ) 
    { 
        Intent intent = new Intent( ACTION_LOAD, null, context, Audio593015_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, filename );
        // A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
        // maxAge > 0. A load intent built elsewhere without this extra gets the one-day default of
        // 86400000 ms in onHandleIntent.
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
        return intent; 
    }

    static void setCurrentPlaylist( Playlist playlist ) { loadedPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return loadedPlaylist; }
    /**
     * The ACTION_ and BROADCAST_ constants start with this prefix, but the EXTRA_ constants use a
     * different one.
     */
    public static String getActionPrefix() { return "com.briritra.sanfara.Audio593015.PlaylistManager."; }

    static PlaylistStatus readStatus( ContextWrapper cw )
    {
        // UNKNOWN is returned when there are no preferences or setStatus has never stored a value.
        // A stored string that is not a constant name makes valueOf throw
        // IllegalArgumentException.
        PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences( PREFS_NAME, 
                                                           Context.MODE_PRIVATE );
        if( (prefs != null) && (prefs.contains( PREF_STATUS )) )
        {
            savedStatus = PlaylistStatus.valueOf( prefs.getString( PREF_STATUS, 
                                                                   PlaylistStatus.UNKNOWN.name() ) );
        }

        return savedStatus;
    }

    /**
     * Each of these helpers reads the status once from preferences, so they reflect the last
     * commit made by setStatus in the service.
     */
    static boolean isExpanding( ContextWrapper cw ) { return (readStatus( cw ) == PlaylistStatus.EXPANDING ); }

    static boolean isLoadingOrExpanding( ContextWrapper cw )
    {
        PlaylistStatus status = readStatus( cw );
        return ( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
    }

    static boolean isSavingOrExpanding( ContextWrapper cw )
    {
        PlaylistStatus status = readStatus( cw );
        return ( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING ) );
    }

    /**
     * On success the status goes SAVING then SAVED and a saved broadcast carries the filename. A
     * null playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist( Playlist playlist, String filename )
    {
        try
        {
            if( (playlist != null) && (filename != null) && (!"".equals( filename )) )
            {
                setStatus( PlaylistStatus.SAVING );
                loader = new Playlist.PlaylistFile( playlist );
                if( loader == null ) return;
                loader.save( this, filename );
                setStatus( PlaylistStatus.SAVED );

                Intent intent = new Intent();
                intent.setAction( BROADCAST_PLAYLIST_SAVED );
                intent.addCategory( Intent.CATEGORY_DEFAULT );
                intent.putExtra( EXTRA_FILENAME, filename );
                broadcaster.sendBroadcast( intent );
                return;
            }
        }
        catch( IOException io )
        {
            io.printStackTrace();
        }

        // Reached for invalid arguments as well as for a caught IOException.
        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( filename, null );
    }


    //----[ PRIVATE METHODS ]------------------------------------------------------------------
    //----( HANDLE LOAD PLAYLIST REQUEST )---------------------------------------------------
    private Playlist loadPlaylist( String filename, long maxAge )
    {
        // This local shadows the static field, which only onHandleIntent updates.
        Playlist loadedPlaylist = null;
        // The loader is kept in a field so onStartCommand and onDestroy can set it to CANCELLED
        // during a read.
        loader = new Playlist.PlaylistFile();
        if( loader == null ) return null;

        try
        {
            // The time is taken before the header read, so age is measured from when the load
            // began.
            long rightNow = System.currentTimeMillis();
            loader.readHeader( this, filename );
            // A failed read is ERROR_LOADING. A cancelled one keeps LOADING, and onHandleIntent then
            // reports the cancellation.
            if( loader.hasFailed() ) setStatus( PlaylistStatus.ERROR_LOADING );
            if( loader.isCancelled() || loader.hasFailed() ) return null;

            long age = rightNow - loader.timestamp;
            // With maxAge 86400000 and a header timestamp 90000000 ms before rightNow, age is
            // 90000000, which exceeds maxAge, so the result is STALE. A timestamp later than
            // rightNow gives a negative age and is also STALE.
            if( (maxAge > 0) && ((age < 0) || (age > maxAge)) )
            {
                setStatus( PlaylistStatus.STALE );
                return null;
            }

            // The playlist body is read with the same loader after the header has passed the
            // checks.
            loadedPlaylist = loader.readPlaylist( this );
            setStatus( PlaylistStatus.FRESH );

            // AudioService is told of the new playlist before onHandleIntent sends the loaded
            // broadcast.
            AudioService.onPlaylistLoaded( loadedPlaylist );
        }
        catch( FileNotFoundException fnfex )
        {
            // This catch must stay before the IOException one, because FileNotFoundException is a
            // subclass and would otherwise be reported as ERROR_LOADING.
            setStatus( PlaylistStatus.NOT_FOUND );
        }
        catch( IOException io )
        {
            io.printStackTrace();
            setStatus( PlaylistStatus.ERROR_LOADING );
        }

        // Null here means stale, not found, failed or cancelled, and the status set above tells
        // them apart.
        return loadedPlaylist;
    }

    //----( SET PLAYLIST STATUS )-------------------------------------------------------------
    private void setStatus( PlaylistStatus status )
    {
        // The field is set first because broadcastError and the not-loaded broadcast read it for
        // EXTRA_STATUS.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences( PREFS_NAME, 
                                                        MODE_PRIVATE );

        if( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null )
            {
                editor.putString( PREF_STATUS, status.name() );
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    //----( ON ERROR )------------------------------------------------------------------------
    private void broadcastError( String filename, String playlistId )
    {
        // EXTRA_STATUS carries whatever status was set last, so callers set the error status
        // before calling this.
        Intent intent = new Intent();
        intent.setAction( BROADCAST_ERROR );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_STATUS, status.name() );
        if( filename != null ) intent.putExtra( EXTRA_FILENAME, filename );
        if( playlistId != null ) intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );

        broadcaster.sendBroadcast( intent );
    }


    //----[ SYSTEM METHODS ]-------------------------------------------------------------------
    //----( CONSTRUCTOR METHOD )--------------------------------------------------------------
    public Audio593015_PlaylistManager() { super( "Audio593015_PlaylistManager" ); }

    //----( ON CREATE )-----------------------------------------------------------------------
    @Override
    public void onCreate()
    {
        super.onCreate();
        // The broadcaster is created here, before any request is handled, and every broadcast in
        // this class goes through it.
        broadcaster = LocalBroadcastManager.getInstance( this );
    }

    //----( ON DESTROY )----------------------------------------------------------------------
    @Override
    public void onDestroy()
    {
        // The loader is not cancelled while the status is SAVING, so a save that is in progress is
        // left to finish. A load or expansion still in progress is marked cancelled.
        if( (status != PlaylistStatus.SAVING) && (loader != null) && (loader.isReading() || loader.isWriting()) )
            loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        if( (expander != null) && (expander.isPending() || expander.isRunning()) )
            expander.cancel();
        super.onDestroy();
    }

    //----( ON START COMMAND )----------------------------------------------------------------
    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker
        // thread, so a cancel takes effect at once instead of waiting in the queue. The cancel
        // intent is still passed to super below, and its branch in onHandleIntent does nothing.
        if( (intent != null) && (ACTION_CANCEL.equals( intent.getAction() )) )
        {
            // The flag stays true for the rest of this service instance, and the load and expand
            // paths both check it.
            cancelled = true;
            if( loader != null ) 
                loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            if( expander != null )
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand( intent, flags, startId );
    }

    //----( HANDLE INTENT )-------------------------------------------------------------------
    @Override
    protected void onHandleIntent( Intent intent )
    {
        if( intent == null ) return;

        final String action = intent.getAction();
        if( ACTION_LOAD.equals( action ) ) 
        {
            // LOADING is stored before the filename is checked, so readStatus reports it during
            // the whole request.
            setStatus( PlaylistStatus.LOADING );

            final String filename = intent.getStringExtra( EXTRA_FILENAME );
            // When the extra is absent the default max age is one day, 86400000 ms.
            final long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 
                                                     86400000L );

            if((filename == null) || ("".equals( filename )) )
            {
                setStatus( PlaylistStatus.ERROR_LOADING );
                broadcastError( filename, null );
                return;
            }

            Playlist playlist = loadPlaylist( filename, maxAge );
            // loadPlaylist leaves the status at LOADING when cancelled, and this branch turns that
            // into CANCELLED_LOADING. It is checked before the null test so that a cancellation is
            // not reported as not-loaded.
            if( cancelled || (loader != null && loader.isCancelled()) ||
                (expander != null && expander.isCancelled()) )
            {
                setStatus( PlaylistStatus.CANCELLED_LOADING );
                broadcastError( filename, null );
                return;
            }

            if( playlist != null )
            {
                if( playlist != null )
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
                    broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    // The static field is set before the broadcast, so receivers calling
                    // getCurrentPlaylist get this playlist.
                    loadedPlaylist = playlist;  // static variable
                    broadcastIntent.putExtra( EXTRA_FILENAME, filename );
                    // Receivers get only the filename and id, and read the playlist itself through
                    // getCurrentPlaylist.
                    broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                    broadcaster.sendBroadcast( broadcastIntent );
                }
                return;
            }
            else
            {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
                broadcastIntent.putExtra( EXTRA_FILENAME, filename );
                broadcaster.sendBroadcast( broadcastIntent );
                return;
            }
        }
        else if( ACTION_EXPAND.equals( action ) )
        {
            Playlist playlist = null;
            String playlistId = null;

            setStatus( PlaylistStatus.EXPANDING );

            // The static field is read once, so the expansion works from one source even if
            // setCurrentPlaylist is called meanwhile.
            Playlist srcPlaylist = loadedPlaylist;
            if( srcPlaylist != null )
            {
                playlistId = srcPlaylist.id;
                // Each resource id defaults to 0 when its extra is absent.
                int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                String saveFilename = intent.getStringExtra( EXTRA_FILENAME );
                // A null saveFilename passes the first test, because "".equals(null) is false, and
                // savePlaylist then rejects it with ERROR_SAVING.
                final boolean save = ( (!"".equals( saveFilename )) &&
                                       (intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false )) );

                // A cancel that arrived before this request started stops it before any resources
                // are read.
                if( cancelled )
                {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, srcPlaylist.id );
                    return;
                }
                else if( srcPlaylist != null )
                {
                    Resources resources = getResources();
                    if( resources != null )
                    {
                        // The builder is kept in a field so a cancel request can reach it while
                        // tracks are added.
                        expander = new Playlist.PlaylistBuilder( srcPlaylist.id, srcPlaylist.title );
                        if( expander != null )
                        {
                            String[] files = resources.getStringArray( filesResId );
                            String[] titles = resources.getStringArray( titlesResId );
                            String[] descriptions = resources.getStringArray( descriptionsResId );
                            String[] trackTypes = resources.getStringArray( trackTypesResId );

                            // The source playlist's title, activity class, shuffle mode and repeat
                            // mode carry over to the expanded playlist.
                            expander.title = srcPlaylist.title;
                            expander.activityClassName = srcPlaylist.activityClassName;
                            expander.shuffleMode = srcPlaylist.shuffleMode;
                            expander.repeatMode = srcPlaylist.repeatMode;

                            // The four arrays are passed in together, and build produces the
                            // expanded playlist.
                            playlist = expander.addTracks( files, titles, descriptions, trackTypes ).build();
                        }
                    }
                }

                // Catches a cancel that arrived while the builder was running.
                if( (expander != null) && (expander.isCancelled()) )
                {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, playlistId );
                    return;
                }

                if( playlist != null )
                {
                    // EXPANDED is stored before AudioService is notified and the broadcast is
                    // sent.
                    setStatus( PlaylistStatus.EXPANDED );
                    AudioService.onPlaylistExpanded( playlist );

                    if( playlist != null )
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
                        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        // As in loading, the static field is set before the broadcast, so
                        // receivers calling getCurrentPlaylist get the expanded playlist.
                        loadedPlaylist = playlist;  // static variable
                        broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                        broadcaster.sendBroadcast( broadcastIntent );
                    }

                    // Saving runs after the expanded broadcast, so the status moves from EXPANDED
                    // to SAVING and then to SAVED or ERROR_SAVING.
                    if( save ) savePlaylist( playlist, saveFilename );
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, playlistId );
                }
                return;
            }

            // Reached when no playlist is loaded. playlistId is still null, so the error broadcast
            // carries no id.
            setStatus( PlaylistStatus.ERROR_EXPANDING );
            broadcastError( null, playlistId );
            return;
        }
        else if( ACTION_SAVE.equals( action ) )
        {
            // savePlaylist sets SAVING again, and it reports ERROR_SAVING when no playlist is
            // loaded.
            setStatus( PlaylistStatus.SAVING );

            // Save writes whatever playlist is current, which is the last loaded or expanded one,
            // or the one set through setCurrentPlaylist.
            Playlist saveMe = loadedPlaylist;           // static variable
            String filename = intent.getStringExtra( EXTRA_FILENAME );
            savePlaylist( saveMe, filename );

            return;
        }
        else if( ACTION_CANCEL.equals( action ) )
        {
            // handled in onStartCommand()
        }
    }


    //----[ CONSTANTS ]------------------------------------------------------------------------
    //----( ACTIONS - INTENT + BROADCAST )---------------------------------------------------
    static final String ACTION_LOAD = 
        "com.briritra.sanfara.Audio593015.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = 
        "com.briritra.sanfara.Audio593015.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = 
        "com.briritra.sanfara.Audio593015.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = 
        "com.briritra.sanfara.Audio593015.PlaylistManager.action.CANCEL";

    /**
     * Broadcasts are sent only through LocalBroadcastManager, so they reach receivers in this
     * process and not other apps.
     */
    static final String BROADCAST_PLAYLIST_LOADED = 
        "com.briritra.sanfara.Audio593015.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = 
        "com.briritra.sanfara.Audio593015.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = 
        "com.briritra.sanfara.Audio593015.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = 
        "com.briritra.sanfara.Audio593015.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = 
        "com.briritra.sanfara.Audio593015.PlaylistManager.broadcast.ERROR";

    //----( EXTRAS )--------------------------------------------------------------------------
    static final String EXTRA_PLAYLIST_ID =
        "com.briritra.sanfara.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILENAME = 
        "com.briritra.sanfara.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS =
        "com.briritra.sanfara.PlaylistManager.extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS =
        "com.briritra.sanfara.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = 
        "com.briritra.sanfara.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = 
        "com.briritra.sanfara.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = 
        "com.briritra.sanfara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = 
        "com.briritra.sanfara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = 
        "com.briritra.sanfara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    //----( MISC )----------------------------------------------------------------------------
    static final String PREFS_NAME = "com.briritra.sanfara.Audio593015.PlaylistManager";
    /**
     * The stored value is the enum constant's name, which readStatus turns back into the constant
     * with valueOf.
     */
    static final String PREF_STATUS = "STATUS";

    
    //----[ MEMBER VARS ]----------------------------------------------------------------------
    private volatile Playlist.PlaylistFile loader;
    /**
     * Set on the worker thread and cancelled from the main thread, which is why it is volatile.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Written on the worker thread and read in onDestroy on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by onStartCommand on the main thread and read on the worker thread.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    /**
     * This is static, so it outlives each service instance and is shared with setCurrentPlaylist
     * and getCurrentPlaylist.
     */
    static private Playlist loadedPlaylist;

}
