/*
 * Mutable holder for a path, title, album, artist, duration, offset and size, with public fields
 * plus a getter and setter for each of the seven. The setters store any value without checks,
 * including null strings and negative or inconsistent longs, and because the fields are public,
 * callers can also change them directly without using the setters. Unset fields stay null or zero.
 */
package app.core;

public class GroupSession {

    public String album;
    public String artist;
    public String path;
    public long durationMs;
    public String title;
    public long sizeBytes;
    public long offsetMs;

    public long getSizeBytes() {
        return sizeBytes;
    }

    public void setSizeBytes(long sizeBytes) {
        this.sizeBytes = sizeBytes;
    }

    public String getPath() {
        return this.path;
    }

    public String getAlbum() {
        return this.album;
    }

    public String getArtist() {
        return this.artist;
    }

    public long getDurationMs() {
        return this.durationMs;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String str) {
        this.title = str;
    }

    public void setPath(String str) {
        this.path = str;
    }

    public void setAlbum(String str) {
        this.album = str;
    }

    public void setArtist(String str) {
        this.artist = str;
    }

    public void setDurationMs(long j) {
        this.durationMs = j;
    }

    public void setOffsetMs(long j) {
        this.offsetMs = j;
    }

    public long getOffsetMs() {
        return this.offsetMs;
    }
}
