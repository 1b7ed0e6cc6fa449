/*
 * Drives AppActivity, the game's host activity, under Robolectric. The tests cover launch and new
 * deep links, battery and Wi-Fi broadcasts, the wake lock, the clipboard, WeChat login and share,
 * location updates, payment, and the album pick-and-crop flow. Results meant for the game are read
 * back as text from ShadowAppActivity, waiting up to a timeout, and CALLS holds what it received.
 * Many AppActivity members are static, so tests consume or reset that state before or after use.
 */
package com.welraria.qipai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.ViewGroup;

import com.iapppay.sdk.main.IAppPay;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;

import stubs.engine.ShadowAppActivity;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Before
    public void clearStatics() {
        // AppActivity's statics outlive each test in this JVM.
        AppActivity.getStartQuery();
        ShadowAppActivity.CALLS.clear();
    }

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, such as broadcast deliveries and posted
        // callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean logged(String tag, String msg) {
        // True if any message logged under the tag equals msg exactly.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(msg));
    }

    @Test
    public void launchLinkQueryIsReadOnceAndViewIsTheGlView() {
        AppActivity a = Robolectric.buildActivity(AppActivity.class, link("jhqipai://open?room=12&x=%20"))
                .setup().get();
        // The query is kept as given, still percent-encoded.
        assertEquals("room=12&x=%20", AppActivity.getStartQuery());
        assertEquals("", AppActivity.getStartQuery());
        ViewGroup content = a.findViewById(android.R.id.content);
        // The activity's content is the engine's GL surface view.
        assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
    }

    @Test
    public void newLinksReplaceTheQueryOnlyForTheGameScheme() {
        ActivityController<AppActivity> c = Robolectric.buildActivity(AppActivity.class).setup();
        // Launching without data logs that the scheme is missing and leaves the query empty.
        assertTrue(logged("Qipai", "#### scheme is null"));
        assertEquals("", AppActivity.getStartQuery());
        c.newIntent(link("jhqipai://open?room=1"));
        // The later jhqipai link replaces the earlier one whatever its host; the https link and
        // the empty intent leave it alone.
        c.newIntent(link("jhqipai://join?room=7&k=a%26b"));
        c.newIntent(link("https://example.com/join?room=9"));
        c.newIntent(new Intent());
        assertEquals("room=7&k=a%26b", AppActivity.getStartQuery());
        assertEquals("", AppActivity.getStartQuery());
    }

    @Test
    public void batteryAndWifiLevelsFollowBroadcastsWhileResumed() {
        ActivityController<AppActivity> c = Robolectric.buildActivity(AppActivity.class).setup();
        Context app = c.get().getApplicationContext();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setRssi(-55);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50));
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        idle();
        // Battery is level over scale as a percentage: 45 / 50 gives 90.
        assertEquals(90, AppActivity.getBatteryLevel());
        // The Wi-Fi level comes from the RSSI of -55 set above.
        assertEquals(45, AppActivity.getWifiLevel());

        // Without a scale the level is read as a share of 100.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 30));
        idle();
        assertEquals(30, AppActivity.getBatteryLevel());

        // Pausing must unregister every receiver; the broadcast of 10 out of 100 is then ignored,
        // and the level stays 30.
        c.pause();
        assertTrue(shadowOf(c.get().getApplication()).getRegisteredReceivers().isEmpty());
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 10).putExtra("scale", 100));
        idle();
        assertEquals(30, AppActivity.getBatteryLevel());
    }

    @Test
    public void sleepIsHeldOffUntilEnabledAgain() {
        Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity.disableSleep();
        // The lock that disableSleep acquired is the one enableSleep must release.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        AppActivity.enableSleep();
        assertFalse(lock.isHeld());
    }

    @Test
    public void copyStringFromTheGameThreadReachesTheClipboard() throws Exception {
        AppActivity a = Robolectric.buildActivity(AppActivity.class).setup().get();
        // copyString is called from the GL thread, as the game would call it; awaitGlThread waits
        // for it, then idle runs any work it posted to the main looper before the clipboard is
        // read.
        a.runOnGLThread(() -> AppActivity.copyString("room 12, seat 3"));
        ShadowAppActivity.awaitGlThread(a);
        idle();
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("room 12, seat 3", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** A JPEG thumbnail under WeChat's 64 KB limit. */
    private static void assertThumb(byte[] data, int width, int height) {
        // The first two bytes, read little-endian, must be the JPEG start marker FF D8.
        assertEquals(0xd8ff, (data[0] & 0xff) | (data[1] & 0xff) << 8);
        assertTrue("thumb " + data.length, data.length < 64 * 1024);
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
        assertEquals(width, bmp.getWidth());
        assertEquals(height, bmp.getHeight());
    }

    @Test
    public void wechatLoginAndWebShareGoThroughTheSdk() {
        AppActivity a = Robolectric.buildActivity(AppActivity.class).setup().get();
        ShadowApplication app = shadowOf(a.getApplication());
        // No WeChat app is installed here, which is reported as 0.
        assertEquals(0, AppActivity.isWechatInstalled());

        AppActivity.wechatLogin();
        // The request is rebuilt from the extras of the activity the SDK started, which shows what
        // was sent.
        SendAuth.Req login = new SendAuth.Req(app.getNextStartedActivity().getExtras());
        assertEquals("snsapi_userinfo", login.scope);
        assertEquals("none", login.state);

        AppActivity.wechatShare("Room 12", "Join me", "https://example.com/r/12", SendMessageToWX.Req.WXSceneTimeline);
        SendMessageToWX.Req share = new SendMessageToWX.Req(app.getNextStartedActivity().getExtras());
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, share.scene);
        assertEquals("Room 12", share.message.title);
        assertEquals("Join me", share.message.description);
        assertEquals("https://example.com/r/12", ((WXWebpageObject) share.message.mediaObject).webpageUrl);
        // The web share carries a 48 by 48 JPEG thumbnail.
        assertThumb(share.message.thumbData, 48, 48);
    }

    @Test
    public void wechatShareWithoutTitleAndTextSendsTheImageFileIfItReads() throws Exception {
        AppActivity a = Robolectric.buildActivity(AppActivity.class).setup().get();
        ShadowApplication app = shadowOf(a.getApplication());
        File png = new File(a.getCacheDir(), "shot.png");
        // A detailed (noisy) picture, whose PNG thumbnail would be over 64 KB.
        Bitmap shot = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        // A fixed seed keeps the noise, and so the file size, the same on every run.
        Random noise = new Random(12);
        for (int x = 0; x < 320; x++) {
            for (int y = 0; y < 240; y++) {
                shot.setPixel(x, y, 0xff000000 | noise.nextInt(0x1000000));
            }
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // An empty title and text make this an image share of the file's whole picture.
        AppActivity.wechatShare("", "", png.getPath(), SendMessageToWX.Req.WXSceneSession);
        SendMessageToWX.Req share = new SendMessageToWX.Req(app.getNextStartedActivity().getExtras());
        byte[] image = ((WXImageObject) share.message.mediaObject).imageData;
        // The full picture goes out at its 320-pixel width; only the thumbnail is scaled, to 150
        // by 150, as a JPEG under 64 KB.
        assertEquals(320, BitmapFactory.decodeByteArray(image, 0, image.length).getWidth());
        assertThumb(share.message.thumbData, 150, 150);

        // A path to a missing file and an empty path start no activity, so nothing is shared.
        AppActivity.wechatShare("", "", new File(a.getCacheDir(), "none.png").getPath(), 0);
        AppActivity.wechatShare("", "", "", 0);
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void networkFixReachesTheGameUntilLocationEnds() throws Exception {
        AppActivity a = Robolectric.buildActivity(AppActivity.class).setup().get();
        ShadowLocationManager lm = shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        AppActivity.beginLocation();
        // With both providers on, the network provider is chosen.
        assertEquals(LocationManager.NETWORK_PROVIDER, AppActivity.locationProvider);

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        lm.simulateLocation(fix);
        idle();
        // The fix reaches the game as text carrying latitude and longitude.
        assertEquals("locationResp 31.2304 121.4737", ShadowAppActivity.next(5000));

        // endLocation must remove the listener from the manager and clear the static field.
        AppActivity.endLocation();
        assertTrue(lm.getLocationUpdateListeners().isEmpty());
        assertNull(AppActivity.locationListener);
    }

    @Test
    public void locationFallsBackToGpsAndNeedsAProvider() {
        ActivityController<AppActivity> c = Robolectric.buildActivity(AppActivity.class).setup();
        ShadowLocationManager lm = shadowOf((LocationManager) c.get().getSystemService(Context.LOCATION_SERVICE));
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppActivity.beginLocation();
        // With the network provider off, GPS is used and exactly one listener is registered on it.
        assertEquals(LocationManager.GPS_PROVIDER, AppActivity.locationProvider);
        assertEquals(1, lm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        // onDestroy stops the updates as endLocation would.
        c.pause().stop().destroy();
        assertTrue(lm.getLocationUpdateListeners().isEmpty());

        // With no provider enabled, beginLocation registers nothing and leaves the listener null.
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        AppActivity.beginLocation();
        assertTrue(lm.getLocationUpdateListeners().isEmpty());
        assertNull(AppActivity.locationListener);
    }

    @Test
    public void payHandsTheOrderToThePaySdkAndLogsItsAnswer() {
        Robolectric.buildActivity(AppActivity.class).setup();
        // The order goes to the pay SDK stub with the transaction id and the app id, and the
        // stub's unpaid answer is logged.
        AppActivity.startPay("wx", "T1001");
        idle();
        assertTrue(logged("IAppPay", "startPay transid=T1001&appid=" + AppActivity.aibeiAppId));
        assertTrue(logged("Qipai", "#### pay callback unpaid: no pay service here"));

        // The stub's paid flag is static, so it is reset in finally.
        IAppPay.setPaid(true);
        try {
            AppActivity.startPay("wx", "T1002");
            idle();
            assertTrue(logged("Qipai", "#### pay callback succeed"));
        } finally {
            IAppPay.setPaid(false);
        }
    }

    @Test
    public void albumPickThenCropWritesTheJpegForTheGame() throws Exception {
        AppActivity a = Robolectric.buildActivity(AppActivity.class).setup().get();
        ShadowActivity sa = shadowOf(a);
        AppActivity.openAlbum();
        // The album opens as a pick from external image storage that awaits a result.
        ShadowActivity.IntentForResult pick = sa.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());

        Uri picked = Uri.parse("content://media/external/images/media/5");
        // A picked image starts a 200 by 200 crop of that Uri.
        sa.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowActivity.IntentForResult crop = sa.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(picked, crop.intent.getData());
        assertEquals(200, crop.intent.getIntExtra("outputX", 0));
        assertEquals(200, crop.intent.getIntExtra("outputY", 0));

        Bitmap cropped = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(Color.BLUE);
        // The cropped bitmap comes back in the "data" extra and is written as a JPEG under
        // files/games, whose path is sent to the game.
        sa.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        File out = new File(a.getFilesDir(), "games/tribeqr.jpg");
        assertEquals("albumResp " + out.getAbsolutePath(), ShadowAppActivity.next(5000));
        byte[] jpeg = Files.readAllBytes(out.toPath());
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertEquals(200, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
    }

    @Test
    public void cancelledAlbumStepsEndQuietly() throws Exception {
        AppActivity a = Robolectric.buildActivity(AppActivity.class).setup().get();
        ShadowActivity sa = shadowOf(a);
        AppActivity.openAlbum();
        // A cancelled pick starts no crop.
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(sa.getNextStartedActivityForResult());

        // startPhotoZoom is called directly to reach the crop step without a pick.
        a.startPhotoZoom(Uri.parse("content://media/external/images/media/5"));
        sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // Waiting for the GL thread first lets any call queued for the game arrive before CALLS is
        // checked.
        ShadowAppActivity.awaitGlThread(a);
        assertTrue(ShadowAppActivity.CALLS.isEmpty());
    }
}
