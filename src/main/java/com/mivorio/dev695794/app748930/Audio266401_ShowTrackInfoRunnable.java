/*
 * Shows dialog 2 for one item with only its title and description filled; artist, album, year and
 * the stream field are set to empty strings so no values from an earlier item remain.
 */
package com.mivorio.dev695794.app748930;

final class Audio266401_ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio266401 owner;


    Audio266401_ShowTrackInfoRunnable(final Audio266401 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);

        this.owner.hideRefreshAction();

        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackViews();
        // Set before showDialog(2) is called.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
