package com.mivorio.dev695794.app748930;

final class Audio266402$17 implements ResultListener {
    final AudioItem val$item;
    final Audio266402 this$0;

    Audio266402$17(final Audio266402 this$0, AudioItem val) {
        this.this$0 = this$0;
        this.val$item = val;
    }

    @Override
    public final void onResult(TrackInfo refinedInfo) {

        this.this$0.removeDialog(3);

        this.this$0.stopRefreshAnimation();

        this.this$0.trackInfoTitle = this.val$item.title;
        if (refinedInfo != null) {
            this.this$0.trackInfoArtist = refinedInfo.artist;
            this.this$0.trackInfoAlbum = refinedInfo.album;
            this.this$0.trackInfoYear = refinedInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackViews();
        this.this$0.showingTrackInfo = true;
        // Here resetTrackInfo runs after the fields are set and the views refreshed; the Runnable
        // variant calls it before setting them.
        this.this$0.resetTrackInfo();
        this.this$0.showDialog(2);
    }
}
