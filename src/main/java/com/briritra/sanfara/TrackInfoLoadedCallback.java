package com.briritra.sanfara;

//==========================================================================================
// CLASS:  TrackInfoLoadedCallback
//==========================================================================================
final class TrackInfoLoadedCallback
    implements TrackInfoCallback
{
    //----[ CONSTRUCTOR ]----------------------------------------------------------------------
    TrackInfoLoadedCallback( Audio593017 activity, AudioItem item ) 
        { owner = activity; this.item = item; }


    //----[ PUBLIC METHODS ]-------------------------------------------------------------------
    @Override
    public final void onTrackInfo( TrackInfo trackInfo )
    {
        // Dialog 3 and the progress timer are cleared before dialog 2 is shown.
        owner.removeDialog( 3 );
        owner.killProgressDialogDuration();

        owner.trackInfoTitle = item.title;
        // A null trackInfo gives empty strings, not nulls, so message building always gets
        // strings.
        if( trackInfo != null )
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // The message is built before showDialog( 2 ), so every trackInfo field must be assigned
        // above.
        owner.setTrackInfoDialogMessage();
        owner.showingTrackInfo = true;

        owner.setButtons();
        owner.showDialog( 2 );
    }


    //----[ MEMBER VARS ]----------------------------------------------------------------------
    private final Audio593017 owner;
    private final AudioItem item;

}
