/*
 * Checks that WeChat's login and share replies reach the game's native callbacks through
 * WXEntryActivity. reply() sends the response through the same SDK channel WeChat uses, from a
 * context that claims WeChat's package. It then takes the intent Robolectric recorded as started
 * and builds WXEntryActivity from it. That way the entry activity sees the intent as WeChat would
 * deliver it, and the test reads the result from ShadowAppActivity.CALLS.
 */
package com.welraria.qipai.jh.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.welraria.qipai.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.engine.ShadowAppActivity;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    /** Starts WXEntryActivity with resp as WeChat answers: the SDK's channel, from WeChat's package. */
    private static WXEntryActivity reply(BaseResp resp) {
        Application app = RuntimeEnvironment.getApplication();
        // The SDK takes the sender's package from the context it is given, so this wrapper makes
        // the message appear to come from WeChat.
        Context wechat = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        };
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.bundle = new Bundle();
        // The response's fields go into the bundle, and the token marks the bundle as a message
        // for the receiver to handle.
        resp.toBundle(args.bundle);
        args.bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        assertTrue(MMessageActV2.send(wechat, args));
        // Robolectric records the started activity instead of launching it, so the intent is
        // picked up here and the activity is built from it by hand.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
    }

    @Test
    public void loginAndShareRepliesReachTheGame() throws Exception {
        // The game activity is built first. Its GL thread is drained at the end before the test
        // checks that nothing more arrived.
        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        ShadowAppActivity.CALLS.clear();

        SendAuth.Resp login = new SendAuth.Resp();
        login.code = "081xYz";
        login.state = "none";
        WXEntryActivity entry = reply(login);
        // Waits up to 5 s for the callback. The login code is passed through unchanged with error
        // code 0.
        assertEquals("wechatLoginResp 0 081xYz", ShadowAppActivity.next(5000));
        assertTrue(entry.isFinishing());

        SendMessageToWX.Resp share = new SendMessageToWX.Resp();
        // The user-cancel code reaches the game as is; the expected "-2" is that constant's value.
        share.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        reply(share);
        assertEquals("wechatShareResp -2", ShadowAppActivity.next(5000));

        // An intent not from WeChat reaches nothing, and the entry still closes.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
        // Everything already posted to the GL thread is run first. A late callback from the bare
        // entry would then be in CALLS before the emptiness check.
        ShadowAppActivity.awaitGlThread(game);
        assertTrue(ShadowAppActivity.CALLS.isEmpty());
    }
}
