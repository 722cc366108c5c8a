package com.mivorio.dev911388.app1043810;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its source tells a live stream, an asset of the app and a remote file
 * apart; the source comes from the track type names of the playlist's arrays.
 */
public class AudioItem implements Parcelable {

    public enum Source {
        ASSET, REMOTE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, "", "", Source.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * A placeholder that is the same track as no other.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Only remote files are downloaded; assets are on the device and streams never end.
     */
    public boolean isCacheable() {
        return source == Source.REMOTE;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * Whether the uri is worth sharing: an asset's path means nothing outside the app.
     */
    public boolean showsUri() {
        return source != Source.ASSET;
    }

    public boolean isSameTrackAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri) && source == other.source;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrackAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
