/*
 * Rewrites the host of every request it intercepts, trying backupHosts[0], then [1], then [2],
 * with the scheme, path and query left unchanged. A successful response is returned at once. An
 * unsuccessful one is closed before the next try so its connection is released. The third response
 * is returned whatever its status.
 */
package com.prinodor.sdk.httpdns;

import com.prinodor.sdk.MLog;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

public class HttpDnsInterceptor implements Interceptor {

    // httpdns备用ip地址 (setting httpdns.backupHosts, comma separated)
    private static final String[] backupHosts = System.getProperty("httpdns.backupHosts",
            "203.107.1.67,203.107.1.33,203.107.1.1").split(",");

    /**
     * @param originalUrl url原文
     * @return 替换域名后的url
     */
    private static String replaceHost(String originalUrl, String originalHost, String newHost) {
        // Only the host changes; scheme, port, path and query all come from originalUrl.
        return HttpUrl.get(originalUrl).newBuilder().host(newHost).build().toString();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl httpUrl = request.url();

        String host = httpUrl.host();
        String replacedHost;
        String url;

        // The first try always goes to backupHosts[0], whatever host the request named.
        replacedHost = backupHosts[0];
        url = replaceHost(httpUrl.toString(), host, replacedHost);
        MLog.d("HttpDNSInterceptor", "url:" + url);
        Response response = chain.proceed(request.newBuilder().url(url).build());
        if (response.isSuccessful()) {
            return response;
        }
        response.close();

        replacedHost = backupHosts[1];
        url = replaceHost(httpUrl.toString(), host, replacedHost);
        MLog.d("HttpDNSInterceptor", "url:" + url);
        Response response2 = chain.proceed(request.newBuilder().url(url).build());
        if (response2.isSuccessful()) {
            return response2;
        }
        response2.close();

        replacedHost = backupHosts[2];
        url = replaceHost(httpUrl.toString(), host, replacedHost);
        MLog.d("HttpDNSInterceptor", "url:" + url);
        return chain.proceed(request.newBuilder().url(url).build());

    }

}
