package com.mivorio.dev695794.app748930;

/**
 * This passes metadata results for one item back to Audio266406.
 */
final class PlaylistResultListener implements MetadataFetchTask.LoadCallback {
    final Audio266406 this$0;
    final AudioItem val$item;

    PlaylistResultListener(Audio266406 paramAudio, AudioItem paramAudioItem) {
        this.this$0 = paramAudio;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onLoaded(PlaylistResult paramPlaylistResult) {
        this.this$0.showTrackInfo(this.val$item, paramPlaylistResult);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        // Only error codes -3 and -1 store the message on Audio266406; every other code is
        // ignored.
        switch(paramInt) {
            default:
                return;
            case -3:
            case -1:
        }
        this.this$0.lastBadHtml = paramString;
    }
}
