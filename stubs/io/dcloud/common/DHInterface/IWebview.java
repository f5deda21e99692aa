/*
 * Stand-in for the DCloud 5+ runtime (the host, served by no registry): the webview that shows a
 * page and runs the JS that the features send it. Only the members that the project calls.
 */
package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.content.Context;

public interface IWebview {
    Activity getActivity();

    Context getContext();

    void evalJS(String pScript);

    IFrameView obtainFrameView();

    String obtainFullUrl();
}
