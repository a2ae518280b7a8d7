/*
 * Shows one audio playlist as a list with player controls, driving playback through a bound
 * AudioService and downloads through a bound AudioCacheService. The playlist is built from
 * resource arrays in onCreate or requested from the Audio499224_PlaylistManager service, whose
 * answer arrives as a local broadcast to PlaylistManagerReceiver. onStart binds both services and
 * registers three receivers, and onStop undoes them; in between, service broadcasts keep the
 * title, seek bar, times and play/pause button current, but only while the service plays this
 * screen's playlist. Track context menus put the action in the group id and the track index in the
 * item id.
 */
package com.telbefen.insurence;

import android.Manifest;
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
 * The activity is its own click listener for the player buttons and is passed as the first three
 * arguments of the PlaylistAdapter built in refreshList, so row taps arrive in onTrackSelected and
 * long presses build their menu in onCreateTrackContextMenu.
 */
public class Audio499224 extends AndromoActivity implements android.view.View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener {

    // managed dialog ids
    static final int DIALOG_SHOW_TRACK_INFO_ID = 2;
    /**
     * Ids of the two managed dialogs. Id 3 is the indeterminate progress dialog shown while a
     * track's details are fetched in onPrepareDialog, and id 2 is the details dialog filled from
     * the trackInfo fields once that fetch calls back. The values only need to differ from each
     * other within this activity.
     */
    static final int DIALOG_GET_TRACK_INFO_ID = 3;

    // maximum age of a saved playlist
    private static final long DAY_MILLIS = 86400000L;

    /**
     * Static, so one helper is shared by every instance of this screen; it is used only by
     * isParentReachable.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    /**
     * Set in onCreate. All three receivers are registered and unregistered through it, so they
     * only hear broadcasts sent inside this process.
     */
    private LocalBroadcastManager broadcastManager;

    // original theme colors
    private int toolbarColor;
    /**
     * A value of -1 means the accent color has not been read yet; onCreate fills it once, and the
     * share text builders pass it when they fall back to the app name.
     */
    int accentColor = -1;

    // context menu actions requiring special permissions
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode this remembers which action (1 ringtone, 2 notification
     * sound, 3 alarm sound) and which track were chosen while a permission dialog or the system
     * settings screen is open. A value of -1 means nothing is pending, and each way the permission
     * flow can end resets both fields to -1.
     */
    private int pendingTrackIndex = -1;

    // player type (streaming or local)
    private PlayerType playerType = PlayerType.STREAM;

    // a toast used to display status messages
    private Toast toast = null;

    // theme elements we must have references to
    private ImageButton playButton;
    /**
     * Looked up lazily by updatePlayPause and onCreate; updatePlayPause keeps exactly one of play
     * and pause visible.
     */
    private ImageButton pauseButton;
    /**
     * Both colors start equal and are replaced in applyToolbarTheme. normalColor tints the
     * transport buttons and the time and title text, while selectedColor tints the shuffle icon in
     * SEQUENTIAL mode and the repeat icon in OFF mode.
     */
    private int normalColor = -536870913;
    private int selectedColor = -536870913;

    // binding and service objects
    private boolean serviceBound = false;
    /**
     * bindRequested turns true as soon as bindService is called, serviceBound only once the
     * connection arrives. onStart checks both so a slow connection is not bound twice, and onStop
     * unbinds whenever a bind was requested, connected or not.
     */
    private boolean bindRequested = false;
    /**
     * Null until the player connection delivers the service and again after onDestroy, which is
     * why most uses below test it first.
     */
    private AudioService audioService;

    // context menu customization
    private boolean ringtoneMenuEnabled = true;
    /**
     * Switches for the track context menu entries and the toolbar share action.
     * onCreateTrackContextMenu reads them to add entries and onContextItemSelected reads them
     * again before acting, so turning one off removes both the entry and its handling.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // receivers for broadcasts
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver field is non-null exactly while it is registered, from onStart to onStop;
     * onStart uses the null test to register only once.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // blinker for the current time while paused
    private boolean blinkVisible = false;
    /**
     * Each tick of the timer applies blinkVisible to the current time view and then flips it, so
     * the time alternates between shown and hidden while playback is paused. stopBlinking stops
     * the timer and forces the view back to VISIBLE so it is never left hidden mid-blink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The current time view is looked up lazily by setCurrentTime, so a tick that comes
            // before that lookup does nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // The flag flips after it is applied, so the first tick after blinkVisible is
                // false hides the time and the next one shows it.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // handler to post events to
    final private Handler handler = new Handler();

    // current display rotation
    private int rotation = -1;

    // cache service and binding
    private boolean cacheBound;
    /**
     * cacheService is set when the cache connection arrives; cacheTask is one CacheStatusTask
     * started per connection and cancelled in onStop.
     */
    private AudioCacheService cacheService;
    private ServiceBinding pendingCacheConnection;
    /**
     * Created anew on each cache connection; a task cancelled in onStop skips its list refresh in
     * onPostExecute.
     */
    private CacheStatusTask cacheTask;

    // playlists
    private Playlist playlist;
    /**
     * Index of a track to start playing, taken from the "AutoPlayTrack" extra of the starting
     * intent; -1 means none. Whichever of refreshList and the player connection first sees both a
     * playlist and a service consumes it and sets it back to -1.
     */
    private int autoPlayIndex = -1;
    /**
     * Asks for track 0 to be played once a playlist and a service are both present; it is ignored
     * while autoPlayIndex holds an index and cleared after use.
     */
    private boolean needsAutoPlay;

    // playlist persistence, retain and restore
    private boolean isRetained;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo fields hold the texts shown in the details dialog; onSaveInstanceState stores
     * them and onCreate restores them, so the dialog can be redrawn after the activity is
     * recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. Non-null means a fetch is pending; it is saved as
     * "GettingTrackInfo" so a recreated activity counts the request as still active.
     */
    AudioItem trackInfoItem;
    /**
     * The running details fetch, if any; the progress dialog's cancel handler and onDestroy cancel
     * it.
     */
    LoadTask infoTask;
    /**
     * Compared with a live stream's uri by isNewHtml to decide whether to fetch fresh stream
     * figures, and saved under the "LastBad7Html" key. volatile makes a write from another thread
     * visible to the UI thread's reads.
     */
    volatile String lastHtml;
    /**
     * Mirrors the text last passed to setTrackTitle, even when no title view exists; several
     * checks compare it with the no_track placeholder string to tell a real title from the empty
     * state.
     */
    private String statusText;
    /**
     * Whether the track resources must be expanded by the playlist manager service. It decides
     * whether the refresh action stays in the menu, whether onStop saves the playlist and whether
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    // other flags and controls
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Keeps the refresh action in the options menu; it is true whenever the playlist is
     * expandable.
     */
    private boolean refreshNeeded;
    /**
     * Records that refresh progress was asked for before the refresh menu item existed;
     * onCreateOptionsMenu then shows it. It is saved across recreation as
     * "StartProgressWhenActionReady".
     */
    private boolean progressPending;
    private MenuItem refreshItem;
    /**
     * True while the details dialog is meant to be on screen; onPrepareDialog only fills the
     * dialog when it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog; onPrepareDialog fills its rows and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;

    // controls
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * The cached control views are found lazily. playTrack and onStop set titleView back to null,
     * which also makes updateControls fetch the now-playing text again.
     */
    private TextView titleView;


    // service connections
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // get the service from the binder
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // From here on the service reference can be used; updateControls below reads it right
            // away.
            serviceBound = true;

            // call once to initialize our controls
            updateControls();

