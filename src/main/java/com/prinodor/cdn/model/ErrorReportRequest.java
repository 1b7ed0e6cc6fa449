/*
 * Builds the error report sent to the config service, a plain holder whose private fields carry
 * the app, the SDK, the hosts and the host that was tried.
 */
package com.prinodor.cdn.model;

/**
 * Tells the config service that a host failed for an app.
 */
public class ErrorReportRequest {
    private String appId;
    private String sdkId;
    /**
     * A single string here, unlike the list that ConfigRequest sends.
     */
    private String hosts;
    private String tryHost;

    public static ErrorReportRequest create(String appId, String sdkId, String hosts, String tryHost) {
        ErrorReportRequest request = new ErrorReportRequest();
        request.appId = appId;
        request.sdkId = sdkId;
        request.hosts = hosts;
        request.tryHost = tryHost;
        return request;
    }
}
