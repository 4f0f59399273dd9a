package com.mivorio.dev433056.app471224;

final class TrackInfoListener implements 
        InfoListener {
    
    final Audio63687 owner;
    final AudioItem item;

    TrackInfoListener(Audio63687 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    /**
     * Both branches close dialog 3 and end by showing dialog 2. A null track clears artist, album
     * and year to empty strings instead of keeping earlier values.
     */
    @Override
    public final void onTrackInfo(TrackData track) {
        // Close the "fetching track info" dialog
        owner.removeDialog(3);
        owner.showFetchTrackInfoErrorIfNeeded();
        if (track != null) { // Got some track info
          owner.trackInfoTitle = item.title;
          owner.trackInfoArtist = track.artist;
          owner.trackInfoAlbum = track.album;
          owner.trackInfoYear = track.year;
          // The Shoutcast field is cleared in both branches.
          owner.trackInfoShoutcast = "";
          owner.trackInfoDescription = item.description;
          owner.setTrackInfoArtworkFromBestAvailable();
          owner.showingTrackInfo = true;
          owner.cancelTrackInfoFetch();
          // Show the track info dialog
          owner.showDialog(2);
        } else { 
          // Just display title, etc.
          owner.trackInfoTitle = item.title;
          owner.trackInfoArtist = "";
          owner.trackInfoAlbum = "";
          owner.trackInfoYear = "";
          owner.trackInfoShoutcast = "";
          owner.trackInfoDescription = item.description;
          owner.setTrackInfoArtworkFromBestAvailable();
          owner.showingTrackInfo = true;
          owner.cancelTrackInfoFetch();
          // Show the track info dialog
          owner.showDialog(2);
        }
    }
    
}
