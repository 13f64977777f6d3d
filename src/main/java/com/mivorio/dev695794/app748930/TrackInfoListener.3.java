package com.mivorio.dev695794.app748930;

/**
 * Fills the owner's track-info fields for one item. Dialog 3 is removed before dialog 2 is shown.
 */
final class TrackInfoListener implements ResultListener {

	final com.mivorio.dev695794.app748930.Audio266412 owner;
	final com.mivorio.dev695794.app748930.AudioItem item;

	TrackInfoListener(com.mivorio.dev695794.app748930.Audio266412 owner, AudioItem item) { 
		
		this.owner = owner;
		this.item = item;
		
	}
	
	@Override
	public void onResult(TrackInfo result) {

		this.owner.removeDialog(3);
		this.owner.updateHeaderTitle();
			this.owner.trackInfoTitle = this.item.title;
		if(result != null) {
			this.owner.trackInfoArtist = result.artist;
			this.owner.trackInfoAlbum = result.album;
			this.owner.trackInfoYear = result.year;
		}else {
			this.owner.trackInfoArtist = ""; 
			this.owner.trackInfoAlbum = ""; 
			this.owner.trackInfoYear = ""; 
		}
		// Always cleared; this listener never sets it.
		this.owner.trackInfoShoutcast = ""; 
		this.owner.trackInfoDescription = this.item.description;
		
		this.owner.setDoneTrackInfoButton(); 
		this.owner.showingTrackInfo = true;
		this.owner.updatePlayPauseIcon();
		this.owner.showDialog(2);  
	}
	
}
