package io.dcloud.feature.badge;

import android.app.Activity;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;
import org.json.JSONException;

public class BadgePlugin extends StandardFeature {

    private String myCallbackId;
    private Activity activity;

    public BadgePlugin() {
        super();
    }

    /**
     * 设置应用角标
     *
     * @param pWebview  pWebview
     * @param pJsonArray args:array
     */
    public void setBadge(IWebview pWebview, JSONArray pJsonArray) throws JSONException {

        activity = pWebview.getActivity();
        try {
            String count = pJsonArray.getString(0);
            String packageName = pJsonArray.getString(1);
            String className = pJsonArray.getString(2);
            // The callback id is read last; the catch reads it again, so that it answers this
            // call even when an earlier argument throws.
            myCallbackId = pJsonArray.getString(3);

            // count must be an integer string. A non-numeric value throws NumberFormatException,
            // and the catch reports it as a failure.
            if (BadgeUtils.setCount(Integer.parseInt(count), activity, packageName, className))
                JSUtil.execCallback(pWebview, myCallbackId, "角标设置成功", JSUtil.OK, false);
            else
                JSUtil.execCallback(pWebview, myCallbackId, "角标设置失败", JSUtil.ERROR, false);

        } catch (Exception e) {
            JSUtil.execCallback(pWebview, pJsonArray.optString(3), "角标设置失败", JSUtil.ERROR, false);
            e.printStackTrace();
        }
    }
}
