/*
 * Builds an ordered list of MediaItems from one of two inputs: a source string (a single play URI
 * or a local M3U file path) or an array of content URIs. It also tracks the current index and a
 * start seek position. setSource and setUris clear and rebuild the list and reset the index to 0.
 * next and previous move the index according to the PlayMode, wrapping at both ends, and SHUFFLE
 * picks a random other index. M3U groups with several entries become one item with variants, while
 * single entries become plain items.
 */
package com.dalbefen.nxplayer.player;

import android.content.Context;
import android.net.Uri;

import app.media.MediaUtils;
import app.media.ParsedPlayUri;
import app.media.UrlParams;
import app.playlist.M3uPlaylist;
import app.playlist.PlaylistEntry;
import app.playlist.PlaylistGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PlaylistManager {
    /**
     * The index into items of the playing entry. -1 means none is selected, which prepareIndex
     * turns into 0.
     */
    private int currentIndex = -1;
    /**
     * The start offset taken from a parsed source string. setUris leaves it unchanged, and
     * resetSeekPosition clears it.
     */
    private int seekPosition = 0;
    /**
     * getName returns exactly the strings that fromName accepts, so a mode round-trips through its
     * name.
     */
    public enum PlayMode {
        SINGLE {
            @Override
            public String getName() { return "single"; }
        },
        LOOP {
            @Override
            public String getName() { return "loop"; }
        },
        LIST {
            @Override
            public String getName() { return "list"; }
        },
        SHUFFLE {
            @Override
            public String getName() { return "shuffle"; }
        };

        public abstract String getName();
        public static PlayMode defaultMode() {
            return LIST;
        }

        /**
         * Unknown names fall back to LIST.
         */
        static public PlayMode fromName(String name) {
            switch (name) {
                case "single" : return SINGLE;
                case "loop" : return LOOP;
                case "list" : return LIST;
                case "shuffle" : return SHUFFLE;
                default: return defaultMode();
            }
        }

        /**
         * Cycles LIST, LOOP, SINGLE, SHUFFLE and back to LIST. A null mode starts at LIST.
         */
        static public PlayMode cycle(PlayMode mode) {
            if (mode == null) {
                return defaultMode();
            }
            switch (mode) {
                case SINGLE: return SHUFFLE;
                case LOOP: return SINGLE;
                case LIST: return LOOP;
                case SHUFFLE: return LIST;
                default: return defaultMode();
            }
        }
    }
    private PlayMode playMode = PlayMode.LIST;

    private List<MediaItem> items = new ArrayList<>();

    public PlaylistManager() {
        currentIndex = 0;
    }

    /**
     * The whole string, including any appended parameters, is parsed into path, title, DRM fields
     * and a start position. One item is built from the result.
     */
    private void addSingle(String path) {
        ParsedPlayUri info = new ParsedPlayUri();
        UrlParams.parsePlayUri(path, info);
        currentIndex = 0;
        seekPosition = info.position;
        items.add(new MediaItem(info));
    }

    /**
     * The playlist path, its saved index and its seek position are all parsed from the same source
     * string.
     */
    private void loadM3u(String path) {
        ParsedPlayUri info = new ParsedPlayUri();
        UrlParams.parsePlayUri(path, info);
        currentIndex = info.index;
        seekPosition = info.position;
        File f = new File(info.path);
        // Entries are read only when the parsed path exists as a regular file. Otherwise the list
        // stays empty.
        if (MediaUtils.existsSafe(f) && MediaUtils.isFileSafe(f)) {
            List<PlaylistEntry> entries = M3uPlaylist.readEntriesFromFile(f);
            List<PlaylistGroup> groups = PlaylistGroup.groupEntries(entries);
            if (groups.size() > 0) {
                int i = 1;
                for (PlaylistGroup g : groups) {
                    // A group with several entries becomes one item with variants.
                    if (g.entries.size() > 1) {
                        MediaItem mediaItem = new MediaItem(g, i);
                        items.add(mediaItem);
                        i++;
                    } else {
                        PlaylistEntry entry = g.entries.get(0);
                        if(entry.getPath() == null) {
                            continue;
                        }
                        // Content and remote entries keep their string. Absolute paths go through
                        // resolveMediaPath. Relative paths are resolved against the playlist's
                        // folder, so entry a/b.mp3 in /sdcard/list.m3u becomes /sdcard/a/b.mp3
                        // before canonicalization.
                        if(MediaUtils.isContentUriString(entry.path) || MediaUtils.isRemoteUrl(entry.path)) {
                            items.add(new MediaItem(entry.path, entry, i));
                            i++;
                        } else if(entry.path.startsWith("/")) {
                            items.add(new MediaItem(MediaUtils.resolveMediaPath(entry.path), entry, i++));
                        } else {
                            File entryFile = new File(f.getParent(), entry.path);
                            items.add(new MediaItem(MediaUtils.resolveMediaPath(MediaUtils.getCanonicalPathSafe(entryFile)), entry, i++));
                        }
                    }
                }
            }
        }
        // A saved index past the loaded list restarts at the first item; for example, index 5 with
        // 3 items gives 0.
        if (currentIndex >= items.size()) {
            currentIndex = 0;
        }
    }

    /**
     * The URI's display name decides whether it is read as an M3U playlist. Any other URI becomes
     * one item, read with the given context.
     */
    private void addUriItem(Context context, Uri uri, int start) {
        int idx = start;
        String path = MediaUtils.getDisplayName(context, uri);
        File f = new File(path);
        if (MediaUtils.isM3uPlaylist(path)) {
            // Relative entries can only be resolved when the display name is a readable file path.
            // Otherwise they are dropped.
            boolean canPathCheck = MediaUtils.canReadSafe(f);
            List<PlaylistEntry> entries = M3uPlaylist.readEntries(context, uri);
            List<PlaylistGroup> groups = PlaylistGroup.groupEntries(entries);
            if (groups.size() > 0) {
                for (PlaylistGroup group : groups) {
                    if (group.entries.size() > 1) {
                        MediaItem mediaItem = new MediaItem(group, idx);
                        items.add(mediaItem);
                        idx++;
                    } else {
                        PlaylistEntry entry = group.entries.get(0);
                        if (entry.getPath() == null) {
                            continue;
                        }
                        // A leading slash or any colon is taken as an absolute path or full URI,
                        // and the entry is used unchanged.
                        if (entry.path.startsWith("/") || entry.path.contains(":")) {
                            items.add(new MediaItem(entry.path, entry, idx));
                            idx++;
                        } else if (canPathCheck) {
                            File entryFile = new File(f.getParent(), entry.path);
                            items.add(new MediaItem(entryFile.getAbsolutePath(), entry, idx));
                            idx++;
                        }
                    }
                }
            }
        } else {
            items.add(new MediaItem(context, uri, idx));
        }
    }

    /**
     * An empty list yields 0, because nextInt(0) throws. With more than one item, the current
     * index is never returned. Each retry succeeds with probability (n-1)/n. With one item, the
     * result is always 0.
     */
    private int randomIndex() {
        if (items.isEmpty()) { return 0; }
        Random rand = new Random();
        int n = rand.nextInt(items.size());
        if (items.size() > 1 && n == currentIndex) {
            return randomIndex();
        }
        return n;
    }

    public void resetSeekPosition() {
        this.seekPosition = 0;
    }

    public MediaItem getItem(int index) {
        if (index >= 0 && index < items.size()) {
            return items.get(index);
        }
        return null;
    }

    public MediaItem getCurrentItem() {
        return getItem(currentIndex);
    }
    public int getCurrentIndex() {
        return currentIndex;
    }

    public int getSeekPosition() {
        return seekPosition;
    }

    /**
     * SHUFFLE picks a random other item. The other three modes all advance by one and wrap, so
     * with 3 items index 2 goes to 0.
     */
    public MediaItem next() {
        switch (playMode) {
            case SHUFFLE:
                currentIndex = randomIndex();
                break;
            case SINGLE:
            case LOOP:
            case LIST:
                currentIndex++;
                if (currentIndex >= items.size()) {
                    currentIndex = 0;
                }
                break;
        }
        // This also covers an empty list: index 0 becomes 1, is reset to 0 here, and null is
        // returned below.
        if (currentIndex < 0 || currentIndex >= items.size()) {
            currentIndex = 0;
        }
        if (items.size() == 0) {
            return null;
        }
        return getItem(currentIndex);
    }

    public PlayMode getPlayMode() {
        return playMode;
    }

    /**
     * Non-shuffle modes step back and wrap, so with 3 items index 0 goes to 2. SHUFFLE picks a
     * random other item.
     */
    public MediaItem previous() {
        switch (playMode) {
            case SHUFFLE:
                currentIndex = randomIndex();
                break;
            case SINGLE:
            case LOOP:
            case LIST:
                --currentIndex;
                if (currentIndex < 0) {
                    currentIndex = items.size() - 1;
                }
                break;
        }
        // With an empty list this leaves the index at -1.
        if (currentIndex < 0 || currentIndex >= items.size()) {
            currentIndex = items.size() - 1;
        }
        if (items.size() == 0) {
            return null;
        }
        return getItem(currentIndex);
    }

    /**
     * With stop false, any non-empty list continues. With stop true, only LIST mode ends at the
     * last item; for example, index 2 of 3 gives false.
     */
    public boolean hasNext(boolean stop) {
        if (items.isEmpty()) {
            return false;
        }

        if (stop) {
            return !(playMode == PlayMode.LIST) || currentIndex + 1 < items.size();
        }

        return true;
    }

    /**
     * Returns false for an empty list. Otherwise it turns an unset index of -1 into 0.
     */
    public boolean prepareIndex() {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex == -1) {
            currentIndex = 0;
        }
        return true;
    }

    public void setPlayMode(PlayMode mode) {
        playMode = mode;
    }

    /**
     * Each URI adds one item, or one item per usable playlist group. The start argument counts
     * from 1 past the items already added.
     */
    public void setUris(Context ctx, Uri[] uris) {
        currentIndex = 0;
        items.clear();
        if (uris == null || uris.length <= 0) {
            return;
        }

        for (int i = 0; i < uris.length; i++) {
            addUriItem(ctx, uris[i], items.size() + 1);
        }
    }

    /**
     * The check ignores case: list.M3U goes to loadM3u, while live.m3u8 also contains .m3u, so it
     * is excluded and played as one source.
     */
    public void setSource(String src) {
        currentIndex = 0;
        items.clear();
        if (src == null) {
            return;
        }
        String loweredSrc = src.toLowerCase();
        if (loweredSrc.contains(".m3u") && !loweredSrc.contains(".m3u8")) {
            loadM3u(src);
        } else {
            addSingle(src);
        }
    }

    public int size() {
        return items.size();
    }

}
