/*
 * Holds the app's speech config. UploadHttpClient checks result before every second-stream chunk
 * and copies bAppId, bAppKey and bAppSecret into a new AsrRequestConfig for each one.
 */
package com.fenberix.speech.config;

/**
 * The app's speech config from the config service: result 0 enables the second recognition stream
 * with the account bAppId, bAppKey, bAppSecret.
 */
public class AppConfig {
    private int result;
    /**
     * An int, while bAppKey and bAppSecret are strings; it goes to AsrRequestConfig.setAppId as
     * is.
     */
    private int bAppId;
    private String bAppKey;
    private String bAppSecret;

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public int getBAppId() {
        return bAppId;
    }

    public void setBAppId(int bAppId) {
        this.bAppId = bAppId;
    }

    public String getBAppKey() {
        return bAppKey;
    }

    public void setBAppKey(String bAppKey) {
        this.bAppKey = bAppKey;
    }

    public String getBAppSecret() {
        return bAppSecret;
    }

    public void setBAppSecret(String bAppSecret) {
        this.bAppSecret = bAppSecret;
    }
}
