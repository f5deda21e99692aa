/*
 * Lets a webview script open the WeChat card package to pick invoices. The public getInvoice
 * checks that the WeChat client is installed and registers the app id through the WechatManager
 * singleton. It then builds a signed ChooseCardFromWXCardPackage request and sends it through the
 * singleton's api. createSign sorts the parameter values and hashes them with shaEncode. After
 * sending, the webview and callback id are stored in the singleton; errors are answered at once
 * through JSUtil.execCallback.
 */
package io.dcloud.feature.wechat;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tencent.mm.opensdk.modelbiz.ChooseCardFromWXCardPackage;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;

public class WechatPlguin extends StandardFeature {
    /**
     * Callback id of the latest getInvoice call on this instance, read by its catch block; each
     * call overwrites it.
     */
    private String myCallbackId= "";

    /**
     * Delegates to the shared singleton, whose registration uses whatever context was given to its
     * setCon beforehand.
     */
    private Boolean initWechat(String appId) {
        return WechatManager.getInstance().initWechat(appId);

    }

    public void getInvoice(IWebview pWebview, JSONArray array) throws JSONException {
        Log.i("==xy==", "==xy==执行打开微信发票列表插件");
        try {
            // Arguments are the app id, the api ticket, and then the callback id used for the
            // reply. The id is kept first, so that the catch below answers this call.
            this.myCallbackId = array.optString(2);
            String pAppId = array.getString(0);
            String pApiTicket = array.getString(1);
            String uniId = array.getString(2);
            if(isWeixinAvailable(pWebview.getContext())){
                // An empty app id or a failed registration is reported through the catch below.
                if (!this.initWechat(pAppId))
                    throw new IllegalStateException("registerApp: " + pAppId);
                this.getInvoice(pApiTicket);
                Log.i("==xy==", "选取发票完成了，开始回调");
                // These are stored only after sendReq returns, and in the singleton, so an
                // exception before this point leaves the previous call's values in place.
                WechatManager.getInstance().setmIWebView(pWebview);
                WechatManager.getInstance().setmCallbackId(uniId);
            }else{
                // A missing client is answered at once with an error, and nothing is registered or
                // sent.
                JSUtil.execCallback(pWebview, uniId, "未安装微信", JSUtil.ERROR, false);
            }


        } catch (Exception e) {
            JSUtil.execCallback(pWebview, this.myCallbackId, "获取微信发票信息出错", JSUtil.ERROR, false);
            e.printStackTrace();
        }
    }

    /**
     * 直接调用sdk的选卡方法
     */
    private void getInvoice(String apiTicket) {
        // Seconds since the epoch, so 1700000000123 ms gives "1700000000". It is the timestamp,
        // and with "test" appended the nonce.
        String timeStamp =String.valueOf(System.currentTimeMillis()/1000);
        ChooseCardFromWXCardPackage.Req req = new ChooseCardFromWXCardPackage.Req();
        req.appId = WechatManager.getInstance().getAppID();
        req.cardType = "INVOICE";

        req.nonceStr = timeStamp;
        req.timeStamp = timeStamp;
        req.signType = "SHA1";
        req.locationId = "";
        req.cardId = "";
        req.canMultiSelect = "1";
        String signData =req.nonceStr+"test";
        // The nonce that is sent is the one that is signed.
        req.nonceStr = signData;
        // Only the ticket, app id, timestamp, modified nonce and card type are signed; locationId,
        // cardId and canMultiSelect are not.
        req.cardSign = createSign(apiTicket,req.appId,req.timeStamp,signData,req.cardType);
        // If checkArgs fails, the request is dropped without an error, and the caller still stores
        // the callback.
        if(req.checkArgs())
        {
            WechatManager.getInstance().getApi().sendReq(req);
        }
    }


    private static String createSign(String apiTicket,String appid, String timestamp, String noncestr,String cardtype) {
        // Each value is used as the key, so the TreeMap sorts the values themselves and equal
        // values collapse into one entry; for example, values "b" and "a" join as "ab".
        SortedMap<String, String> signParams = new TreeMap<String, String>();
        Log.i("==xy==参数：", "appid:"+appid+", timestamp:"+timestamp+", noncestr:"+noncestr+", cardtype"+cardtype);
        // 以参数值作为键，按字典序排序后拼接
        signParams.put(apiTicket,"api_ticket");
        signParams.put(appid,"appid");
        signParams.put(timestamp,"timestamp");
        signParams.put(noncestr,"nonceStr");
        signParams.put(cardtype,"cardType");
        StringBuffer sb = new StringBuffer();
        Set<Map.Entry<String, String>> es = signParams.entrySet();
        Iterator<Map.Entry<String, String>> it = es.iterator();
        while(it.hasNext()) {
            Map.Entry<String, String> entry = it.next();
            String k = entry.getKey();

            // Because the keys are values, this skips any parameter whose value is exactly "sign"
            // or "key".
            if ("sign".equals(k)||"key".equals(k) ) {
                continue;
            }
            sb.append(k);
        }
        // The result is upper-cased hex, 40 characters for SHA-1.
        String sign = shaEncode(sb.toString()).toUpperCase();
        Log.i("==xy==加密后：", sign );

        return sign;
    }

    public static String shaEncode(String inStr) {
        MessageDigest sha = null;
        try {
            // The name SHA selects SHA-1; without a provider this returns an empty string, and
            // createSign then signs with it.
            sha = MessageDigest.getInstance("SHA");
        } catch (Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();
            return "";
        }
        // Stays empty if UTF-8 were unsupported, so the digest of empty input would be returned.
        byte[] byteArray = new byte[0];
        try {
            byteArray = inStr.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] shaBytes = sha.digest(byteArray);
        StringBuffer hexValue = new StringBuffer();
        for (int i = 0; i < shaBytes.length; i++) {
            int val = shaBytes[i] & 0xff;
            // Pads bytes below 16, so 0x0a becomes "0a" rather than "a", keeping two characters
            // per byte.
            if (val < 16) {
                hexValue.append("0");
            }
            hexValue.append(Integer.toHexString(val));
        }
        return hexValue.toString();
    }

    /**
     * 判断是否安装了微信
     */
    public static boolean isWeixinAvailable(Context context) {
        final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
        // Flag 0 asks for basic package info; the loop compares each package name exactly with the
        // client's package.
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if ("com.tencent.mm".equals(pn)) {
                    return true;
                }
            }
        }
        return false;
    }

}
