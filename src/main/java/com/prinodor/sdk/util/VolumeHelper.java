/*
 * Reads and sets Android stream volumes through AudioManager. getMaxVolume, getVolume and
 * setVolume act on musicStream with raw indexes. setVolumeLevel maps a 0 to 10 level to a fraction
 * of rateStream's maximum through volumeRates.
 */
package com.prinodor.sdk.util;

import android.content.Context;
import android.media.AudioManager;

import com.prinodor.sdk.MLog;

import java.util.HashMap;
import java.util.Map;

public class VolumeHelper {

	/**
	 * This is the stream setVolumeLevel changes, and it stays 0 until a caller assigns it.
	 */
	public static int rateStream;
	public static int mainStream;
	public static int musicStream = AudioManager.STREAM_MUSIC;

	private static final Map<Integer, Float> volumeRates = new HashMap<Integer, Float>() {
		{
			put(0, 0.00f);
			put(1, 0.33f);
			put(2, 0.43f);
			put(3, 0.53f);
			put(4, 0.63f);
			put(5, 0.73f);
			put(6, 0.80f);
			put(7, 0.85f);
			put(8, 0.90f);
			put(9, 0.95f);
			put(10, 1.00f);
		}
	};
	
	public static int getMaxVolume(Context context) {
		AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);

		return am.getStreamMaxVolume(musicStream);
	}

	public static void setVolume(Context context, int volume) {
		AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);

		am.setStreamVolume(musicStream, volume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
	}

	public static int getVolume(Context context) {
		AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);

		return am.getStreamVolume(musicStream);
	}

	public static void setVolumeLevel(Context context, int level) {
	    if(context==null){
            return;
        }
		// Clamping keeps level a key of volumeRates, so get never returns null for unboxing; 15
		// becomes 10 and -3 becomes 0.
		if (level > 10) {
			level = 10;
		} else if (level < 0) {
			level = 0;
		}

		float volumeRate = VolumeHelper.volumeRates.get(level);
		MLog.d("VolumeHelper", "level:"+level+"  volumeRate:"+volumeRate);
		AudioManager am = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = am.getStreamMaxVolume(rateStream);
		// The product is truncated, so with a maximum of 15, level 5 gives 15 × 0.73 = 10.95, set
		// as 10.
		am.setStreamVolume(rateStream, (int) (maxVolume * volumeRate),
				AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
	}
}
