/*
 * A mutable bean with no checks: host and ips stay null until set, and the list is kept as given,
 * not copied.
 */
package com.prinodor.sdk.httpdns.client.model;

import java.util.List;

/**
 * An HTTP DNS answer: the host asked for and its addresses.
 */
public class DnsResponse {
    private String host;
    private List<String> ips;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public List<String> getIps() {
        return ips;
    }

    public void setIps(List<String> ips) {
        this.ips = ips;
    }

    @Override
    public String toString() {
        return "DnsResponse{host=" + host + ", ips=" + ips + "}";
    }
}
