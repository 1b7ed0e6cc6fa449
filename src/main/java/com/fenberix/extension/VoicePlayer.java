/*
 * Adapts AudioPlayer for callers that want each event tagged with its file and delivered on the
 * main thread. init must run before play for any event to arrive, since it installs the only
 * PlayListener; release removes it, so a released VoicePlayer needs init again before it reports
 * anything. play stores the path first and then starts the player, whose events read that field.
 */
package com.fenberix.extension;

import android.os.Handler;
import android.os.Looper;

import com.fenberix.extension.audio.play.AudioPlayer;
import com.fenberix.extension.audio.play.PlayListener;

/**
 * YayaLiteIM's voice file player: plays through an AudioPlayer and hands its events, with the
 * file's path, to the listener on the main thread.
 */
public class VoicePlayer {

    public interface VoicePlayerListener {
        void onPlayError(int what, String msg, String path);

        void onPlayStart(String path);

        void onPlayComplete(String path);
    }

    private final AudioPlayer player;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile VoicePlayerListener listener;
    private volatile String path;

    public VoicePlayer(AudioPlayer player) {
        this.player = player;
    }

    /** Joins the player's events to this player's listener. */
    public void init() {
        // Each event reads path on the player's thread, when the event happens, but reads listener
        // only when the posted Runnable runs, so a release or setListener(null) before then drops
        // the event.
        player.setPlayListener(new PlayListener() {
            @Override
            public void onPlayStart() {
                // Taken before posting, so the Runnable reports the path of the playback that
                // raised the event even if play is called again meanwhile.
                final String p = path;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        VoicePlayerListener l = listener;
                        if (l != null) l.onPlayStart(p);
                    }
                });
            }

            @Override
            public void onPlayComplete() {
                final String p = path;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        VoicePlayerListener l = listener;
                        if (l != null) l.onPlayComplete(p);
                    }
                });
            }

            @Override
            public void onPlayException(final int code, final String msg) {
                final String p = path;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        VoicePlayerListener l = listener;
                        if (l != null) l.onPlayError(code, msg, p);
                    }
                });
            }
        });
    }

    public void setListener(VoicePlayerListener listener) {
        this.listener = listener;
    }

    /**
     * AudioPlayer.play always returns true, so a missing or unreadable file shows up later as
     * onPlayError rather than as false here.
     */
    public boolean play(String path) {
        // Set before starting, so the new playback's first event, onPlayStart, already sees this
        // path.
        this.path = path;
        return player.play(path);
    }

    public boolean stop() {
        return player.stop();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    /** Stops playing and drops the listeners. */
    public void release() {
        // Stopping first makes AudioPlayer suppress the stopped playback's remaining events, and
        // clearing both listeners keeps any Runnable already posted from reaching the caller.
        player.stop();
        player.setPlayListener(null);
        listener = null;
    }
}
