/*
 * Holds the config service's decoded reply. Success depends only on result, and the CDN hosts come
 * back keyed by each asked host.
 */
package com.prinodor.cdn.model;

import java.util.List;
import java.util.Map;

/**
 * The config service's reply: result 0 on success, and the CDN hosts of each asked host.
 */
public class ConfigResponse {
    /**
     * Starts at -1 so that a reply without a result key is not a success: Gson keeps the field
     * initializer when it builds this through the no-arg constructor.
     */
    public int result = -1;
    private Map<String, List<String>> hosts;

    public boolean isSuccess() {
        return result == 0;
    }

    public Map<String, List<String>> getHosts() {
        return hosts;
    }
}
