/*
 * Immutable value that identifies one failed host attempt by app id, sdk id, the default host list
 * and the host tried; null-safe equals with a matching hashCode lets a list reject duplicates
 * through contains.
 */
package com.prinodor.cdn;

import java.util.Arrays;
import java.util.List;

public class FailedHostRecord {
    private final String appId;
    private final String sdkId;
    private final String hosts;
    private final String tryHost;

    /**
     * The host list is flattened to one string: null or empty gives null, a single entry is kept
     * as is, and more become Arrays.toString form, so ["a", "b"] is stored as "[a, b]".
     */
    public FailedHostRecord(String appId, String sdkId, List<String> defaultHosts, String tryHost) {
        this.appId = appId;
        this.sdkId = sdkId;
        this.tryHost = tryHost;
        String hostsStr = null;
        if (defaultHosts != null && !defaultHosts.isEmpty()) {
            if (defaultHosts.size() == 1) {
                hostsStr = defaultHosts.get(0);
            } else {
                hostsStr = Arrays.toString(defaultHosts.toArray());
            }
        }
        hosts = hostsStr;
    }

    /**
     * Two nulls count as equal; a null and a non-null never do.
     */
    private static boolean isEqualNullable(String s1, String s2) {
        if (s1 == null) {
            return (s2 == null);
        } else {
            if (s2 == null) {
                return false;
            } else {
                return s1.equals(s2);
            }
        }
    }

    public String getAppId() {
        return appId;
    }

    public String getTryHost() {
        return tryHost;
    }

    public String getHosts() {
        return hosts;
    }

    public String getSdkId() {
        return sdkId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (!(obj instanceof FailedHostRecord)) {
            return false;
        }

        FailedHostRecord srcObj = (FailedHostRecord) obj;

        return isEqualNullable(srcObj.appId, appId) &&
                isEqualNullable(srcObj.tryHost, tryHost) &&
                isEqualNullable(srcObj.hosts, hosts) &&
                isEqualNullable(srcObj.sdkId, sdkId);
    }

    @Override
    public int hashCode() {
        // Each non-null field adds half its hash with integer division, so "a" (97) adds 48; null
        // fields add nothing, so records equal under equals always give the same sum.
        int ret = 0;

        if (appId != null) {
            ret += (appId.hashCode() / 2);
        }
        if (tryHost != null) {
            ret += (tryHost.hashCode() / 2);
        }
        if (hosts != null) {
            ret += (hosts.hashCode() / 2);
        }
        if (sdkId != null) {
            ret += (sdkId.hashCode() / 2);
        }

        return ret;
    }
}
