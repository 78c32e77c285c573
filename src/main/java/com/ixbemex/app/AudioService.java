/*
 * Holds, in a volatile static, the playlist that PlaylistManager most recently loaded or expanded,
 * so any thread reads the latest one.
 */
package com.ixbemex.app;

/**
 * The player's side that the playlist manager hands playlists to. It keeps the last one handed
 * over as the one to play.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
