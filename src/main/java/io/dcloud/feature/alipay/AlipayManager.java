package io.dcloud.feature.alipay;

import android.content.Context;
import android.util.Log;

import io.dcloud.common.DHInterface.IWebview;

/**
 * @Description: dcloud_apk
 * AlipayPlugin的管理类
 */
public class AlipayManager {
    private static final String TAG = "AlipayManager";
    /**
     * AlipayManager的单例对象
     */
    private static AlipayManager instance;
    /**
     * 上下文
     */
    private Context con;
    /**
     * 回调id
     */
    private String mCallbackId;
    /**
     * IWebview
     */
    private IWebview mIWebView;

    /**
     * @Title AlipayManager
     * @Description 构造方法
     */
    private AlipayManager(){
        Log.i(TAG, "AlipayManager的构造方法init...");
    }

    /**
     * @Title getInstance
     * @Description 获取AlipayManager实例
     * @return instance
     */
    public static AlipayManager getInstance(){
        // Created on the first call and reused afterwards.
        if (instance == null) {
            instance = new AlipayManager();
        }
        return instance;
    }

    /**
     * @Title getCon
     * @Description getCon
     * @return con
     */
    public Context getCon() {
        return con;
    }

    /**
     * @Title setCon
     * @Description setCon
     * @param con Context
     */
    public void setCon(Context con) {
        // Holds whatever context the caller stores here. This class never sets it itself.
        this.con = con;
    }

    /**
     * @Title getmIWebView
     * @Description getmIWebView
     * @return mIWebView
     */
    public IWebview getmIWebView() {
        return mIWebView;
    }

    /**
     * @Title setmIWebView
     * @Description setmIWebView
     * @param mIWebView IWebview
     */
    public void setmIWebView(IWebview mIWebView) {
        this.mIWebView = mIWebView;
    }

    /**
     * @Title getmCallbackId
     * @Description getmCallbackId
     * @return mCallbackId
     */
    public String getmCallbackId() {
        return mCallbackId;
    }

    /**
     * @Title setmCallbackId
     * @Description setmCallbackId
     * @param mCallbackId 回调id
     */
    public void setmCallbackId(String mCallbackId) {
        // AlipayPlugin.getInvoice sets this together with the webview. A newer call overwrites the
        // id of an earlier one.
        this.mCallbackId = mCallbackId;
    }
}
