/*
 * Passes one stream lookup's result for the captured item to an Audio593022 screen, and records
 * the uri for the two status-page error codes.
 */
package com.briritra.sanfara;

final class Audio593022TrackInfoResultListener implements StreamInfoTask.ResultListener {		
	final Audio593022 audio;
	final AudioItem item;
	
	Audio593022TrackInfoResultListener(Audio593022 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(ShoutcastInfo info) {
		// The third argument is always null here.
		audio.showTrackInfo(item, info, null);
    }
    
	@Override
    public final void onError(final String uri, int code) {
    	// the response text is kept only for these two codes
    	if (code == StreamInfoTask.ERROR_BAD_STATUS_PAGE || 
    			code == StreamInfoTask.ERROR_NO_STATUS_PAGE) {
	    	// For any other code, lastBadHtml keeps its earlier value and nothing is shown.
	    	audio.lastBadHtml = uri;
    	}    			    		
    }
	
}
