/*
 * Holds a media-server reference and a playlist for one renderer, and steps through the playlist
 * with wraparound in both directions.
 */
package com.bririvel.smartspeaker.app.dlna.dmc.utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Local playlist queued for one renderer: the media server it came from and the current item.
 */
public class PlaybackHelper {
    private final Object dmsHelper;
    private final List<String> playlist;
    /**
     * Starts at 0 and is moved before reading, so the first playNextSong(1) returns item 1, not
     * item 0.
     */
    private int currentIndex;

    public PlaybackHelper(Object dmsHelper, List<String> playlist) {
        this.dmsHelper = dmsHelper;
        // A null playlist becomes an empty list, so playNextSong returns null rather than failing.
        this.playlist = playlist == null ? new ArrayList<String>() : playlist;
    }

    /** The media server browsed for this playlist; null when nothing was chosen. */
    public Object getDmsHelper() {
        return dmsHelper;
    }

    /** Moves by direction (1 next, -1 previous, 0 restart), wrapping; returns the item to play or null. */
    public String playNextSong(int direction) {
        if (playlist.isEmpty())
            return null;
        int size = playlist.size();
        // Adding size before the second modulo keeps the index non-negative. With size 3, index 0
        // and direction -1, this gives ((-1 % 3) + 3) % 3 = 2, the last item.
        currentIndex = ((currentIndex + direction) % size + size) % size;
        return playlist.get(currentIndex);
    }
}
