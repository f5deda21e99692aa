/*
 * Stand-in for the DCloud 5+ runtime (the host, served by no registry): the page's webview. It
 * renders nothing; each JS text that evalJS gets is recorded in scripts, in order.
 */
package io.dcloud;

import android.app.Activity;
import android.content.Context;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IFrameView;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.BaseInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HostWebview implements IWebview, IFrameView, IApp {
    public final List<String> scripts = new CopyOnWriteArrayList<>();
    private final Activity activity;
    private final String fullUrl;

    HostWebview(Activity activity, String fullUrl) {
        this.activity = activity;
        this.fullUrl = fullUrl;
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    @Override
    public Context getContext() {
        return activity;
    }

    @Override
    public void evalJS(String pScript) {
        scripts.add(pScript);
    }

    @Override
    public IFrameView obtainFrameView() {
        return this;
    }

    @Override
    public String obtainFullUrl() {
        return fullUrl;
    }

    @Override
    public IApp obtainApp() {
        return this;
    }

    @Override
    public String convert2AbsFullPath(String pFullUrl, String pPath) {
        if (pPath.startsWith("_doc/")) {
            return BaseInfo.sDocumentFullPath + pPath.substring(5);
        }
        if (pPath.startsWith("_downloads/")) {
            return BaseInfo.sDownloadFullPath + pPath.substring(11);
        }
        // Only the _doc/ and _downloads/ prefixes are mapped here, and pFullUrl is ignored,
        // whereas the 5+ runtime also resolves _www/, _documents/ and relative paths against the
        // page.
        return pPath;
    }
}
