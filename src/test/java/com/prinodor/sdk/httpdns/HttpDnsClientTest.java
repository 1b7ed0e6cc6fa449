/*
 * Runs HttpDnsClient against a local stub DNS service and a second local server that always
 * answers 503 with a text body. The client is configured through system properties that are set
 * before the singleton is initialised. resolve must skip the failing node and take the address
 * from the next backup. It must also cache the result, so that getAddresses returns the same list
 * without another request.
 */
package com.prinodor.sdk.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.server.HttpDnsService;

@RunWith(RobolectricTestRunner.class)
public class HttpDnsClientTest {

    @Test
    public void resolveThenCache() throws Exception {
        // Set before the service starts and before getInstance, so the client sees the local
        // address.
        System.setProperty("httpdns.baseUrl", "http://localhost:" + HttpDnsService.PORT + "/acct/d?host=");
        // the first backup node answers 503 with a page, so the interceptor goes on to the second
        System.setProperty("httpdns.backupHosts", "127.0.0.2,127.0.0.1,127.0.0.1");
        HttpDnsService.start();
        AtomicInteger downHits = new AtomicInteger();
        // Binds the first backup address on the same port as the stub service, with a backlog of
        // 4.
        HttpServer downNode = HttpServer.create(new InetSocketAddress("127.0.0.2", HttpDnsService.PORT), 4);
        downNode.createContext("/", ex -> {
            downHits.incrementAndGet();
            ex.sendResponseHeaders(503, 4);
            ex.getResponseBody().write("busy".getBytes());
            ex.close();
        });
        downNode.start();
        try {
            HttpDnsClient client = HttpDnsClient.getInstance();
            client.init(RuntimeEnvironment.getApplication());
            List<String> ips = client.resolve("rtv.voicesdk.example");
            assertEquals(Collections.singletonList("127.0.0.1"), ips);
            // Exactly one hit shows the failing node was tried once and not retried.
            assertEquals(1, downHits.get());

            // the second answer comes from the cache, without a request
            assertSame(ips, client.getAddresses("rtv.voicesdk.example"));
            assertEquals(1, downHits.get());

            // a name the service can't resolve; no name
            assertNull(client.getAddresses("nosuch.voicesdk.example"));
            // A null name returns null instead of throwing.
            assertNull(client.resolve(null));
        } finally {
            // Stops at once, with no grace period for open exchanges, even when an assertion
            // failed.
            downNode.stop(0);
        }
    }
}
