/*
 * Keeps the speakerphone setting in step with wired and Bluetooth headset events, and declares the
 * lifecycle a playback manager must implement. Subclasses call registerHeadsetReceiver when
 * playback starts and unregisterHeadsetReceiver when it stops. The receiver writes both
 * AudioManager and the static PlayoutTrack.speakerOn flag, which the playout loop reads to decide
 * whether to reapply routing.
 */
package com.prinodor.sdk.playback;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import com.prinodor.sdk.MLog;
import com.prinodor.sdk.YayaRTV;
import com.prinodor.sdk.playback.track.PlayoutTrack;

public abstract class HeadsetRouteManager {

  /**
   * Tracks whether headsetReceiver is registered, so repeated register or unregister calls do
   * nothing rather than registering twice or unregistering a receiver that is not registered.
   */
  private volatile boolean registered = false;
  
  private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      MLog.d("YayaPlayManager", "onReceive:" + action);
      boolean useSpeaker = false;
      if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
        // A missing extra reads as -1 and ends handling without touching the route.
        int plugState = intent.getIntExtra("state", -1);
        MLog.d("YayaPlayManager", "isOn=" + plugState);
        if (plugState == -1) {
          return;
        }
        // State 1 means a headset is plugged in, so the speaker is turned off; any other state
        // turns it on.
        useSpeaker = plugState != 1;
      } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
          // The current headset profile state is read from the adapter rather than from the intent
          // extras.
          int headsetState = BluetoothAdapter.getDefaultAdapter()
              .getProfileConnectionState(BluetoothProfile.HEADSET);
          // Only the disconnected state turns the speaker on; connecting or other states leave
          // useSpeaker false.
          if (headsetState != BluetoothHeadset.STATE_CONNECTED
              && headsetState == BluetoothHeadset.STATE_DISCONNECTED) {
            useSpeaker = true;
          }
        }
      }
      AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      audioManager.setSpeakerphoneOn(useSpeaker);
      // Shared with PlayoutTrack, which calls configureRoute again if this flag is true but the
      // speakerphone is found off.
      PlayoutTrack.speakerOn = useSpeaker;
    }
  };

  /**
   * Without a context nothing is registered and registered stays false.
   */
  protected void registerHeadsetReceiver() {
    MLog.d("YayaPlayManager", "registerHeadsetReceiver");
    Context context = ((YayaRTV) YayaRTV.getInstance()).getContext();
    if (context == null) {
      MLog.w("YayaPlayManager", "null context");
      return;
    }
    IntentFilter headsetFilter = new IntentFilter();
    headsetFilter.addAction(Intent.ACTION_HEADSET_PLUG);
    // The Bluetooth action is added only on Honeycomb and above; the receiver's Bluetooth branch
    // also needs Ice Cream Sandwich.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      headsetFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
    }
    // The filter is built on every call, but the receiver is registered only when not already
    // registered.
    if (!registered) {
      context.registerReceiver(headsetReceiver, headsetFilter);
      registered = true;
    }
  }

  protected void unregisterHeadsetReceiver() {
    MLog.d("YayaPlayManager", "unregisterHeadsetReceiver");
    Context context = ((YayaRTV) YayaRTV.getInstance()).getContext();
    if (context == null) {
      MLog.w("YayaPlayManager", "null context");
      return;
    }
    // If the context is null the early return leaves registered true, so a later call can still
    // unregister.
    if (registered) {
      context.unregisterReceiver(headsetReceiver);
      registered = false;
    }
  }
  
  /**
   * enable and disable bracket decoder setup; startPlayback, stopPlayback, pause and resume drive
   * a playback session.
   */
  public abstract void enable();
  
  public abstract void disable();
  
  public abstract void clearQueues();
  
  public abstract void startPlayback(PlaybackListener playbackListener);
  
  public abstract void stopPlayback();
  
  public abstract void pause();
  
  public abstract void resume();
  
  public abstract boolean isPlaying();
}
