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
   * @param tracks
   *          tracks to be mixed
   * @param trackCount
   *          the size of tracks
   * @param maxAmp
   *          not used
   * @param playLength
   *          minimal length of track to all of these tracks
   * @return the mixed track
   */
  public static short[] mixTracks(final short[][] tracks, final int trackCount,
      final double maxAmp, final int playLength) {
    // Every tracks[track] for track < trackCount must hold at least playLength samples.
    short[] result = new short[playLength];
    for (int sample = 0; sample < playLength; sample++) {
      // Summing in an int lets the total exceed 16 bits before clamping. Example: 30000 + 10000 =
      // 40000 is stored as 32767.
      int sum = 0;
      for (int track = 0; track < trackCount; track++) {
        sum += tracks[track][sample];
      }
      if (sum > Short.MAX_VALUE) {
        sum = Short.MAX_VALUE;
      }
      if (sum < Short.MIN_VALUE) {
        sum = Short.MIN_VALUE;
      }
      result[sample] = (short) sum;
    }
    return result;
  }
}
