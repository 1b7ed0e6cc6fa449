/*
 * A process-wide instance maps integer keys to listeners in a ConcurrentHashMap, so register,
 * unregister and post may come from different threads. post runs the listener synchronously, so a
 * slow listener holds up the poster.
 */
package com.fenberix.extension.event;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One listener a key. post hands the event, on the posting thread, to the listener registered
 * under the event's key; an event with no listener is dropped.
 */
public class EventBus {
    private static final EventBus instance = new EventBus();
    private final Map<Integer, EventListener> listeners = new ConcurrentHashMap<>();

    public static EventBus getInstance() {
        return instance;
    }

    /** A later listener for the same key replaces the earlier one. */
    public void register(Integer key, EventListener listener) {
        // ConcurrentHashMap rejects null, so a null key or listener throws NullPointerException.
        listeners.put(key, listener);
    }

    public void unregister(Integer key) {
        listeners.remove(key);
    }

    /**
     * The listener is looked up once per post, so one unregistered after the lookup still gets
     * that event.
     */
    public void post(MessageEvent event) {
        EventListener listener = listeners.get(event.getKey());
        if (listener != null) {
            listener.onEvent(event);
        }
    }

    public void clear() {
        listeners.clear();
    }
}
