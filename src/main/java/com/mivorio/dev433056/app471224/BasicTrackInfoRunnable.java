/*
 * Closes the track-info progress dialog and the player progress, copies one AudioItem's title and
 * description into the outer activity's track-info fields, and opens the Track Info dialog. All
 * six fields are written before prepareTrackInfoDialog and showDialog run.
 */
package com.mivorio.dev433056.app471224;

/**
 * Shows the Track Info dialog with only the item's title and description; artist, album, year and
 * Shoutcast stay blank.
 */
final class BasicTrackInfoRunnable implements Runnable {
	/**
	 * The activity whose dialogs and track-info fields run() changes.
	 */
	final Audio63686 outer;
	final AudioItem item;

	BasicTrackInfoRunnable (final Audio63686 audio, final AudioItem item) {
		this.outer = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio63686.DIALOG_TRACK_INFO_PROGRESS);
		outer.dismissPlayerProgress();
		outer.changeDialogColoursForTrackInfo();
		
		// Set the values to show on the Track Info dialog
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;			
		
		// Show the Track Info dialog
		outer.prepareTrackInfoDialog();
		outer.showingTrackInfo = true;
		outer.showDialog(Audio63686.DIALOG_TRACK_INFO);
	}
}
