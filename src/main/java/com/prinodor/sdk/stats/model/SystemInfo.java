/*
 * The five device fields are fixed at construction. The network list starts empty and grows only
 * through the list that getNetworkInfo() returns. No method here adds or copies entries, and the
 * list is a plain ArrayList, so additions from several threads need outside locking.
 */
package com.prinodor.sdk.stats.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The device part of the stats report, with the network measurements added to getNetworkInfo().
 */
public class SystemInfo {
    private final String appId;
    private final int osType;
    private final String vendor;
    private final String osVersion;
    private final String osRelease;
    /**
     * final, so every caller of getNetworkInfo() works on this same list.
     */
    private final List<NetworkInfo> networkInfo = new ArrayList<>();

    public SystemInfo(String appId, int osType, String vendor, String osVersion, String osRelease) {
        this.appId = appId;
        this.osType = osType;
        this.vendor = vendor;
        this.osVersion = osVersion;
        this.osRelease = osRelease;
    }

    public String getAppId() {
        return appId;
    }

    public int getOsType() {
        return osType;
    }

    public String getVendor() {
        return vendor;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getOsRelease() {
        return osRelease;
    }

    /**
     * Never null: measurements are added to this list.
     */
    public List<NetworkInfo> getNetworkInfo() {
        return networkInfo;
    }
}
