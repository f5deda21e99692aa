package io.dcloud.feature.wechat;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONArray;

/**
 * 拿到从插件里传过来的各种参数
 * 需要在插件里面调用这些方法拿值
 */
public class WechatManager {

	private Context con;
	private JSONArray cardItemList;
	private String appID = "";
	private WechatManager()
	{
		Log.i("==xy==", "WechatManager的构造方法被调用了");
	}

	//单例
	private static WechatManager instance;
	/**
	 * Created lazily on first call; every caller shares this one instance and the state stored in
	 * it.
	 */
	public static WechatManager getInstance()
	{
		if(instance == null)
		{
			instance = new WechatManager();
		}
		return instance;
	}
	//记录插件回调到JS的引用
	private IWebview mIWebView;
	private String mCallbackId;

	private IWXAPI api;

	public String getAppID() {
		return appID;
	}

	public IWXAPI getApi() {
		return api;
	}

	/**
	 * Returns false for an empty id. A repeated call with the same id returns true without
	 * registering again; after a failed registration the id is dropped, so the next call registers.
	 */
	public Boolean initWechat(String appId) {
		if( "".equals(appId)){
			return false;
		}
		if (appID.equals(appId)) {
			return true;
		}
		appID = appId;
		//创建apiHandler
		api = WXAPIFactory.createWXAPI(con, appId, true);
		//向微信终端注册应用
		boolean registered = api.registerApp(appId);
		Log.i("==xy==", "向微信终端注册是否成功："+registered);
		if (!registered) {
			appID = "";
		}
		return registered;
	}

	public Context getCon() {
		return con;
	}

	public void setCon(Context con) {
		this.con = con;
	}

	public JSONArray getCardItemList() {
		return cardItemList;
	}

	public void setCardItemList(JSONArray cardItemList) {
		this.cardItemList = cardItemList;
	}

	public IWebview getmIWebView() {
		return mIWebView;
	}

	public void setmIWebView(IWebview mIWebView) {
		this.mIWebView = mIWebView;
	}

	public String getmCallbackId() {
		return mCallbackId;
	}

	public void setmCallbackId(String mCallbackId) {
		this.mCallbackId = mCallbackId;
	}
}
