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

/**
 * Receives VoiceMessageNotify signals, decodes them and queues the samples per sender.
 */
public class VoiceNotifyListener implements EventListener {
  
  private final Map<Long, AudioUser> pendingBySender;

  private final VoiceDecoder decoder;

  private final AudioDispatcher playback;
  private final int frameSize;

  private int sessionSize;
  private boolean paused;

  private PlaybackListener playbackListener;

  /**
   * sessionSize is the manager's bufferMode. It sizes the decoder and, through CodeTable,
   * frameSize.
   */
  public VoiceNotifyListener(final Map<Long, AudioUser> pendingBySender,
      final AudioDispatcher playback, final int sessionSize, final PlaybackListener playbackListener) {
    if (pendingBySender == null) {
      throw new NullPointerException();
    }
    this.sessionSize = sessionSize;
    this.decoder = new VoiceDecoder(sessionSize);
    this.pendingBySender = pendingBySender;
    this.paused = false;
    this.playback = playback;
    this.playbackListener = playbackListener;
    this.frameSize = CodeTable.codeFor(sessionSize);
  }

  private void handleNotify(final VoiceMessageNotify notify) {
    if (!isValidNotify(notify)) {
      return;
    }
    AudioPacket packet = new AudioPacket();
    // With Point2Point open, packets from a position mapped to true are dropped.
    if (Point2Point.sIsOpen) {
      Point2Point.PositionEntry entry = JsonUtil.parseLocation(notify
          .getExpand());
      packet.position = entry.position;
      packet.timeStamp = entry.timestamp;
      Boolean isOpen = Point2Point.sMap.get(packet.position);
      if (null != isOpen && isOpen) {
        return;
      }
    }

    final long senderId = notify.getFenberixId();
    // The sender's slot (0 to 4) becomes both the decoder and the queue priority. It is -1 once
    // five senders hold slots.
    final int priority = SpeakerSlots.getInstance().allocateSlot(senderId);
    short[] samples = decoder.decode(notify.getMsg(), priority);
    packet.fenberixId = senderId;
    packet.samples = samples;
    // One AudioUser per sender, created on its first packet. The map is shared with SpeakerTask
    // and cleared by the manager.
    AudioUser queue = pendingBySender.get(senderId);
    if (null == queue) {
      queue = new AudioUser(senderId);
      pendingBySender.put(senderId, queue);
    }
    queue.setPriority(priority);
    queue.offerPacket(packet, playback);
  }

  private boolean isValidNotify(final VoiceMessageNotify notify) {
    String tag = null;
    // Ids that are null or not positive, and null payloads, are logged and dropped.
    if (null == notify.getFenberixId() || notify.getFenberixId() <= 0) {
      tag = "bad fenberixId";
    } else if (null == notify.getMsg()) {
      tag = "null msg";
    } else {
      return true;
    }
    MLog.e("PacketDispatcher", tag);
    return false;
  }

  public void pause() {
    this.paused = true;
  }

  @Override
  public void onSignal(final TlvSignal signal) {
    // While paused, signals are discarded, not buffered.
    if (paused) {
      return;
    }
    if (signal instanceof VoiceMessageNotify) {
      VoiceMessageNotify notify = (VoiceMessageNotify) signal;
      handleNotify(notify);
      // playbackListener is told of every notify, including those handleNotify rejected or
      // dropped.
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
