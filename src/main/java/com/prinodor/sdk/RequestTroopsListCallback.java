/*
 * Declares the one-shot callback for a troop list request; each request gets exactly one answer,
 * or none if the room is destroyed first.
 */
package com.prinodor.sdk;

import java.util.List;

/**
 * troopList holds the room's members as "fenberixId:nickname"; it is empty, never null, on error.
 */
public interface RequestTroopsListCallback {

    /**
     * resultCode 0 means success; -1 with "not logged in" means the request could not be sent.
     */
    void onTroopsListResp(int resultCode, String msg, List<String> troopList);
}
