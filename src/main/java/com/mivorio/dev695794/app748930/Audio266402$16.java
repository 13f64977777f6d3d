package com.mivorio.dev695794.app748930;

final class Audio266402$16 implements MetadataFetchTask.LoadCallback {
    final AudioItem val$item;
    final Audio266402 this$0;

    Audio266402$16(final Audio266402 this$0, AudioItem val) {
        this.this$0 = this$0;
        this.val$item = val;
    }

    @Override
    public final void onLoaded(PlaylistResult result) {
        this.this$0.onTrackInfoLoaded(this.val$item, result);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Only status codes -3 and -1 store the HTML on the activity; every other code is ignored.
        switch (statusCode) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = html;
            default:
        }
    }
}
