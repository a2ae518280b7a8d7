/*
 * Shows one playlist of audio tracks with play, pause, seek, shuffle and repeat controls, and lets
 * each track be played, downloaded, shared or set as a ringtone, notification or alarm sound.
 * onCreate builds the playlist from resources or asks Audio499235_PlaylistManager to load or
 * expand it, and the result comes back as local broadcasts handled by PlaylistManagerReceiver.
 * onStart binds AudioService and AudioCacheService and registers the receivers; onStop undoes all
 * of it. Once bound, the playback connection reconciles the local playlist with the service's
 * copy, and CacheSyncTask brings cache flags in line with files on disk. The fields playlist,
 * audioService and cacheService are shared by every callback.
 */
package com.telbefen.insurence;

import android.app.Dialog;
import android.app.PendingIntent;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
 * The activity is its own click listener for the player buttons and the adapter's row and
 * long-press listener. Every callback here runs on the main thread except
 * CacheSyncTask.doInBackground, which reads playlist, audioService and cacheService from a worker
 * thread.
 */
public class Audio499235 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener {

	/**
	 * -1 means not yet resolved; onCreate fills it once from NameFormatter, and the share texts
	 * use it to get the app name.
	 */
	int accentColor = -1;
	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	private int toolbarColor;

	private MenuItem refreshItem;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is set when
	 * the playlist can be expanded and is carried across recreation in the saved state.
	 */
	private boolean refreshNeeded;
	/**
	 * Records a request to show refresh progress made before the menu item existed, so that
	 * onCreateOptionsMenu can replay it.
	 */
	private boolean progressPending;
	private ServiceBinding pendingLoader;

	// pending info for ringtone set
	private int pendingType = -1;
	/**
	 * Together with pendingType, keeps a set-as-sound request alive across permission dialogs.
	 * Type 1 is ringtone, 2 is notification and 3 is alarm, and -1 in either field means no
	 * request is waiting.
	 */
	private int pendingIndex = -1;

	/**
	 * When true, the next moment that both a playlist and a bound service exist starts track 0,
	 * but only if the service is idle. onCreate clears it.
	 */
	private boolean pendingRefresh;

	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none. It is
	 * used once, either by the playback connection or by refreshAdapter, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	// desired player type
	private PlayerType playerType = PlayerType.STREAM;

	private LocalBroadcastManager broadcastManager;

	/**
	 * The last text passed to setTrackTitleText, even when the view was missing. Code compares it
	 * with the no_track string to decide whether the title may be overwritten or cleared.
	 */
	private String statusText;

	/**
	 * One Toast is reused so that quick shuffle or repeat changes replace the visible message
	 * instead of queueing several.
	 */
	private Toast toast = null;

	private View trackInfoView;
	/**
	 * True while the track info dialog is open. It is saved across recreation, and onCreate passes
	 * a max age of 0 to the playlist load while it is set.
	 */
	boolean showingTrackInfo;

	int trackInfoScrollY;

	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;

	AudioItem fetchingItem;
	LoadTask fetchTask;
	/**
	 * Uri of a stream whose metadata page is recorded as bad; isDifferentFromLastHtml skips
	 * fetching for it. It is declared volatile, so a write from any thread is seen by a later read
	 * on the main thread.
	 */
	volatile String lastBadHtml;

	private boolean playlistExpandable;

	private static boolean defaultEnabled = true;
	private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * The playlist the list and controls show. It can be replaced by the service's copy on connect
	 * or by the manager's loaded or expanded copy, and after setPlaylist the service may hold this
	 * same object.
	 */
	private Playlist playlist;
	private AudioService audioService;
	/**
	 * True only after onServiceConnected. bindRequested is set as soon as bindService is called,
	 * so that onStart does not bind twice while a connection is pending and onStop knows to
	 * unbind.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private SeekBar seekBar;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService cacheService;
	/**
	 * Holds the result of bindService, so it is true from the moment binding is requested rather
	 * than from connection. onStop unbinds when it is set.
	 */
	private boolean cacheBound;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheTask;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private int primaryColor = -536870913;
	private int tintColor = -536870913;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from
	 * showTrackInfo and onPrepareDialog run on the UI thread.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;

	/**
	 * Each tick of the BlinkTimer flips the current-time text between visible and invisible, which
	 * makes the time blink while playback is paused. stopBlinking halts the timer and forces the
	 * text visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// The flag is applied first and flipped afterwards. Starting from false, the first
				// tick hides the text, the second shows it, and so on.
				currentTimeView.setVisibility(blinkVisible
						? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private boolean blinkVisible = false;

	/**
	 * Id of the track info dialog. Dialog id 3 is the progress dialog shown while track info is
	 * being fetched.
	 */
	static final int INFO_DIALOG = 2;

