/*
 * Queues senders, not packets: a sender appears once per packet, and SpeakerTask uses each entry
 * to add that sender or refresh its last queued time.
 */
package com.prinodor.sdk.playback.track;

import com.prinodor.sdk.audio.user.AudioUser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Hands the senders that got a packet to SpeakerTask. AudioUser.offerPacket calls enqueue once
 * per packet (on the registry looper); SpeakerTask drains the queue on its own thread.
 */
public class AudioDispatcher {

  /**
   * Unbounded, so offer always succeeds; entries wait for the next tick's drain.
   */
  private final BlockingQueue<AudioUser> queued = new LinkedBlockingQueue<AudioUser>();

  public void enqueue(AudioUser user) {
    queued.offer(user);
  }

  List<AudioUser> drain() {
    List<AudioUser> users = new ArrayList<AudioUser>();
    // drainTo takes everything queued so far in one call.
    queued.drainTo(users);
    return users;
  }
}
