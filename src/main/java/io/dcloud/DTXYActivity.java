/*
 * Launch activity built on PandoraEntry that does three jobs on the incoming intent before the
 * runtime starts. It writes offline push extras to a JSON file under the app's www folder, gives
 * WechatManager this activity as its context, and forwards an Alipay invoice link to the
 * JavaScript callback held by AlipayManager. All three run before super.onCreate.
 */
package io.dcloud;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.velratra.mobile.dtyd.R;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.JSUtil;
import io.dcloud.feature.alipay.AlipayManager;
import io.dcloud.feature.wechat.WechatManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DTXYActivity extends PandoraEntry {
    private static final String OFFLINE_PUSH_MSG_TAG = "OfflinePushMsg";
    private static final String ALIPAY_INVOICE_TAG = "AlipayInvoiceCallback";

    /**
     * Written under <base>/apps/<app_id>/www, where <base> is the files dir or, in debug builds,
     * the external app folder.
     */
    public static final String OFFLINE_PUSH_MSG_JSON = "offline_push_msg.json";

    private static final String TAG = "DTXYActivity";
    /**
     * Compared with the app_debug string resource to pick the debug base folder.
     */
    public static final String TRUE = "true";


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.i("==xy==","DTXYActivity调用了onCreate");
        Log.i("==xy==","是否平板"+isTabletDevice(this));
        receiveOfflineMsg();
        WechatManager.getInstance().setCon(this);
        alipayInvoiceHandlerIntent();
        super.onCreate(savedInstanceState);
    }

    /**
     * Saves a message only when title, content and payload are all present and non-empty. An
     * intent with a title but an empty payload writes nothing.
     */
    private void receiveOfflineMsg() {
        if(getIntent() == null)
            return;

        String title = getIntent().getStringExtra("title");
        String content = getIntent().getStringExtra("content");
        String payload = getIntent().getStringExtra("payload");

        if (title == null || title.isEmpty() || content == null || content.isEmpty() || payload == null || payload.isEmpty())
            return;

        // Milliseconds at launch, stored as the message time.
        long time = System.currentTimeMillis();
        Map<String, Object> offlineMsgInfo = new HashMap<String, Object>(4);

        offlineMsgInfo.put("time", time);
        offlineMsgInfo.put("title", title);
        offlineMsgInfo.put("content", content);
        offlineMsgInfo.put("payload", payload);

        // fastjson gives one flat object with keys time, title, content and payload. HashMap does
        // not fix their order.
        String json = JSON.toJSONString(offlineMsgInfo);

        try {
            String baseDir = getFilesDir().toString();
            //TODO: 本地调试
            if (TRUE.equals(getResources().getString(R.string.app_debug)))
                baseDir = getExternalCacheDir().toString().replace("/cache", "");
            String jsonPath = baseDir + "/apps/" + getResources().getString(R.string.app_id) + "/www";
            File file = makeFilePath(jsonPath, OFFLINE_PUSH_MSG_JSON);

            // Opening the stream truncates the file, so each launch replaces the previous message
            // instead of appending.
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(json.getBytes());
            fos.flush();
            fos.close();
        }catch (FileNotFoundException e) {
            Log.i(OFFLINE_PUSH_MSG_TAG, e.getMessage());
        } catch (IOException e) {
            Log.i(OFFLINE_PUSH_MSG_TAG, e.getMessage());
        }
        return;
    }

    /**
     * Creates the folder chain, then an empty file if none exists. It returns the File even when
     * creation failed; only the log records the cause.
     */
    private File makeFilePath(String jsonDirPath, String jsonName) {
        File file = null;

        makeRootDirectory(jsonDirPath);

        try {
            file = new File(jsonDirPath + "/" + jsonName);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (Exception e) {
            Log.i(OFFLINE_PUSH_MSG_TAG, e.getMessage());
        }

        return file;
    }

    /**
     * mkdirs also creates missing parent folders. Its boolean result is ignored, so a failure only
     * surfaces later when the file is opened.
     */
    private static void makeRootDirectory(String filePath) {
        File file = null;
        try {
            file = new File(filePath);
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception e) {
            Log.i(OFFLINE_PUSH_MSG_TAG, e.getMessage());
        }
    }

    private boolean isTabletDevice(Context context) {
        Log.i("==xy==screenLayout：",context.getResources().getConfiguration().screenLayout+"");
        // Large and extra-large screens count as tablets. The result is only logged.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Acts only when the intent carries a data URI and AlipayManager holds both a callback id and
     * a webview; otherwise it logs and returns without a callback.
     */
    private void alipayInvoiceHandlerIntent() {
        Intent intent = getIntent();
        if (intent == null)
            return;

        Uri uri = intent.getData();

        if (uri == null) {
            Log.i(ALIPAY_INVOICE_TAG, "uri is null");

            return;
        }

        AlipayManager alipayManager = AlipayManager.getInstance();
        String callbackId = alipayManager.getmCallbackId();
        IWebview webview = alipayManager.getmIWebView();

        if ("".equals(callbackId) || callbackId == null || webview == null) {
            Log.i(ALIPAY_INVOICE_TAG, "mCallbackId is null or mIWebView is null");

            return;
        }

        // getQueryParameter returns null for an absent key, and JSONObject.put with a null value
        // adds no entry. A URI with only packageId therefore yields {"package_id":"..."}.
        String packageId = uri.getQueryParameter("packageId");
        String encryptedUid = uri.getQueryParameter("encryptedUid");

        JSONObject json = new JSONObject();
        try {
            json.put("package_id", packageId);
            json.put("encrypted_uid", encryptedUid);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.i(ALIPAY_INVOICE_TAG, "json = " + json.toString());

        // Sends the object with OK status even if building it threw, in which case some keys may
        // be missing.
        JSUtil.execCallback(alipayManager.getmIWebView(),alipayManager.getmCallbackId(),json, JSUtil.OK,false);
    }

}
