/*
 * Wraps the voice-messaging SDK behind the LiteIm interface as one process-wide instance. It
 * records voice and streams the frames in batches for server-side recognition and translation,
 * plays and downloads voice files through an MD5-checked local cache, uploads files, sends text,
 * voice and rich messages through YayaRTV, runs HTTP speech recognition, and turns incoming
 * notifications into message beans. init must run first, since it builds the HTTP client,
 * recorder, players and translator the other methods use; uploadVoiceMessage and the speechDiscern
 * methods throw until it has set appId. Login callbacks fill in the user id, and destroy tears the
 * parts down and resets the flags that init and the next login set again. Upload, recognition,
 * recording-event and incoming-message results are posted to the main thread through mainHandler.
 */
package com.fenberix.extension;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.prinodor.sdk.MLog;
import com.prinodor.sdk.RTV;
import com.prinodor.sdk.YayaRTV;
import com.prinodor.sdk.account.AccountState;
import com.prinodor.sdk.tlv.protocol.message.TextMessageNotify;
import com.prinodor.sdk.util.TelephonyUtil;
import com.fenberix.extension.audio.play.AudioPlayer;
import com.fenberix.extension.audio.play.PlayListener;
import com.fenberix.extension.audio.record.RecordListener;
import com.fenberix.extension.audio.record.Recorder;
import com.fenberix.extension.audio.record.RecorderListener;
import com.fenberix.extension.audio.TextToVoiceSender;
import com.fenberix.extension.bean.PendingRequest;
import com.fenberix.extension.bean.RichMessage;
import com.fenberix.extension.bean.TextMessage;
import com.fenberix.extension.bean.TextTurnAudioRequest;
import com.fenberix.extension.bean.VoiceMessage;
import com.fenberix.extension.cache.VoiceCacheManager;
import com.fenberix.extension.storage.StoragePaths;
import com.fenberix.extension.event.EventBus;
import com.fenberix.extension.event.EventListener;
import com.fenberix.extension.event.EventPayload;
import com.fenberix.extension.event.EventRespInfo;
import com.fenberix.extension.event.MessageEvent;
import com.fenberix.extension.net.NetworkMonitor;
import com.fenberix.extension.net.UploadHttpClient;
import com.fenberix.extension.net.upload.StreamCallback;
import com.fenberix.extension.model.SendRichMessageResp;
import com.fenberix.extension.model.SendTextMessageResp;
import com.fenberix.extension.model.SendVoiceMessageResp;
import com.fenberix.extension.model.SpeechDiscernRequest;
import com.fenberix.extension.model.SpeechDiscernResp;
import com.fenberix.extension.model.UploadFileRespInfo;
import com.fenberix.extension.translate.ResultCallback;
import com.fenberix.extension.translate.VoiceTranslator;
import com.fenberix.extension.translate.provider.ApiUrlBuilder;
import com.fenberix.extension.translate.provider.OverseaTranslateProvider;
import com.fenberix.extension.translate.provider.ProductTranslateProvider;
import com.fenberix.extension.translate.provider.TestTranslateProvider;
import com.fenberix.extension.translate.model.QuerySupportLanguageRes;
import com.fenberix.extension.translate.model.QueryVoiceTranslateResultRes;
import com.fenberix.extension.translate.model.VoiceTranslateRes;
import com.fenberix.extension.utils.DownLoadUtil;
import com.fenberix.extension.utils.FileUtil;
import com.fenberix.extension.utils.JsonUtils;
import com.fenberix.extension.utils.TaskManager;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import com.fenberix.speech.config.AppConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

import yaya.tlv.util.StringUtils;

/**
 * Implements the SDK's login-success listener, so init can register this instance with YayaRTV,
 * and the LiteIm interface that callers get from getInstance; the constructor is private, so
 * getInstance is the only way to obtain an object.
 */
public class YayaLiteIM implements RTV.OnLoginSuccessListener, LiteIm {

    private static final String TAG = "YayaLiteIM";
    private static boolean initialized;
    /**
     * Set by destroy and cleared by init; while true the translation methods report an error and
     * onRecordFinish returns before registering listeners or uploading anything.
     */
    private static boolean destroyed;
    private static YayaLiteIM instance;
    private String appId;
    /**
     * Holds the id captured in onLoginSuccess, or -1 when that login reported none; TextSendind
     * puts it in requests and the uploadAndSend methods put it in the messages they build, while
     * speech recognition reads the id from AccountState instead.
     */
    private long fenberixId;
    private String loginSession;
    private Context context;
    private OnMessageNotifyListener messageListener;
    private Recorder voiceRecorder;
    private AudioPlayer playbackController;
    private VoicePlayer voicePlayer;
    /**
     * True from onRecordStart until onRecordFinish or onRecordError; the frame callbacks drop data
     * while it is false, and isRecording returns it.
     */
    private boolean recording;
    /**
     * Requested recording length in seconds, clamped to 1..300 in startVoiceRecord before
     * onRecordStart turns it into recordDeadline.
     */
    private int recordSeconds;
    /**
     * Wall-clock time in milliseconds at which the countdown in mainHandler stops the recording;
     * finish and error set it to the current time so the next tick ends the countdown.
     */
    private long recordDeadline;
    /**
     * Recognized text comes from the event with id 2 and translated text from the event with id 1;
     * both are passed to the record listener once the readiness flags show the needed events have
     * arrived.
     */
    private String discernText;
    private String translateText;
    private VoiceTranslator translator;
    /**
     * Millisecond time captured in onRecordStart and sent with every chunk upload of that
     * recording, primary and secondary alike.
     */
    private String recordSessionId;
    /**
     * Result code from the app config request; it stays -1 until a full response parses, and the
     * secondary upload channel is used only when it equals 0.
     */
    private int appResult = -1;
    /**
     * Frames buffered for the primary upload channel since the last batch went out; cleared when a
     * batch is sent, when a recording starts and after the final chunk.
     */
    private ArrayList<byte[]> primaryChunks = new ArrayList<>();
    /**
     * Frames buffered for the secondary channel, which onWbFrame fills only in mode 3 while
     * appResult is 0.
     */
    private ArrayList<byte[]> secondaryChunks = new ArrayList<>();
    private Executor threadPool = Executors.newCachedThreadPool();
    /**
     * Set to true by a stream callback's onStreamEnd, which also stops the recording, and to false
     * by onStreamFailed or a new recording; while true, frames are dropped and onRecordFinish
     * reports error -104 instead of uploading.
     */
    private boolean uploadFailed = false;
    private BlockingQueue<String> messageQueue = new LinkedBlockingQueue<>();
    private StoragePaths storagePaths;
    private UploadHttpClient httpClient;
    /**
     * Passed to the HTTP client when init creates it; afterwards NetworkChangeListener reads it to
     * decide whether a switch to mobile data is passed on to the client.
     */
    private boolean isProxy = false;
    private Map<Intent, PendingRequest> pendingIntents = new HashMap<>();
    /**
     * Track whether the recognition event (textEventReady) and the translation event
     * (voiceEventReady) of the current recording have arrived; both are reset at recording start
     * and right after the listener is given the result.
     */
    private Boolean textEventReady = false;
    private Boolean voiceEventReady = false;
    /**
     * Environment passed to init; it selects the storage paths and the translation endpoints and
     * is handed on with each text-to-voice request.
     */
    private RTV.Env env;

    /**
     * Registered with the application context in init whenever the HTTP client has to be created,
     * so network type changes reach NetworkChangeListener.
     */
    private NetworkMonitor networkMonitor = new NetworkMonitor(new NetworkChangeListener());

