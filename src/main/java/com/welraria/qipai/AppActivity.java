/*
 * Hosts the Cocos2d-x game and bridges it to Android services: sleep control, clipboard, WeChat
 * login and share, location, IAppPay payment, photo pick and crop, battery and Wi-Fi levels,
 * launch-URI queries, and Yaya voice chat and voice messages. Static entry points start platform
 * work, mostly on the UI thread, and results come back through the private native methods, each
 * posted with runOnGLThread so the game receives them on its render thread. All of this shares
 * static state: myActivity and api are set in onCreate and must exist before any entry point runs.
 * yvOpen must run before the other yv methods, since it initialises both voice objects and sets
 * the recording path. Broadcast receivers are registered in onResume and removed in onPause.
 */
package com.welraria.qipai;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;

import com.iapppay.interfaces.callback.IPayResultCallback;
import com.iapppay.sdk.main.IAppPay;
import com.welraria.qipai.jh.R;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.prinodor.sdk.RTV;
import com.prinodor.sdk.RequestTroopsListCallback;
import com.prinodor.sdk.VideoTroopsRespondListener;
import com.prinodor.sdk.YayaNetStateListener;
import com.prinodor.sdk.YayaRTV;
import com.prinodor.sdk.tlv.protocol.message.ShutupNotify;
import com.prinodor.sdk.tlv.protocol.message.ShutupResp;
import com.prinodor.sdk.tlv.protocol.message.TextMessageNotify;
import com.fenberix.extension.YayaLiteIM;
import com.fenberix.extension.audio.play.PlayListener;
import com.fenberix.extension.audio.record.RecordListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class AppActivity extends Cocos2dxActivity {
    /**
     * Set in onCreate; every static method dereferences it, so calling one before onCreate throws
     * NullPointerException.
     */
    private static Cocos2dxActivity myActivity;
    /**
     * Non-null exactly while the screen lock is held, which is how disableSleep and enableSleep
     * pair up.
     */
    private static PowerManager.WakeLock wakeLock = null;

    private IntentFilter batteryIntentFilter;
    /**
     * Battery charge in percent, kept by batteryIntentReceiver; it reads 100 until the first
     * broadcast arrives.
     */
    public static int batteryLevel = 100;
    private IntentFilter wifiIntentFilter;
    /**
     * Current Wi-Fi RSSI plus 100, so -60 dBm is stored as 40; it reads 100 until the first Wi-Fi
     * state broadcast.
     */
    public static int wifiLevel = 100;
    /**
     * Non-null only between beginLocation registering it and endLocation or onDestroy removing it,
     * together with locationManager.
     */
    public static LocationListener locationListener = null;
    private static LocationManager locationManager = null;
    /**
     * Last fix given to the listener; the GL-thread runnable reads it when it runs, not when the
     * fix arrived.
     */
    public static Location curLocation = null;
    public static String locationProvider = null;
    /**
     * Encoded query of a launch URI whose scheme matches kxSchemeName; getStartQuery hands it out
     * once and clears it.
     */
    private static String startQuery = "";

    private static String DEBUG_TAG = "Qipai";

    /**
     * Compared with the scheme of the launching or new intent's URI in onCreate and onNewIntent.
     */
    public static String kxSchemeName = "jhqipai";
    public static String kxPackageName = "com.welraria.qipai.jh";

    /**
     * Battery broadcasts give a raw level and a scale; multiplying before dividing keeps integer
     * precision, e.g. level 45 of scale 50 gives 45*100/50 = 90.
     */
    private BroadcastReceiver batteryIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();
            if(Intent.ACTION_BATTERY_CHANGED.equals(act))
            {
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                batteryLevel = level*100/scale;
            }
        }
    };

    private BroadcastReceiver wifiIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
            switch(state)
            {
            case WifiManager.WIFI_STATE_DISABLED:
                break;
            case WifiManager.WIFI_STATE_DISABLING:
                break;
            case WifiManager.WIFI_STATE_ENABLED:
                break;
            case WifiManager.WIFI_STATE_ENABLING:
                break;
            }

            // The level is re-read from the current connection on every Wi-Fi state broadcast,
            // whatever state it reports; an RSSI of -55 is stored as 45.
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            wifiLevel = info.getRssi() + 100;
        }
    };

    public static String aibeiAppId = "YOUR_AIBEI_APP_ID";

    public static String wechatAppId = "YOUR_WECHAT_APP_ID";
    /**
     * Created and registered in onCreate; the WeChat methods below all send through it.
     */
    private static IWXAPI api;

    /**
     * Acquires one lock and stores it in wakeLock; a call while it is held does nothing, so the
     * enableSleep that follows releases it.
     */
    public static void disableSleep() {
        if(wakeLock != null)
            return;
        PowerManager pm = (PowerManager)myActivity.getSystemService(Context.POWER_SERVICE);
        // SCREEN_BRIGHT keeps the screen on at full brightness, and ON_AFTER_RELEASE makes the
        // screen stay on a little longer after release.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "PowerManagerWakeLock");
        wakeLock.acquire();
    }

    /**
     * Releases the lock and clears the field, so the next disableSleep acquires a fresh one; it
     * does nothing when no lock is held.
     */
    public static void enableSleep() {
        if(wakeLock != null)
        {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * The clipboard write is posted to the UI thread, so this may be called from any thread; the
     * clip is labelled "Shared String".
     */
    public static void copyString(final String text) {
        Log.w(DEBUG_TAG, String.format("copy string = %s", text));
        myActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboard = (ClipboardManager)myActivity.getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Shared String", text);
                clipboard.setPrimaryClip(clip);
            }
        });
    }

    /**
     * Returns 1 only when WeChat is installed and its supported API level reaches
     * TIMELINE_SUPPORTED_SDK_INT; an older install counts as not installed and returns 0.
     */
    public static int isWechatInstalled() {
        boolean isInstall = api.isWXAppInstalled();
        int ver = api.getWXAppSupportAPI();
        if(isInstall)
        {
            if(ver < Build.TIMELINE_SUPPORTED_SDK_INT)
            {
                isInstall = false;
            }
        }

        return isInstall ? 1 : 0;
    }

    /**
     * Returns nothing itself; a login outcome reaches the game only when wxLoginCb is called with
     * the error code and auth code.
     */
    public static void wechatLogin() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "none";
        api.sendReq(req);
    }

    /**
     * Empty title and text mean url is a local image file path shared as a picture; otherwise url
     * is a web link shared with title, description and the app icon as thumbnail. With empty
     * title, text and url, nothing is sent and no callback fires.
     */
    public static void wechatShare(String title, String text, String url, int scene) {
        if(title.length() == 0 && text.length() == 0) {
            WXMediaMessage msg = new WXMediaMessage();
            if(url.length() > 0) {
                // A file that fails to open or decode sends no request; the failure is
                // reported through wxShareCb as WeChat's common error.
                try {
                    File f = new File(url);
                    Bitmap bmp;
                    try (FileInputStream in = new FileInputStream(f)) {
                        bmp = BitmapFactory.decodeStream(in);
                    }
                    WXImageObject imgObj = new WXImageObject(bmp);
                    msg.mediaObject = imgObj;
                    // The thumbnail is forced to 150x150, so a non-square image is stretched;
                    // Util.bmpToByteArray turns it into the thumbData bytes.
                    Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
                    bmp.recycle();
                    msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
                    thumbBmp.recycle();

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    // The time in milliseconds makes each transaction string distinct; the image
                    // share reuses the "webpage" prefix.
                    req.transaction = "webpage" + System.currentTimeMillis();
                    req.message = msg;
                    req.scene = scene;
                    api.sendReq(req);
                }
                catch(Exception e) {
                    wxShareCb(BaseResp.ErrCode.ERR_COMM);
                }
            }
        }
        else {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = url;
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = title;
            msg.description = text;
            Bitmap bmp = BitmapFactory.decodeResource(myActivity.getResources(), R.mipmap.icon);
            msg.thumbData = Util.bmpToByteArray(bmp, true);
            bmp.recycle();

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = "webpage" + System.currentTimeMillis();
            req.message = msg;
            req.scene = scene;
            api.sendReq(req);
        }
    }

    public static void beginLocation() {
        // A listener from an earlier call is removed first, so only one is ever registered.
        endLocation();
        // endLocation also posts to the UI thread, so its removal runs before this registration,
        // because the thread runs posted work in order.
        myActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                locationManager = (LocationManager)myActivity.getSystemService(Context.LOCATION_SERVICE);
                // Only enabled providers are listed; network is preferred over GPS, and with
                // neither enabled no listener is set and locationResp never fires.
                List<String> providers = locationManager.getProviders(true);
                if(providers.contains(LocationManager.NETWORK_PROVIDER))
                {
                    locationProvider = LocationManager.NETWORK_PROVIDER;
                }
                else if(providers.contains(LocationManager.GPS_PROVIDER))
                {
                    locationProvider = LocationManager.GPS_PROVIDER;
                }
                else
                {
                    return;
                }
                locationListener = new LocationListener() {

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }

                    @Override
                    public void onLocationChanged(Location location) {
                        curLocation = location;
                        if(curLocation != null) {
                            // Each fix is handed to the game on the GL thread; a null location is
                            // stored but not reported.
                            myActivity.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Latitude and longitude are narrowed from double to float for
                                    // the native call.
                                    locationResp((float)curLocation.getLatitude(), (float)curLocation.getLongitude());
                                }
                            });
                        }
                    }
                };

                // Updates come at most every 10000 ms and only after a move of at least 50 metres.
                locationManager.requestLocationUpdates(locationProvider, 10000, 50, locationListener);
            }
        });
    }
    /**
     * Removal is posted to the UI thread, and both fields are cleared only when a listener was
     * actually registered.
     */
    public static void endLocation() {
        myActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(locationManager != null && locationListener != null)
                {
                    locationManager.removeUpdates(locationListener);
                    locationManager = null;
                    locationListener = null;
                }
            }
        });

    }

    /**
     * Implemented natively; receives each new fix as float latitude and longitude.
     */
    private static native void locationResp(float latitude, float longitude);

    /**
     * channel is only logged; payParam becomes the transid, e.g. "123" gives "transid=123&appid="
     * followed by aibeiAppId.
     */
    public static void startPay(final String channel, final String payParam) {
        Log.w(DEBUG_TAG, String.format("#### start pay, chan = %s, param = %s", channel, payParam));
        myActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String signdata="transid=" + payParam + "&appid=" + aibeiAppId  ;
                IAppPay.startPay(myActivity,signdata,new IPayResultCallback() {
                            @Override
                            public void onPayResult(int resultCode, String signvalue, String resultInfo) {
                                // Result code 0 is logged as success and any other code logs
                                // resultInfo; this code sends no payment result to the game.
                                switch (resultCode) {
                                    case 0:
                                        Log.w(DEBUG_TAG, "#### pay callback succeed");
                                        break;
                                    default:
                                        Log.w(DEBUG_TAG, "#### pay callback " + resultInfo);
                                        break;
                                }
                            }
                        }
                );
            }
        });
    }

    /*相册*/
    public static final int PHOTOALBUM=2;
    /**
     * MIME filter used both for picking from the gallery and for the crop request.
     */
    public static final String IMAGE_UNSPECIFIED = "image/*";
    /*剪切图片*/
    public static final int PHOTORESOULT=3;

    /**
     * Implemented natively; receives the absolute path of the cropped JPEG written by
     * onActivityResult.
     */
    private static native void albumResp(String albumUrl);

    /**
     * Starts step one of the photo flow; its result returns to onActivityResult with request code
     * PHOTOALBUM.
     */
    public static void openPhotoAlbum() {
        Intent picture = new Intent(Intent.ACTION_PICK , null);
        picture.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
        myActivity.startActivityForResult(picture, PHOTOALBUM);

    }

    /**
     * Wraps openPhotoAlbum in a UI-thread runnable so the game can call it from its own thread.
     */
    public static void openAlbum() {
        myActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppActivity.openPhotoAlbum();
            }
        });
    }

    /**
     * Chains the two photo steps: a PHOTOALBUM result starts the crop, and a PHOTORESOULT result
     * saves the crop and reports its path.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnIntent) {

        // A cancelled pick or crop ends the flow without calling albumResp.
        if(resultCode == RESULT_CANCELED)
            return;
        switch (requestCode) {
            case PHOTOALBUM:
                // The picked image's content URI goes straight to the crop request.
                Uri uri = imageReturnIntent.getData();
                startPhotoZoom(uri);
                break;
            case PHOTORESOULT:
                // With return-data set in startPhotoZoom, the crop returns its bitmap inline under
                // the "data" extra; without extras nothing is reported.
                Bundle extras = imageReturnIntent.getExtras();
                if (extras != null) {
                    Bitmap photo = extras.getParcelable("data");
                    // One fixed path under the app's files directory, so each new crop overwrites
                    // the last; mkdirs creates the games folder if missing.
                    final String albumPath = myActivity.getFilesDir().getAbsolutePath()+"/games/tribeqr.jpg";
                    FileOutputStream stream = null;
                    try {
                        new File(albumPath).getParentFile().mkdirs();
                        stream = new FileOutputStream(new File(albumPath));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        return;
                    }
                    // JPEG at quality 70; if the stream cannot be opened, the method returns
                    // before this point and albumResp is not called.
                    photo.compress(Bitmap.CompressFormat.JPEG, 70, stream);
                    try {
                        stream.flush();
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Log.w(DEBUG_TAG, "#### album path = " + albumPath);
                    // The path is final so the runnable can capture it, and it reaches the game on
                    // the GL thread.
                    myActivity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            AppActivity.albumResp(albumPath);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Asks the system crop activity for a square 1:1 crop scaled to 200x200 pixels, returned
     * inline, with face detection off.
     */
    public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("scale", true);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", true);
        myActivity.startActivityForResult(intent, PHOTORESOULT);
    }

    /**
     * Returns the last value batteryIntentReceiver computed, without querying the system.
     */
    public static int getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * Returns the cached RSSI-plus-100 value from wifiIntentReceiver.
     */
    public static int getWifiLevel() {
        return wifiLevel;
    }

    public static String getStartQuery() {
        String query = startQuery;
        startQuery = "";
        return query;
    }

    /**
     * Implemented natively; these two receive WeChat login and share outcomes on the GL thread.
     */
    private static native void wechatLoginResp(int errCode, String code);
    private static native void wechatShareResp(int errCode);

    /**
     * Forwards a WeChat login result to wechatLoginResp on the GL thread.
     */
    public static void wxLoginCb(final int errCode, final String code) {
        myActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                wechatLoginResp(errCode, code);
            }
        });
    }

    /**
     * Forwards a share result to wechatShareResp on the GL thread; wechatShare also uses it to
     * report ERR_COMM when an image cannot be read.
     */
    public static void wxShareCb(final int errCode) {
        myActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                wechatShareResp(errCode);
            }
        });
    }

    public static String fenberixAppId = "YOUR_FENBERIX_APP_ID";

    /**
     * Implemented natively; the first argument names the voice-room event, such as "onLoginResp",
     * followed by a code and a text field.
     */
    private static native void yvRealResp(String msg, int errCode, String info);

    /**
     * Initialises the voice-room object with the serial as a string, product environment and free
     * mode, sets a network-state listener and the recording path, initialises the voice-message
     * object and turns off the background voice limit.
     */
    public static void yvOpen(int serial) {
        Log.w(DEBUG_TAG, "#### yaya yvOpen=" + serial);
        YayaRTV.getInstance().init(myActivity, "" + serial, new VideoTroopsRespondListener() {
            @Override
            public void onLoginResp(final int resultCode, String msg, final long fenberixUid, byte pushSwitch, boolean openCloseSwitch, final int ret) {
                Log.w(DEBUG_TAG, "#### yaya onLoginResp=" + resultCode + ", fenberixId=" + fenberixUid);

                myActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        // The voice uid is a long, so it is passed as decimal text in the info
                        // argument rather than in the int code.
                        yvRealResp("onLoginResp", resultCode, "" + fenberixUid);
                    }
                });
            }

            @Override
            public void onTroopsListChangeNotify(String session, final long troopid, final String nickname, final int state) {
                Log.w(DEBUG_TAG, "#### yaya onTroopsListChangeNotify=" + troopid);
                myActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        yvRealResp("onTroopsChangeNotify", state, nickname);
                    }
                });
            }

            @Override
            public void onSendTextMessageResp(final long ret, String msg, String expand) {
                Log.w(DEBUG_TAG, "#### yaya onSendTextMessageResp=" + ret);
            }

            @Override
            public void onShutUpMeassage(ShutupResp resp) {
                Log.w(DEBUG_TAG, "#### yaya onShutUpMeassage=" + resp);
            }

            @Override
            public void onProxyQueryNotification(String msg, int arg1, int arg2) {
                Log.w(DEBUG_TAG, "#### yaya onProxyQueryNotification=" + msg);
            }

            @Override
            public void onNotifyShutUpMessage(ShutupNotify notify) {
                Log.w(DEBUG_TAG, "#### yaya onNotifyShutUpMessage=" + notify);
            }

            @Override
            public void onModeSettingResp(final long ret, String msg, RTV.Mode mode) {
                Log.w(DEBUG_TAG, "#### yaya onModeSettingResp=" + ret);
            }

            @Override
            public void onMicStateChangeNotify(String session, final long uid, String nickname, final int state) {
                Log.w(DEBUG_TAG, "#### yaya onMicStateChangeNotify=" + uid);
                myActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        // The uid is narrowed to int for the code argument; state 1 is reported as
                        // MicUp and any other state as MicDown.
                        yvRealResp("onMicChangeNotify", (int)uid, state == 1 ? "MicUp" : "MicDown");
                    }
                });
            }

            @Override
            public void onRealTimeVoiceMessageNotify(String session, final long senderId, final String base64Voice) {
                myActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        // The voice payload arrives base64-encoded and is passed to the game
                        // unchanged.
                        yvRealResp("onVoiceNotify", (int)senderId, base64Voice);
                    }
                });
            }

            @Override
            public void onMicResp(final long ret, String msg, final String strMic) {
                Log.w(DEBUG_TAG, "#### yaya onMicResp=" + ret);
                myActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        // strMic "1" maps to MicUp; any other value, null included, maps to
                        // MicDown.
                        yvRealResp("onMicResp", (int)ret, "1".equals(strMic) ? "MicUp" : "MicDown");
                    }
                });
            }

            @Override
            public void onLogoutResp(final long ret, String msg) {
                Log.w(DEBUG_TAG, "#### yaya onLogoutResp=" + ret);
                myActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        // Logout carries only the result code, so info is empty.
                        yvRealResp("onLogoutResp", (int)ret, "");
                    }
                });
            }

            @Override
            @Deprecated
            public void onGetRoomResp(long ret, String msg) {
                Log.w(DEBUG_TAG, "#### yaya onGetRoomResp=" + ret);
            }

            @Override
            @Deprecated
            public void onAuthResp(long ret, String msg) {
                Log.w(DEBUG_TAG, "#### yaya onAuthResp=" + ret);
            }

            @Override
            public void onTroopsModeChangeNotify(RTV.Mode mode, boolean arg1) {
                Log.w(DEBUG_TAG, "#### yaya onTroopsModeChangeNotify=" + mode);
            }

            @Override
            public void onTextMessageNotify(TextMessageNotify notify) {
                Log.w(DEBUG_TAG, "#### yaya onTextMessageNotify=" + notify);
            }

            @Override
            public void onSendRealTimeVoiceMessageResp(long ret, String msg) {
            }

            @Override
            public void onReconnectSuccess() {
                Log.w(DEBUG_TAG, "#### yaya onReconnectSuccess");
            }

            @Override
            public void onReconnectStart() {
                Log.w(DEBUG_TAG, "#### yaya onReconnectStart");
            }

            @Override
            public void onReconnectFail(int result, String msg) {
                Log.w(DEBUG_TAG, "#### yaya onReconnectFail=" + result);
            }

            @Override
            public void initComplete() {
                Log.w(DEBUG_TAG, "#### yaya initComplete");
            }

            @Override
            public void audioRecordUnavailableNotify(int result, String msg) {
                Log.w(DEBUG_TAG, "#### yaya audioRecordUnavailableNotify=" + result);
            }

            @Override
            public void onPlayVolumeNotify(float avgVolume, float maxVolume) {

            }

            @Override
            public void onRecordVolumeNotify(float avgVolume, float maxVolume) {

            }
        }, RTV.Env.Product, RTV.Mode.Free);

        YayaRTV.getInstance().setNetStateListener(new YayaNetStateListener() {
            @Override
            public void onNetStateUpdate(long state, long channel) {
                Log.w(DEBUG_TAG, "#### yaya onNetStateUpdate=" + state);
            }
        });

        // Recordings go to one fixed file in the cache directory, each new recording replacing the
        // last.
        testRecordOutFile = myActivity.getCacheDir().toString() + "/test_im.amr";
        YayaLiteIM.getInstance().init(myActivity, RTV.Env.Product, "" + serial);
        YayaRTV.getInstance().setBackgroundVoiceLimitEnable(false);

    }

    /**
     * Returns the voice-room playback volume unchanged.
     */
    public static int yvGetVolume() {
        Log.w(DEBUG_TAG, "#### yaya yvGetVolume");
        return YayaRTV.getInstance().getVoiceVolume();
    }

    /**
     * Only the upper bound is clamped: 15 becomes 10, 7 stays 7, and negative values pass through.
     */
    public static void yvSetVolume(int v) {
        Log.w(DEBUG_TAG, "#### yaya yvSetVolume=" + v);
        v = v >= 10 ? 10 : v;
        YayaRTV.getInstance().setVoiceVolume(v);
    }

    /**
     * Tears down both voice objects; yvOpen must run again before further yv calls.
     */
    public static void yvClose() {
        Log.w(DEBUG_TAG, "#### yaya yvClose");
        YayaRTV.getInstance().destroy();
        YayaLiteIM.getInstance().destroy();
    }

    /**
     * Builds the login JSON with the uid as a string and an empty nickname, e.g. uid 42 gives
     * {"uid":"42","nickname":""}; the app id is sent as decimal text.
     */
    public static void yvLogin(int uid, int appId) {
        Log.w(DEBUG_TAG, "#### yaya yvLogin=" + uid);
        String vendorId = "" + uid;
        String info = "{\"uid\":\"" + vendorId + "\",\"nickname\":\"" + "\"}";
        String appid = "" + appId;
        YayaRTV.getInstance().loginBinding(info, appid);
    }

    public static void yvLogout() {
        Log.w(DEBUG_TAG, "#### yaya yvLogout");
        YayaRTV.getInstance().logout();
    }

    public static void yvMicUp() {
        Log.w(DEBUG_TAG, "#### yaya yvMicUp");
        YayaRTV.getInstance().micUp();
    }

    public static void yvMicDown() {
        Log.w(DEBUG_TAG, "#### yaya yvMicDown");
        YayaRTV.getInstance().micDown();
    }

    /**
     * The list is returned only through the callback, which reports it to the game as
     * "onTroopsListResp".
     */
    public static void yvRequestTroops() {
        Log.w(DEBUG_TAG, "#### yaya yvRequestTroops");
        YayaRTV.getInstance().requestTroopsList(new RequestTroopsListCallback() {
            @Override
            public void onTroopsListResp(final int resultCode, String msg, List<String> troopList) {
                // Each entry's text after its first colon is kept, and the whole entry if it has
                // none; ["1:Ann","2:Bob"] becomes "[Ann,Bob]", unquoted. A non-zero code or empty
                // list gives "".
                int cnt = troopList.size();
                String strList = "";
                if(resultCode == 0 && cnt > 0) {
                    strList = "[";
                    for(int i=0; i<cnt; i++) {
                        String item = troopList.get(i);
                        int p = item.indexOf(":");
                        String nickname = item.substring(p + 1);
                        strList += nickname + ((i == cnt-1) ? "]" : ",");
                    }
                }
                Log.w(DEBUG_TAG, "#### yaya troop list=" + strList);
                final String troops = strList;
                myActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        yvRealResp("onTroopsListResp", resultCode, troops);
                    }
                });
            }
        });
    }

    /**
     * Implemented natively; reports voice-message recording and playback events, named by the
     * first argument.
     */
    private static native void yvLiteResp(String msg, int errCode, String info);

    /**
     * Records into testRecordOutFile, so yvOpen must have set that path; an empty vendor id is
     * passed.
     */
    public static void yvStartRecord() {
        Log.w(DEBUG_TAG, "#### yaya yvStartRecord");
        String vendorId = "";
        YayaLiteIM.getInstance().startVoiceRecord(testRecordOutFile, new RecordListener(){

            @Override
            public void onRecordFinish(String exceedTime, long recordTime, String pathURl, String appId, String vendorId) {
                Log.w(DEBUG_TAG, "#### yaya onRecordFinish=" + pathURl);
                myActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        // The recording duration is narrowed to int and sent as the code, with the
                        // path or URL the SDK returns as info.
                        yvLiteResp("onRecordFinish", (int)recordTime, pathURl);
                    }
                });
            }

            @Override
            public void onRecordStart() {
                Log.w(DEBUG_TAG, "#### yaya onRecordStart");
                myActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        // Start and completion events carry code 0 and empty info; only exceptions
                        // carry a reason and app id.
                        yvLiteResp("onRecordStart", 0, "");
                    }
                });
            }

            @Override
            public void onRecordException(final int reason, final String appId) {
                Log.w(DEBUG_TAG, "#### yaya onRecordException=" + reason);
                myActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        yvLiteResp("onRecordException", reason, appId);
                    }
                });
            }
        }, vendorId);
    }

    /**
     * Stops the recording started by yvStartRecord; the listener then reports onRecordFinish or
     * onRecordException.
     */
    public static void yvStopRecord() {
        Log.w(DEBUG_TAG, "#### yaya yvStopRecord");
        YayaLiteIM.getInstance().stopVoiceRecord();
    }

    /**
     * Empty until yvOpen sets it to the cache-directory file.
     */
    private static String testRecordOutFile = "";

    /**
     * Pause and resume go through the voice-room object, while yvStopPlay stops playback on the
     * voice-message object.
     */
    public static void yvPausePlay() {
        Log.w(DEBUG_TAG, "#### yaya yvPausePlay");
        YayaRTV.getInstance().pausePlay();
    }

    public static void yvResumePlay() {
        Log.w(DEBUG_TAG, "#### yaya yvResumePlay");
        YayaRTV.getInstance().resumePlay();
    }

    public static void yvStopPlay() {
        Log.w(DEBUG_TAG, "#### yaya yvStopPlay");
        YayaLiteIM.getInstance().stopPlayVoice();
    }

    /**
     * Plays a recorded message by URL, passing null as the second argument; start, completion and
     * exceptions are forwarded through yvLiteResp.
     */
    public static void yvPlayUrl(String urlString) {

        Log.w(DEBUG_TAG, "#### yaya yvPlayUrl=" + urlString);
        YayaLiteIM.getInstance().startPlayVoiceByUrl(urlString, null, new PlayListener(){

            @Override
            public void onPlayComplete() {
                Log.w(DEBUG_TAG, "#### yaya onPlayComplete");
                myActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        yvLiteResp("onPlayComplete", 0, "");
                    }
                });
            }

            @Override
            public void onPlayException(final int reason, final String appId) {
                Log.w(DEBUG_TAG, "#### yaya onPlayException=" + reason);
                myActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        yvLiteResp("onPlayException", reason, appId);
                    }
                });
            }

            @Override
            public void onPlayStart() {
                Log.w(DEBUG_TAG, "#### yaya onPlayStart=");
                myActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        yvLiteResp("onPlayStart", 0, "");
                    }
                });
            }

        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A launch through a URI with the app's scheme stores its encoded query for getStartQuery;
        // other schemes are ignored.
        Uri scheme = getIntent().getData();
        if(scheme == null) {
            Log.w(DEBUG_TAG, "#### scheme is null");
        }
        else if(scheme.getScheme().equals(kxSchemeName)) {
            String query = scheme.getEncodedQuery();
            startQuery = query;
            Log.w(DEBUG_TAG, "#### scheme query=" + query);
        }

        // Assigned before the payment and WeChat setup below, which both use it.
        myActivity = this;

        // The filters are only built here; onResume registers the receivers with them.
        batteryIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        wifiIntentFilter = new IntentFilter();
        wifiIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        // Payment initialisation must run before startPay is used.
        IAppPay.init(myActivity, 0, aibeiAppId);

        api = WXAPIFactory.createWXAPI(myActivity, wechatAppId, false);

        // Registers the app id with WeChat so the login and share requests are accepted.
        api.registerApp(wechatAppId);
    }

    /**
     * Replaces the default GL view to choose the surface format below.
     */
    @Override
    public Cocos2dxGLSurfaceView onCreateView() {

    final Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
    // RGB565 EGL format with 16 bit depth and 8 bit stencil buffer
    glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
    return glSurfaceView;

    }

    /**
     * Removes location updates directly, not through the UI thread, since the activity is ending.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(locationManager != null && locationListener != null)
        {
            locationManager.removeUpdates(locationListener);
            locationManager = null;
            locationListener = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // setIntent makes getIntent return this new intent rather than the launch one.
        setIntent(intent);

        Uri scheme = getIntent().getData();
        if(scheme == null) {
            Log.w(DEBUG_TAG, "#### scheme is null");
            return;
        }

        // A new intent without a matching scheme leaves any unread startQuery in place.
        if(!scheme.getScheme().equals(kxSchemeName)) {
            return;
        }

        String query = scheme.getEncodedQuery();
        startQuery = query;
        Log.w(DEBUG_TAG, "#### scheme query=" + query);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregistering here pairs each registration in onResume, so the levels stop updating
        // while the activity is paused.
        unregisterReceiver(batteryIntentReceiver);
        unregisterReceiver(wifiIntentReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
        // battery state at once.
        registerReceiver(batteryIntentReceiver, batteryIntentFilter);
        registerReceiver(wifiIntentReceiver, wifiIntentFilter);
    }
}
