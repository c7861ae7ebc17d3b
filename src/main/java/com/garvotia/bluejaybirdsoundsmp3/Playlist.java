/*
 * Holds the track list that the player walks and the screens show, plus two helpers that create
 * it. PlaylistExpander gathers tracks from string array resources or fetched RSS feeds, and
 * build() turns them into a Playlist. PlaylistFile writes a Playlist to a JSON file and reads one
 * back through toJson and fromJson. Navigation goes through advance and previous, which both call
 * step to move the cursor `current`; step uses playOrder in SHUFFLE mode and repeatMode at the
 * ends. The helpers keep volatile pending, running and cancelled flags so another thread can watch
 * or stop them.
 */
package com.garvotia.bluejaybirdsoundsmp3;

import android.content.Context;
import android.content.res.Resources;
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
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of tracks with a cursor, shuffle and repeat modes, built from four parallel
 * string arrays (files, titles, descriptions, types). Each types entry is one of these words:
 * <ul>
 * <li>{@code asset}: the files entry is a file under assets/&lt;folder&gt;/;</li>
 * <li>{@code file}: a remote file URL;</li>
 * <li>{@code stream}: a live stream URL;</li>
 * <li>{@code podcast}: an RSS feed URL; expanding fetches it and adds one track per episode.</li>
 * </ul>
 * The folder is the part of the id before the first '/', so the tracks of the list
 * "Audio140779/playlist_602672_417767_140779" live in assets/Audio140779/.
 */
public class Playlist {

    /** The types word of a podcast feed entry. */
    static final String PODCAST = "podcast";

    /**
     * Timeouts for fetching a feed in addFeed. Left unset, HttpURLConnection waits without limit,
     * and only cancel would end a stalled fetch.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;

    /**
     * Compares uris through String.valueOf, so a null uri sorts as the text "null" instead of
     * throwing.
     */
    private static final Comparator<AudioItem> URI_ORDER =
            (a, b) -> String.valueOf(a.uri).compareTo(String.valueOf(b.uri));

    public enum PlaylistShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistRepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Set only by build from the expander.
     */
    public enum PlaylistLoadMode { AUTOMATIC, MANUAL }

    /** MANUAL: the user asked for the next track. AUTOMATIC: the current track has completed. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /** Identity of the list, e.g. "Audio140779/playlist_602672_417767_140779". */
    public String id;
    /** Assets subfolder of the asset tracks. */
    public String folder;
    public String title;
    public String creator;
    public String annotation;
    public String info;
    public String image;
    public String location;
    public String description;
    public String category;
    public String version;
    public String iconPath;
    public long created;
    public long updated;
    public PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
    public PlaylistRepeatMode repeatMode = PlaylistRepeatMode.OFF;
    /**
     * toJson does not write this field, so a list read back from a file has a null loadMode.
     */
    public PlaylistLoadMode loadMode;
    /** Class name of the screen that built the list; null for loaded and expanded lists. */
    public String activityClassName;
    /**
     * The adapter reads this to decide whether the current row is highlighted. toJson saves it by
     * name, and fromJson restores it with valueOf.
     */
    public volatile AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * Holds either -1 or an index inside items, because setCurrentIndex stores only valid indexes
     * and the items list never changes after construction.
     */
    private volatile int current = -1;
    /** Play order in SHUFFLE mode: a permutation of the display indexes. */
    private List<Integer> playOrder;

    /**
     * Lists come only from build and fromJson, which each pass a fresh list. The list is kept as
     * given, and no method of this class adds or removes tracks.
     */
    private Playlist(final String id, final List<AudioItem> items) {
        this.id = id;
        this.items = items;
    }

