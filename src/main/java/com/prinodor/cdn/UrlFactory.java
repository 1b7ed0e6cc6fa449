/*
 * Declares how a host name becomes the url requested for that host.
 */
package com.prinodor.cdn;

/**
 * Builds the full request url for one of the hosts YayaCdn tries.
 */
public interface UrlFactory {

    String createUrl(String host);
}
