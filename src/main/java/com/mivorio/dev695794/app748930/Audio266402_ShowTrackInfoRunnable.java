/*
 * Shows dialog 2 for one item with only its title and description filled; artist, album, year and
 * the stream field are set to empty strings so no values from an earlier item remain.
 */
package com.mivorio.dev695794.app748930;

final class Audio266402_ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio266402 owner;


    Audio266402_ShowTrackInfoRunnable(final Audio266402 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);

        // The refresh animation is stopped before the fields are filled.
        this.owner.stopRefreshAnimation();

        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
