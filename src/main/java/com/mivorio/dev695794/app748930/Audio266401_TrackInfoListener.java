/*
 * Listener that receives a track's read tags, copies them with the item's title and description
 * into the owner's track-info fields, and shows dialog 2. A null result blanks artist, album and
 * year so no values from an earlier item remain.
 */
package com.mivorio.dev695794.app748930;

final class Audio266401_TrackInfoListener implements ResultListener {
    final AudioItem item;
    final Audio266401 owner;

    Audio266401_TrackInfoListener(final Audio266401 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo refinedInfo) {

        this.owner.removeDialog(3);

        this.owner.hideRefreshAction();

        this.owner.trackInfoTitle = this.item.title;
        if (refinedInfo != null) {
            this.owner.trackInfoArtist = refinedInfo.artist;
            this.owner.trackInfoAlbum = refinedInfo.album;
            this.owner.trackInfoYear = refinedInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The stream field is always blanked here; this listener never fills it.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshTrackViews();
        this.owner.showingTrackInfo = true;
        // Here resetTrackInfo runs after the fields are set and the views refreshed; the Runnable
        // variant calls it before setting them.
        this.owner.resetTrackInfo();
        this.owner.showDialog(2);
    }
}
