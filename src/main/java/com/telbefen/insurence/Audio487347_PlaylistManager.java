/*
 * Loads, expands and saves one shared playlist on an IntentService worker thread, and reports each
 * outcome as a local broadcast. onHandleIntent picks the work by intent action. Load reads a file
 * through Playlist.PlaylistLoader and checks its age; expand rebuilds the current playlist with
 * tracks from string-array resources through Playlist.PlaylistExpander, then may save it; save
 * writes the current playlist. The result is kept in the static currentPlaylist, and each step
 * records its PlaylistStatus both in a field and in SharedPreferences, which the static is*
 * helpers read. Cancel intents are acted on in onStartCommand, on the main thread, so they can
 * reach work already running.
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

public class Audio487347_PlaylistManager extends IntentService {

	/**
	 * The name given to super is used by IntentService for its worker thread.
	 */
	public Audio487347_PlaylistManager() {
		super("Audio487347_PlaylistManager");
	}

	// Actions

	private static final String ACTION_PREFIX = "com.telbefen.insurence.Audio487347.PlaylistManager.";
	// Public actions
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * Acted on in onStartCommand, so it works while another intent is being handled; when it later
	 * reaches the queue, onHandleIntent matches no branch and does nothing.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Shared preferences holding the last status
	private static final String PREFS_NAME = "com.telbefen.insurence.Audio487347.PlaylistManager";
	
	// Public extras
	public static final String EXTRA_FILENAME_KEY = "com.telbefen.insurence.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID_KEY = "com.telbefen.insurence.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID_KEY = "com.telbefen.insurence.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID_KEY = "com.telbefen.insurence.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID_KEY = "com.telbefen.insurence.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID_KEY = "com.telbefen.insurence.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_KEY = "com.telbefen.insurence.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS_KEY = "com.telbefen.insurence.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING_KEY = "com.telbefen.insurence.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Public broadcasts
	private static final String BCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BCAST_PLAYLIST_SAVED = BCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BCAST_PLAYLIST_LOADED = BCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BCAST_PLAYLIST_EXPANDED = BCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BCAST_PLAYLIST_NOT_LOADED = BCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BCAST_ERROR = BCAST_PREFIX + "ERROR";
		
	// holding a reference across invocations
	private static Playlist currentPlaylist;
	/**
	 * Volatile because these are created on the worker thread but cancelled from the main thread
	 * in onStartCommand and onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, never cleared, so for the rest of this service instance every later
	 * load or expand intent reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
	public static String getActionPrefix() { 
		return ACTION_PREFIX; 
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; the stored string is always a constant name
	 * written by setStatus, so valueOf can map it back.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	/**
	 * Mirrors the last value given to setStatus; the broadcasts read it to tell receivers which
	 * outcome occurred.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, because an expand may end
	 * with a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
	 * extra gets the one-day default.
	 */
	static Intent createLoadIntent(Context packageContext, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, packageContext, Audio487347_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME_KEY, filename);
		intent.putExtra(EXTRA_MAX_AGE_KEY, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The field is static and unsynchronized, so it outlives the service and is shared with every
	 * caller in the process.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled; every broadcast goes through it, so only receivers in
		// this process see them.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader field holds the writer, so it is left alone and the write can
		// finish; the expander is cancelled in any state.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}	
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}	    
		super.onDestroy();       
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued; a cancel marks the flag, the
		// loader and the expander, then stops the service, and super still queues the intent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}	
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * do the work asked for by the intent:
	 * tasks are save, load and expand
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME_KEY);
				// max age defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_KEY, 86400000L);
				// A null filename gives an error broadcast with only the status, since
				// broadcastError omits null values.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after the load returns; this covers the flag, the loader's own state
					// and an expander left over from an earlier expand in this instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published before the broadcast goes out, so
							// receivers calling getCurrentPlaylist see the new one.
							Audio487347_PlaylistManager.setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME_KEY, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID_KEY, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries STALE, NOT_FOUND or ERROR_LOADING; if load failed without
						// throwing, the status is still LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS_KEY, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME_KEY, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist current = Audio487347_PlaylistManager.getCurrentPlaylist();
				if (current != null) {
					String expandingPlaylistId = current.id;
					// Each extra must name a real string-array resource, because all four are read
					// with getStringArray below.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID_KEY, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID_KEY, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID_KEY, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID_KEY, 0);			
					String filename = intent.getStringExtra(EXTRA_FILENAME_KEY);
					// An empty filename disables the save; a missing one passes here and then ends
					// in ERROR_SAVING inside savePlaylist.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING_KEY, false);
					Playlist playlist = null;
					// A cancel received before expansion starts ends the intent here, reporting
					// the current playlist's id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					else if (playlist == null && current != null) {
						final Resources res = getResources();
						if (res != null) {
							// The new expander keeps the current playlist's id, title and
							// metadata, and gets the arrays in the order files, titles,
							// descriptions, track types.
							expander = new Playlist.PlaylistExpander(current.id, current.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.author = current.author;
								expander.category = current.category;
								expander.description = current.description;
								expander.artwork = current.artwork;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancellation during build is reported even if a playlist was produced, and
					// that playlist is then discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandingPlaylistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is passed the playlist as it was before expansion, because
						// setCurrentPlaylist replaces it only a few lines later.
						AudioService.onPlaylistExpanded(current);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio487347_PlaylistManager.setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID_KEY, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandingPlaylistId);
					}
				}
				else {
					// Without a current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME_KEY);
				// With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
				savePlaylist(Audio487347_PlaylistManager.getCurrentPlaylist(), filename);
			}
		}
	}

	// synchronous load routine, returns playlist
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {    	
			try {
				// check file exists and is not too old
				long now = System.currentTimeMillis();
				// The time is read before loading. For example, with maxAge 86400000 and a file
				// modified two hours earlier, age is 7200000, which is within range, so the result
				// is FRESH; a modification time in the future gives a negative age and STALE.
				loader.load(this, filename); 
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.lastModified;
					if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}	

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING); 
			// Reusing the loader field is what lets onDestroy tell a running write apart by the
			// SAVING status.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME_KEY, filename);
				broadcaster.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached when an argument is null or empty, or when the write threw.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);    
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// sees the new value.
				edit.commit();
			}
		}
	}

	/**
	 * The current status name is attached so receivers can tell cancellation from failure; a null
	 * filename or id is left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS_KEY, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME_KEY, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID_KEY, playlistId);
		broadcaster.sendBroadcast(intent);
	}
}
