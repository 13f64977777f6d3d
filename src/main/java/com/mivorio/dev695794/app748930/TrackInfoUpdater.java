/*
 * A Runnable that clears the owner's track info, then sets the title and description from the item
 * and blanks artist, album, year and shoutcast.
 */
package com.mivorio.dev695794.app748930;

final class TrackInfoUpdater implements Runnable {
	
	final Audio266408 owner;
	final AudioItem item;
	
	TrackInfoUpdater(Audio266408 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	final public void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDisplay();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The fields are filled before updateTrackInfoFields so it shows these values. Then dialog
		// 3 gives way to dialog 2.
		owner.updateTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
