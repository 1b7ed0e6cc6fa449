/*
 * Slots are handed out per user id; releaseSlot frees one slot and clear frees all.
 */
package com.prinodor.sdk.playback;

/**
 * Gives each sender a playback slot; -1 when none is free.
 */
public interface SlotAllocator {

  int allocateSlot(Long userId);

  void releaseSlot(Long userId);

  void clear();
}
