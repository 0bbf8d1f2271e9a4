package com.briritra.sanfara;

final class Audio593021ResultListener implements StreamInfoTask.ResultListener {

    final Audio593021 this$0;

    final AudioItem val$audioItem;

    Audio593021ResultListener(Audio593021 audio593021, AudioItem audioItem) {
        this.this$0 = audio593021;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        this.this$0.showTrackInfo(this.val$audioItem, shoutcastInfo);
    }

    @Override
    public final void onError(String string, int n) {
        // Only failure codes -1 and -3 keep the text in lastBadHtml. Other codes drop it.
        if (n == -1 || n == -3) {
            this.this$0.lastBadHtml = string;
        }
    }
}
