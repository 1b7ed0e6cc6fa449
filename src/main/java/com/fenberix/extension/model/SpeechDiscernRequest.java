/*
 * Collects one recognition's parameters for UploadHttpClient.sendSpeechDiscern. That method sends
 * each non-null string as a form field (appid, uid, type, format, rate, channel, mac, length,
 * lang, duration, st) and then adds either the file or the url.
 */
package com.fenberix.extension.model;

/**
 * One recognition: either a local file (filePath, length in bytes) or a file named by url.
 */
public class SpeechDiscernRequest {
    private String appId;
    /**
     * Sent as a decimal string under uid. Being a long, it is sent every time, as 0 when unset.
     */
    private long userId;
    private String type;
    private String format;
    /**
     * Sent as rate, and as 0 when unset.
     */
    private int sampleRate;
    private String channel;
    private String mac;
    /**
     * Sent as length even when url is used, and then 0 unless set.
     */
    private long length;
    private String language;
    /**
     * Used only when filePath is null. If both are null, the request carries neither a file nor a
     * url.
     */
    private String url;
    private String durationCode;
    /**
     * A non-null path takes precedence over url: the file is read and sent as an audio/amr part.
     */
    private String filePath;
    /**
     * Sent as st, 0 when unset.
     */
    private long startTime;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDurationCode() {
        return durationCode;
    }

    public void setDurationCode(String durationCode) {
        this.durationCode = durationCode;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
