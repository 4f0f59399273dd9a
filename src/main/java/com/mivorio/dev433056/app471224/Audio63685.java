/*
 * Shows one playlist of audio tracks as a list with player controls, and drives a separately
 * running AudioService that does the playing. The playlist is built straight from resource arrays,
 * or for expandable lists it is requested from the Audio63685_PlaylistManager service with LOAD,
 * EXPAND and SAVE intents. The manager hands the result back through a static slot plus a
 * broadcast to PlaylistManagerReceiver. The audio service's state, position and text broadcasts
 * reach AudioServiceReceiver, which mirrors them into the seek bar, times, title and play/pause
 * buttons while the service plays this playlist's source. Row context menus set ringtone,
 * notification or alarm sounds through permission steps and SetRingtoneService, share text, fetch
 * track info through dialogs 3 then 2, and drive the cache service; shuffle and repeat are
 * persisted in shared preferences. onStart binds and registers receivers, and onStop undoes each
 * step and saves.
 */
package com.mivorio.dev433056.app471224;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for its own control buttons and also the adapter's item-click
 * and context-menu listener, so row taps, long-press menus and control buttons all land in this
 * class and act on the same playlist and service fields.
 */
public class Audio63685 extends MivorioActivity implements android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Brings the cache service's per-item state in line with the playlist and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * Runs off the main thread and visits each playlist item once, stopping early when
         * cancelled. It returns Boolean true when any cache entry was rewritten, so onPostExecute
         * knows whether the list must be redrawn.
         */
        @Override
        protected final Object doInBackground(Object params[])
        {
            boolean changed;
            // With no playlist or no cache service nothing is compared and the result is false.
            if(activity.playlist != null && activity.cacheService != null)
            {
                // Storage and network availability are read once per run, not once per item, so
                // every item in this pass is judged against the same snapshot.
                boolean storageAvailable = AppPrefs.isStorageAvailable();
                boolean networkAvailable = AppPrefs.isNetworkAvailable();
                if(activity.audioService != null)
                {
                    // playingThisPlaylist says whether the service's current item means anything
                    // here. When the service plays another source the comparison item is
                    // AudioItem.empty(), so isCurrent comes out false for every row.
                    boolean playingThisPlaylist = activity.playlist.hasSameSource(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each pass, so onStop's cancel(true) ends the
                    // walk between items rather than only at the end.
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if(audioitem != null)
                        {
                            String uri = audioitem.uri;
                            boolean isCurrent = audioitem.matches(currentItem);
                            if(activity.cacheService.contains(uri))
                            {
                                CacheItem cacheitem = activity.cacheService.getItem(uri);
                                // An entry marked downloaded is reset to not complete when storage
                                // is unavailable or its file no longer exists at the cache path,
                                // so the row stops showing as stored.
                                if(cacheitem.downloaded && !(storageAvailable && activity.isCachedFileAvailable(uri)))
                                {
                                    activity.cacheService.setComplete(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cachestate = cacheitem.state;
                                // A queued entry starts downloading only while the network is up,
                                // and only for a cacheable item that is not a live stream. Both
                                // download flags are false here, unlike context-menu group 11,
                                // which passes true as the last argument.
                                if(networkAvailable && cachestate == CacheItem.CacheState.QUEUED)
                                {
                                    if(audioitem.isCacheable() && !audioitem.type.isLiveStream())
                                        activity.cacheService.download(audioitem.uri, false, false);
                                } else
                                if((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent))
                                {
                                    // An entry still marked PLAYING or STREAMING is set to STOPPED
                                    // when the service plays another source or another item, so a
                                    // stale playing state does not linger on a row the service has
                                    // moved away from.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's state is written from the service on every run,
                            // even when it already matches, so changed is true whenever this
                            // playlist's current item is playing or paused and the list is
                            // redrawn.
                            if(playingThisPlaylist && isCurrent)
                            {
                                if(activity.audioService.isPlaying())
                                {
                                    // isStreaming picks STREAMING over PLAYING. A service that is
                                    // neither playing nor paused leaves this entry's state as it
                                    // was.
                                    if(activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else
                                if(activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else
                {
                    // Without a bound audio service only the downloaded-file check runs; playback
                    // states in the cache are left untouched.
                    int count = activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if(audioitem != null)
                        {
                            String uri = audioitem.uri;
                            if(activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded && !(storageAvailable && activity.isCachedFileAvailable(uri)))
                            {
                                activity.cacheService.setComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else
            {
                changed = false;
            }
            // Boxed because the raw AsyncTask signature passes an Object to onPostExecute, which
            // casts it back.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The cast matches the Boolean returned by doInBackground.
            Boolean changed = (Boolean)result;
            // A cancelled run never redraws, and a run that changed nothing skips the full adapter
            // refresh.
            if(!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        Audio63685 activity;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.mivorio.dev433056.app471224.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.mivorio.dev433056.app471224.SetRingtoneService.ERROR".equals(action);
        }

    }

    /**
     * Receives the playlist manager's results. Each received playlist is put into the list view,
     * given the stored modes, handed to the player and, when allowed, installed in the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Starts true and is cleared by the source check below.
            boolean updateService = true;
            String action = intent.getAction();
            if("com.mivorio.dev433056.app471224.Audio63685.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The loaded playlist is pushed into the service only when the service is bound
                // and holds either no playlist or one from the same source. A service playing
                // another playlist keeps it. Because an unbound service sets updateService to false,
                // the setPlaylist call below never runs on a null service.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameSource(playlist))
                    updateService = false;
                // Modes are taken from preferences rather than from the received playlist, so the
                // user's last choice always overrides what the file held.
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                // The manager hands the playlist over through a static slot rather than in the
                // intent. A null there means there is nothing to install, and the broadcast is
                // then ignored apart from the flags already set.
                Playlist loaded = Audio63685_PlaylistManager.getCurrentPlaylist();
                if(loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    // Copies the service's current index and playback state into the new object
                    // and passes it to the service, before the view is rebuilt from it.
                    restorePlaylistPlayer(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the load branch saves here. The expand branch asked the manager to save
                    // through SAVE_AFTER_EXPANDING when the request was sent.
                    savePlaylist();
                    if(updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    isSeekBarRefreshNeeded();
                    updateSeekBar();
                    isProgressUpdateScheduled();
                    // The time display blinks again only when the bound service is paused on this
                    // playlist's source.
                    if(audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                    isCacheRefreshNeeded();
                }
            } else
            if("com.mivorio.dev433056.app471224.Audio63685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved playlist could be loaded, the list is rebuilt from the resource
                // arrays through an expand request.
                expandPlaylist();
            } else
            if("com.mivorio.dev433056.app471224.Audio63685.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same service-ownership test as in the load branch: a service playing another
                // source keeps its playlist.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().hasSameSource(playlist))
                    updateService = false;
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist expanded = Audio63685_PlaylistManager.getCurrentPlaylist();
                if(expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    restorePlaylistPlayer(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if(updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    isCacheRefreshNeeded();
                }
                // The refresh action collapses whether or not a playlist came back, so the spinner
                // never stays on after an expansion ends.
                hideRefreshAction();
            } else
            if(!"com.mivorio.dev433056.app471224.Audio63685.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev433056.app471224.Audio63685.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only the ERROR action reaches this branch; PLAYLIST_SAVED is excluded by the
                // first test and needs no handling. A missing STATUS extra leaves everything as it
                // is.
                String status = intent.getStringExtra("com.mivorio.dev433056.app471224.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    // valueOf throws IllegalArgumentException if the status string names no
                    // PlaylistStatus constant. Only ERROR_EXPANDING acts, collapsing the refresh
                    // spinner; other statuses are ignored.
                    PlaylistStatus playliststatus = PlaylistStatus.valueOf(status);
                    switch(playliststatus)
                    {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;

                    default:
                        break;
                    }
                }
            }
        }

    }

    /**
     * Mirrors the audio service's broadcasts into the controls, but only while the service plays
     * this activity's playlist source. Every broadcast arriving while another source plays is
     * dropped at the first check.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!isPlayingCurrentPlaylist())
                return;
            if("com.mivorio.dev433056.app471224.broadcast.STATE_CHANGED".equals(action))
            {
                // valueOf below throws NullPointerException when this extra is missing and
                // IllegalArgumentException for an unknown name, so a STATE_CHANGED broadcast must
                // carry a valid state name.
                String state = intent.getStringExtra("com.mivorio.dev433056.app471224.extra.STATE");
                intent.getIntExtra("com.mivorio.dev433056.app471224.extra.PLAYER_TYPE", 0);
                switch(AudioService.PlaybackState.valueOf(state))
                {
                // Preparing shows the pause button and zeroes the bar and clock before the new
                // track's position is known.
                case Preparing:
                    if(audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if(seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;

                // Stopped resets the bar and clears the title, unless the title is null or already
                // the no-track text.
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if(statusText != null && !statusText.equals(getString(com.mivorio.dev433056.app471224.R.string.no_track)))
                        setTrackTitle("");
                    break;

                // Playing re-reads duration and position through updateSeekBar, which also starts
                // the one-second progress loop.
                case Playing:
                    isSeekBarRefreshNeeded();
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                // Paused shows the play button and starts the time blink that the other states end
                // with stopBlinking.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;

                default:
                    break;
                }
                // Every state change redraws all rows so their play indicators follow the service.
                // recyclerView is the field set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            if("com.mivorio.dev433056.app471224.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // A missing SEEK_POSITION extra reads as 0 and moves the bar to the start.
                    int position = intent.getIntExtra("com.mivorio.dev433056.app471224.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else
                {
                    isProgressUpdateScheduled();
                }
            } else
            if("com.mivorio.dev433056.app471224.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingTextEnabled();
                // An empty or missing text becomes the no-track string. A non-empty text is
                // blanked while the service is stopped and the current title is set and differs
                // from no-track.
                String text = intent.getStringExtra("com.mivorio.dev433056.app471224.extra.NOW_PLAYING_TEXT");
                if(text != null && text.length() != 0)
                {
                    if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(com.mivorio.dev433056.app471224.R.string.no_track)))
                        text = "";
                } else
                {
                    text = getString(com.mivorio.dev433056.app471224.R.string.no_track);
                }
                setTrackTitle(text);
            } else
            if(!"com.mivorio.dev433056.app471224.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev433056.app471224.broadcast.ERROR".equals(action))
            {
                // Only ERROR reaches this branch; TRACK_CHANGED is excluded by the first test. A
                // message replaces the title, while a missing one leaves the title as it was.
                String message = intent.getStringExtra("com.mivorio.dev433056.app471224.extra.ERROR_MESSAGE");
                if(message != null)
                    setTrackTitle(message);
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheRefreshNeeded();
        }

    }


    /**
     * Builds the defaults and the callback objects before onCreate runs: the two service
     * connections, the blink timer and the progress runnable. They live as long as the activity,
     * so bindService in onStart and unbindService in onStop always receive the same connection
     * instance.
     */
    public Audio63685()
    {
        // -1 makes onCreate look the theme up once.
        themeId = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        defaultColor = 0xdfffffff;
        tintColor = 0xdfffffff;
        // serviceBound records an established connection and serviceBindRequested a bind in
        // flight. onStart binds only when both are false, and onStop unbinds when either is true.
        serviceBound = false;
        serviceBindRequested = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareMenuEnabled = true;
        blinkVisible = false;
        // Created on the thread that constructs the activity, the main thread, so runnables posted
        // to it can touch views and dialogs.
        handler = new Handler();
        // -1 until onCreate reads the display's rotation.
        rotation = -1;
        audioServiceConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder)
            {
                // The binder exposes the service through serviceReference, and the activity calls
                // the service object directly from here on.
                audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
                serviceBound = true;
                updateSeekBar();
                isProgressUpdateScheduled();
                // A paused service makes the time display blink as soon as the activity
                // reconnects.
                if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    startBlinking();
                if(playlist != null && audioService != null)
                {
                    // When the service already holds a non-empty playlist from this source, the
                    // activity adopts the service's object, so both share one playlist. When it
                    // holds none or an empty one, the activity's list is pushed to it. A service
                    // playing another source is left alone.
                    Playlist serviceplaylist = audioService.getPlaylist();
                    if(serviceplaylist != null && serviceplaylist.size() != 0)
                    {
                        if(playlist.hasSameSource(serviceplaylist))
                        {
                            playlist = serviceplaylist;
                            audioService.resumePosition = 0;
                            audioService.setAutoAdvance(isCacheRefreshNeeded());
                            isCacheRefreshNeeded();
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.setPlaylist(serviceplaylist);
                        }
                    } else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        audioService.setAutoAdvance(isCacheRefreshNeeded());
                    }
                    isCacheRefreshNeeded();
                    // When pendingRefresh is set, track 0 starts once the service is connected,
                    // and the flag is cleared so this happens only once.
                    if(pendingRefresh)
                    {
                        playTrack(0);
                        pendingRefresh = false;
                    }
                }
                // Indicators are redrawn after every connect, whether or not a playlist was
                // present.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name)
            {
                // Only the flag drops. audioService keeps the last reference until onDestroy
                // clears it.
                serviceBound = false;
            }
        };
        cacheServiceConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder)
            {
                // The cache index is loaded from Audio63685_cache.dat as soon as the cache service
                // connects.
                cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
                cacheBound = true;
                cacheService.loadCache("Audio63685_cache.dat");
                isCacheRefreshNeeded();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name)
            {
                cacheBound = false;
                // The cache handle belongs to the lost connection and is dropped with it.
                cacheHandle = null;
                isCacheRefreshNeeded();
            }
        };
        // Each tick flips the time view. With blinkVisible initially false, tick 1 hides it
        // (INVISIBLE, keeps its space) and tick 2 shows it.
        blinker = new BlinkTimer(new Runnable() {

            @Override
            public final void run()
            {
                if(currentTimeView != null)
                {
                    if(blinkVisible)
                        currentTimeView.setVisibility(View.VISIBLE);
                    else
                        currentTimeView.setVisibility(View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        // Polls the service once a second while it plays. Each run reposts itself on the seek bar,
        // so the loop ends by itself when playback stops; a missing bar ends it as well.
        progressUpdater = new Runnable() {

            @Override
            public final void run()
            {
                if(audioService != null)
                {
                    if(seekBar != null)
                    {
                        int position = audioService.getCurrentPosition();
                        // -1 from getCurrentPosition means no position. The bar still receives it,
                        // but the clock shows 0:00 instead of a formatted negative time.
                        if(position != -1)
                        {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        } else
                        {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }
                        // The next tick is scheduled only while the service reports playing.
                        if(audioService.isPlaying())
                            seekBar.postDelayed(progressUpdater, 1000L);
                    } else
                    {
                        isProgressUpdateScheduled();
                    }
                }
            }
        };
    }

    /**
     * Builds the "listening to" line for an item. The title is followed by artist, album and year
     * in brackets, joined by comma and space, and remote items then add the uri after a space.
     * Example: title "Song", no artist, album "A", year "1999" gives "Song (A, 1999)". Without a
     * title the uri alone is used, or an empty string; the result still goes through the
     * listening_to format in every case, including a null item.
     */
    private String getNowPlayingText(AudioItem audioitem)
    {
        String text;
        if(audioitem != null)
        {
            text = audioitem.title;
            if(text != null && text.length() > 0)
            {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracket is added only when at least one of the three details is non-empty.
                if(hasArtist || hasAlbum || hasYear)
                {
                    String details = text + " (";
                    if(hasArtist)
                    {
                        details = details + artist;
                        if(hasAlbum)
                            details = details + ", " + album;
                        if(hasYear)
                            details = details + ", " + year;
                    } else
                    if(hasAlbum)
                    {
                        details = details + album;
                        if(hasYear)
                            details = details + ", " + year;
                    } else
                    if(hasYear)
                        details = details + year;
                    text = details + ")";
                }
                // The length check always passes here, since text starts with a non-empty title.
                if(audioitem.isRemote())
                {
                    if(text.length() > 0)
                        text = text + " ";
                    text = text + audioitem.uri;
                }
            } else
            {
                String uri = audioitem.uri;
                if(uri != null && uri.length() > 0)
                    text = audioitem.uri;
                else
                    text = "";
            }
        } else
        {
            text = "";
        }
        return getString(com.mivorio.dev433056.app471224.R.string.listening_to, text);
    }

    /**
     * ringtoneType here is the context-menu code 1, 2 or 3, not a RingtoneManager type. The same
     * code serves as the permission request code, so onRequestPermissionsResult can map it back.
     * The pending pair is stored first because the permission answer arrives later, in another
     * callback.
     */
    private void requestSetSound(int ringtoneType, int itemIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;
        // Any result other than PERMISSION_GRANTED asks for storage access first, and the request
        // then finishes in onRequestPermissionsResult.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says a rationale should be shown, the confirm dialog explains
            // first. Otherwise the permission is requested straight away.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
                showConfirmDialog(getString(com.mivorio.dev433056.app471224.R.string.file_save_permission_request), new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which)
                    {
                        switch(which)
                        {
                        // Declining, or any other button, drops the pending request.
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingRingtoneType holds the code set at the top of this call and
                            // becomes the request code.
                            ActivityCompat.requestPermissions(Audio63685.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingRingtoneType);
                            break;

                        default:
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                }, new android.content.DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
            else
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, ringtoneType);
        } else
        {
            // With the permission held, the menu code maps to RingtoneManager's type: 1 ringtone,
            // 2 notification, 3 alarm. Other codes do nothing. The pending pair is cleared at
            // once, since no asynchronous step is left.
            switch(ringtoneType)
            {
            case 1:
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read Audio63685_playlist.json; the answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. maxAgeMillis goes out as MAX_AGE_MILLISECS: 86400000
     * ms (24 hours) from onCreate and onRestart, or 0 when track info is being restored.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev433056.app471224.Audio63685.PlaylistManager.action.LOAD", null, this, Audio63685_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev433056.app471224.PlaylistManager.extra.FILENAME", "Audio63685_playlist.json");
        intent.putExtra("com.mivorio.dev433056.app471224.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track-info fields from a stream metadata result. The title gets the stream title
     * after a blank line when there is one. The status block lists online or offline (any non-zero
     * status means online), current and unique listeners, peak, maximum and bitrate, one per line.
     * Artist, album and year are always blanked, so their dialog sections stay hidden on this
     * path.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo result)
    {
        // A result counts only when it is non-null and is not the ShoutcastInfo.empty() instance; the
        // comparison is by identity.
        if(result != null && result != ShoutcastInfo.empty())
        {
            // The platform line separator joins the title and status lines.
            String newline = System.getProperty("line.separator");
            if(result.getStreamTitle().length() > 0)
                trackInfoTitle = item.title + newline + newline + result.getStreamTitle();
            else
                trackInfoTitle = item.title;
            trackInfoShoutcast = (new StringBuilder())
                    .append(result.status != 0
                    ? getString(com.mivorio.dev433056.app471224.R.string.metadata_status_online)
                    : getString(com.mivorio.dev433056.app471224.R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(com.mivorio.dev433056.app471224.R.string.metadata_current_listeners,
                    Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(newline)
                    .append(getString(com.mivorio.dev433056.app471224.R.string.metadata_peak_listeners,
                    Integer.valueOf(result.peakListeners))).append(newline)
                    .append(getString(com.mivorio.dev433056.app471224.R.string.metadata_max_listeners,
                    Integer.valueOf(result.maxListeners))).append(newline)
                    .append(getString(com.mivorio.dev433056.app471224.R.string.metadata_bitrate,
                    Integer.valueOf(result.bitrate))).toString();
        } else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the earlier fetch state, then on the handler's thread swaps the progress dialog for
     * the track-info dialog. removeDialog(3) discards the progress dialog, and showDialog(2) leads
     * to onPrepareDialog, which reads the fields that setTrackInfo has just written. The scroll
     * offset is set to 0 for a fresh result.
     */
    void showShoutcast(final AudioItem item, final ShoutcastInfo result)
    {
        getUnknownArtistAlbumTitle();
        if(handler != null)
            handler.post(new Runnable() {

                @Override
                public final void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
    }

    /**
     * showShoutcast calls this before posting, so trackInfoTask is already null if the progress
     * dialog's cancel listener runs afterwards.
     */
    void getUnknownArtistAlbumTitle()
    {
        // Ends the pending fetch and forgets the earlier result's scroll offset and art before a
        // new result fills the track info.
        trackInfoTask = null;
        pendingTrackItem = null;
        trackInfoScrollY = 0;
        trackInfoPicture = null;
        trackInfoArt = null;
    }

    void showAlbumCoverIfAbleAndEnabled()
    {
        // The embedded picture becomes the art only when it decodes; otherwise there is none.
        if(ALBUM_COVER_ENABLED && trackInfoPicture != null)
            trackInfoArt = BitmapFactory.decodeByteArray(trackInfoPicture, 0, trackInfoPicture.length);
        else
            trackInfoArt = null;
    }

    /**
     * Puts trackInfoArt into the dialog's image view; a null bitmap hides the view with GONE, so
     * it takes no space.
     */
    void showArt()
    {
        if(trackInfoView != null)
        {
            ImageView art = trackInfoView.findViewById(com.mivorio.dev433056.app471224.R.id.art);
            if(art != null)
            {
                art.setImageBitmap(trackInfoArt);
                art.setVisibility(trackInfoArt != null ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Shuffle on draws the icon in defaultColor. Sequential and any other mode reset the icon and
     * use tintColor, the secondary colour from applyThemeColors.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shufflemode)
    {
        ImageButton imagebutton = findViewById(com.mivorio.dev433056.app471224.R.id.indicator_shuffle);
        if(imagebutton != null)
            switch(shufflemode)
            {
            case SEQUENTIAL:
                imagebutton.setImageDrawable(getResources().getDrawable(com.mivorio.dev433056.app471224.R.drawable.ic_shuffle_black_24dp));
                imagebutton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                imagebutton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                imagebutton.setImageDrawable(getResources().getDrawable(com.mivorio.dev433056.app471224.R.drawable.ic_shuffle_black_24dp));
                imagebutton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, stores it under
     * PLAYLIST_MODE and redraws the indicator. The service's list is shuffled only when there is
     * no activity playlist or the two lists do not have the same tracks, since the activity's list
     * was shuffled just above.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String message)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = shufflemode;
            if(shufflemode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist serviceplaylist;
        if(audioService != null)
            serviceplaylist = audioService.getPlaylist();
        else
            serviceplaylist = null;
        if(serviceplaylist != null)
        {
            serviceplaylist.shuffleMode = shufflemode;
            if(shufflemode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceplaylist.hasSameTracks(playlist)))
                serviceplaylist.shuffle();
        }
        updateShuffleIndicator(shufflemode);
        // The shared AudioActivity file is the one getShuffleMode reads; commit writes it to disk
        // before returning.
        SharedPreferences sharedpreferences = getSharedPreferences("com.mivorio.dev433056.app471224.AudioActivity", Context.MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        // The menu handlers pass null, so only the toolbar button shows a toast.
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF uses tintColor. ONE_TRACK switches to the repeat-one icon and ALL_TRACKS keeps the plain
     * icon, both drawn in defaultColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatmode)
    {
        ImageView imageview = findViewById(com.mivorio.dev433056.app471224.R.id.indicator_repeat);
        if(imageview != null)
            switch(repeatmode)
            {
            case OFF:
                imageview.setImageDrawable(getResources().getDrawable(com.mivorio.dev433056.app471224.R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                imageview.setImageDrawable(getResources().getDrawable(com.mivorio.dev433056.app471224.R.drawable.ic_repeat_one_black_24dp));
                imageview.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                imageview.setImageDrawable(getResources().getDrawable(com.mivorio.dev433056.app471224.R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(ThemeAttributes.getColor(this, com.mivorio.dev433056.app471224.R.attr.colorPrimary));
                imageview.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                imageview.setImageDrawable(getResources().getDrawable(com.mivorio.dev433056.app471224.R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
    }

    /**
     * Unlike shuffle, repeat goes to the service through setRepeatMode rather than to the
     * service's playlist object, and to the activity's playlist field. It is stored under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String message)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatmode);
        if(playlist != null)
            playlist.repeatMode = repeatmode;
        updateRepeatIndicator(repeatmode);
        SharedPreferences sharedpreferences = getSharedPreferences("com.mivorio.dev433056.app471224.AudioActivity", Context.MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Back or an outside touch goes to the cancel listener
     * instead.
     */
    private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener clickListener, android.content.DialogInterface.OnCancelListener cancelListener)
    {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean servicePlaying)
    {
        // Exactly one of play and pause is visible. Pause shows only when servicePlaying is set
        // and the service plays this playlist.
        boolean playing = servicePlaying && isPlayingCurrentPlaylist();
        // Button views are looked up once and cached in fields; onCreate usually fills them first.
        if(playButton == null)
            playButton = findViewById(com.mivorio.dev433056.app471224.R.id.play);
        if(playButton != null)
            if(playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if(pauseButton == null)
            pauseButton = findViewById(com.mivorio.dev433056.app471224.R.id.pause);
        if(pauseButton != null)
            if(playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    // Placeholder check that is always on in this build
    private static boolean isSeekBarRefreshNeeded()
    {
        return true;
    }

    /**
     * True only when the cache service is bound and a file exists at its path for the uri. A null
     * or empty uri gives false without asking the service.
     */
    private boolean isCachedFileAvailable(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * True for any non-null uri other than lastBadHtml. onPrepareDialog uses it to skip fetching a
     * live stream whose uri is stored there.
     */
    private boolean isNewHtml(String uri)
    {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * First step when WRITE_SETTINGS is missing. The confirm dialog leads to the system screen for
     * managing this package's write-settings access with request code 50, and onActivityResult
     * resumes the flow if access was given. The pending pair carries the menu code and row across
     * that round trip; declining or cancelling clears it.
     */
    private void requestWriteSettings(int ringtoneType, int itemIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(com.mivorio.dev433056.app471224.R.string.write_settings_permission_request), new android.content.DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialoginterface, int which)
            {
                switch(which)
                {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.mivorio.dev433056.app471224"));
                    startActivityForResult(intent, 50);
                    break;

                default:
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                    break;
                }
            }
        }, new android.content.DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialoginterface)
            {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    // Hands the loaded playlist to the player, keeping the player's current track selected
    private void restorePlaylistPlayer(Playlist newplaylist)
    {
        if(audioService != null && newplaylist != null)
        {
            Playlist current = audioService.getPlaylist();
            if(current != null)
            {
                Playlist.checkState();
                // When the service's playlist is not the same as the activity's playlist and comes
                // from another source, the method returns without touching the service, which
                // keeps playing its own list.
                if(!current.isSameAs(playlist))
                {
                    if(!current.hasSameSource(newplaylist))
                        return;
                    int index = current.getCurrentIndex();
                    // The service's stored index is trusted only while the new playlist holds the item
                    // actually playing there. Otherwise the playing item is looked up in the new
                    // playlist, first by equality, then by uri. When that lookup gives -1,
                    // isValidIndex leaves the new playlist's index unchanged.
                    if(index == -1 || !AudioItem.areEqual(newplaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if(item != null)
                        {
                            index = newplaylist.indexOf(item);
                            if(index == -1)
                                index = newplaylist.indexOfUri(item.uri);
                        } else
                        {
                            index = -1;
                        }
                    }
                    if(newplaylist.isValidIndex(index))
                        newplaylist.setCurrentIndex(index);
                }
                // Copied whenever the service had a playlist, so savePlaylistState later stores it
                // as playerState.
                newplaylist.playerState = audioService.getPlaybackState();
            }
            // A service with no playlist at all simply receives the new one.
            audioService.setPlaylist(newplaylist);
            audioService.resumePosition = 0;
        }
    }

    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            // One Toast is reused, so quick messages replace the text instead of queuing.
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Placeholder check that is always off in this build
    private static boolean isProgressUpdateScheduled()
    {
        return false;
    }

    /**
     * Picks the controls' colours. defaultColor is the given colour, or for -1 the toolbar theme's
     * primary colour, left unchanged when the theme attribute is 0. tintColor is the toolbar
     * theme's secondary colour, with defaultColor as fallback argument, or defaultColor itself
     * when there is no theme. Buttons, title and times take defaultColor; the shuffle and repeat
     * indicators take tintColor.
     */
    private void applyThemeColors(int color)
    {
        if(color != -1)
        {
            defaultColor = color;
        } else
        {
            int toolbarTheme = ThemeAttributes.getResourceId(this, com.mivorio.dev433056.app471224.R.attr.toolbar_theme);
            if(toolbarTheme != 0)
                defaultColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.getThemedContext(this, toolbarTheme));
        }
        tintColor = defaultColor;
        int toolbarTheme = ThemeAttributes.getResourceId(this, com.mivorio.dev433056.app471224.R.attr.toolbar_theme);
        if(toolbarTheme != 0)
            tintColor = ThemeAttributes.getSecondaryColor(ThemeAttributes.getThemedContext(this, toolbarTheme), defaultColor);
        ImageView imageview = findViewById(com.mivorio.dev433056.app471224.R.id.play);
        if(imageview != null)
            imageview.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        imageview = findViewById(com.mivorio.dev433056.app471224.R.id.pause);
        if(imageview != null)
            imageview.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        TextView textview = findViewById(com.mivorio.dev433056.app471224.R.id.track_title);
        if(textview != null)
            textview.setTextColor(defaultColor);
        textview = findViewById(com.mivorio.dev433056.app471224.R.id.time_current);
        if(textview != null)
            textview.setTextColor(defaultColor);
        imageview = findViewById(com.mivorio.dev433056.app471224.R.id.prev);
        if(imageview != null)
            imageview.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        imageview = findViewById(com.mivorio.dev433056.app471224.R.id.next);
        if(imageview != null)
            imageview.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
        imageview = findViewById(com.mivorio.dev433056.app471224.R.id.indicator_shuffle);
        if(imageview != null)
            imageview.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        imageview = findViewById(com.mivorio.dev433056.app471224.R.id.indicator_repeat);
        if(imageview != null)
            imageview.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        textview = findViewById(com.mivorio.dev433056.app471224.R.id.time_total);
        if(textview != null)
            textview.setTextColor(defaultColor);
    }

    /**
     * Checks run in this order: storage mounted, playlist present, valid row, not a live stream,
     * and for ringtones a phone radio. Only then does SetRingtoneService receive the item, the
     * playlist folder and the RingtoneManager type. ringtoneType must be one of the three
     * RingtoneManager types, since getSoundTypeName throws for others.
     */
    private void setRingtone(int itemIndex, int ringtoneType)
    {
        // External storage must be mounted. Every failure path shows a long toast instead of
        // starting the service.
        if("mounted".equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem audioitem;
                if(playlist.isValidIndex(itemIndex))
                    audioitem = playlist.getItem(itemIndex);
                else
                    audioitem = null;
                if(audioitem != null)
                {
                    if(audioitem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(com.mivorio.dev433056.app471224.R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else
                    if(!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Notification and alarm sounds are allowed without a phone radio; only
                        // the ringtone is refused.
                        Toast.makeText(this, com.mivorio.dev433056.app471224.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev433056.app471224.SetRingtoneService.AUDIO_ITEM", audioitem);
                        intent.putExtra("com.mivorio.dev433056.app471224.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev433056.app471224.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else
                {
                    Toast.makeText(this, com.mivorio.dev433056.app471224.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, com.mivorio.dev433056.app471224.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            Toast.makeText(this, getString(com.mivorio.dev433056.app471224.R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time)
    {
        if(totalTimeView == null)
            totalTimeView = findViewById(com.mivorio.dev433056.app471224.R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(time);
    }

    // Placeholder check that is always on in this build
    private static boolean isNowPlayingTextEnabled()
    {
        return true;
    }

    /**
     * Starts the track at index in the service. Called for row taps, context groups 14 and 15, and
     * the pending start after binding.
     */
    private void playTrack(int index)
    {
        if(playlist != null)
            playlist.setCurrentIndex(index);
        // The playlist index moves even when nothing plays. Playback needs an adapter row at index
        // and a bound service.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
        {
            // The service receives this playlist and auto-advance is turned off before the play
            // intent carries TRACK_INDEX.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoAdvance(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev433056.app471224.extra.TRACK_INDEX", index);
            startService(intent);
            // titleView is dropped so the next updateSeekBar reads the service's now-playing text
            // into the title.
            titleView = null;
            // If the service is not bound yet, the same play intent is used for binding, and
            // onServiceConnected then brings the seek bar up to date.
            if(!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else
            {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTime(String time)
    {
        if(currentTimeView == null)
            currentTimeView = findViewById(com.mivorio.dev433056.app471224.R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(time);
    }

    // Placeholder check that is always off in this build
    private static boolean isCacheRefreshNeeded()
    {
        return false;
    }

    /**
     * Lower-cases the fixed prefix, so the result is "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int ringtoneType)
    {
        // Takes a RingtoneManager type, not a context-menu code. Any other value throws
        // IllegalArgumentException.
        switch(ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(com.mivorio.dev433056.app471224.R.string.ringtone);

        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(com.mivorio.dev433056.app471224.R.string.notification_sound);

        case RingtoneManager.TYPE_ALARM:
            return getString(com.mivorio.dev433056.app471224.R.string.alarm_sound);

        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * statusText keeps the last title, so onSaveInstanceState can restore it and the stop handlers
     * can compare it with the no-track string.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if(titleView == null)
            titleView = findViewById(com.mivorio.dev433056.app471224.R.id.track_title);
        if(titleView != null)
            titleView.setText(text);
    }

    /**
     * Puts a playlist built only from id, modes and owner class into the manager's static slot. It
     * then asks the manager to fill it from the four resource arrays and save it to
     * Audio63685_playlist.json. The answer comes back as PLAYLIST_EXPANDED or ERROR, and the
     * refresh action spins until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev433056.app471224.Audio63685.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio63685_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
        playlistbuilder.id = "Audio63685/playlist_471224_433056_63685";
        playlistbuilder.creation = Playlist.PlaylistCreation.AUTOMATIC;
        playlistbuilder.shuffleMode = getShuffleMode();
        playlistbuilder.repeatMode = getRepeatMode();
        playlistbuilder.ownerClassName = getClass().getName();
        Audio63685_PlaylistManager.setCurrentPlaylist(playlistbuilder.build());
        intent.putExtra("com.mivorio.dev433056.app471224.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev433056.app471224.R.array.Audio63685_track_files);
        intent.putExtra("com.mivorio.dev433056.app471224.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev433056.app471224.R.array.Audio63685_track_titles);
        intent.putExtra("com.mivorio.dev433056.app471224.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev433056.app471224.R.array.Audio63685_track_descriptions);
        intent.putExtra("com.mivorio.dev433056.app471224.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev433056.app471224.R.array.Audio63685_track_types);
        intent.putExtra("com.mivorio.dev433056.app471224.PlaylistManager.extra.FILENAME", "Audio63685_playlist.json");
        intent.putExtra("com.mivorio.dev433056.app471224.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, so the adapter and
     * its listeners stay the same. The saved listIndex (0 when none) restores the scroll position
     * written by savePlaylistState.
     */
    private void refreshPlaylistView()
    {
        if(recyclerView != null)
        {
            if(recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.mivorio.dev433056.app471224.R.layout.audio_list_row_audio63685));
            } else
            {
                PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
                if(playlistadapter != null)
                    playlistadapter.setPlaylist(playlist);
            }
            SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
            if(sharedpreferences != null)
            {
                int listIndex = sharedpreferences.getInt("listIndex", 0);
                if(layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }
            // With pendingRefresh set, track 0 starts when the service is stopped, or paused on
            // another source; a service that is playing keeps playing. The flag is cleared either
            // way.
            if(pendingRefresh && playlist != null && audioService != null)
            {
                boolean sameSource = playlist.hasSameSource(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !sameSource)
                    playTrack(0);
                pendingRefresh = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared AudioActivity file, with OFF as default. valueOf returns a
     * constant or throws for an unknown stored name, so repeatmode is null only when
     * getSharedPreferences gives null, and only then do the playlist and service fallbacks apply.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatmode = null;
        SharedPreferences sharedpreferences = getSharedPreferences("com.mivorio.dev433056.app471224.AudioActivity", Context.MODE_PRIVATE);
        if(sharedpreferences != null)
            repeatmode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if(repeatmode == null)
            if(playlist != null)
                repeatmode = playlist.repeatMode;
            else
            if(audioService != null)
                repeatmode = audioService.getRepeatMode();
            else
                repeatmode = Playlist.RepeatMode.OFF;
        return repeatmode;
    }

    /**
     * Mirrors getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shufflemode = null;
        SharedPreferences sharedpreferences = getSharedPreferences("com.mivorio.dev433056.app471224.AudioActivity", Context.MODE_PRIVATE);
        if(sharedpreferences != null)
            shufflemode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if(shufflemode == null)
            if(playlist != null)
                shufflemode = playlist.shuffleMode;
            else
            if(audioService != null)
                shufflemode = audioService.getShuffleMode();
            else
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        return shufflemode;
    }

    /**
     * Writes to the activity's own preferences from getPreferences, not the shared AudioActivity
     * file. It stores the first fully visible row and, when a playlist exists, its player state
     * and current index. Nothing is saved without a layout manager.
     */
    private void savePlaylistState()
    {
        if(layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row was fully visible, so 0 is stored to keep scrollToPosition
            // valid.
            if(listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences sharedpreferences = getPreferences(Context.MODE_PRIVATE);
            if(sharedpreferences != null)
            {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist comes from the same source as this activity's, whether the
     * service is playing, paused or stopped. Receivers and buttons use it to decide whether to act
     * on the service.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist());
    }

    /**
     * Before API 23 the settings permission is granted at install, so true is returned without
     * asking.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Forces the time visible after stopping, so a tick that hid it does not leave it hidden.
     */
    private void stopBlinking()
    {
        if(blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasPhoneService()
    {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
        // A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE reports none.
        return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists. Before the menu is built,
     * refreshPending records the request and onCreateOptionsMenu replays it.
     */
    private void showRefreshAction()
    {
        if(refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else
        {
            refreshPending = true;
        }
    }

    /**
     * Always clears refreshPending, so onSaveInstanceState does not store a finished request.
     */
    private void hideRefreshAction()
    {
        if(refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshPending = false;
    }

    /**
     * Unlike updateSeekBar, it keeps the bar's enabled state and maximum.
     */
    private void resetSeekBar()
    {
        if(seekBar == null)
            seekBar = findViewById(com.mivorio.dev433056.app471224.R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Brings the bar in line with the service. It is enabled only when the service plays this
     * playlist's source. When the service is prepared, the max becomes the duration, progress and
     * both times come from the service with -1 read as 0:00, and the progress loop starts if
     * playing. The seek listener is set again on each call.
     */
    private void updateSeekBar()
    {
        // Looked up on every call because onStop clears the field.
        seekBar = findViewById(com.mivorio.dev433056.app471224.R.id.seekbar);
        if(seekBar != null)
        {
            if(audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if(audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    if(titleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getCurrentPosition();
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if(duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
                    {
                        // Only user drags reach the service. setProgress calls from the receivers
                        // and the progress loop arrive with fromUser false and leave the service
                        // alone.
                        if(fromUser && audioService != null)
                        {
                            if(isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar)
                    {
                    }
                });
                // Play/pause visibility follows the service here, after the bar is set.
                updatePlayPauseButtons(audioService.isPlaying());
            } else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Puts the activity's playlist into the manager's static slot and asks the manager to write it
     * to Audio63685_playlist.json; the PLAYLIST_SAVED reply needs no action here.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev433056.app471224.Audio63685.PlaylistManager.action.SAVE", null, this, Audio63685_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev433056.app471224.PlaylistManager.extra.FILENAME", "Audio63685_playlist.json");
        Audio63685_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if(blinker != null)
            blinker.start();
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(position >= 0)
        {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Group ids carry the action and item ids carry the row, so onContextItemSelected reads the
     * row back from getItemId. Groups used here: 6 track info (only when the row has an item), 1
     * ringtone (also needs a phone radio), 2 notification, 3 alarm, 4 share. An invalid position
     * gives an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int position)
    {
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioitem = playlist.getItem(position);
            if(audioitem != null)
            {
                contextmenu.setHeaderTitle(audioitem.title);
                contextmenu.add(6, position, 0, com.mivorio.dev433056.app471224.R.string.audio_context_menu_track_info);
            } else
            {
                contextmenu.setHeaderTitle(com.mivorio.dev433056.app471224.R.string.audio_context_menu_title);
            }
            if(ringtoneEnabled && hasPhoneService())
                contextmenu.add(1, position, 0, com.mivorio.dev433056.app471224.R.string.audio_context_menu_ringtone);
            if(notificationEnabled)
                contextmenu.add(2, position, 0, com.mivorio.dev433056.app471224.R.string.audio_context_menu_notification_sound);
            if(alarmEnabled)
                contextmenu.add(3, position, 0, com.mivorio.dev433056.app471224.R.string.audio_context_menu_alarm_sound);
            if(shareEnabled)
                contextmenu.add(4, position, 0, com.mivorio.dev433056.app471224.R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(com.mivorio.dev433056.app471224.R.string.Audio63685_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(com.mivorio.dev433056.app471224.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettings. If access is now
     * granted and a menu code and row are pending, the flow goes on to the storage permission step
     * in requestSetSound; otherwise the pending pair is dropped. The superclass receives every
     * result, including 50.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if(requestCode == 50)
            if(canWriteSettings())
            {
                if(pendingRingtoneType != -1 && pendingItemIndex != -1)
                    requestSetSound(pendingRingtoneType, pendingItemIndex);
            } else
            {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if(view != null)
        {
            int viewId = view.getId();
            if(viewId == com.mivorio.dev433056.app471224.R.id.play)
            {
                // Play hands the activity's playlist to the service and starts it at the
                // playlist's current index (0 without a playlist), so pressing play also switches
                // the service to this list.
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev433056.app471224.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev433056.app471224.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else
            if(viewId == com.mivorio.dev433056.app471224.R.id.pause)
            {
                if(audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else
            if(viewId == com.mivorio.dev433056.app471224.R.id.stop)
            {
                if(audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } else
            if(viewId == com.mivorio.dev433056.app471224.R.id.prev)
            {
                // Prev and next go to the service only while it plays this source. Otherwise they
                // just move the activity's playlist cursor and redraw the rows, without starting
                // playback.
                if(isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                } else
                if(playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(this, com.mivorio.dev433056.app471224.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if(viewId == com.mivorio.dev433056.app471224.R.id.next)
            {
                if(isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                } else
                if(playlist != null)
                {
                    playlist.moveNext(Playlist.PlaylistTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(this, com.mivorio.dev433056.app471224.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if(viewId == com.mivorio.dev433056.app471224.R.id.indicator_shuffle)
            {
                // The shuffle button toggles between the two modes, reading the current one from
                // preferences.
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev433056.app471224.R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev433056.app471224.R.string.audio_shuffle_is_off));
            } else
            if(viewId == com.mivorio.dev433056.app471224.R.id.indicator_repeat)
            {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch(getRepeatMode())
                {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev433056.app471224.R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev433056.app471224.R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev433056.app471224.R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        // The item id is the row set in onCreateItemContextMenu; -1 goes to the superclass.
        int itemIndex = menuitem.getItemId();
        boolean handled;
        if(itemIndex != -1)
        {
            switch(menuitem.getGroupId())
            {
            // Ringtone, notification and alarm share one flow. Without WRITE_SETTINGS the settings
            // screen is asked for first, otherwise the storage permission step runs. The group
            // code 1 to 3 travels on as both the pending type and the permission request code.
            case 1:
                if(ringtoneEnabled)
                {
                    if(canWriteSettings())
                        requestSetSound(1, itemIndex);
                    else
                        requestWriteSettings(1, itemIndex);
                }
                break;

            case 2:
                if(notificationEnabled)
                {
                    if(canWriteSettings())
                        requestSetSound(2, itemIndex);
                    else
                        requestWriteSettings(2, itemIndex);
                }
                break;

            case 3:
                if(alarmEnabled)
                {
                    if(canWriteSettings())
                        requestSetSound(3, itemIndex);
                    else
                        requestWriteSettings(3, itemIndex);
                }
                break;

            case 4:
                if(shareEnabled)
                {
                    Intent intent;
                    if(playlist != null)
                    {
                        // The share text comes from getNowPlayingText for the row, with the
                        // app-name line used when that text is empty.
                        AudioItem audioitem = playlist.getItem(itemIndex);
                        if(audioitem != null)
                        {
                            String nowPlaying = getNowPlayingText(audioitem);
                            String shareText = nowPlaying.length() == 0
                                    ? getString(com.mivorio.dev433056.app471224.R.string.listening_to, ActivityResources.getAppName(this, themeId)) : nowPlaying;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else
                        {
                            Toast.makeText(this, com.mivorio.dev433056.app471224.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else
                    {
                        Toast.makeText(this, com.mivorio.dev433056.app471224.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if(intent != null)
                        startActivity(intent);
                }
                break;

            case 6:
                if(playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(itemIndex);
                    if(audioitem != null)
                    {
                        audioitem.type.isLiveStream();
                        // The chosen item is stored before showDialog(3), because onPrepareDialog
                        // reads pendingTrackItem to start the fetch.
                        pendingTrackItem = audioitem;
                        showDialog(3);
                    }
                }
                break;

            // Group 11 downloads with AUTOPLAY true and group 12 with false. A bound cache service
            // is called directly; otherwise a DOWNLOAD intent starts the service with the uri and
            // the flag.
            case 11:
                if(playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(itemIndex);
                    if(audioitem != null && audioitem.isCacheable() && !audioitem.type.isLiveStream())
                    {
                        if(cacheService != null)
                        {
                            cacheService.download(audioitem.uri, false, true);
                        } else
                        {
                            Intent intent = new Intent("com.mivorio.dev433056.app471224.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev433056.app471224.extra.FROM_URI", audioitem.uri);
                            intent.putExtra("com.mivorio.dev433056.app471224.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                if(playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(itemIndex);
                    if(audioitem != null && audioitem.isCacheable() && !audioitem.type.isLiveStream())
                    {
                        if(cacheService != null)
                        {
                            cacheService.download(audioitem.uri, false, false);
                            // This break leaves the switch, so handled still becomes true below.
                            break;
                        }
                        Intent intent = new Intent("com.mivorio.dev433056.app471224.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev433056.app471224.extra.FROM_URI", audioitem.uri);
                        intent.putExtra("com.mivorio.dev433056.app471224.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;

            case 13:
                // Cancelling needs a bound cache service; without one nothing happens.
                if(playlist != null && cacheService != null)
                {
                    AudioItem audioitem = playlist.getItem(itemIndex);
                    if(audioitem != null)
                        cacheService.cancelDownload(audioitem.uri);
                }
                break;

            case 14:
                // Groups 14 and 15 both start the row's track.
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop act only when the row is the service's current item on this
                // source. Resume position and auto-advance are reset before the intent goes out.
                if(audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                {
                    audioService.resumePosition = 0;
                    audioService.setAutoAdvance(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if(audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                {
                    audioService.resumePosition = 0;
                    audioService.setAutoAdvance(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                if(audioService != null && playlist != null)
                {
                    boolean changed;
                    // Restart seeks the service to 0 when the row is current here, and resets the
                    // row's cached progress when the cache service is bound. The rows are redrawn
                    // only when one of these happened.
                    if(playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                    {
                        audioService.resumePosition = 0;
                        audioService.setAutoAdvance(false);
                        audioService.seekTo(0);
                        if(cacheService != null)
                            cacheService.setProgress(playlist.getItemUri(itemIndex), 0);
                        changed = true;
                    } else
                    if(cacheService != null)
                    {
                        cacheService.setProgress(playlist.getItemUri(itemIndex), 0);
                        changed = true;
                    } else
                    {
                        changed = false;
                    }
                    if(changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                if(playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(itemIndex);
                    if(audioitem != null)
                    {
                        // Delete calls the cache service directly when bound, and otherwise sends
                        // a DELETE intent with the uri.
                        if(cacheService != null)
                        {
                            cacheService.deleteFile(audioitem.uri);
                            break;
                        }
                        Intent intent = new Intent("com.mivorio.dev433056.app471224.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev433056.app471224.extra.FROM_URI", audioitem.uri);
                        startService(intent);
                    }
                }
                break;

            // Unknown groups return the superclass result directly and skip handled = true.
            default:
                return super.onContextItemSelected(menuitem);
            }
            handled = true;
        } else
        {
            handled = super.onContextItemSelected(menuitem);
        }
        return handled;
    }

    /**
     * The order matters here. The controls stub is inflated before the buttons are looked up, the
     * recycler and layout manager exist before any playlist is shown, and saved state is read
     * before choosing how to load the playlist.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setToolbarTitle(com.mivorio.dev433056.app471224.R.string.Audio63685_activity_title);
        ViewStub viewstub = findViewById(com.mivorio.dev433056.app471224.R.id.music_controls);
        if(viewstub != null)
        {
            viewstub.setLayoutResource(com.mivorio.dev433056.app471224.R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps its own root id. onToolbarSwatchReady finds
            // it as R.id.music_controls.
            viewstub.setInflatedId(View.NO_ID);
            // A failed inflate hides the stub.
            if(viewstub.inflate() == null)
                viewstub.setVisibility(View.GONE);
        }
        if(playButton == null)
            playButton = findViewById(com.mivorio.dev433056.app471224.R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = findViewById(com.mivorio.dev433056.app471224.R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = findViewById(com.mivorio.dev433056.app471224.R.id.prev);
        if(button != null)
            button.setOnClickListener(this);
        button = findViewById(com.mivorio.dev433056.app471224.R.id.next);
        if(button != null)
            button.setOnClickListener(this);
        button = findViewById(com.mivorio.dev433056.app471224.R.id.indicator_shuffle);
        if(button != null)
            button.setOnClickListener(this);
        button = findViewById(com.mivorio.dev433056.app471224.R.id.indicator_repeat);
        if(button != null)
            button.setOnClickListener(this);
        recyclerView = findViewById(com.mivorio.dev433056.app471224.R.id.recycler);
        // Fixed size tells the recycler that changes in the adapter never resize it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The theme is looked up once; the field initialiser and the constructor both start at -1.
        if(themeId == -1)
            themeId = ActivityResources.getThemeId(this);
        boolean trackInfoRestored;
        if(bundle != null)
        {
            // trackInfoRestored becomes true when the track-info dialog was open or its fetch was
            // still pending when state was saved.
            boolean wasShowing = showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
            trackInfoRestored = pendingTrackItem != null ? true : wasShowing;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            refreshPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            trackInfoRestored = false;
        }
        // Starts false on every create.
        pendingRefresh = false;
        // When the manager is not already loading, expandable lists are loaded from file and other
        // lists are built at once from the four resource arrays. While it is loading, the pending
        // broadcast delivers the playlist, and only the flags are set here.
        if(!Audio63685_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev433056.app471224.R.array.Audio63685_track_types, com.mivorio.dev433056.app471224.R.array.Audio63685_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // A fresh start sends the 86400000 ms (24 hour) age. When the track-info dialog
                // was open or a fetch was pending, 0 is sent instead.
                loadPlaylist(!showingTrackInfo && !trackInfoRestored ? 86400000L : 0L);
            } else
            {
                Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
                playlistbuilder.id = "Audio63685/playlist_471224_433056_63685";
                Playlist.PlaylistBuilder builder = playlistbuilder.fromResources(this, com.mivorio.dev433056.app471224.R.array.Audio63685_track_files, com.mivorio.dev433056.app471224.R.array.Audio63685_track_titles, com.mivorio.dev433056.app471224.R.array.Audio63685_track_descriptions, com.mivorio.dev433056.app471224.R.array.Audio63685_track_types);
                builder.creation = Playlist.PlaylistCreation.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else
        {
            // Without saved state the expandable and refresh flags are recomputed from the
            // resources; with saved state the bundle's values stand.
            if(bundle == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev433056.app471224.R.array.Audio63685_track_types, com.mivorio.dev433056.app471224.R.array.Audio63685_track_files);
            // A running expansion shows the refresh spinner, or records it in refreshPending until
            // the menu exists.
            if(Audio63685_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        // The volume keys control media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, findViewById(com.mivorio.dev433056.app471224.R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if(display != null)
            rotation = display.getRotation();
        // -1 takes colours from the toolbar theme until onToolbarSwatchReady supplies a title
        // colour.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info view and dialog 3 the indeterminate progress shown while
     * fetching. Both are built here and filled or started in onPrepareDialog each time they are
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id)
        {
        case 2:
            // Kept in a field so showArt, onPrepareDialog and onSaveInstanceState can reach the
            // dialog's views.
            trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev433056.app471224.R.layout.audio_track_info, null);
            dialog = (new AlertDialog.Builder(this)).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialoginterface, int which)
                {
                    // OK and cancel both clear showingTrackInfo, so the dialog is not marked for
                    // restore.
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    showingTrackInfo = false;
                }
            }).create();
            break;

        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            dialog = progressdialog;
            progressdialog.setMessage(getString(com.mivorio.dev433056.app471224.R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    // Cancelling cancels a running fetch. After a finished fetch, its helper
                    // has already cleared the task and nothing happens.
                    if(trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(com.mivorio.dev433056.app471224.R.menu.audio_list_options_menu, menu);
        // The share item always shows as an action, or is removed when sharing is off.
        if(shareMenuEnabled)
        {
            MenuItem menuitem = menu.findItem(com.mivorio.dev433056.app471224.R.id.share);
            if(menuitem != null)
            {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(menuitem != null)
                {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(com.mivorio.dev433056.app471224.R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(com.mivorio.dev433056.app471224.R.id.share);
        }
        // refreshMenuItem is kept only when refresh is needed. A request recorded in
        // refreshPending before the menu existed is replayed here.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(com.mivorio.dev433056.app471224.R.id.refresh);
            if(refreshPending)
                showRefreshAction();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev433056.app471224.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // A running fetch is cancelled and the pending item dropped; the service reference is
        // cleared after unbinding has already happened in onStop.
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean handled;
        switch(menuitem.getItemId())
        {
        case com.mivorio.dev433056.app471224.R.id.share:
        {
            String nowPlaying = "";
            // With a prepared service, the share text is the service's now-playing text plus the
            // uri for remote items. Otherwise it comes from the playlist's current item, and the
            // app-name line is the last fallback.
            if(audioService != null && audioService.isPrepared())
            {
                String text = audioService.getNowPlayingText();
                if(text != null && text.length() > 0 && !text.equals(getString(com.mivorio.dev433056.app471224.R.string.no_track)))
                    nowPlaying = getString(com.mivorio.dev433056.app471224.R.string.listening_to, text);
                AudioItem audioitem = audioService.getCurrentItem();
                if(audioitem != null && audioitem.isRemote())
                {
                    if(nowPlaying.length() > 0)
                        nowPlaying = nowPlaying + " ";
                    nowPlaying = nowPlaying + audioitem.uri;
                }
            } else
            if(playlist != null && playlist.getCurrentIndex() != -1)
            {
                nowPlaying = getNowPlayingText(playlist.getCurrentItem());
            }
            String shareText = nowPlaying.length() == 0
                    ? getString(com.mivorio.dev433056.app471224.R.string.listening_to, ActivityResources.getAppName(this, themeId)) : nowPlaying;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(intent);
            handled = true;
            break;
        }

        case com.mivorio.dev433056.app471224.R.id.stop:
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;

        case com.mivorio.dev433056.app471224.R.id.refresh:
            // The scroll position is saved before the list is rebuilt by the expand request.
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case com.mivorio.dev433056.app471224.R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            // handled stays false, so the superclass also handles these items.
            handled = false;
            break;

        case com.mivorio.dev433056.app471224.R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case com.mivorio.dev433056.app471224.R.id.repeat_mode_off:
            // The repeat items need a playlist; without one handled stays false and the superclass
            // receives the item.
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case com.mivorio.dev433056.app471224.R.id.repeat_mode_single:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case com.mivorio.dev433056.app471224.R.id.repeat_mode_all:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case com.mivorio.dev433056.app471224.R.id.goto_current_track:
            Toast.makeText(this, com.mivorio.dev433056.app471224.R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(menuitem);
    }

    @Override
    protected void onPause()
    {
        // The scroll position and player state are saved on every pause. retainingInstance is
        // reset here and set again only by onRetainCustomNonConfigurationInstance during a
        // configuration change.
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == 2)
        {
            // Each section is shown only when its text is non-empty; its heading and divider are
            // hidden with it.
            if(showingTrackInfo && trackInfoView != null)
            {
                showArt();
                // An empty title falls back to the track_has_no_title string rather than being
                // hidden like the other sections.
                TextView textview = trackInfoView.findViewById(com.mivorio.dev433056.app471224.R.id.title_text);
                if(textview != null)
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textview.setText(trackInfoTitle);
                    else
                        textview.setText(getString(com.mivorio.dev433056.app471224.R.string.track_has_no_title));
                View heading = trackInfoView.findViewById(com.mivorio.dev433056.app471224.R.id.artist_heading);
                View line = trackInfoView.findViewById(com.mivorio.dev433056.app471224.R.id.artist_line);
                TextView text = trackInfoView.findViewById(com.mivorio.dev433056.app471224.R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(com.mivorio.dev433056.app471224.R.id.album_heading);
                line = trackInfoView.findViewById(com.mivorio.dev433056.app471224.R.id.album_line);
                text = trackInfoView.findViewById(com.mivorio.dev433056.app471224.R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(com.mivorio.dev433056.app471224.R.id.year_heading);
                line = trackInfoView.findViewById(com.mivorio.dev433056.app471224.R.id.year_line);
                text = trackInfoView.findViewById(com.mivorio.dev433056.app471224.R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(com.mivorio.dev433056.app471224.R.id.shoutcast_heading);
                line = trackInfoView.findViewById(com.mivorio.dev433056.app471224.R.id.shoutcast_line);
                text = trackInfoView.findViewById(com.mivorio.dev433056.app471224.R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(text != null)
                        text.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(com.mivorio.dev433056.app471224.R.id.description_heading);
                line = trackInfoView.findViewById(com.mivorio.dev433056.app471224.R.id.description_line);
                text = trackInfoView.findViewById(com.mivorio.dev433056.app471224.R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollview = trackInfoView.findViewById(com.mivorio.dev433056.app471224.R.id.scrollview);
                        // The scroll is posted so it runs after layout, when the description's
                        // height is known; this restores the offset saved in onSaveInstanceState.
                        if(scrollview != null)
                            scrollview.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(text != null)
                        text.setVisibility(View.GONE);
                }
            }
        } else
        if(id == 3)
        {
            // Starts the fetch for the item chosen in the context menu. Each task reports through
            // its helper, which closes this progress dialog and opens dialog 2 or shows an error.
            final AudioItem item = pendingTrackItem;
            if(item != null)
            {
                // A live stream gets an HTML fetch unless its uri equals lastBadHtml, in which
                // case NoTrackInfoRunnable is posted without fetching.
                if(item.type.isLiveStream())
                {
                    if(isNewHtml(item.uri))
                    {
                        pendingTrackItem = item;
                        HtmlFetchTask htmltask = new HtmlFetchTask(new HtmlResultListener(this, item));
                        trackInfoTask = htmltask;
                        htmltask.execute(new String[] {
                            item.uri
                        });
                    } else
                    if(handler != null)
                    {
                        handler.post(new NoTrackInfoRunnable(this, item));
                    }
                } else
                {
                    pendingTrackItem = item;
                    InfoListener listener = new TrackInfoListener(this, item);
                    // Asset items are read through a file descriptor under the playlist folder;
                    // other items are fetched by RemoteInfoTask from their uri.
                    if(item.isAsset())
                    {
                        AssetInfoTask assettask = new AssetInfoTask(listener);
                        trackInfoTask = assettask;
                        try
                        {
                            String uri = item.uri;
                            // playlist is still null when the platform restores this dialog
                            // before the manager has loaded the list: the assets root is taken.
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; an empty
                            // or null folder leaves "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assettask.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(path)
                            });
                        }
                        catch(IOException ioexception)
                        {
                            // A failed openFd clears the task and the item before posting the
                            // error, so the progress dialog's cancel listener finds nothing to
                            // cancel.
                            ioexception.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if(handler != null)
                                handler.post(new UnableToGetInfoRunnable(this));
                        }
                    } else
                    {
                        RemoteInfoTask remotetask = new RemoteInfoTask(listener);
                        trackInfoTask = remotetask;
                        remotetask.execute(new String[] {
                            item.uri
                        });
                    }
                }
            } else
            if(handler != null)
                handler.post(new UnableToGetInfoRunnable(this));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Each time the menu opens, the submenu entry matching the stored shuffle mode is checked,
        // and below that the entry for the stored repeat mode.
        MenuItem shuffleItem = menu.findItem(com.mivorio.dev433056.app471224.R.id.shuffle_mode);
        if(shuffleItem != null)
        {
            SubMenu submenu = shuffleItem.getSubMenu();
            if(submenu != null)
            {
                MenuItem checked = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? com.mivorio.dev433056.app471224.R.id.shuffle_mode_off
                        : com.mivorio.dev433056.app471224.R.id.shuffle_mode_on);
                if(checked != null)
                    checked.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(com.mivorio.dev433056.app471224.R.id.repeat_mode);
        if(repeatItem != null)
        {
            SubMenu submenu = repeatItem.getSubMenu();
            if(submenu != null)
            {
                int checkedId;
                switch(getRepeatMode())
                {
                case OFF:
                    checkedId = com.mivorio.dev433056.app471224.R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    checkedId = com.mivorio.dev433056.app471224.R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    checkedId = com.mivorio.dev433056.app471224.R.id.repeat_mode_all;
                    break;

                default:
                    checkedId = com.mivorio.dev433056.app471224.R.id.repeat_mode_off;
                    break;
                }
                MenuItem checked = submenu.findItem(checkedId);
                if(checked != null)
                    checked.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        // Request codes 1 to 3 are the menu codes passed by requestSetSound, mapped back to
        // RingtoneManager types. A denied or empty result does nothing, and the pending pair is
        // cleared for every code, including those handed to the superclass.
        switch(requestCode)
        {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. After an EXPANDED status the list is
        // expanded again, and after SAVED it is reloaded with the 24 hour age; any other status
        // leaves it as it is.
        if(playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus playliststatus = Audio63685_PlaylistManager.getStatus(this);
            if(playliststatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
            if(playliststatus == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being kept across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        // Saves the track-info dialog state, the fetch in progress, the refresh flags and the
        // title for onCreate to rebuild. The scroll offset is read from the live dialog only while
        // it is showing.
        super.onSaveInstanceState(bundle);
        if(pendingTrackItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(com.mivorio.dev433056.app471224.R.id.scrollview);
            if(view != null)
            {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        // Binds the audio service and registers the three receivers. Each step is guarded by its
        // field, so a second onStart without onStop does not register twice, and onStop reverses
        // each step.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            // BIND_AUTO_CREATE makes binding create the service. The START action and player type
            // travel with the bind intent.
            Intent intent = new Intent("com.mivorio.dev433056.app471224.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev433056.app471224.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioServiceReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.mivorio.dev433056.app471224.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.mivorio.dev433056.app471224.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.mivorio.dev433056.app471224.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.mivorio.dev433056.app471224.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.mivorio.dev433056.app471224.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentfilter);
        }
        if(ringtoneReceiver == null)
        {
            IntentFilter intentfilter1 = new IntentFilter("com.mivorio.dev433056.app471224.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("com.mivorio.dev433056.app471224.SetRingtoneService.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, intentfilter1);
        }
        if(playlistReceiver == null)
        {
            IntentFilter intentfilter2 = new IntentFilter("com.mivorio.dev433056.app471224.Audio63685.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter2.addAction("com.mivorio.dev433056.app471224.Audio63685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("com.mivorio.dev433056.app471224.Audio63685.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("com.mivorio.dev433056.app471224.Audio63685.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("com.mivorio.dev433056.app471224.Audio63685.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                registerReceiver(playlistReceiver, intentfilter2);
        }
        // The bar shows as disabled until the service connects, and onServiceConnected then calls
        // updateSeekBar again.
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        // Saves an expandable playlist unless the manager is already saving, cancels the cache
        // sync, unbinds the audio service and unregisters every receiver. Unbinding also runs when
        // only a bind was requested, since bindService registered the connection at request time.
        super.onStop();
        if(playlistExpandable && !Audio63685_PlaylistManager.isSaving(this))
            savePlaylist();
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if(serviceBound || serviceBindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if(audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor)
    {
        // -1 means no swatch colour, so the controls' background is left as it was. The theme
        // colours are still applied from titleColor.
        if(swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout linearlayout = findViewById(com.mivorio.dev433056.app471224.R.id.music_controls);
            if(linearlayout != null)
                linearlayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(com.mivorio.dev433056.app471224.R.layout.audio_main);
    }

    /**
     * Vertical scroll of the track-info dialog, saved in onSaveInstanceState and reapplied by a
     * posted scrollTo in onPrepareDialog; it is reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track-info dialog; a null or empty value hides that section, except the
     * title, which falls back to a fixed string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), saved as GettingTrackInfo,
     * and cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Embedded picture bytes, decoded into trackInfoArt by showAlbumCoverIfAbleAndEnabled.
     */
    byte[] trackInfoPicture;
    private Bitmap trackInfoArt;
    private static final boolean ALBUM_COVER_ENABLED = true;
    /**
     * The fetch in progress; while non-null, the progress dialog's cancel listener can still stop
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The uri for which isNewHtml returns false; saved under LastBad7Html.
     */
    volatile String lastBadHtml;
    private int toolbarColor;
    /**
     * True when the resource lists must be expanded by the manager. It decides between loading and
     * building directly, and whether onStop and onRestart talk to the manager.
     */
    private boolean playlistExpandable;
    private boolean pendingRefresh;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * A request to expand the refresh action made before the menu existed.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh item; otherwise it is removed.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be shown; saved so onCreate can tell that a
     * dialog needs restoring.
     */
    boolean showingTrackInfo;
    /**
     * The list shown in the recycler. After onServiceConnected it can be the same object the
     * service holds.
     */
    private Playlist playlist;
    private CacheHandle cacheHandle;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The cache sync in progress, cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int themeId = -1;
    /**
     * Menu code 1 to 3 and row waiting on a permission step; -1 in either field means nothing is
     * pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType;
    private String statusText;
    private Toast toast;
    /**
     * Colour for buttons, title and times; tintColor below colours the shuffle and repeat
     * indicators.
     */
    private int defaultColor;
    private int tintColor;
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private android.content.ServiceConnection audioServiceConnection;
    private boolean cacheBound;
    private android.content.ServiceConnection cacheServiceConnection;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    private BlinkTimer blinker;
    /**
     * The visibility the next blink tick applies: true makes that tick show the time.
     */
    private boolean blinkVisible;
    private Runnable progressUpdater;
    /**
     * Posts dialog work from showShoutcast and onPrepareDialog to the main thread.
     */
    private final Handler handler;
    private int rotation;
    /**
     * Content view of dialog 2; set when that dialog is created.
     */
    private View trackInfoView;
    private AudioCacheService cacheService;
    /**
     * One helper shared by every instance of this activity, used by isParentReachable.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
    private static boolean firstLaunch = true;

}
