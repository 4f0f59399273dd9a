/*
 * Runs when a track's info arrives. It closes the progress dialog and the player progress, then
 * fills the screen's shared trackInfo fields from the item's title and description and the fetched
 * artist, album and year. Last, it prepares, recolours and shows the track-info dialog, which
 * reads those fields.
 */
package com.mivorio.dev433056.app471224;

/**
 * Fills and shows the Track Info dialog. A null trackInfo still shows the dialog, with artist,
 * album and year left blank.
 */
final class TrackDataListener implements InfoListener {
	final Audio63686 outer;
	final AudioItem item;

	TrackDataListener (final Audio63686 audio, final AudioItem item) {
		this.outer = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackData trackInfo) {
		// Set the values to show on the Track Info dialog
		outer.removeDialog(Audio63686.DIALOG_TRACK_INFO_PROGRESS);
		outer.dismissPlayerProgress();
		outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// A file item carries no stream status, so the shoutcast text is cleared; otherwise a
		// status left in the shared field by an earlier stream would show here.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;			
		
		// Show the Track Info dialog
		outer.prepareTrackInfoDialog();
		// Set before showDialog so the dialog is prepared in track-info mode.
		outer.showingTrackInfo = true;
		outer.changeDialogColoursForTrackInfo();
		outer.showDialog(Audio63686.DIALOG_TRACK_INFO);
	}
}
