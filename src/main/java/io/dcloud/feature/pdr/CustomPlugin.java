/*
 * Shows the two plugin call styles. testFunctionSync logs its arguments and thread, runs an alert
 * in the page and returns a wrapped string at once. testFunctionAsync blocks its calling thread
 * for three seconds, then answers through the callback id in the array's first element.
 */
package io.dcloud.feature.pdr;

import android.util.Log;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;

public class CustomPlugin extends StandardFeature {

	private static final String TAG = "CustomPlugin";

	public String testFunctionSync(IWebview webview, JSONArray jsonArray) {
		Log.e(TAG, String.format("webview = %s, jsonArray = %s", webview, jsonArray));
		Log.e(TAG, String.format("thread name = %s, id = %s", Thread.currentThread().getName(),
				Thread.currentThread().getId()));
		webview.evalJS("(function(){alert('webview.evalJS')})();");
		return JSUtil.wrapJsVar("reply from custom plugin");
	}

	public void testFunctionAsync(IWebview webview, JSONArray jsonArray) {
		try{
			Log.e(TAG, String.format("webview = %s, jsonArray = %s", webview, jsonArray));
			Log.e(TAG, String.format("thread name = %s, id = %s", Thread.currentThread().getName(),
					Thread.currentThread().getId()));
			Thread.sleep(3000);
			JSUtil.execCallback(webview, jsonArray.getString(0), "after 3 seconds,the function return", JSUtil.OK, false);
		}catch (Exception e){
			// A missing callback id lands here and is only printed, so no callback is sent.
			e.printStackTrace();
		}
	}
}
