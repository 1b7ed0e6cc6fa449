/*
 * Assigns each remote speaker a numbered slot, reusing the slot on later packets and freeing it on
 * release or clear. A single shared instance is created lazily; the map has no locking of its own.
 */
package com.prinodor.sdk.playback;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An implementation of SlotAllocator which gives each user the lowest free slot,
 * from 0 up to 4. When all 5 slots are taken, no slot is allocated.
 */
public class SpeakerSlots implements SlotAllocator {

  /**
   * Created on first getInstance call, with the lock taken only while it is still null.
   */
  private static SlotAllocator instance = null;

  /**
   * User id to slot number; allocateSlot scans its values to find the held slots.
   */
  private Map<Long, Integer> slotByUser;

  private SpeakerSlots() {
    slotByUser = new HashMap<>();
  }


  public static SlotAllocator getInstance() {
    if (instance == null) {
      synchronized (SpeakerSlots.class) {
        if (instance == null) {
          instance = new SpeakerSlots();
        }
      }
    }
    return instance;
  }

  /**
   * Returns the user's existing slot if any. Otherwise it collects held slots and picks the first
   * gap; for example, with 0 and 2 held, the next user gets 1. Returns -1 for null input, or when
   * 0 to 4 are all held, without recording the user.
   */
  public int allocateSlot(final Long userId) {
    if (null == userId) {
      return -1;
    }
    int slot = getSlot(userId);
    if (slot >= 0) {
      return slot;
    }
    if (slotByUser.size() == 0) {
      slot = 0;
    } else {
      Map<Integer, Integer> heldSlots = new HashMap<>();
      Iterator<Integer> iterator = slotByUser.values().iterator();
      while (iterator.hasNext()) {
        Integer heldSlot = iterator.next();
        heldSlots.put(heldSlot, heldSlot);
      }
      for (int i = 0; i < 5; i++) {
        if (heldSlots.get(i) == null) {
          slot = i;
          break;
        }
      }
      // all slots taken
      if (slot < 0) {
        return slot;
      }
    }
    slotByUser.put(userId, slot);
    return slot;
  }

  public void clear() {
    slotByUser.clear();
  }

  /**
   * -2 marks a null id and -1 a user with no slot, so callers can tell them apart.
   */
  public int getSlot(final Long userId) {
    if (userId == null) {
      return -2;
    }
    Integer slot = slotByUser.get(userId);
    return slot == null ? -1 : slot;
  }

  @Override
  public void releaseSlot(Long userId) {
    if (null == userId) {
      return;
    }
    // The freed number becomes the first gap available to the next allocateSlot call.
    slotByUser.remove(userId);
  }
}
