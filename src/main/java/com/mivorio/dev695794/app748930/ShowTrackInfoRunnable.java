/*
 * Replaces dialog 3 with dialog 2 on the owner, after refreshing the header and play/pause icon
 * and filling the owner's track-info fields from one item.
 */
package com.mivorio.dev695794.app748930;

final class ShowTrackInfoRunnable implements Runnable {
	
	final Audio266412 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio266412 owner, AudioItem item) { 
		
		this.owner = owner;
		this.item = item;
		
	}
	
	@Override
	public void run() {
		
		this.owner.removeDialog(3);
		this.owner.updateHeaderTitle();
		this.owner.updatePlayPauseIcon(); 
		this.owner.trackInfoTitle = this.item.title;
		// Fields the item cannot supply are blanked rather than left with earlier values.
		this.owner.trackInfoArtist = ""; 
		this.owner.trackInfoAlbum = ""; 
		this.owner.trackInfoYear = ""; 
		this.owner.trackInfoShoutcast = ""; 
		this.owner.trackInfoDescription = this.item.description;
		this.owner.setDoneTrackInfoButton(); 
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);  
		
	}

}
