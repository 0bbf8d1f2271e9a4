package com.briritra.sanfara;

/**
 * Forwards fetched track info for the captured item to Audio593025.
 */
final class Audio593025ResultListener implements StreamInfoTask.ResultListener {
    final Audio593025 audio;
    final AudioItem item;

    Audio593025ResultListener(Audio593025 audioVar, AudioItem workingItem) {
        this.audio = audioVar;
        this.item = workingItem;
    }

    @Override
    public final void onResult(ShoutcastInfo track) {
        this.audio.showTrackInfo(this.item, track);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the html in lastBadHtml. Every other code is ignored.
        switch (code) {
            case -3:
            case -1:
                this.audio.lastBadHtml = html;
                return;
            default:
                return;
        }
    }
}
