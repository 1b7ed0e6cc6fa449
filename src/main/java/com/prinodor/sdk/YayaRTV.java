/*
 * Implements RTV as a single instance. Most public calls post work to the service looper, where
 * requests are sent and onSignal hands the server's replies to the app's
 * VideoTroopsRespondListener. A session runs loginBinding, then onAuthResult, then LoginReq, then
 * onLoginResp. The first success starts playback and hands the session to a reconnector, whose
 * recoveries call onAuthResult and onLoginResp again while loggedIn stays true. endSession, logout
 * and destroy undo these steps. init builds the authenticator and playback manager that the other
 * calls use.
 */
package com.prinodor.sdk;

import android.app.Application;
import android.content.Context;

import com.prinodor.sdk.account.AccountState;
import com.prinodor.sdk.account.AuthCallback;
import com.prinodor.sdk.account.auth.ChannelAuthenticator;
import com.prinodor.sdk.audio.record.MicRecorder;
import com.prinodor.sdk.playback.HeadsetRouteManager;
import com.prinodor.sdk.playback.PlaybackListener;
import com.prinodor.sdk.playback.SpeakerSlots;
import com.prinodor.sdk.playback.track.PlayoutTrack;
import com.prinodor.sdk.playback.track.VoicePlaybackManager;
import com.prinodor.sdk.rtv.RtvChannel;
import com.prinodor.sdk.thread.EventListener;
import com.prinodor.sdk.thread.ReconnectListener;
import com.prinodor.sdk.thread.ServiceRegistry;
import com.prinodor.sdk.tlv.protocol.info.AuthResp;
import com.prinodor.sdk.tlv.protocol.info.LoginReq;
import com.prinodor.sdk.tlv.protocol.info.LoginResp;
import com.prinodor.sdk.tlv.protocol.info.LogoutReq;
import com.prinodor.sdk.tlv.protocol.info.LogoutResp;
import com.prinodor.sdk.tlv.protocol.info.MicReq;
import com.prinodor.sdk.tlv.protocol.info.MicResp;
import com.prinodor.sdk.tlv.protocol.info.MicStateNotify;
import com.prinodor.sdk.tlv.protocol.info.ThirdAuthResp;
import com.prinodor.sdk.tlv.protocol.info.TroopsChangeNotify;
import com.prinodor.sdk.tlv.protocol.info.TroopsListReq;
import com.prinodor.sdk.tlv.protocol.info.TroopsListResp;
import com.prinodor.sdk.tlv.protocol.message.ShutupNotify;
import com.prinodor.sdk.tlv.protocol.message.ShutupReq;
import com.prinodor.sdk.tlv.protocol.message.ShutupResp;
import com.prinodor.sdk.tlv.protocol.message.TextMessageNotify;
import com.prinodor.sdk.tlv.protocol.message.TextMessageReq;
import com.prinodor.sdk.tlv.protocol.message.TextMessageResp;
import com.prinodor.sdk.util.JsonUtil;
import com.prinodor.sdk.util.VolumeHelper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;

import yaya.tlv.signal.TlvSignal;

/**
 * The voice room session. Requests go to the voice server over one RtvChannel from the service
 * looper (ServiceRegistry); the server's signals come back on that looper, where all session
 * state lives. The first login authenticates through ChannelAuthenticator.recover(), as a recovery
 * does, and then hands the session to YayaReconnector.
 */
public class YayaRTV implements RTV, EventListener, ReconnectListener, AuthCallback, ConnectionListener {
    /**
     * The voice server's port; its host is chosen by env.
     */
    public static final int SERVER_PORT = 5060;
    /**
     * AMR-NB mode of the room's voice: MR122.
     */
    private static final int AMR_MODE = 7;
    /**
     * The signals that init registers to this object and destroy unregisters. Each one needs a
     * matching branch in onSignal, or it is received and ignored.
     */
    private static final List<Class<? extends TlvSignal>> SIGNALS = Arrays.asList(LoginResp.class,
            LogoutResp.class, TroopsListResp.class, TroopsChangeNotify.class, MicResp.class,
            MicStateNotify.class, TextMessageResp.class, TextMessageNotify.class, ShutupResp.class,
            ShutupNotify.class);
    /**
     * Created eagerly; every caller of getInstance shares this one session.
     */
    private static final YayaRTV instance = new YayaRTV();

