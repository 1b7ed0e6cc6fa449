/*
 * Builds the config service request, which is a plain holder of the app id, the SDK id and the
 * hosts whose CDN hosts are wanted.
 */
package com.prinodor.cdn.model;

import java.util.List;

/**
 * Asks the config service for the CDN hosts of the given hosts of an app.
 */
public class ConfigRequest {
    private String appId;
    private String sdkId;
    private List<String> hosts;

    /**
     * No setters or getters exist, so the fields can only be reached by reflection, as Gson in
     * JsonUtil does, and their names become the JSON keys.
     */
    public static ConfigRequest create(String appId, String sdkId, List<String> hosts) {
        ConfigRequest request = new ConfigRequest();
        request.appId = appId;
        request.sdkId = sdkId;
        request.hosts = hosts;
        return request;
    }
}
