package com.briritra.sanfara;

//==========================================================================================
// CLASS:  TrackInfoResultListener
//==========================================================================================
final class TrackInfoResultListener
    implements ShoutcastInfoLoader.ResultListener
{
    //----[ CONSTRUCTOR ]----------------------------------------------------------------------
    TrackInfoResultListener( Audio593017 activity, AudioItem item ) 
        { owner = activity; this.item = item; }


    //----[ PUBLIC METHODS ]-------------------------------------------------------------------
    @Override
    public final void onResult( ShoutcastInfo track )
        { owner.onInfoLoaded( item, track ); }

    @Override
    public final void onError( String json, int status )
    {
        // Only status -3 and -1 keep the raw response text in owner.lastBadHtml. Every other code
        // is ignored, and no result reaches the owner.
        switch( status )
        {
            case -3:
            case -1:
                owner.lastBadHtml = json;
                break;
        }
        return;
    }


    //----[ MEMBER VARS ]----------------------------------------------------------------------
    private final Audio593017 owner;
    private final AudioItem item;
}
