/*
 * Models a playlist and its tracks as immutable values, with two helpers that produce them.
 * PlaylistFile reads and writes one playlist as Java properties in app-private storage, recording
 * a save time that load reads back. PlaylistBuilder assembles a playlist from parallel arrays.
 * Both helpers keep a volatile state that another thread can set to CANCELLED to stop their track
 * loops.
 */
package com.ixbemex.app;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * A venue's playlist: its id, title, venue fields, date and tracks.
 */
public class Playlist {
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        public Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public final String title;
    public final String venueSlug;
    public final String venueName;
    public final String venueId;
    public final String date;
    public final List<Track> tracks;

    private Playlist(String id, String title, String venueSlug, String venueName, String venueId, String date, List<Track> tracks) {
        this.id = id;
        this.title = title;
        this.venueSlug = venueSlug;
        this.venueName = venueName;
        this.venueId = venueId;
        this.date = date;
        // The list is copied and then wrapped, so later changes to the caller's list, such as a
        // builder adding more tracks, don't reach this playlist.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * Makes the playlist that a PlaylistFile loaded.
     */
    public Playlist(PlaylistFile file, Context context) {
        // file.playlist is set only by load or by the PlaylistFile(Playlist) constructor; on a
        // PlaylistFile made with the no-argument constructor and never loaded, it is null and this
        // throws NullPointerException.
        this(file.playlist.id, file.playlist.title, file.playlist.venueSlug, file.playlist.venueName,
                file.playlist.venueId, file.playlist.date, file.playlist.tracks);
    }

    /**
     * A playlist in the app's private file of a given name, as Java properties: its fields, its
     * tracks by index, and the time it was saved.
     */
    public static class PlaylistFile {
        public enum FileStatus { IDLE, RUNNING, DONE, CANCELLED, FAILED }

        public volatile FileStatus state = FileStatus.IDLE;
        /**
         * The time of saving, read back by load.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileStatus.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException; a file that can't be read leaves the state
         * FAILED and throws IOException.
         */
        public void load(Context context, String filename) throws IOException {
            state = FileStatus.RUNNING;
            Properties properties = new Properties();
            try (InputStream in = context.openFileInput(filename)) {
                properties.load(in);
                // The timestamp and tracks keys are required: a missing one passes null to
                // parseLong or parseInt, and the resulting NumberFormatException lands in the
                // RuntimeException catch as FAILED.
                timestamp = Long.parseLong(properties.getProperty("timestamp"));
                int count = Integer.parseInt(properties.getProperty("tracks"));
                List<Track> tracks = new ArrayList<>();
                // A cancel stops the loop, but the playlist is still built from the tracks read so
                // far, and the state stays CANCELLED rather than becoming DONE.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    // Keys follow the pattern "track.<index>.<field>", and a missing field reads
                    // as an empty string.
                    tracks.add(new Track(properties.getProperty("track." + i + ".file", ""),
                            properties.getProperty("track." + i + ".title", ""),
                            properties.getProperty("track." + i + ".description", ""),
                            properties.getProperty("track." + i + ".type", "")));
                }
                playlist = new Playlist(properties.getProperty("id", ""), properties.getProperty("title", ""),
                        properties.getProperty("venueSlug", ""), properties.getProperty("venueName", ""),
                        properties.getProperty("venueId", ""), properties.getProperty("date", ""), tracks);
            } catch (FileNotFoundException e) {
                // This catch comes before the IOException one because FileNotFoundException is its
                // subclass; the exception is rethrown as is, so callers can tell a missing file
                // from an unreadable one.
                state = FileStatus.FAILED;
                throw e;
            } catch (IOException | RuntimeException e) {
                state = FileStatus.FAILED;
                throw new IOException("Unable to read playlist " + filename, e);
            }
            if (!isCancelled()) {
                state = FileStatus.DONE;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = FileStatus.RUNNING;
            Properties properties = new Properties();
            // Only the file gets the save time; the timestamp field keeps whatever load last read.
            properties.setProperty("timestamp", Long.toString(System.currentTimeMillis()));
            properties.setProperty("id", playlist.id);
            properties.setProperty("title", playlist.title);
            properties.setProperty("venueSlug", playlist.venueSlug);
            properties.setProperty("venueName", playlist.venueName);
            properties.setProperty("venueId", playlist.venueId);
            properties.setProperty("date", playlist.date);
            // Example: three tracks store tracks=3 and the keys track.0 to track.2, the layout
            // load expects.
            properties.setProperty("tracks", Integer.toString(playlist.tracks.size()));
            for (int i = 0; i < playlist.tracks.size(); i++) {
                Track track = playlist.tracks.get(i);
                properties.setProperty("track." + i + ".file", track.file);
                properties.setProperty("track." + i + ".title", track.title);
                properties.setProperty("track." + i + ".description", track.description);
                properties.setProperty("track." + i + ".type", track.type);
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // Properties.store escapes characters outside ISO 8859-1, and Properties.load in
                // load reads them back.
                properties.store(out, null);
            } catch (IOException e) {
                state = FileStatus.FAILED;
                throw e;
            }
            state = FileStatus.DONE;
        }
    }

    /**
     * Builds a playlist from its fields and the tracks given as parallel arrays.
     */
    public static class PlaylistBuilder {
        /**
         * Unlike PlaylistFile, this has no failed state, since the builder does no I/O.
         */
        public enum FileStatus { IDLE, RUNNING, DONE, CANCELLED }

        public volatile FileStatus state = FileStatus.IDLE;
        public String venueSlug = "";
        public String venueName = "";
        public String venueId = "";
        public String date = "";
        private final String id;
        private final String title;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * A track whose title, description or type is missing gets an empty one.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A builder that is already cancelled stays cancelled, because RUNNING is only set
            // when it isn't.
            if (!isCancelled()) {
                state = FileStatus.RUNNING;
            }
            // files sets the track count and must not be null: with three files and two titles,
            // the third track's title is empty.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            return this;
        }

        private static String at(String[] values, int index) {
            return values != null && index < values.length ? values[index] : "";
        }

        /**
         * Gives null once cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = FileStatus.DONE;
            // The constructor copies tracks, so calling addTracks afterward doesn't change a
            // playlist that was already built.
            return new Playlist(id, title, venueSlug, venueName, venueId, date, tracks);
        }

        public void cancel() {
            state = FileStatus.CANCELLED;
        }

        public boolean isCancelled() {
            return state == FileStatus.CANCELLED;
        }
    }
}
