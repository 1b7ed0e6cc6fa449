/*
 * Receives one posted MessageEvent; implementations choose what to do by its key.
 */
package com.fenberix.extension.event;

public interface EventListener {
    void onEvent(MessageEvent event);
}
