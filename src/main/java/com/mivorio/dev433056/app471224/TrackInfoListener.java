/*
 * Receives looked-up track metadata and shows it in the track info dialog of one of two screens,
 * Audio63685 or Audio63687. Each constructor sets exactly one of audio and owner to null, and
 * onTrackInfo chooses the path by whether owner is non-null. Both paths copy the item's title and
 * description, copy or blank artist, album and year, set showingTrackInfo and open the info
 * dialog. The owner path also cancels the pending fetch before showing the dialog.
 */
package com.mivorio.dev433056.app471224;

final class TrackInfoListener implements InfoListener {
    final Audio63685 audio;
    final Audio63687 owner;
    final AudioItem item;

    /**
     * Leaves owner null, so onTrackInfo takes the Audio63685 path.
     */
    TrackInfoListener(Audio63685 audio, AudioItem item) {
        this.audio = audio;
        this.owner = null;
        this.item = item;
    }

    /**
     * Leaves audio null; the early return in onTrackInfo keeps this instance away from the
     * Audio63685 statements.
     */
    TrackInfoListener(Audio63687 owner, AudioItem item) {
        this.audio = null;
        this.owner = owner;
        this.item = item;
    }

    /**
     * For Audio63687 both branches close dialog 3 and end by showing dialog 2. A null track clears
     * artist, album and year to empty strings instead of keeping earlier values.
     */
    @Override
    public final void onTrackInfo(TrackData trackData) {
        if (this.owner != null) {
            onOwnerTrackInfo(trackData);
            return;
        }
        this.audio.removeDialog(3);
        this.audio.getUnknownArtistAlbumTitle();
        this.audio.trackInfoTitle = this.item.title;
        // On a null track, trackInfoPicture is not reset, so a picture set by an earlier lookup
        // stays in place.
        if (trackData != null) {
            this.audio.trackInfoArtist = trackData.artist;
            this.audio.trackInfoAlbum = trackData.album;
            this.audio.trackInfoYear = trackData.year;
            this.audio.trackInfoPicture = trackData.picture;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.showAlbumCoverIfAbleAndEnabled();
        this.audio.showingTrackInfo = true;
        this.audio.showArt();
        this.audio.showDialog(2);
    }

    private void onOwnerTrackInfo(TrackData track) {
        // Close the "fetching track info" dialog
        owner.removeDialog(Audio63687.DIALOG_TRACK_INFO_LOADING);
        // Runs on both branches, before any track fields are written.
        owner.showFetchTrackInfoErrorIfNeeded();
        if (track != null) { // Got some track info
          owner.trackInfoTitle = item.title;
          owner.trackInfoArtist = track.artist;
          owner.trackInfoAlbum = track.album;
          owner.trackInfoYear = track.year;
          owner.trackInfoPicture = track.picture;
          owner.trackInfoShoutcast = "";
          owner.trackInfoDescription = item.description;
          owner.setTrackInfoArtworkFromBestAvailable();
          owner.showingTrackInfo = true;
          // Both branches cancel the pending fetch and then open DIALOG_TRACK_INFO; they differ
          // only in whether artist, album, year and picture come from the track.
          owner.cancelTrackInfoFetch();
          // Show the track info dialog
          owner.showDialog(Audio63687.DIALOG_TRACK_INFO);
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
          owner.showDialog(Audio63687.DIALOG_TRACK_INFO);
        }
    }
}
