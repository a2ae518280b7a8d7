/*
 * A parcelable track record. Title, description, uri and type are set at construction, and artist,
 * album and year are filled in later. The type predicates group the types, isSameAs and areEqual
 * compare the identifying fields, and writeToParcel and CREATOR carry all seven fields, with the
 * type sent by enum name.
 */
package com.telbefen.insurence;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The uri is also the key of the track in the audio cache.
 */
public class AudioItem implements Parcelable {

    /**
     * Track types. The track-type string arrays name them in lower case, e.g. "live_stream".
     */
    public enum Type {
        LIVE_STREAM,
        ASSET,
        REMOTE_FILE,
        // a podcast feed: a list fetched from the network and turned into tracks on EXPAND
        PODCAST_FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * All fields are null, including type, so isRemote, isDownloadable and isAsset are all false
     * for it.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public Type type;

    public AudioItem(String title, String description, String uri, Type type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    // the item that stands for "no track of ours"; it is the same as no real track
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        // Example: a PODCAST_FEED is neither remote, downloadable nor an asset.
        return (type == Type.LIVE_STREAM) || (type == Type.REMOTE_FILE);
    }

    public boolean isDownloadable() {
        return type == Type.REMOTE_FILE;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isSameAs(AudioItem other) {
        // Artist, album and year are left out, so a track still compares equal after its tags are
        // filled. TextUtils.equals treats two null fields as equal.
        return (other != null) && (other.type == type) && TextUtils.equals(other.uri, uri)
                && TextUtils.equals(other.title, title) && TextUtils.equals(other.description, description);
    }

    // null-safe: two nulls are equal
    public static boolean areEqual(AudioItem first, AudioItem second) {
        // Example: (null, null) is true through ==. (null, item) is false, and (item, null) is
        // false because isSameAs rejects null.
        return (first == second) || ((first != null) && first.isSameAs(second));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        // A null type is written as null. CREATOR must read the fields back in exactly this order.
        out.writeString((type != null) ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String description = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            String uri = in.readString();
            String typeName = in.readString();
            // A name not among the Type constants makes valueOf throw IllegalArgumentException.
            AudioItem item = new AudioItem(title, description, uri, (typeName != null) ? Type.valueOf(typeName) : null);
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
