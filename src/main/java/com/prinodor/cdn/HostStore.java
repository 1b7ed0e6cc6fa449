/*
 * Declares the storage that keeps the SDK's CDN host list between runs; one implementation writes
 * it to shared preferences.
 */
package com.prinodor.cdn;

import java.util.List;

/**
 * Where the SDK's own CDN hosts (the config reply's "dns_access" list) are kept across runs.
 */
public interface HostStore {

    /**
     * @return the saved hosts in a new list the caller may change; empty when none were saved
     */
    List<String> getHosts();

    /**
     * Replaces the whole saved list, so the next getHosts returns exactly these hosts.
     */
    void saveHosts(List<String> hosts);
}