            // A service already paused on this screen's playlist at bind time gets the same
            // blinking time that the Paused broadcast would start.
            if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getState() == AudioService.State.Paused)) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                // Decides whose playlist wins: an empty service receives this screen's list, a
                // service holding the same source lends its copy, which carries the live current
                // index and state, and a service holding another source is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, gets ours with its resume position
                // reset to 0 and auto-resume off, so it starts tracks from their beginning.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // the service has no playlist, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.hasSameSource(servicePlaylist)) {
                    // copy the updated playlist from the service
                    playlist = servicePlaylist;

                    // After adopting the service's copy the resume position and auto-resume are
                    // reset as in the branch above.
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);

                    // update the adapter for the new playlist
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    // The adapter may not exist yet when the playlist is still loading;
                    // refreshList will then build it from the adopted playlist.
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // play a track if requested
                if (autoPlayIndex >= 0) {
                    // An explicit index wins over needsAutoPlay, and both are cleared so
                    // refreshList does not start the same track again.
                    playTrack(autoPlayIndex);

                    autoPlayIndex = -1;
                    needsAutoPlay = false;
                } else if (needsAutoPlay) {
                    // No explicit index was given, so playback starts at the first track.
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }

            // Refreshes the shuffle and repeat icons from the stored modes now that the service is
            // available.
            updateModeIcons();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference and
            // bindRequested stays true, so onStop still unbinds.
            serviceBound = false;
        }
    }; // playerConnection()
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // get the service from the binder
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The file switch and cache load finish before the status task is started, so the
            // task's containsItem and getItem lookups see the loaded cache.
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadCache("Audio499224_cache.dat");

            // A new task per connection; AsyncTask instances can be executed only once.
            cacheTask = new CacheStatusTask();
            // The activity reference must be set before execute, because doInBackground reads
            // everything through it.
            cacheTask.activity = Audio499224.this;
            cacheTask.execute();
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Clearing the pending connection on disconnect leaves nothing waiting on a service
            // that is gone.
            pendingCacheConnection = null;
        }
    }; // cacheConnection()
    /**
     * Runs on the UI thread through seekBar.postDelayed. Each run copies the service position into
     * the seek bar and current time, then posts itself again one second later while the service is
     * playing; once playback stops it is no longer rescheduled. updateControls starts it.
     */
    final private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ( audioService != null ) {
                if ( seekBar != null )
                {
                    final int pos = audioService.getCurrentPosition();

                    // The service reports -1 when the position is unknown; the time then shows
                    // 0:00.
                    if ( pos != -1 ) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    // Rescheduling only while playing keeps the loop from running when paused or
                    // stopped.
                    if ( audioService.isPlaying() ) {
                        // Re-run this method again after a delay
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // reads the track info and returns a readable track title
    private String describeTrack(AudioItem info) {
        // Builds the "listening to" text. For example title "Song" with artist "A", no album and
        // year "1999" gives "Song (A, 1999)"; a remote item then gets its uri after a space. With
        // no title, the uri alone is used, and a null item gives an empty track text inside the
        // resource string.
        String trackTitle = "";

        if (info != null) {
            String title = info.title;

            if ((title != null) && (title.length() > 0)) {
                String artist = info.artist;
                String album = info.album;
                String year = info.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // update the track title to include the artist/album information
                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    // Only present parts go in the parentheses, separated by ", " in the order
                    // artist, album, year; title "Song" with just album "B" gives "Song (B)".
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;

                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                // Remote items get their uri appended so the shared text carries the stream or
                // file address.
                if (info.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += info.uri;
                }

                trackTitle = title;
            } else if ((info.uri != null) && (info.uri.length() > 0)) {
                // An item without a title falls back to its uri, without the artist, album and
                // year parts.
                trackTitle = info.uri;
            }
        }

        // The formatted resource string wraps the track text, so the result is not empty even when
        // trackTitle is.
        return getString(R.string.listening_to, trackTitle);
    } // describeTrack()

    // sets the audio as a ringtone, notification sound, or alarm
    private void setAudioAs(final int requestCode, final int trackIndex) {
        // Stores the action and track first, because the dialog listeners and
        // onRequestPermissionsResult read them back later. Request codes 1, 2 and 3 stand for
        // ringtone, notification sound and alarm sound, and the same number is used as the
        // permission request code so onRequestPermissionsResult can map the answer back to the
        // action.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Storage write permission is needed before the ringtone service is started; without it
        // the user is either shown an explanation first or asked straight away.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested
                // again if the user accepts.
                final String message = getString(R.string.file_save_permission_request);

                // OK re-requests the permission with the stored request code; Cancel, like any
                // other button, drops the pending action.
                final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int buttonId) {
                        switch (buttonId) {
                            // The stored request code is passed on so onRequestPermissionsResult
                            // lands in the matching case 1 to 3.
                            case DialogInterface.BUTTON_POSITIVE:
                                // try to request the permission
                                ActivityCompat.requestPermissions(Audio499224.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            // Declining ends the flow, so the pending action and track are
                            // forgotten.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    } // onClick()
                }; // new OnClickListener()

                // Dismissing the dialog with back or an outside touch also drops the pending
                // action.
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    } // onCancel()
                }; // new OnCancelListener()

                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // With permission already granted the action runs at once; codes other than 1 to 3 do
            // nothing.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The action has run, so nothing is left pending.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    } // setAudioAs()

    /**
     * Asks the playlist manager service to load the playlist saved as Audio499224_playlist.json,
     * passing the age limit given. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the latter makes the screen
     * expand the playlist from resources instead.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // The action string is prefixed with this screen's name, so the manager's reply carries
        // the matching prefixed broadcast names registered in onStart.
        final Intent intent = new Intent("com.telbefen.insurence.Audio499224.PlaylistManager.action.LOAD", null, this, Audio499224_PlaylistManager.class);
        intent.putExtra("com.telbefen.insurence.PlaylistManager.extra.FILENAME", "Audio499224_playlist.json");
        // onCreate passes 0 when restoring with track details active and one day (86,400,000 ms)
        // otherwise; onRestart passes one day.
        intent.putExtra("com.telbefen.insurence.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    } // loadPlaylist()

    // fills in the track info fields from the item and its stream metadata
    private void setTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Fills the details dialog texts for a live stream. With figures, the title becomes the
        // item title, a blank line and the current song; for example "Radio" and "Tune" give
        // "Radio", an empty line, then "Tune". The status text then has five lines: online or
        // offline, current and unique listeners, peak, maximum and bitrate.
        String shoutcastInfo;

        // The empty check compares by reference against what StreamMetadata.empty() returns.
        if ((metadata != null) && (metadata != StreamMetadata.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            // When the stream reports no song title the item title is used alone.
            trackInfoTitle = (metadata.getSongTitle().length() > 0) ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // A non-zero status picks the online text, zero the offline text.
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        // Streams carry no artist, album or year here, so these are cleared and onPrepareDialog
        // hides their rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    } // setTrackInfo()

    // shows the track info dialog once the metadata has been retrieved
    void onTrackInfoLoaded(final AudioItem item, final StreamMetadata metadata) {
        // Clearing the task and item first means a state save from now on no longer records a
        // pending fetch. The dialog work is posted because this may be called from a background
        // callback and dialogs must be handled on the UI thread, where the handler was created.
        infoTask = null;
        trackInfoItem = null;

        // The handler is a final field set at construction, so this test always passes.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO_ID);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    } // onTrackInfoLoaded()

    // the info request has its result: the running task and its item are forgotten
    void loadAlbumArt() {
        // Marks the pending details request as finished by forgetting the task and the item it was
        // for.
        infoTask = null;
        trackInfoItem = null;
    } // loadAlbumArt()

    // a new item's info dialog opens at its top
    void resetAlbumArt() {
        // The details dialog restores trackInfoScrollY when shown, so zero makes the next dialog
        // open at its top.
        trackInfoScrollY = 0;
    } // resetAlbumArt()

    /**
     * Rebinds every visible row, used when playing, cache or list state may have changed.
     */
    void updateTrackList() {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    } // updateTrackList()

    /**
     * SEQUENTIAL shows the shuffle icon in selectedColor and SHUFFLE tints the current drawable in
     * normalColor; any other mode uses selectedColor directly. Nothing happens when the layout
     * lacks the shuffle button.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            int color;

            // SHUFFLE keeps whatever drawable is set and only changes its tint.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = selectedColor;
                    break;
                case SHUFFLE:
                    color = normalColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    } // updateShuffleIcon()

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, persists it and
     * optionally shows a toast. Switching to SHUFFLE reorders this screen's list at once.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service may hold its own playlist copy, which gets the same mode.
        Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // The service copy is shuffled only when its order differs from ours, so when both
            // already share one order it is not shuffled twice.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // The mode is saved under PLAYLIST_MODE by enum name, which getShuffleMode turns back with
        // valueOf; commit writes synchronously.
        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                // Stored as the enum name so a renamed constant would make valueOf fail when
                // reading it back.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu callers pass null, so only the shuffle button shows a toast.
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    } // setShuffleMode()

    /**
     * OFF shows the repeat icon in selectedColor, ONE_TRACK the repeat-one icon in normalColor,
     * and ALL_TRACKS the repeat icon in normalColor; any other mode uses the repeat icon in
     * selectedColor.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            int color;

            // Each named case sets the drawable and picks a color, and the shared tint below is
            // applied last.
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = selectedColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getColorFromAttribute(this, R.attr.colorPrimary));
                    color = normalColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    } // updateRepeatIcon()

    /**
     * Applies the repeat mode to the service and to this screen's playlist, updates the icon,
     * saves it under REPEAT_MODE and optionally shows a toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        // The service is told directly, unlike shuffle, where the service's playlist copy is
        // changed.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                // Saved by enum name for getRepeatMode's valueOf.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    } // setRepeatMode()

    /**
     * OK and Cancel share one click listener, which tells them apart by button id (BUTTON_POSITIVE
     * or BUTTON_NEGATIVE); back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        // The builder shows the dialog at once; the caller keeps no reference to it.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    } // showConfirmDialog()

    // shows the pause button while playing our playlist, else the play button
    private void updatePlayPause(final boolean playing) {
        // The pause button shows only when the service is playing and the playlist it plays is
        // this screen's; playback of another screen's list leaves the play button visible here.
        final boolean showPause = (playing) && (isPlayingPlaylist());

        // Both buttons are looked up lazily; a missing one is skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }

            pauseButton.setVisibility(View.GONE);
        }
    } // updatePlayPause()

    /**
     * False without a bound cache service or with a null or empty name; otherwise true only when
     * the file exists at the path the service gives for that name. CacheStatusTask calls it from
     * its background thread.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(cacheService.getFilePath(fileName)).exists();
    } // isCachedFileAvailable()

    /**
     * A null uri is never new; any other uri is new unless it equals lastHtml, so a null lastHtml
     * makes every non-null uri new.
     */
    private boolean isNewHtml(final String uri) {
        return (uri != null) && !uri.equals(lastHtml);
    } // isNewHtml()

    // asks the user to allow this app to modify system settings
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        // Parks the action and track, then asks whether to open the system screen for modifying
        // settings. onActivityResult receives request code 50 from that screen and resumes the
        // action through setAudioAs when the permission is now granted.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // OK opens the settings screen; Cancel or dismissal drops the pending action.
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int buttonId) {
                switch (buttonId) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open at this app's own entry.
                        intent.setData(Uri.parse("package:com.telbefen.insurence"));
                        // The result comes back to onActivityResult with this request code.
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            } // onClick()
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            } // onCancel()
        });
    } // requestWriteSettings()

    // hands a newly loaded playlist to the service, keeping the current track
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Hands a newly loaded or expanded playlist to the service while keeping the service's
        // current track. Both callers assign the new list to the playlist field first, so the
        // identity test compares the service's list with the new one.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // Called before the comparisons so playlist data needed by them is available.
                Playlist.ensureLoaded();

                // An identical list needs no index matching and goes straight to the hand-over
                // below.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    // A service playing a list from another source keeps it; the new list is not
                    // handed over at all.
                    if (!servicePlaylist.hasSameSource(newPlaylist)) {
                        return;
                    }

                    // The service's current index is reused when it still points at the item being
                    // played.
                    int index = servicePlaylist.getCurrentIndex();

                    // If the index is -1 or points at a different item, the playing item is
                    // searched in the new list, first as an item and then by uri. For example
                    // index -1 with the current item found at position 6 of the new list gives 6.
                    if ((index == -1) || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            // Matching by item first, with uri as a fallback for items that differ
                            // in other fields.
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                // The uri fallback catches an item whose other fields changed
                                // between loads.
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index not valid for the new list, such as -1, leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied so the new list reports the same state as the one it
                // replaces.
                newPlaylist.playerState = audioService.getState();
            }

            // The resume position is reset so playback does not resume at a spot saved for the
            // previous list.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    } // syncServicePlaylist()

    /**
     * A null or empty message shows nothing.
     */
    private void showToast(final String message) {
        if ((message != null) && (message.length() > 0)) {
            // One Toast is created lazily and reused with new text, so quick messages replace each
            // other instead of queueing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    } // showToast()

    // applies the current toolbar text color to the activity
    private void applyToolbarTheme(final int textColor) {
        // Sets the normal color from the argument, or from the toolbar theme's text color when it
        // is -1, then derives the selected color from the normal one and tints the controls.
        // onCreate calls it with -1 and onToolbarSwatchReady with the swatch's light color.
        if (textColor == -1) {
            // use the default normal color value
            final int normalTheme = ThemeUtils.getResourceIdFromAttribute(this, R.attr.toolbar_theme);

            // Without a toolbar theme attribute the normal color keeps its previous value.
            if (normalTheme != 0) {
                normalColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, normalTheme));
            }
        } else {
            // use the color passed as an argument as our normal color value
            normalColor = textColor;
        }

        // set the selected color to equal the normal color by default
        selectedColor = normalColor;

        // use the default selected color value
        final int selectedTheme = ThemeUtils.getResourceIdFromAttribute(this, R.attr.toolbar_theme);

        if (selectedTheme != 0) {
            // The selected color is derived from the normal one, so it changes whenever the normal
            // color does.
            selectedColor = ThemeUtils.getSelectedColor(ThemeUtils.getThemedContext(this, selectedTheme), normalColor);
        }

        // The transport buttons and time texts use the normal color.
        ImageView controlView = (ImageView) findViewById(R.id.play);

        if (controlView != null) {
            controlView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        controlView = (ImageView) findViewById(R.id.pause);

        if (controlView != null) {
            controlView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        // set the text colors
        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        controlView = (ImageView) findViewById(R.id.prev);

        if (controlView != null) {
            controlView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        controlView = (ImageView) findViewById(R.id.next);

        if (controlView != null) {
            controlView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat icons start in the selected color; updateShuffleIcon and
        // updateRepeatIcon later pick per mode.
        controlView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (controlView != null) {
            controlView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        controlView = (ImageView) findViewById(R.id.indicator_repeat);

        if (controlView != null) {
            controlView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(normalColor);
        }
    } // applyToolbarTheme()

    // starts the service that sets the track as a ringtone, notification or alarm sound
    private void setRingtone(final int trackIndex, final int ringtoneType) {
        // Checks in order that external storage is mounted, that a playlist exists, that the index
        // holds an item, that the item is not a live stream and, for a ringtone, that the device
        // is a phone. The first failed check shows a long toast and stops; if all pass the
        // ringtone service is started with the item, the playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }

                if (item != null) {
                    // Live streams have no file to install, so they are refused for all three
                    // sound types.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // isPhone is true when no TelephonyManager is available, so only a device
                    // reporting PHONE_TYPE_NONE is refused a ringtone.
                    if (!isPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service answers with RINGTONE_SET or ERROR broadcasts, which
                    // SetRingtoneReceiver is registered for.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.telbefen.insurence.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.telbefen.insurence.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.telbefen.insurence.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    } // setRingtone()

    /**
     * Looks the view up lazily and does nothing when the layout has no total time view.
     */
    private void setTotalTime(final String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    } // setTotalTime()

    // sets the current track and starts playing it
    private void playTrack(final int trackIndex) {
        // The playlist's current index is set before the hand-over so the service receives the
        // list already pointing at the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The track must exist in the adapter and the service must be present; otherwise only the
        // index is changed.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // An adapter item at the index and a service are both required before playback is asked
        // for.
        if ((((adapter != null) ? adapter.getItem(trackIndex) : null) != null) && (audioService != null)) {
            // The service gets this screen's list with a zero resume position and no auto-resume,
            // so the track starts from its beginning.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);

            // The play action and the service class both come from the service instance, and
            // TRACK_INDEX says which track to play.
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.telbefen.insurence.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Forgetting the title view makes updateControls fetch the now-playing text again.
            titleView = null;

            // If the service is not yet connected, a bind is requested with the same intent;
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }

            updateControls();
        }
    } // playTrack()

    private void setCurrentTime(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    } // setCurrentTime()

    /**
     * Builds "audio_event" from the lowercased type name.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    } //getEventName()

    /**
     * Maps a RingtoneManager sound type to its display name for toasts.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int resId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                // Only the ringtone, notification and alarm types are accepted; any other type
                // throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    } // getRingtoneTypeName()

    /**
     * Records the text in statusText before touching the view, so the saved state and the
     * placeholder checks see it even when the view is missing.
     */
    private void setTrackTitle(final String title) {
        // onSaveInstanceState stores this value and onCreate restores it.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    } // setTrackTitle()

    /**
     * Asks the playlist manager service to build the playlist from the resource arrays and save it
     * afterwards. The result arrives as a PLAYLIST_EXPANDED broadcast, and until then the refresh
     * action shows progress.
     */
    private void expandPlaylist() {
        // Built with the application context, so the intent does not hold on to this activity.
        final Intent intent = new Intent("com.telbefen.insurence.Audio499224.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio499224_PlaylistManager.class);

        // The manager receives a skeleton playlist with this screen's id, modes and owner class
        // before the request, so the list it builds carries them.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio499224/playlist_919365_714959_499224";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The skeleton must be set before the service starts, since the request itself only
        // carries resource ids and options.
        Audio499224_PlaylistManager.setCurrentPlaylist(expander.build());

        // The four resource arrays hold the tracks' files, titles, descriptions and types, matched
        // by position.
        intent.putExtra("com.telbefen.insurence.PlaylistManager.extra.FILES_RES_ID", R.array.Audio499224_track_files);
        intent.putExtra("com.telbefen.insurence.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio499224_track_titles);
        intent.putExtra("com.telbefen.insurence.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio499224_track_descriptions);
        intent.putExtra("com.telbefen.insurence.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio499224_track_types);
        intent.putExtra("com.telbefen.insurence.PlaylistManager.extra.FILENAME", "Audio499224_playlist.json");
        // Saving after expanding means the next launch can load the JSON file instead of expanding
        // again.
        intent.putExtra("com.telbefen.insurence.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Progress stays visible until hideRefreshProgress runs on the expanded or error
        // broadcast, or in onStop.
        showRefreshProgress();
    } // expandPlaylist()

    // creates or updates the list adapter and restores the list position
    private void refreshList() {
        // Builds the adapter on first use or hands it the current playlist, restores the saved
        // scroll position, then handles any pending auto-play. Without a list view it does
        // nothing.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio499224));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // getPreferences is this activity's own private file, separate from the shared audio
        // preferences; savePlaybackState writes "listIndex" to it.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            // Position 0 is used when nothing was saved.
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            // An explicit index plays only if the service is stopped, or is paused on another
            // source; a service busy with another list is not taken over. The index is cleared
            // either way.
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.hasSameSource(audioService.getPlaylist());

                // For example a service paused on another screen's list is taken over, while one
                // playing another list is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayIndex);
                }

                // Cleared even when nothing was played, so a later refresh does not retry.
                autoPlayIndex = -1;
            } else {
                // Without a pending request there is nothing to play and needsAutoPlay keeps its
                // value.
                if (!needsAutoPlay) {
                    return;
                }

                boolean samePlaylist = playlist.hasSameSource(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            // Reached after an explicit index or a needsAutoPlay attempt, so both requests end
            // here.
            needsAutoPlay = false;
        }
    } // refreshList()

    /**
     * Any screen opening the same preferences name shares these two modes.
     */
    private SharedPreferences getAudioPreferences() {
        // This file holds PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("com.telbefen.insurence.AudioActivity", MODE_PRIVATE);
    } // getAudioPreferences()

    /**
     * Reads the stored REPEAT_MODE name, defaulting to OFF. The playlist, the service and finally
     * OFF serve as fallbacks only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode mode;

        if (preferences != null) {
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant.
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }

        // The fallback order is this screen's playlist, then the service, then OFF.
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }

            if (audioService != null) {
                return audioService.getRepeatMode();
            }

            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    } // getRepeatMode()

    /**
     * Reads the stored PLAYLIST_MODE name, defaulting to SEQUENTIAL, with the same fallbacks as
     * getRepeatMode when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode mode;

        if (preferences != null) {
            // valueOf throws for a stored name that is not a ShuffleMode constant.
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }

        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    } // getShuffleMode()

    // saves the list position and the playback state
    private void savePlaybackState() {
        // Saves the scroll position and, when a playlist exists, its player state and current
        // index, to this activity's own preferences. Nothing is saved without a layout manager.
        if (layoutManager != null) {
            // The first fully visible row is what refreshList scrolls back to.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
            if (position == -1) {
                position = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);

                    // The player state is stored by enum name alongside the current index.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the calling
                    // lifecycle step goes on.
                    editor.commit();
                }
            }
        }
    } // savePlaybackState()

    // returns whether the service is playing our playlist
    private boolean isPlayingPlaylist() {
        // The central test for whether the service's playlist comes from the same source as this
        // screen's; the controls, the broadcast handlers and the context menu all depend on it.
        return ((audioService != null) && (playlist != null) && (playlist.hasSameSource(audioService.getPlaylist())));
    } // isPlayingPlaylist()

    /**
     * Reports whether this app may modify system settings, which the ringtone, notification and
     * alarm actions need.
     */
    private boolean canWriteSettings() {
        // Before Android M the check is not made and writing is assumed allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    } // canWriteSettings()

    /**
     * Treats a missing TelephonyManager as a phone; only PHONE_TYPE_NONE counts as not a phone.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device without telephony reports PHONE_TYPE_NONE and is refused the ringtone entry and
        // action.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    } // isPhone()

    /**
     * The refresh item's action view serves as the progress display. If the menu is not built yet
     * the request is parked in progressPending for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            // show the progress once the menu item exists
            progressPending = true;
        }
    } // showRefreshProgress()

    /**
     * Looks the seek bar up if needed, moves it to 0 and shows 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    } // resetProgress()

    /**
     * Clears progressPending even without a menu item, so a later menu build does not show stale
     * progress.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        // Cleared in both cases so no pending progress survives.
        progressPending = false;
    } // hideRefreshProgress()

    // updates the seek bar, times, title and buttons from the service state
    private void updateControls() {
        // Finds the seek bar afresh each time, since onStop drops it. When the service plays this
        // screen's list it fills position, duration, title and buttons; otherwise it resets
        // everything to the empty no-track state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Controls are live only for this screen's own playlist.
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                // Before a track is loaded there is no duration, so only the position is zeroed.
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is refreshed only when the view was dropped, no text was recorded
                    // or the no-track placeholder is showing, so text set by the now-playing
                    // broadcast is kept otherwise.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String time;

                    // A position of -1 means unknown and shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }

                    setCurrentTime(time);

                    int duration = audioService.getDuration();
                    setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    // Starts the once-per-second progress refresh while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each call; it seeks only for changes the user
                // makes.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // fromUser filters out the setProgress calls made by this code, so only
                        // drags seek; a drag still updates the shown time when another list is
                        // playing.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });

                updatePlayPause(audioService.isPlaying());
                return;
            }

            // Not playing this screen's list: controls are disabled and zeroed, the title shows
            // the placeholder and blinking stops.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPause(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // The rows are rebound so none keeps showing a playing state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    } // updateControls()

    /**
     * Hands the current playlist to the manager, then asks it to save to the same JSON file the
     * load and expand requests use.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.telbefen.insurence.Audio499224.PlaylistManager.action.SAVE", null, this, Audio499224_PlaylistManager.class);
        intent.putExtra("com.telbefen.insurence.PlaylistManager.extra.FILENAME", "Audio499224_playlist.json");
        // The manager reads the list from this static slot, so it must be set before the service
        // starts.
        Audio499224_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    } // savePlaylist()

    /**
     * The blink callback toggles the current time view; see the blinkTimer field.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    } // startBlinking()

    /**
     * Does nothing until the current time view has been looked up.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            // Forces the time visible, as the timer may have stopped while it was hidden.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    } // stopBlinking()

    /**
     * Brings both mode icons in line with the stored modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    } // updateModeIcons()

    /**
     * Called by the adapter when a row is tapped.
     */
    @Override
    public void onTrackSelected(final int trackIndex) {
        // A negative index means no valid row was tapped, so nothing is played.
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    } // onTrackSelected()

    /**
     * Each entry's group id is the action and its item id the track index, which
     * onContextItemSelected decodes. Group 6 is details, 1 to 3 the sound types, 4 share, 11 to 13
     * and 19 the cache actions, and 14 to 18 playback. Nothing is added for an index outside the
     * playlist.
     */
    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu, final int trackIndex) {
        // Out-of-range or missing-playlist long presses produce an empty menu.
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The details entry is offered only when the item could be read.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the switch and a phone.
            if (ringtoneMenuEnabled && isPhone()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }

            // The cache entries follow the track's cache item: not cached 11 and 12, queued or
            // downloading 13, downloaded 19.
            if ((item != null) && (cacheService != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                CacheItem cached = cacheService.getItem(item.uri);

                // A downloaded track offers removal, a queued or downloading one offers cancel,
                // and any other state offers both download choices.
                if (cached.downloaded) {
                    menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_from_downloads);
                } else if ((cached.state == CacheItem.Status.QUEUED) || (cached.state == CacheItem.Status.DOWNLOADING)) {
                    menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, trackIndex, 0, R.string.audio_context_menu_add_to_downloads);
                }
            }

            // The playback entries follow the service: pause or resume, stop and restart for its
            // current track, play for any other.
            if (isPlayingPlaylist() && playlist.isCurrentIndex(trackIndex) && (audioService.isPlaying() || audioService.isPaused())) {
                // A playing track gets pause (16), a paused one resume (15); both also get stop
                // and restart. For example a paused current track gets 15, 17 and 18.
                menu.add(audioService.isPlaying() ? 16 : 15, trackIndex, 0, audioService.isPlaying() ? R.string.audio_context_menu_pause : R.string.audio_context_menu_resume);
                menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                menu.add(18, trackIndex, 0, R.string.audio_context_menu_restart);
            } else {
                // Any other track, or any track while the service is on another list or idle, only
                // gets play (14).
                menu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
            }
        }
    } // onCreateTrackContextMenu()

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio499224_activity_title);
    } // getActivityTitleForAnalytics()

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    } // getActivityTypeForAnalytics()

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    } // getHandleCustomWindowColor()

    /**
     * The parent screens are listed in a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    } // getParentClassNamesArray()

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The helper decides reachability from this activity and the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isParentReachable(this, "material");
    } // isParentReachable()

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from the settings screen opened by requestWriteSettings. If writing is
     * now allowed the parked action resumes through setAudioAs, which may still ask for storage
     * permission; otherwise the parked action is dropped. The superclass always sees the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code is left to the superclass alone.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both parts must be set, as the flow can have been reset by a dialog cancel in
                // between.
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setAudioAs(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // Called for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    } // onActivityResult()

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    } // onBackPressed()

    /**
     * Play hands this screen's list to the service and starts the current track; pause and stop
     * forward to the service. Previous and next go to the service when it plays this list, and
     * otherwise only move the list's current index without starting playback. Shuffle toggles and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();

            // With no service yet, pressing play does nothing.
            if (id == R.id.play) {
                if (audioService != null) {
                    // set our playlist with the service
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;

                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist track 0 is requested.
                    intent.putExtra("com.telbefen.insurence.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    // Player type 0 is sent with the play request here, as in onStart and the
                    // download-and-play action.
                    intent.putExtra("com.telbefen.insurence.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list it moves tracks itself.
                if (isPlayingPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // No playback here, so only the highlighted current track moves and the rows
                    // are redrawn.
                    playlist.previous();

                    // Rows are rebound so the new current track is shown.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on and switches to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each press moves to the next mode in the cycle and shows what it now does.
                final Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    } // onClick()

    /**
     * Handles the entries built in onCreateTrackContextMenu. Handled cases that break out of the
     * switch end with a true result after the analytics helpers; ids of -1 and unknown groups go
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The menu item id carries the track index and the group id the action, as set up in
        // onCreateTrackContextMenu.
        final int id = item.getItemId();
        // The item id is the track index by construction in onCreateTrackContextMenu.
        final int trackIndex = id;
        AudioItem trackInfo;

        // -1 is the default item id, so such items are not this screen's track entries.
        if (id != -1) {
            // handle the item based on the context menu category
            final int groupId = item.getGroupId();

            switch (groupId) {
                // Groups 1 to 3 run at once when system settings can be written; otherwise they
                // first ask for that permission, and onActivityResult resumes them.
                case 1:
                    if (ringtoneMenuEnabled) {
                        // setAudioAs may still ask for storage permission before the sound is set.
                        if (canWriteSettings()) {
                            setAudioAs(1, trackIndex);
                        } else {
                            // try to request the permission
                            requestWriteSettings(1, trackIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setAudioAs(2, trackIndex);
                        } else {
                            // try to request the permission
                            requestWriteSettings(2, trackIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setAudioAs(3, trackIndex);
                        } else {
                            // try to request the permission
                            requestWriteSettings(3, trackIndex);
                        }
                    }
                    break;

                // Shares the track's description as plain text; a failure to find the playlist or
                // item shows a toast instead.
                case 4:
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;

                        // getItem is used without an index check here, relying on the menu having
                        // been built for a valid index.
                        if (playlist != null) {
                            trackInfo = playlist.getItem(trackIndex);

                            if (trackInfo != null) {
                                String shareMsg = describeTrack(trackInfo);

                                // An empty text falls back to "listening to" with the app name.
                                if (shareMsg.length() == 0) {
                                    shareMsg = getString(R.string.listening_to, NameFormatter.getAppName(this, accentColor));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        // Only a built intent is sent; the failure paths fall through to the
                        // shared true result.
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                            return true;
                        }
                    }
                    break;

                // Stores the item and shows the progress dialog; its onPrepareDialog step starts
                // the actual fetch.
                case 6:
                    if (playlist != null) {
                        trackInfo = playlist.getItem(trackIndex);

                        if (trackInfo != null) {
                            trackInfo.type.isLiveStream();
                            // The stored item is read by onPrepareDialog and saved in
                            // onSaveInstanceState while pending.
                            trackInfoItem = trackInfo;

                            // Shows the progress dialog, whose prepare step reads trackInfoItem.
                            showDialog(DIALOG_GET_TRACK_INFO_ID);
                        }
                    }
                    break;

                // Download and play: a play intent for the track is wrapped in a PendingIntent and
                // handed to the cache service, so playback starts once the download completes.
                case 11:
                    if (playlist != null) {
                        trackInfo = playlist.getItem(trackIndex);

                        if ((trackInfo != null) && (trackInfo.isDownloadable()) && (!trackInfo.type.isLiveStream())) {
                            // IdGenerator gives separate request codes to the two PendingIntents
                            // built here.
                            final int playRequestCode = IdGenerator.next();
                            final String title = trackInfo.title;
                            // The play intent names the track, player type, playlist id and
                            // manager prefix so the player can find this screen's list.
                            Intent playIntent = new Intent("com.telbefen.insurence.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.telbefen.insurence.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.telbefen.insurence.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                playIntent.putExtra("com.telbefen.insurence.extra.PLAYLIST_ID", playlist.id);
                            }

                            // The manager prefix ties the play request to this screen's playlist
                            // manager broadcasts.
                            playIntent.putExtra("com.telbefen.insurence.extra.PLAYLIST_MANAGER_PREFIX", Audio499224_PlaylistManager.getActionPrefix());

                            if ((title != null) && (!title.isEmpty())) {
                                playIntent.putExtra("com.telbefen.insurence.extra.TITLE", title);
                            }

                            // The nested PendingIntent lets the player reload this screen's saved
                            // playlist when starting the track.
                            Intent loadIntent = Audio499224_PlaylistManager.newLoadIntent(this, "Audio499224_playlist.json");
                            // Flags 0 create or reuse a PendingIntent for this request code
                            // without extra behavior.
                            playIntent.putExtra("com.telbefen.insurence.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0 /* flags */));
                            final PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0 /* flags */);

                            // Without a PendingIntent the player cannot be triggered later, so an
                            // error toast is shown.
                            if (playPendingIntent != null) {
                                // With a bound cache service the request goes through it directly;
                                // otherwise a DOWNLOAD intent with auto-play is sent to start it.
                                if (cacheService != null) {
                                    cacheService.download(trackInfo.uri, false, true, playPendingIntent);
                                } else {
                                    // The DOWNLOAD intent carries the same uri and play
                                    // PendingIntent, with AUTOPLAY set.
                                    Intent downloadIntent = new Intent("com.telbefen.insurence.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.telbefen.insurence.extra.FROM_URI", trackInfo.uri);
                                    downloadIntent.putExtra("com.telbefen.insurence.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.telbefen.insurence.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(Audio499224.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }

                    break;

                // Stop only applies to the current track of this screen's list being played by the
                // service.
                case 17:
                    // The test matches the conditions under which stop was offered in the menu.
                    if ((audioService != null) && (playlist != null) && ((playlist.hasSameSource(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex)))) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }

                    break;

                // Play (14) and resume (15) both go through playTrack, which starts the track from
                // its beginning.
                case 14:
                case 15:
                    // set the current track and start playing
                    playTrack(trackIndex);
                    break;

                // Restart seeks the current track to 0 and resets its cached byte count; for any
                // other track only the byte count is reset. The rows are redrawn when anything
                // changed.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean updated = false;

                        // The service seek applies only when this list's current track is the one
                        // playing.
                        if ((playlist.hasSameSource(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex))) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            // The byte count is reset so the cache treats the track as starting
                            // over.
                            if (cacheService != null) {
                                cacheService.setItemBytes(playlist.getItemKey(trackIndex), 0);
                            }

                            updated = true;
                        } else if (cacheService != null) {
                            // A non-current track only has its stored byte count reset.
                            cacheService.setItemBytes(playlist.getItemKey(trackIndex), 0);
                            updated = true;
                        }

                        // Rows show cache state, so they are redrawn after a reset.
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }

                    break;

                // Pause mirrors stop: only the current track of this list being played.
                case 16:
                    if ((audioService != null) && (playlist != null) && ((playlist.hasSameSource(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex)))) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }

                    break;

                // Cancelling needs a bound cache service; without one the entry does nothing.
                case 13:
                    if ((playlist != null) && (cacheService != null)) {
                        trackInfo = playlist.getItem(trackIndex);

                        if (trackInfo != null) {
                            cacheService.cancelDownload(trackInfo.uri);

                            return true;
                        }
                    }

                    break;

                // Adds to downloads without playing; through the bound service when present,
                // otherwise with a DOWNLOAD intent whose AUTOPLAY is false.
                case 12:
                    if ((playlist != null)) {
                        trackInfo = playlist.getItem(trackIndex);

                        if ((trackInfo != null) && (trackInfo.isDownloadable()) && (!trackInfo.type.isLiveStream())) {
                            // A bound service gets the plain download request directly.
                            if (cacheService != null) {
                                cacheService.downloadSimple(trackInfo.uri);

                                return true;
                            }

                            // Without a bound service the request goes as a start intent.
                            Intent downloadIntent;
                            downloadIntent = new Intent("com.telbefen.insurence.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.telbefen.insurence.extra.FROM_URI", trackInfo.uri);
                            downloadIntent.putExtra("com.telbefen.insurence.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }

                    break;

                // Removes the downloaded file, through the bound service when present and
                // otherwise with a DELETE intent.
                case 19:
                    if ((playlist != null)) {
                        trackInfo = playlist.getItem(trackIndex);

                        if (trackInfo != null) {
                            // A bound service deletes directly.
                            if (cacheService != null) {
                                cacheService.deleteCached(trackInfo.uri);

                                return true;
                            }

                            // Without a bound service the delete goes as a start intent.
                            Intent deleteIntent;
                            deleteIntent = new Intent("com.telbefen.insurence.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.telbefen.insurence.extra.FROM_URI", trackInfo.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }

                    break;

                // Groups not built by this screen go to the superclass.
                default:
                    return super.onContextItemSelected(item);
            }

            // Reached by the cases that break out of the switch, including ones that did nothing.
            getEventName();
            getActivityTitleForAnalytics();

            // Every track group counts as handled, even when its action could not run.
            return true;
        } else {
            // Items with id -1 are left to the superclass.
            return super.onContextItemSelected(item);
        }
    } // onContextItemSelected()

    /**
     * Sets up the controls and list, restores saved dialog and status state, reads the auto-play
     * request, then either asks the manager to load the saved playlist, builds the list from
     * resources, or waits for a load already running. Binding and receivers come later in onStart.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // set custom title
        setToolbarTitle(R.string.Audio499224_activity_title);

        // inflate the player controls
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);

        // The controls are inflated into the stub; a failed inflate hides the stub.
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            controlStub.setInflatedId(View.NO_ID);

            View controlsView = controlStub.inflate();

            // A null inflate result hides the stub so it takes no space.
            if (controlsView == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // get the control references
        if (playButton == null) {
            // Each button is optional; a missing one simply gets no listener.
            playButton = (ImageButton) findViewById(R.id.play);
        }

        // Clicks from all six control buttons end up in onClick.
        if (playButton != null) {
            // set the click handler
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            // set the click handler
            pauseButton.setOnClickListener(this);
        }

        // Previous and next are not kept in fields, as only onClick needs them.
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) {
            // set the click handler
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) {
            // set the click handler
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            // set the click handler
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            // set the click handler
            repeatButton.setOnClickListener(this);
        }

        // The list view must exist in the layout; it is used without a null check from here on.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip re-measuring itself when rows change.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // The same layout manager is read by refreshList and savePlaybackState for the scroll
        // position.
        recyclerView.setLayoutManager(layoutManager);

        // get the accent color to use for text links
        if (accentColor == -1) {
            // -1 is the unset marker, so the color is read once per instance.
            accentColor = NameFormatter.getAccentColor(this);
        }

        // whether track info was being shown or retrieved
        boolean trackInfoActive;

        // get our saved state, if available
        if (savedInstanceState != null) {
            // retrieve whether we're showing track info
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Track info shown or pending at save time makes trackInfoActive true. The saved
            // playlist is then loaded with a 0 age limit.
            showingTrackInfo = trackInfoActive;

            // retrieve any pending HTML
            lastHtml = savedInstanceState.getString("LastBad7Html");

            // get any AudioItem for which track info is being retrieved
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // a pending track info request counts as well
            if (trackInfoItem != null) {
                // A pending fetch counts as active too, so the saved playlist is loaded with a 0
                // age limit.
                trackInfoActive = true;
            }

            // get all related track information to re-display
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            // The texts are restored so onPrepareDialog can redraw the details dialog.
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            // get the saved scroll position of the track info view
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // get the saved service status info
            statusText = savedInstanceState.getString("StatusText");

            // The restored text is shown at once rather than waiting for the service.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restored so a refresh in progress keeps its progress display and menu item.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            // A fresh start has no dialog state to protect.
            trackInfoActive = false;
        }

        // get the intent that started this activity, if applicable
        final Intent startIntent = getIntent();

        // The extra defaults to -1, which means no auto-play.
        if (startIntent != null) {
            // get whether or not we should auto-play
            autoPlayIndex = startIntent.getIntExtra("AutoPlayTrack", -1);

            startIntent.getBooleanExtra("fromNotification", false);
        }

        // initialize some variables
        needsAutoPlay = false;

        // if the playlist is not being loaded, load the saved playlist or
        // build the playlist from the resources
        if (!Audio499224_PlaylistManager.isLoading(this)) {
            // Whether expansion is needed is decided from the track types and files arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio499224_track_types, R.array.Audio499224_track_files);

            // An expandable list is loaded from its saved file; a fixed one is built directly.
            if (playlistExpandable) {
                refreshNeeded = true;

                // Loads with a one-day age limit normally and with 0 while track details were
                // shown or pending.
                loadPlaylist(((!showingTrackInfo) && (!trackInfoActive)) ? DAY_MILLIS : 0L);
            } else {
                // create a new playlist from the track resources
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A fixed list gets the same id as the expanded one.
                expander.playlistId = "Audio499224/playlist_919365_714959_499224";
                // The expander reads the four arrays, matched by position, and build produces the
                // playlist.
                final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio499224_track_files, R.array.Audio499224_track_titles, R.array.Audio499224_track_descriptions, R.array.Audio499224_track_types);
                resourceExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                // The stored modes are applied at build time so the list starts in the user's last
                // mode.
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();

                // update our local playlist reference
                playlist = resourceExpander.build();

                // call the refresh method to create our list
                refreshList();
            }
        } else {
            // A load is already running; on a fresh start the flags are computed, while a restored
            // start keeps the saved ones. The playlist then arrives through
            // PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio499224_track_types, R.array.Audio499224_track_files);
                refreshNeeded = playlistExpandable;
            }

            // An expansion already running shows its progress.
            if (Audio499224_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // let the hardware volume buttons control the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // determine which ad to display
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // get the display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // The rotation is read only when a default display exists.
        if (display != null) {
            rotation = display.getRotation();
        }

        // update the theme
        applyToolbarTheme(-1);
    } // onCreate()

    /**
     * Id 2 builds the details dialog around a freshly inflated view kept in trackInfoView; id 3
     * builds the progress dialog. Both are managed dialogs, so onPrepareDialog runs before each
     * showing.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO_ID:
                // onPrepareDialog and onSaveInstanceState read rows and scroll position from this
                // view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // OK and cancel both mark the dialog as no longer shown, so a recreated activity
                // does not reopen it.
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        showingTrackInfo = false;
                    } // onClick()
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    } // onCancel()
                });
                // Returned once and reused by the dialog manager until removed.
                return builder.create();
            // The progress dialog is indeterminate because the fetch gives no progress figures.
            case DIALOG_GET_TRACK_INFO_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cancels the running fetch and removes the dialog, so the next
                // showDialog builds and prepares a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Without a running task nothing is done, so the managed dialog is kept.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            // removeDialog makes the dialog manager forget this instance.
                            removeDialog(DIALOG_GET_TRACK_INFO_ID);
                        }
                    } // onCancel()
                });

                return progressDialog;
        }

        // Other ids are handled by the superclass.
        return super.onCreateDialog(id);
    }

    /**
     * Inflates the menu, shows share as an action or removes it, keeps refresh only for expandable
     * lists and resumes any parked progress display.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is shown as an icon action when enabled and removed otherwise.
        if (shareActionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // removeItem takes the item out of the menu entirely.
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept so its action view can show expansion progress.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);

            // Progress asked for before the menu existed is shown now.
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            // Dropping the item makes showRefreshProgress park requests instead.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    } // onCreateOptionsMenu()

    /**
     * A delayed ad load reloads the content ad slot the same way onCreate does.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // determine which ad to display
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    } // onDelayedAdLoad()

    /**
     * Stops any running details fetch and drops the pending item and service reference before the
     * activity goes away.
     */
    @Override
    protected void onDestroy() {
        // cancel(true) also interrupts the task's thread if it is running.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        // Dropped so the destroyed activity holds no pending item.
        trackInfoItem = null;

        // Dropped so no later callback uses the service through this instance.
        audioService = null;

        super.onDestroy();
    } // onDestroy()

    /**
     * Handles toolbar items; anything this screen does not take is passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Starts as handled and is set false by branches that want the superclass to see the item.
        boolean handled = true;
        String shareMsg;
        final int itemId = item.getItemId();

        // Stop goes straight to the service and does nothing without one.
        if (itemId == R.id.stop) {
            if (audioService != null) {
                // build an intent and send it to the service
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (itemId == R.id.refresh) {
            // save the current playback state
            savePlaybackState();

            // expand the playlist
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
        } else if (itemId == R.id.goto_current_track) {
            // Go-to-current-track only shows a no-current-track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (itemId == R.id.share) {
            // Share text priority: the service's now-playing text, then the playlist's current
            // item, then the app name.
            shareMsg = "";

            // A loaded track on the service wins. For example now-playing "Tune" on a remote item
            // gives the listening-to text for "Tune", a space, then the uri.
            if ((audioService != null) && (audioService.isTrackLoaded())) {
                String title = audioService.getNowPlayingText();

                // The placeholder text is not shared as a title.
                if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                    shareMsg = getString(R.string.listening_to, title);
                }

                AudioItem info = audioService.getCurrentItem();

                // The uri is appended only for remote items.
                if ((info != null) && (info.isRemote())) {
                    if (shareMsg.length() > 0) {
                        shareMsg += " ";
                    }

                    shareMsg += info.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                // Without a loaded service track, the playlist's current item is described
                // instead.
                shareMsg = describeTrack(playlist.getCurrentItem());
            }

            // An empty text falls back to "listening to" with the app name.
            if (shareMsg.length() == 0) {
                shareMsg = getString(R.string.listening_to, NameFormatter.getAppName(this, accentColor));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
            startActivity(sendIntent);
        } else if (itemId == R.id.repeat_mode_all) {
            // Repeat items act only with a playlist; without one they go to the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (itemId == R.id.shuffle_mode_off) {
            // The shuffle items set the mode and are then also passed to the superclass, whose
            // answer becomes the return value.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else {
            handled = false;
        }

        // The superclass's answer decides the result for unhandled items.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                handled = false;
            } else {
                handled = true;
            }
        }

        return handled;
    } // onOptionsItemSelected()

    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Runs after the superclass step, while the list still has its layout.
        savePlaybackState();

        // Cleared here; onRetainCustomNonConfigurationInstance sets it when the activity is kept
        // across a configuration change.
        isRetained = false;
    } // onPause()

    /**
     * For id 2 each row of the details dialog is shown with its text or hidden, and the
     * description's scroll position is restored. For id 3 the fetch for trackInfoItem is started;
     * live streams use MetadataTask, assets ArtworkLoadTask and other items StreamInfoTask, and
     * each path ends by removing the progress dialog.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The dialog is filled only while it is meant to be on screen and its view exists.
        if (id == DIALOG_SHOW_TRACK_INFO_ID) {
            // Both showingTrackInfo and the inflated view are required.
            if ((showingTrackInfo) && (trackInfoView != null)) {
                // set the title
                final TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleTextView != null) {
                    // An empty or missing title shows the no-title text.
                    titleTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Each row is a heading, a line and a text; all three are shown with a non-empty
                // value and hidden otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // An empty artist hides its whole row.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                // Album follows the same three-view pattern.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                // The stream status row uses the same pattern.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                // Only live streams with figures fill this text; setTrackInfo and the info
                // callbacks set it empty otherwise.
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                // The description is the last row and the one whose scroll position is restored.
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll view is the one whose position onSaveInstanceState stores.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        // scroll to the saved position
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out its content;
                            // before layout there is no height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                } // run()
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO_ID) {
            // The item recorded by the menu action or restored from saved state.
            final AudioItem item = trackInfoItem;

            if (item != null) {
                // Live streams fetch stream figures; any other item fetches tag details.
                if (item.type.isLiveStream()) {
                    // A uri that is not new shows the dialog at once with empty figures.
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;

                        // The screen's own callback also remembers a stream that gave no figures.
                        final MetadataTask.TrackCallback listener = new Audio499224_ShoutcastCallback(this, item);
                        // The screen's own TrackCallback also remembers a stream that gave no
                        // figures.
                        final MetadataTask metadataTask = new MetadataTask(listener);
                        // Kept so cancel and onDestroy can stop it.
                        infoTask = metadataTask;
                        // The task receives the stream uri as its only parameter.
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        // An already-seen uri skips the network and shows the dialog with empty
                        // figures.
                        onTrackInfoLoaded(item, StreamMetadata.empty());
                    }
                } else {
                    // Stored again so a state save during the fetch records it as pending.
                    trackInfoItem = item;

                    // The callback clears the pending fetch, then posts the dialog swap to the UI
                    // thread, since it may be called from a background thread.
                    final StreamTaskCallbacks callbacks = new StreamTaskCallbacks() {
                        @Override
                        public void onInfoLoaded(final String title, final String album, final String artist, final String year) {
                            // Cleared first so a save from here on does not restore the request.
                            infoTask = null;
                            trackInfoItem = null;

                            // The handler is a final field set at construction, so this test
                            // always passes.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO_ID);

                                        // An empty tag title falls back to the item title; album,
                                        // artist and year are taken as given.
                                        trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(DIALOG_SHOW_TRACK_INFO_ID);
                                    } // run()
                                });
                            }
                        } // onInfoLoaded()
                    };

                    // Asset items are read from the app's bundled assets through a file
                    // descriptor.
                    if (item.isAsset()) {
                        final ArtworkLoadTask artworkTask = new ArtworkLoadTask(callbacks);
                        // Assigned before execute so a cancel can reach it.
                        infoTask = artworkTask;

                        try {
                            String filename = item.uri;
                            String folder = playlist.folder;
                            // The playlist folder prefixes the file name; for example folder
                            // "audio" and file "a.mp3" give "audio/a.mp3", while a null or empty
                            // folder leaves just the file name.
                            String path = ((folder != null) && (!"".equals(folder))) ? folder + "/" + filename : filename;

                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor, which leads to the catch below.
                            artworkTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // The failed request is cleared so it is not restored later.
                            infoTask = null;
                            trackInfoItem = null;

                            // The removal and toast are posted so they run after the current
                            // showDialog call has finished.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO_ID);
                                        Toast.makeText(Audio499224.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    } // run()
                                });
                            }
                        }
                    } else {
                        // Non-asset items are read from their uri.
                        final StreamInfoTask streamTask = new StreamInfoTask(callbacks);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without an item there is nothing to fetch; the progress dialog is removed and an
                // error toast shown after the current showDialog call.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO_ID);
                            Toast.makeText(Audio499224.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } // run()
                    });
                }
            }
        }
    } // onPrepareDialog()

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            final SubMenu shuffleSubMenu = shuffleItem.getSubMenu();

            if (shuffleSubMenu != null) {
                // SEQUENTIAL ticks the off entry; any other mode the on entry.
                MenuItem modeMenuItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            final SubMenu repeatSubMenu = repeatItem.getSubMenu();

            if (repeatSubMenu != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                // Off is the default when the mode matches no case.
                int menuItemId = R.id.repeat_mode_off;

                switch (mode) {
                    case OFF:
                        break;

                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }

                MenuItem repeatMenuItem = repeatSubMenu.findItem(menuItemId);

                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        // The superclass still prepares its own items.
        return super.onPrepareOptionsMenu(menu);
    } // onPrepareOptionsMenu()

    // handle permission request
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the action numbers setAudioAs used as request codes. A grant sets the
        // matching sound for the parked track, a denial does nothing, and other codes go to the
        // superclass. The parked action is cleared in every case.
        switch (requestCode) {
            case 1:
                // An empty result array, as from an interrupted request, counts as a denial.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // SET RINGTONE NOW
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // SET NOTIFICATION SOUND NOW
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // SET ALARM SOUND NOW
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            // Codes not used by this screen belong to the superclass.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every code, so a later unrelated result cannot replay an old action.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    } // onRequestPermissionsResult()

    /**
     * Only expandable lists are touched. A list the manager last expanded is expanded again and a
     * saved one reloaded with the one-day limit; any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Fixed lists built from resources need no refresh on return.
        if (playlistExpandable) {
            AdHelper.refresh();

            // The manager's stored status tells which step it last finished.
            final PlaylistStatus status = Audio499224_PlaylistManager.readStatus(this);

            // EXPANDED re-runs the expansion, showing progress again.
            if (status == PlaylistStatus.EXPANDED) {
                // automatically expand the playlist
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // SAVED reloads from the file with the one-day limit.
                loadPlaylist(DAY_MILLIS);
            }
        }
    } // onRestart()

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    } // onRestoreInstanceState()

    @Override
    protected void onResume() {
        super.onResume();
    } // onResume()

    /**
     * Marks the activity as retained before the superclass supplies the object to keep.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set before the superclass call.
        isRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes everything onCreate reads back: the pending details item, the dialog texts and scroll
     * position, and the refresh and status flags.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // The superclass saves first, including the managed dialogs.
        super.onSaveInstanceState(outState);

        // put the current track information request, if it didn't finish before
        if (trackInfoItem != null) {
            // Saved only while a fetch is pending, so onCreate treats it as still active.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        // put the current track information
        outState.putString("LastBad7Html", lastHtml);
        // Saved so onCreate can decide the playlist age limit and the dialog can reappear.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog only while it is shown; otherwise the
        // key is left out and onCreate reads 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                // The field is updated too, so onPrepareDialog uses the same value if the dialog
                // is shown again before recreation.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Saved even when null; getString then returns null on restore.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // put the current service status info
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        // The refresh flags keep the menu and progress display consistent across recreation.
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the player service unless a bind is already requested, starts
     * and binds the cache service, registers the three receivers and refreshes the controls.
     * onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // read the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the service to receive status updates
        if ((serviceBound == false) && (bindRequested == false)) {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind again.
            bindRequested = true;

            // The START action and player type 0 go with the bind request.
            final Intent intent = new Intent("com.telbefen.insurence.audio.action.START", null, this, AudioService.class);
            // The same player type 0 is sent with the play requests in onClick and the
            // download-and-play action.
            intent.putExtra("com.telbefen.insurence.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // start and bind the cache service; started, it goes on with its downloads after onStop
        if (!cacheBound) {
            // Starting the cache service before binding lets it keep running once this screen
            // unbinds.
            final Intent cacheIntent = new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class);
            startService(cacheIntent);
            // bindService returns false when the bind fails, which leaves cacheBound false so the
            // next onStart tries again.
            cacheBound = bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }

        // setup broadcast receivers. These are used to receive status updates from the service.
        // This helps keep the UI in sync with the actual status
        if (audioReceiver == null) {
            // Player status actions are routed to AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.telbefen.insurence.broadcast.STATE_CHANGED");
            filter.addAction("com.telbefen.insurence.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.telbefen.insurence.broadcast.POSITION_CHANGED");
            filter.addAction("com.telbefen.insurence.broadcast.TRACK_CHANGED");
            filter.addAction("com.telbefen.insurence.broadcast.ERROR");
            // The default category is added to each filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            // A freshly constructed receiver is never null, so this test always passes.
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Ringtone service answers go to SetRingtoneReceiver.
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.telbefen.insurence.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.telbefen.insurence.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // The playlist manager's broadcasts use this screen's prefixed action names, matching
        // those in loadPlaylist and expandPlaylist.
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.telbefen.insurence.Audio499224.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.telbefen.insurence.Audio499224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.telbefen.insurence.Audio499224.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.telbefen.insurence.Audio499224.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.telbefen.insurence.Audio499224.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            // A freshly constructed receiver is never null, so this test always passes.
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // setup the controls
        updateControls();
    }
    // onStart()

    @Override
    protected void onStop() {
        // Saves an expandable list unless the manager is already saving, cancels the cache task,
        // unbinds both services, unregisters the receivers, drops cached views and collapses the
        // refresh progress.
        super.onStop();

        // save the playlist
        if ((playlistExpandable) && (!Audio499224_PlaylistManager.isSaving(this))) {
            // The save runs in the manager service, so it can finish after this screen stops.
            savePlaylist();
        }

        // Cancelled so its onPostExecute skips the list refresh.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The cache service keeps running because it was also started in onStart.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // A bind that was requested is undone, connected or not. Both flags are reset so the next
        // onStart binds again.
        if (bindRequested) {
            // Unbinding the player also clears both flags so onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // unregister our receivers
        if (audioReceiver != null) {
            // Each receiver is unregistered once and its field cleared so onStart registers it
            // again.
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are dropped so the next updateControls and setTrackTitle look them up afresh.
        titleView = null;
        seekBar = null;

        // Collapses any progress display and clears the pending flag.
        hideRefreshProgress();
    }

    /**
     * Colors the controls bar with the dark swatch color, when one is given, and tints the
     * controls from the light one.
     */
    @Override
    protected void onToolbarSwatchReady(final int primaryDark, final int primaryLight) {
        // -1 means no dark color was found, so the background is left as it is.
        if (primaryDark != -1) {
            // set the color of the music controls to match the current toolbar color
            toolbarColor = primaryDark;
            // The controls bar is looked up by its layout id each time.
            LinearLayout controlViewLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlViewLayout != null) {
                controlViewLayout.setBackgroundColor(toolbarColor);
            }
        }

        // set the color of the player controls to match the current toolbar text color
        applyToolbarTheme(primaryLight);
    }

    @Override
    protected void onUserLeaveHint() {
    } // onUserLeaveHint()

    /**
     * The screen's layout is audio_main.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    } // setContentView()

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.telbefen.insurence.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.telbefen.insurence.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Adopts loaded or expanded playlists, falls back to expansion when no saved list could be
     * loaded, and hides the refresh progress when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Stays true unless the service is missing or holds a list from another source.
            boolean shareWithService = true;

            // A saved list was loaded: it replaces the screen's list with the stored modes
            // applied, is synced to the service, shown, saved back and the controls refreshed.
            if ("com.telbefen.insurence.Audio499224.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Tested against the list held before the replacement below. For example a service
                // playing another screen's list gives false, while one with no list gives true.
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().hasSameSource(playlist))) {
                    shareWithService = false;
                }

                // The modes are read before the swap so the stored values, not the loaded file's,
                // apply.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager leaves the result in its static slot before broadcasting.
                Playlist loadedPlaylist = Audio499224_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // The loaded list replaces the screen's one with the stored modes.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The sync runs before the list is shown so the current track is carried over.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // Saving right after loading writes the list back with the stored modes.
                    savePlaylist();

                    // Hands the list over unless the service was found missing or on another list
                    // above.
                    if (shareWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // The controls are refreshed after the swap.
                    updateControls();

                    // A service found paused on this list starts the blinking time, as the Paused
                    // broadcast would.
                    if ((audioService != null) && isPlayingPlaylist() && (audioService.getState() == AudioService.State.Paused)) {
                        startBlinking();
                    }
                }

                // Each handled action returns, so later tests do not run for it.
                return;
            }

            // No saved list could be used, so the list is built from resources instead.
            if ("com.telbefen.insurence.Audio499224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // An expanded list is adopted like a loaded one, without the save back or control
            // refresh, and the refresh progress ends.
            if ("com.telbefen.insurence.Audio499224.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().hasSameSource(playlist))) {
                    shareWithService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio499224_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Same adoption steps as for a loaded list.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    if (shareWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                // Expansion is over, so the progress display is collapsed.
                hideRefreshProgress();
                return;
            }

            // Only ERROR broadcasts read a status; PLAYLIST_SAVED needs no action here.
            if (!"com.telbefen.insurence.Audio499224.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.telbefen.insurence.Audio499224.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant.
                String status = intent.getStringExtra("com.telbefen.insurence.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // A failed expansion also ends the progress display.
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service is not playing this screen's list. STATE_CHANGED
     * drives buttons, blinking and the title, POSITION_CHANGED the seek bar and time,
     * NOW_PLAYING_TEXT_CHANGED the title, and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another screen's playback must not change these controls.
            if (!isPlayingPlaylist()) {
                return;
            }

            // After any state change the rows are rebound to show the new playing state.
            if ("com.telbefen.insurence.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.telbefen.insurence.extra.STATE");
                intent.getIntExtra("com.telbefen.insurence.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a State name; valueOf throws for a missing or unknown
                // one.
                switch (AudioService.State.valueOf(state)) {
                    // Preparing shows pause, the new title and a zeroed position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPause(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the position, shows play and blanks a real title while
                    // leaving the no-track placeholder in place.
                    case Stopped:
                        resetProgress();
                        updatePlayPause(false);
                        stopBlinking();

                        // Only a real title is blanked; the placeholder stays.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing rereads everything through updateControls, which also starts the
                    // progress refresh.
                    case Playing:
                        updateControls();
                        updatePlayPause(true);
                        stopBlinking();
                        break;
                    // Paused shows play and starts blinking the time.
                    case Paused:
                        updatePlayPause(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // The rows are rebound after each state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // The seek bar and time follow the position from the broadcast; nothing happens before
            // the seek bar is found.
            if ("com.telbefen.insurence.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.telbefen.insurence.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }

            // An empty or missing text shows the placeholder; a text arriving while stopped with a
            // real title showing is blanked instead.
            if ("com.telbefen.insurence.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.telbefen.insurence.extra.NOW_PLAYING_TEXT");

                // Only a non-empty text can be blanked; empty ones become the placeholder.
                if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
                    // A stopped service with a real title on screen blanks the title rather than
                    // showing new text.
                    if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    // An empty text shows the no-track placeholder.
                    nowPlaying = getString(R.string.no_track);
                }

                setTrackTitle(nowPlaying);
                return;
            }

            // Only ERROR broadcasts with a message change the title here.
            if (!"com.telbefen.insurence.broadcast.TRACK_CHANGED".equals(action)
                    && "com.telbefen.insurence.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.telbefen.insurence.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // brings the cache states of the playlist items in line with the files and the player
    final class CacheStatusTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; the background work reads everything through
         * it.
         */
        Audio499224 activity;

        /**
         * Runs off the UI thread and walks the playlist, bringing each cached entry's flags and
         * state in line with the files on disk and with what the player is doing. It returns
         * whether any entry changed; the loop stops early on cancel.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // Read once to test that a playlist exists before the walk.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                // The caching switches are read once for the whole walk.
                boolean storageAvailable = CachePolicy.isCachingEnabled();
                boolean downloadAllowed = CachePolicy.isAutoCachingEnabled();

                // With a service the playback state is applied as well; without one only the file
                // checks run.
                if (activity.audioService != null) {
                    boolean playingOurs = activity.playlist.hasSameSource(activity.audioService.getPlaylist());
                    // When the service plays another list an empty item is used, so no entry
                    // counts as current.
                    AudioItem currentItem = playingOurs ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;

                    // The loop ends early once the task is cancelled.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            // Compared with the item the service is playing, or with the empty
                            // item.
                            boolean isCurrent = item.isSameAs(currentItem);

                            // Only entries the cache knows are checked against the files.
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // An entry flagged downloaded loses the flag when caching is off
                                // or its file is gone.
                                if (cacheItem.downloaded) {
                                    // The flag stays only with caching on and the file present.
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                    // An entry in DOWNLOADED state without the flag gets the flag
                                    // when its file exists; otherwise its status goes back to
                                    // NONE.
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }

                                    changed = true;
                                }

                                // The state is read from the entry fetched above.
                                CacheItem.Status state = cacheItem.state;

                                // Queued entries are downloaded when auto caching is allowed, but
                                // only downloadable, non-live items.
                                if (downloadAllowed && (state == CacheItem.Status.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadSimple(item.uri);
                                    }
                                } else if (((state == CacheItem.Status.PLAYING) || (state == CacheItem.Status.STREAMING)) && (!playingOurs || !isCurrent)) {
                                    // A playing or streaming mark on any entry but the one the
                                    // service is playing from this list becomes STOPPED.
                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item of this list gets the service's state: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (playingOurs && isCurrent) {
                                CacheItem.Status newState;

                                // Playing splits on whether the service streams or plays a local
                                // file.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.Status.STREAMING;
                                    } else {
                                        newState = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    // In any state other than playing or paused the entry is left
                                    // unchanged.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    newState = CacheItem.Status.PAUSED;
                                }

                                // The computed state is written and counted as a change.
                                activity.cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked against the files.
                    int count = activity.playlist.size();
                    changed = false;

                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A flagged entry with its file present and caching on is left
                                // alone; otherwise the flag is cleared.
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    // Only entries in DOWNLOADED state without the flag are fixed
                                    // here.
                                    if (cacheItem.state != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }

                                // Each fix reached here counts as a change.
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            // The flag is boxed because the task's result type is Object.
            return new Boolean(changed);
        }

        /**
         * Nothing runs on cancel; onPostExecute is not called for a cancelled task.
         */
        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the UI thread and rebinds the rows when the walk changed anything.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // A cancelled task or a missing list view skips the refresh.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
