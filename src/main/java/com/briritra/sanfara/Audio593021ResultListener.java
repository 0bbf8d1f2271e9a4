/*
 * Routes the outcome of one stream lookup for a captured AudioItem to an Audio593021 screen.
 */
package com.briritra.sanfara;

final class Audio593021ResultListener implements StreamInfoTask.ResultListener {

    final Audio593021 owner;

    final AudioItem audioItem;

    Audio593021ResultListener(Audio593021 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        // The two-argument showTrackInfo is used, and the item fixed at construction goes with the
        // info.
        this.owner.showTrackInfo(this.audioItem, shoutcastInfo);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only failure codes -1 and -3 keep the text in lastBadHtml. Other codes drop it.
        if (code == StreamInfoTask.ERROR_NO_STATUS_PAGE || code == StreamInfoTask.ERROR_BAD_STATUS_PAGE) {
            this.owner.lastBadHtml = uri;
        }
    }
}
