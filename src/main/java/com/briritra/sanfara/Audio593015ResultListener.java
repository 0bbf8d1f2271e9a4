/*
 * Forwards the outcome of a stream-info lookup for one item to its owner: a result goes to
 * showTrackInfo with the item and a null third argument, while on error the HTML is kept only for
 * the two status-page codes.
 */
package com.briritra.sanfara;

final class Audio593015ResultListener implements StreamInfoTask.ResultListener {
	final Audio593015			owner;
	final AudioItem				item;

	Audio593015ResultListener(final Audio593015 owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onResult(final ShoutcastInfo shoutcastInfo) {
		owner.showTrackInfo(item, shoutcastInfo, null);
	}

	@Override
	public void onError(final String lastBadHtml, final int lastError) {
		// Only these error codes come with a response worth keeping
		switch (lastError) {
		case StreamInfoTask.ERROR_NO_STATUS_PAGE:
		case StreamInfoTask.ERROR_BAD_STATUS_PAGE:
			owner.lastBadHtml = lastBadHtml;
			break;
		}
	}
}
