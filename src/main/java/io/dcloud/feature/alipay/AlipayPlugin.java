/*
 * Opens the Alipay invoice page from a JavaScript call. getInvoice reads four invoice values and a
 * callback id from the argument array. It asks checkAliPayInstalled whether any activity handles
 * the alipays scheme, and if one does, it launches a view intent built from those values. Before
 * launching, it stores the callback id and webview in the AlipayManager singleton; this method
 * itself sends no success callback. A missing Alipay app, or any exception, is reported once
 * through an error callback.
 */
package io.dcloud.feature.alipay;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * @Description: dcloud_apk
 * 支付宝发票插件
 */
public class AlipayPlugin extends StandardFeature {

    private static final String TAG = "AlipayPlugin";
    /**
     * Callback id of the latest getInvoice call; it starts empty and each call overwrites it.
     */
    private String myCallbackId = "";

    public AlipayPlugin() {
        super();
    }

    /**
     * 打开支付宝发票列表
     *
     * @param pWebview  pWebview
     * @param pJsonArray args:array [0]: isv_app_code [1]: isv_key [2]: isv_token [3]: serial_no [4]: callbackId
     */
    public void getInvoice(IWebview pWebview, JSONArray pJsonArray) throws JSONException {
        Log.i(TAG, "==xy==执行打开支付宝发票列表插件");
        try {
            String isv_app_code = pJsonArray.getString(0);
            String isv_key = pJsonArray.getString(1);
            String isv_token = pJsonArray.getString(2);
            String serial_no = pJsonArray.getString(3);
            // Read before the install check so that both error callbacks can use it. The catch
            // reads it again, so that it answers this call even when an earlier index throws.
            myCallbackId = pJsonArray.getString(4);
            Log.i(TAG, "params = isv_app_code" + isv_app_code + "isv+token" + isv_token + "serial_no" + serial_no);
            if (checkAliPayInstalled(pWebview.getContext())) {
                // The values are appended as they are after the encoded separators %3D and %26, so
                // they form one nested query inside the page parameter; for example isv_token abc
                // adds %26isv_token%3Dabc.
                String alipays_url = "alipays://platformapi/startapp?appId=YOUR_ALIPAY_APP_ID&ap_framework_sceneId=1300&thirdPartSchema=exampleapp://platformapi/startapp/&page=pages/package-detail/index?isv_app_code%3D" + isv_app_code + "%26isv_token%3D" + isv_token + "%26isv_serial_no%3D" + serial_no + "%26options%3DINVOICE";

                Log.i(TAG, "跳转Alipay URL：" + alipays_url);
                Uri alipayURI = Uri.parse(alipays_url);
                Intent intent = new Intent(Intent.ACTION_VIEW, alipayURI);
                // The new-task flag is required because startActivity below is called on the
                // application context, not on an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // With no component and no selector, the target is resolved from the alipays URI
                // alone.
                intent.setComponent(null);
                intent.setSelector(null);
                // The callback id and webview are stored before launch, so they are in place when
                // control leaves this app.
                AlipayManager.getInstance().setmCallbackId(myCallbackId);
                AlipayManager.getInstance().setmIWebView(pWebview);
                mApplicationContext.startActivity(intent);
            } else {
                JSUtil.execCallback(pWebview, myCallbackId, "未安装支付宝", JSUtil.ERROR, false);
            }

        } catch (Exception e) {
            JSUtil.execCallback(pWebview, pJsonArray.optString(4), "支付宝发票信息出错", JSUtil.ERROR, false);
            e.printStackTrace();
        }
    }


    /**
     * 判断是否安装了支付宝
     *
     * @param context context
     * @return boolean
     */
    public static boolean checkAliPayInstalled(Context context) {
        // Builds the same kind of view intent as getInvoice; a null resolved component means no
        // installed activity handles the alipays scheme.
        Uri uri = Uri.parse("alipays://platformapi/startApp");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        ComponentName componentName = intent.resolveActivity(context.getPackageManager());
        return componentName != null;
    }
}
