package com.mivorio.dev433056.app471224;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast. No track info dialog follows.
 */
final class ShowTrackInfoErrorRunnable implements Runnable {
  private final Audio63687 owner;
  ShowTrackInfoErrorRunnable(Audio63687 owner) {
    this.owner = owner;
  }
  @Override
  public final void run() {
    // Close the "fetching track info" dialog
    owner.removeDialog(3);
    Toast.makeText(owner, 
      com.mivorio.dev433056.app471224.R.string.unable_to_get_track_info,
      Toast.LENGTH_LONG).show();
  }
}
