/*
 * Runs one voice playback session over two threads that share queues. Incoming VoiceMessageNotify
 * signals go to a VoiceNotifyListener, which queues decoded packets on per-sender AudioUser
 * entries; SpeakerTask consumes them and fills frameQueue, which PlayoutTrack drains to the
 * speaker. startPlayback creates the listener and threads, then registers for signals and headset
 * events; stopPlayback undoes this and empties every queue and the speaker slots.
 */
package com.prinodor.sdk.playback.track;

import com.prinodor.sdk.MLog;
import com.prinodor.sdk.playback.HeadsetRouteManager;
import com.prinodor.sdk.playback.PlaybackListener;
import com.prinodor.sdk.playback.SpeakerSlots;
import com.prinodor.sdk.audio.playback.engine.VoiceDecoder;
import com.prinodor.sdk.audio.user.AudioPacket;
import com.prinodor.sdk.audio.user.AudioUser;
import com.prinodor.sdk.thread.ServiceRegistry;
import com.prinodor.sdk.tlv.protocol.message.VoiceMessageNotify;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class VoicePlaybackManager extends HeadsetRouteManager {
    
    /**
     * Guards VoiceDecoder init and release so each runs once per enable and disable cycle.
     */
    private boolean started;
  
    private final Map<Long, AudioUser> pendingBySender;
  
    private final BlockingQueue<AudioPacket[]> pendingFrames;

    private final BlockingQueue<short[]> frameQueue;
  
    /**
     * The same PlayoutTrack and SpeakerTask objects are reused by each session; only the threads
     * and listener are created anew.
     */
    private PlayoutTrack playTask;

    private Thread playThread;

    private SpeakerTask speakerTask;

    private Thread speakerThread;

    private VoiceNotifyListener listener;

    private int amrMode;
    
    /**
     * Wiring: PlayoutTrack reads frameQueue, and SpeakerTask gets the track, the sender map and
     * frameQueue.
     */
    public VoicePlaybackManager(int amrMode) {
      this.amrMode = amrMode;
      this.pendingBySender = new HashMap<Long, AudioUser>();
      this.pendingFrames = new LinkedBlockingQueue<AudioPacket[]>();
      this.frameQueue = new LinkedBlockingQueue<short[]>();
      this.playTask = new PlayoutTrack(frameQueue);
      this.speakerTask = new SpeakerTask(playTask, pendingBySender, frameQueue, amrMode);
    }
    
    public static HeadsetRouteManager create(int amrMode) {
      return new VoicePlaybackManager(amrMode);
    }

    private boolean isSpeakerThreadAlive() {
      return (speakerThread != null && speakerTask != null
          && speakerTask.isRunning() && speakerThread.isAlive() && !speakerThread
          .isInterrupted());
    }
    
    @Override
    public void enable() {
      // The started flag makes enable and releaseDecoder idempotent, so the decoder is
      // initialised and released once per cycle.
      if (!started) {
        VoiceDecoder.init();
        started = true;
      }
    }
    
    @Override
    public void disable() {
      releaseDecoder();
    }
    
    /**
     * Unlike stopPlayback, the speaker slots are kept.
     */
    @Override
    public void clearQueues() {
      pendingFrames.clear();
      frameQueue.clear();
      pendingBySender.clear();
    }
  
    @Override
    public void startPlayback(PlaybackListener playbackListener) {
      MLog.d("YayaPlayManager", "startListenAndPlay");
      // Both checks need the task's running flag, which is set inside run, so a start made just
      // before the thread runs is not yet seen.
      if (isPlaying()) {
        MLog.w("YayaPlayManager", "current is playing, return 0");
        return;
      }
      if (isSpeakerThreadAlive()) {
        MLog.w("YayaPlayManager", "current is playing, return 1");
        return;
      }
      enable();
      listener = new VoiceNotifyListener(pendingBySender, speakerTask.getDispatcher(), amrMode, playbackListener);

      playThread = new Thread(playTask, "AudioPlayThread");
      speakerThread = new Thread(speakerTask, "SpeakerThread");
      // Signals are registered only after both threads are started, so the first notifies find
      // consumers running.
      speakerThread.start();
      playThread.start();
      ServiceRegistry.getInstance().register(VoiceMessageNotify.class, listener);
      registerHeadsetReceiver();
    }

    @Override
    public void stopPlayback() {
      MLog.d("YayaPlayManager", "stopListenAndPlay");
      // Unregistering first stops new packets from arriving while the threads shut down.
      ServiceRegistry.getInstance().unregister(VoiceMessageNotify.class);
      try {
        unregisterHeadsetReceiver();
      } catch (Exception ex) {
        MLog.w("YayaPlayManager", "" + ex.getMessage());
      }
      if (isPlaying()) {
        playTask.stop();
      }
      if (isSpeakerThreadAlive()) {
        speakerTask.stop();
      }
      if (playThread != null) {
        // Interrupts unblock a thread waiting in take(), so it can see the cleared running flag
        // and exit.
        playThread.interrupt();
      }
      if (speakerThread != null) {
        speakerThread.interrupt();
      }
      pendingFrames.clear();
      frameQueue.clear();
      pendingBySender.clear();
      // With slots cleared, the next session assigns from slot 0 again.
      SpeakerSlots.getInstance().clear();
    }

    @Override
    public boolean isPlaying() {
      return (playThread != null && playTask != null && playTask.isRunning()
          && playThread.isAlive() && !playThread.isInterrupted());
    }

    @Override
    public void pause() {
      if (listener != null) {
        listener.pause();
      }
    }

    @Override
    public void resume() {
      if (listener != null) {
        listener.resume();
      }
    }

    /**
     * disable only releases the decoder; a running session is not stopped by it.
     */
    public void releaseDecoder() {
      if (started) {
        VoiceDecoder.release();
        started = false;
      }
    }
}
