package com.prinodor.sdk.playback.mix;

/**
 * Mix n tracks into 1 track.
 *
 */
public class AudioMixer {

  public static double unitGain = 1.0d;
  private static double defaultGain = 0.8d;

  /**
   * Mix tracks.
   * @param aiData
   *          tracks to be mixed
   * @param trackCount
   *          the size of aiData
   * @param maxAmp
   *          not used
   * @param playLength
   *          minimal length of track to all of these tracks
   * @return the mixed track
   */
  public static short[] mixTracks(final short[][] aiData, final int trackCount,
      final double maxAmp, final int playLength) {
    // Every aiData[track] for track < trackCount must hold at least playLength samples.
    short[] result = new short[playLength];
    for (int sample = 0; sample < playLength; sample++) {
      // Summing in an int lets the total exceed 16 bits before clamping. Example: 30000 + 10000 =
      // 40000 is stored as 32767.
      int sum = 0;
      for (int track = 0; track < trackCount; track++) {
        sum += aiData[track][sample];
      }
      if (sum > 32767) {
        sum = 32767;
      }
      if (sum < -32768) {
        sum = -32768;
      }
      result[sample] = (short) sum;
    }
    return result;
  }
}
