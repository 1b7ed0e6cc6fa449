/*
 * Implements OkHttp's Dns with a time limit and a short block list. lookup runs the system
 * resolver on a shared thread pool and waits at most 5000 ms for it. Any failure or timeout
 * records the host in failedHosts with the current time. For the next 4000 ms, lookups of that
 * host throw UnknownHostException without resolving again.
 */
package com.prinodor.sdk.httpdns;

import com.prinodor.sdk.MLog;
import okhttp3.Dns;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Dns that times out. See {@link #instance} for the default instance.
 */
public class TimeoutDns implements Dns {
    /**
     * A cached pool gives each lookup its own thread; a task that times out keeps running there,
     * since get with a timeout does not cancel it.
     */
    private static Executor executor = Executors.newCachedThreadPool();

    private Map<String, Long> failedHosts = Collections.synchronizedMap(new HashMap<String, Long>());

    /**
     * A DNS that has a built in timeout and bad host detection.
     */
    public static final Dns instance = new TimeoutDns();

    private void markFailed(String host) {
        failedHosts.put(host, System.currentTimeMillis());
    }

    private boolean isRecentlyFailed(String host) {
        Long time = failedHosts.get(host);
        if (time == null)
            return false;
        // Example: a failure at time t blocks the host until t+4000 ms; at exactly t+4000 the
        // difference is not below 4000, so the lookup is tried again.
        return (System.currentTimeMillis() - time) < 4000L;
    }

    private static  List<InetAddress> resolveHost(String host) {
        try {
            return Arrays.asList(InetAddress.getAllByName(host));
        } catch (UnknownHostException e) {
            MLog.w("TimeoutDns", "resolveDns " + e.getClass().getSimpleName() + ":" + e.getMessage());
        }
        // A null result means no addresses were found; lookup turns it into a failure.
        return null;
    }

    @Override
    public List<InetAddress> lookup(final String hostname) throws UnknownHostException {

        MLog.d("TimeoutDns", "lookup " + hostname);

        if (isRecentlyFailed(hostname)) {
            MLog.w("TimeoutDns", "is bad host");
            throw new UnknownHostException(hostname);
        }

        FutureTask<List<InetAddress>> task = new FutureTask<List<InetAddress>>(new Callable<List<InetAddress>>() {
            @Override
            public List<InetAddress> call() {
                return resolveHost(hostname);
            }
        });

        executor.execute(task);

        try {
            // A null list from resolveHost makes addrs.toString() throw, so that case also ends in
            // the catch block and marks the host failed.
            List<InetAddress> addrs = task.get(5000L, TimeUnit.MILLISECONDS);
            MLog.d("TimeoutDns", "resolved " + addrs.toString());
            return addrs;
        } catch (Exception e) {
            markFailed(hostname);
            MLog.w("TimeoutDns", e.getClass().getSimpleName() + ":" + e.getMessage());
            throw new UnknownHostException(e.getMessage());
        }
    }
}
