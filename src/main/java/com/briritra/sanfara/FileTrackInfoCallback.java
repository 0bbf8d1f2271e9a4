/*
 * Turns a finished tag lookup into the track-info dialog on the owning Audio593017 screen. It
 * writes the owner's trackInfo fields directly, taking title and description from the AudioItem
 * given at construction and the other tags from the lookup. Only then does it show the dialog, so
 * the dialog is prepared from filled fields. The shoutcast field is always emptied, since a file
 * lookup has none.
 */
package com.briritra.sanfara;

//==========================================================================================
// CLASS:  FileTrackInfoCallback
//==========================================================================================
final class FileTrackInfoCallback
    implements TrackInfoCallback
{
    //----[ CONSTRUCTOR ]----------------------------------------------------------------------
    FileTrackInfoCallback( Audio593017 activity, AudioItem item ) 
        { owner = activity; this.item = item; }


    //----[ PUBLIC METHODS ]-------------------------------------------------------------------
    @Override
    public final void onTrackInfo( TrackInfo trackInfo )
    {
        // Dialog 3 and the pending lookup are cleared before dialog 2 is shown.
        owner.removeDialog( Audio593017.DIALOG_GETTING_TRACK_INFO );
        owner.trackInfoTask = null;

        // Title and description always come from the list entry, never from the file's tags.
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

        // onPrepareDialog( 2 ) renders the trackInfo fields assigned above, from the top.
        owner.trackInfoScrollY = 0;
        // Marks on the owner that track info is on screen, before the dialog is requested.
        owner.showingTrackInfo = true;

        owner.trackInfoItem = null;
        // Must stay last: every field the dialog reads has been set above.
        owner.showDialog( Audio593017.DIALOG_TRACK_INFO );
    }


    //----[ MEMBER VARS ]----------------------------------------------------------------------
    private final Audio593017 owner;
    private final AudioItem item;

}
