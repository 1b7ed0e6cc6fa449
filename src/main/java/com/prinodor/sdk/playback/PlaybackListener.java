/*
 * One callback; fenberixId is a boxed Long and so may be null, while selfUserId is a primitive.
 */
package com.prinodor.sdk.playback;

/**
 * Told of every voice message the playback receives, with the sender, the logged-in user and the
 * message's expand (its position JSON while Point2Point is open).
 */
public interface PlaybackListener {

  void onVoiceMessage(Long fenberixId, long selfUserId, String expand);
}
