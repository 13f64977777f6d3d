/*
 * Receives a metadata fetch result for one item. A result goes to the owner's showTrackInfo, while
 * an error stores the returned HTML only for status codes -3 and -1.
 */
package com.mivorio.dev695794.app748930;

final class TrackLoadListener implements MetadataFetchTask.LoadCallback {
	
	final Audio266408 owner;
	final AudioItem item;
	
	TrackLoadListener(Audio266408 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(PlaylistResult result) {

		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int statusCode) {
		
		switch(statusCode) {
		case -3:
		case -1:
			owner.lastTrackInfoHtml = html;
			break;
		default:
			break;
		}
	}
}
