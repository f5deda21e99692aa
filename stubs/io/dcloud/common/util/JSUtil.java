/*
 * Stand-in for the DCloud 5+ runtime (the host, served by no registry): sends values and callbacks
 * to the page. Each callback is one evalJS text holding the callback id, the status, the message
 * (a string, or JSON objects and arrays as they are) and the keep flag.
 */
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import java.io.File;

import org.json.JSONObject;

public class JSUtil {
    public static final int OK = 1;
    public static final int ERROR = 2;

    public static String wrapJsVar(String value) {
        return wrapJsVar(value, true);
    }

    public static String wrapJsVar(String value, boolean isString) {
        return isString ? JSONObject.quote(value) : value;
    }

    /** message is a String, a JSONObject or a JSONArray. */
    public static void execCallback(IWebview webview, String callbackId, Object message, int status, boolean keepCallback) {
        send(webview, callbackId, message instanceof String ? JSONObject.quote((String) message) : String.valueOf(message), status, keepCallback);
    }

    public static void excCallbackSuccess(IWebview webview, String callbackId, String message) {
        execCallback(webview, callbackId, message, OK, false);
    }

    /** With isJson the message is a JS object's text and is sent as it is. */
    public static void excCallbackError(IWebview webview, String callbackId, String message, boolean isJson) {
        send(webview, callbackId, isJson ? message : JSONObject.quote(message), ERROR, false);
    }

    /** Calls back an error and answers true when no file can be written at path. */
    public static boolean checkOperateDirErrorAndCallback(IWebview webview, String callbackId, String path) {
        File dir = new File(path).getAbsoluteFile().getParentFile();
        if ((dir.isDirectory() || dir.mkdirs()) && dir.canWrite()) {
            return false;
        }
        excCallbackError(webview, callbackId, path + " can not be written", false);
        return true;
    }

    private static void send(IWebview webview, String callbackId, String message, int status, boolean keepCallback) {
        if (webview != null) {
            webview.evalJS("bridge.callback(" + JSONObject.quote(callbackId) + "," + status + "," + message + "," + keepCallback + ");");
        }
    }
}
