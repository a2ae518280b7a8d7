/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step writes a PlaylistStatus both to a field
 * and to private shared preferences, so the static query methods can read the latest state from
 * any context. A successful load or expand stores its result in the static currentPlaylist, which
 * a later expand or save reads, so a load must come first. Cancel requests are acted on in
 * onStartCommand on the main thread, where they mark the current loader or expander cancelled and
 * stop the service.
 */
package com.telbefen.insurence;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio487106_PlaylistManager extends IntentService { 
    // Action constants
    public static final String ACTION_CANCEL_INTERNAL = "com.telbefen.insurence.Audio487106.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD = "com.telbefen.insurence.Audio487106.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.telbefen.insurence.Audio487106.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.telbefen.insurence.Audio487106.PlaylistManager.action.SAVE";

    // Broadcast constants
    public static final String BROADCAST_ERROR = "com.telbefen.insurence.Audio487106.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_LOAD = "com.telbefen.insurence.Audio487106.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOAD = "com.telbefen.insurence.Audio487106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_SAVE = "com.telbefen.insurence.Audio487106.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_EXPANDED = "com.telbefen.insurence.Audio487106.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // Status constants
    public static final String STATUS = "STATUS";
    /**
     * Name of the preferences file that holds the STATUS key; getPrefix appends a dot to it.
     */
    private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.telbefen.insurence.Audio487106.PlaylistManager";

    // Extra constants
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.telbefen.insurence.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = "com.telbefen.insurence.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.telbefen.insurence.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.telbefen.insurence.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.telbefen.insurence.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.telbefen.insurence.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.telbefen.insurence.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.telbefen.insurence.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.telbefen.insurence.PlaylistManager.extra.PLAYLIST_ID";

    // Fields
    private static Playlist currentPlaylist;
    /**
     * Holds the last status written by setStatus, and the error and not-loaded broadcasts copy its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Internal fields
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once a cancel request sets it, it is never reset within this instance, so any later load or
     * expand handled here is reported as cancelled.
     */
    private volatile boolean cancelled;

    public static String getPrefix() {
        return PLAYLIST_MANAGER_PREFS_NAME + ".";
    }

    /* package */static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /* package */ static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Falls back to UNKNOWN when nothing is stored, and valueOf throws
        // IllegalArgumentException if the stored text is not a PlaylistStatus name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS,PlaylistStatus.UNKNOWN.name()));
        }
        return status; 
    }

    /* package */ static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean isExpanding = false;
        switch (getStatus(contextWrapper)) {
        case EXPANDING:
            isExpanding = true;
            break;
        default:
            break;
        }
        return isExpanding;
    }

    /* package */ static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean isLoadingOrExpanding = false;
        switch (getStatus(contextWrapper)) {
        case LOADING:
        case EXPANDING:
            isLoadingOrExpanding = true;
            break;
        default:
            break;
        }
        return isLoadingOrExpanding;
    }

    /* package */static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean isSavingOrExpanding = false;
        switch (getStatus(contextWrapper)) {
        case SAVING:
        case EXPANDING:
            isSavingOrExpanding = true;
            break;
        default:
            break;
        }
        return isSavingOrExpanding;
    }

    /* package */ static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio487106_PlaylistManager() {
        super("Audio487106_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so status queries see the load in progress even when
                // the filename then turns out to be empty.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                Playlist playlist = null;

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Any of the three cancel signals, checked after loading, turns the result
                    // into CANCELLED_LOADING even if a playlist was read, and currentPlaylist is
                    // then left unchanged.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent playlistIntent = new Intent();
                                playlistIntent.setAction(BROADCAST_LOAD);
                                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                playlistIntent.putExtra(EXTRA_FILENAME, filename);
                                playlistIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                broadcastManager.sendBroadcast(playlistIntent);
                            }
                        } else {
                            // With no playlist and no cancel, the status name that loadPlaylist
                            // left (for example STALE or NOT_FOUND) is sent, so receivers can tell
                            // the reason apart.
                            Intent playlistIntent = new Intent();
                            playlistIntent
                                    .setAction(BROADCAST_NOT_LOAD);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(playlistIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename is an error before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                Playlist playlist = null;

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist left by an earlier load, and with none it fails
                // with ERROR_EXPANDING and no id.
                final Playlist loadedPlaylist = currentPlaylist;
                String playlistId = null;

                if (loadedPlaylist != null) {
                    playlistId = loadedPlaylist.id;
                    // When an extra is absent the id is 0, and getStringArray throws
                    // Resources.NotFoundException for it.
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs the flag and a filename that is not empty. A null
                    // filename still passes this test and is rejected later in savePlaylist with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before tracks are added, so a
                            // cancel arriving on the main thread reaches it during expansion.
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id,loadedPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles =resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray( descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                                // The remaining metadata is copied from the loaded playlist, while
                                // id and title go through the constructor.
                                Playlist.PlaylistExpander playlistExpander = expander;
                                playlistExpander.description = loadedPlaylist.description;
                                playlistExpander.creator = loadedPlaylist.creator;
                                playlistExpander.genre = loadedPlaylist.genre;
                                playlistExpander.artwork = loadedPlaylist.artwork;
                                playlist = playlistExpander.addTracks(files,titles, descriptions, trackTypes)
                                        .build();
                            }
                        } 
                    }

                    // A cancel during addTracks or build wins over a playlist that was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(loadedPlaylist);

                        if (playlist != null) {
                            Intent playlistIntent = new Intent();
                            playlistIntent
                                    .setAction(BROADCAST_EXPANDED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is replaced before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist see the expanded playlist.
                            currentPlaylist = playlist;
                            playlistIntent
                                    .putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistIntent);
                        }

                        // The save runs after EXPANDED is broadcast. It moves the status on to
                        // SAVING and then SAVED or ERROR_SAVING, and sends its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,
                                playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself when its arguments are valid. With no
                // current playlist or no filename it ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL_INTERNAL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while the worker may be busy, so the cancel takes
        // effect here instead of waiting in the queue. The intent is still passed to super and
        // later reaches onHandleIntent, where it does nothing.
        if (intent != null
                && ACTION_CANCEL_INTERNAL
                        .equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                // The loader is cancelled by writing its state directly, while the expander has
                // its own cancel method.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf ends the service, so onDestroy runs and requests still waiting in the queue
            // are dropped.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Create intent for load.
     */
    /* package */ static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio487106_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is writing rather than reading and is left alone. Otherwise a
        // pending or running load or expansion is cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * commit writes synchronously on the calling thread, so getStatus in any component sees the
     * new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences( PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the current field value, so callers set the status before broadcasting.
     * Filename and id are added only when they are known.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent playlistIntentError = new Intent();
        playlistIntentError.setAction(BROADCAST_ERROR);
        playlistIntentError.addCategory(Intent.CATEGORY_DEFAULT);
        playlistIntentError.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            playlistIntentError.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            playlistIntentError.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        }
        broadcastManager.sendBroadcast(playlistIntentError);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs ) {
        Playlist playlist = null;

        // Each load creates a fresh loader in the field, so cancel and onDestroy act on the
        // current one.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so a file modified during the load gets a
                // negative age.
                final long nowMillisecs = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled or failed loader gives null and leaves the status at LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with a max age of 86400000 and a file modified 25 hours ago, the
                    // age is 90000000, so the status becomes STALE and nothing is read. A negative
                    // age is stale too, while a max age of 0 or less accepts any age.
                    final long ageMillisecs = nowMillisecs - loader.lastModified;
                    if (maxAgeMillisecs > 0
                            && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Parameter error checking
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The loader wraps the playlist to write and replaces the field, and because the
            // status is SAVING, onDestroy does not cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                    // Returns so the success broadcast is not sent after the error broadcast.
                    return;
                }

                // Broadcast results
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_SAVE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            }
            return;
        }
        // Reached only for a null playlist or a null or empty filename.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
