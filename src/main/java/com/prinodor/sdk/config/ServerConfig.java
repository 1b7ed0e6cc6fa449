/*
 * Picks one of two fixed endpoints: the test one when isDebug is true, the production one
 * otherwise.
 */
package com.prinodor.sdk.config;

/**
 * Addresses of the SDK's phone model check service.
 */
public class ServerConfig {
    private static final String MODEL_URL = "https://model.voicesdk.example/model/adapter";
    private static final String MODEL_TEST_URL = "https://model-test.voicesdk.example/model/adapter";

    public String getUrl(boolean isDebug) {
        return isDebug ? MODEL_TEST_URL : MODEL_URL;
    }
}
