/*
 * Handles a failed track-info lookup for an Audio593017 activity. It removes the
 * DIALOG_GETTING_TRACK_INFO dialog and shows a long toast with the unable_to_get_track_info
 * string. Unlike ShowTrackInfoRunnable, it leaves trackInfoTask and the stored track fields as
 * they are.
 */
package com.briritra.sanfara;

import android.widget.Toast;

//==========================================================================================
// CLASS:  TrackInfoErrorRunnable
//==========================================================================================
final class TrackInfoErrorRunnable 
    implements Runnable
{
    //----[ CONSTRUCTOR ]----------------------------------------------------------------------
    TrackInfoErrorRunnable( Audio593017 activity ) 
        { owner = activity; }


    //----[ PUBLIC METHODS ]-------------------------------------------------------------------
    @Override
    public final void run()
    {
        owner.removeDialog( Audio593017.DIALOG_GETTING_TRACK_INFO );
        Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }


    //----[ MEMBER VARS ]----------------------------------------------------------------------
    private final Audio593017 owner;

}
