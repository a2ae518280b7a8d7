/*
 * Tests AudioService together with the two playlist screens under Robolectric, where
 * ShadowMediaPlayer plays each source that has been registered with a length. connect binds both
 * services to the application so the screens reach them. run advances the main looper in 50 ms
 * steps and passes every start request aimed at AudioService to onStartCommand, because
 * Robolectric only records started services. Tests drive the screens through clicks, menu items
 * and context menus, then read the results from the service's state and the screens' text views.
 */
package com.telbefen.insurence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * LIVE and EPISODE are the uris of rows 0 and 2 of the track screen, as the share test checks.
     */
    static final String LIVE = "http://localhost:8089/live";
    static final String EPISODE = "http://localhost:8089/episode1.mp3";
    /**
     * Action of a start request that makes AudioService play the track at TRACK_INDEX.
     */
    static final String PLAY = "com.telbefen.insurence.audio.action.PLAY";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;

    @Before
    public void setUp() {
        // the host's part: each track's length, and one name for the asset's file descriptor
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new ShadowMediaPlayer.MediaInfo(60000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE), new ShadowMediaPlayer.MediaInfo(90000, 100));
        // Every file descriptor maps to the single name "asset", so all asset tracks share its 30
        // s entry.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(30000, 100));

        service = connect(app);
    }

    // the host's part for the screens' bindings: AudioService and AudioCacheService answer them
    static AudioService connect(Application app) {
        // Both services are created but never started; bindings receive the binders returned by
        // their onBind.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Binding with an equal intent returns the given binder, so this intent has to match the
        // one the screens bind with.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.telbefen.insurence.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), service.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        return service;
    }

    // runs the main looper for the given time, handing each start request for AudioService to it
    void run(long millis) {
        // Steps of 50 ms from 0 to millis inclusive, so run(0) still delivers pending starts and
        // idles for one step.
        for (long t = 0; t <= millis; t += 50) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Start requests for other services, such as the cache service, are taken off the
                // queue and dropped.
                if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                    service.onStartCommand(intent, 0, 1);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).isShown();
    }

    // a playlist of remote files of one second each, from another source than the screens'
    static Playlist playlist(String id, String... names) {
        String[] uris = new String[names.length];
        String[] types = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            // Each track gets a distinct uri under the playlist id, with a length of 1 s and no
            // preparation delay.
            uris[i] = "http://127.0.0.1/" + id + "/" + names[i] + ".mp3";
            types[i] = "remote_file";
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uris[i]), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        return new Playlist.PlaylistExpander(id, id).addTracks(uris, names, names, types).build();
    }

    void play(int index) {
        // Plays from whichever playlist the service currently holds.
        service.onStartCommand(new Intent(PLAY).putExtra("com.telbefen.insurence.extra.TRACK_INDEX", index), 0, 1);
    }

    @Test
    public void controlsPlayPauseAndMoveThroughThePlaylist() {
        Audio499235 screen = Robolectric.buildActivity(Audio499235.class).setup().get();
        run(0);
        screen.findViewById(R.id.play).performClick();
        // 5.2 s of playback shows as 0:05 because partial seconds are dropped.
        run(5200);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Live radio", text(screen, R.id.track_title));
        assertEquals("0:05", text(screen, R.id.time_current));
        assertEquals("1:00", text(screen, R.id.time_total));
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));

        screen.findViewById(R.id.pause).performClick();
        run(0);
        assertEquals(AudioService.State.Paused, service.getState());
        assertTrue(shown(screen, R.id.play));
        // the current time blinks while paused
        run(500);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        // Next while paused starts the next track playing and makes the time visible again.
        screen.findViewById(R.id.next).performClick();
        run(200);
        assertEquals("Chime", text(screen, R.id.track_title));
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        screen.findViewById(R.id.prev).performClick();
        run(200);
        assertEquals("Live radio", text(screen, R.id.track_title));

        // tapping a row plays that track
        screen.onTrackSelected(2);
        run(200);
        assertEquals("Episode one", text(screen, R.id.track_title));
        assertEquals("1:30", text(screen, R.id.time_total));

        // dragging the seek bar moves the track and the current time
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Calls the listener as if the user had dragged to 45000 ms (fromUser true).
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 45000, true);
        run(0);
        assertEquals("0:45", text(screen, R.id.time_current));
        // Allows 100 ms of drift in the position.
        assertEquals(45000, service.getCurrentPosition(), 100);

        shadowOf(screen).clickMenuItem(R.id.stop);
        run(0);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));

        // a track the player cannot open shows the error as the title
        ShadowMediaPlayer.addException(DataSource.toDataSource(LIVE), new java.io.IOException());
        screen.onTrackSelected(0);
        run(0);
        // The error text is the string resource formatted with the track title.
        assertEquals(app.getString(R.string.unable_to_play_track, "Live radio"), text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void shuffleAndRepeatAreStoredAndHandedToTheService() {
        Audio499224 screen = Robolectric.buildActivity(Audio499224.class).setup().get();
        // Lets the screen connect before the playlist is replaced.
        run(200);
        service.setPlaylist(playlist("modes", "a", "b"));

        // One click on the repeat indicator moves to repeating the current song and shows a toast.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        // the menu of the other screen, whose playlist is built at once
        Audio499235 other = Robolectric.buildActivity(Audio499235.class).setup().get();
        run(0);
        // The second screen's menu changes the same service's modes and the stored preferences
        // that both screens read.
        shadowOf(other).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(other).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        // Modes are stored by enum name in the preferences file named after AudioActivity.
        assertEquals("ALL_TRACKS", app.getSharedPreferences("com.telbefen.insurence.AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", app.getSharedPreferences("com.telbefen.insurence.AudioActivity", Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));

        // the options submenus check the stored modes
        Menu menu = shadowOf(other).getOptionsMenu();
        other.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareSendsTheNowPlayingTextOrTheRowsTrack() {
        Audio499235 screen = Robolectric.buildActivity(Audio499235.class).setup().get();
        run(0);
        screen.findViewById(R.id.play).performClick();
        run(200);

        shadowOf(screen).clickMenuItem(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The menu's share text is listening_to formatted with the title, followed by a space and
        // the uri.
        assertEquals(app.getString(R.string.listening_to, "Live radio") + " " + LIVE, send.getStringExtra(Intent.EXTRA_TEXT));

        Host.pick(screen, 2, "Share");
        send = shadowOf(screen).getNextStartedActivity();
        // For a row, title and uri go together into the format argument instead.
        assertEquals(app.getString(R.string.listening_to, "Episode one " + EPISODE), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // the row's context-menu entries that control playback
    static List<String> playbackEntries(Activity screen, int row) {
        List<String> entries = Host.longPress(screen, row);
        // Keeps only the playback entries, in menu order.
        entries.retainAll(Arrays.asList("Play", "Resume", "Pause", "Stop", "Restart from the beginning"));
        return entries;
    }

    @Test
    public void contextMenuPlaysPausesResumesRestartsAndStopsTheRow() {
        Audio499235 screen = Robolectric.buildActivity(Audio499235.class).setup().get();
        run(0);
        // Before anything plays, the row offers only Play; other rows keep only Play while this
        // one plays.
        assertEquals(Arrays.asList("Play"), playbackEntries(screen, 2));
        Host.pick(screen, 2, "Play");
        run(5200);
        assertEquals("Episode one", text(screen, R.id.track_title));
        assertEquals(Arrays.asList("Pause", "Stop", "Restart from the beginning"), playbackEntries(screen, 2));
        assertEquals(Arrays.asList("Play"), playbackEntries(screen, 0));

        assertEquals("0:05", text(screen, R.id.time_current));
        Host.pick(screen, 2, "Restart from the beginning");
        run(0);
        // Restart seeks to 0, within 100 ms.
        assertEquals(0, service.getCurrentPosition(), 100);

        Host.pick(screen, 2, "Pause");
        run(0);
        assertEquals(AudioService.State.Paused, service.getState());
        assertEquals(Arrays.asList("Resume", "Stop", "Restart from the beginning"), playbackEntries(screen, 2));
        Host.pick(screen, 2, "Resume");
        run(0);
        assertEquals(AudioService.State.Playing, service.getState());

        Host.pick(screen, 2, "Stop");
        run(0);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals(Arrays.asList("Play"), playbackEntries(screen, 2));
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        // Three tracks of 1 s each; every run(1100) covers the end of one track.
        Playlist list = playlist("repeat", "a", "b", "c");
        service.setPlaylist(list);
        play(1);
        run(1100);
        // Without a repeat mode set, the end of b moves to c, and the end of c stops playback.
        assertEquals(2, list.getCurrentIndex());
        run(1100);
        assertEquals(AudioService.State.Stopped, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        // ONE_TRACK keeps replaying b across two track ends.
        run(2200);
        assertEquals(1, list.getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        run(1100);
        // ALL_TRACKS wraps from the last track back to index 0.
        assertEquals(0, list.getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void timeIsMinutesAndSecondsWithHoursWhenLong() {
        // 999 ms truncates to 0:00, and 3599999 ms is just under an hour, so no hours are shown.
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }

    @Test
    public void controlsShowNoTrackWhileAnotherPlaylistPlays() {
        Audio499235 screen = Robolectric.buildActivity(Audio499235.class).setup().get();
        run(0);
        // A playlist from another source replaces the screen's own one in the service.
        service.setPlaylist(playlist("other", "a"));
        play(0);
        run(200);
        assertEquals(AudioService.State.Playing, service.getState());
        // The screen shows no track and disabled controls because the playing list is not its own.
        assertEquals(app.getString(R.string.no_track), text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.play));
        assertFalse(shown(screen, R.id.pause));
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void playRequestForAPlaylistByIdLoadsItFirst() {
        Playlist kept = playlist("kept", "a", "b");
        // Registers the playlist as loaded, so a request by its id finds it without loading.
        AudioService.onPlaylistLoaded(kept);
        service.onStartCommand(new Intent(PLAY).putExtra("com.telbefen.insurence.extra.TRACK_INDEX", 1).putExtra("com.telbefen.insurence.extra.PLAYLIST_ID", "kept"), 0, 1);
        run(100);
        // assertSame checks that the very instance registered is the one used.
        assertSame(kept, service.getPlaylist());
        assertEquals("b", service.getNowPlayingText());

        // an unknown playlist: the manager loads it, and its LOADED broadcast starts the track
        String prefix = "com.telbefen.insurence.Audio499235.PlaylistManager.";
        Intent load = new Intent(prefix + "action.LOAD", null, app, Audio499235_PlaylistManager.class);
        Intent request = new Intent(PLAY).putExtra("com.telbefen.insurence.extra.TRACK_INDEX", 1)
                .putExtra("com.telbefen.insurence.extra.PLAYLIST_ID", "loaded").putExtra("com.telbefen.insurence.extra.TITLE", "y")
                .putExtra("com.telbefen.insurence.extra.PLAYLIST_MANAGER_PREFIX", prefix)
                .putExtra("com.telbefen.insurence.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(request, 0, 1);
        // The load intent is started at once, and the TITLE extra is shown while the playlist
        // loads.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertEquals("y", service.getNowPlayingText());

        Playlist loaded = playlist("loaded", "x", "y");
        // Registering the playlist and then broadcasting PLAYLIST_LOADED with the default category
        // lets the waiting request play track 1.
        AudioService.onPlaylistLoaded(loaded);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(prefix + "broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        run(100);
        assertSame(loaded, service.getPlaylist());
        assertEquals(AudioService.State.Playing, service.getState());

        // an expanded playlist is dropped: the next request for it loads it again
        AudioService.onPlaylistExpanded(kept);
        // The request is reused with the id "kept", which onPlaylistExpanded dropped, so the load
        // intent is started again.
        service.onStartCommand(request.putExtra("com.telbefen.insurence.extra.PLAYLIST_ID", "kept"), 0, 1);
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
    }
}