    /** True when the types array names a podcast feed, which has to be fetched to list its tracks. */
    public static boolean isExpandable(final Context context, final int typesId, final int filesId) {
        final Resources res = context.getResources();
        final String[] types = res.getStringArray(typesId);
        // Only types entries that have a files partner count, which matches expand walking the
        // files array. Example: types {asset, podcast} with a single file gives false.
        final int count = Math.min(types.length, res.getStringArray(filesId).length);
        for (int i = 0; i < count; ++i) {
            if (PODCAST.equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    /** Orders tracks by uri. */
    public static Comparator<AudioItem> getComparator() {
        return URI_ORDER;
    }

    /** Returns the track at a display index, or null when the index is not valid. */
    public AudioItem getItem(final int index) {
        // Returns null for -1 as well, so currentItem is null when nothing is current.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int size() {
        return items.size();
    }

    /** Returns the display index of the current track, -1 when there is none. */
    public int currentIndex() {
        return current;
    }

    public AudioItem currentItem() {
        return getItem(current);
    }

    /** Makes a track current; an invalid index is ignored. */
    public void setCurrentIndex(final int index) {
        // An out-of-range index, -1 included, leaves the cursor where it was, so this method
        // cannot clear it.
        if (isValidIndex(index)) {
            current = index;
        }
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    public int indexOf(final AudioItem item) {
        return item == null ? -1 : indexOf(item.uri);
    }

    public int indexOf(final String uri) {
        for (int i = 0; i < items.size(); ++i) {
            // Tracks with a null uri are skipped, so a null argument finds nothing. With duplicate
            // uris the first one wins.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(final int index) {
        final AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public boolean isCurrentTrack(final int index) {
        // Compares display indexes, so while current is -1 no row counts as current.
        return index == current;
    }

    /**
     * Moves the cursor to the previous track in play order. Only ALL_TRACKS wraps from the first
     * track to the last.
     *
     * @return false when the cursor did not move
     */
    public boolean previous() {
        // With no current track this selects the first track in play order, the same as advance.
        return step(-1);
    }

    /**
     * Moves the cursor to the next track in play order. A completed track (AUTOMATIC) is played
     * again under ONE_TRACK; only ALL_TRACKS wraps from the last track to the first.
     *
     * @return false when there is no next track
     */
    public boolean advance(final AdvanceType type) {
        // Under ONE_TRACK a completed track leaves the cursor where it is and returns true, so the
        // caller plays the same track again. A MANUAL advance still moves on, and with no valid
        // current track the call falls through to step.
        if (type == AdvanceType.AUTOMATIC && repeatMode == PlaylistRepeatMode.ONE_TRACK
                && isValidIndex(current)) {
            return true;
        }
        return step(1);
    }

    /** Draws a new random play order for SHUFFLE mode; the display order stays as it is. */
    public void shuffle() {
        // Starts from the identity order 0..size-1 and permutes it; for three tracks [0,1,2] might
        // become [2,0,1].
        final List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); ++i) {
            order.add(i);
        }
        Collections.shuffle(order);
        // Replaced as a whole, so step always sees a complete permutation. The cursor keeps its
        // display index and continues from its place in the new order.
        playOrder = order;
    }

    /** True when the other list holds the same tracks in the same display order. */
    public boolean hasSameTracks(final Playlist other) {
        // Tracks are compared pairwise in display order, so the same tracks in another order count
        // as different.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); ++i) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** True when the other list is the same playlist (same id), even as another object. */
    public boolean matches(final Playlist other) {
        // Two lists with null ids never match, not even a list with itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** True only for this very list. */
    public boolean equalsPlaylist(final Object other) {
        // Pure identity; matches compares ids instead.
        return other == this;
    }

    /**
     * Moves the cursor delta places along the play order, which is the display order or playOrder
     * in SHUFFLE mode. Returns false on an empty list, and at either end unless repeatMode is
     * ALL_TRACKS.
     */
    private boolean step(final int delta) {
        if (items.isEmpty()) {
            return false;
        }
        final boolean shuffled = shuffleMode == PlaylistShuffleMode.SHUFFLE;
        // A missing order, or one drawn for a different number of tracks, is redrawn first so that
        // indexOf and get below stay inside the list.
        if (shuffled && (playOrder == null || playOrder.size() != items.size())) {
            shuffle();
        }
        // Converts the display index to a position in play order. With order [2,0,1] and current
        // 0, the position is 1; a step of +1 gives position 2, and current becomes
        // playOrder.get(2) = 1.
        int position = shuffled ? playOrder.indexOf(current) : current;
        // No current track (-1, or not found in the order) starts at position 0 in either
        // direction, so previous and advance both pick the first track in play order.
        if (position < 0) {
            position = 0;
        } else {
            position += delta;
            if (position < 0 || position >= items.size()) {
                if (repeatMode != PlaylistRepeatMode.ALL_TRACKS) {
                    return false;
                }
                // Wraps in both directions; adding size first keeps the remainder non-negative.
                // With 3 tracks, 3 becomes (3+3)%3 = 0 and -1 becomes (-1+3)%3 = 2.
                position = (position + items.size()) % items.size();
            }
        }
        current = shuffled ? playOrder.get(position) : position;
        return true;
    }

    /**
     * org.json's put with a null value removes the key, so null fields are simply absent and
     * fromJson's optString(..., null) turns them back into null. loadMode, activityClassName and
     * the shuffle order are not written.
     */
    private JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("id", id).put("folder", folder).put("title", title).put("creator", creator)
                .put("annotation", annotation).put("info", info).put("image", image)
                .put("location", location).put("description", description).put("category", category)
                .put("version", version).put("iconPath", iconPath).put("created", created)
                .put("updated", updated).put("currentIndex", current)
                .put("playerState", playerState.name()).put("shuffleMode", shuffleMode.name())
                .put("repeatMode", repeatMode.name());
        final JSONArray tracks = new JSONArray();
        for (final AudioItem item : items) {
            // The source is saved by name so fromJson can restore it with valueOf.
            tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("artist", item.artist)
                    .put("album", item.album).put("year", item.year).put("source", item.source.name()));
        }
        return json.put("items", tracks);
    }

    /**
     * items, each track's source, playerState, shuffleMode and repeatMode are required. A missing
     * one throws JSONException, and an unknown name makes valueOf throw IllegalArgumentException;
     * createPlaylist turns both into IOException.
     */
    private static Playlist fromJson(final JSONObject json) throws JSONException {
        final JSONArray tracks = json.getJSONArray("items");
        final List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < tracks.length(); ++i) {
            final JSONObject track = tracks.getJSONObject(i);
            final AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                    track.optString("description", null), AudioItem.Source.valueOf(track.getString("source")));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            items.add(item);
        }
        // An absent id loads as null, and such a list never matches another.
        final Playlist playlist = new Playlist(json.optString("id", null), items);
        playlist.folder = json.optString("folder", null);
        playlist.title = json.optString("title", null);
        playlist.creator = json.optString("creator", null);
        playlist.annotation = json.optString("annotation", null);
        playlist.info = json.optString("info", null);
        playlist.image = json.optString("image", null);
        playlist.location = json.optString("location", null);
        playlist.description = json.optString("description", null);
        playlist.category = json.optString("category", null);
        playlist.version = json.optString("version", null);
        playlist.iconPath = json.optString("iconPath", null);
        // An absent time loads as 0.
        playlist.created = json.optLong("created");
        playlist.updated = json.optLong("updated");
        // A saved index outside the loaded tracks is dropped and leaves -1, which is also the
        // result when the key is absent.
        playlist.setCurrentIndex(json.optInt("currentIndex", -1));
        playlist.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
        playlist.shuffleMode = PlaylistShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = PlaylistRepeatMode.valueOf(json.getString("repeatMode"));
        return playlist;
    }

    /**
     * Builds a playlist. A screen sets id, modes and activityClassName and reads its tracks with
     * withResources; a playlist manager copies the metadata of a template list and runs expand on
     * its worker thread, where podcast feeds are fetched. Either way build() makes the list.
     */
    public static class PlaylistExpander {

        public String id;
        public String folder;
        public String title;
        public String creator;
        public String annotation;
        public String info;
        public String image;
        public String location;
        public String description;
        public String category;
        public String version;
        public String iconPath;
        public long created;
        public long updated;
        public PlaylistLoadMode loadMode;
        public PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
        public PlaylistRepeatMode repeatMode = PlaylistRepeatMode.OFF;
        public String activityClassName;

        /**
         * Tracks gathered so far. Every expand call appends to this list, and build copies it.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * These flags are volatile so that a thread other than the one running expand sees changes
         * to them. cancel sets cancelled from any thread.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;
        /**
         * The open feed connection, set only while addFeed runs, so that cancel can disconnect it.
         */
        private volatile HttpURLConnection connection;

        /** A screen's builder; the tracks are read in withResources. */
        public PlaylistExpander(final Context context) {
        }

        /** A manager's expander for the list with this id and title. */
        public PlaylistExpander(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks of the four parallel string array resources; see {@link #expand}. */
        public PlaylistExpander withResources(final Context context, final int filesId, final int titlesId,
                                              final int descriptionsId, final int typesId) {
            final Resources res = context.getResources();
            return expand(res.getStringArray(filesId), res.getStringArray(titlesId),
                    res.getStringArray(descriptionsId), res.getStringArray(typesId));
        }

        /**
         * Adds one track per files entry, and one per episode of each podcast feed, which is
         * fetched here (so call it off the main thread when the list is expandable). Shorter
         * titles, descriptions or types arrays leave the missing values null (type asset). A feed
         * that can't be read makes the expansion fail, unless it was cancelled.
         */
        public PlaylistExpander expand(final String[] files, final String[] titles,
                                       final String[] descriptions, final String[] types) {
            // Marks the start; the finally block lowers running again however the loop ends.
            pending = false;
            running = true;
            try {
                // cancelled is checked before each entry, so a cancel stops after the current
                // entry and keeps the tracks already added.
                for (int i = 0; i < files.length && !cancelled; ++i) {
                    final String type = at(types, i);
                    if (PODCAST.equals(type)) {
                        addFeed(files[i]);
                    } else {
                        // A missing type means asset. Any other word is upper-cased with
                        // Locale.ROOT, so "file" becomes FILE in every locale rather than "FİLE"
                        // under Turkish rules. The result must name an AudioItem.Source constant,
                        // otherwise valueOf throws IllegalArgumentException.
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                                type == null ? AudioItem.Source.ASSET
                                        : AudioItem.Source.valueOf(type.toUpperCase(Locale.ROOT))));
                    }
                }
            } catch (IOException | XmlPullParserException ex) {
                // After a cancel, an error is the expected effect of cancel disconnecting the
                // feed, so it is not recorded. Otherwise failed is set and build returns null.
                if (!cancelled) {
                    ex.printStackTrace();
                    failed = true;
                }
            } catch (RuntimeException ex) {
                // Disconnecting from another thread can break the connection in unchecked ways.
                if (!cancelled) {
                    // An unchecked error without a cancel, such as an unknown type word, reaches
                    // the caller, and running is still reset by finally.
                    throw ex;
                }
            } finally {
                running = false;
            }
            // Returning this lets withResources or expand chain straight into build.
            return this;
        }

        /** Returns the list, or null when the expansion failed. */
        public Playlist build() {
            // A cancelled expansion is not marked failed, so build returns the tracks gathered
            // before the stop.
            if (failed) {
                return null;
            }
            // The tracks are copied, so later expand calls on this expander leave the built list
            // unchanged.
            final Playlist playlist = new Playlist(id, new ArrayList<>(items));
            final int slash = id == null ? -1 : id.indexOf('/');
            // An explicit folder wins. Otherwise the folder is the id's text before the first '/',
            // so id "A/b" gives "A"; a null id or an id without '/' leaves folder null.
            playlist.folder = (folder != null || slash < 0) ? folder : id.substring(0, slash);
            playlist.title = title;
            playlist.creator = creator;
            playlist.annotation = annotation;
            playlist.info = info;
            playlist.image = image;
            playlist.location = location;
            playlist.description = description;
            playlist.category = category;
            playlist.version = version;
            playlist.iconPath = iconPath;
            playlist.created = created;
            playlist.updated = updated;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            return playlist;
        }

        /** Stops the expansion; may be called from any thread. */
        public void cancel() {
            // Set before the disconnect, so the reading thread, failing on the broken connection,
            // already sees the cancel and does not mark the expansion failed.
            cancelled = true;
            // Read once into a local because addFeed clears the field in its finally; this way the
            // null check and the disconnect act on the same object.
            final HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /** True until the expansion starts. */
        public boolean isPending() {
            return pending;
        }

        private static String at(final String[] values, final int index) {
            // A null or too-short array gives null for the missing entry.
            return values != null && index < values.length ? values[index] : null;
        }

        /** Adds a track for each item of the RSS feed that has an enclosure. */
        private void addFeed(final String url) throws IOException, XmlPullParserException {
            final HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            // Published before the cancelled check: a cancel that came earlier is caught by the
            // check, and one that comes later finds this connection to disconnect.
            connection = http;
            try {
                if (cancelled) {
                    return;
                }
                http.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                http.setReadTimeout(READ_TIMEOUT_MILLIS);
                // getInputStream makes the actual connection and throws IOException on a network
                // failure or an error status.
                try (InputStream in = http.getInputStream()) {
                    final XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser take the encoding from the XML declaration.
                    parser.setInput(in, null);
                    String title = null;
                    String description = null;
                    String enclosure = null;
                    // inItem keeps the channel's own title and description, which come before the
                    // items, from being taken as a track's.
                    boolean inItem = false;
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                         event = parser.next()) {
                        // getName is null for text and other non-tag events, which then match no
                        // branch.
                        final String name = parser.getName();
                        if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                            inItem = true;
                            // Reset at each item so values don't carry over; an item without a
                            // title gets a null title, not the one before it.
                            title = description = enclosure = null;
                        } else if (event == XmlPullParser.START_TAG && inItem && "title".equals(name)) {
                            // nextText reads the element's text and stops on its end tag, so the
                            // loop's next() resumes after the element.
                            title = parser.nextText();
                        } else if (event == XmlPullParser.START_TAG && inItem && "description".equals(name)) {
                            description = parser.nextText();
                        } else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(name)) {
                            // Only the url attribute of the enclosure is used.
                            enclosure = parser.getAttributeValue(null, "url");
                        } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                            inItem = false;
                            // Items without an enclosure are skipped. A feed of three items, one
                            // of them with no enclosure, adds two tracks.
                            if (enclosure != null) {
                                items.add(new AudioItem(enclosure, title, description, AudioItem.Source.FILE));
                            }
                        }
                    }
                }
            } finally {
                // Cleared before the disconnect, so a later cancel no longer finds this
                // connection.
                connection = null;
                http.disconnect();
            }
        }
    }

    /**
     * Reads or writes one playlist as a JSON file in the app's files dir. A loader is made with
     * the no-argument constructor, a writer with the list to save. Setting cancelReason to
     * CANCELLED from another thread stops a load.
     */
    public static class PlaylistFile {

        public enum CancelReason { NONE, CANCELLED }

        /**
         * load checks this between buffer reads, so a cancel stops the read at the next 8192-byte
         * chunk.
         */
        public volatile CancelReason cancelReason = CancelReason.NONE;
        /** Time of the save, in ms since the epoch. */
        public long lastModified;

        /**
         * The list to save; it is null in a loader.
         */
        private final Playlist playlist;
        /**
         * The parsed file; stays null until a load reads to the end without being cancelled.
         */
        private JSONObject json;
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean failed;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its save time; createPlaylist then makes the list.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void load(final Context context, final String filename) throws IOException {
            pending = false;
            running = true;
            boolean done = false;
            try (InputStream in = context.openFileInput(filename)) {
                final ByteArrayOutputStream text = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                int count;
                // A cancelled load leaves json null, and createPlaylist then returns null.
                while (!isCancelled() && (count = in.read(buffer)) != -1) {
                    text.write(buffer, 0, count);
                }
                if (!isCancelled()) {
                    json = new JSONObject(text.toString("UTF-8"));
                    // lastModified is required: a file without it throws JSONException, which is
                    // rethrown as IOException.
                    lastModified = json.getLong("lastModified");
                }
                // A cancelled load still counts as done, so it is not marked failed.
                done = true;
            } catch (JSONException ex) {
                throw new IOException(ex);
            } finally {
                // Any exception, FileNotFoundException included, leaves done false and marks the
                // operation failed.
                failed = !done;
                running = false;
            }
        }

        /** Makes the list read by load. */
        public Playlist createPlaylist(final Context context) throws IOException {
            try {
                // IllegalArgumentException comes from valueOf meeting an unknown enum name in the
                // file.
                return json == null ? null : fromJson(json);
            } catch (JSONException | IllegalArgumentException ex) {
                throw new IOException(ex);
            }
        }

        /** Writes the list, stamped with the current time, replacing the file. */
        public void save(final Context context, final String filename) throws IOException {
            pending = false;
            running = true;
            boolean done = false;
            // MODE_PRIVATE truncates an existing file, so its old contents are replaced rather
            // than appended to.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // Stamped before the write and stored in the JSON, so a later load reads back this
                // same value.
                lastModified = System.currentTimeMillis();
                out.write(playlist.toJson().put("lastModified", lastModified).toString()
                        .getBytes(StandardCharsets.UTF_8));
                done = true;
            } catch (JSONException ex) {
                throw new IOException(ex);
            } finally {
                failed = !done;
                running = false;
            }
        }

        public boolean isCancelled() {
            return cancelReason == CancelReason.CANCELLED;
        }

        /** True when the last load or save ended with an error. */
        public boolean hasFailed() {
            return failed;
        }

        public boolean isRunning() {
            return running;
        }

        /** True until a load or save starts. */
        public boolean isPending() {
            return pending;
        }
    }
}
