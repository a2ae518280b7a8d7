/*
 * Plays a Playlist's tracks through one MediaPlayer at a time, driven by start commands that carry
 * play, pause, stop, previous and next actions. A play request for a playlist the service doesn't
 * hold is served from the static loadedPlaylists map. If the playlist isn't there, the request is
 * parked in pendingPlaylistId and pendingTrackIndex while a PendingIntent asks the playlist's
 * manager to load it, and a local broadcast later completes the request. playTrack releases the
 * old player, chooses an asset, a cached file or the uri as the source, and prepares
 * asynchronously. onPrepared seeks to any resume position and starts, and onCompletion advances
 * according to the repeat mode. Every state, track and text change goes out as a local broadcast,
 * and each state is also copied into playlist.playerState.
 */
package com.telbefen.insurence;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// plays the tracks of a playlist with the platform media player; the screens bind it and send it
// their play, pause, stop, previous and next requests
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync to onPrepared, and Paused follows only a pause of a
     * playing track. Stopped is the initial state and the state after a stop, a failure or an
     * invalid index; its name() is what STATE_CHANGED broadcasts carry.
     */
    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * The constants are private, so clients read them through the get...Action() methods.
     */
    private static final String ACTION_PLAY = "com.telbefen.insurence.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.telbefen.insurence.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.telbefen.insurence.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.telbefen.insurence.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.telbefen.insurence.audio.action.NEXT";

    /**
     * A missing or negative track index means the playlist's current track. The prefix, title and
     * load intent matter only when the named playlist isn't loaded yet.
     */
    private static final String EXTRA_TRACK_INDEX = "com.telbefen.insurence.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.telbefen.insurence.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.telbefen.insurence.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.telbefen.insurence.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.telbefen.insurence.extra.PLAYLIST_LOAD_INTENT";

    // the cache file the screens share; its map tells whether a track has been downloaded
    private static final String CACHE_FILE_NAME = "audio_cache.dat";

    // Playlists the managers have loaded, by id. A play request that names a playlist is served
    // from here. The managers call in from their worker threads.
    private static final Map<String, Playlist> loadedPlaylists = new ConcurrentHashMap<String, Playlist>();

    /**
     * The position where the next prepared track starts, when auto-resume is on. Stopping stores
     * the stopped track's position here; 0 means from the start.
     */
    int resumePosition = 0;
    /**
     * When false, onPrepared ignores resumePosition but still clears it, so every track starts
     * from the beginning.
     */
    private boolean autoResume = true;

    private LocalBroadcastManager broadcastManager;
    /**
     * Recreated in playTrack for each track, after the previous one is released; null once
     * stopped, failed or destroyed.
     */
    private MediaPlayer player;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Set only in onPrepared. Position, duration and seek check it, so until the track is prepared
     * they answer -1 or do nothing.
     */
    private boolean trackLoaded;
    /**
     * True only when neither an asset nor a cached file serves the track and the item reports
     * itself as remote.
     */
    private boolean streaming;
    private String nowPlayingText = "";

    // a play request waiting for its playlist to be loaded by the manager
    private String pendingPlaylistId;
    /**
     * -1 asks for the playlist's current track, as in play().
     */
    private int pendingTrackIndex = -1;
    private BroadcastReceiver playlistReceiver;

    /**
     * Called by the managers once a playlist is loaded; a playlist with the same id replaces the
     * older entry. The null checks matter because ConcurrentHashMap rejects null keys and values.
     */
    static void onPlaylistLoaded(final Playlist playlist) {
        if ((playlist != null) && (playlist.id != null)) {
            loadedPlaylists.put(playlist.id, playlist);
        }
    } // onPlaylistLoaded()

    static void onPlaylistExpanded(final Playlist playlist) {
        // The playlist before the expansion is out of date. A later request loads the saved
        // expanded one.
        if ((playlist != null) && (playlist.id != null)) {
            loadedPlaylists.remove(playlist.id);
        }
    } // onPlaylistExpanded()

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    } // onCreate()

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind returns a new ServiceBinder around this instance.
        return new ServiceBinder<>(this);
    } // onBind()

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();

        if (ACTION_PLAY.equals(action)) {
            // -1 when the extra is absent; play() then falls back to the playlist's current index.
            final int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

            // A request for a playlist other than ours is served from the loaded playlists, or
            // waits while the manager loads the playlist file.
            if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
                final Playlist loaded = loadedPlaylists.get(playlistId);

                if (loaded == null) {
                    // The track is played later from the receiver that requestPlaylist registers,
                    // not from here.
                    requestPlaylist(intent, playlistId, trackIndex);
                    return START_NOT_STICKY;
                }

                // Switching playlists leaves the player running. The play() below prepares the new
                // track unless the player is paused on an equal item.
                setPlaylist(loaded);
            }

            play(trackIndex);
        } else if (ACTION_PAUSE.equals(action)) {
            // Only a playing track pauses; a pause while Preparing or Stopped is ignored.
            if ((state == State.Playing) && (player != null)) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            // A later play of the same track continues here, unless the client turns auto-resume
            // off or sets another position.
            if (trackLoaded) {
                // Read before stopPlayback releases the player. trackLoaded is cleared wherever
                // the player is released in playTrack, fail and stopPlayback, so player is
                // non-null here.
                resumePosition = player.getCurrentPosition();
            }

            stopPlayback();
            stopSelf();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // Previous and next always prepare the track anew, even when paused on it; an
                // index the playlist rejects stops playback.
                playlist.previous();
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                playTrack(playlist.getCurrentIndex());
            }
        }

        return START_NOT_STICKY;
    } // onStartCommand()

    @Override
    public void onDestroy() {
        if (playlistReceiver != null) {
            // Dropping the receiver means a load that finishes after destruction plays nothing
            // here.
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        releasePlayer();
        super.onDestroy();
    } // onDestroy()

    // asks the playlist's manager to load it, and plays the track once it is loaded
    private void requestPlaylist(final Intent intent, final String playlistId, final int trackIndex) {
        final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        final String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);

        // A newer request replaces an older pending one: the older receiver is unregistered below
        // and the index is overwritten.
        pendingPlaylistId = playlistId;
        pendingTrackIndex = trackIndex;

        final String title = intent.getStringExtra(EXTRA_TITLE);

        if (title != null) {
            setNowPlayingText(title);
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
        }

        playlistReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent broadcast) {
                // The manager hands the loaded playlist to onPlaylistLoaded before it broadcasts.
                final Playlist loaded = (pendingPlaylistId != null) ? loadedPlaylists.get(pendingPlaylistId) : null;

                if (loaded != null) {
                    pendingPlaylistId = null;
                    broadcastManager.unregisterReceiver(this);
                    playlistReceiver = null;
                    setPlaylist(loaded);
                    // pendingTrackIndex is not reset; only the next request overwrites it.
                    play(pendingTrackIndex);
                }
            }
        };

        // Example: a prefix "x." gives the action "x.broadcast.PLAYLIST_LOADED". The category lets
        // the filter accept broadcasts that carry CATEGORY_DEFAULT.
        final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, filter);

        // The receiver is registered before the load is triggered, so a broadcast that follows the
        // load quickly is not missed.
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // With no pending id, the receiver that stays registered finds nothing on a later
            // broadcast. The error names the request's title, if one was given.
            pendingPlaylistId = null;
            broadcastError();
        }
    } // requestPlaylist()

    // resumes the paused track when it is the one asked for, else plays the track from the start
    private void play(final int trackIndex) {
        if (playlist == null) {
            return;
        }

        // Example: index -1 with current index 3 plays track 3; with current index -1 (nothing
        // chosen) it plays track 0.
        final int index = (trackIndex >= 0) ? trackIndex : Math.max(playlist.getCurrentIndex(), 0);

        // Resuming needs the same item, not just the same index, so a playlist swapped in since
        // the pause gets its track prepared fresh.
        if ((state == State.Paused) && (player != null) && playlist.isValidIndex(index) && AudioItem.areEqual(playlist.getItem(index), currentItem)) {
            // Points the playlist back at the resumed item in case its current index moved
            // meanwhile.
            playlist.setCurrentIndex(index);
            player.start();
            setState(State.Playing);
            return;
        }

        playTrack(index);
    } // play()

    // prepares the track at the index; onPrepared starts it
    private void playTrack(final int index) {
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            stopPlayback();
            return;
        }

        playlist.setCurrentIndex(index);
        final AudioItem item = playlist.getItem(index);

        // A resume position belongs to the track it was stored for.
        if (!AudioItem.areEqual(item, currentItem)) {
            // An equal item keeps its stored position, so stopping a track and then playing it
            // again continues where it stopped once onPrepared seeks.
            resumePosition = 0;
        }

        // The old player is released before the new one is created, so at most one player holds
        // resources.
        releasePlayer();
        currentItem = item;
        trackLoaded = false;
        streaming = false;

        // TRACK_CHANGED goes out after currentItem is updated and before the text and state
        // broadcasts, so listeners can read the new item first.
        broadcast(new Intent("com.telbefen.insurence.broadcast.TRACK_CHANGED"));
        // Falls back to the uri when the title is null or empty.
        setNowPlayingText(((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri);
        setState(State.Preparing);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            // The cache map is only used for items that are not assets. When it is null, the item
            // is opened by its uri.
            final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE_NAME);

            if (item.isAsset()) {
                // Asset tracks live in the playlist's folder of the app's assets.
                final String folder = playlist.folder;
                // Example: folder "songs" and uri "a.mp3" open "songs/a.mp3"; with no folder,
                // "a.mp3" is opened.
                final AssetFileDescriptor fd = getAssets().openFd(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else if ((cacheMap != null) && cacheMap.isDownloaded(item.uri)) {
                player.setDataSource(cacheMap.getPath(item.uri));
            } else {
                streaming = item.isRemote();
                player.setDataSource(this, Uri.parse(item.uri));
            }

            // Asynchronous, so the caller returns at once and onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException e) {
            // An asset or source that cannot be opened releases the new player and broadcasts an
            // error naming the track.
            fail();
        }
    } // playTrack()

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        trackLoaded = true;

        if (autoResume && (resumePosition > 0)) {
            // Example: stopped at 42000 ms, the same track played again seeks to 42000 before
            // starting.
            mediaPlayer.seekTo(resumePosition);
        }

        // Cleared after one use, so only the first prepare after a stop resumes.
        resumePosition = 0;
        mediaPlayer.start();
        setState(State.Playing);
    } // onPrepared()

    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        // Taken before advancing, to tell afterwards whether next() moved the index.
        final int index = playlist.getCurrentIndex();

        // One track repeats itself. Otherwise the playlist moves on in its play order (shuffled or
        // not); it stays on the last track unless all tracks repeat, and then the playback stops.
        if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
            playTrack(index);
            return;
        }

        playlist.next(Playlist.AdvanceReason.MANUAL);

        // Example: on the last track with repeat off, next() leaves the index unchanged and
        // playback stops; with ALL_TRACKS the track at the index next() chose is played.
        if ((playlist.getCurrentIndex() != index) || (getRepeatMode() == Playlist.RepeatMode.ALL_TRACKS)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    } // onCompletion()

    @Override
    public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion for
        // it as well.
        return true;
    } // onError()

    /**
     * Differs from stopPlayback only in the error broadcast.
     */
    private void fail() {
        releasePlayer();
        trackLoaded = false;
        setState(State.Stopped);
        broadcastError();
    } // fail()

    private void stopPlayback() {
        releasePlayer();
        trackLoaded = false;
        setState(State.Stopped);
    } // stopPlayback()

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    } // releasePlayer()

    private void setState(final State newState) {
        state = newState;

        // Screens that read the playlist see the same state the broadcasts report. Every call
        // broadcasts, even when the state does not change.
        if (playlist != null) {
            playlist.playerState = newState;
        }

        final Intent intent = new Intent("com.telbefen.insurence.broadcast.STATE_CHANGED");
        intent.putExtra("com.telbefen.insurence.extra.STATE", newState.name());
        broadcast(intent);
    } // setState()

    private void setNowPlayingText(final String text) {
        // A null text becomes "", so the broadcast and the error message never carry null.
        nowPlayingText = (text != null) ? text : "";

        final Intent intent = new Intent("com.telbefen.insurence.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.telbefen.insurence.extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(intent);
    } // setNowPlayingText()

    // names the track that could not be played
    private void broadcastError() {
        final Intent intent = new Intent("com.telbefen.insurence.broadcast.ERROR");
        // nowPlayingText is the track title or uri, or the request's title while a playlist is
        // loading.
        intent.putExtra("com.telbefen.insurence.extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, nowPlayingText));
        broadcast(intent);
    } // broadcastError()

    private void broadcast(final Intent intent) {
        // The category is added to every broadcast, matching filters that add CATEGORY_DEFAULT as
        // requestPlaylist does.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    } // broadcast()

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the playlist without touching the player or the state.
     */
    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(final boolean autoResume) {
        this.autoResume = autoResume;
    }

    /**
     * The repeat mode is stored on the playlist; with no playlist, the setter does nothing and the
     * getter reports OFF.
     */
    public void setRepeatMode(final Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    // true while the current track plays from the network rather than from a file
    public boolean isStreaming() {
        return streaming;
    }

    public boolean isTrackLoaded() {
        return trackLoaded;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    // -1 when no track is loaded
    public int getCurrentPosition() {
        return (trackLoaded && (player != null)) ? player.getCurrentPosition() : -1;
    }

    // -1 when no track is loaded
    public int getDuration() {
        return (trackLoaded && (player != null)) ? player.getDuration() : -1;
    }

    /**
     * A seek before the track is prepared is dropped. After preparation, POSITION_CHANGED carries
     * the requested position, not the one the player reaches.
     */
    public void seekTo(final int position) {
        if (trackLoaded && (player != null)) {
            player.seekTo(position);

            final Intent intent = new Intent("com.telbefen.insurence.broadcast.POSITION_CHANGED");
            intent.putExtra("com.telbefen.insurence.extra.SEEK_POSITION", position);
            broadcast(intent);
        }
    }
}
