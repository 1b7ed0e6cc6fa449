/*
 * Resolves host names to IP lists by sending an HTTP GET to a DNS-over-HTTP endpoint and caching
 * the answers per host. init must run before resolve or getAddresses, because it creates the
 * OkHttpClient and the cache map they both use. getAddresses serves a cached non-empty list and
 * otherwise calls resolve. resolve builds the query URL from baseUrl, runs the call synchronously,
 * parses the body with JsonUtil into a DnsResponse and stores non-empty IP lists in hostCache.
 * Every query passes through HttpDnsInterceptor, which replaces the URL's host with its backup
 * hosts.
 */
package com.prinodor.sdk.httpdns;

import android.content.Context;

import com.prinodor.sdk.MLog;
import com.prinodor.sdk.httpdns.client.model.DnsResponse;
import com.prinodor.sdk.util.JsonUtil;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class HttpDnsClient {
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile HttpDnsClient instance;

    // httpdns解析url (setting httpdns.baseUrl)
    private String baseUrl = System.getProperty("httpdns.baseUrl", "http://203.107.1.67/YOUR_ACCOUNT_ID/d?host=");
    // OkHttpClient对象
    private OkHttpClient client;
    // 全局上下文
    private Context context;
    // 主机对应ip地址列表的map
    private Map<String, List<String>> hostCache;

    private HttpDnsClient() {
    }

    /**
     * 单例模式
     *
     * @return 单例对象
     */
    public static HttpDnsClient getInstance() {
        // Checked once without the lock to keep the common path cheap, and again inside it, so two
        // threads racing here still create only one instance.
        if (instance == null) {
            synchronized (HttpDnsClient.class) {
                if (instance == null) {
                    instance = new HttpDnsClient();
                }
            }
        }
        return instance;
    }

    /**
     * 构建httpdns请求url
     *
     * @param host 主机名
     * @return httpdns请求url
     */
    private String buildUrl(String host) {
        // The host is appended as is, with no encoding, so a base ending in host= gives a query
        // such as ...?host=example.com.
        return baseUrl + host;
    }

    /**
     * 通过httpdns解析主机名
     *
     * @param host 主机名
     * @return ip地址列表, 失败时返回null
     */
    public List<String> resolve(String host) {
        String resultLog = null;
        // The do/while(false) lets each failure break or fall through to the single
        // log-and-return-null at the end.
        do {
            if (host == null) {
                resultLog = "host is null";
                break;
            }
            MLog.d("HttpDNS", "host:" + host);
            Request request = new Request.Builder().get().url(buildUrl(host)).build();
            Call call = client.newCall(request);

            Response response = null;
            try {
                // Blocks the caller's thread for up to the 3000 ms timeouts set in init; an
                // IOException leaves response null and is logged as response is null.
                response = call.execute();
            } catch (IOException e) {

                e.printStackTrace();
            }

            if (response == null) {
                resultLog = "response is null";
            } else if (!response.isSuccessful()) {
                resultLog = "request fail";
                // Closed here because the body is never read on this path, so nothing else would
                // release it.
                response.close();
            } else {
                String body = null;
                try {
                    body = response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (body == null) {
                    resultLog = "body is bad";
                } else {
                    DnsResponse dnsResponse = JsonUtil.parseHostIps(body);
                    if (dnsResponse == null) {
                        resultLog = "resolve json error";
                    } else {
                        MLog.d("HttpDNS", "HttpDNSResp:" + dnsResponse.toString());
                        // Null or empty IP lists count as failures and are not cached, so the next
                        // getAddresses call queries again.
                        if (dnsResponse.getIps() == null || dnsResponse.getIps().size() == 0) {
                            resultLog = "ip is empty";
                        } else {
                            // Overwrites any earlier entry for this host; entries have no expiry
                            // and are only replaced by a later successful resolve.
                            hostCache.put(host, dnsResponse.getIps());
                            return dnsResponse.getIps();
                        }
                    }
                }

            }
        } while (false);

        MLog.d("HttpDNS", resultLog);
        return null;

    }

    /**
     * 初始化
     *
     */
    public void init(Context context) {
        this.context = context;

        // 创建OkHttpClient
        client = new OkHttpClient.Builder().readTimeout(3000, TimeUnit.MILLISECONDS)
                .writeTimeout(3000, TimeUnit.MILLISECONDS).connectTimeout(3000, TimeUnit.MILLISECONDS)
                // 设置使用拦截器
                .addInterceptor(new HttpDnsInterceptor())
                .build();

        // Map容器
        hostCache = Collections.synchronizedMap(new HashMap<String, List<String>>());

    }

    /**
     * A cache miss or an empty cached list falls back to a network resolve, so the result may
     * still be null; a null hostname misses the cache and resolve returns null for it.
     */
    public List<String> getAddresses(String hostname) {
        List<String> list = hostCache.get(hostname);
        if (list != null && list.size() > 0) {
            return list;
        } else {
            return resolve(hostname);
        }
    }

}
