/*
 * Takes a track-info lookup result and fills the owner's track-info fields, with title and
 * description from the item and artist, album and year from the result. It then applies the
 * fields, marks them as shown and opens dialog 2.
 */
package com.mivorio.dev695794.app748930;

final class TrackInfoListener
    implements ResultListener
{

    final AudioItem item;
    final Audio266406 owner;

    TrackInfoListener(Audio266406 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.hideRefreshSpinner();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfo();
        owner.showingTrackInfo = true;
        owner.onTrackInfoReady();
        owner.showDialog(2);
    }
}
