/*
 * Turns voice message notifications into per-sender audio packets for the dispatcher. onSignal
 * gets each VoiceMessageNotify; handleNotify validates it, may drop it by position, allocates the
 * sender's speaker slot, decodes the payload with that slot and queues the packet on the sender's
 * AudioUser. The sender map is shared with VoicePlaybackManager and SpeakerTask, and pause and
 * resume gate all incoming signals.
 */
package com.prinodor.sdk.playback.track;

import com.prinodor.sdk.MLog;
import com.prinodor.sdk.Point2Point;
import com.prinodor.sdk.account.AccountManager;
import com.prinodor.sdk.playback.PlaybackListener;
import com.prinodor.sdk.playback.SpeakerSlots;
import com.prinodor.sdk.audio.playback.engine.VoiceDecoder;
import com.prinodor.sdk.audio.user.AudioPacket;
import com.prinodor.sdk.audio.user.AudioUser;
import com.prinodor.sdk.thread.EventListener;
import com.prinodor.sdk.tlv.protocol.message.VoiceMessageNotify;
import com.prinodor.sdk.util.CodeTable;
import com.prinodor.sdk.util.JsonUtil;

import java.util.Map;

import yaya.tlv.signal.TlvSignal;

public class VoiceNotifyListener implements EventListener {
  
  /**
   * Shared with the owning manager, which clears it on stop; null is rejected in the constructor.
   */
  private final Map<Long, AudioUser> pendingBySender;

  private final VoiceDecoder decoder;

  private final AudioDispatcher dispatcher;
  private final int frameSize;

  private int amrMode;
  private boolean paused;

  private PlaybackListener playbackListener;

  /**
   * amrMode is the room's AMR-NB mode. It sizes the decoder and, through CodeTable,
   * frameSize.
   */
  public VoiceNotifyListener(final Map<Long, AudioUser> pendingBySender,
      final AudioDispatcher dispatcher, final int amrMode, final PlaybackListener playbackListener) {
    if (pendingBySender == null) {
      throw new NullPointerException();
    }
    this.amrMode = amrMode;
    this.decoder = new VoiceDecoder(amrMode);
    this.pendingBySender = pendingBySender;
    this.paused = false;
    this.dispatcher = dispatcher;
    this.playbackListener = playbackListener;
    this.frameSize = CodeTable.codeFor(amrMode);
  }

  /**
   * Position and timestamp are set only when Point2Point is open; otherwise the packet keeps its
   * defaults.
   */
  private void handleNotify(final VoiceMessageNotify notify) {
    if (!isValidNotify(notify)) {
      return;
    }
    AudioPacket packet = new AudioPacket();
    if (Point2Point.sIsOpen) {
      Point2Point.PositionEntry entry = JsonUtil.parseLocation(notify
          .getExpand());
      packet.position = entry.position;
      packet.timeStamp = entry.timestamp;
      // A sender whose position maps to true is skipped before any slot is allocated or decoding
      // is done.
      Boolean isOpen = Point2Point.sMap.get(packet.position);
      if (null != isOpen && isOpen) {
        return;
      }
    }

    final long senderId = notify.getFenberixId();
    // The slot doubles as priority for the decoder and the AudioUser; it is -1 when all five slots
    // are held, and is passed on unchanged.
    final int priority = SpeakerSlots.getInstance().allocateSlot(senderId);
    short[] samples = decoder.decode(notify.getMsg(), priority);
    packet.fenberixId = senderId;
    packet.samples = samples;
    // A first packet from a sender creates its AudioUser; later packets reuse it.
    AudioUser user = pendingBySender.get(senderId);
    if (null == user) {
      user = new AudioUser(senderId);
      pendingBySender.put(senderId, user);
    }
    user.setPriority(priority);
    user.offerPacket(packet, dispatcher);
  }

  private boolean isValidNotify(final VoiceMessageNotify notify) {
    String reason = null;
    // Rejects a missing or non-positive sender id before a missing payload; the first failure
    // found is logged.
    if (null == notify.getFenberixId() || notify.getFenberixId() <= 0) {
      reason = "bad fenberixId";
    } else if (null == notify.getMsg()) {
      reason = "null msg";
    } else {
      return true;
    }
    MLog.e("PacketDispatcher", reason);
    return false;
  }

  public void pause() {
    this.paused = true;
  }

  /**
   * While paused, signals are dropped outright and nothing is queued or reported.
   */
  @Override
  public void onSignal(final TlvSignal signal) {
    if (paused) {
      return;
    }
    if (signal instanceof VoiceMessageNotify) {
      VoiceMessageNotify notify = (VoiceMessageNotify) signal;
      handleNotify(notify);
      // The callback runs even when handleNotify dropped the notify as invalid or by position.
      if (playbackListener != null) {
        playbackListener.onVoiceMessage(notify.getFenberixId(),
            AccountManager.getInstance().getUserId(), notify.getExpand());
      }
    }
  }

  public void resume() {
    this.paused = false;
  }
}
