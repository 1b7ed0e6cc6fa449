/*
 * One decaying far-end level is shared by the playback and mic threads, and both methods are
 * synchronized on the instance.
 */
package com.prinodor.sdk.audio.echo;

/**
 * A plain echo suppressor. feedPlayback gives the level of what the speaker plays; each mic frame
 * then is scaled by near / (near + far), with both as mean squares. The far level is held and
 * decays by DECAY a mic frame (about 200 ms to a tenth), the time sound takes back into the mic.
 * Example: an echo at a third of the played amplitude keeps 10% (near = far / 9); a member
 * talking three times louder than the playback keeps 90%; with nothing played a frame is unchanged.
 */
public class EchoCanceller {

    private static final double DECAY = 0.8d;

    /**
     * Mean square of the loudest recent playback frame, reduced by DECAY on every processed mic
     * frame.
     */
    private double farLevel;

    public synchronized void feedPlayback(short[] played) {
        double level = meanSquare(played);
        // A quieter frame leaves the decaying peak alone, so the echo of a loud frame is still
        // suppressed.
        if (level > farLevel) {
            farLevel = level;
        }
    }

    /** Lowers the mic frame in place by the far level held now. */
    public synchronized void process(short[] frame) {
        // The level before decay is used, so a frame fed just now counts fully.
        double far = farLevel;
        farLevel *= DECAY;
        double near = meanSquare(frame);
        // Nothing played or a silent frame leaves the frame untouched, which also avoids dividing
        // zero by zero.
        if (far <= 0 || near <= 0) {
            return;
        }
        double gain = near / (near + far);
        for (int i = 0; i < frame.length; i++) {
            // gain is at least 0 and below 1 here, so the cast never overflows a short.
            frame[i] = (short) (frame[i] * gain);
        }
    }

    private static double meanSquare(short[] samples) {
        if (samples.length == 0) {
            return 0;
        }
        double sum = 0;
        for (short s : samples) {
            sum += (double) s * s;
        }
        return sum / samples.length;
    }
}
