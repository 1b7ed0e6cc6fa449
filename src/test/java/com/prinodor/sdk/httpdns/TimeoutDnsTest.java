/*
 * Checks that TimeoutDns resolves the local test name. It also checks that, after one failed
 * lookup, the same host is refused straight away with an UnknownHostException whose message is the
 * bare host name.
 */
package com.prinodor.sdk.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.UnknownHostException;

@RunWith(RobolectricTestRunner.class)
public class TimeoutDnsTest {

    /**
     * Returns "resolved" on success or else the exception message; String.valueOf turns a null
     * message into "null".
     */
    private static String failure(String host) {
        try {
            TimeoutDns.instance.lookup(host);
            return "resolved";
        } catch (UnknownHostException e) {
            return String.valueOf(e.getMessage());
        }
    }

    @Test
    public void refusesFailedHostAfterwards() throws Exception {
        assertEquals(InetAddress.getByName("127.0.0.1"), TimeoutDns.instance.lookup("rtv.voicesdk.example").get(0));

        String host = "down.voicesdk.example";
        // The first failure comes from a real lookup, so its message is something other than the
        // bare name.
        assertNotEquals(host, failure(host));
        // within 4 s it is refused as a bad host, without a lookup
        assertEquals(host, failure(host));
    }
}
