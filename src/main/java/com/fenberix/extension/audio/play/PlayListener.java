/*
 * AudioPlayer calls these on its playback thread, with at most one end event per playback.
 */
package com.fenberix.extension.audio.play;

public interface PlayListener {
    void onPlayStart();

    void onPlayComplete();

    void onPlayException(int code, String msg);
}