    /**
     * Set when a successful login starts playback and cleared by endSession, so playback is
     * stopped only when it was started.
     */
    public static volatile boolean transportStarted;

    private Context context;
    /**
     * Written by init on the caller's thread and read on the service looper, so onSignal copies it
     * once per signal.
     */
    private volatile VideoTroopsRespondListener respondListener;
    private YayaNetStateListener netStateListener;
    private OnLoginSuccessListener loginSuccessListener;
    private OnTextMessageNotifyListener textMessageListener;
    private BackgroundVoiceLimiter limiter;
    private HeadsetRouteManager headsetRouteManager;
    /**
     * One channel for the life of the process: logout and failures close it, and authentication
     * opens it again.
     */
    private final RtvChannel rtvChannel = new RtvChannel();
    private ChannelAuthenticator authenticator;
    private ConnectionManager reconnector;
    private MicRecorder micRecorder;
    /**
     * First in, first out: each TroopsListResp answers the oldest waiting request. It is changed
     * on the service looper, apart from the clear in destroy.
     */
    private final Queue<RequestTroopsListCallback> troopsCallbacks = new ArrayDeque<RequestTroopsListCallback>();
    private String roomSeq;
    /**
     * False until the first login succeeds. It separates that first login from recovery logins,
     * which must not reach onLoginResp or create a second reconnector.
     */
    private boolean loggedIn;
    /**
     * -1 means the app has never set a level, and getVoiceVolume then reads the system stream
     * instead.
     */
    private int voiceVolume = -1;

    /**
     * Passes the position and timestamp from a voice message's expand field to Point2Point while
     * it is open.
     */
    private final PlaybackListener playbackListener = new PlaybackListener() {
        @Override
        public void onVoiceMessage(Long fenberixId, long selfUserId, String expand) {
            // Read once into a local so that a callback cleared after the check is not used.
            Point2Point.TimestampCallback callback = Point2Point.sTimestampCallback;
            if (Point2Point.sIsOpen && callback != null) {
                Point2Point.PositionEntry entry = JsonUtil.parseLocation(expand);
                callback.onTimestampCallback(entry.position, entry.timestamp);
            }
        }
    };

    private YayaRTV() {
    }

    public static RTV getInstance() {
        return instance;
    }

    /**
     * A null env counts as Test, as in YayaLiteIM.
     */
    static String serverHost(Env env) {
        // Product and any other value fall through to the production host; only Oversea picks the
        // overseas host.
        if (env == null || env == Env.Test) {
            return "rtv-test.voicesdk.example";
        }
        return env == Env.Oversea ? "rtv-oversea.voicesdk.example" : "rtv.voicesdk.example";
    }

    @Override
    public void init(Context context, String appId, VideoTroopsRespondListener listener, Env env, Mode mode) {
        // The application context outlives any activity; the Application check below relies on it.
        this.context = context.getApplicationContext();
        this.respondListener = listener;
        ServiceRegistry registry = ServiceRegistry.getInstance();
        registry.start();
        for (Class<? extends TlvSignal> type : SIGNALS) {
            registry.register(type, this);
        }
        // Makes onTcpError, onConnectResult and onHttpError reach this session.
        registry.addReconnectListener(this);
        // Rebuilt on every init, so the server host follows the latest env.
        authenticator = new ChannelAuthenticator(rtvChannel, appId, serverHost(env), SERVER_PORT);
        // Built after the looper starts: its volume notifier posts to that looper.
        headsetRouteManager = VoicePlaybackManager.create(AMR_MODE);
        // Makes the volume helpers act on the stream that playback uses.
        VolumeHelper.rateStream = PlayoutTrack.streamType;
        // The null check stops a repeated init from registering a second limiter; destroy clears
        // it so that the next init adds one again.
        if (limiter == null && this.context instanceof Application) {
            limiter = new BackgroundVoiceLimiter(this);
            ((Application) this.context).registerActivityLifecycleCallbacks(limiter);
        }
        listener.initComplete();
    }

