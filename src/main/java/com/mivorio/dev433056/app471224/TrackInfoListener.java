package com.mivorio.dev433056.app471224;

final class TrackInfoListener implements InfoListener {
    final Audio63685 audio;
    final AudioItem item;

    TrackInfoListener(Audio63685 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackData trackData) {
        // Dialog 3 is removed first on both paths.
        this.audio.removeDialog(3);
        this.audio.getUnknownArtistAlbumTitle();
        this.audio.trackInfoTitle = this.item.title;
        // Null trackData blanks artist, album and year instead of failing.
        if (trackData != null) {
            this.audio.trackInfoArtist = trackData.artist;
            this.audio.trackInfoAlbum = trackData.album;
            this.audio.trackInfoYear = trackData.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The shoutcast field is always cleared here.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.showAlbumCoverIfAbleAndEnabled();
        // Set before showArt and showDialog(2) run.
        this.audio.showingTrackInfo = true;
        this.audio.showArt();
        this.audio.showDialog(2);
    }
}
