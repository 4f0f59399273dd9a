/*
 * Shows the track info dialog with only the item's title and description when the stream gives no
 * usable metadata. It closes dialog 3, blanks artist, album, year and shoutcast, then opens dialog
 * 2; HtmlResultListener posts it to the UI thread.
 */
package com.mivorio.dev433056.app471224;

final class NoTrackInfoRunnable implements Runnable {
    final Audio63685 audio;
    final AudioItem item;

    NoTrackInfoRunnable(Audio63685 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.getUnknownArtistAlbumTitle();
        this.audio.showArt();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.showAlbumCoverIfAbleAndEnabled();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
