/*
 * Passes the outcome of one fetch for a single item back to its owner; a loaded result goes to
 * onStreamParsed.
 */
package com.mivorio.dev695794.app748930;

final class MetadataLoadCallback implements MetadataFetchTask.LoadCallback {
	
	final Audio266412 owner;
	final AudioItem item;
	
	MetadataLoadCallback(Audio266412 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;		
	}
	
	@Override
	public void onLoaded(PlaylistResult result) { 
		
		this.owner.onStreamParsed(this.item, result); 
		
	}
	
	@Override
	public void onError(String description, int kind) {

		// Only kinds -3 and -1 keep the description in lastBadHtml; all other kinds are ignored.
		switch(kind) { 
		case -3:
		case -1:
			this.owner.lastBadHtml = description;
			break;
		default:
			break; 
		}
		
	}

}
