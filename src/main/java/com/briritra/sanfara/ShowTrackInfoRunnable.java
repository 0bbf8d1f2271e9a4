package com.briritra.sanfara;

//==========================================================================================
// CLASS:  ShowTrackInfoRunnable
//==========================================================================================
final class ShowTrackInfoRunnable 
    implements Runnable
{
    //----[ CONSTRUCTOR ]----------------------------------------------------------------------
    ShowTrackInfoRunnable( Audio593017 activity, AudioItem item ) 
        { owner = activity; this.item = item; }


    //----[ PUBLIC METHODS ]-------------------------------------------------------------------
    @Override
    public final void run()
    {
        owner.removeDialog( Audio593017.DIALOG_GETTING_TRACK_INFO );
        owner.trackInfoTask = null;

        owner.trackInfoItem = null;

        // This matches FileTrackInfoCallback but skips any lookup. Only title and description
        // come from the item, and the other fields are blank.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Fields must be set before dialog 2 is shown.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog( Audio593017.DIALOG_TRACK_INFO );
    }


    //----[ MEMBER VARS ]----------------------------------------------------------------------
    private final Audio593017 owner;
    private final AudioItem item;

}
