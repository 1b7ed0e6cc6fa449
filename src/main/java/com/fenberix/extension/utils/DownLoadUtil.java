/*
 * Wraps OkHttp downloads. The synchronous downLoadFile builds a new client with 10-second timeouts
 * and returns the response, or null on a null URL or an I/O failure. The asynchronous overload
 * enqueues the call with the caller's callback. downLoadVoiceToFile runs the synchronous call on a
 * shared cached thread pool and streams a 2xx body into a local file. Its outcome is reported
 * through DownLoadVoiceFileCallBack, posted to the main thread by a shared handler.
 */
package com.fenberix.extension.utils;

import android.os.Handler;
import android.os.Looper;

import com.prinodor.sdk.MLog;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class DownLoadUtil {

    private static final String TAG = "DownLoadUtil";

    public interface DownLoadVoiceFileCallBack {
        public void DownLoadSuccess(String filePath);

        public void DownLoadFail(String filePath, String msg);
    }

    /**
     * A cached pool creates threads as needed and reuses idle ones, so concurrent downloads are
     * not capped.
     */
    private static Executor mExecutor = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper, so every DownLoadVoiceFileCallBack method runs on the main thread.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * 同步方式下载链接指向的文件
     *
     * @param url 文件url
     * @return response响应
     */
    public static Response downLoadFile(String url) {
        // A non-2xx reply is still returned as a response; only a null URL or an I/O failure
        // yields null.
        if (url == null) {
            MLog.d(TAG, "url is null");
            return null;
        }
        Request request = new Request.Builder().get().url(url).build();
        // A fresh client is built for each call, with read, connect and write timeouts of 10 s and
        // retries on connection failure.
        Call call = new OkHttpClient.Builder()
                .readTimeout(10000, TimeUnit.MILLISECONDS)
                .connectTimeout(10000, TimeUnit.MILLISECONDS)
                .writeTimeout(10000, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true).build()
                .newCall(request);
        Response response = null;
        try {
            // Blocks the calling thread, so this overload belongs on a worker thread such as the
            // pool below.
            response = call.execute();
        } catch (IOException e) {
            e.printStackTrace();
            MLog.i(TAG, e.toString());
        }
        return response;
    }

    /**
     * 异步方式下载链接指向的文件
     *
     * @param url      文件url
     * @param callback 回调接口
     */
    public static void downLoadFile(String url, Callback callback) {
        // Unlike the synchronous overload there is no null check. OkHttp runs the callback on its
        // own dispatcher thread, not the main thread.
        Request request = new Request.Builder().get().url(url).build();
        new OkHttpClient.Builder()
                .readTimeout(10000, TimeUnit.MILLISECONDS)
                .connectTimeout(10000, TimeUnit.MILLISECONDS)
                .writeTimeout(10000, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true).build()
                .newCall(request)
                .enqueue(callback);
    }

    /**
     * 将网络获取的二进制文件写入本地
     *
     * @param url      网络url
     * @param filePath 写入的本地文件路径
     */
    public static void downLoadVoiceToFile(final String url, final String filePath, final DownLoadVoiceFileCallBack callback) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Response response = downLoadFile(url);
                // isSuccessful is true only for status codes 200 to 299; everything else goes to
                // the failure branch.
                if (response != null && response.isSuccessful()) {
                    InputStream inputStream = response.body().byteStream();
                    FileOutputStream outputStream = null;
                    try {
                        // If the file cannot be opened, the response is closed, the failure is
                        // posted, and the task returns before any bytes are read.
                        outputStream = new FileOutputStream(filePath);
                    } catch (final FileNotFoundException e) {
                        e.printStackTrace();
                        MLog.i(TAG, "FileNotFoundException");
                        response.close();
                        if (callback != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.DownLoadFail(filePath, "FileNotFoundException");
                                }
                            });
                        }
                        return;
                    }
                    // Copies in 128-byte chunks until read returns -1 at the end of the body.
                    byte[] buf = new byte[128];
                    try {
                        int i;
                        while ((i = (inputStream.read(buf))) != -1) {
                            outputStream.write(buf, 0, i);
                        }
                    } catch (final IOException e) {
                        e.printStackTrace();
                        MLog.i(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
                        if (callback != null) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.DownLoadFail(filePath, "io exception");
                                }
                            });
                        }
                        return;
                    } finally {
                        try {
                            outputStream.flush();
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            MLog.i(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
                        }
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                MLog.i(TAG, e.getClass().getSimpleName() + ":" + e.getMessage());
                            }
                        }
                    }
                    response.close();

                    // Posted only after both streams are closed, so the file is complete when the
                    // callback sees its path.
                    if (callback != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.DownLoadSuccess(filePath);
                            }
                        });
                    }

                } else {
                    // An error status is a failure too; its page is not saved.
                    final String failure = response == null ? "response is null" : "status " + response.code();
                    MLog.i(TAG, failure);
                    // The response is closed here only when one exists, which keeps the null case
                    // from throwing.
                    if (response != null) {
                        response.close();
                    }
                    if (callback != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.DownLoadFail(filePath, failure);
                            }
                        });
                    }
                }
            }
        });
    }
}
