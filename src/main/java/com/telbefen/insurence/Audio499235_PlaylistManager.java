/*
 * An IntentService that loads a playlist from a named file, builds a larger playlist by adding
 * tracks from string-array resources, and writes playlists back to a file, reporting each outcome
 * through LocalBroadcastManager broadcasts. onHandleIntent handles queued intents one at a time on
 * the worker thread. onStartCommand runs first on the main thread and handles ACTION_CANCEL by
 * flagging the active loader and expander. Each step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so the static readStatus helpers can report progress to
 * other components. The static currentPlaylist passes results between actions: a successful load
 * or expand replaces it, and expand and save read it, so it must be set first by a load, an
 * earlier expand or setCurrentPlaylist.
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

/**
 * Loads, expands and saves a playlist on a background thread.
 * <p>
 * Broadcasts when the playlist is loaded (success), 'not loaded' (failure), or error (failure).
 * <p>
 * Register a receiver with LocalBroadcastManager to be notified when the playlist has finished loading.
 */
public class Audio499235_PlaylistManager extends IntentService
{
	/**
	 * Name of the private preferences file that holds the single "STATUS" key, written by
	 * setStatus and read by readStatus.
	 */
	private static final String PREFS_NAME = "com.telbefen.insurence.Audio499235.PlaylistManager";

	/**
	 * LOAD, EXPAND and SAVE are handled in onHandleIntent. CANCEL takes effect in onStartCommand,
	 * and its queued copy does nothing.
	 */
	public static final String ACTION_LOAD = "com.telbefen.insurence.Audio499235.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.telbefen.insurence.Audio499235.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.telbefen.insurence.Audio499235.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.telbefen.insurence.Audio499235.PlaylistManager.action.CANCEL";

	/**
	 * Every broadcast is sent locally with CATEGORY_DEFAULT. ERROR and NOT_LOADED carry
	 * EXTRA_STATUS so receivers can tell why the action failed.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.telbefen.insurence.Audio499235.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.telbefen.insurence.Audio499235.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.telbefen.insurence.Audio499235.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.telbefen.insurence.Audio499235.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.telbefen.insurence.Audio499235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String EXTRA_FILENAME = "com.telbefen.insurence.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.telbefen.insurence.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.telbefen.insurence.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.telbefen.insurence.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * EXTRA_STATUS holds a PlaylistStatus name. The four resource-id extras name the string arrays
	 * used by expand, and a missing one reads as 0.
	 */
	public static final String EXTRA_STATUS = "com.telbefen.insurence.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.telbefen.insurence.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.telbefen.insurence.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.telbefen.insurence.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.telbefen.insurence.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Used only when a load intent has no EXTRA_MAX_AGE_MILLISECS; onHandleIntent turns it into
	 * 86,400,000 ms.
	 */
	private static final int DEFAULT_MAX_AGE_DAYS = 1;

