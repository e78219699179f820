package com.dralerio.djremixaw;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. Its uri is either a remote http(s) address or the name of an asset
 * (opened under the playlist's folder).
 * <p>
 * The type words of the track type arrays are the names of {@link Type}, in any case:
 * {@code audio} (a sound file), {@code stream} (a live stream, e.g. a SHOUTcast station) and
 * {@code m3u} (an M3U playlist file, which expanding replaces by the entries it lists).
 */
public class AudioItem implements Parcelable {

	public enum Type {
		AUDIO, STREAM, M3U;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/**
		 * The type a track type word names, e.g. "stream" gives STREAM.
		 */
		public static Type of(String word) {
			return valueOf(word.trim().toUpperCase(Locale.US));
		}
	}

	public final String title;
	public final String description;
	public final String uri;
	public final String album;
	public final String artist;
	public final String year;
	public final Type type;

	public AudioItem(String title, String description, String uri, String album, String artist,
			String year, Type type) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.album = album;
		this.artist = artist;
		this.year = year;
		this.type = type;
	}

	public static AudioItem empty() {
		return new AudioItem("", "", "", "", "", "", Type.AUDIO);
	}

	public boolean isRemote() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isAsset() {
		return uri != null && !uri.contains("://");
	}

	/**
	 * Only a remote uri means something to those it is shared with; an asset name does not.
	 */
	public boolean hasShareableUri() {
		return isRemote();
	}

	/**
	 * True when other plays the same uri.
	 */
	public boolean matches(AudioItem other) {
		return other != null && TextUtils.equals(uri, other.uri);
	}

	/**
	 * True when both are null or equal in every field.
	 */
	public static boolean isSameTrack(AudioItem first, AudioItem second) {
		return first == null ? second == null : first.equals(second);
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) object;
		return TextUtils.equals(title, other.title) && TextUtils.equals(description, other.description)
				&& TextUtils.equals(uri, other.uri) && TextUtils.equals(album, other.album)
				&& TextUtils.equals(artist, other.artist) && TextUtils.equals(year, other.year)
				&& type == other.type;
	}

	@Override
	public int hashCode() {
		return uri == null ? 0 : uri.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(title);
		parcel.writeString(description);
		parcel.writeString(uri);
		parcel.writeString(album);
		parcel.writeString(artist);
		parcel.writeString(year);
		parcel.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel parcel) {
			return new AudioItem(parcel.readString(), parcel.readString(), parcel.readString(),
					parcel.readString(), parcel.readString(), parcel.readString(),
					Type.valueOf(parcel.readString()));
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
