/*
 * The answer comes back through the listener, not as a return value.
 */
package com.prinodor.sdk.modeladapter;

public interface ModelAdapterManager {

    /**
     * Asks whether this phone model needs adapting; the answer reaches the listener.
     */
    void checkPhoneModel(ModelCheckListener listener);
}
