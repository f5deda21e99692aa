/*
 * Stand-in for the DCloud 5+ runtime (the host, served by no registry): the frame that holds a
 * webview and knows the app that it belongs to.
 */
package io.dcloud.common.DHInterface;

public interface IFrameView {
    IApp obtainApp();
}
