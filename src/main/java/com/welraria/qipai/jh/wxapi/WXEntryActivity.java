/*
 * Receives WeChat's reply intents. It hands each intent to the SDK and closes at once; the SDK
 * then calls onResp, which passes the result to AppActivity's static callbacks.
 */
package com.welraria.qipai.jh.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.welraria.qipai.AppActivity;

/**
 * WeChat answers a login or a share by starting this activity. The intent is handed to the SDK,
 * whose reply goes on to the game: a login reply to wxLoginCb, any other reply to wxShareCb.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, AppActivity.wechatAppId, false).handleIntent(getIntent(), this);
        // The activity finishes right after handing the intent to the SDK, so it never shows
        // anything of its own.
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            // Only a SendAuth.Resp carries an auth code. Every other reply passes just its
            // errCode.
            AppActivity.wxLoginCb(resp.errCode, ((SendAuth.Resp) resp).code);
        } else {
            AppActivity.wxShareCb(resp.errCode);
        }
    }
}
