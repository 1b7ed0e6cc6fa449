/*
 * run() paces a loop on a wall-clock grid and calls mixOnce at each tick. mixOnce refreshes
 * senders from the dispatcher, pulls one frame per Speaker and offers one frame to frameQueue.
 * speakers, playing, delayed and serialNo are touched only by the loop thread, while running and
 * owner are volatile so that stop() and a newer run() are seen. A new run() clears the sender map
 * and the delay state, but serialNo keeps counting.
 */
package com.prinodor.sdk.playback.track;

import com.prinodor.sdk.MLog;
import com.prinodor.sdk.audio.user.AudioUser;
import com.prinodor.sdk.playback.mix.AudioMixer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

/**
 * Every 20 ms takes the next 160-sample frame of each sender the dispatcher has queued, mixes
 * them and puts the mix on PlayoutTrack's frame queue. A sender stays in the mix while it has
 * frames or AudioUser may still hold a packet back (its 200 ms wait); senders reach this task
 * only through the dispatcher, since pendingBySender is filled on the registry looper.
 */
public class SpeakerTask implements Runnable {

  private static final String TAG = "SpeakerTask";
  private static final int FRAME_SAMPLES = 160;
  private static final long TICK_MS = 20;
  // Past AudioUser's 200 ms hold: a sender queued this long ago with no packet left is idle.
  private static final long IDLE_MS = 250;

  private final PlaybackDelayListener delayListener;
  private final BlockingQueue<short[]> frameQueue;
  private final AudioDispatcher dispatcher = new AudioDispatcher();
  private final Map<AudioUser, Speaker> speakers = new HashMap<AudioUser, Speaker>();
  /**
   * Set by run() and cleared by stop(); the loop notices at its next check, after at most one
   * sleep.
   */
  private volatile boolean running;
  // The thread of the latest run(): one left from a stop and quick restart ends its loop.
  private volatile Thread owner;
  /**
   * True once frames have played since the last delay; a delay is reported only on this change.
   */
  private boolean playing;
  private boolean delayed;
  /**
   * Advanced at each delay end, so the next delay gets a new number.
   */
  private long serialNo;

  public SpeakerTask(PlaybackDelayListener delayListener, Map<Long, AudioUser> pendingBySender,
      BlockingQueue<short[]> frameQueue, int amrMode) {
    this.delayListener = delayListener;
    this.frameQueue = frameQueue;
  }

  public AudioDispatcher getDispatcher() {
    return dispatcher;
  }

  public boolean isRunning() {
    return running;
  }

  public void stop() {
    running = false;
  }

  @Override
  public void run() {
    MLog.d(TAG, "start tid=" + Thread.currentThread().getId());
    owner = Thread.currentThread();
    running = true;
    speakers.clear();
    playing = false;
    delayed = false;
    // next is the planned time of the next tick, so the loop stays on the 20 ms grid even when
    // mixing takes time.
    long next = System.currentTimeMillis();
    while (running && owner == Thread.currentThread()) {
      mixOnce(System.currentTimeMillis());
      next += TICK_MS;
      long wait = next - System.currentTimeMillis();
      // Example: 120 ms late is below -100, so the grid resets to now; 60 ms late keeps the grid,
      // and the next ticks run without sleeping to catch up.
      if (wait < -5 * TICK_MS) {
        // After a stall, go on from now rather than catch up in a burst.
        next = System.currentTimeMillis();
      }
      try {
        if (wait > 0) {
          Thread.sleep(wait);
        }
      } catch (InterruptedException e) {
        MLog.w(TAG, "interrupt");
      }
    }
    MLog.d(TAG, "end tid=" + Thread.currentThread().getId());
  }

  private void mixOnce(long now) {
    // Each queued sender gets a Speaker if it has none, and its queuedAt is refreshed.
    for (AudioUser user : dispatcher.drain()) {
      Speaker speaker = speakers.get(user);
      if (speaker == null) {
        speaker = new Speaker();
        speakers.put(user, speaker);
      }
      speaker.queuedAt = now;
    }
    // Sized for every sender, but only the first count entries are filled.
    short[][] tracks = new short[speakers.size()][];
    int count = 0;
    Iterator<Map.Entry<AudioUser, Speaker>> it = speakers.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<AudioUser, Speaker> entry = it.next();
      short[] frame = entry.getValue().nextFrame(entry.getKey());
      if (frame != null) {
        tracks[count++] = frame;
      } else if (now - entry.getValue().queuedAt >= IDLE_MS) {
        it.remove();
      }
    }
    if (count == 0) {
      // A delay is a gap after frames were played.
      if (playing) {
        playing = false;
        delayed = true;
        delayListener.onPlaybackDelay(serialNo);
      }
      return;
    }
    // Example: frames, two empty ticks, then frames again. The first empty tick reports
    // onPlaybackDelay(n) and the second reports nothing. The next frame reports
    // onPlaybackDelayEnd(n), and n then becomes n+1.
    playing = true;
    if (delayed) {
      delayed = false;
      delayListener.onPlaybackDelayEnd(serialNo++);
    }
    // A lone track is queued as it is; offer drops the frame instead of blocking if a bounded
    // queue is full.
    frameQueue.offer(count == 1 ? tracks[0] : AudioMixer.mixTracks(tracks, count, 0,
        FRAME_SAMPLES));
  }

  /** Where one sender's playback stands: its packet and the next frame in it. */
  private static class Speaker {
    private short[] samples;
    private int offset;
    private long queuedAt;

    /** The sender's next frame, or null when it has none to play now. */
    short[] nextFrame(AudioUser user) {
      // Packets without samples (not decoded) are skipped.
      while (samples == null || offset + FRAME_SAMPLES > samples.length) {
        // When advance() returns false, the old packet and offset stay and the next tick tries
        // again; leftover samples short of a whole frame are skipped once a new packet is taken.
        if (!user.advance()) {
          return null;
        }
        samples = user.getCurrentPacket().samples;
        offset = 0;
      }
      // Copied, so the frame queued for playout doesn't share the packet's array.
      short[] frame = Arrays.copyOfRange(samples, offset, offset + FRAME_SAMPLES);
      offset += FRAME_SAMPLES;
      return frame;
    }
  }
}
