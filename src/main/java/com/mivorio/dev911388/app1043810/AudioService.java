/*
 * Plays the tracks of the playlist it holds, with one MediaPlayer that is rebuilt for each track.
 * Commands come from start intents and from method calls by bound screens. Every state change is
 * written into the playlist's playbackState and sent as a local broadcast. A PLAY for a playlist
 * it does not hold stores a pending id and track, fires the playlist's load PendingIntent, and
 * waits for a manager to report the load through the static hooks; those hooks hop to the main
 * thread through the handler. Tracks the bound cache reports as kept play from their files instead
 * of the network.
 */
package com.mivorio.dev911388.app1043810;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist a screen hands it, with MediaPlayer: assets through openFd from the
 * playlist's folder, a track the audio cache holds from its file, other tracks from their uri.
 * Started with the action intents and bound by the screens; it tells them what it does by local
 * broadcasts.
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev911388.app1043810.";
    private static final String ACTION_START = PREFIX + "audio.action.START";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /**
     * The running service, for the playlist managers' hooks.
     */
    private static AudioService instance;

    /**
     * The track PLAY starts when its intent names none.
     */
    public int startTrackIndex;

    /**
     * Main-looper handler, so that work posted by the static hooks from a manager's worker thread
     * reaches the pending fields and the player on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer mediaPlayer;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Set by play for each track; it is read only together with currentItem, because stop leaves
     * it unchanged.
     */
    private boolean streaming;
    private boolean autoPlay;
    /**
     * A PLAY that waits for its playlist to be loaded: the playlist's id and the track.
     */
    private String pendingPlaylistId;
    /**
     * Meaningful only while pendingPlaylistId is non-null.
     */
    private int pendingTrackIndex;
    /**
     * The bound audio cache, whose downloaded tracks play from their files.
     */
    private AudioCacheControl audioCache;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A binder of another type leaves audioCache null, and every non-asset track then
            // plays from its uri.
            if (binder instanceof ServiceBinder) {
                audioCache = (AudioCacheControl) ((ServiceBinder<?>) binder).serviceReference.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Without the cache, kept tracks go back to streaming from their uri.
            audioCache = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The static hooks reach this service through instance.
        instance = this;
        // The cache connects asynchronously, so a track played before onServiceConnected streams
        // even if it is cached.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing apart from returning START_NOT_STICKY.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // When previous() returns false, nothing changes and the current track keeps playing.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            skip(Playlist.AdvanceReason.MANUAL);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        unbindService(cacheConnection);
        // Cleared only when it still refers to this service, so a newer instance that has already
        // replaced it stays reachable.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * A PLAY for a playlist the service does not hold sends its load intent and plays once the
     * manager has loaded it.
     */
    private void onPlay(Intent intent) {
        // A PLAY that names no track falls back to startTrackIndex.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, startTrackIndex);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // A playlist is loaded only when both the id and the load intent are present and the id
        // differs from the held playlist. Example: holding "a", PLAY for "b" sends b's load; PLAY
        // for "a" plays at once.
        if (playlistId != null && load != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            try {
                load.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load clears the pending id, so a later report of that playlist does
                // not start playback.
                pendingPlaylistId = null;
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        // A negative index resumes from the current index, or from 0 when there is none (current
        // -1 gives 0).
        if (index < 0) {
            index = playlist.getCurrentIndex() < 0 ? 0 : playlist.getCurrentIndex();
        }
        // A paused player on the same track is restarted in place, which keeps its position
        // instead of preparing the track again.
        if (state == PlaybackState.Paused && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        } else {
            play(index);
        }
    }

    /**
     * Called by a playlist manager on its worker thread after a fresh load.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        takePending(loaded, true);
    }

    /**
     * Called by a playlist manager on its worker thread once it has rebuilt a playlist: a PLAY
     * that waits for that playlist to load gives up, since the screen hands over the rebuilt one.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        takePending(expanded, false);
    }

    /**
     * Ends, on the service's thread, a PLAY that waits for this playlist; a loaded one is played.
     */
    private static void takePending(final Playlist playlist, final boolean play) {
        // Read once, so the posted runnable acts on the service that was current when the hook was
        // called.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A playlist with a null or different id leaves the pending request waiting.
                    if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        if (play) {
                            // With autoPlay set, setPlaylist already starts startTrackIndex; the
                            // next line releases that player and plays the pending track instead.
                            service.setPlaylist(playlist);
                            service.play(service.pendingTrackIndex);
                        }
                    }
                }
            });
        }
    }

    private void play(int index) {
        AudioItem item = playlist == null ? null : playlist.getItem(index);
        // The old player is released first, so at most one player exists; an index with no item
        // then stops playback and broadcasts Stopped.
        release();
        if (item == null) {
            stop();
            return;
        }
        // The index is stored before preparing, so rows and menus mark the new track even while it
        // is still loading.
        playlist.setCurrentIndex(index);
        currentItem = item;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                player.start();
                setState(PlaybackState.Playing);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                skip(Playlist.AdvanceReason.TRACK_ENDED);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                fail(getString(R.string.error_playing_track, currentItem.title));
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and skip to the next track.
                return true;
            }
        });
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer player) {
                broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                        .putExtra(PREFIX + "extra.SEEK_POSITION", player.getCurrentPosition()));
            }
        });
        try {
            if (item.isAsset()) {
                // Example: folder "tones" and uri "a.ogg" open "tones/a.ogg"; a null or empty
                // folder opens "a.ogg".
                String path = playlist.folder == null || playlist.folder.isEmpty() ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // MediaPlayer allows the descriptor to be closed as soon as setDataSource returns.
                descriptor.close();
                streaming = false;
            } else if (audioCache != null && audioCache.isCached(item.uri)) {
                mediaPlayer.setDataSource(audioCache.getFilePath(item.uri));
                streaming = false;
            } else {
                mediaPlayer.setDataSource(item.uri);
                streaming = true;
            }
            // Listeners get the new track and title before the state turns to Preparing.
            broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
            broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingTitle()));
            setState(PlaybackState.Preparing);
            // Returns at once; onPrepared starts the player and sets Playing.
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.error_playing_track, item.title));
        }
    }

    /**
     * To the next track; with none, playback stops.
     */
    private void skip(Playlist.AdvanceReason reason) {
        // When advance returns false, whether the skip is manual or the track ended, playback
        // stops and the player is released.
        if (playlist != null && playlist.advance(reason)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    private void pause() {
        // A pause while the track is still preparing is ignored, so the track starts anyway once
        // it is prepared.
        if (state == PlaybackState.Playing) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        release();
        // Clearing the item makes hasTrack false and getNowPlayingTitle return "".
        currentItem = null;
        setState(PlaybackState.Stopped);
    }

    private void fail(String message) {
        // Stopped is broadcast before ERROR, so receivers have already reset when the message
        // arrives.
        stop();
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist so the list adapter can pick its menu entries without the
            // service.
            playlist.playbackState = newState;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    private void broadcast(Intent intent) {
        // Local broadcasts match categories like IntentFilter, so every receiver's filter must
        // include the default category.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * With autoplay set, the handed playlist starts at startTrackIndex.
     */
    public void setPlaylist(Playlist playlist) {
        // The player is left as it is; without autoPlay, the old track keeps playing until the
        // next command.
        this.playlist = playlist;
        if (autoPlay && playlist != null) {
            play(startTrackIndex);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public void seekTo(int position) {
        // The player exists only in these two states; a seek during Preparing or Stopped is
        // dropped, and onSeekComplete broadcasts the new position.
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            mediaPlayer.seekTo(position);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    /**
     * The track loaded in the player, null when stopped.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    /**
     * In milliseconds; -1 when no track is loaded.
     */
    public int getPosition() {
        // mediaPlayer is null when stopped and not yet ready while preparing, so both cases return
        // -1.
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * In milliseconds; -1 when unknown, as for a live stream.
     */
    public int getDuration() {
        if ((state == PlaybackState.Playing || state == PlaybackState.Paused) && !currentItem.source.isLive()) {
            return mediaPlayer.getDuration();
        }
        return -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /**
     * A track is loaded, so its title, time and progress can be shown.
     */
    public boolean hasTrack() {
        return currentItem != null;
    }

    /**
     * The current track comes from the network.
     */
    public boolean isStreaming() {
        return currentItem != null && streaming;
    }

    public String getNowPlayingTitle() {
        if (currentItem == null) {
            return "";
        }
        // A null or empty title falls back to the uri.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }
}
