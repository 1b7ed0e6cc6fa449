/*
 * Measures the loudness of a block of 16-bit PCM samples and reports it to the SDK's respond
 * listener. The arithmetic runs on a handler bound to the ServiceRegistry looper, so callers such
 * as the playout thread return at once.
 */
package com.prinodor.sdk.playback;

import android.os.Handler;

import com.prinodor.sdk.VideoTroopsRespondListener;
import com.prinodor.sdk.YayaRTV;
import com.prinodor.sdk.thread.ServiceRegistry;

public class AudioVolumeNotifier {

  private Handler handler = new Handler(ServiceRegistry.getInstance().getLooper());

  /**
   * Null input is dropped before posting; an empty array yields NaN and negative infinity in
   * decibels, which the clamps below turn into 0 and 0.
   */
  public void notifyVolume(final short[] samples) {
    if (null == samples) {
      return;
    }
    handler.post(new Runnable() {
      @Override
      public void run() {
        int i;
        long sum = 0;
        long max = 0;
        for (i = 0; i < samples.length; i++) {
          // The short product is computed as int; the largest square, 32768 squared, is 1073741824
          // and fits.
          long square = samples[i] * samples[i];
          sum  += square;
          if (square > max) {
            max = square;
          }
        }
        double value = ((double) sum) / samples.length;
        double avgDB = 10 * Math.log10(value);
        double maxDB = 10 * Math.log10(max);
        // Decibels are scaled by 1/100 and negatives become 0; for example, steady amplitude 1000
        // gives 60 dB and 0.6, and full scale gives about 0.903.
        float avgVolume = (float) (avgDB > 0 ? avgDB : 0) / 100;
        float maxVolume = (float) (maxDB > 0 ? maxDB : 0) / 100;
        VideoTroopsRespondListener listener = ((YayaRTV) YayaRTV.getInstance()).getRespondListener();
        if (null == listener) {
          return;
        }
        listener.onPlayVolumeNotify(avgVolume > 1.0f ? 1.0f : avgVolume, maxVolume > 1.0f ? 1.0f
            : maxVolume);
      }
    });
  }
}
