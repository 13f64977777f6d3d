/*
 * Forwards a metadata fetch result for one item to the owner's showTrackInfo; on error, only codes
 * -3 and -1 keep the returned HTML in the owner's lastBadHtml.
 */
package com.mivorio.dev695794.app748930;

final class PlaylistResultListener implements MetadataFetchTask.LoadCallback {
    final Audio266406 owner;
    final AudioItem item;

    PlaylistResultListener(Audio266406 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(PlaylistResult result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int code) {
        // Codes -3 and -1 fall out of the switch to the store below; any other code returns early.
        switch(code) {
            default:
                return;
            case -3:
            case -1:
        }
        this.owner.lastBadHtml = html;
    }
}
