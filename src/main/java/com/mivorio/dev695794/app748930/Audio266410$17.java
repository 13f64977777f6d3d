package com.mivorio.dev695794.app748930;

final class Audio266410$17 implements ResultListener {
  final Audio266410 this$0;
  final AudioItem val$a;

  Audio266410$17(Audio266410 audio, AudioItem audioitem) {
    this.this$0 = audio;
    this.val$a = audioitem;
  }

  /**
   * The title and description always come from the item. Artist, album and year are blank when
   * trackinfo is null. Dialog 3 is removed before dialog 2 is shown.
   */
  @Override
  public final void onResult(TrackInfo trackinfo) {
	    this.this$0.removeDialog(3);
	    this.this$0.clearTrackInfo();
	    this.this$0.trackInfoTitle = this.val$a.title;
	    if (trackinfo != null) {
	      this.this$0.trackInfoArtist = trackinfo.artist;
	      this.this$0.trackInfoAlbum = trackinfo.album;
	      this.this$0.trackInfoYear = trackinfo.year;
	    } else {
	      this.this$0.trackInfoArtist = "";
	      this.this$0.trackInfoAlbum = "";
	      this.this$0.trackInfoYear = "";
	    }
	    this.this$0.trackInfoShoutcast = "";
	    this.this$0.trackInfoDescription = this.val$a.description;
	    this.this$0.updateTrackInfoViews();
	    // Set before the now-playing view is refreshed, so that refresh sees it.
	    this.this$0.showingTrackInfo = true;
	    this.this$0.refreshNowPlayingView();
	    this.this$0.showDialog(2);
  }
}
