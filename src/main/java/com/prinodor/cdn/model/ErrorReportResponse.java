/*
 * Holds the config service's reply to an error report; only result is read, and it means success
 * when it is 0.
 */
package com.prinodor.cdn.model;

/**
 * The config service's reply to an error report: result 0 on success.
 */
public class ErrorReportResponse {
    /**
     * Starts at -1 so that a reply without a result key is not counted as a success.
     */
    public int result = -1;

    public boolean isSuccess() {
        return result == 0;
    }
}
