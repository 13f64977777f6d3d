package com.mivorio.dev695794.app748930;

final class Audio266410$18 implements Runnable {
  final Audio266410 this$0;
  final AudioItem val$a;

  Audio266410$18(Audio266410 audio, AudioItem audioitem) {
    this.this$0 = audio;
    this.val$a = audioitem;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();
    this.this$0.refreshNowPlayingView();
    this.this$0.trackInfoTitle = this.val$a.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$a.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
