/*
 * Forwards one stream lookup's outcome to an Audio593027 screen for the item captured at
 * construction.
 */
package com.briritra.sanfara;

final class Audio593027ResultListener implements StreamInfoTask.ResultListener {
    final Audio593027 outer;
    final AudioItem item;

    Audio593027ResultListener(final Audio593027 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onResult(final ShoutcastInfo shoutcastInfo) {
        // On this screen the method is showTrackInfoDialog, which takes the item and the info.
        outer.showTrackInfoDialog(item, shoutcastInfo);
    }
    
    @Override
    public final void onError(final String uri, final int code) {
        // Only failure codes -3 and -1 keep the stream's URI, so it is not asked again; any other
        // code changes nothing. The result, null, follows.
        if (code == StreamInfoTask.ERROR_BAD_STATUS_PAGE || code == StreamInfoTask.ERROR_NO_STATUS_PAGE) {
            outer.lastBadHtml = uri;
        }
    }
}
