/*
 * Runs sound playback as a service that can be bound or started, sending each command intent's
 * action string to the matching playback method of its base class. It asks for short, duckable
 * audio focus. A play request that arrives while a sound is already playing restarts that sound
 * from the beginning. Once the player is prepared, it marks playback as playing, updates the
 * notification and starts output. The base class's update, reset, start, completion and stop hooks
 * are left empty.
 */
package com.mivorio.dev433056.app471224;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    protected final void onSourceUpdated(String source) {
        //do nothing
    }

    @Override
    protected final void onTimeUpdate(String source, long time) {
        //do nothing
    }

    @Override
    final void ensureIdleState() {
        // Each break skips the final assignment, so focusState becomes GAINED only when focus is
        // not already held, a focus helper exists and the request is granted.
        done: {
            if (focusState == AudioService.FocusState.GAINED) {
                break done;
            }
            if (focusHelper == null) {
                break done;
            }
            // A transient, may-duck request asks for short playback, during which other audio may
            // keep going at a lower volume.
            if (!focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
                break done;
            }

            focusState = AudioService.FocusState.GAINED;
        }
    }

    @Override
    final void play(Intent intent) {
        // The rewind happens only when a sound is already playing and the controller reports seek
        // support. Otherwise super.play runs without a seek.
        if (playbackState == AudioService.PlaybackState.Playing &&
                playbackController != null && playbackController.supports(PlayerControl.Capability.SEEK_TO)) {
            playbackController.seekTo(0);
        }
        super.play(intent);
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        setPlaybackState(AudioService.PlaybackState.Playing);
        // The notification text is the current title followed by the localized playing string in
        // parentheses.
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    @Override
    final int getMode() {
        return 1;
    }

    @Override
    final int getAlternateMode() {
        return 2;
    }

    @Override
    protected final void onReset() {
        //do nothing
    }

    @Override
    protected final void onStarted() {
        //do nothing
    }

    @Override
    protected final void onCompleted() {
        //do nothing
    }

    @Override
    protected final void onStopped() {
        //do nothing
    }

    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev433056.app471224.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction(){
        return "com.mivorio.dev433056.app471224.soundboard.action.PAUSE";
    };

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev433056.app471224.soundboard.action.STOP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev433056.app471224.soundboard.action.REWIND";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev433056.app471224.soundboard.action.SKIP";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent dispatches nothing and falls through to the return.
        if (intent != null){
            final String action = intent.getAction();

            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ("com.mivorio.dev433056.app471224.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev433056.app471224.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev433056.app471224.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        // If the system kills the service, it does not recreate it unless start intents are still
        // pending.
        return START_NOT_STICKY;
    }
}
