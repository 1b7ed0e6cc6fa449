/*
 * Drives YayaCdn through a CdnCallback that turns each outcome into a string on a queue, which
 * next() reads with a 20 s limit. The first test sends app requests to a default host and then to
 * hosts that fail. It checks that each host failure is reported before the single all-hosts
 * failure. The second test follows a hosts request and a self-update through the log, up to the
 * point where the configured URL is blank.
 */
package com.prinodor.cdn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prinodor.cdn.util.Base64Codec;
import com.prinodor.cdn.util.Crypto;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.server.HttpDnsService;

@RunWith(RobolectricTestRunner.class)
public class YayaCdnTest {
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

    private final CdnCallback callback = new CdnCallback() {
        public void onAllHostsFailure() {
            events.add("all failed");
        }

        public void onFailure(Call call, IOException e) {
            events.add("failure " + call.request().url().host());
        }

        public void onResponse(Call call, Response response) throws IOException {
            events.add("response " + response.body().string());
        }
    };

    private String next() throws InterruptedException {
        // A timeout gives null, which String.valueOf turns into "null", so a missing event fails
        // the assertion with a readable value.
        return String.valueOf(events.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void sendAppRequests() throws Exception {
        HttpDnsService.start();
        YayaCdn cdn = YayaCdn.getInstance(RuntimeEnvironment.getApplication());
        // Each host becomes a URL on HttpDnsService's port asking about localhost, so a reachable
        // host answers with a DNS record as the body.
        UrlFactory urls = h -> "http://" + h + ":" + HttpDnsService.PORT + "/d?host=localhost";
        Request request = new Request.Builder().url("http://localhost/").build();
        // the HTTP DNS stand-in serves as the app's host
        cdn.sendAppRequestHasDefaultHost(null, "127.0.0.1", "cdn.voicesdk.example", urls, request, callback);
        String reply = next();
        // Only the start of the JSON is compared, so anything the reply carries after the ips
        // array is not checked.
        assertTrue(reply, reply.startsWith("response {\"host\":\"localhost\",\"ips\":[\"127.0.0.1\"]"));

        // nothing listens on 127.0.0.2, and no CDN hosts are known
        cdn.sendAppRequestHasDefaultHost(null, "127.0.0.2", "cdn.voicesdk.example", urls, request, callback);
        // The default host's own failure comes first; with no CDN hosts known, the all-hosts
        // failure follows at once.
        assertEquals("failure 127.0.0.2", next());
        assertEquals("all failed", next());
        // With no default host and no known CDN hosts, the only event is the all-hosts failure.
        cdn.sendAppRequest(null, "cdn.voicesdk.example", urls, request, callback);
        assertEquals("all failed", next());
        // a host that makes no valid URL is passed over
        cdn.sendAppRequestHasDefaultHost(null, "", "cdn.voicesdk.example", urls, request, callback);
        assertEquals("all failed", next());
    }

    @Test
    public void reqCdnHostsEncodesAndReturns() throws Exception {
        YayaCdn cdn = YayaCdn.getInstance(RuntimeEnvironment.getApplication());
        // Clearing the log first makes indexOf and lastIndexOf find only this test's two runs.
        ShadowLog.clear();
        cdn.reqCdnHosts(null, "app1", "sdk1", Arrays.asList("rtv.voicesdk.example"), callback);
        cdn.updateSelfAsync(null, callback);

        // each logs "prepare post", its JSON, the encrypted Base64 body, then stops at the blank URL
        List<String> logs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("")) {
            logs.add(item.msg);
        }
        int i = logs.indexOf("prepare post");
        // The line after "prepare post" is the request JSON; the next one is that JSON encrypted
        // and Base64-encoded, which is shown by decoding and decrypting it back to the same text.
        assertEquals("{\"appId\":\"app1\",\"sdkId\":\"sdk1\",\"hosts\":[\"rtv.voicesdk.example\"]}", logs.get(i + 1));
        assertEquals(logs.get(i + 1), new String(Crypto.getInstance().decrypt(Base64Codec.decode(logs.get(i + 2))), "utf-8"));
        assertEquals("empty url error:https://cdn-config.example", logs.get(i + 3));
        // Reading the log right after the calls relies on both requests having logged up to the
        // blank-URL error before returning; the second run is the self-update.
        i = logs.lastIndexOf("prepare post");
        assertEquals("{\"sdkId\":\"\",\"hosts\":[\"cdn.voicesdk.example\"]}", logs.get(i + 1));
        assertEquals("empty url error:https://cdn-config.example", logs.get(i + 3));
        // Stopping at the blank URL calls no callback method.
        assertTrue(events.isEmpty());
    }
}
