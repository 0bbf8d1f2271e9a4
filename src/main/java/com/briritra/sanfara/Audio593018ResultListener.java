/*
 * Serves one stream lookup for an Audio593018 screen. A result reaches showTrackInfo with the
 * captured item, and only the two status-page error codes record the uri in lastBadHtml.
 */
package com.briritra.sanfara;

/**
 * Passes stream info results to the player for this item.
 */
final class Audio593018ResultListener implements StreamInfoTask.ResultListener
{
	final Audio593018  owner;
	final AudioItem  item;
	
	// This class is used to handle the result of a Shoutcast stream information task.
	
	Audio593018ResultListener(Audio593018 player, AudioItem item) {
        owner = player;
		this.item = item;
    }
	
	@Override
	public  final void  onResult(ShoutcastInfo result) {
		// This listener always passes null as the third argument.
		owner.showTrackInfo(item, result, null);
	}
	
	@Override
	public  final void  onError(String uri, int code) {
		// Only results -3 and -1 keep the info text; other codes are ignored.
		if (code == StreamInfoTask.ERROR_BAD_STATUS_PAGE || code == StreamInfoTask.ERROR_NO_STATUS_PAGE)
			owner.lastBadHtml = uri;
	}
}
