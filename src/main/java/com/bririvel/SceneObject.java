/*
 * Holds what one speaker is playing, for one row of the scenes list: its scene name, track name,
 * source number, album art, play URL, seek position and previous track name. Every field except
 * the IP is open to callers through a setter. The IP is final, so it can't change after a scene
 * has been stored under it.
 */
package com.bririvel;

/** What one speaker plays, as the scenes list shows it; keyed by the speaker's IP. */
public class SceneObject {
    private String sceneName;
    private String trackName;
    private int currentSource;
    private final String ipAddress;
    /**
     * Has no default, so it stays null until setAlbum_art is called.
     */
    private String album_art;
    /**
     * Starts as "" and setPlayUrl turns null into "", so getPlayUrl never returns null.
     */
    private String playUrl = "";
    private long currentPlaybackSeekPosition;
    /**
     * Starts as "", but setmPreviousTrackName stores null as given.
     */
    private String mPreviousTrackName = "";

    /**
     * Album art stays null and the seek position stays 0 until their setters run.
     */
    public SceneObject(String sceneName, String trackName, int currentSource, String ipAddress) {
        this.sceneName = sceneName;
        this.trackName = trackName;
        this.currentSource = currentSource;
        this.ipAddress = ipAddress;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getSceneName() {
        return sceneName;
    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }

    public String getTrackName() {
        return trackName;
    }

    public void setTrackName(String trackName) {
        this.trackName = trackName;
    }

    public int getCurrentSource() {
        return currentSource;
    }

    public void setCurrentSource(int currentSource) {
        this.currentSource = currentSource;
    }

    public String getAlbum_art() {
        return album_art;
    }

    public void setAlbum_art(String album_art) {
        this.album_art = album_art;
    }

    public String getPlayUrl() {
        return playUrl;
    }

    public void setPlayUrl(String playUrl) {
        // Null is stored as "", which keeps the field's no-null rule.
        this.playUrl = playUrl == null ? "" : playUrl;
    }

    /** In milliseconds. */
    public long getCurrentPlaybackSeekPosition() {
        return currentPlaybackSeekPosition;
    }

    public void setCurrentPlaybackSeekPosition(long currentPlaybackSeekPosition) {
        this.currentPlaybackSeekPosition = currentPlaybackSeekPosition;
    }

    public String getmPreviousTrackName() {
        return mPreviousTrackName;
    }

    public void setmPreviousTrackName(String mPreviousTrackName) {
        this.mPreviousTrackName = mPreviousTrackName;
    }
}
