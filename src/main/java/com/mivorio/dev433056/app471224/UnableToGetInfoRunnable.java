/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message;
 * HtmlResultListener posts it to the UI thread for failed fetches.
 */
package com.mivorio.dev433056.app471224;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
    final Audio63685 audio;

    UnableToGetInfoRunnable(Audio63685 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is removed before the toast.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
