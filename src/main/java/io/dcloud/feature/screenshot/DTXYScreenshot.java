/*
 * Static holder for at most one screenshot listener, passing it to the system screenshot manager
 * on register and removing it on unregister.
 */
package io.dcloud.feature.screenshot;

import android.content.Context;
import android.util.Log;

public final class DTXYScreenshot {

    private static final String TAG = "DTXYScreenshot";
    private static IDTXYScreenshotCallback sCallback;

    public static void registerScreenshotEvent(Context context, IDTXYScreenshotCallback callback) {
        // The observer is registered anew on every call, replacing the previous one.
        DTXYSystemScreenshotManager.registerScreenshotObserver(context);
        Log.d(TAG, "registerScreenshotEvent.");
        // An existing listener is kept and the argument is ignored; a repeated register then adds
        // that same listener to the manager's list again.
        if (null == sCallback) {
            sCallback = callback;
        }
        DTXYSystemScreenshotManager.registerCallback(sCallback);
    }

    public static void unRegisterScreenshotEvent(){
        Log.d(TAG, "unRegisterScreenshotEvent.");
        if (null != sCallback) {
            DTXYSystemScreenshotManager.unRegisterCallback(sCallback);
            sCallback = null;
        }
    }
}
