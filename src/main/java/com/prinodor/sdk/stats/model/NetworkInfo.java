/*
 * An immutable record of six strings, set once in the constructor with no checks. The argument
 * order is serverIp, ip, operator, elapsedTime, network, dataTime. All are strings, so swapping
 * two arguments raises no compiler error.
 */
package com.prinodor.sdk.stats.model;

/**
 * One network measurement of the stats report.
 */
public class NetworkInfo {
    private final String serverIp;
    private final String ip;
    private final String operator;
    private final String elapsedTime;
    private final String network;
    private final String dataTime;

    public NetworkInfo(String serverIp, String ip, String operator, String elapsedTime, String network,
                       String dataTime) {
        this.serverIp = serverIp;
        this.ip = ip;
        this.operator = operator;
        this.elapsedTime = elapsedTime;
        this.network = network;
        this.dataTime = dataTime;
    }

    public String getServerIp() {
        return serverIp;
    }

    public String getIp() {
        return ip;
    }

    public String getOperator() {
        return operator;
    }

    public String getElapsedTime() {
        return elapsedTime;
    }

    public String getNetwork() {
        return network;
    }

    public String getDataTime() {
        return dataTime;
    }
}
