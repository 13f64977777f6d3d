/*
 * Relays a metadata fetch outcome for the item this callback was built with back to its
 * Audio266401 owner.
 */
package com.mivorio.dev695794.app748930;

final class Audio266401_MetadataLoadCallback implements MetadataFetchTask.LoadCallback {
    final AudioItem item;
    final Audio266401 owner;

    Audio266401_MetadataLoadCallback(final Audio266401 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(PlaylistResult result) {
        this.owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int statusCode) {
        switch (statusCode) {
            // Codes -3 and -1 keep the HTML and then fall into the empty default; any other code
            // is ignored.
            case -3:
            case -1:
                this.owner.lastStatusHtml = html;
            default:
        }
    }
}
