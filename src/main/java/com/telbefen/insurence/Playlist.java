/*
 * Holds a screen's tracks and moves through them: next and previous turn the current row index
 * into a position in the play order, step, and turn the position back into a row index,
 * reshuffling first when the order is missing or stale. PlaylistExpander builds a Playlist from
 * resource arrays and fetches podcast feeds over HTTP. PlaylistLoader saves a Playlist to a JSON
 * file in app storage and restores it. Both helpers share one state scheme: start moves PENDING to
 * RUNNING, and a cancel from another thread is never overwritten by the finishing state. One
 * static Random serves the shuffles of all playlists.
 */
package com.telbefen.insurence;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A list of tracks with a current index, a shuffle order and the repeat mode. The rows keep the
 * order of the tracks; shuffling only changes the order in which next and previous move.
 */
public class Playlist {

    /**
     * SHUFFLE makes next and previous follow the order array; SEQUENTIAL makes them follow row
     * indices and leaves any order array as it is.
     */
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Only ALL_TRACKS changes navigation here: it wraps next from the end to the start and
     * previous from the start to the end, while OFF and ONE_TRACK both stop at the ends.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum UpdateMode {
        AUTOMATIC
    }

    public enum AdvanceReason {
        MANUAL
    }

    /**
     * Created once, lazily, by ensureLoaded, and then shared by every playlist's shuffle.
     */
    private static Random random;

    public String id;
    public String title;
    public String description;
    public String category;
    public String artwork;
    public String extras;
    public String author;
    public String creator;
    public String genre;
    // the resource arrays the playlist was built from
    public String[] filesSource;
    public String[] titlesSource;
    public String[] descriptionsSource;
    public String[] trackTypesSource;
    // asset folder of asset tracks, may be null
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    // state of the player on this playlist, Stopped until a player takes it
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Rows in their original order, filled only by PlaylistExpander.build and
     * PlaylistLoader.readPlaylist, which add to the list directly.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * A row index into items, not a position in the play order; -1 means no current track.
     */
    private int currentIndex = -1;
    // play order while shuffling, a permutation of the track indices
    private int[] order;

    // makes sure the random source shared by all playlists for shuffling exists
    static synchronized void ensureLoaded() {
        // The check runs under the class lock, so two threads cannot each create a Random.
        if (random == null) {
            random = new Random();
        }
    }

    // true if the track types name an expandable entry (a podcast feed) that has a file
    static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        // A type index past the end of the files array counts as no file rather than throwing, but
        // an unknown type name still makes typeOf throw IllegalArgumentException.
        Resources resources = context.getResources();
        String[] trackTypes = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(trackFilesResId);

        for (int i = 0; i < trackTypes.length; i++) {
            if ((typeOf(trackTypes[i]) == AudioItem.Type.PODCAST_FEED) && (i < files.length) && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }

        return false;
    }

    private static AudioItem.Type typeOf(String typeName) {
        // Trims and upper-cases with Locale.US, so " podcast_feed " maps to PODCAST_FEED whatever
        // the device locale; a name that matches no constant throws IllegalArgumentException.
        return AudioItem.Type.valueOf(typeName.trim().toUpperCase(Locale.US));
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indices, -1 included, give null rather than an exception.
        return isValidIndex(index) ? items.get(index) : null;
    }

    // the cache key of the track
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        // Null for an invalid index.
        return (item != null) ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        // Linear search with AudioItem.isSameAs that returns the first matching row, or -1.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }

        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri matches the first track
            // whose uri is null.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }

        return -1;
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    // an invalid index means no current track
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, even while currentIndex is -1.
        return (index != -1) && (index == currentIndex);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    // both playlists come from the same source, so one can stand for the other
    public boolean hasSameSource(Playlist other) {
        // Compared with TextUtils.equals, so two playlists whose ids are both null also count as
        // the same source.
        return (other != null) && TextUtils.equals(id, other.id);
    }

    // same source and the same play order
    public boolean hasSameOrder(Playlist other) {
        // Arrays.equals is true when both orders are null, so two never-shuffled playlists of one
        // source have the same order.
        return (other == this) || (hasSameSource(other) && Arrays.equals(order, other.order));
    }

