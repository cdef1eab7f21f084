/*
 * Parcelable record of one browsable media entry, which may be a folder or a group such as an
 * artist or genre. groupType drives behaviour: for FOLDER, path is a directory whose last name is
 * the title and whose existence is checked on disk; for other kinds, path is used as the label and
 * existence is checked against filePath. selected and tag are mutable fields for UI use, and only
 * selected is parcelled. writeToParcel and the Parcel constructor must keep the same field order.
 */
package app.media.model;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import app.media.MediaType;
import app.media.MediaUtils;
import app.sorting.CategoryType;

import com.dalbefen.ffplayer.R;

import java.io.File;

public class MediaItem implements Parcelable {
    /**
     * Both flags are left out of equals. selected survives parcelling, while tag is not written
     * and is null after recreation.
     */
    public boolean selected = false;
    public Object tag = null;

    private String path;
    private final int mediaId;
    private final MediaType type;
    private final MediaType category;
    private final CategoryType groupType;
    private final String filePath;
    private final String directory;
    private final String uriString;


    public MediaItem(String path, int mediaId, MediaType type, MediaType category, CategoryType groupType, String filePath, String directory, String uriString) {
        this.path = path;
        this.mediaId = mediaId;
        this.type = type;
        this.category = category;
        this.groupType = groupType;
        this.filePath = filePath;
        this.directory = directory;
        this.uriString = uriString;
    }

    /**
     * For FOLDER, path must exist and be a directory. For any other group type, only the existence
     * of filePath is checked.
     */
    public boolean exists() {
        switch (groupType) {
            case FOLDER:
                File file = new File(path);
                return MediaUtils.existsSafe(file) && MediaUtils.isDirectorySafe(file);

            default:
                return MediaUtils.existsSafe(new File(filePath));
        }
    }

    public CategoryType getGroupType() {
        return groupType;
    }

    public int getMediaId() {
        return mediaId;
    }

    public MediaType getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    /**
     * Compares path, type, category, groupType and filePath, and ignores mediaId, directory,
     * uriString and selected. path and filePath must be non-null on both objects.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MediaItem)) {
            return false;
        }

        MediaItem other = (MediaItem) o;
        return other.path.equals(path) && other.type == type && other.category == category
                && other.groupType == groupType && other.filePath.equals(filePath);
    }

    public String getDirectory(){
        return directory;
    }

    /**
     * With a null or empty uriString, this falls back to a file Uri for directory, not for
     * filePath.
     */
    public Uri getUri() {
        if ( uriString == null || uriString.isEmpty() ) {
            return Uri.fromFile(new File(directory));
        } else {
            return Uri.parse(uriString);
        }
    }

    public String getFilePath() {
        return filePath;
    }

    public MediaType getCategory() {
        return category;
    }

    public String getTitle() {
        String outStr;

        switch (groupType) {
            case FOLDER:
                outStr = new File(path).getName();
                break;

            default:
                outStr = path;
                break;
        }

        return outStr;
    }

    /**
     * Works like getTitle, but an ARTIST or GENRE path equal to "<unknown>" is replaced by the
     * localized unknown string when a context is given. With a null context, the raw "<unknown>"
     * is returned.
     */
    public String getLocalizedTitle(Context context) {
        String outStr;

        switch (groupType) {
            case FOLDER:
                outStr = new File(path).getName();
                break;

            case ARTIST:
                if (path.equals("<unknown>") && context != null)
                    outStr = context.getString(R.string.unknownartist);
                else
                    outStr = path;
                break;

            case GENRE:
                if (path.equals("<unknown>") && context != null)
                    outStr = context.getString(R.string.unknowngenre);
                else
                    outStr = path;
                break;

            default:
                outStr = path;
                break;
        }

        return outStr;
    }

    /**
     * Reads in the order writeToParcel writes. type and category are restored by name, groupType
     * by its key, and selected comes last as a one-element boolean array.
     */
    private MediaItem(Parcel in) {
        path = in.readString();
        mediaId = in.readInt();
        type = MediaType.Companion.fromName(in.readString());
        category = MediaType.Companion.fromName(in.readString());
        groupType = CategoryType.Companion.parse(in.readString());
        filePath = in.readString();
        directory = in.readString();
        uriString = in.readString();

        boolean _selected[] = new boolean[1];
        in.readBooleanArray(_selected);
        selected = _selected[0];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeInt(mediaId);
        // type, category and groupType must be non-null, since their names or key are written.
        dest.writeString(type.getName());
        dest.writeString(category.getName());
        dest.writeString(groupType.getKey());
        dest.writeString(filePath);
        dest.writeString(directory);
        dest.writeString(uriString);
        dest.writeBooleanArray(new boolean[] {selected});
    }

    public static final Parcelable.Creator<MediaItem> CREATOR = new Parcelable.Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel in) {
            return new MediaItem(in);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };
}
