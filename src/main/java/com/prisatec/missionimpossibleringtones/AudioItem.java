package com.prisatec.missionimpossibleringtones;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where its audio is (an asset name inside the playlist folder, a file
 * path or a URL), how to play it, and what to show for it.
 */
public class AudioItem implements Parcelable {

    /** How a track is reached. The names are those of the Audio444457_track_types array. */
    public enum Type {
        ASSET, FILE, URL, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** Unknown or missing names give ASSET, the kind of every bundled track. */
        static Type parse(String name) {
            if (name != null) {
                for (Type type : values()) {
                    if (type.name().equalsIgnoreCase(name.trim())) {
                        return type;
                    }
                }
            }
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String fileUrl;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String fileUrl, String title, String description, Type type) {
        this.fileUrl = fileUrl;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return (fileUrl != null) && (fileUrl.regionMatches(true, 0, "http://", 0, 7) || fileUrl.regionMatches(true, 0, "https://", 0, 8));
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Only remote recordings can be kept in the download cache; a live stream has no end. */
    public boolean isDownloadable() {
        return isRemote() && !type.isLiveStream();
    }

    /**
     * Lower-cases the scheme and host and drops a trailing slash, so that two spellings of one
     * address compare equal ignoring case.
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return "";
        }
        String normalized = url.trim();
        int schemeEnd = normalized.indexOf("://");
        if (schemeEnd > 0) {
            int hostEnd = normalized.indexOf('/', schemeEnd + 3);
            if (hostEnd < 0) {
                hostEnd = normalized.length();
            }
            normalized = normalized.substring(0, hostEnd).toLowerCase(Locale.US) + normalized.substring(hostEnd);
        }
        if (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /** The same track: both present and with the same normalized address. */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return (a != null) && (b != null) && normalizeUrl(a.fileUrl).equals(normalizeUrl(b.fileUrl));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equals(fileUrl, other.fileUrl) && ObjectUtils.equals(title, other.title)
                && ObjectUtils.equals(description, other.description) && ObjectUtils.equals(artist, other.artist)
                && ObjectUtils.equals(album, other.album) && ObjectUtils.equals(year, other.year) && (type == other.type);
    }

    @Override
    public int hashCode() {
        return (fileUrl != null) ? fileUrl.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileUrl);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
