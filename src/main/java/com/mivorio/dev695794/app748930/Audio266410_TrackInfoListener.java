/*
 * Copies a finished track-info lookup into its owner's track-info fields, blanking artist, album
 * and year when the result is null, then lets the owner refresh its views and swaps dialog 3 for
 * dialog 2.
 */
package com.mivorio.dev695794.app748930;

final class Audio266410_TrackInfoListener implements ResultListener {
  final Audio266410 owner;
  final AudioItem item;

  Audio266410_TrackInfoListener(Audio266410 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onResult(TrackInfo trackinfo) {
	    this.owner.removeDialog(3);
	    this.owner.clearTrackInfo();
	    // The title and description come from the item, not the result, so they show even when the
	    // lookup returned nothing.
	    this.owner.trackInfoTitle = this.item.title;
	    if (trackinfo != null) {
	      this.owner.trackInfoArtist = trackinfo.artist;
	      this.owner.trackInfoAlbum = trackinfo.album;
	      this.owner.trackInfoYear = trackinfo.year;
	    } else {
	      this.owner.trackInfoArtist = "";
	      this.owner.trackInfoAlbum = "";
	      this.owner.trackInfoYear = "";
	    }
	    this.owner.trackInfoShoutcast = "";
	    this.owner.trackInfoDescription = this.item.description;
	    this.owner.updateTrackInfoViews();
	    this.owner.showingTrackInfo = true;
	    this.owner.refreshNowPlayingView();
	    this.owner.showDialog(2);
  }
}