    public boolean isIdenticalTo(Object other) {
        // Reference identity only: a separate playlist with equal fields is not identical.
        return other == this;
    }

    /**
     * Makes a new random play order. The current track comes first, so the others follow it.
     */
    public void shuffle() {
        // Must run first, because random stays null until some playlist asks for it.
        ensureLoaded();
        int count = items.size();
        order = new int[count];

        for (int i = 0; i < count; i++) {
            order[i] = i;
        }

        // Fisher–Yates: each i swaps with a random j in 0..i, which gives every permutation the
        // same chance.
        for (int i = count - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }

        // Example: 4 tracks, current 2, shuffled to [3, 2, 0, 1]. order[1] is 2, so it swaps with
        // order[0] to give [2, 3, 0, 1], and next then goes to track 3. With no current track (-1)
        // nothing matches and the shuffle stays as it is.
        for (int i = 0; i < count; i++) {
            if (order[i] == currentIndex) {
                order[i] = order[0];
                order[0] = currentIndex;
                break;
            }
        }
    }

    /**
     * Moves to the next track in play order. At the end it starts over only when all tracks
     * repeat; otherwise it stays on the last track. With no current track it goes to the first.
     */
    public void next(AdvanceReason reason) {
        // With no tracks, currentIndex is left as it was.
        if (items.isEmpty()) {
            return;
        }

        // positionOf may reshuffle first, through playOrder, which also moves the current track to
        // position 0.
        int position = positionOf(currentIndex);

        // Also taken when the current index is not found in the play order; it restarts at the
        // first position.
        if (position == -1) {
            currentIndex = trackAt(0);
        } else if (position + 1 < items.size()) {
            currentIndex = trackAt(position + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = trackAt(0);
        }
    }

    /**
     * Moves to the previous track in play order. At the start it goes to the last track only
     * when all tracks repeat. With no current track it goes to the first.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }

        int position = positionOf(currentIndex);

        if (position == -1) {
            currentIndex = trackAt(0);
        } else if (position > 0) {
            currentIndex = trackAt(position - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = trackAt(items.size() - 1);
        }
    }

    // play order in effect: the shuffled order while shuffling, else the rows' order
    private int[] playOrder() {
        // Null tells trackAt and positionOf that a position and a row index are the same number.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }

        // Regenerates when tracks were added or removed since the last shuffle, or when a restored
        // order has the wrong length.
        if ((order == null) || (order.length != items.size())) {
            shuffle();
        }

        return order;
    }

    private int trackAt(int position) {
        int[] playOrder = playOrder();
        // The position must lie in 0..size-1. While shuffling it indexes the order array;
        // otherwise it is already the row index.
        return (playOrder != null) ? playOrder[position] : position;
    }

    private int positionOf(int index) {
        int[] playOrder = playOrder();

        // Row order needs no lookup: the position is the index itself, and -1 passes through as
        // -1.
        if ((playOrder == null) || (index == -1)) {
            return index;
        }

        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }

        // Reached only when the index is absent from the order.
        return -1;
    }

    /**
     * Builds a playlist from a screen's track arrays. On EXPAND each podcast feed entry is fetched
     * over HTTP and its items become tracks; the feed's channel fields fill the playlist's.
     * cancel() may be called from another thread while tracks are being added.
     */
    public static class PlaylistExpander {
        public String playlistId;
        public String title;
        public UpdateMode updateMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String description;
        public String category;
        public String artwork;
        public String extras;
        public String author;
        public String creator;
        public String genre;
        /**
         * The arrays last passed to addTracks; build hands these same array references to the
         * playlist as its source arrays.
         */
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;

        /**
         * Tracks collected by addTracks, feed items included; build adds them to the new
         * playlist's list.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so a cancel from another thread is seen by the loops in addTracks and readFeed
         * at their next check.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.playlistId = id;
            this.title = title;
        }

        /**
         * Reads all four arrays by resource id; titles, descriptions and track types must be at
         * least as long as files, as addTracks requires.
         */
        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /**
         * Adds one track per entry, or the items of the feed for a podcast feed entry. A feed
         * that cannot be read fails the whole expansion, and build() then returns null.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // If cancelled before starting, nothing is stored, and build later returns a playlist
            // with no tracks, since only FAILED makes it return null.
            if (!start()) {
                return this;
            }

            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;

            // titles, descriptions and trackTypes are indexed by the files index. The loop ends
            // early on cancel, and the tracks added so far are kept.
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                AudioItem.Type type = typeOf(trackTypes[i]);

                // A feed entry adds its items in place of itself, so its title and description
                // from the arrays are not used.
                if (type == AudioItem.Type.PODCAST_FEED) {
                    try {
                        readFeed(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        // Tracks read before the failure stay in the list, but build returns null
                        // once the state is FAILED. A cancel that came first keeps the state
                        // CANCELLED instead.
                        failed();
                        return this;
                    }
                } else {
                    items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                }
            }

            // After a cancel this keeps CANCELLED, and build still returns a playlist with the
            // tracks added before it.
            finished(PlaylistLoader.LoaderState.DONE);
            return this;
        }

        public Playlist build() {
            // FAILED is the only state that yields null; PENDING, RUNNING, DONE and CANCELLED all
            // build from whatever has been collected.
            if (state == PlaylistLoader.LoaderState.FAILED) {
                return null;
            }

            // folder and the current index are not set here, so the new playlist starts with no
            // current track.
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.title = title;
            playlist.description = description;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.extras = extras;
            playlist.author = author;
            playlist.creator = creator;
            playlist.genre = genre;
            playlist.filesSource = files;
            playlist.titlesSource = titles;
            playlist.descriptionsSource = descriptions;
            playlist.trackTypesSource = trackTypes;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            return playlist;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public synchronized void cancel() {
            // Synchronized with start and finished, so neither can overwrite CANCELLED between its
            // check and its write.
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        // false if the expander was cancelled before it started
        private synchronized boolean start() {
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                return false;
            }

            state = PlaylistLoader.LoaderState.RUNNING;
            return true;
        }

        // a cancel that came meanwhile is kept
        private synchronized void finished(PlaylistLoader.LoaderState newState) {
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = newState;
            }
        }

        private void failed() {
            finished(PlaylistLoader.LoaderState.FAILED);
        }

        // reads an RSS feed: the channel fields and one track per item with an enclosure
        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            // The request goes out when getResponseCode is first called, and it blocks until the
            // server answers.
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();

            try {
                // Any status other than 200 throws, and addTracks turns that into FAILED.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }

                InputStream input = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // names keep their prefix, e.g. itunes:author
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // With a null encoding, the parser takes the encoding from the XML declaration.
                parser.setInput(input, null);

                AudioItem item = null;
                // True between <image> and </image>, so the image's own title and url tags do not
                // overwrite the channel's fields.
                boolean inImage = false;
                // Kept apart from title so it fills title only when none was set.
                String channelTitle = null;

                // Checks for cancel on every event, so a cancel stops reading mid-feed and keeps
                // the items finished so far.
                for (int event = parser.getEventType(); (event != XmlPullParser.END_DOCUMENT) && !isCancelled(); event = parser.next()) {
                    String name = parser.getName();

                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(name)) {
                            // A new item starts; until its end tag, title, description and
                            // enclosure belong to it.
                            item = new AudioItem(null, null, null, AudioItem.Type.REMOTE_FILE);
                        } else if ("image".equals(name)) {
                            inImage = true;
                        } else if ("enclosure".equals(name) && (item != null)) {
                            item.uri = parser.getAttributeValue(null, "url");
                        } else if ("itunes:image".equals(name) && (item == null)) {
                            artwork = parser.getAttributeValue(null, "href");
                        } else if ("itunes:category".equals(name) && (item == null)) {
                            genre = parser.getAttributeValue(null, "text");
                        } else if (item != null) {
                            if ("title".equals(name)) {
                                // nextText leaves the parser on the end tag, which the loop's
                                // next() then steps past, so these end tags never reach the
                                // END_TAG branch.
                                item.title = parser.nextText();
                            } else if ("description".equals(name)) {
                                item.description = parser.nextText();
                            }
                        } else if ("url".equals(name) && inImage) {
                            // Whichever of this url and itunes:image comes later in the channel
                            // sets the artwork.
                            artwork = parser.nextText();
                        } else if (!inImage) {
                            // Channel fields: if a tag repeats, the last text read wins.
                            if ("title".equals(name)) {
                                channelTitle = parser.nextText();
                            } else if ("description".equals(name)) {
                                description = parser.nextText();
                            } else if ("itunes:author".equals(name)) {
                                author = parser.nextText();
                            } else if ("dc:creator".equals(name)) {
                                creator = parser.nextText();
                            } else if ("category".equals(name)) {
                                category = parser.nextText();
                            }
                        }
                    } else if (event == XmlPullParser.END_TAG) {
                        if ("item".equals(name)) {
                            // an item without an enclosure has nothing to play
                            if (item.uri != null) {
                                items.add(item);
                            }

                            item = null;
                        } else if ("image".equals(name)) {
                            inImage = false;
                        }
                    }
                }

                // A title given beforehand wins. Otherwise the channel title fills it, and with
                // several feeds the first feed that has a title sets it.
                if (title == null) {
                    title = channelTitle;
                }
            } finally {
                // Runs on success, failure and cancel alike.
                connection.disconnect();
            }
        }
    }

    /**
     * Writes a playlist to a JSON file in the app's files with the time it was saved, and reads it
     * back: load reads the file and its time (lastModified), readPlaylist builds the playlist.
     * The managers set state to CANCELLED from another thread to stop a load.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Volatile so the read loop in load sees a cancel set from another thread.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * Milliseconds since the epoch: read from the file by load, or set by write to the time it
         * saves.
         */
        public long lastModified;

        /**
         * Set only by the one-argument constructor and used only by write, so writing needs that
         * constructor.
         */
        private Playlist playlist;
        /**
         * The parsed file kept by load for readPlaylist, so readPlaylist needs a finished load
         * first.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException, a file that is not a saved
         * playlist an IOException; both leave the loader FAILED.
         */
        public void load(Context context, String fileName) throws IOException {
            // Returns quietly if already cancelled: the caller sees no exception and the state
            // stays CANCELLED.
            if (!start()) {
                return;
            }

            try {
                InputStream input = context.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();

                try {
                    // Reads 8 KB at a time and checks for cancel between chunks.
                    byte[] buffer = new byte[8192];

                    for (int count = input.read(buffer); (count != -1) && !isCancelled(); count = input.read(buffer)) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    input.close();
                }

                // After a cancel the stream is already closed and json stays unset. No finish call
                // runs, so the state stays CANCELLED.
                if (isCancelled()) {
                    return;
                }

                // Decoded as UTF-8, the encoding write uses.
                json = new JSONObject(bytes.toString("UTF-8"));
                lastModified = json.getLong("lastModified");
                // Only checks that the playlist object exists, so a file without it fails here
                // rather than in readPlaylist.
                json.getJSONObject("playlist");
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                // JSON errors are wrapped so callers catch a single exception type.
                throw new IOException("not a saved playlist: " + fileName, e);
            }

            finish(LoaderState.DONE);
        }

        public Playlist readPlaylist(Context context) throws IOException {
            try {
                JSONObject source = json.getJSONObject("playlist");
                Playlist result = new Playlist();
                result.id = getString(source, "id");
                result.title = getString(source, "title");
                result.description = getString(source, "description");
                result.category = getString(source, "category");
                result.artwork = getString(source, "artwork");
                result.extras = getString(source, "extras");
                result.author = getString(source, "author");
                result.creator = getString(source, "creator");
                result.genre = getString(source, "genre");
                result.folder = getString(source, "folder");
                result.filesSource = getStrings(source, "filesSource");
                result.titlesSource = getStrings(source, "titlesSource");
                result.descriptionsSource = getStrings(source, "descriptionsSource");
                result.trackTypesSource = getStrings(source, "trackTypesSource");
                // A name that matches no constant makes valueOf throw IllegalArgumentException,
                // which is wrapped below like a JSON error.
                result.shuffleMode = ShuffleMode.valueOf(source.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(source.getString("repeatMode"));

                JSONArray tracks = source.getJSONArray("items");

                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // type is required and read with getString; the other fields may be missing
                    // and then come back null.
                    AudioItem item = new AudioItem(getString(track, "title"), getString(track, "description"),
                            getString(track, "uri"), AudioItem.Type.valueOf(track.getString("type")));
                    item.artist = getString(track, "artist");
                    item.album = getString(track, "album");
                    item.year = getString(track, "year");
                    result.items.add(item);
                }

                // Must come after the items are added: setCurrentIndex checks against the item
                // count, so on an empty list any saved index would become -1.
                result.setCurrentIndex(source.getInt("currentIndex"));

                // Restored as saved. If its length does not match the items, playOrder replaces it
                // with a new shuffle on first use.
                if (source.has("order")) {
                    JSONArray order = source.getJSONArray("order");
                    result.order = new int[order.length()];

                    for (int i = 0; i < order.length(); i++) {
                        result.order[i] = order.getInt(i);
                    }
                }

                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("not a saved playlist", e);
            }
        }

        public void write(Context context, String fileName) throws IOException {
            start();

            try {
                JSONObject target = new JSONObject();
                target.put("id", playlist.id);
                target.put("title", playlist.title);
                target.put("description", playlist.description);
                target.put("category", playlist.category);
                target.put("artwork", playlist.artwork);
                target.put("extras", playlist.extras);
                target.put("author", playlist.author);
                target.put("creator", playlist.creator);
                target.put("genre", playlist.genre);
                target.put("folder", playlist.folder);
                // Null source arrays are left out, and getStrings reads them back as null.
                putStrings(target, "filesSource", playlist.filesSource);
                putStrings(target, "titlesSource", playlist.titlesSource);
                putStrings(target, "descriptionsSource", playlist.descriptionsSource);
                putStrings(target, "trackTypesSource", playlist.trackTypesSource);
                target.put("shuffleMode", playlist.shuffleMode.name());
                target.put("repeatMode", playlist.repeatMode.name());
                // The row index, -1 included; readPlaylist checks it again against the restored
                // items.
                target.put("currentIndex", playlist.currentIndex);

                JSONArray tracks = new JSONArray();

                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    track.put("uri", item.uri);
                    track.put("type", item.type.name());
                    tracks.put(track);
                }

                target.put("items", tracks);

                // Saved whenever it exists, even in SEQUENTIAL mode, so a later switch to SHUFFLE
                // after a restore gets the same order back.
                if (playlist.order != null) {
                    JSONArray order = new JSONArray();

                    for (int index : playlist.order) {
                        order.put(index);
                    }

                    target.put("order", order);
                }

                // The file wraps the playlist with its save time under lastModified, the layout
                // that load expects.
                JSONObject file = new JSONObject();
                lastModified = System.currentTimeMillis();
                file.put("lastModified", lastModified);
                file.put("playlist", target);

                // MODE_PRIVATE replaces any existing file of the same name.
                OutputStream output = context.openFileOutput(fileName, Context.MODE_PRIVATE);

                try {
                    output.write(file.toString().getBytes("UTF-8"));
                } finally {
                    output.close();
                }
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException("cannot write playlist " + fileName, e);
            }

            finish(LoaderState.DONE);
        }

        // false if the loader was cancelled before it started
        private synchronized boolean start() {
            if (state == LoaderState.CANCELLED) {
                return false;
            }

            state = LoaderState.RUNNING;
            return true;
        }

        // a cancel that came meanwhile is kept
        private synchronized void finish(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        // JSONObject.put drops null values, so a missing key reads back as null
        private static String getString(JSONObject source, String key) throws JSONException {
            return source.has(key) ? source.getString(key) : null;
        }

        private static String[] getStrings(JSONObject source, String key) throws JSONException {
            // A missing key gives null, mirroring putStrings, which skips null arrays.
            if (!source.has(key)) {
                return null;
            }

            JSONArray array = source.getJSONArray(key);
            String[] strings = new String[array.length()];

            for (int i = 0; i < strings.length; i++) {
                strings[i] = array.getString(i);
            }

            return strings;
        }

        private static void putStrings(JSONObject target, String key, String[] strings) throws JSONException {
            if (strings != null) {
                target.put(key, new JSONArray(Arrays.asList(strings)));
            }
        }
    }
}
