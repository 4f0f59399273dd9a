/*
 * Runs on the UI thread to swap the loading dialog for the track info dialog. That dialog is built
 * only from the item's own title and description. The pending fetch is ended and the fetched
 * fields are cleared first.
 */
package com.mivorio.dev433056.app471224;

final class ShowTrackInfoRunnable implements Runnable {
    
    private final Audio63687 owner;
    private final AudioItem item;
    
    ShowTrackInfoRunnable(Audio63687 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
		// Close the "fetching track info" dialog
		owner.removeDialog(Audio63687.DIALOG_TRACK_INFO_LOADING);
		owner.showFetchTrackInfoErrorIfNeeded();
		owner.cancelTrackInfoFetch();
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			// Artwork comes from the owner's best available source, since no fetched info is used.
			owner.setTrackInfoArtworkFromBestAvailable();
			owner.showingTrackInfo = true;
			
			// Show the track info dialog
			owner.showDialog(Audio63687.DIALOG_TRACK_INFO);
    }

}
