/*
 * Sends HTTP requests through OkHttp by trying a list of hosts one after another until one answers
 * with a status below 400, and reports failed hosts to a report service. reqCdnHosts and
 * updateSelfAsync post an encrypted, Base64-encoded config request to the service hosts from
 * getSelfCdnHosts; the first fills mCdnHosts and the ids used later, the second saves the
 * "dns_access" list into the host store. sendAppRequest and sendAppRequestHasDefaultHost then send
 * caller requests over the alternate hosts held in mCdnHosts. All paths meet in recursiveAsyncReq,
 * which chains asynchronous calls by index, and sendErrorReport, which posts failures without
 * waiting on their outcome.
 */
package com.prinodor.cdn;

import android.content.Context;
import android.util.Log;
import android.util.Patterns;

import com.prinodor.cdn.model.ConfigRequest;
import com.prinodor.cdn.model.ConfigResponse;
import com.prinodor.cdn.model.ErrorReportRequest;
import com.prinodor.cdn.model.ErrorReportResponse;
import com.prinodor.cdn.util.Base64Codec;
import com.prinodor.cdn.util.Crypto;
import com.prinodor.cdn.util.HostStoreFactory;
import com.prinodor.cdn.util.JsonUtil;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 *
 * sendAppRequest 中每个失败的 host 都会触发一次 sendErrorReport(该方法中的目标星云服务，是上一次获取cdn hosts时所使用的星云服务)
 *
 */
public class YayaCdn {
    private static final String TAG = "";
    private static final String EMPTY_URL = "";

    private static final String UPDATE_URL = "";

    /**
     * Fallback service host list, filled by the constructor; getSelfCdnHosts returns it when
     * nothing is stored and appends its entries to stored lists.
     */
    private static final List<String> DEF_CDN_HOSTS = new ArrayList<>(2);

    /**
     * Set by the first getInstance(Context) call; later calls ignore their context.
     */
    private static YayaCdn instance;

    /**
     * Maps a host to its alternate hosts; replaced whole on each successful reqCdnHosts and null
     * until then, which makes getCdnHosts return null.
     */
    private volatile Map<String, List<String>> mCdnHosts;
    /**
     * Both ids come from the last successful reqCdnHosts and are passed into app error reports, so
     * they are null before that.
     */
    private volatile String mSdkId;
    private volatile String mAppId;

    /**
     * Host of the last config call in reqCdnHosts that answered with a status below 400, set
     * before its body is decoded; app failures are reported to it, and while it is null
     * sendErrorReport returns without sending.
     */
    private volatile String mReportHost;

    /**
     * Created lazily by defaultOkHttpClient and shared by every call made without a caller client.
     */
    private OkHttpClient mDefaultClient;

    /**
     * Persistent host list read by getSelfCdnHosts and written by updateSelfAsync.
     */
    private HostStore mSelfCdnStore;

    private YayaCdn(Context context) {
        mSelfCdnStore = HostStoreFactory.create(context);
        DEF_CDN_HOSTS.add(EMPTY_URL);
    }

    /**
     * CdnCallback里的方法调用是在子线程中的，和okhttp一样
     */
    private OkHttpClient defaultOkHttpClient() {
        // One client with 10 second connect, read and write timeouts is built on first use and
        // then reused.
        if (mDefaultClient == null) {
            mDefaultClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .build();
        }
        return mDefaultClient;
    }

    /**
     * Returns null until getInstance(Context) has run once.
     */
    public static YayaCdn getInstance() {
        return instance;
    }

    public static YayaCdn getInstance(Context context) {
        if (instance == null) {
            instance = new YayaCdn(context);
        }

        return instance;
    }

    /**
     * Returns the stored service hosts with each default host appended if absent, so defaults are
     * tried last; entries are added to the list object that getHosts returned, and when the store
     * has none the shared DEF_CDN_HOSTS list itself is returned.
     */
    private List<String> getSelfCdnHosts() {
        CdnLog.debug(TAG, "getCdnHosts");

        List<String> list = mSelfCdnStore.getHosts();
        if (list == null || list.isEmpty()) {
            CdnLog.debug(TAG, "no saved cdn hosts, use default");
            return DEF_CDN_HOSTS;
        }

        // 将默认的host也添加到备选host中，如果备选host不存在的话
        for (String host : DEF_CDN_HOSTS) {
            if (!list.contains(host)) {
                list.add(host);
            }
        }

        CdnLog.debug(TAG, list.toString());

        return list;
    }

