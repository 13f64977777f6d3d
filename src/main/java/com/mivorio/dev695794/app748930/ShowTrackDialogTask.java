/*
 * Runnable that removes dialog 3 and hides the refresh spinner, then fills the owner's track-info
 * fields from the item alone, applies them and shows dialog 2.
 */
package com.mivorio.dev695794.app748930;

final class ShowTrackDialogTask
    implements Runnable
{

    final AudioItem item;
    final Audio266406 owner;

    ShowTrackDialogTask(Audio266406 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.hideRefreshSpinner();
        owner.onTrackInfoReady();
        owner.trackInfoTitle = item.title;
        // No lookup result is used here, so these fields are blanked to clear values from any
        // earlier track.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