    public Context getContext() {
        return context;
    }

    public VideoTroopsRespondListener getRespondListener() {
        return respondListener;
    }

    public HeadsetRouteManager getHeadsetRouteManager() {
        return headsetRouteManager;
    }

    public RtvChannel getRtvChannel() {
        return rtvChannel;
    }

    @Override
    public void setNetStateListener(YayaNetStateListener listener) {
        netStateListener = listener;
    }

    @Override
    public void setOnLoginSuccessListener(OnLoginSuccessListener listener) {
        loginSuccessListener = listener;
    }

    @Override
    public void setOnTextMessageNotifyListener(OnTextMessageNotifyListener listener) {
        textMessageListener = listener;
    }

    @Override
    public void setBackgroundVoiceLimitEnable(boolean enable) {
        if (limiter != null) {
            limiter.setEnabled(enable);
        }
    }

    private void post(Runnable task) {
        ServiceRegistry.getInstance().post(task);
    }

    /**
     * send's result is dropped here; only logout and requestTroopsList act when a send fails.
     */
    private void request(final TlvSignal signal) {
        post(new Runnable() {
            @Override
            public void run() {
                rtvChannel.send(signal);
            }
        });
    }

    @Override
    public void loginBinding(final String info, final String seq) {
        post(new Runnable() {
            @Override
            public void run() {
                endSession();
                AccountState.getInstance().clear();
                authenticator.setLoginInfo(info);
                roomSeq = seq;
                loggedIn = false;
                authenticator.recover(YayaRTV.this);
            }
        });
    }

    /**
     * After an authentication: enter the room. A failed first login ends here; a failed recovery
     * is the reconnector's, through onHttpError.
     */
    @Override
    public void onAuthResult(int result, String msg) {
        if (result == 0) {
            rtvChannel.send(new LoginReq(roomSeq));
        } else if (!loggedIn) {
            rtvChannel.close();
            respondListener.onLoginResp(result, msg, 0, (byte) 0, false, result);
        }
    }

    /**
     * Handles both first and recovery logins. Every success starts playback again. The registry is
     * told before the loggedIn check so that recoveries report too.
     */
    private void onLoginResp(LoginResp resp) {
        int result = resp.getResult();
        if (result == 0) {
            headsetRouteManager.startPlayback(playbackListener);
            transportStarted = true;
        }
        ServiceRegistry.getInstance().notifyConnectResult(result, resp.getMsg());
        // Recovery logins stop here; the app hears about them only through the ConnectionListener
        // callbacks.
        if (loggedIn) {
            return;
        }
        // Read from the account stored during authentication; null becomes 0 in the app's
        // callback.
        Long fenberixId = AccountState.getInstance().getFenberixId();
        if (result == 0) {
            loggedIn = true;
            // Created only after the first success; the authenticator fills both handler
            // arguments, and this object listens to both progress and authentication results.
            reconnector = YayaReconnector.creat(context, authenticator, authenticator, null, null);
            reconnector.connect(AccountState.getInstance().getTt(), roomSeq, this, this);
        } else {
            rtvChannel.close();
        }
        respondListener.onLoginResp(result, resp.getMsg(), fenberixId == null ? 0 : fenberixId, (byte) 0, false, result);
        if (result == 0 && loginSuccessListener != null) {
            loginSuccessListener.onLoginSuccess(fenberixId, roomSeq);
        }
    }

    /**
     * Stops what a logged-in session runs: recovery, mic and playback.
     */
    private void endSession() {
        if (reconnector != null) {
            reconnector.disconnect();
            reconnector = null;
        }
        stopMic();
        // Playback is stopped and disabled only if a login started it.
        if (transportStarted) {
            headsetRouteManager.stopPlayback();
            headsetRouteManager.disable();
            transportStarted = false;
        }
    }

