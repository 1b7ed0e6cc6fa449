/*
 * Volatile, so the mic and playback threads see each change at once.
 */
package com.prinodor.sdk.audio.echo;

/**
 * The canceller of the mic that is up: MicRecorder sets it while recording, PlayoutTrack feeds it
 * what it plays.
 */
public class EchoCancellerHolder {

    public static volatile EchoCanceller canceller;
}
