/*
 * Thin wrapper over AudioManager's focus calls for the music stream. It always passes the same
 * listener, so abandoning releases the focus that was requested with it.
 */
package com.mivorio.dev433056.app471224;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus for music playback on behalf of one listener.
 */
class AudioFocusHelper {
    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener listener;

    AudioFocusHelper(Context context, AudioManager.OnAudioFocusChangeListener listener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    /**
     * @return true when the focus was granted
     */
    boolean requestFocus(int durationHint) {
        // Any result other than GRANTED returns false.
        return audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, durationHint)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        // Success is reported the same way here, so callers reset their focus state only when this
        // returns true.
        return audioManager.abandonAudioFocus(listener) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }
}
