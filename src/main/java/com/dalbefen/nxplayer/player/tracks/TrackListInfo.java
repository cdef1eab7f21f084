/*
 * Holds the display data for one list of tracks (a title, a subtitle, an index, one label per
 * entry and a parallel array of flags) so it can be passed through a Parcel. The fields are public
 * and mutable, and the public constructor keeps the given list and array references rather than
 * copies.
 */
package com.dalbefen.nxplayer.player.tracks;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class TrackListInfo implements Parcelable {

    public String title;
    public String subtitle;
    public int index;
    public List<String> labels;
    public boolean[] checked;


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeInt(index);
        dest.writeStringList(labels);
        dest.writeBooleanArray(checked);
    }

    public TrackListInfo(String title, String subtitle,
                         int index, List<String> labels, boolean[] checked) {
        this.title = title;
        this.subtitle = subtitle;
        this.index = index;
        this.labels = labels;
        this.checked = checked;
    }

    private TrackListInfo(Parcel in) {
        this.title = in.readString();
        this.subtitle = in.readString();
        this.index = in.readInt();
        this.labels = in.createStringArrayList();
        this.checked = in.createBooleanArray();
    }

    public static final Parcelable.Creator<TrackListInfo> CREATOR = new Parcelable.Creator<TrackListInfo>() {
        @Override
        public TrackListInfo createFromParcel(Parcel source) {
            return new TrackListInfo(source);
        }

        @Override
        public TrackListInfo[] newArray(int size) {
            return new TrackListInfo[size];
        }
    };

}
