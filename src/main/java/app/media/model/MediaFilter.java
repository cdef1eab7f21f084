package app.media.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.media.MediaType;
import app.playlist.M3uPlaylist;

/**
 * Immutable query and sort settings for a media listing, passed between components as a
 * Parcelable.
 */
public final class MediaFilter implements Parcelable {
    private final String query;
    private final int sortOrder;
    private final boolean ascending;
    private final MediaType primaryType;
    private final MediaType secondaryType;

    public MediaFilter(String query, int sortOrder, boolean ascending, MediaType primaryType, MediaType secondaryType) {
        this.query = query;
        this.sortOrder = sortOrder;
        this.ascending = ascending;
        this.primaryType = primaryType;
        this.secondaryType = secondaryType;
    }

    /**
     * Built from query and ascending only. sortOrder and the two types do not change the label.
     */
    public String getLabel() {
        return M3uPlaylist.buildPlaylistPath(query, ascending);
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public MediaType getPrimaryType() {
        return primaryType;
    }

    public String getQuery() {
        return query;
    }

    public MediaType getSecondaryType() {
        return secondaryType;
    }

    public boolean isAscending() {
        return ascending;
    }

    /**
     * Order must mirror writeToParcel: query, sortOrder, primaryType, secondaryType, then
     * ascending last. The declaration order differs.
     */
    private MediaFilter(Parcel in) {
        query = in.readString();
        sortOrder = in.readInt();
        primaryType = MediaType.Companion.fromName(in.readString());
        secondaryType = MediaType.Companion.fromName(in.readString());

        boolean _ascending[] = new boolean[1];
        in.readBooleanArray(_ascending);
        ascending = _ascending[0];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * primaryType and secondaryType must be non-null, since their names are written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(query);
        dest.writeInt(sortOrder);
        dest.writeString(primaryType.getName());
        dest.writeString(secondaryType.getName());
        dest.writeBooleanArray(new boolean[] {ascending});
    }

    public static final Parcelable.Creator<MediaFilter> CREATOR = new Parcelable.Creator<MediaFilter>() {
        @Override
        public MediaFilter createFromParcel(Parcel in) {
            return new MediaFilter(in);
        }

        @Override
        public MediaFilter[] newArray(int size) {
            return new MediaFilter[size];
        }
    };
}
