/*
 * Reports this device's manufacturer, model, OS and version to a server and tells a listener
 * whether the device needs model adaptation. checkPhoneModel fills a DeviceReport, turns it into
 * JSON, posts it to the URL that config picks by the debug flag, and reads the answer
 * asynchronously. The listener receives 0 with "need" on the one positive outcome and 1 with a
 * message on every other path. Instances are made only through create.
 */
package com.prinodor.sdk.modeladapter;

import com.prinodor.sdk.MLog;
import com.prinodor.sdk.config.ServerConfig;
import com.prinodor.sdk.http.HttpManager;
import com.prinodor.sdk.util.JsonUtil;
import com.prinodor.sdk.util.TelephonyUtil;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class PhoneModelAdapterManager implements ModelAdapterManager {

    private PhoneModelAdapterManager(String appId, ServerConfig config, boolean isDebug) {
        this.appId = appId;
        this.config = config;
        this.isDebug = isDebug;
    }

    /**
     * Returns null for null JSON or a failed UTF-8 encoding, which checkPhoneModel turns into
     * "request param error-2".
     */
    private Request buildRequest(String json) {
        if (json == null) return null;

        RequestBody body = null;
        try {
            body = RequestBody.create(MediaType.parse("application/octet-stream"), json.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (body == null) return null;
        return new Request.Builder().url(config.getUrl(isDebug)).post(body).build();
    }

    @Override
    public void checkPhoneModel(final ModelCheckListener listener) {
        // Kept in a field that the callbacks read when the response arrives, so if a second check
        // starts before the first finishes, both results go to the newer listener.
        this.listener = listener;
        DeviceReport modelReq = new DeviceReport();
        modelReq.setManufacturer(TelephonyUtil.getManufacturer().trim());
        modelReq.setModel(TelephonyUtil.getTelephonyModel().trim());
        modelReq.setOs("android");
        modelReq.setVersion(TelephonyUtil.getTelephonyVersion());

        // The request type is declared as an annotation on the report class
        RequestType requestAnn = DeviceReport.class.getAnnotation(RequestType.class);
        modelReq.setRequestType(requestAnn.value());

        MLog.d("PhoneModelAdapterManager", "modelReq:" + modelReq.toString());

        String reqJsonStr = JsonUtil.deviceReportToJson(modelReq);
        MLog.d("PhoneModelAdapterManager", "request json:" + reqJsonStr);

        // A null or empty JSON string ends the check synchronously on the caller's thread, before
        // any network call.
        if (reqJsonStr == null || reqJsonStr.length() == 0) {
            if (null != this.listener) {
                this.listener.onResult(1, "request param error-1");
            }
            return;
        }

        Request request = buildRequest(reqJsonStr);
        if (request == null) {
            if (null != this.listener) {
                this.listener.onResult(1, "request param error-2");
            }
            return;
        }
        // enqueue runs the callbacks on OkHttp's dispatcher thread, so the listener is called off
        // the caller's thread here but on it for the two early errors above.
        HttpManager.getInstance().getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (null != PhoneModelAdapterManager.this.listener) {
                    PhoneModelAdapterManager.this.listener.onResult(1, "request fail");
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response != null && response.isSuccessful()) {
                    // string() reads the whole body into memory; the response is closed right
                    // after.
                    String result = response.body().string();
                    response.close();
                    MLog.d("PhoneModelAdapterManager", "response json:" + result);
                    if (result != null) {
                        BaseResponse modelResp = JsonUtil.parseBaseResponse(result);
                        MLog.d("PhoneModelAdapterManager", "modelResp:" + modelResp.toString());
                        // Only code 0 together with status 1 means "need"; for example code 0 with
                        // status 0 falls through to "not need".
                        if (modelResp.getCode() == 0 && modelResp.getStatus() == 1) {
                            if (null != PhoneModelAdapterManager.this.listener) {
                                PhoneModelAdapterManager.this.listener.onResult(0, "need");
                            }
                            return;
                        }
                    }
                } else if (response != null) {
                    response.close();
                }
                // Reached for a failed HTTP status, a null body string, or any other code and
                // status pair.
                if (null != PhoneModelAdapterManager.this.listener) {
                    PhoneModelAdapterManager.this.listener.onResult(1, "not need");
                }
            }
        });

    }

    private String appId;
    private ServerConfig config;
    private boolean isDebug;
    private ModelCheckListener listener;

    public static ModelAdapterManager create(String appId, ServerConfig config, boolean isDebug) {
        return new PhoneModelAdapterManager(appId, config, isDebug);
    }
}
