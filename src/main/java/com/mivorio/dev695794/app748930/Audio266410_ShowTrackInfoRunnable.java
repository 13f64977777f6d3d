/*
 * Shows dialog 2 for one item with only its title and description; artist, album, year and the
 * stream field are blanked, and dialog 3 is removed first.
 */
package com.mivorio.dev695794.app748930;

final class Audio266410_ShowTrackInfoRunnable implements Runnable {
  final Audio266410 owner;
  final AudioItem item;

  Audio266410_ShowTrackInfoRunnable(Audio266410 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    this.owner.clearTrackInfo();
    // Here refreshNowPlayingView runs before showingTrackInfo is set; the listener variant sets
    // the flag first.
    this.owner.refreshNowPlayingView();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.updateTrackInfoViews();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
