/*
 * Recovers a room connection after HTTP or TCP errors by tearing down the current session and
 * authenticating again. connect stores the token, room sequence and callbacks, registers with
 * ServiceRegistry as a reconnect listener and listens for connectivity broadcasts; before that and
 * after disconnect every error is ignored because roomSeq is null. onHttpError schedules
 * reconnectTask with a growing delay, while onTcpError goes through reconnect and realReconnect
 * with a fixed 100 ms delay; both post onto the ServiceRegistry looper. reconnectTask stops the
 * worker thread, playback and channel, then authenticates again; onConnectResult with code 0 ends
 * the cycle and reports success.
 */
package com.prinodor.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.prinodor.sdk.account.AccountState;
import com.prinodor.sdk.account.AuthCallback;
import com.prinodor.sdk.account.auth.AuthRecoveryHandler;
import com.prinodor.sdk.account.auth.TokenAuthenticator;
import com.prinodor.sdk.rtv.RtvChannel;
import com.prinodor.sdk.playback.HeadsetRouteManager;
import com.prinodor.sdk.thread.ReconnectListener;
import com.prinodor.sdk.thread.ThreadTask;
import com.prinodor.sdk.thread.ServiceRegistry;
import com.prinodor.sdk.tlv.protocol.info.AuthResp;
import com.prinodor.sdk.tlv.protocol.info.ThirdAuthResp;
import com.prinodor.sdk.util.NetworkUtil;

/**
 * 异常恢复处理器
 */
public class YayaReconnector implements ConnectionManager, ReconnectListener {
    private static final String TAG = "YayaExceptionRecovery";
    private final AuthRecoveryHandler recoveryHandler;
    private ConnectionListener callback;
    private AuthCallback authCallback;
    /**
     * A non-null value marks an active session; isStopped and reconnectTask both treat null as
     * disconnected.
     */
    private String roomSeq;
    /**
     * Used as the credential for a new authentication only when no stored login response or
     * third-party tt is available.
     */
    private String token;
    private final Context context;
    private final ReconnectHandler handler;

    /**
     * The timeout is also passed to ReconnectHandler as its interval.
     */
    private YayaReconnector(Context context, AuthRecoveryHandler recoveryHandler, TokenAuthenticator authenticator, int retry,
                            long ms) {
        maxRetry = retry;
        timeoutMs = ms;
        this.context = context;
        handler = new ReconnectHandler(ms);
        this.recoveryHandler = recoveryHandler;
        this.authenticator = authenticator;
    }

    /**
     * A null retry count becomes 3 and a null timeout becomes 120000 ms; non-null values are used
     * as given.
     */
    public static ConnectionManager creat(Context context, AuthRecoveryHandler recoveryHandler,
                                          TokenAuthenticator authenticator, Integer retry, Long ms) {
        int maxRetry = (retry == null) ? 3 : retry; // 默认重试3次
        long timeout = (ms == null) ? 120 * 1000 : ms; // 默认2分钟
        return new YayaReconnector(context, recoveryHandler, authenticator, maxRetry, timeout);
    }

    /**
     * Runs on the main looper; a message whose what is 1 resets count to zero and every other
     * message is ignored.
     */
    @Deprecated
    private static class ReconnectHandler extends Handler {
        long interval;
        int count = 0;

