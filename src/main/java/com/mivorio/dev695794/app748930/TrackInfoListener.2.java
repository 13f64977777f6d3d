package com.mivorio.dev695794.app748930;

final class TrackInfoListener implements ResultListener {

	final Audio266408 owner;
	final AudioItem item;
	
	TrackInfoListener(Audio266408 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo info) {

		// Dialog 3 is removed before dialog 2 is shown. A null info clears artist, album and year
		// instead of keeping earlier values.
		owner.removeDialog(3);
		
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		if(info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDisplay();
		
		owner.showDialog(2);
	}
}
