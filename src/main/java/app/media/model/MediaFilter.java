package app.media.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.media.MediaType;
import app.playlist.M3uPlaylist;

/**
 * Immutable summary of a saved playlist (name, entry count, backup flag and types), passed
 * between components as a Parcelable.
 */
public final class MediaFilter implements Parcelable {
    private final String name;
    private final int itemCount;
    private final boolean backup;
    private final MediaType type;
    private final MediaType subtype;

    public MediaFilter(String name, int itemCount, boolean backup, MediaType type, MediaType subtype) {
        this.name = name;
        this.itemCount = itemCount;
        this.backup = backup;
        this.type = type;
        this.subtype = subtype;
    }

    /**
     * Built from name and backup only. itemCount and the two types do not change the path.
     */
    public String getPlaylistPath() {
        return M3uPlaylist.buildPlaylistPath(name, backup);
    }

    public int getItemCount() {
        return itemCount;
    }

    public MediaType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public MediaType getSubtype() {
        return subtype;
    }

    public boolean isBackup() {
        return backup;
    }

    /**
     * Order must mirror writeToParcel: name, itemCount, type, subtype, then
     * backup last. The declaration order differs.
     */
    private MediaFilter(Parcel in) {
        name = in.readString();
        itemCount = in.readInt();
        type = MediaType.Companion.fromName(in.readString());
        subtype = MediaType.Companion.fromName(in.readString());

        boolean _backup[] = new boolean[1];
        in.readBooleanArray(_backup);
        backup = _backup[0];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * type and subtype must be non-null, since their names are written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(itemCount);
        dest.writeString(type.getName());
        dest.writeString(subtype.getName());
        dest.writeBooleanArray(new boolean[] {backup});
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
