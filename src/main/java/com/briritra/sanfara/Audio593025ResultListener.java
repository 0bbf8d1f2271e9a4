/*
 * Lookup listener bound for its whole life to one Audio593025 screen and one item.
 */
package com.briritra.sanfara;

/**
 * Forwards fetched track info for the captured item to Audio593025.
 */
final class Audio593025ResultListener implements StreamInfoTask.ResultListener {
    final Audio593025 audio;
    final AudioItem item;

    Audio593025ResultListener(Audio593025 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        // The item fixed at construction is passed, not one looked up when the result arrives.
        this.audio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only codes -3 and -1 keep the html in lastBadHtml. Every other code is ignored.
        switch (code) {
            // Both error cases fall through to a single assignment.
            case StreamInfoTask.ERROR_BAD_STATUS_PAGE:
            case StreamInfoTask.ERROR_NO_STATUS_PAGE:
                this.audio.lastBadHtml = uri;
                return;
            default:
                return;
        }
    }
}