	/**
	 * Static, so it outlives a single intent and a single service instance within the process.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader playlistFile;

	/**
	 * Last status set by this instance; broadcastError and the not-loaded broadcast report its
	 * name, so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio499235_PlaylistManager()
	{
		super("Audio499235_PlaylistManager");

	}

	/**
	 * A max age of 0 switches off the staleness test in loadPlaylist, so the file is accepted
	 * whatever its modification time.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = null;

		result = new Intent(Audio499235_PlaylistManager.ACTION_LOAD,
				null,
				context,
				Audio499235_PlaylistManager.class);
		result.putExtra(Audio499235_PlaylistManager.EXTRA_FILENAME, filename);
		result.putExtra(Audio499235_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return result;
	}

	/**
	 * Returns the parsed playlist or null, leaving the status as FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING. If the loader reports cancelled or failed, it returns null and leaves the
	 * caller's LOADING status in place.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist result = null;

		this.playlistFile = new Playlist.PlaylistLoader();

		if (this.playlistFile != null)
		{
			try
			{
				// The time is taken before loading so the age is measured from the start of the
				// load.
				long nowTimestamp = System.currentTimeMillis();

				this.playlistFile.load(this, filename);

				if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed())
				{
					// Example: with a max age of 86,400,000 and lastModified 90,000,000 ms before
					// now, the age exceeds the limit and the file is STALE. A negative age,
					// meaning a timestamp in the future, is also treated as stale.
					long timestampAge = nowTimestamp - this.playlistFile.lastModified;

					if (maxAgeMilliSecs > 0L &&
							(timestampAge < 0L || timestampAge > maxAgeMilliSecs))
					{
						setStatus(PlaylistStatus.STALE);
						result = null;
					}
					else
					{
						result = this.playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends
						// BROADCAST_PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Reads the persisted status, so callers outside the service see the latest value. Returns
	 * UNKNOWN if nothing was ever written.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	public static String getPrefix()
	{
		return "com.telbefen.insurence.Audio499235.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
	 * without writing anything. Otherwise the status goes SAVING, then SAVED with
	 * BROADCAST_PLAYLIST_SAVED, or ERROR_SAVING if the write throws IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Notify UI that we couldn't save playlist.
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			this.playlistFile = new Playlist.PlaylistLoader(playlist);

			if (this.playlistFile != null)
			{
				try
				{
					this.playlistFile.write(this, filename);

					// All done
					setStatus(PlaylistStatus.SAVED);

					// Notify UI that playlist was saved.
					Intent intent = new Intent();
					intent.setAction(Audio499235_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(Audio499235_PlaylistManager.EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(intent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);

					// Notify UI that we couldn't save playlist.
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so the worker thread waits until the status is stored before
	 * going on to the next step or broadcast.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reports the current status field, so callers call setStatus first. A null filename or
	 * playlist id is simply left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(Audio499235_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());

		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			intent.putExtra(Audio499235_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}

		this.broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return  (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the persisted status once, so both comparisons test the same value.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING
				||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING
				||
				status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Every broadcast uses this manager, so intents work only after onCreate has run.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels a load or expansion that is still running or pending when the service goes away. A
	 * SAVING status leaves the loader alone so that a write is not cut off.
	 */
	@Override
	public void onDestroy()
	{
		// If this service is destroyed while loading, cancel the load.
		if (this.status != PlaylistStatus.SAVING && this.playlistFile != null &&
				(this.playlistFile.isRunning() || this.playlistFile.isPending()))
		{
			this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
		{
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(Audio499235_PlaylistManager.EXTRA_FILENAME);
				// The default is computed as 1*24*60*60*1000 = 86,400,000 in int arithmetic, then
				// widened to long.
				final long maxAgeMilliSecs = intent.getLongExtra(Audio499235_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_DAYS * 24 * 60 * 60 * 1000);
				Playlist playlist = null;

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// Cancellation is checked after loading and takes precedence, so a playlist
					// loaded during a cancel is discarded and reported as CANCELLED_LOADING.
					if (this.cancelled ||
							(this.playlistFile != null && this.playlistFile.isCancelled()) ||
							(this.expander != null && this.expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							// Notify UI that we loaded/created playlist.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes current only on success; receivers get
							// both the filename and the playlist id.
							this.currentPlaylist = playlist;
							broadcastIntent.putExtra(Audio499235_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(Audio499235_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Failed to load playlist. Notify UI.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING if the loader failed or was cancelled
						// without throwing.
						broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the shared current playlist, not from anything
				// carried in the intent.
				Playlist sourcePlaylist = this.currentPlaylist;

				if (sourcePlaylist != null)
				{
					String playlistId = sourcePlaylist.id;
					Playlist result = null;
					/*
						Expand platform specific resources referenced in this playlist's
						sources. Use current context.
					 */
					Resources res = getResources();
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpand = false;

					// A null filename passes this test, so the save flag is read; savePlaylist
					// then rejects the null name with ERROR_SAVING.
					if (!"".equals(filename))
					{
						saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// Checked before the resource arrays are read, so a cancel that has already
					// arrived skips all the expansion work.
					if (this.cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null && res != null)
					{
						this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

						if (this.expander != null)
						{
							String fileStrings[] = res.getStringArray(filesResId);
							String titleStrings[] = res.getStringArray(titlesResId);
							String descriptionStrings[] = res.getStringArray(descriptionsResId);
							String trackTypeStrings[] = res.getStringArray(trackTypesResId);

							// The expander is seeded with the source playlist's four source lists;
							// addTracks then receives the resource arrays and build produces the
							// result.
							this.expander.files = sourcePlaylist.filesSource;
							this.expander.titles = sourcePlaylist.titlesSource;
							this.expander.descriptions = sourcePlaylist.descriptionsSource;
							this.expander.trackTypes = sourcePlaylist.trackTypesSource;
							result = this.expander.addTracks(fileStrings, titleStrings, descriptionStrings, trackTypeStrings).build();
						}
					}

					// A cancel that arrives during expansion discards the result even if build
					// returned one.
					if (this.expander != null && this.expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (result != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(sourcePlaylist);

						if (result != null)
						{
							// Notify UI that we expanded playlist.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one, so a later save or
							// expand works on it.
							this.currentPlaylist = result;
							broadcastIntent.putExtra(Audio499235_PlaylistManager.EXTRA_PLAYLIST_ID, result.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving happens after the expanded broadcast, so the status moves on from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpand)
						{
							savePlaylist(result, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						// Notify UI that we failed to expand playlist.
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// There was no playlist to expand!
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// Notify UI that we failed to expand playlist.
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves the shared current playlist; if none is set, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(Audio499235_PlaylistManager.EXTRA_FILENAME);

				savePlaylist(this.currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel can reach work already in
	 * progress. The cancelled flag stays set for the rest of this instance's life.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			this.cancelled = true;

			if (this.playlistFile != null)
			{
				this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (this.expander != null)
			{
				this.expander.cancel();
			}

			this.stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
