package com.mivorio.dev433056.app471224;

import android.widget.Toast;

/**
 * Closes the loading dialog and shows a toast. No track info dialog follows.
 */
final class ShowTrackInfoErrorRunnable implements Runnable {
  private final Audio63687 owner;
  ShowTrackInfoErrorRunnable(Audio63687 owner) {
    this.owner = owner;
  }
  @Override
  public final void run() {
    // Close the "fetching track info" dialog
    owner.removeDialog(Audio63687.DIALOG_TRACK_INFO_LOADING);
    Toast.makeText(owner, 
      R.string.unable_to_get_track_info,
      Toast.LENGTH_LONG).show();
  }
}
