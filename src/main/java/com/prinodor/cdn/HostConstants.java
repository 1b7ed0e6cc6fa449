/*
 * Holds the fixed list of the SDK's own hosts, which is used as the key set when asking the config
 * service for CDN hosts.
 */
package com.prinodor.cdn;

import java.util.Collections;
import java.util.List;

public class HostConstants {

    /**
     * The SDK's own hosts, whose CDN hosts updateSelfAsync asks the config service for.
     */
    public static final List<String> DEFAULT_HOSTS = Collections.singletonList("cdn.voicesdk.example");
}
