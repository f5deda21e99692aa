/*
 * Receives WeChat SDK results for a card-package (invoice) pick and hands them to the web layer.
 * onCreate and onNewIntent pass the launching intent to the API held by the WechatManager
 * singleton, which calls onReq or onResp on this activity. onResp parses the chosen card list,
 * stores it in WechatManager, and fires the JavaScript callback whose webview and callback id
 * WechatManager already holds. Those values must be set before WeChat returns here.
 */
package com.velratra.mobile.dtyd.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.ChooseCardFromWXCardPackage;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import io.dcloud.common.util.JSUtil;
import io.dcloud.feature.wechat.WechatManager;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 微信拉取发票回调
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("==xy==","WXonCreate");
        // 注册事件接收
        WechatManager.getInstance().getApi().handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i("==xy==","WXonNewIntent");
        // Replaces the stored intent so that later getIntent calls see the newest WeChat result,
        // not the one that first started the activity.
        setIntent(intent);
        WechatManager.getInstance().getApi().handleIntent(intent, this);
        // The activity closes after each redelivered result; onResp also calls finish, so both
        // paths end it.
        finish();
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Requests that WeChat starts are only logged; no reply is sent and the activity is not
        // finished here.
        Log.i("==xy==","微信给我发请求拉");
    }

    @Override
    public void onResp(BaseResp baseResp) {
        Log.i("==xy==","拉取发票后回调");
        // Any other response type skips the JavaScript callback and goes straight to finish.
        if(baseResp instanceof ChooseCardFromWXCardPackage.Resp){
            ChooseCardFromWXCardPackage.Resp resp = (ChooseCardFromWXCardPackage.Resp) baseResp;
            Log.i("==xy==","aaa === " + resp.cardItemList);
            Log.i("==xy==","bbb === " + resp.openId);
            WechatManager wechatManager = WechatManager.getInstance();
            JSONArray jsonArray=null;
            try {
                // A cancelled or failed choice brings no card list. Then, or if cardItemList is not
                // a valid JSON array, jsonArray stays null and the callback reports an error.
                if (resp.errCode == BaseResp.ErrCode.ERR_OK && resp.cardItemList != null)
                    jsonArray = new JSONArray(resp.cardItemList);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Stored even when null, so a failed pick clears any list kept from an earlier one.
            wechatManager.setCardItemList(jsonArray);
            if (jsonArray != null)
                JSUtil.execCallback(wechatManager.getmIWebView(),wechatManager.getmCallbackId(),wechatManager.getCardItemList(), JSUtil.OK,false);
            else
                JSUtil.execCallback(wechatManager.getmIWebView(),wechatManager.getmCallbackId(),"获取微信发票信息出错", JSUtil.ERROR,false);
        }
        // Runs for every response type, so each result closes this screen.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("==xy==","销毁WXEntryActivity");
    }
}
