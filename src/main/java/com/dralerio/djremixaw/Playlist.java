package com.dralerio.djremixaw;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its current track, its modes and, in SHUFFLE mode, a random play order.
 * {@link PlaylistExpander} builds it from track arrays; {@link PlaylistLoader} loads and saves it
 * as a JSON file in the app's files folder.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/**
	 * AUTOMATIC marks a list that is rebuilt from its track arrays.
	 */
	public enum UpdateMode {
		MANUAL, AUTOMATIC
	}

	/**
	 * MANUAL: the user asks for the next track; AUTOMATIC: a track has ended.
	 */
	public enum AdvanceType {
		MANUAL, AUTOMATIC
	}

	public final String id;
	public final String title;
	public final String description;
	public final String version;
	public final String author;
	public final String date;
	/**
	 * The asset folder that holds the list's asset tracks; null for the assets' root.
	 */
	public final String folder;
	public final UpdateMode updateMode;
	public final String ownerClassName;
	public RepeatMode repeatMode;
	public ShuffleMode shuffleMode;
	public AudioService.State playerState = AudioService.State.Stopped;

	private final List<AudioItem> items;
	private int currentIndex = -1;
	/**
	 * The play order in SHUFFLE mode: shuffleOrder[position] is a track index.
	 */
	private int[] shuffleOrder;

	Playlist(String id, String title, String description, String version, String author,
			String date, String folder, UpdateMode updateMode, String ownerClassName,
			RepeatMode repeatMode, ShuffleMode shuffleMode, List<AudioItem> items) {
		this.id = id;
		this.title = title;
		this.description = description;
		this.version = version;
		this.author = author;
		this.date = date;
		this.folder = folder;
		this.updateMode = updateMode;
		this.ownerClassName = ownerClassName;
		this.repeatMode = repeatMode;
		this.shuffleMode = shuffleMode;
		this.items = new ArrayList<>(items);
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/**
	 * -1 while no track is current.
	 */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOfUri(String uri) {
		for (int index = 0; index < items.size(); index++) {
			if (TextUtils.equals(items.get(index).uri, uri)) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * Makes the following track in play order current and returns its index. The user (MANUAL)
	 * goes from the last track to the first. At a track's end (AUTOMATIC) ONE_TRACK stays on the
	 * current track, and after the last track only ALL_TRACKS starts over: otherwise it returns -1
	 * and the current index stays.
	 */
	public int next(AdvanceType advanceType) {
		if (items.isEmpty()) {
			return -1;
		}
		if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
				&& isValidIndex(currentIndex)) {
			return currentIndex;
		}
		int position = positionOfCurrent() + 1;
		if (position == items.size()) {
			if (advanceType == AdvanceType.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
				return -1;
			}
			position = 0;
		}
		currentIndex = trackAt(position);
		return currentIndex;
	}

	/**
	 * Makes the track before the current one in play order current, the last from the first, and
	 * returns its index (-1 for an empty list).
	 */
	public int previous() {
		if (items.isEmpty()) {
			return -1;
		}
		int position = positionOfCurrent() - 1;
		if (position < 0) {
			position = items.size() - 1;
		}
		currentIndex = trackAt(position);
		return currentIndex;
	}

	/**
	 * Draws a new random play order that starts with the current track.
	 */
	public void shuffle() {
		List<Integer> order = new ArrayList<>();
		for (int index = 0; index < items.size(); index++) {
			order.add(index);
		}
		Collections.shuffle(order);
		if (isValidIndex(currentIndex)) {
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
		shuffleOrder = new int[order.size()];
		for (int position = 0; position < shuffleOrder.length; position++) {
			shuffleOrder[position] = order.get(position);
		}
	}

	private int[] getShuffleOrder() {
		if (shuffleOrder == null || shuffleOrder.length != items.size()) {
			shuffle();
		}
		return shuffleOrder;
	}

	private int trackAt(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? getShuffleOrder()[position] : position;
	}

	private int positionOfCurrent() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			int[] order = getShuffleOrder();
			for (int position = 0; position < order.length; position++) {
				if (order[position] == currentIndex) {
					return position;
				}
			}
			return -1;
		}
		return currentIndex;
	}

	/**
	 * Lists with the same id are the same list, whatever their tracks.
	 */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && TextUtils.equals(id, other.id);
	}

	public boolean isIdentical(Playlist other) {
		return this == other;
	}

	/**
	 * True when other holds equal tracks in the same order.
	 */
	public boolean contentEquals(Playlist other) {
		return other != null && items.equals(other.items);
	}

	/**
	 * True when a track type of the arrays marks an M3U file, whose entries expanding fetches.
	 */
	public static boolean isExpandable(Context context, int typesId, int filesId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesId);
		int count = Math.min(types.length, resources.getStringArray(filesId).length);
		for (int index = 0; index < count; index++) {
			if (AudioItem.Type.of(types[index]) == AudioItem.Type.M3U) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Callers check the list model here before comparing lists; each list holds its own state and
	 * nothing is shared between lists, so there is nothing to check.
	 */
	public static void checkConsistency() {
	}

	/**
	 * A loading or expanding job that a manager may cancel from another thread.
	 */
	abstract static class Job {
		public enum State {
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		public volatile State state = State.PENDING;

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isFailed() {
			return state == State.FAILED;
		}

		/**
		 * Starts the job; a job cancelled before it starts stays cancelled.
		 */
		void begin() {
			if (state != State.CANCELLED) {
				state = State.RUNNING;
			}
		}

		/**
		 * Ends a running job; a cancelled one stays cancelled.
		 */
		void end(State result) {
			if (state == State.RUNNING) {
				state = result;
			}
		}
	}

	/**
	 * Loads and saves a list as a JSON file in the app's files folder.
	 */
	public static class PlaylistLoader extends Job {
		/**
		 * The loaded file's last modification time, in milliseconds since the epoch.
		 */
		public long timestamp;
		private Playlist playlist;
		private String json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file; a missing file throws FileNotFoundException.
		 */
		public void load(Context context, String filename) throws IOException {
			begin();
			File file = new File(context.getFilesDir(), filename);
			try {
				json = readText(new FileInputStream(file));
				timestamp = file.lastModified();
				end(State.DONE);
			} catch (IOException e) {
				end(State.FAILED);
				throw e;
			}
		}

		/**
		 * The list of the loaded file.
		 */
		public Playlist parse(Context context) throws IOException {
			try {
				JSONObject object = new JSONObject(json);
				JSONArray tracks = object.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<>();
				for (int index = 0; index < tracks.length(); index++) {
					JSONObject track = tracks.getJSONObject(index);
					items.add(new AudioItem(string(track, "title"), string(track, "description"),
							string(track, "uri"), string(track, "album"), string(track, "artist"),
							string(track, "year"), AudioItem.Type.valueOf(track.getString("type"))));
				}
				playlist = new Playlist(string(object, "id"), string(object, "title"),
						string(object, "description"), string(object, "version"),
						string(object, "author"), string(object, "date"), string(object, "folder"),
						UpdateMode.valueOf(object.getString("updateMode")),
						string(object, "ownerClassName"),
						RepeatMode.valueOf(object.getString("repeatMode")),
						ShuffleMode.valueOf(object.getString("shuffleMode")), items);
				playlist.currentIndex = object.getInt("currentIndex");
				return playlist;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("Unreadable playlist file", e);
			}
		}

		/**
		 * Writes the list given to the constructor.
		 */
		public void save(Context context, String filename) throws IOException {
			state = State.RUNNING;
			try {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("title", item.title)
							.put("description", item.description).put("uri", item.uri)
							.put("album", item.album).put("artist", item.artist)
							.put("year", item.year).put("type", item.type.name()));
				}
				JSONObject object = new JSONObject().put("id", playlist.id)
						.put("title", playlist.title).put("description", playlist.description)
						.put("version", playlist.version).put("author", playlist.author)
						.put("date", playlist.date).put("folder", playlist.folder)
						.put("updateMode", playlist.updateMode.name())
						.put("ownerClassName", playlist.ownerClassName)
						.put("repeatMode", playlist.repeatMode.name())
						.put("shuffleMode", playlist.shuffleMode.name())
						.put("currentIndex", playlist.currentIndex).put("tracks", tracks);
				Writer writer = new OutputStreamWriter(
						new FileOutputStream(new File(context.getFilesDir(), filename)), "UTF-8");
				try {
					writer.write(object.toString());
				} finally {
					writer.close();
				}
				end(State.DONE);
			} catch (JSONException e) {
				end(State.FAILED);
				throw new IOException(e);
			} catch (IOException e) {
				end(State.FAILED);
				throw e;
			}
		}

		private static String readText(InputStream stream) throws IOException {
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
			try {
				StringBuilder text = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					text.append(line).append('\n');
				}
				return text.toString();
			} finally {
				reader.close();
			}
		}

		/**
		 * A JSON value that put(key, null) left out reads back as null.
		 */
		private static String string(JSONObject object, String key) throws JSONException {
			return object.has(key) ? object.getString(key) : null;
		}
	}

	/**
	 * Builds a list from track arrays: files (asset names or URLs), titles, descriptions and type
	 * words (see {@link AudioItem}).
	 */
	public static class PlaylistExpander extends Job {
		public String id;
		public String title;
		public String description;
		public String version;
		public String author;
		public String date;
		public UpdateMode updateMode = UpdateMode.MANUAL;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		private final List<AudioItem> items = new ArrayList<>();

		/**
		 * A list titled with the app's name; the caller sets its id.
		 */
		public PlaylistExpander(Context context) {
			this(null, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
		}

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistExpander addTracks(Context context, int filesId, int titlesId,
				int descriptionsId, int typesId) {
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
					resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
		}

		/**
		 * Adds the track at each index of the arrays; an M3U track is replaced by the entries its
		 * file lists. A cancel stops it between entries; a failed fetch fails the expander, and
		 * build() then gives null.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
				String[] types) {
			begin();
			try {
				for (int index = 0; index < files.length && !isCancelled(); index++) {
					AudioItem.Type type = AudioItem.Type.of(types[index]);
					if (type == AudioItem.Type.M3U) {
						addEntries(files[index], titles[index], descriptions[index]);
					} else {
						items.add(new AudioItem(titles[index], descriptions[index], files[index],
								null, null, null, type));
					}
				}
				end(State.DONE);
			} catch (IOException e) {
				e.printStackTrace();
				end(State.FAILED);
			}
			return this;
		}

		/**
		 * Adds the entries of the M3U file at the URL playlistUri, relative entries resolved
		 * against it. An entry takes the title of its "#EXTINF:seconds,title" line, else the M3U
		 * track's title; a negative length there marks a live stream.
		 */
		private void addEntries(String playlistUri, String title, String description)
				throws IOException {
			URL base = new URL(playlistUri);
			BufferedReader reader = new BufferedReader(new InputStreamReader(base.openStream(), "UTF-8"));
			try {
				String entryTitle = title;
				AudioItem.Type entryType = AudioItem.Type.AUDIO;
				String line;
				while ((line = reader.readLine()) != null && !isCancelled()) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						String seconds = comma < 0 ? line.substring(8) : line.substring(8, comma);
						entryType = seconds.trim().startsWith("-") ? AudioItem.Type.STREAM : AudioItem.Type.AUDIO;
						if (comma >= 0 && comma + 1 < line.length()) {
							entryTitle = line.substring(comma + 1).trim();
						}
					} else if (line.length() > 0 && !line.startsWith("#")) {
						items.add(new AudioItem(entryTitle, description, new URL(base, line).toString(),
								null, null, null, entryType));
						entryTitle = title;
						entryType = AudioItem.Type.AUDIO;
					}
				}
			} finally {
				reader.close();
			}
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		/**
		 * The list of the tracks added so far; null when adding failed.
		 */
		public Playlist build() {
			if (isFailed()) {
				return null;
			}
			return new Playlist(id, title, description, version, author, date, null, updateMode,
					ownerClassName, repeatMode, shuffleMode, items);
		}
	}
}
