package com.mivorio.dev695794.app748930;

/**
 * Handles the metadata result for the single AudioItem it was created with.
 */
final class Audio266410$16 implements MetadataFetchTask.LoadCallback {
  final Audio266410 this$0;
  final AudioItem val$a;

  Audio266410$16(Audio266410 audio, AudioItem audioitem) {
    this.this$0 = audio;
    this.val$a = audioitem;
  }

  @Override
  public final void onLoaded(PlaylistResult streammetadata) {
      this.this$0.showTrackInfo(this.val$a, streammetadata);
  }

  @Override
  public final void onError(String html, int code) {
    switch (code) {
      default:
        break;

      // Only codes -3 and -1 keep the returned html; any other error is dropped.
      case -3:
      case -1:
        this.this$0.lastBadHtml = html;
        break;
    }
    return;
  }
}
