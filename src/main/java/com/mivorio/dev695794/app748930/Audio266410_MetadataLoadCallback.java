/*
 * Routes a metadata fetch outcome for one item back to its owner: results go to showTrackInfo,
 * some error HTML to lastBadHtml.
 */
package com.mivorio.dev695794.app748930;

final class Audio266410_MetadataLoadCallback implements MetadataFetchTask.LoadCallback {
  final Audio266410 owner;
  final AudioItem item;

  Audio266410_MetadataLoadCallback(Audio266410 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onLoaded(PlaylistResult result) {
      this.owner.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String html, int code) {
    switch (code) {
      default:
        break;

      // Codes -3 and -1 keep the HTML; any other code is ignored.
      case -3:
      case -1:
        this.owner.lastBadHtml = html;
        break;
    }
    return;
  }
}