	/**
	 * Handles binding to AudioService. On connect it reconciles playlists, plays any pending track
	 * and redraws the controls. On disconnect only the flag is cleared, and audioService keeps its
	 * last reference.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(
				ComponentName className, IBinder service) {
			// We've bound to AudioService, cast the IBinder and get AudioService instance
			ServiceBinder binder = (ServiceBinder) service;
			// The binder gives the service through serviceReference.get(); the null checks below
			// allow for a null result.
			audioService = (AudioService) binder.serviceReference.get();

			serviceBound = true;
			updatePlayerControls();

			// The connection can arrive while the service is already paused on this playlist, so
			// the blinking starts here as well as on a Paused broadcast.
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.State.Paused) {
				// Blink Current Playback Time Text
				final BlinkTimer blinkerFinal = blinker;
				if (blinkerFinal != null) {
					blinkerFinal.start();
				}
			}

			// Check for current playlist from service
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// service has non-empty playlist
					if (playlist.hasSameSource(servicePlaylist)) {
						// same list, so keep the copy from the service
						playlist = servicePlaylist;
						// Resetting resumePosition and turning off auto-resume on both branches
						// keeps the service from resuming on its own after the playlist has been
						// handed over.
						audioService.resumePosition = 0;
						audioService.setAutoResume(false);

						// Update List Adapter
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// Service playlist is absent or empty
					// So Pass Local Copy to Service
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoResume(false);
				}

				// Auto-play runs only after the reconciliation above, so playTrack uses whichever
				// playlist was finally kept. Clearing pendingRefresh here stops a second start of
				// track 0.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingRefresh = false;
				}
				else if (pendingRefresh) {
					playTrack(0);
					pendingRefresh = false;
				}
			}

			// Refresh the shuffle and repeat indicators
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Handles binding to AudioCacheService. Each connection starts a new CacheSyncTask, which
	 * onStop cancels.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(
				ComponentName className, IBinder service) {
			// We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			// The service is first pointed at one data file and then loads this screen's cache
			// file. The sync task starts only after both calls, so it works on the loaded entries.
			cacheService.switchFile("audio_cache.dat");
			cacheService.loadCache("Audio499235_cache.dat");

			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio499235.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * Moves the seek bar and the time text forward once per 1000 ms. It posts itself again only
	 * while the service reports playing, so the loop ends by itself on pause or stop.
	 * updatePlayerControls starts it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			final AudioService audioServiceFinal = audioService;
			if (audioServiceFinal != null) {
				final SeekBar seekBarFinal = seekBar;
				if (seekBarFinal != null) {
					int position = audioServiceFinal.getCurrentPosition();
					// The service reports -1 when there is no position, and the text then falls
					// back to "0:00".
					if (position != -1) {
						seekBarFinal.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBarFinal.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioServiceFinal.isPlaying()) {
						// Do it again in 1 second
						seekBarFinal.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Receives playback broadcasts from AudioService over the local broadcast manager. Everything
	 * is ignored unless the service holds a playlist from the same source as this screen's.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist() == false) {
				// ignore messages about another playlist
				return;
			}

			if ("com.telbefen.insurence.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.telbefen.insurence.extra.STATE");
				intent.getIntExtra("com.telbefen.insurence.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold the exact name of an AudioService.State constant;
				// valueOf throws on any other string.
				AudioService.State state = AudioService.State.valueOf(stateString);
				switch (state) {
					// A new track is loading, so the bar and time are reset to zero and the pause
					// button is shown, because updatePlayPauseButtons is passed true.
					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updatePlayerControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						final BlinkTimer blinkerFinal = blinker;
						if (blinkerFinal != null) {
							blinkerFinal.start();
						}
						break;
					case Stopped:
						// onStop nulls seekBar, so it is looked up again before it is reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();

						// see if we need to clear track title text
						final String statusTextLocal = statusText;
						// The title is cleared on stop unless it already reads the no_track text,
						// which is kept.
						if (statusTextLocal != null) {
							String noTrackText = getString(R.string.no_track);
							if (statusTextLocal.equals(noTrackText) == false) {
								// clear text as long as its not "No Track"
								setTrackTitleText("");
							}
						}
						break;
					default:
						break;
				}

				// The adapter is redrawn after every state change so that rows can show the new
				// playing or paused state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.telbefen.insurence.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.telbefen.insurence.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.telbefen.insurence.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.telbefen.insurence.extra.NOW_PLAYING_TEXT");
				// An empty or missing title becomes the no_track text. A real title that arrives
				// while the service is stopped is blanked instead, unless the current title is
				// already no_track.
				if (text == null || text.length() == 0) {
					// just use "No Track" string
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
					// see if we need to clear track title text
					final String statusTextLocal = statusText;
					if (statusTextLocal != null) {
						String noTrackText = getString(R.string.no_track);
						if (statusTextLocal.equals(noTrackText) == false) {
							// clear text as long as its not "No Track"
							text = "";
						}
					}
				}
				setTrackTitleText(text);
			}
			else if ("com.telbefen.insurence.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.telbefen.insurence.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.telbefen.insurence.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}
	}

	/**
	 * Runs off the main thread to bring each playlist item's cache entry in line with files on
	 * disk and with what the service is playing. It reports whether anything changed, so the list
	 * is redrawn only when needed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

		Audio499235 activity;

		@Override
		protected Object doInBackground(Object... params) {

			boolean cacheChanged = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean allowCache = CachePolicy.isCachingEnabled();
				boolean allowAutocache = CachePolicy.isAutoCachingEnabled();

				if (activity.audioService != null) {
					// Check if Local Playlist matches Playlist attached to Audio Service
					boolean playListsMatch = activity.playlist.hasSameSource(activity.audioService.getPlaylist());

					// Get Currently Playing Audio File if Any
					AudioItem audioItem = playListsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// Update Flags to Correspond with Playlist
					int tracks = activity.playlist.size();
					for (int i = 0; i < tracks; ++i) {
						// Cancellation is checked on every item, so onStop's cancel(true) ends the
						// loop between items.
						if (isCancelled()) break;

						AudioItem currentAudioItem = activity.playlist.getItem(i);
						if (currentAudioItem == null) continue;

						String trackUrl = currentAudioItem.uri;
						boolean playerMatch = currentAudioItem.isSameAs(audioItem);

						// See if Item is present in Cache
						if (activity.cacheService.containsItem(trackUrl)) {
							CacheItem cacheItem = activity.cacheService.getItem(trackUrl);
							// A downloaded entry whose caching is off or whose file is gone loses
							// its downloaded flag. For example, if the user deletes the file by
							// hand, the row stops showing as downloaded.
							if (cacheItem.downloaded) {
								if ((allowCache && activity.isCachedFileAvailable(cacheItem.fileName)) == false) {
									// Caching disabled or file missing
									activity.cacheService.setItemFlag(trackUrl, false);
									cacheChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
								if (allowCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.cacheService.setItemFlag(trackUrl, true);
								}
								else {
									activity.cacheService.setItemStatus(trackUrl, CacheItem.Status.NONE);
								}
								cacheChanged = true;
							}

							// Check for Queued Items if Autocache is Enabled
							CacheItem.Status cacheState = cacheItem.state;
							// Queued entries are sent back to the download queue only when
							// auto-caching is on, and never for live streams or items that are not
							// downloadable.
							if (allowAutocache && cacheState == CacheItem.Status.QUEUED) {
								// Put Queued Items Back into the download queue
								if (currentAudioItem.isDownloadable() && !currentAudioItem.type.isLiveStream()) {
									activity.cacheService.downloadSimple(currentAudioItem.uri);
								}
							}
							else if (cacheState == CacheItem.Status.PLAYING || cacheState == CacheItem.Status.STREAMING) {
								// Set Item that Isn't Playing to Stopped
								boolean matchedPlaying = playListsMatch && playerMatch;
								if (matchedPlaying == false) {
									activity.cacheService.setItemStatus(trackUrl, CacheItem.Status.STOPPED);
									cacheChanged = true;
								}
							}
						}
						// Set Flags To Playing/Paused
						if (playListsMatch && playerMatch) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setItemStatus(trackUrl, CacheItem.Status.STREAMING);
								}
								else {
									activity.cacheService.setItemStatus(trackUrl, CacheItem.Status.PLAYING);
								}
								cacheChanged = true;
							}
							else if (activity.audioService.isPaused()) {
								activity.cacheService.setItemStatus(trackUrl, CacheItem.Status.PAUSED);
								cacheChanged = true;
							}
						}
					}
				}
				else {
					// No Audio Service, So Update File State Only
					int tracks = activity.playlist.size();

					for (int i = 0; i < tracks; ++i) {
						if (isCancelled()) break;

						AudioItem currentAudioItem = activity.playlist.getItem(i);
						if (currentAudioItem == null) continue;

						String trackUrl = currentAudioItem.uri;

						// See if Item is present in Cache
						if (activity.cacheService.containsItem(trackUrl)) {
							CacheItem cacheItem = activity.cacheService.getItem(trackUrl);
							if (cacheItem.downloaded) {
								if ((allowCache && activity.isCachedFileAvailable(cacheItem.fileName)) == false) {
									activity.cacheService.setItemFlag(trackUrl, false);
									cacheChanged = true;
								}
							} else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
								if (allowCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
									activity.cacheService.setItemFlag(trackUrl, true);
								} else {
									activity.cacheService.setItemStatus(trackUrl, CacheItem.Status.NONE);
								}
								cacheChanged = true;
							}
						}
					}
				}
			}
			return new Boolean(cacheChanged);
		}

		@Override
		protected void onPostExecute(Object result) {
			boolean cacheChanged = ((Boolean) result).booleanValue();
			// A cancelled task does not redraw, because onStop may already have dropped the
			// bindings.
			if (!isCancelled() && cacheChanged) {
				// Refresh the List
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.telbefen.insurence.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.telbefen.insurence.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives playlist manager results. LOADED and EXPANDED swap in the manager's current
	 * playlist, NOT_LOADED starts an expansion from resources, and the ERROR status ends refresh
	 * progress when it concerns expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.telbefen.insurence.Audio499235.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Stays true when the service has no playlist yet. It becomes false only when
				// there is no service, or when the service holds a list from a different source,
				// so another playlist's playback is left alone.
				boolean serviceNeedsSync = true;
				if (audioService == null || (audioService.getPlaylist() != null &&
						!audioService.getPlaylist().hasSameSource(playlist))) {
					// service isn't running or it holds a different playlist
					serviceNeedsSync = false;
				}

				// Save Existing Shuffle and Repeat State
				Playlist.RepeatMode existingRepeatMode = getRepeatMode();
				Playlist.ShuffleMode existingShuffleMode = getShuffleMode();

				final Playlist loadedPlaylist = Audio499235_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// Swap
					playlist = loadedPlaylist;

					// Set Repeat and Shuffle Modes to Existing Values
					playlist.repeatMode = existingRepeatMode;
					playlist.shuffleMode = existingShuffleMode;

					syncServicePlaylist(playlist);

					// Refresh the List Adapter
					refreshAdapter();

					// Update Shuffle Icon
					updateShuffleIcon(getShuffleMode());
					// Update Repeat Icon
					updateRepeatIcon(getRepeatMode());

					// save the playlist so we don't have to expand it again unless we explicitly refresh
					savePlaylistState();

					if (serviceNeedsSync) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					// Update Play Icon Items
					updatePlayerControls();

					final AudioService audioServiceFinal = audioService;
					if (audioServiceFinal != null && isPlayingCurrentPlaylist()
							&& audioServiceFinal.getState() == AudioService.State.Paused) {
						// Blink Current Playback Time Text
						final BlinkTimer blinkerFinal = blinker;
						if (blinkerFinal != null) {
							blinkerFinal.start();
						}
					}
				}
			}
			else if ("com.telbefen.insurence.Audio499235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// playlist not found
				// refresh from original copy
				refreshPlaylist();
			}
			else if ("com.telbefen.insurence.Audio499235.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceNeedsSync = true;
				if (audioService == null || (audioService.getPlaylist() != null &&
						!audioService.getPlaylist().hasSameSource(playlist))) {
					// service isn't running or it holds a different playlist
					serviceNeedsSync = false;
				}

				Playlist.RepeatMode existingRepeatMode = getRepeatMode();
				Playlist.ShuffleMode existingShuffleMode = getShuffleMode();

				final Playlist expandedPlaylist = Audio499235_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					// Swap
					playlist = expandedPlaylist;

					// Set Repeat and Shuffle Modes to Existing Values
					playlist.repeatMode = existingRepeatMode;
					playlist.shuffleMode = existingShuffleMode;

					syncServicePlaylist(playlist);

					// Refresh the List Adapter
					refreshAdapter();

					// Update Shuffle Icon
					updateShuffleIcon(getShuffleMode());
					// Update Repeat Icon
					updateRepeatIcon(getRepeatMode());

					if (serviceNeedsSync) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
				}

				stopRefreshProgress();
			}
			else if ("com.telbefen.insurence.Audio499235.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.telbefen.insurence.Audio499235.PlaylistManager.broadcast.ERROR".equals(action)) {
				// parse error type
				String status = intent.getStringExtra("com.telbefen.insurence.PlaylistManager.extra.STATUS");
				// STATUS must name a PlaylistStatus constant exactly. Only ERROR_EXPANDING has an
				// effect, which is to end the refresh progress.
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Hands the playlist to the service, carrying over the service's current track and state
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				// The comparison is against the field playlist. When the service already holds an
				// identical list, the index matching is skipped, but the player state is still
				// copied.
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					// A list from another source is not given to the service at all, so playback
					// of a different playlist goes on.
					if (!servicePlaylist.hasSameSource(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is kept when it still points at the service's
					// current item. Otherwise the item is looked up in the new list, first by
					// equality and then by uri. For example, if the playing track now sits at
					// position 6, the new list's current index becomes 6.
					if (trackIndex == -1 || !AudioItem.areEqual(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							trackIndex = newPlaylist.indexOf(serviceItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(serviceItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					// A failed lookup leaves -1, which isValidIndex rejects, so the new list keeps
					// its own current index.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes over the service's player state, so rows show playing or
				// paused correctly once the service receives it.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * The type is also the permission request code, so onRequestPermissionsResult can dispatch on
	 * the same values 1, 2 and 3. pendingType and pendingIndex are stored first so that any dialog
	 * path can finish or clear the request.
	 */
	private void checkStoragePermission(int type, int index) {
		pendingType = type;
		pendingIndex = index;
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// A rationale dialog comes first when the platform says one should be shown. OK leads
			// to the permission request; Cancel or dismissing it drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showChoiceDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio499235.this,
												new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
										break;
									default:
										pendingType = -1;
										pendingIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingIndex = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else {
			// The permission is already held, so the sound is set at once and nothing is left
			// pending.
			switch (type) {
				case 1:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Request codes 1 to 3 match the types given to checkStoragePermission, and the track index
	 * comes from pendingIndex. A denial does nothing, and the pending request is cleared on every
	 * path.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Both buttons share okListener, which tells them apart by the which argument. The cancel
	 * listener covers back presses and taps outside the dialog.
	 */
	private void showChoiceDialog(String message,
								  DialogInterface.OnClickListener okListener,
								  DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and, for a ringtone only, a device that can make calls. The copy itself is left to
	 * SetRingtoneService, which gets the item, the playlist folder and the sound type.
	 */
	private void setRingtone(int position, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			Playlist playlist = this.playlist;
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						String typeText = getRingtoneTypeLabel(type);
						String text = getString(R.string.unable_to_set_live_stream, typeText);
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					} else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
						// start service
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.telbefen.insurence.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.telbefen.insurence.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.telbefen.insurence.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					} else {
						// This device can't make phone calls
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}

				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeText = getRingtoneTypeLabel(type);
			String text = getString(R.string.unable_to_set_no_external_storage, typeText);
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the ringtone, notification and alarm types have labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int type) {
		int textId;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				textId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				textId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				textId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "+type);
		}
		return getString(textId);
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE, as
	 * on a Wi-Fi-only tablet, returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Asks the manager service to expand the playlist again from the track resources and save the
	 * result, which later arrives as PLAYLIST_EXPANDED. The expander built here only carries the
	 * id, modes and owner; the tracks come from the resource arrays put in the intent.
	 */
	private void refreshPlaylist() {
		Intent intent = new Intent("com.telbefen.insurence.Audio499235.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio499235_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// The playlist id and file name must match loadPlaylist, savePlaylistState and the
		// non-expandable build in onCreate.
		expander.playlistId = "Audio499235/playlist_919365_714959_499235";
		expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio499235_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.telbefen.insurence.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio499235_track_files);
		intent.putExtra("com.telbefen.insurence.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio499235_track_titles);
		intent.putExtra("com.telbefen.insurence.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio499235_track_descriptions);
		intent.putExtra("com.telbefen.insurence.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio499235_track_types);
		intent.putExtra("com.telbefen.insurence.PlaylistManager.extra.FILENAME",
				"Audio499235_playlist.json");
		intent.putExtra("com.telbefen.insurence.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		updateRefreshMenuItem();
	}

	/**
	 * Expanding the refresh action view shows progress. If the menu is not built yet, the request
	 * is remembered in progressPending for onCreateOptionsMenu.
	 */
	private void updateRefreshMenuItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
		else {
			// menu item not ready yet
			progressPending = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	/**
	 * statusText is updated even when the view cannot be found, so later checks against no_track
	 * still see the intended text.
	 */
	private void setTrackTitleText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		final TextView trackTitleViewLocal = trackTitleView;
		if (trackTitleViewLocal != null) {
			trackTitleViewLocal.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and colours it with the primary colour. SEQUENTIAL resets
	 * the drawable and uses the tint colour. Any other value does the same as SEQUENTIAL but
	 * returns early.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		final ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (ib != null) {
			int newColor;
			switch (shuffleMode) {
				case SHUFFLE: {
					newColor = primaryColor;
					break;
				}
				case SEQUENTIAL: {
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

					newColor = tintColor;
					break;
				}
				default: {
					ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					ib.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

					return;
				}
			}

			ib.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Both the local list and the service's list get the new mode. The service's list is shuffled
	 * only when its order differs from the local list, so an order already shared with the local
	 * list is not shuffled a second time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		Playlist playlist = this.playlist;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		final AudioService audioService = this.audioService;
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || servicePlaylist.hasSameOrder(playlist) == false) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		// The choice is stored under PLAYLIST_MODE, and getShuffleMode reads it back first, so
		// preferences are the source every icon and menu check uses.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OFF uses the plain repeat icon with the tint colour, ONE_TRACK the repeat-one icon with the
	 * primary colour, and ALL_TRACKS the plain icon with the primary colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		final ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			int newColor;
			switch (repeatMode) {
				case OFF: {
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					newColor = tintColor;
					break;
				}
				case ONE_TRACK: {
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					newColor = primaryColor;
					break;
				}
				case ALL_TRACKS: {
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.getColorFromAttribute(this, R.attr.colorPrimary));
					newColor = primaryColor;
					break;
				}
				default: {
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

					return;
				}
			}

			iv.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service is told first so that playback follows the new mode at once. The mode is then
	 * stored under REPEAT_MODE, which getRepeatMode reads.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		final AudioService audioService = this.audioService;
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		final Playlist playlist = this.playlist;
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Restoring visibility matters because the timer may have stopped in its hidden phase.
	 */
	private void stopBlinking() {
		final BlinkTimer blinkerFinal = blinker;
		final TextView currentTimeViewFinal = currentTimeView;
		if (blinkerFinal != null && currentTimeViewFinal != null) {
			blinkerFinal.stop();
			currentTimeViewFinal.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Holds the shuffle and repeat keys. It is a named file, separate from the per-activity
	 * preferences that savePlaybackState uses.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.telbefen.insurence.AudioActivity", MODE_PRIVATE);
	}

	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	private void updatePlayPauseButtons(boolean playerActive) {

		// Pause is shown only when the player is active and the service holds this screen's
		// playlist. Otherwise Play is shown.
		playerActive = playerActive && isPlayingCurrentPlaylist();
		if (playButton == null) {
			// Get PLAY Button
			playButton = (ImageButton)findViewById(R.id.play);
		}
		final ImageButton playButtonLocal = playButton;
		if (playButtonLocal != null) {
			if (playerActive) {
				playButtonLocal.setVisibility(View.GONE);
			} else {
				playButtonLocal.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			// Get PAUSE Button
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		final ImageButton pauseButtonLocal = pauseButton;
		if (pauseButtonLocal != null) {
			if (playerActive) {
				pauseButtonLocal.setVisibility(View.VISIBLE);
			} else {
				pauseButtonLocal.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Looks up the seek bar again on each call, because onStop clears it. Controls are live only
	 * when the service holds this playlist. Then the bar's maximum is the track duration and the
	 * time and title are filled in; otherwise everything is reset to zero and no_track.
	 */
	private void updatePlayerControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		final SeekBar seekBarLocal = seekBar;
		if (seekBarLocal != null) {
			boolean activateWidget = false;
			final AudioService audioServiceLocal = audioService;
			if (audioServiceLocal != null) {
				if (isPlayingCurrentPlaylist()) {
					activateWidget = true;
				}
			}
			if (activateWidget) {
				seekBarLocal.setEnabled(true);
				if (audioServiceLocal.isTrackLoaded()) {
					int duration = audioServiceLocal.getDuration();
					seekBarLocal.setMax(duration);

					final TextView trackTitleViewLocal = trackTitleView;
					// The title is replaced with the service's text only when the view has not
					// been looked up yet, when no text was set, or when it shows no_track, so an
					// error message stays visible.
					if (trackTitleViewLocal == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						final String trackTitle = audioServiceLocal.getNowPlayingText();
						setTrackTitleText(trackTitle);
					}

					// Set Current Time
					final int position = audioServiceLocal.getCurrentPosition();
					if (position != -1) {
						seekBarLocal.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBarLocal.setProgress(0);
						setCurrentTimeText("0:00");
					}

					// Set Total Time
					duration = audioServiceLocal.getDuration();
					String totalTimeString = duration != -1 ? TimeFormatter.format(duration) : "0:00";
					setTotalTimeText(totalTimeString);

					if (audioServiceLocal.isPlaying()) {
						// Starts the once-a-second progress loop only while playing.
						seekBarLocal.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBarLocal.setProgress(0);
				}

				// The listener is installed on each call. A user drag seeks only when the service
				// plays this list, but the time text follows the thumb either way.
				seekBarLocal.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						final AudioService audioServiceFinal = audioService;
						if (fromUser && audioServiceFinal != null) {
							if (isPlayingCurrentPlaylist()) {
								audioServiceFinal.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioServiceLocal.isPlaying());
			}
			else {
				// Update the UI if the service isn't playing this playlist
				seekBarLocal.setEnabled(false);
				seekBarLocal.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopBlinking();
				// recyclerView is assumed to be set by onCreate before this runs.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base class's onCreate is expected to have set the content view, because everything
		// below looks up views.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio499235_activity_title);

		// The controls layout is inflated into its stub. Setting NO_ID keeps the inflated view
		// under its own ids, which findViewById uses below.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View playerView = stub.inflate();
			if (playerView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Get PLAY Button
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		// Get PAUSE Button
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton previousBtn = (ImageButton)findViewById(R.id.prev);
		if (previousBtn != null) {
			previousBtn.setOnClickListener(this);
		}
		ImageButton nextBtn = (ImageButton)findViewById(R.id.next);
		if (nextBtn != null) {
			nextBtn.setOnClickListener(this);
		}
		ImageButton shuffleBtn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleBtn != null) {
			shuffleBtn.setOnClickListener(this);
		}
		ImageButton repeatBtn = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatBtn != null) {
			repeatBtn.setOnClickListener(this);
		}

		// The layout must contain the recycler view; later code dereferences it without a null
		// check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1) {
			accentColor = NameFormatter.getAccentColor(this);
		}
		boolean updatingTrackInfo = false;
		if (savedInstanceState != null) {

			// Load Persistent Options
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// This key, and every key below, must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			fetchingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (fetchingItem != null) {
				updatingTrackInfo = true;
			}
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

			// Playlist-specific saved settings
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Let's Get the Information Sent to this Activity
		Intent intent = getIntent();

		// Read the Extras
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingRefresh = false;

		// When the manager is not already busy, the screen decides here how to get its list. An
		// expandable list is loaded from the saved JSON with a one-day max age, or 0 while track
		// info is shown or being fetched. A plain list is built directly from the resource arrays.
		if (!Audio499235_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio499235_track_types,
					R.array.Audio499235_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;
				long maxAgeMillis = !showingTrackInfo && !updatingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
				loadPlaylist(maxAgeMillis);
			}
			else {
				// non-expandable list is built directly from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// This id must match the one in refreshPlaylist.
				expander.playlistId = "Audio499235/playlist_919365_714959_499235";
				expander = expander.fromResources(this,
						R.array.Audio499235_track_files,
						R.array.Audio499235_track_titles,
						R.array.Audio499235_track_descriptions,
						R.array.Audio499235_track_types);
				expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshAdapter();
			}
		}
		else {
			// The manager is busy, so the list will arrive through PlaylistManagerReceiver.
			// Expandability is only recomputed on a fresh start, since a restored state already
			// carries it.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio499235_track_types,
						R.array.Audio499235_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio499235_PlaylistManager.isExpanding(this)) {
				updateRefreshMenuItem();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Add Ad
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// cache the current screen rotation
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		applyToolbarTheme(-1);

	}

	/**
	 * -1 means the colour is derived from the toolbar theme's text colour. Any other value is used
	 * as given. The tint for the shuffle and repeat icons is then derived from that colour and the
	 * toolbar theme.
	 */
	private void applyToolbarTheme(int newColorFromSwatch) {
		int newColor;
		if (newColorFromSwatch == -1) {
			int themeId = ThemeUtils.getResourceIdFromAttribute(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				newColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				primaryColor = newColor;
			}
		} else {
			primaryColor = newColorFromSwatch;
		}
		newColor = primaryColor;
		tintColor = newColor;
		int themeId = ThemeUtils.getResourceIdFromAttribute(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			tintColor = ThemeUtils.getSelectedColor(ThemeUtils.getThemedContext(this, themeId), newColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	/**
	 * From API 23 the app needs the user's explicit write-settings grant to change system sounds;
	 * older versions always allow it.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Request code 50 matches startActivityForResult in requestWriteSettingsPermission. On
			// return, a granted permission moves the waiting request on to the storage permission
			// step; a refusal drops it.
			case 50:
				if (canWriteSettings()) {
					// if previous operation is in the pending state
					// then perform relevant action
					if (pendingType != -1 && pendingIndex != -1) {
						checkStoragePermission(pendingType, pendingIndex);
					}
				} else {
					// user denied the permission to write settings
					pendingType = -1;
					pendingIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A themeColor of -1 leaves the controls' background alone, but the text colour is still
	 * applied.
	 */
	@Override
	protected void onToolbarSwatchReady(int themeColor, int textColor) {
		if (themeColor != -1) {
			toolbarColor = themeColor;

			// Match the player controls background to the toolbar
			LinearLayout parentLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (parentLayout != null) {
				parentLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(textColor);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * On coming back to the screen, the manager's recorded status decides the next step. EXPANDED
	 * triggers another expansion, and SAVED reloads the saved list with a one-day max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio499235_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, along with the player
	 * state and current track, in this activity's own preferences. refreshAdapter reads listIndex
	 * back to restore the scroll position.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			SharedPreferences current = getPreferences(MODE_PRIVATE);
			if (current != null) {
				final SharedPreferences.Editor editor = current.edit();
				if (editor != null) {
					// Save current list index
					editor.putInt("listIndex", listIndex);

					// Save Player Status for Playlist
					if (playlist != null) {
						editor.putString("playerState",
								playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The fetching item is saved only when present. onCreate uses its presence to know that a
		// track info fetch was under way.
		if (fetchingItem != null) {
			outState.putParcelable("GettingTrackInfo", fetchingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the dialog and its view exist; otherwise the last
		// stored value is written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding is requested only once until onStop resets the flags.
		if (!serviceBound && !bindRequested) {
			// Bind to AudioService
			bindRequested = true;
			Intent intent = new Intent("com.telbefen.insurence.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.telbefen.insurence.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Start and bind AudioCacheService; started, it goes on with its downloads after onStop
		if (!cacheBound) {
			Intent cacheIntent = new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class);
			startService(cacheIntent);
			cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created only when null, and onStop unregisters and nulls them, so each
		// start registers exactly one instance of each.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telbefen.insurence.broadcast.STATE_CHANGED");
			filter.addAction("com.telbefen.insurence.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.telbefen.insurence.broadcast.POSITION_CHANGED");
			filter.addAction("com.telbefen.insurence.broadcast.TRACK_CHANGED");
			filter.addAction("com.telbefen.insurence.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telbefen.insurence.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.telbefen.insurence.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telbefen.insurence.Audio499235.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.telbefen.insurence.Audio499235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.telbefen.insurence.Audio499235.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.telbefen.insurence.Audio499235.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.telbefen.insurence.Audio499235.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes the controls even before any connection completes, which shows the idle state
		// until the service answers.
		updatePlayerControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (!Audio499235_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistState();
			}
		}
		final CacheSyncTask cacheTaskLocal = cacheTask;
		if (cacheTaskLocal != null) {
			// Cancel the sync task
			cacheTaskLocal.cancel(true);
			cacheTask = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped so that the next lookup finds them again after a restart.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which falls back to
	 * refreshPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.telbefen.insurence.Audio499235.PlaylistManager.action.LOAD", null, this,
				Audio499235_PlaylistManager.class);
		intent.putExtra("com.telbefen.insurence.PlaylistManager.extra.FILENAME",
				"Audio499235_playlist.json");
		intent.putExtra("com.telbefen.insurence.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void savePlaylistState() {
		Intent intent = new Intent("com.telbefen.insurence.Audio499235.PlaylistManager.action.SAVE", null, this,
				Audio499235_PlaylistManager.class);
		intent.putExtra("com.telbefen.insurence.PlaylistManager.extra.FILENAME",
				"Audio499235_playlist.json");
		// The playlist object goes to the manager through its static setter, so it must be set
		// before the service is started.
		Audio499235_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter the first time and afterwards swaps the playlist into it, then restores
	 * the saved scroll row. Auto-play runs only when the service is stopped, or paused on a list
	 * from another source. For example, with the service paused on this same list, nothing starts
	 * and the pending track is dropped.
	 */
	private void refreshAdapter () {
		// Set PlaylistAdapter
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio499235));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Restore the saved list position
		SharedPreferences current = getPreferences(MODE_PRIVATE);
		if (current != null) {
			int listIndex = current.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// only start playing if the service is idle or holds another playlist
				boolean playlistMatches = playlist.hasSameSource(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && playlistMatches == false)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!pendingRefresh) {
					// Without a refresh request nothing more is done, and pendingRefresh stays
					// false.
					return;
				}
				boolean playlistMatches = playlist.hasSameSource(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && playlistMatches == false)) {
					playTrack(0);
				}
			}
			pendingRefresh = false;
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio499235_activity_title);
	}

	/**
	 * The index is set on the playlist before the service receives it, and the item is fetched
	 * through the adapter, so an unknown index starts nothing. The title view reference is dropped
	 * so the next update finds it again. If the service is not bound yet, binding is requested and
	 * the controls refresh on connect.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem currentAudioItem = adapter != null ? adapter.getItem(trackIndex) : null;
		if (currentAudioItem != null) {
			final AudioService localAudioService = audioService;
			if (localAudioService != null) {
				localAudioService.setPlaylist(playlist);
				localAudioService.resumePosition = 0;
				localAudioService.setAutoResume(false);

				Intent intent = new Intent(localAudioService.getPlayAction(),
						null, this, localAudioService.getClass());
				intent.putExtra("com.telbefen.insurence.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				trackTitleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updatePlayerControls();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int buttonId = v.getId();

			if (buttonId == R.id.play) {

				// Start It Up
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					// Plays the playlist's current index, or 0 without a playlist.
					intent.putExtra("com.telbefen.insurence.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.telbefen.insurence.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}

			}
			else if (buttonId == R.id.pause) {
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);

				}
			}
			else if (buttonId == R.id.stop) {
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);

				}
			}
			else {
				if (buttonId == R.id.prev) {
					// When the service is not playing this list, previous and next only move the
					// playlist's current index and redraw the rows, without starting playback.
					if (isPlayingCurrentPlaylist()) {
						final AudioService audioServiceFinal = audioService;
						if (audioServiceFinal != null) {
							Intent intent = new Intent(audioServiceFinal.getPreviousAction(),
									null, this, audioServiceFinal.getClass());
							startService(intent);
						}
					}
					else {
						// Previous
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
				}
				else if (buttonId == R.id.next) {
					if (isPlayingCurrentPlaylist()) {
						final AudioService audioServiceFinal = audioService;
						if (audioServiceFinal != null) {
							Intent intent = new Intent(audioServiceFinal.getNextAction(),
									null, this, audioServiceFinal.getClass());
							startService(intent);
						}
					}
					else {
						// Next
						if (playlist != null) {
							playlist.next(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
				}
				else if (buttonId == R.id.indicator_shuffle) {
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
				}
				else if (buttonId == R.id.indicator_repeat) {
					// Each press moves the repeat mode one step through the cycle OFF, ONE_TRACK,
					// ALL_TRACKS and back to OFF.
					final Playlist.RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode) {
						case OFF: {
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						}
						case ONE_TRACK: {
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						}
						case ALL_TRACKS: {
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * The preference falls back to OFF, so mode is set whenever preferences are available; the
	 * playlist and service fallbacks apply only when they are not. A stored name that is not a
	 * RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String storedModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(storedModeString);
		}
		if (mode == null) {
			if (playlist != null)
				return playlist.repeatMode;
			if (audioService != null)
				return audioService.getRepeatMode();
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Works like getRepeatMode, with SEQUENTIAL as the stored default under PLAYLIST_MODE.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String storedModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(storedModeString);
		}
		if (mode == null) {
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when a refresh is possible. A progress request made
		// earlier is replayed now that the item exists.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				updateRefreshMenuItem();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (modeMenuItem != null) {
			Menu modeSubmenu = modeMenuItem.getSubMenu();
			if (modeSubmenu != null) {
				// Select Proper Shuffle Mode
				MenuItem selectedModeMenuItem = modeSubmenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (selectedModeMenuItem != null) {
					selectedModeMenuItem.setChecked(true);
				}
			}
		}
		modeMenuItem = menu.findItem(R.id.repeat_mode);
		if (modeMenuItem != null) {
			Menu modeSubmenu = modeMenuItem.getSubMenu();
			if (modeSubmenu != null) {
				// Select Proper Repeat Mode
				int resId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem selectedModeMenuItem = modeSubmenu.findItem(resId);
				if (selectedModeMenuItem != null) {
					selectedModeMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shuffle entries leave handled false, so after the mode changes the item is still
		// passed to the superclass, whose answer is returned.
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			case R.id.refresh:
				savePlaybackState();
				refreshPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share: {
				// prefer the service's data when it has a track loaded
				String stringToLabel = "";
				final AudioService audioServiceFinal = audioService;
				if (audioServiceFinal != null && audioServiceFinal.isTrackLoaded()) {
					final String trackTitle = audioServiceFinal.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0) {
						String noTrackString = getString(R.string.no_track);
						if (trackTitle.equals(noTrackString) == false) {
							stringToLabel = getString(R.string.listening_to, trackTitle);
						}
					}
					AudioItem audioItem = audioServiceFinal.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (stringToLabel.length() > 0)
							stringToLabel += " ";
						stringToLabel += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					stringToLabel = buildNowPlayingText(currentItem);
				}
				if (stringToLabel.length() == 0) {
					stringToLabel = getString(R.string.listening_to, NameFormatter.getAppName(this, accentColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, stringToLabel);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			default:
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds the listening_to text from the title plus any of album, artist and year in
	 * parentheses. For example, title "Song", no album, artist "B" and year "1999" give "Song (B,
	 * 1999)". A remote item also gets its uri, and an item without a title uses its uri alone.
	 */
	private String buildNowPlayingText(AudioItem currentItem) {
		String stringToLabel = "";
		if (currentItem != null) {
			String title = currentItem.title;
			if (title != null && title.length() > 0) {
				String albumTitle = currentItem.album;
				String artist = currentItem.artist;
				String year = currentItem.year;
				boolean hasAlbumTitle = albumTitle != null && albumTitle.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbumTitle || hasArtist || hasYear) {
					title += " (";
					if (hasAlbumTitle) {
						title += albumTitle;
						if (hasArtist) {
							title += ", "+artist;
						}
						if (hasYear) {
							title += ", "+year;
						}
					}
					else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", "+year;
						}
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				stringToLabel = title;
				if (currentItem.isRemote()) {
					if (stringToLabel.length() > 0)
						stringToLabel += " ";
					stringToLabel += currentItem.uri;
				}
			}
			else {
				String uri = currentItem.uri;
				if (uri != null && uri.length() > 0) {
					stringToLabel = currentItem.uri;
				}
			}
		}
		stringToLabel = getString(R.string.listening_to, stringToLabel);
		return stringToLabel;
	}

	@Override
	public void onTrackSelected(int trackIndex) {
		// Negative indices from the adapter are ignored.
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id is the track index and its group id is the action code, which
	 * onContextItemSelected reads back. Sound entries appear only where allowed, the ringtone
	 * entry only on devices that can make calls, and cache and playback entries depend on the
	 * track's current state.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		Playlist playlistTemp = playlist;
		if (playlistTemp != null && playlistTemp.isValidIndex(trackIndex)) {
			AudioItem audioItem = playlistTemp.getItem(trackIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
			}

			// The cache entries follow the track's cache item: not cached 11 and 12, queued or
			// downloading 13, downloaded 19.
			if (audioItem != null && cacheService != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
				// The cache service is expected to return an entry even for a uri it has not seen,
				// because the result is used without a null check.
				CacheItem cached = cacheService.getItem(audioItem.uri);
				if (cached.downloaded) {
					menu.add(19, trackIndex, Menu.NONE, R.string.audio_context_menu_delete_from_downloads);
				} else if (cached.state == CacheItem.Status.QUEUED || cached.state == CacheItem.Status.DOWNLOADING) {
					menu.add(13, trackIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
				} else {
					menu.add(11, trackIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
					menu.add(12, trackIndex, Menu.NONE, R.string.audio_context_menu_add_to_downloads);
				}
			}

			// The playback entries follow the service: pause or resume, stop and restart for its
			// current track, play for any other.
			if (isPlayingCurrentPlaylist() && playlistTemp.isCurrentIndex(trackIndex) && (audioService.isPlaying() || audioService.isPaused())) {
				menu.add(audioService.isPlaying() ? 16 : 15, trackIndex, Menu.NONE, audioService.isPlaying() ? R.string.audio_context_menu_pause : R.string.audio_context_menu_resume);
				menu.add(17, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
				menu.add(18, trackIndex, Menu.NONE, R.string.audio_context_menu_restart);
			} else {
				menu.add(14, trackIndex, Menu.NONE, R.string.audio_context_menu_play);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index, and group 6 is the track info entry. Groups 1 to 4
		// return true once handled. In the inner switch, a break labelled menuGroups falls through
		// to the superclass call, while a plain break runs the event calls and returns true.
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			int groupId = item.getGroupId();
			if (groupId != 6) {
				Intent intent = null;
				menuGroups:
				switch (groupId) {
					case 1: {
						// Setting a system sound needs the write-settings grant first and then the
						// storage permission. The request is handed to whichever step is still
						// missing.
						if (ringtoneEnabled) {
							if (canWriteSettings()) {
								checkStoragePermission(1, trackIndex);
							} else {
								requestWriteSettingsPermission(1, trackIndex);
							}
							return true;
						}
						break;
					}
					case 2: {
						if (notificationEnabled) {
							if (canWriteSettings()) {
								checkStoragePermission(2, trackIndex);
							} else {
								requestWriteSettingsPermission(2, trackIndex);
							}
							return true;
						}
						break;
					}
					case 3: {
						if (alarmEnabled) {
							if (canWriteSettings()) {
								checkStoragePermission(3, trackIndex);
							} else {
								requestWriteSettingsPermission(3, trackIndex);
							}
							return true;
						}
						break;
					}
					case 4: {
						if (shareEnabled) {
							Playlist playlistTemp = playlist;
							if (playlistTemp != null) {
								AudioItem currentAudioItem = playlistTemp.getItem(trackIndex);
								if (currentAudioItem != null) {
									String nowPlayingText = buildNowPlayingText(currentAudioItem);
									String shareText = nowPlayingText.length() == 0
											? getString(R.string.listening_to, NameFormatter.getAppName(this, accentColor))
											: nowPlayingText;
									intent = new Intent(Intent.ACTION_SEND);

									// text/plain seems like it will catch most share targets
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, shareText);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (intent != null) {
								startActivity(intent);
								return true;
							}
						}
						break;
					}
					default: {
						switch (groupId) {
							case 11: {
								// Download the stream and play it once downloaded
								Playlist playlistTemp = playlist;
								if (playlistTemp != null) {
									AudioItem audioItem = playlistTemp.getItem(trackIndex);
									if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										// Each PendingIntent gets a fresh request code, so one
										// download's play intent does not replace another's.
										int requestCode = IdGenerator.next();
										Playlist currentPlaylist = playlist;
										String audioTitle = audioItem.title;

										// Intent to play the item after download
										Intent playIntent = new Intent("com.telbefen.insurence.audio.action.PLAY",
												null, this, AudioService.class);
										playIntent.putExtra("com.telbefen.insurence.extra.TRACK_INDEX", trackIndex);
										playIntent.putExtra("com.telbefen.insurence.extra.PLAYER_TYPE", 0);
										if (currentPlaylist != null) {
											playIntent.putExtra("com.telbefen.insurence.extra.PLAYLIST_ID", currentPlaylist.id);
										}
										playIntent.putExtra("com.telbefen.insurence.extra.PLAYLIST_MANAGER_PREFIX",
												Audio499235_PlaylistManager.getPrefix());
										if (audioTitle != null && !audioTitle.isEmpty()) {
											playIntent.putExtra("com.telbefen.insurence.extra.TITLE", audioTitle);
										}

										// PendingIntent for reloading the playlist
										Intent playlistIntent = Audio499235_PlaylistManager.createLoadIntent(this,
												"Audio499235_playlist.json");
										playIntent.putExtra("com.telbefen.insurence.extra.PLAYLIST_LOAD_INTENT",
												PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));

										PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
										if (pendingIntent != null) {
											// With a bound cache service the download is queued
											// directly. Otherwise an intent asks AudioCacheService
											// to download and play when finished.
											if (cacheService != null) {
												cacheService.download(audioItem.uri, false, true, pendingIntent);
												break;
											}
											Intent downloadIntent = new Intent("com.telbefen.insurence.AudioCache.action.DOWNLOAD",
													null, getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.telbefen.insurence.extra.FROM_URI",
													audioItem.uri);
											downloadIntent.putExtra("com.telbefen.insurence.extra.AUTOPLAY", true);
											downloadIntent.putExtra("com.telbefen.insurence.extra.AUTOPLAY_INTENT", pendingIntent);
											startService(downloadIntent);
											break;
										}
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
										return true;
									}
								}
								break menuGroups;
							}
							case 12: {
								// Add to Downloads
								Playlist playlistTemp = playlist;
								if (playlistTemp != null) {
									AudioItem audioItem = playlistTemp.getItem(trackIndex);
									if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										if (cacheService != null) {
											cacheService.downloadSimple(audioItem.uri);
											return true;
										}
										Intent downloadIntent = new Intent(
												"com.telbefen.insurence.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(),
												AudioCacheService.class);
										downloadIntent.putExtra(
												"com.telbefen.insurence.extra.FROM_URI",
												audioItem.uri);
										downloadIntent.putExtra(
												"com.telbefen.insurence.extra.AUTOPLAY",
												false);
										startService(downloadIntent);
										return true;
									}
								}
								break menuGroups;
							}
							case 13: {
								// Cancel Download
								Playlist playlistTemp = playlist;
								if (playlistTemp != null && cacheService != null) {
									AudioItem audioItem = playlistTemp.getItem(trackIndex);
									if (audioItem != null) {
										cacheService.cancelDownload(audioItem.uri);
										return true;
									}
								}
								break menuGroups;
							}
							case 14:
							case 15:
								playTrack(trackIndex);
								break;
							case 16: {
								// Pause
								if (audioService != null && playlist != null
										&& playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
									audioService.resumePosition = 0;
									audioService.setAutoResume(false);
									Intent pauseIntent = new Intent(audioService.getPauseAction(),
											null, this, audioService.getClass());
									startService(pauseIntent);
									return true;
								}
								break menuGroups;
							}
							case 17: {
								// Stop
								if (audioService != null && playlist != null
										&& playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
									audioService.resumePosition = 0;
									audioService.setAutoResume(false);
									Intent stopIntent = new Intent(audioService.getStopAction(),
											null, this, audioService.getClass());
									startService(stopIntent);
									return true;
								}
								break menuGroups;
							}
							// The item's stored byte count is reset to 0 in the cache. When the
							// item is the service's current track, playback is also sought to the
							// start.
							case 18: {
								// Restart from the beginning
								if (audioService != null && playlist != null) {
									boolean cacheUpdated = false;
									if (playlist.hasSameSource(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
										audioService.resumePosition = 0;
										audioService.setAutoResume(false);
										audioService.seekTo(0);
										if (cacheService != null) {
											cacheService.setItemBytes(playlist.getItemKey(trackIndex), 0);
										}
										cacheUpdated = true;
									} else if (cacheService != null) {
										cacheService.setItemBytes(playlist.getItemKey(trackIndex), 0);
										cacheUpdated = true;
									}
									if (cacheUpdated) {
										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
											return true;
										}
									}
								}
								break menuGroups;
							}
							case 19: {
								// Delete From Downloads
								Playlist playlistTemp = playlist;
								if (playlistTemp != null) {
									AudioItem audioItem = playlistTemp.getItem(trackIndex);
									if (audioItem != null) {
										if (cacheService != null) {
											cacheService.deleteCached(audioItem.uri);
											return true;
										}
										Intent deleteIntent = new Intent(
												"com.telbefen.insurence.AudioCache.action.DELETE",
												null, getApplicationContext(),
												AudioCacheService.class);
										deleteIntent.putExtra(
												"com.telbefen.insurence.extra.FROM_URI",
												audioItem.uri);
										startService(deleteIntent);
										return true;
									}
								}
								break menuGroups;
							}
							default:
								return super.onContextItemSelected(item);
						}
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
			}
			else if (playlist != null) {
				// Track info
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					// The item is stored before the progress dialog opens, because onPrepareDialog
					// for dialog 3 reads fetchingItem to start the fetch.
					fetchingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case INFO_DIALOG: {
				// The view is kept in a field so that onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// clear tracking variable
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// clear tracking variable
						showingTrackInfo = false;
					}
				}).create();
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// cancel search
								if (fetchTask != null) {
									fetchTask.cancel(true);
									fetchTask = null;
									fetchingItem = null;
									removeDialog(3);
								}
							}
						});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onDestroy() {

		// Any running fetch is cancelled and the service reference is dropped before the activity
		// goes away.
		if (fetchTask != null) {
			fetchTask.cancel(true);
			fetchTask = null;
		}
		fetchingItem = null;

		audioService = null;
		super.onDestroy();
	}

	/**
	 * Clears the fetch at once, then on the UI thread closes the progress dialog, fills the info
	 * fields and opens the info dialog. With stream metadata, the title gets the current song
	 * below it and the stream text lists status, listeners, peak, maximum and bitrate; otherwise
	 * only the item's title and description are shown. Artist, album and year are blanked.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
		// no longer fetching
		fetchTask = null;
		fetchingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcastString;
					if (metadata != null && metadata != StreamMetadata.empty()) {
						final String newline = System.getProperty("line.separator");
						infoTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + newline + newline + metadata.getSongTitle() : audioItem.title;
						shoutcastString = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)+newline;
						shoutcastString += getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))+newline;
						shoutcastString += getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))+newline;
						shoutcastString += getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))+newline;
						shoutcastString += getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
					}
					else {
						infoTitle = audioItem.title;
						shoutcastString = "";
					}
					infoShoutcast = shoutcastString;
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = audioItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(INFO_DIALOG);

					isDifferentFromLastHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * The fetch has its result, so the running task and its item are forgotten.
	 */
	void loadAlbumArt() {
		fetchTask = null;
		fetchingItem = null;
	}

	/**
	 * The info dialog of a new item opens at its top.
	 */
	void resetAlbumArt() {
		trackInfoScrollY = 0;
	}

	/**
	 * Redraws every row, for example after cache states change.
	 */
	void updateTrackList() {
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * A null source returns false, so nothing is fetched for an item without a uri.
	 */
	boolean isDifferentFromLastHtml(String source) {
		return source != null && source.equals(lastBadHtml) == false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		// Each section is shown only when its field has text, and its heading and divider are
		// hidden with it. The fields are filled before showDialog, so the dialog shows the latest
		// track.
		case INFO_DIALOG: {
			if (showingTrackInfo) {
				View customView = trackInfoView;
				if (customView != null) {
					TextView titleTextView = (TextView)customView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						String titleText = infoTitle !=  null && infoTitle.length() > 0 ? infoTitle :
								getString(R.string.track_has_no_title);
						titleTextView.setText(titleText);
					}
					View artistHeading = customView.findViewById(R.id.artist_heading);
					View artistDivider = customView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)customView.findViewById(R.id.artist_text);
					if (infoArtist != null && infoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistDivider != null) {
							artistDivider.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(infoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistDivider != null) {
							artistDivider.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}
					View albumHeading = customView.findViewById(R.id.album_heading);
					View albumDivider = customView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)customView.findViewById(R.id.album_text);
					if (infoAlbum != null && infoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumDivider != null) {
							albumDivider.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(infoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumDivider != null) {
							albumDivider.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}
					View yearHeading = customView.findViewById(R.id.year_heading);
					View yearDivider = customView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)customView.findViewById(R.id.year_text);
					if (infoYear != null && infoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearDivider != null) {
							yearDivider.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(infoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearDivider != null) {
							yearDivider.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = customView.findViewById(R.id.shoutcast_heading);
					View shoutcastDivider = customView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)customView.findViewById(R.id.shoutcast_text);
					if (infoShoutcast != null && infoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastDivider != null) {
							shoutcastDivider.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(infoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastDivider != null) {
							shoutcastDivider.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = customView.findViewById(R.id.description_heading);
					View descriptionDivider = customView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)customView.findViewById(R.id.description_text);
					if (infoDescription != null && infoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionDivider != null) {
							descriptionDivider.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(infoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							// restore position
							final ScrollView scrollView = (ScrollView)customView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posting the scroll waits until the new text has been laid out;
								// scrolling at once would use the old height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionDivider != null) {
							descriptionDivider.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		}
		// Chooses the fetch from the item stored by onContextItemSelected. A live stream gets a
		// metadata task unless its uri is recorded as bad, in which case empty metadata is shown.
		// An asset is read through its file descriptor, and anything else gets a stream info task.
		// Without an item the progress dialog is only closed.
		case 3: {
			final AudioItem audioItem = fetchingItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					String source = audioItem.uri;
					// skip streams whose html is already known to be bad
					if (isDifferentFromLastHtml(source)) {
						fetchingItem = audioItem;
						// the screen's own callback also remembers a stream whose html is bad
						MetadataTask.TrackCallback callback = new ShoutcastCallback(this, audioItem);
						MetadataTask metadataTask = new MetadataTask(callback);
						fetchTask = metadataTask;
						metadataTask.execute(new String[]{source});
						return;
					}
					// set dialog input to empty metadata
					showTrackInfo(audioItem, StreamMetadata.empty());
					return;
				}

				fetchingItem = audioItem;
				// the tags go to the screen's own track info callback
				StreamTaskCallbacks fetchCallback = new StreamTaskCallbacks() {
					@Override
					public void onInfoLoaded(String title, String album, String artist, String year) {
						new InfoLoadCallback(Audio499235.this, audioItem).onTrackInfo(new TrackInfo(artist, album, year));
					}
				};
				if (audioItem.isAsset()) {
					// we're fetching from assets
					ArtworkLoadTask thisTask = new ArtworkLoadTask(fetchCallback);
					fetchTask = thisTask;
					try {
						String fileName = audioItem.uri;
						String prefix = playlist.folder;
						// An asset inside a playlist folder is opened by its relative path. For
						// example, folder "music" and uri "a.mp3" give "music/a.mp3"; with no
						// folder, the uri is used as is.
						String file = prefix != null && !"".equals(prefix) ? prefix + "/" + fileName : fileName;
						thisTask.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
						return;
					}
					catch (IOException e) {
						e.printStackTrace();
						fetchTask = null;
						fetchingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									showTrackInfo(audioItem, null);
								}
							});
						}
						return;
					}
				}
				// neither an asset nor a live stream
				StreamInfoTask thisTask = new StreamInfoTask(fetchCallback);
				fetchTask = thisTask;
				thisTask.execute(new String[]{audioItem.uri});
				return;
			}
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// nothing to fetch, so don't leave the progress indicator up
						removeDialog(3);
					}
				});
			}
			break;
		}
		}
	}

	/**
	 * Compares the sources of the two lists, not their contents, and is false while either the
	 * service or the playlist is missing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		if (audioService != null && playlist != null && playlist.hasSameSource(audioService.getPlaylist())) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * OK opens the system's write-settings page for this app, and the result returns to
	 * onActivityResult with request code 50. Cancel or dismissing the dialog drops the waiting
	 * request.
	 */
	private void requestWriteSettingsPermission(int whichSetting, int index) {
		pendingType = whichSetting;
		pendingIndex = index;
		showChoiceDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The uri must name this app's own package for the system to open
								// its write-settings page.
								settingsIntent.setData(Uri.parse("package:com.telbefen.insurence"));
								startActivityForResult(settingsIntent, 50);
								break;
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
	}
}
