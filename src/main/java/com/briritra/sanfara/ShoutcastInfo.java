/*
 * Immutable result of one parse of a status page, built only by package code, with one shared
 * empty instance.
 */
package com.briritra.sanfara;

/** A Shoutcast server's status, as the seven fields of its 7.html page give it. */
public class ShoutcastInfo {

    /**
     * All zeros and an empty title. A real page could give the same values, so the empty case is
     * recognised by identity with this instance, not by its fields.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero while the server has a source, i.e. the stream is online. */
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one "no stream status" value; callers compare with it by identity. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The song now playing, never null ("" when the server names none). */
    public String getSongTitle() {
        return songTitle;
    }
}
