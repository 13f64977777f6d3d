package com.mivorio.dev695794.app748930;

final class Audio266402$18 implements Runnable {
    final AudioItem val$item;
    final Audio266402 this$0;


    Audio266402$18(final Audio266402 this$0, AudioItem val) {
        this.this$0 = this$0;
        this.val$item = val;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);

        this.this$0.stopRefreshAnimation();

        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