    private TextToVoiceSender textToVoiceSender;
    private VolumeNotifyListener volumeListener;

    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Bound to the main looper, so every Runnable posted here and every countdown message runs on
     * the main thread. The only message it handles is the recording countdown that onRecordStart
     * starts with what = 1.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Each tick compares the deadline with the current time. Example: with a 60 s limit
            // the first tick sees about 60000 ms left and reschedules itself in 1000 ms; near the
            // end, 400 ms left schedules one last tick in 400 ms, which finds remain <= 0 and
            // stops the recording if it is still running.
            long remain = recordDeadline - System.currentTimeMillis();
            if (remain <= 0) {
                // Once the deadline has passed no new message is queued, so the countdown ends
                // here even when the recording had already stopped.
                if (recording)
                    stopVoiceRecord();
            } else {
                // Waiting only for the remainder stops the recording close to the deadline instead
                // of up to a second late.
                if (remain < 1000){
                    sendMessageDelayed(obtainMessage(1), remain);
                }else {
                    sendMessageDelayed(obtainMessage(1), 1000);
                }
            }

        }
    };

    /**
     * Private so that the single instance is created only through getInstance.
     */
    private YayaLiteIM() {

    }

    /**
     * Builds a recognition request for one clip, given either a url or a local filePath with its
     * byte length; format "amr", sample rate 8000 and channel "1" are fixed, and an empty type,
     * language or duration code falls back to "0", "zh" or "6".
     */
    private SpeechDiscernRequest buildSpeechRequest(long userId, String lang, String typeCode, String url, String filePath, long length, long startTime, String durationCode) {
        SpeechDiscernRequest request = new SpeechDiscernRequest();
        request.setAppId(this.appId);
        request.setUserId(userId);
        request.setType(TextUtils.isEmpty(typeCode) ? "0" : typeCode);
        request.setFormat("amr");
        request.setSampleRate(8000);
        request.setChannel("1");
        request.setMac(TelephonyUtil.getMac(this.context));
        request.setLength(length);
        request.setLanguage(TextUtils.isEmpty(lang) ? "zh" : lang);
        request.setUrl(url);
        request.setDurationCode(TextUtils.isEmpty(durationCode) ? "6" : durationCode);
        request.setFilePath(filePath);
        request.setStartTime(startTime);
        return request;
    }

    // 上传第一路分片，长度以 data.length 为准
    private void sendVoiceChunk(byte[] data, int length, int type, int last) {
        // Every chunk carries the recordSessionId set in onRecordStart, so all chunks of one
        // recording share one id; type and last are passed through unchanged from onNbFrame and
        // onRecordFinish.
        httpClient.uploadVoiceChunk(data, data.length, type, last, recordSessionId);
    }

    // 上传第二路分片，长度以 data.length 为准
    private void sendSecondaryVoiceChunk(byte[] data, int length, int type, int last) {
        // The secondary channel sends the same session id as the primary channel for the same
        // recording.
        httpClient.uploadSecondaryVoiceChunk(data, data.length, type, last, recordSessionId);
    }

    // 将多个分片合并为一个数组
    private byte[] mergeChunks(List<byte[]> chunks) {
        // One pass sums the chunk sizes and a second copies each chunk at its running offset.
        // Example: chunks of 3 and 5 bytes give an 8-byte array with the second chunk copied at
        // offset 3. An empty list gives a zero-length array.
        int count = chunks.size();
        int[] sizes = new int[count];
        int total = 0;
        for (int index = 0; index < count; index++) {
            sizes[index] = chunks.get(index).length;
            total += sizes[index];
        }
        byte[] result = new byte[total];
        int offset = 0;
        for (int index = 0; index < count; index++) {
            System.arraycopy(chunks.get(index), 0, result, offset, sizes[index]);
            offset += sizes[index];
        }
        return result;
    }

    /**
     * Creates the instance lazily on the first call; the method is synchronized, so concurrent
     * first calls receive the same object.
     */
    public static synchronized LiteIm getInstance() {
        if (instance == null)
            synchronized (YayaLiteIM.class) {
                if (instance == null) instance = new YayaLiteIM();
            }
        return instance;
    }

    @Override
    public void init(Context context, RTV.Env env, String appId) {
        // A null context or appId throws at once, before any state changes; a null env is accepted
        // and treated as the test environment below.
        if (context == null || appId == null)
            throw new RuntimeException("context or appid is null");
        this.env = env;
        // Test storage paths are used for a null env or Test, production paths for any other
        // value.
        if (env == null || env == RTV.Env.Test) {
            storagePaths = new StoragePaths(true);
        } else {
            storagePaths = new StoragePaths(false);
        }
        this.appId = appId;
        // Keeps the application context, which lives as long as the process, rather than the
        // context passed in.
        this.context = context.getApplicationContext();

        // These parts are created only when missing, so a second init reuses them; after destroy
        // has set httpClient and voicePlayer to null, init rebuilds those two and registers the
        // network monitor again.
        if (httpClient == null) {
            MLog.d(TAG, "http news");
            // 初始化网络管理类
            httpClient = new UploadHttpClient(storagePaths, this.appId, String.valueOf(AccountState.getInstance().getFenberixId()), context, isProxy);

            //监听网络变化
            networkMonitor.register(this.context);
        }

        if (voiceRecorder == null) {
            voiceRecorder = new Recorder();
        }

        if (playbackController == null) {
            playbackController = new AudioPlayer();
        }

        if (textToVoiceSender == null) {
            textToVoiceSender = new TextToVoiceSender();
        }

        if (voicePlayer == null) {
            voicePlayer = new VoicePlayer(playbackController);
            // The VoicePlayer wraps the shared AudioPlayer, which destroy also stops on its own.
            voicePlayer.init();
        }
        // 注册登录监听器
        YayaRTV.getInstance().setOnLoginSuccessListener(this);

        // Cleared here so that translation calls and the end-of-recording upload work again after
        // destroy followed by init.
        destroyed = false;
        // 设置语音缓存目录
        VoiceCacheManager.getInstance().setDirectory(new File(storagePaths.getPath(this.context)));

        //初始化语音翻译接口调用地址

        if (env == RTV.Env.Oversea) {
            // Any other env, including null, gets the test translation endpoints.
            ApiUrlBuilder.getInstance().setConfig(new OverseaTranslateProvider());
        } else if (env == RTV.Env.Product) {
            ApiUrlBuilder.getInstance().setConfig(new ProductTranslateProvider());
        } else {
            ApiUrlBuilder.getInstance().setConfig(new TestTranslateProvider());
        }

        // Recreated on every init so it holds the HTTP client that exists now.
        translator = new VoiceTranslator(this.appId, httpClient);

        // Runs asynchronously; until its response is parsed appResult keeps its previous value, -1
        // on the first init, so a recording started before then does not use the secondary
        // channel.
        fetchAppConfig(this.appId);
    }

    private void fetchAppConfig(String appId) {

        // Posts the appId with a fresh random UUID as a form-encoded body, using an OkHttp client
        // of its own rather than the upload client.
        OkHttpClient client = new OkHttpClient();
        String data = "appid=" + appId + "&uuid=" + UUID.randomUUID().toString();
        Request request = new Request.Builder().url("https://sdkconf.voicesdk.example/speech/config/appInfo").post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), data)).build();

        // OkHttp runs these callbacks on its own thread. A failed request is ignored, which leaves
        // appResult and the client's config as they were.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String body = response.body().string();
                    AppConfig config = new AppConfig();

                    JSONObject json = new JSONObject(body);
                    // All four fields are read before appResult is assigned, so a response missing
                    // any of them throws JSONException and leaves appResult unchanged.
                    config.setResult(json.getInt("result"));
                    config.setBAppId(json.getInt("bAppId"));
                    config.setBAppKey(json.getString("bAppKey"));
                    config.setBAppSecret(json.getString("bAppSecret"));
                    appResult = json.getInt("result");

                    //保存 appconfig
                    httpClient.setAppConfig(config);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onLoginSuccess(Long fenberixId, String loginSession) {
        MLog.d(TAG, "onLoginSuccess");
        // A login ends any recording in progress before the id and session are updated; the
        // recording state is read from Recorder's static flag, not from the recording field of
        // this class.
        if (Recorder.recording.get() && voiceRecorder != null) {
            voiceRecorder.stopRecord();
        }
        // The fenberix id is captured only on the first login after init or destroy, and a null id is
        // stored as -1. Later logins only refresh the session.
        if (!initialized) {
            if (fenberixId == null) {
                fenberixId = -1l;
                MLog.e(TAG, "fenberixId is null");
            }
            this.fenberixId = fenberixId;
            MLog.d(TAG, "YvToolInit");
            initialized = true;
        }

        // Unlike the id, the session is replaced on every login.
        this.loginSession = loginSession;
    }

    @Override
    @RequiresApi(api = 9)
    public void TextSendind(String text, String expand, OnMessageNotifyListener listener) {
        // Text longer than 512 characters reports "1", and blank or null text reports "2". Neither
        // case is sent.
        if (text != null && text.length() > 512) {
            MLog.i(TAG, "Text content should not exceed 512");
            // The listener is called directly on both rejection paths, so callers pass a non-null
            // one.
            listener.onTextVoiceMeassage("1", "文字或字母数字不能超过512", null);
            return;
        }
        if (text == null || text.trim().isEmpty()) {
            MLog.i(TAG, "Text content should not exceed NULL");
            listener.onTextVoiceMeassage("2", "空格无法进行转语音", null);
            return;
        }

        // The request carries the appId, the id captured at login, the caller's text and expand,
        // and a fixed mode "2".
        TextTurnAudioRequest req = new TextTurnAudioRequest();

        req.setAppId(appId);
        req.setFenberixId(fenberixId);
        req.setText(text);
        req.setExpand(expand);
        req.setMode("2");

        MLog.i(TAG, "TextTurnAudioReq date" + req);

        // The sender runs the request over the HTTP client and is given the listener for its
        // outcome, together with the environment.
        textToVoiceSender.send(httpClient, req, listener, env);
    }


    /**
     * 删除文件，或删除文件夹中的文件
     */
    @Override
    public void deleFormPath(String path) {
        // Any exception, including the one a null path causes, is swallowed, so the caller gets no
        // sign of failure.
        try {

            File file = new File(path);

            // For a directory only its direct entries are deleted and the directory itself stays;
            // subdirectories that still hold files remain, because File.delete fails on a
            // non-empty directory.
            if (file.isDirectory()) {

                File[] files = file.listFiles();

                if (files != null) {

                    for (File f : files) {

                        f.delete();
                    }
                }

            } else {

                file.delete();
            }
        }catch (Exception e){

        }

    }

    @Override
    public boolean startVoiceRecord(String filePath, RecordListener listener, String expand) {
        // Uses mode 2 when no mode is given.
        return startVoiceRecord(filePath, 2, listener, expand);
    }

    @Override
    public boolean startVoiceRecord(String filePath, int mode, RecordListener listener, String expand) {
        // Uses a 60-second limit when no length is given.
        return startVoiceRecord(filePath, mode, 60, listener, expand);
    }

    @Override
    public boolean startVoiceRecord(String filePath, int mode, int length, final RecordListener listener, final String expand) {
        // The length is stored before the checks and clamped below: 0 becomes 60, 500 becomes 300,
        // and 45 stays 45.
        this.recordSeconds = length;
        // Any playback is stopped first, so playing and recording do not overlap.
        stopPlayVoice();

        if (filePath == null) {
            MLog.e(TAG, "filePath is null");
            if (listener != null) listener.onRecordException(-100, "filePath is null");
            return false;
        }

        // Mode 1 records locally without uploading, mode 2 streams the primary channel with type
        // 0, and mode 3 streams the primary channel with type 1 plus, when appResult is 0, the
        // secondary channel.
        if (mode != 1 && mode != 2 && mode != 3) {
            MLog.w(TAG, "mode error");
            if (listener != null) listener.onRecordException(-104, "mode error");
            return false;
        }

        //限制录音时长为1-300s
        if (this.recordSeconds < 1)
            this.recordSeconds = 60;
        else if (this.recordSeconds > 300)
            this.recordSeconds = 300;

        MLog.d(TAG, "record mode:" + mode);

        // Returns what the recorder returns on start; every later state change arrives through the
        // listener below.
        return voiceRecorder.startRecord(filePath, new RecorderListener() {
            @Override
            public void onRecordStart() {
                MLog.d(TAG, "onRecordStart");
                recording = true;
                // For modes 2 and 3 stream callbacks are installed on the HTTP client; an
                // onStreamEnd stops the recording, which leads to onRecordFinish.
                if (mode != 1) {
                    //第二路仅在 appResult 为 0 时上传
                    httpClient.setPrimaryCallback(new StreamCallback() {
                        @Override
                        public void onStreamEnd(boolean isSuccess) {
                            uploadFailed = true;
                            stopVoiceRecord();
                        }

                        @Override
                        public void onStreamFailed(boolean isSuccess, String status_msg) {
                            primaryChunks.clear();
                            uploadFailed = false;
                        }
                    });
                    if (appResult == 0) {
                        // The secondary callback is installed only once the app config has come
                        // back with result 0.
                        httpClient.setSecondaryCallback(new StreamCallback() {
                            @Override
                            public void onStreamEnd(boolean isSuccess) {
                                uploadFailed = true;
                                stopVoiceRecord();
                            }

                            @Override
                            public void onStreamFailed(boolean isSuccess, String status_msg) {
                                secondaryChunks.clear();
                                uploadFailed = false;
                            }
                        });
                    }
                }
                // Example: a 60-second limit puts the deadline 60000 ms from now, and the empty
                // message starts the countdown in mainHandler.
                recordDeadline = System.currentTimeMillis() + recordSeconds * 1000;
                mainHandler.sendEmptyMessage(1);
                if (listener != null)
                    listener.onRecordStart();
                // A new session id and emptied buffers for each recording keep its chunks apart
                // from anything left over from the previous one.
                recordSessionId = String.valueOf(System.currentTimeMillis());
                primaryChunks.clear();
                secondaryChunks.clear();
                uploadFailed = false;
                translateText = null;
                // Both flags start false, so the finish handling waits for this recording's own
                // events.
                textEventReady = voiceEventReady = false;
            }

            @Override
            public void onRecordFinish(final String path, final long length, final String expand) {
                MLog.d(TAG, "onRecordFinish : " + destroyed);
                // Clearing recording stops frame intake, and moving the deadline to now ends the
                // countdown on its next tick.
                recording = false;
                recordDeadline = System.currentTimeMillis();
                //录音结束后上传剩余的分片
                if (destroyed) return;
                // Mode 1 streams nothing, so the listener gets the path and length at once, with
                // no recognized or translated text.
                if (listener != null && mode == 1) {
                    listener.onRecordFinish(path, length, null, null, expand);
                    return;
                }
                if (listener != null && uploadFailed) {
                    //此处点击录音停止，上传失败后会停止，抛出异常给外层。
                    listener.onRecordException(-104, "分片上传失败,停止录音,请检查网络是否连接!");
                    return;
                }
                //注册信令接收-回调识别结果和文字翻译结果
                EventBus.getInstance().register(1, new EventListener() {
                    @Override
                    public void onEvent(MessageEvent event) {
                        if (event != null) {
                            MLog.d(TAG, "MessageEvent:" + event.toString());
                            //取出回包
                            EventRespInfo resp = event.getRespInfo();
                            if (resp != null) {
                                if (resp.getCode() == 0) {
                                    // On code 0 the translated text and the flags are handled on
                                    // the main thread, where the other handler also writes the
                                    // flags, so the two do not race on them.
                                    final EventPayload payload = (EventPayload) resp.getPayload();
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            voiceEventReady = true;

                                            translateText = payload.getTranslateText();
                                            //回包中拿到翻译文本，用来构建回调
                                            if (voiceEventReady && textEventReady) {
                                                if (listener != null)
                                                    listener.onRecordFinish(path, length, discernText, translateText, expand);
                                                //置回标志位
                                                voiceEventReady = false;
                                                textEventReady = false;
                                            }
                                        }
                                    });
                                } else {
                                    //code 不为 0，识别失败
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A non-zero code ends the wait at once with null
                                            // texts, without waiting for the other event.
                                            if (listener != null)
                                                listener.onRecordFinish(path, length, null, null, expand);
                                        }
                                    });

                                }
                            } else {
                                MLog.d(TAG, "RespInfo is null");
                            }
                        } else {
                            MLog.w(TAG, "event is null");
                        }
                        // The listener removes itself after its first event, even a null event or
                        // one without a response, so it handles one event per recording.
                        EventBus.getInstance().unregister(1);
                    }
                });

                // Event 2 carries the recognized text.
                EventBus.getInstance().register(2, new EventListener() {
                    @Override
                    public void onEvent(MessageEvent event) {
                        if (event != null) {
                            //取出回包
                            EventRespInfo resp = event.getRespInfo();
                            if (resp != null && resp.getCode() == 0) {
                                final EventPayload payload = (EventPayload) resp.getPayload();
                                // Stored on the event's own thread before posting; the flags are
                                // then set on the main thread.
                                discernText = payload.getDiscernText();
                                //回包中拿到识别文本，用来构建回调
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        textEventReady = true;
                                        // In mode 2 the recognition event also marks the
                                        // translation side ready, so it alone completes the
                                        // result; mode 3 also waits for event 1.
                                        if (mode == 2)
                                            voiceEventReady = true;
                                        if (textEventReady && voiceEventReady) {
                                            if (listener != null)
                                                listener.onRecordFinish(path, length, discernText, translateText, expand);
                                            //置回标志位
                                            textEventReady = false;
                                            voiceEventReady = false;
                                        }
                                    }
                                });
                            } else if (resp != null) {
                                //code 不为 0，识别失败
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (listener != null)
                                            listener.onRecordFinish(path, length, null, null, expand);
                                    }
                                });
                            }
                        }
                        // Like listener 1 it handles one event; a null event or a null response is
                        // dropped without calling the record listener.
                        EventBus.getInstance().unregister(2);
                    }
                });
                // 一路或俩路(取决于appresult)
                final byte[] primaryData = mergeChunks(primaryChunks);
                final byte[] secondaryData = mergeChunks(secondaryChunks);

                // last = 1 marks these as the final chunks; type 0 for mode 2 and type 1 for mode
                // 3 match the batches sent from onNbFrame.
                if (mode == 2) {
                    //一路录音最后的分片
                    sendVoiceChunk(primaryData, primaryData.length, 0, 1);
                } else if (mode == 3) {
                    //无论是否上传俩路。都携带最后一路
                    sendVoiceChunk(primaryData, primaryData.length, 1, 1);
                    //第二路最后的分片
                    sendSecondaryVoiceChunk(secondaryData, secondaryData.length, 1, 1);
                }
                // Cleared after sending so the buffers hold nothing between recordings;
                // onRecordStart clears them again as well.
                primaryChunks.clear();
                secondaryChunks.clear();
            }

            @Override
            public void onRecordError(int code, String status_msg) {
                MLog.d(TAG, "onRecordException " + code);
                // An error ends the recording like a finish, but sends no final chunk and
                // registers no event listener.
                recording = false;
                if (listener != null) {
                    listener.onRecordException(code, status_msg);
                }
                // Moving the deadline to now makes the next countdown tick end the loop.
                recordDeadline = System.currentTimeMillis();
            }

            @Override
            public void onNbFrame(byte[] data) {
                // Frames that arrive outside a recording or after onStreamEnd are dropped.
                if (!recording || uploadFailed) return;
                if (mode == 2 || mode == 3) {
                    primaryChunks.add(data);
                    // Primary frames are uploaded 30 at a time: the 30th frame merges frames 1 to
                    // 30 into one chunk sent with last = 0, and the next batch starts empty.
                    if (primaryChunks.size() >= 30) {
                        byte[] chunk = mergeChunks(primaryChunks);
                        primaryChunks.clear();
                        if (mode == 2) {
                            sendVoiceChunk(chunk, chunk.length, 0, 0);
                        } else if (mode == 3) {
                            sendVoiceChunk(chunk, chunk.length, 1, 0);
                        }
                    }
                }
            }

            @Override
            public void onWbFrame(byte[] data) {
                if (!recording || uploadFailed) return;
                // Secondary frames are buffered only in mode 3 with appResult 0 and go out in
                // batches of 60, also with last = 0.
                if (mode == 3 && appResult == 0) {
                    secondaryChunks.add(data);
                    if (secondaryChunks.size() >= 60) {
                        byte[] chunk = mergeChunks(secondaryChunks);
                        secondaryChunks.clear();
                        sendSecondaryVoiceChunk(chunk, chunk.length, 1, 0);
                    }
                }
            }
        }, expand);
    }

    @Override
    public boolean stopVoiceRecord() {
        // Returns the recorder's result; the final upload and the listener calls come later
        // through onRecordFinish.
        return voiceRecorder.stopRecord();
    }

    @Override
    public boolean startPlayVoice(String path, final PlayListener listener) {
        // An empty path and a missing file both report -101 and return false without touching the
        // player.
        if (TextUtils.isEmpty(path)) {
            MLog.e(TAG, "filePath is null");
            if (listener != null) listener.onPlayException(-101, "filePath is null");
            return false;
        }
        File file = new File(path);
        if (!file.exists()) {
            if (listener != null) listener.onPlayException(-101, "file not found");
            return false;
        }
        if (voicePlayer != null) {

            // Each call replaces the player's listener, so events go to the listener of the latest
            // call, including playback started by startPlayVoiceByUrl.
            voicePlayer.setListener(new VoicePlayer.VoicePlayerListener() {
                @Override
                public void onPlayError(int what, String msg, String path) {
                    if (listener != null) listener.onPlayException(what, msg);
                }

                @Override
                public void onPlayStart(String path) {
                    if (listener != null) listener.onPlayStart();
                }

                @Override
                public void onPlayComplete(String path) {
                    if (listener != null) listener.onPlayComplete();
                }
            });

            return voicePlayer.play(path);
        }

        // voicePlayer is null after destroy until init runs again.
        return false;
    }

    @Override
    public boolean stopPlayVoice() {
        // Returns false when no player exists.
        if (voicePlayer != null) return voicePlayer.stop();
        return false;
    }

    @Override
    public void downloadVoiceByUrl(String url, String md5, ResultCallback callback) {
        if (TextUtils.isEmpty(url)) {
            MLog.e(TAG, "url is null");
            if (callback != null) callback.onError(new Exception("url is null"));
            return;
        }

        // The part from the last "/" onward becomes the local file name.
        if (!url.contains("/")) {
            if (callback != null) callback.onError(new Exception("url is error-1"));
            return;
        }
        int index = url.lastIndexOf("/");
        if (index < 0) {
            if (callback != null) callback.onError(new Exception("url is error-2"));
            return;
        }

        // The substring keeps the leading slash, so it is appended to the storage path as is.
        // Example: a URL ending in ".../voice/a1.amr" gives "/a1.amr", saved as the storage
        // directory path plus "/a1.amr".
        final String name = url.substring(index);
        final String savePath = storagePaths.getPath(context) + name;

        MLog.d(TAG, "save path:" + savePath);

        File saveFile = new File(savePath);

        // An existing file is reused without downloading if md5 is empty or its MD5 matches.
        // Otherwise it is deleted and fetched again.
        if (saveFile.exists()) {
            if (TextUtils.isEmpty(md5)) {
                if (callback != null) callback.onResult(savePath);
                return;
            }
            boolean md5Matches = false;
            try {
                md5Matches = FileUtil.md5Check(md5, saveFile);
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
            }
            if (md5Matches) {
                if (callback != null) callback.onResult(savePath);
                return;
            } else {
                saveFile.delete();
            }
        }

        // The download reports through one of the two methods below; neither posts to the main
        // thread, so the callback runs on whatever thread the download uses.
        DownLoadUtil.downLoadVoiceToFile(url, savePath, new DownLoadUtil.DownLoadVoiceFileCallBack() {
            @Override
            public void DownLoadFail(String toSavePath, String failResult) {
                // A partial file left by a failed download is removed before the error is
                // reported.
                File file = new File(toSavePath);
                if (file.exists() == true) {
                    if (file.delete() == false) {
                        MLog.d(TAG, "DownLoadFail:Don't delete file:" + file.getAbsolutePath());
                    }
                }
                if (callback != null) callback.onError(new Exception(failResult));
            }

            //下载成功后校验md5
            @Override
            public void DownLoadSuccess(String localFilePath) {
                // With no md5 the download counts as good; the callback receives savePath, the
                // path chosen here, rather than localFilePath.
                if (TextUtils.isEmpty(md5)) {
                    if (callback != null) callback.onResult(savePath);
                } else {
                    File saveFile = new File(localFilePath);
                    boolean md5Matches = false;
                    try {
                        md5Matches = FileUtil.md5Check(md5, saveFile);
                    } catch (FileNotFoundException ex) {
                        ex.printStackTrace();
                    }
                    if (md5Matches) {
                        if (callback != null) callback.onResult(savePath);
                    } else {
                        // A file that fails the check is deleted and reported as an error, and it
                        // is not added to the voice cache.
                        saveFile.delete();
                        if (callback != null)
                            callback.onError(new Exception("md5 fail "));
                        return;
                    }

                }

                // Reached only when the file passed the check or no md5 was given, so only such
                // files are registered with the cache manager.
                VoiceCacheManager.getInstance().add(localFilePath);
            }

        });
    }

    @Override
    public void startPlayVoiceByUrl(String url, String md5, final PlayListener listener) {
        // Every failure here, whether a bad URL, a download error or an MD5 mismatch, is reported
        // with code -103.
        if (TextUtils.isEmpty(url)) {
            MLog.e(TAG, "url is null");
            if (listener != null) listener.onPlayException(-103, "url is null");
            return;
        }

        if (!url.contains("/")) {
            if (listener != null) listener.onPlayException(-103, "url is error-1");
            return;
        }
        int index = url.lastIndexOf("/");
        if (index < 0) {
            if (listener != null) listener.onPlayException(-103, "url is error-2");
            return;
        }

        final String name = url.substring(index);
        final String savePath = storagePaths.getPath(context) + name;

        MLog.d(TAG, "save path:" + savePath);

        File saveFile = new File(savePath);

        // This uses the same cache rule as downloadVoiceByUrl: a file is kept if md5 is empty or
        // the MD5 matches, and otherwise it is deleted before downloading.
        if (saveFile.exists()) {
            if (TextUtils.isEmpty(md5)) {
                // A cached file is played without any network request.
                startPlayVoice(savePath, listener);
                return;
            }
            boolean md5Matches = false;
            try {
                md5Matches = FileUtil.md5Check(md5, saveFile);
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
            }
            if (md5Matches) {
                startPlayVoice(savePath, listener);
                return;
            } else {
                saveFile.delete();
            }
        }

        DownLoadUtil.downLoadVoiceToFile(url, savePath, new DownLoadUtil.DownLoadVoiceFileCallBack() {
            @Override
            public void DownLoadFail(String toSavePath, String failResult) {
                File file = new File(toSavePath);
                if (file.exists() == true) {
                    if (file.delete() == false) {
                        MLog.d(TAG, "DownLoadFail:Don't delete file:" + file.getAbsolutePath());
                    }
                }
                // The failure text from the download is not passed on; the listener gets the fixed
                // message "DownLoad Fail".
                if (listener != null) listener.onPlayException(-103, "DownLoad Fail");
                return;
            }


            @Override
            public void DownLoadSuccess(String localFilePath) {
                if (!TextUtils.isEmpty(md5)) {
                    File saveFile = new File(localFilePath);
                    boolean md5Matches = false;
                    try {
                        md5Matches = FileUtil.md5Check(md5, saveFile);
                    } catch (FileNotFoundException ex) {
                        ex.printStackTrace();
                    }
                    if (md5Matches) {
                    } else {
                        saveFile.delete();
                        if (listener != null) listener.onPlayException(-103, "MD5 check fail");
                        return;
                    }
                }
                // The downloaded file is played and then registered with the voice cache, as in
                // downloadVoiceByUrl.
                startPlayVoice(localFilePath, listener);
                VoiceCacheManager.getInstance().add(localFilePath);
            }
        });

    }

    @Override
    public void setVolumeNotifyListener(VolumeNotifyListener listener) {
        this.volumeListener = listener;
    }

    public VolumeNotifyListener getVolumeNotifyListener() {
        return volumeListener;
    }

    @Override
    public void setIsProxy(boolean isProxy) {
        MLog.i(TAG, "IM_setIsProxy:" + isProxy);
        // Within this class the value reaches the HTTP client only when init creates the client
        // and through NetworkChangeListener, so it is set before init for the client to be built
        // with it.
        this.isProxy = isProxy;
    }

    @Override
    public void setMaxVoiceCacheSize(int size) {
        VoiceCacheManager.getInstance().setMaxSize(size);
    }

    @Override
    public void sendShutupReq(long targetFenberixId, int time, int type, int state) {
        YayaRTV.getInstance().sendShutupReq(targetFenberixId, time, type, state);
    }

    @Override
    public void sendTextMessage(String text, String expand, final SendTextMessageCallBack callback) {
        // One response object is filled for whichever outcome applies.
        final SendTextMessageResp response = new SendTextMessageResp();

        // A null text with a callback present is rejected with result -2.
        if (text == null && callback != null) {
            MLog.d(TAG, "text is null");
            response.setResult(-2);
            response.setExpand(expand);
            response.setMsg("text is null");
            callback.onSendTextMessage(response);
            return;
        }
        // A null expand is sent as an empty string.
        if (expand == null) {
            MLog.d(TAG, "expand is null");
            expand = "";
        }


        //调用即发送消息，无需等待回调，立刻执行接下来的操作
        YayaRTV.getInstance().sendTextMessage(text, expand);
        // Success is reported right after handing the message to YayaRTV, so result 0 means it was
        // passed on, not that delivery was confirmed.
        if (callback != null) {
            response.setResult(0);
            response.setText(text);
            response.setExpand(expand);
            response.setMsg("发送成功");
            callback.onSendTextMessage(response);
        }
    }

    @Override
    public void sendVoiceMessage(String url, final long length, String expand, final SendVoiceMessageCallBack callback) {
        // Result codes: -1 for a null url, -3 for a failed upload, 0 once the message is passed to
        // YayaRTV.
        final SendVoiceMessageResp response = new SendVoiceMessageResp();

        if (url == null && callback != null) {
            MLog.d(TAG, "url is null");
            response.setVoiceDuration(length);
            response.setVoiceUrl(url);
            response.setResult(-1);
            response.setExpand(expand);
            response.setMsg("file path is null");
            callback.onSendVoiceMessage(response);
            return;
        }

        // A url that names an existing local file is uploaded first and sent by the returned file
        // id; any other value is sent as given.
        File file = new File(url);
        if (file.exists()) {
            MLog.d(TAG, "url is file path");
            uploadVoiceMessage(url, new UploadVoiceMessageCallback() {
                @Override
                public void onUploadVoiceMessageFail(int resp, String msg) {
                    if (callback != null) {
                        response.setVoiceDuration(length);
                        response.setVoiceUrl(url);
                        response.setResult(-3);
                        response.setExpand(expand);
                        response.setMsg(msg);
                        callback.onSendVoiceMessage(response);
                    }
                }

                @Override
                public void onUploadVoiceMessageSuccess(UploadFileRespInfo resp) {
                    if (resp != null && resp.getFile_id() != null) {
                        // The file id and length are joined with "|". Example: file id "f9" and
                        // length 5 give "01|f9|5|", which getVoiceMessage splits back into id and
                        // duration.
                        String voiceUrl = "01|" + resp.getFile_id() + "|" + length + "|";

                        YayaRTV.getInstance().sendVoiceMessage(voiceUrl, expand);
                        if (callback != null) {
                            response.setVoiceDuration(length);
                            response.setVoiceUrl(resp.getFile_id());
                            response.setResult(0);
                            response.setExpand(expand);
                            response.setMsg("发送成功");
                            callback.onSendVoiceMessage(response);
                        }
                    } else {
                        // An upload response without a file id takes the failure path, so the
                        // callback sees result -3 with message "file id is null".
                        onUploadVoiceMessageFail(-1, "file id is null");
                    }
                }
            });
        } else {
            // The url is not a local file, so it is used as the file id directly.
            final String voiceUrl = "01|" + url + "|" + length + "|";
            YayaRTV.getInstance().sendVoiceMessage(voiceUrl, expand);
            if (callback != null) {
                response.setVoiceDuration(length);
                response.setVoiceUrl(url);
                response.setResult(0);
                response.setExpand(expand);
                response.setMsg("发送成功");
                callback.onSendVoiceMessage(response);
            }
        }

    }

    @Override
    public void sendRichMessage(String text, String url, long length, String expand, final SendRichMessageCallBack callback) {

        // Follows sendVoiceMessage with text added; a null url reports -1 and a null text -2.
        final SendRichMessageResp response = new SendRichMessageResp();

        if (url == null && callback != null) {
            MLog.d(TAG, "url is null");
            response.setVoiceDuration(length);
            response.setVoiceUrl(url);
            response.setResult(-1);
            response.setExpand(expand);
            response.setMsg("file path is null");
            response.setText(text);
            callback.onSendRichMessage(response);
            return;
        }

        // A negative length is sent as 0.
        if (length < 0) {
            MLog.d(TAG, "length is < 0");
            length = 0;
        }

        if (text == null && callback != null) {
            MLog.d(TAG, "text is null");
            response.setVoiceDuration(length);
            response.setVoiceUrl(url);
            response.setResult(-2);
            response.setExpand(expand);
            response.setMsg("text is null");
            response.setText(text);
            callback.onSendRichMessage(response);
            return;
        }

        if (expand == null) {
            MLog.d(TAG, "expand is null");
            expand = "";
        }

        // expand and length are reassigned above, so they are not effectively final; these copies
        // are what the anonymous callback can capture.
        final String expand_final = expand;

        File file = new File(url);
        if (file.exists()) {
            MLog.d(TAG, "url is file path");
            final long length_final = length;
            uploadVoiceMessage(url, new UploadVoiceMessageCallback() {
                @Override
                public void onUploadVoiceMessageFail(int resp, String msg) {
                    if (callback != null) {
                        response.setVoiceDuration(length_final);
                        response.setVoiceUrl(url);
                        response.setResult(-3);
                        response.setExpand(expand_final);
                        response.setMsg(msg);
                        response.setText(text);
                        callback.onSendRichMessage(response);
                    }
                }

                @Override
                public void onUploadVoiceMessageSuccess(UploadFileRespInfo resp) {
                    if (resp != null && resp.getFile_id() != null) {
                        // Same "01|id|length|" reference as sendVoiceMessage, sent together with
                        // the text.
                        String voiceUrl = "01|" + resp.getFile_id() + "|" + length_final + "|";
                        YayaRTV.getInstance().sendRichMessage(text, voiceUrl, expand_final);
                        if (callback != null) {
                            response.setVoiceDuration(length_final);
                            response.setVoiceUrl(resp.getFile_id());
                            response.setResult(0);
                            response.setExpand(expand_final);
                            response.setMsg("发送成功");
                            response.setText(text);
                            callback.onSendRichMessage(response);
                        }
                    } else {
                        onUploadVoiceMessageFail(-1, "file id is null");
                    }
                }
            });
        } else {
            final String voiceUrl = "01|" + url + "|" + length + "|";
            YayaRTV.getInstance().sendRichMessage(text, voiceUrl, expand);
            if (callback != null) {
                response.setVoiceDuration(length);
                response.setVoiceUrl(url);
                response.setResult(0);
                response.setExpand(expand);
                response.setMsg("发送成功");
                response.setText(text);
                callback.onSendRichMessage(response);
            }
        }

    }

    @Override
    public void uploadVoiceMessage(String file, final UploadVoiceMessageCallback callback) {
        // Throws when init has not set appId.
        ensureInitialized();
        MLog.d(TAG, "upload Voice file: " + file);

        // An empty path throws instead of reaching the callback.
        if (StringUtils.isEmpty(file)) {
            throw new NullPointerException("null file path");
        }

        // A web URL ending in ".amr" counts as already uploaded: the URL itself is reported as the
        // file id, with no network request.
        if (Patterns.WEB_URL.matcher(file).matches() && file.endsWith(".amr")) {
            MLog.d(TAG, "uploadVoiceMessage: filePath is url");
            if (callback != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        UploadFileRespInfo info = new UploadFileRespInfo();
                        info.setFile_id(file);
                        callback.onUploadVoiceMessageSuccess(info);
                    }
                });
            }
            return;
        }

        final File f = new File(file);
        // A missing file reports -4 through the main thread.
        if (!f.exists()) {
            if (callback != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onUploadVoiceMessageFail(-4, "file not found");
                    }
                });
            }
        } else {
            uploadFile(file, callback);
        }
    }

    private void uploadFile(final String file, final UploadVoiceMessageCallback callback){
        // Both outcomes are posted to the main thread: -2 for a network failure, -1 for a body
        // that does not parse as UploadFileRespInfo.
        httpClient.upload(file, new Callback(){
            @Override
            public void onFailure(Call call, final IOException e) {
                MLog.e(TAG, "upload Fail:" + e.toString());
                MLog.e(TAG, "upload Fail -- > url:" + call.request().url().toString());
                final int uploadVoiceResp = call == null ? -3 : -2;
                if (callback != null)
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onUploadVoiceMessageFail(uploadVoiceResp, e.getMessage());
                        }
                    });
                else
                    MLog.d(TAG, "callback is null");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                MLog.d(TAG, "upload Success");
                // The body is read in full before the response is closed, since it cannot be read
                // after closing.
                final String rsp = response.body().string();
                response.close();
                final UploadFileRespInfo info = JsonUtils.fromJson(rsp, UploadFileRespInfo.class);
                if (info == null) {
                    if (callback != null)
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onUploadVoiceMessageFail(-1, "unresolved json");
                            }
                        });
                    else
                        MLog.d(TAG, "callback is null");
                    return;
                }
                MLog.d(TAG, "resp:" + info.toString());
                if (callback != null)
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onUploadVoiceMessageSuccess(info);
                        }
                    });
                else
                    MLog.d(TAG, "callback is null");
            }
        });
    }



    @Override
    public void querySupportLang(String from, String to, ResultCallback<QuerySupportLanguageRes> callback) {
        // The translation calls need a translator from init and no destroy since; otherwise the
        // callback gets "voice translate have not init".
        if (translator != null && !destroyed) {
            translator.querySupportLanguages(from, to, callback);
        } else {
            if (callback != null) {
                callback.onError(new Exception("voice translate have not init"));
                return;
            }
        }
    }

    @Override
    public void translateVoice(String src_url, String from_lang_name, String to_lang_name, String duration, String expand, ResultCallback<VoiceTranslateRes> callback) {
        if (translator != null && !destroyed) {
            // The request goes ahead when at least one of the two language names is given.
            if (from_lang_name != null || to_lang_name != null) {
                translator.translateVoiceFile(src_url, from_lang_name, to_lang_name, duration, expand, callback);
            } else {
                if (callback != null) {
                    callback.onError(new Exception("from and to is null"));
                    return;
                }
            }
        } else {
            if (callback != null) {
                callback.onError(new Exception("voice translate have not init"));
                return;
            }
        }
    }

    @Override
    public void queryVoiceTranslateResult(String transid, String delete, ResultCallback<QueryVoiceTranslateResultRes> callback) {
        if (translator != null && !destroyed) {
            translator.queryTranslateResult(transid, delete, callback);
        } else {
            if (callback != null) {
                callback.onError(new Exception("voice translate have not init"));
                return;
            }
        }
    }

    @Override
    public void destroy() {
        // Set first, so an onRecordFinish caused by stopping the recorder returns before
        // registering listeners or uploading.
        destroyed = true;

        if (voiceRecorder != null) {
            voiceRecorder.stopRecord();
        }

        if (playbackController != null) {
            // The shared AudioPlayer is stopped in addition to releasing the VoicePlayer that
            // wraps it.
            playbackController.stop();
        }

        if (voicePlayer != null) {
            voicePlayer.release();
            voicePlayer = null;
        }

        if (httpClient != null) {
            // With the client cleared, the next init creates a new one and registers the network
            // monitor again.
            httpClient = null;
            MLog.d(TAG, "http destroy");
        }

        MLog.d(TAG, "YvToolRelease");
        // Clearing this makes the next login store the fenberix id again.
        initialized = false;
        // Removes any event listeners still waiting from an unfinished recording.
        EventBus.getInstance().clear();
        if (translator != null) {
            // Pending translations are cancelled and the translator dropped; init creates a new
            // one.
            translator.cancelTranslate();
            translator = null;
        }
        TaskManager.getInstance().cancelAll();
    }

    @Override
    public boolean isRecording() {
        return recording;
    }

    @Override
    public boolean isPlaying() {
        if (voicePlayer != null) return voicePlayer.isPlaying();
        return false;
    }

    @Override
    public void setOnMessageNotifyListener(OnMessageNotifyListener listener) {
        // The field is read again when each notification arrives, so a later call changes the
        // target for new notifications; the YayaRTV listener is replaced on every call.
        messageListener = listener;
        YayaRTV.getInstance().setOnTextMessageNotifyListener(new RTV.OnTextMessageNotifyListener() {
            @Override
            public void onTextMessageNotify(TextMessageNotify textMessageNotify) {
                // Notifications are sorted by the fields they carry: text and rich text make a
                // rich message, rich text alone a voice message, text alone a text message, and
                // one with neither is ignored.
                if (textMessageNotify.getText() != null && textMessageNotify.getRichText() != null) {
                    final RichMessage richMessage = YayaLiteIM.getInstance().getRichMessage(textMessageNotify);
                    // A rich text that does not parse gives null, and the notification is dropped.
                    if (richMessage == null) return;
                    // The message id is the local receive time in milliseconds, so two
                    // notifications in the same millisecond get the same id.
                    richMessage.setMsgId(System.currentTimeMillis());
                    if (messageListener == null) return;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            messageListener.onRichMessage(richMessage);
                        }
                    });
                } else if (textMessageNotify.getRichText() != null) {
                    final VoiceMessage voiceMessage = YayaLiteIM.getInstance().getVoiceMessage(textMessageNotify);
                    if (voiceMessage == null) return;
                    voiceMessage.setMsgId(System.currentTimeMillis());
                    if (messageListener == null) return;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            messageListener.onVoiceMessage(voiceMessage);
                        }
                    });
                } else if (textMessageNotify.getText() != null) {
                    final TextMessage textMessage = YayaLiteIM.getInstance().getTextMessage(textMessageNotify);
                    // getText() is non-null on this branch, so getTextMessage cannot return null
                    // here.
                    textMessage.setMsgId(System.currentTimeMillis());
                    if (messageListener == null) return;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            messageListener.onTextMessage(textMessage);
                        }
                    });
                } else {
                    return;
                }
            }
        });

    }

    @Override
    public TextMessage getTextMessage(TextMessageNotify textMessageNotify) {
        // Returns null for a missing notification or text; otherwise copies room, sender, text,
        // time and expand.
        if (textMessageNotify == null) {
            MLog.d(TAG, "TextMessageNotify is null");
            return null;
        }
        if (textMessageNotify.getText() == null) {
            MLog.d(TAG, "Text is null");
            return null;
        }

        TextMessage message = new TextMessage();
        message.setRoomId(textMessageNotify.getTroopsId());
        message.setFenberixId(textMessageNotify.getFenberixId());
        message.setText(textMessageNotify.getText());
        message.setTime(textMessageNotify.getTime());
        message.setExpand(textMessageNotify.getExpand());

        return message;
    }

    @Override
    public VoiceMessage getVoiceMessage(TextMessageNotify textMessageNotify) {
        if (textMessageNotify == null) {
            MLog.d(TAG, "TextMessageNotify is null");
            return null;
        }
        if (textMessageNotify.getRichText() == null) {
            MLog.d(TAG, "RichText is null");
            return null;
        }
        // Example: "01|f9|5|" splits into "01", "f9" and "5", because String.split drops trailing
        // empty strings; the second field becomes the file URL and the third the duration.
        String[] vars = textMessageNotify.getRichText().split("\\|");
        Long duration = parseRichTextDuration(vars);
        if (duration == null) {
            MLog.d(TAG, "RichText is malformed");
            return null;
        }

        VoiceMessage message = new VoiceMessage();
        message.setRoomId(textMessageNotify.getTroopsId());
        message.setFenberixId(textMessageNotify.getFenberixId());
        // vars has at least three fields here, as parseRichTextDuration has checked.
        message.setFileUrl(vars[1]);
        message.setDuration(duration);
        message.setTime(textMessageNotify.getTime());
        message.setExpand(textMessageNotify.getExpand());

        return message;
    }

    @Override
    public RichMessage getRichMessage(TextMessageNotify textMessageNotify) {
        if (textMessageNotify == null) {
            MLog.d(TAG, "TextMessageNotify is null");
            return null;
        }
        if (textMessageNotify.getRichText() == null) {
            MLog.d(TAG, "RichText is null");
            return null;
        }
        // Both text and rich text are required, matching the branch in setOnMessageNotifyListener
        // that calls this.
        if (textMessageNotify.getText() == null) {
            MLog.d(TAG, "Text is null");
            return null;
        }

        String[] vars = textMessageNotify.getRichText().split("\\|");
        Long duration = parseRichTextDuration(vars);
        if (duration == null) {
            MLog.d(TAG, "RichText is malformed");
            return null;
        }

        RichMessage message = new RichMessage();
        message.setText(textMessageNotify.getText());
        message.setRoomId(textMessageNotify.getTroopsId());
        message.setFenberixId(textMessageNotify.getFenberixId());
        message.setFileUrl(vars[1]);
        message.setDuration(duration);
        message.setTime(textMessageNotify.getTime());
        message.setExpand(textMessageNotify.getExpand());

        return message;
    }

    private static Long parseRichTextDuration(String[] vars) {
        // Returns null for fewer than three fields or a non-numeric third field, as with "01|f9"
        // or "01|f9|x".
        if (vars == null || vars.length < 3) {
            return null;
        }
        try {
            return Long.valueOf(vars[2]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Maps the language enum to the code sent in recognition requests; null and any unmatched
     * value give "zh".
     */
    private String languageCode(LANGUAGE language) {
        String code = "zh";
        if (language == null || language == LANGUAGE.Chinese) {
            code = "zh";
        } else if (language == LANGUAGE.English) {
            code = "en";
        } else if (language == LANGUAGE.Cantonese) {
            code = "ct";
        }
        return code;
    }

    /**
     * Null and any unmatched value give "0".
     */
    private String typeCode(TYPE type) {
        String code = "0";
        if (type == null || type == TYPE.SimplifiedChinese) {
            code = "0";
        } else if (type == TYPE.TraditionalChinese) {
            code = "1";
        }
        return code;
    }

    /**
     * A null duration and any unmatched value give "6", the same code as OneWeek.
     */
    private String durationCode(DURATION duration) {
        String code = "6";
        if (duration != null) {
            if (duration == DURATION.Permanent) {
                code = "0";
            } else if (duration == DURATION.OneYear) {
                code = "1";
            } else if (duration == DURATION.SixMonth) {
                code = "2";
            } else if (duration == DURATION.ThreeMonth) {
                code = "3";
            } else if (duration == DURATION.OneMonth) {
                code = "4";
            } else if (duration == DURATION.TwoWeek) {
                code = "5";
            } else if (duration == DURATION.OneWeek) {
                code = "6";
            } else if (duration == DURATION.ThreeDay) {
                code = "7";
            } else if (duration == DURATION.OneDay) {
                code = "8";
            } else if (duration == DURATION.SixHour) {
                code = "9";
            }
        }
        return code;
    }

    @Override
    public void uploadAndSendVoiceMessage(final String filePath, final long length, final UploadAndSendVoiceMessageCallBack callback) {
        // The file's MD5 becomes the expand value of the sent message; a missing file ends here
        // with onSendFail.
        String md5 = "";
        try {
            md5 = FileUtil.getMd5ByFile(new File(filePath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if (callback != null) callback.onSendFail("file not found exception");
            return;
        }
        // A null MD5 is sent as an empty expand.
        if (md5 == null) md5 = "";
        final String expand = md5;
        uploadVoiceMessage(filePath, new UploadVoiceMessageCallback() {
            @Override
            public void onUploadVoiceMessageFail(int code, String message) {
                if (callback != null) callback.onSendFail(message);
            }

            @Override
            public void onUploadVoiceMessageSuccess(UploadFileRespInfo info) {
                if (info == null || info.getFile_id() == null) {
                    if (callback != null) callback.onSendFail("url is null");
                } else {
                    // The file id is passed as url with no callback; unless it names an existing
                    // local file, sendVoiceMessage sends it straight away.
                    sendVoiceMessage(info.getFile_id(), length, expand, null);
                    if (callback != null) {
                        // The reported message is built here from the upload result and the local
                        // time, not from any server reply.
                        VoiceMessage message = new VoiceMessage();
                        message.setFenberixId(fenberixId);
                        message.setFileUrl(info.getFile_id());
                        message.setDuration(length);
                        message.setTime(System.currentTimeMillis());
                        message.setExpand(expand);
                        callback.onSendSuccess(message);
                    }
                }
            }
        });
    }

    @Override
    public void uploadAndSendRichMessage(final String filePath, final long length, final UploadAndSendRichMessageCallBack callback) {
        String md5 = "";
        try {
            md5 = FileUtil.getMd5ByFile(new File(filePath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if (callback != null) callback.onSendFail("file not found exception");
            return;
        }
        if (md5 == null) md5 = "";
        final String expand = md5;
        // Recognition runs on the local file before upload, with Chinese, SimplifiedChinese and
        // SixHour settings; a failure at either step goes to onSendFail.
        speechDiscern(LANGUAGE.Chinese, TYPE.SimplifiedChinese, filePath, DURATION.SixHour, new SpeechDiscernCallback() {
            @Override
            public void onSpeechDiscernFail(int code, String message) {
                if (callback != null) callback.onSendFail(message);
            }

            @Override
            public void onSpeechDiscernSuccess(final SpeechDiscernResp resp, String discernExpand) {
                uploadVoiceMessage(filePath, new UploadVoiceMessageCallback() {
                    @Override
                    public void onUploadVoiceMessageFail(int code, String message) {
                        if (callback != null) callback.onSendFail(message);
                    }

                    @Override
                    public void onUploadVoiceMessageSuccess(UploadFileRespInfo info) {
                        if (info == null || info.getFile_id() == null) {
                            if (callback != null) callback.onSendFail("url is null");
                        } else {
                            // The recognized content becomes the text of the rich message.
                            String text = resp.getContent();
                            sendRichMessage(text, info.getFile_id(), length, expand, null);
                            if (callback != null) {
                                RichMessage message = new RichMessage();
                                message.setFenberixId(fenberixId);
                                message.setFileUrl(info.getFile_id());
                                message.setDuration(length);
                                message.setText(text);
                                message.setTime(System.currentTimeMillis());
                                message.setExpand(expand);
                                callback.onSendSuccess(message);
                            }
                        }
                    }
                });
            }
        }, "1234");
    }

    @Override
    public void speechDiscernByUrl(LANGUAGE language, TYPE type, String url, DURATION duration, final SpeechDiscernCallback callback, String expand) {
        MLog.d(TAG, "speechDiscernByUrl url=" + url);
        // Throws before any request when init has not run.
        ensureInitialized();

        // Recognition needs a fenberix id from AccountState. Without one it reports -1 on the main
        // thread.
        final Long yid = AccountState.getInstance().getFenberixId();
        if (yid == null) {
            if (callback != null) mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSpeechDiscernFail(-1, "fenberixId not authenticated");
                }
            });
            return;
        }

        final String lang = languageCode(language);
        final String typeCode = typeCode(type);
        final String durationCode = durationCode(duration);

        // Recognition by URL sends no file path and a length of 0.
        SpeechDiscernRequest request = buildSpeechRequest(yid, lang, typeCode, url, null, 0, 0, durationCode);
        httpClient.sendSpeechDiscern(request, new DiscernResponseHandler(callback, url, expand));
    }

    /**
     * 校验是否已初始化
     */
    private void ensureInitialized() {
        // appId is assigned only in init, so null means init has not run.
        if (appId == null) {
            throw new RuntimeException("YayaLiteIM not initialized");
        }
    }

    @Override
    public void speechDiscern(final LANGUAGE language, final TYPE type, final String filePath, final DURATION duration, final SpeechDiscernCallback callback, String expand) {
        MLog.d(TAG, "speechDiscern filePath=" + filePath);
        ensureInitialized();
        // A missing file reports -5 on the main thread.
        final File file = new File(filePath);
        if (!file.exists()) {
            if (callback != null) mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSpeechDiscernFail(-5, "Not Found Voice File");
                }
            });
            return;
        }
        final Long yid = AccountState.getInstance().getFenberixId();
        if (yid == null) {
            if (callback != null) mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSpeechDiscernFail(-1, "fenberixId not authenticated");
                }
            });
            return;
        }

        final String lang = languageCode(language);
        final String typeCode = typeCode(type);
        final String durationCode = durationCode(duration);
        // The file size in bytes is sent as the length.
        final long length = file.length();

        final SpeechDiscernRequest request = buildSpeechRequest(yid, lang, typeCode, null, filePath, length, 0, durationCode);
        // The outcome comes back through DiscernResponseHandler.
        httpClient.sendSpeechDiscern(request, new DiscernResponseHandler(callback, filePath, expand));



    }

    //网络变化监听
    private class NetworkChangeListener implements NetworkMonitor.NetworkListener {
        @Override
        public void onNetworkChange(int type) {
            // Type 1 clears the mobile-network setting on the client; type 2 sets it only when
            // isProxy is on; other types are ignored.
            switch (type) {
                case 1:
                    Log.i("proxy123", "WIFI_NET_CONNECT");
                    if (httpClient != null)
                        httpClient.setMobileNetwork(false);
                    break;
                case 2:
                    Log.i("proxy123", "MOBILE_NET_CONNECT");
                    if (isProxy && httpClient != null) {
                        httpClient.setMobileNetwork(true);
                    }
                    break;
            }
        }

    }

    /**
     * Turns the recognition HTTP response into one callback on the main thread: -2 for a network
     * failure, -3 for an empty body, -4 for a body that does not parse, otherwise the server's
     * result, where 0 means success.
     */
    private class DiscernResponseHandler implements Callback {
        LiteIm.SpeechDiscernCallback callback;
        String source;
        String expandText;

        DiscernResponseHandler(LiteIm.SpeechDiscernCallback callback, String source, String expandText) {
            this.callback = callback;
            this.source = source;
            this.expandText = expandText;
        }

        @Override
        public void onFailure(Call call, final IOException e) {
            MLog.e(TAG, "SpeechDiscernFailure:" + e.getMessage());
            if (callback != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSpeechDiscernFail(-2, e.getMessage());
                    }
                });
            }
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            MLog.d(TAG, "discern onResponse");
            // The body is read in full before the response is closed.
            final String body = response.body().string();
            response.close();

            if (TextUtils.isEmpty(body)) {
                if (callback != null)
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSpeechDiscernFail(-3, "null response");
                        }
                    });
                return;
            }

            MLog.d(TAG, "onResponse:" + body);

            final SpeechDiscernResp discernResp = JsonUtils.fromJson(body, SpeechDiscernResp.class);
            if (discernResp == null) {
                if (callback != null)
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSpeechDiscernFail(-4, "bad response");
                        }
                    });
                return;
            }

            if (callback != null)
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The result check runs on the main thread with the callback; any non-zero
                        // result is passed on with the server's message.
                        if (discernResp.getResult() == 0) {
                            callback.onSpeechDiscernSuccess(discernResp, expandText);
                        } else {
                            callback.onSpeechDiscernFail(discernResp.getResult(), discernResp.getMsg());
                        }
                    }
                });
        }
    }

}
