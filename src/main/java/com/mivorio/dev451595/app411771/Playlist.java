/*
 * Holds a list of AudioItem tracks and moves a current-track cursor through them in sequential or
 * shuffled order, following the repeat mode. Builder assembles a Playlist from a screen's resource
 * arrays, replacing FEED rows with the enclosures of a downloaded RSS feed, and can be cancelled
 * from another thread. PlaylistLoader saves a Playlist as JSON with the time of saving and reads
 * it back, exposing a volatile LoadState. currentIndex is always a valid index or -1, and
 * shuffleOrder is rebuilt whenever its size no longer matches items.
 */
package com.mivorio.dev451595.app411771;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a screen, with the current track, the play order (repeat and shuffle) and the
 * screen that owns it.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** AUTOMATIC lists are built from a screen's arrays; MANUAL lists are a podcast's episodes. */
    public enum PlaylistType { AUTOMATIC, MANUAL }

    /** MANUAL: the user asked for the next track; AUTOMATIC: the current track has ended. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * Prefix for the owner class name that build derives from a playlist id.
     */
    private static final String PACKAGE = "com.mivorio.dev451595.app411771";

    public String id;
    public String title;
    public String author;
    public String description;
    public String imageUrl;
    public String link;
    public String category;
    public String sourcePath;
    public String thumbnailUrl;
    public String albumArt;
    public int albumArtWidth;
    public int albumArtHeight;
    /** The assets folder that ASSET items are relative to. */
    public String audioFolder;
    /** The screen that the playback notification reopens. */
    public String ownerClassName;
    public PlaylistType playlistType = PlaylistType.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * Public, so code that adds or removes tracks changes the size that playOrder compares against
     * shuffleOrder.
     */
    public List<AudioItem> items = new ArrayList<>();
    /**
     * A permutation of 0..size-1 once built; playOrder rebuilds it when its size differs from
     * items.
     */
    public List<Integer> shuffleOrder = new ArrayList<>();
    /**
     * Either a valid index into items or -1; setCurrentIndex keeps it that way.
     */
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** The current track's index, -1 for none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index, such as 5 in a list of 3, is stored as -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        // -1 is never reported as current, even though it is the value for no track.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins, by whatever AudioItem.isSameAs counts as equal.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null url never matches; with duplicate urls the first index is returned.
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** Same list: the same id, whichever instance holds it. */
    public boolean isSamePlaylist(Playlist other) {
        // Two lists without ids are never the same, not even one instance compared with itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** Called before a screen compares its list with the service's; nothing to prepare here. */
    public static void prepare() {
    }

    /** A new random play order; the current track comes first so the rest follow it. */
    public void reshuffle() {
        // A new list, so a reference to the old order is left as it was.
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove drop the value rather than the element at that
            // position. With 4 items and current 2, a shuffle of [3, 0, 2, 1] becomes [3, 0, 1],
            // then [2, 3, 0, 1].
            shuffleOrder.remove(Integer.valueOf(currentIndex));
            shuffleOrder.add(0, currentIndex);
        }
    }

    /** The indexes in the order they play. */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A size mismatch means tracks were added or removed since the last shuffle, so the
            // old order would skip or point past indexes.
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                reshuffle();
            }
            return shuffleOrder;
        }
        // Sequential order is built fresh on every call: 0, 1, ..., size-1.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in play order and returns its index. A manual step and ALL_TRACKS
     * wrap round at the end; at the end with repeat OFF an ended track has no next one (-1, the
     * current index stays). ONE_TRACK repeats an ended track.
     */
    public int advance(AdvanceMode mode) {
        if (items.isEmpty()) {
            return -1;
        }
        // Only an ended track repeats under ONE_TRACK; a manual next still moves on.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<Integer> order = playOrder();
        // With no current track indexOf gives -1, so position 0 starts at the first track in play
        // order.
        int position = order.indexOf(currentIndex) + 1;
        // With 3 tracks in sequence and current 2, position is 3: an ended track with repeat OFF
        // gives -1, while a manual step, or an ended track under ALL_TRACKS, wraps to 0.
        if (position >= order.size()) {
            if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /** Moves to the previous track in play order, wrapping round at the start. */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        List<Integer> order = playOrder();
        // With no current track, or at the first position, this goes negative and wraps to the
        // last track in play order.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /** True if any row of the arrays is a FEED, which the playlist manager expands. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        // Rows past the end of the shorter array are ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // Compared with the enum name, so the array entry must read exactly FEED.
            if (AudioItem.StreamType.FEED.name().equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a playlist from a screen's four arrays; FEED rows are fetched and replaced by their
     * items, which blocks, so addTracks with feeds runs on a worker thread.
     */
    public static class Builder {
        /** "Folder/name": the folder is where ASSET items are, and the owner screen's name. */
        public String playlistId;
        public String title;
        public PlaylistType playlistType = PlaylistType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String author;
        public String description;
        public String imageUrl;
        public String link;
        public String category;
        public String sourcePath;
        public String thumbnailUrl;
        public String albumArt;
        public int albumArtWidth;
        public int albumArtHeight;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel and the state queries can run on another thread than addTracks.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean built;
        /** A feed couldn't be read: build() gives null, so the manager reports ERROR_EXPANDING. */
        private volatile boolean failed;

        /**
         * Leaves playlistId and title null, so build gives a playlist with no id, folder or
         * derived owner.
         */
        public Builder(Context context) {
        }

        public Builder(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        public Builder addResources(Context context, int filesResId, int titlesResId, int descriptionsResId,
                int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // running stays true through the whole loop, feed downloads included, and the finally
            // clears it even when a row throws.
            running = true;
            try {
                // cancel stops the loop before the next row; rows already added stay in items.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    // An unknown type name throws IllegalArgumentException out of addTracks;
                    // titles, descriptions and types must each be at least as long as files.
                    AudioItem.StreamType type = AudioItem.StreamType.valueOf(types[i]);
                    if (type == AudioItem.StreamType.FEED) {
                        // A FEED row's own title and description are unused; its tracks come from
                        // the feed.
                        items.addAll(readFeed(files[i]));
                    } else {
                        AudioItem item = new AudioItem(files[i], titles[i], type);
                        item.description = descriptions[i];
                        items.add(item);
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        /** The playlist, or null when a FEED row could not be read (the manager then reports an error). */
        public Playlist build() {
            // One failed FEED during addTracks discards the whole build.
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.title = title;
            playlist.playlistType = playlistType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.author = author;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.link = link;
            playlist.category = category;
            playlist.sourcePath = sourcePath;
            playlist.thumbnailUrl = thumbnailUrl;
            playlist.albumArt = albumArt;
            playlist.albumArtWidth = albumArtWidth;
            playlist.albumArtHeight = albumArtHeight;
            // Items are copied into the playlist's own list, so later addTracks calls don't change
            // a built playlist.
            playlist.items.addAll(items);
            String folder = folderOf(playlistId);
            playlist.audioFolder = folder;
            // An explicit ownerClassName wins; otherwise "Podcasts/Main" gives folder "Podcasts"
            // and the class of that name in the app package, and an id without a folder gives
            // null.
            playlist.ownerClassName = ownerClassName != null ? ownerClassName
                    : folder != null ? PACKAGE + "." + folder : null;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // currentIndex is still -1 here, so the whole order is random.
                playlist.reshuffle();
            }
            // Marks the builder as done for isPending.
            built = true;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /** Made but not yet built. */
        public boolean isPending() {
            return !running && !built && !cancelled;
        }

        private static String folderOf(String id) {
            // The slash must follow at least one character: "/main" and "main" both give null.
            return id != null && id.indexOf('/') > 0 ? id.substring(0, id.indexOf('/')) : null;
        }

        /** The enclosures of an RSS 2.0 feed as REMOTE items. */
        private List<AudioItem> readFeed(String feedUrl) {
            List<AudioItem> feedItems = new ArrayList<>();
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    XmlPullParser parser = Xml.newPullParser();
                    // With namespaces off, getName returns the prefixed name, so "itunes:author"
                    // and "itunes:duration" match as plain strings.
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    // A null encoding lets the parser take it from the document.
                    parser.setInput(in, null);
                    AudioItem item = null;
                    String text = "";
                    // Cancellation ends the parse early; items already completed are kept.
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                            event = parser.next()) {
                        String name = parser.getName();
                        if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                            // A new item has no url until an enclosure gives it one.
                            item = new AudioItem(null, "", AudioItem.StreamType.REMOTE);
                        } else if (event == XmlPullParser.START_TAG && "enclosure".equals(name) && item != null) {
                            item.url = parser.getAttributeValue(null, "url");
                        } else if (event == XmlPullParser.TEXT) {
                            // Only the last text seen is kept; the next end tag takes it.
                            text = parser.getText().trim();
                        } else if (event == XmlPullParser.END_TAG && item != null) {
                            if ("item".equals(name)) {
                                // Items without an enclosure are dropped.
                                if (item.url != null) {
                                    feedItems.add(item);
                                }
                                item = null;
                            } else if ("title".equals(name)) {
                                item.title = text;
                            } else if ("description".equals(name)) {
                                item.description = text;
                            } else if ("itunes:author".equals(name) || "author".equals(name)) {
                                item.artist = text;
                            } else if ("pubDate".equals(name)) {
                                item.year = text;
                            } else if ("itunes:duration".equals(name)) {
                                item.duration = parseDuration(text);
                            }
                        } else if (event == XmlPullParser.END_TAG && "title".equals(name) && title == null) {
                            title = text;
                        }
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                android.util.Log.w("Playlist", "feed " + feedUrl + ": " + e);
                // Makes build return null; the items read before the failure are still returned
                // and appended.
                failed = true;
            }
            return feedItems;
        }

        /** itunes:duration ("h:mm:ss", "m:ss" or seconds) in seconds; 0 if unreadable. */
        private static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.split(":")) {
                    // Each part multiplies the total so far by 60: "1:02:03" gives 1, then 62,
                    // then 3723; "45" gives 45; an empty or non-numeric part gives 0.
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Reads and writes a playlist file (JSON in the app's files directory) with the time it was
     * saved, so a manager can tell a stale file.
     */
    public static class PlaylistLoader {
        public enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile so another thread can watch progress, or set CANCELLED while a load runs.
         */
        public volatile LoadState state = LoadState.IDLE;
        /** When the loaded file was saved (ms). */
        public long timestamp;
        private Playlist playlist;
        /**
         * Set by load and read by createPlaylist, so createPlaylist needs a successful load first.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException if there is none, IOException if it is unreadable. */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.LOADING;
            // openFileInput throws FileNotFoundException when there is no file, which the
            // IOException catch marks FAILED before rethrowing.
            try (FileInputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0;) {
                    bytes.write(buffer, 0, n);
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without savedAt counts as unreadable.
                timestamp = json.getLong("savedAt");
                // A CANCELLED set by another thread during the read is kept, so the caller can
                // tell to drop the result.
                if (state != LoadState.CANCELLED) {
                    state = LoadState.LOADED;
                }
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("bad playlist file " + filename, e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        /** The playlist read by load. */
        public Playlist createPlaylist(Context context) throws IOException {
            try {
                Playlist result = new Playlist();
                // optString with a null default gives null for a missing key, which is how save's
                // null fields come back.
                result.id = json.optString("id", null);
                result.title = json.optString("title", null);
                result.author = json.optString("author", null);
                result.description = json.optString("description", null);
                result.imageUrl = json.optString("imageUrl", null);
                result.link = json.optString("link", null);
                result.category = json.optString("category", null);
                result.sourcePath = json.optString("sourcePath", null);
                result.thumbnailUrl = json.optString("thumbnailUrl", null);
                result.albumArt = json.optString("albumArt", null);
                result.albumArtWidth = json.optInt("albumArtWidth");
                result.albumArtHeight = json.optInt("albumArtHeight");
                result.audioFolder = json.optString("audioFolder", null);
                result.ownerClassName = json.optString("ownerClassName", null);
                // The three modes are required; a missing key or unknown name ends in IOException
                // with state FAILED.
                result.playlistType = PlaylistType.valueOf(json.getString("playlistType"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // Each item needs a url and a type; its title and other fields may be absent.
                    AudioItem item = new AudioItem(o.getString("url"), o.optString("title", null),
                            AudioItem.StreamType.valueOf(o.getString("type")));
                    item.description = o.optString("description", null);
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    item.duration = o.optInt("duration");
                    result.items.add(item);
                }
                // A saved index beyond the items becomes -1.
                result.setCurrentIndex(json.optInt("currentIndex", -1));
                if (result.shuffleMode == ShuffleMode.SHUFFLE) {
                    // The shuffle order isn't saved, so a shuffled list gets a fresh order with
                    // the restored track first.
                    result.reshuffle();
                }
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException("bad playlist", e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            // Needs the playlist passed to the constructor; the no-argument constructor leaves it
            // null.
            state = LoadState.SAVING;
            try {
                JSONObject o = new JSONObject();
                // Read back by load into timestamp, which tells how old the file is.
                o.put("savedAt", System.currentTimeMillis());
                // JSONObject.put with a null value stores no key, so unset fields are simply
                // absent from the file.
                o.put("id", playlist.id).put("title", playlist.title).put("author", playlist.author)
                        .put("description", playlist.description).put("imageUrl", playlist.imageUrl)
                        .put("link", playlist.link).put("category", playlist.category)
                        .put("sourcePath", playlist.sourcePath).put("thumbnailUrl", playlist.thumbnailUrl)
                        .put("albumArt", playlist.albumArt).put("albumArtWidth", playlist.albumArtWidth)
                        .put("albumArtHeight", playlist.albumArtHeight).put("audioFolder", playlist.audioFolder)
                        .put("ownerClassName", playlist.ownerClassName)
                        .put("playlistType", playlist.playlistType.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.getCurrentIndex());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("type", item.streamType.name()).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year)
                            .put("duration", item.duration));
                }
                o.put("items", array);
                // MODE_PRIVATE replaces any existing file of this name.
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(o.toString().getBytes("UTF-8"));
                }
                // Reached only after the file is written and closed.
                state = LoadState.SAVED;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("cannot write playlist", e);
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }
    }
}
