/*
 * Runnable that shows the owner's track-info dialog (dialog 2) using only the item's title and
 * description, after removing dialog 3 and clearing and preparing the track-info state.
 */
package com.mivorio.dev695794.app748930;

final class Audio266403_ShowTrackInfoRunnable implements Runnable {
    final Audio266403 owner;
    final AudioItem item;
    Audio266403_ShowTrackInfoRunnable(Audio266403 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are set to empty strings, since this path has no
        // lookup result to fill them.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
