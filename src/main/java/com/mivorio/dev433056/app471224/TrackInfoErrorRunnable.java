/*
 * Removes the track-info progress dialog and shows a long toast saying the info could not be got;
 * the outer activity is both the dialog owner and the toast's context.
 */
package com.mivorio.dev433056.app471224;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user that track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio63686 outer;

	TrackInfoErrorRunnable (final Audio63686 audio) {
		this.outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio63686.DIALOG_TRACK_INFO_PROGRESS);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
