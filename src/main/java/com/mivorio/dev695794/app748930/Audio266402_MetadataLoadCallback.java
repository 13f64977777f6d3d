/*
 * Relays a metadata fetch outcome for the item this callback was built with back to its
 * Audio266402 owner.
 */
package com.mivorio.dev695794.app748930;

final class Audio266402_MetadataLoadCallback implements MetadataFetchTask.LoadCallback {
    final AudioItem item;
    final Audio266402 owner;

    Audio266402_MetadataLoadCallback(final Audio266402 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(PlaylistResult result) {
        this.owner.onTrackInfoLoaded(this.item, result);
    }

    @Override
    public final void onError(String html, int statusCode) {
        switch (statusCode) {
            // Only codes -3 and -1 store the HTML in lastBadHtml and then fall into the empty
            // default; other codes change nothing.
            case -3:
            case -1:
                this.owner.lastBadHtml = html;
            default:
        }
    }
}
