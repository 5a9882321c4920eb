/*
 * Carries one media-store row (title, artist, album, file path and duration), all fixed once
 * built, plus a playing flag set through setPlaying.
 */
package com.fenvara.quartzlamp.entity;

/**
 * A song on the phone, as the media store lists it. The duration is in milliseconds.
 */
public class Song {
    private final String name;
    private final String singer;
    private final String album;
    private final String path;
    private final int duration;
    private boolean playing;

    /**
     * Arguments come in the order LocalMusicUtils reads the cursor's columns; a duration of 65000
     * ms shows as "01:05".
     */
    public Song(String name, String singer, String album, String path, int duration) {
        this.name = name;
        this.singer = singer;
        this.album = album;
        this.path = path;
        this.duration = duration;
    }

    public String getName() {
        return name;
    }

    public String getSinger() {
        return singer;
    }

    public String getAlbum() {
        return album;
    }

    public String getPath() {
        return path;
    }

    public int getDuration() {
        return duration;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
}
