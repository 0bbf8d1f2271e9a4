/*
 * Receives a StreamInfoTask's outcome for one stream. A result is passed to owner.showTrackInfo
 * together with the AudioItem fixed at construction. An error only stores the stream's URI in the
 * owner for two specific codes and shows nothing.
 */
package com.briritra.sanfara;

//==========================================================================================
// CLASS:  LiveTrackInfoCallback
//==========================================================================================
final class LiveTrackInfoCallback
    implements StreamInfoTask.ResultListener
{
    //----[ CONSTRUCTOR ]----------------------------------------------------------------------
    LiveTrackInfoCallback( Audio593017 activity, AudioItem item ) 
        { owner = activity; this.item = item; }


    //----[ PUBLIC METHODS ]-------------------------------------------------------------------
    @Override
    public final void onResult( ShoutcastInfo info )
        { owner.showTrackInfo( item, info ); }

    @Override
    public final void onError( String uri, int status )
    {
        // Only status -3 and -1 keep the stream's URI in owner.lastBadHtml, so it is not asked
        // again. Every other code is ignored; the result, null, follows.
        switch( status )
        {
            // Both cases fall through to one assignment; the field holds a single URI, so each new
            // bad page replaces the one stored before.
            case StreamInfoTask.ERROR_BAD_STATUS_PAGE:
            case StreamInfoTask.ERROR_NO_STATUS_PAGE:
                owner.lastBadHtml = uri;
                break;
        }
        return;
    }


    //----[ MEMBER VARS ]----------------------------------------------------------------------
    private final Audio593017 owner;
    private final AudioItem item;
}