        ReconnectHandler(long interval) {
            super(Looper.getMainLooper());
            this.interval = interval;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    count = 0;
                    break;
            }
        }
    }

    /**
     * Set while an attempt is pending or running and cleared on success, on network loss and on
     * disconnect; volatile because the connectivity receiver and the looper thread both read it.
     */
    private volatile boolean reconnecting;
    /**
     * reconnectTask exits at once when this is false, so a disconnect before a delayed post fires
     * cancels that attempt.
     */
    private volatile boolean needReconnect;
    /**
     * Chooses the backoff delay in onHttpError; each scheduled attempt adds one, and success or a
     * missing network sets it back to zero.
     */
    private int reconnectCount = 0;
    /**
     * Becomes true after the first successful reconnect, from then on making scheduleReconnect
     * block its calling thread for one second before posting.
     */
    private Boolean needSleep = false;
    /**
     * Tears down before checking state: the worker thread task, playback and channel are stopped
     * even when roomSeq turns out to be null and no new authentication follows.
     */
    private Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            if (!needReconnect) {
                return;
            }

            // Callbacks are copied to locals so that later reads within this run all see the same
            // objects.
            ConnectionListener listener = callback;

            AuthCallback authCallback = YayaReconnector.this.authCallback;
            ServiceRegistry.getInstance().reset();
            ThreadTask threadTask = ServiceRegistry.getInstance().getThreadTask();
            if (threadTask != null && threadTask.isRunning()) {
                threadTask.stop();
            }

            // reset channel and transport
            RtvChannel channel = getChannel();
            HeadsetRouteManager headsetRouteManager = getTransport();
            // The transport is disabled and the global started flag cleared only when playback was
            // running.
            if (headsetRouteManager.isPlaying()) {
                headsetRouteManager.stopPlayback();
                headsetRouteManager.disable();
                YayaRTV.transportStarted = false;
            }

            if (channel != null) {
                channel.close();
            }

            // roomSeq is null after disconnect; the listener gets a failure with code -1 instead
            // of a new attempt.
            if (roomSeq == null) {
                MLog.e(TAG, "ReconnectTask 没有找到之前的房间seq 重连失败");
                reconnecting = false;
                if (listener != null) {
                    listener.onReconnectFailed(-1, "没有找到之前的房间seq");
                }
                return;
            }

            // Stops without notifying the listener and without clearing reconnecting.
            if (authCallback == null) {
                MLog.w(TAG, "authCallback 已经被回收，不再重连");
                return;
            }

            AuthResp authResp = AccountState.getInstance().getAuthResp();
            ThirdAuthResp thirdAuthResp = AccountState.getInstance().getThirdAuthResp();
            String tt = AccountState.getInstance().getTt();

            if (listener != null) {
                listener.onReconnecting();
            }

            // 优先 用之前的登录信息尝试重连
            if (authResp != null) { // yaya账号
                recoveryHandler.recover(authCallback);
            } else if (thirdAuthResp != null && tt != null) { // 第三方用tt发起认证
                authenticator.authenticate(AccountState.getInstance().getTt(), authCallback);
            } else if (token != null) { // 第三方用token发起认证
                authenticator.authenticate(token, authCallback);
            } else { //都没有
                recoveryHandler.recover(authCallback);
            }
        }
    };
    private final TokenAuthenticator authenticator;
    private final int maxRetry;
    private final long timeoutMs;


    /**
     * Posts reconnectTask on the ServiceRegistry looper after the given delay; with no looper the
     * call is dropped and no counters change.
     */
    private void scheduleReconnect(long delayMillis) {
        Looper looper = ServiceRegistry.getInstance().getLooper();
        if (looper == null) {
            MLog.w(TAG, "yayaThread not exists, ignore this reconnect call");
            return;
        }

        if (needSleep) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // An attempt still marked as running is reported as failed before the next one is posted;
        // the earlier post is not removed.
        if (reconnecting && callback != null) {
            callback.onReconnectFailed(-1, "重连失败");
        }

        reconnecting = true;
        reconnectCount++;
        new Handler(looper).postDelayed(reconnectTask, delayMillis);
        MLog.d(TAG, "startReconnect:reconnect " + reconnectCount + " after " + delayMillis);
    }

    /**
     * When a connectivity broadcast shows a connected network while a reconnect is wanted but not
     * running, it feeds onHttpError a non-zero code, so the attempt goes through the backoff path.
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
                        if (needReconnect && !reconnecting) {
                            onHttpError(104, -101, "当前网络可用，重连");
                        }
                    }
                }
            }
        }
    }

    private NetworkChangeReceiver receiver;

    /**
     * The receiver instance is reused, but each call registers it again, so connect is expected
     * before the matching disconnect.
     */
    private void registerNetworkReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        if (receiver == null) {
            receiver = new NetworkChangeReceiver();
        }
        context.registerReceiver(receiver, intentFilter);
    }

    private boolean isStopped() {
        return roomSeq == null;
    }

    private HeadsetRouteManager getTransport() {
        return ((YayaRTV) (YayaRTV.getInstance())).getHeadsetRouteManager();
    }

    private RtvChannel getChannel() {
        return ((YayaRTV) (YayaRTV.getInstance())).getRtvChannel();
    }

    /**
     * Clearing roomSeq first makes isStopped true, so errors that arrive during or after teardown
     * are ignored.
     */
    @Override
    public void disconnect() {
        roomSeq = null;
        ServiceRegistry.getInstance().removeReconnectListener(this);
        reconnecting = false;
        needReconnect = false;
        // The receiver is unregistered only when one was registered, and the field is cleared so a
        // later connect creates a new one.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Blocks the calling thread for 100 ms, then posts reconnectTask with another 100 ms delay
     * when the network is up; otherwise it reports failure and resets the counter, so the next
     * attempt starts again from the shortest delay.
     */
    private void realReconnect(int channelId, String reason) {
        Looper looper = ServiceRegistry.getInstance().getLooper();
        if (looper == null) {
            MLog.w(TAG, "yayaThread not exists, ignore this reconnect call");
            return;
        }
        // Set before the network check so that the connectivity receiver can restart recovery once
        // the network returns.
        needReconnect = true;
        reconnectCount++;

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (NetworkUtil.isNetworkAvailable(context) && NetworkUtil.isNetworkConnected(context)) {
            new Handler(looper).postDelayed(reconnectTask, 100);
            reconnecting = true;
            MLog.d(TAG, "realReconnect:reconnect " + reconnectCount + " after "
                    + 100);
        } else {
            reconnecting = false;
            reconnectCount = 0;
            MLog.d(TAG, "onHttpException：当前网络不可用");
            if (callback != null) {
                callback.onReconnectFailed(-1, "重连失败,当前网络不可用，请检查您的网络连接");
            }
        }
    }


    /**
     * Code 0 counts as success and is ignored; any other code marks a reconnect as needed and
     * either reports a missing network or schedules an attempt.
     */
    @Override
    public void onHttpError(int requestId, int responseCode, String errorReason) {

        if (isStopped()) {
            return;
        }

        if (responseCode == 0) {
            MLog.d(TAG, "request is success");
            return;
        }

        needReconnect = true;

        MLog.d(TAG, "onHttpException:" + requestId + "  msg:" + errorReason);

        if (!(NetworkUtil.isNetworkAvailable(context) && NetworkUtil.isNetworkConnected(context))) {
            reconnecting = false;
            reconnectCount = 0;
            MLog.d(TAG, "onHttpException：当前网络不可用");
            if (callback != null) {
                callback.onReconnectFailed(-1, "重连失败,当前网络不可用,请检查您的网络连接");
            }
            return;
        }

        // Delay by attempts already scheduled: 0 gives 2 s, 1 gives 5 s, 2 gives 8 s, 3 gives 15
        // s, 4 gives 25 s and 5 or more gives 30 s. For example, with reconnectCount at 2 the
        // delay is 8000 ms, and scheduleReconnect then raises the count to 3.
        long delayMillis = (reconnectCount == 0) ? 2 * 1000 : (reconnectCount == 1) ? 5 * 1000
                : (reconnectCount == 2) ? 8 * 1000
                : (reconnectCount == 3) ? 15 * 1000 : (reconnectCount == 4) ? 25 * 1000 : 30 * 1000;
        scheduleReconnect(delayMillis);
    }

    /**
     * Channel ids 0x10, 0x11 and 0x12 are logged and ignored, 7 is ignored without a log, and 9 is
     * logged as a buffer overflow but still reconnects, like every other id.
     */
    @Override
    public void onTcpError(int channelId, Exception exception) {

        if (isStopped()) {
            return;
        }

        if (channelId == 0x11 || channelId == 0x10 || channelId == 0x12) {
            MLog.w(TAG,
                    "ignore tcpException code=" + channelId + "," + exception.getClass().getSimpleName() + ":"
                            + exception.getMessage());
            return;
        }

        if (channelId == 9) {
            MLog.w(TAG, "reconnect cause: WRITE_BUFFER_OVER_FLOW");
        }

        if (channelId == 7) {
            return;
        }

        reconnect(channelId, exception.getMessage());
    }

    /**
     * Only results that arrive while an attempt is in progress count; a non-zero code leaves every
     * flag as it is.
     */
    @Override
    public void onConnectResult(int code, String msg) {
        if (!reconnecting) {
            return;
        }

        ConnectionListener callback = this.callback;
        if (code == 0) {
            MLog.i(TAG, "retry connect success");
            if (callback != null) {
                callback.onReconnectSuccess();
            }
            // From now on each backoff-scheduled attempt first waits an extra second in
            // scheduleReconnect.
            needSleep = true;
            reconnecting = false;
            needReconnect = false;
            reconnectCount = 0;
        }
    }

    /**
     * Must run before errors are handled, since it sets roomSeq; needReconnect and reconnectCount
     * keep their earlier values.
     */
    @Override
    public void connect(final String token, final String roomSeq,
                        final ConnectionListener callback, final AuthCallback authCallback) {
        this.token = token;
        this.roomSeq = roomSeq;
        this.callback = callback;
        this.authCallback = authCallback;
        ServiceRegistry.getInstance().addReconnectListener(this);
        reconnecting = false;
        registerNetworkReceiver();
    }


    /**
     * Ignored while an attempt is already running, so a burst of TCP errors starts only one
     * reconnect.
     */
    @Override
    public void reconnect(int errorCode, String errorReason) {
        MLog.d(TAG, "reconnect code=" + errorCode + ",msg=" + errorReason);
        if (reconnecting) {
            MLog.w(TAG, "duplicate reconnect ignored while it is reconnecting...");
            return;
        }
        realReconnect(errorCode, errorReason);
    }


}
