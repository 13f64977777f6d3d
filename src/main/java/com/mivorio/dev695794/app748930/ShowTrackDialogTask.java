package com.mivorio.dev695794.app748930;

final class ShowTrackDialogTask
    implements Runnable
{

    final AudioItem val$item;
    final Audio266406 this$0;

    ShowTrackDialogTask(Audio266406 audio266406, AudioItem audioitem)
    {
        this$0 = audio266406;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.hideRefreshSpinner();
        this$0.onTrackInfoReady();
        // Only the item's title and description are shown. Every other field is cleared to an
        // empty string before dialog 2 is shown.
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.applyTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
