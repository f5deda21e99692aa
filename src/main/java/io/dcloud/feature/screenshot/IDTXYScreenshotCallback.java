/*
 * The manager calls onScreenshot from its main-thread handler for each registered entry when a
 * screenshot is detected.
 */
package io.dcloud.feature.screenshot;

public interface IDTXYScreenshotCallback {

    void onScreenshot(DTXYSystemScreenshotManager.ScreenshotEvent event);
}
