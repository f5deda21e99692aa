/*
 * Exposes SM2 and RSA key strings to page JavaScript through synchronous plugin methods, each
 * returning its value wrapped by JSUtil.wrapJsVar. Public keys come from the activity's string
 * resources and are logged. Private keys come from the static fields of EncryptionKey. No method
 * reads its JSONArray argument.
 */
package io.dcloud.feature.encryption;

import android.util.Log;

import com.velratra.mobile.dtyd.R;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;

public class EncryptionPlugin extends StandardFeature {

    public String getSm2PubKey(IWebview pWebview, JSONArray array){
        String spuK = pWebview.getActivity().getString(R.string.sPubK);
        Log.i("==xy==","插件sPubK:"+spuK);
        return JSUtil.wrapJsVar(spuK, true);
    }

    public String getSm2PriKey(IWebview pWebview, JSONArray array){
        return JSUtil.wrapJsVar(EncryptionKey.sPriK, true);
    }

    public String getRsaPubKey(IWebview pWebview, JSONArray array){
        String rpuK = pWebview.getActivity().getString(R.string.rPubK);
        Log.i("==xy==","插件rPubK:"+rpuK);
        return JSUtil.wrapJsVar(rpuK, true);
    }

    public String getRsaPriKey(IWebview pWebview, JSONArray array){
        return JSUtil.wrapJsVar(EncryptionKey.rPriK, true);
    }

    /**
     * Reads scanRPrik, a field separate from the rPriK that getRsaPriKey returns.
     */
    public String getScanRsaPriKey(IWebview pWebview, JSONArray array){
        return JSUtil.wrapJsVar(EncryptionKey.scanRPrik, true);
    }
}