    @Override
    public void logout() {
        post(new Runnable() {
            @Override
            public void run() {
                endSession();
                if (!rtvChannel.send(new LogoutReq())) {
                    onLogoutResp(new LogoutResp(-1, "not logged in"));
                }
            }
        });
    }

    /**
     * Used both for the server's reply and for the local failure; either way the channel closes
     * and the account is cleared before the app is told.
     */
    private void onLogoutResp(LogoutResp resp) {
        rtvChannel.close();
        AccountState.getInstance().clear();
        loggedIn = false;
        respondListener.onLogoutResp(resp.getResult(), resp.getMsg());
    }

    @Override
    public void requestTroopsList(final RequestTroopsListCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                troopsCallbacks.add(callback);
                if (!rtvChannel.send(new TroopsListReq())) {
                    troopsCallbacks.remove(callback);
                    callback.onTroopsListResp(-1, "not logged in", new ArrayList<String>());
                }
            }
        });
    }

    @Override
    public void micUp() {
        // Only asks the server; recording starts in onMicResp once the server confirms state 1.
        request(new MicReq(1));
    }

    @Override
    public void micDown() {
        // Stops recording at once, before the server answers the mic-down request.
        post(new Runnable() {
            @Override
            public void run() {
                stopMic();
                rtvChannel.send(new MicReq(0));
            }
        });
    }

    private void stopMic() {
        if (micRecorder != null) {
            micRecorder.stop();
            micRecorder = null;
        }
    }

    /**
     * Starts a recorder only for a successful state 1 when none is running. If start fails, the
     * field is reset so that the next confirmed mic-up tries again. The app gets onMicResp in
     * every case.
     */
    private void onMicResp(MicResp resp) {
        if (resp.getResult() == 0 && resp.getState() == 1 && micRecorder == null) {
            micRecorder = new MicRecorder(AMR_MODE, rtvChannel, respondListener);
            if (!micRecorder.start()) {
                micRecorder = null;
            }
        }
        respondListener.onMicResp(resp.getResult(), resp.getMsg(), String.valueOf(resp.getState()));
    }

    @Override
    public void pausePlay() {
        headsetRouteManager.pause();
    }

    @Override
    public void resumePlay() {
        headsetRouteManager.resume();
    }

    /**
     * The level last set (0 to 10), or before any, the stream's volume on that scale.
     */
    @Override
    public int getVoiceVolume() {
        // Maps the stream volume onto 0 to 10 with integer division; for example, stream volume 7
        // of 15 gives 70 / 15 = 4.
        if (voiceVolume < 0) {
            return VolumeHelper.getVolume(context) * 10 / VolumeHelper.getMaxVolume(context);
        }
        return voiceVolume;
    }

    @Override
    public void setVoiceVolume(int volume) {
        // Clamps the level to 0 to 10: 12 becomes 10 and -3 becomes 0. The stored value then
        // replaces the stream reading in getVoiceVolume.
        voiceVolume = Math.max(0, Math.min(10, volume));
        VolumeHelper.setVolumeLevel(context, voiceVolume);
    }

    @Override
    public void sendTextMessage(String text, String expand) {
        // The three send methods differ only in which of text and voiceUrl is null.
        request(new TextMessageReq(text, null, expand));
    }

    @Override
    public void sendVoiceMessage(String voiceUrl, String expand) {
        request(new TextMessageReq(null, voiceUrl, expand));
    }

    @Override
    public void sendRichMessage(String text, String voiceUrl, String expand) {
        request(new TextMessageReq(text, voiceUrl, expand));
    }

    @Override
    public void sendShutupReq(long targetFenberixId, int time, int type, int state) {
        request(new ShutupReq(targetFenberixId, time, type, state));
    }

    @Override
    public void onSignal(TlvSignal signal) {
        VideoTroopsRespondListener listener = respondListener;
        if (signal instanceof LoginResp) {
            onLoginResp((LoginResp) signal);
        } else if (signal instanceof LogoutResp) {
            onLogoutResp((LogoutResp) signal);
        } else if (signal instanceof TroopsListResp) {
            TroopsListResp resp = (TroopsListResp) signal;
            // A reply with no waiting callback is dropped. Matching assumes the server answers in
            // the order the requests were sent.
            RequestTroopsListCallback callback = troopsCallbacks.poll();
            if (callback != null) {
                callback.onTroopsListResp(resp.getResult(), resp.getMsg(), resp.getMembers());
            }
        } else if (signal instanceof TroopsChangeNotify) {
            TroopsChangeNotify notify = (TroopsChangeNotify) signal;
            // State 0 frees the member's speaker slot before the app is told of the change.
            if (notify.getState() == 0) {
                SpeakerSlots.getInstance().releaseSlot(notify.getFenberixId());
            }
            listener.onTroopsListChangeNotify(roomSeq, notify.getFenberixId(), notify.getNickname(), notify.getState());
        } else if (signal instanceof MicResp) {
            onMicResp((MicResp) signal);
        } else if (signal instanceof MicStateNotify) {
            MicStateNotify notify = (MicStateNotify) signal;
            listener.onMicStateChangeNotify(roomSeq, notify.getFenberixId(), notify.getNickname(), notify.getState());
        } else if (signal instanceof TextMessageResp) {
            TextMessageResp resp = (TextMessageResp) signal;
            listener.onSendTextMessageResp(resp.getResult(), resp.getMsg(), resp.getExpand());
        } else if (signal instanceof TextMessageNotify) {
            // The respond listener hears the message first, then the optional text listener.
            listener.onTextMessageNotify((TextMessageNotify) signal);
            if (textMessageListener != null) {
                textMessageListener.onTextMessageNotify((TextMessageNotify) signal);
            }
        } else if (signal instanceof ShutupResp) {
            listener.onShutUpMeassage((ShutupResp) signal);
        } else if (signal instanceof ShutupNotify) {
            listener.onNotifyShutUpMessage((ShutupNotify) signal);
        }
    }

    @Override
    public void onHttpError(int requestId, int responseCode, String errorReason) {
        // Authentication results reach this session through onAuthResult.
    }

    @Override
    public void onTcpError(int channelId, Exception exception) {
        if (netStateListener != null) {
            netStateListener.onNetStateUpdate(0, channelId);
        }
    }

    @Override
    public void onConnectResult(int code, String msg) {
        if (code == 0 && netStateListener != null) {
            netStateListener.onNetStateUpdate(1, RtvChannel.CHANNEL_ID);
        }
    }

    @Override
    public void onReconnecting() {
        respondListener.onReconnectStart();
    }

    @Override
    public void onReconnectSuccess() {
        respondListener.onReconnectSuccess();
    }

    @Override
    public void onReconnectFailed(int code, String msg) {
        respondListener.onReconnectFail(code, msg);
    }

    /**
     * Ends everything init() and the login started; init() must run again before any other call.
     */
    @Override
    public void destroy() {
        // Stops the looper first, then undoes the session, channel, registrations, limiter and
        // account. AuthResp and ThirdAuthResp are also unregistered, although init does not
        // register them. Pending troop list callbacks are dropped without an answer.
        ServiceRegistry registry = ServiceRegistry.getInstance();
        registry.stop();
        endSession();
        rtvChannel.close();
        for (Class<? extends TlvSignal> type : SIGNALS) {
            registry.unregister(type);
        }
        registry.unregister(AuthResp.class);
        registry.unregister(ThirdAuthResp.class);
        registry.removeReconnectListener(this);
        if (limiter != null) {
            ((Application) context).unregisterActivityLifecycleCallbacks(limiter);
            limiter = null;
        }
        AccountState.getInstance().clear();
        troopsCallbacks.clear();
        loggedIn = false;
    }
}
