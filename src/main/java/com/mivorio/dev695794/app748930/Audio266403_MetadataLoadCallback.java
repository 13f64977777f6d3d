package com.mivorio.dev695794.app748930;

// Callback for a track metadata lookup: shows the result, or keeps the returned text on certain errors.
final class Audio266403_MetadataLoadCallback implements MetadataFetchTask.LoadCallback {
    final Audio266403 owner;
    final AudioItem item;

    Audio266403_MetadataLoadCallback(Audio266403 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(PlaylistResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int errCode) {
        // Only codes -1 and -3 keep the returned text. Any other code leaves lastBadHtml
        // unchanged.
        switch (errCode) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
            default: break;
        }
    }
}
