/*
 * Exposes screenshot detection and blocking to a web page. register forwards each detected
 * screenshot, as JSON with imagePath and dateAdded, to the callback id in its first argument.
 * unregister removes the stored listener, and prohibitScreenshot sets FLAG_SECURE on the page's
 * activity window.
 */
package io.dcloud.feature.pdr;

import android.app.Activity;
import android.util.Log;
import android.view.WindowManager;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;
import io.dcloud.feature.screenshot.DTXYScreenshot;
import io.dcloud.feature.screenshot.DTXYSystemScreenshotManager;
import io.dcloud.feature.screenshot.IDTXYScreenshotCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebView 底层截屏插件
 */
public class ScreenshotPlugin extends StandardFeature
{

    private static final String TAG = "DTXYScreenshot";
    /**
     * Set by register and read by the listener when it fires, so a later register on this instance
     * redirects its events.
     */
    private IWebview mWebview;
    private String mCallbackId = null;

    public void register(IWebview pWebview, JSONArray array)
    {
        Log.i(TAG, "==========screenShot:register===========");
        mWebview = pWebview;
        mCallbackId = array.optString(0);
        // Clearing first is required: registerScreenshotEvent keeps a callback that is already
        // stored, so without this the new listener would be ignored.
        DTXYScreenshot.unRegisterScreenshotEvent();
        DTXYScreenshot.registerScreenshotEvent(pWebview.getContext(), new IDTXYScreenshotCallback()
        {
            @Override
            public void onScreenshot(DTXYSystemScreenshotManager.ScreenshotEvent event)
            {
                JSONObject jsonObject = new JSONObject();
                try
                {
                    jsonObject.put("imagePath", event.mImagePath);
                    jsonObject.put("dateAdded", event.mDateAdded);
                    Log.i(TAG, jsonObject.toString());
                    JSUtil.execCallback(mWebview, mCallbackId, jsonObject, JSUtil.OK, true);
                }catch (JSONException e) {
                    e.printStackTrace();
                    JSUtil.execCallback(mWebview, mCallbackId, e.getMessage(), JSUtil.ERROR, true);
                }
            }
        });
    }

    /**
     * Only the listener is removed; the media observer stays registered, so later changes are
     * still processed but reach no callback.
     */
    public void unregister(IWebview pWebview, JSONArray array)
    {
        DTXYScreenshot.unRegisterScreenshotEvent();
    }

    /**
     * FLAG_SECURE on the activity window blocks screenshots of that window. Success or any
     * exception is reported to the callback id from the first argument; the registered screenshot
     * callback is kept.
     */
    public void prohibitScreenshot(IWebview pWebview, JSONArray array)
    {
        String callbackId = array.optString(0);
        try {
        Log.i("long","禁止截屏");
        // A null activity or window throws here and is reported through the error callback.
        Activity activity = pWebview.getActivity();
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            JSUtil.execCallback(pWebview, callbackId, "禁止截屏", JSUtil.OK, true);
        } catch (Exception e){
            e.printStackTrace();
            JSUtil.execCallback(pWebview, callbackId, e.getMessage(), JSUtil.ERROR, true);
        }
    }
}
