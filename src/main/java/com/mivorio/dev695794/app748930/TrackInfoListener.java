package com.mivorio.dev695794.app748930;

final class TrackInfoListener
    implements ResultListener
{

    final AudioItem val$item;
    final Audio266406 this$0;

    TrackInfoListener(Audio266406 audio266406, AudioItem audioitem)
    {
        this$0 = audio266406;
        val$item = audioitem;
    }

    @Override
    public final void onResult(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.hideRefreshSpinner();
        // The title and description always come from the item. Artist, album and year come from
        // the result, or are empty strings when it is null.
        this$0.trackInfoTitle = val$item.title;
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.applyTrackInfo();
        // All fields are filled before the flag is set and dialog 2 is shown last.
        this$0.showingTrackInfo = true;
        this$0.onTrackInfoReady();
        this$0.showDialog(2);
    }
}
