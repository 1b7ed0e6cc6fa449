/*
 * The result codes are the reverse of BaseResponse's status, where 1 means adapting is needed.
 */
package com.prinodor.sdk.modeladapter;

public interface ModelCheckListener {

    /**
     * @param result 0 when the model needs adapting, 1 otherwise
     * @param msg    "need", "not need" or what failed
     */
    void onResult(int result, String msg);
}
