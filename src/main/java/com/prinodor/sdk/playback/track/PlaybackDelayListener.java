/*
 * Calls come in pairs from the mixing thread: a delay, then its end with the same serialNo.
 */
package com.prinodor.sdk.playback.track;

/**
 * Told by SpeakerTask when no sender has a frame to play (a delay) and when frames come again.
 * serialNo counts the delays of the task.
 */
public interface PlaybackDelayListener {

  void onPlaybackDelay(long serialNo);

  void onPlaybackDelayEnd(long serialNo);
}
