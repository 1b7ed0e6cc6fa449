/*
 * Checks four JsonUtil conversions: SystemInfo to a JSON string, location JSON to a
 * Point2Point.PositionEntry, adding or replacing a fenberixId in a JSON object string, and parsing
 * DNS responses. Each is also tried with missing, out-of-range or malformed input.
 */
package com.prinodor.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.prinodor.sdk.Point2Point;
import com.prinodor.sdk.httpdns.client.model.DnsResponse;
import com.prinodor.sdk.stats.model.NetworkInfo;
import com.prinodor.sdk.stats.model.SystemInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilTest {

    @Test
    public void systemInfoToJson() throws Exception {
        SystemInfo info = new SystemInfo("123", 2, "sony", "1", "1");
        info.getNetworkInfo().add(new NetworkInfo("203.0.113.1", "203.0.113.2", "nihao", "3000", "1", "11111111"));
        // Compared as an exact string, so key order and value types are fixed: osType is a number,
        // while elapsedTime and dataTime stay strings.
        assertEquals("{\"appid\":\"123\",\"osType\":2,\"vendor\":\"sony\",\"osVersion\":\"1\",\"osRelease\":\"1\","
                + "\"networkInfo\":[{\"serverIp\":\"203.0.113.1\",\"ip\":\"203.0.113.2\",\"operator\":\"nihao\","
                + "\"elapsedTime\":\"3000\",\"network\":\"1\",\"dataTime\":\"11111111\"}]}", JsonUtil.systemInfoToJson(info));

        // a null value leaves its key out; no measurements give an empty array
        JSONObject sparse = new JSONObject(JsonUtil.systemInfoToJson(new SystemInfo(null, 2, null, "9", "9")));
        assertFalse(sparse.has("appid"));
        assertFalse(sparse.has("vendor"));
        assertEquals(0, sparse.getJSONArray("networkInfo").length());
    }

    @Test
    public void parseLocation() {
        // Both values arrive as strings and are parsed into a byte position and a long timestamp.
        Point2Point.PositionEntry entry = JsonUtil.parseLocation("{\"position\":\"1\",\"timestamp\":\"2323232\"}");
        assertEquals(1, entry.position);
        assertEquals(2323232L, entry.timestamp);

        // no position, or one out of a byte's range: the timestamp is not read either
        for (String json : new String[] {"{\"timestamp\":\"2323232\"}", "{\"position\":\"300\",\"timestamp\":\"2323232\"}"}) {
            entry = JsonUtil.parseLocation(json);
            assertEquals(0, entry.position);
            assertEquals(0L, entry.timestamp);
        }
    }

    @Test
    public void addFenberixIdAndParseHostIps() throws Exception {
        // A null source yields an object that holds only the id.
        assertEquals("{\"fenberixId\":\"u1\"}", JsonUtil.addFenberixId(null, "u1"));
        // An existing fenberixId is overwritten and the other keys are kept.
        JSONObject replaced = new JSONObject(JsonUtil.addFenberixId("{\"a\":1,\"fenberixId\":\"old\"}", "u2"));
        assertEquals("u2", replaced.getString("fenberixId"));
        assertEquals(1, replaced.getInt("a"));
        // Input that is not JSON yields an empty string, not null.
        assertEquals("", JsonUtil.addFenberixId("not json", "u3"));

        // bad JSON gives null; a bad ips field keeps the host and leaves ips unset
        assertNull(JsonUtil.parseHostIps("<html>busy</html>"));
        // Here ips is a plain string rather than an array.
        DnsResponse partial = JsonUtil.parseHostIps("{\"host\":\"b.example\",\"ips\":\"192.0.2.3\"}");
        assertEquals("b.example", partial.getHost());
        assertNull(partial.getIps());
    }
}
