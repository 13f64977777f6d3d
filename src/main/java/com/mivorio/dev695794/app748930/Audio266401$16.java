package com.mivorio.dev695794.app748930;

final class Audio266401$16 implements MetadataFetchTask.LoadCallback {
    final AudioItem val$item;
    final Audio266401 this$0;

    Audio266401$16(final Audio266401 this$0, AudioItem val) {
        this.this$0 = this$0;
        this.val$item = val;
    }

    @Override
    public final void onLoaded(PlaylistResult result) {
        this.this$0.showTrackInfo(this.val$item, result);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Only status codes -3 and -1 store the HTML on the activity; every other code is ignored.
        switch (statusCode) {
            case -3:
            case -1:
                this.this$0.lastStatusHtml = html;
            default:
        }
    }
}
