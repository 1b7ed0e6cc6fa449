/*
 * Plays decoded 8 kHz mono 16-bit frames from a blocking queue through a streaming AudioTrack on
 * its own thread. run sets up routing and the track, then takes frames until stopped: each frame
 * is written to the track, fed to the echo canceller and passed to the volume notifier. The static
 * route flags are shared with HeadsetRouteManager's receiver.
 */
package com.prinodor.sdk.playback.track;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;

import com.prinodor.sdk.MLog;
import com.prinodor.sdk.YayaRTV;
import com.prinodor.sdk.audio.echo.EchoCanceller;
import com.prinodor.sdk.audio.echo.EchoCancellerHolder;
import com.prinodor.sdk.playback.AudioVolumeNotifier;
import com.fenberix.jni.Native;

import java.util.concurrent.BlockingQueue;

public class PlayoutTrack implements Runnable, PlaybackDelayListener {

  private static final String TAG = "AudioPlayTask";

  public static int streamType = AudioManager.STREAM_MUSIC;
  public static boolean speakerOn = true;
  public static boolean enhanceEnabled = false;
  /**
   * Track buffer size in bytes; it also sets when play() is first called.
   */
  private final int bufferSize;

  private final BlockingQueue<short[]> frameQueue;
  /**
   * Bytes written before play() is called; counted only until playback starts.
   */
  private int bufferedBytes = 0;
  private volatile boolean running;
  private AudioTrack audioTrack;
  private EchoCanceller echoCanceller = EchoCancellerHolder.canceller;
  private final AudioVolumeNotifier volumeNotifier;
  
  public PlayoutTrack(BlockingQueue<short[]> frameQueue) {
    // A 320-byte frame is 160 samples, or 20 ms at 8 kHz. Example: a minimum of 1024 bytes doubles
    // to 2048, and rounding up gives 7 frames, or 2240 bytes.
    int minBufferSize = AudioTrack.getMinBufferSize(8000,
        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2;
    // round up to whole 320-byte frames
    int size = (int) Math.ceil(minBufferSize
        / 320.0) * 320;
    MLog.d(TAG, "bufferSizeInBytes:" + size);
    // getMinBufferSize returns a negative error code on failure, which rounds to zero or below
    // here, so 6400 bytes is used instead.
    bufferSize = size <= 0 || size % 2 != 0 ? 6400 : size;
    this.frameQueue = frameQueue;
    volumeNotifier = new AudioVolumeNotifier();
  }

  private void createTrack() {
    audioTrack = new AudioTrack(streamType, 8000,
        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
  }

  /**
   * With A2DP on, the call switches to in-call mode and Bluetooth SCO and the speaker is marked
   * off; otherwise the speaker is on unless a wired headset is plugged in.
   */
  private void configureRoute() {
    Context context = ((YayaRTV) YayaRTV.getInstance()).getContext();
    AudioManager audioManager = (AudioManager) context
        .getSystemService(Context.AUDIO_SERVICE);
    if (!audioManager.isBluetoothA2dpOn()) {
      final boolean isWiredHeadsetOn = audioManager.isWiredHeadsetOn();
      MLog.d(TAG, "isWiredHeadsetOn = " + isWiredHeadsetOn);
      audioManager.setSpeakerphoneOn(!isWiredHeadsetOn);
      speakerOn = !isWiredHeadsetOn;
    } else {
      audioManager.setMode(AudioManager.MODE_IN_CALL);
      audioManager.setBluetoothScoOn(true);
      audioManager.startBluetoothSco();
      speakerOn = false;
    }
  }

  private boolean isSpeakerOn() {
    Context context = ((YayaRTV) YayaRTV.getInstance()).getContext();
    AudioManager audioManager = (AudioManager) context
        .getSystemService(Context.AUDIO_SERVICE);
    return audioManager.isSpeakerphoneOn();
  }

  /**
   * Only clears the flag; a thread blocked in take() leaves the loop after the next frame arrives
   * or after it is interrupted.
   */
  public synchronized void stop() {
    MLog.d(TAG, "stop");
    running = false;
  }

  @Override
  public void onPlaybackDelay(long serialNo) {

  }

  @Override
  public void onPlaybackDelayEnd(long serialNo) {

  }

  public synchronized boolean isRunning() {
    return this.running;
  }

  @Override
  public void run() {
    MLog.d(TAG, "start tid=" + Thread.currentThread().getId());
    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
    configureRoute();
    createTrack();
    bufferedBytes = 0;
    boolean isPlaying = false;
    // Set only here, so isRunning reports false until the thread has actually started.
    running = true;
    while (isRunning()) {
      short[] audio = null;
      try {
        // An interrupt leaves audio null, and the loop re-checks running before taking again.
        audio = frameQueue.take();
      } catch (InterruptedException e) {
        MLog.w(TAG, "interrupt");
      }
      if (null == audio) {
        continue;
      }
      short[] boosted = null;
      // Only the boosted copy reaches the speaker; the echo canceller and volume notifier below
      // get the original frame.
      if (enhanceEnabled) {
        boosted = new short[audio.length];
        int result = Native.audio_volume_up(audio, boosted, 1.5f, audio.length);
        if (result == 0) {
          result = Native.audio_process_vad(boosted, boosted.length);
        }
        audioTrack.write(boosted, 0, boosted.length);
      } else {
        audioTrack.write(audio, 0, audio.length);
      }
      // Reapplies routing when the speaker should be on but has been switched off since.
      if (speakerOn && !isSpeakerOn()) {
        configureRoute();
      }
      // Picks up a canceller that was not yet available when this object was built.
      if (echoCanceller == null) {
        echoCanceller = EchoCancellerHolder.canceller;
      }
      if (echoCanceller != null) {
        echoCanceller.feedPlayback(audio);
      } else {
        MLog.d(TAG, "NULL AEC");
      }
      volumeNotifier.notifyVolume(audio);

      // Playback starts once the queued frames' bytes add up to half of bufferSize. Frames written
      // before that wait in the track buffer.
      if (!isPlaying) {
        // Samples times two gives bytes. With 2240 bytes, the 1120-byte threshold is reached on
        // the fourth 320-byte frame.
        bufferedBytes += audio.length * 2;
        if (bufferedBytes >= bufferSize / 2) {
          audioTrack.play();
          bufferedBytes = 0;
          isPlaying = true;
          MLog.i(TAG, "Enough data mBuffered. Starting audio.");
        } else {
          MLog.i(TAG, "Enough data mBuffered is < mBufferSizeInBytes.");
        }
      }
    }
    // Releases the track after the loop ends; any exception here is logged instead of propagating
    // out of the thread.
    try {
      audioTrack.flush();
      audioTrack.stop();
      audioTrack.release();
    } catch (Exception e) {
      MLog.w(TAG, "AudioTrack:" + e.getMessage());
    }
    MLog.d(TAG, "end tid=" + Thread.currentThread().getId());
  }
}
