/*
 * Stand-in for the DCloud 5+ runtime (the host, served by no registry): the base of the features
 * that the pages call. The host hands it the application context, and a call runs the public
 * method that the action names, with the webview and the call's arguments as a JSONArray.
 */
package io.dcloud.common.DHInterface;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import org.json.JSONArray;

public class StandardFeature {
    protected Context mApplicationContext;

    public void init(Context pContext) {
        mApplicationContext = pContext.getApplicationContext();
    }

    public String execute(IWebview pWebview, String pActionName, String[] pJsArgs) {
        try {
            return (String) getClass().getMethod(pActionName, IWebview.class, JSONArray.class)
                    .invoke(this, pWebview, new JSONArray(Arrays.asList(pJsArgs)));
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(pActionName, e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(pActionName, e);
        }
    }
}