    /**
     * @param hosts      要尝试的cdnhosts
     */
    private void recursiveAsyncReq(final OkHttpClient client,
                                   final List<String> hosts,
                                   final int index, UrlFactory urlFactory,
                                   Request request,
                                   final CdnCallback callback,
                                   final List<FailedHostRecord> failedRecords,
                                   final String appId,
                                   final String sdkId,
                                   final List<String> defaultHosts,
                                   final boolean isSelf) {
        // Tries hosts[index] and on any failure moves to index + 1; skips for null hosts, null or
        // non-web URLs and builder exceptions recurse at once on the same thread, while network
        // results recurse from OkHttp's callback thread. failedRecords is one list shared by the
        // whole chain, and defaultHosts, appId and sdkId only feed reports. For hosts ["a", "b"]
        // with "a" failing, the caller gets onFailure for "a" and then "b" is sent; if "b" fails
        // too, index 2 passes the end and onAllHostsFailure is called.
        CdnLog.debug(TAG, "recursiveAsyncReq index=" + index);
        // A null list, as from getCdnHosts before any config, ends the chain at once.
        if (hosts == null || hosts.size() <= index) {
            CdnLog.warn(TAG, "all hosts tried fail");
            if (callback != null) {
                callback.onAllHostsFailure();
            }
            return;
        }


        final String host = hosts.get(index);
        if (host == null) {
            recursiveAsyncReq(client, hosts, index + 1, urlFactory, request, callback, failedRecords, appId, sdkId, defaultHosts, isSelf);
            return;
        }

        // Each host gets its own URL from the factory, which replaces the template request's URL
        // while newBuilder keeps its method, headers and body.
        String url = urlFactory.createUrl(host);
        Log.i("Url", "url_name 2" + url);
        if (url == null) {
            CdnLog.debug(TAG, "cdn url is null");
            recursiveAsyncReq(client, hosts, index + 1, urlFactory, request, callback, failedRecords, appId, sdkId, defaultHosts, isSelf);
            return;
        }

        if (!Patterns.WEB_URL.matcher(url).matches()) {
            CdnLog.debug(TAG, "cdn url error:" + url);
            recursiveAsyncReq(client, hosts, index + 1, urlFactory, request, callback, failedRecords, appId, sdkId, defaultHosts, isSelf);
            return;
        }
        CdnLog.verbose(TAG, "url1:" + url);

        Request hostRequest = null;
        try {
            hostRequest = request.newBuilder()
                    .url(url).build();

        } catch (Exception e) {
            CdnLog.warn(TAG, "cdn exception-2:" + e.getMessage());
            recursiveAsyncReq(client, hosts, index + 1, urlFactory, request, callback, failedRecords, appId, sdkId, defaultHosts, isSelf);
            return;
        }

        if (hostRequest == null) {
            return;
        }

        Call call = client.newCall(hostRequest);

        CdnLog.debug(TAG, "use host : " + url);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                CdnLog.warn(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());

                // The caller hears of every failed host, not only the last one, so onFailure can
                // arrive several times before onResponse or onAllHostsFailure.
                if (callback != null) {
                    callback.onFailure(call, e);
                }

                // Self config calls only collect failures, deduplicated through
                // FailedHostRecord.equals, and send them once a later host succeeds; app calls
                // report each failure straight away to mReportHost.
                if (isSelf) {
                    FailedHostRecord failedHostRecord = new FailedHostRecord(appId, sdkId, defaultHosts, host);
                    if (!failedRecords.contains(failedHostRecord)) {
                        failedRecords.add(failedHostRecord);
                    }
                } else {
                    // Same flattening as FailedHostRecord: one host as is, several in
                    // Arrays.toString form.
                    String hostsStr = null;

                    if (defaultHosts != null && !defaultHosts.isEmpty()) {
                        if (defaultHosts.size() == 1) {
                            hostsStr = defaultHosts.get(0);
                        } else {
                            hostsStr = Arrays.toString(defaultHosts.toArray());
                        }
                    }

                    String reportHost = mReportHost;

                    CdnLog.error(TAG, "sendErr host = " + reportHost + ", isSelf = false");
                    // The tried host is taken from the host part of the built URL, not from the
                    // list entry.
                    sendErrorReport(client, reportHost, appId, sdkId, hostsStr, call.request().url().host());
                }
                Log.i("Url", "enqueue Failure" + hosts.toString());
                recursiveAsyncReq(client, hosts, index + 1, urlFactory, request, callback, failedRecords, appId, sdkId, defaultHosts, isSelf);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // 状态码>=400 属于失败
                if (response.code() >= 400) {
                    onFailure(call, new IOException("status " + response.code()));
                    response.close();
                    return;
                }
                // On success the callback owns the response and must close it; without a callback
                // it is closed here.
                if (callback != null) {
                    callback.onResponse(call, response);
                } else {
                    response.close();
                }

                // 最后cdn返回正常了，这里就统一上报一下前面失败的星云服务
                if (!failedRecords.isEmpty()) {
                    // Records go to the host that just answered, one report each; for app calls
                    // the list stays empty because failures there are never recorded.
                    if (isSelf) {
                        String reportHost = call.request().url().host();

                        Log.i("Url", "enqueue Response" + reportHost.toString());
                        CdnLog.error(TAG, "sendErr host = " + reportHost + ", isSelf = true");

                        for (FailedHostRecord failedHostRecord : failedRecords) {
                            sendErrorReport(client, reportHost, failedHostRecord.getAppId(), failedHostRecord.getSdkId(), failedHostRecord.getHosts(), failedHostRecord.getTryHost());
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds an ErrorReportRequest, turns it into JSON, encrypts it and Base64-encodes it, then
     * posts it over plain HTTP to port 8083 of reportHost. Any failure while preparing or sending
     * only logs and returns, and the answer is only logged, so callers never learn the outcome.
     */
    private static void sendErrorReport(final OkHttpClient client,
                                        final String reportHost,
                                        String appId,
                                        String sdkId,
                                        String hosts,
                                        String tryHost) {
        CdnLog.info(TAG, "sendErrorReport " + appId + "," + sdkId + "," + hosts + "," + tryHost);
        ErrorReportRequest request = ErrorReportRequest.create(appId, sdkId, hosts, tryHost);
        String postStr;
        try {
            String jsonBody = JsonUtil.toJson(request);
            byte[] encryptedBody = Crypto.getInstance().encrypt(jsonBody);
            postStr = Base64Codec.encode(encryptedBody);
            CdnLog.verbose(TAG, "prepare post");
            CdnLog.verbose(TAG, jsonBody);
            CdnLog.verbose(TAG, postStr);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        UrlFactory urlFactory = new UrlFactory() {
            @Override
            public String createUrl(String host) {

                String url = "http://" + host + ":8083/report/config";
                CdnLog.debug(TAG, "request url:" + url);
                return url;
            }
        };

        final RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), postStr);
        Request httpRequest = null;

        // A null report host, as before any config response, drops the report.
        if (reportHost == null) {
            return;
        }
        String url = urlFactory.createUrl(reportHost);
        Log.i("Url", "url_name 2" + url);
        if (url == null) {
            CdnLog.debug(TAG, "report url is null");
            return;
        }

        if (!Patterns.WEB_URL.matcher(url).matches()) {
            CdnLog.debug(TAG, "report url error:" + url);
            return;
        }

        try {
            httpRequest = new Request.Builder()
                    .post(requestBody)
                    .url(url).build();

        } catch (Exception e) {
            CdnLog.warn(TAG, "cdn exception-3:" + e.getMessage());
            return;
        }

        if (httpRequest == null) {
            return;
        }

        client.newCall(httpRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                CdnLog.warn(TAG, "send errReport fail : onAllHostsFailure");

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseStr = response.body().string();
                ErrorReportResponse errorReportResponse;
                try {
                    CdnLog.verbose(TAG, "resolve response");
                    CdnLog.verbose(TAG, responseStr);
                    // The reply is decoded in reverse of the request: Base64, then decryption,
                    // then UTF-8 JSON.
                    byte[] binary = Base64Codec.decode(responseStr);
                    byte[] decryptedBinary = Crypto.getInstance().decrypt(binary);
                    String json = new String(decryptedBinary, "utf-8");
                    errorReportResponse = JsonUtil.fromJson(json, ErrorReportResponse.class);
                    CdnLog.verbose(TAG, json);
                } catch (Exception e) {
                    CdnLog.warn(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
                    CdnLog.warn(TAG, "ErrReport response err");

                    return;
                }

                // The result only decides what is logged; nothing is retried.
                if (errorReportResponse.isSuccess()) {
                    CdnLog.debug(TAG, "ErrReport success");
                } else {
                    CdnLog.warn(TAG, "ErrReport result " + errorReportResponse.result);
                }

                response.close();
            }
        });

    }

    /**
     * 递归尝试不同星云服务的cdn地址，直到成功
     */
    private void sendRequest(final OkHttpClient client,
                             final String appId,
                             final String sdkId,
                             final List<String> defaultHosts,
                             List<String> hosts,
                             UrlFactory urlFactory,
                             Request request,
                             final CdnCallback callback,
                             boolean isSelf) {

        // Each call starts from index 0 with a fresh failure list, so failures from earlier calls
        // are never reported again.
        recursiveAsyncReq(client, hosts, 0, urlFactory, request, callback, new LinkedList<FailedHostRecord>(), appId, sdkId, defaultHosts, isSelf);
    }

    /**
     * Only affects CdnLog; the direct Log.i calls with tag "Url" still print.
     */
    public static void setLogEnable(boolean isEnable) {
        CdnLog.enabled = isEnable;
    }

    /**
     * Returns the alternate hosts for host, or null before the first successful config or when
     * host is not a key.
     */
    public List<String> getCdnHosts(String host) {
        if (mCdnHosts == null) {
            return null;
        }
        return mCdnHosts.get(host);
    }

    /**
     * Posts the encrypted config request for appId, sdkId and defaultHosts to each service host in
     * turn and, on a successful result, stores the returned host map and the ids for later app
     * requests.
     */
    public void reqCdnHosts(final OkHttpClient client, final String appId,
                            final String sdkId,
                            final List<String> defaultHosts,
                            final CdnCallback callback) {
        CdnLog.debug(TAG, "getHostsForTargetApp " + appId + "," + sdkId);

        ConfigRequest request = ConfigRequest.create(appId, sdkId, defaultHosts);
        String postStr;
        try {
            String jsonBody = JsonUtil.toJson(request);
            byte[] encryptedBody = Crypto.getInstance().encrypt(jsonBody);
            postStr = Base64Codec.encode(encryptedBody);
            CdnLog.verbose(TAG, "prepare post");
            CdnLog.verbose(TAG, jsonBody);
            CdnLog.verbose(TAG, postStr);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), postStr);

        Request httpRequest = null;
        String url = EMPTY_URL;

        // The template request is only built when EMPTY_URL matches Patterns.WEB_URL; otherwise
        // the method returns without any callback. Its URL is replaced per host later.
        if (!Patterns.WEB_URL.matcher(url).matches()) {
            CdnLog.debug(TAG, "empty url error:https://cdn-config.example");
            return;
        }
        Log.i("Url", url);

        try {
            httpRequest = new Request.Builder().post(requestBody).url(url).build();

        } catch (Exception e) {
            CdnLog.warn(TAG, "cdn exception-1:" + e.getMessage());
            return;
        }

        if (httpRequest == null) {
            return;
        }
        // These service hosts, stored ones first and defaults after, are the candidates tried in
        // order.
        List<String> selfCdnHosts = getSelfCdnHosts();
        Log.i("Url", "url_name hosts" + selfCdnHosts.toString());
        UrlFactory urlFactory = new UrlFactory() {
            @Override
            public String createUrl(String host) {

                String configUrl = "https://" + host + "/query/local/config";
                CdnLog.debug(TAG, "url-2:" + configUrl);
                return configUrl;
            }
        };

        // isSelf is true, so failed service hosts are reported only to the service that finally
        // answers.
        sendRequest(client == null ? defaultOkHttpClient() : client, appId, sdkId, defaultHosts, selfCdnHosts, urlFactory, httpRequest, new CdnCallback() {
            @Override
            public void onAllHostsFailure() {
                CdnLog.warn(TAG, "onAllHostsFailure");
                if (callback != null) {
                    callback.onAllHostsFailure();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                CdnLog.warn(TAG, "onFailure");
                if (callback != null) {
                    callback.onFailure(call, e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Set from the answering host before the body is checked, so even a reply that
                // fails to decode or carries an unsuccessful result becomes the report target.
                mReportHost = call.request().url().host();

                // The body is read here, so the callback's onResponse gets a response whose body
                // has already been consumed; the response is closed after the callback returns.
                String base64Body = response.body().string();
                CdnLog.verbose(TAG, "resolve response");
                CdnLog.verbose(TAG, base64Body);
                CdnLog.verbose(TAG, "onResponse2" + base64Body);

                ConfigResponse cdnConfigResponse;
                try {
                    byte[] binary = Base64Codec.decode(base64Body);
                    byte[] decryptedBinary = Crypto.getInstance().decrypt(binary);

                    String json = new String(decryptedBinary, "utf-8");

                    CdnLog.verbose(TAG, "json :" + json);

                    cdnConfigResponse = JsonUtil.fromJson(json, ConfigResponse.class);

                    if (cdnConfigResponse.isSuccess()) {
                        // A success replaces the whole map and the ids that sendAppRequest uses;
                        // an unsuccessful result leaves the old values.
                        mCdnHosts = cdnConfigResponse.getHosts();
                        CdnLog.debug(TAG, "cdnHosts " + mCdnHosts.toString());

                        mSdkId = sdkId;
                        mAppId = appId;
                        if (callback != null) {
                            callback.onResponse(call, response);
                        }
                    } else {
                        if (callback != null) {
                            callback.onFailure(call, new IOException("result " + cdnConfigResponse.result));
                        }
                    }
                } catch (Exception e) {
                    // Decode errors surface as onFailure wrapping the cause, and no other host is
                    // tried because this call already counts as answered.
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onFailure(call, new IOException(e));
                    }
                }

                response.close();
            }
        }, true);
    }

    /**
     * @param callback 运行在子线程
     */
    public void sendAppRequest(final OkHttpClient client,
                               final String host,
                               final UrlFactory urlFactory,
                               final Request request,
                               final CdnCallback callback) {

        // A null client falls back to the shared default client.
        OkHttpClient httpClient;
        if (client == null) {
            httpClient = defaultOkHttpClient();
        } else {
            httpClient = client;
        }

        // Only the alternates stored under host are tried, not host itself; with no entry
        // getCdnHosts gives null and the callback gets onAllHostsFailure at once. host enters
        // defaultHosts only for reports.
        List<String> defaultHosts = new ArrayList<>();
        defaultHosts.add(host);

        List<String> cdnHosts = getCdnHosts(host);

        // isSelf is false, so each failed alternate is reported at once to mReportHost with mAppId
        // and mSdkId.
        sendRequest(httpClient, mAppId, mSdkId, defaultHosts, cdnHosts, urlFactory, request, callback, false);

    }

    /**
     * Tries host first, then the alternates stored under defaultHost; with host "x" and a map
     * entry "d" to ["c1", "c2"], defaultHost "d" gives the order x, c1, c2. Reports name
     * defaultHost as the default list.
     */
    public void sendAppRequestHasDefaultHost(final OkHttpClient client,
                                             final String host,
                                             final String defaultHost,
                                             final UrlFactory urlFactory,
                                             final Request request,
                                             final CdnCallback callback) {

        OkHttpClient httpClient;
        if (client == null) {
            httpClient = defaultOkHttpClient();
        } else {
            httpClient = client;
        }

        List<String> defaultHosts = new ArrayList<>();
        defaultHosts.add(defaultHost);

        List<String> cdnHosts = getCdnHosts(defaultHost);

        List<String> hosts = new ArrayList<>();
        hosts.add(host);
        // cdn hosts 尚未获取时只尝试传入的 host
        if (cdnHosts != null) {
            hosts.addAll(cdnHosts);
        }

        sendRequest(httpClient, mAppId, mSdkId, defaultHosts, hosts, urlFactory, request, callback, false);

    }


    /**
     * Refreshes the stored service host list: asks a service host for the config of the default
     * hosts with a null app id and an empty sdk id, and on success saves the "dns_access" list for
     * getSelfCdnHosts to use on later calls. Unlike reqCdnHosts it leaves mCdnHosts, mReportHost
     * and the ids untouched.
     */
    public void updateSelfAsync(final OkHttpClient client, final CdnCallback callback) {
        CdnLog.debug(TAG, "updateSelfAsync");

        ConfigRequest request = ConfigRequest.create(null, "", HostConstants.DEFAULT_HOSTS);
        String postStr;
        try {
            String jsonBody = JsonUtil.toJson(request);
            byte[] encryptedBody = Crypto.getInstance().encrypt(jsonBody);
            postStr = Base64Codec.encode(encryptedBody);
            CdnLog.verbose(TAG, "prepare post");
            CdnLog.verbose(TAG, jsonBody);
            CdnLog.verbose(TAG, postStr);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), postStr);

        Request httpRequest = null;
        String url = EMPTY_URL;

        // As in reqCdnHosts, the template is only built when EMPTY_URL passes the web URL check.
        if (!Patterns.WEB_URL.matcher(url).matches()) {
            CdnLog.debug(TAG, "empty url error:https://cdn-config.example");
            return;
        }

        try {
            httpRequest = new Request.Builder().post(requestBody).url(url).build();

        } catch (Exception e) {
            CdnLog.warn(TAG, "cdn exception-0:" + e.getMessage());
            return;
        }

        if (httpRequest == null) {
            return;
        }

        List<String> selfCdnHosts = getSelfCdnHosts();

        UrlFactory urlFactory = new UrlFactory() {
            @Override
            public String createUrl(String host) {
                String configUrl = "https://" + host + "/query/local/config";
                CdnLog.debug(TAG, "url-1:" + configUrl);
                return configUrl;
            }
        };
        sendRequest(client == null ? defaultOkHttpClient() : client, null, "", HostConstants.DEFAULT_HOSTS, selfCdnHosts, urlFactory, httpRequest, new CdnCallback() {
            @Override
            public void onAllHostsFailure() {
                if (callback != null) {
                    callback.onAllHostsFailure();
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {

                if (callback != null) {
                    callback.onFailure(call, e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is consumed before the callback runs, and the response is closed after
                // it returns.
                String base64Body = response.body().string();
                CdnLog.debug(TAG, "resolve response");
                CdnLog.verbose(TAG, base64Body);
                CdnLog.verbose(TAG, "onResponse " + base64Body);

                ConfigResponse cdnConfigResponse;
                try {
                    byte[] binary = Base64Codec.decode(base64Body);
                    byte[] decryptedBinary = Crypto.getInstance().decrypt(binary);

                    String json = new String(decryptedBinary, "utf-8");

                    CdnLog.verbose(TAG, "json+" + json);

                    cdnConfigResponse = JsonUtil.fromJson(json, ConfigResponse.class);

                    if (cdnConfigResponse.isSuccess()) {
                        Map<String, List<String>> hosts = cdnConfigResponse.getHosts();

                        // Only the "dns_access" entry is used; other keys in the map are ignored.
                        List<String> dnsHosts = null;
                        if (!hosts.isEmpty()) {
                            dnsHosts = hosts.get("dns_access");
                        }
                        // An absent or empty list keeps the stored hosts, yet the callback still
                        // gets onResponse.
                        if (dnsHosts != null && !dnsHosts.isEmpty() &&
                                mSelfCdnStore != null) {
                            mSelfCdnStore.saveHosts(dnsHosts);
                        }

                        if (callback != null) {
                            callback.onResponse(call, response);
                        }
                    } else {
                        if (callback != null) {
                            callback.onFailure(call, new IOException("fail result " + cdnConfigResponse.result));
                        }
                    }
                } catch (Exception e) {
                    // Errors become onFailure, and no further host is tried.
                    CdnLog.error(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
                    if (callback != null) {
                        callback.onFailure(call, new IOException(e));
                    }
                }

                response.close();
            }
        }, true);
    }
}
