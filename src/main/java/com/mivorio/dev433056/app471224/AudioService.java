/*
 * Started and bound service that owns one MediaPlayer and drives it from intent actions: play,
 * pause, stop, rewind, skip, a one-off URL, and conditional pause or resume. Every track goes
 * through prepare, which releases the old player, broadcasts Preparing, TRACK_CHANGED and the
 * now-playing text, then starts asynchronous preparation. onPrepared then broadcasts Playing,
 * posts the notification and starts the player along with the once-a-second position broadcasts.
 * Completion moves on through the shared Playlist; errors and the end of the list stop the
 * service, and focus changes duck, pause or resume playback. Subclasses hook in through the empty
 * on* methods and the mode getters.
 */
package com.mivorio.dev433056.app471224;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the playlist a screen hands over: asset tracks from the playlist folder, remote files and
 * live streams by URL. State changes, the position (once a second while playing), the now-playing
 * text, track changes and errors are broadcast; the screens and InterstitialHelperBase listen.
 * While it plays it holds audio focus and a foreground notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * The names travel in the STATE extra and are read back with valueOf, so they must not change.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    enum FocusState {
        NO_FOCUS_NO_DUCK, NO_FOCUS_CAN_DUCK, GAINED
    }

    private static final String STATE_CHANGED = "com.mivorio.dev433056.app471224.broadcast.STATE_CHANGED";
    private static final String POSITION_CHANGED = "com.mivorio.dev433056.app471224.broadcast.POSITION_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev433056.app471224.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String TRACK_CHANGED = "com.mivorio.dev433056.app471224.broadcast.TRACK_CHANGED";
    private static final String ERROR = "com.mivorio.dev433056.app471224.broadcast.ERROR";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Volume while another app holds focus and lets this one duck.
     */
    private static final float DUCK_VOLUME = 0.2f;

    /**
     * Where the next prepared track starts, in ms. It is used once and then reset to 0.
     */
    int resumePosition;
    /**
     * The service starts without focus; play, skip, rewind and resume ask for it through
     * holdsFocus before they prepare or start anything.
     */
    FocusState focusState = FocusState.NO_FOCUS_NO_DUCK;
    AudioFocusHelper focusHelper;
    /**
     * Every change goes through setPlaybackState, which also broadcasts it.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    PlayerControl playbackController;

    private MediaPlayer player;
    private Playlist playlist;
    /**
     * The item being played. It is outside the playlist when it came with the URL action.
     */
    private AudioItem currentItem;
    /**
     * True while the current item came from the URL action. Completion then stops instead of
     * advancing, and a PLAY with an index prepares that playlist track afresh.
     */
    private boolean playingUrl;
    /**
     * A pause the user asked for is not undone by PLAY_IF_PAUSED or by regaining focus.
     */
    private boolean pausedByUser;
    /**
     * A pause that came while the track prepared: once prepared, it stands paused at its start.
     */
    private boolean pauseWhenPrepared;
    /**
     * Off until a caller sets it, so by default a regained focus leaves a paused track paused.
     */
    private boolean autoAdvance;
    /**
     * Uses the main looper, so the position updates run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The runnable reschedules itself only while playing. Pausing, stopping and preparing
            // remove it, and any run that finds another state ends the loop.
            if (playbackState == PlaybackState.Playing && player != null) {
                int position = player.getCurrentPosition();
                Intent intent = new Intent(POSITION_CHANGED);
                intent.putExtra("com.mivorio.dev433056.app471224.extra.SEEK_POSITION", position);
                broadcast(intent);
                onTimeUpdate(currentItem.uri, position);
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The focus helper and the controller are used by almost every command, so they exist
        // before the first one arrives.
        focusHelper = new AudioFocusHelper(getApplicationContext(), this);
        playbackController = new Controller();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        // The focus state is reset only when abandoning succeeded.
        if (focusHelper.abandonFocus()) {
            focusState = FocusState.NO_FOCUS_NO_DUCK;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that holds this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START only brings the service up. A null intent, or an unknown action, is ignored.
        if (intent != null) {
            final String action = intent.getAction();

            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if ("com.mivorio.dev433056.app471224.audio.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev433056.app471224.audio.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev433056.app471224.audio.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated just to receive
        // a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Because these are methods, a subclass can override them to answer to other action strings.
     */
    public String getPlayAction() {
        return "com.mivorio.dev433056.app471224.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev433056.app471224.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev433056.app471224.audio.action.STOP";
    }

    public String getRewindAction() {
        return "com.mivorio.dev433056.app471224.audio.action.REWIND";
    }

    public String getSkipAction() {
        return "com.mivorio.dev433056.app471224.audio.action.SKIP";
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The object itself is kept, so moving the index here moves it in the screen too.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    PlaybackState getPlaybackState() {
        return playbackState;
    }

    String getNowPlayingText() {
        String title = getCurrentTitle();
        // An empty or missing title shows the no_track string instead.
        return title.length() > 0 ? title : getString(R.string.no_track);
    }

    String getCurrentTitle() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    boolean isStreaming() {
        // Streaming here means playing a uri that starts with http or https, whatever the track
        // type.
        return isPlaying() && currentItem.isRemote();
    }

    boolean isPrepared() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
    }

    int getCurrentPosition() {
        // -1 means there is no position to show: nothing is prepared, or the track is a live
        // stream.
        return isPrepared() && !currentItem.type.isLiveStream() ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return isPrepared() && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
    }

    void seekTo(int ms) {
        // Seeking before preparation, or on a live stream, is ignored without any message.
        if (isPrepared() && playbackController.supports(PlayerControl.Capability.SEEK_TO)) {
            playbackController.seekTo(ms);
        }
    }

    /**
     * When true, playback resumes by itself once a transient loss of audio focus ends.
     */
    void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }

    Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, repeat reads as OFF and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    protected void onSourceUpdated(String source) {
    }

    protected void onTimeUpdate(String source, long ms) {
    }

    protected void onReset() {
    }

    protected void onStarted() {
    }

    protected void onCompleted() {
    }

    protected void onStopped() {
    }

    /**
     * The PLAYER_TYPE this service puts in its broadcasts.
     */
    int getMode() {
        // The base service answers 0 to both mode getters, so a PLAY intent with PLAYER_TYPE 0, or
        // with none, is accepted.
        return 0;
    }

    /**
     * A second PLAYER_TYPE a PLAY intent may carry.
     */
    int getAlternateMode() {
        return 0;
    }

    void ensureIdleState() {
        // Focus is requested only when it is not already held; a refused request leaves focusState
        // unchanged.
        if (focusState != FocusState.GAINED && focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            focusState = FocusState.GAINED;
        }
    }

    /**
     * Asks for the focus when it isn't held; with the focus refused nothing may start.
     */
    private boolean holdsFocus() {
        ensureIdleState();
        return focusState == FocusState.GAINED;
    }

    /**
     * Plays the track at TRACK_INDEX, or the current one when it is -1 or absent. The track that is
     * already prepared goes on from where it is; any other is prepared from its start.
     */
    void play(Intent intent) {
        // A missing PLAYER_TYPE defaults to this service's own mode, so untyped PLAY intents are
        // accepted.
        int type = intent.getIntExtra("com.mivorio.dev433056.app471224.extra.PLAYER_TYPE", getMode());
        if (type != getMode() && type != getAlternateMode()) {
            return;
        }
        int index = intent.getIntExtra("com.mivorio.dev433056.app471224.extra.TRACK_INDEX", -1);
        // Example: paused on playlist index 2, a PLAY with TRACK_INDEX 2 and the same uri resumes,
        // while TRACK_INDEX 3 falls through and prepares index 3 from its start. Index -1 resumes
        // whatever is prepared, even a URL item. If the matching track is already playing, nothing
        // happens.
        if (isPrepared() && (index == -1 || !playingUrl && playlist != null && playlist.isCurrentIndex(index)
                && currentItem.matches(playlist.getItem(index)))) {
            if (isPaused()) {
                resume();
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // While the playlist has no current index yet (a negative one), the first track is
            // chosen.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // The current index moves only once focus is held, so a refused focus leaves the playlist
        // where it was.
        if (playlist.isValidIndex(index) && holdsFocus()) {
            playlist.setCurrentIndex(index);
            prepare(playlist.getItem(index), false);
        }
    }

    /**
     * Plays the FROM_URI extra outside the playlist.
     */
    void playUrl(Intent intent) {
        String uri = intent.getStringExtra("com.mivorio.dev433056.app471224.extra.FROM_URI");
        if (uri != null && holdsFocus()) {
            // The uri also serves as the title, and the REMOTE type allows seeking; passing true
            // sets playingUrl, so completion does not move into the playlist.
            prepare(new AudioItem(uri, uri, null, AudioItem.TrackType.REMOTE), true);
        }
    }

    void pause(boolean byUser) {
        // During preparation the player cannot pause yet, so the request is remembered and carried
        // out by the prepared listener set in prepare.
        if (playbackState == PlaybackState.Preparing) {
            pauseWhenPrepared = true;
            pausedByUser = byUser;
            return;
        }
        // Only a playing track pauses; the controller refuses when there is no player.
        if (!isPlaying() || !playbackController.supports(PlayerControl.Capability.PAUSE)) {
            return;
        }
        pausedByUser = byUser;
        player.pause();
        handler.removeCallbacks(positionUpdater);
        // The notification stays, but the service leaves the foreground state while paused.
        stopForeground(false);
        setPlaybackState(PlaybackState.Paused);
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(false);
        }
    }

    /**
     * Undoes pauseIfPlaying; a pause the user asked for stays.
     */
    void playIfPaused(Intent intent) {
        // A pause from pauseIfPlaying leaves pausedByUser false, so this resumes; after a PAUSE
        // action it is true and nothing happens.
        if (isPaused() && !pausedByUser) {
            play(intent);
        }
    }

    void stop() {
        handler.removeCallbacks(positionUpdater);
        // The position loop is cancelled before the player is released; subclasses hear onReset
        // from the release and then onStopped.
        releasePlayer();
        onStopped();
        if (focusHelper.abandonFocus()) {
            focusState = FocusState.NO_FOCUS_NO_DUCK;
        }
        stopForeground(true);
        setPlaybackState(PlaybackState.Stopped);
        // stopSelf ends the started service, though bound clients keep it alive until they unbind.
        stopSelf();
    }

    void skip() {
        // When moveNext returns false, the current player is left alone.
        if (playlist != null && holdsFocus() && playlist.moveNext(Playlist.PlaylistTrigger.MANUAL)) {
            prepare(playlist.getCurrentItem(), false);
        }
    }

    /**
     * Goes to the previous track; at the first track that track starts again.
     */
    void rewind() {
        if (playlist != null && holdsFocus()) {
            playlist.previous();
            AudioItem item = playlist.getCurrentItem();
            // With no current item, nothing is prepared and the current player is left alone.
            if (item != null) {
                prepare(item, false);
            }
        }
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        Intent intent = new Intent(STATE_CHANGED);
        // The state travels as its enum name, which receivers read back with valueOf.
        intent.putExtra("com.mivorio.dev433056.app471224.extra.STATE", state.name());
        intent.putExtra("com.mivorio.dev433056.app471224.extra.PLAYER_TYPE", getMode());
        if (currentItem != null) {
            // CURRENT_ITEM is left out until a track has been prepared.
            intent.putExtra("com.mivorio.dev433056.app471224.extra.CURRENT_ITEM", currentItem);
        }
        broadcast(intent);
    }

    void updateNotification(String text) {
        // Notification channels exist from API 26 on; creating one with the same id again keeps a
        // single channel.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true);
        // The fixed id makes each call replace the earlier notification instead of adding another.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    void startPlayback() {
        // Example: resumePosition 30000 seeks to 0:30 before start. The value is cleared either
        // way, so it never carries over to the next track.
        if (resumePosition > 0 && playbackController.supports(PlayerControl.Capability.SEEK_TO)) {
            playbackController.seekTo(resumePosition);
        }
        resumePosition = 0;
        player.start();
        onStarted();
        // Removing before posting keeps a single position loop, even when playback is started
        // again without a stop.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    /**
     * A paused player is already prepared, so it resumes the way onPrepared starts it (a subclass
     * keeps its own notification text), after asking again for the focus another player may have taken.
     */
    private void resume() {
        if (holdsFocus()) {
            onPrepared(player);
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Reached from the prepared listener for a new track and from resume for a paused one.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getCurrentTitle());
        startPlayback();
    }

    /**
     * The playlist moves on as its repeat mode says; at its end with repeat off, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        handler.removeCallbacks(positionUpdater);
        onCompleted();
        // A URL item never advances. A refused focus also ends in stop, as does moveNext returning
        // false at the end of the list.
        if (!playingUrl && playlist != null && holdsFocus() && playlist.moveNext(Playlist.PlaylistTrigger.AUTOMATIC)) {
            prepare(playlist.getCurrentItem(), false);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // Stopped first: the screens blank the title on Stopped, and then show the error there.
        stop();
        // stop does not clear currentItem, so the failed track's title is still there for the
        // message.
        sendError(getString(R.string.unable_to_play_track, getCurrentTitle()));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Regaining focus restores full volume after any ducking.
                focusState = FocusState.GAINED;
                if (player != null) {
                    player.setVolume(1f, 1f);
                }
                // Playback resumes by itself only with autoAdvance on and only after a pause the
                // user did not ask for.
                if (autoAdvance && isPaused() && !pausedByUser) {
                    resume();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                focusState = FocusState.NO_FOCUS_CAN_DUCK;
                if (player != null) {
                    // Ducking lowers the volume to 20% without pausing.
                    player.setVolume(DUCK_VOLUME, DUCK_VOLUME);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                focusState = FocusState.NO_FOCUS_NO_DUCK;
                // A transient loss pauses as not asked by the user, so a later gain (with
                // autoAdvance) or PLAY_IF_PAUSED can resume the track.
                pause(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Another player took over for good: nothing resumes by itself.
                focusState = FocusState.NO_FOCUS_NO_DUCK;
                pause(true);
                break;
        }
    }

    /**
     * Starts preparing item asynchronously; onPrepared starts it.
     */
    private void prepare(AudioItem item, boolean fromUrl) {
        // The updater and the old player are removed before currentItem changes, so no broadcast
        // pairs the old player with the new item.
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        currentItem = item;
        playingUrl = fromUrl;
        // A pause asked for during the previous track's preparation does not carry over.
        pauseWhenPrepared = false;
        setPlaybackState(PlaybackState.Preparing);
        broadcast(new Intent(TRACK_CHANGED));
        Intent text = new Intent(NOW_PLAYING_TEXT_CHANGED);
        text.putExtra("com.mivorio.dev433056.app471224.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(text);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // After a pause asked for during preparation, the track stays paused at its start with no
        // notification and no position loop; a later resume calls onPrepared.
        player.setOnPreparedListener(prepared -> {
            if (pauseWhenPrepared) {
                setPlaybackState(PlaybackState.Paused);
            } else {
                onPrepared(prepared);
            }
        });
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset paths are relative to playlist.folder: folder "sounds" and uri "a.mp3"
                // open assets/sounds/a.mp3, and an empty or null folder opens assets/a.mp3.
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
                // The setDataSource overload that takes an AssetFileDescriptor exists from API 24;
                // older versions pass the descriptor with the asset's offset and length.
                if (Build.VERSION.SDK_INT >= 24) {
                    player.setDataSource(fd);
                } else {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
                // The player no longer needs the descriptor once setDataSource has returned, so it
                // is closed here.
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            onSourceUpdated(item.uri);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure to open or set the source goes through onError, which stops the service
            // and broadcasts the message.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            // onReset fires only when a player was actually released.
            onReset();
        }
    }

    private void sendError(String message) {
        Intent intent = new Intent(ERROR);
        intent.putExtra("com.mivorio.dev433056.app471224.extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    /**
     * Wraps the MediaPlayer for SoundboardService. A live stream cannot seek.
     */
    private class Controller implements PlayerControl {
        @Override
        public boolean supports(Capability capability) {
            if (player == null) {
                return false;
            }
            // With a player, pausing is always allowed and seeking needs a track that is not live;
            // with no player, nothing is allowed.
            return capability == Capability.PAUSE || !currentItem.type.isLiveStream();
        }

        @Override
        public void seekTo(int ms) {
            player.seekTo(ms);
        }
    }
}
