/*
 * Represents one playable source: its URI, display fields such as title, artist, album and
 * duration, and an optional list of alternate variants that stand in for a playlist group.
 * Constructors fill what the caller already knows. The first metadata getter then runs
 * loadMetadata, which reads the media with MediaMetadataRetriever once per instance and fills the
 * missing fields. When variants exist, getUri, getVariantTitle and getDisplayTitle follow the
 * selected variant index. An out-of-range index is quietly reset to 0. getDescription rebuilds a
 * play string from the URI or the parsed source info.
 */
package com.dalbefen.nxplayer.player;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import app.media.MediaUtils;
import app.media.ParsedPlayUri;
import app.media.UrlParams;
import app.playlist.PlaylistEntry;
import app.playlist.PlaylistGroup;

import com.dalbefen.nxplayer.app.App;

import java.util.ArrayList;
import java.util.List;

public class MediaItem {
    private Uri uri;
    private String title;
    private String artist;
    public String album;
    private int bitrate;
    private long duration;
    private String mimeType;
    /**
     * Alternate sources for one playlist group. For ordinary items the list stays empty and uri is
     * the only source.
     */
    private List<VariantEntry> variants = new ArrayList<>();
    /**
     * The selected variant. Readers reset it to 0 when it is out of range, so it can change during
     * a getter call.
     */
    private int variantIndex = 0;
    /**
     * This is set before extraction starts, so loadMetadata runs at most once per instance, even
     * when extraction fails.
     */
    private boolean metadataLoaded = false;
    /**
     * Only the ParsedPlayUri constructor sets this. When present, getDescription reuses its type
     * and DRM fields.
     */
    private ParsedPlayUri sourceInfo = null;
    private String label = null;

    public MediaItem() {}

    public MediaItem(Context ctx, Uri uri) {
        this.uri = uri;
        loadMetadata(ctx);
    }

    /**
     * The title from info is used only when it is non-empty. Otherwise it stays null, so
     * loadMetadata derives one. Metadata is loaded at once, with the application context.
     */
    public MediaItem(ParsedPlayUri info) {
        this.sourceInfo = info;
        if(info.title != null && !info.title.isEmpty()) {
            this.title = info.title;
        }
        this.uri = Uri.parse(info.path);
        loadMetadata(null);
    }

    public MediaItem(Context ctx, Uri uri, int index) {
        this(ctx, uri);
    }

    /**
     * Takes the title, group and duration from the playlist entry without reading the media. The
     * first getter call triggers extraction, which may replace album and duration with values
     * found in the media.
     */
    public MediaItem(String uri, PlaylistEntry entry) {
        this.uri = Uri.parse(uri);
        this.album = entry.group;
        this.duration = entry.duration;
        this.title = entry.title;
    }

    public MediaItem(String uri, PlaylistEntry entry, int index) {
        this(uri, entry);
    }

    /**
     * A group with more than one entry becomes one item whose variants are its entries, in order,
     * with the first selected. Its duration is -1 until extraction finds one. A one-entry group
     * becomes a plain item.
     */
    public MediaItem(PlaylistGroup group, int index) {
        if(group.logo != null && !group.logo.isEmpty()) {
            String bcPic = group.logo;
        }
        if(group.entries.size() > 1) {
            this.album = group.groupTitle;
            this.title = group.getTitle();
            this.duration = -1;
            for(PlaylistEntry entry : group.entries) {
                variants.add(new VariantEntry(Uri.parse(entry.getPath()), entry.trackSuffix));
            }
            // loadMetadata reads this base uri, so extracted metadata comes from the first variant
            // whichever variant is later selected.
            this.uri = variants.get(0).uri;
        } else {
            PlaylistEntry entry = group.entries.get(0);
            this.uri = Uri.parse(entry.getPath());
            this.duration = entry.duration;
            this.album = group.groupTitle;
            this.title = group.getTitle();
        }
    }

    public String getAlbum() {
        loadMetadata(null);
        return album;
    }

    public String getArtist() {
        loadMetadata(null);
        return artist;
    }

    public int getBitrate() {
        loadMetadata(null);
        return bitrate;
    }

    public int getVariantIndex() {
        return variantIndex;
    }

    /**
     * With no variants this returns null, which getDisplayTitle treats as having no suffix.
     */
    public String getVariantTitle() {
        if(variantIndex < 0 || variantIndex >=variants.size()) {
            variantIndex = 0;
        }
        if(variants.size() > 0) {
            return variants.get(variantIndex).title;
        }
        return null;
    }


    public long getDuration() {
        loadMetadata(null);
        return duration;
    }

    public String getLabel() { return label; }

    /**
     * The title is added only when it is non-empty and differs from the file name derived from the
     * URI. With source info, the original path, type and DRM fields are reused; otherwise only the
     * current uri is encoded.
     */
    public String getDescription() {
        String title = null;
        if (!this.title.isEmpty() && !this.title.equals(MediaUtils.getFileName(this.uri.toString()))) {
            title = this.title;
        }
        if(sourceInfo == null) {
            return UrlParams.appendMediaParams(this.uri.toString(), null, null, null, title);
        }
        return UrlParams.appendMediaParams(sourceInfo.path, sourceInfo.type, sourceInfo.drmScheme, sourceInfo.drmLicenseUrl, title);
    }

    public String getFileName() {
        return MediaUtils.uriToPath(this.uri);
    }
    public String getMimeType() { loadMetadata(null); return this.mimeType; }
    public String getTitle() {
        loadMetadata(null);
        return this.title;
    }

    /**
     * Adds the selected variant's title in brackets. For example, title News with variant HD gives
     * News [HD].
     */
    public String getDisplayTitle() {
        loadMetadata(null);
        String variantTitle = getVariantTitle();
        if(variantTitle != null && !variantTitle.isEmpty()) {
            return this.title + " [" + variantTitle + "]";
        }
        return this.title;
    }

    public int getVariantCount() {
        // An item without variants still counts as one playable choice.
        return variants.size() == 0 ? 1 : variants.size();
    }

    public List<String> getVariantTitles() {
        List<String> titles = new ArrayList<>();
        for(VariantEntry entry : variants) {
            titles.add(entry.title);
        }
        return titles;
    }

    public ParsedPlayUri getSourceInfo() {
        return sourceInfo;
    }

    /**
     * Variants take precedence over uri. An invalid index falls back to the first variant.
     */
    public Uri getUri() {
        if(variants.size() > 0) {
            if(variantIndex < 0 || variantIndex >=variants.size()) {
                variantIndex = 0;
            }
            return variants.get(variantIndex).uri;
        }
        return uri;
    }

    /**
     * Reads the media at uri, using the application context when ctx is null. Album and mime type
     * keep their earlier values when absent, and bitrate and duration keep theirs when absent or
     * empty. Artist is overwritten even with null.
     */
    public void loadMetadata(Context ctx) {
        if (metadataLoaded) {
            return;
        }
        metadataLoaded = true;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(null != ctx ? ctx : App.Companion.getApplication(), uri);
            String extractedArtist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String extractedAlbum = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String extractedBitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            String extractedDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            String extractedMimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            String extractedWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String extractedHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String resolution = null;
            // A title already set by a constructor or setter is kept. Otherwise the embedded title
            // is tried first, then the display name. When the display name is only the URI's path
            // form, the last path segment is used instead, before getFileName trims it.
            if(this.title == null || this.title.isEmpty()) {
                String uriName = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                if(uriName == null || uriName.isEmpty()) {
                    uriName = MediaUtils.getDisplayName(null == ctx ? App.Companion.getApplication() : ctx, this.uri);
                    if (uriName.equals(MediaUtils.uriToPath(this.uri))) {
                        uriName = uri.getLastPathSegment();
                    }
                    uriName = MediaUtils.getFileName(uriName);
                }
                this.title = uriName;
            }
            this.artist = extractedArtist;
            // A non-numeric bitrate or duration throws here and lands in the catch branch, so the
            // fields after it stay unset.
            if (extractedBitrate != null && !extractedBitrate.isEmpty()) {
                this.bitrate = Integer.parseInt(extractedBitrate);
            }
            if (extractedDuration != null && !extractedDuration.isEmpty()) {
                this.duration = Long.parseLong(extractedDuration);
            }
            if (extractedAlbum != null) {
                this.album = extractedAlbum;
            }
            if (extractedMimeType != null) {
                this.mimeType = extractedMimeType;
            }
            if (extractedWidth != null && !extractedWidth.isEmpty() && extractedHeight != null && !extractedHeight.isEmpty()) {
                resolution = extractedWidth + " x " + extractedHeight;
            }
        } catch (Exception e) {
            // On failure only the title is repaired: the last path segment without its final
            // extension, so /music/a.b.mp3 gives a.b. With no path segment, the whole URI string
            // is used.
            try {
                if ((null == this.title || this.title.isEmpty()) && null != this.uri) {
                    if (null != this.uri.getLastPathSegment()) {
                        this.title = this.uri.getLastPathSegment();
                        if (this.title.lastIndexOf(".") >= 0) {
                            this.title = this.title.substring(0, this.title.lastIndexOf("."));
                        }
                    } else {
                        this.title = this.uri.toString();
                    }
                }
            } catch (Exception e0) {}
        } finally {
            // Releases the retriever whether or not extraction succeeded.
            try { retriever.release(); } catch (java.io.IOException e) { }
        }
    }

    /**
     * Any out-of-range index selects 0, and so does every index when there are no variants.
     */
    public void setVariantIndex(int index) {
        if(index < 0 || index >= variants.size()) {
            variantIndex = 0;
        } else {
            variantIndex = index;
        }
    }

    public void setLabel(String label) { this.label = label; }
    public void setTitle(String title) { this.title = title; }
    public void setUri(Uri uri) { this.uri = uri; }

    public boolean toTsUri() {
        String s = this.uri.toString();
        if (MediaUtils.isNetworkUri(uri) && s.contains(".m3u8")) {
            this.uri = Uri.parse(s.replace(".m3u8", ".ts"));
            return true;
        }
        return false;
    }

    /**
     * The reverse of toTsUri: replaces every .ts occurrence with .m3u8, only for network URIs, and
     * reports whether anything changed.
     */
    public boolean toM3u8Uri() {
        String s = this.uri.toString();
        if (MediaUtils.isNetworkUri(this.uri) && s.contains(".ts")) {
            this.uri = Uri.parse(s.replace(".ts", ".m3u8"));
            return true;
        }
        return false;
    }
}
